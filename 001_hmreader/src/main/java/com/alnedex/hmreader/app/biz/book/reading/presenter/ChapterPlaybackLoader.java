/*
 * Hands a PlayQueue to the app's player and starts reading from a character offset. It is called
 * either from the listen screen, which gets loading and idle icon updates, or with a null fragment
 * from the reading models, where an idle player only takes the new queue. Before speaking with an
 * online voice on mobile data, it asks the user. The answer is kept in a static flag for the rest
 * of the process.
 */
package com.alnedex.hmreader.app.biz.book.reading.presenter;

import android.annotation.SuppressLint;
import android.app.Activity;

import com.iflytek.lab.util.IflyHelper;
import com.iflytek.lab.util.Logging;
import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.bean.IBook;
import com.alnedex.hmreader.app.biz.book.anchor.bean.VirtualResult;
import com.alnedex.hmreader.app.biz.book.reading.service.PlayQueue;
import com.alnedex.hmreader.app.biz.book.reading.service.PlayerService;
import com.alnedex.hmreader.app.biz.book.reading.ui.BookListenFragment;
import com.alnedex.hmreader.app.biz.common.HMApp;
import com.alnedex.hmreader.app.biz.common.ui.CellularPlayDialog;

import io.reactivex.functions.Consumer;

/**
 * 开始朗读一章：移动网络下用在线主播时先征得同意（每次运行问一次），再把队列交给播放器从指定位置读起。
 */
public class ChapterPlaybackLoader {
    /**
     * Shared by all instances and set to the user's last answer, so declining means the dialog
     * comes back on the next load.
     */
    private static boolean cellularAllowed;
    private final Activity activity;
    private final BookListenFragment fragment;

    /** fragment is null when a reading model calls (see load). */
    public ChapterPlaybackLoader(Activity activity, BookListenFragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    @SuppressLint("CheckResult")
    public void load(IBook book, final PlayQueue queue, final int offset) {
        final PlayerService player = HMApp.getPlayer();
        Logging.d("ChapterPlaybackLoader", "load: player=" + player + ", queue=" + queue + ", offset=" + offset);
        // With no player, queue or activity nothing starts, and the listen screen's icon goes back
        // to idle.
        if (player == null || queue == null || activity == null) {
            if (fragment != null) {
                fragment.showPlayIconIdle();
            }
            return;
        }
        // The reading models call this on every page: there the queue follows the page, and speech
        // goes on only when it was already on.
        if (fragment == null && !player.isPlaying()) {
            player.setPlayQueue(queue);
            return;
        }
        if (fragment != null) {
            fragment.showLoading();
        }
        if (!needsCellularConfirm(player)) {
            start(player, queue, offset, true);
            return;
        }
        CellularPlayDialog.confirm(activity, R.string.play_audio_under_cellular_title, R.string.play_audio_under_cellular_message)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean confirmed) throws Exception {
                        // Declining still sets the queue and offset, but with play false, leaving
                        // the player paused at the new chapter.
                        cellularAllowed = confirmed;
                        start(player, queue, offset, confirmed);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // If the dialog itself fails, playback starts anyway, as if confirmed.
                        start(player, queue, offset, true);
                    }
                });
    }

    /** Online voices on a mobile network ask once per run before they use data. */
    private boolean needsCellularConfirm(PlayerService player) {
        VirtualResult result = player.getPlayingResult();
        // No confirmation is needed for an offline voice, with no network, or on Wi-Fi. Example:
        // an online voice, connected over mobile data and not yet allowed, gives true.
        boolean offlineVoice = result != null && result.identifierInfo != null && result.identifierInfo.isOffline();
        return !cellularAllowed && !offlineVoice && IflyHelper.isConnectNetwork(activity) && !IflyHelper.isWifiConnect(activity);
    }

    private void start(PlayerService player, PlayQueue queue, int offset, boolean play) {
        player.setPlayQueue(queue);
        player.playFromOffset(offset, play);
        // The listen screen was set to loading earlier; when play is false, its icon is set back
        // to idle here.
        if (!play && fragment != null) {
            fragment.showPlayIconIdle();
        }
    }
}
