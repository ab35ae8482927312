// Stands in for the app's backend server: config, update, messages, operations activities, ads, voices, fonts and files.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import backend.BackendServer.ApiError;
import backend.BackendServer.Raw;
import backend.BackendServer.Req;

import static backend.BackendServer.Raw.esc;
import static backend.DataSet.find;
import static backend.DataSet.num;
import static backend.DataSet.obj;
import static backend.DataSet.str;

class AppHandlers {

    private final DataSet d;

    AppHandlers(BackendServer s) {
        d = s.data;
        s.on("api/config", r -> {
            JsonObject config = d.config.getAsJsonObject("config").deepCopy();
            config.addProperty("time", System.currentTimeMillis());
            return config;
        });
        s.on("api/config/file", r -> {
            for (JsonElement f : d.config.getAsJsonArray("files")) {
                JsonObject file = f.getAsJsonObject();
                if (String.valueOf(num(file, "type")).equals(r.need("type"))) {
                    JsonObject out = obj("version", str(file, "version"), "url", str(file, "path") + "?v=" + str(file, "version"));
                    out.addProperty("type", num(file, "type"));
                    return out;
                }
            }
            return null;
        });
        s.on("api/abtest", r -> {
            String uid = r.need("uid");
            JsonObject out = new JsonObject();
            for (Map.Entry<String, JsonElement> e : d.config.getAsJsonObject("abtest").entrySet()) {
                JsonArray groups = e.getValue().getAsJsonArray();
                out.add(e.getKey(), groups.get(Math.floorMod((uid + e.getKey()).hashCode(), groups.size())));
            }
            return out;
        });
        s.on("api/update/check", r -> {
            JsonObject update = d.update.getAsJsonObject("update");
            return num(update, "updateVersionCode") > r.number("versionCode", 0) ? update : null;
        });
        s.on("api/update/flow", r -> {
            JsonObject flow = d.update.getAsJsonObject("flow");
            return str(flow, "flowAppPackageName").equals(r.param("packageName")) ? null : flow;
        });
        s.on("POST api/feedback", r -> feedback(r, "content"));
        s.on("POST api/feedback/error", r -> feedback(r, "errorType"));
        s.on("api/message/list", this::messages);
        s.on("POST api/message/read", r -> {
            String id = r.need("msgId");
            if (find(d.messages, "msgId", id) == null) {
                throw new ApiError("8501", "消息不存在");
            }
            d.marks.add("read:" + r.param("userId") + ":" + id);
            return null;
        });
        s.on("api/oppact/list", this::activities);
        s.on("POST api/oppact/participate", this::participate);
        s.on("POST api/oppact/signin", this::signIn);
        s.on("api/sign/state", r -> {
            JsonObject sign = d.config.getAsJsonObject("sign");
            boolean signed = d.marks.contains("sign:" + r.param("userId") + ":" + today());
            JsonObject out = obj("desc", signed ? "已签到" : str(sign, "desc"),
                    "message", signed ? "明天再来签到吧" : "签到可得" + num(sign, "coins") + "阅读币");
            out.addProperty("show", sign.get("show").getAsBoolean());
            out.addProperty("signed", signed);
            return out;
        });
        s.on("api/ad/config", r -> d.ads.get("config"));
        // the iFly ad network's request: a JSON body, answered without the envelope
        s.on("POST api/ad/ifly", r -> {
            String unit = r.body.trim().startsWith("{") ? str(JsonParser.parseString(r.body).getAsJsonObject(), "adunitid") : null;
            JsonArray ads = new JsonArray();
            for (JsonElement ad : d.ads.getAsJsonArray("iflyAds")) {
                if (str(ad.getAsJsonObject(), "unitId").equals(unit)) {
                    ads.add(ad);
                }
            }
            JsonObject out = new JsonObject();
            out.add("batch_ma", ads);
            return Raw.text("application/json", BackendServer.GSON.toJson(out));
        });
        s.on("api/anchor/list", r -> d.media.get("anchors"));
        s.on("api/backaudio/list", r -> d.media.get("backaudios"));
        s.on("api/font/list", r -> d.media.get("fonts"));
        s.on("files/", r -> {
            byte[] bytes = DataSet.bytes(r.path);
            String ext = r.path.substring(r.path.lastIndexOf('.') + 1);
            return bytes == null ? Raw.notFound() : new Raw(200, TYPES.getOrDefault(ext, "application/octet-stream"), bytes);
        });
        s.on("pages/web_listen_guide.html", r -> {
            StringBuilder body = new StringBuilder("<h1>听网页教程</h1><ol>");
            for (JsonElement step : d.config.getAsJsonArray("webListenGuide")) {
                body.append("<li>").append(esc(step.getAsString())).append("</li>");
            }
            return Raw.page("听网页教程", body.append("</ol>").toString());
        });
    }

