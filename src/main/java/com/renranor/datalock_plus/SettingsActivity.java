/*
 * Shows and changes the settings of one drive, named by the "Mac" intent extra, through the bound
 * BluetoothScanQueueService. onCreate reads the address and binds the service. When the service
 * connects, the views are found and filled, the listeners are attached, and a secure
 * inactivity-timeout request is sent. onResume then refreshes the name, the auto-lock label and
 * the prohibition styling. Each drive command takes the session key from the service's shared
 * device list and a per-call encryption counter, sent as a decimal string. Broadcasts from the
 * service show or hide the progress dialog and close the screen once the drive is locked, blank or
 * disconnected.
 */
package com.renranor.datalock_plus;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.renranor.datalock_resources.R;
import com.renranor.datalock_resources.models.DeviceData;
import com.renranor.datalock_resources.services.BluetoothScanQueueService;
import com.renranor.datalock_resources.utils.AppConstants;
import com.renranor.datalock_resources.utils.AppLog;
import com.renranor.datalock_resources.utils.Preferences;
import com.renranor.datalock_resources.utils.SettingsDataManager;
import com.daimajia.swipe.SwipeLayout;

import java.util.concurrent.CopyOnWriteArrayList;

public class SettingsActivity extends AppCompatActivity {

	/**
	 * Log tag taken from the class's canonical name.
	 */
	private static final String TAG = SettingsActivity.class.getCanonicalName();
	/**
	 * Drive address from the launching intent. Every lookup into the service's device list goes
	 * through getGattObjectPosition(Mac, null), and it keys the per-drive preference entries once
	 * its colons are removed.
	 */
	private String Mac;
	private Toolbar toolbar;
	private TextView tv_title;
	/**
	 * Created in setComponents once the service connects. The receiver shows and dismisses it, and
	 * the STATUS_UPDATED branch checks it before closing the screen.
	 */
	ProgressDialog progressDialog;
	/**
	 * The service's own device list, taken in onServiceConnected. Entries are read by index, and
	 * that index is always looked up again by address rather than cached.
	 */
	private CopyOnWriteArrayList<DeviceData> deviceList;

	private LinearLayout ll_ChangeName;
	private FrameLayout fl_LockDevice;
	private TextView tv_DeviceName;
	private TextView tv_FirmwareVersion;
	private TextView tv_AutoLock_Timing;
	private LinearLayout ll_ChangePassword;
	private LinearLayout ll_RememberPassword;
	private LinearLayout ll_InactivityAutoLock;
	private LinearLayout ll_ProximityAutoLock;
	private LinearLayout ll_ReadOnly;
	private LinearLayout ll_OnlyThisPhone;
	private LinearLayout ll_ResetDrive;
	private LinearLayout ll_2FA;
	private LinearLayout ll_password_recovery;
	private CardView cv_resetDelete;
	private SwitchCompat sc_RememberPassword;
	private SwitchCompat sc_ProximityAutoLock;
	private SwitchCompat sc_ReadOnly;
	private SwitchCompat sc_OnlyThisPhone;
	private LinearLayout ll_Last_Location;
	private LinearLayout ll_LockOverride;
	private SwitchCompat lockOverrideSwitch;
	ImageView touchIdImageView;
	TextView touchIdTextView;
	ImageView proximityImageView;
	TextView proximityTextView;
	ImageView readOnlyImageView;
	TextView readOnlyTextView;
	ImageView lockOverrideImageView;
	TextView lockOverrideTextView;
	ImageView inActivityTimeoutImageView;
	TextView inActivityTimeoutTextView;
	ImageView rememberPasswordImageView;
	TextView rememberPasswordTextView;
	private LinearLayout touchIdLinearLayout;
	private SwitchCompat touchIdSwitch;
	private BluetoothScanQueueService mBluetoothLeService;

	SettingsDataManager settingsDataManager;

