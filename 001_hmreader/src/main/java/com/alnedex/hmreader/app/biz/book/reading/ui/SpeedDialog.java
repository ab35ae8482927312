/*
 * Shows a bottom-anchored list of listening speeds. The list starts at 0.5X and rises in 0.25X
 * steps up to maxSpeed(), and that cap depends on the identifier info of the VirtualResult given
 * to newInstance. Picking a row stores the speed in PlayerPrefs, tells the running PlayerService
 * if there is one, and then dismisses the dialog. Cancel only dismisses. Every dismissal, whatever
 * its cause, reaches onDismiss, which forwards to the optional DismissCallback.
 */
package com.alnedex.hmreader.app.biz.book.reading.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.base.callback.DismissCallback;
import com.alnedex.hmreader.app.biz.book.anchor.bean.VirtualResult;
import com.alnedex.hmreader.app.biz.book.reading.service.PlayerService;
import com.alnedex.hmreader.app.biz.common.HMApp;
import com.alnedex.hmreader.app.player.PlayerPrefs;
import com.alnedex.hmreader.constants.SpeedLimits;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 听书语速：0.5X 起每档 0.25X，最高到主播允许的语速（自己的声音、DIS 主播更低）。
 */
public class SpeedDialog extends DialogFragment {
    /**
     * This is set only through newInstance, not from fragment arguments. When it is null, maxSpeed
     * falls back to SpeedLimits.maxSpeed.
     */
    private VirtualResult result;
    private DismissCallback dismissCallback;

    public static SpeedDialog newInstance(VirtualResult result) {
        SpeedDialog dialog = new SpeedDialog();
        dialog.result = result;
        return dialog;
    }

    public void setOnDismissCallback(DismissCallback callback) {
        this.dismissCallback = callback;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A window feature must be requested before the dialog's content is installed, so it is
        // done here in onCreateView. The null checks skip this step when the fragment runs without
        // a dialog window.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setGravity(Gravity.BOTTOM);
        }
        View view = inflater.inflate(R.layout.dialog_timer, container, false);
        final List<Float> speeds = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        // The 0.001 tolerance keeps the cap itself in the list when the running sum lands a hair
        // above it. With a cap of 2.0 the loop yields 0.5, 0.75, 1.0, 1.25, 1.5, 1.75 and 2.0. The
        // "##0.0#" pattern keeps one decimal and a second only when needed, so the labels read
        // 1.0X and 0.75X.
        for (float speed = 0.5f; speed <= maxSpeed() + 0.001f; speed += 0.25f) {
            speeds.add(speed);
            labels.add(new DecimalFormat("##0.0#").format(speed) + "X");
        }
        ((TextView) view.findViewById(R.id.f_dialog_title)).setText(R.string.listen_speed);
        ListView list = view.findViewById(R.id.timer_list);
        list.setAdapter(new ArrayAdapter<>(inflater.getContext(), R.layout.item_timer, R.id.timer_text, labels));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // speeds and labels are filled in the same loop, so a row position indexes the
                // matching value. dismissAllowingStateLoss lets the tap close the dialog even
                // after the host has saved its state.
                PlayerPrefs.setSpeed(speeds.get(position));
                PlayerService player = HMApp.getPlayer();
                if (player != null) {
                    player.onSpeedChanged();
                }
                dismissAllowingStateLoss();
            }
        });
        view.findViewById(R.id.timer_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissCallback != null) {
            dismissCallback.onDismiss();
        }
    }

    /**
     * When both the user-voice check and the DIS check are true, user voice wins. Without a result
     * or its identifier info, the general limit applies.
     */
    private float maxSpeed() {
        if (result != null && result.identifierInfo != null) {
            if (result.identifierInfo.isUserVoice()) {
                return SpeedLimits.userVoiceMaxSpeed;
            }
            if (result.identifierInfo.isDis()) {
                return 2.0f;
            }
        }
        return SpeedLimits.maxSpeed;
    }
}
