/*
 * Asks api/sign/state once per loadSignState call and maps the answer to one of three view states:
 * hidden, unsigned or signed.
 */
package com.alnedex.hmreader.app.biz.shelf.presenter;

import android.content.Context;

import com.iflytek.lab.framework.mvp.BasePresenter;
import com.iflytek.lab.util.rx.RxUtils;
import com.alnedex.hmreader.app.bean.DTO;
import com.alnedex.hmreader.app.biz.book.catalog2.repository.remote.BookApi;

import io.reactivex.functions.Consumer;

/**
 * Loads whether the daily sign-in is offered and whether the user signed in today.
 */
public class SignPresenter extends BasePresenter<SignPresenter.SignView> {

    public void loadSignState(Context context) {
        // Errors go to RxUtils.noThrow() and not to this consumer, so the view gets no call when
        // the request fails.
        BookApi.<SignState>request("api/sign/state", false, SignState.class).subscribe(new Consumer<DTO<SignState>>() {
            @Override
            public void accept(DTO<SignState> dto) throws Exception {
                SignView view = getView();
                if (view == null) {
                    return;
                }
                SignState state = dto.data;
                // A failed answer, missing data or show false all hide the sign-in entry.
                if (!dto.success() || state == null || !state.show) {
                    view.onSignHidden();
                } else if (state.signed) {
                    // A signed user gets onUnsigned(desc) first and then onSigned(message), so the
                    // view always receives desc before the signed state is applied.
                    view.onUnsigned(state.desc);
                    view.onSigned(state.message);
                } else {
                    view.onUnsigned(state.desc);
                }
            }
        }, RxUtils.noThrow());
    }

    /**
     * The answer of api/sign/state.
     */
    public static class SignState {
        public boolean show;
        public boolean signed;
        public String desc;
        public String message;
    }

    public interface SignView {
        void onSignHidden();

        void onUnsigned(String desc);

        void onSigned(String message);
    }
}
