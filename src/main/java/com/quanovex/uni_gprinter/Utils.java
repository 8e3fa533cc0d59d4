package com.quanovex.uni_gprinter;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class Utils {

    /**
     * Shows a short toast; called off the main thread, it is posted there.
     */
    public static void toast(final Context context, final String message) {
        // On the main thread the toast is shown at once. Any other thread posts it to the main
        // looper, so background callers can use this too.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * The attached USB device with this device name (e.g. /dev/bus/usb/001/002), or null.
     */
    public static UsbDevice getUsbDeviceFromName(Context context, String usbName) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // Null when the device was detached or no attached device has this name.
        return usbManager.getDeviceList().get(usbName);
    }
}
