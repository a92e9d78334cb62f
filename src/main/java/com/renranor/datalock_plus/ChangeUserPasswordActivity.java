/*
 * Lets the signed-in user set a new password. The old-password field is hidden, and the new and
 * confirmation entries are checked on the device. When they pass, a GET request with the stored
 * username and the new password is queued through AppController, with a bearer token from
 * LoginActivity. The XML reply is parsed for Message and Ok. If Ok is true, the new password is
 * stored in Preferences and the screen closes; otherwise the message is shown in a one-button
 * alert. A receiver, registered in onStart and unregistered in onDestroy, closes the screen on
 * either of two close broadcasts.
 */
package com.renranor.datalock_plus;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.renranor.datalock_resources.OnErrorListener;
import com.renranor.datalock_resources.OnSuccessListener;
import com.renranor.datalock_resources.VolleyRequest;
import com.renranor.datalock_resources.utils.AppConstants;
import com.renranor.datalock_resources.utils.AppLog;
import com.renranor.datalock_resources.utils.Preferences;
import com.renranor.datalock_resources.webservices.WebServices;
import com.renranor.datalock_resources.webservices.XMLParser;
import com.google.android.material.textfield.TextInputLayout;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ChangeUserPasswordActivity extends AppCompatActivity {

	/**
	 * Created in setComponents and shown for the whole request. Both Volley callbacks and
	 * onDestroy dismiss it only if it is showing, so a second dismiss attempt does nothing.
	 */
	ProgressDialog progressDialog;
	private Toolbar toolbar;
	private TextView tv_title;
	private EditText et_oldPassword;
	TextInputLayout textInputLayoutOldPass, textInputLayoutNewPass;
	private TextView tvOldPass;
	private EditText et_NewPassword;
	private EditText et_confirmNewPassword;
	private Button btn_ChangePassword;
	/**
	 * Holds this activity and serves as the Context for the dialogs, intents, toasts and
	 * Preferences calls below.
	 */
	Context mContext = this;

	/**
	 * Receiver that closes this screen when the other apps ask for it
	 */
	private final BroadcastReceiver mUIUpdateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Both actions the filter registers lead to finish(); any other action is ignored.
			if ("com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS".equals(action)
					|| "com.renranor.datalock_bt.ACTION_CLOSEOTHERAPPS".equals(action)) {

				finish();

			}
		}

	};

	/**
	 * Lists the same two actions that mUIUpdateReceiver tests. An action added here without a
	 * matching branch in onReceive would be delivered but have no effect.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS");
		intentFilter.addAction("com.renranor.datalock_bt.ACTION_CLOSEOTHERAPPS");
		return intentFilter;
	}

	/**
	 * Sets up the screen
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(com.renranor.datalock_resources.R.layout.activity_change_password);

		// setComponents must run before setListeners, because the listeners are attached to views
		// it looks up; in the other order those fields would still be null.
		setComponents();

		setListeners();
	}

	/**
	 * This method is used for set the component objects
	 */
	private void setComponents() {
		toolbar = (Toolbar) findViewById(com.renranor.datalock_resources.R.id.toolbar);
		tv_title = (TextView) toolbar.findViewById(com.renranor.datalock_resources.R.id.tv_title);
		et_oldPassword = (EditText) findViewById(com.renranor.datalock_resources.R.id.et_oldPassword);
		textInputLayoutOldPass = (TextInputLayout) findViewById(com.renranor.datalock_resources.R.id.til_oldPassword);
		textInputLayoutNewPass = (TextInputLayout) findViewById(com.renranor.datalock_resources.R.id.til_NewPassword);
		tvOldPass = (TextView) findViewById(com.renranor.datalock_resources.R.id.tv_old_password);
		et_NewPassword = (EditText) findViewById(com.renranor.datalock_resources.R.id.et_NewPassword);
		et_confirmNewPassword = (EditText) findViewById(com.renranor.datalock_resources.R.id.et_confirmNewPassword);
		btn_ChangePassword = (Button) findViewById(com.renranor.datalock_resources.R.id.btn_ChangePassword);
		progressDialog = new ProgressDialog(mContext);

		// PWDValid reads only the new and confirmation fields, so the old-password layout, field
		// and label are hidden and never read.
		textInputLayoutOldPass.setVisibility(View.GONE);
		et_oldPassword.setVisibility(View.GONE);
		tvOldPass.setVisibility(View.GONE);

		setControls();
	}

	/**
	 * This method is used for set the values and types of the components
	 */
	private void setControls() {
		// Inflating the menu here provides the menu_help item that the toolbar listener in
		// setListeners handles.
		toolbar.inflateMenu(com.renranor.datalock_resources.R.menu.menu);
		toolbar.setNavigationIcon(com.renranor.datalock_resources.R.drawable.ic_back);
		tv_title.setText(com.renranor.datalock_resources.R.string.Title_User_Password);

		// Each password field gets the default typeface plus a PasswordTransformationMethod, so
		// its characters are shown masked.
		et_NewPassword.setTypeface(Typeface.DEFAULT);
		et_NewPassword.setTransformationMethod(new PasswordTransformationMethod());

		et_oldPassword.setTypeface(Typeface.DEFAULT);
		et_oldPassword.setTransformationMethod(new PasswordTransformationMethod());

		et_confirmNewPassword.setTypeface(Typeface.DEFAULT);
		et_confirmNewPassword.setTransformationMethod(new PasswordTransformationMethod());

	}

	/**
	 * This method is used for add action listeners for views
	 */
	private void setListeners() {

		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {

				if (item.getItemId() == com.renranor.datalock_resources.R.id.menu_help) {
					Intent intent = new Intent(mContext, HelpActivity.class);
					// HelpActivity reads this extra as its Mac value and compares it with the
					// address extra of disconnect and status broadcasts.
					intent.putExtra("Mac", "#");
					startActivity(intent);
				}
				// Returning true for every item, not just menu_help, marks each click as consumed.
				return true;
			}
		});

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The toolbar back arrow goes through onBackPressed, which here only calls super,
				// so it acts like the system back key.
				onBackPressed();
			}
		});

		btn_ChangePassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				validateAndProceed();
			}
		});
	}

	/**
	 * This method is used to validate and proceeds for further procedure
	 */
	private void validateAndProceed() {

		// Nothing is sent unless PWDValid returns true; PWDValid also sets the field errors the
		// user sees.
		if (PWDValid()) {

			// The confirmation field is read because PWDValid has already checked that it equals
			// the trimmed new password, so either field gives the same value.
			String newPassword = et_confirmNewPassword.getText().toString().trim();
			// The username comes from Preferences key STR_USERNAME, which ForgotPasswordActivity
			// also writes after a successful reset request.
			String username = Preferences.getString(mContext, "STR_USERNAME");

			callChangePasswordAPI(username, newPassword);
		}
	}

	/**
	 * This method is used to validate the edit text of Password
	 */
	private boolean PWDValid() {
		// Checks run in order and stop at the first failure: a blank new password, then fewer than
		// 8 trimmed characters, then a mismatch with the confirmation. For example, "abc" fails
		// the length rule, and "abcdefgh" with confirmation "abcdefgi" passes the length rule but
		// fails the match. bValid becomes true only when all three checks pass.
		boolean bValid = false;

		if ((et_NewPassword.getText().toString().trim().length()) > 0) {
			// This clears only the layout's error. The blank-field error in the else branch is set
			// on the EditText itself, while the length error goes on the TextInputLayout.
			textInputLayoutNewPass.setError(null);
			if (et_NewPassword.getText().toString().trim().length() < 8) {
				textInputLayoutNewPass.setError(getString(com.renranor.datalock_resources.R.string.Alert_Password_Lenght_Message));
			} else if (et_confirmNewPassword.getText().toString().trim()
					.equals(et_NewPassword.getText().toString().trim()) == false) {
				et_confirmNewPassword.setError(getString(com.renranor.datalock_resources.R.string.Alert_Password_DidNot_Match_Message));
			} else {
				// The mismatch error on the confirmation field is cleared only once every check
				// has passed.
				et_confirmNewPassword.setError(null);

				bValid = true;
			}
		} else {
			et_NewPassword.setError(getString(com.renranor.datalock_resources.R.string.Alert_New_Password_Blank_Message));
		}
		return bValid;
	}

	/**
	 * This method is used to call the web service for Changing the Password
	 * 
	 * @param username,
	 *            newPassword
	 */
	private void callChangePasswordAPI(final String username, final String newPassword) {
		// The tag passed to addToRequestQueue identifies this request in AppController's queue.
		String tag_json_obj = WebServices.change_password_tag_req;
		// The username and new password each pass through Uri.encode, so a character such as '&'
		// or a space cannot break the query string; for example "a&b c" becomes "a%26b%20c". The
		// clientAppCode and security values are appended from WebServices constants without
		// encoding.
		String url = WebServices.CHANGE_PASSWORD_URL + "login=" + Uri.encode(username) + "&"
				+ "newPasswordHash=" + Uri.encode(newPassword) + "&" + "clientAppCode="
				+ WebServices.CLIENTCODE_MANAGED + "&" + "security=" + WebServices.SECURITY_VERSION;

		progressDialog.setMessage(getResources().getString(com.renranor.datalock_resources.R.string.Loading));
		// A non-cancelable dialog keeps the user from leaving it open and acting on the screen
		// until one of the callbacks dismisses it.
		progressDialog.setCancelable(false);
		progressDialog.show();

		VolleyRequest volleyRequest = new VolleyRequest(com.android.volley.Request.Method.GET, url,
				new OnSuccessListener() {

					@Override
					public void onResponse(String response) {
						// processResponse runs before the dialog is dismissed and may call finish.
						// errorCounter is reset for every reply that reaches this listener,
						// whether the server reported success or failure.
						processResponse(newPassword, response);

						AppConstants.errorCounter = 0;

						if (progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {

						if (progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						// handleError decides how the failure is handled. The OnErrorListener it
						// receives re-issues the same request with the same username and password,
						// so each retry shows the dialog again and queues a new request.
						AppConstants.handleError(ChangeUserPasswordActivity.this, error, new OnErrorListener() {

							@Override
							public void onError() {
								callChangePasswordAPI(username, newPassword);
							}
						});

					}
				}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				// LoginActivity.token is read each time the headers are built, so a retried
				// request uses whatever value it holds at that moment.
				headers.put("Authorization", "Bearer " + LoginActivity.token);
				return headers;
			}
		};

		AppController.getInstance().addToRequestQueue(volleyRequest, tag_json_obj);
	}

	/**
	 * Invoke the response and Parse the values from Webservice
	 */
	private void processResponse(String newPassword, String response) {

		AppLog.d("RELATED TO API", response);
		XMLParser parser = new XMLParser();
		// Each child of the parsed root is read as an Element, and Message and Ok are taken from
		// it. When there are several children, the last one's values are the ones used.
		NodeList nl = parser.getDomElement(response).getChildNodes(); // getting DOM element

		boolean bOk = false; // Response [Ok] tag for validation.
		String strMessage = ""; // Response [Message] tag for success and failure.

		for (int i = 0; i < nl.getLength(); i++) {
			Element e = (Element) nl.item(i);

			strMessage = parser.getValue(e, "Message");
			String bResponseOk = parser.getValue(e, "Ok");

			// Ok counts as true only when its text equals "true", ignoring case; any other text
			// gives false.
			bOk = Boolean.parseBoolean(bResponseOk.equalsIgnoreCase("true") ? "true" : "false");
		}

		AppLog.e("RELATED TO API", "MESSAGE: " + strMessage);
		AppLog.e("RELATED TO API", "STATUS: " + bOk);

		if (bOk) {
			Toast.makeText(mContext, strMessage, Toast.LENGTH_SHORT).show();
			// On success the new password is stored under STR_PASSWORD and FROM_LOGIN is set to
			// false.
			Preferences.setValue(mContext, "STR_PASSWORD", newPassword);
			Preferences.setValue(mContext, "FROM_LOGIN", false);

			// Either value of this extra closes the screen; HelpActivity starts this screen with
			// it set to false.
			if (getIntent().getExtras().getBoolean("is_password_reset_going_on")) {
				finish();
			} else {
				finish();
			}

		} else {
			// On failure the server message is shown in a one-button alert with an empty title.
			// The screen stays open so the user can try again.
			AppConstants.ShowAlertWithOneButton("", strMessage,
					getResources().getString(com.renranor.datalock_resources.R.string.Alert_Ok), false, mContext);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registered on every onStart through AppConstants.registerAppBroadcast, and unregistered
		// only in onDestroy.
		AppConstants.registerAppBroadcast(ChangeUserPasswordActivity.this, mUIUpdateReceiver,
				makeGattUpdateIntentFilter());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		// unregisterReceiver throws if the receiver is not registered. The exception is swallowed
		// so onDestroy still completes.
		try {
			unregisterReceiver(mUIUpdateReceiver);
		} catch (Exception e) {

		}
	}

	@Override
	public void onBackPressed() {
		// Adds nothing beyond the default back behaviour; the toolbar navigation listener routes
		// here.
		super.onBackPressed();
	}
}
