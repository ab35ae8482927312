/*
 * Lists the user's cloned voices from the voice module and opens the anchor detail page for one
 * that is ready. onCreate wires the back button and the list, clears the module's new-voice tag,
 * then starts one query. The subscription is kept in request so that onDestroy can dispose it. The
 * success path and the error path both hide the loading view, and each decides whether the empty
 * text shows.
 */
package com.alnedex.hmreader.app.biz.book.anchor.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.base.HMThemeBaseActivity;
import com.alnedex.hmreader.app.bean.DTO;
import com.alnedex.hmreader.app.biz.AppModule;
import com.alnedex.hmreader.app.biz.book.anchor.bean.VirtualResult;
import com.alnedex.hmreader.app.biz.book.anchor.util.AnchorConverter;
import com.alnedex.hmreader.app.biz.keepvoice.domain.HMUserVoice;

import java.util.List;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

/**
 * 我的声音: the voices the user cloned, ready or still being made.
 */
public class MyVoiceListActivity extends HMThemeBaseActivity {

    private AnchorListAdapter adapter;
    private TextView emptyView;
    private View loadingView;
    private Disposable request;

    /**
     * Starts this screen, with the log bundle's extras carried on the intent. Android requires
     * NEW_TASK when an activity is started from a context that is not an Activity, such as the
     * application context.
     */
    public static void showMyVoice(Context context, Bundle logBundle) {
        Intent intent = new Intent(context, MyVoiceListActivity.class);
        if (logBundle != null) {
            intent.putExtras(logBundle);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_voice_list);
        findViewById(R.id.anchor_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        emptyView = (TextView) findViewById(R.id.anchor_empty);
        loadingView = findViewById(R.id.anchor_loading);
        ListView listView = (ListView) findViewById(R.id.anchor_list);
        adapter = new AnchorListAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows hold HMUserVoice items. fromUserVoice returns null for a voice that is
                // still being made or has failed, so tapping such a row does nothing.
                VirtualResult result = AnchorConverter.fromUserVoice((HMUserVoice) adapter.getItem(position));
                if (result != null) {
                    AnchorDetailActivity.showAnchorDetailForVirtualResult(MyVoiceListActivity.this, result, null);
                }
            }
        });
        // Runs before the query, so the tag is cleared as soon as the list is opened, whether or
        // not loading succeeds.
        AppModule.getVoiceModule().clearNewVoiceTag();
        loadVoices();
    }

    private void loadVoices() {
        loadingView.setVisibility(View.VISIBLE);
        request = AppModule.getVoiceModule().queryVoices().subscribe(new Consumer<DTO<List<HMUserVoice>>>() {
            @Override
            public void accept(DTO<List<HMUserVoice>> dto) throws Exception {
                loadingView.setVisibility(View.GONE);
                adapter.setItems(null, dto.data);
                // The rows are counted after setItems, so an empty list from the server also shows
                // the empty text.
                emptyView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                loadingView.setVisibility(View.GONE);
                // A failed query shows the empty text too. The list keeps what it held, which on
                // first load is nothing.
                emptyView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // request is null if onDestroy runs before loadVoices assigned it. Disposing drops the
        // pending result, so neither consumer touches the views of a finished activity.
        if (request != null) {
            request.dispose();
        }
        super.onDestroy();
    }
}