	/**
	 * Receives the actions registered by makeGattUpdateIntentFilter while the activity is started.
	 * It drives the progress dialog and decides when this screen should close for its drive.
	 */
	private final BroadcastReceiver mUIUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// Messages aimed at the unlock screen. The dialog is shown only for the reset message;
			// any hide request still dismisses it.
			if ("com.renranor.datalock_bt.ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN".equals(action)) {
				final boolean showDialog = intent.getBooleanExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG", false);
				final String dialogMsg = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG_MESSAGE");

				if(showDialog) {
					// A null message makes equals throw here. Any other text is ignored, so only a
					// reset in progress shows a dialog on this screen.
					if(dialogMsg.equals(getString(R.string.Resetting_Device))){
						progressDialog.setMessage(dialogMsg);
						progressDialog.setCancelable(false);
						progressDialog.show();
					}
				} else {
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
			} else if ("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN".equals(action) || "com.renranor.datalock_bt.ACTION_UPDATE_UI_DEVICE_SCAN_SCREEN".equals(action)) {
				final boolean showDialog = intent.getBooleanExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG", false);
				final String dialogMsg = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG_MESSAGE");

				if(showDialog) {
					progressDialog.setMessage(dialogMsg);
					progressDialog.setCancelable(false);
					progressDialog.show();
				} else {
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}

					// Once an operation is finished and the dialog is down, a drive that is now
					// locked closes the settings screen. The -1 and size checks keep get() in
					// range.
					int deviceIndex = mBluetoothLeService.getGattObjectPosition(Mac, null);
					if (deviceIndex != -1 && deviceList.size() > deviceIndex && deviceList.get(deviceIndex).isDeviceLocked()) {
						finish();
					}
				}
			} else if ("com.renranor.datalock_bt.ACTION_STATUS_UPDATED".equals(action)) {
				try {
					String macAddress = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS");
					if (macAddress.equals(Mac)) {
						int deviceIndex = mBluetoothLeService.getGattObjectPosition(Mac, null);
						// With an index of -1 the size check still passes and get(-1) throws; the
						// catch below logs it. A blank drive closes the screen at once, but a
						// locked drive waits while a dialog is still showing.
						if (deviceList.size() > deviceIndex && deviceList.get(deviceIndex).isBlank()) {
							finish();
						} else if (deviceList.size() > deviceIndex && deviceList.get(deviceIndex).isDeviceLocked()){
							if (!progressDialog.isShowing())
								finish();
						}
					}
				} catch (Exception e) {
					AppLog.e("Exception Raised",e.toString());
				}
			} else if ("com.renranor.datalock_bt.ACTION_OPTIONAL_DATA_UPDATED".equals(action)) {

				try {
					String macAddress = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS");
					if (macAddress.equals(Mac)) {
						int deviceIndex = mBluetoothLeService.getGattObjectPosition(Mac, null);
						// An empty timing string counts as 0. For example, "" gives the
						// zero-minutes text, and "5" gives the plural form for 5.
						int autoLockTiming = deviceList.get(deviceIndex).getAutoLockTiming().length() > 0
								? Integer.parseInt(deviceList.get(deviceIndex).getAutoLockTiming()) : 0;
						if (autoLockTiming == 0) {
							tv_AutoLock_Timing.setText(getResources().getString(R.string.AutoLockString_zero));
						} else {
							tv_AutoLock_Timing.setText(getResources().getQuantityString(R.plurals.AutoLockString, autoLockTiming, autoLockTiming));
						}
					}
				} catch (Exception e) {
					// A non-numeric timing, a null address or a missing index clears the label
					// instead of showing a stale value.
					tv_AutoLock_Timing.setText("");
					AppLog.e("Exception Raised",e.toString());
				}
			} else if ("com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED".equals(action)) {
				// Only acts when the drive's last operation has completed. It then reconnects the
				// drive and closes this screen; any failure while reading the extra also closes
				// it.
				if (deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).isOperationCompleted()) {
					try {
						String macAddress = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS");
						if (macAddress.equals(Mac)) {
							mBluetoothLeService.connect(Mac);
							finish();
						}
					} catch (Exception e) {
						finish();
					}
				}
			}
		}
	};
	/**
	 * Becomes true only after setComponents and setListeners have run. Every switch listener
	 * checks it before doing anything.
	 */
	private boolean isControlsSet = false;
	/**
	 * Lets a cancel handler revert a switch without its listener acting again. The handler sets it
	 * to false, calls setChecked, and the listener skips its action once and sets it back to true.
	 */
	private boolean needToPerformAction = true;

	/**
	 * Action set for mUIUpdateReceiver, registered in onStart.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.renranor.datalock_bt.ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN");
		intentFilter.addAction("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN");
		intentFilter.addAction("com.renranor.datalock_bt.ACTION_UPDATE_UI_DEVICE_SCAN_SCREEN");
		intentFilter.addAction("com.renranor.datalock_bt.ACTION_STATUS_UPDATED");
		intentFilter.addAction("com.renranor.datalock_bt.ACTION_OPTIONAL_DATA_UPDATED");
		intentFilter.addAction("com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS");
		intentFilter.addAction("com.renranor.datalock_plus.ACTION_CLOSEOTHERAPPS");
		return intentFilter;
	}

	/**
	 * Returns the static instance. It stays null until the service has connected and is cleared
	 * again in onDestroy.
	 */
	public static SettingsActivity getInstance() {
		return settingsActivity;
	}

	/**
	 * Wires the screen once the binder arrives, because every view update needs the service and
	 * its device list.
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			AppLog.i(TAG, "onServiceConnected: .......................");
			BluetoothScanQueueService.BluetoothQueueServiceLocalBinder mLocalBinder = (BluetoothScanQueueService.BluetoothQueueServiceLocalBinder) service;
			mBluetoothLeService = mLocalBinder.getService();
			deviceList = mBluetoothLeService.getDeviceList();

			// setComponents must run before setListeners. The listeners reference views that
			// setComponents finds, and setControls, called from setComponents, sets switch states
			// before any listener is attached.
			setComponents();
			setListeners();
			isControlsSet = true;
			settingsActivity = SettingsActivity.this;

			int mDeviceIndex = mBluetoothLeService.getGattObjectPosition(Mac, null);

			DeviceData deviceData = deviceList.get(mDeviceIndex);

			// Takes the next counter value for this request. It is stored with
			// setEncryptionCounter only after the request has been issued.
			int count = deviceData.incrementEncryptionCounter(SettingsActivity.this.mContext,SettingsActivity.this.mContext.getResources().getString(R.string.app_name_bt));

			// The last argument is the inactivity-autolock prohibition flag from the settings
			// manager. The two calls differ only in that flag.
			if(settingsDataManager.isInactivityAutolockProhibited()) {
				mBluetoothLeService.secureGetInActivityTimeOut(Mac, deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).getComputeSessionKeyC(), "" + count, true);
			} else {
				mBluetoothLeService.secureGetInActivityTimeOut(Mac, deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).getComputeSessionKeyC(), "" + count, false);
			}
			deviceData.setEncryptionCounter(count, SettingsActivity.this.mContext,SettingsActivity.this.mContext.getResources().getString(R.string.app_name_bt));

			// onResume returned early while the service was null, so it is called again here to
			// fill the name, the auto-lock label and the prohibition styling.
			onResume();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			AppLog.i(TAG, "onServiceDisconnected: ");
		}
	};

	/**
	 * Static handle to the connected instance, set in onServiceConnected and cleared in onDestroy.
	 */
	public static SettingsActivity settingsActivity;
	/**
	 * Set when the object is constructed to the activity itself. Used as the context for dialogs,
	 * preferences and the settings manager.
	 */
	Context mContext	= this;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}


	/**
	 * Refreshes the screen from the device list. It does nothing before the service connects and
	 * nothing when the service no longer knows the address.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if (mBluetoothLeService == null) {
			return;
		}

		int deviceIndex = mBluetoothLeService.getGattObjectPosition(Mac, null);
		if (deviceIndex == -1) {
			return; // the service no longer has the drive
		}
		// The raw device name is passed through AppConstants.getDisplayableName and trimmed before
		// display.
		tv_DeviceName.setText(AppConstants.getDisplayableName(deviceList.get(deviceIndex).getDeviceName()).trim());
			try {
				// Same mapping as the OPTIONAL_DATA_UPDATED branch: an empty string counts as 0,
				// which shows the zero-minutes text. A value such as "15" picks the plural form
				// for 15.
				int autoLockTiming = 0;
				if (deviceList.get(deviceIndex).getAutoLockTiming().length() > 0) {
					autoLockTiming = Integer.parseInt(deviceList.get(deviceIndex).getAutoLockTiming());
				}

				if (autoLockTiming == 0) {
					tv_AutoLock_Timing.setText(getResources().getString(R.string.AutoLockString_zero));
				} else {
					tv_AutoLock_Timing.setText(getResources().getQuantityString(R.plurals.AutoLockString, autoLockTiming, autoLockTiming));
				}

				// A drive that is already locked closes the settings screen on resume.
				if (deviceIndex != -1 && deviceList.get(deviceIndex).isDeviceLocked()) {
					finish();
				}

				// The catch also covers a non-numeric timing string. When that happens the
				// prohibition styling is not applied.
				setUpProhibitionState();
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	/**
	 * For each feature, a prohibited flag shows the disabled icon with grey text and disables the
	 * row and its switch; otherwise the normal icon and black text are used. Lock override is
	 * always shown greyed and unclickable, and password recovery is always hidden.
	 */
	private void setUpProhibitionState() {
		ll_password_recovery.setVisibility(View.GONE);

		if(settingsDataManager.getTouchIDProhibited()) {
			touchIdImageView.setImageDrawable(getResources().getDrawable(R.drawable.touch_id_disabled));
			touchIdTextView.setTextColor(getResources().getColor(R.color.grey));
		} else {
			touchIdImageView.setImageDrawable(getResources().getDrawable(R.drawable.touch_id_icon));
			touchIdTextView.setTextColor(getResources().getColor(R.color.black));
		}

		if(settingsDataManager.isReadOnlyProhibited()) {
			readOnlyImageView.setImageDrawable(getResources().getDrawable(R.drawable.read_only_disabled));
			readOnlyTextView.setTextColor(getResources().getColor(R.color.grey));
		} else {
			readOnlyImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_readonly));
			readOnlyTextView.setTextColor(getResources().getColor(R.color.black));
		}

		lockOverrideImageView.setImageDrawable(getResources().getDrawable(R.drawable.lock_override_disable));
		lockOverrideTextView.setTextColor(getResources().getColor(R.color.grey));

		if(settingsDataManager.isInactivityAutolockProhibited()) {
			inActivityTimeoutImageView.setImageDrawable(getResources().getDrawable(R.drawable.inactivity_disabled));
			inActivityTimeoutTextView.setTextColor(getResources().getColor(R.color.grey));
		} else {
			inActivityTimeoutImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_inactivity_autolock));
			inActivityTimeoutTextView.setTextColor(getResources().getColor(R.color.black));
		}

		if(settingsDataManager.isRememberPasswordProhibited()) {
			rememberPasswordImageView.setImageDrawable(getResources().getDrawable(R.drawable.remember_password_disabled));
			rememberPasswordTextView.setTextColor(getResources().getColor(R.color.grey));
		} else {
			rememberPasswordImageView.setImageDrawable(getResources().getDrawable(R.drawable.remember_password_icon));
			rememberPasswordTextView.setTextColor(getResources().getColor(R.color.black));
		}

		if(settingsDataManager.getStepAwayAutoLockProhibited()) {
			proximityImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_proximity_disable));
			proximityTextView.setTextColor(getResources().getColor(R.color.grey));
		} else {
			proximityImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_proximity_autolock));
			proximityTextView.setTextColor(getResources().getColor(R.color.black));
		}

		ll_ProximityAutoLock.setEnabled(!settingsDataManager.getStepAwayAutoLockProhibited());
		sc_ProximityAutoLock.setEnabled(!settingsDataManager.getStepAwayAutoLockProhibited());
		ll_RememberPassword.setEnabled(!settingsDataManager.isRememberPasswordProhibited());
		sc_RememberPassword.setEnabled(!settingsDataManager.isRememberPasswordProhibited());

		// Only the row is disabled for inactivity auto-lock, because that setting has no switch on
		// this screen; it opens InactivityAutoLockActivity instead.
		ll_InactivityAutoLock.setEnabled(!settingsDataManager.isInactivityAutolockProhibited());

		ll_ReadOnly.setEnabled(!settingsDataManager.isReadOnlyProhibited());
		sc_ReadOnly.setEnabled(!settingsDataManager.isReadOnlyProhibited());

		ll_LockOverride.setEnabled(false);
		lockOverrideSwitch.setClickable(false);

		touchIdLinearLayout.setEnabled(!settingsDataManager.getTouchIDProhibited());
		touchIdSwitch.setEnabled(!settingsDataManager.getTouchIDProhibited());
	}

	/**
	 * The receiver is registered on every start, including before the service has connected.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		AppConstants.registerAppBroadcast(this, mUIUpdateReceiver, makeGattUpdateIntentFilter());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		// Mac must be read before the settings manager is fetched, since the manager is looked up
		// by this address.
		Mac = getIntent().getStringExtra("Mac");
		settingsDataManager = SettingsDataManager.getInstance(mContext, Mac);

		Intent gattServiceIntent = new Intent(this, BluetoothScanQueueService.class);
		// BIND_AUTO_CREATE starts the service if needed. All further setup waits for
		// onServiceConnected.
		bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The dialog is only created once the service has connected
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		// Clears the static handle so getInstance stops returning a destroyed activity.
		settingsActivity = null;
		// Unregistering or unbinding can throw, for example if the receiver was never registered.
		// The exception is printed and otherwise ignored.
		try {
			unregisterReceiver(mUIUpdateReceiver);
			unbindService(mServiceConnection);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Finds every view, hides the sections this variant does not show, creates the progress dialog
	 * and applies the initial switch states through setControls.
	 */
	private void setComponents() {
		toolbar = findViewById(R.id.toolbar);
		tv_title = toolbar.findViewById(R.id.tv_title);
		tv_DeviceName = findViewById(R.id.tv_DeviceName);
		tv_FirmwareVersion = findViewById(R.id.tv_FirmwareVersion);
		tv_AutoLock_Timing = findViewById(R.id.tv_AutoLock_Timing);
		ll_ChangeName = findViewById(R.id.ll_ChangeName);
		fl_LockDevice = findViewById(R.id.fl_LockDevice);
		ll_ChangePassword = findViewById(R.id.ll_ChangePassword);
		ll_RememberPassword = findViewById(R.id.ll_RememberPassword);
		ll_InactivityAutoLock = findViewById(R.id.ll_InactivityAutoLock);
		ll_ProximityAutoLock = findViewById(R.id.ll_ProximityAutoLock);
		ll_ReadOnly = findViewById(R.id.ll_ReadOnly);
		ll_OnlyThisPhone = findViewById(R.id.ll_OnlyThisPhone);
		ll_ResetDrive = findViewById(R.id.ll_ResetDrive);
		ll_2FA = findViewById(R.id.ll_2FA);
		sc_RememberPassword = findViewById(R.id.sc_RememberPassword);
		sc_ProximityAutoLock = findViewById(R.id.sc_ProximityAutoLock);
		sc_ReadOnly = findViewById(R.id.sc_ReadOnly);
		sc_OnlyThisPhone = findViewById(R.id.sc_OnlyThisPhone);
		cv_resetDelete = findViewById(R.id.cv_resetDelete);
		cv_resetDelete.setVisibility(View.GONE);
		ll_2FA.setVisibility(View.GONE);
		findViewById(R.id.ll_last_location).setVisibility(View.GONE);
		findViewById(R.id.view_2fa).setVisibility(View.GONE);
		findViewById(R.id.view_change_pass).setVisibility(View.GONE);
		ll_LockOverride = findViewById(R.id.ll_lock_override);
		lockOverrideSwitch = findViewById(R.id.sc_lock_override);
		touchIdImageView = findViewById(R.id.touch_id_image_view_settings_activity);
		touchIdTextView = findViewById(R.id.touch_id_text_view_settings_activity);
		touchIdLinearLayout = findViewById(R.id.ll_touch_id);
		touchIdSwitch = findViewById(R.id.sc_touch_id);
		readOnlyTextView = findViewById(R.id.read_only_text_view_settings_activity);
		readOnlyImageView = findViewById(R.id.read_only_image_view_settings_activity);
		lockOverrideTextView = findViewById(R.id.lock_override_text_view_settings_activity);
		lockOverrideImageView = findViewById(R.id.lock_override_image_view_settings_activity);
		inActivityTimeoutTextView = findViewById(R.id.inactivity_autolock_text_view_settings_activity);
		inActivityTimeoutImageView = findViewById(R.id.inactivity_autolock_image_view_settings_activity);
		rememberPasswordTextView = findViewById(R.id.remember_password_text_view_settings_activity);
		rememberPasswordImageView = findViewById(R.id.remember_password_image_view_settings_activity);
		ll_password_recovery = findViewById(R.id.password_recovery);
		proximityImageView = findViewById(R.id.img_proximity_autolock);
		proximityTextView = findViewById(R.id.txt_proximity_autolock);

		progressDialog = new ProgressDialog(mContext);
		SwipeLayout sl_SwipeLayout = findViewById(R.id.sl_SwipeLayout);
		sl_SwipeLayout.setVisibility(View.GONE);
		// The remember-password switch starts checked when a non-empty value is stored under
		// STR_REMEMBER_ plus the address without colons. ShowAlertRememberPassword writes that
		// value, and unchecking the switch clears it.
		sc_RememberPassword.setChecked(Preferences.getString(mContext, "STR_REMEMBER_" + AppConstants.removeCollons(Mac)).length() > 0);
		setControls();
		TextView txtChange = findViewById(R.id.change_name_heading);
		txtChange.setVisibility(View.GONE);

		// The touch-ID row appears only on devices that AppConstants reports as supporting
		// biometrics.
		if (AppConstants.isBiometricSupported(this)) {
			touchIdLinearLayout.setVisibility(View.VISIBLE);
		} else {
			touchIdLinearLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Confirms turning touch ID on. While remember-password is checked, the dialog offers only a
	 * button that reverts the touch-ID switch, so the two features are never on together.
	 */
	private void ShowAlertEnableTouchId() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.TouchId_Title);

		String message;
		String buttonTitle;

		if(sc_RememberPassword.isChecked()) {
			message = getString(R.string.Disable_Remember_Password_Biometric);
			buttonTitle = getString(R.string.Alert_Ok);
		} else {
			// Yes stores the touch-ID flag and unchecks remember-password; that switch's listener
			// then clears the stored password. Remember-password is also marked prohibited, and
			// the styling is refreshed so its row and switch are disabled.
			builder.setPositiveButton(R.string.Alert_Yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					Preferences.setValue(mContext, "STR_TOUCH_ID_" + AppConstants.removeCollons(Mac), true);
					sc_RememberPassword.setChecked(false);
					settingsDataManager.setRememberPasswordProhibited(true);
					setUpProhibitionState();
				}
			});

			message = getString(R.string.Alert_Biometric_Enable_Message);
			buttonTitle = getString(R.string.Alert_Cancel);
		}

		builder.setMessage(message).setCancelable(false);

		// This button is Cancel in one case and OK in the other. Either way it unchecks the
		// touch-ID switch and stores false for the flag.
		builder.setNegativeButton(buttonTitle, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
					touchIdSwitch.setChecked(false);
					Preferences.setValue(mContext, "STR_TOUCH_ID_" + AppConstants.removeCollons(Mac), false);
			}
		});
		AlertDialog alert11 = builder.create();
		alert11.show();
	}


	/**
	 * Sets the initial view values from the device list and the settings manager. It runs before
	 * any switch listener is attached, so these setChecked calls send nothing to the drive.
	 */
	private void setControls() {
		int deviceIndex = mBluetoothLeService.getGattObjectPosition(Mac, null);
		if (deviceIndex != -1) {
			tv_FirmwareVersion.setText(deviceList.get(deviceIndex).getFirmwareVersion());
		}
		tv_title.setText(R.string.Label_DriveSetting);
		toolbar.inflateMenu(R.menu.menu);
		toolbar.setNavigationIcon(R.drawable.ic_back);
		// The lock-override row and its divider show only when the drive's package description is
		// exactly "8" or "9".
		if (deviceIndex != -1 && (deviceList.get(deviceIndex).getPackageDescription().equals("8") || deviceList.get(deviceIndex).getPackageDescription().equals("9"))) {
			ll_LockOverride.setVisibility(View.VISIBLE);
			findViewById(R.id.view_lock_override).setVisibility(View.VISIBLE);
		} else {
			ll_LockOverride.setVisibility(View.GONE);
			findViewById(R.id.view_lock_override).setVisibility(View.GONE);
		}

		touchIdSwitch.setChecked(Preferences.getBoolean(mContext, "STR_TOUCH_ID_" + AppConstants.removeCollons(Mac)));
		findViewById(R.id.tv_reset_deleting).setVisibility(View.GONE);
		lockOverrideSwitch.setChecked(settingsDataManager.getLockOverride());

		// The proximity switch shows as on when step-away auto-lock is either enabled or
		// prohibited.
		if (settingsDataManager.getStepAwayAutoLockProhibited() || settingsDataManager.getStepAwayAutoLock()) {
			sc_ProximityAutoLock.setChecked(true);
		} else {
			sc_ProximityAutoLock.setChecked(false);
		}


		if (mBluetoothLeService.getGattObjectPosition(Mac, null) != -1) {
			sc_ReadOnly.setChecked(deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).isReadOnly());
			sc_OnlyThisPhone.setChecked(deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).is1Phone());
		}
	}

	/**
	 * Attaches click and check handlers. Each row click forwards to its switch's performClick, so
	 * a row tap and a switch tap both reach the same check listener.
	 */
	private void setListeners() {

		//Change Name
		ll_ChangeName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(mContext, ChangeNameActivity.class);
				intent.putExtra("Mac", Mac);
				startActivity(intent);
			}
		});

		//Lock Device
		fl_LockDevice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Increments the counter, stores it, then sends the lock command with the session
				// key and the new count.
				int mDeviceIndex = mBluetoothLeService.getGattObjectPosition(Mac, null);
				DeviceData deviceData = deviceList.get(mDeviceIndex);
				int count = deviceData.incrementEncryptionCounter(SettingsActivity.this.mContext,SettingsActivity.this.mContext.getResources().getString(R.string.app_name_bt));
				deviceData.setEncryptionCounter(count, SettingsActivity.this.mContext,SettingsActivity.this.mContext.getResources().getString(R.string.app_name_bt));
				mBluetoothLeService.secureLockDev(Mac, deviceList.get(mDeviceIndex).getComputeSessionKeyC(), "" + count);
			}
		});

		//Change Password
		ll_ChangePassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(mContext, ChangePasswordActivity.class);
				intent.putExtra("Mac", Mac);
				startActivity(intent);
			}
		});

		ll_RememberPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sc_RememberPassword.performClick();
			}
		});

		//Remember Password
		sc_RememberPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton switchbutton, boolean isChecked) {
				if (isControlsSet) {
					if (isChecked) {
						ShowAlertRememberPassword();
					} else {
						Preferences.setValue(mContext, "STR_REMEMBER_" + AppConstants.removeCollons(Mac), "");
					}
				}
			}
		});

		ll_InactivityAutoLock.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(mContext, InactivityAutoLockActivity.class);
				intent.putExtra("Mac", Mac);
				startActivity(intent);
			}
		});

		ll_ProximityAutoLock.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {sc_ProximityAutoLock.performClick();
			}
		});

		//Auto Lock Proximity
		sc_ProximityAutoLock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton switchbutton, boolean isChecked) {
				if (isControlsSet) {
					if(needToPerformAction) {
						if (isChecked) {
							int mDeviceIndex = mBluetoothLeService.getGattObjectPosition(Mac, null);
							deviceList.get(mDeviceIndex).setStepAway(true);
							//Write Data to device
							ShowAlertProximityAutoLock();
						} else {
							int mDeviceIndex = mBluetoothLeService.getGattObjectPosition(Mac, null);
							deviceList.get(mDeviceIndex).setStepAway(false);
							DeviceData deviceData = deviceList.get(mDeviceIndex);
							int count = deviceData.incrementEncryptionCounter(SettingsActivity.this.mContext,SettingsActivity.this.mContext.getResources().getString(R.string.app_name_plus));
							//Write Data to device
							mBluetoothLeService.secureSetProximity(Mac, "false", deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).getComputeSessionKeyC(), "" + count);
						}
					} else {
						// Consumes the suppression flag left by ShowAlertProximityAutoLock's
						// cancel, so the reverted switch sends nothing.
						needToPerformAction = true;
					}
				}
			}
		});

		touchIdSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton switchButton, boolean isChecked) {
				if (isControlsSet) {
					if (isChecked) {
						ShowAlertEnableTouchId();
					} else {
						Preferences.setValue(mContext, "STR_TOUCH_ID_" + AppConstants.removeCollons(Mac), false);
						settingsDataManager.setRememberPasswordProhibited(false);
						setUpProhibitionState();
					}
				}
			}
		});

		ll_ReadOnly.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sc_ReadOnly.performClick();
			}
		});

		//Read Only
		sc_ReadOnly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton switchbutton, boolean isChecked) {
				if (isControlsSet) {
					if (isChecked) {
						if (needToPerformAction) {
							ShowAlertReadOnlyON();
						} else {
							needToPerformAction = true;
						}
					} else {
						if(needToPerformAction) {
							ShowAlertReadOnlyOFF();
						}
						else {
							needToPerformAction = true;
						}
					}
				}
			}
		});

		ll_OnlyThisPhone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {sc_OnlyThisPhone.performClick();
			}
		});

		ll_ResetDrive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The reset request passes the device ID, the session key and the current counter
				// value as read, without incrementing it first.
				int mDeviceIndex = mBluetoothLeService.getGattObjectPosition(Mac, null);
				AppLog.i("TAG", "onClick: device serial......" + deviceList.get(mDeviceIndex).getDeviceID());
				mBluetoothLeService.secureResetDevPlus(Mac, deviceList.get(mDeviceIndex).getDeviceID(), mContext,
						deviceList.get(mDeviceIndex).getComputeSessionKeyC(),
						"" + deviceList.get(mDeviceIndex).getEncryptionCounter(mContext,SettingsActivity.this.mContext.getResources().getString(R.string.app_name_bt)), false, false);
			}
		});

		//Top menu
		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				// Every menu item is reported as handled. Only the help item opens a screen,
				// carrying the drive address.
				if (menuItem.getItemId() == R.id.menu_help) {
					Intent intent = new Intent(mContext, HelpActivity.class);
					intent.putExtra("Mac", Mac);
					startActivity(intent);
				}
				return true;
			}
		});

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
	}

	/**
	 * Confirms enabling step-away auto-lock. The check listener has already set step-away to true
	 * on the device entry before this dialog opens.
	 */
	private void ShowAlertProximityAutoLock() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.Alert_Active_StepAway_AutoLock_Title);
		builder.setMessage(R.string.Alert_Active_StepAway_AutoLock_Message)
				.setCancelable(false)
				.setPositiveButton(R.string.Alert_Yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						// Yes increments and stores the counter, then sends "true" for proximity
						// with the session key and the new count.
						int mDeviceIndex = mBluetoothLeService.getGattObjectPosition(Mac, null);
						DeviceData deviceData = deviceList.get(mDeviceIndex);
						int count = deviceData.incrementEncryptionCounter(SettingsActivity.this.mContext,SettingsActivity.this.mContext.getResources().getString(R.string.app_name_bt));
						deviceData.setEncryptionCounter(count, SettingsActivity.this.mContext,SettingsActivity.this.mContext.getResources().getString(R.string.app_name_bt));
						mBluetoothLeService.secureSetProximity(Mac, "true", deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).getComputeSessionKeyC(), "" + count);
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						// Cancel undoes the local step-away flag and reverts the switch. Setting
						// the flag to false first keeps the check listener from sending "false" to
						// the drive.
						needToPerformAction = false;
						deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).setStepAway(false);
						sc_ProximityAutoLock.setChecked(false);
					}
				});
		AlertDialog alert11 = builder.create();
		alert11.show();
	}

	/**
	 * Confirms remembering the password. Yes stores the drive's current password from the device
	 * list under the STR_REMEMBER_ key.
	 */
	private void ShowAlertRememberPassword() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.Remember_Password_Title);
		builder.setMessage(R.string.Alert_RemeberPassword_Message)
				.setCancelable(false)
				.setPositiveButton(R.string.Alert_Yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						Preferences.setValue(mContext, "STR_REMEMBER_" + AppConstants.removeCollons(Mac), deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).getPassword());
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						// Reverting the switch runs its listener with isChecked false, which
						// stores an empty string under the same key.
						sc_RememberPassword.setChecked(false);
					}
				});
		AlertDialog alert11 = builder.create();
		alert11.show();
	}

	/**
	 * Confirms enabling read-only. The value sent is the opposite of the drive's current read-only
	 * flag, not the switch state; for example, a drive that reports false receives true.
	 */
	private void ShowAlertReadOnlyON() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.Alert_Enable_Read_Only_Title);
		builder.setMessage(R.string.Alert_Read_Only_Enable_Message)
				.setCancelable(false)
				.setPositiveButton(R.string.Title_Lock, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						int mDeviceIndex = mBluetoothLeService.getGattObjectPosition(Mac, null);
						DeviceData deviceData = deviceList.get(mDeviceIndex);
						int count = deviceData.incrementEncryptionCounter(SettingsActivity.this.mContext,SettingsActivity.this.mContext.getResources().getString(R.string.app_name_bt));
						deviceData.setEncryptionCounter(count, SettingsActivity.this.mContext,SettingsActivity.this.mContext.getResources().getString(R.string.app_name_bt));
						if (deviceList.get(mDeviceIndex).isReadOnly()) {
							mBluetoothLeService.secureSetReadOnly(Mac, false, deviceList.get(mDeviceIndex).getComputeSessionKeyC(), "" + count, false);
						} else {
							mBluetoothLeService.secureSetReadOnly(Mac, true, deviceList.get(mDeviceIndex).getComputeSessionKeyC(), "" + count, false);
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						// Suppresses the listener so that reverting the switch to unchecked does
						// not open the disable dialog.
						needToPerformAction = false;
						sc_ReadOnly.setChecked(false);
					}
				});
		AlertDialog alert11 = builder.create();
		alert11.show();
	}

	/**
	 * Confirms disabling read-only. Like the enable dialog, it sends the opposite of the drive's
	 * current read-only flag.
	 */
	private void ShowAlertReadOnlyOFF() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.Alert_Disable_Read_Only_Title);
		builder.setMessage(R.string.Alert_Read_Only_Disable_Message)
				.setCancelable(false)
				.setPositiveButton(getString(R.string.Title_Lock),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								int mDeviceIndex = mBluetoothLeService.getGattObjectPosition(Mac, null);
								DeviceData deviceData = deviceList.get(mDeviceIndex);
								int count = deviceData.incrementEncryptionCounter(SettingsActivity.this.mContext,SettingsActivity.this.mContext.getResources().getString(R.string.app_name_bt));
								deviceData.setEncryptionCounter(count, SettingsActivity.this.mContext,SettingsActivity.this.mContext.getResources().getString(R.string.app_name_bt));
								if (deviceList.get(mDeviceIndex).isReadOnly()) {
									mBluetoothLeService.secureSetReadOnly(Mac, false, deviceList.get(mDeviceIndex).getComputeSessionKeyC(), "" + count, false);
								} else {
									mBluetoothLeService.secureSetReadOnly(Mac, true, deviceList.get(mDeviceIndex).getComputeSessionKeyC(), "" + count, false);
								}
							}
						})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						// Reverts the switch to checked with the listener suppressed, so the
						// enable dialog does not open.
						needToPerformAction = false;
						sc_ReadOnly.setChecked(true);
					}
				});
		AlertDialog alert11 = builder.create();
		alert11.show();
	}

	/**
	 * Confirms enabling lock override. Continue increments and stores the counter, then calls
	 * setDEKPurgeDelay with true.
	 */
	private void showAlertEnableLockOverride() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.Enable_Drive_Lock_Override_Title);
		builder.setMessage(R.string.Enable_Drive_Lock_Override_Message)
				.setCancelable(false)
				.setPositiveButton(R.string.Title_Continue, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						int mDeviceIndex = mBluetoothLeService.getGattObjectPosition(Mac, null);
						DeviceData deviceData = deviceList.get(mDeviceIndex);
						int count = deviceData.incrementEncryptionCounter(SettingsActivity.this.mContext,SettingsActivity.this.mContext.getResources().getString(R.string.app_name_bt));
						deviceData.setEncryptionCounter(count, SettingsActivity.this.mContext,SettingsActivity.this.mContext.getResources().getString(R.string.app_name_bt));
						mBluetoothLeService.setDEKPurgeDelay(Mac, true, deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).getComputeSessionKeyC(), "" + count, false);
					}
				})
				.setNegativeButton(getString(R.string.Alert_Cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						// Sets the suppression flag and puts the lock-override switch back to
						// unchecked.
						needToPerformAction = false;
						lockOverrideSwitch.setChecked(false);
					}
				});
		AlertDialog alert11 = builder.create();
		alert11.show();
	}

	/**
	 * Confirms disabling lock override. Continue sends setDEKPurgeDelay with false and a freshly
	 * incremented, stored counter.
	 */
	private void showAlertDisableLockOverride() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.Disable_Drive_Lock_Override_Title);
		builder.setMessage(R.string.Disable_Drive_Lock_Override_Message)
				.setCancelable(false)
				.setPositiveButton(R.string.Title_Continue, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						int mDeviceIndex = mBluetoothLeService.getGattObjectPosition(Mac, null);
						DeviceData deviceData = deviceList.get(mDeviceIndex);
						int count = deviceData.incrementEncryptionCounter(SettingsActivity.this.mContext,SettingsActivity.this.mContext.getResources().getString(R.string.app_name_bt));
						deviceData.setEncryptionCounter(count, SettingsActivity.this.mContext,SettingsActivity.this.mContext.getResources().getString(R.string.app_name_bt));
						mBluetoothLeService.setDEKPurgeDelay(Mac, false, deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).getComputeSessionKeyC(), "" + count, false);
					}
				})
				.setNegativeButton(R.string.Alert_Cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						// Sets the suppression flag and puts the lock-override switch back to
						// checked.
						needToPerformAction = false;
						lockOverrideSwitch.setChecked(true);
					}
				});
		AlertDialog alert11 = builder.create();
		alert11.show();
	}
}
