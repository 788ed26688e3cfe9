/*
 * Shows a list of BLE devices in a RecyclerView, one row per entry with its name and address. Row
 * taps go to an optional listener together with the row position.
 */
package app.nfc.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.vallerex.R;
import com.vallerex.bean.BleDeviceBean;
import com.vallerex.listener.ItemClickListener;

import java.util.List;

public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.DeviceViewHolder> {

    /**
     * Held by reference, so the row count follows this list. Changes to it need the usual
     * RecyclerView notify calls before they are redrawn.
     */
    public final List<BleDeviceBean> devices;
    public ItemClickListener itemClickListener;

    public DeviceListAdapter(List<BleDeviceBean> devices) {
        this.devices = devices;
    }

    @NonNull
    @Override
    public DeviceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ble_device, parent, false);
        return new DeviceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DeviceViewHolder holder, int position) {
        BleDeviceBean bean = devices.get(position);
        holder.nameText.setText(bean.getName());
        holder.addressText.setText(bean.getAddress());
        // The position is captured at bind time, but the listener is looked up at click time, so a
        // listener set after binding still receives taps.
        holder.layout.setOnClickListener(v -> {
            if (itemClickListener != null) {
                itemClickListener.onClickItem(v, position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    public static class DeviceViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout layout;
        public TextView nameText;
        public TextView addressText;

        public DeviceViewHolder(@NonNull View itemView) {
            super(itemView);
            // Views are looked up once per created holder and reused on every rebind.
            layout = itemView.findViewById(R.id.ll_layout);
            nameText = itemView.findViewById(R.id.tv_ble_name);
            addressText = itemView.findViewById(R.id.tv_ble_address);
        }
    }
}
