package com.skin;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;

import com.galsaza.app.WAApplication;

import config.ThemeColors;

/**
 * The app's texts by key, and the tinting of its drawables with the theme's colours.
 */
public class LocalizedStrings {

    /**
     * The string resource named key, or the key itself when there is none.
     */
    public static String get(String key) {
        Context context = WAApplication.instance;
        int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
        return id == 0 ? key : context.getString(id);
    }

    public static String localize(String key) {
        return get(key);
    }

    public static Drawable wrapDrawable(Drawable drawable) {
        return DrawableCompat.wrap(drawable).mutate();
    }

    public static Drawable tintDrawable(Drawable drawable, ColorStateList colors) {
        DrawableCompat.setTintList(drawable, colors);
        return drawable;
    }

    /**
     * Tints a copy of the drawable with the theme's primary text colour; null stays null.
     */
    public static Drawable tint(Drawable drawable) {
        return tint(drawable, ColorStateList.valueOf(ThemeColors.primaryTextColor));
    }

    public static Drawable tint(Drawable drawable, ColorStateList colors) {
        return drawable == null ? null : tintDrawable(wrapDrawable(drawable), colors);
    }

    public static ColorStateList colorStateList(int normal, int pressed) {
        return new ColorStateList(new int[][]{{android.R.attr.state_pressed}, {}}, new int[]{pressed, normal});
    }
}
