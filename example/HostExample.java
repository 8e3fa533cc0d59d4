// Host example: plays the uni-app host under Robolectric. It reads a JSON-lines call file, one step a
// line, and prints what the modules answer and show. See README.md for the steps and the command.
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.ByteString;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import vip.qiaoyun.v5.app.ModuleHost;
import vip.qiaoyun.v5.app.host.LoopbackPrinter;

public class HostExample {
    public static void main(String[] args) {
        System.setProperty("calls", args[0]);
        Result result = new JUnitCore().run(Page.class);
        for (Failure failure : result.getFailures()) {
            failure.getException().printStackTrace();
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Page {
        private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        private final WXSDKInstance instance = new WXSDKInstance(activity);
        private int toasts;
        private Dialog dialog;
        private IntentForResult screen;
        private LoopbackPrinter printer;

        @Test
        public void run() throws Exception {
            for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
                if (line.isBlank()) {
                    continue;
                }
                System.out.println("> " + line);
                JSONObject step = JSON.parseObject(line);
                step(step);
                settle(step.containsKey("wait") ? step.getIntValue("wait") : 300);
            }
            instance.onActivityDestroy();
            if (printer != null) {
                printer.close();
            }
        }

        private void step(JSONObject step) throws Exception {
            if (step.containsKey("call")) {
                String[] name = step.getString("call").split("\\.");
                JSONArray args = step.containsKey("args") ? step.getJSONArray("args") : new JSONArray();
                Object[] values = args.toArray();
                for (int i = 0; i < values.length; i++) {
                    if ("$cb".equals(values[i])) {
                        values[i] = callback(step.getString("call"));
                    }
                }
                Object value = instance.callModuleMethod(name[0], name[1], values);
                if (value != null) {
                    System.out.println("  => " + value);
                }
            } else if (step.containsKey("grant")) {
                String[] permissions = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
                int[] results = new int[permissions.length];
                if (step.getBooleanValue("grant")) {
                    shadowOf(activity.getApplication()).grantPermissions(permissions);
                } else {
                    Arrays.fill(results, PackageManager.PERMISSION_DENIED);
                }
                instance.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, permissions, results);
            } else if (step.containsKey("frame")) {
                String path = step.getString("frame");
                DataSource source = path.contains("://") ? DataSource.toDataSource(path, new HashMap<String, String>())
                        : DataSource.toDataSource(instance.rewriteUri(android.net.Uri.parse(path), "file").getPath());
                ShadowMediaMetadataRetriever.addFrame(source, step.getLongValue("time"), Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
            } else if (step.containsKey("start")) {
                Class<? extends Activity> type = Class.forName(step.getString("start")).asSubclass(Activity.class);
                Activity started = Robolectric.buildActivity(type, new Intent().putExtra("from", "example")).setup().get();
                System.out.println("  " + type.getSimpleName() + " started, finishing: " + started.isFinishing());
            } else if (step.containsKey("echo")) {
                echo(step.getIntValue("echo"));
            } else if (step.containsKey("printer")) {
                printer = new LoopbackPrinter(step.getIntValue("printer"));
            } else if (step.containsKey("paper")) {
                printer.setState(LoopbackPrinter.State.valueOf(step.getString("paper")));
            } else if (step.containsKey("received")) {
                System.out.println("  printer received: " + new String(printer.received(), "GB18030").replaceAll("[\\x00-\\x09\\x0b-\\x1f\\x7f-\\x9f]", "."));
                printer.clear();
            } else if (step.containsKey("bonded") || step.containsKey("found")) {
                bluetooth(step);
            } else if (step.containsKey("usb")) {
                UsbManager usb = activity.getSystemService(UsbManager.class);
                shadowOf(usb).addOrUpdateUsbDevice(ModuleHost.usbPrinter(step.getString("usb")), step.getBooleanValue("permission"));
            } else if (step.containsKey("usbPermission")) {
                UsbManager usb = activity.getSystemService(UsbManager.class);
                UsbDevice device = usb.getDeviceList().values().iterator().next();
                shadowOf(usb).addOrUpdateUsbDevice(device, step.getBooleanValue("usbPermission"));
                activity.sendBroadcast(new Intent("com.android.example.USB_PERMISSION").putExtra(UsbManager.EXTRA_DEVICE, device)
                        .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, step.getBooleanValue("usbPermission")));
            } else if (step.containsKey("tap")) {
                Activity list = Robolectric.buildActivity(Class.forName(screen.intent.getComponent().getClassName()).asSubclass(Activity.class), screen.intent).setup().get();
                ListView rows = list.findViewById(com.quanovex.uni_gprinter.R.id.devices);
                rows.performItemClick(null, step.getIntValue("tap"), 0);
                instance.onActivityResult(screen.requestCode, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
            } else if (step.containsKey("result")) {
                JSONObject result = step.getJSONObject("result");
                Intent data = new Intent();
                for (String key : result.getJSONObject("extras").keySet()) {
                    Object extra = result.getJSONObject("extras").get(key);
                    if (extra instanceof Integer) {
                        data.putExtra(key, (Integer) extra);
                    } else {
                        data.putExtra(key, String.valueOf(extra));
                    }
                }
                instance.onActivityResult(result.getIntValue("requestCode"), result.getIntValue("resultCode"), data);
            } else if (step.containsKey("confirm")) {
                JSONObject fields = step.getJSONObject("confirm");
                ((EditText) dialog.findViewById(com.quanovex.uni_gprinter.R.id.ip)).setText(fields.getString("ip"));
                ((EditText) dialog.findViewById(com.quanovex.uni_gprinter.R.id.port)).setText(fields.getString("port"));
                dialog.findViewById(com.quanovex.uni_gprinter.R.id.confirm).performClick();
            }
        }

        private UniJSCallback callback(String label) {
            return new UniJSCallback() {
                @Override
                public void invoke(Object data) {
                    System.out.println("  [" + label + "] " + JSON.toJSONString(data));
                }

                @Override
                public void invokeAndKeepAlive(Object data) {
                    invoke(data);
                }
            };
        }

        /** Runs the main looper while background work goes on, and prints what the page shows. */
        private void settle(int millis) throws InterruptedException {
            ModuleHost.idle(millis);
            for (; toasts < ShadowToast.shownToastCount(); toasts++) {
                System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            }
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest != null && latest != dialog) {
                dialog = latest;
                System.out.println("  dialog: " + shadowOf(latest).getTitle());
            }
            IntentForResult started;
            while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
                screen = started;
                System.out.println("  started activity: " + started.intent + " for request " + started.requestCode);
            }
        }

