package com.renranor.datalock_plus;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.databinding.ObservableArrayMap;
import androidx.databinding.ObservableMap;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import com.renranor.datalock_plus.adapters.DeviceRecyclerViewAdapter;
import com.renranor.datalock_resources.R;
import com.renranor.datalock_resources.application.DataLockApplication;
import com.renranor.datalock_resources.database.Database;
import com.renranor.datalock_resources.models.DeviceData;
import com.renranor.datalock_resources.receivers.ActionBroadcastReceiver;
import com.renranor.datalock_resources.services.BluetoothScanQueueService;
import com.renranor.datalock_resources.utils.AppConstants;
import com.renranor.datalock_resources.utils.AppLog;
import com.renranor.datalock_resources.utils.Preferences;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.IllegalBlockSizeException;

public class DeviceScanActivity extends DataLockApplication implements ActivityCompat.OnRequestPermissionsResultCallback {

    static DeviceScanActivity deviceScanActivity;

    private static final int REQUEST_ENABLE_BT = 1;

    public static Activity act;

    private static final String TAG = "Response";
    private Database database;


    private TextView tv_title;
    private Toolbar toolbar;
    private ImageView iv_plus;

    private boolean isOfflineModeAllowed = true;

    private boolean doubleBackToExitPressedOnce = false;

    private ProgressDialog progressDialog;

    private boolean isReadOnlyRunning = false;

    private CopyOnWriteArrayList<BluetoothDevice> mLeDevices;

    private ActionBroadcastReceiver actionBroadcastReceiver;

    private RecyclerView rv_deviceList;

    private CopyOnWriteArrayList<DeviceData> deviceList;
    private DeviceRecyclerViewAdapter deviceAdapter;

    private BluetoothScanQueueService mBluetoothLeService;
    public Context mContext = this;
    AlertDialog.Builder alertDialogBuilder;

    Date encryptionTime;
    public boolean isAlreadyListening = false;
    int chunkCounter = 0;
    ObservableArrayMap<String, ObservableArrayMap<String, String>> apiCommandMap = new ObservableArrayMap<>();
    HashMap<String, String> firstKeyToPerformCommand = new HashMap<>();
    Map<String, ObservableMap.OnMapChangedCallback> mapChangedCallback = new HashMap<>();

