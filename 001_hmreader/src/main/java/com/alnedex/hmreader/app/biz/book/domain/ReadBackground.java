/*
 * Defines the reader's fixed colour themes and looks them up by name; two themes count as equal
 * when their names match, whatever their colours.
 */
package com.alnedex.hmreader.app.biz.book.domain;

import android.graphics.drawable.ColorDrawable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A reader theme: its name ("night" for night mode), page colour and text colour.
 */
public class ReadBackground {

    /**
     * Arrays.asList gives a fixed-size list backed by its array, so this list is never handed out
     * directly.
     */
    private static final List<ReadBackground> BUILT_IN = Arrays.asList(
            new ReadBackground("default", 0xFFF7F3EA, 0xFF333333),
            new ReadBackground("yellow", 0xFFF6ECD0, 0xFF3E3A2F),
            new ReadBackground("green", 0xFFCCE8CF, 0xFF2E3B30),
            new ReadBackground("blue", 0xFFD6E4F0, 0xFF2C3A46),
            new ReadBackground("pink", 0xFFF5DEDE, 0xFF4A3333),
            new ReadBackground("night", 0xFF1C1C1E, 0xFF6E6E70));

    private final String name;
    private final int backgroundColor;
    private final int textColor;

    public ReadBackground(String name, int backgroundColor, int textColor) {
        this.name = name;
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
    }

    /**
     * The themes the reader offers, "night" last.
     */
    public static List<ReadBackground> builtIns() {
        // Returns a copy, so callers may reorder or change the list without touching the
        // built-ins.
        return new ArrayList<>(BUILT_IN);
    }

    /**
     * The text colour of the named built-in theme (status icons are drawn in it), black if unknown.
     */
    public static int getColor(String name) {
        for (ReadBackground background : BUILT_IN) {
            // A null or unknown name matches no theme and falls through to opaque black.
            if (background.name.equals(name)) {
                return background.textColor;
            }
        }
        return 0xFF000000;
    }

    public String getName() {
        return name;
    }

    public int getTextColor() {
        return textColor;
    }

    public ColorDrawable getBackground() {
        // Creates a new drawable on each call, so views never share one instance.
        return new ColorDrawable(backgroundColor);
    }

    @Override
    public boolean equals(Object o) {
        // A null name is never equal to anything, not even to the same object.
        return o instanceof ReadBackground && name != null && name.equals(((ReadBackground) o).name);
    }

    @Override
    public int hashCode() {
        return name == null ? 0 : name.hashCode();
    }
}
