/*
 * Exports a paged handwriting document as one tall PNG in the background while a progress dialog
 * is shown. The constructor fixes the image size and sets up a renderer and a page-overlay loader.
 * On the worker thread, each laid-out page is rendered into a one-page bitmap. For each page, the
 * loaded overlay is set on the renderer before it is copied and run. The bitmap rows are then
 * streamed into the PNG, and any rows still unwritten are padded with white. On the UI thread the
 * task shows the share dialog, or a failure toast that includes any validation message.
 */
package org.peltevia.handwrite.export;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.widget.Toast;

import ar.com.hjg.pngj.IImageLine;
import ar.com.hjg.pngj.ImageInfo;
import ar.com.hjg.pngj.ImageLineHelper;
import ar.com.hjg.pngj.ImageLineInt;
import ar.com.hjg.pngj.PngWriter;

import java.io.File;
import java.util.List;

import org.peltevia.AnotherWriter;
import org.peltevia.AppConstants;
import org.peltevia.AppDirs;
import org.peltevia.R;
import org.peltevia.dialog.ExportSuccessDialog;
import org.peltevia.dialog.ProgressFragment;
import org.peltevia.timestamp.TimestampUtils;
import org.peltevia.handwrite.bitmap.BitmapLoader;
import org.peltevia.handwrite.bitmap.ResultCallback;
import org.peltevia.handwrite.draw.PageRenderer;
import org.peltevia.handwrite.item.LayoutResult;
import org.peltevia.handwrite.item.LineLayout;
import org.peltevia.handwrite.item.PagedItemList;

public final class PngExportTask extends AsyncTask<Void, Integer, Boolean> {
    private final float imageWidth;
    private final float margin;
    /**
     * The paged document supplies the line width, the page height, the page starts and the items.
     */
    private final PagedItemList document;

    private FragmentActivity context;
    private ProgressFragment progressDialog;
    private ExportSuccessDialog shareDialog;
    private final BitmapLoader pageLoader;
    private final String baseName;
    private final File sourceFile;
    private final float contentHeight;
    private final float contentWidth;
    private float pageHeight;
    private int bitDepth;
    private int dpi;
    File outputFile;
    private BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    private String errorMessage;
    private final PageRenderer renderer;

    /**
     * Counts the PNG rows written so far; writeBitmapRows uses it to stop at the image height.
     */
    private int writtenRows;
    String title;

