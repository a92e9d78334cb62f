/*
 * Lets the user set a new password on a connected lock device, using a bound Bluetooth queue
 * service, broadcasts it handles, and two web requests. Once the service binds, the activity takes
 * the service's device list and the "Mac" extra, then wires the views. Pressing the button
 * validates both fields and, when an admin password is stored for this Mac, fetches the phone's
 * country code and IP, then queries the drive status with them. If the server allows unlocking,
 * the device is authenticated with the stored admin password. The broadcast receiver then sends
 * the new password and records it when the device reports success. Dialogs are driven from the
 * receiver and from a Handler keyed by three message codes.
 */
package com.renranor.datalock_plus;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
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
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renranor.datalock_resources.OnErrorListener;
import com.renranor.datalock_resources.OnSuccessListener;
import com.renranor.datalock_resources.R;
import com.renranor.datalock_resources.VolleyRequest;
import com.renranor.datalock_resources.models.DeviceData;
import com.renranor.datalock_resources.services.BluetoothScanQueueService;
import com.renranor.datalock_resources.utils.AppConstants;
import com.renranor.datalock_resources.utils.AppLog;
import com.renranor.datalock_resources.utils.Preferences;
import com.renranor.datalock_resources.utils.SettingsDataManager;
import com.renranor.datalock_resources.webservices.WebServices;
import com.renranor.datalock_resources.webservices.XMLParser;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.textfield.TextInputLayout;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class is used for setting new password
 */
public class CreatePasswordActivity extends AppCompatActivity {

    private static final String TAG = UnlockActivity.class.getName();

    /**
     * Single progress dialog shared by the receiver, the handler and the drive status error
     * listener. It is created in setComponents, so it only exists after the service has connected.
     */
    ProgressDialog progressDialog;
    /**
     * The activity itself, used by the inner classes for dialogs, alerts and preference access.
     */
    Context mContext = this;
    /**
     * Static reference set in onServiceConnected and cleared in onDestroy, so it is null before
     * binding completes and after the activity is destroyed. The receiver's unlock-screen branch
     * checks it before showing a dialog.
     */
    public static CreatePasswordActivity createPasswordActivity;
    public EditText et_confirmPassword;
    public EditText et_createPassword;
    private Toolbar toolbar;
    private TextView tv_title, tv_FirmwareVersion;
    /**
     * Device address taken from the launching intent's "Mac" extra. Every lookup into deviceList
     * goes through getGattObjectPosition with this value.
     */
    private String Mac;
    private Button btn_createPassword;
    private BluetoothScanQueueService mBluetoothLeService;
    private CopyOnWriteArrayList<DeviceData> deviceList;
    private boolean alert = false;
    private TextInputLayout textInputLayoutCreatePassword, textInputLayoutConfirmPassword;
    /**
     * Message codes for the handler: SHOW_ALERT shows the unauthorized-unlock alert, and the two
     * PD codes show or dismiss the loading dialog.
     */
    private static final int SHOW_ALERT = 1;
    private static final int PD_FOR_SERVER_ENABLE = 2;
    private static final int PD_FOR_SERVER_DISABLE = 3;

    /**
     * Method to get Instance
     *
     * @return createPasswordActivity object.
     */
    public static CreatePasswordActivity getInstance() {
        // Returns null until the service connection has set the instance, and again after
        // onDestroy.
        return createPasswordActivity;
    }

