package com.zalmevo.tbs.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.activity.TBSMainActivity;
import com.zalmevo.tbs.host.Host;
import com.zalmevo.tbs.host.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

@RunWith(HostRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class TrafficFragmentTest {

    @Test
    public void spinnerListsTheAreasWithTheChosenImageAndTheAccidentRows() throws Exception {
        Host.server();
        Host.reset();
        Host.putData("traffic", "{\"traffic\": [{\"trfName\": \"North\", \"trfBgImg\": \"https://img.broadcaster.example/traffic/north.png\"},"
                + " {\"trfName\": \"South\", \"trfBgImg\": \"https://img.broadcaster.example/traffic/south.png\"}]}");
        Host.putData("accidents", "{\"rows\": [{\"acc_id\": \"X1\", \"occr_date\": \"20240507\", \"occr_time\": \"081500\","
                + " \"exp_clr_date\": \"20240507\", \"exp_clr_time\": \"100000\", \"acc_type\": \"A02\", \"acc_info\": \"Bridge: 1 lane closed\"}]}");
        TBSMainActivity activity = DrawerScreen.start();
        DrawerScreen.openMenu(activity, R.string.menu_traffic);
        // The fragment is found by its tag; requireView throws if the fragment's view has not been
        // created yet.
        View traffic = activity.getSupportFragmentManager().findFragmentByTag("TrafficFragment").requireView();
        Spinner spinner = traffic.findViewById(R.id.spinner_traffic);
        ImageView image = traffic.findViewById(R.id.img_traffic);
        RecyclerView accidents = traffic.findViewById(R.id.rcv_traffic_info);

        // Waits up to 15 s while the main looper runs, since the area list, the image and the
        // accident rows arrive from network threads.
        assertTrue(Host.waitFor(() -> spinner.getCount() == 2 && image.getDrawable() != null && accidents.getChildCount() == 1, 15000));
        assertEquals("North", spinner.getItemAtPosition(0).toString());
        assertEquals("South", spinner.getItemAtPosition(1).toString());
        // A request for the first area's image shows that the first spinner entry is selected when
        // the screen opens.
        assertTrue(Host.requested("path=/traffic/north.png"));
        // The row joins the occurrence date and time and the expected clearing date and time with
        // a tilde, then adds acc_info; acc_id and acc_type do not appear.
        assertEquals("[20240507 081500 ~ 20240507 100000] Bridge: 1 lane closed",
                ((TextView) accidents.getChildAt(0).findViewById(R.id.tv_traffic_msg)).getText().toString());

        // Kept so that the second area's image can be told apart from the first by object
        // identity.
        android.graphics.drawable.Drawable north = image.getDrawable();
        spinner.setSelection(1);
        // Passes only once the second area's image has been requested and a drawable that is a
        // different object from the first is shown.
        assertTrue(Host.waitFor(() -> Host.requested("path=/traffic/south.png") && image.getDrawable() != null && image.getDrawable() != north, 10000));
    }
}
