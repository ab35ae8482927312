/*
 * Turns web-book and search actions into analytics events. Most methods put string parameters in a
 * HashMap and pass it with a fixed event code to the inherited reportEvent; the cancel report
 * sends no parameters.
 */
package com.alnedex.hmreader.app.biz.book.readstat;

import com.iflytek.lab.util.StringUtils;
import com.alnedex.hmreader.app.base.stat.BaseStatApi;
import com.alnedex.hmreader.app.base.BackEventHandler;
import com.alnedex.hmreader.app.bean.WebBook;

import java.util.HashMap;

public class WebStatistics extends BaseStatApi {
    // FT23001 书源收录书籍打开量统计
    public static void reportWebBookOpen(BackEventHandler baseActivity, String webUrl, WebBook webBook) {
        HashMap<String, String> param = new HashMap<>();
        // baseActivity and webBook are dereferenced, so neither may be null. webUrl may be null
        // because HashMap accepts null values.
        param.put("d_path", baseActivity.getPagePath());
        param.put("d_web_url", webUrl);
        param.put("d_bookname", webBook.getName());
        reportEvent("FT23001", param);
    }

    // 上报搜索关键词
    public static void reportSearchKeyword(String searchEngine, String searchWord) {
        // Nothing is reported when either value is blank per StringUtils.isBlank.
        if (StringUtils.isBlank(searchEngine) || StringUtils.isBlank(searchWord)) {
            return;
        }
        HashMap<String, String> param = new HashMap<>();
        param.put("d_engine_type", searchEngine);
        param.put("i_keyword", searchWord);
        reportEvent("FT04006", param);
    }

    // 搜索结果上报
    public static final void reportSearchResult(int resultCount, String searchWord, String searchEngine) {
        if (StringUtils.isBlank(searchWord) || StringUtils.isBlank(searchEngine)) {
            return;
        }
        HashMap<String, String> param = new HashMap<>();
        // The count is sent as its decimal string, so a count of 0 becomes "0" and an empty result
        // is still reported.
        param.put("d_search_result_count", String.valueOf(resultCount));
        // 搜索词
        param.put("i_keyword", searchWord);
        // 搜索引擎
        param.put("d_web_url", searchEngine);
        // The engine goes under d_web_url here, not under d_engine_type as in reportSearchKeyword.
        reportEvent("FT04007", param);
    }

    // 点击"取消"按钮事件上报
    public static void reportSearchCancel() {
        // The cast types the null so it binds to the reportEvent signature that takes a HashMap.
        reportEvent("FT04011", (HashMap<String, String>) null);
    }

    // 搜索入口
    public static void reportSearchEntry(String p) {
        HashMap<String, String> param = new HashMap<>();
        // There is no blank check here, so a null p is sent as a null value.
        param.put("d_from", p);
        reportEvent("FT04012", param);
    }

    // webview_统计当前正在访问的网页
    public static void reportWebPageView(String currentWebUrl) {
        HashMap<String, String> param = new HashMap<>();
        param.put("d_web_url", currentWebUrl);
        reportEvent("FT23004", param);
    }

    // 埋点上报Deeplink
    public static void reportDeeplink(String currentWebUrl, String deeplinkContent, boolean isSuccess) {
        HashMap<String, String> param = new HashMap<>();
        param.put("d_web_url", currentWebUrl);
        param.put("d_deeplink", deeplinkContent);
        // The flag is encoded as "1" for success and "0" otherwise.
        param.put("d_goto", isSuccess?"1":"0");
        reportEvent("FT23005", param);
    }
}
