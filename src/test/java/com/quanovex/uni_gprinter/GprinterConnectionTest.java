/*
 * Robolectric tests of how uni_gprinter connects. They cover bonded-device listing, discovery
 * broadcasts, connecting by MAC, picking a device from BluetoothDeviceList or UsbDeviceList, the
 * Wi-Fi dialog, USB permission, a serial-port result and cleanup on destroy. Every answer arrives
 * in one shared callback. Connection states run 2 then 3, and slot 0 of DeviceConnFactoryManager
 * holds the open port or null. Network connections go to a LoopbackPrinter on a local port.
 */
package com.quanovex.uni_gprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import vip.qiaoyun.v5.app.ModuleHost;
import vip.qiaoyun.v5.app.ModuleHost.Callback;
import vip.qiaoyun.v5.app.host.LoopbackPrinter;

@RunWith(RobolectricTestRunner.class)
public class GprinterConnectionTest {
    private static final String MAC = "00:11:22:33:44:55";
    private static final String USB = "/dev/bus/usb/001/002";
    private final ModuleHost host = new ModuleHost();
    /**
     * Every call answers into this single callback, so expect reads answers in arrival order
     * across calls.
     */
    private final Callback cb = new Callback();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final UsbManager usb = host.activity.getSystemService(UsbManager.class);
    private LoopbackPrinter printer;

    @After
    public void tearDown() throws Exception {
        // The module is destroyed before the printer closes, so the port is shut from the module
        // side first.
        host.instance.onActivityDestroy();
        if (printer != null) {
            printer.close();
        }
    }

    private void call(String method, Object... args) throws Exception {
        host.call("uni_gprinter", method, args);
    }

    private static JSONObject json(String json) {
        return JSON.parseObject(json);
    }

    private static JSONObject dev(String name, String mac) {
        return new JSONObject().fluentPut("deviceName", name).fluentPut("address", mac);
    }

    private JSONObject expect(String code, String msg) throws Exception {
        JSONObject a = (JSONObject) cb.next();
        // Answers carry either code or state, and state is used when code is absent. For example
        // {state:3, msg:"已连接"} compares as "3 已连接".
        assertEquals(code + " " + msg, a.getOrDefault("code", a.get("state")) + " " + a.get("msg"));
        return a;
    }

    private void expectConnected() throws Exception {
        expect("2", "连接中");
        expect("3", "已连接");
    }

    private static DeviceConnFactoryManager slot() {
        // Only slot 0 is used here. A null slot means no port is open.
        return DeviceConnFactoryManager.getDeviceConnFactoryManagers()[0];
    }

    private static BluetoothDevice device(String mac, String name, int bond) {
        BluetoothDevice d = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(d).setName(name);
        shadowOf(d).setBondState(bond);
        return d;
    }

    private void bond() {
        // Exactly one bonded device, named GP-58, at MAC.
        shadowOf(adapter).setBondedDevices(Collections.singleton(device(MAC, "GP-58", BluetoothDevice.BOND_BONDED)));
    }

    private void found(BluetoothDevice d) {
        host.activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
    }

