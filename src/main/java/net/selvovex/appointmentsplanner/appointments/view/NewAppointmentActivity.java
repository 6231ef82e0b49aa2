/*
 * Runs the create-or-edit appointment screen as the view side of an MVP pair: it binds the layout
 * widgets, sends clicks, text edits, dialog choices and fragment results to the presenter, and
 * carries out the presenter's requests to show, hide, fill or lock parts of the form and to open
 * pickers and warnings. onCreate restores any appointment kept in the instance state and calls
 * initViews, which binds every field and creates the presenter as its last step. A single
 * TextWatcher is attached to five input fields and reports every edit to the presenter, and the
 * setters that write those fields detach it while they write. finish() releases that watcher and
 * drops the view references, so the getters that read fields then return empty strings.
 */
package net.selvovex.appointmentsplanner.appointments.view;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.List;

import net.selvovex.appointmentsplanner.BaseActivity;
import net.selvovex.appointmentsplanner.R;
import net.selvovex.appointmentsplanner.appointments.NewAppointmentMVP;
import net.selvovex.appointmentsplanner.appointments.model.Appointment;
import net.selvovex.appointmentsplanner.appointments.presenter.NewAppointmentPresenter;
import net.selvovex.appointmentsplanner.batterymanager.BatteryManager;
import net.selvovex.appointmentsplanner.datastore.NewAppointmentsManager;
import net.selvovex.appointmentsplanner.datastore.PersonsDBHelper;
import net.selvovex.appointmentsplanner.dialogs.AutoCompleteAdapter;
import net.selvovex.appointmentsplanner.dialogs.AutoCompleteDescriptionAdapter;
import net.selvovex.appointmentsplanner.dialogs.ChooseServiceDialogFragment;
import net.selvovex.appointmentsplanner.dialogs.ChooseTimeBeforeDialog;
import net.selvovex.appointmentsplanner.dialogs.CreateAppointmentSettings;
import net.selvovex.appointmentsplanner.dialogs.DontShowAnymoreDialog;
import net.selvovex.appointmentsplanner.dialogs.InfoDialog;
import net.selvovex.appointmentsplanner.dialogs.RDatePickerDialog;
import net.selvovex.appointmentsplanner.dialogs.RNewTimePickerDialog;
import net.selvovex.appointmentsplanner.dialogs.RProgressDialog;
import net.selvovex.appointmentsplanner.dialogs.RadioItemsDialog;
import net.selvovex.appointmentsplanner.dialogs.RecurringSettingsDialog;
import net.selvovex.appointmentsplanner.dialogs.SetPriceDialog;
import net.selvovex.appointmentsplanner.dialogs.SettingsActivity;
import net.selvovex.appointmentsplanner.dialogs.ShareTextDialog;
import net.selvovex.appointmentsplanner.dialogs.ShoppingDialog;
import net.selvovex.appointmentsplanner.dialogs.StatusDialog;
import net.selvovex.appointmentsplanner.dialogs.YesNoDialog;
import net.selvovex.appointmentsplanner.drawer.model.EmailAdapter;
import net.selvovex.appointmentsplanner.firebase.AnalyticsManager;
import net.selvovex.appointmentsplanner.hintcase.HintCaseView;
import net.selvovex.appointmentsplanner.holidays.view.HolidayItem;
import net.selvovex.appointmentsplanner.sharingEmails.shareGroups.MyGroupItem;
import net.selvovex.appointmentsplanner.utils.AdsUtils;
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences;
import net.selvovex.appointmentsplanner.utils.BillingUtils;
import net.selvovex.appointmentsplanner.utils.CountryCodePickerHelper;
import net.selvovex.appointmentsplanner.utils.RLogger;
import net.selvovex.appointmentsplanner.utils.Utils;

/**
 * Serves four roles at once: click listener for every clickable row bound in initViews, the
 * ViewOps target the presenter drives, a billing listener registered in onCreate and removed in
 * onDestroy, and the callback passed to ChooseServiceDialogFragment in showServicePicker.
 */
public class NewAppointmentActivity extends BaseActivity implements View.OnClickListener, NewAppointmentMVP.ViewOps, BillingUtils.IBillingUpdates, ChooseServiceDialogFragment.ChooseServiceDialogCallback {

	private Toolbar toolbar;
	private TextView dateView;
	private TextView timeView;
	private TextView locationView;

	private TextView reminderView;
	private TextView reminderDetailView;
	private TextView repeatView;
	private TextView repeatSummaryView;

	private TextView amountView;
	private TextView statusView;

	private TextView personNameView;
	private TextView personPhoneView;

	private CardView colorCard;
	private TextView colorLabelView;

	/**
	 * Created once in initViews; finishView and the private showProgress show it, and clearErrors
	 * dismisses it, each inside a try/catch that logs any throwable instead of letting it escape.
	 */
	protected ProgressDialog progressDialog;

	private View rootLayout;

	private View tutorialView;

	private NewAppointmentMVP.ViewToPresenterOps presenter;

	/**
	 * These four hold the root layout's padding as set in the layout, captured before the insets
	 * listener is installed; the listener adds insets to these bases rather than to the current
	 * padding, so repeated inset dispatches never pile the same inset on twice.
	 */
	private int basePaddingLeft = 0;
	private int basePaddingTop = 0;
	private int basePaddingRight = 0;
	private int basePaddingBottom = 0;

	private EditText titleField;
	private AppCompatAutoCompleteTextView nameField;
	private AppCompatAutoCompleteTextView descriptionView;

	private EditText priceView;
	private EditText discountView;

	private TextView recurringView;
	private TextView startTimeView;
	private TextView endTimeView;
	private TextView durationView;

	/**
	 * One shared watcher instance, so the setters below can remove and re-add exactly the listener
	 * that initViews attached, and releaseViews can detach it from all five fields.
	 */
	private TextWatcher textWatcher;
	private AutoCompleteAdapter autoCompleteAdapter;
	private AutoCompleteDescriptionAdapter descriptionAdapter;
	private View pickerView;
	private Spinner spinner;

	private EmailAdapter emailAdapter;

	private AdView adView;

	/**
	 * Package-level static accessor for the private presenter; NewAppointmentActivity$9 uses it to
	 * reach the presenter from its dialog click handler.
	 */
	static NewAppointmentMVP.ViewToPresenterOps getPresenter(NewAppointmentActivity activity) {
		return activity.presenter;
	}

	@Override
	public void clearErrors() {
		// Dismissing can throw if the dialog is in an unexpected state; the throwable is logged
		// and the call returns normally.
		try {
			progressDialog.dismiss();
		} catch (Throwable t) {
			RLogger.logException(t);
		}
	}

	@Override
	public void setRepeatChecked(boolean checked) {
		// The null checks let the call do nothing for a layout that lacks either view, instead of
		// failing; both views switch together between VISIBLE and GONE.
		LinearLayout view = findViewById(R.id.repeatDetailsView);
		if (view != null)
			view.setVisibility(checked ? View.VISIBLE : View.GONE);
		View view1 = findViewById(R.id.repeatDetailsHead);
		if (view1 != null)
			view1.setVisibility(checked ? View.VISIBLE : View.GONE);
	}

