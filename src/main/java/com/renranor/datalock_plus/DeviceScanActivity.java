/*
 * Lists the user's managed drives, connects to them over Bluetooth LE through the bound
 * BluetoothScanQueueService, runs a secure handshake with each drive and then applies the settings
 * the server asks for. Startup goes through the login API, the saved drive list, service binding,
 * receiver registration and the BLE checks, and then to onBleSatisfy, which builds the list view
 * and starts scanning. Drive replies reach the command callbacks through ActionBroadcastReceiver,
 * and most handlers send the next service command themselves, so the order of steps is spread
 * across these handlers rather than kept in one driver method. All handlers share deviceList and
 * look up a drive's row by address each time instead of keeping an index. Pending server settings
 * wait in apiCommandMap per address; removing a finished entry fires a map callback that starts
 * the next one, and an empty map ends with a set-app-data command and a status report.
 */
package com.renranor.datalock_plus;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.databinding.ObservableArrayMap;
import androidx.databinding.ObservableMap;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renranor.datalock_plus.adapters.DeviceRecyclerViewAdapter;
import com.renranor.datalock_plus.utils.NetworkUtil;
import com.renranor.datalock_resources.OnErrorListener;
import com.renranor.datalock_resources.OnSuccessListener;
import com.renranor.datalock_resources.R;
import com.renranor.datalock_resources.VolleyRequest;
import com.renranor.datalock_resources.application.DataLockApplication;
import com.renranor.datalock_resources.database.Database;
import com.renranor.datalock_resources.models.DeviceData;
import com.renranor.datalock_resources.receivers.ActionBroadcastReceiver;
import com.renranor.datalock_resources.services.BluetoothScanQueueService;
import com.renranor.datalock_resources.utils.AppConstants;
import com.renranor.datalock_resources.utils.AppLog;
import com.renranor.datalock_resources.utils.Preferences;
import com.renranor.datalock_resources.utils.SampleGattAttributes;
import com.renranor.datalock_resources.utils.SettingsDataManager;
import com.renranor.datalock_resources.utils.SharedPrefsUtils;
import com.renranor.datalock_resources.webservices.WebServices;
import com.renranor.datalock_resources.webservices.XMLParser;
import com.daimajia.swipe.util.Attributes;
import com.google.android.gms.maps.model.LatLng;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.IllegalBlockSizeException;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Activity for scanning and displaying available Bluetooth LE devices.
 */
public class DeviceScanActivity extends DataLockApplication implements ActivityCompat.OnRequestPermissionsResultCallback {

    /********************************************************************************************************
     ********************************************** General Variables *************************************
     ********************************************************************************************************/

    static DeviceScanActivity deviceScanActivity;

    /**
     * Request code that onActivityResult checks against the result code. The other request code
     * tested there, 101, is a separate literal, so the two values must stay different for the two
     * branches to stay apart.
     */
    private static final int REQUEST_ENABLE_BT = 1;

    /**
     * Static reference to this activity. It is set in onBleSatisfy once the BLE requirements hold,
     * not in onCreate, so it stays null while login and service binding are still in progress.
     */
    public static Activity act;

    /**
     * Log tag used by the service-connection, scan and disconnect paths. Most drive handlers pass
     * the literal "Response" instead, which is the same text, so both groups of messages appear
     * under one tag.
     */
    private static final String TAG = "Response";
    private Database database;


    private TextView tv_title;
    private Toolbar toolbar;
    private ImageView iv_plus;

    /**
     * Only assigned at its declaration, so updateAdminUnlockStatusAPI.init returns without sending
     * a report whenever NetworkUtil says no network is available.
     */
    private boolean isOfflineModeAllowed = true;

    /**
     * True for two seconds after a first back press. A second press inside that window closes all
     * GATT connections, stops scanning and leaves the screen; otherwise a Handler resets it.
     */
    private boolean doubleBackToExitPressedOnce = false;

    /**
     * One dialog shared by the scan-screen broadcast receiver, the login and drive APIs and many
     * drive handlers. A new one is built in onCreate and built again in the login branch, so later
     * code always uses the most recent one.
     */
    private ProgressDialog progressDialog;

    private boolean isReadOnlyRunning = false;

    private CopyOnWriteArrayList<BluetoothDevice> mLeDevices;

    /**
     * Built on service connection around deviceList and the service, then registered twice:
     * globally for the GATT, scan, Bluetooth-state and admin actions, and with
     * LocalBroadcastManager for the current-command action. onDestroy removes it from both
     * registrations.
     */
    private ActionBroadcastReceiver actionBroadcastReceiver;

    private RecyclerView rv_deviceList;

    /* CopyOnWriteArrayList which hold the list of discovered device(s)
     *  @see:                                                com.renranor.datalock_resources.models.DeviceData
     *
     * Rows are indexed by the position getGattObjectPosition returns for an address, and -1 means
     * the address has no row. That is why the handlers test for -1 before calling get().
     * Background threads in this class also read the list.
     */
    private CopyOnWriteArrayList<DeviceData> deviceList;
    /**
     * Exists only after setControls has run. notifyDataSetChanged and notifyItemChanged check it
     * for null, so handlers that run before the list is shown change rows without touching any
     * view.
     */
    private DeviceRecyclerViewAdapter deviceAdapter;

    //Services
    private BluetoothScanQueueService mBluetoothLeService;
    /**
     * Context of this activity
     **/
    public Context mContext = this;
    /**
     * AlertDialog to show Alerts
     **/
    AlertDialog.Builder alertDialogBuilder;

    Date encryptionTime;
    public boolean isAlreadyListening = false;
    /**
     * Copy of the current device's chunk index, used while sending the chunk list built from the
     * secure finish.
     *
     * This field is only a scratch copy. Per-device progress lives in DeviceData and is reloaded
     * before each use, so several devices can be mid-transfer at once.
     */
    int chunkCounter = 0;
    /**
     * Pending server commands per drive address. Each inner key is "<command>/<address>" and its
     * value is the server's setting, for example "IsReadOnly/<address>" mapped to "1".
     * callDriveStatusAPI.processResponse fills it, the drive reply handlers remove finished keys,
     * and the callback from listenCommandCallback reacts to every change so the next command can
     * start.
     */
    ObservableArrayMap<String, ObservableArrayMap<String, String>> apiCommandMap = new ObservableArrayMap<>();
    /**
     * Per address, the first command key added while a server answer is parsed;
     * performAccessControl resets the entry to null before generated secrets are sent.
     */
    HashMap<String, String> firstKeyToPerformCommand = new HashMap<>();
    /**
     * One map-changed callback per address, created the first time listenCommandCallback runs for
     * it and kept here, so removeCommandCallback can detach the very same object and a later
     * listen can attach it again.
     */
    Map<String, ObservableMap.OnMapChangedCallback> mapChangedCallback = new HashMap<>();
    /********************************************************************************************************
     ********************************************** General Variables *************************************
     ********************************************************************************************************/

