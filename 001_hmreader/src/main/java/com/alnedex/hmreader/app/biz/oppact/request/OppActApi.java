/*
 * Static builders for the three activity requests. Each one sends through the shared client with
 * the common parameters and hands the parsed answer to the given ActionCallback. The list is
 * parsed as a generic List<Opp>, and the two POSTs as a single OppActParticipateResult.
 */
package com.alnedex.hmreader.app.biz.oppact.request;

import com.iflytek.lab.callback.ActionCallback;
import com.alnedex.hmreader.app.biz.config.AppConfig;
import com.alnedex.hmreader.app.biz.oppact.domain.Opp;
import com.alnedex.hmreader.app.biz.oppact.domain.OppAct;
import com.alnedex.hmreader.app.biz.oppact.domain.OppActParticipateResult;
import com.alnedex.hmreader.common.net.HttpClientHolder;
import com.alnedex.hmreader.common.net.HttpRequestBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;

/**
 * Server requests of the operations activities.
 */
public class OppActApi {

    /**
     * GET api/oppact/list: the positions and their current activities.
     */
    public static void queryOpps(ActionCallback<List<Opp>> callback) {
        // The anonymous TypeToken subclass keeps the List<Opp> element type at run time, which a
        // plain List.class would lose.
        HttpClientHolder.getInstance().execute(HttpRequestBuilder.getInstance().newRequest()
                .url(AppConfig.getUrl("api/oppact/list"))
                .addCommonParams(true)
                .responseType(new TypeToken<List<Opp>>() {
                }.getType())
                .callback(callback));
    }

    /**
     * POST api/oppact/participate: takes part in the activity, answers what was received.
     */
    public static void participate(OppAct act, ActionCallback<OppActParticipateResult> callback) {
        // act must not be null, and only its id and type are sent; a content from
        // OppActRequestBuilder.buildContent sends id 0 and the requested type.
        HttpClientHolder.getInstance().execute(HttpRequestBuilder.getInstance().newRequest()
                .url(AppConfig.getUrl("api/oppact/participate"))
                .param("activityId", act.id)
                .param("type", act.type)
                .addCommonParams(true)
                .post()
                .responseType(OppActParticipateResult.class)
                .callback(callback));
    }

    /**
     * POST api/oppact/signin: today's sign-in.
     */
    public static void signIn(Map<String, String> params, ActionCallback<OppActParticipateResult> callback) {
        HttpRequestBuilder.HttpRequest request = HttpRequestBuilder.getInstance().newRequest()
                .url(AppConfig.getUrl("api/oppact/signin"))
                .addCommonParams(true)
                .post()
                .responseType(OppActParticipateResult.class)
                .callback(callback);
        // Parameters are added to the same request object after the callback is set; a null map
        // sends only the common parameters.
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                request.param(entry.getKey(), entry.getValue());
            }
        }
        HttpClientHolder.getInstance().execute(request);
    }
}
