package com.galsaza.view.iotaccountcontrol;

import android.content.res.ColorStateList;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galsaza.AugustAlink.R;
import com.galsaza.app.WAApplication;
import com.skin.LocalizedStrings;

import config.ThemeColors;

/**
 * Base of the account screens: the title bar that each screen's layout includes, with a back
 * button, a title and a right button.
 */
public class FragIOTAccountLoginBase extends Fragment {

    /**
     * Binds the back and right buttons to onBackClick and onRightClick.
     */
    public void initTitleBar(View rootView) {
        rootView.findViewById(R.id.vback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackClick();
            }
        });
        rootView.findViewById(R.id.vmore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRightClick();
            }
        });
    }

    public void setRightButtonVisible(View rootView, boolean visible) {
        rootView.findViewById(R.id.vmore).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setTitleText(View rootView, String title) {
        ((TextView) rootView.findViewById(R.id.vtitle)).setText(title);
    }

    public void applyTitleBarStyle(View rootView) {
        rootView.findViewById(R.id.vheader).setBackgroundColor(ThemeColors.headerBackground);
        ((TextView) rootView.findViewById(R.id.vtitle)).setTextColor(ThemeColors.primaryTextColor);
        ColorStateList colors = LocalizedStrings.colorStateList(ThemeColors.primaryTextColor, ThemeColors.accentColor);
        Button backButton = (Button) rootView.findViewById(R.id.vback);
        backButton.setTextColor(colors);
        backButton.setBackground(LocalizedStrings.tint(WAApplication.instance.getResources()
                .getDrawable(R.drawable.select_icon_menu_back), colors));
    }

    /**
     * Called by the title bar's back button; each screen adds where back leads.
     */
    public void onBackClick() {
    }

    /**
     * Called by the title bar's right button; each screen adds what it does.
     */
    public void onRightClick() {
    }
}
