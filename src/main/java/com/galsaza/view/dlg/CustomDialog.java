/*
 * Inflates dialog_custom once in the constructor and keeps its title, message and button views, so
 * each setter changes only the text, color, visibility or click handling of a view that already
 * exists. setTwoButtonMode chooses which button layout shows; the single button and the
 * negative/positive pair take their listeners separately, and none of these setters dismisses the
 * dialog.
 */
package com.galsaza.view.dlg;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galsaza.AugustAlink.R;

/**
 * A dialog with a title, a message and either one button or a negative and a positive one.
 */
public class CustomDialog extends Dialog {

    public interface ButtonListener {
        void onNegativeClick();

        void onPositiveClick();
    }

    private TextView titleView;
    private TextView messageView;
    private Button singleButton;
    private Button negativeButton;
    private Button positiveButton;
    /**
     * Container of the negative and positive buttons, so its visibility shows or hides the pair
     * together.
     */
    private View twoButtons;

    public CustomDialog(Context context, int themeResId) {
        super(context, themeResId);
        // The content view must be set before the lookups below, or findViewById finds none of
        // these views.
        setContentView(R.layout.dialog_custom);
        titleView = (TextView) findViewById(R.id.dlg_title);
        messageView = (TextView) findViewById(R.id.dlg_message);
        singleButton = (Button) findViewById(R.id.dlg_single);
        negativeButton = (Button) findViewById(R.id.dlg_negative);
        positiveButton = (Button) findViewById(R.id.dlg_positive);
        twoButtons = findViewById(R.id.dlg_two_buttons);
    }

    public void setTitleText(String title) {
        titleView.setText(title);
    }

    public void setMessageText(String message) {
        messageView.setText(message);
    }

    public void setSingleButton(String text, int color) {
        singleButton.setText(text);
        singleButton.setTextColor(color);
    }

    public void setNegativeButton(String text, int color) {
        negativeButton.setText(text);
        negativeButton.setTextColor(color);
    }

    public void setPositiveButton(String text, int color) {
        positiveButton.setText(text);
        positiveButton.setTextColor(color);
    }

    /**
     * True shows the negative and positive buttons, false the single one.
     */
    public void setTwoButtonMode(boolean twoButtonMode) {
        // The two visibilities are always opposite, so exactly one button layout shows.
        twoButtons.setVisibility(twoButtonMode ? View.VISIBLE : View.GONE);
        singleButton.setVisibility(twoButtonMode ? View.GONE : View.VISIBLE);
    }

    public void setSingleButtonListener(View.OnClickListener listener) {
        singleButton.setOnClickListener(listener);
    }

    /**
     * Both buttons call into the same listener; a null listener fails only when a button is
     * clicked.
     */
    public void setButtonListener(final ButtonListener listener) {
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onNegativeClick();
            }
        });
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onPositiveClick();
            }
        });
    }
}
