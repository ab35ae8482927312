/*
 * Caches the anchor list in memory for the session and fetches it through HttpClientHolder with at
 * most one request in flight. load queues callbacks in waiting, and the response or the failure
 * drains that queue. onFinish clears loading, so after a failure the next load sends a new
 * request. Each successful fetch runs markNewAnchors, which compares the ids with those stored in
 * preferences. stop drops the cache and the queued callbacks, so the next load fetches again.
 */
package com.alnedex.hmreader.app.biz.book.anchor.manager;

import com.iflytek.lab.callback.ActionCallback;
import com.iflytek.lab.exception.IflyException;
import com.iflytek.lab.util.Logging;
import com.iflytek.lab.util.PreferenceUtils;
import com.alnedex.hmreader.app.biz.book.domain.VirtualAnchor;
import com.alnedex.hmreader.app.biz.config.AppConfig;
import com.alnedex.hmreader.common.net.HttpClientHolder;
import com.alnedex.hmreader.common.net.HttpRequestBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The app's anchors, loaded from the server once a session (start) and kept until stop. Anchors
 * the user has not seen before set the "new_anchor_tag" preference (the red bubble on the
 * reader's listen button).
 */
public class AnchorManager {

    private static final String TAG = "AnchorManager";
    public static final String KEY_NEW_ANCHOR = "new_anchor_tag";
    /**
     * Stores the comma-joined ids of the last fetched list, which the next fetch compares against.
     */
    private static final String KEY_KNOWN_ANCHORS = "known_anchor_ids";

    public interface AnchorsCallback {
        void onAnchorsLoaded(List<VirtualAnchor> anchors);

        void onError(String message);
    }

    private static AnchorManager instance;

    /**
     * null means not loaded yet. A null server response is stored as an empty list, so it counts
     * as loaded and is not fetched again.
     */
    private List<VirtualAnchor> anchors;
    private final List<AnchorsCallback> waiting = new ArrayList<>();
    /**
     * Prevents a second request while one is in flight. It is reset only in onFinish, not in the
     * response handlers.
     */
    private boolean loading;

    public static synchronized AnchorManager getInstance() {
        if (instance == null) {
            instance = new AnchorManager();
        }
        return instance;
    }

    public void start() {
        // Prefetches with no callback, so a later load can answer from the cache.
        load(null);
    }

    public void stop() {
        anchors = null;
        // Callbacks removed here are never called, even if the request in flight answers later.
        // loading is left as it is.
        waiting.clear();
    }

    /**
     * Hands the callback its own copy of the anchors, loading them first if needed.
     */
    public void load(AnchorsCallback callback) {
        if (anchors != null) {
            if (callback != null) {
                // Each caller gets its own copy, so changing that list never touches the cache.
                callback.onAnchorsLoaded(new ArrayList<>(anchors));
            }
            return;
        }
        if (callback != null) {
            waiting.add(callback);
        }
        // The callback is already queued above, so the request in flight will answer it.
        if (loading) {
            return;
        }
        loading = true;
        HttpClientHolder.getInstance().execute(HttpRequestBuilder.getInstance().newRequest()
                .url(AppConfig.getUrl("api/anchor/list"))
                .addCommonParams(true)
                .responseType(new TypeToken<List<VirtualAnchor>>() {
                }.getType())
                .callback(new ActionCallback<List<VirtualAnchor>>() {
                    @Override
                    public void onResponse(List<VirtualAnchor> response) {
                        // The cache is set before any callback runs, so findAnchor and load work
                        // from inside those callbacks.
                        anchors = response != null ? response : new ArrayList<VirtualAnchor>();
                        Logging.d(TAG, "主播列表加载成功：" + anchors.size());
                        markNewAnchors(anchors);
                        for (AnchorsCallback callback : drainWaiting()) {
                            callback.onAnchorsLoaded(new ArrayList<>(anchors));
                        }
                    }

                    @Override
                    public void onFailure(IflyException exception) {
                        Logging.e(TAG, "主播列表加载失败：" + exception.getMessage());
                        // anchors stays null on failure, so the next load sends a new request.
                        for (AnchorsCallback callback : drainWaiting()) {
                            callback.onError(exception.getMessage());
                        }
                    }

                    @Override
                    public void onFinish() {
                        loading = false;
                    }
                }));
    }

    /**
     * A linear scan by id. It returns null until the list has loaded, and again after stop.
     */
    public VirtualAnchor findAnchor(String id) {
        if (anchors != null && id != null) {
            for (VirtualAnchor anchor : anchors) {
                if (id.equals(anchor.id)) {
                    return anchor;
                }
            }
        }
        return null;
    }

    /**
     * The queue is copied and cleared before any callback runs, so a callback that calls load
     * cannot change the list being looped over.
     */
    private List<AnchorsCallback> drainWaiting() {
        List<AnchorsCallback> callbacks = new ArrayList<>(waiting);
        waiting.clear();
        return callbacks;
    }

    private static void markNewAnchors(List<VirtualAnchor> anchors) {
        PreferenceUtils prefs = PreferenceUtils.getInstance();
        String known = prefs.getString(KEY_KNOWN_ANCHORS, null);
        Set<String> knownIds = new HashSet<>();
        if (known != null) {
            for (String id : known.split(",")) {
                knownIds.add(id);
            }
        }
        StringBuilder ids = new StringBuilder();
        boolean hasNew = false;
        for (VirtualAnchor anchor : anchors) {
            // For example, with "a,b" stored and a, b, c fetched, c is unknown, so hasNew becomes
            // true.
            if (!knownIds.contains(anchor.id)) {
                hasNew = true;
            }
            ids.append(ids.length() > 0 ? "," : "").append(anchor.id);
        }
        // The first list ever seen is not "new".
        if (hasNew && known != null) {
            // The flag is only ever set here. Clearing it is left to other code.
            prefs.putBoolean(KEY_NEW_ANCHOR, true);
        }
        // The stored ids are always replaced by the current list, so an anchor that is removed and
        // later returns counts as new again.
        prefs.putString(KEY_KNOWN_ANCHORS, ids.toString());
    }
}
