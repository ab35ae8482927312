/*
 * Holds the reader's settings in static fields and hands out the cached paints and layout objects
 * that the page renderers draw with. The settings are loaded once from a private preferences store
 * on first use (ensureInit) and written back by every setter. Setters that change theme or font
 * also update whichever cached paints already exist, so callers keep the same Paint objects.
 * Paints not yet built pick up the current values when they are created. The single instance only
 * carries the title height, which is recomputed after a font size change. release() drops the
 * paints, layout and instance but keeps the loaded settings.
 */
package com.alnedex.hmreader.app.biz.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.DisplayMetrics;

import com.iflytek.lab.IflyApplication;
import com.iflytek.lab.util.StringUtils;
import com.iflytek.lab.widget.bookview.canvas.HMTextPaint;
import com.alnedex.hmreader.app.biz.book.domain.Font;
import com.alnedex.hmreader.app.biz.book.domain.ReadBackground;
import com.alnedex.hmreader.app.biz.book.reading.data.theme.ReaderConfigStore;

import java.util.List;

/**
 * Reader settings (theme, font, flip mode, brightness), kept in preferences, and the paints and
 * page layout the renderers draw with.
 */
public class ReadConfig {

    /**
     * setTheme keeps this theme name out of the remembered day theme, and getDefaultTheme skips it
     * when choosing a fallback.
     */
    public static final String THEME_NIGHT = "night";

    /**
     * Keys of the read_config store. KEY_DAY_THEME holds the last non-night theme, so leaving
     * night mode can return to it.
     */
    private static final String KEY_THEME = "read.theme";
    private static final String KEY_DAY_THEME = "read.theme.day";
    private static final String KEY_FONT_SIZE = "read.font.size";
    private static final String KEY_FONT_PATH = "read.font.path";
    private static final String KEY_FONT_NAME = "read.font.name";
    private static final String KEY_FONT_ID = "read.font.id";
    private static final String KEY_FONT_TAG_CLICKED = "read.font.tag.clicked";
    private static final String KEY_FLIP_MODE = "read.flip.mode";
    private static final String KEY_LAST_FLIP_MODE = "read.flip.mode.last";
    private static final String KEY_BRIGHTNESS = "read.brightness";
    private static final String KEY_SYSTEM_BRIGHTNESS = "read.brightness.system";
    private static final String KEY_VOLUME_KEY_TURN_PAGE = "read.volume.key.turn.page";

    // Font sizes are pixel values of ReadMenuView.fontSizeTable for a density-3 screen
    public static final int DEFAULT_FONT_SIZE = 34;

    /**
     * Public copies of stored settings, filled by init and the setters. Reading these fields
     * directly skips ensureInit, so they hold the defaults until something triggers loading.
     */
    public static String fontName = "";
    public static int fontSize = DEFAULT_FONT_SIZE;
    public static String fontId = "";
    public static float brightness = 0.5f;

    /**
     * theme stays null until a theme is stored, and getTheme then falls back to the default theme.
     */
    private static String theme;
    private static String fontPath;
    private static int flipMode = 0;
    /**
     * lastFlipMode is the most recent flip mode that is not scroll (4); see setFlipMode.
     */
    private static int lastFlipMode = 0;
    private static boolean systemBrightness = true;
    /**
     * Set by init. Every getter that reads a stored setting calls ensureInit first.
     */
    private static boolean initialized;

    /**
     * Cached drawing objects, built on first request and cleared by release.
     */
    private static HMTextPaint textPaint;
    private static Paint titlePaint;
    private static Paint footerPaint;
    private static Paint linePaint;
    private static Paint labelPaint;
    private static Layout layout;
    private static LayoutConfig layoutConfig;
    private static ReadConfig instance;

    // Height of the chapter title block on the first page of a chapter
    public float titleHeight;

    public static synchronized ReadConfig getInstance() {
        // ensureInit runs before the instance is made, so refresh measures the title paint with
        // the stored font size rather than the default.
        ensureInit();
        if (instance == null) {
            instance = new ReadConfig();
            instance.refresh();
        }
        return instance;
    }

    /** Recomputes the values that depend on the font size. */
    public void refresh() {
        Paint.FontMetrics metrics = getTitlePaint().getFontMetrics();
        // Two title-line heights plus 40dp. With descent minus ascent of 50px on a density-3
        // screen, titleHeight is 50*2 + 120 = 220px.
        titleHeight = (metrics.descent - metrics.ascent) * 2 + dpToPx(40);
    }

