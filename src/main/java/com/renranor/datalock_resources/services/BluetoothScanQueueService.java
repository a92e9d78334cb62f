/*
 * Keeps a list of drives and one GATT link per drive address, turns caller requests into command
 * frames written to each drive's command characteristic, and turns the drives' notifications into
 * broadcasts for the screens. Each address has at most one command in flight. Later ones wait in a
 * shared queue and go out when a reply arrives or when the 15-second command timer fires. A
 * dropped link purges that address's queue, timers and pending flags. Connecting starts a
 * 120-second process timer, and once notifications are enabled the successful CCCD write queues
 * the first command. Secure requests are encrypted with the drive's session key C and a counter,
 * and replies with the high bit set are decrypted with key S. Status reports update the drive's
 * DeviceData, and every other reply closes the command in flight.
 */
package com.renranor.datalock_resources.services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renranor.datalock_resources.R;
import com.renranor.datalock_resources.models.DeviceData;
import com.renranor.datalock_resources.utils.AppConstants;
import com.renranor.datalock_resources.utils.AppLog;
import com.renranor.datalock_resources.utils.CppUtils;
import com.renranor.datalock_resources.utils.SampleGattAttributes;
import com.renranor.datalock_resources.utils.SettingsDataManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Bound service that owns the drive list and the Bluetooth links: scans, connects, enables notifications, sends the
 * drive commands one at a time per drive (encrypting the secure ones), decrypts the replies and broadcasts them.
 * Frames: plain [code][args], secure [0x80|code][counter 2 bytes][one AES block] (CppUtils); replies [code][status][2 bytes][payload].
 */
@SuppressWarnings("deprecation")
public class BluetoothScanQueueService extends Service {

    private static final String TAG = "BluetoothQueueService";
    /**
     * Prefix for this service's action and extra names, so its broadcasts cannot collide with
     * other apps' actions.
     */
    private static final String P = "com.renranor.datalock_bt.";
    public static final String ACTION_GATT_CONNECTED = P + "ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = P + "ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = P + "ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = P + "ACTION_DATA_AVAILABLE";
    public static final String ACTION_STATUS_UPDATED = P + "ACTION_STATUS_UPDATED";
    public static final String ACTION_OPTIONAL_DATA_UPDATED = P + "ACTION_OPTIONAL_DATA_UPDATED";
    public static final String DEVICE_SCAN_RESULT = P + "DEVICE_SCAN_RESULT";
    public static final String ACTION_UPDATE_UI_DEVICE_SCAN_SCREEN = P + "ACTION_UPDATE_UI_DEVICE_SCAN_SCREEN";
    public static final String ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN = P + "ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN";
    public static final String ACTION_UPDATE_UI_AUTHENTICATE_SCREEN = P + "ACTION_UPDATE_UI_AUTHENTICATE_SCREEN";
    public static final String ACTION_UPDATE_UI_CREATE_PWD_SCREEN = P + "ACTION_UPDATE_UI_CREATE_PWD_SCREEN";
    public static final String ACTION_UPDATE_UI_CHANGE_PWD_SCREEN = P + "ACTION_UPDATE_UI_CHANGE_PWD_SCREEN";
    public static final String ACTION_UPDATE_UI_CHANGE_NAME_SCREEN = P + "ACTION_UPDATE_UI_CHANGE_NAME_SCREEN";
    public static final String ACTION_UPDATE_UI_AUTOLOCK_SCREEN = P + "ACTION_UPDATE_UI_AUTOLOCK_SCREEN";
    public static final String ACTION_UPDATE_UI_LOCK_OVERRIDE = P + "ACTION_UPDATE_UI__LOCK_OVERRIDE";
    public static final String ACTION_CLOSE_OTHER_APPS_ADMIN = "com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS";
    public static final String ACTION_CLOSE_OTHER_APPS_PLUS = "com.renranor.datalock_plus.ACTION_CLOSEOTHERAPPS";
    public static final String ACTION_START_CREATE_PASSWORD_ADMIN = "com.renranor.datalockadmin.ACTION_START_CREATE_PASSWORD_ADMIN";
    /** Local broadcast (extra "address") sent whenever a command goes to a drive. */
    public static final String EXTRA_UI_CURRENT_COMMAND = P + "EXTRA_UI_CURRENT_COMMAND";
    public static final String EXTRA_UI_COMPONENT_PROGRESS_DIALOG = P + "EXTRA_UI_COMPONENT_PROGRESS_DIALOG";
    public static final String EXTRA_UI_COMPONENT_PROGRESS_DIALOG_MESSAGE = P + "EXTRA_UI_COMPONENT_PROGRESS_DIALOG_MESSAGE";
    public static final String EXTRA_ADDRESS = P + "EXTRA_ADDRESS";
    public static final String EXTRA_NAME = P + "EXTRA_NAME";
    public static final String EXTRA_DEVICE = P + "EXTRA_DEVICE";
    /** The decrypted reply [code][status][2 bytes][payload]; its hex ("AA BB ..."); the hex of the frame sent. */
    public static final String EXTRA_DATA = P + "EXTRA_DATA";
    public static final String EXTRA_DATA_HEX = P + "EXTRA_DATA_HEX";
    public static final String EXTRA_COMMAND_HEX = P + "EXTRA_COMMAND_HEX";

