// Working replacement for the printer maker's command library: EscCommand, ESC/POS receipt commands.
package com.gprinter.command;

import android.graphics.Bitmap;

import com.gprinter.utils.ImageUtils;

import java.nio.charset.StandardCharsets;
import java.util.Vector;

/** Builds ESC/POS commands. Each enum's ordinal is the value the printer expects. */
public class EscCommand {
    public enum ENABLE { OFF, ON }

    public enum FONT { FONTA, FONTB }

    public enum UNDERLINE_MODE { OFF, UNDERLINE_1DOT, UNDERLINE_2DOT }

    /** The ESC R sets, n = 0..15. */
    public enum CHARACTER_SET {
        USA, FRANCE, GERMANY, UK, DENMARK_I, SWEDEN, ITALY, SPAIN_I,
        JAPAN, NORWAY, DENMARK_II, SPAIN_II, LATIN_AMERCIA, KOREAN, SLOVENIA, CHINA
    }

    public enum WIDTH_ZOOM { MUL_1, MUL_2, MUL_3, MUL_4, MUL_5, MUL_6, MUL_7, MUL_8 }

    public enum HEIGHT_ZOOM { MUL_1, MUL_2, MUL_3, MUL_4, MUL_5, MUL_6, MUL_7, MUL_8 }

    public enum JUSTIFICATION { LEFT, CENTER, RIGHT }

    public enum HRI_POSITION { NO_PRINT, ABOVE, BELOW, ABOVE_AND_BELOW }

    private final Vector<Byte> command = new Vector<>();

    public Vector<Byte> getCommand() {
        return command;
    }

    private void add(int... bytes) {
        for (int b : bytes) {
            command.add((byte) b);
        }
    }

    private void add(byte[] bytes) {
        for (byte b : bytes) {
            command.add(b);
        }
    }

    /** ESC @ */
    public void addInitializePrinter() {
        add(0x1B, 0x40);
    }

    /** ESC p m t1 t2: cash drawer pulse on pin 0 (F2) or 1 (F5). */
    public void addGeneratePlus(LabelCommand.FOOT foot, byte t1, byte t2) {
        add(0x1B, 0x70, foot.ordinal(), t1, t2);
    }

    /** ESC V n */
    public void addTurn90ClockWiseRotatin(ENABLE enable) {
        add(0x1B, 0x56, enable.ordinal());
    }

    /** ESC - n */
    public void addTurnUnderlineModeOnOrOff(UNDERLINE_MODE mode) {
        add(0x1B, 0x2D, mode.ordinal());
    }

    /** ESC R n */
    public void addSelectInternationalCharacterSet(CHARACTER_SET set) {
        add(0x1B, 0x52, set.ordinal());
    }

    /** GS B n */
    public void addTurnReverseModeOnOrOff(ENABLE enable) {
        add(0x1D, 0x42, enable.ordinal());
    }

    /** ESC SP n */
    public void addSetRightSideCharacterSpacing(byte n) {
        add(0x1B, 0x20, n);
    }

    /** ESC ! n: font B bit 0, emphasized bit 3, double height bit 4, double width bit 5, underline bit 7. */
    public void addSelectPrintModes(FONT font, ENABLE bold, ENABLE doubleHeight, ENABLE doubleWidth, ENABLE underline) {
        add(0x1B, 0x21, font.ordinal() | bold.ordinal() << 3 | doubleHeight.ordinal() << 4
                | doubleWidth.ordinal() << 5 | underline.ordinal() << 7);
    }

    /** GS ! n: width in the high nibble, height in the low one. */
    public void addSetCharcterSize(WIDTH_ZOOM width, HEIGHT_ZOOM height) {
        add(0x1D, 0x21, width.ordinal() << 4 | height.ordinal());
    }

    /** ESC a n */
    public void addSelectJustification(JUSTIFICATION justification) {
        add(0x1B, 0x61, justification.ordinal());
    }

    public void addText(String text) {
        add(GpUtils.bytes(text));
    }

    /** GS P x y */
    public void addSetHorAndVerMotionUnits(byte x, byte y) {
        add(0x1D, 0x50, x, y);
    }

    /** ESC $ nL nH */
    public void addSetAbsolutePrintPosition(short n) {
        add(0x1B, 0x24, n, n >> 8);
    }

