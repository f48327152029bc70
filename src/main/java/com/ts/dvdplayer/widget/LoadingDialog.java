/*
 * A progress dialog whose content comes from the loading_dialog layout. Its drawable and message
 * setters may be called before the dialog is created; until then they only store the value, and
 * onCreate applies it once the views exist.
 */
package com.ts.dvdplayer.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ts.dvdplayer.utils.ResourceUtils;

public class LoadingDialog extends AlertDialog {

    private Drawable mIndeterminateDrawable;
    private ProgressBar mProgress;
    private TextView mMessageView;
    private CharSequence mMessage;

    public LoadingDialog(Context context) {
        super(context, android.R.style.Theme_Material_Dialog_Alert);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setView must run before super.onCreate, because AlertDialog installs the view passed to
        // setView during its own onCreate.
        View view = LayoutInflater.from(getContext()).inflate(ResourceUtils.getLayoutId("loading_dialog"), null);
        mProgress = (ProgressBar) view.findViewById(ResourceUtils.getId("progress"));
        mMessageView = (TextView)  view.findViewById(ResourceUtils.getId("message"));
        setView(view);
        // Replays values stored before creation; a null value is skipped, which leaves the
        // layout's default.
        if (mIndeterminateDrawable != null) {
            setIndeterminateDrawable(mIndeterminateDrawable);
        }
        if (mMessage != null) {
            setMessage(mMessage);
        }
        super.onCreate(savedInstanceState);
    }

    public void setIndeterminateDrawable(Drawable d) {
        if (mProgress != null) {
            mProgress.setIndeterminateDrawable(d);
        } else {
            mIndeterminateDrawable = d;
        }
    }

    @Override
    public void setMessage(CharSequence message) {
        // After onCreate the text goes straight to the view; before that it is kept in mMessage
        // for onCreate to apply.
        if (mProgress != null) {
            mMessageView.setText(message);
        } else {
            mMessage = message;
        }
    }
}
