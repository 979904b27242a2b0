/*
 * Alert dialog configured through AlertDialogBuilder. The builder collects title, message, button
 * texts and listeners, message gravity and cancelability; its show() creates the dialog, hands
 * itself over and shows it. onCreate, triggered by that show, reads the builder to fill the
 * dialog_alert layout, renders title and message as HTML and hides any button that has no text.
 * Each button calls its listener, if there is one, and then dismisses.
 */
package com.zalmevo.tbs.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Spanned;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.util.ListUtils;

public class CustomAlertDialog extends Dialog {

    public static class AlertDialogBuilder {
        private Context context;
        private DialogInterface.OnClickListener negativeListener = null;
        private String negativeText = null;
        private String message = null;
        private DialogInterface.OnClickListener positiveListener = null;
        private String positiveText = null;
        private String title = null;
        /**
         * -1 means the message keeps the gravity set in the layout.
         */
        private int gravity = -1;
        private boolean cancelable = true;

        public AlertDialogBuilder(Context context) {
            this.context = context;
            title = null;
            message = null;
            positiveText = null;
            negativeText = null;
            gravity = -1;
            positiveListener = null;
            negativeListener = null;
            cancelable = true;
        }

        public CustomAlertDialog.AlertDialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public CustomAlertDialog.AlertDialogBuilder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public CustomAlertDialog.AlertDialogBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * The text controls visibility: a null text hides the button even when a listener is
         * given, while a null listener leaves a button that only dismisses.
         */
        public CustomAlertDialog.AlertDialogBuilder setNegativeButton(String negative,
                                                                      DialogInterface.OnClickListener onClickNegaive) {
            negativeText = negative;
            negativeListener = onClickNegaive;
            return this;
        }

        public CustomAlertDialog.AlertDialogBuilder setPositiveButton(String positive,
                                                                      DialogInterface.OnClickListener onClickPositive) {
            positiveText = positive;
            positiveListener = onClickPositive;
            return this;
        }

        public CustomAlertDialog.AlertDialogBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public CustomAlertDialog show() {
            CustomAlertDialog alert = new CustomAlertDialog(context);
            // The builder must be attached before show(), since onCreate reads it on first show; a
            // dialog created without a builder skips all of the builder setup.
            alert.builder = this;
            alert.show();

            return alert;
        }
    }

    private CustomAlertDialog.AlertDialogBuilder builder;
    private TextView messageView;
    private TextView titleView;

    public CustomAlertDialog(Context context) {
        super(context);
    }

    private Spanned toSpanned(String text) {
        return HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    private void onNegativeClick(View v) {
        // The listener gets this dialog and BUTTON_NEGATIVE and runs before dismiss, so the dialog
        // is still showing while it runs.
        if (builder.negativeListener != null) builder.negativeListener.onClick(this, DialogInterface.BUTTON_NEGATIVE);
        dismiss();
    }

    private void onPositiveClick(View v) {
        if (builder.positiveListener != null) builder.positiveListener.onClick(this, DialogInterface.BUTTON_POSITIVE);
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_alert);

        if (builder != null) {
            titleView = (TextView) findViewById(R.id.tv_dialog_title);
            // A null title or message shows as empty. Text is parsed as HTML in legacy mode, so
            // markup such as <b> renders.
            titleView.setText(toSpanned((builder.title != null ? builder.title : "")));

            messageView = (TextView) findViewById(R.id.tv_dialog_message);
            messageView.setText(toSpanned((builder.message != null ? builder.message : "")));
            if (builder.gravity != -1) {
                messageView.setGravity(builder.gravity);
            }

            Button positiveBTN = (Button) findViewById(R.id.btn_dialog_positive);
            if (builder.positiveText != null) {
                positiveBTN.setText(builder.positiveText);
                positiveBTN.setOnClickListener(this::onPositiveClick);
            } else {
                positiveBTN.setVisibility(View.GONE);
            }

            Button negativeBTN = (Button) findViewById(R.id.btn_dialog_negative);
            if (builder.negativeText != null) {
                negativeBTN.setText(builder.negativeText);
                negativeBTN.setOnClickListener(this::onNegativeClick);
            } else {
                negativeBTN.setVisibility(View.GONE);
            }

            // view_sketch is visible only when both buttons have text; for example, positive text
            // OK with a null negative text hides it.
            findViewById(R.id.view_sketch).setVisibility((
                    (builder.positiveText != null) && (builder.negativeText != null) ? View.VISIBLE : View.GONE));

            // Applies the builder's cancel flag, true by default, which controls whether back or
            // an outside touch can dismiss the dialog.
            setCancelable(builder.cancelable);
        }

        ListUtils.let(getWindow(), window -> window.setBackgroundDrawable(null));
    }

    /**
     * Replaces the message only after onCreate has found the view and while the dialog is showing;
     * otherwise the call does nothing. The new text is set as plain text, not parsed as HTML like
     * the first message.
     */
    public void setMessage(String message) {
        if (messageView != null && isShowing()) {
            messageView.setText(message);
        }
    }
}