    /** GS v 0 raster image, width rounded up to 8 dots; dark pixels print. */
    public void drawImage(Bitmap bitmap, int width) {
        Bitmap b = GpUtils.fit(bitmap, width, false);
        if (b == null) {
            return;
        }
        int rowBytes = b.getWidth() / 8, h = b.getHeight();
        add(0x1D, 0x76, 0x30, 0, rowBytes, rowBytes >> 8, h, h >> 8);
        add(ImageUtils.getCompressedBinaryzationBytes(b, true));
    }

    /** GS H n */
    public void addSelectPrintingPositionForHRICharacters(HRI_POSITION position) {
        add(0x1D, 0x48, position.ordinal());
    }

    /** GS h n */
    public void addSetBarcodeHeight(byte height) {
        add(0x1D, 0x68, height);
    }

    /** GS w n */
    public void addSetBarcodeWidth(byte width) {
        add(0x1D, 0x77, width);
    }

    /** GS k m n data (format B). */
    private void barcode(int m, String data) {
        byte[] bytes = GpUtils.bytes(data);
        add(0x1D, 0x6B, m, bytes.length);
        add(bytes);
    }

    public void addUPCA(String data) {
        barcode(65, data);
    }

    public void addUPCE(String data) {
        barcode(66, data);
    }

    public void addEAN13(String data) {
        barcode(67, data);
    }

    public void addEAN8(String data) {
        barcode(68, data);
    }

    public void addCODE39(String data) {
        barcode(69, data);
    }

    public void addITF(String data) {
        barcode(70, data);
    }

    public void addCODABAR(String data) {
        barcode(71, data);
    }

    public void addCODE93(String data) {
        barcode(72, data);
    }

    /** Data as genCodeB or genCode128 give it. */
    public void addCODE128(String data) {
        barcode(73, data);
    }

    /** CODE128 data in code set B. */
    public String genCodeB(String content) {
        return "{B" + content;
    }

    /** CODE128 data in code set C for runs of 4 or more digits (an even count of them), B elsewhere. */
    public String genCode128(String content) {
        StringBuilder sb = new StringBuilder();
        char set = 0;
        int i = 0;
        while (i < content.length()) {
            int j = i;
            while (j < content.length() && content.charAt(j) >= '0' && content.charAt(j) <= '9') {
                j++;
            }
            int pairs = (j - i) / 2;
            if (pairs >= 2) {
                if (set != 'C') {
                    sb.append("{C");
                    set = 'C';
                }
                for (; pairs > 0; pairs--, i += 2) {
                    sb.append((char) Integer.parseInt(content.substring(i, i + 2)));
                }
            } else {
                if (set != 'B') {
                    sb.append("{B");
                    set = 'B';
                }
                sb.append(content.charAt(i++));
            }
        }
        return sb.toString();
    }

    /** GS ( k fn 69: error correction, n = '0'..'3' for L, M, Q, H. */
    public void addSelectErrorCorrectionLevelForQRCode(byte n) {
        add(0x1D, 0x28, 0x6B, 3, 0, 49, 69, n);
    }

    /** GS ( k fn 67: module size in dots. */
    public void addSelectSizeOfModuleForQRCode(byte n) {
        add(0x1D, 0x28, 0x6B, 3, 0, 49, 67, n);
    }

    /** GS ( k fn 80: stores the data (UTF-8, as phones read QR text). */
    public void addStoreQRCodeData(String data) {
        byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
        int len = bytes.length + 3;
        add(0x1D, 0x28, 0x6B, len, len >> 8, 49, 80, 48);
        add(bytes);
    }

    /** GS ( k fn 81: prints the stored QR code. */
    public void addPrintQRCode() {
        add(0x1D, 0x28, 0x6B, 3, 0, 49, 81, 48);
    }

    /** ESC d n */
    public void addPrintAndFeedLines(byte n) {
        add(0x1B, 0x64, n);
    }

    /** LF */
    public void addPrintAndLineFeed() {
        add(0x0A);
    }

    /** GS V 66 n: feeds n and cuts. */
    public void addCutAndFeedPaper(byte n) {
        add(0x1D, 0x56, 66, n);
    }

    /** DLE EOT 2: the printer answers one status byte. */
    public void addQueryPrinterStatus() {
        add(0x10, 0x04, 0x02);
    }

    public void addUserCommand(byte[] bytes) {
        add(bytes);
    }
}
