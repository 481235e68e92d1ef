/*
 * An AsyncTask that renders a paged item list into a PDF in the export directory. It shows a
 * progress fragment before the work and a result dialog or a failure toast after. generatePdf lays
 * out the items with LineLayout, draws each page through a PageRenderer with a centred "n / total"
 * footer, and in normal mode overlays that page's scrawl PNG. In A4 mode it draws in device pixels
 * scaled back to points, drops the grid and the overlays, and appends pages that tile every page
 * PNG through drawPendingBitmaps. setExportName must be called before execute to change the output
 * name.
 */
package org.peltevia.handwrite.export;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.FileFileFilter;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.peltevia.AnotherWriter;
import org.peltevia.AppDirs;
import org.peltevia.R;
import org.peltevia.dialog.ExportSuccessDialog;
import org.peltevia.dialog.ProgressFragment;
import org.peltevia.handwrite.bitmap.BitmapLoader;
import org.peltevia.handwrite.bitmap.ResultCallback;
import org.peltevia.handwrite.draw.PageRenderer;
import org.peltevia.handwrite.item.LayoutResult;
import org.peltevia.handwrite.item.LineLayout;
import org.peltevia.handwrite.item.PagedItemList;
import org.peltevia.utils.BitmapUtils;

/**
 * PdfDocument requires API 19.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public final class PdfExportTask extends AsyncTask<Void, Void, Boolean> {

    private final PagedItemList element;
    private final boolean isA4;
    private final FragmentActivity context;
    private final String fileName;
    private final int pageWidth, pageHeight;
    private final File targetFile;
    private final String baseName;
    private final ProgressFragment progressDialog;
    private final ExportSuccessDialog resultDialog;
    private File outputFile;
    private final Matrix matrix = new Matrix();
    private Paint textPaint;
    /**
     * Margins start in PDF points; in A4 mode the constructor converts them to pixels with
     * density.
     */
    private int marginX = 32, marginTop = 60, marginBottom = 60;
    /**
     * Pixels per PDF point: 1 in normal mode and densityDpi / 72 in A4 mode. Canvases are scaled
     * by 1 / density, so drawing happens in pixels.
     */
    private float density = 1.0f;
    private BitmapFactory.Options decodeOptions;
    private String exportName;


    public PdfExportTask(FragmentActivity context, PagedItemList element, int maxLineWidth, int pageHeight, File targetFile, String fileName) {
        this(context, element, maxLineWidth, pageHeight, targetFile, fileName, false);
    }

    public PdfExportTask(FragmentActivity context, PagedItemList element, int maxLineWidth, int pageHeight, File targetFile, String fileName, boolean isA4) {
        this.decodeOptions = new BitmapFactory.Options();
        this.context = context;
        this.element = element;
        this.isA4 = isA4;
        this.fileName = fileName;
        this.targetFile = targetFile;
        if (isA4) {
            // At 320 dpi, density is about 4.444. Width 595 gives (595 - 64) * 4.444 = 2360 px,
            // and height 842 gives (842 - 120) * 4.444, truncated to 3208 px. Margins become 142,
            // 266 and 266.
            density = context.getResources().getDisplayMetrics().densityDpi / 72f;
            pageWidth = (int) ((maxLineWidth - marginX * 2) * density);
            this.pageHeight = (int) ((pageHeight - marginTop - marginBottom) * density);

            marginX = (int) (marginX * density);
            marginTop = (int) (marginTop * density);
            marginBottom = (int) (marginBottom * density);
            // The base name runs up to the first underscore, so "12_A4.pdf" gives "12". In normal
            // mode it runs up to the first dot, so "12.pdf" gives "12".
            baseName = this.fileName.substring(0, this.fileName.indexOf("_"));
        } else {
            pageWidth = maxLineWidth;
            this.pageHeight = pageHeight;
            baseName = this.fileName.substring(0, this.fileName.indexOf("."));
        }

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(AnotherWriter.fortyDp * 2 / 5);
        textPaint.setStrokeWidth(AnotherWriter.oneDp);

        // This is the default output path; a non-empty setExportName replaces it.
        this.outputFile = new File(AppDirs.getExportDir(), this.fileName);
        progressDialog = ProgressFragment.newInstance(this.context.getString(R.string.action_export), this.context.getString(R.string.task_running));
        // Cancelling the progress dialog cancels the task, and AsyncTask then calls onCancelled
        // instead of onPostExecute.
        progressDialog.cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                progressDialog.dismiss();
                PdfExportTask.this.cancel(true);
            }
        };
        this.resultDialog = new ExportSuccessDialog(this.context, "application/pdf");

        // Shared by every decode in this task, so all loaded page images come back mutable.
        decodeOptions.inMutable = true;
    }

    /**
     * Tiles scrawl images left to right in rows on one page. It stops at the first image that
     * would pass the bottom of a page that already holds one, and returns the indexes not yet
     * drawn; an image that does not decode is dropped, and one taller than an empty page is drawn
     * there cut at the edge, so every call takes at least one index. The arrays let the callback
     * update state, and this works because loader.run() is synchronous.
     */
    private SparseIntArray drawPendingBitmaps(final Canvas canvas,
                                              final Rect paintAreaRect, final SparseIntArray pendingIndexes) {
        // Deletions go to a clone, so keyAt and valueAt on pendingIndexes keep their positions
        // while the loop walks them.
        final SparseIntArray remainingIndexes = pendingIndexes.clone();
        final int[] coordinate = {paintAreaRect.left, paintAreaRect.top};
        // The height of the tallest image in the current row.
        final int[] rowHeight = {0};
        // limit is fixed from the set passed in; the loop also ends early once an image is held
        // back for the next page.
        final int limit = pendingIndexes.size();
        final boolean[] loaded = {false};

        matrix.reset();
        // Points map to (p + margin) / density. The paint area can then start at 0,0 in pixel
        // space, while the margins, already in pixels, shift it into place.
        matrix.setTranslate(marginX, marginTop);
        matrix.postScale(1 / density, 1 / density);
        canvas.setMatrix(matrix);

        for (int index = 0; index < limit && !loaded[0]; index++) {
            final int keyPosition = index;
            BitmapLoader loader = new BitmapLoader(new ResultCallback<Bitmap>() {
                @Override
                public final void onResult(Bitmap bitmap) {
                    if (bitmap != null) {
                        // An image that would cross the right edge of a row that already holds
                        // one opens a new row below the row's tallest image.
                        if (coordinate[0] > paintAreaRect.left && coordinate[0] + bitmap.getWidth() > paintAreaRect.right) {
                            coordinate[0] = paintAreaRect.left;
                            coordinate[1] += rowHeight[0];
                            rowHeight[0] = 0;
                        }
                        // An image that does not fit stays pending for the next page; on an empty
                        // page it is drawn anyway (clipped), so the pending set always shrinks.
                        if (coordinate[1] + bitmap.getHeight() > paintAreaRect.bottom
                                && (coordinate[0] > paintAreaRect.left || coordinate[1] > paintAreaRect.top)) {
                            loaded[0] = true;
                        } else {
                            canvas.drawBitmap(bitmap, coordinate[0], coordinate[1], null);

                            // Deletes by the key found at this position in the original array, not
                            // by the loop index.
                            remainingIndexes.delete(pendingIndexes.keyAt(keyPosition));

                            coordinate[0] += bitmap.getWidth();
                            rowHeight[0] = Math.max(rowHeight[0], bitmap.getHeight());

                            BitmapUtils.recycle(bitmap);
                        }
                    } else {
                        // A drawing that does not decode is dropped.
                        remainingIndexes.delete(pendingIndexes.keyAt(keyPosition));
                    }
                }
            }, null);
            loader.options = decodeOptions;


            // The value is the page number, so value 3 loads the file 3.png for this base name.
            loader.setFile(targetFile, baseName, pendingIndexes.valueAt(index) + "");
            // Runs on this worker thread. The callback has finished before the loop condition
            // reads loaded[0] again.
            loader.run();
        }
        return remainingIndexes;
    }

    /**
     * Collects the numbers of the .png files directly inside targetPath/uuid; the null directory
     * filter keeps subfolders out. Each number is stored as both key and value. SparseIntArray
     * keeps keys sorted, so "10.png", "2.png" and "3.png" tile as 2, 3, 10. A name whose text
     * before the first dot is not an integer is logged and skipped.
     */
    private static SparseIntArray loadPageIndexes(File targetPath, String uuid) {
        SparseIntArray idPairs = new SparseIntArray();
        File rootDir = new File(targetPath, uuid);
        if (rootDir.exists() && rootDir.isDirectory()) {
            Collection<File> children = FileUtils.listFiles(rootDir, FileFilterUtils.and(FileFilterUtils.suffixFileFilter(".png"), FileFileFilter.FILE), null);
            for (File childFile : children) {
                try {
                    int id = Integer.valueOf(childFile.getName().substring(0, childFile.getName().indexOf(".")));
                    idPairs.put(id, id);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return idPairs;
    }

    private Boolean generatePdf() {
        final PageRenderer renderer = new PageRenderer(element.getItems());
        renderer.width = pageWidth;
        renderer.setHeight(pageHeight);
        renderer.offsetX = marginX;
        renderer.offsetY = marginTop;
        if (isA4) {
            renderer.drawGrid = false;
        }
        //load each page's scrawl bitmap into the renderer
        BitmapLoader loader = new BitmapLoader(new ResultCallback<Bitmap>() {
            @Override
            public void onResult(Bitmap data) {
                renderer.setOverlay(data);
            }
        }, null);

        LayoutResult layoutResult = LineLayout.layout(element.getItems(), pageWidth, pageHeight, PagedItemList.getDefaultLineHeight());
        final List<Integer> pageStarts = layoutResult.pageStarts;
        final int pageCount = layoutResult.pageCount;
        final Rect textBounds = new Rect();

        final int pageW, pageH;
        // Full page size in drawing units, margins included; the footer is positioned against
        // these values.
        pageW = pageWidth + marginX * 2;
        pageH = pageHeight + marginTop + marginBottom;

        final PdfDocument pdfDocument = new PdfDocument();

        // The PDF page size in points. In A4 at 320 dpi, 2644 by 3740 px becomes 594 by 841 after
        // truncation.
        int pdfPageW = (int) (pageW / density);
        int pdfPageH = (int) (pageH / density);

        for (int index = 0; index < pageCount; index++) {
            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(pdfPageW, pdfPageH, index).create();
            PdfDocument.Page page = pdfDocument.startPage(pageInfo);
            Canvas canvas = page.getCanvas();

            // The overlay is the PNG numbered index + 1. When that file is missing or does not
            // decode, null is passed, so no earlier page's image carries over.
            if (!isA4) {
                loader.options = decodeOptions;
                loader.setFile(targetFile, baseName, String.valueOf(index + 1));
                loader.run();
            }
            matrix.reset();
            matrix.setScale(1 / density, 1 / density);
            canvas.setMatrix(matrix);

            //draw the strokes
            canvas.save();
            // A positive page start is moved one past the stored index, and zero or a negative
            // value becomes 0. For example, starts [0, 17] give ranges beginning at 0 and 18.
            int start = pageStarts.get(index);
            if (start > 0) {
                start++;
            } else {
                start = 0;
            }
            renderer.setRange(start, layoutResult.itemCount, -1);
            renderer.targetCanvas = canvas;
            renderer.copy().run();
            canvas.restore();
            //draw the index
            canvas.save();
            // Produces a footer such as "2 / 5页" with one-based page numbers.
            String txt = String.format("%d / %d页", index + 1, pageCount);
            textPaint.getTextBounds(txt, 0, txt.length(), textBounds);
            // Centred horizontally. The baseline sits so the text is roughly centred in the bottom
            // margin: a 20 px tall label with a 60 margin lands at pageH - 40.
            canvas.drawText(txt, (pageW - textBounds.width()) / 2, pageH - (marginBottom + textBounds.height()) / 2, textPaint);
            canvas.restore();

            pdfDocument.finishPage(page);

        }

        if (isA4) {
            SparseIntArray pendingIndexes = loadPageIndexes(targetFile, baseName);
            // Image pages are numbered from pageCount + 1 onward.
            int pageIndex = pageCount + 1;
            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(pdfPageW, pdfPageH, pageIndex).create();
            PdfDocument.Page page = pdfDocument.startPage(pageInfo);
            Canvas canvas = page.getCanvas();

            // The area is in pixels from 0,0; drawPendingBitmaps adds the margins through its
            // matrix.
            Rect paintAreaRect = new Rect(0, 0, pageWidth, pageHeight);
            pendingIndexes = drawPendingBitmaps(canvas, paintAreaRect, pendingIndexes);
            // Every call places or drops at least one index, so this loop ends after at most one
            // page per image.
            while (pendingIndexes.size() > 0) {
                pdfDocument.finishPage(page);
                pageIndex++;
                pageInfo = new PdfDocument.PageInfo.Builder(pdfPageW, pdfPageH, pageIndex).create();
                page = pdfDocument.startPage(pageInfo);
                canvas = page.getCanvas();
                pendingIndexes = drawPendingBitmaps(canvas, paintAreaRect, pendingIndexes);
            }
            // Closes the last image page. When no PNG exists, this still adds one blank page.
            pdfDocument.finishPage(page);
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(outputFile);
            pdfDocument.writeTo(fos);
        } catch (IOException e) {
            // On a write failure the document is closed and false returned; the finally block
            // still closes the stream.
            e.printStackTrace();
            pdfDocument.close();
            return false;
        } finally {
            IOUtils.closeQuietly(fos);
            System.gc();
        }
        pdfDocument.close();
        return true;
    }

    /**
     * Call before execute. A non-empty name gives name.pdf, or name_A4.pdf in A4 mode, so "trip"
     * gives trip_A4.pdf; an empty or null name keeps the default.
     */
    public final void setExportName(String name) {
        exportName = name;
        if (!TextUtils.isEmpty(name)) {
            outputFile = new File(AppDirs.getExportDir(), name + (isA4 ? "_A4.pdf" : ".pdf"));
        }

    }

    @Override
    protected final Boolean doInBackground(Void... params) {
        // Runs on the worker thread picked by the caller's execute or executeOnExecutor.
        return generatePdf();
    }

    @Override
    protected final void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        progressDialog.dismiss();
        if (!success) {
            String errorMsg = context.getResources().getString(R.string.export_failed);
            Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
        } else {
            resultDialog.showExported(outputFile);
            resultDialog.show();
        }
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
        // Shown on the UI thread before the background work starts; the cancel listener set in the
        // constructor is attached to this fragment.
        progressDialog.show(context.getSupportFragmentManager(), "pdfExport");
    }
}
