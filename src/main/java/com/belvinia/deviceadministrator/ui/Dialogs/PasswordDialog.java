/*
 * Asks for a password and reports the outcome to one listener. The owner activity is stored in the
 * constructor and passed back through onPasswordDialogResult, so the caller can open its next
 * dialog on that activity. The typed text is checked by PasswordHelper.matchesStoredPassword when
 * confirm is clicked or Enter or Done is pressed.
 */
package com.belvinia.deviceadministrator.ui.Dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belvinia.deviceadministrator.R;

import app.admin.dialog.PasswordHelper;

class PasswordDialog extends Dialog implements View.OnClickListener, TextView.OnEditorActionListener {
    private final String TAG = getClass().getSimpleName();

    private EditText mPasswordText;
    /**
     * Only one listener is held, and a second set call replaces the first. It is called only from
     * the cancel button and a correct password, not when the dialog closes another way such as the
     * back key.
     */
    private OnPasswordDialogResultListener mListener;

    interface OnPasswordDialogResultListener {
        void onPasswordDialogResult(Activity context, boolean accessGranted);
    }

    PasswordDialog(Activity context) {
        super(context);
        setOwnerActivity(context);
    }

    void setOnPasswordDialogResultListener(OnPasswordDialogResultListener listener) {
        this.mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getContext().getResources().getString(R.string.dialog_title_enter_password));
        setContentView(R.layout.dialog_password);

        Button confirmButton = (Button) findViewById(R.id.dialog_confirm_button);
        Button cancelButton = (Button) findViewById(R.id.dialog_cancel_button);
        mPasswordText = (EditText) findViewById(R.id.dialog_password_edittext);

        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        mPasswordText.setOnEditorActionListener(this);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.dialog_confirm_button:
                checkPasswordAndFinish();
                break;
            case R.id.dialog_cancel_button:
                // Cancel reports false before closing, so a gated caller simply does not open its
                // dialog.
                if (mListener != null) {
                    mListener.onPasswordDialogResult(getOwnerActivity(), false);
                }
                dismiss();
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // IME_NULL covers a hardware Enter key and IME_ACTION_DONE covers the soft keyboard's Done
        // key. Returning true consumes the event; Enter's key up is consumed without a second check.
        if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE) {
            if (keyEvent == null || keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                checkPasswordAndFinish();
            }
            return true;
        }
        return false;
    }


    private void checkPasswordAndFinish() {
        String providedPassword = mPasswordText.getText().toString();
        // A wrong password shows a toast and leaves the dialog and its text open for another try;
        // the listener is not told about failures.
        if (!PasswordHelper.matchesStoredPassword(getContext(), providedPassword)) {
            Toast.makeText(getContext(), getContext().getResources().getString(R.string.wrong_password), Toast.LENGTH_LONG).show();
        } else {
            // On a match the listener receives true with the owner activity, and then the dialog
            // closes.
            if (mListener != null) {
                mListener.onPasswordDialogResult(getOwnerActivity(), true);
                dismiss();
            }
        }
    }
}
