// Stand-in for the mood ring itself (a Bluetooth LE device no machine here has), as the RxBleDevice
// that the stand-in client finds and connects. Its answers are computed from its own state.
package standin.ring;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;

import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleConnection.RxBleConnectionState;
import com.polidea.rxandroidble.RxBleDevice;
import com.polidea.rxandroidble.exceptions.BleCharacteristicNotFoundException;
import com.polidea.rxandroidble.exceptions.BleGattException;
import com.polidea.rxandroidble.exceptions.BleGattOperationType;
import com.tordafen.BluetoothLeService;
import com.tordafen.ScanActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import rx.Emitter;
import rx.Observable;
import rx.subjects.BehaviorSubject;

/**
 * A ring that advertises the mood-ring service and, once connected, speaks its protocol (all
 * big-endian): FLASH_STATE is used and total as two u16, used counting the whole 16-byte blocks
 * written (the bytes of a block not yet full wait in the ring, unread); DATA, in command mode, is
 * the u16 address and the 16 flash bytes at it, the address moving on 16 bytes each read; COMMAND_MODE takes
 * [0x01, hi, lo] (command mode from that address), [0x00] (leave command mode), [0x02] (erase the
 * flash) and [0x03] (imprint anew: aa becomes the current mm); COMBO is gg, mm, aa, x, y, z as six
 * u16, read or notified; BATTERY_LEVEL and LED_STATE are one byte; DATETIME is the clock in u32
 * seconds, and writing it sets the clock. The flash holds the recorded minutes as sessions: 0xFC,
 * the u32 seconds the clock was last set to, the u24 minutes from then to the session's start, and
 * one 4-byte entry (scrn, mm, scl, steps) a minute; erased flash reads 0xFF.
 *
 * <p>Its state comes from a text of one setting a line (see {@link #parse}); times there are in
 * minutes from the moment it is read.
 */
public class StandInRing implements RxBleDevice {

    private static final List<UUID> CHARACTERISTICS = Arrays.asList(
            BluetoothLeService.UUID_CHARACTERISTIC_COMBO, BluetoothLeService.UUID_CHARACTERISTIC_COMMAND_MODE,
            BluetoothLeService.UUID_CHARACTERISTIC_DATA, BluetoothLeService.UUID_CHARACTERISTIC_FLASH_STATE,
            BluetoothLeService.UUID_CHARACTERISTIC_DATETIME, BluetoothLeService.UUID_CHARACTERISTIC_BATTERY_LEVEL,
            BluetoothLeService.UUID_CHARACTERISTIC_LED_STATE);

    private final List<StandInRingConnection> connections = new ArrayList<>();
    private final BehaviorSubject<RxBleConnectionState> state =
            BehaviorSubject.create(RxBleConnectionState.DISCONNECTED);
    private String macAddress = "C4:4F:33:12:AB:CD";
    private String name = "Tordafen";
    private int rssi = -60;
    private int battery = 100;
    private int leds = 1;
    private int gg, mm, aa = 100, x = 32768, y = 32768, z = 32768;
    private byte[] flash = erased(4096);
    private int used;
    private long clockOffset;
    private long clockSetTo = now();
    private ByteArrayOutputStream session;
    private boolean commandMode;
    private int address;

