/*
 * Builds one TextView per adapter entry and lays the tags out left to right, starting a new row
 * when the next tag would not fit within the width inside the padding. onMeasure decides the rows,
 * hides every tag that falls past maxLines and sums the row heights. onLayout repeats the same
 * wrap rule over the tags that are still visible, so the two passes must keep the same rule. Tags
 * in a row, and the rows themselves, are separated by the same spacing. A click reports the tag's
 * text and its index in the adapter.
 */
package com.alnedex.hmreader.app.biz.book.search.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alnedex.hmreader.R;

/**
 * Shows text tags in rows that wrap, at most maxLines rows; a tapped tag is reported with its
 * text and position.
 */
public class FlowLayout extends ViewGroup {

    /**
     * Integer.MAX_VALUE means there is no row limit.
     */
    private int maxLines = Integer.MAX_VALUE;
    private final int spacing;
    private OnTagClickListener onTagClickListener;

    public FlowLayout(Context context) {
        this(context, null);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 8dp is converted to pixels once, for the current screen density.
        spacing = dp(8);
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public void setMaxLines(int maxLines) {
        this.maxLines = maxLines;
        // requestLayout makes onMeasure run again, and onMeasure is where tags past the limit are
        // hidden.
        requestLayout();
    }

    public void setOnTagClickListener(OnTagClickListener listener) {
        this.onTagClickListener = listener;
    }

    public void removeAllTags() {
        removeAllViews();
    }

    public void setAdapter(TagAdapter adapter) {
        // All old tags are removed first; a null adapter leaves the layout empty.
        removeAllViews();
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            final String text = adapter.getText(i);
            // The text and position are captured per tag. The click handler reads the listener
            // field at click time, so a listener set after setAdapter still works.
            final int position = i;
            TextView tag = new TextView(getContext());
            tag.setText(text);
            tag.setSingleLine(true);
            tag.setGravity(Gravity.CENTER);
            tag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            tag.setPadding(dp(12), dp(5), dp(12), dp(5));
            // A null colour from the adapter falls back to the default tag text colour, and a null
            // background falls back to the default tag background.
            Integer textColor = adapter.getTextColor(i);
            tag.setTextColor(textColor != null ? textColor : getResources().getColor(R.color.e_tag_text));
            Integer bgColor = adapter.getBGColor(i);
            if (bgColor != null) {
                tag.setBackgroundColor(bgColor);
            } else {
                tag.setBackgroundResource(R.drawable.bg_flow_tag);
            }
            tag.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onTagClickListener != null) {
                        onTagClickListener.onTagClick(FlowLayout.this, text, position);
                    }
                }
            });
            addView(tag, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int available = width - getPaddingLeft() - getPaddingRight();
        int x = 0;
        int lines = 1;
        int lineHeight = 0;
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Each tag is measured with at most the inner width, so a tag wider than a row is
            // capped to that width.
            child.measure(MeasureSpec.makeMeasureSpec(available, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int w = child.getMeasuredWidth();
            // The x > 0 check keeps the first tag of a row from wrapping, so a row is never left
            // empty. Example with 300px inside and 8px spacing: widths 100, 120 and 90 put the
            // first tag at 0 and the second at 108; the third would end at 326, so it starts row
            // 2.
            if (x > 0 && x + w > available) {
                lines++;
                height += lineHeight + spacing;
                x = 0;
                lineHeight = 0;
            }
            // tags past the last allowed row are not shown
            child.setVisibility(lines > maxLines ? GONE : VISIBLE);
            // Once past the limit, x is no longer advanced and lines never goes back down, so
            // every later tag is hidden too. With maxLines 1, the third tag above and all tags
            // after it are GONE.
            if (lines <= maxLines) {
                x += w + spacing;
                lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
            }
        }
        // The last row's height is added here, because rows are only summed when a new row starts.
        height += lineHeight + getPaddingTop() + getPaddingBottom();
        // resolveSize keeps the height within what the parent allows.
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int available = r - l - getPaddingLeft() - getPaddingRight();
        int x = 0;
        int y = getPaddingTop();
        int lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Hidden tags were marked in onMeasure, so they are skipped here and take no room.
            if (child.getVisibility() == GONE) {
                continue;
            }
            int w = child.getMeasuredWidth();
            if (x > 0 && x + w > available) {
                y += lineHeight + spacing;
                x = 0;
                lineHeight = 0;
            }
            child.layout(getPaddingLeft() + x, y, getPaddingLeft() + x + w, y + child.getMeasuredHeight());
            x += w + spacing;
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
        }
    }

    public interface OnTagClickListener {
        void onTagClick(FlowLayout parent, String tag, int position);
    }

    public interface TagAdapter {
        int getCount();

        String getText(int pos);

        /** null for the default colour */
        Integer getTextColor(int pos);

        /** null for the default background */
        Integer getBGColor(int pos);
    }
}
