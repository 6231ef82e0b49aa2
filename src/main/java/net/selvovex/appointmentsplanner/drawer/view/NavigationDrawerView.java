/*
 * Builds the navigation drawer from MainActivity's views. There is a group spinner backed by
 * EmailAdapter and a RecyclerView of option rows, driven by a NavigationDrawerPresenter created
 * here. Picking a group saves it through the presenter and updates the activity title. Picking an
 * option briefly locks the drawer, runs the option and closes the drawer. Opening the drawer
 * reloads groups and may show a tooltip on the share-work row. destroy() must be called to
 * unregister the presenter from auth events.
 */
package net.selvovex.appointmentsplanner.drawer.view;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tooltip.Tooltip;

import java.util.LinkedList;
import java.util.List;

import net.selvovex.appointmentsplanner.MainActivity;
import net.selvovex.appointmentsplanner.R;
import net.selvovex.appointmentsplanner.drawer.interfaces.ClickableOption;
import net.selvovex.appointmentsplanner.drawer.interfaces.NavigationDrawerMVP;
import net.selvovex.appointmentsplanner.drawer.model.EmailAdapter;
import net.selvovex.appointmentsplanner.drawer.presenter.NavigationDrawerPresenter;
import net.selvovex.appointmentsplanner.drawer.view.options.AboutViewModel;
import net.selvovex.appointmentsplanner.drawer.view.options.HolidayViewModel;
import net.selvovex.appointmentsplanner.drawer.view.options.LoginViewModel;
import net.selvovex.appointmentsplanner.drawer.view.options.MyAccountViewModel;
import net.selvovex.appointmentsplanner.drawer.view.options.PersonsViewModel;
import net.selvovex.appointmentsplanner.drawer.view.options.RemindersViewModel;
import net.selvovex.appointmentsplanner.drawer.view.options.ReportsViewModel;
import net.selvovex.appointmentsplanner.drawer.view.options.SettingsViewModel;
import net.selvovex.appointmentsplanner.drawer.view.options.ShareWorkModel;
import net.selvovex.appointmentsplanner.drawer.view.options.ShoppingViewModel;
import net.selvovex.appointmentsplanner.drawer.view.options.WorkScheduleViewModel;
import net.selvovex.appointmentsplanner.firebase.RFirebaseAuth;
import net.selvovex.appointmentsplanner.sharingEmails.shareGroups.MyGroupItem;
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences;
import net.selvovex.appointmentsplanner.utils.RLogger;
import net.selvovex.appointmentsplanner.utils.Utils;

public class NavigationDrawerView implements NavigationDrawerMVP.RequiredViewOps, NavigationDrawerRecyclerViewAdapter.OnOptionClickListener {

    private final NavigationDrawerMVP.PresenterOps presenter;
    private EmailAdapter emailAdapter;
    private final MainActivity activity;

    private DrawerLayout drawerLayout;
    private Spinner spinner;
    private TextView groupsLabel;
    private TextView emptyText;
    private RecyclerView recyclerView;
    private NavigationDrawerRecyclerViewAdapter optionsAdapter;
    private LinearLayoutManager layoutManager;

