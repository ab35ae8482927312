/*
 * Gathers what the promoted-app flow needs. checkFlow sends the request with the caller's
 * callback, buildFlowKey names the preference entry for its raw answer, and parseFlowMsg turns
 * such text back into a FlowMsg. The two build methods derive the APK address and its stored name.
 */
package com.alnedex.hmreader.app.biz.update.repository.remote;

import com.google.gson.Gson;
import com.iflytek.lab.callback.ActionCallback;
import com.iflytek.lab.util.IflyHelper;
import com.iflytek.lab.util.Logging;
import com.iflytek.lab.util.StringUtils;
import com.alnedex.hmreader.app.biz.config.AppConfig;
import com.alnedex.hmreader.app.biz.config.ConfigManager;
import com.alnedex.hmreader.app.biz.update.domain.FlowMsg;
import com.alnedex.hmreader.common.net.HttpClientHolder;
import com.alnedex.hmreader.common.net.HttpRequestBuilder;
import com.alnedex.hmreader.common.util.HashUtil;

import org.json.JSONObject;

/**
 * The promoted-app ("flow") request and its cache key; the APK is stored under a hash of its
 * package and version.
 */
public class FlowRemoteRepository {

    public void checkFlow(ActionCallback<FlowMsg> callback) {
        HttpClientHolder.getInstance().execute(HttpRequestBuilder.getInstance()
                .newRequest()
                .url(AppConfig.getFlowCheckUrl())
                .addCommonParams(true)
                .callback(callback));
    }

    public static String buildFlowKey() {
        // Version name and package name are joined with no separator: version 2.1.0 gives
        // flow.2.1.0 followed by the package name.
        return "flow." + IflyHelper.getVersionName() + IflyHelper.getPackageName();
    }

    /** The "data" of a flow answer, or null. */
    public static FlowMsg parseFlowMsg(String json) {
        try {
            if (!StringUtils.isBlank(json)) {
                // Only the data object is read; an answer without one gives null.
                JSONObject data = new JSONObject(json).optJSONObject("data");
                if (data != null) {
                    return new Gson().fromJson(data.toString(), FlowMsg.class);
                }
            }
        } catch (Exception e) {
            // Malformed JSON or a Gson failure is logged and also ends in null, so callers see one
            // failure value.
            Logging.e("FlowRemoteRepository", "parseFlowMsg error", e);
        }
        return null;
    }

    /** The address of the promoted APK. */
    public static String buildFileName(FlowMsg flowMsg) {
        return ConfigManager.resolveUrl(flowMsg.getFlowAppUrl());
    }

    /** The name the APK is stored under: one per package and version. */
    public static String buildFileVersion(FlowMsg flowMsg) {
        // Package name, underscore and version code, so version code 305 gives the package name
        // followed by _305. This is hashed into a name that changes with every new version.
        return HashUtil.hash(flowMsg.getFlowAppPackageName() + "_" + flowMsg.getFlowAppVersionCode());
    }
}
