/*
 * Exposes JavaScript-callable methods that find, connect to, query and print on a receipt or label
 * printer over Bluetooth, Wi-Fi, USB or a serial port. Every connection lives in slot `id` (0) of
 * the array returned by DeviceConnFactoryManager.getDeviceConnFactoryManagers(). Each connect path
 * builds a manager for that slot with the Build chain and then calls openPort. The print methods
 * read that same slot and turn JSON objects or text lines into ESC, TSC or CPCL bytes with the
 * command builders, then send them with sendDataImmediately. Connection and printer status come
 * back as broadcasts to `receiver`, which setReceiver registers. `receiver` turns them into JSON
 * and sends it through `_jsCallback`, which most entry points overwrite, so only the latest caller
 * hears status. destroy unregisters the receivers, closes every port and stops the thread pool.
 */
package com.quanovex.uni_gprinter;

import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gprinter.command.CpclCommand;
import com.gprinter.command.EscCommand;
import com.gprinter.command.GpUtils;
import com.gprinter.command.LabelCommand;
import com.gprinter.utils.ImageUtils;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Objects;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Module bound to one page instance. mWXSDKInstance supplies the Context used for activities,
 * receivers and system services, so most methods assume that context is an Activity.
 */
public class GprinterPulg extends WXSDKEngine.DestroyableModule{
    private String TAG = getModuleName();

    private static final int READ_DATA = 10000;
    /**
     * 打印机命令错误
     */
    private static final int PRINTER_COMMAND_ERROR = 0x008;
    /**
     * 连接打印机
     */
    private static final int CONN_PRINTER = 0x12;
    /**
     * 断开连接状态
     */
    private static final int CONN_STATE_DISCONN = 0x007;

    /**
     * Index into the shared manager array. Nothing in this class assigns it after it is
     * initialised, so every connect, print and state method reads and writes slot 0.
     */
    private  int id = 0;

    /**
     * Set to ThreadPool.getInstantiation() just before each use. destroy stops it only if one of
     * those methods has run.
     */
    private ThreadPool threadPool;

    /**
     * True once setReceiver has registered `receiver`. Connect and print paths check it so the
     * receiver is registered once, and destroy checks it before unregistering.
     */
    private boolean isReceiverState  = false;


    private BluetoothServer bluetoothServer;
    /**
     * Set by searchDevices after mFindBlueToothReceiver is handed to BluetoothServer. destroy
     * unregisters that receiver only when this flag is true.
     */
    private boolean isfindBlueToothReceiver ;

    /**
     * Created in usbConn for a permission request. Its broadcast reaches usbReceiver.
     */
    private PendingIntent mPermissionIntent;
    /**
     * Fetched lazily in connectUSB. usbConn relies on it being set first, which happens whenever
     * connectUSB runs before it.
     */
    private UsbManager usbManager;

    /**
     * Created and registered at most once, on the first USB permission request, and unregistered
     * in destroy.
     */
    private BroadcastReceiver mUsbReceiver;

    /**
     * Fixed prefix sent as its own write just before each ESC receipt job in
     * sendReceiptWithResponse.
     */
    private byte[] escbyte = {0x10, 0x04, 0x02};
    /**
     * Fixed prefix sent as its own write just before each TSC job in writeTSC and sendLabel.
     */
    private byte[] tscbyte = {27, 33, 63};

    /**
     * Shown in the "connected" status message when not empty. BluetoothPort clears it, and the
     * activity results and usbConn set it.
     */
    private String deviceName;
    /**
     * Address of the Bluetooth device being connected. It is added as "mac" to the connected
     * message when not empty.
     */
    private String LinkMac;
    /**
     * The callback that status broadcasts go to. Most entry points replace it, and it is invoked
     * with invokeAndKeepAlive so it can receive several updates.
     */
    private JSCallback _jsCallback;
    /**
     * Guards setLinkMac against starting a second Bluetooth connect. It is cleared by any
     * broadcast `receiver` gets and by setDisconnect.
     */
    private boolean isLinkMac = false;
    /**
     * Chooses how `receiver` words ambiguous statuses. Connect and print paths set it, and the
     * state queries clear it.
     */
    private boolean isprintState = false;
    private boolean isretState = false;

