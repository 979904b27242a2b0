/*
 * Shows the installed app version and the last stored recent version. When compareAppVersion
 * reports true for the stored version, the update button is styled as active and opens the app
 * store page; otherwise the button is hidden.
 */
package com.zalmevo.tbs.obsolete;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.activity.BaseActivity;
import com.zalmevo.tbs.util.AppUtilsKt;
import com.zalmevo.tbs.util.PrefStore;

/**
 * App info screen
 */
@Deprecated
public class TBSAppInfoActivity extends BaseActivity {

    private String currentVersion;

    private String recentVersion;

    private TextView recentVersionView;

    private TextView currentVersionView;

    private Button updateButton;

    @Override
    protected void onCreate(Bundle savedInstanceSate) {
        super.onCreate(savedInstanceSate);
        setContentView(R.layout.activity_app_info);

        // Init back button
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        String language = getResources().getConfiguration().locale.getLanguage();

        recentVersionView = findViewById(R.id.text_recent_version);
        currentVersionView = findViewById(R.id.text_current_version);
        updateButton = findViewById(R.id.btn_update);

        // The installed version comes from the app itself and the recent one from preferences, so
        // this screen makes no network call.
        currentVersion = AppUtilsKt.getLocalAppVersion(this);
        recentVersion = PrefStore.getRecentVersion(this);

        // An empty stored version means no recent version is known, and the comparison is skipped.
        if (!recentVersion.equals("") && AppUtilsKt.compareAppVersion(this, recentVersion)) {
            updateButton.setBackgroundResource(R.drawable.btn_update_on);
            updateButton.setTextColor(getResources().getColor(R.color.main_theme_color));
            updateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtilsKt.openAppStorePage(TBSAppInfoActivity.this);
                }
            });
        } else {
            // INVISIBLE rather than GONE keeps the button's space in the layout.
            updateButton.setVisibility(View.INVISIBLE);
        }

        // The newline is added only after the comparison above, so it never reaches
        // compareAppVersion. For any language other than Korean, the version then prints on the
        // line below its label.
        if (!language.equals("ko")) {
            currentVersion = "\n" + currentVersion;
            recentVersion  = "\n" + recentVersion;
        }

        recentVersionView.setText(getString(R.string.recent_version) + " : " + recentVersion);
        currentVersionView.setText(getString(R.string.current_version) + " : " + currentVersion);
    }
}
