/*
 * Handles app updates over the network: it requests update information, turns the response JSON
 * into an UpdateMsg, builds a key from version, package and channel, and starts the APK download.
 * The methods share no state. Each one stands alone and can be called separately.
 */
package com.alnedex.hmreader.app.biz.update.repository.remote;

import android.content.Context;

import com.iflytek.lab.callback.ActionCallback;
import com.iflytek.lab.util.IflyHelper;
import com.iflytek.lab.util.Logging;
import com.iflytek.lab.util.StringUtils;
import com.iflytek.lab.widget.HMToast;
import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.biz.common.HMApp;
import com.alnedex.hmreader.app.biz.config.ConfigManager;
import com.alnedex.hmreader.app.biz.config.AppConfig;
import com.alnedex.hmreader.app.biz.update.domain.UpdateMsg;
import com.alnedex.hmreader.common.net.HttpRequestBuilder;
import com.alnedex.hmreader.common.net.HttpClientHolder;
import com.alnedex.hmreader.common.util.HashUtil;
import com.alnedex.hmreader.common.util.UpgradeDownloader;

import org.json.JSONObject;

public class UpdateRemoteRepository {

    public void checkUpdate(ActionCallback<UpdateMsg> callback) {
        // Only sends the request, with common params, to the update-check URL; the callback
        // receives the outcome, and no parsing happens here.
        HttpClientHolder.getInstance().execute(HttpRequestBuilder.getInstance()
                .newRequest()
                .url(AppConfig.getUpdateCheckUrl())
                .addCommonParams(true)
                .callback(callback));
    }

    public static String buildUpdateKey() {
        int channelInt = IflyHelper.changeChanel(IflyHelper.getChannel(HMApp.getApp()));
        // Joins the parts with no separator; for example version "2.0", package "com.example.app"
        // and channel 3 give "2.0com.example.app3".
        return IflyHelper.getVersionName() + IflyHelper.getPackageName() + channelInt;
    }

    /**
     * Returns null when the input is empty or when any parse step throws, for example when there
     * is no "data" object. Fields missing inside "data" take the opt defaults: false, empty string
     * or 0.
     */
    public static UpdateMsg parseUpdateMsg(String json) {
        UpdateMsg updateMsg = null;
        try {
            if (!StringUtils.isEmpty(json)) {
                UpdateMsg parsedMsg = new UpdateMsg();
                JSONObject jsonObject = new JSONObject(json);
                jsonObject = jsonObject.getJSONObject("data");
                parsedMsg.setForce(jsonObject.optBoolean("isForce"));
                parsedMsg.setUpdateContent(jsonObject.optString("updateContent"));
                parsedMsg.setUpdateTime(jsonObject.optString("updateTime"));
                parsedMsg.setUpdateType(jsonObject.optInt("updateType"));
                parsedMsg.setUpdateUrl(jsonObject.optString("updateUrl"));
                parsedMsg.setUpdateVersion(jsonObject.optString("updateVersion"));
                parsedMsg.setUpdateVersionCode(jsonObject.optLong("updateVersionCode"));
                updateMsg = parsedMsg;
            }
        } catch (Exception e) {
            Logging.e("UpdateModel", "getUpdateMsg error", e);
        }
        return updateMsg;
    }

    public static void startDownload(Context context, UpdateMsg updateMsg) {
        String updateUrl = updateMsg.getUpdateUrl();
        updateUrl = ConfigManager.resolveUrl(updateUrl);
        // Package name plus version code, hashed, so the same version always yields the same key
        // for the downloader.
        String apkKey = context.getPackageName() + "_" + updateMsg.getUpdateVersionCode();
        apkKey = HashUtil.hash(apkKey);
        // Without a network connection it shows a toast and no download starts.
        if (!IflyHelper.isConnectNetwork(context)) {
            HMToast.show(context, context.getString(R.string.network_not_available));
        } else {
            UpgradeDownloader.downloadUpgrade(context, updateUrl, apkKey, true, true);
        }
    }
}