    /**
     * Header colour passed to the Bluetooth and USB device-list activities. It defaults to
     * "#2088d2" when the caller gives none.
     */
    private static String bgcolor;


/**
     * 广播查询扫描到的设备
     *

     */
    private final BroadcastReceiver mFindBlueToothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the discovery broadcasts that BluetoothServer.searchDevicesList registers
            // this receiver for. It reports "1" when discovery starts, "0" for each newly seen
            // device, and "2" when discovery ends, always through the callback stored by
            // searchDevices.
            String action = intent.getAction();
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Only unbonded devices with a name are listed, because pairedDevices covers
                // bonded ones. Devices are de-duplicated by name, so two printers with the same
                // name appear once, with the first address seen.
                if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    if (device.getName() != null) {
                        if (!foundNames.contains(device.getName())) {

                            foundNames.add(device.getName());
                            JSONObject found = new JSONObject();

                            found.put("deviceName",device.getName());
                            found.put("address",device.getAddress());

                            addDevices.add(found);
                            JSONObject _jsonObject = new JSONObject();
                            _jsonObject.put("code","0");
                            _jsonObject.put("msg","搜索中");
                            // The whole addDevices array is sent each time, so the script receives
                            // the growing list rather than only the new device.
                            _jsonObject.put("list",addDevices);
                            _jsCallback.invokeAndKeepAlive(_jsonObject);
                        }

                    }
                }
            }else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)){
                JSONObject _jsonObject = new JSONObject();
                _jsonObject.put("code","2");
                _jsonObject.put("msg","搜索结束");
                _jsCallback.invokeAndKeepAlive(_jsonObject);
                Log.i("tag", "finish discovery");
            }else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)){
                JSONObject _jsonObject = new JSONObject();
                _jsonObject.put("code","1");
                _jsonObject.put("msg","开始搜索");
                _jsCallback.invokeAndKeepAlive(_jsonObject);

                Log.i("tag", "finish statr");
            }
        }
    };

    /**
     * Names already reported in the current search. Reset by searchDevices.
     */
    private JSONArray foundNames;
    /**
     * JSON entries with deviceName and address collected during the current search, in the order
     * found.
     */
    private JSONArray addDevices;


    /**
     * 获取已配对设备列表
     * @param jsCallback
     */

    @JSMethod(uiThread = true)
    public void pairedDevices(JSCallback jsCallback){
        // Created lazily and shared with searchDevices, connectDevices and cancelSearch.
        if (bluetoothServer == null) {
            bluetoothServer = new BluetoothServer();
        }
        JSONArray array = bluetoothServer.getBluetoothList(mWXSDKInstance.getContext());
        JSONObject object = new JSONObject();
        // A null list returns without invoking the callback, so the script gets no reply in that
        // case.
        if (array == null) {
            return;
        }

        // A first element of "no" marks an empty paired list. Here "code" is an int, whereas most
        // other replies in this class put string codes.
        if (array.size() > 0 && !array.get(0).equals("no")) {
            object.put("code",0);
            object.put("msg","已配对的蓝牙设备");
            object.put("list",array);
        } else if(array.get(0).equals("no")){
            object.put("code", 1);
            object.put("msg", "未有已配对的设备");
        }
        jsCallback.invoke(object);

    }


    /**
     * 搜索设备
     */

    @JSMethod(uiThread = true)
    public void searchDevices(JSCallback jsCallback){
        // Each search starts fresh lists. foundNames is seeded with "a", so a device whose name is
        // exactly "a" is treated as already seen and is not reported.
        foundNames = new JSONArray();
        foundNames.add("a");
        // Kept so mFindBlueToothReceiver can stream results to the caller.
        _jsCallback = jsCallback;
        addDevices = new JSONArray();

        if (bluetoothServer == null) {
            bluetoothServer = new BluetoothServer();
        }
        // Set before registration so destroy knows to unregister mFindBlueToothReceiver.
        isfindBlueToothReceiver = true;
        bluetoothServer.searchDevicesList(mWXSDKInstance.getContext(),mFindBlueToothReceiver);
    }


    /**
     * //mac地址
     * @param options
     * @param jsCallback
     */
    @JSMethod(uiThread = true)
    public void connectDevices(JSONObject options, JSCallback jsCallback) {
        // Stored before validation, so later connection broadcasts reach this caller even after an
        // early return.
        _jsCallback = jsCallback;
        // Reads the "address" key, while BluetoothPort reads "mac" for the same purpose.
        String mac = options.getString("address");
        if(TextUtils.isEmpty(mac)){
            JSONObject _jsonObject = new JSONObject();
            _jsonObject.put("code","-1");
            _jsonObject.put("msg","蓝牙设备 MAC 地址不能为空");
            _jsonObject.put("list", addDevices);
            _jsCallback.invoke(_jsonObject);
            return;
        }

        // An already connected slot is reported as code "0" and left as it is. The caller has to
        // disconnect first to switch printers.
        if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] != null && DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].getConnState()) {
            JSONObject _jsonObject = new JSONObject();
            _jsonObject.put("code","0");
            _jsonObject.put("msg","已连接打印机,重新选择,请先断开打印机");
            jsCallback.invokeAndKeepAlive(_jsonObject);
            return;
        }

        if (bluetoothServer == null) {
            bluetoothServer = new BluetoothServer();
        }
        // Discovery is stopped before connecting. setLinkMac then does the actual connect on a
        // worker thread.
        bluetoothServer.cancelSearch();
        setLinkMac(mac);
    }


    /**
     * 关闭扫描
     */
    @JSMethod(uiThread = true)
    public void cancelSearch(){
        if(bluetoothServer != null)
            bluetoothServer.cancelSearch();
    }

    /**
     * 蓝牙连接
     * @param options
     * @param jsCallback
     */

    @JSMethod(uiThread = true)
    public void BluetoothPort(JSONObject options, JSCallback jsCallback){
        // Both the device list and the enable request are started with startActivityForResult, so
        // without an Activity context the call returns with no reply.
        if (!(mWXSDKInstance.getContext() instanceof Activity)) {
            return;
        }
        _jsCallback = jsCallback;
        // Cleared so the "connected" message only carries a name or address set during this
        // attempt.
        LinkMac = "";
        deviceName = "";
        if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] != null && DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].getConnState()) {
            JSONObject _jsonObject = new JSONObject();
            _jsonObject.put("code","0");
            _jsonObject.put("msg","已连接打印机,重新选择,请先断开打印机");
            jsCallback.invokeAndKeepAlive(_jsonObject);
            return;
        }

        // Registered before any connect path so the connect-state broadcasts are caught.
        if(!isReceiverState)
        setReceiver();


        bgcolor = options.getString("setBackgroundColor");
        if(TextUtils.isEmpty(bgcolor)){
            bgcolor = "#2088d2";
        }

        // A "mac" option skips the device-list screen and connects directly.
        String mac = options.getString("mac");
        if(!TextUtils.isEmpty(mac)){
            setLinkMac(mac);
            return;
        }

        isprintState = true;
        // Request code 1 is handled in onActivityResult, which opens the Bluetooth port for the
        // chosen address.
        Intent intent = new Intent(mWXSDKInstance.getContext(), BluetoothDeviceList.class);
        intent.putExtra("setBackgroundColor",bgcolor);
        ((Activity) mWXSDKInstance.getContext()).startActivityForResult(intent, 1);

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // When Bluetooth is off or absent, the system enable dialog is also started, on top of the
        // device list.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            ((Activity) mWXSDKInstance.getContext()).startActivityForResult(enableIntent, 2);
        }
        // Two seconds later, on Android P and above, coarse and fine location are requested if
        // fine location is not yet granted. Request code 200 is not handled in this class.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    if ( ContextCompat.checkSelfPermission( mWXSDKInstance.getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED ){
                        ActivityCompat.requestPermissions((Activity) mWXSDKInstance.getContext(), new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION}, 200);
                    }
                }
            }
        }, 2000);

    }

    /**
     * Starts one Bluetooth connection to `mac` and reports progress through _jsCallback.
     */
    private void setLinkMac(final  String mac){
        // A connect already in flight makes the call return silently. `receiver` clears the flag
        // on its next broadcast.
        if(isLinkMac)
            return;

        if(!isReceiverState)
        setReceiver();
        isLinkMac = true;
        LinkMac = mac;
        // isprintState decides how status broadcasts are reported. When true, CONN_STATE_FAILED is
        // reported as a connection failure and status 4 as print finished. When false, they are
        // reported as disconnected and connected. The state queries clear it.
        isprintState = true;

        // Code "2" ("connecting") is sent before the worker starts. Later states come from
        // `receiver`.
        JSONObject _jsonObject = new JSONObject();
        _jsonObject.put("code","2");
        _jsonObject.put("msg","连接中");
        _jsCallback.invokeAndKeepAlive(_jsonObject);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The thread gets its own Looper so that openPort can run on a thread able to host
                // Handlers. The looper is quit safely once openPort returns, so Looper.loop runs
                // what is already queued and then lets the thread end.
                Looper.prepare();
                // build() is relied on to place the manager into slot `id`, because the next line
                // reads it back from the shared array.
                new DeviceConnFactoryManager
                        .Build()
                        .setId(id)
                        //设置连接方式
                        .setConnMethod(DeviceConnFactoryManager.CONN_METHOD.BLUETOOTH)
                        //设置连接的蓝牙mac地址
                        .setMacAddress(mac)
                        .build();
                DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].openPort();
                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        }).start();

    }


    /**
     * 网络连接网络参数
     */
    @JSMethod(uiThread = false)
    public void connectIP(JSONObject options, JSCallback jsCallback){

        // An existing connection wins. Note that _jsCallback is not replaced in this branch.
        if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] != null && DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].getConnState()) {
            JSONObject _jsonObject = new JSONObject();
            _jsonObject.put("code","0");
            _jsonObject.put("msg","已连接打印机,重新选择,请先断开打印机");
            jsCallback.invokeAndKeepAlive(_jsonObject);
            return;
        }

        _jsCallback = jsCallback;

        if(!isReceiverState)
        setReceiver();

        // Marks the next CONN_STATE_FAILED as a connection failure (code "4") rather than a
        // disconnect.
        isprintState = true;
        String ip = options.getString("ip");
        String port = options.getString("port");
        // Both ip and port must be present. The port is parsed with Integer.parseInt, so a
        // non-numeric string throws NumberFormatException here.
        if (!TextUtils.isEmpty(ip) && !TextUtils.isEmpty(port)) {
            new DeviceConnFactoryManager.Build()
                    .setConnMethod(DeviceConnFactoryManager.CONN_METHOD.WIFI)//设置连接方式
                    .setIp(ip)//设置端口连接方式时的ip
                    .setId(id)
                    .setPort(Integer.parseInt(port))
                    .build();
            // openPort runs on the pool, so this method returns before the connection result,
            // which arrives later as a broadcast.
            threadPool = ThreadPool.getInstantiation();
            threadPool.addTask(new Runnable() {
                @Override
                public void run() {
                    DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].openPort();
                }
            });
        } else {
            // Without ip and port a dialog is shown instead. mHandler's case 9 builds and opens a
            // Wi-Fi manager from a message's "Ip" and "Port" data.
            WifiParameterConfigDialog cpd = new WifiParameterConfigDialog((Activity) mWXSDKInstance.getContext(), mHandler);
            cpd.show();
        }
    }



    /**
     * Alias of Disconnect; both go through setDisconnect.
     */
    @JSMethod(uiThread = false)
    public void disconnect(JSONObject options, JSCallback jsCallback){
        setDisconnect(jsCallback);
    }


    @JSMethod(uiThread = false)
    public void Disconnect(JSONObject options ,JSCallback jsCallback){
        setDisconnect(jsCallback);
    }


    /**
     * With no manager in the slot, replies code 1 at once. Otherwise the port is closed through
     * mHandler, and the outcome reaches the caller through `receiver`.
     */
    private void setDisconnect(JSCallback jsCallback){
        if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] == null) {
            JSONObject _jsonObject = new JSONObject();
            _jsonObject.put("code",1);
            _jsonObject.put("msg","打印机已断开");
            jsCallback.invoke(_jsonObject);
            return;
        }
        _jsCallback = jsCallback;
        // Closing is posted to mHandler, so closePort runs on the handler's looper rather than the
        // bridge thread that calls this method.
        mHandler.obtainMessage(CONN_STATE_DISCONN).sendToTarget();
        // Allows a new setLinkMac connect after a disconnect.
        isLinkMac = false;
    }

    /**
     *   TSC/ESC/CPCL 三种命令选择打印
     * @param options
     * @param jsCallback
     */
    @JSMethod(uiThread = false)
    public void Print(JSONObject options ,JSCallback jsCallback){
        // Alias of printer; both delegate to setprinter.
        setprinter(options,jsCallback);
    }

    @JSMethod(uiThread = false)
    public void printer(JSONObject options ,JSCallback jsCallback){
        setprinter(options,jsCallback);
    }

    @JSMethod(uiThread = false)
    public void writePDFToTsc(JSONObject options ,JSCallback jsCallback){
        // Sends a PDF file through the manager's writePDFToTsc. Progress codes are 1 (submitting),
        // 0 (sent), -1 (send failed), -2 (no manager) and 2 (busy).
        _jsCallback = jsCallback;
        String filePath = options.getString("filePath");
        final int  width = options.getIntValue("width");

        if(TextUtils.isEmpty(filePath))
            return;
        filePath = filePath.replace("file://","");
        final String filePaths = filePath;
        JSONObject object = new JSONObject();

        // ispdf is shared with writePDFToEsc, so only one PDF job of either kind is accepted at a
        // time.
        if (ispdf) {
            object.put("code",2);
            object.put("msg","已有打印任务在进行中...");
            _jsCallback.invokeAndKeepAlive(object);
            return;
        }
        ispdf = true;

        object.put("code",1);
        object.put("msg","打印数据提交中..");
        _jsCallback.invokeAndKeepAlive(object);

        threadPool = ThreadPool.getInstantiation();
        // Serial task, so PDF jobs do not overlap on the pool even if the flag were bypassed.
        threadPool.addSerialTask(new Runnable() {
            @Override
            public void run() {
                final File file = new File(filePaths);
                // A missing file only shows a toast. The script gets no reply beyond the earlier
                // code 1.
                if (!file.exists()) {
                    ((Activity) mWXSDKInstance.getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(App.getContext(), "pdf文档不存在!", Toast.LENGTH_LONG).show();
                        }
                    });
                    // The flag is reset on each exit path so the next PDF job can start.
                    ispdf = false;
                    return;
                }
                JSONObject object = new JSONObject();

                if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] == null) {
                    ispdf = false;
                    ((Activity) mWXSDKInstance.getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(App.getContext(), "打印机状态异常,请检查是否断开,缺纸或开盖!", Toast.LENGTH_LONG).show();
                        }
                    });
                    object.put("code",-2);
                    object.put("msg","打印机状态异常,请检查是否断开,缺纸或开盖!");
                    _jsCallback.invokeAndKeepAlive(object);

                    return;
                }
                // The boolean result chooses between code 0 and code -1.
                if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].writePDFToTsc(file, width)) {
                    object.put("code",0);
                    object.put("msg","提交打印数据成功");
                    _jsCallback.invokeAndKeepAlive(object);
                } else {
                    object.put("code",-1);
                    object.put("msg","提交打印数据失败");
                    _jsCallback.invokeAndKeepAlive(object);
                }
                ispdf = false;
            }
        });
    }

    @JSMethod(uiThread = false)
    public void getHexString(JSONObject options ,JSCallback jsCallback){
        // Converts an image into packed 1-bit raster bytes as an uppercase hex string. The reply
        // also gives the row width in bytes and the height in dots.
        int width = options.getIntValue("width");
        String imagePath = options.getString("imagePath");
        if(TextUtils.isEmpty(imagePath))
            return;

        if(!new File(imagePath).exists()){
            JSONObject object = new JSONObject();
            object.put("code",-1);
            object.put("msg","图片不存在");
            jsCallback.invoke(object);
            return;
        }

        Bitmap image = getbitmap(imagePath);
        if (image != null) {
            // Rounds the width up to a multiple of 8 so each row fills whole bytes. For example,
            // 100 becomes 104.
            int printWidth = (width + 7) / 8 * 8;
            // Keeps the aspect ratio. A 400x300 image at width 104 gives 104 * 300 / 400 = 78
            // rows.
            int printHeight = printWidth * image.getHeight() / image.getWidth();
            Bitmap grayBitmap = GpUtils.toGrayscale(image);
            Bitmap rszBitmap = GpUtils.resizeImage(grayBitmap, printWidth, printHeight);
            byte[] bytes = ImageUtils.getCompressedBinaryzationBytes(rszBitmap, true);

            String hexstring = bytesToHexString(bytes);
            JSONObject object = new JSONObject();
            object.put("code",0);
            object.put("msg","图片生成16进制字符成功");
            object.put("data",hexstring);
            // Width is returned in bytes per row, for example 104 / 8 = 13.
            object.put("width",printWidth / 8);
            object.put("height",printHeight);
            jsCallback.invoke(object);
        }else{
            JSONObject object = new JSONObject();
            object.put("code",-2);
            object.put("msg","图片处理失败");
            jsCallback.invoke(object);
        }


    }

    /**
     * Concatenates two hex digits per byte, giving a string twice the array length.
     */
    private String bytesToHexString(byte[] b) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < b.length; ++i) {
            buffer.append(byteToHexString(b[i]));
        }
        return buffer.toString();
    }

    private String byteToHexString(byte b) {
        // Masking with 0xFF reads the byte as unsigned, so -1 gives "ff" and is uppercased to
        // "FF". A single digit such as "a" for 10 is padded to "0A".
        String s = Integer.toHexString(b & 0xFF);
        if (s.length() == 1) {
            return "0" + s.toUpperCase();
        } else {
            return s.toUpperCase();
        }
    }

    /**
     * Sends raw CPCL text one line at a time. Some line types are rewritten before sending, and
     * nothing is sent back to the callback on success.
     */
    @JSMethod(uiThread = false)
    public void writeCPCL(JSONObject options,JSCallback jsCallback){
        _jsCallback = jsCallback;
        // Only checks that a manager exists, not that it is connected.
        if( DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] == null){
            JSONObject object = new JSONObject();
            object.put("code","1");
            object.put("msg","请先连接打印机!");
            jsCallback.invoke(object);
            return;
        }

        String cpcl = options.getString("cpcl");

        if (TextUtils.isEmpty(cpcl))
            return;

        // Each "\n"-separated line becomes one command. Most lines get " \r\n" appended when
        // added.
        String[] cpc = cpcl.split("\n");

        CpclCommand cpclCommand = new CpclCommand();


        for(int i = 0;i < cpc.length;i ++){
            // Graphics lines need exactly five space-separated tokens, "EG|CG width x y path". For
            // example, "EG 200 10 20 /storage/a.png" calls addEGraphics(10, 20, 200, bmp). Lines
            // with another token count are passed through unchanged.
            if(cpc[i].startsWith("CG")  || cpc[i].startsWith("EG")){
                String[] imgParams =  cpc[i].split(" ");
                if(imgParams.length == 5){
                    String graphics = imgParams[0].replace(" ","");
                    int  width = Integer.parseInt(imgParams[1].replace(" ",""));
                    int  x = Integer.parseInt(imgParams[2].replace(" ",""));
                    int  y = Integer.parseInt(imgParams[3].replace(" ",""));
                    String  imagePath = imgParams[4].replace(" ","");
                    if(!TextUtils.isEmpty(imagePath)) {
                        Bitmap bmp = getbitmap(imagePath);
                        // The extension after the last '.' picks the JPG variant for "jpg" or
                        // "jpeg", and the generic graphics call for any other extension.
                        String extension = imagePath.substring(imagePath.lastIndexOf(".") + 1).toLowerCase();
                        if(extension.equals("jpg") || extension.equals("jpeg")){
                            if(graphics.equals("EG")){
                                cpclCommand.addJPG(x,y,width,bmp);
                            }else if(graphics.equals("CG")){
                                cpclCommand.addCGJPG(x,y,width,bmp);
                            }
                        }else{
                            if(graphics.equals("EG")){
                                cpclCommand.addEGraphics(x,y,width,bmp);
                            }else if(graphics.equals("CG")){
                                cpclCommand.addCGraphics(x,y,width,bmp);
                            }
                        }
                        // The bitmap is recycled once the command builder has consumed it.
                        if(bmp != null){
                            bmp.recycle();
                        }
                    }
                }else{
                    cpclCommand.addUserCommand(cpc[i] + " \r\n");
                }
            }else if((cpc[i].startsWith("BARCODE")|| cpc[i].startsWith("VBARCODE")) && cpc[i].indexOf("QR") > 0){

                String[] qr = cpc[i].split(" ");
                if(qr != null && qr.length >= 8){

                    int margin = Integer.parseInt(qr[2]);
                    int hw = Integer.parseInt(qr[3]);
                    int M = Integer.parseInt(qr[5]);
                    int nW = Integer.parseInt(qr[7]);

                    cpclCommand.addUserCommand(String.format("%s QR %d %d M %d U %d", qr[0] ,margin, hw, M,nW) + " \r\n");
                }
            }else if(cpc[i].startsWith("MA,") || cpc[i].startsWith("QA,") || cpc[i].startsWith("HA,") || cpc[i].startsWith("LA,")){
                String[] px = cpc[i].split(",");
                if(px != null && px.length == 2)
                    cpclCommand.addUserCommand(String.format("%s,%s",px[0],px[1]) + " \r\n");

            }else if(cpc[i].startsWith("ENDQR")){
                // ENDQR gets only "\r\n", without the extra space the other lines get.
                cpclCommand.addUserCommand("ENDQR" + "\r\n");
            }
            else{
                cpclCommand.addUserCommand(cpc[i] + " \r\n");
            }
        }

        // Command type 2 is set before sending. The CPCL bytes are followed by a fixed four-byte
        // sequence in a separate write.
        DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].setPrinterCommandType(2);
        DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].sendDataImmediately( cpclCommand.getCommand());
        DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].sendDataImmediately( new byte[]{0x1d, (byte) 0x99, 0x00, 0x00});
    }

    /**
     * 支持多条
     *
     * 每行一条指令
     */
    @JSMethod(uiThread = false)
    public void writeTSC(JSONObject options,JSCallback jsCallback){
        // Sends raw TSC text line by line. BITMAP lines are turned into image commands, and
        // nothing is sent back on success.
        _jsCallback = jsCallback;
        if( DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] == null){
            JSONObject object = new JSONObject();
            object.put("code","1");
            object.put("msg","请先连接打印机!");
            jsCallback.invoke(object);
            return;
        }

        String tscText = options.getString("tsc");
        if(TextUtils.isEmpty(tscText))
            return;

        String[] tsc = tscText.split("\n");

        LabelCommand label = new LabelCommand();

        for (int n = 0; n < tsc.length; n++) {
            //image
            if (tsc[n].indexOf("BITMAP") > -1) {
                String[] paramstr = tsc[n].split(",");
                int x = 0;
                int y = 0;
                int mode = 0;
                String filepath = "";

                for (int m = 0; m < paramstr.length; m++) {
                    String str = paramstr[m].replace("BITMAP", "").replace(" ", "").trim();
                    // Parts past the fourth are ignored. A non-numeric x, y or width throws
                    // NumberFormatException from Integer.parseInt.
                    if (m == 0) {
                        x = Integer.parseInt(str);
                    } else if (m == 1) {
                        y = Integer.parseInt(str);
                    } else if (m == 2) {
                        mode = Integer.parseInt(str);
                    } else if (m == 3) {
                        filepath = str;
                    }
                }
                // A BITMAP line with no path adds no command.
                if (!TextUtils.isEmpty(filepath)) {
                    Bitmap bmp = getbitmap(filepath);
                    String extension = filepath.substring(filepath.lastIndexOf(".") + 1).toLowerCase();
                    if(extension.equals("jpg") || extension.equals("jpeg")){
                        label.drawJPGImage(x, y, mode, bmp);
                    }else{
                        label.drawImage(x, y, mode, bmp);
                    }
                    if(bmp != null){
                        bmp.recycle();
                    }
                }

            } else {
                label.addUserCommand(tsc[n] + " \r\n");
            }
        }

        // tscbyte is sent first as its own write, then the label bytes.
        Vector<Byte> buf = new Vector<Byte>(tscbyte.length);
        for (int i = 0; i < tscbyte.length; ++i) {
            buf.add(Byte.valueOf(tscbyte[i]));
        }

        DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].setPrinterCommandType(1);
        DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].sendDataImmediately(buf);

        DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].sendDataImmediately(  label.getCommand());
    }

    /**
     * Appends a TSC BITMAP command for `bitmap` to `vector`. The image is scaled to `mode` dots
     * rounded up to a multiple of 8 and thresholded to black and white first. A null bitmap adds
     * nothing.
     */
    public void drawJPGImage(int x, int y, int mode, Bitmap bitmap ,Vector<Byte> vector) {
        if (bitmap == null) {
            return;
        }
        // Rounds the width up to whole bytes, so 203 becomes 208, which is 26 bytes per row in the
        // header.
        int width = (mode + 7) / 8 * 8;
        int height = bitmap.getHeight() * width / bitmap.getWidth();

        Bitmap thresholded = ImageUtils.threshold(GpUtils.resizeImage(bitmap, width, height),true);
        // Header fields are x, y, bytes per row, rows and mode 0, followed by the raster bytes and
        // a CRLF.
        String head = "BITMAP " + x + "," + y + "," + width / 8 + "," + height + ",0,";
        this.addStrToCommand(head,vector);
        /*
         *  每个字节代表8个像素点，将每个字节通过公式计算，转换成通信指令的字节
         */
        byte is[] = ImageUtils.getCompressedBinaryzationBytes(thresholded,false);
        // When the scaled width is not a multiple of 8, the array is walked in strides of `width`
        // entries and 0xFF >> margin is ORed into the last entry of each stride. With margin 3
        // that sets the low five bits (0x1F).
        int margin = thresholded.getWidth() % 8;
        if(margin != 0){
            for(int i = 0;i < is.length;i += width){
                is[i + width -1] |= (byte) (0xFF >> margin);
            }
        }
        for (int i = 0;i < is.length;i ++){
            vector.add(is[i]);
        }
        this.addStrToCommand("\r\n",vector);
    }
    /**
     * Same layout as drawJPGImage but without the threshold step, and with no null check, so
     * `bitmap` must not be null.
     */
    public void drawImage(int x, int y, int mode, Bitmap bitmap ,Vector<Byte> vector ) {
        int width = (mode + 7) / 8 * 8;
        int height = bitmap.getHeight() * width / bitmap.getWidth();
        Bitmap rszBitmap = GpUtils.resizeImage(bitmap, width, height);
        String head = "BITMAP " + x + "," + y + "," + width / 8 + "," + height + ",0,";
        this.addStrToCommand(head, vector);
        byte is[] = ImageUtils.getCompressedBinaryzationBytes(rszBitmap,false);
        int margin = rszBitmap.getWidth() % 8;
        if(margin != 0){
            for(int i = 0;i < is.length;i += width){
                is[i + width -1] |= (byte) (0xFF >> margin);
            }
        }
        for (int i = 0;i < is.length;i ++){
            vector.add(is[i]);
        }
        this.addStrToCommand("\r\n",vector);
    }

    /**
     * Encodes `str` as GB18030 and appends its bytes. An empty string adds nothing.
     */
    private void addStrToCommand(String str,Vector<Byte> vector) {
        byte[] bs = null;
        if (!str.equals("")) {
            try {
                bs = str.getBytes("GB18030");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            for (int i = 0; i < bs.length; i++) {
                vector.add(bs[i]);
            }
        }

    }



    /**
     * True while a PDF job from writePDFToEsc or writePDFToTsc is queued or running.
     */
    private boolean ispdf = false;
    /**
     * pdf协议打印
     * @param options "filePath : ‘文件路径’"
     */
    @JSMethod(uiThread = true)
    public void writePDFToEsc(JSONObject options, JSCallback jsCallback) {
        // ESC counterpart of writePDFToTsc, with the same busy flag, reply codes and serial queue.
        // The only difference is the manager's writePDFToEsc call.
        _jsCallback = jsCallback;
        String filePath = options.getString("filePath");
        final int  width = options.getIntValue("width");

        if(TextUtils.isEmpty(filePath))
            return;
        filePath = filePath.replace("file://","");
        final String filePaths = filePath;
        JSONObject object = new JSONObject();

        if (ispdf) {
            object.put("code",2);
            object.put("msg","已有打印任务在进行中...");
            _jsCallback.invokeAndKeepAlive(object);
            return;
        }
        ispdf = true;

        object.put("code",1);
        object.put("msg","打印数据提交中..");
        _jsCallback.invokeAndKeepAlive(object);

        threadPool = ThreadPool.getInstantiation();
        threadPool.addSerialTask(new Runnable() {
            @Override
            public void run() {
                final File file = new File(filePaths);
                if (!file.exists()) {
                    ((Activity) mWXSDKInstance.getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(App.getContext(), "pdf文档不存在!", Toast.LENGTH_LONG).show();
                        }
                    });
                    ispdf = false;
                    return;
                }
                JSONObject object = new JSONObject();

                if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] == null) {
                    ispdf = false;
                    ((Activity) mWXSDKInstance.getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(App.getContext(), "打印机状态异常,请检查是否断开,缺纸或开盖!", Toast.LENGTH_LONG).show();
                        }
                    });
                    object.put("code",-2);
                    object.put("msg","打印机状态异常,请检查是否断开,缺纸或开盖!");
                    _jsCallback.invokeAndKeepAlive(object);

                    return;
                }
                if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].writePDFToEsc(file, width)) {
                    object.put("code",0);
                    object.put("msg","提交打印数据成功");
                    _jsCallback.invokeAndKeepAlive(object);
                } else {
                    object.put("code",-1);
                    object.put("msg","提交打印数据失败");
                    _jsCallback.invokeAndKeepAlive(object);
                }
                ispdf = false;
            }
        });
    }

    //小票
    private void setprinter(JSONObject options,JSCallback jsCallback) {
        // Shared body of Print and printer. It queues one ESC or TSC job on the thread pool; the
        // job's outcome comes only through status broadcasts.
        Log.i("DeviceConnFac","===打印小票===");

            if(!isReceiverState)
        setReceiver();
        _jsCallback = jsCallback;

        JSONObject object = new JSONObject();
        // Printing needs a manager that reports it is connected. Otherwise code "1" is returned
        // and nothing is queued.
        if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] == null || !DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].getConnState()) {
            object.put("code","1");
            object.put("msg","请先连接打印机!");
            jsCallback.invokeAndKeepAlive(object);
            return;
        }
        // Makes status 4 from the printer read as "print finished" instead of "connected".
        isprintState = true;
         threadPool = ThreadPool.getInstantiation();
        String TSC = options.getString("TSC");
        String ESC = options.getString("ESC");

        // ESC is checked first, so when both ESC and TSC are given only the receipt is printed.
        if (!TextUtils.isEmpty(ESC)) {
            // openbox 1 pulses the drawer before the receipt content and 2 after it. Other values
            // never pulse.
            final int openbox = options.getIntValue("openbox");
            threadPool.addTask(new Runnable() {
                @Override
                public void run() {
                    // The command type is set to ESC and then read back. If the manager does not
                    // report ESC, a "choose printer command" toast is shown through mHandler and
                    // nothing is sent.
                    DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].setPrinterCommandType(0);
                    if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].getCurrentPrinterCommand() == PrinterCommand.ESC) {
                        // With isArray, "ESC" is an array of arrays, and each non-null inner array
                        // is printed as its own receipt with its own init, cut and status query.
                        if(options.getBooleanValue("isArray")){
                            JSONArray array = options.getJSONArray("ESC");

                            for(int i = 0;i < array.size();i ++){
                                JSONObject _object = new JSONObject();
                                JSONArray n_array = array.getJSONArray(i);
                                if(n_array != null) {
                                    _object.put("ESC",array.getJSONArray(i));
                                    sendReceiptWithResponse(_object,openbox);
                                }
                            }
                        }else {
                            sendReceiptWithResponse(options, openbox);
                        }
                    } else {
                        mHandler.obtainMessage(PRINTER_COMMAND_ERROR).sendToTarget();
                    }
                }
            });
        }
        else if (!TextUtils.isEmpty(TSC)) {
            threadPool.addTask(new Runnable() {
                @Override
                public void run() {
                    // Same flow as the ESC branch but for labels. With isArray, each non-null
                    // inner array of "TSC" becomes a separate sendLabel call.
                    DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].setPrinterCommandType(1);
                    if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].getCurrentPrinterCommand() == PrinterCommand.TSC) {

                        if(options.getBooleanValue("isArray")){
                            JSONArray array = options.getJSONArray("TSC");

                            for(int i = 0;i < array.size();i ++){
                                JSONObject _object = new JSONObject();
                                JSONArray n_array = array.getJSONArray(i);
                                if(n_array != null) {
                                    _object.put("TSC", array.getJSONArray(i));
                                    sendLabel(_object);
                                }
                            }
                        }else {
                            sendLabel(options);
                        }
                    } else {
                        mHandler.obtainMessage(PRINTER_COMMAND_ERROR).sendToTarget();
                    }
                }
            });
        }


    }

    /**
     * Asks the printer for its status. isprintState is cleared so status 4 is reported as "printer
     * connected" (code "0") and a failed state as disconnected. The answer reaches _jsCallback
     * through `receiver`.
     */
    @JSMethod(uiThread = true)
    public void PrinterState(JSONObject options,final JSCallback jsCallback){
        _jsCallback = jsCallback;
        isprintState = false;
        ThreadPool.getInstantiation().addTask(new Runnable() {
            @Override
            public void run() {
                if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] != null) {

                    DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].queryCommand();
                }else{
                    JSONObject object = new JSONObject();
                    object.put("code","1");
                    object.put("msg","请先连接打印机!");
                    jsCallback.invoke(object);
                }
            }
        });

    }

    /**
     * Same as PrinterState except that the "not connected" reply tolerates a null callback.
     */
    @JSMethod(uiThread = true)
    public void state(JSONObject options  ,final JSCallback jsCallback){
        _jsCallback = jsCallback;
        isprintState = false;
        ThreadPool.getInstantiation().addTask(new Runnable() {
            @Override
            public void run() {
                if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] != null) {

                    DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].queryCommand();
                }else{
                    JSONObject object = new JSONObject();
                    object.put("code","1");
                    object.put("msg","请先连接打印机!");
                    if(jsCallback != null)
                        jsCallback.invoke(object);
                }
            }
        });

    }


    /**
     * Sends an initialise command followed by a drawer pulse on FOOT.F2. It does not check
     * connection state and replies only when no manager exists.
     */
    @JSMethod(uiThread = false)
    public void openBox(JSCallback jsCallback){
        if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] == null) {
            JSONObject object = new JSONObject();
            object.put("code","1");
            object.put("msg","请先连接打印机!");
            if(jsCallback != null)
                jsCallback.invoke(object);
            return;
        }

        EscCommand esc = new EscCommand();
        esc.addInitializePrinter();
        esc.addGeneratePlus(LabelCommand.FOOT.F2, (byte) 255, (byte) 255);

        Vector<Byte> datas = esc.getCommand();
        DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].sendDataImmediately(datas);
    }




    /**
     * Builds one TSC label job from the "TSC" array. Each element may carry several keys, applied
     * in a fixed order: page setup, text, bar and box, barcode, QR code, image.
     */
    void sendLabel(JSONObject options) {


        JSONArray array = options.getJSONArray("TSC");
        LabelCommand tsc = new LabelCommand();

        for (int i = 0 ; i < array.size();i ++) {

            JSONObject object = array.getJSONObject(i);
            {
                Integer gap = object.getInteger("gap");
                // Page setup happens only for elements that have "gap", usually the first one.
                // Elements without it just draw.
                if(gap != null) {
                    // 设置标签尺寸，按照实际尺寸设置
                    tsc.addSize(object.getIntValue("width"), object.getIntValue("height"));
                    // 设置标签间隙，按照实际尺寸设置，如果为无间隙纸则设置为0
                    tsc.addGap(object.getInteger("gap"));
                    if(object.getIntValue("density") > 0)
                        tsc.addDensity(LabelCommand.DENSITY.valueOf("DNESITY" + object.getIntValue("density")));
                    if(object.getIntValue("offset") > 0)
                        tsc.addOffset(object.getIntValue("offset") );

                    // 设置打印方向
                    tsc.addDirection(object.getIntValue("direction") == 0 ? LabelCommand.DIRECTION.FORWARD : LabelCommand.DIRECTION.BACKWARD,object.getIntValue("mirror") == 0 ? LabelCommand.MIRROR.NORMAL : LabelCommand.MIRROR.MIRROR);
                    // 开启带Response的打印，用于连续打印
                    tsc.addQueryPrinterStatus(LabelCommand.RESPONSE_MODE.ON);
                    // 设置原点坐标
                    tsc.addReference(object.getIntValue("x"), object.getIntValue("y"));

                    // 清除打印缓冲区
                    tsc.addCls();
                }
            }
            // 绘制简体中文
            {
                String text = object.getString("text");
                if (!TextUtils.isEmpty(text)) {
                    // Text always uses the 24-dot simplified Chinese font. Rotation and the x and
                    // y multipliers are mapped by Rotation and Scal.
                    LabelCommand.ROTATION rotation = Rotation(object.getIntValue("rotation"));
                    LabelCommand.FONTMUL xscal = Scal(object.getIntValue("xscal"));
                    LabelCommand.FONTMUL yscal = Scal(object.getIntValue("yscal"));

                    tsc.addText(object.getIntValue("x"), object.getIntValue("y"),
                            LabelCommand.FONTTYPE.SIMPLIFIED_24_CHINESE, rotation,
                            xscal, yscal,
                            text);
                }
            }

            {

                JSONObject bar = object.getJSONObject("addBar");
                if (bar != null) {
                    // addBar and addBox are nested objects with their own coordinates, independent
                    // of the element's x and y.
                    tsc.addBar(bar.getIntValue("x"), bar.getIntValue("y"), bar.getIntValue("width"), bar.getIntValue("height"));
                }

                JSONObject box = object.getJSONObject("addBox");
                if(box != null)
                    tsc.addBox(box.getIntValue("x"), box.getIntValue("y"), box.getIntValue("xend"), box.getIntValue("yend"), box.getIntValue("thickness"));

            }


            {
                String barcode = object.getString("barcode");
                if(!TextUtils.isEmpty(barcode)) {
                    // Missing or unrecognised type names fall back to CODE128. "ITF" maps to
                    // ITF25.
                    String t = Objects.toString(object.getString("type"), "CODE128");
                    LabelCommand.BARCODETYPE type = LabelCommand.BARCODETYPE.CODE128;

                    if(t.equals("CODE93"))
                        type = LabelCommand.BARCODETYPE.CODE93;
                    if(t.equals("CODE39"))
                        type = LabelCommand.BARCODETYPE.CODE39;
                    if(t.equals("UPCA"))
                        type = LabelCommand.BARCODETYPE.UPCA;
                    if(t.equals("UPCE"))
                        type = LabelCommand.BARCODETYPE.UPCE;
                    if(t.equals("EAN13"))
                        type = LabelCommand.BARCODETYPE.EAN13;
                    if(t.equals("EAN8"))
                        type = LabelCommand.BARCODETYPE.EAN8;
                    if(t.equals("ITF"))
                        type = LabelCommand.BARCODETYPE.ITF25;
                    if(t.equals("CODABAR"))
                        type = LabelCommand.BARCODETYPE.CODABAR;

                    // Human-readable text is on unless "readable" is explicitly false. A missing
                    // key keeps it on.
                    LabelCommand.READABEL readabel = LabelCommand.READABEL.EANBEL;
                    if (Boolean.FALSE.equals(object.getBoolean("readable")))
                        readabel = LabelCommand.READABEL.DISABLE;

                    // Narrow bar width is fixed at 2, and the wide width comes from "width", with
                    // 0 or missing giving 2. For example, width 3 gives narrow 2 and wide 3.
                    tsc.add1DBarcode(object.getIntValue("x"), object.getIntValue("y"), type,
                            object.getIntValue("height"), readabel, Rotation(object.getIntValue("rotation")), 2, (object.getIntValue("width") == 0 ? 2 : object.getIntValue("width")), barcode);
                }

            }

            {
                String qr = object.getString("qrcode");
                if(!TextUtils.isEmpty(qr)) {
                    // Error correction is case-insensitive. Any value other than L, M, Q or H
                    // keeps level L.
                    LabelCommand.EEC eec = LabelCommand.EEC.LEVEL_L;
                    String l = object.getString("eec");
                    if (!TextUtils.isEmpty(l)) {
                        String s = l.toUpperCase();
                        switch (s) {
                            case "L":
                                eec = LabelCommand.EEC.LEVEL_L;
                                break;
                            case "M":
                                eec = LabelCommand.EEC.LEVEL_M;
                                break;
                            case "Q":
                                eec = LabelCommand.EEC.LEVEL_Q;
                                break;
                            case "H":
                                eec = LabelCommand.EEC.LEVEL_H;
                                break;
                        }
                    }

                    // The element's "width" is used as the QR cell width.
                    tsc.addQRCode(object.getIntValue("x"), object.getIntValue("y"), eec, object.getIntValue("width"), Rotation(object.getIntValue("rotation")),qr);
                }

            }

            // 绘制图片
            {

                String basepath = object.getString("image");
                if(!TextUtils.isEmpty(basepath)) {
                    Bitmap bmp = getbitmap(basepath);
                    // "jpg" or "jpeg" after the last '.' selects drawJPGImage; other extensions
                    // use drawImage. getbitmap returning null is passed straight to the builder.
                    String extension = basepath.substring(basepath.lastIndexOf(".") + 1).toLowerCase();
                    if(extension.equals("jpg") || extension.equals("jpeg")){
                        tsc.drawJPGImage(object.getIntValue("x"), object.getIntValue("y"), object.getIntValue("width"), bmp);
                    }else{
                        tsc.drawImage(object.getIntValue("x"), object.getIntValue("y"), object.getIntValue("width"), bmp);
                    }
                    if(bmp != null){
                        bmp.recycle();
                    }
                }

            }
        }

        // The number of copies comes from the first element's "page" when that element has "gap".
        // Otherwise, or without "page", one copy is printed.
        JSONObject first = array.getJSONObject(0);
        {

            if(first.getInteger("gap") != null){
                tsc.addPrint(first.getInteger("page") != null ? first.getInteger("page") : 1, 1);
            }else{
                tsc.addPrint(1,1);
            }
        }
        // A beep, speed 4 and a cash-drawer pulse on FOOT.F5 follow the print command in every
        // label job.
        tsc.addSound(2, 100);
        tsc.addSpeed(LabelCommand.SPEED.SPEED4);
        // 配置纸箱参数
        tsc.addCashdrwer(LabelCommand.FOOT.F5, 255, 255);
        Vector<Byte> datas = tsc.getCommand();



        // 发送数据
        if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] == null){
            return;
        }
        Vector<Byte> buf = new Vector<Byte>(tscbyte.length);
        for (int i = 0; i < tscbyte.length; ++i) {
            buf.add(Byte.valueOf(tscbyte[i]));
        }

        DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].sendDataImmediately(buf);
        DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].sendDataImmediately(datas);
    }

    /**
     * Maps 90, 180 and 270 to the matching rotation. Any other value, including 0 or a missing key
     * read as 0, gives ROTATION_0.
     */
    private LabelCommand.ROTATION Rotation(Integer a ){
        LabelCommand.ROTATION rotation = LabelCommand.ROTATION.ROTATION_0;

        if(a == 90)
            rotation = LabelCommand.ROTATION.ROTATION_90;
        else if(a == 180)
            rotation = LabelCommand.ROTATION.ROTATION_180;
        else if(a== 270)
            rotation = LabelCommand.ROTATION.ROTATION_270;
        else
            rotation = LabelCommand.ROTATION.ROTATION_0;

        return rotation;
    }

    /**
     * Maps 2 through 10 to MUL_2 through MUL_10. Any other value, including 0 from a missing key,
     * gives MUL_1.
     */
    private LabelCommand.FONTMUL Scal(Integer a ){
        LabelCommand.FONTMUL scale = LabelCommand.FONTMUL.MUL_1;

        if(a == 2)
            scale = LabelCommand.FONTMUL.MUL_2;
        else if(a == 3)
            scale = LabelCommand.FONTMUL.MUL_3;
        else if(a== 4)
            scale = LabelCommand.FONTMUL.MUL_4;
        else if(a== 5)
            scale = LabelCommand.FONTMUL.MUL_5;
        else if(a== 6)
            scale = LabelCommand.FONTMUL.MUL_6;
        else if(a== 7)
            scale = LabelCommand.FONTMUL.MUL_7;
        else if(a== 8)
            scale = LabelCommand.FONTMUL.MUL_8;
        else if(a== 9)
            scale = LabelCommand.FONTMUL.MUL_9;
        else if(a== 10)
            scale = LabelCommand.FONTMUL.MUL_10;
        else
            scale = LabelCommand.FONTMUL.MUL_1;

        return scale;
    }

    /**
     * Builds one ESC receipt from the "ESC" array. Each element is one block whose keys add text,
     * columns, image, barcode or QR code and then a line feed or cut. The whole job ends with a
     * feed, a cut and a status query.
     */
    void sendReceiptWithResponse(JSONObject options ,int openbox ) {

        JSONArray array = options.getJSONArray("ESC");
        EscCommand esc = new EscCommand();
        esc.addInitializePrinter();
        if (openbox == 1)
            esc.addGeneratePlus(LabelCommand.FOOT.F2, (byte) 255, (byte) 255);

        String type;


        for (int i = 0;i < array.size();i ++){
            JSONObject object = array.getJSONObject(i);
            String font  = object.getString("font");
            String feedLines  = object.getString("bottom");
            String align  = object.getString("center");
            JSONArray left   =  object.getJSONArray("left");
            String text =  object.getString("text");
            JSONArray titles  = object.getJSONArray("title");
            String image  =  object.getString("image");
            String width   = object.getString("width");
            String barcode =  object.getString("barcode");
            type =   object.getString("type");
            String height  = object.getString("height");
            String position =  object.getString("position");
            String qrcode  = object.getString("qrcode");
            String moduleSize =   object.getString("size");
            String cut   =  object.getString("cut");
            String eclevel  = object.getString("errorlevel");
            int  reversemode  = object.getIntValue("reversemode");
            int  rightspacing = object.getIntValue("rightspacing");
            String pagewidth =  object.getString("pageWidth");
            // The character set name must match an EscCommand.CHARACTER_SET constant, or valueOf
            // throws. It defaults to CHINA and is applied only inside the font block.
            String characterset  = object.getString("char");
            if(characterset == null ){
                characterset = "CHINA";
            }
            int  rotatin  =object.getIntValue("rotatin");
            int  zoom  = object.getIntValue("zoom");

            if(TextUtils.isEmpty(eclevel))
                eclevel = "L";


            // Rotation is sent for every element, so it does not carry over: a missing "rotatin"
            // turns it off.
            esc.addTurn90ClockWiseRotatin(rotatin ==0 ? EscCommand.ENABLE.OFF : EscCommand.ENABLE.ON);

            // Underline, character set, reverse, spacing, print mode and size are reset only when
            // "font" is set. An element without "font" therefore inherits the previous element's
            // formatting.
            if(!TextUtils.isEmpty(font)){

                esc.addTurnUnderlineModeOnOrOff(EscCommand.UNDERLINE_MODE.OFF);
                esc.addSelectInternationalCharacterSet(EscCommand.CHARACTER_SET.valueOf(characterset));

                if(reversemode > 0){
                    esc.addTurnReverseModeOnOrOff(reversemode ==0 ? EscCommand.ENABLE.OFF : EscCommand.ENABLE.ON);
                }else{
                    esc.addTurnReverseModeOnOrOff(EscCommand.ENABLE.OFF);
                }
                // Spacing is truncated to a byte, so 300 becomes 44.
                if(rightspacing > 0)
                esc.addSetRightSideCharacterSpacing( (byte)rightspacing);
                else
                    esc.addSetRightSideCharacterSpacing((byte) 0);
                esc.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF);

                esc.addSetCharcterSize(EscCommand.WIDTH_ZOOM.MUL_1, EscCommand.HEIGHT_ZOOM.MUL_1);

                // Recognised fonts are "bold", "max" (double height and width at 2x2 size),
                // "underline" and "underline|bold". Any other value keeps the plain defaults just
                // sent.
                if(font.equals("bold"))
                    esc.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.ON, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF);
                if((font.equals("max"))) {
                    esc.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF, EscCommand.ENABLE.ON, EscCommand.ENABLE.ON, EscCommand.ENABLE.OFF);
                    esc.addSetCharcterSize(EscCommand.WIDTH_ZOOM.MUL_2, EscCommand.HEIGHT_ZOOM.MUL_2);
                }
                if(font.equals("underline"))
                    esc.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.ON);
                if (font.equals("underline|bold"))
                    esc.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.ON, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.ON);

                if(( zoom >0)){
                    // Maps the "zoom" value to the size byte placed at command[2]: 1 to 7 become 0x11
                    // to 0x17, and any other positive value becomes 0x10. The starting value of t
                    // is always overwritten by the switch. Only the third byte of the command
                    // changes between zoom levels.
                    byte t = (byte) (zoom - 1);
                    byte[] command = {29, 33,0x00};
                    switch (zoom){
                        case 1:
                            t = 0x11;
                            break;
                        case 2:
                            t = 0x12;
                            break;
                        case 3:
                            t = 0x13;
                            break;
                        case 4:
                            t = 0x14;
                            break;
                        case 5:
                            t = 0x15;
                            break;
                        case 6:
                            t = 0x16;
                            break;
                        case 7:
                            t = 0x17;
                            break;
                        default:
                            t = 0x10;
                            break;
                    }
                    command[2] = t;
                    esc.addUserCommand(command);
                }

            }
            // The "center" key carries the justification value: center, left or right. An unset or
            // unknown value leaves the previous justification in place.
            if(!TextUtils.isEmpty(align)) {

                if (align.equals("center"))
                    esc.addSelectJustification(EscCommand.JUSTIFICATION.CENTER);
                else if (align.equals("left"))
                    esc.addSelectJustification(EscCommand.JUSTIFICATION.LEFT);
                else if (align.equals("right"))
                    esc.addSelectJustification(EscCommand.JUSTIFICATION.RIGHT);

            }

            if( !TextUtils.isEmpty(text)) {
                esc.addText(text);
            }

            // Each title is placed at the matching "left" offset. An offset of 0 sends a
            // motion-unit command instead of an absolute position, and "left" needs at least as
            // many entries as "title".
            if(titles != null && !titles.isEmpty() && left != null){
                for(int m = 0;m < titles.size();m ++) {
                    int move = left.getInteger(m);
                    if (move == 0) {
                        esc.addSetHorAndVerMotionUnits((byte) 43, (byte) 0); //调距（表示出中间间距）
                    } else {
                        esc.addSetAbsolutePrintPosition((short) move);//绝对位置,移动距离，将指针之前一个空位置移动指定宽度后打（写）入（一个字符）（与字符间距有冲突）
                    }
                    esc.addText(titles.getString(m));
                }
            }

            // Two-column padding uses the character count of "pageWidth", not its numeric value.
            // With a 32-character pageWidth, "合计" (width 4) and "12.00" (width 5) get 23 spaces. A
            // zero or negative gap adds no spaces.
            if(!TextUtils.isEmpty(pagewidth)){
                if(titles != null && titles.size() == 2){
                    String l = titles.getString(0);
                    String r = titles.getString(1);
                    int g = pagewidth.length() - getStrlength(l) - getStrlength(r);
                    String s = "";
                    for(int m = 0;m < g;m ++){
                        s += " ";
                    }
                    esc.addText(l +s +r );
                }
            }

            // An image needs a numeric "width" string, because Integer.valueOf parses it here.
            if (!TextUtils.isEmpty(image)) {
                Bitmap mBitmap = getbitmap(image);
                esc.drawImage(mBitmap ,Integer.valueOf(width));
                if(mBitmap !=null){
                    mBitmap.recycle();
                }
            }
            // A barcode needs "position", "height", "width" and "type" to be present. Height and
            // width are cast to single bytes.
            if (!TextUtils.isEmpty(barcode)) {


                if (position.equals("BELOW"))
                    esc.addSelectPrintingPositionForHRICharacters(EscCommand.HRI_POSITION.BELOW);
                if (position.equals("NO_PRINT"))
                    esc.addSelectPrintingPositionForHRICharacters(EscCommand.HRI_POSITION.NO_PRINT);
                if (position.equals("ABOVE"))
                    esc.addSelectPrintingPositionForHRICharacters(EscCommand.HRI_POSITION.ABOVE);
                int h = Integer.valueOf(height);
                int w = Integer.valueOf(width);
                esc.addSetBarcodeHeight((byte) h);
                esc.addSetBarcodeWidth((byte) w);
                if (type.equals("CODE128")) {
                    // CODE128 data shorter than 15 characters is encoded with genCodeB. Longer
                    // data uses genCode128.
                    if( barcode.length() < 15)
                    esc.addCODE128(esc.genCodeB(barcode));
                    else
                        esc.addCODE128(esc.genCode128(barcode));

                }

                if (type.equals("CODE93"))
                    esc.addCODE93(esc.genCodeB(barcode));
                if (type.equals("CODE39"))
                    esc.addCODE39(esc.genCodeB(barcode));
                if (type.equals("UPCA"))
                    esc.addUPCA(esc.genCodeB(barcode));
                if (type.equals("UPCE"))
                    esc.addUPCE(esc.genCodeB(barcode));
                if (type.equals("EAN13"))
                    esc.addEAN13(esc.genCodeB(barcode));
                if (type.equals("EAN8"))
                    esc.addEAN8(esc.genCodeB(barcode));
                if (type.equals("ITF"))
                    esc.addITF(esc.genCodeB(barcode));
                if (type.equals("CODABAR"))
                    esc.addCODABAR(esc.genCodeB(barcode));

            }

            // A QR code needs a numeric "size", which is cast to a byte as the module size.
            if (!TextUtils.isEmpty(qrcode)) {
                // 纠错等级以字符 '0'~'3' 发送，默认 L
                int level = 48;
                if (eclevel.equals("M"))
                    level = 49;
                if (eclevel.equals("Q"))
                    level = 50;
                if (eclevel.equals("H"))
                    level = 51;
                esc.addSelectErrorCorrectionLevelForQRCode((byte) level);
                esc.addSelectSizeOfModuleForQRCode((byte) Integer.parseInt(moduleSize));
                esc.addStoreQRCodeData(qrcode);
                esc.addPrintQRCode();
            }

            // "bottom" gives the number of lines to feed. Without it a single line feed prints the
            // buffered line.
            if(!TextUtils.isEmpty(feedLines)){
                esc.addPrintAndFeedLines((byte) Integer.parseInt(feedLines));
            }else{
                esc.addPrintAndLineFeed(); //打印并进纸一行(使用打印缓冲区中的数据进行打印，并根据当前行间距进行进纸)
            }

            if(!TextUtils.isEmpty(cut))
                esc.addCutAndFeedPaper((byte) Integer.parseInt(cut));

        }

        if(openbox == 2)
            esc.addGeneratePlus(LabelCommand.FOOT.F2, (byte) 255, (byte) 255);


        // These trailing steps run once per job, after all elements: feed 2 lines, cut with feed
        // 10, then query status.
        esc.addPrintAndFeedLines((byte) 2);
        esc.addCutAndFeedPaper((byte) 10);
        esc.addQueryPrinterStatus();
        Vector<Byte> datas = esc.getCommand();

        // escbyte is written first as a separate send, then the receipt bytes.
        Vector<Byte> buf = new Vector<Byte>(escbyte.length);
        for (int i = 0; i < escbyte.length; ++i) {
            buf.add(Byte.valueOf(escbyte[i]));
        }

        DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].sendDataImmediately(buf);
        DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].sendDataImmediately(datas);
    }

    /**
     * Counts display width for column padding. Characters from U+0391 to U+FFE5 count 2 and others
     * count 1, so "合计A" gives 5.
     */
    private int getStrlength(String str){

        int strlength = 0;
        int i = 0 ;
        while (i < str.length()) {
            String str_i = str.substring(i, i + 1);
            if (str_i.matches("[\u0391-\uFFE5]")) {
                strlength = strlength + 2;
            } else {
                strlength = strlength + 1;
            }
            i++;
        }
        return strlength;
    }


    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * built the module. Worker threads and bridge calls post here to show toasts, close the port
     * or open a Wi-Fi connection.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            Log.i("BLUETOOTH","what---:" + msg.what);
            switch (msg.what) {

                case PRINTER_COMMAND_ERROR:
                    Utils.toast(mWXSDKInstance.getContext(), mWXSDKInstance.getContext().getString(R.string.str_choice_printer_command));
                    break;
                case CONN_PRINTER:
                    Utils.toast(mWXSDKInstance.getContext(), mWXSDKInstance.getContext().getString(R.string.str_cann_printer));
                    break;
                // Closes the port in the shared slot. The resulting disconnect broadcast is what
                // tells the script.
                case CONN_STATE_DISCONN:
                    Log.e("BLUETOOTH","===执行断开==");
                    if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] != null) {
                        DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].closePort(id);
                    }
                    break;
                // Builds and opens a Wi-Fi connection from the message's "Ip" and "Port" data, in
                // the same way as connectIP.
                case 9:
                    String ip = msg.getData().getString("Ip");
                    String port = msg.getData().getString("Port");
                    new DeviceConnFactoryManager.Build()
                            .setConnMethod(DeviceConnFactoryManager.CONN_METHOD.WIFI)//设置连接方式
                            .setIp(ip)//设置端口连接方式时的ip
                            .setId(id)
                            .setPort(Integer.parseInt(port))
                            .build();
                    threadPool = ThreadPool.getInstantiation();

                    threadPool.addTask(new Runnable() {
                        @Override
                        public void run() {
                            DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].openPort();
                        }
                    });
                    break;

                default:
                    break;
            }
        }
    };


    /**
     * A null Intent, as when a list screen is closed without a choice, is ignored with no reply.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode,resultCode,data);
        if(data == null)
            return;
        switch (requestCode) {
            // 蓝牙设备列表
            case 1:
                // The Bluetooth list result connects on the calling thread, unlike setLinkMac,
                // which uses its own thread.
                if (resultCode == Activity.RESULT_OK) {
                    // 获取蓝牙Mac地址
                    String address = data.getStringExtra("address");
                    JSONObject _jsonObject = new JSONObject();
                    _jsonObject.put("code","2");
                    _jsonObject.put("msg","连接中");
                    _jsCallback.invokeAndKeepAlive(_jsonObject);

                    LinkMac = address;
                    deviceName = data.getStringExtra("deviceName");

                    new DeviceConnFactoryManager
                            .Build()
                            //设置id
                            .setId(id)
                            //设置连接方式
                            .setConnMethod(DeviceConnFactoryManager.CONN_METHOD.BLUETOOTH)
                            //设置连接的蓝牙mac地址
                            .setMacAddress(address)
                            .build();
                    //打开端口
                    DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].openPort();
                }
                break;
            // USB设备列表
            case 2:
                // The USB list returns a device name. It goes through usbConn, which handles the
                // permission request if needed.
                if (resultCode == Activity.RESULT_OK) {
                    String address = data.getStringExtra("usb_name");
                    deviceName  = address;
                    LinkMac = "";
                    usbConn(address);
                }
                break;
            // 串口参数
            case 6:
                // The serial-port reply uses the key "state" instead of "code". The port is opened
                // only when both a non-zero baud rate and a path are returned.
                if (resultCode == Activity.RESULT_OK) {
                    int baudrate = data.getIntExtra("SerialPortBaudrate", 0);
                    String serialPortPath = data.getStringExtra("SerialPortPath");

                    JSONObject _jsonObject = new JSONObject();
                    _jsonObject.put("state","2");
                    _jsonObject.put("msg","连接中");
                    _jsCallback.invokeAndKeepAlive(_jsonObject);

                    if (baudrate != 0 && !TextUtils.isEmpty(serialPortPath)) {
                        new DeviceConnFactoryManager
                                .Build()
                                .setConnMethod(DeviceConnFactoryManager.CONN_METHOD.SERIAL_PORT)//设置连接方式
                                .setId(id)
                                .setBaudrate(baudrate)//设置波特率
                                .setSerialPort(serialPortPath)//设置串口号
                                .build();
                        DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].openPort();
                    }
                }
                break;
        }
    }





    private void setReceiver(){
        Log.e("BLUETOOTH",  "注册广播" );
        // A single receiver handles USB permission, USB detach, printer status and connect-state
        // broadcasts. isReceiverState keeps it from being registered twice.
        IntentFilter filter = new IntentFilter("com.android.example.USB_PERMISSION");
        // USB detach is routed to the same disconnect handling as an explicit disconnect.
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(DeviceConnFactoryManager.ACTION_QUERY_PRINTER_STATE);

        filter.addAction(DeviceConnFactoryManager.ACTION_CONN_STATE);
        mWXSDKInstance.getContext().registerReceiver(receiver, filter);
        isReceiverState = true;
    }




    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i("BLUETOOTH",  "广播===" + action);
            JSONObject _jsonObject = new JSONObject();
            // Any broadcast clears the pending Bluetooth connect guard, so setLinkMac can run
            // again after the first status arrives.
            isLinkMac = false;

            switch (action) {
                case DeviceConnFactoryManager.ACTION_CONN_STATE:
                    int state = intent.getIntExtra("state", -1);
                    Log.i("BLUETOOTH",  "广播==state==" + state);
                    // Connection codes sent to the script are "2" connecting, "3" connected (with
                    // mac and deviceName when known) and "1" disconnected. A failure gives "1" or
                    // "4" depending on isprintState.
                    switch (state) {
                        case DeviceConnFactoryManager.CONN_STATE_CONNECTING:
                            _jsonObject.put("code","2");
                            _jsonObject.put("msg","连接中");
                            _jsCallback.invokeAndKeepAlive(_jsonObject);
                            break;
                        case DeviceConnFactoryManager.CONN_STATE_CONNECTED:
                            _jsonObject.put("code","3");
                            if( !TextUtils.isEmpty(LinkMac))
                            _jsonObject.put("mac", LinkMac);
                            if(!TextUtils.isEmpty(deviceName))
                            _jsonObject.put("deviceName", deviceName);
                            _jsonObject.put("msg","已连接");
                            _jsCallback.invokeAndKeepAlive(_jsonObject);
                            break;
                        case DeviceConnFactoryManager.CONN_STATE_DISCONNECT:
                            Log.i("BLUETOOTH",  "广播==DISCONNECT==" + state);

                            _jsonObject.put("code","1");
                            _jsonObject.put("msg","打印机已断开");
                            _jsCallback.invokeAndKeepAlive(_jsonObject);
                            break;
                        case DeviceConnFactoryManager.CONN_STATE_FAILED:
                            if(!isprintState){
                                _jsonObject.put("code","1");
                                _jsonObject.put("msg","打印机已断开");
                                _jsCallback.invokeAndKeepAlive(_jsonObject);
                                break;
                            }else {
                                _jsonObject.put("code","4");
                                _jsonObject.put("msg", "打印机连接失败,请检查打印机后再试");
                                _jsCallback.invokeAndKeepAlive(_jsonObject);
                                break;
                            }
                        default:
                            break;
                    }
                    break;
                case UsbManager.ACTION_USB_DEVICE_DETACHED:
                case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                    // Detach closes the port through mHandler rather than directly from the
                    // receiver.
                    mHandler.obtainMessage(CONN_STATE_DISCONN).sendToTarget();
                    break;
                case DeviceConnFactoryManager.ACTION_QUERY_PRINTER_STATE:

                    // The printer status arrives in the "id" extra. Its code numbers overlap the
                    // connection codes ("2" means print finished here), so the script has to tell
                    // them apart by message.
                    int status = intent.getIntExtra("id", -1);
                    Log.i("BLUETOOTH","打印状态--DEVICE_ID-=====-===-:" + status);
                    isretState = true;
                    // 0 打印完成, 1 缺纸, 2 开盖, 3 出错, 4 正常
                    switch (status){
                        case 0:

                            _jsonObject.put("code","2");
                            _jsonObject.put("msg","打印完成");
                            _jsCallback.invokeAndKeepAlive(_jsonObject);
                            Log.i("BLUETOOTH","打印状态--DEVICE_ID-=====-打印完成===-:" + _jsonObject.toJSONString() + "==");

                            break;
                        case 4:
                            if(isprintState){
                                _jsonObject.put("code","2");
                                _jsonObject.put("msg","打印完成");
                                _jsCallback.invokeAndKeepAlive(_jsonObject);
                            }else{
                                _jsonObject.put("code","0");
                                _jsonObject.put("msg","打印机已连接");
                                _jsCallback.invokeAndKeepAlive(_jsonObject);
                            }
                            break;
                        case 1:
                            _jsonObject.put("code","3");
                            _jsonObject.put("msg","打印机缺纸");
                            _jsCallback.invokeAndKeepAlive(_jsonObject);
                            break;
                        case 2:
                            _jsonObject.put("code","4");
                            _jsonObject.put("msg","打印机开盖");
                            _jsCallback.invokeAndKeepAlive(_jsonObject);
                            break;
                        case 3:
                            _jsonObject.put("code","5");
                            _jsonObject.put("msg","打印机出错");
                            _jsCallback.invokeAndKeepAlive(_jsonObject);
                            break;
                        default:
                            break;

                    }
                    break;
                default:
                    break;
            }

        }
    };


    /**
     * Unregisters only the receivers this instance registered, asks mHandler to close the slot,
     * then closes every port and stops the pool if one was fetched.
     */
    @Override
    public void destroy() {

            Log.i("BLUETOOTH",  "注销广播" );

            if(mFindBlueToothReceiver != null  && isfindBlueToothReceiver)
                mWXSDKInstance.getContext().unregisterReceiver(mFindBlueToothReceiver);

            if (receiver != null && isReceiverState)
                mWXSDKInstance.getContext().unregisterReceiver(receiver);

            if(mHandler != null)
                mHandler.obtainMessage(CONN_STATE_DISCONN).sendToTarget();
            if(mUsbReceiver != null)
                mWXSDKInstance.getContext().unregisterReceiver(mUsbReceiver);

            DeviceConnFactoryManager.closeAllPort();

            if (threadPool != null) {
                threadPool.stopThreadPool();
            }

    }






    /**
     * 获取图片
     * @param path
     * @return
     */
    public  Bitmap getbitmap(String path) {
        // Loads an image from one of three sources. A path containing "http" is fetched over HTTP.
        // A path containing "storage" or "data" and no "base64" after its first character is read
        // as a file. A path with "base64" after its first character is decoded as a data URI. Any
        // other path, and any failure, returns null.
        Bitmap image = null;

        if (path.indexOf("http") >= 0 || path.indexOf("https") >= 0) {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
                conn.setDoInput(true);
                conn.connect();
                InputStream isr = conn.getInputStream();
                image= BitmapFactory.decodeStream(isr);
                isr.close();
            } catch (OutOfMemoryError ex) {
                ex.printStackTrace();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }else if((path.indexOf("storage") > -1 || path.indexOf("data") > -1) && path.indexOf("base64") < 1){
            try {
                File filedir = new File(path);
                if(!filedir.exists())
                    return null;
                FileInputStream stream = new FileInputStream(filedir);
                image = BitmapFactory.decodeStream(stream);
                try {

                    stream.close();
                } catch (IOException ie) {
                    ie.printStackTrace();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }else if (path.indexOf("base64") > 0){
            image = stringToBitmap(path);
        }
        return image;
    }

    /**
     * Decodes the part after the first comma, so "data:image/png;base64,AAAA" decodes "AAAA".
     * Input with no comma or invalid Base64 is caught and gives null.
     */
    public Bitmap stringToBitmap(String decode) {
        Bitmap bitmap = null;
        try {
            String[] array = decode.split(",");
            byte[] data = Base64.decode(array[1], Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;

    }


    /**
     * Reads an XML asset through the context's class loader. It returns the first attribute of the
     * last "app" element, or "" when there is none.
     */
    private String getUniappid() throws IOException{
        String appid = "";
        XmlPullParser parser = null;
        InputStream is = null;
        try {
            is =  mWXSDKInstance.getContext().getClass().getClassLoader().getResourceAsStream("assets/data/dcloud_control.xml");
            parser = Xml.newPullParser();
            parser.setInput(is, "utf-8");
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // Each "app" tag overwrites appid, so only the last one in document order
                        // is kept.
                        if ("app".equals(parser.getName())) {
                            appid = parser.getAttributeValue(0);
                        }
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }
            is.close();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
            is.close();
        }
        return appid;
    }


    //-----------------android中USB打印------------------//
    /**
     * USB连接
     * @param jsCallback
     */
    @JSMethod(uiThread = false)
    public void connectUSB(JSONObject options ,JSCallback jsCallback) {

        // An existing connection is reported as code "0" and the caller's request is not carried
        // out.
        if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] != null && DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].getConnState()) {
            JSONObject _jsonObject = new JSONObject();
            _jsonObject.put("code","0");
            _jsonObject.put("msg","已连接打印机,重新选择,请先断开打印机");
            jsCallback.invokeAndKeepAlive(_jsonObject);
            return;
        }
        _jsCallback = jsCallback;
        if(!isReceiverState)
        setReceiver();

        // usbConn depends on this manager, so it must be set before either path below.
        if(usbManager == null)
            usbManager = (UsbManager) mWXSDKInstance.getContext().getSystemService(Context.USB_SERVICE);

        bgcolor = options.getString("setBackgroundColor");
        if(TextUtils.isEmpty(bgcolor)){
            bgcolor = "#2088d2";
        }

        String name = options.getString("deviceName");
        // A known "deviceName" connects directly. Otherwise the USB list is opened with request
        // code 2, which onActivityResult passes to usbConn.
        if(!TextUtils.isEmpty(name)){

            usbConn(name);

            return;
        }
        Intent intent = new Intent(mWXSDKInstance.getContext(), UsbDeviceList.class);
        intent.putExtra("setBackgroundColor",bgcolor);

        ((Activity) mWXSDKInstance.getContext()).startActivityForResult(intent, 2);
    }



    /**
     * Connects to the USB device with the given name if permission is held. Otherwise it asks for
     * permission, and a grant calls back into this method.
     */
    private void usbConn(String address){
        UsbDevice usbDevice = Utils.getUsbDeviceFromName(mWXSDKInstance.getContext(), address);
        if (usbManager.hasPermission(usbDevice)) {

            JSONObject _jsonObject = new JSONObject();
            _jsonObject.put("code","2");
            _jsonObject.put("msg","连接中");
            // Any existing port in the slot is closed before the new USB manager replaces it.
            if( DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] != null)
            DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].closePort(id);
            _jsCallback.invokeAndKeepAlive(_jsonObject);
            new DeviceConnFactoryManager.Build()
                    .setId(id)
                    .setConnMethod(DeviceConnFactoryManager.CONN_METHOD.USB)
                    .setUsbDevice(usbDevice)
                    .setContext(mWXSDKInstance.getContext())
                    .build();
            DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].openPort();

        } else {
            // The permission result is delivered as a broadcast with this action. `receiver` also
            // listens for it but has no case for it, so only usbReceiver acts on it.
            mPermissionIntent = PendingIntent.getBroadcast(mWXSDKInstance.getContext(), 0, new Intent("com.android.example.USB_PERMISSION"), 0);
            IntentFilter filter = new IntentFilter("com.android.example.USB_PERMISSION");
            // Registered once and reused for later requests. destroy unregisters it.
            if(mUsbReceiver == null) {
                mUsbReceiver = new usbReceiver();
                mWXSDKInstance.getContext().registerReceiver(mUsbReceiver, filter);
            }
            usbManager.requestPermission(usbDevice, mPermissionIntent);
        }
    }


    /**
     * Handles the USB permission result. A grant with a device retries usbConn with that device's
     * name, which now passes the permission check. A denial is ignored, so the script gets no
     * reply.
     */
    public class usbReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.android.example.USB_PERMISSION".equals(action)) {
                synchronized (this) {
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (usbDevice != null) {
                            usbConn(usbDevice.getDeviceName());
                        }
                    }
                }
            }
        }
    }


}
