// Stand-in for the maker's analytics SDK online-config callback.
package com.iflytek.sunflower;

import org.json.JSONObject;

public interface OnlineConfigListener {
    void onDataReceived(JSONObject data);
}
