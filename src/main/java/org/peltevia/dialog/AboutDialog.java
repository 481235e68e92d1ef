/*
 * Shows an about dialog whose title and first paragraph are filled in from the installed package's
 * label and version name. It also offers a button that opens the app's page in a store app. All
 * setup runs in onCreate, after setContentView, because the views it looks up exist only once the
 * layout is set.
 */
package org.peltevia.dialog;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialog;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.peltevia.R;

public final class AboutDialog extends AppCompatDialog {
    /**
     * Set from getContext() in onCreate and read later by the rate button's listener.
     */
    private Context context;

    String appName = "Sample App";
    String versionName = "1.0";

    public AboutDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_about);

        context = getContext();
        PackageManager pm = context.getPackageManager();
        try {
            // If the package can't be found, the stack trace is logged and versionName keeps its
            // field default.
            versionName = pm.getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        appName = String.valueOf(pm.getApplicationLabel(context.getApplicationInfo()));
        Resources res = context.getResources();
        // The title string is a format pattern that takes the app name. The p1 string takes the
        // app name and then the version, in that order.
        setTitle(String.format(res.getString(R.string.title), appName));
        TextView p1 = (TextView) findViewById(R.id.p1);
        p1.setText(String.format(res.getString(R.string.p1), appName, versionName));

        setCanceledOnTouchOutside(true);
        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(R.id.fiveStar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String uri = "market://details?id=" + context.getPackageName();
                Intent starIntent = new Intent(Intent.ACTION_VIEW);
                starIntent.setData(Uri.parse(uri));
                boolean result = false;
                // resolveActivity returns null when nothing can handle a market URI, so the toast
                // is shown instead of calling startActivity.
                if (starIntent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(starIntent);
                    result = true;
                }
                if (!result) {
                    Toast.makeText(context, R.string.intent_not_found, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
