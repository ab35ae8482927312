/*
 * Wraps a confirmation dialog in an Observable that emits one Boolean and completes. On subscribe,
 * on the main thread, it emits true at once when the warning setting is off, there is no network,
 * or Wi-Fi is connected. Otherwise it shows an AlertDialog whose buttons emit false or true and
 * whose dismissal emits false. A map from context to dialog lets isShowing ask whether a dialog is
 * up for a given context.
 */
package com.alnedex.hmreader.app.biz.common.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.iflytek.lab.dialog.AlertDialog;
import com.iflytek.lab.util.IflyHelper;
import com.iflytek.lab.util.PreferenceUtils;
import com.alnedex.hmreader.R;

import java.util.WeakHashMap;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * Asks whether to play audio over mobile data (connected, not on Wi-Fi), unless the settings turned
 * the warning off. Emits true for "play", false otherwise.
 */
public class CellularPlayDialog {

    /**
     * The entry for a context is removed on dismiss. A later confirm for the same context replaces
     * it.
     */
    private static final WeakHashMap<Context, AlertDialog> showing = new WeakHashMap<>();

    public static Observable<Boolean> confirm(final Context context, final int titleRes, final int messageRes) {
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(final ObservableEmitter<Boolean> emitter) {
                // The setting defaults to true, so the warning applies unless it has been turned
                // off.
                if (!PreferenceUtils.getInstance().getBoolean(SettingActivity.KEY_CELLULAR_WARNING, true)
                        || !IflyHelper.isConnectNetwork(context) || IflyHelper.isWifiConnect(context)) {
                    // the warning is turned off in the settings, or no mobile data is used
                    emit(emitter, true);
                    return;
                }
                final AlertDialog dialog = new AlertDialog(context);
                dialog.setTitle(context.getString(titleRes));
                dialog.setMessage(messageRes);
                dialog.setLeftButton(context.getString(R.string.c2_cellular_cancel), new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        emit(emitter, false);
                    }
                });
                dialog.setRightButton(context.getString(R.string.c2_cellular_play), new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        emit(emitter, true);
                    }
                });
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface d) {
                        showing.remove(context);
                        // A dismissal after a button click adds nothing. emit completes the
                        // emitter, a completed emitter reports isDisposed(), and so only the first
                        // choice is delivered.
                        emit(emitter, false);
                    }
                });
                showing.put(context, dialog);
                dialog.show();
            }
        }).subscribeOn(AndroidSchedulers.mainThread());
    }

    private static void emit(ObservableEmitter<Boolean> emitter, boolean play) {
        // Skips emitting after the subscriber has disposed, or after an earlier emit has already
        // completed the emitter.
        if (!emitter.isDisposed()) {
            emitter.onNext(play);
            emitter.onComplete();
        }
    }

    public static boolean isShowing(Context context) {
        AlertDialog dialog = showing.get(context);
        return dialog != null && dialog.isShowing();
    }
}
