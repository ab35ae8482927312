package com.alnedex.hmreader.app.biz.common.ui.intro;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.base.HMBaseActivity;

/**
 * The introduction shown on the first start: a few pages, then back to the home screen.
 */
public class IntroActivity extends HMBaseActivity {

    private static final int[] PAGES = {R.string.c2_intro_page1, R.string.c2_intro_page2, R.string.c2_intro_page3};
    private int page;
    private TextView textView;
    private TextView nextButton;

    public static void start(Context context) {
        Intent intent = new Intent(context, IntroActivity.class);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.c2_activity_intro);
        textView = (TextView) findViewById(R.id.intro_text);
        nextButton = (TextView) findViewById(R.id.intro_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (page < PAGES.length - 1) {
                    page++;
                    showPage();
                } else {
                    finish();
                }
            }
        });
        findViewById(R.id.intro_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        showPage();
    }

    private void showPage() {
        textView.setText(PAGES[page]);
        nextButton.setText(page < PAGES.length - 1 ? R.string.c2_intro_next : R.string.c2_intro_start);
    }
}
