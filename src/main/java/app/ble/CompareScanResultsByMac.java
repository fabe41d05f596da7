/*
 * Orders RxAndroidBle scan results by device MAC address with String.compareTo, so two results
 * from the same device compare equal.
 */
package app.ble;

import com.polidea.rxandroidble.RxBleScanResult;

import java.util.Comparator;

public final class CompareScanResultsByMac implements Comparator {
  public static final CompareScanResultsByMac instance = new CompareScanResultsByMac();

  @Override
  public final int compare(Object o1, Object o2) {
    RxBleScanResult rxBleScanResult1 = (RxBleScanResult) o1;
    RxBleScanResult rxBleScanResult2 = (RxBleScanResult) o2;
    // Example: "AA:01:..." sorts before "B0:01:..." because 'A' comes before 'B'.
    return rxBleScanResult1.getBleDevice().getMacAddress().compareTo(rxBleScanResult2.getBleDevice().getMacAddress());
  }
}
