/*
 * Module contract for the user's cloned voices: a new-voice flag the UI can read and clear, and a
 * query of the voice list as an Observable.
 */
package com.alnedex.hmreader.app.biz.voice;

import com.alnedex.hmreader.app.bean.DTO;
import com.alnedex.hmreader.app.biz.IBaseModule;
import com.alnedex.hmreader.app.biz.keepvoice.domain.HMUserVoice;

import java.util.List;

import io.reactivex.Observable;

/**
 * The user's cloned voices ("复刻我的声音").
 */
public interface IVoiceModule extends IBaseModule {

    /**
     * True from the moment a voice is ready until the user looks at his voices.
     */
    boolean hasNewVoice();

    void clearNewVoiceTag();

    Observable<DTO<List<HMUserVoice>>> queryVoices();
}
