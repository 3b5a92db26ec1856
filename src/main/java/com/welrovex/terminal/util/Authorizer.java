/*
 * Restores a saved user or logs one in through a dialog, then puts the user in Storage,
 * reinitializes the database and sets the request keys. authorize() first tries setSavedUser and
 * opens the dialog only when the saved user is not authorised. offerToAuthorize opens the dialog
 * with deauthorizeIfDenial set, so closing it while the flag is still set calls
 * EMLSApp.reAuthorize. The dialog either opens settings for the "settings" login or posts the
 * login, a random salt and MD5(salt + password) to the auth endpoint. A reply with status-id "3"
 * is passed to authorize(JSONObject).
 */
package com.welrovex.terminal.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.welrovex.terminal.R;
import com.welrovex.terminal.activity.SettingsActivity;
import com.welrovex.terminal.app.EMLSApp;
import com.welrovex.terminal.constant.BroadcastConstants;
import com.welrovex.terminal.database.DatabaseInvoker;
import com.welrovex.terminal.holder.User;
import com.welrovex.terminal.parent.EMLSActivity;
import com.welrovex.terminal.parent.RequestExecutor;

import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

public class Authorizer {

	private final EMLSActivity parent;
	private Dialog dialog;
	/**
	 * When true, dismissing the dialog calls EMLSApp.reAuthorize; only offerToAuthorize sets it,
	 * while cancel() and a successful login clear it.
	 */
	private boolean deauthorizeIfDenial;

	public Authorizer(EMLSActivity parent) {
		this.parent = parent;
	}

	public void authorize() {
		if (setSavedUser()) {
			Easy.logD("Приложение уже авторизовано");
			parent.showToast("Приложение уже авторизовано");
		} else {
			showAuthorizeDialog();
		}
	}

	public void offerToAuthorize() {
		deauthorizeIfDenial = true;
		showAuthorizeDialog();
	}

	public void cancel() {
		if (dialog != null && dialog.isShowing()) {
			// Clearing the flag before dismiss stops the dismiss listener from treating a cancel
			// by the system as a user refusal.
			deauthorizeIfDenial = false;
			dialog.dismiss();
			Easy.logD("Система отменила авторизацию");
		}
	}

	/**
	 * Always installs a user, even one that is not authenticated, so Storage, the database and the
	 * request keys are set up either way; the return value only reports whether that user is
	 * authorised.
	 */
	public boolean setSavedUser() {
		User user = new User();
		user.initFromPreferences(Storage.getUserPreferences());
		// A saved record that lacks id or key is kept with id 0 instead of being dropped.
		if (user.id == null || user.key == null) {
			user.id = 0L;
		}
		Storage.setUser(user);
		DatabaseInvoker.instance().initialize();
		EMLSRequest.setKeys(user.key, user.publicKey);
		return user.isAuthorised();
	}

	/**
	 * Unlike setSavedUser, a reply without id or key leaves the current user untouched and returns
	 * false.
	 */
	private boolean authorize(JSONObject json) {
		boolean result = true;
		User user = new User();
		user.initFromJSON(json, Storage.getUserPreferences());
		if (user.id == null || user.key == null) {
			result = false;
		} else {
			Storage.setUser(user);
			DatabaseInvoker.instance().initialize();
			EMLSRequest.setKeys(user.key, user.publicKey);
		}
		return result;
	}

