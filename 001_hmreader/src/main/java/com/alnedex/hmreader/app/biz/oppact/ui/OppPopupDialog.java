/*
 * Popup dialog for one activity. The constructor builds the layout, loads the cover with Glide and
 * reports shown, clicked and closed events to statistics under the page name. A cover tap hands
 * the activity to the handler that OppActHandler.forActivity returns, then calls onConfirmed; the
 * close button only dismisses. The listener is optional and may be set after construction, because
 * the click and show handlers read it only when they fire.
 */
package com.alnedex.hmreader.app.biz.oppact.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.biz.oppact.OppActHandler;
import com.alnedex.hmreader.app.biz.oppact.domain.OppContent;
import com.alnedex.hmreader.app.biz.oppact.statistics.OppActStatistics;

/**
 * The activity's popup: its cover picture and a close button. Tapping the picture runs the
 * activity and counts as confirmed.
 */
public class OppPopupDialog extends Dialog {

    public interface OppPopupListener {
        void onConfirmed();

        void onShown();
    }

    private final Activity activity;
    private final OppContent content;
    private final String page;
    private OppPopupListener listener;

    public OppPopupDialog(Activity activity, OppContent content, String page) {
        super(activity);
        this.activity = activity;
        this.content = content;
        this.page = page;
        // Must come before setContentView, because Android throws when a window feature is
        // requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.oppact_dialog_popup);
        if (getWindow() != null) {
            // A transparent window background lets the cover image show without the default dialog
            // frame.
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        ImageView cover = (ImageView) findViewById(R.id.oppact_popup_cover);
        // content and its activity must not be null, since the constructor dereferences both.
        Glide.with(activity).load(content.activity.absoluteCoverUrl()).into(cover);
        cover.setContentDescription(content.activity.title);
        cover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OppActStatistics.reportClicked(OppPopupDialog.this.page, OppPopupDialog.this.content.activity);
                // Order: log, run the activity with the stored Activity (not the dialog's
                // context), notify onConfirmed, then dismiss.
                OppActHandler.forActivity(OppPopupDialog.this.content.activity).handle(OppPopupDialog.this.activity, OppPopupDialog.this.content);
                if (listener != null) {
                    listener.onConfirmed();
                }
                dismiss();
            }
        });
        findViewById(R.id.oppact_popup_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OppActStatistics.reportClosed(OppPopupDialog.this.page, OppPopupDialog.this.content.activity);
                dismiss();
            }
        });
        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                OppActStatistics.reportShown(OppPopupDialog.this.page, OppPopupDialog.this.content.activity);
                if (listener != null) {
                    listener.onShown();
                }
            }
        });
    }

    public void setListener(OppPopupListener listener) {
        this.listener = listener;
    }
}
