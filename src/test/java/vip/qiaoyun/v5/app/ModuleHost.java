/*
 * Test helper that starts a Robolectric activity, binds a WXSDKInstance to it and calls module
 * methods by name through that instance. Module work posted to the main looper runs only when a
 * test idles the looper, so both idle() and Callback.next() keep idling it while they wait.
 * Callback gathers every value a module passes back, and next() hands them out in arrival order.
 * usbPrinter builds a fake UsbDevice with one printer-class interface for tests that need a device
 * to list.
 */
package vip.qiaoyun.v5.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Looper;

import com.taobao.weex.WXSDKInstance;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;

/** One page of the host: an activity, its instance, and the modules it loads from the registry. */
public class ModuleHost {
    /**
     * setup() takes the activity through create, start and resume before the instance below is
     * built on it.
     */
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final WXSDKInstance instance = new WXSDKInstance(activity);

    public Object call(String module, String method, Object... args) throws Exception {
        return instance.callModuleMethod(module, method, args);
    }

    /** Runs the main looper for a while, as the app would between events. */
    public static void idle(long millis) throws InterruptedException {
        // The loop is a do-while, so the looper is idled at least once even for zero or negative
        // millis. Each pass sleeps 10 ms so other threads can post work, which makes idle(100)
        // about ten passes.
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    /** A USB printer: one interface with a bulk endpoint each way. */
    public static UsbDevice usbPrinter(String name) {
        UsbInterface printerInterface = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        // Bit 7 of an endpoint address gives its direction, so 0x01 is the bulk OUT endpoint and
        // 0x81 the bulk IN one. Each has a 64-byte maximum packet.
        printerInterface.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "printer", 0, 50);
        configuration.setInterfaces(new UsbInterface[] {printerInterface});
        return new UsbDevice.Builder(name, 0x0483, 0x5720, 0, 0, 0, "maker", "printer", "1.0",
                new UsbConfiguration[] {configuration}, "1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        // The package name is ignored, and the serial always matches the "1"
                        // passed to the builder.
                        return "1";
                    }
                });
    }

    /** A JS function: keeps every answer it gets, in order. */
    public static class Callback implements UniJSCallback {
        /**
         * The queue is unbounded and thread-safe, so invoke can run on any thread while the test
         * thread polls it in next().
         */
        public final BlockingQueue<Object> answers = new LinkedBlockingQueue<>();

        @Override
        public void invoke(Object data) {
            answers.add(data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            // Kept-alive answers go to the same queue, so a test cannot tell them from one-shot
            // answers.
            answers.add(data);
        }

        /** The next answer, running the main looper while it waits. */
        public Object next() throws InterruptedException {
            // There are 1000 passes, each idling the looper and then polling for up to 10 ms,
            // which gives at least the 10 s named in the error.
            for (int i = 0; i < 1000; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Object answer = answers.poll(10, TimeUnit.MILLISECONDS);
                if (answer != null) {
                    return answer;
                }
            }
            throw new AssertionError("no answer in 10 s");
        }
    }
}
