/*
 * Provides the listen page's text-book behaviour on top of BaseListenModel's load sequence.
 * prepareBook fetches the catalog and loads the saved chapter off the main thread. resumePlayback
 * then builds a play queue from that catalog and chapter, hands it to the shared player and fills
 * in the page's chapter name and lyrics. Player broadcasts arrive through onPlayProgress and
 * handleIntent, which keep mChapterIndex and mChapterOffset current for the next seek or reload.
 * resumePlayback reads the catalog and chapter fields that prepareBook or handleIntent set.
 */
package com.alnedex.hmreader.app.biz.converter.listen;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.iflytek.lab.IflyApplication;
import com.iflytek.lab.bean.Range;
import com.iflytek.lab.util.Logging;
import com.iflytek.lab.util.StringUtils;
import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.bean.DTO;
import com.alnedex.hmreader.app.bean.ICatalog;
import com.alnedex.hmreader.app.bean.ICatalogItem;
import com.alnedex.hmreader.app.bean.IBook;
import com.alnedex.hmreader.app.bean.IChapter;
import com.alnedex.hmreader.app.bean.LocalBook;
import com.alnedex.hmreader.app.biz.book.domain.TextChapter;
import com.alnedex.hmreader.app.biz.book.catalog2.repository.CatalogRepository;
import com.alnedex.hmreader.app.biz.book.reading.presenter.ChapterPlaybackLoader;
import com.alnedex.hmreader.app.biz.book.reading.service.ChapterHelper;
import com.alnedex.hmreader.app.biz.book.reading.service.PlayQueue;
import com.alnedex.hmreader.app.biz.book.reading.service.PlayerService;
import com.alnedex.hmreader.app.biz.book.reading.ui.BookListenFragment;
import com.alnedex.hmreader.app.biz.book.readstat.BookSrcInfoBuilder;
import com.alnedex.hmreader.app.biz.common.HMApp;
import com.alnedex.hmreader.app.biz.common.url.BookUrlHelper;
import com.alnedex.hmreader.app.biz.converter.bookview.epub.ChapterLoader;

import java.util.Collections;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

/**
 * Listen model for store text books and local TXT books: the catalog and the chapter's text are
 * loaded, then the player speaks the chapter (title, then text) from the saved offset.
 */
public class TextBookListenModel extends BaseListenModel {

    private static final String TAG = "TextBookListenModel";

    private final BookListenFragment fragment;
    private ICatalog catalog;
    private IChapter chapter;

    public TextBookListenModel(BookListenFragment fragment, IBook book, int chapterIndex, int chapterOffset) {
        // Clamps the start position: a chapter index below 1 becomes chapter 1 and a negative
        // offset becomes 0, so (0, -5) starts at chapter 1, offset 0.
        super(book, chapterIndex < 1 ? 1 : chapterIndex, Math.max(0, chapterOffset));
        this.fragment = fragment;
    }

    @Override
    protected boolean isLocalOnly() {
        // Only LocalBook instances count as local; the base class logs this answer when playback
        // starts.
        return mBook instanceof LocalBook;
    }

