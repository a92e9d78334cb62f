/*
 * Drives a screen where the user changes the password of one Bluetooth lock, picked by the "Mac"
 * intent extra. The activity binds to BluetoothScanQueueService, and only the connection callback
 * fetches the service's device list and builds the views and listeners, so every view field stays
 * null until the bind completes. Pressing the button validates the three fields and sends a secure
 * unlock with the old password. When the service broadcasts that the unlock succeeded, the
 * receiver sends a secure create-password command with the new password. A successful set-password
 * result is written to the device entry, the settings store and, if one exists, the
 * remembered-password preference, and then the screen closes.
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
import android.os.Bundle;
import android.os.IBinder;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.renranor.datalock_resources.R;
import com.renranor.datalock_resources.models.DeviceData;
import com.renranor.datalock_resources.services.BluetoothScanQueueService;
import com.renranor.datalock_resources.utils.AppConstants;
import com.renranor.datalock_resources.utils.AppLog;
import com.renranor.datalock_resources.utils.Preferences;
import com.renranor.datalock_resources.utils.SettingsDataManager;
import com.google.android.material.textfield.TextInputLayout;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Implements TextWatcher so that an edit in any of the three password fields clears the error
 * texts left by the last validation.
 */
public class ChangePasswordActivity extends AppCompatActivity implements TextWatcher {
    private static final String TAG = "Response";
    /**
     * Held as a field so the anonymous listeners and the receiver can reach the activity as a
     * Context.
     */
    Context mContext = this;
    private BluetoothScanQueueService mBluetoothLeService;
    /**
     * Taken from the bound service in onServiceConnected; the entry for this lock is always found
     * through getGattObjectPosition(Mac, null).
     */
    private CopyOnWriteArrayList<DeviceData> deviceList;

    /**
     * Assigned only in onServiceConnected, so getInstance returns null until the service has been
     * bound.
     */
    public static ChangePasswordActivity changePasswordActivity;
    private TextView tv_title;
    private TextView tv_DeviceName;
    private EditText et_oldPassword;
    private TextInputLayout inputLayoutOldPassword;
    private EditText et_NewPassword;
    private TextInputLayout inputLayoutNewPassword;
    private EditText et_confirmNewPassword;
    private TextInputLayout inputLayoutConfirmNewPassword;
    private Button btn_ChangePassword;
    /**
     * Created in setComponents; the receiver shows and hides it according to the service's
     * UI-update broadcasts.
     */
    ProgressDialog progressDialog;
    /**
     * Read from the "Mac" extra in onCreate; it is the key for the device lookup, the settings
     * store and the remembered-password preference.
     */
    private String Mac;
    private Toolbar toolbar;

