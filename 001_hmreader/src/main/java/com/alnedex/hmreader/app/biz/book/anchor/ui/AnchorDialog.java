/*
 * A DialogFragment that receives the anchor as a serializable argument and shows one row for each
 * voice the anchor has. Tapping a row builds a VirtualResult with AnchorConverter, passes it to
 * the callback set through setOnAnchorSelected, and dismisses. The offline row first starts a
 * background download when the resource is missing. The callback is a plain field and is not kept
 * in the arguments, so a fragment recreated by the system has none and only dismisses.
 */
package com.alnedex.hmreader.app.biz.book.anchor.ui;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.biz.book.anchor.bean.VirtualResult;
import com.alnedex.hmreader.app.biz.book.anchor.download.AnchorDownloadManager;
import com.alnedex.hmreader.app.biz.book.anchor.util.AnchorConverter;
import com.alnedex.hmreader.app.biz.book.domain.VirtualAnchor;

/**
 * Switches the current anchor between its online and its offline voice.
 */
public class AnchorDialog extends DialogFragment {

    public interface OnAnchorSelected {
        void onAnchorSelected(VirtualResult result);
    }

    private static final String ARG_ANCHOR = "anchor";

    private OnAnchorSelected onAnchorSelected;

    public static AnchorDialog newInstance(VirtualAnchor anchor) {
        AnchorDialog dialog = new AnchorDialog();
        Bundle args = new Bundle();
        args.putSerializable(ARG_ANCHOR, anchor);
        dialog.setArguments(args);
        return dialog;
    }

    public void setOnAnchorSelected(OnAnchorSelected onAnchorSelected) {
        this.onAnchorSelected = onAnchorSelected;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_anchor_engine, container, false);
        // Relies on newInstance having put the anchor in the arguments. A fragment created another
        // way has no arguments here.
        final VirtualAnchor anchor = (VirtualAnchor) getArguments().getSerializable(ARG_ANCHOR);
        ((TextView) view.findViewById(R.id.anchor_engine_title)).setText(getString(R.string.anchor_name_format, anchor.name));
        View online = view.findViewById(R.id.anchor_engine_online);
        TextView offline = (TextView) view.findViewById(R.id.anchor_engine_offline);
        online.setVisibility(anchor.hasOnline() ? View.VISIBLE : View.GONE);
        offline.setVisibility(anchor.hasOffline() ? View.VISIBLE : View.GONE);
        // The "not downloaded" suffix is set once and is not updated while the dialog stays open.
        if (anchor.hasOffline() && !AnchorDownloadManager.getInstance().isDownloaded(anchor)) {
            offline.setText(getString(R.string.anchor_engine_offline) + getString(R.string.anchor_not_downloaded));
        }
        online.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choose(AnchorConverter.fromAnchor(anchor, true));
            }
        });
        offline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VirtualResult result = AnchorConverter.fromAnchor(anchor, false);
                if (!result.isDownloaded()) {
                    // Starts or joins the download with no listener. The selection below does not
                    // wait for it, so the result is chosen while the file is still missing.
                    AnchorDownloadManager.getInstance().trackDownload(result, null);
                }
                choose(result);
            }
        });
        return view;
    }

    private void choose(VirtualResult result) {
        if (onAnchorSelected != null) {
            onAnchorSelected.onAnchorSelected(result);
        }
        // Dismissing with state loss allowed means a tap after the host has saved its state does
        // not throw IllegalStateException.
        dismissAllowingStateLoss();
    }
}
