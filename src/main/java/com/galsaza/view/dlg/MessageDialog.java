/*
 * Inflates dialog_message once and keeps its progress wheel, icon and message views; the setters
 * change those views in place.
 */
package com.galsaza.view.dlg;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galsaza.AugustAlink.R;

/**
 * A dialog with a progress wheel or an icon above a message.
 */
public class MessageDialog extends Dialog {

    private ProgressBar progressBar;
    private ImageView imageView;
    private TextView messageView;

    public MessageDialog(Context context, int themeResId) {
        super(context, themeResId);
        setContentView(R.layout.dialog_message);
        progressBar = (ProgressBar) findViewById(R.id.dlg_progress);
        imageView = (ImageView) findViewById(R.id.dlg_image);
        messageView = (TextView) findViewById(R.id.dlg_message);
    }

    public void setProgressVisible(boolean visible) {
        // GONE also frees the wheel's space, so the icon and message move up.
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setImageResource(int resId) {
        imageView.setImageResource(resId);
        // The icon becomes visible here, and no method of this class hides it again.
        imageView.setVisibility(View.VISIBLE);
    }

    public void setMessage(String message, int color) {
        messageView.setText(message);
        messageView.setTextColor(color);
    }
}