    // Shows or hides the progress dialog on request of the scan service
    BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        // Handles only the scan-screen UI action. A true progress flag shows the dialog with the
        // message from the intent; false dismisses it only when it exists and is showing, so
        // repeated hide requests do nothing.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.renranor.datalock_bt.ACTION_UPDATE_UI_DEVICE_SCAN_SCREEN")) {
                boolean showDialog = intent.getBooleanExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG", false);
                String message = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG_MESSAGE");
                if (showDialog) {
                    progressDialog.setMessage(message);
                    progressDialog.show();
                } else if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }
    };

    /**
     * Returns the instance stored in onCreate, or null before any onCreate has run in this
     * process.
     */
    public static DeviceScanActivity getInstance() {
        return deviceScanActivity;
    }

    /**
     * Actions delivered to actionBroadcastReceiver once the service connects. Its listener is this
     * activity, set in onStart, and the overrides below handle connection, disconnection, service
     * discovery, incoming data, scan results, Bluetooth state changes, close-other-apps and the
     * create-admin-password action.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS");
        intentFilter.addAction("com.renranor.datalock_plus.ACTION_CLOSEOTHERAPPS");
        intentFilter.addAction("com.renranor.datalock_bt.DEVICE_SCAN_RESULT");
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction("com.renranor.datalockadmin.ACTION_START_CREATE_PASSWORD_ADMIN");
        intentFilter.addAction("START_SERVICE");
        return intentFilter;
    }

    /**
     * Binding finishes here. The list returned by the service's getDeviceList becomes deviceList
     * and is also handed to the new ActionBroadcastReceiver, so the activity and the receiver work
     * on one list object; then receivers are registered, the service is initialized and the BLE
     * checks begin.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            mBluetoothLeService = ((BluetoothScanQueueService.BluetoothQueueServiceLocalBinder) iBinder)
                    .getService();
            deviceList=mBluetoothLeService.getDeviceList();
            actionBroadcastReceiver=new ActionBroadcastReceiver(deviceList,mBluetoothLeService);
            // A failure while registering either receiver is printed and setup carries on, so
            // service initialization and the BLE checks still run even if no receiver was
            // registered.
            try {
                AppConstants.registerAppBroadcast(DeviceScanActivity.this, actionBroadcastReceiver, makeGattUpdateIntentFilter());
                LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getApplicationContext());
                // The current-command action is not in makeGattUpdateIntentFilter; it reaches the
                // receiver only through this LocalBroadcastManager registration, which onDestroy
                // removes separately.
                IntentFilter filter = new IntentFilter("com.renranor.datalock_bt.EXTRA_UI_CURRENT_COMMAND");
                manager.registerReceiver(actionBroadcastReceiver, filter);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // If initialization fails the activity finishes, and the support check below is skipped.
            if (!mBluetoothLeService.initialize()) {
                AppLog.e(TAG, "Unable to initialize Bluetooth");
                finish();
                return;
            } else {
                // GATT callbacks are switched on only after initialize succeeds; onDestroy
                // switches them off again before unbinding from the service.
                mBluetoothLeService.enableBleGattCallBack(true);
            }
            if (!isDeviceSupported()) {
                Toast.makeText(getApplicationContext(),
                        "Device not Supported",
                        Toast.LENGTH_LONG).show();
            } else {
                AppLog.e(TAG, "NEW checkBleRequirement......");
                // BLE checks continue in the inherited checkBleRequirement. The onBleSatisfy
                // override below is where the list and scan are set up, and it depends on
                // mBluetoothLeService and deviceList, which are only set earlier in this method.
                checkBleRequirement();
            }
        }


        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            AppLog.i(TAG, "onServiceDisconnected: ");
            // Only the service reference is cleared; the receivers registered in
            // onServiceConnected stay registered until onDestroy removes them.
            mBluetoothLeService = null;
        }
    };


    /**
     * Two start paths. When the "isFrom" extra is ChangePassword, Splash or Login, the toolbar
     * views are bound and a stored access token is tried against the login API, whose success
     * handler binds the service; with no token the login screen opens and this one finishes.
     * Binding straight from here happens only in the else branch, which runs when getIntent() is
     * null; any other isFrom value binds nothing in this method.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_scan);
        deviceScanActivity = DeviceScanActivity.this;
        // finish() does not end onCreate, so on a device without BLE the dialog, receiver
        // registration and intent handling below still run before the activity closes.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(getApplicationContext(), R.string.Alert_Not_Supported_Message, Toast.LENGTH_SHORT).show();
            finish();
        }
        progressDialog = new ProgressDialog(mContext);
        // Registered only after progressDialog exists, because mBroadcastReceiver calls setMessage
        // and show on it without a null check.
        AppConstants.registerAppBroadcast(this, mBroadcastReceiver,
                new IntentFilter("com.renranor.datalock_bt.ACTION_UPDATE_UI_DEVICE_SCAN_SCREEN"));

        if(getIntent()!=null){
            if(getIntent().getStringExtra("isFrom")!=null){
                String isFrom = getIntent().getStringExtra("isFrom");
                if(isFrom.equals("ChangePassword") || isFrom.equals("Splash") || isFrom.equals("Login")){
                    toolbar = findViewById(R.id.toolbar);
                    tv_title = toolbar.findViewById(R.id.tv_title);
                    iv_plus = toolbar.findViewById(R.id.iv_plus);
                    rv_deviceList=findViewById(R.id.rv_deviceList);
                    tv_title.setText(getResources().getString(R.string.Search_ManagedDevice_Title));
                    progressDialog = new ProgressDialog(mContext);
                    // The token is stored encrypted; decryptString turns it back into the bearer
                    // value that callLoginAPI sends. An IllegalBlockSizeException is printed and
                    // no request is made, so the screen stays without a bound service.
                    if(Preferences.getString(mContext,"ACCESS_TOKEN")!=null && !Preferences.getString(mContext,"ACCESS_TOKEN").equals("")){
                        try {
                            callLoginAPI(Preferences.getString(mContext,"STR_USERNAME"), AppConstants.decryptString(Preferences.getString(mContext,"ACCESS_TOKEN")));
                            AppLog.e(TAG,"TOKEN :: [hidden]");
                        } catch (IllegalBlockSizeException e) {
                            e.printStackTrace();
                        }
                    }else{
                        startActivity(new Intent(DeviceScanActivity.this,LoginActivity.class));
                        finish();
                    }

                }
            }
        }else{
            Intent gattServiceIntent = new Intent(this,
                    BluetoothScanQueueService.class);
            bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        }

        AppLog.e(TAG,"PWDValid REPEAT: false");
    }




    /**
     * Runs once the BLE requirements hold. It needs mBluetoothLeService and deviceList from
     * onServiceConnected, because setComponents adds the saved drives to deviceList and the scan
     * is started on the service. The act reference and the database are created here as well.
     */
    @Override
    public void onBleSatisfy() {
        super.onBleSatisfy();
        setComponents();
        setListeners();
        act = DeviceScanActivity.this;
        database = new Database(getApplicationContext());
        // Starts scanning. Each hit comes back through deviceScanResult, which connects drives
        // whose advertised name matches a row in the list.
        mBluetoothLeService.scanForDevices(true, false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActionBroadcastReceiver.setOnReceiveBroadcastListener(this);
        callRequestIPAPI(null, null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (deviceList != null && deviceList.size() > 0) {
        }
    }

    /**
     * Rows may have changed while another screen was on top, so the whole list is redrawn whenever
     * the adapter already exists.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (deviceAdapter != null) {
            notifyDataSetChanged();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * With an empty stored access token the scan stops and the service's command queue is cleared;
     * with a token the whole process is killed at once, so nothing after killProcess runs. In the
     * first case callbacks are disabled, the service unbound and both receivers unregistered.
     * Everything sits in one try, so the first exception skips the remaining steps before
     * super.onDestroy runs.
     */
    @Override
    protected void onDestroy() {
        try {
            if (mBluetoothLeService != null) {
                if (Preferences.getString(mContext,"ACCESS_TOKEN").equalsIgnoreCase("")) {
                    mBluetoothLeService.scanForDevices(false, false);
                    mBluetoothLeService.commandQueue.clear();
                } else {
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
                mBluetoothLeService.enableBleGattCallBack(false);
                unbindService(mServiceConnection);
            }
            unregisterReceiver(mBroadcastReceiver);
            // actionBroadcastReceiver was registered both locally and globally in
            // onServiceConnected, so it is removed from both registrations here.
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(actionBroadcastReceiver);
            unregisterReceiver(actionBroadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Bluetooth off: scanning stops and each GATT still in the service's map is disconnected. The
     * loop takes the first key afresh on every pass, so it ends only when the map has no keys
     * left; a NoSuchElementException from the map emptying between hasNext and next is caught.
     * Bluetooth on: scanning restarts. Other states change nothing.
     */
    @Override
    public boolean actionStatusChange(Context context, Intent intent, int state) {
        if (state == BluetoothAdapter.STATE_OFF) {
            try {
                String address = null;
                mBluetoothLeService.scanForDevices(false, false);
                while (mBluetoothLeService.mBluetoothGattMap.keySet().iterator().hasNext()) {
                    address = mBluetoothLeService.mBluetoothGattMap.keySet().iterator().next();
                    BluetoothGatt bluetoothGatt = mBluetoothLeService.mBluetoothGattMap.get(address);
                    if (bluetoothGatt != null) {
                        mBluetoothLeService.disconnectDevice(bluetoothGatt);
                    }
                }
            } catch (NoSuchElementException noSuchElementException) {
                noSuchElementException.printStackTrace();
            }
        } else if (state == BluetoothAdapter.STATE_ON) {
            mBluetoothLeService.scanForDevices(true, false);
        }
        return false;
    }

    /**
     * Rows built from the server answer carry a name but no address, so a scan hit is matched by
     * exact name. A connection starts only when Bluetooth is on, the row is not already Connecting
     * and the service holds no GATT for the address; the row is then marked Connecting and given
     * the scanned address, which later callbacks use to find it. Example: a hit named "DL-1"
     * matching row 2 with no GATT connects and sets row 2 to Connecting.
     */
    @Override
    public boolean deviceScanResult(Context context, Intent intent) {
        // Extract data included in the Intent
        String deviceName = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_NAME");
        String deviceAddress = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS");
        BluetoothDevice device = intent.getParcelableExtra("com.renranor.datalock_bt.EXTRA_DEVICE");

        AppLog.e(TAG, "deviceScanResult: " + deviceName);
        int position = getGattObjectPositionByName(deviceName);
        if (mBluetoothLeService.mBluetoothAdapter.isEnabled()) {
            if (position != -1) {
                if (deviceList.get(position).getDeviceName().equalsIgnoreCase(deviceName)) {
                    if (!getString(deviceList.get(position).getLockStatus()).equals(getString(R.string.Connecting)) && mBluetoothLeService.mBluetoothGattMap.get(deviceAddress) == null) {
                        mBluetoothLeService.connectByDevice(device);
                        deviceList.get(position).setLockStatus(R.string.Connecting);
                        deviceList.get(position).setEncryptionProcessComplete(false);
                        deviceList.get(position).setDeviceAddress(deviceAddress);
                        notifyItemChanged(position);
                    }
                }
            }
        }
        return false;
    }

    @Override
    public boolean extraCurrentCommand(Context context, final Intent intent) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mBluetoothLeService.getGattObjectPosition(intent.getExtras().getString("address"), null);
            }
        });
        return false;
    }

    /**
     * Resets each row with the connected address to the state of a fresh, locked connection:
     * encryption not yet done, secure query not run, device ID not fetched, labels and serial
     * hidden. These flags gate the handshake handlers; for example commandSecureQuery only does
     * its work while isSecureQueryPerformed is false.
     */
    @Override
    public boolean actionGattConnected(Context context, Intent intent) {
        try {
            String address = intent
                    .getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS");
            AppLog.e(TAG, "Connection Established : " + address);
            // The row is found by the address deviceScanResult stored on it before connecting.
            for (int i = 0; i < deviceList.size(); i++) {
                if (address.equals(deviceList.get(i).getDeviceAddress())) {
                    deviceList.get(i).setLockStatus(R.string.status_connected);
                    deviceList.get(i).setCompleteEncryptionProcess(true);
                    deviceList.get(i).setEncrypted(false);
                    deviceList.get(i).setSecureQueryPerformed(false);
                    deviceList.get(i).setDeviceUnLocked(false);
                    deviceList.get(i).setDeviceLocked(true);
                    deviceList.get(i).setDeviceIdFetched(false);
                    deviceList.get(i).setEncryptionLabelText(getString(R.string.init_Encryption));
                    deviceList.get(i).setShowEncryptionLabel(false);
                    deviceList.get(i).setShowSerialNumber(false);
                    notifyItemChanged(i);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Marks the row as needing admin authentication, which the callback from listenCommandCallback
     * checks before running the next server command, then resets the row through disconnectDevice.
     * A disconnect for an address that has no row is only logged.
     */
    @Override
    public boolean actionGattDisconnected(Context context, Intent intent) {
        final String address = intent
                .getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS");
        AppLog.e(TAG, "Disconnected : "
                + address);
        if (mBluetoothLeService.getGattObjectPosition(address, null) != -1) {
            deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).setAdminAuthenticationRequire(true);
            disconnectDevice(address);
        }
        return false;
    }

    /**
     * Puts the row back to its disconnected state and closes the password, name, auto-lock, unlock
     * and settings screens that may still be working on it. The chunk counter returns to 0 so a
     * new handshake sends from the first chunk. Any exception in here finishes this activity.
     */
    private void disconnectDevice(String address) {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        try {
            // With an empty list the loop is skipped and the lookup below runs instead; it does a
            // shorter reset that leaves the chunk counter, device ID flag and encryption flags as
            // they were.
            if (deviceList.size() > 0) {
                // CopyOnWriteArrayList iterates over a snapshot, so the loop is not disturbed when
                // another thread adds or removes rows while it runs.
                for (DeviceData data : deviceList) {
                    if (address.equals(data.getDeviceAddress())) {
                        // Closes any swiped-open row so its action buttons do not stay visible for
                        // a drive that has just dropped.
                        deviceAdapter.mItemManger.closeAllItems();
                        int position = mBluetoothLeService.getGattObjectPosition(address, null);
                        if (position != -1) {
                            if (deviceList.get(position) != null) {
                                deviceList.get(position).setLockStatus(R.string.Status_Disconnected);
                                deviceList.get(position).setLockStatusBytes(null);
                                deviceList.get(position).setEncryptionLabelText(getString(R.string.init_Encryption));
                                deviceList.get(position).setShowEncryptionLabel(false);
                                deviceList.get(position).setShowSerialNumber(false);
                                deviceList.get(position).setChunkCounter(0);
                                deviceList.get(position).setSecureQueryPerformed(false);
                                deviceList.get(position).setDeviceIdFetched(false);
                                deviceList.get(position).setEncryptionProcessComplete(false);
                                deviceList.get(position).setEncrypted(true);
                                deviceList.get(position).setLongPassword(false);
                                deviceList.get(position).setChangePasswordLong(false);
                                deviceList.get(position).setUnlockWithLongPassword(false);
                                deviceList.get(position).setAuthenticateWithLongPassword(false);
                                notifyItemChanged(position);
                                // Only one of the two password screens is closed:
                                // CreatePasswordActivity is checked only when no
                                // ChangePasswordActivity instance exists.
                                if (ChangePasswordActivity.getInstance() != null) {
                                    ChangePasswordActivity.getInstance().finish();
                                } else if (CreatePasswordActivity.getInstance() != null) {
                                    CreatePasswordActivity.getInstance().finish();
                                }

                                if (ChangeNameActivity.getInstance() != null) {
                                    ChangeNameActivity.getInstance().finish();
                                }

                                if (InactivityAutoLockActivity.getInstance() != null) {
                                    InactivityAutoLockActivity.getInstance().finish();
                                }
                                if (UnlockActivity.getInstance() != null) {
                                    UnlockActivity.getInstance().finish();
                                }
                                if (SettingsActivity.getInstance() != null) {
                                    SettingsActivity.getInstance().finish();
                                }
                            }
                        }
                    }
                }
            } else {
                int position = mBluetoothLeService.getGattObjectPosition(address, null);
                if (position != -1) {
                    if (deviceList.get(position) != null) {
                        deviceList.get(position).setLockStatus(R.string.Status_Disconnected);
                        deviceList.get(position).setLockStatusBytes(null);
                        deviceList.get(position).setEncryptionLabelText(getString(R.string.init_Encryption));
                        deviceList.get(position).setShowEncryptionLabel(false);
                        deviceList.get(position).setShowSerialNumber(false);
                        deviceList.get(position).setSecureQueryPerformed(false);
                        deviceList.get(position).setLongPassword(false);
                        deviceList.get(position).setChangePasswordLong(false);
                        deviceList.get(position).setUnlockWithLongPassword(false);
                        deviceList.get(position).setAuthenticateWithLongPassword(false);
                        notifyItemChanged(position);

                    }
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            finish();
        }
    }

    /**
     * The row index is taken now and passed as text to onServicesDiscovered, which reads the
     * services off the UI thread and then turns on notifications for the status characteristic. An
     * address without a row gives -1, and onPostExecute then does nothing.
     */
    @Override
    public boolean actionGattServiceDiscovered(Context context, Intent intent) {
        try {
            String address = intent
                    .getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS");
            int position = mBluetoothLeService.getGattObjectPosition(address, null);
            AppLog.i(TAG, "Services Discovered : "
                    + address);
            new onServicesDiscovered().execute(address,
                    String.valueOf(position));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /** This is callback function which called as soon as data received from DataLock Hardware Device*/
    @Override
    public boolean statusCharacteristics(Context context, Intent intent, byte[] rawResponse) {
        // Status notifications need at least four bytes. Bit 0 of byte 3 says whether remote
        // management is enforced: 0x05 has it set, 0x04 does not. For an enforced drive, status
        // 0x00 in byte 1 stores the bytes for the row view and 0x06 disconnects. A drive that is
        // not enforced and has no admin password saved for its address is removed from the list,
        // disconnected and reported in an alert.
        int deviceIndex;
        final String address = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS");
        if (rawResponse == null || rawResponse.length < 4) {
            AppLog.e("Response", "ERROR : Invalid Response Length");
            return false;
        }
        deviceIndex = mBluetoothLeService.getGattObjectPosition(address,null);

            if (deviceIndex != -1) {

                if (mBluetoothLeService.mBluetoothGattMap.get(deviceList.get(deviceIndex)) == null) {

                    if ((rawResponse[3] & 1)==0) {
                        deviceList.get(deviceIndex).setRmEnforced(false);
                    } else {
                        deviceList.get(deviceIndex).setRmEnforced(true);
                    }


                    if (deviceList.get(deviceIndex).isRmEnforced() ) {
                        byte status = rawResponse[1];
                        if (status == 0x00) {
                            deviceList.get(mBluetoothLeService.getGattObjectPosition(address,null)).setLockStatusBytes(rawResponse);
                        } else if (status == 0x06) {
                            mBluetoothLeService.disconnect(deviceList.get(deviceIndex).getDeviceAddress());
                            return false;
                        }
                    } else {
                        // Preferences.getString returning null means no admin password was ever
                        // saved for this address; an empty saved value does not take this branch.
                        if (Preferences.getString(mContext, "STR_DRIVE_ADMIN_PASSWORD_" + address ) == null) {

                            deviceList.remove(deviceList.get(deviceIndex));
                            mBluetoothLeService.disconnect(address);

                            alertDialogBuilder = new AlertDialog.Builder(context);

                            alertDialogBuilder
                                    .setTitle(getResources().getString(com.renranor.datalock_resources.R.string.Alert_title));

                            alertDialogBuilder
                                    .setMessage(getResources().getString(com.renranor.datalock_resources.R.string.Alert_DataLock_Plus_Message))
                                    .setCancelable(false)
                                    .setPositiveButton(com.renranor.datalock_resources.R.string.Alert_Ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });

                            AlertDialog alertDialog = alertDialogBuilder.create();

                            alertDialog.show();
                        }
                    }
                    notifyItemChanged(deviceIndex);
                }
        }
        return false;
    }

    /** This is callback function which called as soon as data received from DataLock Hardware Device*/
    @Override
    public boolean commandDeviceID(String deviceAddress, byte[] rawResponse, String byteArrayToString, boolean isGetFlag) {
        // Handles the device ID reply in two modes. Without isGetFlag it is the first step of the
        // secure handshake: it fixes the row's device ID, gives the native helper its identity,
        // composes the secure start and sends secureStart, whose reply commandSecureStart handles.
        // With isGetFlag it refreshes the ID and firmware of a connected drive and then asks for
        // the drive's role with GetSecureRoleDev.
        if (rawResponse == null || rawResponse.length < 2) {
            AppLog.e("Response", "ERROR : Invalid Response Length");
            return false;
        }
        if (!isGetFlag) {
            // Replies shorter than 11 bytes are only logged as an unknown code, and the handshake
            // does not move on.
            if (rawResponse.length >= 11) {
                switch (rawResponse[1]) {
                    case (byte) 0x00:
                        AppLog.i("Response","SUCCESS");
                        int deviceIndex = mBluetoothLeService.getGattObjectPosition(deviceAddress,null);
                        String deviceID = "";
                        if (deviceIndex != -1) {
                            deviceID = deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress, null)).getDeviceID();
                            // A stored ID of 8 or more characters is kept; a shorter one is
                            // replaced by the last 8 characters of the reply read as text.
                            // Example: a reply whose text ends in "A1B2C3D4" gives that ID. When
                            // the reply text itself is shorter than 8, the short stored ID stays.
                            if (deviceID.length() < 8) {
                                String rawData = new String(rawResponse);
                                if (rawData.length() >= 8) {
                                    deviceID = rawData.substring(rawData.length() - 8, rawData.length());
                                }
                                AppLog.i("Device ID : ", deviceID);
                            }
                            deviceIndex = mBluetoothLeService.getGattObjectPosition(deviceAddress, null);
                            deviceList.get(deviceIndex).setDeviceID(deviceID);
                            deviceList.get(deviceIndex).setLockStatusBytes(rawResponse);
                            // The address doubles as the UUID, and that UUID is the key passed to
                            // every native helper call for this drive.
                            deviceList.get(deviceIndex).setUUID(deviceAddress);
                            deviceList.get(deviceIndex).getCppUtils().setIdentity("*", deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress,null)).getUUID());
                            AppLog.i("Response","DBTE : ComposeSecureStart Response"+deviceList.get(deviceIndex).getCppUtils().composeSecureStart(deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress,null)).getUUID()));
                            deviceList.get(deviceIndex).getCppUtils().printSecureState(deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress,null)).getUUID());
                            deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress,null)).setEncryptionLabelText(getString(com.renranor.datalock_resources.R.string.init_Encryption));
                            deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress,null)).setShowEncryptionLabel(true);
                            notifyItemChanged(mBluetoothLeService.getGattObjectPosition(deviceAddress,null));
                            mBluetoothLeService.secureStart(deviceAddress, "2a");
                        }
                        break;
                  default:
                        AppLog.e("Response","ERROR : Unknown, Code : "+rawResponse[1]);
                        break;
                }
            } else {
                AppLog.e("Response","ERROR : Unknown, Code : "+rawResponse[1]);
            }
        } else {
            switch (rawResponse[1]) {
                case 0x00:
                    AppLog.i("Response","SUCCESS");
                    // The ID needs at least 8 characters of reply text and the firmware slice
                    // needs at least 20 characters of byteArrayToString; shorter replies stop the
                    // step.
                    if (new String(rawResponse).length() < 8 || byteArrayToString == null || byteArrayToString.length() < 20) {
                        AppLog.e("Response", "ERROR : Invalid Response Length");
                        break;
                    }
                    if (mBluetoothLeService.getGattObjectPosition(deviceAddress,null) == -1) {
                        break; // the drive has left the list
                    }
                    deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress,null)).setLockStatusBytes(rawResponse);
                    String rawData = new String(rawResponse);
                    // The ID is the last 8 characters of the reply text; the firmware is
                    // characters 8 to 19 of byteArrayToString with all spaces removed.
                    String deviceID = rawData.substring(rawData.length()-8, rawData.length());
                    deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress,null)).setDeviceID(deviceID);

                    String readVersion = byteArrayToString.substring(8, 20);
                    String firmwareVersion = readVersion.trim().replaceAll(" ", "");
                    deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress,null)).setFirmwareVersion(firmwareVersion);
                    notifyDataSetChanged();
                    // Before each secure command the row's encryption counter is advanced and the
                    // new value is sent with it; the same pattern repeats in every secure command
                    // below.
                    int encryptionByte = deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress,null)).incrementEncryptionCounter(mContext,mContext.getResources().getString(com.renranor.datalock_resources.R.string.app_name_bt));
                    mBluetoothLeService.GetSecureRoleDev(deviceAddress,deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress,null)).getComputeSessionKeyC(),""+encryptionByte);
                    break;
             default:
                    AppLog.e("Response","ERROR : Unknown, Code : "+rawResponse[0]);
                    break;
            }
        }
        return false;
    }

    /** This is callback function which called as soon as data received from DataLock Hardware Device*/
    @Override
    public boolean commandSecureStart(String deviceAddress, byte[] rawResponse, String byteArrayToString) {
        // The index is taken before the length check.
        int deviceIndex = mBluetoothLeService.getGattObjectPosition(deviceAddress,null);
        if (rawResponse == null || rawResponse.length < 2) {
            AppLog.e("Response", "ERROR : Invalid Response Length");
            return false;
        }

        // 0x04 means the drive refused the credentials and the link is dropped. 0x00 carries the
        // first part of the secure-start data: the first 8 characters are cut, the rest starts
        // secureString, and the next block is requested at the row's counter, which then moves on
        // by 16. Example: counter 0 reads block 0 and leaves 16 stored. 0x0C restarts service
        // discovery and, falling through, is logged too.
        switch (rawResponse[1]) {
            case (byte) 0x04:
                AppLog.e("Response", "ERROR : Invalid Credentials, Code : " + rawResponse[1]);

                mBluetoothLeService.disconnect(deviceAddress);
                break;
            case (byte) 0x00:
                AppLog.i("Response","SUCCESS");
                if (mBluetoothLeService.getGattObjectPosition(deviceAddress,null) != -1) {
                    String response = byteArrayToString.replace(" ", "");
                    if (response.length() < 8) {
                        AppLog.e("Response", "ERROR : Invalid Response Length");
                        break;
                    }
                    String secureString = response.substring(8, response.length());
                    AppLog.i("DBTE : Secure String : ", secureString);
                    deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress,null)).setSecureString(secureString);
                    int counter = deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress,null)).getSecureStartResponseCounter();
                    mBluetoothLeService.readResponse(deviceAddress, counter);
                    counter = counter + 16;
                    deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress,null)).setSecureStartResponseCounter(counter);
                    deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress,null)).setShowEncryptionLabel(true);
                    notifyItemChanged(mBluetoothLeService.getGattObjectPosition(deviceAddress,null));
                }
                break;
             case (byte) 0x0C:
                AppLog.e("Response", "ERROR : Known Error but Unknown");
                deviceIndex = mBluetoothLeService.getGattObjectPosition(deviceAddress,null);
                new onServicesDiscovered().execute(deviceAddress, "" + deviceIndex);
                // falls through: this code is also logged as unknown
             default:
                AppLog.e("Response","ERROR : Unknown, Code : "+rawResponse[1]);
                break;
        }
        return false;
    }

    /** This is callback function which called as soon as data received from DataLock Hardware Device*/
    @Override
    public boolean commandReadResponse(String deviceAddress, byte[] rawResponse, String byteArrayToString) {
        // Collects the multi-block data that follows secure start and secure finish. A row flagged
        // by commandSecureFinish takes the first branch, where the data completes M2String, the
        // helper consumes it and secureQuery follows. Otherwise a raw reply under 16 bytes is the
        // last block of secure-start data and runs the key steps; a longer one is appended and the
        // next block requested.
        int deviceIndex=-1;
        if (rawResponse == null || rawResponse.length < 2) {
            AppLog.e("Response", "ERROR : Invalid Response Length");
            return false;
        }
        switch (rawResponse[1]) {
            case 0x00:
                AppLog.i("Response","SUCCESS");
                String response = byteArrayToString.replace(" ", "");
                if (response.length() < 8) {
                    AppLog.e("Response", "ERROR : Invalid Response Length");
                    break;
                }
                String M2_Value = response.substring(8, response.length());
                // isFromSecureFinish is set by commandSecureFinish and cleared right here, so only
                // one read reply is treated as secure-finish data.
                if (mBluetoothLeService.getGattObjectPosition(deviceAddress,null) != -1 && deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress,null)).isFromSecureFinish()) {
                    deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress,null)).setSecureStartResponseCounter(16);
                    deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress,null)).setFromSecureFinish(false);
                    String M2String = deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress,null)).getM2String();
                    M2String = M2String + M2_Value;
                    deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress,null)).setM2String(M2String);
                    AppLog.d("Response","DBTE : M2 : "+M2String);

                    deviceIndex = mBluetoothLeService.getGattObjectPosition(deviceAddress,null);

                    deviceList.get(deviceIndex).getCppUtils().printSecureState(deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress,null)).getUUID());
                    String secureFinishResponse = deviceList.get(deviceIndex).getCppUtils().receiveSecureFinish(M2String, deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress,null)).getUUID());
                    AppLog.i("Response","DBTE : ReceiveSecureFinish Response"+secureFinishResponse);
                    deviceList.get(deviceIndex).getCppUtils().printSecureState(deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress,null)).getUUID());
                    // The secure query reply is parsed in commandSecureQuery, which derives the
                    // session keys used by every later secure command.
                    mBluetoothLeService.secureQuery(deviceAddress);
                } else {
                    // A reply shorter than 16 bytes marks the end of the secure-start data; the
                    // counter goes back to 16, and that is the offset the secure-finish read in
                    // commandSecureFinish then asks for.
                    if (mBluetoothLeService.getGattObjectPosition(deviceAddress,null) != -1 && rawResponse.length < 16) {
                        deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress,null)).setSecureStartResponseCounter(16);
                        AppLog.i("Response","DBTE : Read Response : "+ M2_Value);
                        String secureString = deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress,null)).getSecureString();
                        secureString = secureString + M2_Value;
                        deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress,null)).setSecureString(secureString);
                        // Characters 2 to 17 become S and everything from character 18 on becomes
                        // B. Example: a 50-character secureString gives a 16-character S and a
                        // 32-character B; with fewer than 18 characters the handshake stops here.
                        if (secureString.length() < 18) {
                            AppLog.e("Response", "ERROR : Invalid Response Length");
                            return false;
                        }
                        String s = secureString.substring(2, 18);
                        deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress,null)).setS(s);
                        String B_Value = secureString.substring(18, secureString.length());
                        deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress,null)).setB(B_Value);
                        AppLog.i("Response","DBTE : Final Response : "+secureString);

                        deviceIndex = mBluetoothLeService.getGattObjectPosition(deviceAddress,null);
                        deviceList.get(deviceIndex).getCppUtils().printSecureState(deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress,null)).getUUID());
                        deviceList.get(deviceIndex).getCppUtils().receiveSecureStart(secureString, deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress,null)).getUUID());
                        deviceList.get(deviceIndex).getCppUtils().printSecureState(deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress,null)).getUUID());
                        deviceList.get(deviceIndex).getCppUtils().setIdentitySerialNo("*", deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress,null)).getDeviceID(), deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress,null)).getUUID());
                        deviceList.get(deviceIndex).getCppUtils().printSecureState(deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress,null)).getUUID());
                        deviceList.get(deviceIndex).getCppUtils().generateKey(deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress,null)).getUUID());
                        deviceList.get(deviceIndex).getCppUtils().printSecureState(deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress,null)).getUUID());
                        deviceList.get(deviceIndex).getCppUtils().computeMastersecret(deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress,null)).getUUID());
                        deviceList.get(deviceIndex).getCppUtils().printSecureState(deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress,null)).getUUID());
                        String am = "";

                        try {
                            am = deviceList.get(deviceIndex).getCppUtils().composeSecureFinish(deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress,null)).getUUID());
                        } catch (Error | Exception error) {
                            mBluetoothLeService.getGattObject(deviceAddress).close();
                            return false;
                        }

                        AppLog.i("Response","DBTE : ComposeSecureFinish Response : "+am);
                        deviceList.get(deviceIndex).getCppUtils().printSecureState(deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress,null)).getUUID());
                        deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress,null)).setAM1(am);

                        // Split the hex string (without its last 8 chars) into 10-byte chunks, each prefixed with 0x11
                        int chunkLimit = am.length() - 8;
                        int j = 0;
                        byte[] bytes = new byte[10];
                        bytes[j] = 0x11;
                        ArrayList<byte[]> arrayList = new ArrayList<>();
                        j++;
                        int count = 0;
                        int c = 0;
                        // Every nine hex pairs fill one chunk after its 0x11 marker; c counts
                        // pairs in the current chunk and j is the next free byte. Pairs after the
                        // last full group of nine stay in a partial array that is replaced below
                        // rather than added. Example: am of 44 characters gives chunkLimit 36, 18
                        // pairs and two full chunks.
                        while (count < chunkLimit) {
                            c++;
                            bytes[j] = (byte) Integer.parseInt(am.substring(count, count + 2), 16);
                            j++;
                            count = count + 2;
                            if (c == 9) {
                                arrayList.add(bytes);
                                bytes = new byte[10];
                                j = 0;
                                bytes[j] = 0x11;
                                c = 0;
                                j++;
                            }
                        }
                        // The final list entry is built by getStringByte from the last 16
                        // characters, so in the 44-character example the list holds three arrays
                        // and characters 28 to 35 appear in both the second and third. With 15 or
                        // fewer characters no chunk is stored or sent.
                        if (am.length() > 15) {
                            am = am.substring(am.length() - 16, am.length());
                            bytes = deviceList.get(deviceIndex).getCppUtils().getStringByte(am);
                            arrayList.add(bytes);

                            deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress,null)).setAM1Chunk(arrayList);
                            // Chunk 0 goes out with appendArgument here, starting from the row's
                            // counter, which disconnectDevice resets to 0; commandAppendArgument
                            // sends the remaining chunks and finally SecureFinish.
                            chunkCounter = deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress,null)).getChunkCounter();
                            mBluetoothLeService.appendArgument(deviceAddress, deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress,null)).getAM1Chunk().get(chunkCounter), chunkCounter);
                            chunkCounter++;
                            deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress,null)).setChunkCounter(chunkCounter);
                        }

                    } else {
                        // Replies of 16 bytes or more are appended to secureString and the next
                        // block is requested at counter plus 16, repeating until a short reply
                        // arrives.
                        AppLog.e("Response","DBTE : Read Response : "+M2_Value);
                        if (mBluetoothLeService.getGattObjectPosition(deviceAddress,null) != -1) {
                            String secureString = deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress,null)).getSecureString();
                            secureString = secureString + M2_Value;
                            deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress,null)).setSecureString(secureString);
                            int count = deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress,null)).getSecureStartResponseCounter();
                            mBluetoothLeService.readResponse(deviceAddress, count);
                            count = count + 16;
                            deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress,null)).setSecureStartResponseCounter(count);
                        }
                    }
                }
                break;
            default:
                AppLog.e("Response","ERROR : Unknown, Code : "+rawResponse[1]);
                break;
        }
        return false;
    }


    /********************************************************************************************************
     ********************************** General Interface Implementation Method ***************************
     ********************************************************************************************************/

    @Override
    public boolean commandStatusNooperation(String Address, byte[] statusNoOperation) {
        // A successful no-operation reply leads on to getFirmwareVersion, handled in
        // commandGetFirmwareVersionPartOne; any other code stops the chain here.
        if (statusNoOperation[1] == 0x00) {
            mBluetoothLeService.getFirmwareVersion(Address);
        }
        return false;
    }

    @Override
    public boolean commandAppendArgument(String Address, byte[] response) {

        // Drives chunk sending. chunkLength is the last index, so chunks before it go out one per
        // success reply and the last one travels with the closing command. Example with three
        // chunks: chunk 0 sent from commandReadResponse leaves counter 1; the next reply sends
        // chunk 1, counter 2; the next finds 2 < 2 false and sends chunk 2 with SecureFinish,
        // resetting the counter to 0.
        if (response[1] == (byte) 0x00) {
            int index = mBluetoothLeService.getGattObjectPosition(Address, null);
            AppLog.i("Response", "commandAppendArgument SUCCESS   " + deviceList.get(index).getAM1Chunk().size());
            chunkCounter = deviceList.get(index).getChunkCounter();
            int chunkLength = deviceList.get(index).getAM1Chunk().size() - 1;
            if (chunkCounter < chunkLength) {
                // The long-password and name flags mean the chunks carry a secured payload rather
                // than handshake data, so each one goes out with secureAppendArgument and a
                // freshly advanced encryption counter.
                if (deviceList.get(index).isLongPassword() || deviceList.get(index).isUnlockWithLongPassword() || deviceList.get(index).isNameSetUsingAppendArgument() || deviceList.get(index).isChangePasswordLong() || deviceList.get(index).isAuthenticateWithLongPassword()) {
                    int encryptionCounter = deviceList.get(index).incrementEncryptionCounter(mContext, getString(com.renranor.datalock_resources.R.string.app_name_plus));
                    mBluetoothLeService.secureAppendArgument(Address, deviceList.get(index).getAM1Chunk().get(chunkCounter), chunkCounter, encryptionCounter);
                } else {
                    mBluetoothLeService.appendArgument(Address, deviceList.get(index).getAM1Chunk().get(chunkCounter), chunkCounter);
                }
                chunkCounter++;
                deviceList.get(index).setChunkCounter(chunkCounter);

            } else {
                // The else-if order decides which command closes the transfer: plain handshake
                // when no flag is set, then name, create password, unlock, change password and
                // authenticate. Each branch clears its own flag before sending, so a later reply
                // for the same row does not repeat the command.
                if (!deviceList.get(index).isChangePasswordLong() && !deviceList.get(index).isNameSetUsingAppendArgument() && !deviceList.get(index).isLongPassword() && !deviceList.get(index).isUnlockWithLongPassword() && !deviceList.get(index).isAuthenticateWithLongPassword()) {

                    mBluetoothLeService.SecureFinish(Address, deviceList.get(index).getAM1Chunk().get(chunkCounter));
                    chunkCounter = 0;
                    deviceList.get(index).setChunkCounter(chunkCounter);

                } else if (deviceList.get(index).isNameSetUsingAppendArgument()) {
                    deviceList.get(index).setNameSetUsingAppendArgument(false);
                    int encryptionCounter = deviceList.get(index).incrementEncryptionCounter(mContext, getString(com.renranor.datalock_resources.R.string.app_name_bt));
                    // The last chunk's bytes are turned into hex text and back into a string,
                    // which the secure command takes as the name or password argument.
                    mBluetoothLeService.secureChangeName(Address, AppConstants.hexToString(AppConstants.bytesToHex(deviceList.get(index).getAM1Chunk().get(chunkCounter))), deviceList.get(index).getComputeSessionKeyC(), String.valueOf(encryptionCounter), false);
                    chunkCounter = 0;
                    deviceList.get(index).setChunkCounter(chunkCounter);
                } else if (deviceList.get(index).isLongPassword()) {
                    deviceList.get(index).setLongPassword(false);
                    int encryptionCounter = deviceList.get(index).incrementEncryptionCounter(mContext, getString(com.renranor.datalock_resources.R.string.app_name_bt));
                    mBluetoothLeService.secureCreatePassword(Address, deviceList.get(index).getDeviceID(), AppConstants.hexToString(AppConstants.bytesToHex(deviceList.get(index).getAM1Chunk().get(chunkCounter))), deviceList.get(index).getComputeSessionKeyC(), String.valueOf(encryptionCounter), true, false, false);
                    chunkCounter = 0;
                    deviceList.get(index).setChunkCounter(chunkCounter);
                } else if (deviceList.get(index).isUnlockWithLongPassword()) {
                    deviceList.get(index).setUnlockWithLongPassword(false);
                    int encryptionCounter = deviceList.get(index).incrementEncryptionCounter(mContext, getString(com.renranor.datalock_resources.R.string.app_name_bt));
                    boolean isChangePasswordInProgress = false;
                    // An open ChangePasswordActivity, or an UnlockActivity that is not in unlock
                    // mode, marks this unlock as part of a password change when it is passed to
                    // secureUnlock.
                    if (ChangePasswordActivity.getInstance() != null || (UnlockActivity.getInstance() != null && !UnlockActivity.getInstance().isUnlock)) {
                        isChangePasswordInProgress = true;
                    }
                    mBluetoothLeService.secureUnlock(Address, deviceList.get(index).getComputeSessionKeyC(), String.valueOf(encryptionCounter), AppConstants.hexToString(AppConstants.bytesToHex(deviceList.get(index).getAM1Chunk().get(chunkCounter))), true, isChangePasswordInProgress);
                    chunkCounter = 0;
                    deviceList.get(index).setChunkCounter(chunkCounter);
                } else if (deviceList.get(index).isChangePasswordLong()) {
                    deviceList.get(index).setChangePasswordLong(false);
                    int encryptionCounter = deviceList.get(index).incrementEncryptionCounter(mContext, getString(com.renranor.datalock_resources.R.string.app_name_bt));
                    mBluetoothLeService.secureCreatePassword(Address, deviceList.get(index).getDeviceID(), AppConstants.hexToString(AppConstants.bytesToHex(deviceList.get(index).getAM1Chunk().get(chunkCounter))), deviceList.get(index).getComputeSessionKeyC(), String.valueOf(encryptionCounter), true, false, true);
                    chunkCounter = 0;
                    deviceList.get(index).setChunkCounter(chunkCounter);
                } else if (deviceList.get(index).isAuthenticateWithLongPassword()) {
                    deviceList.get(index).setAuthenticateWithLongPassword(false);
                    int encryptionCounter = deviceList.get(index).incrementEncryptionCounter(mContext, getString(com.renranor.datalock_resources.R.string.app_name_bt));
                    mBluetoothLeService.secureAuthenticate(Address, deviceList.get(index).getComputeSessionKeyC(), String.valueOf(encryptionCounter), AppConstants.hexToString(AppConstants.bytesToHex(deviceList.get(index).getAM1Chunk().get(chunkCounter))), true, true);
                    chunkCounter = 0;
                    deviceList.get(index).setChunkCounter(chunkCounter);
                }
            }

        } else {
            AppLog.e("Response", "ERROR : Unknown, Code : " + response[1]);
        }

        return false;
    }

    @Override
    public boolean commandSecureFinish(String Address, byte[] response, String hexResponse) {
        // On success the payload after the first 8 characters starts M2String and the row is
        // flagged so the next read reply is treated as secure-finish data. Both message counters
        // then restart at 1 for the new session. Code 3 marks the row and disconnects it; every
        // other failure is only logged.
        if (mBluetoothLeService.getGattObjectPosition(Address, null) != -1 && response[1] == 0) {
            AppLog.i("Response", "SUCCESS");
            hexResponse = hexResponse.replace(" ", "");
            String m2ToM7String = hexResponse.substring(8, hexResponse.length());
            deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setFromSecureFinish(true);
            deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setM2String(m2ToM7String);
            mBluetoothLeService.readResponse(Address, deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).getSecureStartResponseCounter());
            deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setEncryptionCounter(1, mContext, mContext.getResources().getString(com.renranor.datalock_resources.R.string.app_name_bt));
            deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setDecryptionCounter(1);
        } else {
            AppLog.e("Response", "ERROR : Unknown, Code : " + response[1]);
            if (response[1] == 3) {
                if (mBluetoothLeService.getGattObjectPosition(Address, null) != -1)
                    deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setCompleteEncryptionProcess(false);
                mBluetoothLeService.disconnect(Address);
            }
        }
        return false;
    }

    @Override
    public boolean commandSecureQuery(String Address, byte[] response, String hexResponse) {
        // Runs its body once per connection: actionGattConnected and disconnectDevice clear
        // isSecureQueryPerformed and this method sets it. Fields come from fixed offsets in the
        // hex text: characters 10-11 the key byte, 14-15 the status counter, 16-17 the command
        // counter, 18 onward the session ID. Example: "07" at 16-17 makes the encryption counter 7
        // and "0A" at 14-15 the decryption counter 10.
        if (mBluetoothLeService.getGattObjectPosition(Address, null) != -1) {
            if (!deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).isSecureQueryPerformed()) {
                if (response[1] == 0) {
                    AppLog.i("Response", "SUCCESS");
                    AppLog.i("Response", "Current Parameter information Below :");
                    deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setEncrypted(true);

                    // break the Response into hex string
                    hexResponse = hexResponse.replace(" ", "");
                    AppLog.d("Response", "DBTE : Status Byte length : " + hexResponse.length());
                    String currentKeyResponse = hexResponse.substring(10, 12);
                    AppLog.d("Response", "DBTE : Current Key Response : " + currentKeyResponse);
                    String statusMessageCounter = hexResponse.substring(14, 16);
                    AppLog.d("Response", "DBTE : Status Message Counter : " + statusMessageCounter);
                    String commandMessageCounter = hexResponse.substring(16, 18);
                    AppLog.d("Response", "DBTE : Command Message Counter : " + commandMessageCounter);
                    String SessionID = hexResponse.substring(18, hexResponse.length());
                    AppLog.d("Response", "DBTE : Session ID : " + SessionID);

                    // The key byte is passed to the helper twice, once for the command key and
                    // once for the response key; the command key is the value every later secure
                    // command in this class sends.
                    int intStatusByte = Integer.parseInt(currentKeyResponse, 16);
                    String computeSessionKeyC = deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).getCppUtils().computeSessionKeyIVCMD(intStatusByte, deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).getUUID());
                    deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setComputeSessionKeyC(computeSessionKeyC);
                    int commandCounter = Integer.parseInt(commandMessageCounter, 16);
                    deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setEncryptionCounter(commandCounter, mContext, mContext.getResources().getString(com.renranor.datalock_resources.R.string.app_name_bt));
                    AppLog.d("Response", "DBTE : Encryption Counter (" + Address + ") : " + commandCounter);
                    int statusCounter = Integer.parseInt(statusMessageCounter, 16);
                    deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setDecryptionCounter(statusCounter);
                    AppLog.d("Response", "DBTE : Compute Session Key CMD : " + computeSessionKeyC);
                    String computeSessionKeyS = deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).getCppUtils().computeSessionKeyIVRSP(intStatusByte, deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).getUUID());
                    deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setComputeSessionKeyS(computeSessionKeyS);
                    AppLog.d("Response", "DBTE : Compute Session Key RSP : " + computeSessionKeyS);
                    deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setSecureQueryPerformed(true);

                    // If the row's operation is already marked completed, the role is requested
                    // again; otherwise the row is marked fetched, complete and done without
                    // sending anything further.
                    if(deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).isOperationCompleted()){
                        int encryptionCounter = deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).incrementEncryptionCounter(mContext, mContext.getResources().getString(com.renranor.datalock_resources.R.string.app_name_bt));
                        mBluetoothLeService.GetSecureRoleDev(Address, deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).getComputeSessionKeyC(), encryptionCounter+"");
                    }else{
                        deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setDeviceIdFetched(true);
                        deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setEncryptionProcessComplete(true);
                        deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setOperationCompleted(true);
                    }
                    AppLog.i("Response", "SUCCESS : Secure Query Performed Successfuly.");
                } else {
                    AppLog.e("Response", "ERROR : Unknown, Code : " + response[1]);
                }
            } else {
                AppLog.e("Response", "OTHER : Secure Query Already Performed ");
            }
        } else {
            AppLog.e("Response", "OTHER : Secure Query Already Performed ");
        }
        return false;
    }

    /**
     * Command Success callback of get Firmware version
     *
     * @param gattObjectAddress : Parameter gattObjectAddress is type of String
     * @param deviceFW          : Raw response bytes of the get firmware version command
     */
    @Override
    public boolean commandGetFirmwareVersionPartOne(String gattObjectAddress, byte[] deviceFW) {
        // Parses the reply as text: hex of all bytes, first 8 hex characters dropped, the rest
        // made readable, the part before the first comma kept and spaces removed. Example:
        // readable "2 .1,x" gives "2.1". getDeviceID then starts the device ID step handled by
        // commandDeviceID.
        if (deviceFW[1] == 0) {
            AppLog.i("Response", "SUCCESS");
            String hexStringFW = AppConstants.bytesToHex(deviceFW);
            AppLog.i("Response", "Firmware Version Raw Response : " + hexStringFW);
            String hexToInit = hexStringFW.substring(8).trim();
            String FW = AppConstants.hexStringToReadableString(hexToInit);
            AppLog.i("Response", "Firmware Version Readable Response : " + FW);
            FW = FW.split(",")[0];
            AppLog.i("Response", "Firmware Version : " + FW);
            String FWString = FW.replaceAll(" ", "");

            if (mBluetoothLeService.getGattObjectPosition(gattObjectAddress, null) != -1) {
                deviceList.get(mBluetoothLeService.getGattObjectPosition(gattObjectAddress, null)).setFirmwareVersion(FWString);
                mBluetoothLeService.getDeviceID(gattObjectAddress, deviceList.get(mBluetoothLeService.getGattObjectPosition(gattObjectAddress, null)));
            }
        } else {
            AppLog.e("Response", "ERROR : Unknown, Code : " + deviceFW[1]);
        }
        return false;
    }

    @Override
    public boolean commandGetPackageDescription(String address, byte[] gpDescription) {
        // Same parsing as the firmware reply, but the result is stored as both the package
        // description and the firmware version. Package descriptions "8" and "9" later allow the
        // offline-unlock and lock-override settings in callDriveStatusAPI.processResponse and
        // performSettingsControl.
        if (mBluetoothLeService.getGattObjectPosition(address, null) != -1) {
            if (gpDescription[1] == 0) {
                AppLog.i("Response", "SUCCESS");
                String hexStringFW = AppConstants.bytesToHex(gpDescription);
                AppLog.i("Response", "Package Description Raw Response : " + hexStringFW);
                String hexToInit = hexStringFW.substring(8).trim();
                String FW = AppConstants.hexStringToReadableString(hexToInit);
                AppLog.i("Response", "Package Description Readable Response : " + FW);
                String packageDescription = FW.split(",")[0];
                AppLog.i("Response", "Package Description : " + packageDescription);
                String FWString = packageDescription.replaceAll(" ", "");
                deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).setPackageDescription(FWString);

                deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).setFirmwareVersion(FWString);

                // the full readable response decides whether a no-operation status is sent first
                if (FW.equalsIgnoreCase("0") || FW.equalsIgnoreCase("10") || FW.equalsIgnoreCase("11")) {
                    mBluetoothLeService.statusNoOperation(address, "314159265358E475", false);
                } else {
                    mBluetoothLeService.getFirmwareVersion(address);
                }
            } else {
                AppLog.e("Response", "ERROR : Unknown, Code : " + gpDescription[1]);
            }
        } else {
            AppLog.e("Response", "ERROR : Unknown, Code : " + gpDescription[1]);
        }
        return false;
    }

    @Override
    public boolean commandDeleteAll(final String Address, byte[] response) {
        // 0x04 shows the failure and reports it; 0x00 marks the row done, reports the wipe and
        // tells the user the drive needs provisioning. Each server report runs on a new thread
        // that builds and queues the request, and the row is looked up again inside that thread.
        AppLog.e("Response", "commandDeleteAll: " + response[1]);
        //1 byte because we want to check the error message
        if (response[1] == 0x04) {
            AppConstants.ShowAlertWithOneButton(getString(com.renranor.datalock_resources.R.string.Alert_Adminstrator_Title), getString(com.renranor.datalock_resources.R.string.Message_DeleteAll_Failed), null, false, mContext);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    new updateAdminUnlockStatusAPI(Preferences.getString(mContext, "STR_USERNAME"), mBluetoothLeService.getDeviceList().get(mBluetoothLeService.getGattObjectPosition(Address, null)).getSerialNumber(), Address, getResources().getString(com.renranor.datalock_resources.R.string.Message_Reset_Failed_To_Drive), WebServices.OPERATION_ADMIN).init();
                }
            }).start();
        } else if (response[1] == 0x00) {
            deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setEncryptionProcessComplete(true);
            deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setShowEncryptionLabel(false);
            notifyItemChanged(mBluetoothLeService.getGattObjectPosition(Address, null));
            AppLog.i("Response", "SUCCESS");
            deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setEncryptionProcessComplete(true);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    new updateAdminUnlockStatusAPI(Preferences.getString(mContext, "STR_USERNAME"), mBluetoothLeService.getDeviceList().get(mBluetoothLeService.getGattObjectPosition(Address, null)).getSerialNumber(), Address, getString(com.renranor.datalock_resources.R.string.Drive_Wiped_Out), WebServices.OPERATION_ADMIN).init();
                }
            }).start();
            AppConstants.ShowAlertWithOneButton(getResources().getString(com.renranor.datalock_resources.R.string.Alert_Adminstrator_Title), getString(com.renranor.datalock_resources.R.string.Drive_Need_Provision), null, false, mContext);
        } else {
            AppLog.e("Response", "ERROR : Unknown, Code : " + response[1]);
        }
        return false;
    }


    @Override
    public boolean commandAuthenticate(String deviceAddress, byte[] values) {
        // Serves two callers. When the first key in this address's command map belongs to it,
        // server commands are pending: success clears the admin-authentication flag and runs that
        // key through performSettingsControl, and 0x04 ends the sequence with a provisioning
        // alert. Otherwise it is a user-started authenticate: 0x04 reports failure, and success
        // may be followed by a change to the saved user password.
        if (!isContainKey(apiCommandMap.get(deviceAddress), deviceAddress)) {
            if (values[1] == 0x04) {
                //FAILURE
                int position = mBluetoothLeService.getGattObjectPosition(deviceAddress, null);
                if (position != -1) {
                    deviceList.get(position).setEncryptionProcessComplete(true);
                    deviceList.get(position).setShowEncryptionLabel(false);
                    notifyItemChanged(position);
                    deviceList.get(position).setLockStatusBytes(values);
                    notifyDataSetChanged();
                }
                mBluetoothLeService.broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN", false, DeviceScanActivity.this.getString(com.renranor.datalock_resources.R.string.unlocking_device));
                mBluetoothLeService.broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_AUTHENTICATE_SCREEN", false, DeviceScanActivity.this.getString(com.renranor.datalock_resources.R.string.authenticating_device));
                AppConstants.ShowAlertWithOneButton(DeviceScanActivity.this.getResources().getString(com.renranor.datalock_resources.R.string.Title_Authenticate),
                        getString(com.renranor.datalock_resources.R.string.Message_Failed_Authenticate_Drive), null, false, mContext);
                if (position == -1) {
                    return false; // no drive left to report on
                }
                updateAdminUnlockStatusAPI callDriveAPI = new updateAdminUnlockStatusAPI(Preferences.getString(mContext, "STR_USERNAME"),
                        mBluetoothLeService.getDeviceList().get(mBluetoothLeService.getGattObjectPosition(deviceAddress, null)).getSerialNumber(), deviceAddress, getString(com.renranor.datalock_resources.R.string.Message_Failed_Authenticate_Drive),
                        WebServices.OPERATION_AUTHENTICATE);
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        callDriveAPI.init();
                    }
                });
                t.start();
            } else if ((mBluetoothLeService.getGattObjectPosition(deviceAddress, null) != -1) && values[1] == 0x00) {
                AppLog.i("Response", "SUCCESS");
                // The follow-up change runs only when no create or change password screen is open,
                // an admin password is saved for the drive and the row is flagged for a user
                // password.
                if ((CreatePasswordActivity.getInstance() == null && ChangePasswordActivity.getInstance() == null &&
                        (Preferences.getString(mContext, "STR_DRIVE_ADMIN_PASSWORD_" + deviceAddress) != null) &&
                        (Preferences.getString(mContext, "STR_DRIVE_ADMIN_PASSWORD_" + deviceAddress).length() > 0)
                        && deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress, null)).isUserPassword())) {
                    int encryptionCounter = deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress, null)).incrementEncryptionCounter(mContext, mContext.getResources().getString(com.renranor.datalock_resources.R.string.app_name_bt));
                    mBluetoothLeService.secureChangePassword(deviceAddress, Preferences.getString(mContext, "STR_DRIVE_USER_PASSWORD_" + deviceAddress), deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress, null)).getComputeSessionKeyC(), "" + encryptionCounter, false, false);
                    deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress, null)).setUserPassword(true);
                }
                deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress, null)).setLockStatusBytes(values);
                notifyDataSetChanged();
                mBluetoothLeService.broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_AUTHENTICATE_SCREEN", false, DeviceScanActivity.this.getString(com.renranor.datalock_resources.R.string.authenticating_device));
                mBluetoothLeService.broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN", false, DeviceScanActivity.this.getString(com.renranor.datalock_resources.R.string.unlocking_device));
            } else {
                AppLog.e("Response", "ERROR : Unknown, Code : " + values[0]);
            }
        } else if (mBluetoothLeService.getGattObjectPosition(deviceAddress, null) != -1 && values[1] == 0x00) {
            deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress, null)).setAdminAuthenticationRequire(false);
            // keyAt(0) is the first key in ArrayMap order, which is sorted by key hash, not by the
            // order in which the server commands were added.
            if (apiCommandMap.size() > 0 && apiCommandMap.get(deviceAddress) != null && apiCommandMap.get(deviceAddress).size() > 0) {
                AppLog.e("Response", "commandAuthenticate: " + apiCommandMap.get(deviceAddress).keyAt(0));
                deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress, null)).setLockStatusBytes(values);
                notifyDataSetChanged();
                performSettingsControl(apiCommandMap.get(deviceAddress).keyAt(0));
            }
        } else if (mBluetoothLeService.getGattObjectPosition(deviceAddress, null) != -1 && values[1] == 0x04) {
            // closeTimer stops the service's timer for this drive before the row is marked
            // finished and the failure alert is shown.
            mBluetoothLeService.closeTimer(deviceAddress);
            deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress, null)).setCompleteEncryptionProcess(true);
            deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress, null)).setOperationCompleted(true);
            deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress, null)).setEncrypted(true);
            AppConstants.ShowAlertWithOneButton("Drive Provisioning Failed", "Authentication failed.", "OK", false, DeviceScanActivity.this);
        }
        return false;
    }

    @Override
    public boolean commandGetRole(String deviceAddress, byte[] values) {

        // Clears the serial number before asking for it, because commandSerialNo and
        // commandSerialNoLong build it by appending each reply part. Example: parts "AB12" and
        // "CD34" end as "AB12CD34".
        if (mBluetoothLeService.getGattObjectPosition(deviceAddress, null) != -1 && values[1] == 0x00) {
            AppLog.i("Response", "SUCCESS");
            deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress, null)).setShowEncryptionLabel(true);
            notifyItemChanged(mBluetoothLeService.getGattObjectPosition(deviceAddress, null));
            deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress, null)).setLockStatusBytes(values);
            int encryptionCounter = deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress, null)).incrementEncryptionCounter(mContext, mContext.getResources().getString(com.renranor.datalock_resources.R.string.app_name_bt));
            deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress, null)).setSerialNumber("");
            notifyDataSetChanged();
            mBluetoothLeService.secureNewSerialNo(deviceAddress, deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress, null)).getComputeSessionKeyC(), "" + encryptionCounter);
        } else {
            AppLog.e("Response", "ERROR : Unknown, Code : " + values[0]);
        }
        return false;

    }

    @Override
    public boolean commandSerialNo(String deviceAddress, byte[] values) {
        // Character 7 of the binary text of byte 2 set to '1' means more serial data follows,
        // fetched with the long request and appended in commandSerialNoLong. Either way the reply
        // text from character 4 on is appended. Without that bit the serial is complete: ID and
        // serial go to SettingsDataManager and app data is requested.
        if (mBluetoothLeService.getGattObjectPosition(deviceAddress, null) != -1 && values[1] == 0x00) {
            AppLog.i("Response", "SUCCESS");
            String bits = AppConstants.byteToBinary(values[2]);
            if(bits.charAt(7) == '1'){
                String reply = new String(values);
                String serialNumber = deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress, null)).getSerialNumber() + reply.substring(4);
                deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress, null)).setSerialNumber(serialNumber);
                int encryptionCounter = deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress, null)).incrementEncryptionCounter(mContext, mContext.getResources().getString(com.renranor.datalock_resources.R.string.app_name_bt));
                mBluetoothLeService.secureNewSerialNoLongResponse(deviceAddress, deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress, null)).getComputeSessionKeyC(), "" + encryptionCounter);
            }else if (mBluetoothLeService.getGattObjectPosition(deviceAddress, null) != -1) {
                String reply = new String(values);
                String serialNumber = deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress, null)).getSerialNumber() + reply.substring(4);
                deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress, null)).setSerialNumber(serialNumber);
                deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress, null)).setShowSerialNumber(true);
                int position = mBluetoothLeService.getGattObjectPosition(deviceAddress, null);
                int encryptionCounter = deviceList.get(position).incrementEncryptionCounter(mContext, mContext.getResources().getString(com.renranor.datalock_resources.R.string.app_name_bt));
                SettingsDataManager data = SettingsDataManager.getInstance(DeviceScanActivity.this.getApplicationContext(), deviceList.get(position).getDeviceAddress());
                data.setDeviceId(deviceList.get(position).getDeviceID());
                data.setDeviceSerialNumber(deviceList.get(position).getSerialNumber());
                mBluetoothLeService.secureGetAppDataCommand(deviceAddress, deviceList.get(position).getComputeSessionKeyC(), "" + encryptionCounter, true);
            }
        }

        // The base class also receives the reply, and its return value becomes this handler's
        // result.
        return super.commandSerialNo(deviceAddress, values);
    }

    @Override
    public boolean commandReadOnlySet(String deviceAddress, byte[] values) {
        // Without pending server commands, a successful read-only reply is followed by locking the
        // drive with secureLockDev. With pending commands, success removes the IsReadOnly key,
        // which fires the map callback that starts the next pending command or finishes the
        // sequence.
        if (!isContainKey(apiCommandMap.get(deviceAddress), deviceAddress)) {
            if (mBluetoothLeService.getGattObjectPosition(deviceAddress, null) != -1 && values[1] == 0x00) {
                AppLog.i("Response", "SUCCESS");
                deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress, null)).setLockStatusBytes(values);
                int encryptionCounter = deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress, null)).incrementEncryptionCounter(this, mContext.getResources().getString(com.renranor.datalock_resources.R.string.app_name_bt));
                mBluetoothLeService.secureLockDev(deviceAddress, deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress, null)).getComputeSessionKeyC(), "" + encryptionCounter);
            } else {
                AppLog.e("Response", "ERROR : Unknown, Code : " + values[0]);
            }
        } else if (mBluetoothLeService.getGattObjectPosition(deviceAddress, null) != -1 && values[1] == 0x00) {
            isReadOnlyRunning = false;
            if(apiCommandMap.get(deviceAddress).containsKey("IsReadOnly/" + deviceAddress)) {
                apiCommandMap.get(deviceAddress).remove("IsReadOnly/" + deviceAddress);
            }
        }

        return false;
    }

    @Override
    public boolean commandSerialNoLong(String deviceAddress, byte[] values) {

        // Last part of a long serial number: it is appended, shown, the row marked fetched and due
        // an unlock-success update, and ID and serial are saved before app data is requested, the
        // same finish as commandSerialNo.
        if (mBluetoothLeService.getGattObjectPosition(deviceAddress, null) != -1 && values[1] == 0x00) {
            AppLog.i("Response", "SUCCESS");
            String reply = new String(values);
            String serialNumber = deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress, null)).getSerialNumber() + reply.substring(4);
            deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress, null)).setSerialNumber(serialNumber);
            deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress, null)).setShowSerialNumber(true);
            deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress, null)).setDeviceIdFetched(true);
            deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress, null)).setShouldUpdateUnlockSuccess(true);
            notifyItemChanged(mBluetoothLeService.getGattObjectPosition(deviceAddress, null));
            int position = mBluetoothLeService.getGattObjectPosition(deviceAddress, null);
            int encryptionCounter = deviceList.get(position).incrementEncryptionCounter(mContext, mContext.getResources().getString(com.renranor.datalock_resources.R.string.app_name_bt));
            SettingsDataManager data = SettingsDataManager.getInstance(DeviceScanActivity.this.getApplicationContext(), deviceList.get(position).getDeviceAddress());
            data.setDeviceId(deviceList.get(position).getDeviceID());
            data.setDeviceSerialNumber(deviceList.get(position).getSerialNumber());
            mBluetoothLeService.secureGetAppDataCommand(deviceAddress, deviceList.get(position).getComputeSessionKeyC(), "" + encryptionCounter, true);
        } else {
            AppLog.e("Response", "ERROR : Unknown, Code : " + values[0]);
        }
        return false;
    }

    @Override
    public boolean commandInactivityTimeOutGet(String deviceAddress, String command, String reply, byte[] values) {

        // Only commands longer than 14 characters carry a value. The last two characters of the
        // reply are hex, so "1E" becomes "30" as the auto-lock timing. The settings screen, if
        // open, is refreshed by calling its onResume.
        if (mBluetoothLeService.getGattObjectPosition(deviceAddress, null) != -1 && values[1] == 0x00) {
            AppLog.i("Response", "SUCCESS :: "+reply.substring(reply.length()-2).trim());
            if (command.length() > 14) {
                String autoLock = reply.substring(reply.length()-2).trim();
                deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress, null)).setAutoLockTiming("" + Integer.parseInt(autoLock, 16));
                deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress, null)).setDeviceIdFetched(true);
                if (SettingsActivity.getInstance() != null) {
                    SettingsActivity.getInstance().onResume();
                }
            } else {
                AppLog.e("Response", "ERROR : Unknown, Code : " + values[0]);
            }
        }
        return false;
    }

    @Override
    public boolean commandInactivityTimeOutSet(String deviceAddress, byte[] values) {
        // Success clears the pending-timeout flag set by performSettingsControl, refreshes the
        // settings screen, hides the auto-lock progress, tells other screens and removes any
        // pending InactivityAutolock key so the next command can start.
        if (values[1] == 0x00) {
            SettingsDataManager.getInstance(mContext, deviceAddress).setNeedToSetInactivityTimeout(false);
            if (SettingsActivity.getInstance() != null) {
                SettingsActivity.getInstance().onResume();
            }
            mBluetoothLeService.broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_AUTOLOCK_SCREEN", false, DeviceScanActivity.this.getString(com.renranor.datalock_resources.R.string.writing));
            broadcastStatusUpdate(deviceAddress);
            if(apiCommandMap.get(deviceAddress) != null && apiCommandMap.get(deviceAddress).containsKey("InactivityAutolock/" + deviceAddress)) {
                apiCommandMap.get(deviceAddress).remove("InactivityAutolock/" + deviceAddress);
            }

        }
        return false;
    }

    @Override
    public boolean commandUnlock(String address, byte [] value)
    {
        // Byte 1 value 4 is a wrong password and 0 is success. Both record the status bytes, hide
        // progress and broadcast the change. A failed admin unlock, started by a pending
        // DriveAdminUnlock command, reports the remaining attempts to the server. Success tracks
        // the unlock with the Mixpanel library, reports it for both roles and removes the
        // DriveAdminUnlock key.
        if(mBluetoothLeService.getGattObjectPosition(address, null) != -1 && value[1] == 4) //Invalid password
        {
            AppLog.e("Response", "ERROR : Invalid Credentials"+value[1]);

            deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).setEncryptionProcessComplete(true);
            deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).setShowEncryptionLabel(false);
            notifyItemChanged(mBluetoothLeService.getGattObjectPosition(address, null));

            deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).setLockStatusBytes(value);

            if(deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).isAdminUnlock())
            {
                deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).setAdminUnlock(false);

                String username = Preferences.getString(mContext, "STR_USERNAME");

                String serialNumber = mBluetoothLeService.getDeviceList().get(mBluetoothLeService.getGattObjectPosition(address, null)).getSerialNumber();

                // The report text fills the Remaining_Attempts format with the row's
                // wrong-password counter.
                String message = String.format(getString(com.renranor.datalock_resources.R.string.Remaining_Attempts), deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).getWrongPasswordCounter());

                String operation = WebServices.OPERATION_UNLOCK;

                updateAdminUnlockStatusAPI statusApi = new updateAdminUnlockStatusAPI(username, serialNumber, address, message, operation);

                Runnable sendUpdatesToServer = () -> statusApi.init();

                // for starting the thread
                Thread send = new Thread(sendUpdatesToServer);
                send.start();
            }
            else
            {
                deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).setAdminUnlock(false);
            }


            if(progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }
            notifyDataSetChanged();

            // The long-password flags pick the authenticating message instead of the unlocking
            // one; either broadcast hides the unlock screen's progress.
            if(!deviceList.get(getGattObjectPosition(address)).isChangePasswordLong() && !deviceList.get(getGattObjectPosition(address)).isLongPassword())
                mBluetoothLeService.broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN", false, getString(com.renranor.datalock_resources.R.string.unlocking_device));
            else
                mBluetoothLeService.broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN", false, getString(com.renranor.datalock_resources.R.string.authenticating_device));

            broadcastStatusUpdate(address);

            if (mBluetoothLeService.getGattObjectPosition(address, null) != -1 && value[1] == 0 )//success
            {
                if (apiCommandMap.get(address).containsKey("DriveAdminUnlock/" + address)) {
                    apiCommandMap.get(address).remove("DriveAdminUnlock/" + address);
                }
            }

            return false;
        }
        else if(mBluetoothLeService.getGattObjectPosition(address, null) != -1 && value[1] == 0 )//success
        {

            deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).setLockStatusBytes(value);
            deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).setDeviceUnLocked(true);
            deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).setEncryptionProcessComplete(true);
            deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).setShowEncryptionLabel(false);

            notifyDataSetChanged();

            broadcastStatusUpdate(address);

            if(!deviceList.get(getGattObjectPosition(address)).isChangePasswordLong() && !deviceList.get(getGattObjectPosition(address)).isLongPassword())
                mBluetoothLeService.broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN", false, getString(com.renranor.datalock_resources.R.string.unlocking_device));
            else
                mBluetoothLeService.broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN", false, getString(com.renranor.datalock_resources.R.string.authenticating_device));


            if(progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }

            // Event properties are the device ID, serial number and role, plus whether biometric
            // or remembered-password unlock was used; the role follows the row's admin-unlock
            // flag.
            MixpanelAPI mixpanel = MixpanelAPI.getInstance(getApplicationContext(), getResources().getString(com.renranor.datalock_resources.R.string.mixpanel_app_id_plus), false);
            JSONObject props = new JSONObject();
            try {
                props.put("DeviceID", deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).getDeviceID());
                props.put("Serial Number", deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).getSerialNumber());
                if(deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).isAdminUnlock())
                {
                    props.put("Role", "Admin");
                    props.put("Biometric Unlock", deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).isUnlockUsingBiometric());
                    props.put("Remember Password Unlock", deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).isUnlockUsingRememberPassword());

                    String username = Preferences.getString(mContext, "STR_USERNAME");

                    String serialNumber = mBluetoothLeService.getDeviceList().get(mBluetoothLeService.getGattObjectPosition(address, null)).getSerialNumber();

                    String message = getString(com.renranor.datalock_resources.R.string.Remote_Unlock_Success);

                    String operation = WebServices.OPERATION_ADMIN;

                    updateAdminUnlockStatusAPI statusApi = new updateAdminUnlockStatusAPI(username, serialNumber, address, message, operation);

                    Runnable sendUpdatesToServer = () -> statusApi.init();

                    // for starting the thread
                    Thread send = new Thread(sendUpdatesToServer);
                    send.start();

                    deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).setAdminUnlock(false);
                }
                else
                {
                    props.put("Role", "User");
                    props.put("Biometric Unlock", deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).isUnlockUsingBiometric());
                    props.put("Remember Password Unlock", deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).isUnlockUsingRememberPassword());


                    String username = Preferences.getString(mContext, "STR_USERNAME");

                    String serialNumber = mBluetoothLeService.getDeviceList().get(mBluetoothLeService.getGattObjectPosition(address, null)).getSerialNumber();

                    String operation = WebServices.OPERATION_UNLOCK;

                    updateAdminUnlockStatusAPI statusApi = new updateAdminUnlockStatusAPI(username, serialNumber, address, "", operation);

                    Runnable sendUpdatesToServer = () -> statusApi.init();

                    // for starting the thread
                    Thread send = new Thread(sendUpdatesToServer);
                    send.start();

                    deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).setAdminUnlock(false);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            mixpanel.track("Unlock Drive", props);

            deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).setMixpanelEntryAdded(true);

            if (mBluetoothLeService.getGattObjectPosition(address, null) != -1 && value[1] == 0 )//success
            {
                if (apiCommandMap.get(address).containsKey("DriveAdminUnlock/" + address)) {
                    apiCommandMap.get(address).remove("DriveAdminUnlock/" + address);
                }
            }
        }
        else
        {
            AppLog.e("Response", "ERROR : Unknown, Code : "+value[0]);

        }
        return false;
    }

    @Override
    public boolean commandLock(Context context, String address, byte [] value)
    {
        // Success marks the row locked, hides the scan-screen progress and tracks a Lock Drive
        // event; the unlock-success flag is set so the next unlock updates the row. Other codes
        // are only logged.
        if(mBluetoothLeService.getGattObjectPosition(address, null) != -1 && value[1] == 0 )//success
        {
            AppLog.i("Response", "SUCCESS");
            deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).setLockStatusBytes(value);

            deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).setDeviceLocked(true);

            notifyDataSetChanged();

            mBluetoothLeService.broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_DEVICE_SCAN_SCREEN", false, getString(com.renranor.datalock_resources.R.string.Locking_Device));

            MixpanelAPI mixpanel = MixpanelAPI.getInstance(context, getResources().getString(com.renranor.datalock_resources.R.string.mixpanel_app_id_plus), false);
            JSONObject props = new JSONObject();
            try {
                props.put("DeviceID", deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).getDeviceID());
                props.put("Serial Number", deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).getSerialNumber());
                props.put("Role", "User");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mixpanel.track("Lock Drive", props);

            deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).setShouldUpdateUnlockSuccess(true);
        }
        else
        {
            AppLog.e("Response", "ERROR : Unknown, Code : "+value[0]);

        }
        return false;
    }

    @Override
    public boolean commandFactoryReset(String address, byte [] value)
    {

        // 4 reports a failed reset. 0 marks the row done, reports the wipe and removes the pending
        // AdminRemoteWipe key. When the server asked to delete user data, a thread waits two
        // seconds, flags the row for provisioning after reset and broadcasts the
        // create-admin-password action, which reaches actionStartCreatingAdminPassword through the
        // registered filter.
        if(value[1] == 4)
        {
            AppConstants.ShowAlertWithOneButton(getString(com.renranor.datalock_resources.R.string.Alert_Adminstrator_Title), getString(com.renranor.datalock_resources.R.string.Message_DeleteAll_Failed), null, false, mContext);
            deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).setLockStatusBytes(value);
            broadcastStatusUpdate(address);
            notifyDataSetChanged();

            new Thread(() -> {

                String username = Preferences.getString(mContext, "STR_USERNAME");

                String serialNumber = mBluetoothLeService.getDeviceList().get(mBluetoothLeService.getGattObjectPosition(address, null)).getSerialNumber();

                String message = getResources().getString(com.renranor.datalock_resources.R.string.Message_Reset_Failed_To_Drive);

                String operation = WebServices.OPERATION_ADMIN;

                new updateAdminUnlockStatusAPI(username, serialNumber, address, message, operation).init();
            }
            ).start();
        }
        else if(value[1] == 0)
        {
            deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).setEncryptionProcessComplete(true);
            deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).setShowEncryptionLabel(false);
            notifyItemChanged(mBluetoothLeService.getGattObjectPosition(address, null));

            AppLog.i("Response", "SUCCESS");
            deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).setEncryptionProcessComplete(true);


            deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).setLockStatusBytes(value);
            deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).setShouldUpdateUnlockSuccess(true);

            new Thread(() -> {

                String username = Preferences.getString(mContext, "STR_USERNAME");

                String serialNumber = mBluetoothLeService.getDeviceList().get(mBluetoothLeService.getGattObjectPosition(address, null)).getSerialNumber();

                String message = getString(com.renranor.datalock_resources.R.string.Drive_Wiped_Out);

                String operation = WebServices.OPERATION_ADMIN;

                new updateAdminUnlockStatusAPI(username, serialNumber, address, message, operation).init();
            }
            ).start();

            notifyDataSetChanged();


            if (apiCommandMap.get(address).containsKey("AdminRemoteWipe/" + address)) {
                apiCommandMap.get(address).remove("AdminRemoteWipe/" + address);
            }

            if (Preferences.getBoolean(mContext, "BOOL_Is_Delete_User_Data_" + address)) {
                new Thread(() -> {

                    sleep(2000);

                    /*
                    In case of the admin and get the wipe the user and admin data from the server, we are going through the process of creating the new admin password on the drive
                     */

                    DeviceData deviceData = deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null));

                    deviceData.setProvisionWithreset(true);

                    Intent in = new Intent("com.renranor.datalockadmin.ACTION_START_CREATE_PASSWORD_ADMIN");
                    in.putExtra("com.renranor.datalock_bt.EXTRA_ADDRESS", address);

                    mContext.sendBroadcast(in);

                }).start();
            }
            else
            {
                AppConstants.ShowAlertWithOneButton(getResources().getString(com.renranor.datalock_resources.R.string.Alert_Adminstrator_Title), getString(com.renranor.datalock_resources.R.string.Drive_Need_Provision), null, false, mContext);
            }
        }
        else
        {
            AppLog.e("Response", "ERROR : Unknown, Code : "+value[0]);
        }
        return false;
    }

    @Override
    public boolean actionStartCreatingAdminPassword(String address, boolean value)
    {
        // Starts provisioning after a reset by writing the saved admin password to the drive with
        // secureCreatePassword. While isProvisionWithreset is true, commandChangeSetPassword takes
        // its reset branch and continues with setRemoteEnforced.
        if(!progressDialog.isShowing())
        {
            progressDialog.setMessage(getResources().getString(com.renranor.datalock_resources.R.string.Alert_Please_Wait));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        int pos = mBluetoothLeService.getGattObjectPosition(address, null);

        // The row password comes from SettingsDataManager, while the value sent to the drive is
        // the one saved in Preferences under the drive-admin key for this address.
        deviceList.get(pos).setPassword(SettingsDataManager.getInstance(mContext,address).getAdminPassword());

        int count = deviceList.get(pos).incrementEncryptionCounter(mContext, mContext.getResources().getString(com.renranor.datalock_resources.R.string.app_name_admin));

        AppLog.e("Response", "CREATE PASSWORD ADMIN");

        mBluetoothLeService.secureCreatePassword(
                address,
                deviceList.get(pos).getDeviceID(),
                Preferences.getString(mContext, "STR_DRIVE_ADMIN_PASSWORD_" + address),
                deviceList.get(pos).getComputeSessionKeyC(),
                count+"", false, value,false);

        return super.actionStartCreatingAdminPassword(address,value);
    }

    @Override
    public boolean commandChangeSetPassword(String address, byte [] value)
    {
        // 0 is success and 2 failure. Outside a reset, success hides the create or change password
        // progress, removes the matching pending keys and, with the create screen open, sends app
        // data with the lock flag. During a reset the next step sets remote enforcement to "01".
        // Failure of an admin password change is reported to the server and clears the admin and
        // user flags.
        if(mBluetoothLeService.getGattObjectPosition(address, null) != -1 && value[1] == 0 )//success
        {
            AppLog.i("Response", "SUCCESS");
            deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).setLockStatusBytes(value);
            deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).setIsValid(true);
            notifyDataSetChanged();

            if(!deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).isProvisionWithreset()) {

                if (CreatePasswordActivity.getInstance() != null) {
                    mBluetoothLeService.broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_CREATE_PWD_SCREEN", false, getString(com.renranor.datalock_resources.R.string.creating_password));
                } else {
                    mBluetoothLeService.broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_CHANGE_PWD_SCREEN", false, getString(com.renranor.datalock_resources.R.string.changing_password));
                }

                broadcastStatusUpdate(address);

                // DriveAdminPassword is only removed while the generate-admin-password flag is
                // still set; requireNonNull throws when no command map exists for the address.
                if (Preferences.getBoolean(mContext, "BOOL_GENERATE_ADMIN_PASSWORD" + address)) {

                    if (Objects.requireNonNull(apiCommandMap.get(address)).containsKey("DriveAdminPassword/" + address))
                        Objects.requireNonNull(apiCommandMap.get(address)).remove("DriveAdminPassword/" + address);
                }

                if (CreatePasswordActivity.getInstance() != null) {
                    progressDialog.setMessage(getString(com.renranor.datalock_resources.R.string.unlocking_device));
                    progressDialog.setCancelable(false);
                    progressDialog.show();

                    int count = deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).incrementEncryptionCounter(mContext, mContext.getResources().getString(com.renranor.datalock_resources.R.string.app_name_bt));

                    mBluetoothLeService.secureSetAppDataCommand(address, generateSetAppDataCommandValue(address, true), deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).getComputeSessionKeyC(), count+"");
                }

                notifyItemChanged(mBluetoothLeService.getGattObjectPosition(address, null));


                if (apiCommandMap.get(address).containsKey("ChangeDrivePassword/" + address)) {
                    apiCommandMap.get(address).remove("ChangeDrivePassword/" + address);
                }
            }
            else
            {
                // provisioning after a reset: set the remote enforcement on the drive
                int count = deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).incrementEncryptionCounter(mContext, mContext.getResources().getString(com.renranor.datalock_resources.R.string.app_name_bt));


                mBluetoothLeService.setRemoteEnforced(address, deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).getComputeSessionKeyC(), count+"","01");
            }

        }
        else if(mBluetoothLeService.getGattObjectPosition(address, null) != -1 && value[1] == 2)
        {
            AppLog.e("Response", "ERROR : Failed, Code : "+value[1]);
            deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).setLockStatusBytes(value);

            broadcastStatusUpdate(address);

            if(deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).isAdminPassword())
            {
                String username = Preferences.getString(mContext, "STR_USERNAME");

                String serialNumber = mBluetoothLeService.getDeviceList().get(mBluetoothLeService.getGattObjectPosition(address, null)).getSerialNumber();

                String message = getResources().getString(com.renranor.datalock_resources.R.string.change_password_failed);

                String operation = WebServices.OPERATION_ADMIN;

                updateAdminUnlockStatusAPI statusApi = new updateAdminUnlockStatusAPI(username, serialNumber, address, message, operation);

                Runnable sendUpdatesToServer = () -> statusApi.init();

                // for starting the thread
                Thread send = new Thread(sendUpdatesToServer);
                send.start();

                deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).setAdminPassword(false);
                deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).setUserPassword(false);
            }

            mBluetoothLeService.broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_CREATE_PWD_SCREEN", false, getString(com.renranor.datalock_resources.R.string.creating_password));

            mBluetoothLeService.broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_CHANGE_PWD_SCREEN", false, getString(com.renranor.datalock_resources.R.string.changing_password));
            notifyDataSetChanged();
        }
        else
        {
            AppLog.e("Response", "ERROR : Unknown, Code : "+value[0]);
            notifyDataSetChanged();
        }
        return false;
    }


    @Override
    public boolean commandSetNickname(String Address, byte[] data) {
        // A successful name write is followed by set app data with isLock false, so bit 0 of the
        // lock byte is set.
        int Pos = mBluetoothLeService.getGattObjectPosition(Address, null);

        if (Pos != -1) {
            if (data[1] == (byte) 0x00) {

                int counter_Bt = deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).incrementEncryptionCounter(DeviceScanActivity.this, getResources().getString(com.renranor.datalock_resources.R.string.app_name_plus));
                mBluetoothLeService.secureSetAppDataCommand(Address, generateSetAppDataCommandValue(Address, false), deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).getComputeSessionKeyC(), "" + counter_Bt);

            }
        }
        return super.commandSetNickname(Address, data);

    }

    @Override
    public boolean commandGetAppData(String Address, byte[] data) {

        // Bytes 5 and 6 hold the app version passed to generateAppData; copyOfRange fills missing
        // bytes with zero when the reply is shorter than 7. The calling thread then pauses 500 ms.
        // The provisioning-after-reset flag ends here and proximity is sent: false only when
        // step-away is not prohibited and the user's proximity preference is off. On failure a
        // completed row with a code other than 1 asks for drive status, and the row is finalized.
        if (data[1] == (byte) 0x00) {
            AppLog.i("Response", "SUCCESS");
            final byte[] appVersion = Arrays.copyOfRange(data, 5, 7);
            mBluetoothLeService.generateAppData(appVersion, Address);


            sleep(500);

            SettingsDataManager settingsDataManager = SettingsDataManager.getInstance(getApplicationContext(), Address);
            deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setProvisionWithreset(false);
            if (progressDialog.isShowing())
                progressDialog.dismiss();

            notifyDataSetChanged();

            int counter_Bt = deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).incrementEncryptionCounter(mContext, mContext.getResources().getString(com.renranor.datalock_resources.R.string.app_name_bt));

            boolean proximityAutoLock = false;

            if (!settingsDataManager.getStepAwayAutoLockProhibited() && !Preferences.getBoolean(getApplicationContext(), "BOOL_PROXIMITY_AUTOLOCK_" + AppConstants.removeCollons(Address))) {
                proximityAutoLock = false;
                mBluetoothLeService.secureSetProximity(Address, "" + proximityAutoLock, deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).getComputeSessionKeyC(), "" + counter_Bt);
            } else {
                proximityAutoLock = true;
                mBluetoothLeService.secureSetProximity(Address, "" + proximityAutoLock, deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).getComputeSessionKeyC(), "" + counter_Bt);
            }
        } else {
            if (deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).isOperationCompleted()) {


                if (data[1] != (byte) 0x01) {
                    LatLng lat = Preferences.getPhoneLocation(mContext);
                    String ConnectionID = deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).getSerialNumber();
                    final DeviceScanActivity.callDriveStatusAPI callDriveAPI = new DeviceScanActivity.callDriveStatusAPI(Preferences.getString(mContext, "STR_USERNAME"), Preferences.getString(mContext, "STR_PASSWORD"), ConnectionID, Address, "" + lat.latitude, "" + lat.longitude, Preferences.getString(mContext, "STR_COUNTRYCOCDE"), Preferences.getString(mContext, "STR_STATIC_IP"), "false");

                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            callDriveAPI.init();
                        }

                    }).start();
                }
            }
            mBluetoothLeService.closeTimer(Address);
            deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setCompleteEncryptionProcess(true);
            deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setOperationCompleted(true);

            deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setEncrypted(true);
            AppLog.e("Response", "ERROR : Unknown, Code : " + data[0]);
        }
        return false;
    }

    @Override
    public boolean commandSetAppData(String Address, byte[] data) {
        // Without the create-password screen, success stops both timers and marks the row done. If
        // a server password change set both admin and user flags, the change is reported, the
        // flags cleared, the remembered password and touch ID turned off and the user told. Normal
        // rows then go to performAccessControl; rows provisioned after reset ask for app data
        // again after two seconds. With the create-password screen open, its confirmed password
        // unlocks the drive.
        if (data[1] == (byte) 0x00) {
            if (CreatePasswordActivity.getInstance() == null) {
                mBluetoothLeService.closeCommandTimer(Address);
                mBluetoothLeService.closeTimer(Address);
                deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setCompleteEncryptionProcess(true);
                deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setOperationCompleted(true);
                deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setEncrypted(true);
                if (deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).isAdminPassword() && deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).isUserPassword()) {
                    final DeviceScanActivity.updateAdminUnlockStatusAPI callDriveAPI = new DeviceScanActivity.updateAdminUnlockStatusAPI(Preferences.getString(mContext, "STR_USERNAME"), mBluetoothLeService.getDeviceList().get(mBluetoothLeService.getGattObjectPosition(Address, null)).getSerialNumber(), Address, getString(com.renranor.datalock_resources.R.string.Drive_Password_Changed_Admin), WebServices.OPERATION_ADMIN);
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            callDriveAPI.init();
                        }

                    }).start();

                    deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setAdminPassword(false);
                    deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setUserPassword(false);
                    Preferences.setValue(mContext, "STR_REMEMBER_" + AppConstants.removeCollons(Address), "");
                    SettingsDataManager settingsDataManager = SettingsDataManager.getInstance(mContext, Address);
                    settingsDataManager.setRememberPassword(false);
                    Preferences.setValue(mContext, "STR_TOUCH_ID_" + AppConstants.removeCollons(Address), false);
                    AppConstants.ShowAlertWithOneButton(getResources().getString(com.renranor.datalock_resources.R.string.Alert_Adminstrator_Title), getString(com.renranor.datalock_resources.R.string.Message_Drive_Password_Changed), null, false, mContext);

                }

                if (!deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).isProvisionWithreset()) {
                    performAccessControl(Address);

                } else {

                    new Thread(new Runnable() {

                        @Override
                        public void run() {

                            sleep(2000);

                            int pos = mBluetoothLeService.getGattObjectPosition(Address, null);

                            int counter_Bt = deviceList.get(pos).incrementEncryptionCounter(mContext, mContext.getResources().getString(com.renranor.datalock_resources.R.string.app_name_bt));

                            mBluetoothLeService.secureGetAppDataCommand(Address, deviceList.get(pos).getComputeSessionKeyC(), "" + counter_Bt, true);
                        }

                    }).start();


                }
            } else {
                String password = CreatePasswordActivity.getInstance().et_confirmPassword.getText().toString();
                CreatePasswordActivity.getInstance().finish();
                int counter_Bt = deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).incrementEncryptionCounter(mContext, mContext.getResources().getString(com.renranor.datalock_resources.R.string.app_name_bt));
                mBluetoothLeService.secureUnlock(Address, deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).getComputeSessionKeyC(), "" + counter_Bt, password, false, false);
            }
        }
        return false;
    }

    @Override
    public boolean commandSetRemoteEnforce(String Address, byte[] data) {
        // Success writes the serial number as the drive name and removes the pending RmEnforced
        // key; requireNonNull throws when this address has no command map.
        if (data[1] == (byte) 0x00) {

            int counter_Bt = deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).incrementEncryptionCounter(mContext, mContext.getResources().getString(com.renranor.datalock_resources.R.string.app_name_bt));

            mBluetoothLeService.secureChangeName(Address, deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).getSerialNumber(), deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).getComputeSessionKeyC(), String.valueOf(counter_Bt), true);

            if (Objects.requireNonNull(apiCommandMap.get(Address)).containsKey("RmEnforced" + "/" + Address))
                Objects.requireNonNull(apiCommandMap.get(Address)).remove("RmEnforced" + "/" + Address);

        }
        return false;
    }

    @Override
    public boolean commandStepAway(String Address, byte[] data) {
        // 0x00 saves the step-away choice when the settings screen is open. A pending
        // StepAwayAutolock key is removed after the row is finalized, which fires the next
        // command. Without one, a completed row whose encryption is not marked complete asks the
        // server for the drive status before finalizing. 0x02 only finalizes; other codes change
        // nothing.
        switch (data[1]) {
            case (byte) 0x00:

                if (SettingsActivity.getInstance() != null) {
                    SettingsDataManager settingsDataManager = SettingsDataManager.getInstance(mContext, Address);
                    settingsDataManager.setStepAwayAutoLock(deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).isStepAway());
                }

                if (apiCommandMap.get(Address) != null && apiCommandMap.get(Address).containsKey("StepAwayAutolock" + "/" + Address)) {
                    AppLog.e("Response", "commandStepAway: ");
                    mBluetoothLeService.closeTimer(Address);
                    deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setCompleteEncryptionProcess(true);
                    deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setOperationCompleted(true);
                    deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setEncrypted(true);
                    if (apiCommandMap.get(Address).containsKey("StepAwayAutolock" + "/" + Address))
                        apiCommandMap.get(Address).remove("StepAwayAutolock" + "/" + Address);

                } else {
                    if (deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).isOperationCompleted()) {
                        if (!deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).isEncryptionProcessComplete()) {
                            LatLng lat = Preferences.getPhoneLocation(mContext);
                            String ConnectionID = deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).getSerialNumber();
                            final DeviceScanActivity.callDriveStatusAPI callDriveAPI = new DeviceScanActivity.callDriveStatusAPI(Preferences.getString(mContext, "STR_USERNAME"), Preferences.getString(mContext, "STR_PASSWORD"), ConnectionID, Address, "" + lat.latitude, "" + lat.longitude, Preferences.getString(mContext, "STR_COUNTRYCOCDE"), Preferences.getString(mContext, "STR_STATIC_IP"), "false");

                            new Thread(new Runnable() {

                                @Override
                                public void run() {
                                    callDriveAPI.init();
                                }

                            }).start();
                        }
                    }
                    mBluetoothLeService.closeTimer(Address);
                    deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setCompleteEncryptionProcess(true);
                    deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setOperationCompleted(true);
                    deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setEncrypted(true);

                }
                break;

            case (byte) 0x02:
                deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setCompleteEncryptionProcess(true);
                deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setOperationCompleted(true);
                deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setEncrypted(true);
                break;
        }

        return false;
    }

    @Override
    public boolean commandDEKPurgeDelay(String Address, byte[] data) {
        // A reply whose hex text ends in "FFFF" turns lock override on; anything else turns it
        // off. Without a settings screen or pending commands, app data is requested next. A
        // pending LockOverrideMode key is removed, which fires the map callback.
        if (data[1] == (byte) 0x00) {
            String response = AppConstants.bytesToHex(data);
            if (response.substring(response.length() - 4).equalsIgnoreCase("FFFF"))
                SettingsDataManager.getInstance(mContext, Address).setLockOverride(true);
            else
                SettingsDataManager.getInstance(mContext, Address).setLockOverride(false);

            mBluetoothLeService.broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI__LOCK_OVERRIDE", false, getString(com.renranor.datalock_resources.R.string.Alert_Please_Wait));
            AppLog.e("Response", "SUCCESS DEK");

            if (SettingsActivity.getInstance() == null && !isContainKey(apiCommandMap.get(Address), Address)) {
                int counter_Bt = deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).incrementEncryptionCounter(mContext, mContext.getResources().getString(com.renranor.datalock_resources.R.string.app_name_bt));
                mBluetoothLeService.secureGetAppDataCommand(Address, deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).getComputeSessionKeyC(), "" + counter_Bt, true);
            }

            if (apiCommandMap.get(Address) != null && apiCommandMap.get(Address).containsKey("LockOverrideMode" + "/" + Address))
                apiCommandMap.get(Address).remove("LockOverrideMode" + "/" + Address);
        }
        return false;
    }

    @Override
    public boolean commandSetUnlockKeypadCounter(String Address, byte[] data) {

        // Runs only for a pending AllowedOfflineUnlocksNumber key. The server value chooses the
        // report: "0" disabled, "-1" enabled, and any other number is reported as the counter, so
        // "5" fills Message_Keypad_Unlock_Counter with 5. The key is removed at the end, starting
        // the next command.
        if (data[1] == (byte) 0x00) {

            if (apiCommandMap.get(Address) != null && apiCommandMap.get(Address).containsKey("AllowedOfflineUnlocksNumber" + "/" + Address)) {
                String AdminCounter = apiCommandMap.get(Address).get("AllowedOfflineUnlocksNumber" + "/" + Address);

                if (AdminCounter != null && AdminCounter.equals("0")) {
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            new updateAdminUnlockStatusAPI(Preferences.getString(mContext, "STR_USERNAME"), mBluetoothLeService.getDeviceList().get(mBluetoothLeService.getGattObjectPosition(Address, null)).getSerialNumber(), Address, getString(com.renranor.datalock_resources.R.string.Message_Keypad_Unlock_Disable), WebServices.OPERATION_ADMIN).init();
                        }

                    }).start();
                    AppConstants.ShowAlertWithOneButton(getResources().getString(com.renranor.datalock_resources.R.string.Alert_Adminstrator_Title), getString(com.renranor.datalock_resources.R.string.Message_Keypad_Unlock_Disable), null, false, mContext);

                } else if (AdminCounter != null && AdminCounter.equals("-1")) {
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            new updateAdminUnlockStatusAPI(Preferences.getString(mContext, "STR_USERNAME"), mBluetoothLeService.getDeviceList().get(mBluetoothLeService.getGattObjectPosition(Address, null)).getSerialNumber(), Address, getString(com.renranor.datalock_resources.R.string.Message_Keypad_Unlock_Enable), WebServices.OPERATION_ADMIN).init();
                        }

                    }).start();
                    AppConstants.ShowAlertWithOneButton(getResources().getString(com.renranor.datalock_resources.R.string.Alert_Adminstrator_Title), getString(com.renranor.datalock_resources.R.string.Message_Keypad_Unlock_Enable), null, false, mContext);

                } else {
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            new updateAdminUnlockStatusAPI(Preferences.getString(mContext, "STR_USERNAME"), mBluetoothLeService.getDeviceList().get(mBluetoothLeService.getGattObjectPosition(Address, null)).getSerialNumber(), Address, String.format(getString(com.renranor.datalock_resources.R.string.Message_Keypad_Unlock_Counter), AdminCounter), WebServices.OPERATION_ADMIN).init();
                        }

                    }).start();
                    AppConstants.ShowAlertWithOneButton(getResources().getString(com.renranor.datalock_resources.R.string.Alert_Adminstrator_Title), String.format(getString(com.renranor.datalock_resources.R.string.Message_Keypad_Unlock_Counter), AdminCounter), null, false, mContext);
                }
                apiCommandMap.get(Address).remove("AllowedOfflineUnlocksNumber" + "/" + Address);
            }
        }
        return false;
    }

    @Override
    public boolean commandSetRecoveryPin(String Address, byte[] data) {
        // Removing the key lets the map callback start the next pending command; the PIN itself
        // was put on the row by performSettingsControl and is sent to the server later by
        // createDriveApi.
        if (data[1] == (byte) 0x00) {
            AppLog.e("Response", "GENERATE RECOVERY PIN RESPONSE");

            if (apiCommandMap.get(Address) != null && apiCommandMap.get(Address).containsKey("GenerateRecoveryPin" + "/" + Address))
                apiCommandMap.get(Address).remove("GenerateRecoveryPin" + "/" + Address);
        }
        return false;
    }

    @Override
    public boolean commandSetSelfDestructPin(String Address, byte[] data) {
        // Same as the recovery PIN: a successful reply removes the pending key, which moves the
        // command chain on.
        if (data[1] == (byte) 0x00) {
            if (apiCommandMap.get(Address) != null && apiCommandMap.get(Address).containsKey("GenerateSelfDestructPin" + "/" + Address))
                apiCommandMap.get(Address).remove("GenerateSelfDestructPin" + "/" + Address);
        }
        return false;
    }

    @Override
    public boolean actionUpdateUiDesignScreen(Context context, Intent intent) {
        // Shows or hides the progress dialog from a broadcast; hiding also closes swiped rows. The
        // close-other-apps actions from either package finish this screen after the dialog step.
        boolean showProgress = intent.getBooleanExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG", false);
        String message = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG_MESSAGE");


        if (showProgress) {
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.show();

        } else {
            if (progressDialog.isShowing())
                progressDialog.dismiss();

            deviceAdapter.mItemManger.closeAllItems();
        }

        if ("com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS".equals(intent.getAction()) || "com.renranor.datalock_plus.ACTION_CLOSEOTHERAPPS".equals(intent.getAction()))
            finish();

        return false;
    }

    private void ShowLogOutConfirmation() {
        // On Yes the user name, both tokens and both base domain values are cleared before the
        // login screen opens, so onCreate finds no token on the next start and goes to login.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(com.renranor.datalock_resources.R.string.Logout_From_App_Title);
        builder.setTitle(com.renranor.datalock_resources.R.string.Alert_title)
                .setMessage(com.renranor.datalock_resources.R.string.Alert_Logout_Message)
                .setCancelable(false)
                .setPositiveButton(com.renranor.datalock_resources.R.string.Alert_Yes, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int buttonId) {
                        dialog.dismiss();
                        // Clear the stored session before returning to the login screen
                        Preferences.setValue(mContext, "STR_USERNAME", "");
                        Preferences.setValue(mContext, "ACCESS_TOKEN", "");
                        Preferences.setValue(mContext, "REFRESH_TOKEN", "");
                        Preferences.setValue(mContext, "BASE_DOMAIN_URL", "");
                        Preferences.setValue(mContext, "BASE_DOMAIN_URL_SSO", "");
                        Intent showLogin = new Intent(mContext, LoginActivity.class);
                        startActivity(showLogin);
                        finish();
                    }
                }).setNegativeButton(com.renranor.datalock_resources.R.string.Alert_No, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int buttonId) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private void callRequestIPAPI(final String Address, final String serialNumber) {
        // Fetches the country code and public IP with a plain GET and stores them under
        // STR_COUNTRYCOCDE and STR_STATIC_IP, which callDriveStatusAPI sends with each status
        // request. Address and serialNumber are only passed on to the retry.
        String tag_string_req = WebServices.login_tag_req;
        String url = WebServices.REQUEST_IP_URL;
        AppLog.d("RELATED TO API", url);
        StringRequest strReq = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The response holds the country code and the static IP on separate lines
                String[] lines = response.split("\n");
                Preferences.setValue(mContext, "STR_COUNTRYCOCDE", lines[0].trim());
                Preferences.setValue(mContext, "STR_STATIC_IP", lines[1].trim());
                AppLog.i("STATIC_IP:COUNTRY_CODE", "STATIC_IP:COUNTRY_CODE " + Preferences.getString(mContext, "STR_STATIC_IP") + " $$ " + Preferences.getString(mContext, "STR_COUNTRYCOCDE"));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppLog.d("RELATED TO API", "Error: " + error.getMessage());
                // Concatenating with "" turns a null message into "null". An error without a
                // message is therefore retried with the same arguments a few times, then shown.
                if (("" + error.getMessage()).equals("null")) {
                    AppConstants.handleError(mContext, error, new OnErrorListener() {
                        @Override
                        public void onError() {
                            callRequestIPAPI(Address, serialNumber);
                        }
                    });
                } else if (!(error instanceof TimeoutError) && !(error instanceof NoConnectionError)
                        && !(error instanceof AuthFailureError) && !(error instanceof ServerError)
                        && !(error instanceof NetworkError) && !(error instanceof ParseError)) {
                    boolean isVolleyError = error instanceof VolleyError;
                }
            }
        });
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    @Override
    public void onBackPressed() {
        // The first press arms a two-second window. A second press within it closes each GATT in
        // the service's map and removes it, clears the map, stops scanning and leaves the screen.
        if (doubleBackToExitPressedOnce) {
            while (mBluetoothLeService.mBluetoothGattMap.keySet().iterator().hasNext()) {
                BluetoothGatt mGatt = mBluetoothLeService.mBluetoothGattMap.get(mBluetoothLeService.mBluetoothGattMap.keySet().iterator().next());
                if (mGatt != null) {
                    mGatt.close();
                    mBluetoothLeService.mBluetoothGattMap.remove(mBluetoothLeService.mBluetoothGattMap.keySet().iterator().next());
                }
            }

            mBluetoothLeService.mBluetoothGattMap.clear();
            mBluetoothLeService.scanForDevices(false, false);
            super.onBackPressed();
            return;
        }

        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();

        // new Handler() uses the current thread's looper, the main one here, and resets the flag
        // after 2000 ms.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);
    }


    public boolean isDeviceSupported() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * Posts the refresh with runOnUiThread so callers on any thread can use it; a null adapter
     * means the list is not built yet and nothing happens.
     */
    public void notifyDataSetChanged() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (deviceAdapter != null)
                    deviceAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Same posting as notifyDataSetChanged but for a single row, with the position captured when
     * the method is called.
     */
    public void notifyItemChanged(final int pos) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (deviceAdapter != null)
                    deviceAdapter.notifyItemChanged(pos);
            }
        });
    }

    private void setComponents() {

        // Only a Splash start looks the views up again here; onCreate has already bound them for
        // ChangePassword, Splash and Login starts.
        if (getIntent() != null && getIntent().getStringExtra("isFrom") != null && getIntent().getStringExtra("isFrom").equals("Splash")) {
            toolbar = (Toolbar) findViewById(com.renranor.datalock_resources.R.id.toolbar);

            tv_title = (TextView) toolbar.findViewById(com.renranor.datalock_resources.R.id.tv_title);
            iv_plus = (ImageView) toolbar.findViewById(com.renranor.datalock_resources.R.id.iv_plus);
            rv_deviceList = (RecyclerView) findViewById(com.renranor.datalock_resources.R.id.rv_deviceList);
        }


        setControls();
    }

    private void setControls() {
        // Builds the list screen. The saved drive list is added to deviceList, each row is set to
        // disconnected, not found and no secure query, and the list is written back; it is then
        // cleared and reloaded from the saved copy. The adapter's lock action sends secureLockDev
        // with a fresh counter, and delete asks for confirmation first.
        if (getIntent() != null) {
            String pushClass = getIntent().getStringExtra("isFrom");
            if (pushClass.equals("ChangePassword") || pushClass.equals("Splash") || pushClass.equals("Login")) {
                tv_title.setText(getResources().getString(com.renranor.datalock_resources.R.string.Search_ManagedDevice_Title));
                toolbar.inflateMenu(com.renranor.datalock_resources.R.menu.menu);
            }
        }

        TextView txtInfo = (TextView) findViewById(com.renranor.datalock_resources.R.id.text);
        txtInfo.setText(getResources().getString(com.renranor.datalock_resources.R.string.info_Managed_Device));

        toolbar.setNavigationIcon(com.renranor.datalock_resources.R.drawable.ic_logout);
        toolbar.setNavigationContentDescription(com.renranor.datalock_resources.R.string.Logout_Title);
        // setListeners, which onBleSatisfy calls after setComponents, replaces this listener with
        // the logout confirmation.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        iv_plus.setVisibility(View.GONE);
        iv_plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        mLeDevices = new CopyOnWriteArrayList<BluetoothDevice>();
        rv_deviceList.setLayoutManager(new LinearLayoutManager(this));
        // deviceList is the list taken from the service, so the saved rows are added to whatever
        // it already holds before the reset below.
        deviceList.addAll(SharedPrefsUtils.getArraylistDevicePreference(getApplicationContext(), "DeviceList", 0));
        if (deviceList != null) {
            for (int i = 0; i < deviceList.size(); i++) {
                deviceList.get(i).setLockStatus(com.renranor.datalock_resources.R.string.Status_Disconnected);
                deviceList.get(i).setStatusFound(false);
                deviceList.get(i).setSecureQueryPerformed(false);
                // Saving inside the loop writes the whole list on each pass; the stored result
                // equals one save after the loop.
                SharedPrefsUtils.setArraylistDevicePreference(getApplicationContext(), "DeviceList", deviceList);
            }
            deviceList.clear();
            deviceList.addAll(SharedPrefsUtils.getArraylistDevicePreference(getApplicationContext(), "DeviceList", 0));
            deviceAdapter = new DeviceRecyclerViewAdapter(DeviceScanActivity.this, deviceList) {
                @Override
                protected void onLockDevice(int pos) {
                    deviceAdapter.closeAllItems();

                    int encryptionCounter = deviceList.get(pos).incrementEncryptionCounter(mContext, mContext.getResources().getString(com.renranor.datalock_resources.R.string.app_name_bt));

                    mBluetoothLeService.secureLockDev(deviceList.get(pos).getDeviceAddress(), deviceList.get(pos).getComputeSessionKeyC(), "" + encryptionCounter);
                }

                @Override
                protected void deleteDevice(final int pos, final DeviceRecyclerViewAdapter.DeviceViewHolder holder) {
                    showAlertDeleteAllConfirmation(DeviceScanActivity.this, pos, holder);
                }
            };
            // Single mode lets only one row be swiped open at a time.
            deviceAdapter.setMode(Attributes.Mode.Single);

            rv_deviceList.setAdapter(deviceAdapter);
        }


    }

    private void setListeners() {
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (menuItem.getItemId() == com.renranor.datalock_resources.R.id.menu_help) {
                    Intent showHelp = new Intent(mContext, HelpActivity.class);
                    startActivity(showHelp);
                }
                return true;
            }
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowLogOutConfirmation();
            }
        });
    }

    private void showAlertDeleteAllConfirmation(final Context context, final int position, final DeviceRecyclerViewAdapter.DeviceViewHolder viewHolder) {
        // On confirm the drive is disconnected, the row's status views cleared, the row removed
        // and the list saved, so it stays gone on the next load. notifyItemRangeChanged rebinds
        // the rows after it because their positions have shifted by one.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(com.renranor.datalock_resources.R.string.lbl_Delete);

        builder.setMessage(com.renranor.datalock_resources.R.string.Alert_Delete_Device_Message)
                .setCancelable(false)
                .setPositiveButton(com.renranor.datalock_resources.R.string.Alert_Confirm, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int buttonId) {
                        if (deviceList.size() > 0) {
                            try {
                                // A failure to disconnect is printed and the row is still removed.
                                mBluetoothLeService.disconnect(deviceList.get(position).getDeviceAddress());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            viewHolder.tv_Encryption.setVisibility(View.GONE);
                            viewHolder.btn_connect.setText("");
                            deviceList.remove(position);
                            SharedPrefsUtils.setArraylistDevicePreference(context, "DeviceList", deviceList);

                            // Refresh the adapter
                            deviceAdapter.notifyItemRemoved(position);
                            deviceAdapter.notifyItemRangeChanged(position, deviceAdapter.getItemCount());

                        }
                        dialog.dismiss();
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int buttonId) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private void broadcastStatusUpdate(final String address) {
        // Global broadcast carrying the address so other drive screens can refresh that drive's
        // status.
        final Intent intent = new Intent("com.renranor.datalock_bt.ACTION_STATUS_UPDATED");
        intent.putExtra("com.renranor.datalock_bt.EXTRA_ADDRESS", address);
        sendBroadcast(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelling the Bluetooth request closes this screen.
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == RESULT_CANCELED) {
                finish();
                return;
            }
        }

        // Request 101 returning RESULT_OK with an address restarts the handshake for that drive:
        // the secure state is reinitialized, the identity set, the secure start composed and
        // secureStart sent. This is the same sequence commandDeviceID runs, with initSecurestate
        // added first.
        if (requestCode == 101) {
            if (resultCode == RESULT_OK) {
                Bundle extras = data.getExtras();
                String address = extras.getString("Address");
                deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).setUUID(address);
                deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).getCppUtils().initSecurestate(deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).getUUID());
                deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).getCppUtils().setIdentity("*", deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).getUUID());
                AppLog.i("dbte composeSecureStart", deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).getCppUtils().composeSecureStart(deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).getUUID()));

                deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).getCppUtils().printSecureState(deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).getUUID());
                mBluetoothLeService.secureStart(address, "2a");
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }



    /**
     * Decodes Base64 and reads the bytes as UTF-8; if building the string fails the empty text is
     * returned.
     */
    private String base64toString(String base64) {
        byte[] data = Base64.decode(base64, Base64.DEFAULT);
        String text = "";
        try {
            text = new String(data, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return text;
    }

    private void saveGattServices(List<BluetoothGattService> gattServices, String address) {
        // Stores characteristics as one list per service, both in the order the service returned
        // them, so onServicesDiscovered can pick the status characteristic by service index and
        // characteristic index from SampleGattAttributes.
        if (gattServices == null)
            return;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> gattCharacteristicData
                = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

        // Loops through available GATT Services.
        for (BluetoothGattService gattService : gattServices) {
            List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattService.getCharacteristics();
            ArrayList<BluetoothGattCharacteristic> charas =
                    new ArrayList<BluetoothGattCharacteristic>();

            // Loops through available Characteristics.
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                charas.add(gattCharacteristic);
            }
            gattCharacteristicData.add(charas);
        }
        if (mBluetoothLeService.getGattObjectPosition(address, null) != -1)
            if (deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)) != null)
                deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).setmGattCharacteristics(gattCharacteristicData);

    }

    private int getGattObjectPosition(String Address) {
        // Local lookup by address in deviceList: the first match wins and -1 means none. Most
        // handlers use the service's getGattObjectPosition instead.
        int position = -1;
        for (int i = 0; i < deviceList.size(); i++) {
            DeviceData currentObject = deviceList.get(i);
            String compareAddress = currentObject.getDeviceAddress();
            if (compareAddress.equals(Address)) {
                position = i;
                break;
            }
        }
        return position;
    }

    private int getGattObjectPositionByName(String Name) {
        // Exact, case-sensitive name match; the first matching row wins and -1 means none.
        int position = -1;
        for (int i = 0; i < deviceList.size(); i++) {
            DeviceData currentObject = deviceList.get(i);
            String compareName = currentObject.getDeviceName();
            if (compareName.equals(Name)) {
                position = i;
                break;
            }
        }
        return position;
    }

    /**
     * Blocks the calling thread; an interrupt is printed and the wait ends early.
     */
    private void sleep(long time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void callLoginAPI(final String username, final String tokenVal) {
        // Shows the loading dialog, then sends GET LOGIN_URL with login, client code and security
        // version and the token as a bearer header. Success hands the XML to
        // processiStorageResponse and resets the shared error counter; errors go to handleError,
        // whose callback repeats the same call.
        String tag_string_req = WebServices.login_tag_req;
        progressDialog.setMessage(getResources().getString(com.renranor.datalock_resources.R.string.Loading));
        progressDialog.setCancelable(false);
        progressDialog.show();
        String url = Uri.parse(WebServices.LOGIN_URL).buildUpon()
                .appendQueryParameter("login", username)
                .appendQueryParameter("clientAppCode", WebServices.CLIENTCODE_MANAGED)
                .appendQueryParameter("security", WebServices.SECURITY_VERSION)
                .toString();
        AppLog.e("Response", url);
        VolleyRequest strReq = new VolleyRequest(Request.Method.GET, url, new OnSuccessListener() {
            @Override
            public void onResponse(String response) {
                processiStorageResponse(username, tokenVal, response);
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
                AppConstants.handleError(DeviceScanActivity.this, error, new OnErrorListener() {
                    @Override
                    public void onError() {
                        callLoginAPI(username, tokenVal);
                    }
                });
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + tokenVal);
                return headers;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    private void callRefreshTokenAPI() {
        // Sends both decrypted tokens as query parameters; if decryption fails the request is
        // queued with an empty URL. The reply's TokenResult nodes are read in order and the last
        // one's values win. Ok true saves the new tokens encrypted and retries login with them;
        // otherwise the failure dialog sends the user back to login.
        progressDialog.setMessage(getResources().getString(com.renranor.datalock_resources.R.string.Loading));
        progressDialog.setCancelable(false);
        progressDialog.show();
        String url;
        try {
            url = Uri.parse(WebServices.REFRESH_TOKEN_URL).buildUpon()
                    .appendQueryParameter("accessToken", AppConstants.decryptString(Preferences.getString(mContext, "ACCESS_TOKEN")))
                    .appendQueryParameter("refreshToken", AppConstants.decryptString(Preferences.getString(mContext, "REFRESH_TOKEN")))
                    .toString();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
            url = "";
        }
        VolleyRequest strReq = new VolleyRequest(Request.Method.GET, url, new OnSuccessListener() {
            @Override
            public void onResponse(String response) {
                AppConstants.errorCounter = 0;
                XMLParser parser = new XMLParser();
                NodeList nodeList = parser.getDomElement(response).getElementsByTagName("TokenResult");
                String accessToken = "";
                String refreshToken = "";
                boolean isOk = false;
                for (int i = 0; i < nodeList.getLength(); i++) {
                    accessToken = parser.getValue((Element) nodeList.item(i), "AccessToken");
                    refreshToken = parser.getValue((Element) nodeList.item(i), "RefreshToken");
                    isOk = parser.getValue((Element) nodeList.item(i), "Ok").equalsIgnoreCase("true");
                }
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (isOk) {
                    Preferences.setValue(mContext, "ACCESS_TOKEN", AppConstants.encryptString(accessToken));
                    Preferences.setValue(mContext, "REFRESH_TOKEN", AppConstants.encryptString(refreshToken));
                    try {
                        callLoginAPI(Preferences.getString(mContext, "STR_USERNAME"), AppConstants.decryptString(Preferences.getString(mContext, "ACCESS_TOKEN")));
                    } catch (IllegalBlockSizeException e) {
                        e.printStackTrace();
                    }
                } else {
                    showLoginFailedDialog("Access Token Expired");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                AppConstants.handleError(DeviceScanActivity.this, error, new OnErrorListener() {
                    @Override
                    public void onError() {
                        callRefreshTokenAPI();
                    }
                });
            }
        });
        AppController.getInstance().addToRequestQueue(strReq);
    }

    private void processiStorageResponse(String username, String token, String response) {
        // Reads each CheckUserAnswer: message, Ok and the temporary-password flag, a later node
        // overwriting an earlier one, and every CheckUserDriveInfo under EnabledDrives as a new
        // row with ID, name, UUID and serial. Ok saves those rows as the DeviceList preference
        // that setControls loads, stores the user and token and binds the scan service. Not Ok
        // with AccessTokenExpired tries the token refresh.
        AppLog.d("RELATED TO API", response);
        XMLParser parser = new XMLParser();
        NodeList nl = parser.getDomElement(response).getElementsByTagName("CheckUserAnswer"); // getting DOM element to get status
        String message = "";
        boolean ok = false;
        boolean isTemporaryPassword = false;
        // looping through all CheckUserAnswer nodes
        CopyOnWriteArrayList<DeviceData> deviceArrayList = new CopyOnWriteArrayList<>();
        for (int i = 0; i < nl.getLength(); i++) {
            message = parser.getValue((Element) nl.item(i), "Message"); // Get string message
            ok = parser.getValue((Element) nl.item(i), "Ok").equalsIgnoreCase("true");

            isTemporaryPassword = parser.getValue((Element) nl.item(i), "IsTemporaryPassword").equalsIgnoreCase("true");

            NodeList nl1 = nl.item(i).getChildNodes();

            for (int j = 0; j < nl1.getLength(); j++) {

                Node node1 = nl1.item(j);
                if (node1.getNodeName().equals("EnabledDrives")) {
                    NodeList nl2 = node1.getChildNodes();
                    for (int k = 0; k < nl2.getLength(); k++) {
                        if (nl2.item(k).getNodeName().equals("CheckUserDriveInfo")) {
                            DeviceData deviceData = new DeviceData();
                            Element e2 = (Element) nl2.item(k);
                            deviceData.setDeviceID(parser.getValue(e2, "DeviceID"));
                            deviceData.setDeviceName(parser.getValue(e2, "DeviceName"));
                            deviceData.setUUID(parser.getValue(e2, "DeviceUUID"));
                            deviceData.setSerialNumber(parser.getValue(e2, "DriveSerialNumber"));
                            deviceArrayList.add(deviceData);
                        }
                    }
                }
            }
        }

        AppLog.e("RELATED TO API", "MESSAGE: " + message);
        AppLog.e("RELATED TO API", "STATUS: " + ok);

        if (ok) {
            SharedPrefsUtils.setArraylistDevicePreference(mContext, "DeviceList", deviceArrayList);
            SettingsDataManager.getInstance(mContext, null).setUsername(username);
            Preferences.setValue(mContext, "STR_USERNAME", username);
            // LoginActivity.token is the bearer value that createDriveApi and both server report
            // classes here put in their headers.
            LoginActivity.token = token;
            // Binding here leads to onServiceConnected and the BLE checks, and from there to
            // setControls reading the list saved just above.
            bindService(new Intent(DeviceScanActivity.this, BluetoothScanQueueService.class), mServiceConnection, BIND_AUTO_CREATE);
            // A temporary password opens the change-password screen when coming from login;
            // otherwise both tokens are cleared and the login screen opens.
            if (isTemporaryPassword) {
                if (Preferences.getBoolean(mContext, "FROM_LOGIN")) {
                    Intent intent = new Intent(mContext, ChangeUserPasswordActivity.class);
                    intent.putExtra("is_password_reset_going_on", true);
                    mContext.startActivity(intent);
                } else {
                    Preferences.setValue(mContext, "ACCESS_TOKEN", "");
                    Preferences.setValue(mContext, "REFRESH_TOKEN", "");
                    Intent intent = new Intent(DeviceScanActivity.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                }
            } else {
                Preferences.setValue(mContext, "FROM_LOGIN", false);
            }
        } else {
            if (response.contains("<Message>AccessTokenExpired</Message>")) {
                callRefreshTokenAPI();
            } else {
                showLoginFailedDialog(message);
            }
        }
    }

    private void showLoginFailedDialog(String message) {
        // Whatever the message, OK clears the user name and both tokens and opens the login
        // screen.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        alertDialogBuilder
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(com.renranor.datalock_resources.R.string.Alert_Ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // if this button is clicked, clear the login data
                                // and go back to the login screen
                                dialog.dismiss();
                                Preferences.setValue(mContext, "STR_USERNAME", "");
                                Preferences.setValue(mContext, "ACCESS_TOKEN", "");
                                Preferences.setValue(mContext, "REFRESH_TOKEN", "");
                                Intent intent = new Intent(mContext, LoginActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        });
        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        // show it
        alertDialog.show();
    }

    /**
     * True when node k has a non-empty value for the tag.
     */
    private boolean isContainData(XMLParser parser, NodeList nl, int k, String key) {
        return parser.getValue((Element) nl.item(k), key) != null && !parser.getValue((Element) nl.item(k), key).equalsIgnoreCase("");
    }

    private void performAccessControl(String address) {
        // Clears the first-command record, then either sends newly generated admin password and
        // PINs to the server through createDriveApi, when any generate flag is set for the
        // address, or ends the row's setup by hiding its encryption label.
        firstKeyToPerformCommand.put(address, null);
        if (Preferences.getBoolean(mContext, "BOOL_GENERATE_ADMIN_PASSWORD" + address) ||
                Preferences.getBoolean(mContext, "BOOL_GENERATE_RECOVERY_PIN_" + address) ||
                Preferences.getBoolean(mContext, "BOOL_GENERATE_SELF_DESTRUCT_PIN" + address)) {
            createDriveApi(address);
        } else {
            deviceList.get(getGattObjectPosition(address)).setEncryptionProcessComplete(true);
            deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).setShowEncryptionLabel(false);
            notifyItemChanged(mBluetoothLeService.getGattObjectPosition(address, null));
        }
    }

    // key has the form "<command>/<device address>"
    private void performSettingsControl(String key) {
        // Runs one pending server command after a 300 ms pause on the calling thread. Most cases
        // send a secure drive command with a fresh encryption counter; the drive's reply handler
        // removes the key, and that removal fires the map callback for the next one. A value of
        // "1" means on. Command names without a case leave their key in the map.
        String[] array = key.split("/");
        String command = array[0];
        String address = array[1];
        sleep(300);
        AppLog.e("Response", "CHECK PROHIBITED :: " + command);
        int position;
        int currentCount;
        switch (command) {
            // These two only change local settings and remove the key straight away, which fires
            // the next command at once.
            case "ProhibitRememberPassword":
                if (apiCommandMap.get(address).get(key).equalsIgnoreCase("1")) {
                    SettingsDataManager.getInstance(mContext, address).setRememberPassword(true);
                    SettingsDataManager.getInstance(mContext, address).setRememberPasswordProhibited(true);
                } else {
                    SettingsDataManager.getInstance(mContext, address).setRememberPassword(false);
                    SettingsDataManager.getInstance(mContext, address).setRememberPasswordProhibited(false);
                }
                apiCommandMap.get(address).remove(key);
                break;
            case "ProhibitTouchFaceID":
                if (apiCommandMap.get(address).get(key).equalsIgnoreCase("1")) {
                    SettingsDataManager.getInstance(mContext, address).setTouchIDProhibited(true);
                } else {
                    SettingsDataManager.getInstance(mContext, address).setTouchIDProhibited(false);
                }
                apiCommandMap.get(address).remove(key);
                break;
            // The server value is sent as the timeout. A positive value also marks the local
            // setting as prohibited, so "15" stores 15 and prohibited, while "0" stores 0 and
            // allowed. commandInactivityTimeOutSet removes the key.
            case "InactivityAutolock":
                position = mBluetoothLeService.getGattObjectPosition(address, null);
                currentCount = deviceList.get(position).incrementEncryptionCounter(mContext, mContext.getResources().getString(com.renranor.datalock_resources.R.string.app_name_plus));
                mBluetoothLeService.secureSetInActivityTimeOut(address,
                        Integer.parseInt(Objects.requireNonNull(Objects.requireNonNull(apiCommandMap.get(address)).get(key))),
                        deviceList.get(position).getComputeSessionKeyC(), currentCount + "", false);
                if (Integer.parseInt(Objects.requireNonNull(Objects.requireNonNull(apiCommandMap.get(address)).get(key))) > 0) {
                    SettingsDataManager.getInstance(mContext, address).setNeedToSetInactivityTimeout(true);
                    SettingsDataManager.getInstance(mContext, address).setInactivityAutolockProhibited(true);
                    SettingsDataManager.getInstance(mContext, address).setInActivityTimeout(Integer.parseInt(Objects.requireNonNull(Objects.requireNonNull(apiCommandMap.get(address)).get(key))));
                } else {
                    SettingsDataManager.getInstance(mContext, address).setNeedToSetInactivityTimeout(true);
                    SettingsDataManager.getInstance(mContext, address).setInactivityAutolockProhibited(false);
                    SettingsDataManager.getInstance(mContext, address).setInActivityTimeout(0);
                }
                break;
            // A value of "1" sends "01" and anything else "00"; commandSetRemoteEnforce removes
            // the key.
            case "RmEnforced":
                position = getGattObjectPosition(address);
                currentCount = deviceList.get(position).incrementEncryptionCounter(mContext, mContext.getResources().getString(com.renranor.datalock_resources.R.string.app_name_admin));
                if (apiCommandMap.get(address).get(key).equalsIgnoreCase("1")) {
                    mBluetoothLeService.setRemoteEnforced(address,
                            deviceList.get(position).getComputeSessionKeyC(), currentCount + "", "01");
                } else {
                    mBluetoothLeService.setRemoteEnforced(address,
                            deviceList.get(position).getComputeSessionKeyC(), currentCount + "", "00");
                }
                break;
            // Read-only and its prohibited flag both follow the value; commandReadOnlySet removes
            // the key once the drive confirms.
            case "IsReadOnly":
                position = mBluetoothLeService.getGattObjectPosition(address, null);
                currentCount = deviceList.get(position).incrementEncryptionCounter(mContext, mContext.getResources().getString(com.renranor.datalock_resources.R.string.app_name_plus));
                if (apiCommandMap.get(address).get(key).equalsIgnoreCase("1")) {
                    mBluetoothLeService.secureSetReadOnly(address, true,
                            deviceList.get(position).getComputeSessionKeyC(), currentCount + "", false);
                    SettingsDataManager.getInstance(mContext, address).setReadOnlyProhibited(true);
                    SettingsDataManager.getInstance(mContext, address).setReadOnly(true);
                } else {
                    mBluetoothLeService.secureSetReadOnly(address, false,
                            deviceList.get(position).getComputeSessionKeyC(), currentCount + "", false);
                    SettingsDataManager.getInstance(mContext, address).setReadOnlyProhibited(false);
                    SettingsDataManager.getInstance(mContext, address).setReadOnly(false);
                }
                break;
            // Only package descriptions "8" and "9" take the keypad counter; other drives, or a
            // null value, drop the key without a drive command.
            case "AllowedOfflineUnlocksNumber":
                position = mBluetoothLeService.getGattObjectPosition(address, null);
                if (apiCommandMap.get(address).get(key) != null) {
                    if (deviceList.get(position).getPackageDescription().equals("8") || deviceList.get(position).getPackageDescription().equals("9")) {
                        currentCount = deviceList.get(position).incrementEncryptionCounter(mContext, mContext.getResources().getString(com.renranor.datalock_resources.R.string.app_name_plus));
                        mBluetoothLeService.setUnlockKeypadCounter(address,
                                Integer.parseInt(apiCommandMap.get(address).get(key)),
                                deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).getComputeSessionKeyC(), currentCount + "", true);
                    } else {
                        apiCommandMap.get(address).remove(key);
                    }
                } else {
                    apiCommandMap.get(address).remove(key);
                }
                break;
            // A new 8-digit random PIN is kept on the row before it goes to the drive;
            // createDriveApi sends it to the server when the matching generate flag is set.
            case "GenerateSelfDestructPin":
                position = getGattObjectPosition(address);
                currentCount = deviceList.get(position).incrementEncryptionCounter(mContext, mContext.getResources().getString(com.renranor.datalock_resources.R.string.app_name_admin));
                deviceList.get(position).setSelfDestructPin(AppConstants.getDigitRandomPassword(8));
                mBluetoothLeService.setSelfDestructPin(address, (deviceList.get(position).getSelfDestructPin()),
                        deviceList.get(position).getComputeSessionKeyC(), currentCount + "", true);
                break;
            // Same as the self-destruct PIN: a random 8-digit value is kept on the row and sent to
            // the drive, and createDriveApi reads it back for the server.
            case "GenerateRecoveryPin":
                position = getGattObjectPosition(address);
                currentCount = deviceList.get(position).incrementEncryptionCounter(mContext, mContext.getResources().getString(com.renranor.datalock_resources.R.string.app_name_admin));
                deviceList.get(position).setRecoveryPin(AppConstants.getDigitRandomPassword(8));
                mBluetoothLeService.setRecoveryPin(address, (deviceList.get(position).getRecoveryPin()),
                        deviceList.get(position).getComputeSessionKeyC(), currentCount + "", true);
                break;
            // The generated 8-digit admin password is saved under the address before the drive
            // command goes out, so later commands and createDriveApi read the new value.
            case "DriveAdminPassword":
                position = getGattObjectPosition(address);
                currentCount = deviceList.get(position).incrementEncryptionCounter(mContext, mContext.getResources().getString(com.renranor.datalock_resources.R.string.app_name_admin));
                String password = AppConstants.getDigitRandomPassword(8);
                Preferences.setValue(mContext, "STR_DRIVE_ADMIN_PASSWORD_" + address, password);
                mBluetoothLeService.secureChangePassword(address, password, deviceList.get(position).getComputeSessionKeyC(), currentCount + "", true, false);
                break;
            // Sets both password flags that commandSetAppData uses to report the change. If the
            // row does not require authentication it authenticates with the admin password first;
            // otherwise it changes straight to the server's user password saved in Preferences.
            case "ChangeDrivePassword":
                position = mBluetoothLeService.getGattObjectPosition(address, null);
                currentCount = deviceList.get(position).incrementEncryptionCounter(mContext, mContext.getResources().getString(com.renranor.datalock_resources.R.string.app_name_plus));
                deviceList.get(position).setAdminPassword(true);
                deviceList.get(position).setUserPassword(true);
                sleep(1000);
                if (!deviceList.get(position).isAuthenticationRequired()) {
                    mBluetoothLeService.secureAuthenticate(address, deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).getComputeSessionKeyC(), currentCount + "",
                            Preferences.getString(mContext, "STR_DRIVE_ADMIN_PASSWORD_" + address), true, false);
                } else {
                    mBluetoothLeService.secureChangePassword(address, Preferences.getString(mContext, "STR_DRIVE_USER_PASSWORD_" + address),
                            deviceList.get(position).getComputeSessionKeyC(), currentCount + "", false, false);
                }
                break;
            // Flags the row as an admin unlock so commandUnlock reports the outcome to the server,
            // then waits one second before unlocking with the saved admin password.
            case "DriveAdminUnlock":
                position = mBluetoothLeService.getGattObjectPosition(address, null);
                currentCount = deviceList.get(position).incrementEncryptionCounter(mContext, mContext.getResources().getString(com.renranor.datalock_resources.R.string.app_name_plus));
                deviceList.get(position).setAdminUnlock(true);
                deviceList.get(position).setEncryptionProcessComplete(false);
                sleep(1000);
                mBluetoothLeService.secureUnlockAdmin(address, deviceList.get(position).getComputeSessionKeyC(), currentCount + "",
                        Preferences.getString(mContext, "STR_DRIVE_ADMIN_PASSWORD_" + address), false);
                break;
            // A value of -1 turns the second argument to true; commandDEKPurgeDelay reads the
            // drive's reply and removes the key.
            case "LockOverrideMode":
                position = mBluetoothLeService.getGattObjectPosition(address, null);
                currentCount = deviceList.get(position).incrementEncryptionCounter(mContext, mContext.getResources().getString(com.renranor.datalock_resources.R.string.app_name_plus));
                mBluetoothLeService.setDEKPurgeDelay(address, Integer.parseInt(apiCommandMap.get(address).get(key)) == -1,
                        deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).getComputeSessionKeyC(), currentCount + "", true);
                break;
            // The reset is sent only when an admin password is saved for the drive; the row's lock
            // state goes with it and the admin flag is set for the reply handlers.
            case "AdminRemoteWipe":
                position = mBluetoothLeService.getGattObjectPosition(address, null);
                currentCount = deviceList.get(position).incrementEncryptionCounter(mContext, mContext.getResources().getString(com.renranor.datalock_resources.R.string.app_name_plus));
                sleep(1000);
                AppLog.e("Response", "DriveResetRequired");
                if (Preferences.getString(mContext, "STR_DRIVE_ADMIN_PASSWORD_" + address) != null &&
                        Preferences.getString(mContext, "STR_DRIVE_ADMIN_PASSWORD_" + address).length() > 0) {
                    mBluetoothLeService.secureResetDevice(address, deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).getDeviceID(),
                            deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).getComputeSessionKeyC(), currentCount, deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).isDeviceLocked());
                    deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).setAdminPassword(true);
                }
                break;
            // The local step-away setting, its prohibited flag and the proximity command all
            // follow the value; commandStepAway removes the key.
            case "StepAwayAutolock":
                position = mBluetoothLeService.getGattObjectPosition(address, null);
                currentCount = deviceList.get(position).incrementEncryptionCounter(mContext, mContext.getResources().getString(com.renranor.datalock_resources.R.string.app_name_bt));
                if (apiCommandMap.get(address).get(key).equalsIgnoreCase("1")) {
                    SettingsDataManager.getInstance(mContext, address).setStepAwayAutoLock(true);
                    SettingsDataManager.getInstance(mContext, address).setStepAwayAutoLockProhibited(true);
                    mBluetoothLeService.secureSetProximity(address, "true",
                            deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).getComputeSessionKeyC(), currentCount + "");
                } else {
                    SettingsDataManager.getInstance(mContext, address).setStepAwayAutoLock(false);
                    SettingsDataManager.getInstance(mContext, address).setStepAwayAutoLockProhibited(false);
                    mBluetoothLeService.secureSetProximity(address, "false",
                            deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).getComputeSessionKeyC(), currentCount + "");
                }
                break;
        }
    }

    public byte[] generateSetAppDataCommandValue(String address, boolean isLock) {
        // Builds the two bytes sent with set app data. Byte 0 bits: 0 step-away prohibited, 1
        // remember password, 2 touch ID prohibited, 3 inactivity auto-lock prohibited, 4
        // read-only. Byte 1: bit 0 set when isLock is false, bit 1 when lock override is
        // prohibited. Example: remember password and read-only on, the rest off, isLock true and
        // override prohibited give [0x12, 0x02]. The clearing branches start from 0 and leave the
        // value unchanged.
        int appFlags = 0;
        int lockFlags = 0;

        SettingsDataManager mSettingsDataManager = SettingsDataManager.getInstance(mContext, address);
        if (mSettingsDataManager.getStepAwayAutoLockProhibited()) {

            appFlags|= (1 << 0);  // 00000001

            AppLog.e("Response", "Set App Data Step Away: " + mSettingsDataManager.getStepAwayAutoLock());

        } else if (!mSettingsDataManager.getStepAwayAutoLockProhibited()) {
            AppLog.e("Response", "Set App Data Step Away: " + mSettingsDataManager.getStepAwayAutoLock());
        }

        if (mSettingsDataManager.getRememberPassword()) {

            // set bit no 1
            appFlags |= (1 << 1);   //00000010

            AppLog.e("Response", "Set App Data Remember Password: " + mSettingsDataManager.getRememberPassword());

        } else if (!mSettingsDataManager.getRememberPassword()) {
            AppLog.e("Response", "Set App Data Remember Password: " + mSettingsDataManager.getRememberPassword());
            // clear bit no 1
            appFlags &= ~(1 << 1);  //11111101  is false
        }


        if (mSettingsDataManager.getTouchIDProhibited()) {

            // set bit no 2
            appFlags |= (1 << 2);  //00000100

            AppLog.e("Response", "Set App Data Touch ID: " + mSettingsDataManager.getTouchIDProhibited());

        } else if (!mSettingsDataManager.getTouchIDProhibited()) {
            AppLog.e("Response", "Set App Data Touch ID: " + mSettingsDataManager.getTouchIDProhibited());
            // clear bit no 2
            appFlags &= ~(1 << 2);  //11111011  is false
        }

        if (mSettingsDataManager.isInactivityAutolockProhibited()) {

            // set bit no 3
            appFlags |= (1 << 3); //00001000

            AppLog.e("Response", "Set App Data Inactivity Timeout: " + mSettingsDataManager.isInActivityTimeoutTurnedOn());


        } else if (!mSettingsDataManager.isInactivityAutolockProhibited()) {
            AppLog.e("Response", "Set App Data Inactivity Timeout: " + mSettingsDataManager.isInActivityTimeoutTurnedOn());
            // clear bit no 3
            appFlags &= ~(1 << 3); //11110111  is false
        }

        if (mSettingsDataManager.getReadOnly()) {

            // set bit no 4
            appFlags |= (1 << 4); //00010000

            AppLog.e("Response", "Set App Data Read Only: " + mSettingsDataManager.getReadOnly());

        } else if (!mSettingsDataManager.getReadOnly()) {
            AppLog.e("Response", "Set App Data Read Only: " + mSettingsDataManager.getReadOnly());
            // clear bit no 4
            appFlags &= ~(1 << 4); //11101111  is false
        }

        if (!isLock) {
            lockFlags |= (1 << 0);  // 00000001
        }

        if (mSettingsDataManager.isLockOverrideProhibited()) {
            lockFlags |= (1 << 1);  // 00000010
        }

        byte[] data = new byte[2];
        data[0] = (byte) appFlags;
        data[1] = (byte) lockFlags;
        AppLog.e("Response", "generateSetAppDataCommandValue : " + AppConstants.bytesToHex(data));
        return data;
    }

    private boolean isContainKey(ObservableArrayMap<String, String> observableArrayMap, String address) {
        // True when the first key in ArrayMap order names this address after its slash, for
        // example "IsReadOnly/<address>"; a missing or empty map gives false. Handlers use it to
        // tell a server command sequence from a user action.
        if (observableArrayMap != null && observableArrayMap.size() > 0) {
            String[] list = observableArrayMap.keyAt(0).split("/");
            return list[1].equals(address);
        } else {
            return false;
        }
    }

    private void listenCommandCallback(final String Mac) {

        // Attaches one callback per address to its command map. Each change with keys left either
        // re-authenticates with the admin password, when the row has disconnected since, or runs
        // the next key; the next key is the first in ArrayMap order, not the next one added. When
        // the map becomes empty the settings go to the drive with set app data and a Settings
        // Updated report is sent.
        if (!mapChangedCallback.containsKey(Mac)) {
            ObservableMap.OnMapChangedCallback onMapChangedCallback = new ObservableMap.OnMapChangedCallback<ObservableMap<String, String>, String, String>() {
                @Override
                public void onMapChanged(ObservableMap<String, String> sender, String key) {
                    if (!sender.isEmpty()) {
                        AppLog.e("Response", "onMapChanged Removed: " + key);
                        AppLog.e("Response", "onMapChanged Next Key: " + sender.keySet().iterator().next());
                        AppLog.e("Response", "onMapChanged Next: " + sender.get(sender.keySet().iterator().next()));

                        if (deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).isAdminAuthenticationRequire()) {
                            int encryptionCounter = deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).incrementEncryptionCounter(mContext, mContext.getResources().getString(com.renranor.datalock_resources.R.string.app_name_plus));
                            mBluetoothLeService.secureAuthenticate(Mac, deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).getComputeSessionKeyC(), "" + encryptionCounter, Preferences.getString(mContext, "STR_DRIVE_ADMIN_PASSWORD_" + Mac), true, false);
                        } else {
                            performSettingsControl(sender.keySet().iterator().next());
                        }

                    } else {
                        int encryptionCounter = deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).incrementEncryptionCounter(DeviceScanActivity.this, getResources().getString(com.renranor.datalock_resources.R.string.app_name_plus));
                        mBluetoothLeService.secureSetAppDataCommand(Mac, generateSetAppDataCommandValue(Mac, true), deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).getComputeSessionKeyC(), "" + encryptionCounter);

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                new updateAdminUnlockStatusAPI(Preferences.getString(mContext, "STR_USERNAME"), mBluetoothLeService.getDeviceList().get(mBluetoothLeService.getGattObjectPosition(Mac, null)).getSerialNumber(), Mac, "Settings Updated", WebServices.OPERATION_ADMIN).init();
                            }
                        }).start();

                    }
                }
            };

            mapChangedCallback.put(Mac, onMapChangedCallback);
        }

        apiCommandMap.get(Mac).addOnMapChangedCallback(mapChangedCallback.get(Mac));
    }

    private void removeCommandCallback(String Mac) {

        // Detaches the callback but keeps it in mapChangedCallback, so listening again reuses the
        // same object.
        if (mapChangedCallback.containsKey(Mac)) {
            if (apiCommandMap != null && apiCommandMap.get(Mac) != null)
                apiCommandMap.get(Mac).removeOnMapChangedCallback(mapChangedCallback.get(Mac));
        }
    }

    private boolean isCommandContain(String Mac, String command) {
        // True only when the address has a command map holding that exact command key.
        if (apiCommandMap != null && !apiCommandMap.isEmpty() && apiCommandMap.get(Mac) != null && apiCommandMap.get(Mac).containsKey(command)) {
            return true;
        } else {
            return false;
        }
    }


    private void createDriveApi(final String Address) {

        // Sends newly generated drive secrets to the server. The URL carries the serial-based
        // drive info and, per generate flag, the saved admin password, the row's self-destruct PIN
        // and its recovery PIN. Success clears all three flags before processing the reply; an
        // error marks the API as not hit and retries through handleError.
        if (Preferences.getBoolean(mContext, "BOOL_GENERATE_ADMIN_PASSWORD" + Address) || Preferences.getBoolean(mContext, "BOOL_GENERATE_RECOVERY_PIN_" + Address) || Preferences.getBoolean(mContext, "BOOL_GENERATE_SELF_DESTRUCT_PIN" + Address)) {

            int apiPosition = mBluetoothLeService.getGattObjectPosition(Address, null);
            Uri.Builder uribuilder = Uri.parse(WebServices.CREATE_DRIVE_PINS + "driveInfo=" + "UAC_DI_1_0|" + deviceList.get(apiPosition).getSerialNumber()).buildUpon();
            uribuilder.appendQueryParameter("clientAppCode", WebServices.CLIENTCODE_ADMIN);
            if (Preferences.getBoolean(mContext, "BOOL_GENERATE_ADMIN_PASSWORD" + Address)) {
                uribuilder.appendQueryParameter("driveAdminPassword", Preferences.getString(mContext, "STR_DRIVE_ADMIN_PASSWORD_" + Address));
            }

            if (Preferences.getBoolean(mContext, "BOOL_GENERATE_SELF_DESTRUCT_PIN" + Address))
                uribuilder.appendQueryParameter("driveSelfDestructPIN", deviceList.get(apiPosition).getSelfDestructPin());

            if (Preferences.getBoolean(mContext, "BOOL_GENERATE_RECOVERY_PIN_" + Address))
                uribuilder.appendQueryParameter("driveRecoveryPIN", deviceList.get(apiPosition).getRecoveryPin());

            uribuilder.appendQueryParameter("security", WebServices.SECURITY_VERSION);
            String mURL = uribuilder.build().toString();
            VolleyRequest stringRequest = new VolleyRequest(Request.Method.GET, mURL,
                    new OnSuccessListener() {
                        @Override
                        public void onResponse(String response) {
                            AppConstants.errorCounter = 0;

                            Preferences.clearItem(mContext, "BOOL_GENERATE_RECOVERY_PIN_" + Address);
                            Preferences.clearItem(mContext, "BOOL_GENERATE_SELF_DESTRUCT_PIN" + Address);
                            Preferences.clearItem(mContext, "BOOL_GENERATE_ADMIN_PASSWORD" + Address);

                            processCreateDriveResponse(response, Address);

                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                    AppConstants.handleError(DeviceScanActivity.this, error, new OnErrorListener() {
                        @Override
                        public void onError() {
                            deviceList.get(getGattObjectPosition(Address)).setApiAlreadyHit(false);
                            createDriveApi(Address);
                        }
                    });
                }
            }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> header = new HashMap<>();
                    header.put("Authorization", "Bearer " + LoginActivity.token);
                    return header;
                }
            };
            // the URL carries the admin password and PINs, so it is not logged
            AppLog.e("Response", "createDriveApi request for " + Address);
            // Volley waits 25 s, then retries once with the timeout grown by the 1.0 multiplier to
            // 50 s.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(25000, 1, 1.0F));
            AppController.getInstance().addToRequestQueue(stringRequest, "Final request");

            deviceList.get(getGattObjectPosition(Address)).setApiAlreadyHit(true);

        } else {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        }
    }

    private void processCreateDriveResponse(String response, String mac) {
        // Reads Ok and Message from the root's children, the last child winning. Both outcomes end
        // the row's setup by hiding the encryption label; failure also shows the server's message.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        AppLog.d("RELATED TO API", response);
        XMLParser parser = new XMLParser();
        NodeList nl = parser.getDomElement(response).getChildNodes();
        boolean status = false;
        String message = "";
        for (int i = 0; i < nl.getLength(); i++) {
            Element e = (Element) nl.item(i);
            status = parser.getValue(e, "Ok").equalsIgnoreCase("true");
            message = parser.getValue(e, "Message");
        }

        AppLog.e("RELATED TO API", "MESSAGE: " + message);
        AppLog.e("RELATED TO API", "STATUS: " + status);

        if (status) {
            int position = mBluetoothLeService.getGattObjectPosition(mac, null);
            deviceList.get(position).setEncryptionProcessComplete(true);
            deviceList.get(position).setShowEncryptionLabel(false);
            notifyItemChanged(position);

        } else {
            int position = mBluetoothLeService.getGattObjectPosition(mac, null);
            deviceList.get(position).setEncryptionProcessComplete(true);
            deviceList.get(position).setShowEncryptionLabel(false);
            notifyItemChanged(position);
            AppConstants.ShowAlertWithOneButton(getString(com.renranor.datalock_resources.R.string.Message_Provisioning_Failed), message, getResources().getString(com.renranor.datalock_resources.R.string.Alert_Ok), false, mContext);
        }

    }


    private void enableLogs() {
    }


    /**
     * Saves the discovered GATT services of a device and then
     * enables notifications on its status characteristic.
     */

    private class onServicesDiscovered extends AsyncTask<String, Void, Void> {
        /**
         * Params are the address and the row index as text. doInBackground saves the services;
         * onPostExecute, on the UI thread, enables notifications on the status characteristic only
         * if the index is still within the list and services were found. Exceptions on either side
         * are printed and nothing else happens.
         */
        int position = -1;
        String Address = "";

        @Override
        protected Void doInBackground(String... params) {
            Address = params[0];
            position = Integer.parseInt(params[1]);

            try {
                saveGattServices(mBluetoothLeService.getSupportedGattServices(Address), Address);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (position > -1 && Address.length() > 0) {
                try {
                    if (deviceList.size() > position && deviceList.get(position).getmGattCharacteristics().size() > 0)
                    {

                        BluetoothGattCharacteristic characteristic = deviceList.get(position).getmGattCharacteristics().get(SampleGattAttributes.status_Characteristics_pos[0]).get(SampleGattAttributes.status_Characteristics_pos[1]);

                        mBluetoothLeService.setCharacteristicNotification(characteristic, true, Address);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reports one drive operation result to the server. Callers build it with user, serial,
     * address, message and operation name and call init, usually from a new thread; init only
     * builds and queues the request, and the reply comes back through the listeners it sets.
     */
    public class updateAdminUnlockStatusAPI {
        String username, driveSerialNo, Mac, status, operationName;
        String appCode;

        public updateAdminUnlockStatusAPI(String username, String driveSerialNo, String Mac, String status, String operationName) {
            this.username = username;
            this.driveSerialNo = driveSerialNo;
            this.Mac = Mac;
            this.status = status;
            this.operationName = operationName;
        }

        /**
         * Returns without sending whenever no network is available. The drive is identified by
         * SHA1 of the prefixed serial rather than the serial itself, and spaces in the status text
         * are written as %20. Success of a reset report ends the row's setup, and when no server
         * commands are left for the address the map callback is detached.
         */
        public void init() {

            if (!NetworkUtil.isNetworkAvailable(getApplicationContext()) && isOfflineModeAllowed) {
                return;
            }

            String tag_string_req = WebServices.check_drive_status_tag_req;
            LatLng loc = Preferences.getPhoneLocation(mContext);
            String urlString;
            try {

                urlString = WebServices.REQUEST_ADMIN_UNLOCK_URL + "login=" + Uri.encode(username) + "&driveHash=" + AppConstants.SHA1("UAC_DI_1_0|" + driveSerialNo)
                        + "&operationName=" + operationName + "&lat=" + loc.latitude + "&long=" + loc.longitude + "&operationStatus=" + status.replace(" ", "%20") + "&clientAppCode=" + WebServices.CLIENTCODE_MANAGED + "&security=" + WebServices.SECURITY_VERSION;
                AppLog.e("Response", urlString);
                VolleyRequest stringRequest = new VolleyRequest(Request.Method.GET, urlString,
                        new OnSuccessListener() {
                            @Override
                            public void onResponse(String response) {
                                AppConstants.errorCounter = 0;
                                if (operationName.equals(WebServices.OPERATION_RESET)) {
                                    deviceList.get(getGattObjectPosition(Mac)).setEncryptionProcessComplete(true);
                                    deviceList.get(getGattObjectPosition(Mac)).setShowEncryptionLabel(false);
                                    notifyItemChanged(getGattObjectPosition(Mac));
                                }
                                // a report sent while server commands are still pending must not end their chain
                                if (apiCommandMap.get(Mac) == null || apiCommandMap.get(Mac).isEmpty())
                                    removeCommandCallback(Mac);
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        AppConstants.handleError(DeviceScanActivity.this, error, new OnErrorListener() {
                            @Override
                            public void onError() {
                                init();
                            }
                        });
                    }
                }) {

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        HashMap<String, String> header = new HashMap<>();
                        header.put("Authorization", "Bearer " + LoginActivity.token);
                        return header;
                    }
                };
                AppController.getInstance().addToRequestQueue(stringRequest, tag_string_req);

            } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        private void processResponse(String response, String action) {
            AppLog.d("RELATED TO API", response);
        }

    }


    /**
     * Asks the server for a drive's status and turns the answer into pending drive commands: init
     * sends the login, a SHA1 drive hash, location, country code and IP, and processResponse
     * stores the server flags and fills apiCommandMap.
     */
    private class callDriveStatusAPI {
        String username, password, driveSerialNo, Mac, lat, lng, countryCode, ipAddress, fromUnlock;

        public callDriveStatusAPI(String username, String password, String driveSerialNo, String Mac, String lat, String lng, String countryCode, String ipAddress, String fromUnlock) {
            this.username = username;
            this.password = password;
            this.driveSerialNo = driveSerialNo;
            this.Mac = Mac;
            this.lat = lat;
            this.lng = lng;
            this.countryCode = countryCode;
            this.ipAddress = ipAddress;
            this.fromUnlock = fromUnlock;
        }

        /**
         * Errors mark the row done before and after handleError and hide the encryption label; the
         * retry callback runs init again with the same values.
         */
        public void init() {

            String check_drive_status_tag_req = WebServices.check_drive_status_tag_req;
            String url = "";
            try {
                url = WebServices.CHECK_DRIVE_STATUS_URL
                        + "login=" + Uri.encode(username)
                        + "&driveHash=" + AppConstants.SHA1("UAC_DI_1_0|" + driveSerialNo)
                        + "&lat=" + lat
                        + "&long=" + lng
                        + "&countryCode=" + countryCode
                        + "&ipaddress=" + ipAddress
                        + "&clientAppCode=" + WebServices.CLIENTCODE_MANAGED
                        + "&security=" + WebServices.SECURITY_VERSION;

                AppLog.e("Response", url);
                VolleyRequest volleyRequest = new VolleyRequest(Request.Method.GET, url, new OnSuccessListener() {
                    @Override
                    public void onResponse(String response) {
                        AppConstants.errorCounter = 0;
                        processResponse(response, Mac, driveSerialNo);

                    }
                }, (VolleyError error) -> {

                    deviceList.get(getGattObjectPosition(Mac)).setEncryptionProcessComplete(true);

                    // retry the status request when the error handler asks for it
                    AppConstants.handleError(DeviceScanActivity.this, error, new OnErrorListener() {
                        @Override
                        public void onError() {
                            callDriveStatusAPI.this.init();
                        }
                    });

                    deviceList.get(getGattObjectPosition(Mac)).setEncryptionProcessComplete(true);
                    int gattObjectPosition = mBluetoothLeService.getGattObjectPosition(Mac, null);
                    deviceList.get(gattObjectPosition).setShowEncryptionLabel(false);
                    notifyItemChanged(mBluetoothLeService.getGattObjectPosition(Mac, null));
                }) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        HashMap<String, String> params = new HashMap<>();
                        params.put("Authorization", "Bearer " + LoginActivity.token);
                        return params;
                    }
                };
                AppController.getInstance().addToRequestQueue(volleyRequest, check_drive_status_tag_req);
            } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        }

        private void processResponse(String response, String Mac, String driveSerialNo) {
            AppLog.d("RELATED TO API", response);
            // Each root child is read in turn and the address's command map is cleared at the
            // start of each, so the last child decides the pending set. A setting is queued as
            // "<name>/<address>" only when its tag is non-empty. A missing admin password is
            // replaced by a fixed default and the generate flag set, which queues
            // DriveAdminPassword. With commands queued the drive is authenticated and
            // commandAuthenticate starts the first one; otherwise performAccessControl ends setup.
            Preferences.setValue(mContext, "BOOL_IS_SERVER_CALLED_ON_DISCOVERED_" + Mac, true);
            boolean AdminUnlockRequired = false, GenerateRecoveryPin = false, GenerateSelfDestructPin = false,
                    AllowUnlock = false, DriveResetRequired = false, IsDeleteUserData = false, OfflineMode = false;
            String DriveAdminPassword = "", DriveUserPassword = "";
            int offlineUnlocks = 0;
            XMLParser parser = new XMLParser();
            NodeList rootNodes = parser.getDomElement(response).getChildNodes();
            for (int i = 0; i < rootNodes.getLength(); i++) {
                AdminUnlockRequired = parser.getValue((Element) rootNodes.item(i), "AdminUnlockRequired").equalsIgnoreCase("true");
                AllowUnlock = parser.getValue((Element) rootNodes.item(i), "AllowUnlock").equalsIgnoreCase("true");
                DriveResetRequired = parser.getValue((Element) rootNodes.item(i), "DriveResetRequired").equalsIgnoreCase("true");
                IsDeleteUserData = parser.getValue((Element) rootNodes.item(i), "IsDeleteUserData").equalsIgnoreCase("true");
                OfflineMode = parser.getValue((Element) rootNodes.item(i), "OfflineMode").equalsIgnoreCase("true");
                if (parser.getValue((Element) rootNodes.item(i), "DriveAdminPassword") != null
                        && !parser.getValue((Element) rootNodes.item(i), "DriveAdminPassword").isEmpty()){
                    DriveAdminPassword = parser.getValue((Element) rootNodes.item(i), "DriveAdminPassword");
                }
                else {
                    // no admin password from the server: use the default one and flag it for generation
                    DriveAdminPassword = "11223344";
                    Preferences.setValue(mContext,"BOOL_GENERATE_ADMIN_PASSWORD"+Mac,true);
                }
                DriveUserPassword = parser.getValue((Element) rootNodes.item(i), "DriveUserPassword");
                GenerateRecoveryPin = parser.getValue((Element) rootNodes.item(i), "RegenerateDriveRecoveryPIN").equalsIgnoreCase("true");
                GenerateSelfDestructPin = parser.getValue((Element) rootNodes.item(i), "RegenerateDriveSelfDestructPIN").equalsIgnoreCase("true");

                Preferences.setServerValues(mContext, Mac, AdminUnlockRequired,
                        GenerateRecoveryPin, GenerateSelfDestructPin, AllowUnlock, DriveResetRequired, IsDeleteUserData,
                        OfflineMode, DriveAdminPassword, DriveUserPassword);
                if (apiCommandMap.get(Mac) == null) {
                    apiCommandMap.put(Mac, new ObservableArrayMap<>());
                } else {
                    apiCommandMap.get(Mac).clear();
                }

                if (parser.getValue((Element) rootNodes.item(i), "AllowedOfflineUnlocksNumber") != null &&
                        isContainData(parser, rootNodes, i, "AllowedOfflineUnlocksNumber") &&
                        !isCommandContain(Mac, "AllowedOfflineUnlocksNumber/" + Mac)) {
                    int gattObjectPosition = mBluetoothLeService.getGattObjectPosition(Mac, null);
                    // Offline unlocks apply to package "9" always and to "8" only in offline mode;
                    // offlineUnlocks keeps the number for the counter saved after the loop.
                    if ((OfflineMode && deviceList.get(gattObjectPosition).getPackageDescription().equals("8")) ||
                            (deviceList.get(gattObjectPosition).getPackageDescription().equals("9"))) {
                        offlineUnlocks = Integer.parseInt(parser.getValue((Element) rootNodes.item(i), "AllowedOfflineUnlocksNumber"));
                        apiCommandMap.get(Mac).put("AllowedOfflineUnlocksNumber/" + Mac, parser.getValue((Element) rootNodes.item(i), "AllowedOfflineUnlocksNumber"));
                        if (firstKeyToPerformCommand.get(Mac) == null) {
                            firstKeyToPerformCommand.put(Mac, "AllowedOfflineUnlocksNumber/" + Mac);
                        }
                    }
                }
                if (parser.getValue((Element) rootNodes.item(i), "InactivityAutolock") != null &&
                        isContainData(parser, rootNodes, i, "InactivityAutolock") &&
                        !isCommandContain(Mac, "InactivityAutolock/" + Mac)) {
                    apiCommandMap.get(Mac).put("InactivityAutolock/" + Mac, parser.getValue((Element) rootNodes.item(i), "InactivityAutolock"));
                    if (firstKeyToPerformCommand.get(Mac) == null) {
                        firstKeyToPerformCommand.put(Mac, "InactivityAutolock/" + Mac);
                    }
                }
                if (parser.getValue((Element) rootNodes.item(i), "IsReadOnly") != null &&
                        isContainData(parser, rootNodes, i, "IsReadOnly") &&
                        !isCommandContain(Mac, "IsReadOnly/" + Mac)) {
                    apiCommandMap.get(Mac).put("IsReadOnly/" + Mac, parser.getValue((Element) rootNodes.item(i), "IsReadOnly"));
                    if (firstKeyToPerformCommand.get(Mac) == null) {
                        firstKeyToPerformCommand.put(Mac, "IsReadOnly/" + Mac);
                    }
                }
                if (parser.getValue((Element) rootNodes.item(i), "LockOverrideMode") != null &&
                        isContainData(parser, rootNodes, i, "LockOverrideMode") &&
                        !isCommandContain(Mac, "LockOverrideMode/" + Mac)) {
                    int gattObjectPosition = mBluetoothLeService.getGattObjectPosition(Mac, null);
                    if ((deviceList.get(gattObjectPosition).getPackageDescription().equals("8")) ||
                            (deviceList.get(gattObjectPosition).getPackageDescription().equals("9"))) {
                        apiCommandMap.get(Mac).put("LockOverrideMode/" + Mac, parser.getValue((Element) rootNodes.item(i), "LockOverrideMode"));
                        if (firstKeyToPerformCommand.get(Mac) == null) {
                            firstKeyToPerformCommand.put(Mac, "LockOverrideMode/" + Mac);
                        }
                    }
                }
                if (parser.getValue((Element) rootNodes.item(i), "ProhibitRememberPassword") != null &&
                        isContainData(parser, rootNodes, i, "ProhibitRememberPassword") &&
                        !isCommandContain(Mac, "ProhibitRememberPassword/" + Mac)) {
                    apiCommandMap.get(Mac).put("ProhibitRememberPassword/" + Mac, parser.getValue((Element) rootNodes.item(i), "ProhibitRememberPassword"));
                    if (firstKeyToPerformCommand.get(Mac) == null) {
                        firstKeyToPerformCommand.put(Mac, "ProhibitRememberPassword/" + Mac);
                    }
                }
                if (parser.getValue((Element) rootNodes.item(i), "ProhibitTouchFaceID") != null &&
                        isContainData(parser, rootNodes, i, "ProhibitTouchFaceID") &&
                        !isCommandContain(Mac, "ProhibitTouchFaceID/" + Mac)) {
                    apiCommandMap.get(Mac).put("ProhibitTouchFaceID/" + Mac, parser.getValue((Element) rootNodes.item(i), "ProhibitTouchFaceID"));
                    if (firstKeyToPerformCommand.get(Mac) == null) {
                        firstKeyToPerformCommand.put(Mac, "ProhibitTouchFaceID/" + Mac);
                    }
                }
                if (parser.getValue((Element) rootNodes.item(i), "RmEnforced") != null &&
                        isContainData(parser, rootNodes, i, "RmEnforced") &&
                        !isCommandContain(Mac, "RmEnforced/" + Mac)) {
                    apiCommandMap.get(Mac).put("RmEnforced/" + Mac, parser.getValue((Element) rootNodes.item(i), "RmEnforced"));
                    if (firstKeyToPerformCommand.get(Mac) == null) {
                        firstKeyToPerformCommand.put(Mac, "RmEnforced/" + Mac);
                    }
                }
                if (parser.getValue((Element) rootNodes.item(i), "StepAwayAutolock") != null &&
                        isContainData(parser, rootNodes, i, "StepAwayAutolock") &&
                        !isCommandContain(Mac, "StepAwayAutolock/" + Mac)) {
                    apiCommandMap.get(Mac).put("StepAwayAutolock/" + Mac, parser.getValue((Element) rootNodes.item(i), "StepAwayAutolock"));
                    if (firstKeyToPerformCommand.get(Mac) == null) {
                        firstKeyToPerformCommand.put(Mac, "StepAwayAutolock/" + Mac);
                    }
                }

                if (GenerateRecoveryPin) {
                    apiCommandMap.get(Mac).put("GenerateRecoveryPin/" + Mac, parser.getValue((Element) rootNodes.item(i), "GenerateRecoveryPin"));
                    if (firstKeyToPerformCommand.get(Mac) == null) {
                        firstKeyToPerformCommand.put(Mac, "GenerateRecoveryPin/" + Mac);
                    }
                    deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).setRecoveryPinSet(true);
                }
                if (GenerateSelfDestructPin) {
                    apiCommandMap.get(Mac).put("GenerateSelfDestructPin/" + Mac, parser.getValue((Element) rootNodes.item(i), "GenerateSelfDestructPin"));
                    if (firstKeyToPerformCommand.get(Mac) == null) {
                        firstKeyToPerformCommand.put(Mac, "GenerateSelfDestructPin/" + Mac);
                    }
                    deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).setSelfDestructPinSet(true);
                }

                if (Preferences.getBoolean(mContext, "BOOL_GENERATE_ADMIN_PASSWORD" + Mac)) {
                    apiCommandMap.get(Mac).put("DriveAdminPassword/" + Mac, parser.getValue((Element) rootNodes.item(i), "DriveAdminPassword"));
                    if (firstKeyToPerformCommand.get(Mac) == null) {
                        firstKeyToPerformCommand.put(Mac, "DriveAdminPassword/" + Mac);
                    }
                }
                // Admin unlock, password change and remote wipe are queued from flags and
                // passwords read back from Preferences, and each needs a saved admin password for
                // the address.
                if (Preferences.getBoolean(mContext, "BOOL_ADMIN_UNLOCK_REQUIRED_" + Mac)
                        && Preferences.getString(mContext, "STR_DRIVE_ADMIN_PASSWORD_" + Mac).length() > 0) {
                    apiCommandMap.get(Mac).put("DriveAdminUnlock/" + Mac, parser.getValue((Element) rootNodes.item(i), "DriveAdminPassword"));
                    if (firstKeyToPerformCommand.get(Mac) == null) {
                        firstKeyToPerformCommand.put(Mac, "DriveAdminUnlock/" + Mac);
                    }
                }
                if (Preferences.getString(mContext, "STR_DRIVE_USER_PASSWORD_" + Mac).length() > 0 &&
                        Preferences.getString(mContext, "STR_DRIVE_ADMIN_PASSWORD_" + Mac).length() > 0) {
                    apiCommandMap.get(Mac).put("ChangeDrivePassword/" + Mac, parser.getValue((Element) rootNodes.item(i), "DriveAdminPassword"));
                    if (firstKeyToPerformCommand.get(Mac) == null) {
                        firstKeyToPerformCommand.put(Mac, "ChangeDrivePassword/" + Mac);
                    }
                }
                if ((Preferences.getBoolean(mContext, "BOOL_DRIVE_RESET_REQUIRED_" + Mac)
                        || Preferences.getBoolean(mContext, "BOOL_Is_Delete_User_Data_" + Mac))
                        && Preferences.getString(mContext, "STR_DRIVE_ADMIN_PASSWORD_" + Mac).length() > 0) {
                    apiCommandMap.get(Mac).put("AdminRemoteWipe/" + Mac, parser.getValue((Element) rootNodes.item(i), "DriveAdminPassword"));
                    if (firstKeyToPerformCommand.get(Mac) == null) {
                        firstKeyToPerformCommand.put(Mac, "AdminRemoteWipe/" + Mac);
                    }
                }
            }

            AppLog.e("From API", "AdminUnlockRequired : " + AdminUnlockRequired);
            AppLog.e("From API", "GenerateRecoveryPin : " + GenerateRecoveryPin);
            AppLog.e("From API", "GenerateSelfDestructPin : " + GenerateSelfDestructPin);
            AppLog.e("From API", "AllowUnlock : " + AllowUnlock);
            AppLog.e("From API", "DriveResetRequired : " + DriveResetRequired);
            AppLog.e("From API", "IsDeleteUserData : " + IsDeleteUserData);
            AppLog.e("From API", "OfflineMode : " + OfflineMode);

            // The offline unlock counter is stored only while the global offline-mode preference
            // is on.
            if (Preferences.getBoolean(mContext, "BOOL_OFFLINE_MODE_")) {
                Preferences.setValue(mContext, "OFFLINE_UNLOCK_COUNTER" + Mac, offlineUnlocks);
            }
            if (apiCommandMap.get(Mac) != null && !apiCommandMap.get(Mac).isEmpty()) {
                listenCommandCallback(Mac);
                deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).
                        setEncryptionLabelText(getResources().getString(com.renranor.datalock_resources.R.string.Admin_ScanDevice_Title)
                                .replace("Drives", "Drive") + "...");
                notifyItemChanged(mBluetoothLeService.getGattObjectPosition(Mac, null));
                int EncryptionCounter = deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null))
                        .incrementEncryptionCounter(mContext, mContext.getResources().getString(com.renranor.datalock_resources.R.string.app_name_plus));
                mBluetoothLeService.secureAuthenticate(Mac, deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).getComputeSessionKeyC(),
                        "" + EncryptionCounter, Preferences.getString(mContext, "STR_DRIVE_ADMIN_PASSWORD_" + Mac), true, false);
            } else {
                deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).
                        setEncryptionLabelText(getResources().getString(com.renranor.datalock_resources.R.string.Admin_ScanDevice_Title)
                                .replace("Drives", "Drive") + "...");
                notifyItemChanged(mBluetoothLeService.getGattObjectPosition(Mac, null));
                performAccessControl(Mac);
            }
        }
    }
}
