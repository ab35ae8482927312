/*
 * Holds one mixed list, anchors followed by voices, and chooses how to fill each row by the item's
 * runtime type in getView. Any item that is not a VirtualAnchor is cast to HMUserVoice, so only
 * those two types may be given to setItems. Download state is read from AnchorDownloadManager each
 * time a row is bound. The screen therefore reflects a change in that state only when the list is
 * redrawn, for example by setItems.
 */
package com.alnedex.hmreader.app.biz.book.anchor.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.iflytek.lab.util.StringUtils;
import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.biz.book.anchor.download.AnchorDownloadManager;
import com.alnedex.hmreader.app.biz.book.domain.VirtualAnchor;
import com.alnedex.hmreader.app.biz.config.ConfigManager;
import com.alnedex.hmreader.app.biz.keepvoice.domain.HMUserVoice;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of anchors (VirtualAnchor) and of the user's voices (HMUserVoice): picture, name and a tag.
 */
public class AnchorListAdapter extends BaseAdapter {

    private final Context context;
    private final List<Object> items = new ArrayList<>();

    public AnchorListAdapter(Context context) {
        this.context = context;
    }

    /**
     * Null lists are skipped. Every call replaces the whole contents and triggers a redraw.
     */
    public void setItems(List<?> anchors, List<?> voices) {
        items.clear();
        if (anchors != null) {
            items.addAll(anchors);
        }
        if (voices != null) {
            items.addAll(voices);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids do not follow items across calls to setItems.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so every field is set again for each row below.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_anchor, parent, false);
        }
        ImageView icon = (ImageView) convertView.findViewById(R.id.anchor_icon);
        TextView name = (TextView) convertView.findViewById(R.id.anchor_name);
        TextView tag = (TextView) convertView.findViewById(R.id.anchor_tag);
        Object item = items.get(position);
        String iconUrl;
        if (item instanceof VirtualAnchor) {
            VirtualAnchor anchor = (VirtualAnchor) item;
            iconUrl = anchor.absoluteIconUrl();
            name.setText(anchor.name);
            tag.setText(anchorTag(anchor));
        } else {
            HMUserVoice voice = (HMUserVoice) item;
            // A voice's icon URL is resolved through ConfigManager, while an anchor provides its
            // own through absoluteIconUrl.
            iconUrl = ConfigManager.resolveUrl(voice.iconUrl);
            name.setText(voice.voiceName);
            // A ready voice shows my-voice, STATUS_MAKING shows making, and any other status shows
            // failed.
            tag.setText(voice.isSuccess() ? R.string.anchor_tag_my_voice
                    : voice.status == HMUserVoice.STATUS_MAKING ? R.string.anchor_voice_making : R.string.anchor_voice_failed);
        }
        if (StringUtils.isNotBlank(iconUrl)) {
            Glide.with(context).load(iconUrl).into(icon);
        } else {
            icon.setImageResource(R.drawable.anchor_default_icon);
        }
        return convertView;
    }

    private String anchorTag(VirtualAnchor anchor) {
        StringBuilder tag = new StringBuilder();
        if (anchor.isVerified()) {
            tag.append(context.getString(R.string.anchor_tag_verified)).append(' ');
        }
        if (anchor.hasOnline()) {
            tag.append(context.getString(R.string.anchor_engine_online)).append(' ');
        }
        if (anchor.hasOffline()) {
            tag.append(context.getString(R.string.anchor_engine_offline));
            // Downloading is checked first. During a download only the temp file exists, so
            // isDownloaded is still false and would otherwise show "not downloaded".
            if (AnchorDownloadManager.getInstance().isDownloading(anchor)) {
                tag.append(context.getString(R.string.anchor_downloading));
            } else if (!AnchorDownloadManager.getInstance().isDownloaded(anchor)) {
                tag.append(context.getString(R.string.anchor_not_downloaded));
            }
        }
        // trim removes the trailing space left when offline is absent. For example, verified plus
        // online builds "verified online " and returns "verified online".
        return tag.toString().trim();
    }
}