    /**
     * This broadcast is used to handle the view after password has been changed.
     */
    private final BroadcastReceiver mUIUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Dispatches on the action. Each device branch reads the deviceList entry for Mac and
            // compares the first two lock status bytes: the first against a command constant, the
            // second against a result value. mBluetoothLeService and deviceList must already be
            // set by onServiceConnected.
            final String action = intent.getAction();
            AppLog.e("Testing", "broadcast receiver action.........." + action);
            if ("com.renranor.datalock_bt.ACTION_UPDATE_UI_CREATE_PWD_SCREEN".equals(action)) {
                boolean showDialog = intent.getBooleanExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG", false);
                String message = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG_MESSAGE");

                // When the flag is false or absent (the extra defaults to false), the dialog is
                // dismissed. If the last command was set-password with result byte 0x02, the
                // change-password-failed alert is shown.
                if (showDialog) {
                    progressDialog.setMessage(message);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                } else {
                    // The position is looked up on every broadcast, and the dialog is dismissed
                    // before the status bytes are inspected.
                    final int position = mBluetoothLeService.getGattObjectPosition(Mac, null);
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (deviceList.get(position).getLockStatusBytes()[0] == BluetoothScanQueueService.CMD_SET_PASSWORD) {
                        if (deviceList.get(position).getLockStatusBytes()[1] == (byte) 0x02) {
                            AppConstants.ShowAlertWithOneButton(getString(R.string.Alert_title), getString(R.string.change_password_failed), getString(R.string.Alert_Ok), true, mContext);
                        }
                    }
                }
            } else if ("com.renranor.datalock_bt.ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN".equals(action)) {
                // Unlock-screen updates drive the second half of the flow. A completed
                // authentication, with command byte CMD_AUTHENTICATE and result 0x00, triggers
                // sending the new password to the device.
                boolean showDialog = intent.getBooleanExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG", false);
                String message = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG_MESSAGE");
                if (showDialog && createPasswordActivity != null) {
                    progressDialog.setMessage(message);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                } else {
                    final int position = mBluetoothLeService.getGattObjectPosition(Mac, null);
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (deviceList.get(position).getLockStatusBytes()[0] == BluetoothScanQueueService.CMD_AUTHENTICATE) {
                        if (deviceList.get(position).getLockStatusBytes()[1] == (byte) 0x00) {
                            // The entry's password is set to the new text before the encryption
                            // counter is bumped. The returned counter is passed as a decimal
                            // string, e.g. 12 becomes "12", together with the entry's session key.
                            deviceList.get(position).setPassword(et_createPassword.getText().toString().trim());
                            int indexCounter = deviceList.get(position).incrementEncryptionCounter(mContext, mContext.getResources().getString(R.string.app_name_bt));
                            mBluetoothLeService.secureCreatePassword(Mac, deviceList.get(position).getDeviceID(), et_createPassword.getText().toString().trim(), deviceList.get(position).getComputeSessionKeyC(), ""+indexCounter, false, false, false);
                        }
                    }
                }
            } else if ("com.renranor.datalock_bt.ACTION_STATUS_UPDATED".equals(action)) {
                try {
                    // A missing address extra makes equals throw a NullPointerException, which the
                    // catch below only logs.
                    String sMac = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS");
                    if (sMac.equals(Mac)) {
                        int position = mBluetoothLeService.getGattObjectPosition(Mac, null);
                        // A set-password result of 0x00 stores the confirm field's text as this
                        // device's password in SettingsDataManager; PWDValid has already required
                        // it to equal the create field after trimming. A result of 0x02 shows the
                        // failure alert instead.
                        if ((deviceList.get(position).getLockStatusBytes()[0] == BluetoothScanQueueService.CMD_SET_PASSWORD && deviceList.get(position).getLockStatusBytes()[1] == (byte) 0x00)) {
                            SettingsDataManager.getInstance(context, Mac).setDevicePassword(et_confirmPassword.getText().toString().trim());
                        } else if ((deviceList.get(position).getLockStatusBytes()[0] == BluetoothScanQueueService.CMD_SET_PASSWORD && deviceList.get(position).getLockStatusBytes()[1] == (byte) 0x02)) {
                            AppConstants.ShowAlertWithOneButton(getString(R.string.Alert_title), getString(R.string.change_password_failed), getString(R.string.Alert_Ok), true, mContext);
                        }
                    }
                } catch (Exception e) {
                    AppLog.e("Exception Raised", e.toString());
                    e.printStackTrace();
                }

            } else if ("com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED".equals(action)) {
                // On disconnect, the activity closes only when the device entry reports its
                // operation as completed. For a matching address it first asks the service to
                // reconnect; if the address extra is missing, the exception path still finishes.
                int position = mBluetoothLeService.getGattObjectPosition(Mac, null);
                if (deviceList.get(position).isOperationCompleted()) {
                    try {
                        if (intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS").equals(Mac)) {
                            mBluetoothLeService.connect(Mac);
                            finish();
                        }
                    } catch (Exception e) {
                        finish();
                    }
                }
            } else if ("com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS".equals(action) || "com.renranor.datalock_plus.ACTION_CLOSEOTHERAPPS".equals(action)) {
                finish();
            }
        }
    };

    /**
     * Handler used to display handle Alert and Progress Dialog.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Dialog changes go through this handler so they run on the looper of the thread that
            // created it, the activity's thread. The drive status request, by contrast, is started
            // from a worker thread.
            if (msg.what == SHOW_ALERT) {
                AppConstants.ShowAlertWithOneButton(getResources().getString(R.string.Alert_Sorry_Title), getResources().getString(R.string.Alert_Unauthorized_Unlock_Message), getResources().getString(R.string.Alert_Ok), false, mContext);
            } else if (msg.what == PD_FOR_SERVER_ENABLE) {
                progressDialog.setMessage(getResources().getString(R.string.Loading));
                progressDialog.setCancelable(false);
                progressDialog.show();
            } else if (msg.what == PD_FOR_SERVER_DISABLE) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * This method is used to communicate the ble service through connection.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            AppLog.i(TAG, "onServiceConnected: .......................");
            // The binder is cast to the service's local binder type, so the service must run in
            // this process.
            mBluetoothLeService = ((BluetoothScanQueueService.BluetoothQueueServiceLocalBinder) service).getService();
            deviceList = mBluetoothLeService.getDeviceList();
            // All setup that needs the service or the Mac runs only from here, because
            // setComponents and setControls index deviceList by the Mac's position. The views are
            // therefore wired after binding, not in onCreate.
            Mac = getIntent().getStringExtra("Mac");
            createPasswordActivity = CreatePasswordActivity.this;
            setComponents();
            setListeners();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            AppLog.i(TAG, "onServiceDisconnected: ");
        }
    };

    /***
     * Builds the IntentFilter for the actions handled by mUIUpdateReceiver.
     *
     * @return IntentFilter object.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        // Lists exactly the six actions that mUIUpdateReceiver tests. A new branch in onReceive
        // needs its action added here, or the receiver never sees it.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_UPDATE_UI_CREATE_PWD_SCREEN");
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_STATUS_UPDATED");
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN");
        intentFilter.addAction("com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS");
        intentFilter.addAction("com.renranor.datalock_plus.ACTION_CLOSEOTHERAPPS");
        return intentFilter;
    }

    /**
     * Callback for onCreate Lifecycle.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_password);
        // BIND_AUTO_CREATE creates the service if it is not running. The rest of the setup waits
        // for onServiceConnected.
        Intent gattServiceIntent = new Intent(this, BluetoothScanQueueService.class);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Method to initialize all the components.
     */
    private void setComponents() {
        toolbar = findViewById(R.id.toolbar);
        tv_title = toolbar.findViewById(R.id.tv_title);
        tv_FirmwareVersion = findViewById(R.id.tv_FirmwareVersion);
        et_createPassword = findViewById(R.id.et_createPassword);
        et_confirmPassword = findViewById(R.id.et_confirmPassword);
        textInputLayoutCreatePassword = findViewById(R.id.til_createPassword);
        textInputLayoutConfirmPassword = findViewById(R.id.til_confirmPassword);
        // Each watcher clears its layout's error once the user edits that field, so a message set
        // by PWDValid disappears on the next keystroke.
        et_createPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                textInputLayoutCreatePassword.setError(null);
            }
        });
        et_confirmPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                textInputLayoutConfirmPassword.setError(null);
            }
        });

        // Package descriptions "8" and "9" take a numeric password of up to 64 digits
        if (deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).getPackageDescription().equals("8") || deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).getPackageDescription().equals("9")) {
            et_createPassword.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            et_confirmPassword.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            // LengthFilter replaces any filters set in the layout, so these fields keep only the
            // 64-character limit.
            et_createPassword.setFilters(new InputFilter[]{new InputFilter.LengthFilter(64)});
            et_confirmPassword.setFilters(new InputFilter[]{new InputFilter.LengthFilter(64)});
        }
        btn_createPassword = findViewById(R.id.btn_createPassword);
        // Created here rather than in onCreate, so the receiver and handler depend on the service
        // having connected first.
        progressDialog = new ProgressDialog(mContext);
        setControls();
    }

    /**
     * Method to set the initial label, visibility etc. to the components.
     */
    private void setControls() {
        toolbar.inflateMenu(R.menu.menu);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        tv_title.setText(R.string.New_Password_User_Title);
        et_confirmPassword.setTypeface(Typeface.DEFAULT);
        et_confirmPassword.setTransformationMethod(new PasswordTransformationMethod());
        et_createPassword.setTypeface(Typeface.DEFAULT);
        et_createPassword.setTransformationMethod(new PasswordTransformationMethod());
        // The firmware version shown comes from the device entry for Mac in the service's list.
        tv_FirmwareVersion.setText(deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).getFirmwareVersion());
    }

    /**
     * Method to register the click call backs for the views.
     */
    private void setListeners() {
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Only the help item is handled; it opens HelpActivity with the same Mac extra.
                // Returning true marks every menu click as consumed.
                if (item.getItemId() == R.id.menu_help) {
                    Intent helpIntent = new Intent(mContext, HelpActivity.class);
                    helpIntent.putExtra("Mac", Mac);
                    startActivity(helpIntent);
                }
                return true;
            }
        });
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back arrow takes the same path as the system back button, which
                // onBackPressed simply passes to the superclass.
                onBackPressed();
            }
        });
        btn_createPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateAndProceed();
            }
        });
    }

    /**
     * Validates the entered passwords and, if an admin password is stored, requests the drive status from the server.
     */
    private void validateAndProceed() {
        // Nothing happens unless both fields validate. The server flow starts only when a
        // non-empty admin password is stored under "STR_DRIVE_ADMIN_PASSWORD_" followed by the
        // Mac; otherwise the click has no further effect.
        if (PWDValid()) {
            int position = mBluetoothLeService.getGattObjectPosition(Mac, null);
            String adminPassword = Preferences.getString(mContext, "STR_DRIVE_ADMIN_PASSWORD_" + Mac);
            if (adminPassword != null && !adminPassword.isEmpty()) {
                // The serial number passed here is checked again by length in callRequestIPAPI's
                // response handler.
                callRequestIPAPI(deviceList.get(position).getSerialNumber());
            }
        }
    }

    /**
     * Method to validate the password.
     *
     * @return true if validation passes or false if it fails.
     */
    private boolean PWDValid() {
        boolean flag = true;
        // Checks run in order and stop at the first failure: fewer than 7 trimmed characters, then
        // the pattern check in AppConstants.isPasswordValid, then equality with the confirm field.
        // For example, "abc12" fails on length. A 7+ character password that passes the pattern
        // but differs from the confirm field puts the mismatch error on the confirm layout and
        // focuses it.
        if (et_createPassword.getText().toString().trim().length() < 7) {
            textInputLayoutCreatePassword.setError(getString(R.string.Alert_Password_Pattern_Message));
            et_createPassword.requestFocus();
            flag = false;
        } else {
            if (AppConstants.isPasswordValid(et_createPassword.getText().toString().trim())) {
                textInputLayoutCreatePassword.setError(null);
                // Both sides are trimmed, so " Abcd123" and "Abcd123 " count as matching.
                if (!et_createPassword.getText().toString().trim().equals(et_confirmPassword.getText().toString().trim())) {
                    textInputLayoutConfirmPassword.setError(getString(R.string.Alert_Password_DidNot_Match_Message));
                    et_confirmPassword.requestFocus();
                    flag = false;
                }
            } else {
                textInputLayoutCreatePassword.setError(getString(R.string.Alert_Password_Pattern_Message));
                et_createPassword.requestFocus();
                flag = false;
            }
        }
        return flag;
    }

    /**
     * Callback for onResume Lifecycle.
     */
    @Override
    protected void onResume() {
        super.onResume();
        alert = false;
    }

    /**
     * Callback for onStart Lifecycle.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Registered on start so the receiver is active whenever the activity is visible; it is
        // only unregistered in onDestroy.
        AppConstants.registerAppBroadcast(this, mUIUpdateReceiver, makeGattUpdateIntentFilter());
    }

    /**
     * Callback for onDestroy Lifecycle.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The static instance is cleared first. Any exception from unregistering or unbinding is
        // printed, and an exception in unregisterReceiver skips the unbindService call after it.
        try {
            createPasswordActivity = null;
            unregisterReceiver(mUIUpdateReceiver);
            unbindService(mServiceConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Api call to get the IP address.
     *
     * @param driveSerialNo serial number of the drive whose status is checked afterwards
     */
    private void callRequestIPAPI(String driveSerialNo) {
        // Sends a plain GET to REQUEST_IP_URL. Its body is expected to have at least two lines:
        // the first is saved as the country code and the second as the static IP.
        String tag_string_req = WebServices.login_tag_req;
        String strUrl = WebServices.REQUEST_IP_URL;
        AppLog.d("RELATED TO API", strUrl);

        StringRequest strReq = new StringRequest(Request.Method.GET, strUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // For example, a body of "CC\nIP" splits into ["CC", "IP"]. Each part is
                        // trimmed before saving.
                        String[] aResponse = response.split("\n");
                        // The keys STR_COUNTRYCOCDE and STR_STATIC_IP are read back just below
                        // when building the status query.
                        Preferences.setValue(mContext, "STR_COUNTRYCOCDE", aResponse[0].trim());
                        Preferences.setValue(mContext, "STR_STATIC_IP", aResponse[1].trim());
                        AppLog.e("STATIC_IP:COUNTRY_CODE", "STATIC_IP:COUNTRY_CODE " + Preferences.getString(mContext, "STR_STATIC_IP") + " $$ " + Preferences.getString(mContext, "STR_COUNTRYCOCDE"));

                        // The stored phone location supplies the latitude and longitude, which are
                        // turned into plain decimal strings.
                        LatLng latLng = Preferences.getPhoneLocation(mContext);
                        // A trimmed serial longer than four characters, e.g. five, is reread from
                        // the device list entry for Mac. A serial of four or fewer characters,
                        // including empty, is passed on as given. Both branches then run init on a
                        // new thread.
                        if (driveSerialNo.trim().length() > 4) {
                            callDriveStatusAPI callDriveStatusAPI =
                                    new callDriveStatusAPI(Preferences.getString(mContext, "STR_USERNAME"),
                                            Preferences.getString(mContext, "STR_PASSWORD"), deviceList
                                            .get(mBluetoothLeService.getGattObjectPosition(Mac, null)).getSerialNumber(),
                                            Mac, "" + latLng.latitude, "" + latLng.longitude,
                                            Preferences.getString(mContext, "STR_COUNTRYCOCDE"),
                                            Preferences.getString(mContext, "STR_STATIC_IP"));

                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // init only builds the URL and queues a Volley request; the
                                    // network exchange and callbacks are handled by the request
                                    // queue.
                                    callDriveStatusAPI.init();
                                }
                            });
                            thread.start();
                        } else {
                            callDriveStatusAPI callDriveStatusAPI =
                                    new callDriveStatusAPI(Preferences.getString(mContext, "STR_USERNAME"),
                                            Preferences.getString(mContext, "STR_PASSWORD"),
                                            driveSerialNo, Mac, "" + latLng.latitude, "" + latLng.longitude,
                                            Preferences.getString(mContext, "STR_COUNTRYCOCDE"),
                                            Preferences.getString(mContext, "STR_STATIC_IP"));

                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    callDriveStatusAPI.init();
                                }
                            });
                            thread.start();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                AppLog.d("RELATED TO API", "Error: " + error.getMessage());
                // Concatenating with "" turns a null message into the text "null". This branch
                // therefore handles errors without a message, passing them to
                // AppConstants.handleError with a callback that repeats this whole request.
                if (("" + error.getMessage()).equals("null")) {
                    AppConstants.handleError(mContext, error, new OnErrorListener() {
                        @Override
                        public void onError() {
                            callRequestIPAPI(driveSerialNo);
                        }
                    });
                } else if (error instanceof TimeoutError) {
                } else if (error instanceof NoConnectionError) {
                    // With no connection, the loading dialog is dismissed through the handler and
                    // a check-internet toast is shown.
                    Message msg = handler.obtainMessage();
                    msg.what = PD_FOR_SERVER_DISABLE;
                    handler.sendMessage(msg);
                    Toast.makeText(mContext, getResources().getString(R.string.check_internet), Toast.LENGTH_LONG).show();
                } else if (error instanceof AuthFailureError) {
                } else if (error instanceof ServerError) {
                } else if (error instanceof NetworkError) {
                } else if (error instanceof ParseError) {
                } else if (error instanceof VolleyError) {
                }
            }
        });
        // Queued in AppController's shared request queue under the login tag.
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * Holds a snapshot of the values for the drive status query, taken when the IP response
     * arrives. Its Mac field shadows the activity's Mac.
     */
    private class callDriveStatusAPI {
        String username;
        String password;
        String driveSerialNo;
        String Mac;
        String lat;
        String lng;
        String countryCode;
        String ipAddress;

        public callDriveStatusAPI(String username, String password, String driveSerialNo, String mac, String lat, String lng, String countryCode, String ipAddress) {
            this.username = username;
            this.password = password;
            this.driveSerialNo = driveSerialNo;
            Mac = mac;
            this.lat = lat;
            this.lng = lng;
            this.countryCode = countryCode;
            this.ipAddress = ipAddress;
        }

        public void init() {
            // Builds the status URL. The stored username and password are URI-encoded, and the
            // drive hash is the SHA-1 of a fixed prefix joined to the serial with "|". Location,
            // country code and IP are appended as they are, followed by the client code and
            // security version.
            String tag_string_req = WebServices.check_drive_status_tag_req;
            String strUrl = null;
	    try {
            	strUrl = WebServices.CHECK_DRIVE_STATUS_URL + "login=" + Uri.encode(this.username) + "&passwordHash=" + Uri.encode(this.password)
                	+ "&driveHash=" + AppConstants.SHA1("UAC_DI_1_0|" + this.driveSerialNo) + "&lat=" + this.lat + "&long=" + this.lng
                	+ "&countryCode=" + this.countryCode + "&ipaddress=" + this.ipAddress + "&clientAppCode=" + WebServices.CLIENTCODE_MANAGED
                	+ "&security=" + WebServices.SECURITY_VERSION;

                VolleyRequest strReq = new VolleyRequest(Request.Method.GET, strUrl, new OnSuccessListener() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // On success, the shared error counter is reset to zero before the XML
                            // is processed. Any exception from processing is only printed.
                            AppConstants.errorCounter = 0;
                            processResponse(response, Mac);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                        new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Any failure dismisses the dialog directly and lets
                                // AppConstants.handleError decide what to do. Its retry callback
                                // calls init again with the same snapshot.
                                progressDialog.dismiss();
                                AppConstants.handleError(CreatePasswordActivity.this, error, new OnErrorListener() {
                                    @Override
                                    public void onError() {
                                        callDriveStatusAPI.this.init();
                                    }
                                });
                            }
                        }) {

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> headers = new HashMap<String, String>();
                        // The bearer token is read from LoginActivity.token when Volley asks for
                        // headers, not when the request object is built.
                        headers.put("Authorization", "Bearer " + LoginActivity.token);
                        return headers;
                    }
                };
                AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
            } catch (NoSuchAlgorithmException e)
		{
			// Reaching either catch means the URL was not built, so no request is queued and the
			// user sees no message.
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
		}
        }

        private void processResponse(String aResponse, String MAC) {
            AppLog.d("RELATED TO API", "Drive status response received");
            // Marks that the server was consulted for this address before parsing, so the flag is
            // set even if parsing later throws.
            Preferences.setValue(mContext, "BOOL_IS_SERVER_CALLED_ON_DISCOVERED_" + MAC, true);
            // The defaults are false flags and empty passwords; these are what get stored if the
            // response root has no child nodes.
            boolean adminUnlockRequired = false;
            boolean allowUnlock = false;
            String DriveAdminPassword = "";
            String DriveUserPassword = "";
            boolean RegenerateDriveRecoveryPIN = false;
            boolean RegenerateDriveSelfDestructPIN = false;
            boolean DriveResetRequired = false;
            boolean IsDeleteUserData = false;
            boolean OfflineMode = false;


            XMLParser xmlParser = new XMLParser();
            // The response is parsed into a DOM document, and only the root's direct children are
            // visited.
            NodeList nodeList = xmlParser.getDomElement(aResponse).getChildNodes();
            // Each child node overwrites all nine values, so with several children only the last
            // one's values survive. Flag texts are compared case-insensitively against "true".
            for (int i = 0; i < nodeList.getLength(); i++) {
                adminUnlockRequired = xmlParser.getValue((Element) nodeList.item(i), "AdminUnlockRequired").equalsIgnoreCase("true");
                allowUnlock = xmlParser.getValue((Element) nodeList.item(i), "AllowUnlock").equalsIgnoreCase("true");
                DriveResetRequired = xmlParser.getValue((Element) nodeList.item(i), "DriveResetRequired").equalsIgnoreCase("true");
                IsDeleteUserData = xmlParser.getValue((Element) nodeList.item(i), "IsDeleteUserData").equalsIgnoreCase("true");
                OfflineMode = xmlParser.getValue((Element) nodeList.item(i), "OfflineMode").equalsIgnoreCase("true");
                DriveAdminPassword = xmlParser.getValue((Element) nodeList.item(i), "DriveAdminPassword");
                DriveUserPassword = xmlParser.getValue((Element) nodeList.item(i), "DriveUserPassword");
                RegenerateDriveRecoveryPIN = xmlParser.getValue((Element) nodeList.item(i), "RegenerateDriveRecoveryPIN").equalsIgnoreCase("true");
                RegenerateDriveSelfDestructPIN = xmlParser.getValue((Element) nodeList.item(i), "RegenerateDriveSelfDestructPIN").equalsIgnoreCase("true");
            }
            AppLog.e("RELATED TO API", "AdminUnlockRequired: " + adminUnlockRequired);
            AppLog.e("RELATED TO API", "AllowUnlock: " + allowUnlock);
            AppLog.e("RELATED TO API", "DriveResetRequired: " + DriveResetRequired);
            AppLog.e("RELATED TO API", "OfflineMode: " + OfflineMode);
            // Only whether each password is present is logged, not its value.
            AppLog.e("RELATED TO API", "DriveAdminPassword present: " + !DriveAdminPassword.isEmpty());
            AppLog.e("RELATED TO API", "DriveUserPassword present: " + !DriveUserPassword.isEmpty());
            // All nine parsed values are persisted per address through Preferences.setServerValues
            // before any device command is sent.
            Preferences.setServerValues(mContext, MAC, adminUnlockRequired, RegenerateDriveRecoveryPIN, RegenerateDriveSelfDestructPIN, allowUnlock, DriveResetRequired, IsDeleteUserData, OfflineMode, DriveAdminPassword, DriveUserPassword);

            final int position = mBluetoothLeService.getGattObjectPosition(MAC, null);
            // The loading dialog is dismissed through the handler whatever the outcome below.
            Message msg = handler.obtainMessage();
            msg.what = PD_FOR_SERVER_DISABLE;
            handler.sendMessage(msg);

            // When a reset is required and the server sent an admin password, nothing more happens
            // here. Otherwise allowUnlock decides; for example, DriveResetRequired true with an
            // empty admin password still reaches the allowUnlock check.
            if (DriveResetRequired && !DriveAdminPassword.isEmpty()) {
            } else {
                if (allowUnlock) {
                    // Unlock device
                    String adminPassword = Preferences.getString(mContext, "STR_DRIVE_ADMIN_PASSWORD_" + MAC);
                    // The new password is stored on the device entry and the encryption counter
                    // bumped before authenticating with the stored admin password. The receiver's
                    // unlock-screen branch then sends the new password once authentication reports
                    // result 0x00.
                    deviceList.get(position).setPassword(et_createPassword.getText().toString().trim());
                    int indexCounter = deviceList.get(position).incrementEncryptionCounter(mContext, mContext.getResources().getString(R.string.app_name_bt));
                    mBluetoothLeService.secureAuthenticate(MAC, deviceList.get(position).getComputeSessionKeyC(), "" + indexCounter, adminPassword, true, false);
                } else {
                    // When unlocking is not allowed, the handler shows the unauthorized-unlock
                    // alert.
                    Message msgNotAllowedToUnlock = handler.obtainMessage();
                    msgNotAllowedToUnlock.what = SHOW_ALERT;
                    handler.sendMessage(msgNotAllowedToUnlock);
                }
            }
        }
    }

    /**
     * Callback for onBackPressed Lifecycle.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
