/*
 * Builds the navigation drawer's entry list and routes each tap to a screen, an activity or the
 * host activity. onCreateView attaches the single MenuAdapter to a RecyclerView and calls
 * buildMenu, which empties the adapter and refills it in display order: a section header, the
 * login/logout row, on-air and schedule rows with sub-items, further screen rows, gaps, then a
 * settings section. Most handlers reach the host only when it is a TBSMainActivity, either to open
 * a child screen or to close the drawer; with any other host they do nothing. Login state is read
 * once per build, so refreshLoginCheckState rebuilds the whole list after it changes.
 */
package com.zalmevo.tbs.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.MediaType;
import com.zalmevo.tbs.activity.TBSMainActivity;
import com.zalmevo.tbs.activity.TBSReportingActivity;
import com.zalmevo.tbs.adapter.MenuAdapter;
import com.zalmevo.tbs.permission.MenuItem;
import com.zalmevo.tbs.permission.MenuItemType;
import com.zalmevo.tbs.util.AppUtils;
import com.zalmevo.tbs.util.AppUtilsKt;
import com.zalmevo.tbs.util.PrefStore;
import com.zalmevo.tbs.views.CustomAlertDialog;

public class DrawerMenuFragment extends Fragment {

    /**
     * Created with the fragment rather than the view, so it survives view recreation; buildMenu
     * clears it before every refill.
     */
    private MenuAdapter menuAdapter = new MenuAdapter();

    /**
     * Asks the host to shut the drawer; with no activity attached, getActivity returns null, fails
     * the instanceof test and nothing happens.
     */
    private void closeMenu() {

        FragmentActivity activity = getActivity();

        if (activity instanceof TBSMainActivity) {
            ((TBSMainActivity)activity).closeMenu();
        }
    }

    private void buildMenu(Context context) {

        // Clearing first keeps a rebuild after login or logout from appending a second copy of
        // every entry.
        menuAdapter.clearMenus();
        menuAdapter.addMenu(new MenuItem(MenuItemType.SECTION, R.drawable.bg_menu_section_tbs, R.string.menu_section_tbs, null));

        // Read once per build: the login row's label and the edit profile row's captured flag both
        // use this snapshot until the next rebuild.
        boolean isLogin = PrefStore.isLoggedIn(context);
        menuAdapter.addMenu(new MenuItem(MenuItemType.NORMAL, R.drawable.ic_menu_log_in, isLogin ? R.string.menu_logout : R.string.menu_login, this::handleLoginClick));
        menuAdapter.addMenu(new MenuItem(MenuItemType.NORMAL_RIGHT, R.drawable.ic_menu_on_air, R.string.menu_on_air, new MenuAdapter.SubMenuListener() {
            @Override
            public void onMenuClicked() {
                // The main row passes -1 while each sub-item passes its own index; the value goes
                // to the host unchanged.
                openOnAir(-1);
            }

            @Override
            public void onSubMenuClicked(int index) {
                openOnAir(index);
            }
        }));
        menuAdapter.addMenu(new MenuItem(MenuItemType.NORMAL_RIGHT, R.drawable.ic_menu_schedule, R.string.menu_schedule, new MenuAdapter.SubMenuListener() {
            @Override
            public void onMenuClicked() {
                // The main row uses section 0, the same as the first sub-item, which openSchedule
                // maps to FM_CHANNEL.
                openSchedule(0);
            }

            @Override
            public void onSubMenuClicked(int index) {
                openSchedule(index);
            }
        }));
        menuAdapter.addMenu(new MenuItem(MenuItemType.NORMAL, R.drawable.ic_menu_podcast, R.string.menu_podcast, this::openPodcast));
        menuAdapter.addMenu(new MenuItem(MenuItemType.NORMAL, R.drawable.ic_menu_reporting, R.string.menu_report, this::openReporting));
        menuAdapter.addMenu(new MenuItem(MenuItemType.NORMAL, R.drawable.ic_menu_traffic, R.string.menu_traffic, this::openTraffic));
        // Gap rows carry no icon, text or listener, so zeros and null fill those slots.
        menuAdapter.addMenu(new MenuItem(MenuItemType.GAP, 0, 0, null));


        menuAdapter.addMenu(new MenuItem(MenuItemType.SECTION, R.drawable.bg_menu_section_setting, R.string.menu_section_setting, null));

        // The lambda captures isLogin from this build, not a fresh PrefStore read at tap time.
        menuAdapter.addMenu(new MenuItem(MenuItemType.NORMAL, R.drawable.ic_menu_edit_profile, R.string.menu_edit_profile, () -> this.openEditProfile(isLogin)));
        menuAdapter.addMenu(new MenuItem(MenuItemType.NORMAL, R.drawable.ic_menu_sleep_timer, R.string.setting_reserve, this::openSleepTimer));
        menuAdapter.addMenu(new MenuItem(MenuItemType.NORMAL, R.drawable.ic_menu_setting, R.string.menu_settings, this::openSettings));
        menuAdapter.addMenu(new MenuItem(MenuItemType.NORMAL, R.drawable.ic_menu_notifications, R.string.menu_reply_regulation, this::openRegulation));
        menuAdapter.addMenu(new MenuItem(MenuItemType.NORMAL, R.drawable.ic_menu_privacy, R.string.menu_privacy, this::openPrivacy));
        menuAdapter.addMenu(new MenuItem(MenuItemType.NORMAL, R.drawable.ic_menu_like_app, R.string.menu_app_info, this::openAppInfo));
        menuAdapter.addMenu(new MenuItem(MenuItemType.GAP, 0, 0, null));
        menuAdapter.addMenu(new MenuItem(MenuItemType.NORMAL, R.drawable.efm_icon, R.string.menu_efm_app, this::openEfmApp));

        // The adapter was emptied and refilled, so the whole list is reported as changed.
        menuAdapter.notifyDataSetChanged();
    }

