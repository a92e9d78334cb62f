/*
 * Tests the BLE service and its broadcast receiver against a Robolectric GATT link that link()
 * builds before each test. The link's only service offers the writable command characteristic, and
 * one DeviceData holding both session keys is registered. Frames the app writes are recorded and
 * decrypted with KEY_C. Drive replies are encrypted with KEY_S and fed to service.onFrame, so each
 * test plays the drive's side by hand. The tests cover chunked long-password unlocks,
 * one-at-a-time command queuing, status decoding and the receiver's dispatch to listener methods.
 */
package com.renranor.datalock_resources.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.renranor.datalock_plus.DeviceScanActivity;
import com.renranor.datalock_resources.application.DataLockApplication;
import com.renranor.datalock_resources.models.DeviceData;
import com.renranor.datalock_resources.receivers.ActionBroadcastReceiver;
import com.renranor.datalock_resources.utils.CppUtils;
import com.renranor.datalock_resources.utils.SampleGattAttributes;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;

/** The service's frames, its status decoding and the receiver's routing, against a recording GATT link. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothLayerTest {

    /**
     * One address names the device, the mBluetoothGattMap key and the DeviceData, so frames and
     * replies all resolve to the same drive.
     */
    static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * Session keys as hex text, the same ones link() stores on the DeviceData: written frames are
     * decrypted with KEY_C and replies encrypted with KEY_S.
     */
    static final String KEY_C = "000102030405060708090A0B0C0D0E0F101112131415161718191A1B1C1D1E1F";
    static final String KEY_S = "F0F1F2F3F4F5F6F7F8F9FAFBFCFDFEFF101112131415161718191A1B1C1D1E1F";

    BluetoothScanQueueService service;
    DeviceData drive;
    /**
     * Every frame the service writes, in order, filled by the GATT callback.
     */
    final List<byte[]> written = new ArrayList<>();

    @Before
    public void link() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        service = Robolectric.setupService(BluetoothScanQueueService.class);
        assertTrue(service.initialize());
        service.enableBleGattCallBack(true);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        BluetoothGatt gatt = ShadowBluetoothGatt.newInstance(device);
        // The one discoverable service carries only the writable command characteristic, which the
        // service writes its frames to.
        BluetoothGattService gattService = new BluetoothGattService(SampleGattAttributes.DRIVE_SERVICE, 0);
        gattService.addCharacteristic(new BluetoothGattCharacteristic(SampleGattAttributes.COMMAND_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(gattService);
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // Cloned so each entry has its own bytes, whatever later writes do to the shadow's
                // buffer.
                written.add(shadow.getLatestWrittenBytes().clone());
            }
        });
        // Connection and discovery come before the gatt is registered, so the service gets a
        // connected link that already offers the command characteristic.
        shadow.notifyConnection(ADDRESS);
        gatt.discoverServices();
        // Registering the gatt under the address is what lets the service write to this drive.
        service.mBluetoothGattMap.put(ADDRESS, gatt);
        drive = new DeviceData();
        drive.setDeviceAddress(ADDRESS);
        drive.setComputeSessionKeyC(KEY_C);
        drive.setComputeSessionKeyS(KEY_S);
        // Replies for this address update this DeviceData through the service's list.
        service.getDeviceList().add(drive);
    }

    /** Decrypts the last frame the service wrote. */
    byte[] lastCommand() {
        // Throws an index error if nothing has been written yet.
        return CppUtils.decryptFrame(KEY_C, written.get(written.size() - 1));
    }

    /** The drive answers the command in flight (secure reply under the RSP key). */
    void reply(int counter, int... message) {
        // Each int is narrowed to a byte, so values above 0xFF would wrap; counter is the reply
        // frame's own counter.
        byte[] m = new byte[message.length];
        for (int i = 0; i < m.length; i++) m[i] = (byte) message[i];
        service.onFrame(ADDRESS, CppUtils.encryptFrame(KEY_S, counter, m));
    }

    @Test
    public void aLongPasswordGoesInPiecesThroughCommandAppendArgumentAndEndsWithTheUnlock() throws Exception {
        // The activity is created but not started; reflection gives it this service and device
        // list so commandAppendArgument acts on this link.
        DeviceScanActivity screen = Robolectric.buildActivity(DeviceScanActivity.class).get();
        set(screen, "mBluetoothLeService", service);
        set(screen, "deviceList", service.getDeviceList());
        String password = "correct-horse-battery-staple-42";
        // With the counter at 5, the first frame's counter must exceed 4, the starting
        // lastCounter.
        drive.setEncryptionCounter(5, screen, "app");

        service.secureUnlock(ADDRESS, KEY_C, "5", password, false, false);
        assertTrue(drive.isUnlockWithLongPassword());
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        int lastCounter = 4;
        // Ten rounds at most, so the loop ends even if the unlock frame never comes.
        for (int step = 0; step < 10; step++) {
            byte[] frame = written.get(written.size() - 1);
            // Bytes 1 and 2 of the encrypted frame hold its counter, high byte first: 0x00 then
            // 0x06 gives 6.
            int counter = ((frame[1] & 0xFF) << 8) | (frame[2] & 0xFF);
            assertTrue("fresh counter for every frame", counter > lastCounter);
            lastCounter = counter;
            byte[] command = lastCommand();
            if (command[0] == BluetoothScanQueueService.CMD_UNLOCK) {
                // The unlock frame has one byte between the command and the password, as the
                // short-password test shows, so its data starts at index 2.
                received.write(command, 2, command.length - 2);
                break;
            }
            assertEquals(BluetoothScanQueueService.CMD_APPEND_ARGUMENT, command[0]);
            // An append frame carries its data right after the command byte.
            received.write(command, 1, command.length - 1);
            // Each piece is answered as the drive would answer it, and the screen is told, so the
            // next piece goes out.
            reply(step + 1, BluetoothScanQueueService.CMD_APPEND_ARGUMENT, 0, 0, 0);
            screen.commandAppendArgument(ADDRESS, new byte[]{BluetoothScanQueueService.CMD_APPEND_ARGUMENT, 0, 0, 0});
        }
        assertEquals(BluetoothScanQueueService.CMD_UNLOCK, lastCommand()[0]);
        // The joined pieces must give back the whole 31-character password.
        assertEquals(password, received.toString("UTF-8"));
        // Three chunks were kept; after the unlock the long-password flag is cleared and the chunk
        // counter is back to 0.
        assertEquals(3, drive.getAM1Chunk().size());
        assertFalse(drive.isUnlockWithLongPassword());
        assertEquals(0, drive.getChunkCounter());
    }

    @Test
    public void aShortPasswordIsOneFrameAndTheQueueWaitsForTheReply() {
        service.secureUnlock(ADDRESS, KEY_C, "9", "abc1234", false, false);
        // Queued behind the unlock, so nothing more is written until the drive replies.
        service.secureLockDev(ADDRESS, KEY_C, "10");
        assertEquals(1, written.size());
        // The unlock frame is the command byte, a 0, then the password's bytes.
        assertArrayEquals(new byte[]{0x17, 0, 'a', 'b', 'c', '1', '2', '3', '4'}, lastCommand());
        // The reply's third byte, 7, becomes the wrong-password counter, and the reply frees the
        // queue so the lock frame is sent.
        reply(1, 0x17, 4, 7, 0);
        assertEquals(7, drive.getWrongPasswordCounter());
        assertEquals(2, written.size());
        assertArrayEquals(new byte[]{0x18}, lastCommand());
    }

    @Test
    public void aStatusReportSetsTheFlagsItCarries() {
        // A frame starting 0x05 is passed unencrypted and read as status: the fifth byte, 6, is
        // the wrong-password counter and the sixth, 15, the auto-lock timing.
        service.onFrame(ADDRESS, new byte[]{0x05, 0, 0x01 | 0x04 | 0x08 | 0x20, 1, 6, 15});
        assertTrue(drive.isStatusFound());
        assertTrue(drive.isDeviceLocked());
        assertFalse(drive.isBlank());
        assertTrue(drive.isValid());
        assertTrue(drive.isReadOnly());
        assertFalse(drive.isStepAway());
        assertTrue(drive.isInActivityAutoLocked());
        assertFalse(drive.isAuthenticationRequired());
        assertEquals(6, drive.getWrongPasswordCounter());
        assertEquals("15", drive.getAutoLockTiming());

        // The second report replaces the locked state and flags the first one set.
        service.onFrame(ADDRESS, new byte[]{0x05, 0, 0x02 | 0x10 | 0x40, 0, 10, 0});
        assertFalse(drive.isDeviceLocked());
        assertTrue(drive.isDeviceUnLocked());
        assertTrue(drive.isBlank());
        assertFalse(drive.isValid());
        assertTrue(drive.isStepAway());
        assertTrue(drive.isAuthenticationRequired());
        List<String> actions = new ArrayList<>();
        // These frames must have sent both the status and the optional-data broadcasts.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            actions.add(i.getAction());
        }
        assertTrue(actions.contains(BluetoothScanQueueService.ACTION_STATUS_UPDATED));
        assertTrue(actions.contains(BluetoothScanQueueService.ACTION_OPTIONAL_DATA_UPDATED));
    }

    /** Records which listener method the receiver called. */
    public static class Recorder extends DataLockApplication {
        /**
         * Calls in the order the receiver made them, each tagged with the address or reply text
         * that identifies it.
         */
        final List<String> calls = new ArrayList<>();
        byte[] data;

        @Override
        public boolean commandUnlock(String address, byte[] value) {
            calls.add("commandUnlock " + address);
            data = value;
            return false;
        }

        @Override
        public boolean commandSerialNo(String address, byte[] values) {
            calls.add("commandSerialNo " + address);
            return false;
        }

        @Override
        public boolean commandInactivityTimeOutGet(String address, String command, String reply, byte[] values) {
            calls.add("commandInactivityTimeOutGet " + reply);
            return false;
        }

        @Override
        public boolean statusCharacteristics(android.content.Context context, Intent intent, byte[] raw) {
            calls.add("statusCharacteristics");
            return false;
        }
    }

    @Test
    public void theReceiverRoutesEachDecryptedReplyToItsCommandMethod() {
        Recorder recorder = new Recorder();
        ActionBroadcastReceiver receiver = new ActionBroadcastReceiver(service.getDeviceList(), service);
        ActionBroadcastReceiver.setOnReceiveBroadcastListener(recorder);
        Application app = RuntimeEnvironment.getApplication();
        // Registered for data-available broadcasts, so decrypted replies reach it through the main
        // looper.
        app.registerReceiver(receiver, new IntentFilter(BluetoothScanQueueService.ACTION_DATA_AVAILABLE));

        service.secureUnlock(ADDRESS, KEY_C, "3", "abc1234", false, false);
        reply(1, 0x17, 0, 10, 0);
        // Idling delivers the broadcast that the reply raised.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("commandUnlock " + ADDRESS), recorder.calls);
        // The listener gets the decrypted reply bytes, not the encrypted frame.
        assertArrayEquals(new byte[]{0x17, 0, 10, 0}, recorder.data);

        service.secureGetInActivityTimeOut(ADDRESS, KEY_C, "4", false);
        // The inactivity reply is passed on as spaced hex text, "1C 00 00 00 1E".
        reply(2, 0x1C, 0, 0, 0, 0x1E);
        service.onFrame(ADDRESS, new byte[]{0x05, 0, 0, 0, 10, 30});
        shadowOf(Looper.getMainLooper()).idle();
        Intent serial = new Intent(BluetoothScanQueueService.ACTION_DATA_AVAILABLE)
                .putExtra(BluetoothScanQueueService.EXTRA_ADDRESS, ADDRESS)
                .putExtra(BluetoothScanQueueService.EXTRA_DATA, new byte[]{0x1F, 0, 0, 0, 'S', 'N', '1'});
        // This intent goes straight to onReceive; its first data byte, 0x1F, routes it to
        // commandSerialNo.
        receiver.onReceive(app, serial);
        assertEquals(List.of("commandUnlock " + ADDRESS, "commandInactivityTimeOutGet 1C 00 00 00 1E",
                "statusCharacteristics", "commandSerialNo " + ADDRESS), recorder.calls);
    }

    /**
     * getDeclaredField looks only at the object's own class, so the field must be declared there
     * and not inherited; setAccessible lets a private field be written.
     */
    private static void set(Object target, String field, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }
}
