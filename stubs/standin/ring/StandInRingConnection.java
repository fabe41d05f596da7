// Stand-in for RxAndroidBle's connection to the mood ring (no such ring here): the reads, writes
// and notifications the app makes, answered by the stand-in ring; the rest answer an error.
package standin.ring;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.polidea.rxandroidble.NotificationSetupMode;
import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleCustomOperation;
import com.polidea.rxandroidble.RxBleDeviceServices;
import com.polidea.rxandroidble.exceptions.BleDisconnectedException;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import rx.Completable;
import rx.Observable;
import rx.subjects.PublishSubject;

/**
 * One connection to a stand-in ring. Each operation is answered at once, on the thread that
 * subscribes; once the connection is closed, operations and notifications end in
 * BleDisconnectedException.
 */
public class StandInRingConnection implements RxBleConnection {

    private final StandInRing ring;
    private final Map<UUID, PublishSubject<byte[]>> notifications = new HashMap<>();
    private boolean open = true;

    StandInRingConnection(StandInRing ring) {
        this.ring = ring;
    }

    void notify(UUID characteristic, byte[] value) {
        PublishSubject<byte[]> subject = notifications.get(characteristic);
        if (subject != null) {
            subject.onNext(value);
        }
    }

    void close() {
        open = false;
        for (PublishSubject<byte[]> subject : notifications.values()) {
            subject.onError(new BleDisconnectedException(ring.getMacAddress()));
        }
        notifications.clear();
        ring.closed(this);
    }

    private <T> Observable<T> whileOpen(Observable<T> operation) {
        return Observable.defer(() -> open ? operation : Observable.error(new BleDisconnectedException(ring.getMacAddress())));
    }

    /** Sets up notifications of the characteristic; the ring notifies its current value first. */
    @Override
    public Observable<Observable<byte[]>> setupNotification(UUID characteristicUuid) {
        return whileOpen(Observable.fromCallable(() -> {
            byte[] current = ring.read(characteristicUuid);
            PublishSubject<byte[]> subject = notifications.get(characteristicUuid);
            if (subject == null) {
                subject = PublishSubject.create();
                notifications.put(characteristicUuid, subject);
            }
            // In this stub the notification observable first emits the value read at setup;
            // RxAndroidBle's emits only the values the device notifies after notifications are set
            // up.
            return subject.startWith(current);
        }));
    }

    @Override
    public Observable<byte[]> readCharacteristic(UUID characteristicUuid) {
        return whileOpen(Observable.fromCallable(() -> ring.read(characteristicUuid)));
    }

    /** Writes the value; answers the value written. */
    @Override
    public Observable<byte[]> writeCharacteristic(UUID characteristicUuid, byte[] data) {
        return whileOpen(Observable.fromCallable(() -> {
            ring.write(characteristicUuid, data);
            return data;
        }));
    }

    /**
     * This stub ends each of these operations in an error, where RxAndroidBle carries them out on
     * the device.
     */
    private static <T> Observable<T> unsupported() {
        return Observable.error(new UnsupportedOperationException("the app does not call this on the ring"));
    }

    @Override
    public Observable<RxBleDeviceServices> discoverServices() {
        return unsupported();
    }

    @Override
    public Observable<RxBleDeviceServices> discoverServices(long timeout, TimeUnit timeUnit) {
        return unsupported();
    }

    @Override
    public Observable<Observable<byte[]>> setupNotification(BluetoothGattCharacteristic characteristic) {
        return unsupported();
    }

    @Override
    public Observable<Observable<byte[]>> setupNotification(UUID characteristicUuid, NotificationSetupMode setupMode) {
        return unsupported();
    }

    @Override
    public Observable<Observable<byte[]>> setupNotification(BluetoothGattCharacteristic characteristic, NotificationSetupMode setupMode) {
        return unsupported();
    }

    @Override
    public Observable<Observable<byte[]>> setupIndication(UUID characteristicUuid) {
        return unsupported();
    }

    @Override
    public Observable<Observable<byte[]>> setupIndication(BluetoothGattCharacteristic characteristic) {
        return unsupported();
    }

    @Override
    public Observable<Observable<byte[]>> setupIndication(UUID characteristicUuid, NotificationSetupMode setupMode) {
        return unsupported();
    }

    @Override
    public Observable<Observable<byte[]>> setupIndication(BluetoothGattCharacteristic characteristic, NotificationSetupMode setupMode) {
        return unsupported();
    }

    @Override
    public Observable<BluetoothGattCharacteristic> getCharacteristic(UUID characteristicUuid) {
        return unsupported();
    }

    @Override
    public Observable<byte[]> readCharacteristic(BluetoothGattCharacteristic characteristic) {
        return unsupported();
    }

    @Override
    public Observable<BluetoothGattCharacteristic> writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        return unsupported();
    }

    @Override
    public Observable<byte[]> writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] data) {
        return unsupported();
    }

    @Override
    public LongWriteOperationBuilder createNewLongWriteBuilder() {
        // This stub throws at once, where RxAndroidBle returns a builder for a long write.
        throw new UnsupportedOperationException("the app does not call this on the ring");
    }

    @Override
    public Observable<byte[]> readDescriptor(UUID serviceUuid, UUID characteristicUuid, UUID descriptorUuid) {
        return unsupported();
    }

    @Override
    public Observable<byte[]> readDescriptor(BluetoothGattDescriptor descriptor) {
        return unsupported();
    }

    @Override
    public Observable<byte[]> writeDescriptor(UUID serviceUuid, UUID characteristicUuid, UUID descriptorUuid, byte[] data) {
        return unsupported();
    }

    @Override
    public Observable<byte[]> writeDescriptor(BluetoothGattDescriptor descriptor, byte[] data) {
        return unsupported();
    }

    @Override
    public Completable requestConnectionPriority(int connectionPriority, long delay, TimeUnit timeUnit) {
        return Completable.error(new UnsupportedOperationException("the app does not call this on the ring"));
    }

    @Override
    public Observable<Integer> readRssi() {
        return unsupported();
    }

    @Override
    public Observable<Integer> requestMtu(int mtu) {
        return unsupported();
    }

    @Override
    public int getMtu() {
        // This stub always gives the minimum MTU, unlike RxAndroidBle, which reports the MTU
        // currently in use on the connection.
        return GATT_MTU_MINIMUM;
    }

    @Override
    public <T> Observable<T> queue(RxBleCustomOperation<T> operation) {
        return unsupported();
    }
}