    /**
     * Codes sent as the first byte of a frame; replies carry the code back in their first byte,
     * which onFrame compares against CMD_STATUS_REPORT, CMD_UNLOCK, CMD_AUTHENTICATE and
     * CMD_RESET_DRIVE.
     */
    public static final byte CMD_PACKAGE_DESCRIPTION = 0x01, CMD_NO_OPERATION = 0x02, CMD_FIRMWARE_VERSION = 0x03,
            CMD_DEVICE_ID = 0x04, CMD_STATUS_REPORT = 0x05, CMD_SECURE_START = 0x10, CMD_APPEND_ARGUMENT = 0x11,
            CMD_SECURE_FINISH = 0x12, CMD_READ_RESPONSE = 0x13, CMD_SECURE_QUERY = 0x14, CMD_GET_ROLE = 0x15,
            CMD_AUTHENTICATE = 0x16, CMD_UNLOCK = 0x17, CMD_LOCK = 0x18, CMD_SET_NAME = 0x19, CMD_SET_PASSWORD = 0x1A,
            CMD_SET_READ_ONLY = 0x1B, CMD_GET_INACTIVITY = 0x1C, CMD_SET_INACTIVITY = 0x1D, CMD_SET_STEP_AWAY = 0x1E,
            CMD_GET_SERIAL = 0x1F, CMD_GET_SERIAL_MORE = 0x20, CMD_GET_APP_DATA = 0x21, CMD_SET_APP_DATA = 0x22,
            CMD_SET_REMOTE_ENFORCED = 0x23, CMD_SET_DEK_PURGE_DELAY = 0x24, CMD_SET_KEYPAD_COUNTER = 0x25,
            CMD_SET_RECOVERY_PIN = 0x26, CMD_SET_SELF_DESTRUCT_PIN = 0x27, CMD_RESET_DRIVE = 0x28, CMD_FACTORY_RESET = 0x29;
    /**
     * Bits of the flags byte that follows the code in text commands; they are ORed, so an admin
     * password change sends 0x06.
     */
    private static final int FLAG_ADMIN = 0x02, FLAG_CHANGE = 0x04;
    /** Text bytes that fit in one secure frame after [code][flags]. */
    static final int TEXT_PER_FRAME = 11;
    /**
     * The first limit is how long one command may wait for its reply; the second is how long a new
     * connection has to finish its setup before the link is dropped.
     */
    private static final long COMMAND_TIMEOUT_MS = 15000, PROCESS_TIMEOUT_MS = 120000;

    /** A frame waiting for, or on, its drive. */
    public static final class Command {
        /**
         * Key for the per-drive queue and timers; every lookup in the queue compares it with
         * equals.
         */
        final String address;
        /**
         * Written to the characteristic exactly as given, and echoed as hex in the reply
         * broadcast.
         */
        final byte[] frame;

        Command(String address, byte[] frame) {
            this.address = address;
            this.frame = frame;
        }
    }

    /**
     * Live links by address. enqueue refuses addresses missing here, and connect refuses addresses
     * already present, so one address never gets two gatt objects through connect.
     */
    public final Map<String, BluetoothGatt> mBluetoothGattMap = new ConcurrentHashMap<>();
    /**
     * Set by initialize; null until then, in which case connect and scanForDevices do nothing.
     */
    public BluetoothAdapter mBluetoothAdapter;
    /** Commands waiting until the reply to their drive's command in flight arrives. */
    public final ConcurrentLinkedQueue<Command> commandQueue = new ConcurrentLinkedQueue<>();

    /**
     * getDeviceList hands out this very list, so drives added or removed by callers are the ones
     * device() and getGattObjectPosition find.
     */
    private final CopyOnWriteArrayList<DeviceData> deviceList = new CopyOnWriteArrayList<>();
    /**
     * The command written to each address whose reply has not come yet; its presence makes enqueue
     * queue instead of writing.
     */
    private final Map<String, Command> inFlight = new ConcurrentHashMap<>();
    /**
     * The pending timeout runnable per address, kept so a reply can cancel it through
     * closeCommandTimer.
     */
    private final Map<String, Runnable> commandTimers = new ConcurrentHashMap<>();
    /**
     * The pending 120-second setup timeout per address, cancelled by closeTimer.
     */
    private final Map<String, Runnable> processTimers = new ConcurrentHashMap<>();
    /** Drives whose next text command is the last piece of a chunked argument: the flags of the first call. */
    private final Map<String, Integer> pendingLastPiece = new ConcurrentHashMap<>();
    /**
     * Main-looper handler, so both kinds of timeout run on the main thread rather than on the
     * Bluetooth callback thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final IBinder binder = new BluetoothQueueServiceLocalBinder();
    /**
     * Volatile because callers set it from their thread while the GATT callbacks read it on the
     * binder thread. It gates the connection broadcasts and frame handling, but not the map
     * updates or the first queued command.
     */
    private volatile boolean gattCallbackEnabled;
    /**
     * Mirrors whether a scan is running, so a repeated start or stop request does nothing.
     */
    private boolean scanning;

