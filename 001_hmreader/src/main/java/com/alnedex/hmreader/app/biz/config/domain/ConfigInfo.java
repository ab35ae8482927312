/*
 * Holds the server-supplied app configuration as public fields with accessors, plus a nested
 * ConfigExtra that initExtra fills from the response's "extra" object. setDefaultChapterScope is a
 * separate static step that puts fixed values into empty batch download and order ranges. Nothing
 * in the class calls it, so it must be invoked after the fields are set. getSearchTips and
 * ConfigExtra.getKeywords turn missing or blank values into an empty string or null.
 */
package com.alnedex.hmreader.app.biz.config.domain;

import android.support.annotation.Keep;

import com.iflytek.lab.util.ListUtils;
import com.iflytek.lab.util.StringUtils;
import com.alnedex.hmreader.common.util.ExceptionHandler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

@Keep
public class ConfigInfo {

    /**
     * Only this exact value enables charging in isSupportCharge; the field default 0, or any other
     * number such as 2, reads as not charging.
     */
    private static final int CHARGE_SWITCH_OPEN = 1;

    //上传文件OSS服务器
    public String oss = "";
    //FastDFS地址
    public String fastdfsUrl = "";
    //静态页面网址
    public String pageUrl = "";
    //服务器接口域名
    public String serviceUrl = "";
    //推荐文章（用于浏览的url）
    public String shareArticleUrl = "";
    //推荐作家（用于浏览的url）
    public String shareAuthorUrl = "";
    //分享书籍
    public String shareBookUrl = "";
    //是否收费的开关(1收费，0不收费)
    public int chargeSwitch = 0;
    public long time;
    //可选播放倍数
    public String maxSpeed = "100";
    //背景音比例
    public String backaudioRatio;
    //默认某一章下载数量
    public int batchDownChapterDefault;
    //可选某一章下载范围
    public int[] batchDownChapterScope;
    //默认某一章购买数量
    public int batchOrderChapterDefault;
    //可选某一章购买范围
    public List<OrderScope> batchOrderChapterScope;

    //qq群信息
    public String qqGroup = "", qqGroupKey = "";
    //客服电话
    public String contactPhone = "";
    // book detail with the alternative ("diff") layout
    public boolean diffDetail;

    public int getChargeSwitch() {
        return chargeSwitch;
    }

    //是否支持现金购买：收费开关为1
    public boolean isSupportCharge() {
        return chargeSwitch == CHARGE_SWITCH_OPEN;
    }

