/*
 * Lets the user export a paged item list as a PDF sized to the content, an A4 PDF, or a PNG, under
 * an optional custom name. showExportDialog takes the base name from the target file. On KitKat
 * and later it shows a single-choice list with a name field. The listener remembers the chosen row
 * and starts the matching AsyncTask when OK is pressed. Each task runs on the thread pool when
 * HardwareUtils.isSupported, and otherwise through plain execute.
 */
package org.peltevia.handwrite.export;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;

import org.peltevia.AppDirs;
import org.peltevia.R;
import org.peltevia.handwrite.item.PagedItemList;
import org.peltevia.utils.HardwareUtils;
import org.peltevia.utils.NameChecker;

public final class ExportDialog {

    /**
     * Kept across calls, so a dialog that is still showing is reused rather than stacked.
     */
    private android.support.v7.app.AlertDialog dialog;

    /**
     * Starts a PNG export named baseName.png. A non-empty pageName replaces it with pageName.png
     * in the export directory, so pageName "notes" gives notes.png.
     */
    static void exportAsync(final FragmentActivity activity, final PagedItemList element, final File targetFile, final String baseName, String pageName) {
        PngExportTask task = new PngExportTask(activity, element, targetFile, baseName + ".png");
        task.title = pageName;
        if (!TextUtils.isEmpty(pageName)) {
            task.outputFile = new File(AppDirs.getExportDir(), pageName + ".png");
        }
        if (HardwareUtils.isSupported()) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        } else {
            task.execute((Void) null);
        }
    }

    public final void showExportDialog(final FragmentActivity activity, final PagedItemList element, final File targetFile) {
        final String fileName = targetFile.getName();
        final String baseName;
        final File parentFile = targetFile.getParentFile();
        if (!TextUtils.isEmpty(fileName)) {
            // fileName must contain a dot; the base name is the text before the first one, so
            // "12.page.dat" gives "12".
            baseName = fileName.substring(0, fileName.indexOf("."));
        } else {
            Toast.makeText(activity, R.string.invalid_file, Toast.LENGTH_SHORT).show();
            return;
        }
        // PDF export relies on PdfDocument, which needs API 19 (KitKat); older devices go straight
        // to the PNG export.
        final boolean support = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;

        if (support) {
            // The dialog is built again unless it is still showing, so its listener keeps the
            // activity, element and file of this call.
            if (dialog == null || !dialog.isShowing()) {
                View view = LayoutInflater.from(activity).inflate(R.layout.dialog_export_filename, null, false);
                final EditText input = (EditText) view.findViewById(R.id.exportFileName);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    // Row clicks pass positions 0 to 2, and buttons pass negative constants. This
                    // field therefore keeps the last row chosen across clicks, and -1 means no
                    // format was picked, so OK starts nothing.
                    int index = -1;

                    @Override
                    public final void onClick(DialogInterface di, int position) {
                        if (position >= 0) {
                            index = position;
                        }
                        String exportName = input.getText().toString();
                        // An empty name is allowed and leaves the tasks on their default file
                        // names. A non-empty name must pass NameChecker, or a toast appears and no
                        // export starts.
                        if (!TextUtils.isEmpty(exportName) && !NameChecker.isValidName(exportName)) {
                            Toast.makeText(activity, R.string.invalid_file, Toast.LENGTH_SHORT).show();
                        } else {
                            if (DialogInterface.BUTTON_POSITIVE == position) {
                                switch (index) {
                                    case 0:
                                        // Case 0 uses the list's own line width and page height as
                                        // the page size and names the file baseName.pdf.
                                        PdfExportTask task = new PdfExportTask(activity, element, (int) element.lineWidth, (int) element.pageHeight, parentFile, baseName + ".pdf");
                                        task.setExportName(exportName);
                                        if (HardwareUtils.isSupported()) {
                                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
                                        } else {
                                            task.execute((Void) null);
                                        }
                                        break;
                                    case 1:
                                        // A4 page size in points
                                        PdfExportTask task2 = new PdfExportTask(activity, element,
                                                595,
                                                842, parentFile, baseName + "_A4.pdf", true);
                                        // The A4 constructor flag turns on density scaling and the
                                        // tiled image pages in PdfExportTask.
                                        task2.setExportName(exportName);
                                        if (HardwareUtils.isSupported()) {
                                            task2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
                                        } else {
                                            task2.execute((Void) null);
                                        }
                                        break;
                                    case 2:
                                        // Case 2 exports a PNG under the typed name, or under the
                                        // default name when the field is empty.
                                        exportAsync(activity, element, parentFile, baseName, exportName);
                                        break;
                                }
                            }
                            // Only button clicks dismiss the dialog; row clicks keep it open so
                            // the user can still type a name and press OK.
                            if (position < 0) {
                                di.dismiss();
                            }
                        }
                    }
                };
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity).setTitle(R.string.export_title).setView(view);
                String[] items = {
                        activity.getString(R.string.export_pdf),
                        activity.getString(R.string.export_pdf_a4),
                        activity.getString(R.string.export_png),
                };
                // single choice list of export formats, nothing checked at first
                builder.setSingleChoiceItems(items, -1, listener);
                // Both buttons share the list listener. The negative button only passes the name
                // check and then dismisses, because the switch runs for BUTTON_POSITIVE alone.
                dialog = builder.setNegativeButton(R.string.i_know, listener).setPositiveButton(R.string.ok, listener).create();
            }
            dialog.show();
        } else {
            // Before KitKat there is no choice, so a PNG with the default name is exported.
            exportAsync(activity, element, parentFile, baseName, null);
        }
    }
}
