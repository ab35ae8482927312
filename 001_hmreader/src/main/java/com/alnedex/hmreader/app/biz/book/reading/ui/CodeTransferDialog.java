/*
 * Shows a confirmation dialog for the transcoding protocol, with an agreement checkbox that starts
 * ticked, a link to the protocol text, and Exit and Continue buttons. The constructor inflates the
 * layout and wires all the listeners. The button fields are only filled in onCreate, after
 * AlertDialog has built its buttons. From then on the checkbox greys out and disables Continue
 * when unticked, and turns it red and enables it again when ticked. Either button reports to the
 * optional ProtocolListener given through setListener, then dismisses the dialog.
 */
package com.alnedex.hmreader.app.biz.book.reading.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.base.HMBaseActivity;

/**
 * des   : 转码协议提示弹窗
 */
public class CodeTransferDialog extends AlertDialog {
    private Button exitButton;
    private Button continueButton;
    private ProtocolListener listener;

    protected CodeTransferDialog(@NonNull final Context context) {
        this(context, 0);
    }

    public CodeTransferDialog(@NonNull final Context context, int themeResId) {
        // Builds a dialog that is not cancelable and has no cancel listener.
        this(context, false, null);
    }

    public CodeTransferDialog(@NonNull final Context context, boolean cancelable, @Nullable OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        // Inflated with a null parent because the view is handed to setView rather than attached
        // to a container here.
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_code_transfer_protocol, null);
        this.setView(dialogView);

        CheckBox checkBox = dialogView.findViewById(R.id.checkBox);
        // The box is ticked before the listener is attached, so this initial state never touches
        // continueButton, which stays null until onCreate runs.
        checkBox.setChecked(true);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean selected) {
                // User toggles happen once the dialog is shown, after onCreate has assigned
                // continueButton. Ticked gives a red, enabled Continue; unticked gives a grey,
                // disabled one.
                if (selected) {
                    continueButton.setTextColor(Color.RED);
                } else {
                    continueButton.setTextColor(Color.GRAY);
                }
                continueButton.setEnabled(selected);
            }
        });

        dialogView.findViewById(R.id.protocol).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Contexts that are not an Activity do nothing. An HMBaseActivity also passes its
                // log bundle to RightDeclareActivity.showCodeTransferProtocol, and any other
                // Activity passes null.
                if (context instanceof Activity) {
                    if (context instanceof HMBaseActivity) {
                        HMBaseActivity activity = (HMBaseActivity) context;
                        RightDeclareActivity.showCodeTransferProtocol(activity, activity.getLogBundle());
                    } else {
                        RightDeclareActivity.showCodeTransferProtocol(((Activity) context), null);
                    }
                }
            }
        });

        String exit = context.getString(R.string.exit);
        String continueStr = context.getString(R.string.continue_to_read);
        setButton(DialogInterface.BUTTON_NEGATIVE, exit, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The listener is optional; the dialog dismisses itself either way, after the
                // callback has run.
                if (listener != null) {
                    listener.onExit();
                }
                dismiss();
            }
        });
        setButton(DialogInterface.BUTTON_POSITIVE, continueStr, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (listener != null) {
                    listener.onContinue();
                }
                dismiss();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // AlertDialog creates its buttons during super.onCreate, so they can only be fetched after
        // that call. The null checks cover a button that was not created.
        continueButton = getButton(DialogInterface.BUTTON_POSITIVE);
        if (continueButton != null) {
            continueButton.setTextColor(Color.RED);
        }
        exitButton = getButton(DialogInterface.BUTTON_NEGATIVE);
        if (exitButton != null) {
            exitButton.setTextColor(Color.BLACK);
        }
    }

    public interface ProtocolListener {
        void onExit();

        void onContinue();
    }

    public void setListener(ProtocolListener listener) {
        this.listener = listener;
    }
}