    public void setChargeSwitch(int chargeSwitch) {
        this.chargeSwitch = chargeSwitch;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getShareBookUrl() {
        return shareBookUrl;
    }

    public void setShareBookUrl(String shareBookUrl) {
        this.shareBookUrl = shareBookUrl;
    }

    public String getOss() {
        return oss;
    }

    public void setOss(String oss) {
        this.oss = oss;
    }

    public String getPageUrl() {
        return pageUrl;
    }

    public void setPageUrl(String pageUrl) {
        this.pageUrl = pageUrl;
    }

    public String getServiceUrl() {
        return serviceUrl;
    }

    public void setServiceUrl(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    public String getShareArticleUrl() {
        return shareArticleUrl;
    }

    public void setShareArticleUrl(String shareArticleUrl) {
        this.shareArticleUrl = shareArticleUrl;
    }

    public String getShareAuthorUrl() {
        return shareAuthorUrl;
    }

    public void setShareAuthorUrl(String shareAuthorUrl) {
        this.shareAuthorUrl = shareAuthorUrl;
    }

    public String getFastdfsUrl() {
        return fastdfsUrl;
    }

    public void setFastdfsUrl(String fastdfsUrl) {
        this.fastdfsUrl = fastdfsUrl;
    }

    /**
     * A null or zero-length download scope becomes {50, 100}. An empty order scope gets three
     * entries of 30, 50 and 100 chapters, each at ratio 1f. Non-empty values and both batch
     * default counts are left untouched, and a null info throws.
     */
    public static void setDefaultChapterScope(ConfigInfo info) {
        if (info.batchDownChapterScope == null || info.batchDownChapterScope.length == 0) {
            info.batchDownChapterScope = new int[]{50, 100};
        }

        if (ListUtils.isEmpty(info.batchOrderChapterScope)) {
            info.batchOrderChapterScope = new ArrayList<>();
            OrderScope scope1 = new OrderScope(30, 1f);
            OrderScope scope2 = new OrderScope(50, 1f);
            OrderScope scope3 = new OrderScope(100, 1f);
            info.batchOrderChapterScope.add(scope1);
            info.batchOrderChapterScope.add(scope2);
            info.batchOrderChapterScope.add(scope3);
        }
    }

    /**
     * One purchasable chapter batch size with its ratio; the no-argument constructor leaves count
     * at 0 and ratio at 0f.
     */
    public static class OrderScope {
        public OrderScope() {
        }

        public OrderScope(int count, float ratio) {
            this.count = count;
            this.ratio = ratio;
        }

        public int count;
        public float ratio;
    }

    /**
     * Created eagerly so initExtra can write into it without a null check; the public field can
     * still be set to null, which getSearchTips guards against.
     */
    public ConfigExtra mConfigExtra = new ConfigExtra();

    @Keep
    public static class ConfigExtra implements Serializable {
        public String longKeywords;
        public String shortKeywords;
        public String lsAudioUrl;
        public String lsAudioText;
        //Listen分享链接
        public String lsShareUrl;
        public String commonJetUrl;
        public String zipJetUrl;
        //搜索框提示语
        public String searchTips;
        //Listen广告图
        public String lsPicUrl;
        //Listen活动链接
        public String lsActivityUrl;
        public String invFriActUrl;

        /**
         * Returns both keywords, long first, when both are non-blank, and a one-element array when
         * only one is. It returns null, not an empty array, when neither is or configExtra is
         * null; for example, long "abc" with short " " yields {"abc"}.
         */
        public static String[] getKeywords(ConfigExtra configExtra) {
            if (configExtra == null) {
                return null;
            }
            boolean isLongKeywordsEffective = StringUtils.isNotBlank(configExtra.longKeywords);
            boolean isShortKeywordsEffective = StringUtils.isNotBlank(configExtra.shortKeywords);
            String[] keywords = null;
            if (isLongKeywordsEffective && isShortKeywordsEffective) {
                keywords = new String[]{configExtra.longKeywords, configExtra.shortKeywords};
            } else if (isLongKeywordsEffective) {
                keywords = new String[]{configExtra.longKeywords};
            } else if (isShortKeywordsEffective) {
                keywords = new String[]{configExtra.shortKeywords};
            }
            return keywords;
        }
    }

    /**
     * If "extra" is missing or is not an object, every extra field keeps its previous value. If it
     * is present, each key absent from it becomes the empty string that optString returns. Any
     * Throwable, such as one from a null response, goes to ExceptionHandler and is not rethrown,
     * so fields copied before it stay set.
     */
    public void initExtra(JSONObject response) {
        try {
            JSONObject extra = response.optJSONObject("extra");
            if (extra != null) {
                mConfigExtra.longKeywords = extra.optString("longKeywords");
                mConfigExtra.shortKeywords = extra.optString("shortKeywords");
                mConfigExtra.lsAudioUrl = extra.optString("lsAudioUrl");
                mConfigExtra.lsAudioText = extra.optString("lsAudioText");
                mConfigExtra.lsShareUrl = extra.optString("lsShareUrl");
                mConfigExtra.commonJetUrl = extra.optString("commonJetUrl");
                mConfigExtra.zipJetUrl = extra.optString("zipJetUrl");
                mConfigExtra.searchTips = extra.optString("searchTips");
                mConfigExtra.lsPicUrl = extra.optString("lsPicUrl");
                mConfigExtra.lsActivityUrl = extra.optString("lsActivityUrl");
                mConfigExtra.invFriActUrl = extra.optString("invFriActUrl");
            }
        } catch (Throwable throwable) {
            ExceptionHandler.handle(throwable);
        }
    }

    /**
     * 获取搜索提示语
     */
    public String getSearchTips() {
        // Returns an empty string instead of null when the extra object or its tips are missing,
        // so callers can use the result directly.
        return mConfigExtra != null && mConfigExtra.searchTips != null ? mConfigExtra.searchTips : "";
    }
}