    @Override
    protected Observable<Boolean> prepareBook() {
        // The map below runs on the io scheduler, so the chapter load stays off the main thread;
        // the final observeOn hands the result back to the main thread, where the base class also
        // observes it.
        return CatalogRepository.with(mBook).loadCatalog(mBook)
                .observeOn(Schedulers.io())
                .map(new Function<DTO<ICatalog>, Boolean>() {
                    @Override
                    public Boolean apply(DTO<ICatalog> dto) throws Exception {
                        // A failed, missing or empty catalog emits false, which the base class
                        // turns into load state 4 and an onPlayError call.
                        if (!dto.success() || dto.data == null || dto.data.size() == 0) {
                            return false;
                        }
                        catalog = dto.data;
                        // A saved chapter past the catalog's end, e.g. chapter 12 of a 10-chapter
                        // catalog, restarts at chapter 1 from offset 0; the get below turns the
                        // 1-based index into a 0-based position.
                        if (mChapterIndex > catalog.size()) {
                            mChapterIndex = 1;
                            mChapterOffset = 0;
                        }
                        // a chapter still to buy comes too: the player offers its purchase
                        chapter = ChapterLoader.loadChapter(mBook, (ICatalogItem) catalog.get(mChapterIndex - 1));
                        return true;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * The player keeps going when it already speaks (or pauses in) this chapter; otherwise, when
     * allowed, it starts the chapter at the saved offset.
     */
    @Override
    protected void resumePlayback(boolean allowReload) {
        PlayerService player = HMApp.getPlayer();
        if (player == null) {
            return;
        }
        PlayQueue queue = ChapterHelper.createPlayQueue(mBook, catalog, chapter);
        PlayQueue current = player.getPlayQueue();
        // The same queue on a stopped player does not count as playing, so it is reloaded like a
        // different chapter.
        boolean playingThis = current != null && current.isSameAs(queue) && !player.isStopped();
        // With allowReload the loader starts the chapter from mChapterOffset; without it the queue
        // is only handed to the player.
        if (!playingThis && allowReload) {
            new ChapterPlaybackLoader(fragment.getActivity(), fragment).load(mBook, queue, mChapterOffset);
        } else if (!playingThis) {
            player.setPlayQueue(queue);
        }
        attachReadingView(fragment);
        fragment.setChapterNumber(chapter.getChapterInfo().getName());
        if (!TextChapter.isPayChapter(mBook, chapter)) {
            // a chapter still to buy gets its lyrics once bought
            fragment.loadLrcForChapters(Collections.singletonList(chapter));
        }
        fragment.refreshPlayState();
    }

    @Override
    protected void onPlayError(Throwable error) {
        // The caller has already set load state 4, so the next tap on play goes through
        // togglePlayPause into startPlayback again.
        fragment.showToast("播放失败");
        fragment.showPlayIconIdle();
    }

    /**
     * Load states 1 and 2 ignore the tap and 4 gets the book ready again. Otherwise the player
     * pauses while speaking (4), resumes when paused (5), and else starts this chapter.
     */
    @Override
    public void togglePlayPause() {
        int state = getLoadState();
        if (state == 1 || state == 2) {
            return;
        }
        if (state == 4) {
            startPlayback();
            return;
        }
        PlayerService player = HMApp.getPlayer();
        if (player == null) {
            return;
        }
        // Player state 4 is speaking and 5 is paused; the report's last argument is 1 for a pause
        // and 0 for a resume. Any other state reloads the chapter through resumePlayback(true).
        int playerState = player.getState();
        if (playerState == 4) {
            BookSrcInfoBuilder.reportPlayAction(fragment.getPagePath(), mBook, 1);
            player.pause();
        } else if (playerState == 5) {
            BookSrcInfoBuilder.reportPlayAction(fragment.getPagePath(), mBook, 0);
            player.resume();
        } else {
            resumePlayback(true);
        }
    }

    @Override
    public void syncOffset(int progress) {
        PlayerService player = HMApp.getPlayer();
        if (player != null && player.getPlayQueue() != null) {
            // seekToPercent answers the chapter offset it moved to; a negative answer leaves
            // mChapterOffset unchanged.
            int offset = player.seekToPercent(progress);
            if (offset >= 0) {
                mChapterOffset = offset;
            }
        }
    }

    @Override
    public void pausePlayback() {
        PlayerService player = HMApp.getPlayer();
        if (player != null) {
            // Asks the player to go on to the next chapter; this model's chapter fields are not
            // changed here.
            player.playNextChapter();
        }
    }

    /**
     * Skips 15 seconds, clamped to the chapter.
     */
    @Override
    public void adjustSeekTime(boolean forward, long playing, long total) {
        // A zero or negative length leaves the position alone and keeps the division below from
        // dividing by zero.
        if (total <= 0) {
            return;
        }
        if (forward) {
            BookSrcInfoBuilder.reportForward();
            playing = Math.min(total, playing + 15000L);
        } else {
            BookSrcInfoBuilder.reportBackward();
            playing = Math.max(0, playing - 15000L);
        }
        // Converts to a percent: forward from 30000 of 60000 ms gives 45000, and 45000 * 100 /
        // 60000 = 75; back from 10000 ms clamps at 0 and gives 0.
        syncOffset((int) (playing * 100 / total));
    }

    @Override
    public void onPlayProgress(Intent intent) {
        // Progress broadcasts are ignored until the book is ready (load state 5).
        if (intent == null || getLoadState() != 5) {
            return;
        }
        // A missing offset extra keeps the old offset; missing range extras give a 0..0 highlight.
        int offset = intent.getIntExtra("sentence.offset", -1);
        if (offset >= 0) {
            mChapterOffset = offset;
        }
        Range range = new Range(intent.getIntExtra("sentence.start", 0), intent.getIntExtra("sentence.end", 0));
        fragment.updateLrcHighlight(mChapterIndex, range);
    }

    /**
     * The player went on to another chapter: its text replaces the lyrics.
     */
    @Override
    public void handleIntent(Intent intent) {
        super.handleIntent(intent);
        IChapter playing = PlayerService.getPlayingChapter();
        if (playing == null || playing.getChapterInfo() == null) {
            return;
        }
        // getChapterIndex(-1) gives -1 when the index is unknown, which the index > 0 test skips;
        // the same chapter keeps its current lyrics.
        int index = playing.getChapterInfo().getChapterIndex(-1);
        if (index > 0 && index != mChapterIndex) {
            Logging.d(TAG, "正在播放的章节：" + index);
            mChapterIndex = index;
            chapter = playing;
            fragment.setChapterNumber(playing.getChapterInfo().getName());
            fragment.loadLrcForChapters(Collections.singletonList(playing));
        }
    }

    /**
     * A store book shows its cover; a local book a text cover with its name and "TXT".
     */
    @Override
    public View getCoverView() {
        if (mBook instanceof LocalBook) {
            // The inflated layout is not attached to a parent; the caller places the returned
            // view.
            View view = LayoutInflater.from(fragment.getContext()).inflate(R.layout.layout_local_book_cover, null);
            ((TextView) view.findViewById(R.id.local_book_name)).setText(mBook.getName());
            ((TextView) view.findViewById(R.id.local_book_type)).setText("TXT");
            return view;
        }
        ImageView view = new ImageView(fragment.getActivity());
        // The cover URL is built for the listen cover's pixel size; a blank URL leaves the
        // ImageView empty.
        int width = IflyApplication.getApp().getResources().getDimensionPixelSize(R.dimen.book_listen_cover_width);
        int height = IflyApplication.getApp().getResources().getDimensionPixelSize(R.dimen.book_listen_cover_height);
        String url = BookUrlHelper.getCoverUrl(width, height, mBook);
        if (StringUtils.isNotBlank(url)) {
            Glide.with(fragment.getContext()).load(url).into(view);
        }
        return view;
    }
}
