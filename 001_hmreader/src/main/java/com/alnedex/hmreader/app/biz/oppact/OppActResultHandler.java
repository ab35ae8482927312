/*
 * Turns the server's answer to taking part in an activity into feedback for the user. A live
 * Activity gets a result dialog; any other context gets at most a toast of the description. The
 * title comes from the answer, then from the activity's own title, then from a string resource.
 * The caller's dismiss listener is attached to the dialog, so the caller learns when the user is
 * done with it.
 */
package com.alnedex.hmreader.app.biz.oppact;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.iflytek.lab.util.Logging;
import com.iflytek.lab.util.StringUtils;
import com.iflytek.lab.widget.HMToast;
import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.biz.oppact.domain.OppActParticipateResult;
import com.alnedex.hmreader.app.biz.oppact.domain.OppContent;

/**
 * Shows what taking part in an activity brought: a dialog with an icon, a title and the
 * description.
 */
public class OppActResultHandler {

    /**
     * @param iconRes  drawable of the dialog, -1 for the default one
     * @param fromBg   1 when the activity was reached from a page's log info, for the logs
     */
    public static void showResult(Context context, OppContent content, String source, int iconRes, int fromBg,
                                  DialogInterface.OnDismissListener dismissListener, OppActParticipateResult result) {
        // A blank answer title falls back to the activity title: result.title "" with activity
        // title "X" gives "X". When both are missing, title stays null, and the dialog then uses
        // the string resource.
        String title = result != null && StringUtils.isNotBlank(result.title) ? result.title
                : (content != null && content.activity != null ? content.activity.title : null);
        String description = result != null ? result.description : null;
        Logging.d("IOppModule", "参加活动成功：" + title + "，来源：" + source + "，fromBg：" + fromBg);
        // A dialog needs the window of a running Activity. An application context or a finishing
        // Activity gets only the toast, and the dismiss listener is never called in that case.
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            if (StringUtils.isNotBlank(description)) {
                HMToast.show(context, description);
            }
            return;
        }
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.oppact_dialog_result);
        ((ImageView) dialog.findViewById(R.id.oppact_result_icon)).setImageResource(iconRes == -1 ? R.drawable.activityresult : iconRes);
        ((TextView) dialog.findViewById(R.id.oppact_result_title)).setText(StringUtils.isBlank(title) ? context.getString(R.string.oppact_result_title) : title);
        ((TextView) dialog.findViewById(R.id.oppact_result_desc)).setText(description);
        dialog.findViewById(R.id.oppact_result_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(dismissListener);
        dialog.show();
    }
}
