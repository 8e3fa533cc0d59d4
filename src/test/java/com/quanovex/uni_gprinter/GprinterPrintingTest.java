package com.quanovex.uni_gprinter;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import vip.qiaoyun.v5.app.ModuleHost;
import vip.qiaoyun.v5.app.ModuleHost.Callback;
import vip.qiaoyun.v5.app.host.LoopbackPrinter;

@RunWith(RobolectricTestRunner.class)
public class GprinterPrintingTest {
    private static final String DONE = "2 打印完成", CONNECT_FIRST = "1 请先连接打印机!", SUBMIT = "1 打印数据提交中..";
    private static final String DRAWER = "\u001bp\000\u00ff\u00ff", END = "\u001bd\u0002\u001dVB\n\u0010\u0004\u0002";
    private final ModuleHost host = new ModuleHost();
    private LoopbackPrinter printer;

    @Before
    public void setUp() throws Exception {
        printer = new LoopbackPrinter(0);
    }

    @After
    public void tearDown() throws Exception {
        host.instance.onActivityDestroy();
        printer.close();
    }

    private Callback call(String method, Object args) throws Exception {
        Callback cb = new Callback();
        host.call("uni_gprinter", method, args instanceof String ? JSONObject.parseObject((String) args) : args, cb);
        return cb;
    }

    private static String fmt(Object answer) {
        JSONObject o = (JSONObject) answer;
        return o.getString("code") + " " + o.getString("msg");
    }

    private static String ans(Callback cb) throws InterruptedException {
        return fmt(cb.next());
    }

    private static String gb(String s) {
        return new String(s.getBytes(Charset.forName("GB18030")), ISO_8859_1);
    }

    private static void until(BooleanSupplier ok) throws InterruptedException {
        for (int i = 0; i < 500 && !ok.getAsBoolean(); i++) {
            ModuleHost.idle(10);
        }
        assertTrue(ok.getAsBoolean());
    }

    /** Waits for the printer to hold as many bytes as want, then compares them byte for byte. */
    private void sent(String want) throws Exception {
        until(() -> printer.received().length >= want.length());
        assertEquals(want, new String(printer.received(), ISO_8859_1));
        printer.clear();
    }

    /** Waits until the serial PDF task before has ended. */
    private static void drain() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        ThreadPool.getInstantiation().addSerialTask(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        ModuleHost.idle(0);
    }

    private String connectArgs() {
        return "{ip:'127.0.0.1',port:" + printer.getPort() + "}";
    }

    private void connect() throws Exception {
        Callback cb = call("connectIP", connectArgs());
        assertEquals("2 连接中", ans(cb));
        assertEquals("3 已连接", ans(cb));
    }

