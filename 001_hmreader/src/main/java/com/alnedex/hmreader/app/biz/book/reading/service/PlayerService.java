/*
 * Runs as a bound Android service that speaks one chapter of text at a time through a speech
 * synthesizer and reports its state and position by local broadcast. A queue is set with
 * setPlayQueue, then playFromOffset loads its text on a background executor, and startSpeaking
 * hands the text from the current offset to the engine. Engine progress flows into onProgress,
 * which updates the offset and the book's progress and broadcasts once per sentence; a finished
 * utterance goes to onChapterCompleted, which loads the next queue or offers a purchase. A
 * loadVersion counter is captured by every async load and utterance, and any callback whose value
 * is out of date is dropped. The static sService lets pages query the live instance.
 */
package com.alnedex.hmreader.app.biz.book.reading.service;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.iflytek.lab.util.CommonExecutor;
import com.iflytek.lab.util.DateTimeUtil;
import com.iflytek.lab.util.Logging;
import com.iflytek.ys.common.speech.SynthesizerFactory;
import com.iflytek.ys.common.speech.entities.TTSEngineConfig;
import com.iflytek.ys.common.speech.interfaces.ISynthesizer;
import com.iflytek.ys.common.speech.interfaces.ISynthesizerListener;
import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.base.HMBaseActivity;
import com.alnedex.hmreader.app.bean.Book;
import com.alnedex.hmreader.app.bean.IBook;
import com.alnedex.hmreader.app.bean.IBookProgress;
import com.alnedex.hmreader.app.bean.IChapter;
import com.alnedex.hmreader.app.biz.book.anchor.bean.VirtualResult;
import com.alnedex.hmreader.app.biz.book.anchor.manager.AnchorManager;
import com.alnedex.hmreader.app.biz.book.anchor.util.AnchorConverter;
import com.alnedex.hmreader.app.biz.book.backaudio.data.impl.BackAudioManager;
import com.alnedex.hmreader.app.biz.book.domain.VirtualAnchor;
import com.alnedex.hmreader.app.biz.book.domain.WebChapter;
import com.alnedex.hmreader.app.biz.book.reading.ui.BookReadListenActivity;
import com.alnedex.hmreader.app.biz.book.reading.ui.component.ReadStateGuard;
import com.alnedex.hmreader.app.biz.book.readstat.ListenPageArgs;
import com.alnedex.hmreader.app.biz.book.readstat.ReadListenStatsPresenter;
import com.alnedex.hmreader.app.biz.config.BookConfigStore;
import com.alnedex.hmreader.app.player.PlayerPrefs;
import com.alnedex.hmreader.common.session.ReadSessionManager;

import java.io.Serializable;
import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

/**
 * 听书播放服务：持有一个播放队列（一章文字），交给语音合成引擎朗读，并以本地广播报告进度。
 * States: 0 idle, 1 stopped, 2 error, 3 preparing, 4 playing, 5 paused.
 * Pause causes: 0 none, 1 chapter needs purchase, 2 user, 3 reading progress moved.
 */
public class PlayerService extends Service {

    private static final String TAG = "PlayerService";
    /** Characters spoken per second at speed 1.0 (the engine's normal rate). */
    private static final float CHARS_PER_SECOND = 5f;
    /**
     * Sent as player.type with each sentence broadcast and returned by getSpeakState.
     */
    private static final int PLAYER_TYPE_TTS = 2;
    private static final int NOTIFICATION_ID = 1001;
    private static final String NOTIFICATION_CHANNEL = "player";

    /**
     * Set in onCreate and cleared in onDestroy only if it still points at this instance; the
     * static helpers return idle/null answers while it is null.
     */
    private static PlayerService sService;
    /**
     * Incremented by each newTransaction call and sent as player.transaction with every sentence
     * broadcast.
     */
    private static int sTransaction;

