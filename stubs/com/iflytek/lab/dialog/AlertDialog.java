// Stand-in for the maker's utility library (com.iflytek.lab): written from the app's calls.
package com.iflytek.lab.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The app's prompt: optional top image, title, message, an optional agreement check box, and
 * left / center / right buttons. A button click dismisses the dialog, then calls its listener.
 */
public class AlertDialog extends Dialog {

    public interface OnClickListener {
        void onClick(View v);
    }

    /** A button listener that also hears the agreement box's state. */
    public interface OnAgreementClickListener {
        void onClick(View v, boolean isChecked);
    }

    private final ImageView topImageView;
    private final TextView titleView;
    private final TextView messageView;
    private final CheckBox agreementView;
    private final TextView leftButton;
    private final TextView centerButton;
    private final TextView rightButton;

    public AlertDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int pad = dp(20);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        root.setPadding(pad, pad, pad, dp(8));

        topImageView = new ImageView(context);
        topImageView.setVisibility(View.GONE);
        root.addView(topImageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setTextColor(Color.BLACK);
        titleView.setGravity(Gravity.CENTER);
        titleView.setVisibility(View.GONE);
        root.addView(titleView);

        messageView = new TextView(context);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        messageView.setTextColor(Color.DKGRAY);
        messageView.setPadding(0, dp(10), 0, dp(10));
        root.addView(messageView);

        agreementView = new CheckBox(context);
        agreementView.setText("同时删除本地文件");
        agreementView.setVisibility(View.GONE);
        root.addView(agreementView);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        leftButton = addButton(buttons, Color.GRAY);
        centerButton = addButton(buttons, Color.rgb(0xF2, 0x6B, 0x3A));
        rightButton = addButton(buttons, Color.rgb(0xF2, 0x6B, 0x3A));
        root.addView(buttons);

        setContentView(root);
    }

    private TextView addButton(LinearLayout parent, int color) {
        TextView button = new TextView(getContext());
        button.setGravity(Gravity.CENTER);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        button.setTextColor(color);
        button.setPadding(0, dp(12), 0, dp(12));
        button.setVisibility(View.GONE);
        parent.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return button;
    }

    private int dp(float value) {
        return (int) (value * getContext().getResources().getDisplayMetrics().density + 0.5f);
    }

    public AlertDialog setTitle(String title) {
        titleView.setText(title);
        titleView.setVisibility(title == null || title.length() == 0 ? View.GONE : View.VISIBLE);
        return this;
    }

    public AlertDialog setMessage(String message) {
        messageView.setText(message);
        return this;
    }

    public AlertDialog setMessage(int resId) {
        return setMessage(getContext().getString(resId));
    }

    public AlertDialog setLeftButton(String text) {
        return setLeftButton(text, null);
    }

    public AlertDialog setLeftButton(int resId) {
        return setLeftButton(getContext().getString(resId), null);
    }

    public AlertDialog setLeftButton(int resId, OnClickListener listener) {
        return setLeftButton(getContext().getString(resId), listener);
    }

    public AlertDialog setLeftButton(String text, OnClickListener listener) {
        bind(leftButton, text, listener);
        return this;
    }

    public AlertDialog setCenterButton(int resId) {
        return setCenterButton(getContext().getString(resId), null);
    }

    public AlertDialog setCenterButton(int resId, OnClickListener listener) {
        return setCenterButton(getContext().getString(resId), listener);
    }

    public AlertDialog setCenterButton(String text, OnClickListener listener) {
        bind(centerButton, text, listener);
        return this;
    }

    public AlertDialog setRightButton(int resId, OnClickListener listener) {
        return setRightButton(getContext().getString(resId), listener);
    }

    public AlertDialog setRightButton(String text, OnClickListener listener) {
        bind(rightButton, text, listener);
        return this;
    }

    public AlertDialog setRightButton(int resId, final OnAgreementClickListener listener) {
        rightButton.setText(resId);
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onClick(v, agreementView.isChecked());
                }
            }
        });
        return this;
    }

    /** Text colours of the left and right buttons. */
    public AlertDialog setButtonColors(int leftColor, int rightColor) {
        leftButton.setTextColor(leftColor);
        rightButton.setTextColor(rightColor);
        return this;
    }

    /** Shows the agreement check box (unchecked). */
    public void showAgreementView() {
        agreementView.setChecked(false);
        agreementView.setVisibility(View.VISIBLE);
    }

    public void hideTopImageView() {
        topImageView.setVisibility(View.GONE);
    }

    private void bind(TextView button, String text, final OnClickListener listener) {
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
    }
}
