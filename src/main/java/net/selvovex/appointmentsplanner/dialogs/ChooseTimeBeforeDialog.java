/*
 * Dialog fragment for setting up an appointment reminder: a switch turns it on or off, a spinner
 * picks how long before the appointment it fires, a message preview opens a text editor, and radio
 * buttons pick SMS or WhatsApp. show2 stores every input in fields before calling show. onCreateDialog then
 * builds the view, runs populateTimeOptions before refreshSelection, attaches the listeners and
 * creates the AlertDialog. The OK handler, attached in the show listener, validates by mode and
 * reports through ChooseTimeBeforeCallBack.onTimeSelected.
 */
package net.selvovex.appointmentsplanner.dialogs;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.selvovex.appointmentsplanner.R;
import net.selvovex.appointmentsplanner.appointments.model.Appointment;
import net.selvovex.appointmentsplanner.datastore.HistorySMSDBHelper;
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences;
import net.selvovex.appointmentsplanner.utils.DialogSizingExtensionsKt;
import net.selvovex.appointmentsplanner.utils.PermissionsUtil;
import net.selvovex.appointmentsplanner.utils.Utils;

public class ChooseTimeBeforeDialog extends DialogFragment
{
	/**
	 * Mode decides which sections appear: MODE_TIME hides the message editor and the radio group,
	 * MODE_MESSAGE hides the time picker, and MODE_BOTH shows all. refreshSelection compares mode
	 * against the literals 0, 1 and 2, so these values must not change.
	 */
	private static final int MODE_TIME = 0;
	private static final int MODE_MESSAGE = 1;
	private static final int MODE_BOTH = 2;

	private SwitchCompat enableSwitch;
	private Spinner timeSpinner;
	private RadioGroup radioGroup;
	private RadioButton smsRadio;
	private RadioButton whatsAppRadio;
	private TextView hintText;
	private TextView previewText;
	private ChooseTimeBeforeCallBack callBack;
	private AlertDialog alertDialog;

	/**
	 * The radio listener sets this on any change after onCreateDialog attaches it. The initial radio check
	 * happens before that, so it never sets this.
	 */
	private boolean typeChanged;

	private Appointment appointment;

	private Appointment relatedAppointment;
	private String messageText;

	private String headerText;
	private String switchLabel;

	private int mode;
	/**
	 * Value passed to show2, which refreshSelection may raise to 30 minutes. The OK handler reads
	 * the spinner, not this field.
	 */
	private long timeBeforeMillis;
	private View dialogView;
	private View optionsContainer;

	/**
	 * Holds TimeOption objects in the same order as the spinner adapter, so an index here is also
	 * a spinner position.
	 */
	private List timeOptions;
	
	/**
	 * Inputs live only in fields, not in fragment arguments. onCreateDialog builds its view only if callBack
	 * or headerText is non-null.
	 */
	public static void show2(FragmentManager fragmentManager, Appointment relatedAppointment, Appointment appointment,String headerText,String switchLabel, String messageText, int mode, long timeBeforeMillis, ChooseTimeBeforeCallBack callBack)
	{
		ChooseTimeBeforeDialog dialog = new ChooseTimeBeforeDialog();
		dialog.timeBeforeMillis = timeBeforeMillis;
		dialog.callBack = callBack;
		dialog.appointment = appointment;
		dialog.relatedAppointment = relatedAppointment;
		dialog.messageText = messageText;
		dialog.mode = mode;
		dialog.headerText = headerText;
		dialog.switchLabel = switchLabel;
		dialog.show(fragmentManager, "NewAppointmentDialog");
	}