    private final PlayerBinder binder = new PlayerBinder();
    private ISynthesizer synthesizer;
    private PlayQueue queue;
    /**
     * Null until the queue's text has loaded; playFromOffset reloads whenever it is null, so
     * clearing it forces a fresh load.
     */
    private String text;
    /**
     * Character offset into text where speech is, or where it restarts after a pause, seek or
     * speed change.
     */
    private int offset;
    /**
     * The engine reports positions relative to the substring it was given; adding this start
     * converts them back to offsets in text.
     */
    private int speakStart;
    /**
     * Start of the last sentence broadcast; -1 forces the next progress callback to broadcast.
     */
    private int sentenceStart = -1;
    private int state = 0;
    private int pauseCause = 0;
    /**
     * Bumped on every load, utterance start, stop and queue change; callbacks compare the value
     * they captured against it before touching state.
     */
    private int loadVersion;
    /**
     * True from speak until completion or stopSpeaking; resume uses it to choose between
     * continuing the engine and restarting from offset.
     */
    private boolean engineSpeaking;
    /**
     * With listenReported, lets reportListen drop repeated statistics events; see reportListen.
     */
    private boolean listenSession;
    private boolean listenReported;
    private VirtualResult playingResult;
    private ListenPageArgs pageInfo;
    /**
     * Remaining seconds from the last ACTION_TIME_PLAYER broadcast.
     */
    private int timerSecondsLeft;
    // the page the notification leads to while speaking: the reader (true) or the listen page
    private Boolean notifiedRead;

