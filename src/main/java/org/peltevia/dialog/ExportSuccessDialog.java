/*
 * Tells the user a file was exported and offers to share it, open it or close the dialog. The
 * constructor sets up the three buttons with this class as their listener. showExported stores the
 * file and writes the message, and it must run before share or view is pressed, since both build
 * their intent from that file.
 */
package org.peltevia.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;

import org.peltevia.R;

public final class ExportSuccessDialog
        extends android.support.v7.app.AlertDialog
        implements DialogInterface.OnClickListener
{
    private Context context;
    private File exportedFile;
    /**
     * MIME type given to both the share and the view intents, so the chooser lists matching apps.
     */
    private final String mimeType;

    public ExportSuccessDialog(Context context, String mimeType) {
        super(context);
        this.context = context;
        setTitle(context.getString(R.string.export_success));
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        setButton(BUTTON_NEGATIVE, context.getString(R.string.share), this);
        setButton(BUTTON_NEUTRAL, context.getString(R.string.view), this);
        setButton(BUTTON_POSITIVE, context.getString(R.string.i_know), this);

        this.mimeType = mimeType;
    }

    public void showExported(File file) {
        exportedFile = file;
        // The message pattern takes the file's full path as its single argument.
        String msg = String.format(context.getString(R.string.file_successed_exported), file.toString());
        setMessage(msg);
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE: // share
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType(mimeType);
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(exportedFile));
                // Wrapped in a chooser so the user picks an app each time. If nothing resolves, a
                // toast is shown instead of starting an activity.
                shareIntent = Intent.createChooser(shareIntent, context.getString(R.string.please_choose));
                if (shareIntent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(shareIntent);
                } else {
                    Toast.makeText(context, context.getString(R.string.activity_not_found), Toast.LENGTH_SHORT).show();
                }
                break;
            case DialogInterface.BUTTON_NEUTRAL: // view
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                // setDataAndType is used because calling setData and setType separately would make
                // each clear the other.
                viewIntent.setDataAndType(Uri.fromFile(exportedFile), mimeType);
                viewIntent = Intent.createChooser(viewIntent, context.getString(R.string.please_choose));
                if (viewIntent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(viewIntent);
                } else {
                    Toast.makeText(context, context.getString(R.string.activity_not_found), Toast.LENGTH_SHORT).show();
                }
                break;
            case DialogInterface.BUTTON_POSITIVE: // dismiss
                dismiss();
                break;
        }
    }
}