    private static final Map<String, String> TYPES = new LinkedHashMap<>();

    static {
        TYPES.put("png", "image/png");
        TYPES.put("json", "application/json; charset=utf-8");
        TYPES.put("ttf", "font/ttf");
        TYPES.put("wav", "audio/wav");
        TYPES.put("apk", "application/vnd.android.package-archive");
    }

    private static String today() {
        return new SimpleDateFormat("yyyyMMdd").format(new Date());
    }


    private static boolean running(JsonObject o) {
        long now = System.currentTimeMillis(), end = num(o, "endTime");
        return num(o, "startTime") <= now && (end == 0 || end > now);
    }

    private Object feedback(Req r, String required) throws ApiError {
        r.need(required);
        JsonObject record = new JsonObject();
        for (Map.Entry<String, String> e : r.params.entrySet()) {
            record.addProperty(e.getKey(), e.getValue());
        }
        d.feedback.add(record);
        return null;
    }

    private Object messages(Req r) {
        long type = r.number("msgType", 0);
        int page = (int) Math.max(1, r.number("page", 1)), rows = (int) Math.max(1, r.number("rows", 10));
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : d.messages) {
            JsonObject m = e.getAsJsonObject();
            if ((type == 0 || num(m, "msgType") == type) && running(m)) {
                list.add(m);
            }
        }
        list.sort(Comparator.comparingLong((JsonObject m) -> num(m, "sendTime")).reversed());
        JsonArray out = new JsonArray();
        for (int i = (page - 1) * rows; i < Math.min(list.size(), page * rows); i++) {
            out.add(r.based(list.get(i)));
        }
        return out;
    }

    /** The running activities by position; one whose reward this user has received is not shown. */
    private Object activities(Req r) {
        Map<Long, JsonArray> byPosition = new LinkedHashMap<>();
        for (JsonElement e : d.operations.getAsJsonArray("acts")) {
            JsonObject act = e.getAsJsonObject().deepCopy();
            if (!running(act)) {
                continue;
            }
            long position = num(act, "position");
            boolean received = d.marks.contains("reward:" + r.param("userId") + ":" + num(act, "id"));
            act.remove("position");
            act.remove("reward");
            JsonObject content = new JsonObject();
            content.addProperty("isShow", !received);
            content.add("activity", act);
            byPosition.computeIfAbsent(position, p -> new JsonArray()).add(content);
        }
        JsonArray out = new JsonArray();
        for (Map.Entry<Long, JsonArray> e : byPosition.entrySet()) {
            JsonObject opp = new JsonObject();
            opp.addProperty("position", e.getKey());
            opp.add("posContent", e.getValue());
            out.add(opp);
        }
        return out;
    }

    /** Receives an activity's reward (activityId 0: the running one of the given type), once per user. */
    private Object participate(Req r) throws ApiError {
        JsonObject user = r.needUser();
        long id = r.number("activityId", 0), type = r.number("type", -1);
        JsonObject act = null;
        for (JsonElement e : d.operations.getAsJsonArray("acts")) {
            JsonObject a = e.getAsJsonObject();
            if (act == null && running(a) && (id != 0 ? num(a, "id") == id : num(a, "type") == type && a.has("reward"))) {
                act = a;
            }
        }
        if (act == null || !act.has("reward")) {
            throw new ApiError("8401", "活动不存在或已结束");
        }
        if (!d.marks.add("reward:" + str(user, "userId") + ":" + num(act, "id"))) {
            throw new ApiError("8402", "已经领取过了");
        }
        JsonObject reward = act.getAsJsonObject("reward");
        user.addProperty("coins", num(user, "coins") + num(reward, "coins"));
        return obj("title", str(reward, "title"), "description", str(reward, "description"));
    }

    private Object signIn(Req r) throws ApiError {
        String date = r.need("date");
        if (!date.matches("\\d{8}")) {
            throw new ApiError("8002", "日期格式错误");
        }
        JsonObject user = r.user();
        String who = user != null ? str(user, "userId") : r.need("deviceId");
        if (!d.marks.add("sign:" + who + ":" + date)) {
            throw new ApiError("8403", "今天已经签到过了");
        }
        long coins = num(d.config.getAsJsonObject("sign"), "coins");
        if (user != null) {
            user.addProperty("coins", num(user, "coins") + coins);
        }
        return obj("title", "签到成功", "description", "已签到，获得" + coins + "阅读币");
    }
}
