/*
 * Prepares the audio storage folders at start and, for the session, keeps a cached update answer
 * that names a client version newer than the installed one. init fills updateInfo only while it is
 * still null, and release clears it, so the next init reads the cache again.
 */
package com.alnedex.hmreader.common.util;

import android.app.Activity;
import android.app.Application;

import com.iflytek.lab.util.IflyHelper;
import com.iflytek.lab.util.PreferenceUtils;
import com.alnedex.hmreader.app.biz.update.domain.UpdateMsg;
import com.alnedex.hmreader.app.biz.update.repository.remote.UpdateRemoteRepository;
import com.alnedex.hmreader.common.storage.AudioStorage;

/**
 * Background start-up work of the application, and what it keeps for the session: the last known
 * newer client version (updateInfo).
 */
public class AppInitializer {

    /** A newer client version, from the update check (or its cache); null when none is known. */
    public static volatile UpdateMsg updateInfo;

    /** Runs off the main thread: prepares the storage folders and reads the cached update answer. */
    public static void init(Application application) {
        AudioStorage storage = AudioStorage.getInstance();
        storage.getDirectory(AudioStorage.DIR_BOOKS);
        storage.getDirectory(AudioStorage.DIR_ANCHORS);
        storage.getDirectory(AudioStorage.DIR_COVERS);
        // A value that is already set is kept, and the cache is read only when none is known.
        if (updateInfo == null) {
            UpdateMsg cached = UpdateRemoteRepository.parseUpdateMsg(
                    PreferenceUtils.getInstance().getString(UpdateRemoteRepository.buildUpdateKey(), null));
            // Only a cached version above the installed version code counts: a cached code 12 with
            // 12 installed leaves updateInfo null, so an answer left over from before an upgrade
            // is ignored.
            if (cached != null && cached.getUpdateVersionCode() > IflyHelper.getVersionCode()) {
                updateInfo = cached;
            }
        }
    }

    /** Called when the home screen goes away. */
    public static void release(Activity activity) {
        updateInfo = null;
    }
}
