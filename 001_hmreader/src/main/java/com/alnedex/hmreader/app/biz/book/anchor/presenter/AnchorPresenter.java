/*
 * Connects AnchorManager to a view: it shows loading, then forwards either the anchor list or the
 * error message. After a list arrives it reports the KEY_NEW_ANCHOR preference through
 * onNewUpdate. Each callback fetches the view again, because the view may have been detached
 * before the load answered.
 */
package com.alnedex.hmreader.app.biz.book.anchor.presenter;

import com.iflytek.lab.framework.mvp.BasePresenter;
import com.iflytek.lab.util.PreferenceUtils;
import com.alnedex.hmreader.app.biz.book.anchor.manager.AnchorManager;
import com.alnedex.hmreader.app.biz.book.domain.VirtualAnchor;

import java.util.List;

/**
 * Loads the anchors for a page, and whether there are anchors the user has not looked at yet.
 */
public class AnchorPresenter extends BasePresenter<AnchorPresenter.AnchorView> {

    /**
     * An abstract class rather than an interface, so views can skip onLoading and onNewUpdate.
     */
    public static abstract class AnchorView {

        public void onLoading(boolean loading) {
        }

        public abstract void onAnchorsLoaded(List<VirtualAnchor> anchors);

        /**
         * True while new anchors wait to be seen in the anchor chooser.
         */
        public void onNewUpdate(boolean newUpdate) {
        }

        public abstract void onError(String errorMsg);
    }

    public void loadAnchors() {
        AnchorView view = getView();
        if (view != null) {
            view.onLoading(true);
        }
        AnchorManager.getInstance().load(new AnchorManager.AnchorsCallback() {
            @Override
            public void onAnchorsLoaded(List<VirtualAnchor> anchors) {
                AnchorView view = getView();
                if (view != null) {
                    view.onLoading(false);
                    view.onAnchorsLoaded(anchors);
                    // When the list came from the cache, this reads the flag as stored earlier.
                    // When it was just fetched, markNewAnchors has already updated the flag.
                    view.onNewUpdate(PreferenceUtils.getInstance().getBoolean(AnchorManager.KEY_NEW_ANCHOR, false));
                }
            }

            @Override
            public void onError(String message) {
                AnchorView view = getView();
                if (view != null) {
                    view.onLoading(false);
                    view.onError(message);
                }
            }
        });
    }
}
