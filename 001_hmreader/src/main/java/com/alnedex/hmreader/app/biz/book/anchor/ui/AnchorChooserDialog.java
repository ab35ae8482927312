/*
 * A bottom-anchored list filled from two independent sources: anchors through AnchorPresenter and
 * the user's voices through the voice module's queryVoices stream. Each answer stores its list and
 * calls refresh. Rows therefore appear as the answers arrive, with anchors always listed first.
 * Choosing a row reports it to the listener and dismisses the dialog. onStop detaches the
 * presenter and disposes the voice subscription, so late answers do not reach a closed dialog.
 */
package com.alnedex.hmreader.app.biz.book.anchor.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.base.HMThemeBaseActivity;
import com.alnedex.hmreader.app.bean.DTO;
import com.alnedex.hmreader.app.bean.IBook;
import com.alnedex.hmreader.app.biz.AppModule;
import com.alnedex.hmreader.app.biz.book.anchor.bean.VirtualResult;
import com.alnedex.hmreader.app.biz.book.anchor.download.AnchorDownloadManager;
import com.alnedex.hmreader.app.biz.book.anchor.presenter.AnchorPresenter;
import com.alnedex.hmreader.app.biz.book.anchor.presenter.AnchorSelectListener;
import com.alnedex.hmreader.app.biz.book.anchor.util.AnchorConverter;
import com.alnedex.hmreader.app.biz.book.domain.VirtualAnchor;
import com.alnedex.hmreader.app.biz.keepvoice.domain.HMUserVoice;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

/**
 * The listen page's anchor chooser: the app's anchors, then the user's ready cloned voices. An
 * offline anchor not yet downloaded starts its download when chosen.
 */
public class AnchorChooserDialog extends Dialog {

    private final AnchorSelectListener listener;
    private final AnchorPresenter presenter = new AnchorPresenter();
    private AnchorListAdapter adapter;
    private TextView emptyView;
    private View loadingView;
    /**
     * Both lists start empty, so a refresh before either answer shows no rows instead of failing.
     */
    private List<VirtualAnchor> anchors = new ArrayList<>();
    private List<HMUserVoice> voices = new ArrayList<>();
    private Disposable voicesRequest;

    /**
     * Creates the chooser and shows it.
     */
    public static AnchorChooserDialog create(HMThemeBaseActivity activity, AnchorSelectListener listener, IBook book) {
        // onCreate runs when the dialog is first shown, and that is what starts both loads.
        AnchorChooserDialog dialog = new AnchorChooserDialog(activity, listener);
        dialog.show();
        return dialog;
    }

    private AnchorChooserDialog(HMThemeBaseActivity activity, AnchorSelectListener listener) {
        super(activity);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because requestWindowFeature throws once content has
        // been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_anchor_chooser);
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            // Full width and content height, pinned to the bottom of the screen.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        emptyView = (TextView) findViewById(R.id.anchor_empty);
        loadingView = findViewById(R.id.anchor_loading);
        ListView listView = (ListView) findViewById(R.id.anchor_list);
        adapter = new AnchorListAdapter(getContext());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onItemChosen(adapter.getItem(position));
            }
        });
        presenter.attachView(new AnchorPresenter.AnchorView() {
            @Override
            public void onLoading(boolean loading) {
                loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onAnchorsLoaded(List<VirtualAnchor> list) {
                anchors = list;
                refresh();
            }

            @Override
            public void onError(String errorMsg) {
                // The presenter calls onLoading(false) before this, so the empty text can appear
                // when there is nothing to list.
                refresh();
            }
        });
        presenter.loadAnchors();
        voicesRequest = AppModule.getVoiceModule().queryVoices().subscribe(new Consumer<DTO<List<HMUserVoice>>>() {
            @Override
            public void accept(DTO<List<HMUserVoice>> dto) throws Exception {
                // A new list on each emission, so a repeated answer replaces the rows instead of
                // adding to them.
                voices = new ArrayList<>();
                if (dto.data != null) {
                    for (HMUserVoice voice : dto.data) {
                        // Only voices that are ready are listed. Voices still being made, or that
                        // failed, are left out.
                        if (voice.isSuccess()) {
                            voices.add(voice);
                        }
                    }
                }
                refresh();
            }
        }, new Consumer<Throwable>() {
            // A failed voice query is ignored. The list keeps any voices it already had, and the
            // anchors are shown as usual.
            @Override
            public void accept(Throwable throwable) throws Exception {
            }
        });
    }

    private void refresh() {
        adapter.setItems(anchors, voices);
        // The empty text appears only when there are no rows and loading is hidden. For example,
        // the anchor load failed and no voices are ready.
        emptyView.setVisibility(adapter.getCount() == 0 && loadingView.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
    }

    private void onItemChosen(Object item) {
        if (item instanceof VirtualAnchor) {
            // Uses the same flag that AnchorDialog passes for its online choice. If the result is
            // not downloaded, a download starts with no listener and the selection does not wait
            // for it.
            VirtualResult result = AnchorConverter.fromAnchor((VirtualAnchor) item, true);
            if (!result.isDownloaded()) {
                AnchorDownloadManager.getInstance().trackDownload(result, null);
            }
            if (listener != null) {
                listener.onAnchorSelected(result);
            }
        } else if (item instanceof HMUserVoice && listener != null) {
            listener.onUserVoiceSelected((HMUserVoice) item);
        }
        // The dialog dismisses for every row, even one that matches neither branch.
        dismiss();
    }

    @Override
    protected void onStop() {
        // Once detached, getView returns null, so the presenter drops a late anchor answer.
        presenter.detachView();
        if (voicesRequest != null) {
            voicesRequest.dispose();
        }
        super.onStop();
    }
}
