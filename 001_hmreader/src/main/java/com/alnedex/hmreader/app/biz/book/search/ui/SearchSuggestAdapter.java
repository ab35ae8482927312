/*
 * Renders search suggestions, each with its text highlighted against the typed keyword and one of
 * two icons chosen by its type. Row clicks are passed, with the suggestion and its position, to
 * the listener set through setListener.
 */
package com.alnedex.hmreader.app.biz.book.search.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.iflytek.lab.widget.HighLightTextView;
import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.base.BaseListAdapter;
import com.alnedex.hmreader.app.base.ViewHolder;
import com.alnedex.hmreader.app.biz.book.bean.SuggestInfo;

import java.util.List;

public class SearchSuggestAdapter extends BaseListAdapter<SuggestInfo> {

    private SuggestClickListener listener;
    private String keyword;
    /**
     * Both drawables are loaded once in the constructor, and every row uses the same two
     * instances.
     */
    private Drawable suggestDrawable;
    private Drawable authorDrawable;

    public interface SuggestClickListener {
        void onSuggestClick(SuggestInfo suggest, int pos);
    }

    public void setListener(SuggestClickListener listener) {
        this.listener = listener;
    }

    SearchSuggestAdapter(Context context, List<SuggestInfo> suggestList, String keyword) {
        super(context, suggestList, R.layout.item_list_search_suggestion);
        this.keyword = keyword;
        suggestDrawable = context.getResources().getDrawable(R.drawable.btn_search_suggest_list);
        authorDrawable = context.getResources().getDrawable(R.drawable.btn_search_author_tag);
    }

    @Override
    public void convert(final ViewHolder viewHolder, final SuggestInfo suggest, final int position) {
        RelativeLayout layout = (RelativeLayout) viewHolder.getView(R.id.layout);
        HighLightTextView tv_keyword = (HighLightTextView) layout.findViewById(R.id.key_word);
        ImageView iv_icon = (ImageView) layout.findViewById(R.id.suggest_tag);
        View tv_tag = layout.findViewById(R.id.tag_author);
        // Type "1" gets the suggest icon and hides the author tag; any other type, null included,
        // gets the author icon and shows the tag.
        if ("1".equals(suggest.type)) {
            iv_icon.setImageDrawable(suggestDrawable);
            tv_tag.setVisibility(View.GONE);
        } else {
            iv_icon.setImageDrawable(authorDrawable);
            tv_tag.setVisibility(View.VISIBLE);
        }
        tv_keyword.highLight(keyword, suggest.keyword);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is read at click time, so a listener set after rows are bound still
                // receives their clicks; before that, clicks are dropped.
                if (listener != null) {
                    listener.onSuggestClick(suggest, position);
                }
            }
        });
    }
}