    /** 16x8 PNG: left half black, right half white. */
    private String png() throws Exception {
        int[] px = new int[128];
        for (int i = 0; i < px.length; i++) {
            px[i] = i % 16 < 8 ? Color.BLACK : Color.WHITE;
        }
        File f = new File(host.activity.getFilesDir(), "img.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(px, 16, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f.getPath();
    }

    /** One 200x100 pt page, black from x 0 to 96. */
    private String pdf() throws Exception {
        File f = new File(host.activity.getFilesDir(), "doc.pdf");
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage(new PDRectangle(200, 100));
            doc.addPage(page);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.addRect(0, 0, 96, 100);
                cs.fill();
            }
            doc.save(f);
        }
        return f.getPath();
    }

    @Test
    public void connectIpOnceThenDisconnect() throws Exception {
        connect();
        DeviceConnFactoryManager port = DeviceConnFactoryManager.getDeviceConnFactoryManagers()[0];
        assertEquals("0 已连接打印机,重新选择,请先断开打印机", ans(call("connectIP", connectArgs())));
        assertSame(port, DeviceConnFactoryManager.getDeviceConnFactoryManagers()[0]);

        Field f = LoopbackPrinter.class.getDeclaredField("clients");
        f.setAccessible(true);
        List<?> clients = (List<?>) f.get(printer);
        until(() -> clients.size() == 1);
        assertEquals("1 打印机已断开", ans(call("disconnect", "{}")));
        assertFalse(port.getConnState());
        assertNull(DeviceConnFactoryManager.getDeviceConnFactoryManagers()[0]);
        until(clients::isEmpty);
    }

    @Test
    public void printsReceiptsLabelsAndOpensDrawer() throws Exception {
        connect();
        Callback cb = call("Print", "{openbox:1,ESC:[{font:'bold',text:'你好'},{font:'max',text:'Big'},"
                + "{title:['合计','12.00'],pageWidth:'12345678901234567890'},"
                + "{barcode:'ABC123',type:'CODE128',position:'BELOW',height:'60',width:'2'},{qrcode:'hi',size:'5',cut:'1'}]}");
        assertEquals(DONE, ans(cb));
        assertEquals(DONE, ans(cb));
        String rot = "\u001bV\000", reset = rot + "\u001b-\000\u001bR\u000f\u001dB\000\u001b \000\u001b!\000\u001d!\000";
        sent("\u0010\u0004\u0002\u001b@" + DRAWER
                + reset + "\u001b!\b" + gb("你好") + "\n"
                + reset + "\u001b!0\u001d!\u0011Big\n"
                + rot + gb("合计") + "           12.00\n"
                + rot + "\u001dH\u0002\u001dh<\u001dw\u0002\u001dkI\b{BABC123\n"
                + rot + "\u001d(k\u0003\0001E0\u001d(k\u0003\0001C\u0005\u001d(k\u0005\0001P0hi\u001d(k\u0003\0001Q0\n\u001dVB\u0001"
                + END);

        cb = call("printer", "{isArray:true,openbox:2,ESC:[[{text:'A'}],[{text:'B'}]]}");
        for (int i = 0; i < 4; i++) {
            assertEquals(DONE, ans(cb));
        }
        sent("\u0010\u0004\u0002\u001b@" + rot + "A\n" + DRAWER + END + "\u0010\u0004\u0002\u001b@" + rot + "B\n" + DRAWER + END);

        cb = call("Print", "{TSC:[{gap:2,width:40,height:30,page:2},{text:'标签',x:10,y:20},"
                + "{barcode:'123',type:'CODE128',x:10,y:60,height:40,readable:true},{qrcode:'qr',x:10,y:120,width:4,eec:'m'}]}");
        assertEquals(DONE, ans(cb));
        sent("\u001b!?SIZE 40 mm,30 mm\r\nGAP 2 mm,0 mm\r\nDIRECTION 0,0\r\nSET RESPONSE ON\r\nREFERENCE 0,0\r\nCLS\r\n"
                + "TEXT 10,20,\"TSS24.BF2\",0,1,1,\"" + gb("标签") + "\"\r\nBARCODE 10,60,\"128\",40,1,0,2,2,\"123\"\r\n"
                + "QRCODE 10,120,M,4,A,0,\"qr\"\r\nPRINT 2,1\r\nSOUND 2,100\r\nSPEED 4\r\nCASHDRAWER 1,255,255\r\n");

        // Without page, barcode type and readable, or with an image that is not there, the defaults print.
        cb = call("Print", "{TSC:[{gap:2,width:40,height:30},{barcode:'123',x:10,y:60,height:40},{image:'/data/none.png'}]}");
        assertEquals(DONE, ans(cb));
        sent("\u001b!?SIZE 40 mm,30 mm\r\nGAP 2 mm,0 mm\r\nDIRECTION 0,0\r\nSET RESPONSE ON\r\nREFERENCE 0,0\r\nCLS\r\n"
                + "BARCODE 10,60,\"128\",40,1,0,2,2,\"123\"\r\nPRINT 1,1\r\nSOUND 2,100\r\nSPEED 4\r\nCASHDRAWER 1,255,255\r\n");

        host.call("uni_gprinter", "openBox", new Callback());
        sent("\u001b@" + DRAWER);
    }

    @Test
    public void writesRawTscAndCpcl() throws Exception {
        connect();
        String png = png();
        Callback cb = call("writeTSC", new JSONObject().fluentPut("tsc", "SIZE 40 mm,30 mm\nCLS\nBITMAP 10,20,16," + png + "\nPRINT 1"));
        assertEquals(DONE, ans(cb));
        sent("\u001b!?SIZE 40 mm,30 mm \r\nCLS \r\nBITMAP 10,20,2,8,0," + "\000\u00ff".repeat(8) + "\r\nPRINT 1 \r\n");

        call("writeCPCL", new JSONObject().fluentPut("cpcl", "! 0 200 200 100 1\nEG 16 5 6 " + png + "\nCG 16 5 6 " + png
                + "\nBARCODE QR 010 20 M 2 U 06\nMA,QR text\nENDQR\nPRINT"));
        sent("! 0 200 200 100 1 \r\nEG 2 8 5 6 " + "FF00".repeat(8) + "\r\nCG 2 8 5 6 " + "\u00ff\000".repeat(8)
                + "\r\nBARCODE QR 10 20 M 2 U 6 \r\nMA,QR text \r\nENDQR\r\nPRINT \r\n\u001d\u0099\000\000");
    }

    @Test
    public void getHexStringPacksImage() throws Exception {
        JSONObject o = (JSONObject) call("getHexString", "{width:300,imagePath:'" + png() + "'}").next();
        assertEquals("0 图片生成16进制字符成功 38 152", fmt(o) + " " + o.get("width") + " " + o.get("height"));
        assertEquals(("FF".repeat(19) + "00".repeat(19)).repeat(152), o.getString("data"));
        assertEquals("-1 图片不存在", ans(call("getHexString", "{width:300,imagePath:'/data/none.png'}")));
    }

    @Test
    public void writesPdfAsRaster() throws Exception {
        connect();
        String pdf = pdf();
        Callback cb = call("writePDFToEsc", "{filePath:'file://" + pdf + "',width:200}");
        assertEquals(SUBMIT, ans(cb));
        assertEquals("0 提交打印数据成功", ans(cb));
        sent("\u001b@\u001dv0\000\u0019\000d\000" + ("\u00ff".repeat(12) + "\000".repeat(13)).repeat(100) + "\u001bd\u0003");

        drain();
        cb = call("writePDFToTsc", "{filePath:'" + pdf + "',width:200}");
        assertEquals(SUBMIT, ans(cb));
        assertEquals("0 提交打印数据成功", ans(cb));
        sent("SIZE 25 mm,12 mm\r\nGAP 2 mm,0 mm\r\nCLS\r\nBITMAP 0,0,25,100,0,"
                + ("\000".repeat(12) + "\u00ff".repeat(13)).repeat(100) + "\r\nPRINT 1,1\r\n");
    }

    @Test
    public void reportsPrinterState() throws Exception {
        connect();
        assertEquals("0 打印机已连接", ans(call("PrinterState", "{}")));
        printer.setState(LoopbackPrinter.State.PAPER_OUT);
        assertEquals("3 打印机缺纸", ans(call("state", "{}")));
        printer.setState(LoopbackPrinter.State.COVER_OPEN);
        assertEquals("4 打印机开盖", ans(call("PrinterState", "{}")));
    }

    @Test
    public void withoutPrinterJobsAskToConnect() throws Exception {
        for (String method : new String[]{"Print", "writeTSC", "writeCPCL", "state"}) {
            assertEquals(method, CONNECT_FIRST, ans(call(method, "{ESC:'x',tsc:'x',cpcl:'x'}")));
        }
        assertEquals("1 打印机已断开", fmt(call("Disconnect", "{}").answers.poll()));
        Callback box = new Callback();
        host.call("uni_gprinter", "openBox", box);
        assertEquals(CONNECT_FIRST, ans(box));

        Callback cb = call("writePDFToEsc", "{filePath:'/data/none.pdf',width:200}");
        assertEquals(SUBMIT, ans(cb));
        drain();
        assertEquals("pdf文档不存在!", ShadowToast.getTextOfLatestToast());
        cb = call("writePDFToTsc", "{filePath:'" + pdf() + "',width:200}");
        assertEquals(SUBMIT, ans(cb));
        assertEquals("-2 打印机状态异常,请检查是否断开,缺纸或开盖!", ans(cb));
    }
}
