/*
 * Routes first launch through two fragments placed in the same container. onCreate checks the
 * stored consent flag and either shows the consents fragment or goes straight to the permission
 * check. Accepting the consents stores the flag and runs that same check. A permission already
 * held, or one granted through the request fragment, opens the intro screen.
 */
package com.zalmevo.tbs.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.fragment.FirstConsentsFragment;
import com.zalmevo.tbs.fragment.PermissionRequestFragment;
import com.zalmevo.tbs.util.AppUtils;
import com.zalmevo.tbs.util.PrefStore;

import java.util.ArrayList;

/**
 * Entry screen: shows the consents until all are accepted, requests the phone-state permission if
 * it is missing, then goes on to the intro screen.
 */
public class LauncherActivity extends PermissionActivity implements PermissionRequestFragment.PermissionGrantedListener
        , FirstConsentsFragment.AcceptedListener {

    /**
     * Finishing here keeps the launcher off the back stack, so back from the intro screen does not
     * return here.
     */
    private void openIntroScreen(){
        startActivity(new Intent(this, TBSIntroActivity.class));
        finish();
    }

    private void requestPhonePermission() {
        //Permission 요청 위함
        ArrayList<String> permissionList = new ArrayList<>();
        permissionList.add(Manifest.permission.READ_PHONE_STATE);
        // When the permission is already held, no fragment is shown and the intro opens directly.
        if(!isPermissionsGranted(permissionList)) {
            PermissionRequestFragment permissionRequestFragment = new PermissionRequestFragment();
            permissionRequestFragment.setRequestPermissionCallback(this);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.frame_launcher, permissionRequestFragment).commit();
        } else {
            openIntroScreen();
        }
    }

    @Override
    public void onAccepted() {
        // Stored before continuing so the next launch skips the consents.
        PrefStore.setIsAcceptAllConsent(this, true);
        requestPhonePermission();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);

        AppUtils.applyFullscreenTheme(this, false);
        if (PrefStore.isAcceptAllConsent(this)) {
            requestPhonePermission();
        } else {
            FirstConsentsFragment consentsFragment = new FirstConsentsFragment();
            consentsFragment.setRequestConsentCallback(this);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.frame_launcher, consentsFragment).commit();
        }
    }

    @Override
    public void onGranted() {
        openIntroScreen();
    }

}
