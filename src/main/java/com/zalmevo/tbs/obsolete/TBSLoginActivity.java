/*
 * Login screen that rejects empty id or password fields and then posts both to the login endpoint.
 * attemptLogin validates the input and stores it in fields, and requestLogin sends it and reads
 * resultYn in the callback. On Y the screen saves the user id and auto-login choice, returns
 * RESULT_OK with a result extra of 9002 and closes. F and any other value show different error
 * toasts, and a failed request shows a third message. A join button opens TBSJoinActivity on top
 * of this screen.
 */
package com.zalmevo.tbs.obsolete;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.activity.BaseActivity;
import com.zalmevo.tbs.activity.TBSJoinActivity;
import com.zalmevo.tbs.network.HttpRequests;
import com.zalmevo.tbs.network.HttpTask;
import com.zalmevo.tbs.util.PrefStore;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

@Deprecated
public class TBSLoginActivity extends BaseActivity {

    /**
     * Put in the result extra on a successful login; it is public so callers can compare against
     * it.
     */
    public static final int LOGIN_ACTIVITY = 9002;

    private EditText idEdit;

    private EditText pwEdit;

    private CheckBox autoLoginCheck;

    private Button joinButton;

    private Button loginButton;

    private String userId;

    private String userPw;

    /**
     * hideSoftInputFromWindow acts on the whole window, so the password field's token also closes
     * a keyboard opened from the id field.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(pwEdit.getWindowToken(), 0);
    }

    /**
     * Reads userId and userPw from the fields set by attemptLogin, so it must run after that
     * validation.
     */
    private void requestLogin() {
        HashMap<String, String> params = new HashMap<>();
        // 공통 전송파라미터
        params.put("method", "appController");
        params.put("reqId", "CUL001P");
        params.put("userId", userId);
        // Sent in the POST form body, which encodes it, so it stays out of the URL.
        params.put("userPw", userPw);

        HttpRequests.httpPostRequest(TBSLoginActivity.this, "https://broadcaster.example/app2.do", params, new HttpTask.HttpCallback() {
            @Override
            public void success(String response) throws JSONException {
                JSONObject jsonObject = new JSONObject(response);
                // getString throws JSONException when resultYn is missing, and success passes the
                // exception on to the callback's caller instead of showing a toast.
                String resultYn = jsonObject.getString("resultYn");
                if (resultYn.equalsIgnoreCase("Y")) {
                    // update preferences
                    PrefStore.setUserId(TBSLoginActivity.this, userId);
                    PrefStore.setAutoLogin(TBSLoginActivity.this, autoLoginCheck.isChecked());

                    Intent intent = new Intent();
                    intent.putExtra("result", LOGIN_ACTIVITY);
                    // setResult must come before finish so the caller receives RESULT_OK and the
                    // extra.
                    setResult(RESULT_OK, intent);
                    finish();
                } else if (resultYn.equalsIgnoreCase("F")) {
                    Toast.makeText(TBSLoginActivity.this, getString(R.string.login_count_over_message), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(TBSLoginActivity.this, getString(R.string.login_error_message), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void fail() {
                Toast.makeText(getApplicationContext(), getString(R.string.app_exit_error_message_2), Toast.LENGTH_LONG).show();
            }
        }, true);
    }

    private void attemptLogin() {
        userId = idEdit.getText().toString();
        // Only an empty id is rejected, so whitespace passes. The id is checked first, so a
        // missing password is reported only after the id is filled.
        if (userId.length() == 0) {
            Toast.makeText(this, getString(R.string.login_id_hint_message), Toast.LENGTH_LONG).show();
            idEdit.requestFocus();
            return;
        }

        userPw = pwEdit.getText().toString();
        if (userPw.length() == 0) {
            Toast.makeText(this, getString(R.string.login_pw_hint_message), Toast.LENGTH_LONG).show();
            pwEdit.requestFocus();
            return;
        }

        // The keyboard is hidden only once both fields are non-empty, just before the request.
        hideKeyboard();

        requestLogin();
    }

    @Override
    protected void onCreate(Bundle savedInstanceSate) {
        super.onCreate(savedInstanceSate);
        setContentView(R.layout.activity_login);

        // Init back button
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        idEdit = findViewById(R.id.edittext_id);
        pwEdit = findViewById(R.id.edittext_pw);
        autoLoginCheck = findViewById(R.id.check_auto_login);

        loginButton = findViewById(R.id.btn_login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });

        joinButton = findViewById(R.id.btn_join);
        joinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This screen is not finished, so leaving the join screen returns here.
                Intent intent = new Intent(TBSLoginActivity.this, TBSJoinActivity.class);
                startActivity(intent);
            }
        });
    }
}