	/**
	 * Stores the message text and shows it filled in with the appointment data.
	 *
	 * @param messageText message text
	 */
	private void setMessageText(String messageText) {
		// Without an appointment nothing changes: the text passed in is dropped and the preview
		// keeps its old content.
		if(appointment == null) {
			return;
		}

		this.messageText = messageText;
		// messageText keeps the raw text for validation and the callback. Only the preview shows
		// the result of Utils.fillAppointmentTemplate, which is passed through Utils.replacePreviousDateTime when relatedAppointment is set.
		String parsedMessage = Utils.fillAppointmentTemplate(messageText, appointment, true);
		if (relatedAppointment != null) {
			// Fill in the related appointment data
			parsedMessage = Utils.replacePreviousDateTime(parsedMessage, relatedAppointment);
		}

		// Display parsed message text
		previewText.setText(parsedMessage);
	}

	/**
	 * Shows a warning and returns true if the message text is empty.
	 */
	private boolean validateMessage(){

		// Returns true when the text is invalid, so callers return on true.
		if (Utils.isBlank(messageText)) {
			Toast.makeText(getActivity(), getString(R.string.reminder_empty_message), Toast.LENGTH_SHORT).show();
			return true;
		}

		return false;
	}

	/**
	 * Same inverted sense: true for zero or negative millis, which the OK handler gets when no
	 * TimeOption is selected.
	 */
	private boolean validateTime(long timeBeforeMillis) {
		if (timeBeforeMillis <= 0L) {
			Toast.makeText(getActivity(), getString(R.string.reminder_required_minutes), Toast.LENGTH_SHORT).show();
			return true;
		}

		return false;
	}

	/**
	 * The view argument is ignored; this is the method reference given to InfoDialog.showCustomMessage.
	 */
	private void onSettingsClicked(View view) {
		openAppSettings();
	}

	/**
	 * Must run after populateTimeOptions, because it searches timeOptions. It must also run before
	 * the switch listener is attached, so checking the switch here starts no permission check.
	 */
	private void refreshSelection() {
		if (mode == 2 || mode == 1)
		{
			if (Utils.isBlank(messageText))
			{
			}
		}
		// In MODE_TIME and MODE_BOTH a missing time becomes 30 minutes (1,800,000 ms), which
		// matches the fourth preset, so the spinner lands on index 3.
		if (timeBeforeMillis <= 0L && (mode == 0 || mode == 2))
		{
			timeBeforeMillis = TimeUnit.MINUTES.toMillis(30);
			if (timeOptions != null)
			{
				getActivity();
			}
		}
		// After the default above, enabled is always true in MODE_TIME and MODE_BOTH. Only
		// MODE_MESSAGE with empty text starts switched off, and the history fallback in onCreateDialog runs
		// later, so it cannot turn the switch on.
		boolean enabled = false;
		if (mode == 0) {
			enabled = timeBeforeMillis > 0;
		} else if (mode == 1) {
			enabled = !Utils.isBlank(messageText);
		} else {
			enabled = timeBeforeMillis > 0 || !Utils.isBlank(messageText);
		}
		if (timeSpinner != null && timeOptions != null) {
			// Example: in MODE_MESSAGE with timeBeforeMillis 0 no option matches, so the spinner
			// falls back to index 0, the 10-minute preset.
			int selectedIndex = -1;
			for (int i = 0; i < timeOptions.size(); i++) {
				if (((TimeOption) timeOptions.get(i)).millis == timeBeforeMillis) {
					selectedIndex = i;
					break;
				}
			}
			if (selectedIndex != -1) {
				timeSpinner.setSelection(selectedIndex);
			} else if (!timeOptions.isEmpty()) {
				// Value not in the list: fall back to the first option
				timeSpinner.setSelection(0);
			}
		}
		// These visibilities override the ones onCreateDialog set by mode: when the reminder is off, the
		// options container and the radio group are hidden in every mode.
		if (enabled) {
			enableSwitch.setChecked(true);
			optionsContainer.setVisibility(View.VISIBLE);
			if (mode != 0) radioGroup.setVisibility(View.VISIBLE);
		} else {
			enableSwitch.setChecked(false);
			optionsContainer.setVisibility(View.GONE);
			radioGroup.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds an ACTION_APPLICATION_DETAILS_SETTINGS intent whose data is a package: URI for this
	 * app and passes it to startActivity. Any Throwable is ignored.
	 */
	private void openAppSettings() {
		try {
			if(getActivity() == null) return;
			
			Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			Uri uri = Uri.parse("package:" + getActivity().getPackageName());
			intent.setData(uri);
			startActivity(intent);
		} catch (Throwable t) {
			// Ignore
		}
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		DialogSizingExtensionsKt.setDialogMaxWidth(this);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// When both callBack and headerText are null, the dialog is dismissed and the superclass result is
		// returned without building this view.
		if (callBack != null || headerText != null)
		{
			
		}else 
		{
			dismiss();
			return super.onCreateDialog(savedInstanceState);
		}
		
		dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_choose_time_before, null);
		
		// Setup listeners
		View.OnClickListener messageClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				CreateTextSendSMSDialog.showForReminder((AppCompatActivity) getActivity(), relatedAppointment, appointment, messageText, new CreateTextSendSMSDialog.CreateTextInterface()
				{
					@Override
					public void onConfirm(String newText, String selectedTemplateName)
					{
						HistorySMSDBHelper.getInstance().addEntry(newText);
						
						setMessageText(newText);
					}
				});
			}
		};
		
