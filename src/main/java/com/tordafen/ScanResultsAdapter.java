/*
 * Keeps scan results with one entry per MAC address. A result for a known device replaces its
 * entry and refreshes only that row. A result for a new device is appended, the list is re-sorted,
 * and every row is refreshed, because its final position is not known. Each bound row shows the
 * name or a placeholder, the MAC and the RSSI. Row clicks go to the listener as the raw view, and
 * the listener resolves the item itself.
 */
package com.tordafen;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.polidea.rxandroidble.RxBleDevice;
import com.polidea.rxandroidble.RxBleScanResult;

import app.ble.CompareScanResultsByMac;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One row per device MAC address, kept sorted by MAC. A newer result for a listed device replaces
 * the old one, so its signal bars follow the latest RSSI.
 */
public class ScanResultsAdapter extends RecyclerView.Adapter<ScanResultsAdapter.ViewHolder> {

    /**
     * Receives the clicked row view, not its item, so the listener must turn it into a position
     * before calling getItemAtPosition.
     */
    public interface OnAdapterItemClickListener {
        void onAdapterViewClick(View view);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView deviceName;
        public TextView macAddress;
        public RssiView rssiView;

        public ViewHolder(View itemView) {
            super(itemView);
            deviceName = itemView.findViewById(R.id.scan_result_device_name);
            macAddress = itemView.findViewById(R.id.scan_result_mac_address);
            rssiView = itemView.findViewById(R.id.scan_result_rssi);
        }
    }

    /**
     * Sorted by CompareScanResultsByMac after each insertion and holding at most one result per
     * MAC, so positions here match the displayed rows.
     */
    private final List<RxBleScanResult> data = new ArrayList<>();
    private OnAdapterItemClickListener onAdapterItemClickListener;

    /**
     * Forwards row clicks to the listener set through setOnAdapterItemClickListener, if any.
     */
    private void onItemClick(View view) {
        if (onAdapterItemClickListener != null) {
            onAdapterItemClickListener.onAdapterViewClick(view);
        }
    }

    /**
     * The lookup is linear. An in-place replacement keeps the sort order because the MAC is
     * unchanged. For example, with A and C listed, a new B sorts to index 1 and moves C to index
     * 2, so a full refresh follows.
     */
    @SuppressWarnings("unchecked")
    public void addScanResult(RxBleScanResult bleScanResult) {
        final String macAddress = bleScanResult.getBleDevice().getMacAddress();

        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).getBleDevice().getMacAddress().equals(macAddress)) {
                data.set(i, bleScanResult);
                notifyItemChanged(i);
                return;
            }
        }

        data.add(bleScanResult);
        Collections.sort(data, CompareScanResultsByMac.instance);
        notifyDataSetChanged();
    }

    public void clearScanResults() {
        data.clear();
        notifyDataSetChanged();
    }

    /**
     * Throws IndexOutOfBoundsException for any position outside 0 to getItemCount() - 1, including
     * RecyclerView.NO_POSITION (-1).
     */
    public RxBleScanResult getItemAtPosition(int childAdapterPosition) {
        return data.get(childAdapterPosition);
    }

    public void setOnAdapterItemClickListener(OnAdapterItemClickListener onAdapterItemClickListener) {
        this.onAdapterItemClickListener = onAdapterItemClickListener;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final RxBleScanResult rxBleScanResult = data.get(position);
        final RxBleDevice bleDevice = rxBleScanResult.getBleDevice();

        // Devices that advertise no name show a placeholder instead of an empty line.
        final String name = bleDevice.getName();
        if (name != null && !name.isEmpty()) {
            holder.deviceName.setText(name);
        } else {
            holder.deviceName.setText(R.string.scan_result_unknown_device);
        }
        holder.macAddress.setText(bleDevice.getMacAddress());
        // Each rebind uses the RSSI of the latest result stored for this MAC.
        holder.rssiView.setLogLevel(rxBleScanResult.getRssi());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_scan_result, parent, false);
        // The listener is attached once per created view. Recycled holders keep it, so
        // onBindViewHolder does not set it again.
        itemView.setOnClickListener(this::onItemClick);
        return new ViewHolder(itemView);
    }
}
