/*
 * Reuses the register form layout as a single permission prompt, hiding every section except the
 * request button. A tap asks the hosting PermissionActivity for the app's permission set. In the
 * result only the phone-state permission is looked at: a long toast is shown when it is denied,
 * and the listener set through setRequestPermissionCallback is called when it is granted. When the
 * host is another activity the tap does nothing, and a grant with no listener set is ignored.
 */
package com.zalmevo.tbs.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.activity.PermissionActivity;
import com.zalmevo.tbs.permission.AppConstants;

import java.util.Calendar;

public class PermissionRequestFragment extends RegisterFormFragment {

    /**
     * Null until setRequestPermissionCallback is called; it is checked before each use.
     */
    private PermissionGrantedListener permissionCallback;

    public PermissionRequestFragment() {
        Calendar.getInstance().get(Calendar.YEAR);
    }


    private void onRequestClick(View v) {
        requestPhonePermission();
    }

    /**
     * Does nothing unless the fragment is attached to a PermissionActivity.
     */
    private void requestPhonePermission() {
        FragmentActivity activity = getActivity();
        if (activity instanceof PermissionActivity) {
            ((PermissionActivity)activity).checkPermission(AppConstants.APP_PERMISSIONS, "", new PermissionActivity.MultiPermissionListener() {
                @Override
                public void denied(@NonNull String[] permissions) {
                    // Other permissions in the denied array are ignored, and the loop stops at the
                    // first phone-state match so the toast is shown once.
                    for (String pm: permissions) {
                        if (android.Manifest.permission.READ_PHONE_STATE.equals(pm)) {
                            // PERMISSION DENIED - TELL USER WHY
                            Toast.makeText(requireContext(), getString(R.string.permission_request_phone_state_denied), Toast.LENGTH_LONG).show();
                            break;
                        }
                    }
                }

                @Override
                public void granted(@NonNull String[] permissions) {
                    // Only a phone-state grant triggers the listener, so granting the rest of the
                    // set alone does not move the caller on.
                    for (String pm: permissions) {
                        if (android.Manifest.permission.READ_PHONE_STATE.equals(pm)) {
                            // PERMISSION GRANTED - RUN CODE THAT NEEDS THIS PERMISSION
                            if (null != permissionCallback) {
                                permissionCallback.onGranted();
                            }
                            break;
                        }
                    }

                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_permission_request, container, false);
        // back-button is not need here for this fragment
        view.findViewById(R.id.img_btn_back).setVisibility(View.GONE);
        view.findViewById(R.id.btn_request_permissions).setOnClickListener(v -> onRequestClick(v));
        // hide all views except the request permission view
        view.findViewById(R.id.tvProfileTitle).setVisibility(View.GONE);
        view.findViewById(R.id.layout_residences).setVisibility(View.GONE);
        view.findViewById(R.id.layout_date_of_birth).setVisibility(View.GONE);
        view.findViewById(R.id.layout_gender).setVisibility(View.GONE);
        return view;
    }

    /**
     * A later call replaces the earlier listener, and passing null turns the grant notification
     * off.
     */
    public void setRequestPermissionCallback(PermissionGrantedListener callback) {
        permissionCallback = callback;
    }

    public interface PermissionGrantedListener {

        void onGranted();
    }
}
