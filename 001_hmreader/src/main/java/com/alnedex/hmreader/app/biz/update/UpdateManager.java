/*
 * Tracks at most one promoted-app dialog in flowDialog, set when a dialog is shown and cleared by
 * its dismiss listener, so isShowFlowDialog can tell other pop-ups to wait. Both dialogs come from
 * createDialog with the message's title and text. Their open button goes through openOrInstall,
 * which launches the app when it is installed and otherwise installs the APK stored under the name
 * FlowRemoteRepository.buildFileVersion gives.
 */
package com.alnedex.hmreader.app.biz.update;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.iflytek.lab.dialog.AlertDialog;
import com.iflytek.lab.util.IflyHelper;
import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.biz.update.domain.FlowMsg;
import com.alnedex.hmreader.app.biz.update.repository.remote.FlowRemoteRepository;
import com.alnedex.hmreader.common.util.HashUtil;

/**
 * Dialogs offering the promoted app once its APK is downloaded (or the app is installed).
 */
public class UpdateManager {

    private static final UpdateManager INSTANCE = new UpdateManager();
    /**
     * The dialog last shown; the dismiss listener resets it to null.
     */
    private AlertDialog flowDialog;

    public static UpdateManager getInstance() {
        return INSTANCE;
    }

    /** True while a promoted-app dialog is on screen, so other pop-ups wait. */
    public boolean isShowFlowDialog(Context context) {
        return flowDialog != null && flowDialog.isShowing();
    }

    public void showFlowDialog(Activity activity, final FlowMsg msg, final AlertDialog.OnClickListener listener) {
        final Context context = activity;
        // Replaces any tracked dialog. An earlier one that is still open is no longer what
        // isShowFlowDialog checks.
        flowDialog = createDialog(context, msg);
        flowDialog.setLeftButton(context.getString(R.string.c2_update_later), listener)
                .setRightButton(context.getString(R.string.c2_flow_open), new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openOrInstall(context, msg);
                        if (listener != null) {
                            listener.onClick(v);
                        }
                    }
                });
        flowDialog.show();
    }

    /** Cannot be dismissed; it comes back after each tap. */
    public void showForcedFlowDialog(final Context context, final FlowMsg msg) {
        final AlertDialog dialog = createDialog(context, msg);
        dialog.setCancelable(false);
        dialog.setRightButton(context.getString(R.string.c2_flow_open), new AlertDialog.OnClickListener() {
            @Override
            public void onClick(View v) {
                openOrInstall(context, msg);
                dialog.show();
                // Set again after show: if the tap dismissed the dialog, the dismiss listener had
                // already cleared the field.
                flowDialog = dialog;
            }
        });
        flowDialog = dialog;
        dialog.show();
    }

    private AlertDialog createDialog(Context context, FlowMsg msg) {
        AlertDialog dialog = new AlertDialog(context);
        dialog.setTitle(msg.getFlowTitle());
        dialog.setMessage(msg.getFlowContent());
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // Only the tracked dialog clears the field, so an older dialog dismissed late does
                // not erase a newer one.
                if (flowDialog == d) {
                    flowDialog = null;
                }
            }
        });
        return dialog;
    }

    private void openOrInstall(Context context, FlowMsg msg) {
        if (IflyHelper.isInstalled(context, msg.getFlowAppPackageName())) {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(msg.getFlowAppPackageName());
            // getLaunchIntentForPackage gives null for a package with no launcher activity; in
            // that case nothing happens.
            if (intent != null) {
                // The context may not be an Activity, so the launch gets its own task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } else {
            HashUtil.installApk(context, HashUtil.getUpgradeFile(context, FlowRemoteRepository.buildFileVersion(msg)));
        }
    }
}
