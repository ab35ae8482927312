/*
 * Keeps a persistent new-voice flag in preferences and fetches the voice list over HTTP. init
 * registers the module on event bus 7 so that onVoiceLibraryReady can set the flag; before init,
 * no event reaches it. clearNewVoiceTag resets the flag. Because the flag is stored, it survives
 * restarts until it is cleared.
 */
package com.alnedex.hmreader.app.biz.voice.impl;

import android.app.Application;

import com.iflytek.lab.callback.ActionCallback;
import com.iflytek.lab.eventbus.EventBusManager;
import com.iflytek.lab.exception.IflyException;
import com.iflytek.lab.util.PreferenceUtils;
import com.alnedex.hmreader.app.bean.DTO;
import com.alnedex.hmreader.app.biz.config.AppConfig;
import com.alnedex.hmreader.app.biz.keepvoice.domain.HMUserVoice;
import com.alnedex.hmreader.app.biz.voice.IVoiceModule;
import com.alnedex.hmreader.app.event.VoiceLibraryEvent;
import com.alnedex.hmreader.common.net.HttpClientHolder;
import com.alnedex.hmreader.common.net.HttpRequestBuilder;
import com.google.gson.reflect.TypeToken;

import org.greenrobot.eventbus.Subscribe;

import java.util.List;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

/**
 * Lists the user's voices from the server; the "voice ready" push (VoiceLibraryEvent, bus 7) sets
 * the new-voice tag.
 */
public class VoiceModuleImpl implements IVoiceModule {

    private static final String KEY_NEW_VOICE = "new_voice_tag";

    @Override
    public void init(Application app) {
        EventBusManager.register(this, 7);
    }

    @Subscribe
    public void onVoiceLibraryReady(VoiceLibraryEvent event) {
        // Any ready event sets the flag; the event's fields are not read.
        PreferenceUtils.getInstance().putBoolean(KEY_NEW_VOICE, true);
    }

    @Override
    public boolean hasNewVoice() {
        // Reads false when the flag was never written.
        return PreferenceUtils.getInstance().getBoolean(KEY_NEW_VOICE, false);
    }

    @Override
    public void clearNewVoiceTag() {
        PreferenceUtils.getInstance().putBoolean(KEY_NEW_VOICE, false);
    }

    /**
     * GET api/voice/list, answered on the main thread.
     */
    @Override
    public Observable<DTO<List<HMUserVoice>>> queryVoices() {
        // Nothing is sent until subscription, and each subscriber triggers its own request.
        return Observable.create(new ObservableOnSubscribe<DTO<List<HMUserVoice>>>() {
            @Override
            public void subscribe(final ObservableEmitter<DTO<List<HMUserVoice>>> emitter) throws Exception {
                HttpClientHolder.getInstance().execute(HttpRequestBuilder.getInstance().newRequest()
                        .url(AppConfig.getUrl("api/voice/list"))
                        .addCommonParams(true)
                        .responseType(new TypeToken<List<HMUserVoice>>() {
                        }.getType())
                        .callback(new ActionCallback<List<HMUserVoice>>() {
                            @Override
                            public void onResponse(List<HMUserVoice> response) {
                                // A success is wrapped with DTO.success and followed by
                                // onComplete, so subscribers get exactly one item.
                                emitter.onNext(DTO.success(response));
                                emitter.onComplete();
                            }

                            @Override
                            public void onFailure(IflyException exception) {
                                // Unlike onError, tryOnError does not pass the error to RxJava's
                                // global handler when the subscriber has already disposed.
                                emitter.tryOnError(exception);
                            }
                        }));
            }
        });
    }
}
