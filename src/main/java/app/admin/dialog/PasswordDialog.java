/*
 * Asks for the admin password and reports the outcome to a single PasswordCallback. The confirm
 * button and the keyboard's done or enter action both run verifyPassword, which checks the input
 * with PasswordHelper.matchesStoredPassword. A mismatch only shows a toast and keeps the dialog
 * open for another try. A match reports granted=true with the owner activity and dismisses. Cancel
 * reports granted=false. The listener must be set before the user acts, because each report is
 * skipped while it is null.
 */
package app.admin.dialog;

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

class PasswordDialog extends Dialog implements View.OnClickListener, TextView.OnEditorActionListener {

	private final String tag = getClass().getSimpleName();

	/**
	 * Receives the owner activity so callers can open follow-up dialogs on it after this one is
	 * dismissed.
	 */
	interface PasswordCallback {
		void onResult(Activity activity, boolean granted);
	}

	private EditText passwordInput;
	private PasswordCallback listener;

	PasswordDialog(Activity activity) {
		super(activity);
		setOwnerActivity(activity);
	}

	private void verifyPassword() {
		String enteredPassword = passwordInput.getText().toString();
		// A wrong entry gives only a toast and no callback, so callers see granted=false only from
		// cancel, never from a bad password.
		if (!PasswordHelper.matchesStoredPassword(getContext(), enteredPassword)) {
			Toast.makeText(getContext(), getContext().getResources().getString(R.string.wrong_password), Toast.LENGTH_LONG).show();
		} else {
			if (listener != null) {
				listener.onResult(getOwnerActivity(), true);
				dismiss();
			}
		}
	}

	void setListener(PasswordCallback listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.dialog_cancel_button:
				if (listener != null) {
					listener.onResult(getOwnerActivity(), false);
				}
				dismiss();
				break;
			case R.id.dialog_confirm_button:
				verifyPassword();
				break;
			default:
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTitle(getContext().getResources().getString(R.string.dialog_title_enter_password));
		setContentView(R.layout.dialog_password);
		Button confirm = (Button) findViewById(R.id.dialog_confirm_button);
		Button cancel = (Button) findViewById(R.id.dialog_cancel_button);
		passwordInput = (EditText) findViewById(R.id.dialog_password_edittext);

		confirm.setOnClickListener(this);
		cancel.setOnClickListener(this);
		passwordInput.setOnEditorActionListener(this);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// IME_NULL covers a hardware enter key. When a key event is present, only ACTION_DOWN
		// verifies, so the matching ACTION_UP does not check the password a second time.
		if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_NULL)) {
			if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
				verifyPassword();
			}
			// Returning true for both actions consumes the up event too, so the editor does no
			// default handling for it.
			return true;
		}
		return false;
	}
}
