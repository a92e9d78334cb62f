/*
 * Checks how drive records are saved to and read back from shared preferences, and how the
 * per-drive encryption counter is kept. The first test stores one filled-in record through
 * SharedPrefsUtils. It expects the name, serial and address to come back, while the password,
 * session key, completion flag and response counter come back reset. The second test expects one
 * counter per drive address, whatever app name is passed, and expects it to outlive the object
 * that set it.
 */
package com.renranor.datalock_resources.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.renranor.datalock_resources.models.DeviceData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** What of a drive is kept across restarts. */
@RunWith(RobolectricTestRunner.class)
public class DriveStorageTest {

    /**
     * The Robolectric application context, so every read and write goes to that sandbox's shared
     * preferences.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void driveListSurvivesWithoutItsSessionState() {
        DeviceData drive = new DeviceData();
        drive.setDeviceName("Office Drive");
        drive.setSerialNumber("SN-0001");
        drive.setDeviceAddress("AA:BB:CC:DD:EE:01");
        drive.setPassword("secret-pass");
        drive.setComputeSessionKeyC("00112233");
        // Flag false and counter 48 differ from the reloaded values (true, 16), so a persisted
        // value would fail the assertions below.
        drive.setOperationCompleted(false);
        drive.setSecureStartResponseCounter(48);
        CopyOnWriteArrayList<DeviceData> list = new CopyOnWriteArrayList<>();
        list.add(drive);
        SharedPrefsUtils.setArraylistDevicePreference(context, "DeviceList", list);

        List<DeviceData> stored = SharedPrefsUtils.getArraylistDevicePreference(context, "DeviceList", 0);
        assertEquals(1, stored.size());
        DeviceData back = stored.get(0);
        assertEquals("Office Drive", back.getDeviceName());
        assertEquals("SN-0001", back.getSerialNumber());
        assertEquals("AA:BB:CC:DD:EE:01", back.getDeviceAddress());
        // the session is not stored: a reloaded drive starts as a fresh one
        assertEquals("", back.getPassword());
        assertEquals("", back.getComputeSessionKeyC());
        // The stored false comes back true: the flag is reset on load, not kept.
        assertTrue(back.isOperationCompleted());
        assertEquals(16, back.getSecureStartResponseCounter());
    }

    @Test
    public void oneEncryptionCounterPerDriveWhateverTheAppName() {
        DeviceData drive = new DeviceData();
        drive.setDeviceAddress("AA:BB:CC:DD:EE:01");
        DeviceData other = new DeviceData();
        other.setDeviceAddress("AA:BB:CC:DD:EE:02");

        // Starts at 5; each increment adds one (6, then 7) even though each call passes another
        // app name.
        drive.setEncryptionCounter(5, context, "DataLock BT");
        assertEquals(6, drive.incrementEncryptionCounter(context, "DataLock Plus"));
        assertEquals(7, drive.incrementEncryptionCounter(context, "DataLock Admin"));
        // Reading with the first name sees 7, so all three names share one counter.
        assertEquals(7, drive.getEncryptionCounter(context, "DataLock BT"));
        // Another address starts at 0: counters are kept per address.
        assertEquals(0, other.getEncryptionCounter(context, "DataLock BT"));

        // A new object with the same address reads 7, so the counter is held in preferences, not
        // in the DeviceData instance.
        DeviceData reloaded = new DeviceData();
        reloaded.setDeviceAddress("AA:BB:CC:DD:EE:01");
        assertEquals(7, reloaded.getEncryptionCounter(context, "DataLock Plus"));
    }
}
