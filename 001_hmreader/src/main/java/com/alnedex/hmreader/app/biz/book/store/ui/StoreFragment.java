/*
 * Runs the store tab: it requests the channel list, builds one tab per channel and shows the
 * selected channel's page in a WebView. A failed or empty channel answer shows a tappable state
 * view that requests the channels again; coming back to the page while that view is shown does the
 * same. A channel asked for through showVipChannel before the channels exist is kept in
 * pendingChannelId and chosen when they arrive; otherwise the first channel is chosen. The popup
 * presenter is registered the first time the page is visible. When the view goes away, the
 * presenter is unregistered and the WebView is destroyed. The channel listener hears about each
 * load's success or failure.
 */
package com.alnedex.hmreader.app.biz.book.store.ui;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.iflytek.lab.exception.IflyException;
import com.iflytek.lab.util.ListUtils;
import com.iflytek.lab.util.rx.RxUtils;
import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.base.page.PageRefreshable;
import com.alnedex.hmreader.app.base.page.PageVisibleListener;
import com.alnedex.hmreader.app.bean.DTO;
import com.alnedex.hmreader.app.biz.AppModule;
import com.alnedex.hmreader.app.biz.book.catalog2.repository.remote.BookApi;
import com.alnedex.hmreader.app.biz.book.detail.ui.BookDetailActivity;
import com.alnedex.hmreader.app.biz.book.domain.Channel;
import com.alnedex.hmreader.app.biz.config.AppConfig;
import com.alnedex.hmreader.app.biz.oppact.OppDialogPresenter;

import java.util.List;

import io.reactivex.functions.Consumer;

/**
 * The store tab: the store's channels as tabs, each channel's page below them. A link
 * "hmreader://book?bookId=ID" in a page opens that book's detail page.
 */
public class StoreFragment extends Fragment implements PageRefreshable, PageVisibleListener {

    private LinearLayout tabContainer;
    private WebView webView;
    private TextView stateView;
    private ChannelListener channelListener;
    /**
     * Set only by a successful load; a later failure does not clear it.
     */
    private List<Channel> channels;
    /**
     * Null until a channel is selected; onRefresh uses this to choose between loading the channels
     * and reloading the page.
     */
    private Channel currentChannel;
    /** a channel asked for before the channels arrived */
    private String pendingChannelId;
    /** the popup activities of this page, registered once the page is first visible */
    private OppDialogPresenter oppDialog;

    public void setChannelListener(ChannelListener listener) {
        this.channelListener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_store, container, false);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tabContainer = (LinearLayout) view.findViewById(R.id.channel_tabs);
        webView = (WebView) view.findViewById(R.id.store_web);
        stateView = (TextView) view.findViewById(R.id.store_state);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                if ("hmreader".equals(uri.getScheme()) && "book".equals(uri.getHost())) {
                    // The detail page is opened with no extras; all other links load in the
                    // WebView.
                    BookDetailActivity.start(getContext(), uri.getQueryParameter("bookId"), null);
                    return true;
                }
                return false;
            }
        });
        stateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadChannels();
            }
        });
        loadChannels();
    }

    private void loadChannels() {
        // The state view is hidden as the request starts, so onPageVisible does not start a second
        // request while this one is pending.
        stateView.setVisibility(View.GONE);
        BookApi.<List<Channel>>request("api/store/channels", false, new TypeToken<List<Channel>>() {
        }.getType()).subscribe(new Consumer<DTO<List<Channel>>>() {
            @Override
            public void accept(DTO<List<Channel>> dto) throws Exception {
                onChannelsLoaded(dto);
            }
        }, RxUtils.noThrow());
    }

    private void onChannelsLoaded(DTO<List<Channel>> dto) {
        // The answer may arrive after the view is destroyed; it is then ignored and the listener
        // is not told.
        if (getView() == null) {
            return;
        }
        // An empty channel list counts as a failure, so channels.get(0) below always has an
        // element.
        if (!dto.success() || ListUtils.isEmpty(dto.data)) {
            stateView.setVisibility(View.VISIBLE);
            stateView.setText(dto.errorType == BookApi.ERROR_NETWORK ? R.string.store_network_error : R.string.store_load_failed);
            if (channelListener != null) {
                // The exception carries the error type as its code.
                channelListener.onChannelsFailed(new IflyException(String.valueOf(dto.errorType), "书城频道加载失败"));
            }
            return;
        }
        channels = dto.data;
        tabContainer.removeAllViews();
        for (final Channel channel : channels) {
            TextView tab = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.item_store_channel, tabContainer, false);
            tab.setText(channel.name);
            // The channel is stored as the tab's tag; selectChannel marks a tab selected by
            // comparing that tag by identity.
            tab.setTag(channel);
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectChannel(channel);
                }
            });
            tabContainer.addView(tab);
        }
        Channel first = findChannel(pendingChannelId);
        // The pending id is used once and cleared whether or not it matched a channel.
        pendingChannelId = null;
        selectChannel(first != null ? first : channels.get(0));
        if (channelListener != null) {
            channelListener.onChannelsLoaded(channels);
        }
    }

    private Channel findChannel(String id) {
        if (id != null && channels != null) {
            for (Channel channel : channels) {
                if (TextUtils.equals(id, channel.id)) {
                    return channel;
                }
            }
        }
        return null;
    }

    private void selectChannel(Channel channel) {
        currentChannel = channel;
        for (int i = 0; i < tabContainer.getChildCount(); i++) {
            View tab = tabContainer.getChildAt(i);
            tab.setSelected(tab.getTag() == channel);
        }
        String url = channel.url;
        // Any URL not starting with http (which also covers https) is treated as a page path and
        // resolved through AppConfig.getPageUrl.
        if (url != null && !url.startsWith("http")) {
            url = AppConfig.getPageUrl(url);
        }
        webView.loadUrl(url);
    }

    /**
     * Shows the channel with the given id (the VIP channel), now or once the channels arrive.
     */
    public void showVipChannel(String channelId) {
        // When the channels are already shown, the switch is immediate. Otherwise, including while
        // the view is gone, the id waits for the next successful channel load.
        Channel channel = findChannel(channelId);
        if (channel != null && getView() != null) {
            selectChannel(channel);
        } else {
            pendingChannelId = channelId;
        }
    }

    @Override
    public void onRefresh() {
        if (getView() == null) {
            return;
        }
        // No selected channel means the channels never loaded.
        if (currentChannel == null) {
            loadChannels();
        } else {
            webView.reload();
        }
    }

    /**
     * Coming back to the tab after the channels failed tries again.
     */
    @Override
    public void onPageVisible() {
        // A visible state view means the last channel load failed.
        if (getView() != null && stateView.getVisibility() == View.VISIBLE) {
            loadChannels();
        }
        // The presenter is registered once per fragment view; onDestroyView clears it, so a new
        // view registers a new one.
        if (oppDialog == null && getActivity() != null) {
            oppDialog = new OppDialogPresenter("store", this);
            AppModule.getOppActModule().register(oppDialog);
        }
    }

    @Override
    public void onDestroyView() {
        // The presenter is unregistered before the field is cleared, so the module stops holding
        // it.
        AppModule.getOppActModule().unregister(oppDialog);
        oppDialog = null;
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroyView();
    }

    public interface ChannelListener {
        void onChannelsLoaded(List<Channel> channelItems);

        void onChannelsFailed(IflyException e);
    }
}