    /** The height left for text on a page: the page less paddings and the title block. */
    public float getContentHeight(int contentHeight, int pageHeight) {
        // Example: pageHeight 2000, a vertical padding of 36dp (108px at density 3) and a
        // titleHeight of 220 leave 2000 - 216 - 220 = 1564. A contentHeight of 1800 is cut to
        // 1564, and a negative result becomes 0.
        float available = pageHeight - getLayout().getVerticalPadding(context()) * 2 - titleHeight;
        return Math.max(0, Math.min(contentHeight, available));
    }

    /**
     * Loads every stored setting into the static fields, using the same defaults as the field
     * initialisers, and marks the class initialised. Calling it again reloads everything from the
     * store.
     */
    public static void init(Context context) {
        SharedPreferences prefs = prefs();
        theme = prefs.getString(KEY_THEME, null);
        fontSize = prefs.getInt(KEY_FONT_SIZE, DEFAULT_FONT_SIZE);
        fontPath = prefs.getString(KEY_FONT_PATH, null);
        fontName = prefs.getString(KEY_FONT_NAME, "");
        fontId = prefs.getString(KEY_FONT_ID, "");
        flipMode = prefs.getInt(KEY_FLIP_MODE, 0);
        lastFlipMode = prefs.getInt(KEY_LAST_FLIP_MODE, 0);
        brightness = prefs.getFloat(KEY_BRIGHTNESS, 0.5f);
        systemBrightness = prefs.getBoolean(KEY_SYSTEM_BRIGHTNESS, true);
        initialized = true;
    }

    private static void ensureInit() {
        if (!initialized) {
            init(context());
        }
    }

    /** Drops the cached paints; they are created again on the next use. */
    public static synchronized void release() {
        // The stored settings and the initialised flag are kept. Only the objects built from them
        // are dropped, so the next getter rebuilds them from the current settings.
        textPaint = null;
        titlePaint = null;
        footerPaint = null;
        linePaint = null;
        labelPaint = null;
        layout = null;
        layoutConfig = null;
        // With the instance gone, the next getInstance builds a new one and recomputes
        // titleHeight.
        instance = null;
    }

    private static Context context() {
        return IflyApplication.getApp();
    }

    // A store of its own: the app clears PreferenceUtils at start-up
    private static SharedPreferences prefs() {
        return context().getSharedPreferences("read_config", Context.MODE_PRIVATE);
    }

    public static int dpToPx(float dp) {
        Context context = context();
        float density = context != null ? context.getResources().getDisplayMetrics().density : 1f;
        // Rounds to the nearest pixel: 12dp at density 1.5 gives (int)(18 + 0.5) = 18. With no
        // application context, density 1 is assumed.
        return (int) (dp * density + 0.5f);
    }

    // ---- theme ----

    public static String getTheme() {
        ensureInit();
        // A blank stored theme means none was chosen, so the first non-night background name is
        // used.
        return StringUtils.isBlank(theme) ? getDefaultTheme() : theme;
    }

    public static void setTheme(String name) {
        ensureInit();
        // Only day themes are remembered, so getDayTheme can return to the theme that was in use
        // before night mode was switched on.
        if (!THEME_NIGHT.equals(name)) {
            prefs().edit().putString(KEY_DAY_THEME, name).apply();
        }
        theme = name;
        prefs().edit().putString(KEY_THEME, name).apply();
        // Recolours only the paints that already exist. The label paint keeps its own white.
        resetPaintColors();
    }

    public static String getDefaultTheme() {
        // Returns the name of the first non-null background that is not night, in the store's
        // order, or "default" when the list is null or has no such entry.
        List<ReadBackground> backgrounds = ReaderConfigStore.getInstance().getReadBackgrounds();
        if (backgrounds != null) {
            for (ReadBackground background : backgrounds) {
                if (background != null && !THEME_NIGHT.equals(background.getName())) {
                    return background.getName();
                }
            }
        }
        return "default";
    }

    /** The last theme chosen that is not night. */
    public static String getDayTheme() {
        String dayTheme = prefs().getString(KEY_DAY_THEME, null);
        return StringUtils.isBlank(dayTheme) ? getDefaultTheme() : dayTheme;
    }

    public static boolean isNightMode(Context context) {
        // True only when the current theme, stored or default, is exactly night.
        return THEME_NIGHT.equals(getTheme());
    }