    // Shows or hides the progress dialog on request of the scan service
    BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.renranor.datalock_bt.ACTION_UPDATE_UI_DEVICE_SCAN_SCREEN")) {
                boolean showDialog = intent.getBooleanExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG", false);
                String message = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG_MESSAGE");
                // The message extra may be absent. In that case the dialog is shown with a null
                // message.
                if (showDialog) {
                    progressDialog.setMessage(message);
                    progressDialog.show();
                } else if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }
    };

    public static DeviceScanActivity getInstance() {
        return deviceScanActivity;
    }

    /**
     * These actions go to ActionBroadcastReceiver, which calls back into this activity's action
     * and scan methods.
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

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The device list is owned by the service. This activity and ActionBroadcastReceiver
            // share the same instance rather than keeping their own.
            mBluetoothLeService = ((BluetoothScanQueueService.BluetoothQueueServiceLocalBinder) iBinder)
                    .getService();
            deviceList=mBluetoothLeService.getDeviceList();
            actionBroadcastReceiver=new ActionBroadcastReceiver(deviceList,mBluetoothLeService);
            try {
                // The receiver is registered both app-wide for GATT and adapter events and locally
                // for current-command updates. onDestroy removes it from both.
                AppConstants.registerAppBroadcast(DeviceScanActivity.this, actionBroadcastReceiver, makeGattUpdateIntentFilter());
                LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getApplicationContext());
                IntentFilter filter = new IntentFilter("com.renranor.datalock_bt.EXTRA_UI_CURRENT_COMMAND");
                manager.registerReceiver(actionBroadcastReceiver, filter);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // If initialization fails the activity finishes, but the support check below still
            // runs in this callback.
            if (!mBluetoothLeService.initialize()) {
                AppLog.e(TAG, "Unable to initialize Bluetooth");
                finish();
            } else {
                mBluetoothLeService.enableBleGattCallBack(true);
            }
            if (!isDeviceSupported()) {
                Toast.makeText(getApplicationContext(),
                        "Device not Supported",
                        Toast.LENGTH_LONG).show();
            } else {
                AppLog.e(TAG, "NEW checkBleRequirement......");
                // BLE checks start only after the service is bound, because onBleSatisfy uses
                // mBluetoothLeService right away.
                checkBleRequirement();
            }
        }


        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            AppLog.i(TAG, "onServiceDisconnected: ");
            mBluetoothLeService = null;
        }
    };


    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_scan);
        // The static instance is set before the BLE feature check, so getInstance returns this
        // activity even while it is finishing.
        deviceScanActivity = DeviceScanActivity.this;
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(getApplicationContext(), R.string.Alert_Not_Supported_Message, Toast.LENGTH_SHORT).show();
            finish();
        }
        deviceScanActivity = DeviceScanActivity.this;
        // The dialog is created before mBroadcastReceiver is registered, so the receiver always
        // finds it non-null.
        progressDialog = new ProgressDialog(mContext);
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
                    // A stored access token is decrypted and used to log in again. With no token
                    // the user goes to LoginActivity and this screen closes.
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




    @Override
    public void onBleSatisfy() {
        super.onBleSatisfy();
        setComponents();
        setListeners();
        act = DeviceScanActivity.this;
        database = new Database(getApplicationContext());
        // The scan starts last, after the views, listeners and database are ready to take results.
        mBluetoothLeService.scanForDevices(true, false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The listener is set on every start, so broadcasts reach whichever instance was started
        // most recently.
        ActionBroadcastReceiver.setOnReceiveBroadcastListener(this);
        callRequestIPAPI(null, null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (deviceList != null && deviceList.size() > 0) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (deviceAdapter != null) {
            // Rows changed while the activity was paused are redrawn when it returns.
            notifyDataSetChanged();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        try {
            if (mBluetoothLeService != null) {
                if (Preferences.getString(mContext,"ACCESS_TOKEN").equalsIgnoreCase("")) {
                    mBluetoothLeService.scanForDevices(false, false);
                    mBluetoothLeService.commandQueue.clear();
                } else {
                    // Killing its own pid ends the process, so with a stored token the lines below
                    // in this branch do not run.
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
                mBluetoothLeService.enableBleGattCallBack(false);
                unbindService(mServiceConnection);
            }
            // The receiver was registered both locally and app-wide, so it is removed from both.
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(actionBroadcastReceiver);
            unregisterReceiver(actionBroadcastReceiver);
            unregisterReceiver(mBroadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Receivers and the service binding are released before the base class tears down.
        super.onDestroy();
    }

    @Override
    public boolean actionStatusChange(Context context, Intent intent, int state) {
        if (state == BluetoothAdapter.STATE_OFF) {
            try {
                String address = null;
                // Scanning stops before the open GATT connections are closed, so no new connection
                // starts while the rest are being dropped.
                mBluetoothLeService.scanForDevices(false, false);
                // Each pass takes a fresh iterator over the key set, so the loop ends only once
                // mBluetoothGattMap is empty. If the map empties between hasNext and next, next
                // throws the NoSuchElementException caught below.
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
            // Scanning resumes once Bluetooth is turned back on.
            mBluetoothLeService.scanForDevices(true, false);
        }
        return false;
    }

    @Override
    public boolean deviceScanResult(Context context, Intent intent) {
        // Extract data included in the Intent
        String deviceName = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_NAME");
        String deviceAddress = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS");
        BluetoothDevice device = intent.getParcelableExtra("com.renranor.datalock_bt.EXTRA_DEVICE");

        AppLog.e(TAG, "deviceScanResult: " + deviceName);
        int position = getGattObjectPositionByName(deviceName);
        // Scan results that arrive after the adapter is turned off are ignored.
        if (mBluetoothLeService.mBluetoothAdapter.isEnabled()) {
            if (position != -1) {
                // The position was found by name, so the name is matched again here, ignoring
                // case, before the row is touched.
                if (deviceList.get(position).getDeviceName().equalsIgnoreCase(deviceName)) {
                    // Only start a connection when the row is not already Connecting and the
                    // service holds no GATT for this address. Repeated scan results for the same
                    // device would otherwise open duplicate connections.
                    if (!getString(deviceList.get(position).getLockStatus()).equals(getString(R.string.Connecting)) && mBluetoothLeService.mBluetoothGattMap.get(deviceAddress) == null) {
                        mBluetoothLeService.connectByDevice(device);
                        // Marking the row Connecting before the next scan result arrives is what
                        // blocks the duplicate connect check above.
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
        // The lookup runs on the UI thread because the broadcast may come from another thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mBluetoothLeService.getGattObjectPosition(intent.getExtras().getString("address"), null);
            }
        });
        return false;
    }

    @Override
    public boolean actionGattConnected(Context context, Intent intent) {
        try {
            String address = intent
                    .getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS");
            AppLog.e(TAG, "Connection Established : " + address);
            // Index i is used in both mLeDevices and deviceList, so the two lists must be kept in
            // the same order and length for the right row to be updated.
            for (int i = 0; i < mLeDevices.size(); i++) {
                if (address.equals(mLeDevices.get(i).getAddress())) {
                    // A fresh connection starts locked, unencrypted at the session level and
                    // without a fetched device id. Later GATT steps fill these in.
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

    @Override
    public boolean actionGattDisconnected(Context context, Intent intent) {
        final String address = intent
                .getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS");
        AppLog.e(TAG, "Disconnected : "
                + address);
        // -1 means the service has no row for this address, so the event is ignored.
        if (mBluetoothLeService.getGattObjectPosition(address, null) != -1) {
            // A disconnected device must authenticate as admin again on its next connection.
            deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).setAdminAuthenticationRequire(true);
            disconnectDevice(address);
        }
        return false;
    }

    /**
     * Returns a disconnected device's row to its initial locked state and clears the per-session
     * flags. The next connection then starts encryption and authentication from scratch.
     */
    private void disconnectDevice(String address) {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        try {
            if (deviceList.size() > 0) {
                // CopyOnWriteArrayList iterates a snapshot, so changes the service makes to
                // deviceList during this loop do not throw ConcurrentModificationException.
                for (DeviceData data : deviceList) {
                    if (address.equals(data.getDeviceAddress())) {
                        // Any swiped-open rows are closed before the row state changes.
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
                                // A disconnected device is treated as encrypted again until a new
                                // session completes.
                                deviceList.get(position).setEncrypted(true);
                                deviceList.get(position).setLongPassword(false);
                                deviceList.get(position).setChangePasswordLong(false);
                                deviceList.get(position).setUnlockWithLongPassword(false);
                                deviceList.get(position).setAuthenticateWithLongPassword(false);
                                notifyItemChanged(position);
                                // Because of the else-if, only one of these two screens is
                                // finished per call, and ChangePasswordActivity is checked first.
                                if (ChangePasswordActivity.getInstance() != null) {
                                    ChangePasswordActivity.getInstance().finish();
                                } else if (CreatePasswordActivity.getInstance() != null) {
                                    CreatePasswordActivity.getInstance().finish();
                                }

                                // Screens that act on a connected device are closed once its
                                // connection drops.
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
            // Any failure while resetting a disconnected row ends this activity as well.
            finish();
        }
    }

    @Override
    public boolean actionGattServiceDiscovered(Context context, Intent intent) {
        try {
            String address = intent
                    .getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS");
            int position = mBluetoothLeService.getGattObjectPosition(address, null);
            AppLog.i(TAG, "Services Discovered : "
                    + address);
            // The row position travels as a string and is "-1" when the address is unknown to the
            // service.
            new onServicesDiscovered().execute(address,
                    String.valueOf(position));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