    /**
     * Handles events fired by the Service.
     * ACTION_UPDATE_UI_*_SCREEN: show or hide the progress dialog and react to the last command's result.
     * ACTION_STATUS_UPDATED: the device reported a new lock status.
     * ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
     * ACTION_CLOSEOTHERAPPS: close this screen.
     */
    private final BroadcastReceiver mUIUpdateReceiver = new BroadcastReceiver() {
        // Dispatches on the action: the three UI-update actions drive the two-step unlock-then-set
        // flow, and the status update repeats the save path for a set-password result.
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.renranor.datalock_bt.ACTION_UPDATE_UI_CHANGE_PWD_SCREEN".equals(action) ||
                    "com.renranor.datalock_bt.ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN".equals(action) ||
                            "com.renranor.datalock_bt.ACTION_UPDATE_UI_CREATE_PWD_SCREEN".equals(action)) {
                // A missing extra defaults to false, so such an intent is handled as a finished
                // command rather than as a request to show progress.
                boolean showProgress = intent.getBooleanExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG", false);
                String progressMessage = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG_MESSAGE");

                if (showProgress) {
                    progressDialog.setMessage(progressMessage);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                } else {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    // Nothing more happens unless the service marks the last command as executed
                    // properly; the dialog has already been dismissed either way.
                    if (deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).isLatestCommandExecutedProperly()) {
                        int deviceIndex = mBluetoothLeService.getGattObjectPosition(Mac, null);

                        // Byte 0 of the lock status holds the command the device answered and byte
                        // 1 holds its result code; this branch handles the set-password answer.
                        if (deviceList.get(deviceIndex).getLockStatusBytes()[0] == BluetoothScanQueueService.CMD_SET_PASSWORD) {
                            // Result 0x02 raises an alert and leaves the screen open, so the user
                            // can enter a password that meets the device's rules.
                            if (deviceList.get(deviceIndex).getLockStatusBytes()[1] == 0x02) {
                                AppConstants.ShowAlertWithOneButton(getString(R.string.Alert_title),
                                        getString(R.string.Password_Requirement_Not_Met),
                                        getString(R.string.Alert_Ok), true, mContext);
                            } else if (deviceList.get(deviceIndex).getLockStatusBytes()[1] == 0x00) {
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                // The new password is trimmed in the same way PWDValid trimmed it,
                                // so the stored value matches what was validated and sent.
                                deviceList.get(deviceIndex).setPassword(
                                        et_NewPassword.getText().toString().trim());
                                SettingsDataManager.getInstance(context, Mac).setDevicePassword(
                                        et_NewPassword.getText().toString().trim());

                                // The remembered entry is overwritten only when one already holds
                                // text, so no password is remembered for a lock that had none.
                                if (Preferences.getString(mContext,
                                    "STR_REMEMBER_" + AppConstants.removeCollons(Mac)).length() > 0) {
                                    Preferences.setValue(mContext,
                                            "STR_REMEMBER_" + AppConstants.removeCollons(Mac),
                                            deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null))
                                                    .getPassword());
                                }
                                AppLog.e(TAG, "SUCCESS : Change/Set Password, Code : 26");
                                finish();
                            } else {
                                // Any other result code for set-password closes the screen without
                                // saving the new password.
                                finish();
                            }
                        } else if ((progressMessage.equals(getString(R.string.unlocking_device)) ||
                                progressMessage.equals(getString(R.string.authenticating_device))) &&
                                (deviceIndex != -1 && deviceList.get(deviceIndex).getLockStatusBytes()[0] == BluetoothScanQueueService.CMD_UNLOCK &&
                                        deviceList.get(deviceIndex).getLockStatusBytes()[1] == 0x00)) {
                            // Second step: the unlock sent by validateAndProceed succeeded while
                            // the dialog showed the unlocking or authenticating message. Each
                            // secure command first increments the device's encryption counter and
                            // passes it as a decimal string.
                            int encryptionCounter = deviceList.get(deviceIndex)
                                    .incrementEncryptionCounter(mContext, mContext.getResources()
                                            .getString(R.string.app_name_bt));
                            // Sends the confirm field's text, which PWDValid has already required
                            // to equal the new password field.
                            mBluetoothLeService.secureCreatePassword(Mac, deviceList.get(deviceIndex)
                                            .getSerialNumber(),
                                    et_confirmNewPassword.getText().toString().trim(),
                                    deviceList.get(deviceIndex).getComputeSessionKeyC(),
                                    "" + encryptionCounter, false, false, true);
                        }
                    }
                }
            } else if ("com.renranor.datalock_bt.ACTION_STATUS_UPDATED".equals(action)) {
                // Repeats the save path when the device reports a successful set-password; any
                // exception, for example from a missing address extra, is printed and the
                // broadcast is ignored.
                try {
                    String deviceAddress = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS");
                    int deviceIndex = mBluetoothLeService.getGattObjectPosition(Mac, null);
                    // Only a status update for this screen's lock counts; updates from other
                    // devices fall through.
                    if (deviceAddress.equals(Mac) && deviceList.get(deviceIndex)
                            .getLockStatusBytes()[0] == BluetoothScanQueueService.CMD_SET_PASSWORD && deviceList.get(deviceIndex)
                            .getLockStatusBytes()[1] == 0x00) {
                        deviceList.get(deviceIndex).setPassword(
                                et_NewPassword.getText().toString().trim());
                        SettingsDataManager.getInstance(context, Mac).setDevicePassword(
                                et_NewPassword.getText().toString().trim());
                        if (Preferences
                                .getString(mContext,
                                        "STR_REMEMBER_" + AppConstants.removeCollons(Mac))
                                .length() > 0) {
                            Preferences
                                    .setValue(
                                            mContext,
                                            "STR_REMEMBER_"
                                                    + AppConstants.removeCollons(Mac),
                                            deviceList
                                                    .get(mBluetoothLeService.getGattObjectPosition(Mac, null))
                                                    .getPassword());
                        }
                        AppLog.e(TAG, "SUCCESS : Change/Set Password, Code : 26");
                        // Unlike the UI-update path, the screen closes here only when the device
                        // also reports that it is locked.
                        if (deviceList.get(deviceIndex).isDeviceLocked()) {
                            finish();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED".equals(action)) {
                // Reacts only when the device entry marks its operation as completed; the lock is
                // then reconnected and the screen closed.
                if (deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).isOperationCompleted()) {
                    try {
                        String deviceAddress = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS");
                        if (deviceAddress.equals(Mac)) {
                            mBluetoothLeService.connect(Mac);
                            finish();
                        }
                    } catch (Exception e) {
                        // If the address extra cannot be read, the screen still closes.
                        finish();
                    }
                }
            } else if ("com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS".equals(action) ||
                    "com.renranor.datalock_plus.ACTION_CLOSEOTHERAPPS".equals(action)) {
                // A close request from either app closes this screen.
                finish();
            }
        }
    };

    /**
     * Manage the BluetoothScanQueueService lifecycle.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            AppLog.i(TAG, "onServiceConnected: .......................");
            BluetoothScanQueueService.BluetoothQueueServiceLocalBinder mLocalBinder =
                    (BluetoothScanQueueService.BluetoothQueueServiceLocalBinder) service;
            // The binder is cast to the service's local binder, which only works when the service
            // runs in this process.
            mBluetoothLeService = mLocalBinder.getService();
            deviceList = mBluetoothLeService.getDeviceList();
            changePasswordActivity = ChangePasswordActivity.this;
            // setComponents must run before setListeners, because the listeners are attached to
            // views that setComponents looks up.
            setComponents();
            setListeners();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            AppLog.i(TAG, "onServiceDisconnected: ");
        }
    };

    public static ChangePasswordActivity getInstance() {
        return changePasswordActivity;
    }

    /**
     * Lists exactly the actions that mUIUpdateReceiver branches on.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_UPDATE_UI_CHANGE_PWD_SCREEN");
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN");
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_UPDATE_UI_CREATE_PWD_SCREEN");
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_STATUS_UPDATED");
        intentFilter.addAction("com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS");
        intentFilter.addAction("com.renranor.datalock_plus.ACTION_CLOSEOTHERAPPS");

        return intentFilter;
    }

    /**
     * Runs every check instead of returning at the first failure, so several field errors can show
     * at once; it returns false if any check failed. The old password is compared with the value
     * in the settings store, not with the device.
     */
    private boolean PWDValid() {
        boolean flag = true;
        if (!et_oldPassword.getText().toString().trim().equals(
                SettingsDataManager.getInstance(mContext, Mac).getDevicePassword()) ){
            flag = false;
            inputLayoutOldPassword.setError(getString(R.string.Alert_Old_Password_Not_Match_Message));
            et_oldPassword.requestFocus();
        } else {
            inputLayoutOldPassword.setError(null);
        }

        // The new password must be at least 7 characters after trimming and must pass
        // isPasswordValid; for example "abc12" has length 5 and gets the pattern error.
        if(et_NewPassword.getText().toString().trim().length() >= 7 &&
                AppConstants.isPasswordValid(et_NewPassword.getText().toString().trim())) {
            // The confirm field is checked only once the new password itself is valid, so at most
            // one of these two errors is set.
            if (!(et_confirmNewPassword.getText().toString().trim().equals(
                    et_NewPassword.getText().toString().trim())))
            {
                flag = false;
                inputLayoutConfirmNewPassword
                        .setError(getString(R.string.Alert_Password_DidNot_Match_Message));
                et_confirmNewPassword.requestFocus();
            }
        } else {
            flag = false;

            // For package descriptions "8", "9" and "0", every "15" in the pattern message is
            // replaced with "64"; the 64 matches the length filter that setComponents sets for "8"
            // and "9".
            if (deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null))
                    .getPackageDescription().equals("8") ||
                    deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null))
                            .getPackageDescription().equals("9") ||
                            deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null))
                                    .getPackageDescription().equals("0")) {
                inputLayoutNewPassword.setError(getString(R.string.Alert_Password_Pattern_Message)
                        .replace("15", "64"));
            } else {
                inputLayoutNewPassword.setError(getString(R.string.Alert_Password_Pattern_Message));
            }
        }
        return flag;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        // Only the address is read here; the device data comes later from the service.
        Mac = getIntent().getStringExtra("Mac");
        final Intent bleServiceIntent = new Intent(this, BluetoothScanQueueService.class);
        // BIND_AUTO_CREATE creates the service if it is not running; all view setup waits for
        // onServiceConnected.
        bindService(bleServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Register app broadcaster
        AppConstants.registerAppBroadcast(ChangePasswordActivity.this, mUIUpdateReceiver, makeGattUpdateIntentFilter());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Errors from unregistering or unbinding are printed, not thrown, so destroying the
        // activity always finishes.
        try {
            // Unregister app broadcaster
            unregisterReceiver(mUIUpdateReceiver);

            // Unbind from the Bluetooth service
            unbindService(mServiceConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the views and creates the progress dialog; it needs deviceList, so it can only run
     * once the service is bound.
     */
    private void setComponents() {
        toolbar = findViewById(R.id.toolbar);
        tv_title = (TextView) toolbar.findViewById(R.id.tv_title);
        tv_DeviceName = (TextView)findViewById(R.id.tv_DeviceName);
        et_oldPassword = (EditText)findViewById(R.id.et_oldPassword);
        et_NewPassword = (EditText)findViewById(R.id.et_NewPassword);
        et_confirmNewPassword = (EditText)findViewById(R.id.et_confirmNewPassword);
        btn_ChangePassword = (Button)findViewById(R.id.btn_ChangePassword);
        progressDialog = new ProgressDialog(mContext);
        inputLayoutOldPassword = (TextInputLayout) findViewById(R.id.til_oldPassword);
        inputLayoutNewPassword = (TextInputLayout) findViewById(R.id.til_NewPassword);
        inputLayoutConfirmNewPassword = (TextInputLayout) findViewById(R.id.til_confirmNewPassword);

        // Package descriptions "8" and "9" switch all three fields to masked numeric input limited
        // to 64 characters; other values keep the layout's input settings.
        if (deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null))
                .getPackageDescription().equals("8") ||
                deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null))
                        .getPackageDescription().equals("9")) {
            et_oldPassword.setInputType(InputType.TYPE_CLASS_NUMBER |
                    InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            et_NewPassword.setInputType(InputType.TYPE_CLASS_NUMBER |
                    InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            et_confirmNewPassword.setInputType(InputType.TYPE_CLASS_NUMBER |
                    InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            et_NewPassword.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(64)});
            et_oldPassword.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(64)});
            et_confirmNewPassword.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(64)});
        }
        // Called last, because setControls uses the toolbar and fields found above.
        setControls();
    }

    private void setControls() {
        toolbar.inflateMenu(R.menu.menu);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        tv_title.setText(R.string.Change_Password_Title);

        // Resets the typeface and masks each field again, so all three look the same whichever
        // input type was chosen above.
        et_NewPassword.setTypeface(Typeface.DEFAULT);
        et_NewPassword.setTransformationMethod(new PasswordTransformationMethod());
        et_oldPassword.setTypeface(Typeface.DEFAULT);
        et_oldPassword.setTransformationMethod(new PasswordTransformationMethod());
        et_confirmNewPassword.setTypeface(Typeface.DEFAULT);
        et_confirmNewPassword.setTransformationMethod(new PasswordTransformationMethod());
        // All three fields share this activity as watcher, so an edit in any one clears the errors
        // on all three.
        et_oldPassword.addTextChangedListener(this);
        et_NewPassword.addTextChangedListener(this);
        et_confirmNewPassword.addTextChangedListener(this);
        AppLog.e("TAG","setControls: .");

        // Shows the name of the device at this screen's address, in the form returned by
        // getDisplayableName.
        tv_DeviceName.setText(AppConstants.getDisplayableName(deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).getDeviceName()));
    }

    private void setListeners() {
        toolbar.setOnMenuItemClickListener(new androidx.appcompat.widget.Toolbar.OnMenuItemClickListener(){
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Only the help item opens a screen, and it gets the same "Mac" extra; every click
                // returns true, so the menu event counts as handled.
                if (item.getItemId() == R.id.menu_help){
                    Intent intent = new Intent(mContext, HelpActivity.class);
                    intent.putExtra("Mac", Mac);
                    startActivity(intent);
                }
                return true;
            }
        });
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar's back arrow behaves like the system back button.
                onBackPressed();
            }
        });
        btn_ChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateAndProceed();
            }
        });
    }

    /**
     * Starts the first step only after PWDValid passes: the old password is sent in a secure
     * unlock, and the reply comes back as a broadcast handled by mUIUpdateReceiver.
     */
    private void validateAndProceed() {
        if (PWDValid()) {
            int deviceIndex = mBluetoothLeService.getGattObjectPosition(Mac, null);
            int unlockEncryptionCounter = deviceList.get(deviceIndex)
                    .incrementEncryptionCounter(mContext, mContext
                            .getResources().getString(R.string.app_name_bt));

            // Uses the device's computed session key and the newly incremented counter, which is
            // passed as a string.
            mBluetoothLeService.secureUnlock(Mac,
                    deviceList.get(deviceIndex).getComputeSessionKeyC(),
                    "" + unlockEncryptionCounter, et_oldPassword.getText().toString().trim(),
                    false, true);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Clears all three errors after any edit; errors reappear only on the next button press.
     */
    @Override
    public void afterTextChanged(Editable s) {
        inputLayoutOldPassword.setError(null);
        inputLayoutNewPassword.setError(null);
        inputLayoutConfirmNewPassword.setError(null);
    }
}
