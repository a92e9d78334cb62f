/*
 * Lets the user choose an inactivity auto-lock timeout for one Bluetooth device, identified by the
 * "Mac" extra. onCreate binds to BluetoothScanQueueService, and all view setup waits for
 * onServiceConnected, which first reads the device's current timing. A tap on a row sends a secure
 * timeout command through the service. The highlight moves only when an ACTION_STATUS_UPDATED
 * broadcast for the same address arrives. Other broadcasts show or hide a progress dialog, or
 * close the screen on disconnect, on a locked device, or on a close-other-apps request.
 */
package com.renranor.datalock_plus;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.renranor.datalock_plus.adapters.TimingAdapter;
import com.renranor.datalock_resources.R;
import com.renranor.datalock_resources.models.DeviceData;
import com.renranor.datalock_resources.models.TimingData;
import com.renranor.datalock_resources.services.BluetoothScanQueueService;
import com.renranor.datalock_resources.utils.AppConstants;
import com.renranor.datalock_resources.utils.AppLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class InactivityAutoLockActivity extends AppCompatActivity {
    ProgressDialog progressDialog;
    private static final String TAG = InactivityAutoLockActivity.class.getName();
    private Toolbar toolbar;
    private TextView tv_title, tv_DeviceName;
    private ListView lvc_timing;

    private TimingAdapter timingAdapter;

    /**
     * Clicked_Timing is the row last tapped and Selected_Timing the row currently highlighted;
     * they differ until the device confirms through a status broadcast.
     */
    private int Clicked_Timing, Selected_Timing;
    /**
     * Parsed from the device's stored auto-lock timing in onServiceConnected; if parsing fails it
     * stays at its previous value, 0 at first.
     */
    int AutoLock_value;
    ArrayList<TimingData> timingData = new ArrayList<>();
    private BluetoothScanQueueService mBluetoothLeService;
    private CopyOnWriteArrayList<DeviceData> deviceList;
    private String Mac;

    /**
     * Set only in onServiceConnected, so getInstance returns null until the service has connected.
     */
    private static InactivityAutoLockActivity mContext;


    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    @Override
    protected void onStart() {
        super.onStart();
        AppConstants.registerAppBroadcast(InactivityAutoLockActivity.this, mUIUpdateReceiver, makeGattUpdateIntentFilter());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inactivity_auto_lock);
        Intent gattServiceIntent = new Intent(InactivityAutoLockActivity.this, BluetoothScanQueueService.class);
        bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        // The service-connected callback is delivered on the main thread after onCreate returns,
        // so Mac is already set when it is read there.
        Mac = getIntent().getStringExtra("Mac");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Exceptions from unbinding or unregistering are caught and ignored, so teardown never
        // throws from here.
        try {
            unbindService(mServiceConnection);
            unregisterReceiver(mUIUpdateReceiver);



        } catch (Exception e) {
        }

    }


    //    -------------------*Broadcast Receiver Methods Start*-----------------------------

    private final BroadcastReceiver mUIUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.renranor.datalock_bt.ACTION_UPDATE_UI_AUTOLOCK_SCREEN".equals(action)) {
                try {
                    boolean showDialog = intent.getBooleanExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG", false);
                    String strDialogMessage = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG_MESSAGE");
                    // True shows a non-cancelable dialog with the given message; false dismisses
                    // any shown dialog and always closes the screen.
                    if (showDialog) {
                        progressDialog.setMessage(strDialogMessage);
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    } else {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        finish();
                    }
                } catch (Exception e) {
                }
            } else if ("com.renranor.datalock_bt.ACTION_STATUS_UPDATED".equals(action)) {
                try {
                    AppLog.e("ACTION_STATUS_UPDATED", "");
                    final String Address = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS");
                    // A broadcast without an address throws here; the exception is caught and
                    // logged below.
                    if (Address.equals(Mac)) {
                        // Clears the old highlight before setting the new one; for example, with
                        // row 2 highlighted and row 4 tapped, row 2 is cleared, row 4 is set and
                        // Selected_Timing becomes 4.
                        timingData.get(Selected_Timing).setSelected(false);
                        Selected_Timing = Clicked_Timing;
                        timingData.get(Clicked_Timing).setSelected(true);
                        timingAdapter.notifyDataSetChanged();
                        // After the highlight is updated, the device is looked up again and the
                        // screen closes if it now reports itself locked.
                        int position = mBluetoothLeService.getGattObjectPosition(Mac, null);
                        if (deviceList.get(position).isDeviceLocked()) {
                            finish();
                        }
                    }
                } catch (Exception e) {
                    AppLog.e("Exception Raised", e.toString());
                }
            } else if ("com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED".equals(action)) {
                try {
                    final String Address = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS");
                    if (Address.equals(Mac)) {
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AppLog.e("catch", "onReceive: ...." + e.getMessage());
                    // Any failure while handling a disconnect also closes the screen.
                    finish();
                }

            } else if ("com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS".equals(action) ||
                    "com.renranor.datalock_plus.ACTION_CLOSEOTHERAPPS".equals(action)) {
                finish();
            }

        }
    };

    /**
     * Each action added here must match a string checked in onReceive, or that branch never runs.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("com.renranor.datalock_bt.ACTION_UPDATE_UI_AUTOLOCK_SCREEN");
        mIntentFilter.addAction("com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED");
        mIntentFilter.addAction("com.renranor.datalock_bt.ACTION_STATUS_UPDATED");
        mIntentFilter.addAction("com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS");
        mIntentFilter.addAction("com.renranor.datalock_plus.ACTION_CLOSEOTHERAPPS");
        return mIntentFilter;
    }
    //    -------------------*Broadcast Receiver Methods End*-----------------------------


    //    -------------------*Service Connection Methods Start*-----------------------------

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            AppLog.i(TAG, "onServiceConnected: .......................");
            // The cast expects the service's local binder, which is what a service in the same
            // process returns.
            mBluetoothLeService = ((BluetoothScanQueueService.BluetoothQueueServiceLocalBinder) service).getService();
            mContext = InactivityAutoLockActivity.this;
            deviceList = mBluetoothLeService.getDeviceList();
            try {
                // The position of Mac in the service's device list indexes deviceList throughout
                // this class.
                int deviceIndex = mBluetoothLeService.getGattObjectPosition(Mac, null);
                AutoLock_value = Integer.parseInt(deviceList.get(deviceIndex).getAutoLockTiming());
            } catch (Exception e) {
                e.printStackTrace();
            }
            AppLog.e("TAG", "onCreate: .....autolockvalue..." + AutoLock_value);
            // Views must be found before the listeners and the list adapter are attached to them,
            // and progressDialog needs mContext, which is set above.
            setComponents();
            setListeners();
            initList();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            AppLog.i(TAG, "onServiceDisconnected: ");
        }
    };
    //    -------------------*Service Connection Methods End*-----------------------------


    //    -----------------------* Useful Methods Start*--------------------

    public static InactivityAutoLockActivity getInstance() {
        return mContext;
    }

    private void setComponents() {
        toolbar =  findViewById(R.id.toolbar);
        tv_title = toolbar.findViewById(R.id.tv_title);
        tv_DeviceName =  findViewById(R.id.tv_DeviceName);
        lvc_timing = findViewById(R.id.lvc_timing);
        // The dialog exists only from this point, so a dialog broadcast that arrives earlier
        // throws and is swallowed by the receiver's catch.
        progressDialog = new ProgressDialog(mContext);
        setControls();
    }

    private void setControls() {
        tv_title.setText(R.string.Autolock_Title);
        toolbar.inflateMenu(R.menu.menu);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        tv_DeviceName.setText(AppConstants.getDisplayableName(deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).getDeviceName()));
    }

    private void setListeners() {
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.menu_help) {
                    Intent i = new Intent(mContext, HelpActivity.class);
                    i.putExtra("Mac", Mac);
                    startActivity(i);
                }
                // Returns true for every menu item, consuming the click even when it is not the
                // help item.
                return true;
            }
        });
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        lvc_timing.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Recorded before the command is sent so the later status broadcast knows which
                // row to highlight.
                Clicked_Timing = position;
                AppLog.e("TAG", "onItemClick: " + timingData.get(position).getTimeNumber());

                // The counter is incremented, stored back on the device entry, and then read again
                // as a string to go with the command, so each command uses a fresh counter.
                int encryptionCounter = deviceList
                        .get(mBluetoothLeService.getGattObjectPosition(Mac, null))
                        .incrementEncryptionCounter(mContext, mContext.getResources().getString(R.string.app_name_bt));

                deviceList
                        .get(mBluetoothLeService.getGattObjectPosition(Mac, null))
                        .setEncryptionCounter(encryptionCounter, mContext, mContext.getResources().getString(R.string.app_name_bt));

                // Sends the tapped row's numeric timing together with the device's session key and
                // the counter.
                mBluetoothLeService.secureSetInActivityTimeOut(Mac, timingData.get(position).getTimeNumber(),
                        deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).getComputeSessionKeyC(),
                        "" + deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).
                                getEncryptionCounter(mContext, mContext.getResources().getString(R.string.app_name_bt)),false);

            }
        });

    }


    private void initList() {
        // Cleared first so a repeated service connection rebuilds the rows instead of appending
        // duplicates.
        timingData.clear();
        List<String> Timing = Arrays.asList(getResources().getStringArray(R.array.AutoLockTimings));
        // The two resource arrays are paired by index; the int array must be at least as long as
        // the string array, or the loop throws.
        int[] TimingNumberArray = getResources().getIntArray(R.array.AutoLockTimings_Int);

        for (int i = 0; i < Timing.size(); i++) {
            TimingData timingData1 = new TimingData();
            timingData1.setTimeString(Timing.get(i));
            timingData1.setTimeNumber(TimingNumberArray[i]);
            AppLog.e("TAG", "initList: "+TimingNumberArray[i]+"....."+AutoLock_value);
            // A row is selected when its number equals the device's current value; if no row
            // matches, Selected_Timing keeps its previous value, 0 at first.
            timingData1.setSelected(TimingNumberArray[i] == AutoLock_value);
            AppLog.e("TAG", "initList: "+timingData1.isSelected());
            if (timingData1.isSelected())
                Selected_Timing = i;
            timingData.add(timingData1);
        }

        timingAdapter = new TimingAdapter(mContext,R.layout.row_timing,timingData);
        lvc_timing.setAdapter(timingAdapter);
        timingAdapter.notifyDataSetChanged();

    }

    //    -----------------------* Useful Methods End*--------------------

}