    /** The background of the current theme, or the first one when the theme is unknown. */
    public static ReadBackground getReadBackground() {
        List<ReadBackground> backgrounds = ReaderConfigStore.getInstance().getReadBackgrounds();
        // Returns null when no backgrounds are known, and getTextColor then uses black.
        if (backgrounds == null || backgrounds.isEmpty()) {
            return null;
        }
        String name = getTheme();
        for (ReadBackground background : backgrounds) {
            if (background != null && name.equals(background.getName())) {
                return background;
            }
        }
        // An unknown theme name falls back to the first background in the list.
        return backgrounds.get(0);
    }

    private static int getTextColor() {
        ReadBackground background = getReadBackground();
        return background != null ? background.getTextColor() : Color.BLACK;
    }

    private static void resetPaintColors() {
        // Footer and line paints take the text colour at the same reduced alphas their getters
        // use, so a theme change gives the same result as building them anew.
        int color = getTextColor();
        if (textPaint != null) textPaint.setColor(color);
        if (titlePaint != null) titlePaint.setColor(color);
        if (footerPaint != null) footerPaint.setColor(withAlpha(color, 0x99));
        if (linePaint != null) linePaint.setColor(withAlpha(color, 0x66));
    }

    private static int withAlpha(int color, int alpha) {
        // Replaces the alpha byte and keeps the RGB bits: 0xFF333333 with alpha 0x99 becomes
        // 0x99333333.
        return (color & 0x00FFFFFF) | (alpha << 24);
    }

    // ---- font ----

    public static int getFontSize() {
        ensureInit();
        return fontSize;
    }

    public static void setFontSize(int size) {
        // Unlike the getters, this does not call ensureInit. The size is stored and pushed into
        // the existing paints straight away.
        fontSize = size;
        prefs().edit().putInt(KEY_FONT_SIZE, size).apply();
        if (textPaint != null) {
            textPaint.setTextSize(getFontPixelSize(size));
        }
        // The title paint keeps its 1.4 ratio to the body text. It must be resized before refresh
        // so that titleHeight is measured with the new size.
        if (titlePaint != null) titlePaint.setTextSize(getFontPixelSize(size) * 1.4f);
        if (instance != null) {
            instance.refresh();
        }
    }

    /** The table sizes are for a density-3 screen; scaled to this screen. */
    public static int getFontPixelSize(int size) {
        Context context = context();
        DisplayMetrics metrics = context != null ? context.getResources().getDisplayMetrics() : null;
        float density = metrics != null ? metrics.density : 3f;
        // Example: size 34 on a density-2 screen gives round(68 / 3) = 23px, while a density-3
        // screen or a missing context leaves 34 unchanged. The result is never below 1.
        return Math.max(1, Math.round(size * density / 3f));
    }

    public static String getFontPath() {
        ensureInit();
        return fontPath;
    }

    public static String getFontName() {
        ensureInit();
        return fontName;
    }

    public static void setFont(String path, Font font) {
        // A null font clears the stored name and id to empty strings, while the path is stored as
        // given.
        fontPath = path;
        fontName = font != null ? font.getName() : "";
        fontId = font != null ? String.valueOf(font.getId()) : "";
        prefs().edit().putString(KEY_FONT_PATH, path).putString(KEY_FONT_NAME, fontName)
                .putString(KEY_FONT_ID, fontId).apply();
        if (textPaint != null) {
            // Only the body text paint gets the new typeface. The title and footer paints are
            // never given one.
            textPaint.setTypeface(loadTypeface());
        }
    }

    public static void setFontTagClicked(boolean clicked) {
        prefs().edit().putBoolean(KEY_FONT_TAG_CLICKED, clicked).apply();
    }

    private static Typeface loadTypeface() {
        String path = getFontPath();
        // A blank path means no font was chosen, so the default is used without touching the file
        // system.
        if (!StringUtils.isBlank(path)) {
            try {
                return Typeface.createFromFile(path);
            } catch (Exception e) {
                // a missing or broken font file falls back to the default
            }
        }
        return Typeface.DEFAULT;
    }

    // ---- paints ----

    public static synchronized HMTextPaint getTextPaint() {
        // Built once with the current size, theme colour and typeface. setFontSize, setFont and
        // setTheme then change this same object.
        if (textPaint == null) {
            textPaint = new HMTextPaint();
            textPaint.setAntiAlias(true);
            textPaint.setTextSize(getFontPixelSize(getFontSize()));
            textPaint.setColor(getTextColor());
            textPaint.setTypeface(loadTypeface());
        }
        return textPaint;
    }

