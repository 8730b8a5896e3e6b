/*
 * Stores and checks the admin password as a lowercase hex SHA-1 digest in the default
 * SharedPreferences under ADMIN_PASSWORD. matchesStoredPassword hashes the entry and compares it
 * with the stored digest, falling back to a built-in digest until a password is saved.
 * showChangePasswordDialog first requires the current password through PasswordDialog. It then
 * asks for a new numeric PIN and a confirmation in two chained alert dialogs. Only matching
 * entries reach storePassword, which writes the digest and queues a password-change admin event.
 */
package app.admin.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import admin.AdminEventManager;
import com.belvinia.deviceadministrator.R;
import com.belvinia.deviceadministrator.Data.AdminEvent;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PasswordHelper {

	/**
	 * Hex SHA-1 digest used when no password has been stored yet.
	 */
	private static final String INITIAL_PASSWORD_DIGEST = "5dbdcb46996af3a8a68bd2f49168a61e09662580";


	/**
	 * Each byte becomes two characters, high nibble first. For 0x3A, v is 58, 58>>>4 is 3 and
	 * 58&0x0F is 10, giving "3a".
	 */
	private static String toHex(byte[] bytes) {
		final char[] hexArray = "0123456789abcdef".toCharArray();
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			// Masking with 0xFF turns a negative byte such as -1 into 255, so the shift yields 15
			// and never indexes with a sign-extended value.
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[(v ) >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

	private static String hashPassword(String password) {
		try {

			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			// The charset is fixed to ISO-8859-1 so that the same entry gives the same bytes on
			// every device, whatever the platform default charset.
			byte[] sha1hash = password.getBytes("iso-8859-1");
			digest.update(sha1hash, 0, sha1hash.length);
			sha1hash = digest.digest();
			return toHex(sha1hash);

		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Reached only if SHA-1 or the charset is unavailable. matchesStoredPassword then compares
		// with null, which yields false.
		return null;
	}

	private static String getStoredPassword(Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		return prefs.getString("ADMIN_PASSWORD", INITIAL_PASSWORD_DIGEST);
	}

	public static boolean matchesStoredPassword(Context ctx, String enteredPassword) {
		String storedPassword = getStoredPassword(ctx);
		// The comparison is case-sensitive, so stored digests must be lowercase hex as toHex
		// produces.
		return storedPassword.equals(hashPassword(enteredPassword));
	}

	public static void showChangePasswordDialog(final Activity context) {
		PasswordDialog dialog = new PasswordDialog(context);
		dialog.setListener(new PasswordDialog.PasswordCallback() {

			@Override
			public void onResult(final Activity activity, boolean granted) {
				if (granted) {

					final EditText input = new EditText(activity);
					// Numeric password keyboard, capped at 10 characters by the filter. Together
					// with the length check below, a new PIN has 6 to 10 digits.
					input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
					input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(10) });

					new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.enter_new_password)).setView(input).setIconAttribute(android.R.attr.alertDialogIcon)
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int whichButton) {
								// The same input view is reused by the confirmation dialog
								ViewGroup parent = (ViewGroup) input.getParent();
								// A view can have only one parent, so it is detached from the
								// first dialog before the second dialog's setView takes it.
								parent.removeView(input);
								final String newPassword = input.getText().toString();
								// Cleared after the value is read so the confirmation dialog
								// starts empty and the PIN must be typed again.
								input.getText().clear();
								if (newPassword.length() < 6) {
									Toast.makeText(activity, activity.getResources().getString(R.string.password_to_short), Toast.LENGTH_LONG).show();
								} else {
									new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.confirm_new_password)).setView(input)
										.setIconAttribute(android.R.attr.alertDialogIcon)
										.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

											public void onClick(DialogInterface dialog, int whichButton) {
												// Only an exact match is stored. A mismatch closes
												// the dialog with nothing saved and no message.
												if (input.getText().toString().equals(newPassword)) {
													storePassword(activity, newPassword);
													Toast.makeText(activity, activity.getResources().getString(R.string.admin_password_changed), Toast.LENGTH_LONG).show();
												}
											}
										}).setNegativeButton(android.R.string.no, null).show();
								}
							}
						}).setNegativeButton(android.R.string.no, null).show();

				}
			}
		});
		dialog.show();
	}

	private static void storePassword(Context ctx, String password) {
		String digest = hashPassword(password);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// commit writes synchronously, so the new digest is in place before the event is queued.
		prefs.edit().putString("ADMIN_PASSWORD", digest).commit();
		
		AdminEventManager.getInstance().enqueueEvent(new AdminEvent(ctx.getString(R.string.password_changed), AdminEvent.CATEGORY_PASSWORD, ctx.getPackageName()));
	}
}
