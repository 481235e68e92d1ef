// Stand-in for the host's PDF writer (android.graphics.pdf.PdfDocument), which has no implementation
// under Robolectric. Each page's Canvas draws into a white bitmap of the page size; writeTo writes
// the finished pages as a PDF with one FlateDecode RGB image per page. Installed by the tests only.
package org.peltevia;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    /**
     * Used only by close(), to reach the real object's mCloseGuard field.
     */
    @RealObject private PdfDocument real;
    /**
     * infos and pages stay in step: finishPage appends to both, so page i's info and bitmap share
     * index i.
     */
    private final List<PdfDocument.PageInfo> infos = new ArrayList<>();
    private final List<Bitmap> pages = new ArrayList<>();
    /**
     * The bitmap of the page started but not yet finished, null after finishPage; calling
     * startPage twice without finishPage drops the first bitmap.
     */
    private Bitmap current;

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        current = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
        // A new bitmap is transparent black, and writeTo drops alpha, so without this erase an
        // undrawn area would come out black instead of white.
        current.eraseColor(Color.WHITE);
        // PdfDocument.Page cannot be built through a public constructor, so reflection builds one
        // around a Canvas on the current bitmap and the given info.
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, new Canvas(current)),
                ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        infos.add(page.getInfo());
        pages.add(current);
        current = null;
    }

    @Implementation
    protected List<PdfDocument.PageInfo> getPages() {
        // Returns the live list, so a caller holding it sees pages finished later.
        return infos;
    }

    @Implementation
    protected void close() {
        // Drops the bitmaps but keeps infos; closing the CloseGuard marks the real document as
        // closed.
        pages.clear();
        ((dalvik.system.CloseGuard) ReflectionHelpers.getField(real, "mCloseGuard")).close();
    }

    /**
     * Builds the whole file in memory first, because the xref table needs each object's byte
     * offset. Object 1 is the catalog, object 2 the page tree, then three objects per page: page,
     * content stream, image.
     */
    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        int n = pages.size();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < n; i++) {
            // Page i is object 3 + 3i, so two pages give Kids [3 0 R 6 0 R ].
            kids.append(3 + i * 3).append(" 0 R ");
        }
        write(pdf, "%PDF-1.4\n");
        // Object numbers come from the order of the object and stream calls, so the catalog must
        // come first and the page tree second to match the fixed references 1 0 R and 2 0 R.
        object(pdf, offsets, "<< /Type /Catalog /Pages 2 0 R >>");
        object(pdf, offsets, "<< /Type /Pages /Kids [" + kids + "] /Count " + n + " >>");
        for (int i = 0; i < n; i++) {
            Bitmap bitmap = pages.get(i);
            int w = bitmap.getWidth(), h = bitmap.getHeight();
            int page = 3 + i * 3;
            // For page object p, p + 1 is its content stream and p + 2 its image, matching the
            // order of the next two calls.
            object(pdf, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h + "] /Resources << /XObject << /Im0 "
                    + (page + 2) + " 0 R >> >> /Contents " + (page + 1) + " 0 R >>");
            // The cm matrix scales the unit-square image to w by h, so it fills the MediaBox.
            byte[] content = ("q " + w + " 0 0 " + h + " 0 0 cm /Im0 Do Q").getBytes(StandardCharsets.US_ASCII);
            stream(pdf, offsets, "<< /Length " + content.length + " >>", content);
            // A stride of w reads rows from top to bottom, the order PDF image samples take.
            int[] argb = new int[w * h];
            bitmap.getPixels(argb, 0, w, 0, 0, w, h);
            ByteArrayOutputStream packed = new ByteArrayOutputStream();
            try (DeflaterOutputStream deflate = new DeflaterOutputStream(packed)) {
                for (int p : argb) {
                    // write(int) keeps only the low eight bits, so these give red, green and blue;
                    // alpha is dropped. 0xFFFF0000 becomes FF 00 00.
                    deflate.write(p >> 16);
                    deflate.write(p >> 8);
                    deflate.write(p);
                }
            }
            // The deflater was closed by try-with-resources above, so all compressed bytes are in
            // packed before its size becomes the Length.
            stream(pdf, offsets, "<< /Type /XObject /Subtype /Image /Width " + w + " /Height " + h
                    + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode /Length " + packed.size() + " >>",
                    packed.toByteArray());
        }
        // startxref must hold the byte offset of the xref keyword, which is the size written so
        // far.
        int xref = pdf.size();
        // Entry 0 heads the free list, so Size is the object count plus one; every entry is 20
        // bytes: a 10-digit offset, a 5-digit generation and n, with their spaces and a newline.
        StringBuilder table = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) {
            table.append(String.format("%010d 00000 n \n", offset));
        }
        table.append("trailer\n<< /Size ").append(offsets.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        write(pdf, table.toString());
        pdf.writeTo(out);
    }

    private static void object(ByteArrayOutputStream pdf, List<Integer> offsets, String body) {
        // Records the start before writing, and the number is the list size after adding, so
        // offsets.get(k) belongs to object k + 1.
        offsets.add(pdf.size());
        write(pdf, offsets.size() + " 0 obj\n" + body + "\nendobj\n");
    }

    private static void stream(ByteArrayOutputStream pdf, List<Integer> offsets, String dict, byte[] data) {
        offsets.add(pdf.size());
        write(pdf, offsets.size() + " 0 obj\n" + dict + "\nstream\n");
        // The data is written raw; the newline before endstream is not counted in the Length given
        // in the dictionary.
        pdf.write(data, 0, data.length);
        write(pdf, "\nendstream\nendobj\n");
    }

    private static void write(ByteArrayOutputStream pdf, String text) {
        // US-ASCII writes one byte per character, so pdf.size() stays a true byte offset.
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        pdf.write(bytes, 0, bytes.length);
    }
}