    public static synchronized Paint getTitlePaint() {
        if (titlePaint == null) {
            titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // Uses the same 1.4 scale of the body size that setFontSize applies, made bold by fake
            // bolding.
            titlePaint.setTextSize(getFontPixelSize(getFontSize()) * 1.4f);
            titlePaint.setFakeBoldText(true);
            titlePaint.setColor(getTextColor());
        }
        return titlePaint;
    }

    public static synchronized Paint getFooterPaint() {
        if (footerPaint == null) {
            footerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The footer size is fixed at 12dp and does not follow the font size.
            footerPaint.setTextSize(dpToPx(12));
            footerPaint.setColor(withAlpha(getTextColor(), 0x99));
        }
        return footerPaint;
    }

    public static synchronized Paint getLinePaint() {
        if (linePaint == null) {
            linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeWidth(dpToPx(1));
            linePaint.setColor(withAlpha(getTextColor(), 0x66));
        }
        return linePaint;
    }

    public static synchronized Paint getLabelPaint() {
        if (labelPaint == null) {
            labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // Label text is white and 8dp whatever the theme, and resetPaintColors never touches
            // it.
            labelPaint.setTextSize(dpToPx(8));
            labelPaint.setColor(Color.WHITE);
        }
        return labelPaint;
    }

    // ---- layout ----

    public static synchronized Layout getLayout() {
        if (layout == null) {
            layout = new Layout();
        }
        return layout;
    }

    public static synchronized LayoutConfig getLayoutConfig() {
        if (layoutConfig == null) {
            layoutConfig = new LayoutConfig();
        }
        return layoutConfig;
    }

    /** Page margins of the text pages. */
    public static class Layout {
        /**
         * Paddings are converted to pixels once, when the Layout is built, using the density at
         * that time.
         */
        public float horizontalPadding = dpToPx(20);
        public float verticalPadding = dpToPx(36);

        public float getVerticalPadding(Context context) {
            return verticalPadding;
        }

        /** Height of one text line of the current font. */
        public float getLineHeight(int width, int height) {
            Paint.FontMetrics metrics = getTextPaint().getFontMetrics();
            // Line height is the font's ascent-to-descent span times the multiplier: a 40px span
            // gives 60px at 1.5.
            return (metrics.descent - metrics.ascent) * getLayoutConfig().lineSpacing();
        }
    }

    /** Line and paragraph spacing for page cutting. */
    public static class LayoutConfig {
        public float paragraphSpacing = dpToPx(12);
        public float lineSpacingMultiplier = 1.5f;

        public float lineSpacing() {
            return lineSpacingMultiplier;
        }
    }

    // ---- page turning ----

    /** 0 emulate, 1 none, 2 cover, 4 scroll. */
    public static int getFlipMode() {
        ensureInit();
        return flipMode;
    }

    public static void setFlipMode(int mode) {
        ensureInit();
        // Order matters. First the outgoing mode is saved if it is not scroll, then the new mode
        // overrides it if it is not scroll. Going from emulate (0) to scroll (4) leaves
        // lastFlipMode at 0, and going on from scroll to cover (2) makes it 2.
        if (flipMode != 4) {
            lastFlipMode = flipMode;
        }
        if (mode != 4) {
            lastFlipMode = mode;
        }
        flipMode = mode;
        prefs().edit().putInt(KEY_FLIP_MODE, flipMode).putInt(KEY_LAST_FLIP_MODE, lastFlipMode).apply();
    }

    /** The last mode other than scroll, used while listening. */
    public static int getLastFlipMode() {
        ensureInit();
        return lastFlipMode;
    }

    public static int getListeningFlipMode() {
        // Scroll mode is swapped for the last other mode, and every other mode is returned as it
        // is.
        return getFlipMode() == 4 ? getLastFlipMode() : getFlipMode();
    }

    public static boolean isVolumeKeyTurnPage() {
        // Read from the store on every call rather than cached, defaulting to true.
        return prefs().getBoolean(KEY_VOLUME_KEY_TURN_PAGE, true);
    }

    // ---- brightness ----

    public static float getBrightness() {
        ensureInit();
        return brightness;
    }

    public static void setBrightness(float value) {
        // The value is stored as given. Until one is stored, brightness keeps the field default of
        // 0.5.
        brightness = value;
        prefs().edit().putFloat(KEY_BRIGHTNESS, value).apply();
    }

    public static boolean isSystemBrightness() {
        ensureInit();
        return systemBrightness;
    }

    public static void setSystemBrightness(boolean system) {
        // Changing this flag leaves the stored brightness value untouched.
        systemBrightness = system;
        prefs().edit().putBoolean(KEY_SYSTEM_BRIGHTNESS, system).apply();
    }
}
