/*
 * Shows the installed app version next to the most recent version stored in preferences. It also
 * controls an update button. The button is styled as active and opens the app store page only when
 * a recent version is stored and AppUtilsKt.compareAppVersion returns true for it. In every other
 * case the button stays invisible.
 */
package com.zalmevo.tbs.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.util.AppUtilsKt;
import com.zalmevo.tbs.util.PrefStore;

public class AppInfoFragment extends BaseFragment {
    private TextView recentVersionView;
    private TextView currentVersionView;
    private Button updateButton;

    private String currentVersion;
    private String recentVersion;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_app_info, container, false);

        setupTopBar(view, R.string.app_info_activity);

        String lang = getResources().getConfiguration().locale.getLanguage();

        recentVersionView = view.findViewById(R.id.text_recent_version);
        currentVersionView = view.findViewById(R.id.text_current_version);


        updateButton = view.findViewById(R.id.btn_update);
        // The current version comes from the installed package, while the recent version is
        // whatever PrefStore last saved, so the two can disagree until that stored value is
        // refreshed.
        currentVersion = AppUtilsKt.getLocalAppVersion(getActivity());
        recentVersion = PrefStore.getRecentVersion(getActivity());

        // An empty stored version means no recent version is known, so no comparison is made.
        // INVISIBLE keeps the button's space in the layout instead of collapsing it.
        if (!recentVersion.equals("")) {
            // Only this branch attaches a click listener, so a hidden button never has one.
            if(AppUtilsKt.compareAppVersion(getContext(), recentVersion)) {
                updateButton.setBackgroundResource(R.drawable.btn_update_on);
                updateButton.setTextColor(getResources().getColor(R.color.dark_green));
                updateButton.setOnClickListener(button -> openStorePage(button));
            } else {
                updateButton.setVisibility(View.INVISIBLE);
            }
        } else {
            updateButton.setVisibility(View.INVISIBLE);
        }
        if (!lang.equals("ko")) {
            currentVersion = currentVersion;
            recentVersion = recentVersion;
        }

        // Each label is the localized prefix plus " : " plus the value, so an empty recent version
        // shows just "prefix : ".
        recentVersionView.setText(getString(R.string.recent_version) + " : " + recentVersion);
        currentVersionView.setText(getString(R.string.current_version) + " : " + currentVersion);
        return view;
    }

    /**
     * Click handler for the active update button; it opens the store page for the hosting
     * activity.
     */
    private void openStorePage(View view) {
        AppUtilsKt.openAppStorePage(getActivity());
    }
}
