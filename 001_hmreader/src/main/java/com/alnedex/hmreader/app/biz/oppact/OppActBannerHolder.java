/*
 * Turns the first entry of the inherited contents list into a view added to a container, keeping
 * the inherited status and listener in step: show marks it shown and reports it, the close button
 * marks it closed and reports that, and a tap reports the click before the activity's handler
 * runs. Only one shown view exists at a time, because show and close both remove the previous one
 * first. Subclasses change the layout, position, type and placement through the protected
 * constructor and layoutParams.
 */
package com.alnedex.hmreader.app.biz.oppact;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.iflytek.lab.util.StringUtils;
import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.biz.oppact.domain.OppContent;

/**
 * A small activity floating over a page's content (bottom right): its picture and a close
 * button. A tap runs the activity.
 */
public class OppActBannerHolder extends OppActView {

    /**
     * The page the view sits on.
     */
    public final String key;
    protected ViewGroup container;
    private final int layoutRes;
    private View shownView;

    public OppActBannerHolder(String key, ViewGroup container) {
        this(key, container, POSITION_FLOAT, 2, R.layout.oppact_float_view);
    }

    protected OppActBannerHolder(String key, ViewGroup container, int position, int type, int layoutRes) {
        this.key = key;
        this.container = container;
        this.position = position;
        this.type = type;
        this.layoutRes = layoutRes;
    }

    @Override
    protected boolean canShow() {
        // Showing needs a container, the base class's own checks, and a first content whose
        // activity has a non-blank cover URL, since that picture is the whole view.
        return container != null && super.canShow() && contents.get(0) != null && contents.get(0).activity != null
                && StringUtils.isNotBlank(contents.get(0).activity.absoluteCoverUrl());
    }

    @Override
    protected void show() {
        removeShownView();
        final OppContent content = contents.get(0);
        Context context = container.getContext();
        // Inflated against the container but not attached, so the layout's own parameters exist
        // for layoutParams before addView.
        View view = LayoutInflater.from(context).inflate(layoutRes, container, false);
        ImageView image = (ImageView) view.findViewById(R.id.oppact_image);
        Glide.with(context).load(content.activity.absoluteCoverUrl()).into(image);
        image.setContentDescription(content.activity.title);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClicked(OppActBannerHolder.this, content);
                }
                OppActHandler.forActivity(content.activity).handle(v.getContext(), content);
            }
        });
        view.findViewById(R.id.oppact_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The status is set before the listener hears of the close, so it sees the holder
                // already closed.
                status = STATUS_CLOSED;
                removeShownView();
                if (listener != null) {
                    listener.onClosed(OppActBannerHolder.this, content);
                }
            }
        });
        container.addView(view, layoutParams(view));
        shownView = view;
        status = STATUS_SHOWN;
        if (listener != null) {
            listener.onShown(this, content);
        }
    }

    /**
     * Bottom right in a FrameLayout or RelativeLayout container, as inflated otherwise.
     */
    protected ViewGroup.LayoutParams layoutParams(View view) {
        // Width and height come from the inflated layout in all three cases.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (container instanceof FrameLayout) {
            return new FrameLayout.LayoutParams(params.width, params.height, Gravity.BOTTOM | Gravity.RIGHT);
        }
        if (container instanceof RelativeLayout) {
            RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(params.width, params.height);
            relativeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            relativeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            return relativeParams;
        }
        return params;
    }

    private void removeShownView() {
        if (shownView != null && container != null) {
            container.removeView(shownView);
        }
        shownView = null;
    }

    @Override
    public void release() {
        // The view is removed while the container is still set; nulling it afterwards makes
        // canShow false and removeShownView do nothing.
        removeShownView();
        super.release();
        container = null;
    }
}