        private void echo(int port) throws Exception {
            MockWebServer server = new MockWebServer();
            for (int i = 0; i < 10; i++) {
                server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                    @Override
                    public void onMessage(WebSocket webSocket, String text) {
                        System.out.println("  echo peer got text: " + text);
                        webSocket.send(text);
                    }

                    @Override
                    public void onMessage(WebSocket webSocket, ByteString bytes) {
                        System.out.println("  echo peer got bytes: " + bytes.hex());
                        webSocket.send(bytes);
                    }

                    @Override
                    public void onClosing(WebSocket webSocket, int code, String reason) {
                        webSocket.close(code, reason);
                    }
                }));
            }
            server.start(java.net.InetAddress.getLoopbackAddress(), port);
        }

        /** Seeds devices; Robolectric's one RFCOMM socket is made anew, as a new device gives a new one. */
        private void bluetooth(JSONObject step) {
            ShadowBluetoothDevice.reset();
            Set<BluetoothDevice> bonded = new HashSet<>();
            if (step.containsKey("found")) {
                activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
            }
            for (Object entry : step.containsKey("bonded") ? step.getJSONArray("bonded") : step.getJSONArray("found")) {
                JSONObject device = (JSONObject) entry;
                BluetoothDevice seeded = ShadowBluetoothDevice.newInstance(device.getString("address"));
                shadowOf(seeded).setName(device.getString("name"));
                if (step.containsKey("bonded")) {
                    shadowOf(seeded).setBondState(BluetoothDevice.BOND_BONDED);
                    bonded.add(seeded);
                } else {
                    activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, seeded));
                }
            }
            if (step.containsKey("bonded")) {
                shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
            } else {
                activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            }
        }
    }
}
