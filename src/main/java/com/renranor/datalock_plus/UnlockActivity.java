/*
 * Runs the screen that unlocks or re-authenticates one Bluetooth drive, whose address arrives as
 * the "Mac" intent extra. onCreate binds BluetoothScanQueueService. Views, listeners, the
 * remembered password and the biometric prompt are set up only once the service connects, because
 * they read its shared device list at getGattObjectPosition(Mac, null). A submitted password goes
 * through validateAndProceed, an IP lookup, then a drive-status call whose XML reply decides
 * whether secureUnlock is sent. The drive answers through broadcasts that close the screen, count
 * wrong attempts or report them to an admin endpoint, while handler moves dialog and alert work to
 * the main thread.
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
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.biometric.BiometricPrompt;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renranor.datalock_plus.utils.NetworkUtil;
import com.renranor.datalock_resources.OnErrorListener;
import com.renranor.datalock_resources.OnSuccessListener;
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

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class UnlockActivity extends AppCompatActivity {
    private final static String TAG = UnlockActivity.class.getName();
    /**
     * Holds the most recently created instance. getInstance returns it, and it is the Context for
     * dialogs, preferences and toasts, including from worker threads and nested classes.
     */
    private static UnlockActivity mContext;
    SettingsDataManager settingsDataManager;
    /**
     * Bluetooth address of the drive, read from the "Mac" extra. Every device-list lookup and
     * every address check on broadcasts keys off it.
     */
    private String Mac;
    ProgressDialog progressDialog;
    private EditText et_Password;
    private TextView tv_title, tv_resetDevice, tv_DeviceName, tv_FirmwareVersion, forgotPasswordTextView;
    private Button btn_reconnect;
    private ImageButton ib_Unlock;
    private Toolbar toolbar;
    private BluetoothScanQueueService mBluetoothLeService;
    /**
     * True when opened to unlock and false when opened to re-authenticate. It picks the title and
     * button in setControls and is passed inverted as the last argument of secureUnlock.
     * Broadcasts in mUIUpdateReceiver can flip it either way.
     */
    public boolean isUnlock;
    /**
     * Set by a UI-update broadcast that hides the dialog for a non-blank drive. A later status
     * broadcast with a zero wrong-password counter then shows the drive-not-installed alert once
     * and clears it.
     */
    public boolean driveReset;
    /**
     * The service's own list, obtained in onServiceConnected. It stays null until then, so every
     * method that indexes it must run after binding.
     */
    private CopyOnWriteArrayList<DeviceData> deviceList;
    /**
     * Message codes for handler: an unauthorized-unlock alert, showing the loading dialog, and
     * hiding it.
     */
    private static final int SHOW_ALERT = 1;
    private static final int PD_FOR_SERVER_ENABLE = 2;
    private static final int PD_FOR_SERVER_DISABLE = 3;

    BiometricPrompt biometricPrompt;
    BiometricPrompt.PromptInfo promptInfo;
    /**
     * Runs each biometric callback's runnable on the UI thread, since the success runnable touches
     * views.
     */
    final Executor executor = new Executor() {
        @Override
        public void execute(Runnable runnable) {
            runOnUiThread(runnable);
        }
    };
    /**
     * After a biometric match, fills the field with the password stored in settingsDataManager and
     * moves the cursor to its end. It then submits through validateAndProceed if the device entry
     * is valid.
     */
    final Runnable success = new Runnable() {
        public void run() {
            et_Password.setText(settingsDataManager.getDevicePassword());
            et_Password.setSelection(settingsDataManager.getDevicePassword()
                    .length());
            if (deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).isValid()) {
                validateAndProceed();
            }
        }
    };
    final Runnable error = new Runnable() {
        public void run() {
        }
    };
    final Runnable wrong = new Runnable() {
        public void run() {
        }
    };
    /**
     * Created on the activity's main thread, so every message is handled there. Worker threads and
     * network callbacks post here instead of touching the dialog directly.
     */
    final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == SHOW_ALERT) {
                AppConstants.ShowAlertWithOneButton
                        (
                                getResources().getString(R.string.Alert_Sorry_Title),
                                getResources().getString(R.string.Alert_Unauthorized_Unlock_Message),
                                getResources().getString(R.string.Alert_Ok),
                                false,
                                mContext
                        );
            } else if (msg.what == PD_FOR_SERVER_ENABLE) {
                // Non-cancelable so the user cannot dismiss it while a server round trip is
                // pending. It stays up until a PD_FOR_SERVER_DISABLE message or a status broadcast
                // closes it.
                progressDialog.setMessage(getResources().getString(R.string.Loading));
                progressDialog.setCancelable(false);
                progressDialog.show();
            } else if (msg.what == PD_FOR_SERVER_DISABLE) {
                // Guarded because several paths may ask to hide the dialog for a single request.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Lets the wrong-password alert show once per attempt. The status receiver clears it after
     * alerting, and the unlock and reconnect buttons set it again.
     */
    boolean showPopUp = true;
    private boolean isCommandAlreadyFired = false;
    private boolean isOfflineModeAllowed = true;


    /**
     * Lists the five actions mUIUpdateReceiver handles; an action left out here never reaches it.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN");
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_STATUS_UPDATED");
        intentFilter.addAction("com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS");
        intentFilter.addAction("com.renranor.datalock_plus.ACTION_CLOSEOTHERAPPS");
        return intentFilter;
    }

    /**
     * Returns null before any instance has run onCreate.
     */
    public static UnlockActivity getInstance() {
        return mContext;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unlock);
        mContext = this;
        Intent intent = getIntent();
        Mac = intent.getStringExtra("Mac");
        isUnlock = intent.getBooleanExtra("isUnlock", false);
        // Created here as well as in setComponents, so onDestroy can test it even if the service
        // never connected.
        progressDialog = new ProgressDialog(mContext);
        settingsDataManager = SettingsDataManager.getInstance(this, Mac);
        Intent gattServiceIntent = new Intent(this, BluetoothScanQueueService.class);
        // Views are not wired here. Setup waits for onServiceConnected because it needs the
        // service's device list.
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration happens on every onStart and is undone only in onDestroy.
        AppConstants.registerAppBroadcast(this, mUIUpdateReceiver, makeGattUpdateIntentFilter());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progressDialog.isShowing())
            progressDialog.dismiss();
        // Exceptions from unregistering or unbinding are printed and not rethrown.
        try {
            unregisterReceiver(mUIUpdateReceiver);
            unbindService(mServiceConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from onServiceConnected, because the device-list lookups below need the bound
     * service.
     */
    private void setComponents() {
        toolbar = findViewById(R.id.toolbar);
        tv_title = toolbar.findViewById(R.id.tv_title);
        tv_DeviceName = findViewById(R.id.tv_DeviceName);
        tv_FirmwareVersion = findViewById(R.id.tv_FirmwareVersion);
        tv_resetDevice = findViewById(R.id.tv_reset_device);
        et_Password = findViewById(R.id.et_Password);
        // Package descriptions "8" and "9" switch the field to a masked numeric keypad capped at
        // 64 characters. Any other value keeps the layout's input type.
        if (deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).getPackageDescription().equals("8") || deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).getPackageDescription().equals("9")) {
            et_Password.setInputType((InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD));
            InputFilter[] FilterArray = new InputFilter[1];
            FilterArray[0] = new InputFilter.LengthFilter(64);
            et_Password.setFilters(FilterArray);
        }
        btn_reconnect = findViewById(R.id.btn_reconnect);
        ib_Unlock = findViewById(R.id.ib_Unlock);
        forgotPasswordTextView = findViewById(R.id.tv_forgot_password);
        // The reset link starts hidden, so its listener only acts once the view is made visible.
        tv_resetDevice.setVisibility(View.GONE);
        // Replaces the dialog made in onCreate; later shows and dismissals use this one.
        progressDialog = new ProgressDialog(mContext);

        // The negative button carries the password label, so leaving the prompt returns the user
        // to the password field.
        promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setDescription(getString(R.string.Alert_Biometric_Device_Owner))
                .setNegativeButtonText(getString(R.string.Label_Password))
                .setTitle(getString(R.string.TouchId_Title))
                .setSubtitle(getString(R.string.Alert_Biomatric_Desc)).build();


        // Every callback hands its runnable to executor, which posts it to the UI thread.
        biometricPrompt = new BiometricPrompt(this, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                biometricPrompt.cancelAuthentication();
                executor.execute(error);
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                // Marks this attempt as biometric and not remembered-password before the success
                // runnable submits the stored password.
                deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).setUnlockUsingBiometric(true);
                deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).setUnlockUsingRememberPassword(false);
                executor.execute(success);

            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                executor.execute(wrong);
            }
        });
        // setControls reads the views found above and the device list, so it must come after these
        // lookups.
        setControls();
    }

    private void setControls() {
        et_Password.setTypeface(Typeface.DEFAULT);
        PasswordTransformationMethod passwordTransformationMethod = new PasswordTransformationMethod();
        et_Password.setTransformationMethod(passwordTransformationMethod);
        // Unlock mode shows the unlock image button and hides reconnect. Re-authentication does
        // the reverse and uses a different title.
        if (isUnlock) {
            tv_title.setText(R.string.Title_Unlock);
            btn_reconnect.setVisibility(View.GONE);
        } else {
            tv_title.setText(R.string.title_Re_Authenticate);
            ib_Unlock.setVisibility(View.GONE);
        }
        toolbar.inflateMenu(R.menu.menu);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        // Name and firmware come from the device entry for Mac. The name passes through
        // AppConstants.getDisplayableName and is trimmed.
        tv_DeviceName.setText(AppConstants.getDisplayableName(deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).getDeviceName()).trim());
        tv_FirmwareVersion.setText(deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).getFirmwareVersion());
        forgotPasswordTextView.setVisibility(View.GONE);
    }

    private void setListeners() {

        // Only the help item does anything, but every item click still reports as handled by
        // returning true.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_help:
                        Intent helpIntent = new Intent(mContext, HelpActivity.class);
                        helpIntent.putExtra("Mac", Mac);
                        startActivity(helpIntent);
                        break;
                }
                return true;
            }
        });
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ib_Unlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Manual entry re-arms the wrong-password alert. It also clears both the biometric
                // and remembered-password flags, so the device entry records how this attempt was
                // made.
                showPopUp = true;
                deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).setUnlockUsingBiometric(false);
                deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).setUnlockUsingRememberPassword(false);
                if (deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).isValid()) {
                    validateAndProceed();
                }
            }
        });

        // Same steps as the unlock button; only one of the two is visible, depending on isUnlock.
        btn_reconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopUp = true;
                deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).setUnlockUsingBiometric(false);
                deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).setUnlockUsingRememberPassword(false);
                if (deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).isValid()) {

                    validateAndProceed();
                }
            }
        });

        tv_resetDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Bumps the device's encryption counter, stores the new value, then sends a secure
                // reset. The reset carries the device ID, the session key and the stored counter
                // as a string.
                int index = mBluetoothLeService.getGattObjectPosition(Mac, null);
                int Counter = deviceList.get(index).incrementEncryptionCounter(mContext, mContext.getResources().getString(R.string.app_name_plus));
                deviceList.get(index).setEncryptionCounter(Counter, mContext, mContext.getResources().getString(R.string.app_name_plus));
                // reset the drive
                mBluetoothLeService.secureResetDevPlus(Mac, deviceList.get(index).getDeviceID(), mContext, deviceList.get(index).getComputeSessionKeyC(), deviceList.get(index).getEncryptionCounter(mContext, mContext.getResources().getString(R.string.app_name_plus)) + "", true, false);

            }
        });
    }

    private void validateAndProceed() {
        // Both checks must pass before any network call: a non-blank password and isUnlockValid on
        // the device entry. Otherwise the field error or the provisioning alert is shown and
        // nothing is sent.
        int gattObjectPosition = mBluetoothLeService.getGattObjectPosition(Mac, null);
        AppLog.e(TAG, "validateAndProceed: " + deviceList.get(gattObjectPosition).getWrongPasswordCounter());
        if (PWDValid()) {
            if (deviceList.get(gattObjectPosition).isUnlockValid()) {
                // Shows the loading dialog through handler. It stays up until the status reply, an
                // error or a broadcast hides it.
                Message msg1 = handler.obtainMessage();
                msg1.what = PD_FOR_SERVER_ENABLE;
                handler.sendMessage(msg1);
                // The device ID is passed as the serial-number argument.
                callRequestIPAPI(deviceList.get(gattObjectPosition).getDeviceID());
            } else {
                AppConstants.ShowAlertWithOneButton
                        (
                                getString(R.string.incorrect_password_title),
                                getString(R.string.Drive_Need_Provision),
                                null,
                                false,
                                mContext
                        );

            }
        }
    }

    /**
     * Text that is blank after trimming, such as "   ", counts as empty. The field then shows the
     * password label as its error and false is returned; any other text clears the error.
     */
    private boolean PWDValid() {
        if (et_Password.getText()
                .toString()
                .trim()
                .length() == 0) {
            et_Password.setError(getString(R.string.Label_Password));
            return false;
        } else {
            et_Password.setError(null);
            return true;
        }
    }

    /**
     * Fetches the country code and IP that REQUEST_IP_URL returns and stores them in Preferences.
     * It then starts the drive-status check with those values.
     */
    private void callRequestIPAPI(final String serialNumber) {
        String tag_string_req = WebServices.login_tag_req;
        String url = WebServices.REQUEST_IP_URL;
        AppLog.d("RELATED TO API", url);
        StringRequest strReq = new StringRequest(Request.Method.GET,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // Expects at least two lines: the first trimmed line is stored as the country
                // code, the second as the static IP. For a reply "AA\nBB" the preferences get "AA"
                // and "BB".
                String requestIpResponse[] = response.split("\n");
                String countryCode = requestIpResponse[0].trim(), staticIP = requestIpResponse[1].trim();
                Preferences.setValue(mContext, "STR_COUNTRYCOCDE", countryCode);
                Preferences.setValue(mContext, "STR_STATIC_IP", staticIP);
                AppLog.e("STATIC_IP:COUNTRY_CODE", "STATIC_IP:COUNTRY_CODE " + Preferences.getString(mContext, "STR_STATIC_IP") + " $$ " + Preferences.getString(mContext, "STR_COUNTRYCOCDE"));
                // The drive-status call also takes the phone location stored in Preferences at
                // this moment.
                final LatLng phoneLocation = Preferences.getPhoneLocation(mContext);
                int gattObjectPosition = mBluetoothLeService.getGattObjectPosition(Mac, null);
                // When the passed ID is longer than four characters after trimming, the device
                // entry's own serial number is sent. Otherwise the passed value itself is used, so
                // an ID of "1234" is sent as is.
                if (serialNumber.trim().length() > 4) {
                    final callDriveStatusAPI callDriveAPI = new callDriveStatusAPI(
                            Preferences.getString(mContext, "STR_USERNAME"), Preferences.getString(mContext, "STR_PASSWORD"),
                            deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).getSerialNumber(),
                            Mac,
                            phoneLocation.latitude + "",
                            phoneLocation.longitude + "",
                            Preferences.getString(mContext, "STR_COUNTRYCOCDE"), Preferences.getString(mContext, "STR_STATIC_IP")
                    );
                    // init only builds and queues a Volley request, so the thread ends quickly;
                    // the reply arrives through the listeners.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            callDriveAPI.init();
                        }
                    }).start();
                } else {
                    final callDriveStatusAPI callDriveAPI = new callDriveStatusAPI(
                            Preferences.getString(mContext, "STR_USERNAME"), Preferences.getString(mContext, "STR_PASSWORD"),
                            serialNumber,
                            Mac,
                            phoneLocation.latitude + "",
                            phoneLocation.longitude + "",
                            Preferences.getString(mContext, "STR_COUNTRYCOCDE"), Preferences.getString(mContext, "STR_STATIC_IP")
                    );
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            callDriveAPI.init();
                        }
                    }).start();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                AppLog.d("RELATED TO API", "Error: " + error.getMessage());
                // The dialog is hidden first; the retry path shows it again before re-sending.
                handler.sendEmptyMessage(PD_FOR_SERVER_DISABLE);
                // Concatenation turns a null message into "null", so this branch takes errors
                // without a message and passes them to AppConstants.handleError. Its onError
                // callback repeats the whole request. A NoConnectionError that has a message gets
                // a toast instead.
                if (("" + error.getMessage()).equals("null")) {
                    AppConstants.handleError(mContext, error, new OnErrorListener() {
                        @Override
                        public void onError() {
                            handler.sendEmptyMessage(PD_FOR_SERVER_ENABLE);
                            callRequestIPAPI(serialNumber);
                        }
                    });
                } else if (error instanceof NoConnectionError) {
                    Toast.makeText(mContext, getResources().getString(R.string.check_internet), Toast.LENGTH_LONG).show();
                }

            }
        });

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    private void ClearPrefsIfNecessary() {
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName,
                                       IBinder service) {
            // The binder is cast to the service's local binder type to reach the service instance
            // directly.
            BluetoothScanQueueService.BluetoothQueueServiceLocalBinder binder = (BluetoothScanQueueService.BluetoothQueueServiceLocalBinder) service;
            mBluetoothLeService = binder.getService();
            // From here on deviceList is set, and every later method depends on it.
            deviceList = mBluetoothLeService.getDeviceList();
            // setComponents must run before setListeners, which attaches handlers to the views it
            // finds.
            setComponents();
            setListeners();
            ClearPrefsIfNecessary();
            // A remembered password is stored per drive under a key built from Mac with
            // AppConstants.removeCollons. If present, it is filled in and, for a valid device
            // entry, submitted at once as a remembered-password attempt.
            String rememberPassword = Preferences.getString(mContext, "STR_REMEMBER_" + AppConstants.removeCollons(Mac));
            if (rememberPassword.length() > 0) {
                et_Password.setText(rememberPassword);
                et_Password.setSelection(rememberPassword
                        .length());
                if (deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).isValid()) {
                    deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).setUnlockUsingRememberPassword(true);
                    deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).setUnlockUsingBiometric(false);
                    validateAndProceed();

                }
            }
            // Independently of the remembered password, the biometric prompt opens when the
            // per-drive touch-ID preference is set and the device supports biometrics.
            if (Preferences.getBoolean(mContext, "STR_TOUCH_ID_" + AppConstants.removeCollons(Mac)) && AppConstants.isBiometricSupported(UnlockActivity.this)) {
                biometricPrompt.authenticate(promptInfo);
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }

    };
    private final BroadcastReceiver mUIUpdateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();
            // A progress update from the Bluetooth side. With the dialog flag set, it shows the
            // given message. Without it, it hides the dialog and either disconnects a blank drive
            // or marks the screen as unlocking with a possible reset.
            if ("com.renranor.datalock_bt.ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN".equals(action)) {
                try {
                    boolean showDialog = intent.getBooleanExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG", false);
                    String message = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG_MESSAGE");
                    if (showDialog) {
                        // In re-authenticate mode, the unlocking message is shown as
                        // authenticating and isUnlock switches to true. That switch also lets the
                        // wrong-password alert fire later.
                        if (message.equals(getString(R.string.unlocking_device))) {
                            if (isUnlock) {
                                progressDialog.setMessage(getString(R.string.unlocking_device));
                            } else {
                                isUnlock = true;
                                progressDialog.setMessage(getString(R.string.authenticating_device));
                            }
                        } else {
                            progressDialog.setMessage(message);
                        }
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    } else {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        // A blank drive is disconnected. Any other drive sets isUnlock and
                        // driveReset; the zero-counter status branch reads driveReset.
                        int gattObjectPosition = mBluetoothLeService.getGattObjectPosition(Mac, null);
                        if (deviceList.get(gattObjectPosition).isBlank()) {
                            mBluetoothLeService.disconnect(Mac);
                        } else {
                            isUnlock = true;
                            driveReset = true;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("com.renranor.datalock_bt.ACTION_STATUS_UPDATED".equals(action)) {
                try {
                    int gattObjectPosition = mBluetoothLeService.getGattObjectPosition(Mac, null);
                    AppLog.e("TAG", "onReceive: .." + deviceList.get(gattObjectPosition).getLockStatusBytes()[0] + "...." + deviceList.get(gattObjectPosition).getLockStatusBytes()[1]);
                    String address = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS");
                    if (address.equals(Mac)) {
                        // Result 0 with the drive reported unlocked means success. The trimmed
                        // password is saved to the device entry and to settingsDataManager, and
                        // the screen closes.
                        if ((deviceList.get(gattObjectPosition).getLockStatusBytes()[1] == 0x00) && (deviceList.get(gattObjectPosition).isDeviceUnLocked())) {
                            if (progressDialog.isShowing())
                                progressDialog.dismiss();
                            deviceList.get(gattObjectPosition).setPassword(et_Password.getText().toString().trim());
                            settingsDataManager.setDevicePassword(et_Password.getText().toString().trim());
                            finish();
                        } else if ((deviceList.get(gattObjectPosition).getLockStatusBytes()[0] == BluetoothScanQueueService.CMD_UNLOCK) && (deviceList.get(gattObjectPosition).getLockStatusBytes()[1] == 0x04) &&
                                (deviceList.get(gattObjectPosition).getWrongPasswordCounter() > 0) && (isUnlock) && (showPopUp)) {
                            // Clearing both flags stops repeated status broadcasts from showing
                            // the alert again until the user retries.
                            isUnlock = false;
                            showPopUp = false;
                            if (progressDialog.isShowing())
                                progressDialog.dismiss();
                            // A counter of exactly 10 is treated as the drive needing
                            // provisioning. Any other positive count fills the Remaining_Attempts
                            // format, so a count of 3 is shown and reported as that string with 3.
                            // Both paths report to the admin endpoint on a worker thread.
                            if (deviceList.get(gattObjectPosition).getWrongPasswordCounter() == 10) {
                                // The serial number is looked up by the broadcast address, which
                                // equals Mac at this point.
                                final updateAdminUnlockStatusAPI callDriveAPI = new updateAdminUnlockStatusAPI(
                                        Preferences.getString(mContext, "STR_USERNAME"), deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).getSerialNumber(), address, getString(R.string.Drive_Need_Provision), WebServices.OPERATION_UNLOCK);
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        callDriveAPI.init();
                                    }
                                }).start();
                                AppConstants.ShowAlertWithOneButton
                                        (
                                                getString(R.string.incorrect_password_title),
                                                getString(R.string.Drive_Need_Provision),
                                                null,
                                                false,
                                                mContext
                                        );
                            } else {
                                // report the remaining attempts
                                final updateAdminUnlockStatusAPI callDriveAPI = new updateAdminUnlockStatusAPI(
                                        Preferences.getString(mContext, "STR_USERNAME"), deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).getSerialNumber(), address, String.format(getString(R.string.Remaining_Attempts), deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).getWrongPasswordCounter()), WebServices.OPERATION_UNLOCK);
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        callDriveAPI.init();
                                    }
                                }).start();

                                AppConstants.ShowAlertWithOneButton
                                        (
                                                getString(R.string.incorrect_password_title),
                                                String.format(getString(R.string.Remaining_Attempts), deviceList.get(gattObjectPosition).getWrongPasswordCounter()),
                                                null,
                                                false,
                                                mContext
                                        );
                            }
                        } else if (deviceList.get(gattObjectPosition).getWrongPasswordCounter() == 0) {
                            // Shown once, since the flag is cleared right after.
                            if (driveReset) {
                                AppConstants.ShowAlertWithOneButton
                                        (
                                                "",
                                                getString(R.string.drive_not_installed),
                                                null,
                                                false,
                                                mContext
                                        );
                                driveReset = false;
                                if (progressDialog.isShowing())
                                    progressDialog.dismiss();
                            }

                        }

                        // The reset command with result 2 shows the reset-failed message. It is
                        // checked after the branches above, so it can follow them in the same
                        // broadcast.
                        if ((deviceList.get(gattObjectPosition).getLockStatusBytes()[0] == BluetoothScanQueueService.CMD_RESET_DRIVE) && (deviceList.get(gattObjectPosition).getLockStatusBytes()[1] == 0x02)) {
                            AppLog.e("TAG", "onReceive: ...insdie");
                            if (progressDialog.isShowing())
                                progressDialog.dismiss();
                            AppConstants.ShowAlertWithOneButton
                                    (
                                            "",
                                            getString(R.string.Message_Reset_Failed_Verify_SN),
                                            null,
                                            false,
                                            mContext
                                    );
                        }
                        // Any result other than 4, on a non-blank drive that is neither locked nor
                        // needing authentication, closes the screen. This check also runs after
                        // the success branch above.
                        if ((deviceList.get(gattObjectPosition).getLockStatusBytes()[1] != 0x04) && (!deviceList.get(gattObjectPosition).isBlank()) && (!deviceList.get(gattObjectPosition).isDeviceLocked()) && (!deviceList.get(gattObjectPosition).isAuthenticationRequired())) {
                            if (progressDialog.isShowing())
                                progressDialog.dismiss();
                            finish();
                        }
                    }

                } catch (Exception e) {
                    // Any exception in status handling is logged and the broadcast is dropped.
                    AppLog.e("Exception Raised", e.toString());
                }
            } else if ("com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED".equals(action)) {
                int position = mBluetoothLeService.getGattObjectPosition(Mac, null);
                // Acts only once the device entry reports its operation completed. A matching
                // address reconnects the drive and closes the screen; a missing address throws, is
                // caught, and also closes it.
                if (deviceList.get(position).isOperationCompleted()) {
                    try {
                        String address = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS");
                        if (address.equals(Mac)) {
                            mBluetoothLeService.connect(Mac);
                            finish();
                        }
                    } catch (Exception e) {
                        // the address extra may be missing
                        finish();
                    }
                }
            } else if ("com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS".equals(action) || "com.renranor.datalock_plus.ACTION_CLOSEOTHERAPPS".equals(action)) {
                // Both close-other-apps actions simply close this screen.
                finish();
            }
        }
    };

    /**
     * Reports an unlock outcome, such as remaining attempts or a provisioning notice, to the admin
     * endpoint. init is called on a worker thread and only queues the request.
     */
    public class updateAdminUnlockStatusAPI {
        String username, driveSerialNo, status, Mac, operationName, appCode;

        public updateAdminUnlockStatusAPI(String Email, String driveSerialNo, String Mac, String status, String operationName) {
            this.username = Email;
            this.driveSerialNo = driveSerialNo;
            this.Mac = Mac;
            this.status = status;
            this.operationName = operationName;

        }

        public void init() {
            // With no network and offline mode allowed, the report is dropped silently.
            // isOfflineModeAllowed starts true and is not reassigned in this class.
            if (!NetworkUtil.isNetworkAvailable(getApplicationContext())) {
                if (isOfflineModeAllowed) {
                    return;
                }
            }

            // Fields are copied into final locals so the anonymous listener and header override
            // can capture them.
            final String strEmail = this.username;
            final String driveSerialNo = this.driveSerialNo;
            final String Mac = this.Mac;
            final String status = this.status;
            final String operationName = this.operationName;
            String tag_string_req = WebServices.check_drive_status_tag_req;
            final LatLng phoneLocation = Preferences.getPhoneLocation(mContext);

            final String hashDriveSerialNo;
            try {
                // The drive serial is prefixed with a fixed tag and hashed with AppConstants.SHA1.
                // Either checked exception is printed and skips the request.
                hashDriveSerialNo = AppConstants.SHA1("UAC_DI_1_0|" + driveSerialNo);
                // Only the login is URI-encoded. In the status text only spaces become %20, and
                // the location comes from Preferences at call time.
                String url = WebServices.REQUEST_ADMIN_UNLOCK_URL +
                        "login=" + Uri.encode(strEmail) +
                        "&driveHash=" + hashDriveSerialNo +
                        "&operationName=" + operationName +
                        "&lat=" + phoneLocation.latitude +
                        "&long=" + phoneLocation.longitude +
                        "&operationStatus=" + status.replace(" ", "%20") + "&clientAppCode=" + AppController.APP_CODE + "&security=" + WebServices.SECURITY_VERSION;
                // Success only resets the shared AppConstants.errorCounter; the reply body is not
                // read.
                VolleyRequest strReq = new VolleyRequest(Request.Method.GET, url, new OnSuccessListener() {
                    @Override
                    public void onResponse(String response) {
                        AppConstants.errorCounter = 0;
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Hides the dialog, then handleError decides whether to call onError.
                        // onError re-runs init and so builds a fresh request from the same values.
                        progressDialog.dismiss();
                        AppConstants.handleError(UnlockActivity.this, error, new OnErrorListener() {
                            @Override
                            public void onError() {
                                updateAdminUnlockStatusAPI.this.init();
                            }
                        });

                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        HashMap<String, String> params = new HashMap<String, String>();
                        String Auth_Token = "Bearer " + LoginActivity.token;
                        params.put("Authorization", Auth_Token);
                        return params;
                    }
                };

                // Adding request to request queue
                AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks the server whether this drive may be unlocked. The constructor captures all query
     * values, init queues the request, and processResponse acts on the XML reply.
     */
    private class callDriveStatusAPI {
        String username, password, driveSerialNo, Mac, countryCode, ipAddress, lat, lng;

        public callDriveStatusAPI(String Email, String password, String driveSerialNo, String Mac, String lat, String lng, String countryCode, String ipAddress) {
            this.username = Email;
            this.password = password;
            this.driveSerialNo = driveSerialNo;
            this.Mac = Mac;
            this.lat = lat;
            this.lng = lng;
            this.countryCode = countryCode;
            this.ipAddress = ipAddress;
        }

        public void init() {
            final String strEmail = this.username;
            final String strPassword = this.password;
            final String driveSerialNo = this.driveSerialNo;
            final String Mac = this.Mac;
            final String latitude = this.lat;
            final String longitude = this.lng;
            final String countryCode = this.countryCode;
            final String ipAddress = this.ipAddress;
            String tag_string_req = WebServices.check_drive_status_tag_req;
            final String hashDriveSerialNo;
            try {
                hashDriveSerialNo = AppConstants.SHA1("UAC_DI_1_0|" + driveSerialNo);
                // Login and password are URI-encoded, while latitude, longitude, country code and
                // IP are appended as given. clientAppCode uses the managed client code, unlike the
                // admin report, which uses AppController.APP_CODE.
                String url = WebServices.CHECK_DRIVE_STATUS_URL +
                        "login=" + Uri.encode(strEmail) +
                        "&passwordHash=" + Uri.encode(strPassword) +
                        "&driveHash=" + hashDriveSerialNo +
                        "&lat=" + latitude +
                        "&long=" + longitude +
                        "&countryCode=" + countryCode + "&ipaddress=" + ipAddress + "&clientAppCode=" + WebServices.CLIENTCODE_MANAGED + "&security=" + WebServices.SECURITY_VERSION;
                VolleyRequest strReq = new VolleyRequest(Request.Method.GET, url, new OnSuccessListener() {
                    @Override
                    public void onResponse(String response) {
                        // Resets the shared error counter, then parses; any exception from
                        // processResponse is printed and not rethrown.
                        try {
                            AppConstants.errorCounter = 0;
                            processResponse(response, Mac);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Same retry scheme as the admin report: onError re-runs init with the
                        // values held by this object.
                        progressDialog.dismiss();
                        AppConstants.handleError(UnlockActivity.this, error, new OnErrorListener() {
                            @Override
                            public void onError() {

                                callDriveStatusAPI.this.init();
                            }
                        });

                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        HashMap<String, String> params = new HashMap<String, String>();
                        String Auth_Token = "Bearer " + LoginActivity.token;
                        params.put("Authorization", Auth_Token);
                        return params;
                    }
                };

                // Adding request to request queue
                AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        private void processResponse(String response, String mac) {
            AppLog.d("RELATED TO API", response);
            boolean AdminUnlockRequired = false, AllowUnlock = false, DriveResetRequired = false, IsDeleteUserData = false, OfflineMode = false,
                    RegenerateDriveRecoveryPIN = false, RegenerateDriveSelfDestructPIN = false;
            String DriveAdminPassword = "", DriveUserPassword = "";
            // The per-drive flag marking that the server was consulted is set before parsing.
            Preferences.setValue(mContext, "BOOL_IS_SERVER_CALLED_ON_DISCOVERED_" + mac, true);
            XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(response); // getting DOM element
            // Reads each child of the parsed document. A flag is true only for a case-insensitive
            // "true", and if several children exist the last one's values win.
            NodeList nl = doc.getChildNodes();
            for (int i = 0; i < nl.getLength(); i++) {
                //reading Primary Tag
                Element e1 = (Element) nl.item(i);
                AdminUnlockRequired = parser.getValue(e1, "AdminUnlockRequired").equalsIgnoreCase("true") ? true : false;
                AllowUnlock = parser.getValue(e1, "AllowUnlock").equalsIgnoreCase("true") ? true : false;
                DriveResetRequired = parser.getValue(e1, "DriveResetRequired").equalsIgnoreCase("true") ? true : false;
                IsDeleteUserData = parser.getValue(e1, "IsDeleteUserData").equalsIgnoreCase("true") ? true : false;
                OfflineMode = parser.getValue(e1, "OfflineMode").equalsIgnoreCase("true") ? true : false;
                DriveAdminPassword = parser.getValue(e1, "DriveAdminPassword");
                DriveUserPassword = parser.getValue(e1, "DriveUserPassword");
                RegenerateDriveRecoveryPIN = parser.getValue(e1, "RegenerateDriveRecoveryPIN").equalsIgnoreCase("true") ? true : false;
                RegenerateDriveSelfDestructPIN = parser.getValue(e1, "RegenerateDriveSelfDestructPIN").equalsIgnoreCase("true") ? true : false;
            }
            AppLog.e("RELATED TO API", "AdminUnlockRequired: " + AdminUnlockRequired);
            AppLog.e("RELATED TO API", "AllowUnlock: " + AllowUnlock);
            AppLog.e("RELATED TO API", "DriveResetRequired: " + DriveResetRequired);
            AppLog.e("RELATED TO API", "OfflineMode: " + OfflineMode);
            // All parsed values are stored per drive before the unlock decision.
            Preferences.setServerValues(mContext, mac, AdminUnlockRequired, RegenerateDriveRecoveryPIN, RegenerateDriveSelfDestructPIN, AllowUnlock, DriveResetRequired, IsDeleteUserData, OfflineMode, DriveAdminPassword, DriveUserPassword);
            int gattObjectPosition = mBluetoothLeService.getGattObjectPosition(mac, null);
            // The dialog is hidden through handler before the decision below.
            Message msg2 = handler.obtainMessage();
            msg2.what = PD_FOR_SERVER_DISABLE;
            handler.sendMessage(msg2);
            // nothing is done here when a drive reset is required and an admin password was sent
            if (!DriveResetRequired || DriveAdminPassword.isEmpty()) {
                // For example, DriveResetRequired true with an empty admin password still reaches
                // this check. With AllowUnlock, the counter is incremented and secureUnlock gets
                // the session key, the new counter as text, the trimmed password and !isUnlock,
                // which is true when re-authenticating. Otherwise the unauthorized-unlock alert is
                // shown.
                if (AllowUnlock) {
                    int Counter = deviceList.get(gattObjectPosition).incrementEncryptionCounter(mContext, mContext.getResources().getString(R.string.app_name_plus));
                    AppLog.e("TAG", "onClick: ...." + deviceList.get(gattObjectPosition).getEncryptionCounter(mContext, mContext.getResources().getString(R.string.app_name_plus)) + "");
                    mBluetoothLeService.secureUnlock(mac, deviceList.get(gattObjectPosition).getComputeSessionKeyC(), Counter + "", et_Password.getText().toString().trim(), false, !isUnlock);
                } else {
                    Message msg1 = handler.obtainMessage();
                    msg1.what = SHOW_ALERT;
                    handler.sendMessage(msg1);
                }
            }
        }
    }
}
