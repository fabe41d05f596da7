package com.tordafen;

import java.util.UUID;

/**
 * GATT characteristics of the ring. They share the custom 128-bit base of
 * ScanActivity.UUID_MM_SERVICE and differ only in the first field.
 */
public class BluetoothLeService {
    public static final UUID UUID_CHARACTERISTIC_COMBO = UUID.fromString("dd499b71-e4cd-4988-a923-a7aab7283f8e");
    public static final UUID UUID_CHARACTERISTIC_COMMAND_MODE = UUID.fromString("dd499b72-e4cd-4988-a923-a7aab7283f8e");
    public static final UUID UUID_CHARACTERISTIC_DATA = UUID.fromString("dd499b73-e4cd-4988-a923-a7aab7283f8e");
    public static final UUID UUID_CHARACTERISTIC_FLASH_STATE = UUID.fromString("dd499b74-e4cd-4988-a923-a7aab7283f8e");
    public static final UUID UUID_CHARACTERISTIC_DATETIME = UUID.fromString("dd499b75-e4cd-4988-a923-a7aab7283f8e");
    public static final UUID UUID_CHARACTERISTIC_BATTERY_LEVEL = UUID.fromString("dd499b76-e4cd-4988-a923-a7aab7283f8e");
    public static final UUID UUID_CHARACTERISTIC_LED_STATE = UUID.fromString("dd499b77-e4cd-4988-a923-a7aab7283f8e");
}
