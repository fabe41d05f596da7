// Stand-in for RxAndroidBle's client (RxBleClient.create), for a machine with no Bluetooth LE radio:
// its scan finds the stand-in rings in range, and it hands out their devices by MAC address.
package standin.ring;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import com.polidea.rxandroidble.RxBleClient;
import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleConnection.RxBleConnectionState;
import com.polidea.rxandroidble.RxBleDevice;
import com.polidea.rxandroidble.RxBleScanResult;
import com.polidea.rxandroidble.exceptions.BleScanException;
import com.polidea.rxandroidble.scan.ScanFilter;
import com.polidea.rxandroidble.scan.ScanResult;
import com.polidea.rxandroidble.scan.ScanSettings;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import rx.Observable;

/**
 * A client whose radio hears the given rings. A scan first checks what Android needs for one
 * (Bluetooth there and on, the location permission, location on) and fails with the
 * BleScanException reason of the first that is missing; otherwise it finds each ring advertising
 * all the asked services (a connected ring does not advertise), once, and goes on until
 * unsubscribed. A device asked for by another MAC address is out of range: connecting to it never
 * succeeds.
 */
public class StandInBleClient extends RxBleClient {

    private final Context context;
    private final List<StandInRing> rings;
    private final Map<String, RxBleDevice> outOfRange = new HashMap<>();

    public StandInBleClient(Context context, StandInRing... rings) {
        this.context = context.getApplicationContext();
        this.rings = Arrays.asList(rings);
    }

    @Override
    public RxBleDevice getBleDevice(String macAddress) {
        for (StandInRing ring : rings) {
            if (ring.getMacAddress().equals(macAddress)) {
                return ring;
            }
        }
        if (!outOfRange.containsKey(macAddress)) {
            outOfRange.put(macAddress, new OutOfRangeDevice(macAddress));
        }
        return outOfRange.get(macAddress);
    }

    @Override
    public Observable<RxBleScanResult> scanBleDevices(UUID... filterServiceUUIDs) {
        return Observable.defer(() -> {
            int reason = scanPrecondition();
            if (reason >= 0) {
                return Observable.error(new BleScanException(reason));
            }
            List<RxBleScanResult> found = new ArrayList<>();
            for (StandInRing ring : rings) {
                if (ring.getConnectionState() != RxBleConnectionState.CONNECTED
                        && Arrays.stream(filterServiceUUIDs).allMatch(ring.getService()::equals)) {
                    found.add(new RxBleScanResult(ring, ring.getRssi(), advertisement(ring)));
                }
            }
            return Observable.from(found).concatWith(Observable.never());
        });
    }

    /** The BleScanException reason that keeps a scan from starting, or -1. */
    private int scanPrecondition() {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        LocationManager location = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (adapter == null) {
            return BleScanException.BLUETOOTH_NOT_AVAILABLE;
        } else if (!adapter.isEnabled()) {
            return BleScanException.BLUETOOTH_DISABLED;
        } else if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return BleScanException.LOCATION_PERMISSION_MISSING;
        } else if (!location.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && !location.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return BleScanException.LOCATION_SERVICES_DISABLED;
        }
        return -1;
    }

    /** The ring's advertising data: its 128-bit service (little-endian) and its complete name. */
    private static byte[] advertisement(StandInRing ring) {
        ByteBuffer service = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        service.putLong(ring.getService().getLeastSignificantBits()).putLong(ring.getService().getMostSignificantBits());
        byte[] name = ring.getName().getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(17);
        record.write(0x07);
        record.write(service.array(), 0, 16);
        record.write(name.length + 1);
        record.write(0x09);
        record.write(name, 0, name.length);
        return record.toByteArray();
    }

    @Override
    public Set<RxBleDevice> getBondedDevices() {
        throw new UnsupportedOperationException("the app does not call this on the client");
    }

    @Override
    public Observable<ScanResult> scanBleDevices(ScanSettings scanSettings, ScanFilter... scanFilters) {
        return Observable.error(new UnsupportedOperationException("the app does not call this on the client"));
    }

    @Override
    public Observable<State> observeStateChanges() {
        return Observable.error(new UnsupportedOperationException("the app does not call this on the client"));
    }

    @Override
    public State getState() {
        throw new UnsupportedOperationException("the app does not call this on the client");
    }

    /** A device not in range: a connection to it stays in CONNECTING until unsubscribed. */
    private static final class OutOfRangeDevice implements RxBleDevice {

        private final String macAddress;
        private int attempts;

        OutOfRangeDevice(String macAddress) {
            this.macAddress = macAddress;
        }

        @Override
        public Observable<RxBleConnection> establishConnection(Context context, boolean autoConnect) {
            return establishConnection(autoConnect);
        }

        @Override
        public Observable<RxBleConnection> establishConnection(boolean autoConnect) {
            return Observable.<RxBleConnection>never()
                    .doOnSubscribe(() -> attempts++)
                    .doOnUnsubscribe(() -> attempts--);
        }

        @Override
        public Observable<RxBleConnectionState> observeConnectionStateChanges() {
            return Observable.just(getConnectionState()).concatWith(Observable.never());
        }

        @Override
        public RxBleConnectionState getConnectionState() {
            return attempts > 0 ? RxBleConnectionState.CONNECTING : RxBleConnectionState.DISCONNECTED;
        }

        @Override
        public String getName() {
            return null;
        }

        @Override
        public String getMacAddress() {
            return macAddress;
        }

        @Override
        public BluetoothDevice getBluetoothDevice() {
            throw new UnsupportedOperationException("the app does not call this on a device");
        }
    }
}
