/*
 * Shows a titleless progress panel with a title, a message and a cancel button, built from the
 * "title" and "msg" arguments that newInstance sets. newInstance returns a cached fragment for any
 * title and message pair it has already seen, so repeated calls with the same text get the same
 * instance.
 */
package org.peltevia.dialog;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import org.peltevia.R;

public class ProgressFragment extends DialogFragment {
    private static final String TAG = ProgressFragment.class.getSimpleName();
    /**
     * Instances are cached by title and msg, joined by a NUL character so that, for example,
     * ("ab", "c") and ("a", "bc") get fragments of their own.
     */
    private static LruCache<String, ProgressFragment> fragmentCache = new LruCache<>(10000);
    public DialogInterface.OnCancelListener cancelListener;
    private ProgressDialog progressDialog;

    public static ProgressFragment newInstance(String title, String msg) {
        // The lookup uses the same key form as the put below. LruCache counts each entry as one by
        // default, so up to 10000 fragments stay cached before the least recently used is dropped.
        ProgressFragment fragment = fragmentCache.get(title + '\0' + msg);
        if (fragment != null) {
            return fragment;
        }
        fragment = new ProgressFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("msg", msg);
        fragment.setArguments(args);
        fragmentCache.put(title + '\0' + msg, fragment);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        View rootView = inflater.inflate(R.layout.progress_layout, container);
        rootView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button doesn't dismiss the dialog itself; it only passes the progressDialog
                // field to cancelListener when one is set.
                if (cancelListener != null) cancelListener.onCancel(progressDialog);
            }
        });

        TextView title = (TextView) rootView.findViewById(R.id.title);
        TextView msg = (TextView) rootView.findViewById(R.id.msg);

        // The fragment must be created through newInstance, or getArguments() is null here.
        title.setText(getArguments().getString("title"));
        msg.setText(getArguments().getString("msg"));

        return rootView;
    }


}
