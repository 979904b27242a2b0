/*
 * Base activity that keeps every live instance in one static list and wraps the AndroidX
 * activity-result permission API for one or several permissions. Each onCreate adds the activity
 * to that list and each onDestroy removes it, so exitApplication can finish every activity still
 * open. A checkPermission call saves its listener in a field, then either answers at once when the
 * permissions are already held or starts the matching launcher. The launcher callback later reads
 * that saved listener. Only one listener of each kind is kept, so a second request made before the
 * first result arrives replaces the listener that the first result will reach.
 */
package com.zalmevo.tbs.activity;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.permission.AppConstants;
import com.zalmevo.tbs.util.ListUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PermissionActivity extends AppCompatActivity {
    /**
     * Holds the simple name of the runtime subclass, not of PermissionActivity.
     */
    protected final String className = this.getClass().getSimpleName();
    /**
     * Shared by all instances and created by addActivity on the first onCreate.
     */
    private static ArrayList<Activity> activities;
    private PermissionListener permissionListener;
    private MultiPermissionListener multiPermissionListener;

    /**
     * System level method: Register to get permissions
     */
    private ActivityResultLauncher<String> singlePermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            granted -> onSinglePermissionResult(granted)
    );

    /**
     * System level method: Registry to obtain permissions
     */
    private ActivityResultLauncher<String[]> multiPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            map -> onMultiPermissionResult(map)
    );

    public static void exitApplication() {
        for (Activity activity : activities) {
            activity.finish();
        }
    }

    private static void addActivity(Activity activity) {

        if (activities == null) {
            activities = new ArrayList<>();
        }

        activities.add(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        removeActivity(this);
    }

    public interface PermissionListener {
        void granted();

        void denied();
    }

    public interface MultiPermissionListener {
        void granted(String[] permission);

        void denied(String[] permission);
    }

    private Boolean isPermissionNotGranted(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED;
    }

    private Boolean isPermissionGranted(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean isPermissionsGranted(List<String> permissions) {
        return ListUtils.all(permissions, permission -> isPermissionGranted(permission));
    }

    /**
     * Callback of singlePermissionLauncher. It passes the user's choice to the listener saved by
     * the most recent single-permission checkPermission.
     */
    private void onSinglePermissionResult(Boolean granted) {
        if (this.permissionListener == null) {
            return; // No listener
        }
        if (granted) this.permissionListener.granted();
        else this.permissionListener.denied();
    }

    /**
     * The map goes from permission name to a Boolean grant result. Only names that appear in
     * AppConstants.APP_PERMISSIONS are read, and any others are ignored. Each listener method runs
     * only when its list is non-empty. For example, {A:true, B:false}, with both names listed,
     * gives granted([A]) and then denied([B]).
     */
    private void onMultiPermissionResult(Map map) {

        if (this.multiPermissionListener == null) {
            return; // No listener
        }

        ArrayList granted = new ArrayList();
        ArrayList denied = new ArrayList();

        for (String permission : AppConstants.APP_PERMISSIONS) {
            if (map.containsKey(permission)) {
                Boolean isGranted = (Boolean) map.get(permission);
                if (isGranted) granted.add(permission);
                else denied.add(permission);
            }
        }

        if (!granted.isEmpty()) {
            this.multiPermissionListener.granted((String[]) granted.toArray(new String[0]));
        }

        if (!denied.isEmpty()) {
            this.multiPermissionListener.denied((String[]) denied.toArray(new String[0]));
        }
    }

    private static void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * Required permissions
     */
    public void checkPermission(String permission, String rationale, PermissionListener permissionListener) {

        // Saved before anything is launched so that onSinglePermissionResult can reach it when the
        // system dialog returns.
        this.permissionListener = permissionListener;

        // Runtime permissions start at API 23 (M). Below that, permissions are granted at install,
        // so granted() is called immediately.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int state = ContextCompat.checkSelfPermission(this, permission);
            if (state == PackageManager.PERMISSION_GRANTED) {
                permissionListener.granted(); // Already Permission Granted
            } else if (shouldShowRequestPermissionRationale(permission)) {
                // When the platform reports that a rationale should be shown, the rationale text
                // is toasted and the request is still launched.
                Toast.makeText(this, rationale, Toast.LENGTH_LONG).show();
                this.singlePermissionLauncher.launch(permission);
            } else {
                this.singlePermissionLauncher.launch(permission);
            }
        } else {
            permissionListener.granted(); // Nothing to do
        }

    }

    /**
     * Required multi permissions
     */
    public void checkPermission(List<String> permission, String rationale, MultiPermissionListener multiPermissionListener) {

        // Saved so that onMultiPermissionResult can reach it after the system dialog.
        this.multiPermissionListener = multiPermissionListener;

        // If every permission is already held, granted() receives the full input list and no
        // dialog is shown.
        if (isPermissionsGranted(permission)) {
            // Already Permission Granted
            this.multiPermissionListener.granted(permission.toArray(new String[0]));
        } else {
            // Only permissions not yet held are requested, so the result map and the later granted
            // and denied arrays leave out ones already granted.
            List notAllow = ListUtils.filter(permission, permissionValue -> isPermissionNotGranted(permissionValue));
            String[] missing = (String[]) notAllow.toArray(new String[notAllow.size()]);
            this.multiPermissionLauncher.launch(missing);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Finishing gets a custom exit transition: no enter animation (0), and the closing screen
        // slides out to the bottom. This applies to every subclass.
        overridePendingTransition(0, R.anim.slide_out_to_bottom);
    }
}
