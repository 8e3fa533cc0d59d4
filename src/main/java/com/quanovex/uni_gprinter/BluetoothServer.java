package com.quanovex.uni_gprinter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class BluetoothServer {

    /**
     * The bonded devices as {deviceName, address}; ["no"] when there are none, null when the
     * device has no Bluetooth adapter.
     */
    public JSONArray getBluetoothList(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return null;
        }
        JSONArray array = new JSONArray();
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            JSONObject object = new JSONObject();
            object.put("deviceName", device.getName());
            object.put("address", device.getAddress());
            array.add(object);
        }
        if (array.isEmpty()) {
            array.add("no");
        }
        return array;
    }

    /**
     * Registers the receiver for found devices and discovery start/finish, then starts discovery.
     */
    public void searchDevicesList(Context context, BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        context.registerReceiver(receiver, filter);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }
        adapter.startDiscovery();
    }

    public void cancelSearch() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            adapter.cancelDiscovery();
        }
    }
}