	@Override
	public void setAttendeesChecked(boolean checked) {
		if (checked)
			findViewById(R.id.attendeesHead).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.attendeesHead).setVisibility(View.GONE);
	}

	@Override
	public void setPrivateChecked(boolean checked) {
		if (checked)
			findViewById(R.id.privacyHead).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.privacyHead).setVisibility(View.GONE);
	}

	@Override
	public void setAlarmEnabled(boolean enabled) {
		if (enabled) {
			findViewById(R.id.reminderedAtView).setVisibility(View.VISIBLE);
			findViewById(R.id.onDayOfView).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.reminderedAtView).setVisibility(View.GONE);
			findViewById(R.id.onDayOfView).setVisibility(View.GONE);
		}
	}

	@Override
	public void setReminderEnabled(boolean enabled) {
		if (enabled) {
			findViewById(R.id.statusView).setVisibility(View.VISIBLE);
			findViewById(R.id.secondView).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.statusView).setVisibility(View.GONE);
			findViewById(R.id.secondView).setVisibility(View.GONE);
		}
	}

	@Override
	public void setRepeatEnabled(boolean enabled) {
		if (enabled) {
			findViewById(R.id.repeatLayout).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.repeatLayout).setVisibility(View.GONE);
		}
	}

	@Override
	public void setGroupEnabled(boolean enabled) {
		findViewById(R.id.spinnerContainer).setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	@Override
	public void setColorEnabled(boolean enabled) {
		if (enabled) {
			findViewById(R.id.colorTextView).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.colorTextView).setVisibility(View.GONE);
		}
	}

	@Override
	public void setShareEnabled(boolean enabled) {
		if (enabled) {
			findViewById(R.id.secondHead).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.secondHead).setVisibility(View.GONE);
		}
	}

	@Override
	public void setDeleteVisible(boolean visible) {
		if (visible) {
			findViewById(R.id.icon6View).setVisibility(View.VISIBLE);
			findViewById(R.id.delete6View).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.icon6View).setVisibility(View.GONE);
			findViewById(R.id.delete6View).setVisibility(View.GONE);
		}
	}

	@Override
	public void setEditable(boolean editable) {
		if (editable) {
			findViewById(R.id.copyView).setVisibility(View.VISIBLE);
			findViewById(R.id.copyView).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.copyView).setVisibility(View.GONE);
			findViewById(R.id.copyView).setVisibility(View.GONE);
		}
	}

	@Override
	public void setRecurringChecked(boolean checked) {
		if (checked) {
			findViewById(R.id.repeatHead).setVisibility(View.VISIBLE);
			findViewById(R.id.repeatHead2).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.repeatHead).setVisibility(View.GONE);
			findViewById(R.id.repeatHead2).setVisibility(View.GONE);
		}
	}

	@Override
	public void setNotifyChecked(boolean checked) {
		if (checked)
			findViewById(R.id.addressView).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.addressView).setVisibility(View.GONE);
	}

	@Override
	public void setCancelClickListener(View.OnClickListener listener) {
		// The listener is not attached to a button here; it is handed to
		// BatteryManager.showDefaultBatteryDialog along with this activity, and showBatteryManager
		// below takes the save listener the same way.
		BatteryManager.showDefaultBatteryDialog(NewAppointmentActivity.this, listener);
	}

	@Override
	public void setSaveClickListener(View.OnClickListener listener) {
		BatteryManager.showBatteryManager(NewAppointmentActivity.this, listener);
	}

	@Override
	public void setAllDayEnabled(boolean enabled) {
		if (enabled) {
			findViewById(R.id.allDayView).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.allDayView).setVisibility(View.GONE);
		}
	}


	@Override
	public void setAllDayChecked(boolean checked) {
		if (checked) {
			findViewById(R.id.recurringView).setVisibility(View.VISIBLE);
			findViewById(R.id.secondHead).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.recurringView).setVisibility(View.GONE);
			findViewById(R.id.secondHead).setVisibility(View.GONE);
		}
	}

	@Override
	public void showTitleError(String errorResId) {
		InfoDialog.showMessage(this, errorResId);
	}

	@Override
	public void showDuration(Long serverId) {
		// Splits the value into an (hours, minutes) pair for the picker; the chosen time comes
		// back through the "time_picker_duration" fragment result registered in initViews and
		// handled by onTimePickerDuration.
		Pair<Long, Long> hourMinutesPair = Utils.splitToHoursMinutes(serverId);

		String title = getString(R.string.pick_duration);
		RNewTimePickerDialog.Companion.showWithHourMinute(getSupportFragmentManager(),
				"time_picker_duration", title, hourMinutesPair.first.intValue(), hourMinutesPair.second.intValue(),
				ApplicationPreferences.getInstance().is24HourFormat(), false);
	}

	@Override
	public void finishView() {
		// Does not close the screen; it only shows the shared progress dialog with the loading
		// text.
		showProgress(getString(R.string.loading));
	}

	@Override
	public void showDeleteTarget(Appointment appointment) {
		ShareTextDialog.share(this, appointment);
	}

	@Override
	public void showWarning(String warning) {
		TextView warningView = findViewById(R.id.warningView);
		if (warningView == null)
			return;

		// A null or empty warning falls back to the no-category string, so the warning view is
		// never left with blank text by this call.
		if (warning == null || warning.isEmpty())
			warningView.setText(getString(R.string.warn_no_category));
		else
			warningView.setText(warning);
	}

	@Override
	public void showEmpty() {
		// Disabling the field and switching it to the password input type blocks editing and masks
		// what it shows; showProgress, clearForm and lockName apply the same pair to the price,
		// title and name fields.
		descriptionView.setEnabled(false);
		descriptionView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
	}

	@Override
	public void showPerson(final PersonsDBHelper.Person person) {
		// With no appointments for the person, an info dialog with the masked name and number is
		// shown and the list dialog is never built.
		List<Appointment> personAppointments = NewAppointmentsManager.Companion.getOrCreateInstance().getAppointmentsForPerson(person, null);
		if (personAppointments == null || personAppointments.isEmpty()) {
			InfoDialog.showTitledMessage(NewAppointmentActivity.this, getString(R.string.select_person_title), getString(R.string.no_appointments_for_person, person.getMaskedName(), person.getMaskedNumber()));
			return;
		}

		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DeleteDialog);
		View v = layoutInflater.inflate(R.layout.dialog_list_view, null, false);
		ScrollView scrollView = v.findViewById(R.id.dialogScrollView);
		// The inflated dialog layout's scroll view is emptied first because a ScrollView takes a
		// single child, which is the person row added at the end of this method.
		scrollView.removeAllViews();
		View rowView = layoutInflater.inflate(R.layout.persons_view_row, null, false);
		// Rows only consume the click, they do nothing on it
		final View.OnClickListener listClickListener = view -> {

		};
		rowView.setOnClickListener(listClickListener);
		((TextView) rowView.findViewById(R.id.personNameView)).setText(person.getMaskedName());
		((TextView) rowView.findViewById(R.id.personNumberView)).setText(person.getMaskedNumber());
		TextView addressView = rowView.findViewById(R.id.addressTextView);
		LinearLayout appointmentsLayout = rowView.findViewById(R.id.appointmentsLayout);

		View addressDList = rowView.findViewById(R.id.addressView);
		View clickableList = rowView.findViewById(R.id.appointmentsClickableView);
		if (Utils.isBlank(person.getAddress())) {
			addressDList.setVisibility(View.GONE);
		} else {
			addressDList.setVisibility(View.VISIBLE);
			addressView.setText(person.getMaskedAddress());
		}
		View dividerView = rowView.findViewById(R.id.dividerView1);

		// Removes every child after the first, so the template's first child stays and only the
		// rows appended below follow it; with one child or none nothing is removed.
		if (appointmentsLayout.getChildCount() > 1)
			appointmentsLayout.removeViews(1, appointmentsLayout.getChildCount() - 1);

		clickableList.setVisibility(View.GONE);
		appointmentsLayout.setVisibility(View.VISIBLE);

		dividerView.setVisibility(View.GONE);

		boolean isStatusVisible = ApplicationPreferences.getInstance().isShowStatusField();
		boolean isPriceVisible = ApplicationPreferences.getInstance().isShowPriceField();
		// Row counter used only for numbering: the first appointment is labelled "1.", the second
		// "2.", and so on in list order.
		int i = 0;
		for (Appointment a : personAppointments) {
			View aView = getLayoutInflater().inflate(R.layout.single_appointment_person_row, null, false);
			aView.setOnClickListener(listClickListener);
			((TextView) aView.findViewById(R.id.appointmentNumberView)).setText((i + 1) + ".");
			((TextView) aView.findViewById(R.id.appointmentDateView)).setText(Utils.formatDateTime(a.getStartTime()));
			if (isStatusVisible) {
				aView.findViewById(R.id.placeView).setVisibility(View.VISIBLE);
				TextView statusView = aView.findViewById(R.id.appointmentStatusView);
				statusView.setVisibility(View.VISIBLE);
				statusView.setText(ApplicationPreferences.getInstance().getStatusText(a.getStatus(), this));
				// Only missed appointments get the fixed highlight color; every other status keeps
				// the row layout's text color.
				if (a.getStatus() == Appointment.STATUS_MISSED_APPOINTMENT)
					statusView.setTextColor(Color.parseColor("#F44336"));
			}
			if (isPriceVisible) {
				aView.findViewById(R.id.recurringView2).setVisibility(View.VISIBLE);
				TextView priceView = aView.findViewById(R.id.appointmentPriceView);
				priceView.setVisibility(View.VISIBLE);
				// Shows the currency, a space, then getPriceConfidentialAware(), so the row
				// displays whatever that method returns for the appointment rather than the raw
				// price.
				priceView.setText(a.getCurrency() + " " + a.getPriceConfidentialAware());
			}
			if (!Utils.isBlank(a.getDescription())) {
				aView.findViewById(R.id.textView4).setVisibility(View.VISIBLE);
				TextView textView = aView.findViewById(R.id.appointmentTextView);
				textView.setVisibility(View.VISIBLE);
				textView.setText(a.getDescription());
			}

			// Each appointment row spans the full width and wraps its height inside the vertical
			// list.
			LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			appointmentsLayout.addView(aView, lparams);
			i++;
		}
		rowView.findViewById(R.id.dividerViewBottom5).setVisibility(View.GONE);

		scrollView.addView(rowView);

		TextView titleView = v.findViewById(R.id.messageView);
		titleView.setText(getString(R.string.select_person_title));
		Button actionButton5 = v.findViewById(R.id.actionButton5);
		actionButton5.setText(getString(R.string.action_close_dialog));
		builder.setView(v);
		final Dialog dialog = builder.create();
		actionButton5.setOnClickListener(view -> dismissDialog(dialog, view));
		// Touches outside do not close the dialog; the close button wired just above is the way
		// out, apart from the back key.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * The view argument only matches the click listener signature; it is ignored.
	 */
	private static void dismissDialog(Dialog dialog, View view) {
		dialog.dismiss();
	}

	@Override
	public void showStartTime(long timestamp) {
		// The picked time returns through the "time_picker_hour" fragment result, which
		// onTimePickerHour forwards to presenter.onStartTimeSet.
		RNewTimePickerDialog.Companion.showWithTimestamp(getSupportFragmentManager(),
				"time_picker_hour", getString(R.string.select_time),
				timestamp, ApplicationPreferences.getInstance().is24HourFormat(), true);
	}

	@Override
	public void showEndTime(long startTime) {
		String title = getString(R.string.select_time_before_title);
		// The dialog starts from the given start time, and its callback passes only the chosen
		// timestamp to presenter.onEndTimeSet; the date string it also receives is dropped.
		ChooseTimeBeforeDialog.show2(getSupportFragmentManager(), null, null, getString(R.string.select_date), title, null, 0, startTime,
				(date, selectedTimestamp) -> presenter.onEndTimeSet(selectedTimestamp));
	}

	@Override
	public void showDatePicker() {
		// Masks the amount with asterisks and both disables recurringView and clears its listener,
		// so the recurringView case in onClick can no longer be reached until the listener is set
		// again.
		amountView.setText("*****");
		findViewById(R.id.recurringView).setEnabled(false);
		findViewById(R.id.recurringView).setOnClickListener(null);
	}

	@Override
	public void showHolidayName(String holidayName) {
		timeView.setText(holidayName);
	}

	@Override
	public void dismissDialog() {
		// Shows the save-changes dialog; confirming runs onCancelAndExit, which saves and then
		// closes the screen.
		showSaveChangesDialog(this::onCancelAndExit);
	}

	private void onCancelAndExit(View view) {
		// The save has to come first: finish() calls releaseViews, which nulls the input fields,
		// after which getName, getDescription, getTitleText and getDiscount return empty strings.
		presenter.onColorClicked();
		finish();
	}

	@Override
	public void showDeleteConfirm() {
		// Confirming the conflict warning calls onConflictSaveClick, which goes to
		// presenter.onUrlClicked, the same call the overlap, saved and holiday confirmations make.
		YesNoDialog.showMessage(this, getString(R.string.conflict_schedule) + "\n" + getString(R.string.schedule_anyway), this::onConflictSaveClick);
	}

	@Override
	public void showNetworkError() {
		findViewById(R.id.groupLabelView).setVisibility(View.VISIBLE);
		findViewById(R.id.groupLabelView).setVisibility(View.VISIBLE);
		// Also called from showGroups whenever the spinner or its adapter is still null, so this
		// is where the group spinner and emailAdapter are first set up.
		spinner = findViewById(R.id.spinner);
		// The tint is applied to a new drawable built from the background's constant state, and
		// that new drawable is then set as the spinner background.
		Drawable backgroundDrawable = spinner.getBackground().getConstantState().newDrawable();
		backgroundDrawable.setColorFilter(Color.parseColor("#009688"), PorterDuff.Mode.SRC_ATOP);
		spinner.setBackground(backgroundDrawable);

		// The adapter made here is released and nulled in onDestroy.
		emailAdapter = new EmailAdapter(this);
		emailAdapter.setCompact(true);
		spinner.setAdapter(emailAdapter);
	}

	@Override
	public void showProgress() {
		priceView.setEnabled(false);
		priceView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
	}

	@Override
	public void clearForm() {
		titleField.setEnabled(false);
		titleField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
	}

	@Override
	public void hideProgress() {

		// Builds the limit-reached dialog: premium users see a message formatted with 100000 and a
		// settings button, others a message formatted with 20 plus an upgrade hint and an upgrade
		// button, and both get a close button.
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DeleteDialog);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.simple_dialog_layout, null, false);
		TextView titleView = view.findViewById(R.id.titleView);
		TextView messageView = view.findViewById(R.id.messageView);
		AppCompatImageView iconView = view.findViewById(R.id.iconView);
		Button actionButton5 = view.findViewById(R.id.actionButton5);
		Button actionButton1 = view.findViewById(R.id.actionButton1);
		builder.setView(view);
		final AlertDialog dialog = builder.create();
		// Cancelling the dialog, such as with the back key, closes the whole screen; touching
		// outside is disabled further down.
		dialog.setOnCancelListener(dialog1 -> finish());
		messageView.setText(null);
		messageView.setVisibility(View.GONE);
		iconView.setVisibility(View.VISIBLE);
		if (BillingUtils.isPremium()) {
			AnalyticsManager.INSTANCE.logBlockedUserMaxAppointmentPremium();
			titleView.setText(getString(R.string.can_schedule, String.valueOf(100000)));
			actionButton5.setText(getString(R.string.action_settings));
			actionButton5.setOnClickListener(v -> onUpgradeSettingsClick(dialog, v));
			iconView.setVisibility(View.GONE);
		} else {
			titleView.setText(getString(R.string.can_schedule_free, String.valueOf(20)) + "\n" + getString(R.string.restriction_upgrade_to_reach_goals));
			actionButton5.setText(getString(R.string.action_action_upgrade));
			actionButton5.setOnClickListener(v -> onBlockedUpgradeClick(dialog, v));
		}
		actionButton1.setText(getString(R.string.action_close_dialog));
		actionButton1.setOnClickListener(v -> closeDialogAndExit(dialog, v));
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	private void closeDialogAndExit(Dialog dialog, View view) {
		dialog.dismiss();
		// A premium user stays on the screen after closing the dialog; anyone else is taken out of
		// it.
		if (!BillingUtils.isPremium())
			finish();
	}

	private void hideAdView() {
		adView.setVisibility(View.GONE);
	}

	@Override
	public void showEmail(String message) {
		// The watcher is detached while the text is set so this write from the presenter does not
		// trigger onNotesClicked; setName, setTitleText, setDiscount and showDate follow the same
		// pattern.
		descriptionView.removeTextChangedListener(textWatcher);
		descriptionView.setText(message);
		descriptionView.addTextChangedListener(textWatcher);
	}

	@Override
	public void showCategory(String summary) {
		statusView.setText(summary);
	}

	@Override
	public void showEditedAppointment(Appointment appointment) {
		// Boolean.TRUE.equals treats a null isRecurring() the same as false, so only appointments
		// known to be recurring get the three-choice dialog; anything else, including a null
		// appointment, shows nothing.
		if (appointment != null && Boolean.TRUE.equals(appointment.isRecurring())) {
			RadioItemsDialog.showRadioItems(this, getString(R.string.updated_recurring_title),
					getString(R.string.updated_recurring_message), new String[]{
							getString(R.string._delete_this_only), getString(R.string.delete_this_and_next),
							getString(R.string.delete_all_appointments)}, 0, this::onRecurringOptionSelected);
		}
	}

	private void hideTutorialView() {
		tutorialView.setVisibility(View.GONE);
	}

	/**
	 * Shows the tutorial card with a single "got it" button and no skip button; that button opens
	 * the country code picker, and a chosen code leads to presenter.onHomeClicked.
	 */
	private void showTutorialCard() {
		((TextView) tutorialView.findViewById(R.id.tutorialDescription)).setText(getString(R.string.tutorial_appointment1) + "\n\n" + getString(R.string.tutorial_appointment2));
		((TextView) tutorialView.findViewById(R.id.tutorialNextTextView)).setText(R.string.got_it);
		tutorialView.findViewById(R.id.tutorialNextButton).setOnClickListener(this::onCountryCodeClick);
		tutorialView.findViewById(R.id.tutorialSkipButton).setVisibility(View.GONE);
		tutorialView.setVisibility(View.VISIBLE);
	}

	private void onCountryCodeClick(View view) {
		CountryCodePickerHelper.showCountryPicker(this, this::onCountryCodeSelected);
	}

	/**
	 * The chosen code itself is not passed on; only the fact that a code was picked reaches the
	 * presenter.
	 */
	private void onCountryCodeSelected(String countryCode) {
		presenter.onHomeClicked();
	}

	private void onContactsPermissionClick(View view) {
		presenter.onPhotoClicked();
	}

	private void onHolidayDontShowResult(DialogInterface dialog, int which) {
		// Only the positive button continues; any other button leaves the presenter untouched.
		if (which == DialogInterface.BUTTON_POSITIVE)
			presenter.onUrlClicked();
	}

	private void onSecondConfirmClick(View view) {
		presenter.onUrlClicked();
	}

	private void onConflictSaveClick(View view) {
		presenter.onUrlClicked();
	}

	private void onDialogSaveClick(View view) {
		presenter.onUrlClicked();
	}

	private void onHolidayAcceptClick(View view) {
		presenter.onUrlClicked();
	}

	/**
	 * The index follows the order of the three option strings in showEditedAppointment: 0 calls
	 * onDeleteClicked, 1 onPause, 2 onPriorityClicked; any other value is ignored.
	 */
	private void onRecurringOptionSelected(DialogInterface dialog, int which) {
		if (which == 0) {
			presenter.onDeleteClicked();
		} else if (which == 1) {
			presenter.onPause();
		} else if (which == 2) {
			presenter.onPriorityClicked();
		}
	}

	@Override
	public void showPlace(String formattedStartDate, String formattedDate) {
		startTimeView.setText(formattedStartDate);
		// A blank second value hides the end-time view rather than showing empty text; otherwise
		// it is shown and filled.
		if (Utils.isBlank(formattedDate)) {
			endTimeView.setVisibility(View.GONE);
		} else {
			endTimeView.setVisibility(View.VISIBLE);
			endTimeView.setText(formattedDate);
		}
	}

	@Override
	public void showRecurrenceLabel(String recordText) {
		locationView.setText(recordText);
	}

	@Override
	public void showDate(String formattedDate) {
		// Writes into titleField, which initViews binds to R.id.notesView, so getNotes reads back
		// this same text.
		titleField.removeTextChangedListener(textWatcher);
		titleField.setText(formattedDate);
		titleField.addTextChangedListener(textWatcher);
	}

	@Override
	public void showSubject(String subject) {
		// A blank subject resets the reminder title and hides the detail line; otherwise the "set"
		// title is shown with the subject underneath.
		if (Utils.isBlank(subject)) {
			reminderView.setText(getString(R.string.reminder_title));
			reminderDetailView.setVisibility(View.GONE);
		} else {
			reminderView.setText(getString(R.string.reminder_set_title));
			reminderDetailView.setText(subject);
			reminderDetailView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void showNotes(String notes) {
		dateView.setText(notes);
	}

	@Override
	public void showAmount(double amount, String currency) {
		// The price and currency chosen in the dialog go back to presenter.onAmountChanged.
		SetPriceDialog.show(getSupportFragmentManager(), amount, currency, new SetPriceDialog.SetPriceCallback() {
			@Override
			public void onPriceSet(double price, String currency) {
				presenter.onAmountChanged(price, currency);
			}
		});
	}

	@Override
	public void showScheduled(Appointment appointment, String label, long defaultTimestamp) {
		String title = getString(R.string.select_reminder_title);
		ChooseTimeBeforeDialog.show2(getSupportFragmentManager(), null, appointment, getString(R.string.select_schedule), title, label, 2, defaultTimestamp,
				(date, selectedTimestamp) -> {
					presenter.onNameChanged(date, selectedTimestamp);
					presenter.onHomeClicked();
				});
	}

	/**
	 * Hides the soft keyboard and moves focus to the root layout; onClick calls it after every
	 * click it handles.
	 */
	public void clearFocus() {
		try {
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// getCurrentFocus() returns null when no view holds focus; the exception that follows
			// is caught and logged, and requestFocus is then not reached.
			inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			rootLayout.requestFocus();
		} catch (Throwable t) {
			RLogger.logExceptionWithMessage(t, "clearFocus in NewAppointmentActivity");
		}
	}

	@Override
	public void showStatus(String status) {
		colorLabelView.setText(status);
	}

	@Override
	public void showSubjectError(String error) {
		repeatView.setText(error);
	}

	@Override
	public void showStatusPicker(int current) {
		StatusDialog.showStatusDialog(this, current, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The dialog is dismissed before the index is passed on, and the chosen index goes
				// to presenter.onTabSelected.
				if (dialog != null)
					dialog.dismiss();
				presenter.onTabSelected(which);
			}
		});
	}

	@Override
	public void showLoading() {
		YesNoDialog.showMessage(this, getString(R.string.overlap_warning) + "\n" + getString(R.string.schedule_anyway), this::onDialogSaveClick);
	}

	@Override
	public void showSaved() {
		YesNoDialog.showMessage(this, getString(R.string.saved), this::onSecondConfirmClick);
	}

	@Override
	public void showSaving() {
		// Posting to titleField's message queue runs scheduleHintCase after the pending layout
		// work, so the view lookup inside it sees the laid-out screen.
		titleField.post(this::scheduleHintCase);
	}

	@Override
	public void showSubmitted() {
		// Going through runOnUiThread lets the presenter call this from any thread; showTimeDialog
		// and showTutorial do the same.
		runOnUiThread(this::hideTutorialView);
	}

	@Override
	public void showContact(String personName, String personPhone) {
		personNameView.setText(personName);
		if (Utils.isBlank(personPhone)) {
			personPhoneView.setVisibility(View.GONE);
		} else {
			personPhoneView.setVisibility(View.VISIBLE);
			personPhoneView.setText(personPhone);
		}
	}

	@Override
	protected void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
		// Releases the adapter created by showNetworkError, if one was made, and removes the
		// billing listener added in onCreate so billing changes no longer reach this activity.
		if (emailAdapter != null) {
			emailAdapter.release();
			emailAdapter = null;
		}
		BillingUtils.removeListener(this);
	}

	private void scheduleHintCase() {
		try {
			final View actionView = findViewById(R.id.cancel);
			// Looks up the R.id.cancel view and shows the hint 100 ms later anchored to it; if the
			// view is not found, the resulting exception is reported rather than thrown.
			actionView.postDelayed(() -> showPriceHintCase(actionView), 100L);
		} catch (Throwable t) {
			RLogger.logOrReportException(t, "showPriceTutorial", true);
		}
	}

	private void showPriceHintCase(View v) {
		// Hides the ad view first, then shows the hint; tapping through it calls onTutorialNext,
		// which asks the presenter for onCategoryClicked.
		showTimeDialog();
		HintCaseView.create(null, getString(R.string.tutorial_goals1),
				getString(R.string.tutorial_price_hint), v, this::onTutorialNext).show();
	}

	private void onTutorialNext() {
		presenter.onCategoryClicked();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The presenter is null until initViews has run; when it exists and builds an appointment,
		// that appointment is stored under the same key onCreate reads back.
		if (presenter != null) {
			Appointment a = presenter.buildAppointment();
			if (a != null)
				outState.putParcelable("saved_current_appointment", a);
		}
	}

	@Override
	public void showTimeDialog() {
		runOnUiThread(this::hideAdView);
	}

	@Override
	public void showHoliday(HolidayItem holiday) {
		// A description becomes a quoted subtitle followed by a newline, for example ' "New
		// Year"\n'; without one only the newline is added, so the "schedule anyway" text always
		// starts on its own line.
		String subtitle;
		if (holiday != null && !Utils.isBlank(holiday.getDescription()))
			subtitle = " \"" + holiday.getDescription() + "\"\n";
		else
			subtitle = "\n";

		// The dialog is tied to the "OTHER_HOLIDAY_DONT_SHOW" key, and its result reaches
		// onHolidayDontShowResult, which continues only on the positive button.
		DontShowAnymoreDialog.showUnlessDismissed(this, "OTHER_HOLIDAY_DONT_SHOW", null, getString(R.string.other_holiday_warning) + subtitle + getString(R.string.schedule_anyway), this::onHolidayDontShowResult);
	}

	@Override
	public void showSelectedHoliday(HolidayItem holiday) {
		String subtitle;
		if (holiday != null && !Utils.isBlank(holiday.getDescription()))
			subtitle = " \"" + holiday.getDescription() + "\"\n";
		else
			subtitle = "\n";

		YesNoDialog.showMessage(this, getString(R.string.holiday_warning) + subtitle + getString(R.string.schedule_anyway), this::onHolidayAcceptClick);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
			case R.id.addressView://Show map
				// Reads priceView, which initViews binds to R.id.amountView: empty text shows a
				// toast, otherwise the text is opened as an address on a map.
				if (priceView.getText().length() == 0)
					Toast.makeText(NewAppointmentActivity.this, getString(R.string.address_empty), Toast.LENGTH_LONG).show();
				else
					Utils.openMap(this, priceView.getText().toString());
				break;
			case R.id.photoView:
				presenter.onPhotoClicked();
				break;
			case R.id.privacyHead:
				presenter.onDone();
				break;
			case R.id.subjectContainer:
				presenter.onDateClicked();
				break;
			case R.id.colorTextView:
				presenter.onMenuClicked();
				break;
			case R.id.pickerView:
				presenter.onEmailClicked();
				break;
			case R.id.subjectContainer2:
				presenter.onStartTimeClicked();
				break;
			case R.id.copyView:
				presenter.onCopyClicked();
				break;
			case R.id.recurringView:
				presenter.onReminderClicked();
				break;
			case R.id.repeatDetailsView:
				presenter.onPrivacyClicked();
				break;
			case R.id.refreshView:
				presenter.onRefresh();
				break;
			case R.id.reminderedAtView:
				presenter.onStop();
				break;
			case R.id.repeatHead:
				presenter.onRepeatClicked();
				break;
			case R.id.icon6View:
				presenter.onShareClicked();
				break;
			case R.id.statusView:
				presenter.onPasteClicked();
				break;
			case R.id.spinnerContainer:
				presenter.onConflictClicked();
				break;
		}
		clearFocus();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: the content view must exist before initViews looks up views, and
		// initViews creates the presenter with the appointment restored here, or null on a fresh
		// start.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_appointment);
		BillingUtils.addListener(this);

		Appointment savedAppointment = null;
		if (savedInstanceState != null)
			savedAppointment = savedInstanceState.getParcelable("saved_current_appointment");
		initViews(savedAppointment);
	}

	private void showProgress(final String msg) {
		try {
			// Any throwable from setting the message or showing the dialog is logged, so a failure
			// only skips the progress display.
			progressDialog.setMessage(msg);
			progressDialog.show();
		} catch (Throwable t) {
			RLogger.logExceptionWithMessage(t, "Exception in CloudBackupActivity in showProgressBar");
		}
	}

	@Override
	public String getName() {
		// Returns an empty string once releaseViews has nulled the field; getDescription,
		// getTitleText and getDiscount guard the same way, while getNotes catches the exception
		// instead.
		return nameField == null ? "" : String.valueOf(nameField.getText());
	}

	@Override
	public String getDescription() {
		return descriptionView == null ? "" : String.valueOf(descriptionView.getText());
	}

	@Override
	public String getNotes() {
		try {
			return titleField.getText().toString();
		} catch (Throwable t) {
			return "";
		}
	}

	@Override
	public void onColorSelected(String name) {
		presenter.onColorSelected(name);
	}

	@Override
	public String getTitleText() {
		return priceView == null ? "" : String.valueOf(priceView.getText());
	}

	@Override
	public String getDiscount() {
		return discountView == null ? "" : String.valueOf(discountView.getText());
	}

	@Override
	public void showGroups(List<MyGroupItem> groups, final MyGroupItem group) {
		// Builds the spinner and adapter on first use through showNetworkError, which also makes
		// the group label visible.
		if (spinner == null || emailAdapter == null)
			showNetworkError();
		// The listener is cleared before the groups and selection change and is set again only
		// inside the posted runnable, so this programmatic update never reaches
		// presenter.onGroupSelected.
		spinner.setOnItemSelectedListener(null);
		emailAdapter.setGroups(groups);
		spinner.post(new Runnable() {
			@Override
			public void run() {
				final int sGroup;
				// A group the adapter cannot find gives a negative position, and the spinner falls
				// back to position 0; for example, with a null group and three groups listed, the
				// first one is selected.
				if ((sGroup = emailAdapter.getGroupPosition(group)) >= 0) {
					spinner.setSelection(sGroup);
					emailAdapter.setSelectedPosition(sGroup);
				} else {
					spinner.setSelection(0);
					emailAdapter.setSelectedPosition(0);
				}
				spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						// A callback for the position the adapter already records is ignored, so
						// only a real change of group reaches the presenter; the stored position
						// is updated either way.
						if (emailAdapter.getSelectedPosition() != position) {
							MyGroupItem groupItem = emailAdapter.getGroupItem(position);
							presenter.onGroupSelected(groupItem);
						}
						emailAdapter.setSelectedPosition(position);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only a single granted READ_CONTACTS result retries presenter.onPhotoClicked; a denial or
		// any other permission set does nothing here.
		if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && permissions[0].equals(android.Manifest.permission.READ_CONTACTS)) {
			presenter.onPhotoClicked();
		}
	}

	private void initViews(Appointment savedAppointment) {
		// The progress dialog is created once and reused; its cancel listener does nothing.
		progressDialog = RProgressDialog.create(this, getString(R.string.loading), false, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});

		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(getString(R.string.action_title2));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		personNameView = findViewById(R.id.contactNameView);
		personPhoneView = findViewById(R.id.personPhoneView);

		recurringView = findViewById(R.id.recurringTextView);
		startTimeView = findViewById(R.id.startTimeView);
		endTimeView = findViewById(R.id.endTimeView);
		durationView = findViewById(R.id.durationView);

		reminderView = findViewById(R.id.reminderView);
		reminderDetailView = findViewById(R.id.reminderDetailView);
		repeatView = findViewById(R.id.repeatView);
		repeatSummaryView = findViewById(R.id.repeatSummaryView);

		titleField = findViewById(R.id.notesView);
		nameField = findViewById(R.id.nameField);

		tutorialView = findViewById(R.id.tutorialCardView);

		// priceView and titleField are bound to the amount and notes views; getTitleText,
		// setTitleText and the address click all use priceView.
		priceView = findViewById(R.id.amountView);
		discountView = findViewById(R.id.discountView);

		pickerView = findViewById(R.id.pickerView);
		adView = findViewById(R.id.adView);
		// The name completion adapter is given the name, notes and amount fields and the picker
		// view along with the activity.
		autoCompleteAdapter = new AutoCompleteAdapter(NewAppointmentActivity.this, nameField, titleField, priceView, pickerView);

		descriptionView = findViewById(R.id.emailField);
		descriptionAdapter = new AutoCompleteDescriptionAdapter(NewAppointmentActivity.this, descriptionView);

		rootLayout = findViewById(R.id.coordinator);

		// The layout's own padding is the base the window insets are added to
		basePaddingLeft   = rootLayout.getPaddingLeft();
		basePaddingTop    = rootLayout.getPaddingTop();
		basePaddingRight  = rootLayout.getPaddingRight();
		basePaddingBottom = rootLayout.getPaddingBottom();
		// Must run after the base padding above is captured, since the insets listener adds its
		// values to those bases.
		setupWindowInsets();

		rootLayout.setOnClickListener(this);
		// Only addressView and the views wired below get this click listener; views they contain
		// keep whatever behaviour the layout gives them.
		findViewById(R.id.addressView).setOnClickListener(this);

		dateView = findViewById(R.id.subjectView);
		timeView = findViewById(R.id.subjectView2);
		locationView = findViewById(R.id.dateView);

		amountView = findViewById(R.id.recurringView2);
		statusView = findViewById(R.id.placeView);

		colorCard = findViewById(R.id.colorCard);
		colorLabelView = findViewById(R.id.colorLabelView);

		pickerView.setOnClickListener(this);

		findViewById(R.id.subjectContainer).setOnClickListener(this);
		findViewById(R.id.subjectContainer2).setOnClickListener(this);
		findViewById(R.id.copyView).setOnClickListener(this);
		findViewById(R.id.repeatHead).setOnClickListener(this);
		findViewById(R.id.icon6View).setOnClickListener(this);
		findViewById(R.id.reminderedAtView).setOnClickListener(this);
		findViewById(R.id.photoView).setOnClickListener(this);
		findViewById(R.id.spinnerContainer).setOnClickListener(this);
		findViewById(R.id.refreshView).setOnClickListener(this);
		findViewById(R.id.recurringView).setOnClickListener(this);
		findViewById(R.id.statusView).setOnClickListener(this);
		findViewById(R.id.privacyHead).setOnClickListener(this);
		findViewById(R.id.colorTextView).setOnClickListener(this);
		findViewById(R.id.repeatDetailsView).setOnClickListener(this);

		nameField.setAdapter(autoCompleteAdapter);
		descriptionView.setAdapter(descriptionAdapter);

		// Only afterTextChanged acts: any edit in any of the five watched fields calls
		// presenter.onNotesClicked, whichever field it was.
		textWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				presenter.onNotesClicked();
			}
		};
		nameField.addTextChangedListener(textWatcher);
		titleField.addTextChangedListener(textWatcher);
		descriptionView.addTextChangedListener(textWatcher);
		priceView.addTextChangedListener(textWatcher);
		discountView.addTextChangedListener(textWatcher);

		// Each key matches the one its dialog is shown with, so picker results arrive here; with
		// this activity as lifecycle owner they are delivered while it is started, and because the
		// listeners are registered on every onCreate they are in place after recreation too.
		getSupportFragmentManager().setFragmentResultListener("time_picker_duration", this, (requestKey, result) ->
				onTimePickerDuration(requestKey, result));

		getSupportFragmentManager().setFragmentResultListener("time_picker_hour", this, (requestKey, result) ->
				onTimePickerHour(requestKey, result));

		getSupportFragmentManager().setFragmentResultListener("recurring_settings_recurring", this, (requestKey, result) ->
				onRecurringSettingsResult(requestKey, result));

		// Done last, so every field the ViewOps methods touch is already bound when the presenter
		// is created and given the appointment.
		initPresenter(savedAppointment);
	}

	private void onTimePickerDuration(String requestKey, Bundle result) {
		RNewTimePickerDialog.Companion.TimeResult timeResult = RNewTimePickerDialog.Companion.fromBundle(result);
		// Converts the picked duration to seconds: 1 hour 30 minutes gives 1 * 3600 + 30 * 60 =
		// 5400.
		presenter.onReminderTimeSet(timeResult.getHours() * 3600L + timeResult.getMinutes() * 60L);
	}

	private void onTimePickerHour(String requestKey, Bundle result) {
		RNewTimePickerDialog.Companion.TimeResult timeResult = RNewTimePickerDialog.Companion.fromBundle(result);
		presenter.onStartTimeSet(timeResult.getTimestamp());
	}

	private void onRecurringSettingsResult(String requestKey, Bundle result) {
		RecurringSettingsDialog.Companion.RecurringResult recurringResult =
				RecurringSettingsDialog.Companion.parseResult(result);

		// All seven values from the dialog's result are passed to the presenter in one call.
		presenter.onRecurrenceSet(recurringResult.isRecurring(),
				recurringResult.getRecurringType(),
				recurringResult.getRecurringInterval(),
				recurringResult.getRecurringStartTime(),
				recurringResult.getRecurringEndTime(),
				recurringResult.getRecurringOccurrences(),
				recurringResult.getRecurringTypeSpecificValue());
	}

	private void setupWindowInsets() {
		try {
			if (rootLayout == null)
				return;
			ViewCompat.setOnApplyWindowInsetsListener(rootLayout, (View v, WindowInsetsCompat insets) -> {
				// Null insets are returned as they are and the padding is left alone.
				if (insets == null)
					return insets;
				Insets bars = insets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.systemBars());
				Insets cutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
				// Each side except the top adds the larger of the two inset values to its base
				// padding: base left 16, values 0 and 48 give 64; the top keeps only its base.
				int left = basePaddingLeft + Math.max(bars.left, cutout.left);
				int top = basePaddingTop;
				int right = basePaddingRight + Math.max(bars.right, cutout.right);
				int bottom = basePaddingBottom + Math.max(bars.bottom, cutout.bottom);
				// Padding is set only when a side actually changed, so a repeated dispatch with
				// the same values leaves the layout alone.
				if (rootLayout.getPaddingLeft() != left || rootLayout.getPaddingTop() != top ||
						rootLayout.getPaddingRight() != right || rootLayout.getPaddingBottom() != bottom) {
					rootLayout.setPadding(left, top, right, bottom);
				}
				// The insets are returned unchanged rather than consumed.
				return insets;
			});
			ViewCompat.requestApplyInsets(rootLayout);
		} catch (Throwable t) {
			// Any failure while installing the listener is printed and leaves the layout's own
			// padding in place.
			t.printStackTrace();
		}
	}

	private void initPresenter(Appointment savedAppointment) {
		presenter = new NewAppointmentPresenter(this, this);
		// The appointment comes from the "APPOINTMENT" extra and the type from the "type" extra,
		// which defaults to 0; without an intent both are null and 0, and the saved appointment is
		// passed on in either case.
		if (getIntent() != null) {
			Appointment appointment = getIntent().getParcelableExtra("APPOINTMENT");
			presenter.onRecurrenceChanged(appointment, savedAppointment, getIntent().getIntExtra("type", 0));
		} else {
			presenter.onRecurrenceChanged(null, savedAppointment, 0);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// Refresh, reminder and cancel go to the presenter; any other item, including the up
		// button, closes the screen, and the method always reports the item as handled.
		int id = menuItem.getItemId();
		if (id == R.id.refresh) {
			presenter.onRefresh();
		} else if (id == R.id.reminder) {
			presenter.onAlarmClicked();
		} else if (id == R.id.cancel) {
			presenter.onCancelClicked();
		} else
			finish();
		return true;
	}

	private void onBlockedUpgradeClick(final Dialog dialog, View view) {
		// The blocked dialog is closed only when the shopping dialog's dismissal leaves the user
		// premium; otherwise it stays open.
		ShoppingDialog.showWithCancelListener(this, "new_appointment_blocked", di -> dismissIfPro(dialog, di));
	}

	private static void dismissIfPro(Dialog dialog, DialogInterface di) {
		if (BillingUtils.isPremium())
			dialog.dismiss();
	}

	private void onUpgradeSettingsClick(Dialog dialog, View view1) {
		dialog.dismiss();
		// Opens settings and closes this screen, so returning from settings does not land back on
		// the blocked form.
		startActivity(new Intent(this, SettingsActivity.class));
		finish();
	}

	private void onUpgradeForBlockedClick(View view) {
		ShoppingDialog.show(this, "new_appointment_half_blocked");
	}

	@Override
	public void finish() {
		// Every call to finish releases the views after the superclass finish, so each exit also
		// passes through the ad exit counter in releaseViews.
		super.finish();
		releaseViews();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Only request code 1133 with RESULT_OK reaches the presenter; an exception while handling
		// it is logged and otherwise dropped.
		if (requestCode == 1133 && resultCode == Activity.RESULT_OK) {
			try {
				presenter.onActivityResult(intent);
			} catch (Exception e) {
				RLogger.log("onActivityResult NewAppointmenActivity");
			}
		}
	}

	@Override
	public boolean shouldConfirmExit() {
		return false;
	}

	@Override
	public void onBackPressed() {
		// Back is allowed only when the presenter reports a valid form; otherwise the key press is
		// swallowed and the screen stays.
		if (presenter.isFormValid()) {
			super.onBackPressed();
		}
	}

	@Override
	public void onBillingChanged() {
		// A billing change is passed on as presenter.onResume, as refreshPremiumState below does.
		presenter.onResume();
	}

	@Override
	public void refreshPremiumState() {
		presenter.onResume();
	}

	@Override
	public void showDiscardDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Makes the banner visible and starts loading it; the listener, set after loadAd,
				// logs load failures and otherwise keeps the default behaviour.
				adView.setVisibility(View.VISIBLE);
				AdRequest adRequest = new AdRequest.Builder().build();
				adView.loadAd(adRequest);
				adView.setAdListener(new AdListener() {
					@Override
					public void onAdLoaded() {
						super.onAdLoaded();
					}

					@Override
					public void onAdFailedToLoad(int error) {
						super.onAdFailedToLoad(error);
						RLogger.log("Ad failed to lad " + error);
					}
				});
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_new_appointment, menu);
		return true;
	}

	@Override
	public void setColorVisible(boolean visible) {
		if (visible) {
			findViewById(R.id.colorContainer).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.colorContainer).setVisibility(View.GONE);
		}
	}

	@Override
	public void showError(String error) {
		InfoDialog.showMessage(this, error);
	}

	@Override
	public void showPrice(String price) {
		amountView.setText(price);
	}

	@Override
	public void showRecurringSettings(Appointment appointment) {
		RecurringSettingsDialog.Companion.show(getSupportFragmentManager(), "recurring_settings_recurring", appointment);
	}

	@Override
	public void showRecurringSummary(int hours, int minutes) {
		// Under one hour only minutes are shown (0 h 45 min uses summary_minutes with "45"); whole
		// hours use the one-hour or hours text (2 h 0 min uses summary_hours with "2"); 1 h 15 min
		// uses the one-hour-plus-minutes text, and 2 h 15 min the general one.
		if (hours < 1) {
			repeatSummaryView.setText(getString(R.string.summary_minutes, String.valueOf(minutes)));
		} else if (minutes == 0) {
			if (hours == 1) {
				repeatSummaryView.setText(getString(R.string.summary_one_hour));
			} else {
				repeatSummaryView.setText(getString(R.string.summary_hours, String.valueOf(hours)));
			}
		} else if (hours == 1) {
			repeatSummaryView.setText(getString(R.string.summary_one_hour_minutes, String.valueOf(hours), String.valueOf(minutes)));
		} else {
			repeatSummaryView.setText(getString(R.string.summary_hours_minutes, String.valueOf(hours), String.valueOf(minutes)));
		}
	}

	@Override
	public void showServicePicker(String service) {
		ChooseServiceDialogFragment.Companion.show(getSupportFragmentManager(), service, this);
	}

	@Override
	public void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	@Override
	public void showContactsPermissionDialog() {
		YesNoDialog.showTitledMessage(this, getString(R.string.contacts_permission_title), getString(R.string.contacts_permission_message), this::onContactsPermissionClick);
	}

	@Override
	public void updateTimeLabels() {
		if (ApplicationPreferences.getInstance().useShortLabels()) {
			if (recurringView != null)
				recurringView.setText(getString(R.string.time_label_alt));
			if (durationView != null)
				durationView.setText(getString(R.string.time_label_alt));
			if (repeatView != null)
				repeatView.setText(getString(R.string.repeat_label_alt));
		} else {
			if (recurringView != null)
				recurringView.setText(getString(R.string.time_label_default));
			if (durationView != null)
				durationView.setText(getString(R.string.time_label_default));
			if (repeatView != null)
				repeatView.setText(getString(R.string.repeat_label_default));
		}
	}

	@Override
	public void showOptions(final String key, final String... options) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.choose_option));
		// Index 1 is preselected; tapping any option sends the key and the chosen string to the
		// presenter and then cancels the dialog.
		builder.setSingleChoiceItems(options, 1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				presenter.onPersonSelected(key, options[which]);
				dialog.cancel();
			}
		});
		builder.show();
	}

	@Override
	public void showCreateSettings() {
		CreateAppointmentSettings.showSettingsDialog(this, () -> presenter.onStart());
	}

	@Override
	public void showTutorial() {
		runOnUiThread(this::showTutorialCard);
	}

	@Override
	public void showHalfLimitReached(int count) {
		// The message is formatted with the current count and 20, and its upgrade action opens the
		// shopping dialog tagged "new_appointment_half_blocked".
		InfoDialog.showCustomMessage(this, null, getString(R.string.half_limit_message, String.valueOf(count), String.valueOf(20)),
				getString(R.string.half_limit_title), getString(R.string.action_action_upgrade), this::onUpgradeForBlockedClick);
	}

	@Override
	public void lockName() {
		nameField.setEnabled(false);
		nameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
	}

	@Override
	public void showSecondReminder(Appointment appointment, String label, long defaultTimestamp) {
		ChooseTimeBeforeDialog.show2(getSupportFragmentManager(), null, appointment, getString(R.string.select_schedule), getString(R.string.select_reminder_title), label, 2, defaultTimestamp,
				new ChooseTimeBeforeDialog.ChooseTimeBeforeCallBack() {
					@Override
					public void onTimeSelected(String date, long selectedTimestamp) {
						presenter.onStartDateSet(date, selectedTimestamp);
						presenter.onHomeClicked();
					}
				});
	}

	public void releaseViews() {
		try {
			// The shared watcher is detached from every field that is still bound before the
			// references are dropped.
			if (textWatcher != null) {
				if (nameField != null)
					nameField.removeTextChangedListener(textWatcher);
				if (titleField != null)
					titleField.removeTextChangedListener(textWatcher);
				if (descriptionView != null)
					descriptionView.removeTextChangedListener(textWatcher);
				if (priceView != null)
					priceView.removeTextChangedListener(textWatcher);
				if (discountView != null)
					discountView.removeTextChangedListener(textWatcher);
			}
			if (nameField != null)
				nameField.setAdapter(null);
			nameField = null;
			autoCompleteAdapter = null;
			descriptionView = null;
			locationView = null;
			personNameView = null;
			startTimeView = null;
			dateView = null;
			timeView = null;
			titleField = null;
			priceView = null;
			discountView = null;
			textWatcher = null;
			// The exit counter goes up on every release, and an interstitial ad is shown only when
			// AdsUtils says one is due.
			AdsUtils.incrementExitCount();
			if (AdsUtils.shouldShowInterstitial())
				AdsUtils.showInterstitial(this, null);
		} catch (Throwable ignored) {
			// Releasing is best effort while the activity is closing
		}
	}

	@Override
	public void setTitleText(String text) {
		// Writes into priceView, the field bound to the amount view, with the watcher detached as
		// in showEmail.
		priceView.removeTextChangedListener(textWatcher);
		priceView.setText(text);
		priceView.addTextChangedListener(textWatcher);
	}

	@Override
	public void showDateDialog(long timestamp) {
		RDatePickerDialog dialog = new RDatePickerDialog();
		dialog.setTimeMillis(timestamp);
		// The time of day is kept; the chosen date goes through onDateSelected, which can warn
		// before it reaches the presenter.
		dialog.setResetTime(false);
		dialog.setCallback(selectedDate -> onDateSelected(selectedDate));
		dialog.show(getSupportFragmentManager(), "datePicker");
	}

	private void onHolidayDateRejected(long date, DialogInterface dialog, int which) {
		// Answering no reopens the date picker at the same date so another day can be chosen.
		showDateDialog(date);
	}

	private void onHolidayDateAccepted(long date, DialogInterface dialog, int which) {
		presenter.onStartTimeSet(date);
	}

	/**
	 * Checks in order for a holiday, another holiday and then a non-working day, using the first
	 * message that applies; when none applies the date goes straight to presenter.onStartTimeSet.
	 */
	private void onDateSelected(long date) {
		HolidayItem holiday = ApplicationPreferences.getInstance().getHolidayAt(date);
		HolidayItem otherHoliday = ApplicationPreferences.getInstance().getHolidayForGroup(date);
		String message;
		if (holiday != null) {
			message = getString(R.string.holiday_warning);
			if (!Utils.isBlank(holiday.getDescription()))
				message = message + " \"" + holiday.getDescription() + "\".";
		} else if (otherHoliday != null) {
			message = getString(R.string.other_holiday_warning) + "\n";
			if (!Utils.isBlank(otherHoliday.getDescription()))
				message = message + " \"" + otherHoliday.getDescription() + "\".";
		} else if (!ApplicationPreferences.getInstance().hasWorkScheduled(date)) {
			message = getString(R.string.overlap_warning);
		} else {
			message = null;
		}
		if (message != null) {
			// Example: a holiday with description "X" yields the holiday warning, then ' "X".',
			// then a newline and the schedule-anyway question; yes sets the date, no reopens the
			// picker.
			String text = message + "\n" + getString(R.string.schedule_anyway);
			AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DeleteDialog);
			builder.setMessage(text);
			builder.setNegativeButton(getString(android.R.string.no), (dialog, which) -> onHolidayDateRejected(date, dialog, which));
			builder.setPositiveButton(getString(android.R.string.yes), (dialog, which) -> onHolidayDateAccepted(date, dialog, which));
			builder.create().show();
		} else {
			presenter.onStartTimeSet(date);
		}
	}

	@Override
	public void showColor(String color) {
		// A null color shows the default color and stores it as the card tag without touching the
		// label color; any other value is parsed, picks white or default label text by darkness,
		// and is stored as given.
		if (color == null) {
			String defaultColor = Appointment.DEFAULT_COLOR;
			colorCard.setTag(defaultColor);
			colorCard.setCardBackgroundColor(Color.parseColor(defaultColor));
		} else {
			int parsedColor = Color.parseColor(color);
			if (Utils.isDarkColor(parsedColor))
				colorLabelView.setTextColor(Color.WHITE);
			else
				colorLabelView.setTextColor(Utils.darkGrayColor);
			colorCard.setTag(color);
			colorCard.setCardBackgroundColor(parsedColor);
		}
	}

	@Override
	public void setDiscount(String discount) {
		discountView.removeTextChangedListener(textWatcher);
		discountView.setText(discount);
		discountView.addTextChangedListener(textWatcher);
	}

	@Override
	public void restartApp() {
		try {
			// If restarting throws, the throwable is logged and finish is not called.
			Utils.restartApplication(getApplication());
			finish();
		} catch (Throwable t) {
			RLogger.logException(t);
		}
	}

	@Override
	public void setName(String name) {
		nameField.removeTextChangedListener(textWatcher);
		nameField.setText(name);
		nameField.addTextChangedListener(textWatcher);
	}

	@Override
	public void setEditTitle() {
		getSupportActionBar().setTitle(getString(R.string.edit_appointment));
	}

	@Override
	public void showTimeBefore(Appointment appointment, Appointment otherAppointment, String label) {
		// Opens the dialog with -1 as the default timestamp; only the chosen date string reaches
		// onTitleSet, the timestamp is ignored, and onHomeClicked follows.
		ChooseTimeBeforeDialog.show2(getSupportFragmentManager(), appointment, otherAppointment, getString(R.string.time_before_title), getString(R.string.time_before_message), label, 1,
				-1L, new ChooseTimeBeforeDialog.ChooseTimeBeforeCallBack() {
					@Override
					public void onTimeSelected(String date, long selectedTimestamp) {
						presenter.onTitleSet(date);
						presenter.onHomeClicked();
					}
				});
	}

	@Override
	public void showConfirmDialog(String value, int position) {
		// Continue passes the value and position back to presenter.onItemSelected; cancel calls
		// disableLastAppointmentSave with no arguments.
		YesNoDialog.showWithTwoActions(this, getString(R.string.confirm_title), getString(R.string.confirm_message),
				getString(R.string.action_cancel), getString(R.string.action_continue),
				view -> presenter.onItemSelected(value, position), view -> presenter.disableLastAppointmentSave());
	}

}
