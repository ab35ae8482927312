/*
 * Collects a content error report for a book chapter, a reader-mode web chapter or a web page, and
 * posts it to the server. Each of the three static starters fills its own subset of intent extras
 * and tags it with a source code. onCreate only builds the form. submit reads every extra back,
 * with defaults for the ones the starter left out, and adds the chosen error type and the trimmed
 * text. On success a toast shows and the screen closes; on failure a toast shows and the form
 * stays for another try.
 */
package com.alnedex.hmreader.app.biz.book.reading.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.iflytek.lab.callback.ActionCallback;
import com.iflytek.lab.exception.IflyException;
import com.iflytek.lab.widget.HMToast;
import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.base.HMBaseActivity;
import com.alnedex.hmreader.app.biz.config.AppConfig;
import com.alnedex.hmreader.common.net.HttpClientHolder;
import com.alnedex.hmreader.common.net.HttpRequestBuilder;

/**
 * 内容纠错：用户选错误类型、写说明，提交给服务器。书籍章节和网页都可以纠错。
 */
public class ErrorCorrectionActivity extends HMBaseActivity {
    private static final String KEY_SOURCE = "error.source";  // 1 书籍章节，2 转码阅读，3 网页
    private static final String KEY_BOOK_ID = "error.book.id";
    private static final String KEY_CHAPTER = "error.chapter";
    private static final String KEY_TITLE = "error.title";
    private static final String KEY_PROGRESS = "error.progress";
    private static final String KEY_URL = "error.url";
    /**
     * Page type from the web starters, sent as pageType; book reports leave it out, so 0 is sent.
     */
    private static final String KEY_TYPE = "error.type";

    /**
     * Bound in onCreate; getErrorType and submit read them and rely on that order.
     */
    private RadioGroup typeGroup;
    private EditText contentEdit;

    /** A store or local book: chapter is the chapter id (or number), progress a percent of the page. */
    public static void readBookError(Context context, String bookId, String chapter, String chapterName, int progress) {
        // Book reports set no URL or page type, so submit sends a null url and pageType 0.
        Intent intent = new Intent(context, ErrorCorrectionActivity.class);
        intent.putExtra(KEY_SOURCE, 1);
        intent.putExtra(KEY_BOOK_ID, bookId);
        intent.putExtra(KEY_CHAPTER, chapter);
        intent.putExtra(KEY_TITLE, chapterName);
        intent.putExtra(KEY_PROGRESS, progress);
        context.startActivity(intent);
    }

    /** A web chapter read in reader mode. */
    public static void webErrorForReaderMode(Context context, String chapterName, int progress, String url, int type) {
        // Reader-mode reports carry no book id or chapter, so both go out as null.
        Intent intent = new Intent(context, ErrorCorrectionActivity.class);
        intent.putExtra(KEY_SOURCE, 2);
        intent.putExtra(KEY_TITLE, chapterName);
        intent.putExtra(KEY_PROGRESS, progress);
        intent.putExtra(KEY_URL, url);
        intent.putExtra(KEY_TYPE, type);
        context.startActivity(intent);
    }

    /** A web page: type 1 when it was opened from a search result. */
    public static void webErrorForWeb(Context context, String title, String url, int type) {
        // Web page reports carry no progress, so 0 is sent.
        Intent intent = new Intent(context, ErrorCorrectionActivity.class);
        intent.putExtra(KEY_SOURCE, 3);
        intent.putExtra(KEY_TITLE, title);
        intent.putExtra(KEY_URL, url);
        intent.putExtra(KEY_TYPE, type);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error_correction);
        // The target line shows the title when it is non-empty and the URL otherwise, so an
        // untitled web page shows its address.
        String title = getIntent().getStringExtra(KEY_TITLE);
        String url = getIntent().getStringExtra(KEY_URL);
        ((TextView) findViewById(R.id.error_target)).setText(title != null && !title.isEmpty() ? title : url);
        typeGroup = findViewById(R.id.error_type_group);
        contentEdit = findViewById(R.id.error_content);
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    private int getErrorType() {
        // Maps the checked radio button to a code: typo 1, missing 2, layout 3. Anything else,
        // including no choice (id -1), gives 4.
        int id = typeGroup.getCheckedRadioButtonId();
        if (id == R.id.error_type_typo) {
            return 1;
        } else if (id == R.id.error_type_missing) {
            return 2;
        } else if (id == R.id.error_type_layout) {
            return 3;
        }
        return 4;
    }

    private void submit() {
        Intent intent = getIntent();
        // Every tap posts a new request, so two taps send two reports; source falls back to 1 if
        // the extra is absent.
        HttpClientHolder.getInstance().execute(HttpRequestBuilder.getInstance().newRequest()
                .url(AppConfig.getUrl("api/feedback/error"))
                .post()
                .addCommonParams(true)
                .param("source", intent.getIntExtra(KEY_SOURCE, 1))
                .param("bookId", intent.getStringExtra(KEY_BOOK_ID))
                .param("chapter", intent.getStringExtra(KEY_CHAPTER))
                .param("title", intent.getStringExtra(KEY_TITLE))
                .param("progress", intent.getIntExtra(KEY_PROGRESS, 0))
                .param("url", intent.getStringExtra(KEY_URL))
                .param("pageType", intent.getIntExtra(KEY_TYPE, 0))
                .param("errorType", getErrorType())
                .param("content", contentEdit.getText().toString().trim())
                .callback(new ActionCallback<Object>() {
                    @Override
                    public void onResponse(Object result) {
                        HMToast.show(ErrorCorrectionActivity.this, R.string.error_correction_submitted);
                        // The screen closes only after the server accepts the report.
                        finish();
                    }

                    @Override
                    public void onFailure(IflyException e) {
                        HMToast.show(ErrorCorrectionActivity.this, R.string.network_not_available);
                    }
                }));
    }
}
