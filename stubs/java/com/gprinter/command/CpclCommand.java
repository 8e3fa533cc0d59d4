// Working replacement for the printer maker's command library: CpclCommand, CPCL commands.
package com.gprinter.command;

import android.graphics.Bitmap;

import com.gprinter.utils.ImageUtils;

import java.util.Vector;

/** Builds CPCL commands. */
public class CpclCommand {
    private final Vector<Byte> command = new Vector<>();

    public Vector<Byte> getCommand() {
        return command;
    }

    private void add(byte[] bytes) {
        for (byte b : bytes) {
            command.add(b);
        }
    }

    /** Raw command text; the caller ends it. */
    public void addUserCommand(String command) {
        add(GpUtils.bytes(command));
    }

    /** EG: image data as hex digits. */
    public void addEGraphics(int x, int y, int width, Bitmap bitmap) {
        graphics("EG", x, y, GpUtils.fit(bitmap, width, false));
    }

    /** As addEGraphics, thresholded to black and white first. */
    public void addJPG(int x, int y, int width, Bitmap bitmap) {
        graphics("EG", x, y, GpUtils.fit(bitmap, width, true));
    }

    /** CG: image data as binary bytes. */
    public void addCGraphics(int x, int y, int width, Bitmap bitmap) {
        graphics("CG", x, y, GpUtils.fit(bitmap, width, false));
    }

    /** As addCGraphics, thresholded to black and white first. */
    public void addCGJPG(int x, int y, int width, Bitmap bitmap) {
        graphics("CG", x, y, GpUtils.fit(bitmap, width, true));
    }

    /** "EG|CG widthBytes height x y data" and CRLF; a dark pixel is a 1 bit. */
    private void graphics(String kind, int x, int y, Bitmap b) {
        if (b == null) {
            return;
        }
        byte[] data = ImageUtils.getCompressedBinaryzationBytes(b, true);
        addUserCommand(kind + " " + b.getWidth() / 8 + " " + b.getHeight() + " " + x + " " + y + " ");
        if (kind.equals("EG")) {
            StringBuilder hex = new StringBuilder();
            for (byte d : data) {
                hex.append(String.format("%02X", d & 0xFF));
            }
            addUserCommand(hex.toString());
        } else {
            add(data);
        }
        addUserCommand("\r\n");
    }
}
