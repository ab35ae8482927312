/*
 * Builds the client-update dialogs on the library AlertDialog, both titled from the string
 * resource with the version name. The optional dialog passes the caller's listener to the later
 * button unchanged, and on the now button it calls that listener after starting the download. The
 * forced dialog has only the now button and cannot be cancelled.
 */
package com.alnedex.hmreader.app.biz.update;

import android.content.Context;
import android.view.View;

import com.iflytek.lab.dialog.AlertDialog;
import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.biz.update.domain.UpdateMsg;
import com.alnedex.hmreader.app.biz.update.repository.remote.UpdateRemoteRepository;

/**
 * Dialogs offering a new client version.
 */
public class UpdateDialogManager {

    private static final UpdateDialogManager INSTANCE = new UpdateDialogManager();

    public static UpdateDialogManager getInstance() {
        return INSTANCE;
    }

    private String title(Context context, UpdateMsg msg) {
        // A missing version name is formatted as an empty string rather than the text null.
        return context.getString(R.string.c2_update_title, msg.getUpdateVersion() == null ? "" : msg.getUpdateVersion());
    }

    /** "Update now" starts the download; the listener hears either button. */
    public void showUpdateDialog(final Context context, final UpdateMsg msg, final AlertDialog.OnClickListener listener) {
        new AlertDialog(context).setTitle(title(context, msg)).setMessage(msg.getUpdateContent())
                .setLeftButton(context.getString(R.string.c2_update_later), listener)
                .setRightButton(context.getString(R.string.c2_update_now), new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UpdateRemoteRepository.startDownload(context, msg);
                        // The listener may be null; the download still starts.
                        if (listener != null) {
                            listener.onClick(v);
                        }
                    }
                }).show();
    }

    /** A dialog that cannot be dismissed: the app is not usable without the new version. */
    public void showForcedUpdateDialog(final Context context, final UpdateMsg msg) {
        final AlertDialog dialog = new AlertDialog(context);
        dialog.setTitle(title(context, msg));
        dialog.setMessage(msg.getUpdateContent());
        dialog.setCancelable(false);
        dialog.setRightButton(context.getString(R.string.c2_update_now), new AlertDialog.OnClickListener() {
            @Override
            public void onClick(View v) {
                UpdateRemoteRepository.startDownload(context, msg);
                // Shown again after every tap, so the user cannot leave the dialog. Each tap also
                // starts the download again.
                dialog.show();
            }
        });
        dialog.show();
    }
}