    // 快捷收听：继续播放并打开正在听的书（没有时打开最近读过的书）
    private final BroadcastReceiver quickPlayReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            quickPlay(intent.getExtras());
        }
    };

    // 定时关闭：倒计时走完时暂停
    private final BroadcastReceiver timerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter also takes ACTION_TIMER_END; that or any other action pauses only when
            // the last reported count was 1, and then clears it.
            if (ReadSessionManager.ACTION_TIME_PLAYER.equals(intent.getAction())) {
                timerSecondsLeft = intent.getIntExtra("playTime", 0);
            } else if (timerSecondsLeft == 1) {
                timerSecondsLeft = 0;
                pause();
            }
        }
    };

    public class PlayerBinder extends Binder {
        public PlayerService getService() {
            return PlayerService.this;
        }
    }

    /** What to play after a purchase: a queue and the offset to start at. */
    public static class PlayTask {
        final PlayQueue queue;
        final int offset;

        public PlayTask(PlayQueue queue, int offset) {
            this.queue = queue;
            this.offset = offset;
        }
    }

    public static Class<PlayerService> getServiceClass() {
        return PlayerService.class;
    }

    /**
     * A listen page opens a new transaction with the player and gets the play state it starts in:
     * the player's own while it prepares, plays or pauses, else 3, as the page gets its book ready.
     */
    public static int newTransaction() {
        // Idle, stopped and error (0 to 2) are all reported as 3, so a new page starts out in the
        // preparing state.
        sTransaction++;
        int state = getPlayState();
        return state >= 3 ? state : 3;
    }

    public static int getPlayState() {
        return sService == null ? 0 : sService.state;
    }

    public static boolean isListening() {
        return sService != null && sService.isPlaying();
    }

    public static boolean isPlayingBook(IBook book) {
        IBook playing = sService == null ? null : sService.getPlayingBook();
        return playing != null && book != null && TextUtils.equals(playing.getBookId(), book.getBookId());
    }

    /** chapterIndex is 1-based, as text. */
    public static boolean isPlayingChapter(IBook book, String chapterIndex) {
        // isPlayingBook is only true when sService and its queue are non-null, so the second check
        // can read the queue directly.
        return isPlayingBook(book) && TextUtils.equals(String.valueOf(sService.queue.getChapterNumber()), chapterIndex);
    }

    public static IChapter getPlayingChapter() {
        return sService == null ? null : sService.getCurrentChapter();
    }

    /** The player's copy of a web chapter (with its text), or null when it holds another one. */
    public static WebChapter loadChapterContent(WebChapter chapter) {
        // The match is by the chapter's url, so a different chapter object for the same page still
        // returns the player's loaded copy.
        if (sService != null && sService.queue instanceof WebPlayQueue && chapter != null) {
            WebPlayQueue webQueue = (WebPlayQueue) sService.queue;
            if (TextUtils.equals(webQueue.getUrl(), chapter.getChapterInfo().getUrl())) {
                return webQueue.getChapter();
            }
        }
        return null;
    }

    public static void stopPlayback() {
        if (sService != null) {
            sService.stop();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The timer filter takes both the remaining-time and the timer-end actions; both receivers
        // are unregistered in onDestroy.
        sService = this;
        IntentFilter filter = new IntentFilter(ReadSessionManager.ACTION_TIME_PLAYER);
        filter.addAction(ReadSessionManager.ACTION_TIMER_END);
        LocalBroadcastManager.getInstance(this).registerReceiver(timerReceiver, filter);
        LocalBroadcastManager.getInstance(this).registerReceiver(quickPlayReceiver, new IntentFilter(HMBaseActivity.ACTION_QUICK_PLAY));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system does not recreate the service after killing it; playback lasts only while
        // something keeps it alive.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(timerReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(quickPlayReceiver);
        // release stops speech, saving progress and closing the statistics session if playback was
        // active, then drops the queue and text.
        release();
        if (sService == this) {
            sService = null;
        }
        super.onDestroy();
    }

    public int getState() {
        return state;
    }

    public int getPauseCause() {
        return pauseCause;
    }

    public void setPauseCause(int pauseCause) {
        this.pauseCause = pauseCause;
    }

    /** 2: a synthesized voice (virtual anchor) is speaking. */
    public int getSpeakState() {
        return PLAYER_TYPE_TTS;
    }

    public int getTransaction() {
        return sTransaction;
    }

    public boolean isPlaying() {
        // Preparing counts as playing, so pause and seek treat a chapter that is still loading
        // like one being spoken.
        return state == 3 || state == 4;
    }

    public boolean isStopped() {
        return state == 0 || state == 1 || state == 2;
    }

    public PlayQueue getPlayQueue() {
        return queue;
    }

    public IBook getPlayingBook() {
        return queue == null ? null : queue.getBook();
    }

    public IChapter getCurrentChapter() {
        return queue == null ? null : queue.getChapter();
    }

    public VirtualResult getPlayingResult() {
        return playingResult;
    }

    public void setPlayingResult(VirtualResult playingResult) {
        this.playingResult = playingResult;
    }

    public ListenPageArgs getPageInfo() {
        return pageInfo;
    }

    public void setPageInfo(ListenPageArgs pageInfo) {
        this.pageInfo = pageInfo;
    }

    /** Characters spoken per second at the chosen speed. */
    public float getPlaySpeed() {
        // A non-positive stored speed counts as 1. Example: speed 1.5 gives 1.5 × 5 = 7.5
        // characters per second.
        float speed = PlayerPrefs.getSpeed();
        return (speed > 0 ? speed : 1f) * CHARS_PER_SECOND;
    }

    public boolean isBackAudioOn() {
        IBook book = getPlayingBook();
        return book != null && BackAudioManager.isValidId(BackAudioManager.getInstance().getBackAudioId(book.getBookId()));
    }

    /** A new speed applies from the sentence being spoken. */
    public void onSpeedChanged() {
        if (state == 4 && text != null) {
            // Speech restarts from the start of the current sentence, so the whole sentence is
            // heard at the new speed instead of resuming mid-sentence.
            offset = sentenceStartOf(text, offset);
            startSpeaking();
        }
    }

    /** Replaces the queue without playing it; the position goes back to the start. */
    public void setPlayQueue(PlayQueue playQueue) {
        // Stopping the engine and bumping loadVersion makes pending loads and utterance callbacks
        // for the old queue drop out. A null queue leaves the player idle (0), any other queue
        // stopped (1).
        stopSpeaking();
        loadVersion++;
        queue = playQueue;
        text = null;
        offset = 0;
        sentenceStart = -1;
        setState(playQueue == null ? 0 : 1);
    }

    public void playQueue(PlayQueue playQueue) {
        setPlayQueue(playQueue);
        playFromOffset(0, true);
    }

    /** Replays the current queue from the given offset. */
    public void play(int from) {
        playFromOffset(from, true);
    }

    /** Moves to offset in the current queue; speaks from there when play is true. */
    public void playFromOffset(int from, final boolean play) {
        if (queue == null) {
            return;
        }
        // Negative offsets become 0; offsets past the text end are clamped later in startSpeaking,
        // once the text length is known.
        offset = Math.max(0, from);
        pauseCause = 0;
        if (play) {
            // The default anchor is loaded asynchronously; playingResult is only set when its
            // callback runs, and startSpeaking passes a null voice until then.
            loadDefaultVoice();
        }
        // Text already loaded for this queue: no reload, just start speaking when asked.
        if (text != null) {
            if (play) {
                startSpeaking();
            }
            return;
        }
        setState(3);
        // The queue and version are captured so the completion can tell whether the queue was
        // replaced or the load superseded while loading ran.
        final PlayQueue loading = queue;
        final int version = ++loadVersion;
        CommonExecutor.execute(new CommonExecutor.ReturnTask<String>() {
            @Override
            public String run() throws Exception {
                return loading.loadText();
            }
        }, new CommonExecutor.OnExecuteCompleteListener2<String>() {
            @Override
            public void onExecuteComplete(boolean success, String result, Throwable throwable) {
                if (version != loadVersion || loading != queue) {
                    return;
                }
                // A successful load with null text and a positive paidNumber is treated as a
                // chapter that must be bought. Playing then offers the purchase; merely moving
                // there just leaves the player stopped.
                if (success && result == null && loading.paidNumber > 0) {
                    // the chapter to start at has to be bought first
                    if (play) {
                        askToBuy(loading);
                    } else {
                        setState(1);
                    }
                    return;
                }
                // Any other failure or null text becomes error 1 and state 2.
                if (!success || result == null) {
                    onError(1);
                    return;
                }
                text = result;
                sendChapterIntent();
                // pause() during loading set state 5; the text is kept, so resume's playFromOffset
                // finds it and speaks without reloading.
                if (state == 5) {
                    // paused while loading: speak on resume
                    return;
                }
                if (play) {
                    reportListen(1, loading.getBook());
                    startSpeaking();
                } else {
                    setState(1);
                }
            }
        });
    }

    /** Moves within the current queue; keeps playing if it was playing, or starts when play is true. */
    public void seekTo(int to, boolean play) {
        if (queue == null) {
            return;
        }
        // With no text, when play is asked, or while preparing or playing, the move goes through
        // playFromOffset, which loads or restarts speech. Otherwise only offset moves; a
        // still-open paused utterance is stopped so resume restarts from the new offset rather
        // than continuing the old one.
        if (text == null || play || isPlaying()) {
            playFromOffset(to, play || isPlaying());
        } else {
            if (engineSpeaking) {
                stopSpeaking();
                loadVersion++;
            }
            offset = Math.max(0, Math.min(to, text.length()));
        }
    }

    /** Seeks to a percent (0..100) of the text; returns the offset reached, or -1 when nothing is loaded. */
    public int seekToPercent(float percent) {
        if (text == null) {
            return -1;
        }
        // Percent is clamped to 0..100: a 2000-character text at 25 seeks to 500.
        int to = (int) (text.length() * Math.max(0f, Math.min(percent, 100f)) / 100f);
        seekTo(to, false);
        return offset;
    }

    public void playTask(Object content, PlayTask task) {
        if (task != null) {
            setPlayQueue(task.queue);
            playFromOffset(task.offset, true);
        }
    }

    /** Puts the task's queue in place without speaking; false when there is nothing to queue. */
    public boolean prepareTask(Object content, PlayTask task) {
        if (task == null || task.queue == null) {
            return false;
        }
        setPlayQueue(task.queue);
        // setPlayQueue reset offset to 0, so the task's offset is applied afterwards. It is not
        // clamped here; startSpeaking clamps it to the text length.
        offset = task.offset;
        return true;
    }

    public void pause() {
        // Only a preparing or playing player pauses. The engine is paused, not stopped, so
        // engineSpeaking stays true and resume can continue the same utterance.
        if (state == 3 || state == 4) {
            if (synthesizer != null) {
                synthesizer.pause();
            }
            pauseCause = 2;
            setState(5);
            saveProgress();
            reportListen(2, null);
        }
    }

    public void resume() {
        if (state == 5) {
            // When ReadStateGuard.canListenFromProgress() is true the player stays paused and
            // keeps its state.
            if (ReadStateGuard.canListenFromProgress()) {
                // the reader restarts listening from where it is reading
                return;
            }
            pauseCause = 0;
            if (engineSpeaking) {
                synthesizer.resume();
                setState(4);
            } else {
                playFromOffset(offset, true);
            }
            reportListen(3, getPlayingBook());
        }
    }

    public void stop() {
        // Whether playback was active is read before stopSpeaking and setState change anything;
        // only then is progress saved and the statistics session closed.
        boolean wasActive = !isStopped();
        stopSpeaking();
        loadVersion++;
        // With no queue the state is left as it is.
        if (queue != null) {
            setState(1);
        }
        if (wasActive) {
            saveProgress();
            reportListen(0, null);
        }
    }

    public void release() {
        stop();
        queue = null;
        text = null;
        setState(0);
    }

    @SuppressLint("CheckResult")
    private void quickPlay(final Bundle logBundle) {
        // With a queue present, a paused player resumes and the listen page opens. Otherwise the
        // current book is loaded off the main thread and opened on it; a load error shows a toast
        // saying there is no listening record.
        IBook book = getPlayingBook();
        if (book != null) {
            if (state == 5) {
                resume();
            }
            BookReadListenActivity.listenBook(this, book, "quick_play", logBundle);
            return;
        }
        BookConfigStore.getInstance().loadCurrentBook()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<IBook>() {
                    @Override
                    public void accept(IBook lastBook) throws Exception {
                        BookReadListenActivity.listenBook(PlayerService.this, lastBook, "quick_play", logBundle);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Toast.makeText(PlayerService.this, "暂无收听记录", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /** Without a chosen voice the player speaks with the app's first anchor. */
    private void loadDefaultVoice() {
        // A voice already chosen is kept; only an empty choice takes the first anchor, and an
        // empty anchor list leaves it null.
        if (playingResult != null) {
            return;
        }
        AnchorManager.getInstance().load(new AnchorManager.AnchorsCallback() {
            @Override
            public void onAnchorsLoaded(List<VirtualAnchor> anchors) {
                if (playingResult == null && !anchors.isEmpty()) {
                    playingResult = AnchorConverter.fromAnchor(anchors.get(0), true);
                }
            }

            @Override
            public void onError(String message) {
            }
        });
    }

    private ISynthesizer getSynthesizer() {
        // A synthesizer already held by the factory is reused; only when there is none is the
        // factory initialised and a new engine created and initialised.
        if (synthesizer == null) {
            synthesizer = SynthesizerFactory.getSynthesizer();
            if (synthesizer == null) {
                SynthesizerFactory.init(getApplicationContext());
                synthesizer = SynthesizerFactory.createSynthesize(getApplicationContext(), new TTSEngineConfig());
                synthesizer.init();
            }
        }
        return synthesizer;
    }

    private void startSpeaking() {
        // Offsets past the end are clamped, and sentenceStart resets so the first progress
        // callback always broadcasts.
        offset = Math.min(offset, text.length());
        speakStart = offset;
        sentenceStart = -1;
        setState(4);
        Intent timeIntent = new Intent("action.play.audio.time");
        timeIntent.putExtra("play.text.length", text.length());
        timeIntent.putExtra("play.audio.speed", getPlaySpeed());
        send(timeIntent);
        // The engine scale is 50 at normal speed: speed 2.0 gives 10 characters per second, and 50
        // × 10 / 5 = 100. It never goes below 1.
        int engineSpeed = Math.max(1, Math.round(50 * getPlaySpeed() / CHARS_PER_SECOND));
        // The version captured here lets every callback of this utterance recognise when a newer
        // load, speak or stop has superseded it.
        final int version = ++loadVersion;
        engineSpeaking = true;
        String voice = playingResult == null ? null : playingResult.identifierInfo.voiceName;
        getSynthesizer().speak(text.substring(speakStart), voice, engineSpeed, new ISynthesizerListener() {
            @Override
            public void onSpeakBegin() {
            }

            @Override
            public void onSpeakProgress(int percent, int beginPos, int endPos) {
                // Progress from a superseded utterance, or any arriving while not in state 4, is
                // ignored, so the offset does not move after a pause.
                if (version == loadVersion && state == 4) {
                    onProgress(speakStart + beginPos);
                }
            }

            @Override
            public void onSpeakPaused() {
            }

            @Override
            public void onSpeakResumed() {
            }

            @Override
            public void onSpeakCompleted(int errorCode) {
                // A completion caused by stopping or replacing this utterance is dropped, so a
                // stop does not advance to the next chapter.
                if (version != loadVersion) {
                    return;
                }
                engineSpeaking = false;
                if (errorCode != 0) {
                    onError(errorCode);
                } else {
                    // Error code 0 is a normal end of the text; any other code becomes a player
                    // error with that code.
                    onChapterCompleted(false);
                }
            }
        });
    }

    private void stopSpeaking() {
        engineSpeaking = false;
        if (synthesizer != null) {
            synthesizer.stop();
        }
    }

    private void onProgress(int position) {
        // Offset and queue position follow every callback; the rest runs only when the position
        // enters a new sentence.
        offset = position;
        queue.setPosition(position);
        int start = sentenceStartOf(text, position);
        if (start == sentenceStart) {
            return;
        }
        sentenceStart = start;
        // The notification is rebuilt when none is shown yet or when
        // BookReadListenActivity.isCrashByRead() no longer matches what the shown one was built
        // for.
        if (notifiedRead == null || notifiedRead != BookReadListenActivity.isCrashByRead()) {
            showNotification();
        }
        int end = sentenceEndOf(text, position);
        IBook book = queue.getBook();
        IBookProgress progress = book == null ? null : book.getProgress();
        if (progress != null) {
            // Progress takes the chapter number only when it is positive; the offset saved is the
            // sentence start, so reading resumes at a whole sentence.
            if (queue.getChapterNumber() > 0) {
                progress.setLastReadChapterIndex(queue.getChapterNumber());
            }
            progress.setLastReadChapterOffset(start);
            progress.setReadType(Book.BOOK_READ_TYPE_TTS);
        }
        Intent intent = new Intent("action.progress.sentence");
        intent.putExtra("player.type", PLAYER_TYPE_TTS);
        intent.putExtra("player.transaction", sTransaction);
        // Integer percent, guarded against empty text: position 150 of 1000 characters gives 15.
        intent.putExtra("player.percent", text.length() == 0 ? 0 : position * 100 / text.length());
        intent.putExtra("sentence.listen.offset", position);
        intent.putExtra("play.text.length", text.length());
        intent.putExtra("sentence.offset", start);
        intent.putExtra("sentence.start", start);
        intent.putExtra("sentence.end", end);
        intent.putExtra("key.text.chapter.offset", start);
        queue.putExtras(intent);
        send(intent);
    }

    /** The user skips to the next chapter; at the last one the open page is told so. */
    public void playNextChapter() {
        if (queue != null) {
            // Stopping first, together with the version bump in onChapterCompleted, drops the
            // stopped utterance's completion, so the chapter does not advance twice.
            stopSpeaking();
            onChapterCompleted(true);
        }
    }

    private void onChapterCompleted(boolean byUser) {
        saveProgress();
        ReadSessionManager session = ReadSessionManager.getInstance();
        // A running timer whose count type is -1 (stop after this chapter) ends playback at a
        // natural chapter end; a user skip is not stopped by it.
        if (!byUser && !session.isTimerIdle() && session.getCountType() == -1) {
            // 定时“播完本章”
            stop();
            session.endSession();
            return;
        }
        final PlayQueue finished = queue;
        // next() runs on the executor; the captured queue and version drop the result if the queue
        // was replaced or another load started meanwhile.
        final int version = ++loadVersion;
        setState(3);
        CommonExecutor.execute(new CommonExecutor.ReturnTask<PlayQueue>() {
            @Override
            public PlayQueue run() throws Exception {
                return finished.next();
            }
        }, new CommonExecutor.OnExecuteCompleteListener2<PlayQueue>() {
            @Override
            public void onExecuteComplete(boolean success, PlayQueue next, Throwable throwable) {
                if (version != loadVersion || finished != queue) {
                    return;
                }
                if (!success) {
                    onError(1);
                    return;
                }
                // A null next with a positive paidNumber means the next chapter must be bought; a
                // plain null means there is no next chapter, and the open page is told whether the
                // user asked for it.
                if (next == null && finished.paidNumber > 0) {
                    askToBuy(finished);
                } else if (next == null) {
                    setState(1);
                    reportListen(0, null);
                    Intent intent = new Intent("action.no.next.chapter");
                    intent.putExtra("by.user", byUser);
                    send(intent);
                } else {
                    queue = next;
                    text = null;
                    offset = 0;
                    // Paused during the load: the next queue is put in place, but speech waits for
                    // resume, whose playFromOffset loads its text.
                    if (state != 5) {
                        playFromOffset(0, true);
                    }
                }
            }
        });
    }

    /**
     * The next chapter, or the one to start at, has to be bought first: playback stops and the open
     * page offers the purchase.
     */
    private void askToBuy(PlayQueue finished) {
        // stop() saves progress and closes the statistics session first; pauseCause is set
        // afterwards so it is not cleared.
        stop();
        pauseCause = 1;
        Intent intent = new Intent(HMBaseActivity.ACTION_BUY_BOOK);
        intent.putExtra(HMBaseActivity.EXTRA_BOOK, finished.getBook());
        // The chapter travels as a Serializable extra, so paidChapter must be serializable when
        // cast here.
        intent.putExtra(EpubChargeParser.KEY_CHAPTER, (Serializable) finished.paidChapter);
        intent.putExtra(EpubChargeParser.KEY_CHAPTER_INDEX, finished.paidNumber);
        send(intent);
    }

    /** Listening time for the statistics: 1 start, 2 pause, 3 resume, 0 stop; repeats are dropped. */
    private void reportListen(int event, IBook book) {
        // listenSession spans start to stop; listenReported says whether time is currently
        // counted. For example, start gives onPlayerStart, pause gives onPlayerPause, a second
        // pause is dropped, resume gives onPlayerResume, and stop gives onPlayerStop. Event 1
        // inside an open, uncounted session acts as a resume.
        ReadListenStatsPresenter stats = ReadListenStatsPresenter.getInstance();
        if (event == 0) {
            if (listenSession) {
                listenSession = false;
                listenReported = false;
                stats.onPlayerStop();
            }
        } else if (event == 2) {
            if (listenReported) {
                listenReported = false;
                stats.onPlayerPause();
            }
        } else if (!listenSession) {
            listenSession = true;
            listenReported = true;
            stats.onPlayerStart(book);
        } else if (!listenReported) {
            listenReported = true;
            stats.onPlayerResume(book);
        }
    }

    /**
     * Code 1 is used for load failures; engine failures pass the engine's own error code.
     */
    private void onError(int code) {
        Logging.e(TAG, "播放出错：" + code);
        stopSpeaking();
        setState(2);
        Intent intent = new Intent("action.error");
        intent.putExtra("error.code", code);
        send(intent);
    }

    private void sendChapterIntent() {
        Intent intent = new Intent("action.play.chapter");
        // Sent once the text is loaded, with the offset speech is about to start from.
        intent.putExtra("key.text.chapter.offset", offset);
        queue.putExtras(intent);
        send(intent);
    }

    private void saveProgress() {
        final IBook book = getPlayingBook();
        if (book == null || book.getProgress() == null) {
            return;
        }
        // The read time is stamped on the caller's thread; the save runs on the single-thread
        // executor, keeping successive saves in order.
        book.getProgress().setLastReadTime(DateTimeUtil.getServerTime());
        CommonExecutor.executeSingle(new Runnable() {
            @Override
            public void run() {
                BookConfigStore.getInstance().saveBook(book);
            }
        });
    }

    /**
     * Repeating the current state does nothing and sends nothing. Entering 4 shows the
     * notification; going from preparing, playing or paused to stopped signals that listening
     * stopped; leaving 4 cancels the notification and resets notifiedRead, so the next start
     * rebuilds it.
     */
    private void setState(int newState) {
        if (state != newState) {
            int oldState = state;
            state = newState;
            if (newState == 4) {
                ReadStateGuard.notifyListenStarted();
                showNotification();
            } else if (newState == 1 && oldState >= 3) {
                ReadStateGuard.notifyListenStopped();
            }
            if (oldState == 4 && newState != 4) {
                notifiedRead = null;
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
            }
            Intent intent = new Intent("action.player.state");
            intent.putExtra("player.state", newState);
            send(intent);
        }
    }

    /** While speaking: the book and chapter; a tap returns to the listen page, or to the reader when reading. */
    private void showNotification() {
        IBook book = getPlayingBook();
        if (book == null) {
            return;
        }
        // Remembered so onProgress can rebuild the notification when
        // BookReadListenActivity.isCrashByRead() changes.
        notifiedRead = BookReadListenActivity.isCrashByRead();
        Intent open = notifiedRead ? BookReadListenActivity.buildReadNotificationIntent(this, book)
                : BookReadListenActivity.buildNotificationIntent(this, book);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels are required from Android O on; creating one with an existing id keeps the
        // existing channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL, "听书",
                    NotificationManager.IMPORTANCE_LOW));
        }
        manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(book.getName())
                .setContentText(queue.getTitle())
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build());
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Scans back from just before position and returns the index after the nearest terminator, or
     * 0. Example: in "好。走吧", position 3 checks 走, then finds 。 at 1 and returns 2.
     */
    static int sentenceStartOf(String text, int position) {
        for (int i = Math.min(position, text.length()) - 1; i >= 0; i--) {
            if (isSentenceEnd(text.charAt(i))) {
                return i + 1;
            }
        }
        return 0;
    }

    /**
     * Scans forward from position and returns the index after the first terminator, or the text
     * length. Example: in "好。走吧", position 0 finds 。 at 1 and returns 2.
     */
    static int sentenceEndOf(String text, int position) {
        for (int i = Math.max(position, 0); i < text.length(); i++) {
            if (isSentenceEnd(text.charAt(i))) {
                return i + 1;
            }
        }
        return text.length();
    }

    private static boolean isSentenceEnd(char c) {
        // Sentences end at Chinese full stops, full-width or ASCII exclamation marks, question
        // marks and semicolons, or a newline; commas do not end a sentence.
        return "。！？!?；;\n".indexOf(c) >= 0;
    }
}
