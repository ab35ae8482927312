/*
 * Collects feedback text and a contact and posts them to the feedback url. Callers start it
 * through an ActivityJumper for a result, with an initial title and content and the page path from
 * their log bundle. Blank text only shows a toast. Otherwise a POST with common params runs under
 * a loading dialog. On success the activity sets RESULT_OK and finishes; on failure it stays open
 * with a toast so the user can retry.
 */
package com.alnedex.hmreader.app.biz.common.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.iflytek.lab.callback.ActionCallback;
import com.iflytek.lab.exception.IflyException;
import com.iflytek.lab.util.StringUtils;
import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.base.ActivityJumper;
import com.alnedex.hmreader.app.base.HMBaseActivity;
import com.alnedex.hmreader.app.base.JumpCallback;
import com.alnedex.hmreader.app.biz.config.AppConfig;
import com.alnedex.hmreader.common.net.HttpClientHolder;
import com.alnedex.hmreader.common.net.HttpRequestBuilder;

/**
 * The user's feedback: a text and a contact, sent to the server; RESULT_OK once it is accepted.
 */
public class FeedBackActivity extends HMBaseActivity {

    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_CONTENT = "content";
    /**
     * Request code handed to the jumper together with the callback that receives this activity's
     * result.
     */
    private static final int REQUEST_FEEDBACK = 0x4642;

    private EditText contentEdit;
    private EditText contactEdit;

    public static void startActivityForTask(Context context, ActivityJumper jumper, JumpCallback callback,
                                            String title, String content, Bundle logBundle) {
        Intent intent = new Intent(context, FeedBackActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_CONTENT, content);
        // Only the page path is taken from logBundle. A null bundle stores a null path.
        intent.putExtra(KEY_PAGE_PATH, logBundle != null ? logBundle.getString(KEY_PAGE_PATH) : null);
        jumper.jumpForTask(REQUEST_FEEDBACK, intent, callback);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.c2_activity_feedback);
        ((TextView) findViewById(R.id.title)).setText(getIntent().getStringExtra(EXTRA_TITLE));
        contentEdit = (EditText) findViewById(R.id.feedback_content);
        contactEdit = (EditText) findViewById(R.id.feedback_contact);
        contentEdit.setText(getIntent().getStringExtra(EXTRA_CONTENT));
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing here without setResult leaves the default RESULT_CANCELED for the
                // caller.
                finish();
            }
        });
        findViewById(R.id.feedback_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    private void submit() {
        // Trimmed so whitespace-only text counts as blank. The contact is trimmed too and may be
        // empty.
        String content = contentEdit.getText().toString().trim();
        if (StringUtils.isBlank(content)) {
            showToast(R.string.c2_feedback_empty);
            return;
        }
        HttpClientHolder.getInstance().execute(HttpRequestBuilder.getInstance()
                .newRequest()
                .url(AppConfig.getFeedbackUrl())
                .post()
                .param("content", content)
                .param("contact", contactEdit.getText().toString().trim())
                .addCommonParams(true)
                .callback(new ActionCallback<String>() {
                    @Override
                    public void onStart() {
                        // The loading dialog covers the request. onFinish hides it after both
                        // success and failure.
                        showLoadingDialog(false);
                    }

                    @Override
                    public void onResponse(String response) {
                        // RESULT_OK is set only once the server has accepted the feedback, and it
                        // is set before finish() so the result reaches the caller.
                        setResult(RESULT_OK);
                        finish();
                    }

                    @Override
                    public void onFailure(IflyException exception) {
                        showToast(R.string.c2_feedback_failed);
                    }

                    @Override
                    public void onFinish() {
                        hideLoadingDialog();
                    }
                }));
    }
}
