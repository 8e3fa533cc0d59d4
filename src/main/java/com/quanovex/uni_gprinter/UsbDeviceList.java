/*
 * Shows the names of the attached USB devices in a list under a title tinted with the caller's
 * colour. A tap on a row finishes the screen with RESULT_OK and that row's name.
 * GprinterConnectionTest starts this screen for result with request code 2.
 */
package com.quanovex.uni_gprinter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Lists the attached USB devices by device name; a tapped row is returned as usb_name.
 */
public class UsbDeviceList extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        TextView title = findViewById(R.id.title);
        title.setText(R.string.str_usb_devices);
        // The setBackgroundColor extra is required and must be a colour string that
        // Color.parseColor accepts, such as the "#2088d2" the module passes.
        title.setBackgroundColor(Color.parseColor(getIntent().getStringExtra("setBackgroundColor")));
        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        // The keys are device names such as /dev/bus/usb/001/002, the same keys
        // Utils.getUsbDeviceFromName looks up. The rows follow the map's iteration order, which is
        // not sorted.
        adapter.addAll(usbManager.getDeviceList().keySet());
        ListView list = findViewById(R.id.devices);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();
                // The row text is the device name itself, so the caller gets back a key it can
                // look up directly.
                data.putExtra("usb_name", adapter.getItem(position));
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }
}