    /**
     * Local binder: clients in the same process get the service object itself and call its methods
     * directly.
     */
    public class BluetoothQueueServiceLocalBinder extends Binder {
        public BluetoothScanQueueService getService() {
            return BluetoothScanQueueService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** Ends with the last unbind or with the app: the links it still holds are dropped, so the drives advertise again. */
    @Override
    public void onDestroy() {
        // disconnectDevice removes each gatt from the map while it is being iterated;
        // ConcurrentHashMap's views tolerate that without an exception.
        mBluetoothGattMap.values().forEach(this::disconnectDevice);
        super.onDestroy();
    }

    /**
     * Returns false when the system has no Bluetooth manager or adapter; the caller must call this
     * before scanning or connecting.
     */
    public boolean initialize() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = manager == null ? null : manager.getAdapter();
        return mBluetoothAdapter != null;
    }

    /**
     * Lets a caller silence connection broadcasts and incoming frames, for example while no screen
     * is listening.
     */
    public void enableBleGattCallBack(boolean enable) {
        gattCallbackEnabled = enable;
    }

    public CopyOnWriteArrayList<DeviceData> getDeviceList() {
        return deviceList;
    }

    /** Index of the drive in the list by address (taken from gatt when address is null); -1 if none. */
    public int getGattObjectPosition(String address, BluetoothGatt gatt) {
        if (address == null && gatt != null) address = gatt.getDevice().getAddress();
        // Linear search by address; for a list [A, B] and address B the result is 1, and a null
        // address that no gatt can fill returns -1.
        for (int i = 0; address != null && i < deviceList.size(); i++) {
            if (address.equals(deviceList.get(i).getDeviceAddress())) return i;
        }
        return -1;
    }

    /**
     * Null when the address is not in the drive list, which every caller checks before touching
     * the DeviceData.
     */
    private DeviceData device(String address) {
        int position = getGattObjectPosition(address, null);
        return position == -1 ? null : deviceList.get(position);
    }