    /**
     * Checks that the module started the given screen for result with the expected request code
     * and colour. It then builds that screen from the same intent, taps row 0, and hands the
     * screen's result back to the module as the system would.
     */
    private void tapListRow(Class<? extends Activity> screen, int request) {
        IntentForResult started = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        assertEquals(request, started.requestCode);
        assertEquals("#2088d2", started.intent.getStringExtra("setBackgroundColor"));
        Activity list = Robolectric.buildActivity(screen, started.intent).setup().get();
        ((ListView) list.findViewById(R.id.devices)).performItemClick(null, 0, 0);
        host.instance.onActivityResult(request, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
    }

    private UsbDevice attachUsb(boolean permission) {
        UsbDevice device = ModuleHost.usbPrinter(USB);
        // The boolean sets whether the app already holds permission for this device.
        shadowOf(usb).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    @Test
    public void pairedDevicesAnswersBondedListOrNone() throws Exception {
        call("pairedDevices", cb);
        // With no bonded devices the answer is code 1 with no list.
        expect("1", "未有已配对的设备");
        bond();
        call("pairedDevices", cb);
        assertEquals(Arrays.asList(dev("GP-58", MAC)), expect("0", "已配对的蓝牙设备").get("list"));
    }

    @Test
    public void searchReportsEachNewNamedUnbondedDeviceOnce() throws Exception {
        call("searchDevices", cb);
        // searchDevices starts discovery itself. The started broadcast below is what produces the
        // code 1 answer.
        assertTrue(adapter.isDiscovering());
        host.activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        expect("1", "开始搜索");
        found(device("66:55:44:33:22:11", "GP-80", BluetoothDevice.BOND_NONE));
        assertEquals(Arrays.asList(dev("GP-80", "66:55:44:33:22:11")), expect("0", "搜索中").get("list"));
        // The next answer after these finds holds only two devices. So a repeated name (even with
        // a new address), a bonded device and a nameless device add nothing and send no answer,
        // while LABEL-1 is added.
        found(device("66:55:44:33:22:12", "GP-80", BluetoothDevice.BOND_NONE));
        found(device("66:55:44:33:22:13", "PAIRED", BluetoothDevice.BOND_BONDED));
        found(device("66:55:44:33:22:14", null, BluetoothDevice.BOND_NONE));
        found(device("66:55:44:33:22:15", "LABEL-1", BluetoothDevice.BOND_NONE));
        assertEquals(Arrays.asList(dev("GP-80", "66:55:44:33:22:11"), dev("LABEL-1", "66:55:44:33:22:15")),
                expect("0", "搜索中").get("list"));
        host.activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        expect("2", "搜索结束");
        // cancelSearch stops the discovery that searchDevices started.
        call("cancelSearch");
        assertFalse(adapter.isDiscovering());
    }

    @Test
    public void connectDevicesNeedsAddressThenConnectsOverRfcomm() throws Exception {
        // An empty address is refused with -1 before any connection attempt.
        call("connectDevices", json("{\"address\":\"\"}"), cb);
        expect("-1", "蓝牙设备 MAC 地址不能为空");
        bond();
        call("connectDevices", json("{\"address\":\"" + MAC + "\"}"), cb);
        // This path reports state 2 twice before state 3.
        expect("2", "连接中");
        expect("2", "连接中");
        assertEquals(MAC, expect("3", "已连接").get("mac"));
    }

    @Test
    public void bluetoothPortConnectsTheDeviceTappedInTheList() throws Exception {
        bond();
        // BluetoothPort first asks to enable Bluetooth with request code 2, and only then opens
        // the device list with request code 1.
        call("BluetoothPort", new JSONObject(), cb);
        IntentForResult enable = shadowOf(host.activity).getNextStartedActivityForResult();
        // Action and code are compared as one string, for example "…REQUEST_ENABLE 2".
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE + " 2", enable.intent.getAction() + " " + enable.requestCode);
        tapListRow(BluetoothDeviceList.class, 1);
        expect("2", "连接中");
        expect("2", "连接中");
        JSONObject connected = expect("3", "已连接");
        assertEquals(MAC + " GP-58", connected.get("mac") + " " + connected.get("deviceName"));
    }

    @Test
    public void connectIpAsksInDialogThenConnects() throws Exception {
        // Port 0 lets the system choose a free port, which getPort reports.
        printer = new LoopbackPrinter(0);
        call("connectIP", new JSONObject(), cb);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof WifiParameterConfigDialog);
        // A first confirm with empty fields must leave the dialog open and only show a toast.
        dialog.findViewById(R.id.confirm).performClick();
        assertTrue(dialog.isShowing());
        assertEquals("请输入IP地址和端口号", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.ip)).setText("127.0.0.1");
        ((EditText) dialog.findViewById(R.id.port)).setText(String.valueOf(printer.getPort()));
        dialog.findViewById(R.id.confirm).performClick();
        assertFalse(dialog.isShowing());
        expectConnected();
    }

    @Test
    public void connectUsbAsksPermissionOrListsDevices() throws Exception {
        UsbDevice device = attachUsb(false);
        call("connectUSB", json("{\"deviceName\":\"" + USB + "\"}"), cb);
        // Without permission, connectUSB opens no port and sends no answer. It waits for the
        // permission broadcast instead.
        assertNull(slot());
        assertTrue(cb.answers.isEmpty());
        attachUsb(true);
        // The broadcast has to carry this exact action, the granted flag and the device, or the
        // module does not continue the connection.
        host.activity.sendBroadcast(new Intent("com.android.example.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true).putExtra(UsbManager.EXTRA_DEVICE, device));
        // Three answers arrive here: an extra state 2, then the usual 2 and 3.
        expect("2", "连接中");
        expectConnected();

        call("disconnect", new JSONObject(), cb);
        expect("1", "打印机已断开");
        // With no deviceName, connectUSB opens UsbDeviceList with request code 2.
        call("connectUSB", new JSONObject(), cb);
        tapListRow(UsbDeviceList.class, 2);
        expect("2", "连接中");
        expect("2", "连接中");
        assertEquals(USB, expect("3", "已连接").get("deviceName"));
    }

    @Test
    public void serialResultOpensThePathWhenBaudrateIsSet() throws Exception {
        // No job opens the serial screen; its answers go to the callback of the last call.
        call("connectUSB", new JSONObject(), cb);
        // A temporary file gives the module a path that exists.
        File port = File.createTempFile("ttyS", null);
        port.deleteOnExit();
        Intent serial = new Intent().putExtra("SerialPortPath", port.getPath()).putExtra("SerialPortBaudrate", 0);
        // With baudrate 0 the module still answers state 2, but it opens no port.
        host.instance.onActivityResult(6, Activity.RESULT_OK, serial);
        expect("2", "连接中");
        assertNull(slot());
        // putExtra replaces the baudrate on the same intent, so this time 9600 is sent with the
        // same path.
        host.instance.onActivityResult(6, Activity.RESULT_OK, serial.putExtra("SerialPortBaudrate", 9600));
        // This answer carries state as the text "2", not as a number.
        assertEquals("2", expect("2", "连接中").get("state"));
        expectConnected();
    }

    @Test
    public void destroyUnregistersReceiversAndClosesThePort() throws Exception {
        printer = new LoopbackPrinter(0);
        call("searchDevices", cb);
        attachUsb(false);
        call("connectUSB", json("{\"deviceName\":\"" + USB + "\"}"), cb);
        // When ip and port are given, connectIP connects directly, with no dialog.
        call("connectIP", json("{\"ip\":\"127.0.0.1\",\"port\":\"" + printer.getPort() + "\"}"), cb);
        expectConnected();
        // The search, the pending USB permission request and the connection leave three receivers
        // registered.
        assertEquals(3, shadowOf(host.activity.getApplication()).getRegisteredReceivers().size());
        host.instance.onActivityDestroy();
        // The destroy unregisters every receiver and empties slot 0.
        assertTrue(shadowOf(host.activity.getApplication()).getRegisteredReceivers().isEmpty());
        assertNull(slot());
    }
}
