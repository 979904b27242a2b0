/*
 * Builds the login screen, checks that the id and password are not empty, and posts them to the
 * server. The login button and the keyboard's Done action both lead to attemptLogin, which
 * validates the fields, hides the keyboard and then calls requestLogin. The reply's resultYn value
 * decides the outcome: Y saves preferences and runs onLoginSucceeded, which refreshes the main
 * activity's login state and leaves the screen; F and any other value each show their own toast.
 */
package com.zalmevo.tbs.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.activity.TBSMainActivity;
import com.zalmevo.tbs.network.HttpTask;
import com.zalmevo.tbs.network.HttpRequests;
import com.zalmevo.tbs.util.ListUtils;
import com.zalmevo.tbs.util.PrefStore;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * Login screen. It checks id and password locally, sends them as a POST form, and on success
 * stores the id, the auto-login choice and the nickname.
 */
public class LoginFragment extends BaseFragment {

    private EditText idInput, passwordInput;
    private CheckBox autoLoginCheck;
    /**
     * Both are written by attemptLogin just before each request and read by requestLogin and its
     * callback, so the success path stores the id that was last submitted.
     */
    private String userId, password;


    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.fragment_login, viewGroup, false);
        setupTopBar(view, R.string.login_activity);

        idInput = view.findViewById(R.id.edittext_id);
        passwordInput = view.findViewById(R.id.edittext_pw);
        // Only the Done action starts a login and reports the event as handled; any other action
        // returns false, so the system still handles it.
        passwordInput.setOnEditorActionListener((v, actionId, event) -> onEditorAction(v, actionId, event));

        autoLoginCheck = view.findViewById(R.id.check_auto_login);

        Button loginButton = view.findViewById(R.id.btn_login);
        loginButton.setOnClickListener(v -> onLoginClick(v));

        // The register link opens JoinFragment in the main activity; under any other host activity
        // the tap does nothing.
        View registerTextView = view.findViewById(R.id.tv_register);
        registerTextView.setOnClickListener(v -> onRegisterClick(v));

        TextView findAccountInfoMessage = view.findViewById(R.id.find_account_info_message);
        // LinkMovementMethod is what lets the ClickableSpan below receive taps; without it the
        // text would not react.
        findAccountInfoMessage.setMovementMethod(LinkMovementMethod.getInstance());
        // The span range comes from the string resource but is applied to the TextView's text, so
        // both must contain the same characters at the same positions, and both '(' and ')' must
        // be present.
        String signUpWebPage = getString(R.string.login_sign_up_message);
        // The span's end index is exclusive, so for text "see (here)" the span covers indices 4 to
        // 8, which is "(here" without the closing parenthesis.
        Spannable partText = (Spannable) findAccountInfoMessage.getText();
        partText.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // Opens the sign-up page in an external app through a plain ACTION_VIEW intent.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://radio.example/member/login.do"));
                startActivity(intent);
            }
        }, signUpWebPage.indexOf("("), signUpWebPage.indexOf(")"), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        return view;
    }

    private void hideSoftInput(FragmentActivity activity){
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            // The password field's window token is used to close the keyboard whichever field has
            // focus, since both fields share one window.
            inputMethodManager.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
        }
    }

    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            attemptLogin();
            handled = true;
        }
        return handled;
    }

    private void onLoginClick(View view) {
        attemptLogin();
    }

    private void onRegisterClick(View v) {
        ListUtils.let(getActivity(), activity -> {
            if (activity instanceof TBSMainActivity) {
                ((TBSMainActivity) activity).showChildScreen(new JoinFragment(), true);
            }
        });
    }

    private void requestLogin() {
        HashMap<String, String> parameters = new HashMap<>();
        // method and reqId are fixed values that pick the login operation on the server; only
        // userId and userPw change between calls.
        parameters.put("method", "appController");
        parameters.put("reqId", "CUL001P");
        parameters.put("userId", userId);
        // Sent in the POST form body, which encodes it, so it stays out of the URL.
        parameters.put("userPw", password);

        HttpRequests.httpPostRequest(getContext(), "https://radio.example/app2.do", parameters, new HttpTask.HttpCallback() {
            @Override
            public void fail() {
                // Any transport failure shows the same generic toast; the fields stay filled, so
                // the user can retry.
                Toast.makeText(getContext(), getString(R.string.app_exit_error_message_2), Toast.LENGTH_LONG).show();
            }

            @Override
            public void success(String result) throws JSONException {
                JSONObject data = new JSONObject(result);
                // getString throws JSONException when resultYn is missing, and success passes that
                // exception on to HttpTask.
                String authYn = data.getString("resultYn");

                // The comparison ignores case, so "y" also counts as success.
                if(authYn.equalsIgnoreCase("Y")) {
                    // The preferences are written before onLoginSucceeded runs, so anything it
                    // triggers sees the new values.
                    PrefStore.setUserId(getContext(), userId);
                    PrefStore.setAutoLogin(getContext(), autoLoginCheck.isChecked());
                    // If userNick is missing, the exception comes after the id and auto-login flag
                    // are already saved, and onLoginSucceeded is skipped.
                    PrefStore.setUserNick(getContext(), data.getString("userNick"));

                    onLoginSucceeded();

                } else if(authYn.equalsIgnoreCase("F")) {
                    Toast.makeText(getContext(), getString(R.string.login_count_over_message), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getContext(), getString(R.string.login_error_message), Toast.LENGTH_LONG).show();
                }
            }
        }, this);
    }

    private void onLoginSucceeded() {
        FragmentActivity activity = getActivity();
        if (activity instanceof TBSMainActivity) {
            ((TBSMainActivity) activity).refreshLoginState();
        }

        // Calling onBackPressed after the refresh closes the login screen the same way the back
        // key would.
        onBackPressed();
    }

    private void attemptLogin() {
        userId = idInput.getText().toString();
        // Only a zero length is rejected, so an id of spaces such as "  " passes and is sent as
        // is.
        if (userId.length() == 0) {
            Toast.makeText(getContext(), getString(R.string.login_id_hint_message), Toast.LENGTH_LONG).show();
            idInput.requestFocus();
            return;
        }

        // The password is read only after the id check passes; on an empty id, the previous value
        // stays in the field.
        password = passwordInput.getText().toString();
        if (password.length() == 0) {
            Toast.makeText(getContext(), getString(R.string.login_pw_hint_message), Toast.LENGTH_LONG).show();
            passwordInput.requestFocus();
            return;
        }

        // The keyboard is hidden before the request so that the result toast is not covered by it.
        dismissKeyboard();
        requestLogin();
    }

    private void dismissKeyboard() {
        ListUtils.let(getActivity(), this::hideSoftInput);
    }
}