    // ---------------------------------------------------------------- scanning and links

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            // The name advertised in the scan record wins; the cached device name is only a
            // fallback.
            String name = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
            if (name == null) name = device.getName();
            // Results without any name are never broadcast, so the scan screen never sees nameless
            // devices.
            if (name == null) return;
            Intent intent = new Intent(DEVICE_SCAN_RESULT);
            intent.putExtra(EXTRA_NAME, name);
            intent.putExtra(EXTRA_ADDRESS, device.getAddress());
            intent.putExtra(EXTRA_DEVICE, device);
            send(intent);
        }
    };

    /**
     * Starts or stops the LE scan. With Bluetooth off the flag is reset, so the next start after
     * Bluetooth comes back really starts a scan.
     */
    public void scanForDevices(boolean start, boolean unused) {
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            scanning = false;
            return;
        }
        BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
        // start == scanning makes a second start, or a stop with no scan running, a no-op.
        if (scanner == null || start == scanning) return;
        try {
            if (start) scanner.startScan(scanCallback);
            else scanner.stopScan(scanCallback);
            scanning = start;
        } catch (SecurityException e) {
            AppLog.e(TAG, "Scan not permitted: " + e.getMessage());
        }
    }

    /**
     * Opens a direct LE link (autoConnect false) and starts the setup timer first, so a link that
     * never completes is dropped after 120 s.
     */
    public void connectByDevice(BluetoothDevice device) {
        String address = device.getAddress();
        startProcessTimer(address);
        BluetoothGatt gatt = device.connectGatt(this, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        // When connectGatt returns null nothing is tracked; the setup timer then finds no link and
        // its disconnect does nothing.
        if (gatt != null) mBluetoothGattMap.put(address, gatt);
    }

    public boolean connect(String address) {
        // false means no attempt was made: no adapter, no address, or a link for that address
        // already exists.
        if (mBluetoothAdapter == null || address == null || mBluetoothGattMap.containsKey(address)) return false;
        connectByDevice(mBluetoothAdapter.getRemoteDevice(address));
        return true;
    }

    public void disconnect(String address) {
        BluetoothGatt gatt = address == null ? null : mBluetoothGattMap.get(address);
        if (gatt != null) disconnectDevice(gatt);
    }

    /** Drops the link at once: the gatt leaves the map, is closed, and ACTION_GATT_DISCONNECTED follows. */
    public void disconnectDevice(BluetoothGatt gatt) {
        String address = gatt.getDevice().getAddress();
        // Removed before closing, so a later STATE_DISCONNECTED for this gatt finds it untracked
        // and no second broadcast or cleanup follows.
        boolean tracked = mBluetoothGattMap.remove(address) != null;
        gatt.disconnect();
        gatt.close();
        linkGone(address);
        // Sent only when the link was tracked, and regardless of gattCallbackEnabled.
        if (tracked) broadcastAddress(ACTION_GATT_DISCONNECTED, address);
    }

    public BluetoothGatt getGattObject(String address) {
        return mBluetoothGattMap.get(address);
    }

    public List<BluetoothGattService> getSupportedGattServices(String address) {
        BluetoothGatt gatt = mBluetoothGattMap.get(address);
        // Null when there is no link; the list is empty until service discovery has finished.
        return gatt == null ? null : gatt.getServices();
    }

    /** Enables the drive's notifications (writes the CCCD); its write starts the drive's command chain. */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled, String address) {
        BluetoothGatt gatt = mBluetoothGattMap.get(address);
        if (gatt == null) return;
        // Enables delivery on the phone side; the drive only starts sending after the CCCD write
        // below.
        gatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor != null) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            // The write completes in onDescriptorWrite, which queues CMD_PACKAGE_DESCRIPTION only
            // for a successful enable; disabling queues nothing.
            gatt.writeDescriptor(descriptor);
        }
    }

    /**
     * Null when the drive service has not been discovered yet or lacks the characteristic; write()
     * then drops the command.
     */
    private static BluetoothGattCharacteristic characteristic(BluetoothGatt gatt, java.util.UUID uuid) {
        BluetoothGattService service = gatt.getService(SampleGattAttributes.DRIVE_SERVICE);
        return service == null ? null : service.getCharacteristic(uuid);
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String address = gatt.getDevice().getAddress();
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Puts the link again so the map holds the very gatt the callback reports before
                // discovery starts.
                mBluetoothGattMap.put(address, gatt);
                if (gattCallbackEnabled) broadcastAddress(ACTION_GATT_CONNECTED, address);
                // The outcome arrives in onServicesDiscovered, which broadcasts only on
                // GATT_SUCCESS.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Two-argument remove only succeeds if this gatt is still the one mapped, so a
                // stale gatt replaced by a newer connection cannot tear down the newer link's
                // state.
                boolean tracked = mBluetoothGattMap.remove(address, gatt);
                gatt.close();
                if (tracked) {
                    linkGone(address);
                    if (gattCallbackEnabled) broadcastAddress(ACTION_GATT_DISCONNECTED, address);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS && gattCallbackEnabled) {
                broadcastAddress(ACTION_GATT_SERVICES_DISCOVERED, gatt.getDevice().getAddress());
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Only a successful write of the enable value to the client configuration descriptor
            // counts; any other descriptor write is ignored.
            if (status == BluetoothGatt.GATT_SUCCESS
                    && SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG.equals(descriptor.getUuid())
                    && Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                // The first command of every link; it is written at once because nothing is in
                // flight yet for a fresh connection.
                enqueue(gatt.getDevice().getAddress(), new byte[]{CMD_PACKAGE_DESCRIPTION});
            }
        }

        // Newer platform callback that passes the value directly; the overload below reads it from
        // the characteristic on older versions. Both feed onFrame.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            if (gattCallbackEnabled) onFrame(gatt.getDevice().getAddress(), value);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (gattCallbackEnabled) onFrame(gatt.getDevice().getAddress(), characteristic.getValue());
        }
    };

    /**
     * Resets every piece of per-address state so a reconnect starts clean; queued commands for the
     * address are thrown away, not kept for the next link.
     */
    private void linkGone(String address) {
        DeviceData data = device(address);
        if (data != null) data.setStatusFound(false); // the drive's state is unknown until it reports again
        closeCommandTimer(address);
        closeTimer(address);
        inFlight.remove(address);
        pendingLastPiece.remove(address);
        // ConcurrentLinkedQueue's iterator supports remove, so other addresses' commands stay in
        // place and keep their order.
        for (Iterator<Command> it = commandQueue.iterator(); it.hasNext(); ) {
            if (it.next().address.equals(address)) it.remove();
        }
    }

    // ---------------------------------------------------------------- replies

    /** A notification from a drive: decrypted when secure, then decoded (status report) and broadcast. */
    void onFrame(String address, byte[] value) {
        if (value == null || value.length == 0) return;
        DeviceData data = device(address);
        byte[] reply = value;
        // A set high bit marks a secure frame. The result is null when the drive is not in the
        // list, and also whenever decryptFrame returns null.
        if ((value[0] & 0x80) != 0) {
            reply = data == null ? null : CppUtils.decryptFrame(data.getComputeSessionKeyS(), value);
        }
        // Status reports can arrive at any time, so they neither close the command in flight nor
        // cancel its timer; the command keeps waiting for its own reply.
        if (reply != null && reply[0] == CMD_STATUS_REPORT) {
            // At least six bytes are needed because decodeStatus reads up to report[5]; shorter
            // reports are still broadcast.
            if (data != null && reply.length >= 6) decodeStatus(data, reply, address);
            broadcastReply(address, reply, null);
            broadcastAddress(ACTION_STATUS_UPDATED, address);
            broadcastAddress(ACTION_OPTIONAL_DATA_UPDATED, address);
            return;
        }
        // Any other frame answers the command in flight, even an unreadable one, so the slot is
        // freed and the next queued command can go.
        Command sent = inFlight.remove(address);
        closeCommandTimer(address);
        if (reply == null || reply.length < 2) {
            AppLog.e(TAG, "Unreadable reply from " + address);
        } else {
            if (data != null) {
                data.setLatestCommandExecutedProperly(true);
                // For unlock and authenticate the third reply byte is the attempts counter; it
                // needs more than two bytes.
                if ((reply[0] == CMD_UNLOCK || reply[0] == CMD_AUTHENTICATE) && reply.length > 2) {
                    data.setWrongPasswordCounter(reply[2] & 0xFF);
                }
            }
            if (reply[0] == CMD_RESET_DRIVE) {
                broadcastUpdate_PD(ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN, false, getString(R.string.Resetting_Device));
            }
            broadcastReply(address, reply, sent);
        }
        // Runs on every non-status path, so one lost or garbled reply cannot stall the address's
        // queue.
        sendNext(address);
    }

    /** The status report [0x05][status][state bits][remote managed][attempts left][minutes] into the drive's DeviceData. */
    void decodeStatus(DeviceData data, byte[] report, String address) {
        // Example: a state byte of 0x05 sets locked and valid, clears blank, and yields
        // Status_Locked; a blank drive shows Status_Blank whatever its lock bit.
        int state = report[2];
        boolean locked = (state & 0x01) != 0, blank = (state & 0x02) != 0, valid = (state & 0x04) != 0;
        data.setStatusFound(true);
        data.setDeviceLocked(locked);
        data.setBlank(blank);
        data.setIsValid(valid);
        data.setReadOnly((state & 0x08) != 0);
        data.setStepAway((state & 0x10) != 0);
        data.setInActivityAutoLocked((state & 0x20) != 0);
        data.setAuthenticationRequired((state & 0x40) != 0);
        data.setWrongPasswordCounter(report[4] & 0xFF);
        data.setUnlockValid((report[4] & 0xFF) > 0);
        // The minutes byte is read unsigned and stored as decimal text, so 0x0F becomes "15".
        data.setAutoLockTiming("" + (report[5] & 0xFF));
        data.setLockStatus(blank ? R.string.Status_Blank : locked ? R.string.Status_Locked : R.string.Status_Unlocked);
        // A drive without the valid bit may get a new password; one with it may not.
        SettingsDataManager.getInstance(this, address).setCreatePasswordAllowed(!valid);
    }

    private void broadcastReply(String address, byte[] reply, Command sent) {
        Intent intent = new Intent(ACTION_DATA_AVAILABLE);
        intent.putExtra(EXTRA_ADDRESS, address);
        intent.putExtra(EXTRA_DATA, reply);
        intent.putExtra(EXTRA_DATA_HEX, hex(reply));
        // Left out for status reports, which answer no command.
        if (sent != null) intent.putExtra(EXTRA_COMMAND_HEX, AppConstants.bytesToHex(sent.frame));
        send(intent);
    }

    /** Inverse of the screen's generateSetAppDataCommandValue: the drive's two app-data bytes into the settings. */
    public void generateAppData(byte[] appData, String address) {
        if (appData == null || appData.length < 2) return;
        SettingsDataManager settings = SettingsDataManager.getInstance(this, address);
        // Example: appData {0x12, 0x02} sets remember-password and read-only, clears the other
        // first-byte options, and prohibits lock override.
        settings.setStepAwayAutoLockProhibited((appData[0] & 0x01) != 0);
        settings.setRememberPassword((appData[0] & 0x02) != 0);
        settings.setTouchIDProhibited((appData[0] & 0x04) != 0);
        settings.setInactivityAutolockProhibited((appData[0] & 0x08) != 0);
        settings.setReadOnly((appData[0] & 0x10) != 0);
        settings.setLockOverrideProhibited((appData[1] & 0x02) != 0);
    }

    // ---------------------------------------------------------------- queue and timers

    private void enqueue(String address, byte[] frame) {
        // Without a live link the frame is dropped, not queued, so commands never wait for a
        // future connection.
        if (address == null || !mBluetoothGattMap.containsKey(address)) {
            AppLog.e(TAG, "No link to " + address);
            return;
        }
        Command command = new Command(address, frame);
        // The queue is shared by all drives but filled at its tail and scanned from its head, so
        // each drive's commands keep their order.
        if (inFlight.containsKey(address)) commandQueue.add(command);
        else write(command);
    }

    private void sendNext(String address) {
        for (Command command : commandQueue) {
            // remove returning false means another thread took the command first; the loop then
            // goes on to the next match for this address.
            if (command.address.equals(address) && commandQueue.remove(command)) {
                write(command);
                return;
            }
        }
    }

    private void write(Command command) {
        BluetoothGatt gatt = mBluetoothGattMap.get(command.address);
        BluetoothGattCharacteristic characteristic = gatt == null ? null
                : characteristic(gatt, SampleGattAttributes.COMMAND_CHARACTERISTIC);
        // Without the characteristic the command is dropped and the address is not marked busy, so
        // the next enqueue writes directly.
        if (characteristic == null) {
            AppLog.e(TAG, "No command characteristic on " + command.address);
            return;
        }
        // Marked busy before writing, so a reply that arrives quickly finds its command.
        inFlight.put(command.address, command);
        DeviceData data = device(command.address);
        // Stays false until onFrame sees a readable reply, letting callers tell a timed-out
        // command from a completed one.
        if (data != null) data.setLatestCommandExecutedProperly(false);
        Runnable timeout = () -> {
            commandTimers.remove(command.address);
            // Two-argument remove acts only if this same command is still waiting; the timeout
            // then frees the address and moves its queue on.
            if (inFlight.remove(command.address, command)) {
                AppLog.e(TAG, "No reply from " + command.address);
                sendNext(command.address);
            }
        };
        // Cancels any earlier timer for the address, so only one timeout per drive is ever
        // pending.
        closeCommandTimer(command.address);
        commandTimers.put(command.address, timeout);
        handler.postDelayed(timeout, COMMAND_TIMEOUT_MS);
        characteristic.setValue(command.frame);
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        gatt.writeCharacteristic(characteristic);
        // A local in-process broadcast, unlike the others, which go through sendBroadcast; the
        // address travels under the plain key "address".
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(EXTRA_UI_CURRENT_COMMAND).putExtra("address", command.address));
    }

    public void closeCommandTimer(String address) {
        Runnable timer = address == null ? null : commandTimers.remove(address);
        if (timer != null) handler.removeCallbacks(timer);
    }

    /** The connection process of a drive must end (row ready) in time, or the link is dropped for a new try. */
    private void startProcessTimer(String address) {
        closeTimer(address);
        Runnable timeout = () -> {
            processTimers.remove(address);
            DeviceData data = device(address);
            // The link survives only if the drive is listed and its encryption setup has finished;
            // otherwise it is dropped so a new attempt can be made.
            if (data == null || !data.isEncryptionProcessComplete()) disconnect(address);
        };
        processTimers.put(address, timeout);
        handler.postDelayed(timeout, PROCESS_TIMEOUT_MS);
    }

    public void closeTimer(String address) {
        Runnable timer = address == null ? null : processTimers.remove(address);
        if (timer != null) handler.removeCallbacks(timer);
    }

    // ---------------------------------------------------------------- broadcasts

    public void broadcastUpdate_PD(String action, boolean show, String message) {
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_UI_COMPONENT_PROGRESS_DIALOG, show);
        intent.putExtra(EXTRA_UI_COMPONENT_PROGRESS_DIALOG_MESSAGE, message);
        send(intent);
    }

    private void broadcastAddress(String action, String address) {
        send(new Intent(action).putExtra(EXTRA_ADDRESS, address));
    }

    private void send(Intent intent) {
        // Limiting the intent to this app's package keeps the drive data out of other apps'
        // receivers.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    // ---------------------------------------------------------------- plain commands

    public void statusNoOperation(String address, String hex, boolean unused) {
        enqueue(address, concat(new byte[]{CMD_NO_OPERATION}, AppConstants.hexToBytes(hex)));
    }

    public void getFirmwareVersion(String address) {
        enqueue(address, new byte[]{CMD_FIRMWARE_VERSION});
    }

    public void getDeviceID(String address, DeviceData data) {
        enqueue(address, new byte[]{CMD_DEVICE_ID});
    }

    public void secureStart(String address, String hex) {
        enqueue(address, concat(new byte[]{CMD_SECURE_START}, AppConstants.hexToBytes(hex)));
    }

    public void readResponse(String address, int offset) {
        // The offset goes out as two big-endian bytes; 300 becomes [0x13, 0x01, 0x2C] and only its
        // low 16 bits are sent.
        enqueue(address, new byte[]{CMD_READ_RESPONSE, (byte) (offset >> 8), (byte) offset});
    }

    /** One chunk of A||M1 as the screen built it ([0x11][9 bytes]). */
    public void appendArgument(String address, byte[] chunk, int chunkIndex) {
        // The chunk already starts with its code; the copy keeps later edits of the caller's array
        // out of the queued frame.
        enqueue(address, chunk.clone());
    }

    public void SecureFinish(String address, byte[] lastChunk) {
        enqueue(address, concat(new byte[]{CMD_SECURE_FINISH}, lastChunk));
    }

    public void secureQuery(String address) {
        enqueue(address, new byte[]{CMD_SECURE_QUERY});
    }

    // ---------------------------------------------------------------- secure commands

    private void secure(String address, String keyIV, String counter, byte... message) {
        // A session key is expected as 64 characters; without one the command is only logged, and
        // the code shows as a signed decimal byte.
        if (keyIV == null || keyIV.length() != 64) {
            AppLog.e(TAG, "No session with " + address + ": command " + message[0] + " not sent");
            return;
        }
        // The counter string is parsed as decimal and cut to 16 bits, so "65537" becomes 1; a
        // non-numeric counter makes parseInt throw.
        enqueue(address, CppUtils.encryptFrame(keyIV, Integer.parseInt(counter) & 0xFFFF, message));
    }

    /** One piece of a long text argument. */
    public void secureAppendArgument(String address, byte[] chunk, int chunkIndex, int encryptionCounter) {
        // Uses the drive's session key C; an unlisted drive has no key, so secure() logs and sends
        // nothing.
        DeviceData data = device(address);
        secure(address, data == null ? null : data.getComputeSessionKeyC(), "" + encryptionCounter,
                concat(new byte[]{CMD_APPEND_ARGUMENT}, chunk));
    }

    /**
     * Marks in the drive's DeviceData which long-argument flow is running, so the reply handling
     * knows which command to finish with.
     */
    private interface LongFlag {
        void set(DeviceData data);
    }

    /**
     * A command with a text argument. Text longer than one frame is split: the pieces but the last go through
     * secureAppendArgument (commandAppendArgument sends the rest and then calls the same command with the last piece,
     * which arrives as ISO-8859-1 text of its bytes).
     */
    private void sendText(String address, String keyIV, String counter, byte code, int flags, String text, LongFlag longFlag) {
        // Taken out on every call, so a marker applies to the next text command for the address
        // only.
        Integer firstFlags = pendingLastPiece.remove(address);
        if (text == null) text = "";
        // ISO-8859-1 maps each character 0 to 255 back to one byte, so the last piece's UTF-8
        // bytes carried in a string come back unchanged.
        byte[] bytes = text.getBytes(firstFlags != null ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8);
        // Example: a 20-byte admin password first stores flags 0x02; the follow-up call with the
        // last 9 bytes sends [code][0x02][9 bytes].
        if (firstFlags != null) flags |= firstFlags;
        DeviceData data = device(address);
        // One frame is used when the text fits, or when there is no long flow or no DeviceData;
        // text past 11 bytes is then cut.
        if (bytes.length <= TEXT_PER_FRAME || longFlag == null || data == null) {
            secure(address, keyIV, counter, concat(new byte[]{code, (byte) flags}, Arrays.copyOf(bytes, Math.min(bytes.length, TEXT_PER_FRAME))));
            return;
        }
        ArrayList<byte[]> pieces = split(text);
        // The pieces stay in DeviceData with counter 1, meaning piece 0 is sent here and piece 1
        // is next.
        data.setAM1Chunk(pieces);
        data.setChunkCounter(1);
        longFlag.set(data);
        // Remembers the flags so the final call, which the caller makes with its own flag
        // arguments, still carries them.
        pendingLastPiece.put(address, flags);
        secure(address, keyIV, counter, concat(new byte[]{CMD_APPEND_ARGUMENT}, pieces.get(0)));
    }

    /** UTF-8 pieces of at most TEXT_PER_FRAME bytes, cut between characters. */
    static ArrayList<byte[]> split(String text) {
        ArrayList<byte[]> pieces = new ArrayList<>();
        ByteArrayOutputStream piece = new ByteArrayOutputStream();
        // Example: ten ASCII letters and then "é" give a 10-byte piece and then a 2-byte piece,
        // because 10 + 2 exceeds 11.
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            byte[] c = new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8);
            if (piece.size() + c.length > TEXT_PER_FRAME) {
                pieces.add(piece.toByteArray());
                piece.reset();
            }
            piece.write(c, 0, c.length);
            // charCount keeps surrogate pairs together, so a 4-byte emoji is never split across
            // two pieces.
            i += Character.charCount(cp);
        }
        // Always adds the final piece, so an empty text yields one empty piece and the list is
        // never empty.
        pieces.add(piece.toByteArray());
        return pieces;
    }

    public void GetSecureRoleDev(String address, String keyIV, String counter) {
        secure(address, keyIV, counter, CMD_GET_ROLE);
    }

    public void secureNewSerialNo(String address, String keyIV, String counter) {
        secure(address, keyIV, counter, CMD_GET_SERIAL);
    }

    public void secureNewSerialNoLongResponse(String address, String keyIV, String counter) {
        secure(address, keyIV, counter, CMD_GET_SERIAL_MORE);
    }

    public void secureGetAppDataCommand(String address, String keyIV, String counter, boolean unused) {
        secure(address, keyIV, counter, CMD_GET_APP_DATA);
    }

    public void secureSetAppDataCommand(String address, byte[] appData, String keyIV, String counter) {
        // Only the first two bytes are sent; an array shorter than two throws.
        secure(address, keyIV, counter, CMD_SET_APP_DATA, appData[0], appData[1]);
    }

    public void secureSetProximity(String address, String enable, String keyIV, String counter) {
        // Any value other than "true", in any letter case, sends 0, including null.
        secure(address, keyIV, counter, CMD_SET_STEP_AWAY, (byte) ("true".equalsIgnoreCase(enable) ? 1 : 0));
    }

    public void secureLockDev(String address, String keyIV, String counter) {
        broadcastUpdate_PD(ACTION_UPDATE_UI_DEVICE_SCAN_SCREEN, true, getString(R.string.Locking_Device));
        secure(address, keyIV, counter, CMD_LOCK);
    }

    public void secureUnlock(String address, String keyIV, String counter, String password, boolean isLastPiece,
                             boolean isChangePasswordInProgress) {
        if (!isLastPiece) {
            // The dialog is shown only on the first call; the follow-up call carrying the last
            // piece does not show it again.
            broadcastUpdate_PD(ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN, true, getString(isChangePasswordInProgress
                    ? R.string.authenticating_device : R.string.unlocking_device));
        }
        sendText(address, keyIV, counter, CMD_UNLOCK, 0, password, d -> d.setUnlockWithLongPassword(true));
    }

    public void secureUnlockAdmin(String address, String keyIV, String counter, String adminPassword, boolean unused) {
        sendText(address, keyIV, counter, CMD_UNLOCK, FLAG_ADMIN, adminPassword, d -> d.setUnlockWithLongPassword(true));
    }

    public void secureAuthenticate(String address, String keyIV, String counter, String password, boolean isAdmin,
                                   boolean isLastPiece) {
        if (!isLastPiece) {
            broadcastUpdate_PD(ACTION_UPDATE_UI_AUTHENTICATE_SCREEN, true, getString(R.string.authenticating_device));
        }
        sendText(address, keyIV, counter, CMD_AUTHENTICATE, isAdmin ? FLAG_ADMIN : 0, password,
                d -> d.setAuthenticateWithLongPassword(true));
    }

    public void secureCreatePassword(String address, String deviceId, String password, String keyIV, String counter,
                                     boolean isLastPiece, boolean isAdmin, boolean isChangePassword) {
        if (!isLastPiece) {
            if (isChangePassword) {
                broadcastUpdate_PD(ACTION_UPDATE_UI_CHANGE_PWD_SCREEN, true, getString(R.string.changing_password));
            } else {
                broadcastUpdate_PD(ACTION_UPDATE_UI_CREATE_PWD_SCREEN, true, getString(R.string.creating_password));
            }
        }
        // Example: an admin changing a password sends flags 0x06; change and create flows set
        // different long-password flags in DeviceData.
        sendText(address, keyIV, counter, CMD_SET_PASSWORD, (isAdmin ? FLAG_ADMIN : 0) | (isChangePassword ? FLAG_CHANGE : 0),
                password, isChangePassword ? d -> d.setChangePasswordLong(true) : d -> d.setLongPassword(true));
    }

    /** A password the server decided (admin password when isAdmin, else the user password). */
    public void secureChangePassword(String address, String password, String keyIV, String counter, boolean isAdmin,
                                     boolean unused) {
        // Always marked as a change; the admin bit alone chooses between the two passwords.
        sendText(address, keyIV, counter, CMD_SET_PASSWORD, FLAG_CHANGE | (isAdmin ? FLAG_ADMIN : 0), password,
                d -> d.setChangePasswordLong(true));
    }

    /** appInitiated: the app names the drive itself (no change-name screen waiting). */
    public void secureChangeName(String address, String name, String keyIV, String counter, boolean appInitiated) {
        // A change started by the app itself shows no dialog, since no change-name screen is
        // waiting for it.
        if (!appInitiated) {
            broadcastUpdate_PD(ACTION_UPDATE_UI_CHANGE_NAME_SCREEN, true, getString(R.string.writing));
        }
        sendText(address, keyIV, counter, CMD_SET_NAME, 0, name, d -> d.setNameSetUsingAppendArgument(true));
    }

    public void secureSetReadOnly(String address, boolean readOnly, String keyIV, String counter, boolean unused) {
        secure(address, keyIV, counter, CMD_SET_READ_ONLY, (byte) (readOnly ? 1 : 0));
    }

    public void secureGetInActivityTimeOut(String address, String keyIV, String counter, boolean unused) {
        secure(address, keyIV, counter, CMD_GET_INACTIVITY);
    }

    public void secureSetInActivityTimeOut(String address, int minutes, String keyIV, String counter, boolean unused) {
        broadcastUpdate_PD(ACTION_UPDATE_UI_AUTOLOCK_SCREEN, true, getString(R.string.writing));
        // Only the low 8 bits of minutes go out, so 300 would be sent as 44.
        secure(address, keyIV, counter, CMD_SET_INACTIVITY, (byte) minutes);
    }

    public void setRemoteEnforced(String address, String keyIV, String counter, String hexValue) {
        // The hex string's bytes follow the code unchanged; no flags byte is inserted.
        secure(address, keyIV, counter, concat(new byte[]{CMD_SET_REMOTE_ENFORCED}, AppConstants.hexToBytes(hexValue)));
    }

    public void setDEKPurgeDelay(String address, boolean lockOverride, String keyIV, String counter, boolean unused) {
        broadcastUpdate_PD(ACTION_UPDATE_UI_LOCK_OVERRIDE, true, getString(R.string.Alert_Please_Wait));
        // Both bytes carry the same value: all ones when lock override is on, all zeros when it is
        // off.
        byte value = (byte) (lockOverride ? 0xFF : 0x00);
        secure(address, keyIV, counter, CMD_SET_DEK_PURGE_DELAY, value, value);
    }

    public void setUnlockKeypadCounter(String address, int count, String keyIV, String counter, boolean unused) {
        // Two big-endian bytes; 1000 becomes 0x03 0xE8.
        secure(address, keyIV, counter, CMD_SET_KEYPAD_COUNTER, (byte) (count >> 8), (byte) count);
    }

    public void setRecoveryPin(String address, String pin, String keyIV, String counter, boolean unused) {
        // No long flow for PINs, so a PIN longer than 11 UTF-8 bytes is cut to one frame; the
        // recovery and self-destruct PINs behave alike.
        sendText(address, keyIV, counter, CMD_SET_RECOVERY_PIN, 0, pin, null);
    }

    public void setSelfDestructPin(String address, String pin, String keyIV, String counter, boolean unused) {
        sendText(address, keyIV, counter, CMD_SET_SELF_DESTRUCT_PIN, 0, pin, null);
    }

    /** The user's reset (Settings, or the unlock screen's reset): the drive checks its id and wipes itself. */
    public void secureResetDevPlus(String address, String deviceId, Context context, String keyIV, String counter,
                                   boolean fromUnlockScreen, boolean unused) {
        // The reset reply is answered in onFrame with a broadcast on this same action that hides
        // the dialog.
        broadcastUpdate_PD(ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN, true, getString(R.string.Resetting_Device));
        sendText(address, keyIV, counter, CMD_RESET_DRIVE, 0, deviceId, null);
    }

    /** The administrator's remote wipe. */
    public void secureResetDevice(String address, String deviceId, String keyIV, int counter, boolean isDeviceLocked) {
        // The flags byte is 1 for a locked drive, else 0; the counter is turned into a string here
        // and parsed back in secure().
        sendText(address, keyIV, "" + counter, CMD_FACTORY_RESET, isDeviceLocked ? 1 : 0, deviceId, null);
    }

    // ---------------------------------------------------------------- helpers

    private static byte[] concat(byte[] a, byte[] b) {
        // The result is a new array holding a's bytes followed by b's; neither input is changed.
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    private static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            if (sb.length() > 0) sb.append(' ');
            // Two uppercase hex digits per byte, space-separated, so {0x05, 0xA0} gives "05 A0"
            // and an empty array gives "".
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
