/*
 * Holds shared string keys and values: keys for device identifier, battery, memory, imprinting,
 * reference time and a reading, plus download states and a broadcast action.
 */
package com.tordafen;

public class Constants {

    public static final String DEVICE_IDENTIFIER = "DEVICE_IDENTIFIER";

    public static final String BATTERY_LEVEL = "BATTERY_LEVEL";

    public static final String MEMORY_USAGE = "MEMORY_USAGE";

    /**
     * Three download-state values, distinct from the key names above.
     */
    public static final String DOWNLOAD_NOT_STARTED = "download_not_stared";
    public static final String DOWNLOAD_STARTED = "download_stared";
    public static final String DOWNLOAD_FINISHED = "download_finished";

    public static final String IMPRINTING = "IMPRINTING";

    public static final String REFERENCE_TIME = "REFERENCE_TIME";

    public static final String MM_READING = "MM_READING";

    // Custom Actions
    public static final String ACTION_DOWNLOAD_FINISHED = "com.tordafen.action_download_finished";

}