		dialogView.findViewById(R.id.choose_time_before_send_message_editText).setOnClickListener(messageClickListener);
		dialogView.findViewById(R.id.choose_time_before_dialog_text).setOnClickListener(messageClickListener);
		
		optionsContainer = dialogView.findViewById(R.id.choose_time_before_container);
		previewText = (TextView) dialogView.findViewById(R.id.create_text_dialog_text);
		previewText.setOnClickListener(messageClickListener);
		enableSwitch = (SwitchCompat) dialogView.findViewById(R.id.choose_time_before_switch);
		timeSpinner = (Spinner) dialogView.findViewById(R.id.choose_time_before_spinner);
		radioGroup = (RadioGroup) dialogView.findViewById(R.id.choose_time_before_type_group);
		smsRadio = (RadioButton) dialogView.findViewById(R.id.choose_time_before_type_sms);
		whatsAppRadio = (RadioButton) dialogView.findViewById(R.id.choose_time_before_type_whatsapp);
		hintText = (TextView) dialogView.findViewById(R.id.choose_time_before_hint);
		
		// Any stored value other than "whatsapp", including null, selects SMS. This runs before
		// the listener below exists, so it neither sets typeChanged nor calls setReminderMethod.
		String initialType = ApplicationPreferences.getInstance().getReminderMethod();
		if ("whatsapp".equals(initialType)) {
			whatsAppRadio.setChecked(true);
		} else {
			smsRadio.setChecked(true);
		}
		
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				// Set before the id check, so even an unmatched id counts as a change.
				typeChanged = true;
				
				String type = null;
				if (checkedId == R.id.choose_time_before_type_sms) {
					type = "sms";
					// setReminderMethod is called on the spot, not on OK, so Cancel does not undo the call.
					ApplicationPreferences.getInstance().setReminderMethod(type);
				} else if (checkedId == R.id.choose_time_before_type_whatsapp) {
					type = "whatsapp";
					ApplicationPreferences.getInstance().setReminderMethod(type);
				} else {
					return;
				}
				
