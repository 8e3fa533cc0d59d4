// Stands in for Android's native PDF renderer (android.graphics.pdf.PdfRenderer), which Robolectric lacks: hands the work to Apache PDFBox.
package vip.qiaoyun.v5.app.host;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    private PDDocument document;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        document = PDDocument.load(new FileInputStream(input.getFileDescriptor()));
    }

    @Implementation
    protected int getPageCount() {
        return document.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        PdfRenderer.Page page = Shadow.newInstanceOf(PdfRenderer.Page.class);
        ShadowPage shadow = Shadow.extract(page);
        shadow.document = document;
        shadow.index = index;
        return page;
    }

    @Implementation
    protected void close() throws IOException {
        document.close();
    }

    /** A page of the document: size in points, drawn by PDFBox scaled to the bitmap's width. */
    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private PDDocument document;
        private int index;

        private PDRectangle box() {
            return document.getPage(index).getMediaBox();
        }

        @Implementation
        protected int getWidth() {
            return (int) box().getWidth();
        }

        @Implementation
        protected int getHeight() {
            return (int) box().getHeight();
        }

        /**
         * destClip, transform and renderMode are ignored, unlike Android, which applies the clip
         * and matrix. Here the page is always scaled to the bitmap width and drawn from the
         * top-left corner.
         */
        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
            try {
                BufferedImage image = new PDFRenderer(document)
                        .renderImage(index, destination.getWidth() / box().getWidth());
                int width = Math.min(destination.getWidth(), image.getWidth());
                int height = Math.min(destination.getHeight(), image.getHeight());
                destination.setPixels(image.getRGB(0, 0, width, height, null, 0, width), 0, width, 0, 0, width, height);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        /**
         * This is empty, unlike Android, where a page must be closed before openPage will open
         * another. This stub's openPage never checks for an open page.
         */
        @Implementation
        protected void close() {
        }
    }
}
