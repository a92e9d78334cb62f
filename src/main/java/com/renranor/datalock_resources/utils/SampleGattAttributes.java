package com.renranor.datalock_resources.utils;

import java.util.UUID;

/** The drive's GATT layout: one service with a write and a notify characteristic. */
public class SampleGattAttributes {
    public static final UUID DRIVE_SERVICE = UUID.fromString("8d2f0001-6b1c-4d3e-9f5a-2a7c1e4b0d10");
    public static final UUID COMMAND_CHARACTERISTIC = UUID.fromString("8d2f0002-6b1c-4d3e-9f5a-2a7c1e4b0d10");
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Service index in the discovered services, characteristic index in that service: the notify characteristic. */
    public static final int[] status_Characteristics_pos = {0, 1};
}
