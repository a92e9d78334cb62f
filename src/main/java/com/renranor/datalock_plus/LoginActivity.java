/*
 * Signs a user in by email through a single sign-on page. The server is picked in one of three
 * ways: a remote-config flag, a custom server address saved from the help-menu dialog, or a
 * CheckDomain lookup on the email. The sign-in page then opens in a Custom Tab. A WebView client
 * reads cookies when a page finishes loading; if an access-token cookie is present, it stores both
 * tokens encrypted and calls the login API, whose XML answer sends the user to password change or
 * device scan. The progress dialog and deviceDataList are shared across callbacks, and onDestroy
 * uses deviceDataList being null to decide whether to kill the process.
 */
package com.renranor.datalock_plus;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.ActivityCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.renranor.datalock_plus.utils.SingleShotLocationProvider;
import com.renranor.datalock_resources.OnErrorListener;
import com.renranor.datalock_resources.OnSuccessListener;
import com.renranor.datalock_resources.R;
import com.renranor.datalock_resources.VolleyRequest;
import com.renranor.datalock_resources.models.DeviceData;
import com.renranor.datalock_resources.utils.AppConstants;
import com.renranor.datalock_resources.utils.AppLog;
import com.renranor.datalock_resources.utils.Preferences;
import com.renranor.datalock_resources.utils.SettingsDataManager;
import com.renranor.datalock_resources.utils.SharedPrefsUtils;
import com.renranor.datalock_resources.webservices.WebServices;
import com.renranor.datalock_resources.webservices.XMLParser;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LoginActivity extends AppCompatActivity {
	/**
	 * Request code passed to startResolutionForResult for the location-settings dialog; it must
	 * differ from REQUEST_LOCATION (0) so the two answers can be told apart.
	 */
	private static final int REQUEST_CHECK_SETTINGS = 2;

	/**
	 * Request code for the ACCESS_FINE_LOCATION request; onRequestPermissionsResult handles only
	 * this code and passes any other code to super.
	 */
	private static final int REQUEST_LOCATION = 0;
	private static final String TAG = "test";
	/**
	 * Static, so it outlives this activity; processiStorageResponse sets it to the bearer token on
	 * a successful login, and other classes can read it without an Intent extra.
	 */
	public static String token;
	Context mContext = this;
	private WebView loginWebView;
	private Toolbar toolbar;
	private TextView tv_title;
	TextView forgotPasswordTextView;
	AlertDialog alertDialog;
	private EditText et_Username, et_Password;
	private Button btn_Login;
	ProgressDialog progressDialog;
	private ScrollView loginView;
	/**
	 * Stays null until processiStorageResponse parses a login answer; onDestroy treats null as "no
	 * login happened" and kills the process.
	 */
	CopyOnWriteArrayList<DeviceData> deviceDataList = null;
	private TextView textViewAppVersion;

	/**
	 * Finishes this screen when either of the two close-other-apps actions arrives; registered in
	 * onStart and unregistered in onDestroy.
	 */
	private final BroadcastReceiver mUIUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (("com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS".equals(action)) || ("com.renranor.datalock_bt.ACTION_CLOSEOTHERAPPS".equals(action))) {
				finish();
			}
		}
	};

	/**
	 * Must list the same two actions the receiver compares against; an action missing here is
	 * never delivered, and one missing there is delivered but ignored.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS");
		intentFilter.addAction("com.renranor.datalock_bt.ACTION_CLOSEOTHERAPPS");
		return intentFilter;
	}

	/**
	 * Sends a GET to LOGIN_URL with login, clientAppCode and security query values, and puts the
	 * bearer token in a header rather than the URL. The shared progress dialog stays up until an
	 * answer arrives. On failure, handleError gets a callback that repeats this same call with the
	 * same arguments.
	 */
	private void callLoginAPI(final String username, final String accessToken) {
		String tag_string_req = WebServices.login_tag_req;


		Uri.Builder builder = Uri.parse(WebServices.LOGIN_URL).buildUpon();
		builder.appendQueryParameter("login", username);
		builder.appendQueryParameter("clientAppCode", WebServices.CLIENTCODE_MANAGED);
		builder.appendQueryParameter("security", WebServices.SECURITY_VERSION);
		String url = builder.toString();
		AppLog.e(TAG, url);

		progressDialog.setMessage(getResources().getString(R.string.Loading));
		progressDialog.setCancelable(false);
		progressDialog.show();

		VolleyRequest request = new VolleyRequest(Request.Method.GET, url, new OnSuccessListener() {

			@Override
			public void onResponse(String response) {
				// Resets the shared error counter on any successful answer, before the body is
				// parsed.
				AppConstants.errorCounter = 0;
				// Parsing runs before the dialog is dismissed; it may start the next activity and
				// finish this one, and the dismiss that follows still runs.
				processiStorageResponse(username, accessToken, response);
				if (progressDialog.isShowing())
					progressDialog.dismiss();
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				if (progressDialog.isShowing())
					progressDialog.dismiss();
				AppConstants.handleError(LoginActivity.this, error, new OnErrorListener() {
					@Override
					public void onError() {
						callLoginAPI(username, accessToken);
					}
				});
			}
		}) {

			/**
			 * Passing some request headers
			 * */
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<>();
				// The header is built again each time Volley asks for headers, always from the
				// accessToken captured for this call.
				headers.put("Authorization", "Bearer " + accessToken);
				return headers;
			}

		};
		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(request, tag_string_req);
	}


	/**
	 * Checks whether device location settings fit a balanced-power request. On RESOLUTION_REQUIRED
	 * it shows the system dialog over this activity; the other outcomes are only logged.
	 */
	private void displayLocationSettingsRequest(Context context) {
		GoogleApiClient googleApiClient = new GoogleApiClient.Builder(context).addApi(LocationServices.API).build();
		googleApiClient.connect();

		LocationRequest locationRequest = LocationRequest.create();
		locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
		// The 5000 ms interval and 3000 ms fastest interval only describe the request being
		// checked; no location updates are requested here.
		locationRequest.setInterval(5000);
		locationRequest.setFastestInterval(3000);

		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
		// Asks for the settings dialog to be shown whenever a resolution is possible.
		builder.setAlwaysShow(true);

		PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
		result.setResultCallback(new ResultCallback<LocationSettingsResult>() {

			@Override
			public void onResult(final LocationSettingsResult result) {
				final Status status = result.getStatus();

                final int statusCode = status.getStatusCode();
                switch (statusCode) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        AppLog.i(TAG, "All location settings are satisfied.");
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        AppLog.i(TAG, "Location settings are not satisfied. Show the user a dialog to " + "upgrade location settings ");
                        // A failed launch of the resolution dialog is logged only, and the screen
                        // carries on without changed settings.
                        try {
                            // Show the dialog by calling startResolutionForResult()
                            status.startResolutionForResult(LoginActivity.this, REQUEST_CHECK_SETTINGS);
                        }
                        catch (IntentSender.SendIntentException e)
                        {
                            AppLog.i(TAG, "PendingIntent unable to execute request.");
                        }
                        break;
                    // The settings cannot be fixed through a dialog, so this case only logs.
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        String errorMessage = "Location settings are inadequate, and cannot be fixed here. Dialog " +  "not created.";
                        AppLog.i(TAG, errorMessage);
                        break;
                }
            }
        });
    }


	private boolean inputValid() {
		String email = et_Username.getText().toString().trim();
		if (email.length() > 0) {
			boolean isValidEmail = Patterns.EMAIL_ADDRESS.matcher(et_Username.getText().toString().trim()).matches();
			if (isValidEmail) {
				et_Username.setError(null);
				return true;
			} else {
				et_Username.setError(getResources().getString(R.string.Alert_Valid_MailId_Message));
				return false;
			}
		} else {
			et_Username.setError(getResources().getString(R.string.Alert_Enter_MailId_Message));
			return false;
		}
	}


	@Override
	public void onBackPressed() {
		// While the WebView is showing, Back returns to the form instead of leaving. The page is
		// blanked and the cache and history are cleared so the earlier page cannot come back.
		if (loginWebView.getVisibility() == View.VISIBLE) {
			loginWebView.setVisibility(View.GONE);
			loginView.setVisibility(View.VISIBLE);
			loginWebView.loadUrl("about:blank");
			loginWebView.clearCache(true);
			loginWebView.clearHistory();
		} else super.onBackPressed();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// One permission was requested, so exactly one result must be granted; an empty array from
		// a cancelled request counts as not granted.
		if (requestCode == REQUEST_LOCATION) {
			AppLog.i(TAG, "Received response for Location permission request.");

			// Check if the only required permission has been granted
			if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Location permission has been granted
				AppLog.i(TAG, "LOCATION permission has now been granted..");
				SingleShotLocationProvider.requestSingleUpdate(mContext, new SingleShotLocationProvider.LocationCallback() {

					@Override
					public void onNewLocationAvailable(android.location.Location location) {

						AppLog.e("location.toString()", location.getLongitude() + "," + location.getLatitude());
						// Stored as latitude then longitude, while the log line above prints
						// longitude first.
						Preferences.setPhoneLocation(mContext, location.getLatitude(), location.getLongitude());
					}

				});
			} else {
				AppLog.i(TAG, "LOCATION permission was NOT granted.");
			}
		}
		else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before setComponents looks up views, and setComponents must run
		// before setListeners because btn_Login is assigned there.
		setContentView(R.layout.activity_login);
		setComponents();
		setListeners();

		setPermissionModel();
	}

	private void setComponents() {
		toolbar = findViewById(R.id.toolbar);
		tv_title = toolbar.findViewById(R.id.tv_title);
		et_Username = findViewById(R.id.et_Username);
		textViewAppVersion = findViewById(R.id.tv_app_version);
		forgotPasswordTextView = findViewById(R.id.forgot_password_text_view_login_activity);

		// Prefills the email saved by the last successful login.
		et_Username.setText(SettingsDataManager.getInstance(this, null).getUsername());
		et_Password = findViewById(R.id.et_Password);
		loginWebView = findViewById(R.id.webView_login);
		loginView = findViewById(R.id.loginView);
		btn_Login = findViewById(R.id.btn_Login);

		// This one dialog is shared by the login call, the CheckDomain call and the WebView page
		// loads.
		progressDialog = new ProgressDialog(mContext);

		// The password field is hidden; credentials are entered on the sign-in page instead.
		et_Password.setVisibility(View.GONE);
		toolbar.inflateMenu(R.menu.menu);
		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				// Only the help item opens the server dialog, but every item click is reported as
				// handled.
				if (menuItem.getItemId() == R.id.menu_help) {
					ShowAlertServerUrlEntry(LoginActivity.this);
				}
				return true;
			}
		});

		setControls();
	}


	public void ShowAlertServerUrlEntry(final Activity activity) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// create alert dialog
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(LAYOUT_INFLATER_SERVICE);
		final View customView = inflater.inflate(R.layout.alert_enter_server_url, null);

		final EditText et_serverUrl = customView.findViewById(R.id.et_server_url);
		if(!Preferences.getString(mContext, "CUSTOM_BASE_DOMAIN_URL_SSO").equals(""))
			et_serverUrl.setText(Preferences.getString(mContext, "CUSTOM_BASE_DOMAIN_URL_SSO").split("/Account")[0]);
		et_serverUrl.setTypeface(Typeface.DEFAULT);

		builder.setView(customView);

		// The positive listener is null here and attached after show(), because a listener set
		// through the builder always dismisses the dialog. Attaching it to the button keeps the
		// dialog open on invalid input.
		builder.setCancelable(false).setPositiveButton("SAVE", null).setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		alertDialog = builder.create();


		// Opens the soft keyboard together with the dialog.
		alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		alertDialog.show();

		alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (et_serverUrl.getText().length()>0 && !et_serverUrl.getText().toString().startsWith("http://") && !et_serverUrl.getText().toString().startsWith("https://")){
					et_serverUrl.setError("Enter Valid URL");
					return;
				}else {
					// An empty entry clears both custom URLs and turns the remote-config flag back
					// on, so validateAndProceed takes its first branch.
					if (et_serverUrl.getText().length()==0){
						WebServices.setUrls(null, null);
						Preferences.setValue(mContext, "FROM_CUSTOM_URL", false);
						Preferences.setValue(mContext, "FROM_REMOTE_CONFIG", true);
						Preferences.setValue(mContext, "CUSTOM_BASE_DOMAIN_URL_SSO", "");
						Preferences.setValue(mContext, "CUSTOM_BASE_DOMAIN_URL", "");

					}else {
						// Appends "/UACService.svc/webHttp/v2/" and "/Account/Login" to the text
						// as typed. FROM_REMOTE_CONFIG must be set to false, because
						// validateAndProceed checks it before FROM_CUSTOM_URL.
						WebServices.setUrls(et_serverUrl.getText().toString() + "/UACService.svc/webHttp/v2/", et_serverUrl.getText().toString() + "/Account/Login");
						Preferences.setValue(mContext, "CUSTOM_BASE_DOMAIN_URL", et_serverUrl.getText().toString() + "/UACService.svc/webHttp/v2/");
						Preferences.setValue(mContext, "CUSTOM_BASE_DOMAIN_URL_SSO", et_serverUrl.getText().toString() + "/Account/Login");
						Preferences.setValue(mContext, "FROM_CUSTOM_URL", true);
						Preferences.setValue(mContext, "FROM_REMOTE_CONFIG", false);
					}


				}
				alertDialog.dismiss();
			}
		});

	}





	private void setControls() {
		tv_title.setText(R.string.Login_User_Title);
		// Shows the title text, then ": ", then a fixed version string.
		textViewAppVersion.setText(String.format("%s%s",getString(R.string.Title_AppVersion)+": ","21.15"));
		et_Password.setTypeface(Typeface.DEFAULT);
		// The forgot-password link is hidden, but its click handler stays attached.
		forgotPasswordTextView.setVisibility(View.GONE);
		forgotPasswordTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this, ForgotPasswordActivity.class);
				startActivity(intent);
			}
		});
		loginWebView.getSettings().setLoadsImagesAutomatically(true);
		loginWebView.getSettings().setJavaScriptEnabled(true);
		loginWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		loginWebView.setWebChromeClient(new WebChromeClient());
		// Stops the WebView from saving form data and passwords typed into the sign-in page.
		loginWebView.getSettings().setSaveFormData(false);
		loginWebView.getSettings().setSavePassword(false);
		loginWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				// Loads each navigated URL in this same WebView, then returns the default result.
				view.loadUrl(request.getUrl().toString());
				return super.shouldOverrideUrlLoading(view, request);
			}


			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				AppLog.e(TAG, "onPageStarted: " + url);
				// Shows the wait dialog only if it is not already up, so redirects that start
				// several pages do not stack dialogs.
				if (progressDialog != null && !progressDialog.isShowing()) {
					progressDialog.setMessage(getString(R.string.Alert_Please_Wait));
					progressDialog.setCancelable(false);
					progressDialog.show();
				}

			}

			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				// Cookies come back as one "name=value; name=value" string for the finished page's
				// URL, or null if there are none.
				String cookies = CookieManager.getInstance().getCookie(url);
				if (cookies!=null){

					if (cookies.contains("dl.access.token")) {
						// Takes the text after "dl.access.token=" up to the next ';'. For "a=1;
						// dl.access.token=XYZ; dl.refresh.token=R", token is "XYZ" and
						// refreshToken is "R". The refresh cookie must be present whenever the
						// access cookie is, because index 1 is read without a check.
						String token=cookies.split("dl.access.token=")[1].split(";")[0];
						String refreshToken=cookies.split("dl.refresh.token=")[1].split(";")[0];
						String message ="";
						// The message is read only when text follows "dl.message=", and it is only
						// logged.
						if (cookies.split("dl.message=").length>1 && cookies.split("dl.message=")[1].length()>0)
							message=cookies.split("dl.message=")[1].split(";")[0];
						AppLog.e(TAG, "onPageFinished: MESSAGE :: " + message);
						// Both tokens are stored encrypted through encryptString, while the plain
						// token goes to the login call.
						Preferences.setValue(mContext, "ACCESS_TOKEN", AppConstants.encryptString(token));
						Preferences.setValue(mContext, "REFRESH_TOKEN", AppConstants.encryptString(refreshToken));

						// Uses the trimmed email from the form as the login value.
						callLoginAPI(et_Username.getText().toString().trim(), token);
					}

				}
			}
		});
	}

	private void setListeners() {
		btn_Login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				validateAndProceed();

			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registers through the shared AppConstants helper each time the screen starts.
		AppConstants.registerAppBroadcast(this, mUIUpdateReceiver, makeGattUpdateIntentFilter());
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

		// progressDialog is created in setComponents, so it is non-null here.
		if (progressDialog.isShowing())
			progressDialog.dismiss();
		// unregisterReceiver throws when the receiver is not registered; that exception is caught
		// and printed so the rest of the cleanup still runs.
		try {
			unregisterReceiver(mUIUpdateReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Clears the web cache, history and every cookie, then flushes, so token cookies from this
		// session are not kept.
		loginWebView.clearCache(true);
		loginWebView.clearHistory();
		CookieManager.getInstance().removeAllCookies(null);
		CookieManager.getInstance().flush();
		// A null list means no login answer was parsed, so closing the screen ends the whole
		// process. Otherwise the list is reset and the next activity keeps running.
		if(deviceDataList==null){
			android.os.Process.killProcess(android.os.Process.myPid());
		}else deviceDataList=null;
	}


	/**
	 * Parses an answer whose tags carry the "a:" prefix under CheckUserResult. It collects drives
	 * into a local list and, on success, stores the access token as STR_PASSWORD.
	 */
	private void processResponse(String username, String accesstoken, String mE3Response) {
		AppLog.d("RELATED TO API", mE3Response);
		XMLParser parser = new XMLParser();
		String xml = mE3Response; // getting XML
		Document doc = parser.getDomElement(xml); // getting DOM element
		NodeList nl1 = doc.getElementsByTagName("CheckUserResult");
		CopyOnWriteArrayList<DeviceData> deviceDatas = new CopyOnWriteArrayList<DeviceData>();
		boolean status = false;
		String message = "";
		boolean isTemporaryPassword = false;
		// With several result elements, the last one's message, status and flag win, while drives
		// from all of them are added up.
		for (int i = 0; i < nl1.getLength(); i++) {
			message = parser.getValue((Element) nl1.item(i), "a:Message");
			// "Ok" is compared with "true" ignoring case; any other value counts as false.
			status = parser.getValue((Element) nl1.item(i), "a:Ok").equalsIgnoreCase("true") ? true : false;
			isTemporaryPassword = parser.getValue((Element) nl1.item(i), "a:IsTemporaryPassword").equalsIgnoreCase("true") ? true : false;
			NodeList nl = nl1.item(i).getChildNodes();
			for (int j = 0; j < nl.getLength(); j++) {
				Node node = nl.item(j);
				// Only children named EnabledDrives are searched, and inside them only
				// CheckUserDriveInfo elements become DeviceData entries.
				if (node.getNodeName().equals("a:EnabledDrives")) {
					NodeList list = node.getChildNodes();
					for (int k = 0; k < list.getLength(); k++) {
						if (list.item(k).getNodeName().equals("a:CheckUserDriveInfo")) {
							DeviceData deviceData1 = new DeviceData();
							Element element1 = (Element) list.item(k);
							deviceData1.setDeviceID(parser.getValue(element1, "a:DeviceID"));
							deviceData1.setDeviceName(parser.getValue(element1, "a:DeviceName"));
							deviceData1.setUUID(parser.getValue(element1, "a:DeviceUUID"));
							deviceData1.setSerialNumber(parser.getValue(element1, "a:DriveSerialNumber"));
							deviceDatas.add(deviceData1);
						}
					}
				}
			}
		}

		AppLog.e("RELATED TO API", "MESSAGE: " + message);
		AppLog.e("RELATED TO API", "STATUS: " + status);
		if (status) {
			// The device list and the username are saved before moving on, so the next screen can
			// read them.
			SharedPrefsUtils.setArraylistDevicePreference(getApplicationContext(), "DeviceList", deviceDatas);
			SettingsDataManager.getInstance(this, null).setUsername(username);
			Preferences.setValue(mContext, "STR_USERNAME", username);
			Preferences.setValue(mContext, "STR_PASSWORD", accesstoken);

			// A temporary password leads to the change-password screen with the reset flag set;
			// otherwise device scan opens with isFrom "Login". finish() keeps Back from returning
			// here.
			if(isTemporaryPassword){
				Intent intent = new Intent(this,ChangeUserPasswordActivity.class);
				intent.putExtra("is_password_reset_going_on", true);
				startActivity(intent);
				finish();
			}else {
				Intent intent = new Intent(mContext, DeviceScanActivity.class);
				intent.putExtra("isFrom", "Login");
				startActivity(intent);
				finish();
			}
		} else AppConstants.ShowAlertWithOneButton("", message, getResources().getString(R.string.Alert_Ok), false, mContext);
	}




	/**
	 * Parses the login answer that uses plain tags under CheckUserAnswer, filling the
	 * deviceDataList field and, on success, the static token.
	 */
	private void processiStorageResponse(String username, String accesstoken, String mE3Response) {
		AppLog.d("RELATED TO API", mE3Response);
		XMLParser parser = new XMLParser();
		String xml = mE3Response; // getting XML 
		Document doc = parser.getDomElement(xml); // getting DOM element 
		NodeList nl1 = doc.getElementsByTagName("CheckUserAnswer");
        // Assigned before parsing, so after any login answer, even a failed one, onDestroy no
        // longer kills the process.
        deviceDataList = new CopyOnWriteArrayList<DeviceData>();
		boolean status = false;
		String message = "";
		boolean isTemporaryPassword = false;
		for (int i = 0; i < nl1.getLength(); i++) {
			message = parser.getValue((Element) nl1.item(i), "Message");
			status = parser.getValue((Element) nl1.item(i), "Ok").equalsIgnoreCase("true") ? true : false;
			// An element missing from the answer takes its default only if getValue returns an
			// empty string; equalsIgnoreCase would throw on null.
			isTemporaryPassword = parser.getValue((Element) nl1.item(i), "IsTemporaryPassword").equalsIgnoreCase("true") ? true : false;
			NodeList nl = nl1.item(i).getChildNodes();
			for (int j = 0; j < nl.getLength(); j++) {
				Node node = nl.item(j);
				if (node.getNodeName().equals("EnabledDrives")) {
					NodeList list = node.getChildNodes();
					for (int k = 0; k < list.getLength(); k++) {
						if (list.item(k).getNodeName().equals("CheckUserDriveInfo")) {
							DeviceData deviceData1 = new DeviceData();
							Element element1 = (Element) list.item(k);
							deviceData1.setDeviceID(parser.getValue(element1, "DeviceID"));
							deviceData1.setDeviceName(parser.getValue(element1, "DeviceName"));
							deviceData1.setUUID(parser.getValue(element1, "DeviceUUID"));
							deviceData1.setSerialNumber(parser.getValue(element1, "DriveSerialNumber"));
							deviceDataList.add(deviceData1);
						}
					}
				}
			}
		}
			 
		AppLog.e("RELATED TO API", "MESSAGE: "+message);
		AppLog.e("RELATED TO API", "STATUS: "+status);
		if (status == true) {
			SharedPrefsUtils.setArraylistDevicePreference(getApplicationContext(), "DeviceList", deviceDataList);
			SettingsDataManager.getInstance(this, null).setUsername(username);
			Preferences.setValue(mContext, "STR_USERNAME", username);
			// Keeps the bearer token in the static field instead of in preferences.
			LoginActivity.token = accesstoken;
			if(isTemporaryPassword){
				Intent intent = new Intent(this,ChangeUserPasswordActivity.class);
				intent.putExtra("is_password_reset_going_on", true);
				startActivity(intent);
				finish();
			}else{
				Intent intent = new Intent(mContext, DeviceScanActivity.class);
				intent.putExtra("isFrom", "Login");
				startActivity(intent);
				finish();
			}
		} else
			AppConstants.ShowAlertWithOneButton("", message, getResources().getString(R.string.Alert_Ok), false, mContext);
}

	/**
	 * Both branches make the same request; the rationale branch only adds a log line.
	 */
	private void requestLocationPermission() {
		AppLog.i(TAG, "Location permission has NOT been granted. Requesting permission.");

		if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
			// A rationale would be useful here; it is logged and the permission is asked again.
			AppLog.i(TAG, "Displaying location permission rationale to provide additional context.");
			ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);


		} else {

			// Location permission has not been granted yet. Request it directly.
			ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
		}
	}

	/**
	 * Called from onCreate; it asks for fine location if needed, or else stores a single location
	 * fix right away.
	 */
	private void setPermissionModel() {

		AppLog.i(TAG, "Checking Location permission.");
		// Check if the Location permission is already available.
		if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			// Location permission has not been granted.
			requestLocationPermission();
		} else {
			AppLog.i(TAG, "Location permission has already been granted.");

			SingleShotLocationProvider.requestSingleUpdate(mContext, new SingleShotLocationProvider.LocationCallback() {

				@Override
				public void onNewLocationAvailable(android.location.Location location) {
					AppLog.e("location.toString()", location.getLongitude() + "," + location.getLatitude());
					Preferences.setPhoneLocation(mContext, location.getLatitude(), location.getLongitude());
				}

			});

		}
	}


	/**
	 * Runs only for valid input, checking in order: the remote-config flag, then the custom-URL
	 * flag, then a CheckDomain lookup. Each path ends in openUrl with an SSO URL of the same form.
	 */
	private void validateAndProceed() {
		if (inputValid()) {
			//For Server entry
			if (Preferences.getBoolean(mContext,"FROM_REMOTE_CONFIG")){
				String ssourl = WebServices.SSO_URL + "?device=native&clientAppCode=" + WebServices.CLIENTCODE_MANAGED + "&securityversion=" + WebServices.SECURITY_VERSION + "&email=" + Uri.encode(et_Username.getText().toString()) + "&schema=intent://" + getString(R.string.app_host_plus) + "/%23Intent;scheme=" + getString(R.string.app_scheme_plus) + ";package=" + getApplicationContext().getPackageName()+";end";
				AppLog.e("test", ssourl);
				// The email as typed is saved before the browser takes over.
				Preferences.setValue(mContext, "STR_USERNAME", et_Username.getText().toString());
				openUrl(ssourl);
			}else if (Preferences.getBoolean(mContext,"FROM_CUSTOM_URL")){
				// Loads the saved custom URLs into WebServices first, so SSO_URL points at the
				// custom server.
				WebServices.setUrls(Preferences.getString(mContext,"CUSTOM_BASE_DOMAIN_URL"), Preferences.getString(mContext,"CUSTOM_BASE_DOMAIN_URL_SSO"));

				String ssourl = WebServices.SSO_URL + "?device=native&clientAppCode=" + WebServices.CLIENTCODE_MANAGED + "&securityversion=" + WebServices.SECURITY_VERSION + "&email=" + Uri.encode(et_Username.getText().toString()) + "&schema=intent://" + getString(R.string.app_host_plus) + "/%23Intent;scheme=" + getString(R.string.app_scheme_plus) + ";package=" + getApplicationContext().getPackageName()+";end";
				AppLog.e("test", ssourl);
				Preferences.setValue(mContext, "STR_USERNAME", et_Username.getText().toString());
				openUrl(ssourl);
			}else callCheckDomainAPI(et_Username.getText().toString());

		}

	}



	/**
	 * Removes "v2/" from the base URL resource and adds "CheckDomain?" plus the email. For a base
	 * ending "webHttp/v2/", the request goes to "webHttp/CheckDomain?email=...". On error,
	 * handleError gets a callback that repeats the lookup.
	 */
	void callCheckDomainAPI(final String username) {
		String tag_string_req = WebServices.login_tag_req;


		Uri.Builder builder = Uri.parse(getString(R.string.BASE_URL).replace("v2/","")+"CheckDomain?" ).buildUpon();
		builder.appendQueryParameter("email", username);

		String url = builder.toString();
		AppLog.e(TAG, url);

		progressDialog.setMessage(getResources().getString(R.string.Loading));
		progressDialog.setCancelable(false);
		progressDialog.show();

		VolleyRequest request = new VolleyRequest(Request.Method.GET, url, new OnSuccessListener() {

			@Override
			public void onResponse(String response) {
				AppConstants.errorCounter = 0;
				if (progressDialog.isShowing())
					progressDialog.dismiss();
				// The dialog is closed before parsing here because the next step opens a browser
				// instead of waiting for another request.
				processCheckDomainApi(response);
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				if (progressDialog.isShowing())
					progressDialog.dismiss();
				AppConstants.handleError(LoginActivity.this, error, new OnErrorListener() {
					@Override
					public void onError() {
						callCheckDomainAPI(username);
					}
				});
			}
		});
		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(request, tag_string_req);
	}

	/**
	 * Reads ServerAddress from the first CheckDomainAnswer. A non-empty address gets the service
	 * and SSO paths appended with no slash added, so the address is used exactly as returned. An
	 * empty or missing address resets WebServices and stores its default URLs.
	 */
	void processCheckDomainApi(String mE3Response) {
		AppLog.d("RELATED TO API", mE3Response);
		XMLParser parser = new XMLParser();
		String xml = mE3Response; // getting XML
		Document doc = parser.getDomElement(xml); // getting DOM element
		NodeList nl = doc.getElementsByTagName("CheckDomainAnswer");
		String ServerAddress = parser.getValue((Element) nl.item(0), "ServerAddress");
		if (ServerAddress!=null && !ServerAddress.equals("")) {
			WebServices.setUrls(ServerAddress + "UACService.svc/webHttp/v2/", ServerAddress + "Account/Login");
			Preferences.setValue(mContext, "BASE_DOMAIN_URL", ServerAddress + "UACService.svc/webHttp/v2/");
			Preferences.setValue(mContext, "BASE_DOMAIN_URL_SSO", ServerAddress + "Account/Login");
		}else {
			WebServices.setUrls(null,null);
			Preferences.setValue(mContext, "BASE_DOMAIN_URL", WebServices.BASE_URL);
			Preferences.setValue(mContext, "BASE_DOMAIN_URL_SSO", WebServices.SSO_URL);
		}

		// Built after setUrls so it uses the SSO_URL just chosen.
		String ssourl = WebServices.SSO_URL+"?device=native&clientAppCode="+WebServices.CLIENTCODE_MANAGED+"&securityversion="+WebServices.SECURITY_VERSION+"&email="+Uri.encode(et_Username.getText().toString())+"&schema=intent://"+getString(R.string.app_host_plus)+"/%23Intent;scheme="+getString(R.string.app_scheme_plus)+";package="+ getApplicationContext().getPackageName()+";end";
		AppLog.e("test", ssourl);
		Preferences.setValue(mContext, "STR_USERNAME", et_Username.getText().toString());
		openUrl(ssourl);
	}

	void openUrl(String url){
		// The flag is set before the tab opens, so it is already stored when the sign-in page
		// sends its answer back.
		Preferences.setValue(mContext, "SSO_PENDING", true); // the login page's answer is awaited
		CustomTabColorSchemeParams customTabColorSchemeParams = new CustomTabColorSchemeParams.Builder()
				.setToolbarColor(getColor(R.color.colorPrimary_plus))
				.build();
		CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
		builder.setDefaultColorSchemeParams(customTabColorSchemeParams);
		builder.setUrlBarHidingEnabled(true);
		builder.setStartAnimations(this, R.anim.slide_in_right, R.anim.slide_out_left);
		builder.setExitAnimations(this, R.anim.slide_in_left, R.anim.slide_out_right);
		CustomTabsIntent customTabsIntent = builder.build();
		// FLAG_ACTIVITY_NO_HISTORY removes the tab from the back stack once the user leaves it.
		customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		customTabsIntent.launchUrl(LoginActivity.this, Uri.parse(url));
	}
}
