/*
 * Shows a traffic image picked from a list fetched from the server. onCreate wires up the back
 * button, the WebView and the select button, then starts the request. On success, the JSON array's
 * trfName and trfBgImg fields fill two parallel lists, and the first entry is shown. The select
 * button opens a dialog of the names, and the chosen index picks the matching image URL. buildHtml
 * wraps that URL in a page that stretches the image to the WebView's full width.
 */
package com.zalmevo.tbs.obsolete;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.activity.PermissionActivity;
import com.zalmevo.tbs.network.HttpRequests;
import com.zalmevo.tbs.network.HttpTask.HttpCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

@Deprecated
public class TBSTrafficInfoActivity extends PermissionActivity {
    /**
     * Parallel lists: index i of the names matches index i of the image URLs. Only the success
     * callback fills them.
     */
    ArrayList<String> trafficNames;
    ArrayList<String> trafficImageUrls;
    private String currentImageUrl;
    private Button trafficSelectButton;
    private WebView webView;

    /**
     * The URL goes verbatim into the src attribute. For example, "a.png" becomes <img width="100%"
     * src="a.png"> inside a body with zero margin and padding.
     */
    private String buildHtml(String url) {
        StringBuilder sb = new StringBuilder();
        sb.append("<HTML>");
        sb.append("<HEAD>");
        sb.append("</HEAD>");
        sb.append("<BODY style='margin: 0; padding: 0'>");
        sb.append("<img width=\"100%\" src=\"" + url + "\">");
        sb.append("</BODY>");
        sb.append("</HTML>");
        return sb.toString();
    }

    private void loadTrafficList() {
        HashMap<String, String> params = new HashMap<>();
        params.put("method", "appController");
        params.put("reqId", "CEE001S");
        HttpRequests.httpGetRequest(this, "https://app.example/app2.do", params, new HttpCallback() {
            @Override
            public void success(String result) throws JSONException {
                JSONArray jsonArray = new JSONArray(result);
                int itemCount = jsonArray.length();

                // For an empty array, fail shows the error toast; the loop and size check that
                // follow then do nothing because the count is zero.
                if (itemCount == 0) {
                    fail();
                }

                for (int i = 0; i < itemCount; i++) {
                    JSONObject item = jsonArray.getJSONObject(i);
                    trafficNames.add(item.getString("trfName"));
                    trafficImageUrls.add(item.getString("trfBgImg"));
                }

                // Selects the first entry by default, setting both the button label and the shown
                // image.
                if (trafficNames.size() > 0) {
                    trafficSelectButton.setText(trafficNames.get(0));
                    currentImageUrl = trafficImageUrls.get(0);

                    webView.loadDataWithBaseURL(null, buildHtml(currentImageUrl), "text/html", "utf-8", null);
                }
            }

            @Override
            public void fail() {
                Toast.makeText(getApplicationContext(), getString(R.string.traffic_error_message), Toast.LENGTH_LONG).show();
            }
        }, true);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_traffic_info);

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Both lists are created before loadTrafficList runs, so the callback has lists to append
        // to.
        trafficNames = new ArrayList<>();
        trafficImageUrls = new ArrayList<>();

        webView = findViewById(R.id.webview_traffic);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        // Starts the page at 100 percent scale; zoom stays available through the built-in
        // controls.
        webView.setInitialScale(100);

        trafficSelectButton = findViewById(R.id.btn_traffic_select);
        trafficSelectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(TBSTrafficInfoActivity.this);
                dialog.setTitle(getString(R.string.alert_title));
                // The dialog copies the names present when it is tapped; before a response arrives
                // it has no items.
                dialog.setItems(trafficNames.toArray(new String[trafficNames.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which indexes both parallel lists, keeping the label and the image in
                        // step.
                        trafficSelectButton.setText(trafficNames.get(which));
                        currentImageUrl = trafficImageUrls.get(which);

                        webView.loadDataWithBaseURL(null, buildHtml(currentImageUrl), "text/html", "utf-8", null);
                    }
                });

                dialog.setNegativeButton(getString(R.string.alert_cancel), null);
                dialog.show();
            }
        });

        // Runs last, because the success callback uses webView and trafficSelectButton, which are
        // assigned above.
        loadTrafficList();
    }
}
