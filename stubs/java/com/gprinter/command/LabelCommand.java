// Working replacement for the printer maker's command library: LabelCommand, TSPL label commands.
package com.gprinter.command;

import android.graphics.Bitmap;

import com.gprinter.utils.ImageUtils;

import java.util.Vector;

/** Builds TSPL commands, one line each, ending CRLF. Enum ordinals give the command values. */
public class LabelCommand {
    /** Cash drawer pin: F2 is 0, F5 is 1. */
    public enum FOOT { F2, F5 }

    public enum DENSITY {
        DNESITY0, DNESITY1, DNESITY2, DNESITY3, DNESITY4, DNESITY5, DNESITY6, DNESITY7,
        DNESITY8, DNESITY9, DNESITY10, DNESITY11, DNESITY12, DNESITY13, DNESITY14, DNESITY15
    }

    public enum DIRECTION { FORWARD, BACKWARD }

    public enum MIRROR { NORMAL, MIRROR }

    public enum RESPONSE_MODE { ON, OFF, BATCH }

    /** Inches per second, 1..6. */
    public enum SPEED { SPEED1, SPEED2, SPEED3, SPEED4, SPEED5, SPEED6 }

    /** Clockwise, 0/90/180/270 degrees. */
    public enum ROTATION { ROTATION_0, ROTATION_90, ROTATION_180, ROTATION_270 }

    /** Scale 1..10. */
    public enum FONTMUL { MUL_1, MUL_2, MUL_3, MUL_4, MUL_5, MUL_6, MUL_7, MUL_8, MUL_9, MUL_10 }

    public enum FONTTYPE {
        SIMPLIFIED_24_CHINESE("TSS24.BF2");

        private final String name;

        FONTTYPE(String name) {
            this.name = name;
        }
    }

    public enum BARCODETYPE {
        CODE128("128"), CODE93("93"), CODE39("39"), UPCA("UPCA"), UPCE("UPCE"),
        EAN13("EAN13"), EAN8("EAN8"), ITF25("25"), CODABAR("CODA");

        private final String name;

        BARCODETYPE(String name) {
            this.name = name;
        }
    }

    /** Human readable line under a barcode: 0 none, 1 shown. */
    public enum READABEL { DISABLE, EANBEL }

    public enum EEC { LEVEL_L, LEVEL_M, LEVEL_Q, LEVEL_H }

    private final Vector<Byte> command = new Vector<>();

    public Vector<Byte> getCommand() {
        return command;
    }

    private void add(byte[] bytes) {
        for (byte b : bytes) {
            command.add(b);
        }
    }

    /** One command line: "NAME a,b,c" and CRLF. */
    private void line(String name, Object... args) {
        StringBuilder sb = new StringBuilder(name);
        for (int i = 0; i < args.length; i++) {
            sb.append(i == 0 ? " " : ",").append(args[i]);
        }
        add(GpUtils.bytes(sb.append("\r\n").toString()));
    }

    private static String quote(String s) {
        return "\"" + s + "\"";
    }

    public void addSize(int width, int height) {
        line("SIZE", width + " mm", height + " mm");
    }

    public void addGap(int gap) {
        line("GAP", gap + " mm", "0 mm");
    }

    public void addDensity(DENSITY density) {
        line("DENSITY", density.ordinal());
    }

    public void addOffset(int offset) {
        line("OFFSET", offset + " mm");
    }

    public void addDirection(DIRECTION direction, MIRROR mirror) {
        line("DIRECTION", direction.ordinal(), mirror.ordinal());
    }

    /** SET RESPONSE: the printer then reports its status by itself. */
    public void addQueryPrinterStatus(RESPONSE_MODE mode) {
        line("SET RESPONSE", mode);
    }

    public void addReference(int x, int y) {
        line("REFERENCE", x, y);
    }

    public void addCls() {
        line("CLS");
    }

    public void addText(int x, int y, FONTTYPE font, ROTATION rotation, FONTMUL xScale, FONTMUL yScale, String text) {
        line("TEXT", x, y, quote(font.name), rotation.ordinal() * 90, xScale.ordinal() + 1, yScale.ordinal() + 1, quote(text));
    }

    public void addBar(int x, int y, int width, int height) {
        line("BAR", x, y, width, height);
    }

    public void addBox(int x, int y, int xEnd, int yEnd, int thickness) {
        line("BOX", x, y, xEnd, yEnd, thickness);
    }

    public void add1DBarcode(int x, int y, BARCODETYPE type, int height, READABEL readable, ROTATION rotation,
                             int narrow, int wide, String content) {
        line("BARCODE", x, y, quote(type.name), height, readable.ordinal(), rotation.ordinal() * 90, narrow, wide, quote(content));
    }

    /** QRCODE in automatic mode (A). */
    public void addQRCode(int x, int y, EEC level, int cellWidth, ROTATION rotation, String data) {
        line("QRCODE", x, y, level.name().charAt(6), cellWidth, "A", rotation.ordinal() * 90, quote(data));
    }

    /** BITMAP in overwrite mode, width rounded up to 8 dots; dark pixels print. */
    public void drawImage(int x, int y, int width, Bitmap bitmap) {
        bitmap(x, y, GpUtils.fit(bitmap, width, false));
    }

    /** As drawImage, thresholded to black and white first. */
    public void drawJPGImage(int x, int y, int width, Bitmap bitmap) {
        bitmap(x, y, GpUtils.fit(bitmap, width, true));
    }

    private void bitmap(int x, int y, Bitmap b) {
        if (b == null) {
            return;
        }
        addUserCommand("BITMAP " + x + "," + y + "," + b.getWidth() / 8 + "," + b.getHeight() + ",0,");
        // In TSPL's BITMAP a 1 bit is white.
        add(ImageUtils.getCompressedBinaryzationBytes(b, false));
        addUserCommand("\r\n");
    }

    /** PRINT m,n: m labels, each n copies. */
    public void addPrint(int m, int n) {
        line("PRINT", m, n);
    }

    public void addSound(int level, int interval) {
        line("SOUND", level, interval);
    }

    public void addSpeed(SPEED speed) {
        line("SPEED", speed.ordinal() + 1);
    }

    public void addCashdrwer(FOOT foot, int t1, int t2) {
        line("CASHDRAWER", foot.ordinal(), t1, t2);
    }

    /** Raw command text; the caller ends it. */
    public void addUserCommand(String command) {
        add(GpUtils.bytes(command));
    }
}