				if ("whatsapp".equals(type)) {
					((TextView)hintText).setText(R.string.reminderypu_whatsapp_hint);
				} else {
					((TextView)hintText).setText(R.string.reminderypu_default_sms_method_hint);
				}
				((TextView)hintText).setVisibility(View.VISIBLE);
				
				
			}
		});
		
		// A mode outside 0 to 2 changes none of these views, so the layout defaults stay.
		if(mode == MODE_BOTH){
			dialogView.findViewById(R.id.choose_time_before_time_picker).setVisibility(View.VISIBLE);
			dialogView.findViewById(R.id.choose_time_before_send_message_editText).setVisibility(View.VISIBLE);
			radioGroup.setVisibility(View.VISIBLE);
		}else if(mode == MODE_TIME){
			dialogView.findViewById(R.id.choose_time_before_time_picker).setVisibility(View.VISIBLE);
			dialogView.findViewById(R.id.choose_time_before_send_message_editText).setVisibility(View.GONE);
			dialogView.findViewById(R.id.choose_time_before_message_label).setVisibility(View.GONE);
			radioGroup.setVisibility(View.GONE);
		}else if(mode == MODE_MESSAGE){
			dialogView.findViewById(R.id.choose_time_before_time_picker).setVisibility(View.GONE);
			dialogView.findViewById(R.id.choose_time_before_send_message_editText).setVisibility(View.VISIBLE);
			dialogView.findViewById(R.id.choose_time_before_time_label).setVisibility(View.GONE);
			radioGroup.setVisibility(View.VISIBLE);
		}

		// Order matters: refreshSelection searches the list built here.
		populateTimeOptions();
		refreshSelection();

		enableSwitch.setText(switchLabel);
		((TextView)dialogView.findViewById(R.id.choose_time_before_header)).setText(headerText);

		enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Outside MODE_TIME, when whatsAppReminder is false, turning on requires
				// PermissionsUtil.hasPermission to return true for SEND_SMS. Otherwise the rationale is shown,
				// request code 118 is issued and the switch is forced off with the options hidden.
				if(isChecked){
					boolean whatsAppReminder = ApplicationPreferences.getInstance().isWhatsAppReminder();
					if (mode != MODE_TIME && !whatsAppReminder) {
						if (!PermissionsUtil.hasPermission(getActivity(), Manifest.permission.SEND_SMS)) {
							showPermissionRationale();
							PermissionsUtil.requestPermissions(getActivity(), new String[]{Manifest.permission.SEND_SMS}, 118);
							Toast.makeText(getActivity(), getString(R.string.reminder_status_denied), Toast.LENGTH_LONG).show();
							enableSwitch.setChecked(false);
							optionsContainer.setVisibility(View.GONE);
							radioGroup.setVisibility(View.GONE);
							optionsContainer.postInvalidate();
							optionsContainer.invalidate();
							return;
						}
					}
					optionsContainer.setVisibility(View.VISIBLE);
					
					if(mode != MODE_TIME)
					{
						radioGroup.setVisibility(View.VISIBLE);
					}
				}else{
					optionsContainer.setVisibility(View.GONE);
					radioGroup.setVisibility(View.GONE);
				}
			}
		});

		// Fills the preview with the text passed to show2; refreshSelection never touches the
		// preview.
		setMessageText(messageText);

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
		// This positive listener is empty. OK is handled by the listener set on show, which calls
		// alertDialog.dismiss() itself, so each early return there skips the dismiss.
		dialogBuilder.setView(dialogView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {

			}
		}).setNegativeButton(android.R.string.cancel, null);

		alertDialog = dialogBuilder.create();

		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {

				(alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// Outside MODE_TIME this requires PermissionsUtil.hasPermission to return true for
						// SEND_SMS, whatever the switch state. Otherwise it asks again with
						// request code 118 and stops.
						if(mode != MODE_TIME)
						{
							if(!PermissionsUtil.hasPermission(getActivity(), Manifest.permission.SEND_SMS))
							{
								showPermissionRationale();
								PermissionsUtil.requestPermissions(getActivity(), new String[]{Manifest.permission.SEND_SMS}, 118);
								return;
							}
						}
						
						// Shadows the field: the value comes from the current spinner item and
						// stays 0 when that item is null or not a TimeOption.
						long timeBeforeMillis = 0;
						if (timeSpinner.getSelectedItem() instanceof TimeOption) {
							timeBeforeMillis = ((TimeOption)timeSpinner.getSelectedItem()).millis;
						}
						
						if (callBack == null) {
							alertDialog.dismiss();
							return;
						}
						
						if (enableSwitch.isChecked()) {
							// Example: MODE_BOTH with empty text shows the empty-message toast and
							// returns. The || stops before validateTime, so only one toast
							// appears.
							if (mode == MODE_BOTH) {
								// Check if message text is empty and if minutes was not provided
								if (validateMessage() || validateTime(timeBeforeMillis)){
									return;
								}

								callBack.onTimeSelected(messageText, timeBeforeMillis);
							} else if (mode == MODE_MESSAGE) {
								// Check if message text is empty
								if (validateMessage()){
									return;
								}

								// MODE_MESSAGE passes the spinner value too, even though its
								// picker is hidden.
								callBack.onTimeSelected(messageText, timeBeforeMillis);
							} else if (mode == MODE_TIME) {

								if (validateTime(timeBeforeMillis)){
									return;
								}

								callBack.onTimeSelected(messageText, timeBeforeMillis);
							}
						}else{
							// When the switch is off, (null, 0) is reported in every mode, with no
							// validation.
							callBack.onTimeSelected(null, 0);
						}
						
						// The toast uses the value getReminderMethod returns and appears only when typeChanged
						// was set during this dialog.
						String reminderType = ApplicationPreferences.getInstance().getReminderMethod();
						if(typeChanged){
							if("whatsapp".equals(reminderType)){
								Toast.makeText(getActivity(), getString(R.string.reminderypu_set_default_method_info_wa), Toast.LENGTH_LONG).show();
							}else{
								Toast.makeText(getActivity(), getString(R.string.reminderypu_set_default_method_info_sms), Toast.LENGTH_LONG).show();
							}
						}
						
						alertDialog.dismiss();
					}
				});

			}
		});

		// When the text is empty, the first entry of the list from HistorySMSDBHelper becomes the
		// message. This replaces the earlier preview and runs after refreshSelection.
		if (Utils.isBlank(messageText))
		{
			List<String> historySMSList = HistorySMSDBHelper.getInstance().getEntries();
			if(historySMSList != null && !historySMSList.isEmpty())
			{
				String message = historySMSList.get(0);

				setMessageText(message);
			}
		}

		TextView patternInfoTextView = (TextView) dialogView.findViewById(R.id.choose_time_before_pattern_info);
		// The pattern help appears only when isShowSmsReminderDialog is true and isShowSmsReminderDialogAnymore is false, with the time-only text
		// in MODE_TIME.
		if(ApplicationPreferences.getInstance().isShowSmsReminderDialog() && !ApplicationPreferences.getInstance().isShowSmsReminderDialogAnymore()){
			patternInfoTextView.setText(mode == MODE_TIME ? R.string.reminders_patttern_description_time : R.string.reminders_patttern_description);
			patternInfoTextView.setVisibility(View.VISIBLE);
		}
		
		return alertDialog;
	}

	/**
	 * Called from OK only: (null, 0) when the switch is off, otherwise messageText and the
	 * selected spinner millis after the checks for the mode. Cancel never calls it.
	 */
	public interface ChooseTimeBeforeCallBack{
		void onTimeSelected(String text, long timeBeforeMillis);
	}

	/**
	 * Spinner entry. ArrayAdapter displays toString, which is the label, while equals and hashCode
	 * use only millis, so two entries with the same duration are equal whatever their labels.
	 */
	private static class TimeOption
	{
		final String label;
		final long millis;
		TimeOption(String label, long millis)
		{
			this.label = label;
			this.millis = millis;
		}

		@Override
		public boolean equals(Object o)
		{
			if (this == o)
			{
				return true;
			}
			if (o == null || getClass() != o.getClass())
			{
				return false;
			}
			TimeOption that = (TimeOption) o;
			return millis == that.millis;
		}

		@Override
		public int hashCode()
		{
			return Long.valueOf(millis).hashCode();
		}

		@Override
		public String toString()
		{
			return label;
		}
	}
	/**
	 * Rebuilds the list on every call. With a null context the list stays empty and no adapter is
	 * set, so OK later reads 0 millis.
	 */
	private void populateTimeOptions() {
		timeOptions = new ArrayList<>();
		Context context = getActivity();
		if (context == null) {
			return;
		}
		// Thirteen presets in ascending order, from 10 minutes to 14 days.
		timeOptions.add(new TimeOption(context.getString(R.string.minutes_x, "10"), TimeUnit.MINUTES.toMillis(10)));
		timeOptions.add(new TimeOption(context.getString(R.string.minutes_x, "15"), TimeUnit.MINUTES.toMillis(15)));
		timeOptions.add(new TimeOption(context.getString(R.string.minutes_x, "20"), TimeUnit.MINUTES.toMillis(20)));
		timeOptions.add(new TimeOption(context.getString(R.string.minutes_x, "30"), TimeUnit.MINUTES.toMillis(30)));

		timeOptions.add(new TimeOption(context.getString(R.string.hour_one), TimeUnit.HOURS.toMillis(1)));
		timeOptions.add(new TimeOption(context.getString(R.string.hours_x, "2"), TimeUnit.HOURS.toMillis(2)));
		timeOptions.add(new TimeOption(context.getString(R.string.hours_x, "6"), TimeUnit.HOURS.toMillis(6)));
		timeOptions.add(new TimeOption(context.getString(R.string.hours_x, "12"), TimeUnit.HOURS.toMillis(12)));

		timeOptions.add(new TimeOption(context.getString(R.string.day_one), TimeUnit.DAYS.toMillis(1)));
		timeOptions.add(new TimeOption(context.getString(R.string.days_x, "2"), TimeUnit.DAYS.toMillis(2)));
		timeOptions.add(new TimeOption(context.getString(R.string.days_x, "3"), TimeUnit.DAYS.toMillis(3)));
		timeOptions.add(new TimeOption(context.getString(R.string.week_one), TimeUnit.DAYS.toMillis(7)));
		timeOptions.add(new TimeOption(context.getString(R.string.weeks_x, "2"), TimeUnit.DAYS.toMillis(14)));

		// Add the current value as an extra option when it is not one of the presets
		boolean hasMillis = false;
		for (Object option : timeOptions) {
			if (((TimeOption) option).millis == timeBeforeMillis) {
				hasMillis = true;
				break;
			}
		}
		// Example: 45 minutes (2,700,000 ms) matches no preset, so a labelled entry is appended at
		// index 13 and refreshSelection selects it. Zero or negative values add nothing.
		if (!hasMillis && timeBeforeMillis > 0) {
			String time = Utils.formatDurationMillis(context, timeBeforeMillis);
			timeOptions.add(new TimeOption(context.getString(R.string.time_before_this, time), timeBeforeMillis));
		}

		ArrayAdapter<TimeOption> adapter = new ArrayAdapter<TimeOption>(context, android.R.layout.simple_spinner_item, timeOptions);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		timeSpinner.setAdapter(adapter);
	}

	/**
	 * Below VANILLA_ICE_CREAM this returns without showing anything, so callers only issue the
	 * permission request. Otherwise InfoDialog.showCustomMessage gets four strings and onSettingsClicked as its
	 * last argument.
	 */
	private void showPermissionRationale()
	{
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM)
		{
			return;
		}
		
		InfoDialog.showCustomMessage(getActivity(),getString(R.string.new_permissions_soft_title),
				getString(R.string.reminderypu_sms_permission_required),
				getString(R.string.emergency_cancel),
				getString(R.string.new_permissions_soft_button),
				this::onSettingsClicked);
	}
}
