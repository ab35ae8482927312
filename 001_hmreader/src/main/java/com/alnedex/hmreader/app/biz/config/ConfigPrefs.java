/*
 * Persists per-user reading settings in the PreferenceUtils store, each under a fixed prefix plus
 * a book id or voice batch id. The book methods record a listen choice and combine it with the
 * book's text, audio and lyric flags to give a mode. The search rule config is saved together with
 * the URL it came from. Each voice batch has a dismiss flag and a listened flag, and the prompt
 * shows only while it is neither dismissed nor listened.
 */
package com.alnedex.hmreader.app.biz.config;

import android.text.TextUtils;

import com.iflytek.lab.util.CommonExecutor;
import com.iflytek.lab.util.ListUtils;
import com.iflytek.lab.util.PreferenceUtils;
import com.iflytek.lab.util.StringUtils;
import com.alnedex.hmreader.app.bean.Book;
import com.alnedex.hmreader.app.bean.IBook;
import com.alnedex.hmreader.app.biz.keepvoice.domain.HMUserVoice;

import java.util.List;

/**
 * 用户配置表
 */
public class ConfigPrefs {
    //key
    private static final String KEY_LISTEN_BOOK = "book.listen.";
    /**
     * The book id is appended to this prefix; getAudioPercent returns -1.0f for a book with no
     * stored value.
     */
    private static final String KEY_AUDIO_PERCENT = "book.audio.percent.";
    private static final String KEY_DEFAULT_SEARCH_ENGINE = "default.search.engine";
    private static final String KEY_WEB_SEARCH_RULE = "web.search.rule.config";
    private static final String KEY_WEB_SEARCH_RULE_URL = KEY_WEB_SEARCH_RULE + ".url";
    private static final String KEY_PREFIX_COMPLETE_USER_VOICE = "key.show_complete_user_voice.";
    private static final String KEY_PREFIX_COMPLETE_USER_VOICE_LISTEN = "key.show_complete_user_voice.listen.";

    /**
     * Stores 1 when manual is true and 0 otherwise, so getListenState can tell a saved choice from
     * the -1 it returns for a book never set.
     */
    public static void setListenState(IBook book, boolean manual) {
        String key = KEY_LISTEN_BOOK + book.getBookId();
        PreferenceUtils.getInstance().putIntAsync(key, manual ? 1 : 0);
    }

    public static int getListenState(IBook book) {
        String key = KEY_LISTEN_BOOK + book.getBookId();
        return PreferenceUtils.getInstance().getInt(key, -1);
    }

    /**
     * For a Book the result follows from its flags and the saved state: text without audio gives
     * 0, and no text gives 1 with audio or -1 without. Text plus audio gives 0 if there is no
     * lyric and no saved state, and otherwise the saved state or 1. Any other IBook returns the
     * raw saved state.
     */
    public static int getListenMode(IBook book) {
        int systemMode = getListenState(book);
        int mode;
        if (book instanceof Book) {
            Book b = (Book) book;
            // Checked first, so a saved 1 on such a book skips this branch and the dual-file
            // branch returns 1.
            if (systemMode == -1 && b.hasText() && b.hasAudio() && !b.hasLyric()) {
                //有文本和音频、无歌词且未记录状态
                mode = 0;
            } else if (!b.hasText()) {
                mode = b.hasAudio() ? 1 : -1;
            } else if (b.hasAudio()) {
                //双文件
                mode = systemMode != -1 ? systemMode : 1;
            } else {
                //无音频
                mode = 0;
            }
        } else {
            mode = systemMode;
        }
        return mode;
    }

    public static float getAudioPercent(IBook book) {
        String key = KEY_AUDIO_PERCENT + book.getBookId();
        return PreferenceUtils.getInstance().getFloat(key, -1.0f);
    }

    public static String getDefaultSearchEngine() {
        return PreferenceUtils.getInstance().getString(KEY_DEFAULT_SEARCH_ENGINE, null);
    }

    public static String getWebSearchRuleConfig() {
        return PreferenceUtils.getInstance().getString(KEY_WEB_SEARCH_RULE, null);
    }

    /**
     * A null url gives false; otherwise the result is true only when url equals the URL stored by
     * saveWebSearchRuleConfig.
     */
    public static final boolean isSearchRuleUrl(String url) {
        if (url == null) {
            return false;
        }
        String searchUrl = PreferenceUtils.getInstance().getString(KEY_WEB_SEARCH_RULE_URL);
        return TextUtils.equals(url, searchUrl);
    }

    /**
     * A blank config writes nothing and keeps the old pair; a non-blank one writes both keys, so
     * the stored URL always belongs to the stored config.
     */
    public static void saveWebSearchRuleConfig(String url, String config) {
        if (!StringUtils.isBlank(config)) {
            PreferenceUtils.getInstance().putStringAsync(KEY_WEB_SEARCH_RULE_URL, url);
            PreferenceUtils.getInstance().putStringAsync(KEY_WEB_SEARCH_RULE, config);
        }
    }

    /* 是否显示完成改造声弹框 */
    public static final boolean shouldShowCompleteUserVoice(HMUserVoice userVoice) {
        // isChecked defaults to true, so a batch with no stored flag shows the prompt until it is
        // disabled or marked listened.
        boolean isChecked = true, isListened = false;
        final String key = KEY_PREFIX_COMPLETE_USER_VOICE + userVoice.batchId;
        isChecked = PreferenceUtils.getInstance().getBoolean(key, isChecked);
        isListened = isUserVoiceListened(userVoice);
        return isChecked && !isListened;
    }

    public static final void disableShowCompleteUserVoice(HMUserVoice userVoice) {
        final String key = KEY_PREFIX_COMPLETE_USER_VOICE + userVoice.batchId;
        PreferenceUtils.getInstance().putBooleanAsync(key, false);
    }

    /**
     * The task iterates the list only when CommonExecutor runs it, so callers should not change
     * the list afterwards. Only voices whose isSuccess() is true are disabled.
     */
    public static final void disableShowForSuccessVoices(final List<HMUserVoice> voices) {
        if (!ListUtils.isEmpty(voices)) {
            CommonExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    for (HMUserVoice voice : voices) {
                        if (voice.isSuccess()) {
                            disableShowCompleteUserVoice(voice);
                        }
                    }
                }
            });
        }
    }

    public static final boolean isUserVoiceListened(HMUserVoice userVoice) {
        final String key = KEY_PREFIX_COMPLETE_USER_VOICE_LISTEN + userVoice.batchId;
        return PreferenceUtils.getInstance().getBoolean(key, false);
    }

    public static final void setUserVoiceListened(HMUserVoice userVoice) {
        final String key = KEY_PREFIX_COMPLETE_USER_VOICE_LISTEN + userVoice.batchId;
        PreferenceUtils.getInstance().putBooleanAsync(key, true);
    }

    /**
     * True once either flag has been written for the batch, whatever its value, which
     * shouldShowCompleteUserVoice cannot tell apart from its defaults.
     */
    public static final boolean hasCompleteUserVoiceRecord(HMUserVoice userVoice) {
        final String k1 = KEY_PREFIX_COMPLETE_USER_VOICE + userVoice.batchId;
        final String k2 = KEY_PREFIX_COMPLETE_USER_VOICE_LISTEN + userVoice.batchId;
        return PreferenceUtils.getInstance().existsKey(k1) || PreferenceUtils.getInstance().existsKey(k2);
    }
}
