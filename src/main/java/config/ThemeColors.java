/*
 * Holds the theme's colours as public static ints that are not final, so any code may change one
 * at run time; FragIOTForgetPassword reads its button colours only when its view is first built,
 * so later changes miss that button.
 */
package config;

/**
 * The colours of the app's theme, read by the screens when they style themselves.
 */
public class ThemeColors {
    public static int background = 0xFFFFFFFF;
    public static int pageBackgroundColor = 0xFFFFFFFF;
    public static int headerBackground = 0xFF1565C0;
    public static int primaryTextColor = 0xFFFFFFFF;
    public static int accentColor = 0xFFFFC107;
    public static int inputTextColor = 0xFF212121;
    public static int dividerColor = 0xFF757575;
    public static int linkTextColor = 0xFF1565C0;
    public static int buttonTextColor = 0xFFFFFFFF;
    public static int buttonNormalColor = 0xFF1565C0;
    public static int buttonPressedColor = 0xFF0D47A1;
    public static int dialogTextColor = 0xFF212121;
    public static int dialogButtonColor = 0xFF1565C0;
}