    /**
     * Throws IllegalArgumentException if validation fails. A non-empty title must contain a dot,
     * because the base name is cut at the first dot.
     */
    public PngExportTask(FragmentActivity context, PagedItemList document, File sourceFile, String title) {
        super();
        this.margin = context.getResources().getDimension(R.dimen.margin);
        this.context = context;
        this.document = document;
        this.bitDepth = 8;
        dpi = 96;
        this.contentWidth = document.lineWidth;
        // The PNG height is the page height times the number of recorded page starts; 3 pages of
        // 1000 give 3000 rows.
        this.contentHeight = document.pageHeight * document.pageStarts.size();
        this.pageHeight = document.pageHeight;
        // A margin is added on both sides, so a 600 content width with a 20 margin gives a
        // 640-pixel image.
        this.imageWidth = contentWidth + margin * 2;
        this.progressDialog = ProgressFragment.newInstance(context.getString(R.string.action_export), context.getString(R.string.task_running));
        this.progressDialog.cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                PngExportTask.this.progressDialog.dismiss();
                // Cancelling the dialog also cancels the task, and true allows the worker thread
                // to be interrupted.
                cancel(true);
            }

        };
        this.shareDialog = new ExportSuccessDialog(context, "image/png");
        // Without a title, a timestamped name ending in ".png" is used.
        if (TextUtils.isEmpty(title))
            title = TimestampUtils.appendTimestamp(null, ".png");
        this.baseName = title.substring(0, title.indexOf("."));
        this.sourceFile = sourceFile;
        // The PNG file is written in the app's export directory under the title.
        this.outputFile = new File(AppDirs.getExportDir(), title);
        if (!validate())
            throw new IllegalArgumentException(errorMessage);
        renderer = new PageRenderer(document.getItems());
        renderer.drawGrid = false;
        renderer.width = (int) contentWidth;
        renderer.setHeight((int) pageHeight);
        // Content is drawn shifted right by one margin so the margins stay blank.
        renderer.offsetX = (int) margin;
        pageLoader = new BitmapLoader(new ResultCallback<Bitmap>() {
            @Override
            public void onResult(Bitmap result) {
                // The loader's result becomes the renderer's overlay for the page being drawn.
                renderer.setOverlay(result);
            }
        }, null);
    }

    /**
     * Runs on the worker thread and returns false on a validation failure or on any exception.
     */
    private Boolean exportPng() {
        if (!validate())
            return false;
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        final Paint separatorPaint = new Paint();
        separatorPaint.setAntiAlias(true);
        //规则palette的颜色
        separatorPaint.setColor(AppConstants.grayColor);
        separatorPaint.setStyle(Paint.Style.FILL);
        // The separator is drawn 1 pixel wider than one dp.
        separatorPaint.setStrokeWidth(AnotherWriter.oneDp + 1);

        PngWriter pngWriter = null;
        Bitmap tempBitmap = null;
        try {
            final ImageInfo imgInfo;
            // The PNG is 8-bit RGB without alpha.
            imgInfo = new ImageInfo((int) imageWidth, (int) contentHeight, bitDepth, false);
            pngWriter = new PngWriter(outputFile, imgInfo);
            pngWriter.getMetadata().setDpi(dpi);
            // Also records the time, a title text and 96 dpi as PNG metadata.
            pngWriter.getMetadata().setTimeNow(0);
            pngWriter.getMetadata().setText("Title", "Created By Another Writer!");
            ImageLineInt lineInt = new ImageLineInt(imgInfo);
            // render page
            tempBitmap = Bitmap.createBitmap((int) imageWidth, (int) pageHeight, Bitmap.Config.ARGB_8888);

            // The bitmap is exactly one page tall and is reused for every page.
            Canvas targetCanvas = new Canvas(tempBitmap);
            // A fresh layout gives the page count used here, which can differ from the page count
            // used for the PNG height.
            LayoutResult result = LineLayout.layout(document.getItems(), contentWidth, pageHeight, PagedItemList.getDefaultLineHeight());
            final List<Integer> pageStarts = result.pageStarts;
            for (int pageIndex = 0; pageIndex < result.pageCount; pageIndex++) {
                targetCanvas.save();
                // Page numbers passed to the loader are 1-based, and run loads the page's overlay
                // synchronously.
                pageLoader.setFile(sourceFile, baseName, String.valueOf(pageIndex + 1));
                pageLoader.run();
                int rangeStart = pageStarts.get(pageIndex);
                // After the first page, rendering starts one past the recorded page start; the
                // first page starts at item 0.
                if (rangeStart > 0)
                    rangeStart += 1;
                else
                    rangeStart = 0;
                renderer.setRange(rangeStart, result.itemCount, -1);
                renderer.targetCanvas = targetCanvas;
                // Runs a copy of the renderer, so each page draws with its own renderer on the
                // current canvas.
                renderer.copy().run();
                targetCanvas.restore();
                targetCanvas.save();
                // Draws a gray separator across the top of each page, between the two margins.
                targetCanvas.drawLine(margin, 0, contentWidth + margin, 0, separatorPaint);
                targetCanvas.restore();
                writeBitmapRows(pngWriter, imgInfo, lineInt, tempBitmap);
            }

            // Fills the row buffer with white for the padding rows.
            for (int j = 0; j < imgInfo.cols; j++) {// 去黑
                ImageLineHelper.setPixelRGB8(lineInt, j, 0xffffff);
            }

            // If the layout gave fewer pages than the height allows, the rest is white; with 3000
            // rows and 2 pages of 1000, the last 1000 rows are padding.
            writePadding(pngWriter, lineInt, writtenRows);

            pngWriter.end();
            tempBitmap.recycle();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // After a failure the writer's file is closed and the page bitmap freed as well.
            if (pngWriter != null)
                pngWriter.close();
            if (tempBitmap != null)
                tempBitmap.recycle();
            // Asks for garbage collection after the large page bitmap is released.
            System.gc();
        }
        return true;
    }

    /**
     * Writes the same row from writtenRows up to the image height; nothing is written when the
     * image is already full.
     */
    private static void writePadding(final PngWriter pngWriter, IImageLine imgLine, int writtenRows) {
        for (int rowNumber = writtenRows; rowNumber < pngWriter.imgInfo.rows; rowNumber++) { // fill padding
            pngWriter.writeRow(imgLine);
        }
    }

    /**
     * Copies the bitmap row by row into the PNG, keeping the RGB of each ARGB pixel, and stops
     * once the image height is reached.
     */
    private void writeBitmapRows(final PngWriter pngWriter, final ImageInfo imgInfo, ImageLineInt imgLine, final Bitmap bitmap) {
        int bitmapHeight = bitmap.getHeight();
        for (int y = 0; y < bitmapHeight; y++) {
            for (int x = 0; x < imgInfo.cols; x++)
                ImageLineHelper.setPixelRGB8(imgLine, x, bitmap.getPixel(x, y));
            if (writtenRows >= pngWriter.imgInfo.rows)
                break;
            pngWriter.writeRow(imgLine);
            writtenRows++;
        }
    }

    /**
     * Builds the error message, checking width before height, and passes only when it stays empty.
     */
    private boolean validate() {
        errorMessage = new String();
        if (contentWidth < 1) {
            errorMessage += "导出图片宽度太小！";
        } else if (contentHeight < 1)
            errorMessage += "导出图片高度太小！";
        return TextUtils.isEmpty(errorMessage);
    }

    @Override
    protected Boolean doInBackground(Void... contents) {
        return exportPng();
    }

    @Override
    protected void onPostExecute(Boolean res) {
        super.onPostExecute(res);
        progressDialog.dismiss();
        // An exception leaves errorMessage empty, so the toast then shows only the generic failure
        // text.
        if (!res) {
            Toast.makeText(context, context.getResources().getString(R.string.export_failed) + errorMessage, Toast.LENGTH_SHORT).show();
            return;
        }

        // Runs on the UI thread and offers the written PNG for sharing.
        shareDialog.showExported(outputFile);
        shareDialog.show();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog.show(context.getSupportFragmentManager(), "export");
    }
}