    public NavigationDrawerView(final MainActivity activity) {
        this.activity = activity;

        spinner = activity.findViewById(R.id.account_navigation_spinner);
        // The listener is attached in a posted runnable, so it runs after the constructor has
        // assigned emailAdapter and presenter, which its callback uses.
        spinner.post(new Runnable() {
            @Override
            public void run() {

                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView adapterView, View view, int which, long l) {

                        // The adapter highlight is updated before the group is saved, so the next
                        // dropdown shows the new choice. The title refresh comes last, after the
                        // group is stored.
                        emailAdapter.setSelectedPosition(which);
                        presenter.onGroupSelected(emailAdapter.getGroupItem(which));
                        activity.updateTitle();
                    }

                    @Override
                    public void onNothingSelected(AdapterView adapterView) {

                    }
                });
            }
        });

        // Builds a new Drawable from the background's constant state, tints it white and installs
        // it on the spinner in place of the original instance.
        Drawable background = spinner.getBackground().getConstantState().newDrawable();
        background.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        spinner.setBackground(background);

        emptyText = activity.findViewById(R.id.account_empty_text);
        groupsLabel = activity.findViewById(R.id.account_label);

        drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        recyclerView = (RecyclerView) drawerLayout.findViewById(R.id.drawer_list);
        // The presenter registers for auth changes here, so it must exist before any sign-in event
        // can reach populateOptions.
        presenter = new NavigationDrawerPresenter(activity, this);

        emailAdapter = new EmailAdapter(activity);

        spinner.setAdapter(emailAdapter);

        // setupRecyclerView creates optionsAdapter before populateOptions uses it, so sign-in
        // callbacks can rebuild options only once the constructor has finished.
        setupDrawerListener();

        setupRecyclerView();
    }

    /**
     * For example, onOptionSelected passes 500: the drawer stays locked closed for half a second
     * while the option runs and the drawer closes, then it unlocks.
     */
    private void lockDrawerTemporarily(int millis) {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerLayout.postDelayed(this::unlockDrawer, millis);
    }

    private void unlockDrawer() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    private static void markPriceTutorialShown() {
        ApplicationPreferences.getInstance().clearShareWorkTooltip();
    }

    private void setupDrawerListener() {
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerClosed(View drawerView) {
                presenter.cleanup();
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                // The first drawer state change after the groups-tip flag is set refreshes the
                // list once; clearing the flag stops later state changes from doing it again.
                if(ApplicationPreferences.getInstance().shouldShowGroupsTip()) {
                    presenter.updateGroupList();
                    ApplicationPreferences.getInstance().clearGroupsTip();
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // Every open reloads groups from preferences, then checks whether the share-work
                // tooltip is due.
                presenter.refreshGroups();
                presenter.showTutorialIfNeeded();
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }
        });
    }

    private void setupRecyclerView() {

        optionsAdapter = new NavigationDrawerRecyclerViewAdapter(activity, this, recyclerView);

        // The options are filled before the adapter is attached, so the first layout already has
        // rows.
        populateOptions();

        recyclerView.setAdapter(optionsAdapter);
        layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
    }

    @Override
    public void populateOptions() {
        List<NavigationDrawerOptionViewModel> options = new LinkedList<>();

        // The login row is added only when signed out and always comes first. For example, signed
        // out gives 11 rows with login at position 0; signed in gives 10 rows. The presenter's
        // sign-in and sign-out callbacks rebuild this list.
        if (!RFirebaseAuth.Companion.getInstance().isSignedIn()) {
            options.add(new LoginViewModel(activity));
        }

        options.add(new ReportsViewModel(activity));
        options.add(new PersonsViewModel(activity));
        options.add(new RemindersViewModel(activity));
        options.add(new HolidayViewModel(activity));
        options.add(new WorkScheduleViewModel(activity));
        options.add(new MyAccountViewModel(activity));
        options.add(new ShareWorkModel(activity));
        options.add(new ShoppingViewModel(activity));
        options.add(new SettingsViewModel(activity));
        options.add(new AboutViewModel(activity));

        optionsAdapter.setOptions(options);
    }

    @Override
    public void selectSpinnerItem(int which) {
        // The adapter's highlight position is set alongside the spinner's selection, because the
        // adapter does not track the spinner.
        spinner.setSelection(which);
        emailAdapter.setSelectedPosition(which);
    }

    @Override
    public int findGroupPosition(MyGroupItem group) {
        // Searches the adapter's current list, which showGroups updates only when at least two
        // groups are shown.
        return emailAdapter.getGroupPosition(group);
    }

    @Override
    public void onOptionClick(NavigationDrawerOptionViewModel option) {
        presenter.onOptionClicked(option);
    }

    @Override
    public void showPriceTutorial()
    {
        try {
            TextView target = null;

            // The row is found by matching its title text, so the share-work option's title must
            // equal this string.
            final String shareWorkText = activity.getString(R.string.share_work);

            // Look for the drawer row whose title is the share-work option
            for (int i = 0; i < layoutManager.getChildCount(); i++) {
                try {
                    ViewGroup viewGroup = (ViewGroup) layoutManager.getChildAt(i);

                    View view = viewGroup.getChildAt(1);
                    if (view instanceof TextView && shareWorkText.equals(((TextView) view).getText())) {
                        target = (TextView) view;
                        break;
                    }
                } catch (Throwable t) {
                }
            }

            // When the share-work row is not attached, no tooltip is shown.
            if (target == null)
                return;

            new Tooltip.Builder(target)
                    .setText(activity.getString(R.string.new_price_changes))
                    .setBackgroundColor(Utils.getThemeColor(activity, R.color.color_primary_dark))
                    .setTextColor(Color.WHITE)
                    .setCancelable(true)
                    .setOnDismissListener(NavigationDrawerView::markPriceTutorialShown)
                    .setDismissOnClick(true)
                    .show();
        } catch (Throwable t) {
            // Any failure while finding the row or building the tooltip is logged or reported, not
            // thrown.
            RLogger.logOrReportException(t, "showPriceTutorial", true);
        }
    }

    @Override
    public void showGroups(List groups)
    {
        // With fewer than two groups (for example only the default group) there is nothing to
        // switch between, so the spinner and label are hidden and the empty text is shown. This
        // branch leaves the adapter holding its previous list.
        if(groups == null || groups.size() < 2)
        {
            spinner.setVisibility(View.GONE);
            groupsLabel.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
            emptyText.setText(activity.getString(R.string.account_empty_text));

        }
        else {
            groupsLabel.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
            emptyText.setText(activity.getString(R.string.account_empty_text));
            spinner.setVisibility(View.VISIBLE);

            // The adapter copies the list and redraws the spinner.
            emailAdapter.setGroups(groups);
        }
    }

    @Override
    public void onOptionSelected(ClickableOption option)
    {
        // The lock goes on before the option runs, so a swipe cannot reopen the drawer while it
        // closes.
        lockDrawerTemporarily(500);
        option.execute();
        closeDrawer();
    }

    public void setDrawerToggle(ActionBarDrawerToggle actionBarDrawerToggle) {
        // Added next to the listener from setupDrawerListener; both receive every drawer event.
        drawerLayout.addDrawerListener(actionBarDrawerToggle);
    }

    public void closeDrawer()
    {
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    public boolean isDrawerOpen() {
        return drawerLayout.isDrawerOpen(GravityCompat.START);
    }

    /**
     * Only unregisters the presenter from auth events; drawer and spinner listeners stay attached.
     */
    public void destroy() {
        presenter.onDestroy();
    }

}
