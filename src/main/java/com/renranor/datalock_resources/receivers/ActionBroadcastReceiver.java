/*
 * Routes broadcasts to one screen registered through a static field. onReceive switches on the
 * intent action, and data replies go to dispatchReply, which switches on the first payload byte
 * and calls the matching hook of DataLockApplication. Because the listener is static, the screen
 * that registered last receives everything from every receiver instance, and nothing is delivered
 * while it is null. The hooks' boolean results are discarded. The device list and service are used
 * only for the device-ID reply.
 */
package com.renranor.datalock_resources.receivers;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renranor.datalock_resources.application.DataLockApplication;
import com.renranor.datalock_resources.models.DeviceData;
import com.renranor.datalock_resources.services.BluetoothScanQueueService;
import com.renranor.datalock_resources.utils.AppLog;

import java.util.concurrent.CopyOnWriteArrayList;

import static com.renranor.datalock_resources.services.BluetoothScanQueueService.*;

/** Hands each broadcast of the drive list screen, and each drive reply by its command code, to the listener. */
public class ActionBroadcastReceiver extends BroadcastReceiver {

    /**
     * Static, so one value is shared by every receiver. It holds a strong reference to the screen
     * until it is replaced.
     */
    private static DataLockApplication listener;
    /**
     * Indexed with the position from service.getGattObjectPosition, so the list and the service
     * must describe drives in the same order.
     */
    private final CopyOnWriteArrayList<DeviceData> deviceList;
    private final BluetoothScanQueueService service;

    public ActionBroadcastReceiver(CopyOnWriteArrayList<DeviceData> deviceList, BluetoothScanQueueService service) {
        this.deviceList = deviceList;
        this.service = service;
    }

    public static void setOnReceiveBroadcastListener(DataLockApplication application) {
        listener = application;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Copied to a local so a concurrent setOnReceiveBroadcastListener call cannot swap it
        // between the null check and the hook call.
        DataLockApplication l = listener;
        if (l == null || action == null) {
            return;
        }
        switch (action) {
            case ACTION_GATT_CONNECTED: l.actionGattConnected(context, intent); break;
            case ACTION_GATT_DISCONNECTED: l.actionGattDisconnected(context, intent); break;
            case ACTION_GATT_SERVICES_DISCOVERED: l.actionGattServiceDiscovered(context, intent); break;
            case DEVICE_SCAN_RESULT: l.deviceScanResult(context, intent); break;
            case EXTRA_UI_CURRENT_COMMAND: l.extraCurrentCommand(context, intent); break;
            // Both close-other-apps actions fall through to the same hook.
            case ACTION_CLOSE_OTHER_APPS_ADMIN:
            case ACTION_CLOSE_OTHER_APPS_PLUS: l.actionUpdateUiDesignScreen(context, intent); break;
            case ACTION_START_CREATE_PASSWORD_ADMIN:
                // Always passes true. The address extra may be missing, in which case the hook
                // gets null.
                l.actionStartCreatingAdminPassword(intent.getStringExtra(EXTRA_ADDRESS), true); break;
            case BluetoothAdapter.ACTION_STATE_CHANGED:
                // Uses BluetoothAdapter.ERROR when the state extra is missing, so the hook always
                // receives an int.
                l.actionStatusChange(context, intent, intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR));
                break;
            case ACTION_DATA_AVAILABLE: dispatchReply(l, context, intent); break;
            default: break;
        }
    }

    private void dispatchReply(DataLockApplication l, Context context, Intent intent) {
        String address = intent.getStringExtra(EXTRA_ADDRESS);
        byte[] data = intent.getByteArrayExtra(EXTRA_DATA);
        // A reply needs the command code plus at least one more byte. Shorter, missing or
        // addressless replies are dropped without a log, so hooks may read data[1] safely.
        if (address == null || data == null || data.length < 2) {
            return;
        }
        // May be null when the sender left it out. Only some hooks receive it.
        String hex = intent.getStringExtra(EXTRA_DATA_HEX);
        // The switch is on a signed byte, so each case constant must be a compile-time constant in
        // byte range.
        switch (data[0]) {
            case CMD_STATUS_REPORT: l.statusCharacteristics(context, intent, data); break;
            case CMD_PACKAGE_DESCRIPTION: l.commandGetPackageDescription(address, data); break;
            case CMD_NO_OPERATION: l.commandStatusNooperation(address, data); break;
            case CMD_FIRMWARE_VERSION: l.commandGetFirmwareVersionPartOne(address, data); break;
            case CMD_DEVICE_ID:
                // -1 means the address is not in the list; isGet is then false and the list is
                // never indexed. Example: an unknown address yields commandDeviceID(address, data,
                // hex, false).
                int position = service.getGattObjectPosition(address, null);
                boolean isGet = position != -1 && deviceList.get(position).isSecureQueryPerformed();
                l.commandDeviceID(address, data, hex, isGet);
                break;
            case CMD_SECURE_START: l.commandSecureStart(address, data, hex); break;
            case CMD_APPEND_ARGUMENT: l.commandAppendArgument(address, data); break;
            case CMD_SECURE_FINISH: l.commandSecureFinish(address, data, hex); break;
            case CMD_READ_RESPONSE: l.commandReadResponse(address, data, hex); break;
            case CMD_SECURE_QUERY: l.commandSecureQuery(address, data, hex); break;
            case CMD_GET_ROLE: l.commandGetRole(address, data); break;
            case CMD_AUTHENTICATE: l.commandAuthenticate(address, data); break;
            case CMD_UNLOCK: l.commandUnlock(address, data); break;
            case CMD_LOCK: l.commandLock(context, address, data); break;
            case CMD_SET_NAME: l.commandSetNickname(address, data); break;
            case CMD_SET_PASSWORD: l.commandChangeSetPassword(address, data); break;
            case CMD_SET_READ_ONLY: l.commandReadOnlySet(address, data); break;
            case CMD_GET_INACTIVITY:
                // Unlike the other hooks, this one also receives the command's hex text from
                // EXTRA_COMMAND_HEX.
                l.commandInactivityTimeOutGet(address, intent.getStringExtra(EXTRA_COMMAND_HEX), hex, data); break;
            case CMD_SET_INACTIVITY: l.commandInactivityTimeOutSet(address, data); break;
            case CMD_SET_STEP_AWAY: l.commandStepAway(address, data); break;
            case CMD_GET_SERIAL: l.commandSerialNo(address, data); break;
            case CMD_GET_SERIAL_MORE: l.commandSerialNoLong(address, data); break;
            case CMD_GET_APP_DATA: l.commandGetAppData(address, data); break;
            case CMD_SET_APP_DATA: l.commandSetAppData(address, data); break;
            case CMD_SET_REMOTE_ENFORCED: l.commandSetRemoteEnforce(address, data); break;
            case CMD_SET_DEK_PURGE_DELAY: l.commandDEKPurgeDelay(address, data); break;
            case CMD_SET_KEYPAD_COUNTER: l.commandSetUnlockKeypadCounter(address, data); break;
            case CMD_SET_RECOVERY_PIN: l.commandSetRecoveryPin(address, data); break;
            case CMD_SET_SELF_DESTRUCT_PIN: l.commandSetSelfDestructPin(address, data); break;
            case CMD_RESET_DRIVE: l.commandDeleteAll(address, data); break;
            case CMD_FACTORY_RESET: l.commandFactoryReset(address, data); break;
            // Unknown codes are logged with their signed value. Example: a first byte of 0xF0 logs
            // as -16.
            default: AppLog.e("ActionBroadcastReceiver", "Unknown reply code " + data[0]); break;
        }
    }
}
