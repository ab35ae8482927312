// Stand-in for the maker's UI library (com.iflytek.lab.widget): written from the app's calls.
package com.iflytek.lab.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

/** A text whose occurrences of a keyword are coloured. */
public class HighLightTextView extends TextView {

    private static final int HIGHLIGHT_COLOR = Color.rgb(0xF2, 0x6B, 0x3A);

    public HighLightTextView(Context context) {
        super(context);
    }

    public HighLightTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Colours the keyword (case-insensitive) wherever it occurs in the current text. */
    public void highLight(String keyword) {
        highLight(keyword, getText() == null ? "" : getText().toString());
    }

    /** Shows text with the keyword coloured. */
    public void highLight(String keyword, String text) {
        if (text == null) {
            text = "";
        }
        SpannableString span = new SpannableString(text);
        if (keyword != null && keyword.length() > 0) {
            String lower = text.toLowerCase();
            String key = keyword.toLowerCase();
            int from = 0;
            int idx;
            while ((idx = lower.indexOf(key, from)) >= 0) {
                span.setSpan(new ForegroundColorSpan(HIGHLIGHT_COLOR), idx, idx + key.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                from = idx + key.length();
            }
        }
        setText(span);
    }
}