	/**
	 * Each call builds a new Dialog and replaces the field, so cancel() reaches only the most
	 * recent one.
	 */
	private void showAuthorizeDialog() {
		dialog = new Dialog(parent);
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(R.layout.dialog_authorise);
		final Button auth_B = (Button) dialog.findViewById(R.id.b_main);
		final EditText login_ET = (EditText) dialog.findViewById(R.id.et_login);
		final EditText password_ET = (EditText) dialog.findViewById(R.id.et_password);
		Typeface myriadPro = Typeface.createFromAsset(parent.getAssets(), "fonts/MyriadPro-Regular.otf");
		auth_B.setTypeface(myriadPro);
		login_ET.setTypeface(myriadPro);
		password_ET.setTypeface(myriadPro);
		final SharedPreferences preferences = parent.getSharedPreferences(EMLSApp.PREFERENCES_GLOBAL, Context.MODE_PRIVATE);
		login_ET.setText(preferences.getString("login", ""));
		// Moves the cursor to the end of a field when it gains focus; for example, a prefilled
		// login "abc" puts the cursor at 3.
		View.OnFocusChangeListener focus = new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					EditText et = (EditText) view;
					et.setSelection(et.getText().length());
				}
			}
		};
		login_ET.setOnFocusChangeListener(focus);
		password_ET.setOnFocusChangeListener(focus);
		password_ET.setText(preferences.getString("password", ""));
		final View.OnClickListener click = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (parent.checkEmpty(login_ET) || parent.checkEmpty(password_ET)) {
					parent.showToast(R.string.login_or_pass_wrong);
				} else {
					String login = login_ET.getText().toString().trim();
					String password = password_ET.getText().toString().trim();
					auth_B.setEnabled(false);
					parent.closeKeyBoard(login_ET);
					parent.closeKeyBoard(password_ET);
					// The login "settings" with a password whose MD5 equals the registry value
					// "root_password" opens SettingsActivity without contacting the server.
					if ("settings".equals(login) && Utils.generateMd5(password).equals(Registry.get("root_password"))) {
						login_ET.setText("");
						password_ET.setText("");
						dialog.dismiss();
						parent.goTo(SettingsActivity.class);
					} else {
						// Only a salted hash leaves the device: with salt s and password p, the
						// posted password is MD5(s + p), and the salt is sent alongside so the
						// server can repeat it.
						final EMLSRequest request = new EMLSRequest("v1.1/auth/", "POST");
						if (Registry.optB("lottery")) {
							request.addParams("uid", Storage.lotteryUid());
						}
						request.addPostParams("login", login);
						String salt = generateSalt();
						request.addPostParams("salt", salt);
						String hash = generateMd5(salt, password);
						request.addPostParams("password", hash);
						final Dialog waitDialog = new Dialog(parent);
						waitDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
						waitDialog.setContentView(R.layout.dialog_wait);
						waitDialog.setCancelable(false);
						waitDialog.show();
						request.execute(new RequestExecutor.Callback() {
							@Override
							public void handle(boolean success) {
								// Every reply, successful or not, closes both dialogs and
								// re-enables the button before the content is examined.
								dialog.dismiss();
								waitDialog.dismiss();
								auth_B.setEnabled(true);
								try {
									if (success) {
										// A non-empty "error-message" in the reply is shown as it
										// is and ends handling.
										String errorMessage = getSelfRequest().getJson().optString("error-message");
										if (errorMessage != null && !"".equals(errorMessage)) {
											parent.showMessage(errorMessage);
											dialog.dismiss();
											return;
										} else {
											JSONObject json = request.getJsonArray().getJSONObject(0).getJSONObject("auth");
											// Only status-id "3" is accepted; any other status
											// shows the no-agent message and stops.
											if (!json.getString("status-id").equals("3")) {
												parent.showMessage(parent.getString(R.string.no_agent_message));
												return;
											} else {
												if (authorize(json)) {
													Easy.metricaEvent("auth");
													deauthorizeIfDenial = false;
													// announce the successful authorization
													EMLSApp.broadcast(BroadcastConstants.AUTHORIZED);
													dialog.dismiss();
													return;
												}
											}
										}
									} else if (403 == request.getCode()) {
										parent.showMessage(parent.getString(R.string.wrong_login_password));
										return;
									}
									parent.showToast(R.string.unsuccessful);
                                } catch (JSONException e) {
                                    parent.showToast(R.string.unsuccessful);
                                } catch (Exception e) {
								}
							}
						});
					}
				}
			}
		};
		// Enter in the password field runs the same submit path as the button.
		password_ET.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
				boolean handled = false;
				if ((keyEvent.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					click.onClick(view);
					handled = true;
				}
				return handled;
			}
		});
		auth_B.setOnClickListener(click);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface arg0) {
				// Saves the typed login for the next time and removes any stored password on every
				// dismissal.
				preferences.edit().putString("login", login_ET.getText().toString()).remove("password").commit();
				if (deauthorizeIfDenial) {
					Easy.logD("Пользователь отменил авторизацию");
					EMLSApp.reAuthorize();
				}
			}
		});
		// BadTokenException is thrown when the parent window cannot host a dialog; it is logged
		// and the focus steps below still run.
		try {
			dialog.show();
		} catch (WindowManager.BadTokenException e) {
			Easy.logE("Trying to show authorize dialog");
		}
		// Focuses the first empty field and opens the keyboard; when both fields are filled
		// nothing is focused.
		if (parent.checkEmpty(login_ET)) {
			login_ET.requestFocus();
			parent.openKeyboard();
		} else if (parent.checkEmpty(password_ET)) {
			password_ET.requestFocus();
			parent.openKeyboard();
		}
	}

	private String generateMd5(String salt, String password) {
		return Utils.generateMd5(salt + password);
	}

	private static final int SALT_LENGTH = 10;
	private static final String letters = "1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

	/**
	 * Draws 10 characters uniformly from the 62 digits and letters with SecureRandom, giving a
	 * fresh salt for each login attempt.
	 */
	private String generateSalt() {
		SecureRandom random = new SecureRandom();
		StringBuilder salt = new StringBuilder();
		for (int i = 0; i < SALT_LENGTH; i++) {
			salt.append(letters.charAt(random.nextInt(letters.length())));
		}
		return salt.toString();
	}

}
