/*
 * Adapts a list of ReadBackground items to grid cells. Each cell shows the background drawable,
 * and the cell whose name equals the selected theme name gets a visible check.
 */
package com.alnedex.hmreader.app.biz.book.reading.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.biz.book.domain.ReadBackground;

import java.util.List;

/**
 * 阅读设置里的背景主题格子：每格是主题的页面颜色，选中的带勾。
 */
public class ThemeAdapter extends BaseAdapter {
    private final Context context;
    private final List<ReadBackground> backgrounds;
    /**
     * Compared by name in getView. Setting it alone does not redraw any rows; the check moves only
     * after the adapter is notified of a data change.
     */
    private String selectedTheme;

    public ThemeAdapter(Context context, List<ReadBackground> backgrounds) {
        this.context = context;
        this.backgrounds = backgrounds;
    }

    public void setSelectedTheme(String name) {
        this.selectedTheme = name;
    }

    @Override
    public int getCount() {
        // A null list shows as an empty grid. The list view asks for items only at positions below
        // this count, so the unchecked get calls below stay in range.
        return backgrounds == null ? 0 : backgrounds.size();
    }

    @Override
    public Object getItem(int position) {
        return backgrounds.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.item_read_theme, parent, false);
        ReadBackground background = backgrounds.get(position);
        view.findViewById(R.id.theme_color).setBackground(background.getBackground());
        // equals is called on the background's name, so a null selected theme leaves every check
        // hidden.
        boolean selected = background.getName().equals(selectedTheme);
        view.findViewById(R.id.theme_check).setVisibility(selected ? View.VISIBLE : View.GONE);
        // The theme name doubles as the accessibility label, since the cell itself shows only a
        // colour.
        view.setContentDescription(background.getName());
        return view;
    }
}