    /** Reads a ring from its text file. */
    public static StandInRing load(File file) throws IOException {
        return parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /**
     * A ring from lines of a name and its values: address, name, rssi, battery (percent), leds (0
     * off), readings (gg mm aa x y z), flash (total bytes), clock (when it was last set, in minutes
     * from now, and optionally how many minutes it runs ahead), session (its start, in minutes from
     * now) and minute (scrn mm scl steps, one a line, recorded in the last session). A '#' starts a
     * comment.
     */
    public static StandInRing parse(String text) {
        StandInRing ring = new StandInRing();
        for (String line : text.split("\n")) {
            String[] words = line.replaceAll("#.*", "").trim().split("\\s+", 2);
            String value = words.length > 1 ? words[1] : "";
            int[] numbers = numbers(value);
            switch (words[0]) {
                case "address": ring.macAddress = value; break;
                case "name": ring.name = value; break;
                case "rssi": ring.rssi = numbers[0]; break;
                case "battery": ring.battery = numbers[0]; break;
                case "leds": ring.leds = numbers[0]; break;
                case "readings": ring.setReadings(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5]); break;
                case "flash": ring.flash = erased(numbers[0]); ring.used = 0; break;
                case "clock": ring.clockOffset = 60L * (numbers.length > 1 ? numbers[1] : 0);
                    ring.clockSetTo = now() + 60L * numbers[0] + ring.clockOffset; break;
                case "session": ring.startSession(ring.clock() + 60L * numbers[0]); break;
                case "minute": ring.recordMinute(numbers[0], numbers[1], numbers[2], numbers[3]); break;
                case "": break;
                default: throw new IllegalArgumentException("unknown ring setting: " + line);
            }
        }
        ring.endSession();
        return ring;
    }

    private static int[] numbers(String value) {
        return value.isEmpty() || !value.matches("[-\\d\\s]+") ? new int[0]
                : Arrays.stream(value.split("\\s+")).mapToInt(Integer::parseInt).toArray();
    }