    private void openOnAir(int position) {

        FragmentActivity activity = getActivity();

        if (activity instanceof TBSMainActivity) {
            ((TBSMainActivity)activity).openOnAir(position);
        }
    }

    private void openReporting() {

        Intent intent = new Intent(getActivity(), TBSReportingActivity.class);
        startActivity(intent);

        // Only this entry closes the drawer itself, after starting the reporting activity.
        closeMenu();
    }

    private void handleLoginClick() {

        Context context = getContext();

        // Logged in leads to a logout confirmation dialog; logged out opens the login screen at
        // full height.
        if (PrefStore.isLoggedIn(context)) {
            CustomAlertDialog
            .AlertDialogBuilder alertDialogBuilder = new CustomAlertDialog.AlertDialogBuilder(context);

            alertDialogBuilder.setTitle(context.getString(R.string.alert_title));
            alertDialogBuilder.setMessage(context.getString(R.string.logout_message));
            alertDialogBuilder.setPositiveButton(context.getString(R.string.alert_ok), (dialogInterface, i) -> onLogoutConfirmed(context, dialogInterface, i));
            // Cancel has no action attached, so the stored user id stays as it is.
            alertDialogBuilder.setNegativeButton(context.getString(R.string.alert_cancel), null);
            alertDialogBuilder.show();
        } else {
            showChildScreen(new LoginFragment(), true);
        }
    }

    /**
     * Logging out stores an empty user id, then rebuilds the menu so the first row's label and the
     * edit profile entry follow the new state.
     */
    private void onLogoutConfirmed(Context context, DialogInterface dialogInterface, int i) {

        PrefStore.setUserId(context, "");
        refreshLoginCheckState();
    }

    /**
     * Same host check as closeMenu, used by the drawer's back button.
     */
    private void onBackClicked(View v) {

        FragmentActivity activity = getActivity();
        if (activity instanceof TBSMainActivity) {
            ((TBSMainActivity)activity).closeMenu();
        }
    }

    /**
     * Fragment-pushing entries go through here with isTotalFull false.
     */
    private void pushFragment(Fragment fragment) {
        // Plain pushes leave the news bar visible below the screen. Screens opened with
        // showChildScreen(..., true) take the full height.
        showChildScreen(fragment, false);
    }

    /**
     * Forwards the fragment and the height choice to the host; without a TBSMainActivity host the
     * fragment is never shown.
     */
    private void showChildScreen(Fragment fragment, boolean isTotalFull) {
        FragmentActivity activity = getActivity();
        if (activity instanceof TBSMainActivity) {
            ((TBSMainActivity)activity).showChildScreen(fragment, isTotalFull);
        }
    }

    private void openPodcast() {
        pushFragment(new MyPodCastFragment());
    }

    private void openTraffic() {
        pushFragment(new TrafficFragment());
    }

    /**
     * When the build saw the user logged out, this falls back to handleLoginClick, which checks
     * PrefStore again before choosing dialog or login screen.
     */
    private void openEditProfile(boolean loggedIn) {
        if (loggedIn) {
            showChildScreen(new JoinFragment(), true);
        } else {
            handleLoginClick();
        }
    }

    private void openSleepTimer() {
        pushFragment(new ReservationSettingsFragment());
    }

    private void openSettings() {
        pushFragment(new SettingsFragment());
    }

    private void openRegulation() {
        showChildScreen(new GuideFragment(), true);
    }

    private void openPrivacy() {
        showChildScreen(new GuideFragment(Boolean.TRUE), true);
    }

    private void openAppInfo() {
        showChildScreen(new AppInfoFragment(), true);
    }

    private void openEfmApp() {
        // requireContext throws IllegalStateException if the fragment is no longer attached.
        AppUtilsKt.openAppStorePage(requireContext(), "kr.seoul.tbs.efm");
    }

    private void openSchedule(int section) {

        // Only section 1 selects TV_CHANNEL; 0 and any other index, including the main row's 0,
        // give FM_CHANNEL.
        MediaType type = (section == 1) ? MediaType.TV_CHANNEL : MediaType.FM_CHANNEL;

        pushFragment(ProgramScheduleFragment.newInstance(type));
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {

        // Inflate the layout for this fragment
        View view = layoutInflater.inflate(R.layout.fragment_drawer_menu, viewGroup, false);

        ImageButton imageButton = view.findViewById(R.id.img_btn_drawer_back);
        imageButton.setOnClickListener(this::onBackClicked);

        // The container's context is used for both the layout manager and the menu build.
        Context context = viewGroup.getContext();
        RecyclerView recyclerView = view.findViewById(R.id.rcv_menu);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(menuAdapter);

        // Built after the adapter is attached, so the change notification reaches this
        // RecyclerView.
        buildMenu(viewGroup.getContext());

        // Adds top spacing to the back button relative to the top bar.
        AppUtils.setMarginForTopBar(imageButton, context);

        return view;
    }

    /**
     * Public so the host can rebuild the menu after login state changes outside this fragment.
     */
    public void refreshLoginCheckState() {
        buildMenu(getContext());
    }
}
