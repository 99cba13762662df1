package start;

// The device's PDF renderer (not a test): a Robolectric shadow of android.graphics.pdf.PdfRenderer and its Page that
// reads the PDF with Apache PDFBox (the library the backend stand-in reads uploaded PDFs with), where Android reads it
// with its native PDF library, which Robolectric's android-all can't run (the real constructor stops with a
// NoSuchMethodError). As the device's: a password-protected PDF opened without its password, or with a wrong one,
// throws SecurityException; pages measure in points; render draws the page onto the bitmap (the whole bitmap when no
// clip and no transform are given); write saves the document, without its password when asked. The start host
// (StartRunner) and the tests (src/test/resources/robolectric.properties) install it.

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {

    static {
        System.setProperty("java.awt.headless", "true");
    }

    @RealObject private PdfRenderer realRenderer;
    private ParcelFileDescriptor input;
    private PDDocument document;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        open(input, null);
    }

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input, LoadParams params) throws IOException {
        open(input, params == null ? null : params.getPassword());
    }

    private void open(ParcelFileDescriptor input, String password) throws IOException {
        if (input == null) throw new NullPointerException("input cannot be null");
        this.input = input;
        try {
            document = PDDocument.load(read(input.getFileDescriptor()), password == null ? "" : password);
        } catch (InvalidPasswordException e) {
            throw new SecurityException("password required or incorrect password", e);
        }
    }

    /** The whole file behind the descriptor, from its start (left open: the renderer closes it when it closes). */
    private static byte[] read(FileDescriptor fd) throws IOException {
        FileChannel channel = new FileInputStream(fd).getChannel();
        ByteBuffer bytes = ByteBuffer.allocate((int) channel.size());
        long position = 0;
        while (bytes.hasRemaining()) {
            int n = channel.read(bytes, position);
            if (n < 0) break;
            position += n;
        }
        return bytes.array();
    }

    @Implementation
    protected int getPageCount() {
        return document.getNumberOfPages();
    }

    @Implementation
    protected boolean shouldScaleForPrinting() {
        return document.getDocumentCatalog().getViewerPreferences() == null
                || !"None".equals(document.getDocumentCatalog().getViewerPreferences().getPrintScaling());
    }

    @Implementation
    protected int getDocumentLinearizationType() {
        return PdfRenderer.DOCUMENT_LINEARIZED_TYPE_NON_LINEARIZED;
    }

    @Implementation
    protected int getPdfFormType() {
        PDAcroForm form = document.getDocumentCatalog().getAcroForm();
        if (form == null) return PdfRenderer.PDF_FORM_TYPE_NONE;
        if (form.xfaIsDynamic()) return PdfRenderer.PDF_FORM_TYPE_XFA_FULL;
        if (form.hasXFA()) return PdfRenderer.PDF_FORM_TYPE_XFA_FOREGROUND;
        return form.getFields().isEmpty() ? PdfRenderer.PDF_FORM_TYPE_NONE : PdfRenderer.PDF_FORM_TYPE_ACRO_FORM;
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        if (index < 0 || index >= getPageCount()) throw new IllegalArgumentException("Invalid page index");
        PdfRenderer.Page page = ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
        ShadowPage shadow = Shadow.extract(page);
        shadow.renderer = this;
        shadow.index = index;
        return page;
    }

    @Implementation
    protected void write(ParcelFileDescriptor destination, boolean removePasswordProtection) throws IOException {
        document.setAllSecurityToBeRemoved(removePasswordProtection);
        FileOutputStream out = new FileOutputStream(destination.getFileDescriptor());
        document.save(out);
        out.flush();
    }

    @Implementation
    protected void close() {
        try {
            if (document != null) document.close();
            // the renderer owns its input, as the device's does
            if (input != null) input.close();
        } catch (IOException ignored) {
            // nothing is written on close
        }
        document = null;
        input = null;
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private ShadowPdfRenderer renderer;
        private int index;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            this.index = index;
        }

        /** The page's size in points as shown (its crop box, turned by its rotation). */
        private PDRectangle box() {
            PDPage page = renderer.document.getPage(index);
            PDRectangle box = page.getCropBox();
            return page.getRotation() % 180 == 0 ? box : new PDRectangle(box.getHeight(), box.getWidth());
        }

        @Implementation
        protected int getIndex() {
            return index;
        }

        @Implementation
        protected int getWidth() {
            return Math.round(box().getWidth());
        }

        @Implementation
        protected int getHeight() {
            return Math.round(box().getHeight());
        }

        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
            int w = destination.getWidth(), h = destination.getHeight();
            Rect clip = destClip != null ? destClip : new Rect(0, 0, w, h);
            int[] pixels = new int[w * h];
            destination.getPixels(pixels, 0, w, 0, 0, w, h);
            BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            image.setRGB(0, 0, w, h, pixels, 0, w);
            // PDFBox clears the page's room to the graphics' background (black) first: the page is drawn on a
            // clear layer, which then goes over the bitmap's own pixels, as the device draws on what the bitmap holds
            BufferedImage layer = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = layer.createGraphics();
            g.setBackground(new Color(0, true));
            try {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.clipRect(clip.left, clip.top, clip.width(), clip.height());
                if (transform != null) {
                    float[] m = new float[9];
                    transform.getValues(m);
                    g.transform(new AffineTransform(m[Matrix.MSCALE_X], m[Matrix.MSKEW_Y], m[Matrix.MSKEW_X],
                            m[Matrix.MSCALE_Y], m[Matrix.MTRANS_X], m[Matrix.MTRANS_Y]));
                    new PDFRenderer(renderer.document).renderPageToGraphics(index, g, 1f);
                } else {
                    // the page fills the clip
                    g.translate(clip.left, clip.top);
                    new PDFRenderer(renderer.document).renderPageToGraphics(index, g,
                            clip.width() / (float) getWidth(), clip.height() / (float) getHeight());
                }
            } catch (IOException e) {
                throw new IllegalStateException("cannot render page " + index, e);
            } finally {
                g.dispose();
            }
            Graphics2D over = image.createGraphics();
            over.drawImage(layer, 0, 0, null);
            over.dispose();
            image.getRGB(0, 0, w, h, pixels, 0, w);
            destination.setPixels(pixels, 0, w, 0, 0, w, h);
        }

        @Implementation
        protected void close() {
            // the document stays open until the renderer closes
        }
    }
}
