/*
 * Adapter for the listening subtitle list, whose rows are text lines from one or more chapters.
 * The highlight is a chapter index plus a character range. A line is highlighted when it belongs
 * to that chapter and its offsets overlap the range. Both setters copy the range and refresh the
 * list, and a tap reports the row position to the listener.
 */
package com.alnedex.hmreader.app.biz.book.reading.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.iflytek.lab.bean.Range;
import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.bean.IBook;
import com.alnedex.hmreader.app.biz.book.reading.bean.HMTextStreamLineWrapper;
import com.alnedex.hmreader.text.TextLine;

import java.util.List;

/**
 * 听书字幕列表：正在朗读的句子所在的行高亮，点一行从那里读起。
 */
public class LrcAdapter extends BaseAdapter {

    public interface OnLineClickListener {
        void onLineClick(int position);
    }

    private final Context context;
    private final List<HMTextStreamLineWrapper> lines;
    private final OnLineClickListener listener;
    /**
     * -1 until setHighlight is called.
     */
    private int highlightChapter = -1;
    private Range highlightRange;

    public LrcAdapter(Context context, IBook book, List<HMTextStreamLineWrapper> lines, OnLineClickListener listener) {
        this.context = context;
        this.lines = lines;
        this.listener = listener;
    }

    public void setHighlight(int chapterIndex, Range range) {
        highlightChapter = chapterIndex;
        // The range is copied, so the caller's Range can change later without moving the
        // highlight.
        highlightRange = range == null ? null : new Range(range);
        notifyDataSetChanged();
    }

    /**
     * Changes only the range and keeps the highlighted chapter.
     */
    public void setHighlightRange(Range range) {
        highlightRange = range == null ? null : new Range(range);
        notifyDataSetChanged();
    }

    public Range getHighlightRange() {
        return highlightRange;
    }

    public int getHighlightChapter() {
        return highlightChapter;
    }

    @Override
    public int getCount() {
        return lines.size();
    }

    @Override
    public Object getItem(int position) {
        return lines.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused; the item layout's root must be a TextView for the cast to
        // hold.
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_lrc_line, parent, false));
        HMTextStreamLineWrapper wrapper = lines.get(position);
        view.setText(wrapper.mLine.text);
        // The selected state carries the highlight for this row.
        view.setSelected(isHighlighted(wrapper));
        // The listener is rebuilt on every bind, so a recycled row reports its current position.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onLineClick(position);
                }
            }
        });
        return view;
    }

    private boolean isHighlighted(HMTextStreamLineWrapper wrapper) {
        // A null or empty range, or a line from another chapter, is never highlighted.
        if (highlightRange == null || highlightRange.isEmpty() || wrapper.mChapterIndex != highlightChapter) {
            return false;
        }
        TextLine line = wrapper.mLine;
        // Strict overlap test: a line at 10..20 with range 15..25 is highlighted, but with range
        // 20..30 it is not, because 20 > 20 fails.
        return line.startOffset < highlightRange.end && line.endOffset > highlightRange.start;
    }
}