    private static byte[] erased(int size) {
        byte[] bytes = new byte[size];
        Arrays.fill(bytes, (byte) 0xFF);
        return bytes;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** Its signal strength as a scan hears it. */
    int getRssi() {
        return rssi;
    }

    /** The service it advertises. */
    UUID getService() {
        return ScanActivity.UUID_MM_SERVICE;
    }

    /** Takes new readings and notifies them on COMBO to each connection that set that up. */
    public void setReadings(int gg, int mm, int aa, int x, int y, int z) {
        this.gg = gg;
        this.mm = mm;
        this.aa = aa;
        this.x = x;
        this.y = y;
        this.z = z;
        notifyCombo(combo());
    }

    /** Sends a COMBO notification of the given bytes as they stand, whatever their length. */
    public void notifyCombo(byte[] packet) {
        for (StandInRingConnection connection : new ArrayList<>(connections)) {
            connection.notify(BluetoothLeService.UUID_CHARACTERISTIC_COMBO, packet);
        }
    }

    /** Goes out of range: each connection to it is lost (BleDisconnectedException). */
    public void goOutOfRange() {
        for (StandInRingConnection connection : new ArrayList<>(connections)) {
            connection.close();
        }
    }

    private void setClock(long seconds) {
        clockOffset = seconds - now();
        clockSetTo = seconds;
    }

    private long clock() {
        return now() + clockOffset;
    }

    private void startSession(long startSeconds) {
        endSession();
        long minutes = (startSeconds - clockSetTo) / 60;
        if (minutes < 0) {
            throw new IllegalArgumentException("a session before the clock was set");
        }
        session = new ByteArrayOutputStream();
        session.write(0xFC);
        session.write(u32(clockSetTo), 0, 4);
        session.write(u32(minutes), 1, 3);
    }

    private void recordMinute(int scrn, int mm, int scl, int steps) {
        session.write(scrn);
        session.write(mm);
        session.write(scl);
        session.write(steps);
    }

    private void endSession() {
        if (session != null) {
            byte[] bytes = session.toByteArray();
            System.arraycopy(bytes, 0, flash, used, bytes.length);
            used += bytes.length;
            session = null;
        }
    }

    private static byte[] u32(long value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    private static byte[] u16(int value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    private byte[] combo() {
        byte[] bytes = new byte[12];
        int[] values = {gg, mm, aa, x, y, z};
        for (int i = 0; i < values.length; i++) {
            System.arraycopy(u16(values[i]), 0, bytes, 2 * i, 2);
        }
        return bytes;
    }

    /** The value a read of the characteristic gives now. */
    byte[] read(UUID characteristic) {
        if (characteristic.equals(BluetoothLeService.UUID_CHARACTERISTIC_COMBO)) {
            return combo();
        } else if (characteristic.equals(BluetoothLeService.UUID_CHARACTERISTIC_FLASH_STATE)) {
            int written = used / 16 * 16;
            return new byte[]{u16(written)[0], u16(written)[1], u16(flash.length)[0], u16(flash.length)[1]};
        } else if (characteristic.equals(BluetoothLeService.UUID_CHARACTERISTIC_DATA) && commandMode) {
            byte[] bytes = Arrays.copyOf(u16(address), 18);
            for (int i = 0; i < 16; i++) {
                bytes[2 + i] = address + i < flash.length ? flash[address + i] : (byte) 0xFF;
            }
            address += 16;
            return bytes;
        } else if (characteristic.equals(BluetoothLeService.UUID_CHARACTERISTIC_BATTERY_LEVEL)) {
            return new byte[]{(byte) battery};
        } else if (characteristic.equals(BluetoothLeService.UUID_CHARACTERISTIC_LED_STATE)) {
            return new byte[]{(byte) leds};
        } else if (characteristic.equals(BluetoothLeService.UUID_CHARACTERISTIC_DATETIME)) {
            return u32(clock());
        }
        throw refused(characteristic, BluetoothGatt.GATT_READ_NOT_PERMITTED, BleGattOperationType.CHARACTERISTIC_READ);
    }

    /** Takes a write of the characteristic. */
    void write(UUID characteristic, byte[] value) {
        if (characteristic.equals(BluetoothLeService.UUID_CHARACTERISTIC_DATETIME) && value.length == 4) {
            setClock(((value[0] & 0xFFL) << 24) | ((value[1] & 0xFF) << 16) | ((value[2] & 0xFF) << 8) | (value[3] & 0xFF));
        } else if (!characteristic.equals(BluetoothLeService.UUID_CHARACTERISTIC_COMMAND_MODE)) {
            throw refused(characteristic, BluetoothGatt.GATT_WRITE_NOT_PERMITTED, BleGattOperationType.CHARACTERISTIC_WRITE);
        } else if (value.length == 3 && value[0] == 0x01) {
            commandMode = true;
            address = ((value[1] & 0xFF) << 8) | (value[2] & 0xFF);
        } else if (Arrays.equals(value, new byte[]{0x00})) {
            commandMode = false;
        } else if (Arrays.equals(value, new byte[]{0x02})) {
            flash = erased(flash.length);
            used = 0;
        } else if (Arrays.equals(value, new byte[]{0x03})) {
            aa = mm;
        } else {
            throw new BleGattException(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, BleGattOperationType.CHARACTERISTIC_WRITE);
        }
    }

    /** The error of an operation the characteristic refuses, or of a characteristic it lacks. */
    private static RuntimeException refused(UUID characteristic, int status, BleGattOperationType operation) {
        if (CHARACTERISTICS.contains(characteristic)) {
            return new BleGattException(status, operation);
        }
        return new BleCharacteristicNotFoundException(characteristic);
    }

    void closed(StandInRingConnection connection) {
        connections.remove(connection);
        if (connections.isEmpty()) {
            state.onNext(RxBleConnectionState.DISCONNECTED);
        }
    }

    @Override
    public Observable<RxBleConnection> establishConnection(Context context, boolean autoConnect) {
        return establishConnection(autoConnect);
    }

    /** Connects at once; the connection lasts until it is unsubscribed. */
    @Override
    public Observable<RxBleConnection> establishConnection(boolean autoConnect) {
        return Observable.create(emitter -> {
            StandInRingConnection connection = new StandInRingConnection(this);
            connections.add(connection);
            emitter.setCancellation(connection::close);
            state.onNext(RxBleConnectionState.CONNECTED);
            emitter.onNext(connection);
        }, Emitter.BackpressureMode.NONE);
    }

    @Override
    public Observable<RxBleConnectionState> observeConnectionStateChanges() {
        return state.distinctUntilChanged();
    }

    @Override
    public RxBleConnectionState getConnectionState() {
        return state.getValue();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getMacAddress() {
        return macAddress;
    }

    @Override
    public BluetoothDevice getBluetoothDevice() {
        throw new UnsupportedOperationException("the stand-in ring has no platform device");
    }
}
