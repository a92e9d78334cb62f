package com.renranor.datalock_plus;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import com.renranor.datalock_resources.application.DataLockApplication;
import com.renranor.datalock_resources.models.DeviceData;
import com.renranor.datalock_resources.services.BluetoothScanQueueService;
import com.renranor.datalock_resources.utils.AppLog;
import com.renranor.datalock_resources.utils.Preferences;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Activity for scanning and displaying available Bluetooth LE devices.
 */
public class DeviceScanActivity extends DataLockApplication implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Context of this activity
     **/
    public Context mContext = this;
    /**
     * AlertDialog to show Alerts
     **/
    AlertDialog.Builder alertDialogBuilder;
    /* CopyOnWriteArrayList which hold the list of discovered device(s)
     *  @see:                                                com.renranor.datalock_resources.models.DeviceData
     * */
    private CopyOnWriteArrayList<DeviceData> deviceList;

    /**
     * Service that performs the Bluetooth reads, writes and secure commands, and maps addresses to
     * list positions.
     */
    private BluetoothScanQueueService mBluetoothLeService;

    /**
     * Copy of the current device's chunk index, used while sending the chunk list built from the
     * secure finish.
     */
    int chunkCounter = 0;



    /** This is callback function which called as soon as data received from DataLock Hardware Device*/
    @Override
    public boolean statusCharacteristics(Context context, Intent intent, byte[] rawResponse) {
        int deviceIndex;
        final String address = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS");
        if (rawResponse == null || rawResponse.length < 4) {
            AppLog.e("Response", "ERROR : Invalid Response Length");
            return false;
        }
        // Positions from getGattObjectPosition are used as indexes into deviceList. -1 means the
        // address is not known.
        deviceIndex = mBluetoothLeService.getGattObjectPosition(address,null);

            if (deviceIndex != -1) {

                // Status bytes are applied only when the GATT map has no entry for this
                // DeviceData.
                if (mBluetoothLeService.mBluetoothGattMap.get(deviceList.get(deviceIndex)) == null) {

                    // Bit 0 of byte 3 sets whether RM is enforced. A reply needs at least 4 bytes,
                    // which the check above ensures.
                    if ((rawResponse[3] & ((byte) (1)) )==0) {
                        deviceList.get(deviceIndex).setRmEnforced(false);
                    } else {
                        deviceList.get(deviceIndex).setRmEnforced(true);
                    }


                    if (deviceList.get(deviceIndex).isRmEnforced() ) {
                        byte status = rawResponse[1];
                        // Under enforcement, byte 1 is the status. 0x00 stores the full reply.
                        // 0x06 disconnects and returns before the row is refreshed. Other values
                        // only refresh the row.
                        if (status == 0x00) {
                            deviceList.get(mBluetoothLeService.getGattObjectPosition(address,null)).setLockStatusBytes(rawResponse);
                        } else if (status == 0x06) {
                            mBluetoothLeService.disconnect(deviceList.get(deviceIndex).getDeviceAddress());
                            return false;
                        }
                    } else {
                        // Without enforcement and without a stored admin password for this
                        // address, the device is removed from the list, disconnected, and a
                        // blocking alert is shown.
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
        // Always returns false.
        return false;
    }

    /** This is callback function which called as soon as data received from DataLock Hardware Device*/
    @Override
    public boolean commandDeviceID(String deviceAddress, byte[] rawResponse, String byteArrayToString, boolean isGetFlag) {
        if (rawResponse == null || rawResponse.length < 2) {
            AppLog.e("Response", "ERROR : Invalid Response Length");
            return false;
        }
        if (!isGetFlag) {
            // A non-GET reply must be at least 11 bytes, or it is logged as unknown.
            if (rawResponse.length >= 11) {
                switch (rawResponse[1]) {
                    case (byte) 0x00:
                        AppLog.i("Response","SUCCESS");
                        int deviceIndex = mBluetoothLeService.getGattObjectPosition(deviceAddress,null);
                        String deviceID = "";
                        if (deviceIndex != -1) {
                            deviceID = deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress, null)).getDeviceID();
                            // A stored ID shorter than 8 characters is replaced by the last 8
                            // characters of the raw response, decoded as a String. For example, a
                            // 12-character decoding gives characters 4 to 11. If the decoding is
                            // shorter than 8, the short stored ID is kept.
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
                            deviceList.get(deviceIndex).setUUID(deviceAddress);
                            // The identity is set and the secure start is composed under the
                            // device's UUID, which was just set to the address. This happens
                            // before secureStart is sent.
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
                    // The GET path needs at least 8 decoded characters for the ID and at least 20
                    // characters in byteArrayToString for the version.
                    if (new String(rawResponse).length() < 8 || byteArrayToString == null || byteArrayToString.length() < 20) {
                        AppLog.e("Response", "ERROR : Invalid Response Length");
                        break;
                    }
                    deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress,null)).setLockStatusBytes(rawResponse);
                    String rawData = new String(rawResponse);
                    String deviceID = rawData.substring(rawData.length()-8, rawData.length());
                    deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress,null)).setDeviceID(deviceID);

                    // Characters 8 to 19 hold the firmware version. All spaces are removed from
                    // it.
                    String readVersion = byteArrayToString.substring(8, 20);
                    String firmwareVersion = readVersion.trim().replaceAll(" ", "");
                    deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress,null)).setFirmwareVersion(firmwareVersion);
                    notifyDataSetChanged();
                    // The incremented encryption counter is passed to GetSecureRoleDev as a
                    // decimal string.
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
        // The index is taken before the length check. The 0x04 branch uses it without testing for
        // -1.
        int deviceIndex = mBluetoothLeService.getGattObjectPosition(deviceAddress,null);
        if (rawResponse == null || rawResponse.length < 2) {
            AppLog.e("Response", "ERROR : Invalid Response Length");
            return false;
        }

        switch (rawResponse[1]) {
            case (byte) 0x04:
                AppLog.e("Response", "ERROR : Invalid Credentials, Code : " + rawResponse[1]);

                mBluetoothLeService.disconnect(deviceList.get(deviceIndex).getDeviceAddress());
                break;
            case (byte) 0x00:
                AppLog.i("Response","SUCCESS");
                if (mBluetoothLeService.getGattObjectPosition(deviceAddress,null) != -1) {
                    String response = byteArrayToString.replace(" ", "");
                    if (response.length() < 8) {
                        AppLog.e("Response", "ERROR : Invalid Response Length");
                        break;
                    }
                    // The header (first 8 hex characters) is dropped. The payload replaces any
                    // earlier secure string, so a new secure start begins a fresh buffer that
                    // later read responses append to.
                    String secureString = response.substring(8, response.length());
                    AppLog.i("DBTE : Secure String : ", secureString);
                    deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress,null)).setSecureString(secureString);
                    int counter = deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress,null)).getSecureStartResponseCounter();
                    // The first read uses the device's current offset. The offset then moves
                    // forward by 16 for the next read.
                    mBluetoothLeService.readResponse(deviceAddress, counter);
                    counter = counter + 16;
                    deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress,null)).setSecureStartResponseCounter(counter);
                    deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress,null)).setShowEncryptionLabel(true);
                    notifyItemChanged(mBluetoothLeService.getGattObjectPosition(deviceAddress,null));
                }
                break;
             // Status 0x0C reruns service discovery for this address, passing the index as a
             // string. It then falls through to the unknown-code log.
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
                // The first 8 hex characters, after spaces are removed, are dropped as the reply
                // header. The rest is the payload.
                String M2_Value = response.substring(8, response.length());
                // This branch handles the reply that follows a secure finish. It resets the read
                // offset to 16, clears the flag, appends the payload to M2String, and passes the
                // whole string to receiveSecureFinish before sending a secure query.
                if (mBluetoothLeService.getGattObjectPosition(deviceAddress,null) != -1 && deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress,null)).isFormSecureFinish()) {
                    deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress,null)).setSecureStartResponseCounter(16);
                    deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress,null)).setFormSecureFinish(false);
                    String M2String = deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress,null)).getM2String();
                    M2String = M2String + M2_Value;
                    deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress,null)).setM2String(M2String);
                    AppLog.d("Response","DBTE : M2 : "+M2String);

                    deviceIndex = mBluetoothLeService.getGattObjectPosition(deviceAddress,null);

                    String response2 = "";
                    deviceList.get(deviceIndex).getCppUtils().printSecureState(deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress,null)).getUUID());
                    response2 = deviceList.get(deviceIndex).getCppUtils().receiveSecureFinish(M2String, deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress,null)).getUUID());
                    AppLog.i("Response","DBTE : ReceiveSecureFinish Response"+response2);
                    deviceList.get(deviceIndex).getCppUtils().printSecureState(deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress,null)).getUUID());
                    mBluetoothLeService.secureQuery(deviceAddress);
                } else {
                    // A raw response shorter than 16 bytes is treated as the last fragment of the
                    // secure-start reply. Longer ones go to the else branch, which appends the
                    // fragment and reads the next one.
                    if (mBluetoothLeService.getGattObjectPosition(deviceAddress,null) != -1 && rawResponse.length < 16) {
                        deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress,null)).setSecureStartResponseCounter(16);
                        AppLog.i("Response","DBTE : Read Response : "+ M2_Value);
                        String secureString = deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress,null)).getSecureString();
                        secureString = secureString + M2_Value;
                        deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress,null)).setSecureString(secureString);
                        if (secureString.length() < 18) {
                            AppLog.e("Response", "ERROR : Invalid Response Length");
                            return false;
                        }
                        // The assembled secure string is split into s (characters 2 to 17, 16
                        // characters) and B (everything from character 18 on). At least 18
                        // characters are needed, which the check above enforces.
                        String s = secureString.substring(2, 18);
                        deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress,null)).setS(s);
                        String B_Value = secureString.substring(18, secureString.length());
                        deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress,null)).setB(B_Value);
                        AppLog.i("Response","DBTE : Final Response : "+secureString);

                        deviceIndex = mBluetoothLeService.getGattObjectPosition(deviceAddress,null);
                        // These calls run in a fixed order on the same UUID: receiveSecureStart,
                        // setIdentitySerialNo, generateKey, computeMastersecret, then
                        // composeSecureFinish. Each step works on the secure state left by the one
                        // before.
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

                        String amp = am;

                        // Split the hex string (without its last 8 chars) into 10-byte chunks, each prefixed with 0x11
                        int chunkLimit = amp.length() - 8;
                        int j = 0;
                        byte[] bytes = new byte[10];
                        bytes[j] = 0x11;
                        ArrayList arrayList = new ArrayList<>();
                        j++;
                        int count = 0;
                        int c = 0;
                        while (count < chunkLimit) {
                            c++;
                            bytes[j] = (byte) Integer.parseInt(amp.substring(count, count + 2), 16);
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
                        // The final element is the last 16 hex characters, converted by
                        // getStringByte. If am has 15 characters or fewer, no chunk list is stored
                        // and nothing is sent.
                        if (am.length() > 15) {
                            am = am.substring(am.length() - 16, am.length());
                            bytes = deviceList.get(deviceIndex).getCppUtils().getStringByte(am);
                            arrayList.add(bytes);

                            deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress,null)).setAM1Chunk(arrayList);
                            chunkCounter = deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress,null)).getChunkCounter();
                            // Only one chunk is sent here, at the device's stored chunk index. The
                            // incremented index is written back to the device, so later sends
                            // continue from the next chunk. The chunkCounter field is reloaded
                            // from the device each time, not kept per device.
                            mBluetoothLeService.appendArgument(deviceAddress, (byte[]) deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress,null)).getAM1Chunk().get(chunkCounter), chunkCounter);
                            chunkCounter++;
                            deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress,null)).setChunkCounter(chunkCounter);
                        }

                    } else {
                        AppLog.e("Response","DBTE : Read Response : "+M2_Value);
                        if (mBluetoothLeService.getGattObjectPosition(deviceAddress,null) != -1) {
                            String secureString = deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress,null)).getSecureString();
                            secureString = secureString + M2_Value;
                            deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress,null)).setSecureString(secureString);
                            int count = deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress,null)).getSecureStartResponseCounter();
                            // This requests the next fragment at the stored offset, then advances
                            // the offset by 16 for the fragment after it.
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

}
