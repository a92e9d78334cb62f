/*
 * Lets the user rename the device whose address arrives in the "Mac" extra. onCreate only binds to
 * BluetoothScanQueueService, and the views are looked up, filled and given listeners once the
 * connection reports back, because every step reads the service's device list. The button checks
 * the trimmed name, advances the device's encryption counter and asks the service for a secure
 * name change. The service replies by broadcast: either the progress dialog is shown, or the new
 * name is written into the shared device list, persisted, and the screen closes. Other broadcasts
 * close the screen when this device locks or disconnects, or when other apps are told to close.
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
import com.renranor.datalock_resources.utils.SharedPrefsUtils;

import java.util.concurrent.CopyOnWriteArrayList;

public class ChangeNameActivity extends AppCompatActivity {
    private static final String TAG = ChangeNameActivity.class.getCanonicalName();

    /**
     * Static handle to the current screen, set in onServiceConnected and returned by getInstance,
     * so it stays null until the first connection.
     */
    private static ChangeNameActivity mContext;
    private Toolbar toolbar;
    private TextView tv_title;
    private Button btn_changeName;
    private EditText et_ChangeName;
    ProgressDialog progressDialog;
    private BluetoothScanQueueService mBluetoothLeService;
    private String Mac;
    private CopyOnWriteArrayList<DeviceData> deviceList;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            AppLog.i(TAG,"onServiceConnected: .......................");
            mContext = ChangeNameActivity.this;
            // The cast only works when the service hands back its local binder, so the service
            // must run in this process.
            BluetoothScanQueueService.BluetoothQueueServiceLocalBinder binder = (BluetoothScanQueueService.BluetoothQueueServiceLocalBinder) service;
            mBluetoothLeService = binder.getService();
            deviceList = mBluetoothLeService.getDeviceList();
            // setComponents must run first, because setListeners attaches handlers to the toolbar
            // and button that setComponents finds.
            setComponents();
            setListeners();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

            AppLog.i(TAG, "onServiceDisconnected: ");

        }
    };

    private final BroadcastReceiver mUIUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.renranor.datalock_bt.ACTION_UPDATE_UI_CHANGE_NAME_SCREEN".equals(action)) {

                boolean mShowProgressDialog = intent.getBooleanExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG", false);
                String mProgressDialogMessage = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG_MESSAGE");
                if (mShowProgressDialog) {
                    progressDialog.setMessage(mProgressDialogMessage);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                } else {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // The name stored is the field's text trimmed the same way as when it was
                    // sent, so the saved list matches the device after a completed change.
                    int position = mBluetoothLeService.getGattObjectPosition(Mac,null);
                    deviceList.get(position).setDeviceName(et_ChangeName.getText().toString().trim());
                    // Persists the whole device list under the key "DeviceList", not just the
                    // renamed entry.
                    SharedPrefsUtils.setArraylistDevicePreference(getApplicationContext(), "DeviceList",
                            mBluetoothLeService.getDeviceList());
                    finish();
                }


            } else if ("com.renranor.datalock_bt.ACTION_STATUS_UPDATED".equals(action)) {

                // A missing address extra makes mAddress null and throws on equals. Here that is
                // only logged, so the screen stays open.
                try {
                    String mAddress = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS");
                    if (mAddress.equals(Mac)){

                        int position = mBluetoothLeService.getGattObjectPosition(Mac,null);
                        // Any status update for this device that finds it locked ends the rename
                        // screen.
                        if (deviceList.get(position).isDeviceLocked()){
                            finish();
                        }
                    }
                }catch (Exception e){
                    AppLog.e("Exception Raised",e.toString());
                }

            }
            else if ("com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED".equals(action)) {
                try {
                String mAddress = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS");
                if (mAddress.equals(Mac)) {

                    finish();
                }
                }
                catch (Exception e){
                    // In the disconnect case any exception also closes the screen, so a broadcast
                    // with no address still ends it.
                    finish();

                }

            } else if ("com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS".equals(action) || "com.renranor.datalock_plus.ACTION_CLOSEOTHERAPPS".equals(action)) {
                finish();
            }
        }
    };

    /**
     * Returns null before the service has connected for the first time.
     */
    public static ChangeNameActivity getInstance() {


        return mContext;
    }

    /**
     * These actions must match the branches in mUIUpdateReceiver. An action added here without a
     * branch is received but ignored.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_UPDATE_UI_CHANGE_NAME_SCREEN");
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_STATUS_UPDATED");
        intentFilter.addAction("com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS");
        intentFilter.addAction("com.renranor.datalock_plus.ACTION_CLOSEOTHERAPPS");
        return intentFilter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_name);
        Mac = getIntent().getStringExtra("Mac");
        // BIND_AUTO_CREATE starts the service if it is not running. All further setup waits for
        // onServiceConnected.
        bindService(new Intent(this, BluetoothScanQueueService.class), mServiceConnection, BIND_AUTO_CREATE);

    }

    private void setComponents() {

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        tv_title = toolbar.findViewById(R.id.tv_title);
        et_ChangeName = findViewById(R.id.et_ChangeName);
        btn_changeName = findViewById(R.id.btn_changeName);
        // mContext was set to this activity in onServiceConnected just before this runs, so the
        // dialog belongs to this screen.
        progressDialog =  new ProgressDialog(mContext);

        setControls();
    }

    private void setControls() {

        toolbar.inflateMenu(R.menu.menu);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        tv_title.setText(R.string.Change_Name_Title);
         // The position is looked up by address in the service's list, which is the same list
         // object that deviceList refers to.
         int position = mBluetoothLeService.getGattObjectPosition(Mac,null);
        et_ChangeName.setText(deviceList.get(position).getDeviceName());
        // Puts the cursor after the existing name. For example, "Lock1" has length 5, so the
        // cursor lands at index 5.
        et_ChangeName.setSelection(deviceList.get(position).getDeviceName().length());
    }

    private void setListeners() {

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                //menu item selected handling

                if (item.getItemId() == R.id.menu_help) {

                        Intent intent = new Intent(mContext, HelpActivity.class);
                        intent.putExtra("Mac", Mac);
                        startActivity(intent);
                }


                // Returns true for every item, so clicks on items other than help are also treated
                // as handled.
                return true;
            }
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        btn_changeName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                validateAndProceed();
            }
        });
    }

    private void validateAndProceed() {


        if (isNameValid()) {
            // The counter is advanced and stored before sending. The value read back is then
            // concatenated onto an empty string to make the decimal text passed with the session
            // key. The outcome arrives later as an ACTION_UPDATE_UI_CHANGE_NAME_SCREEN broadcast.
            int position = mBluetoothLeService.getGattObjectPosition(Mac,null);
            int encCntr = deviceList.get(position).incrementEncryptionCounter(
                    mContext, mContext.getResources().getString(R.string.app_name_bt));
            deviceList.get(position).setEncryptionCounter(encCntr,
                    mContext, mContext.getResources().getString(R.string.app_name_bt));

            // The name is trimmed here, matching the non-empty check in isNameValid.
            mBluetoothLeService.secureChangeName(Mac, et_ChangeName.getText().toString().trim(),
                    deviceList.get(position).getComputeSessionKeyC(),"" +
                            deviceList.get(position).getEncryptionCounter(
                            mContext, mContext.getResources().getString(R.string.app_name_bt)),false);

        }
    }

    private boolean isNameValid() {


        boolean flag;

        // Whitespace-only input such as "   " trims to length 0, so it sets the error and returns
        // false.
        if (et_ChangeName.getText().toString().trim().length() == 0) {
            et_ChangeName.setError(getString(R.string.Alert_Character_Length_Message));
            flag = false;
        } else {
            // Clearing the error removes a message left by an earlier failed attempt.
            et_ChangeName.setError(null);
            flag = true;
        }

        return flag;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Registration goes through the AppConstants helper on every onStart, using the filter
        // built by makeGattUpdateIntentFilter.
        AppConstants.registerAppBroadcast(this, mUIUpdateReceiver, makeGattUpdateIntentFilter());

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unbinding and unregistering errors are ignored so destruction always completes.
        try {
            unbindService(mServiceConnection);
            unregisterReceiver(mUIUpdateReceiver);
        } catch (Exception e) {

        }
    }

    @Override
    public void onBackPressed() {
        // Only delegates to the default behaviour. The toolbar's navigation icon also routes here.
        super.onBackPressed();


    }


}
