// Stands in for the app's backend server: accounts, VIP, balance, orders (never paid here), invitations and their pages.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import backend.BackendServer.ApiError;
import backend.BackendServer.Raw;
import backend.BackendServer.Req;

import static backend.BackendServer.GSON;
import static backend.BackendServer.Raw.esc;
import static backend.DataSet.field;
import static backend.DataSet.find;
import static backend.DataSet.num;
import static backend.DataSet.obj;
import static backend.DataSet.str;
import static backend.DataSet.userJson;

class UserHandlers {

    private static final long DAY = 24 * 3600 * 1000L;
    private final DataSet d;

    UserHandlers(BackendServer s) {
        d = s.data;
        s.on("POST api/user/visitor", r -> userJson(d.newUser(null, null, null)));
        s.on("api/user/info", r -> userJson(r.needUser()));
        s.on("POST api/user/login", this::login);
        s.on("POST api/user/update", r -> {
            JsonObject user = r.needUser();
            if (r.param("nickname") != null) {
                user.addProperty("userNickName", r.param("nickname"));
            }
            if (r.param("personality") != null) {
                user.addProperty("userPersonality", r.param("personality"));
            }
            return userJson(user);
        });
        s.on("POST api/user/imei", r -> {
            r.needUser().addProperty("imei", r.param("imei"));
            return null;
        });
        s.on("api/user/balance", r -> {
            JsonObject user = r.needUser(), out = new JsonObject();
            out.addProperty("balance", num(user, "coins"));
            out.addProperty("vt9Balance", num(user, "vt9Balance"));
            out.addProperty("vouBalance", user.has("vouchers") ? num(user, "vouchers") : -1);
            return out;
        });
        s.on("api/user/vip", r -> {
            JsonObject vip = r.needUser().getAsJsonObject("vip"), out = new JsonObject();
            long left = num(vip, "expireTime") - System.currentTimeMillis();
            out.addProperty("status", vip != null && left > 0 ? 1 : 0);
            out.addProperty("detailStatus", vip == null ? 4 : left <= 0 ? 3 : left < 7 * DAY ? 2 : 1);
            out.addProperty("expireTime", num(vip, "expireTime"));
            out.addProperty("renewTime", num(vip, "renewTime"));
            out.addProperty("autoRenew", num(vip, "autoRenew"));
            return out;
        });
        s.on("GET api/user/preferences", r -> {
            JsonElement prefs = r.needUser().get("preferences");
            return prefs == null ? new JsonArray() : prefs;
        });
        s.on("POST api/user/preferences", r -> {
            JsonArray prefs = new JsonArray();
            for (String id : r.param("ids") == null ? new String[0] : r.param("ids").split(",")) {
                if (!id.trim().matches("\\d+")) {
                    throw new ApiError("8002", "参数错误 ids");
                }
                prefs.add(Integer.parseInt(id.trim()));
            }
            r.needUser().add("preferences", prefs);
            return null;
        });
        s.on("api/user/history", r -> {
            JsonArray out = new JsonArray();
            JsonArray history = r.needUser().getAsJsonArray("history");
            for (JsonElement id : history == null ? new JsonArray() : history) {
                JsonObject entry = d.books.get(id.getAsString());
                if (entry != null) {
                    out.add(obj("bookId", id.getAsString(), "bookName", field(entry, "name")));
                }
            }
            return out;
        });
        s.on("POST api/user/history/clear", r -> {
            r.needUser().add("history", new JsonArray());
            return null;
        });
        s.on("POST api/vip/order", r -> {
            JsonObject product = find(d.config.getAsJsonArray("vipProducts"), "productId", r.need("productId"));
            if (product == null) {
                throw new ApiError("8601", "商品不存在");
            }
            return order(r, "V", str(product, "price"));
        });
        s.on("POST api/pay/recharge/order", r -> {
            if (!r.need("money").matches("\\d+(\\.\\d{1,2})?") || r.number("coin", 0) <= 0) {
                throw new ApiError("8002", "充值金额错误");
            }
            return order(r, "R", r.param("money"));
        });
        s.on("api/vip/order/status", this::orderStatus);
        s.on("api/pay/order/status", this::orderStatus);
        s.on("api/pay/migu/url", r -> obj("payUrl", "pages/recharge.html?channel=migu&userId=" + str(r.needUser(), "userId")));
        s.on("api/invite/activity", r -> d.operations.get("invite"));
        s.on("api/invite/count", r -> {
            JsonArray invites = r.needUser().getAsJsonArray("invites");
            long since = r.number("since", 0), last = 0;
            int total = 0;
            for (JsonElement time : invites == null ? new JsonArray() : invites) {
                if (time.getAsLong() > since) {
                    total++;
                    last = Math.max(last, time.getAsLong());
                }
            }
            JsonObject out = new JsonObject();
            out.addProperty("total", total);
            out.addProperty("lastTime", last);
            return out;
        });
        s.on("api/voice/list", r -> {
            JsonElement voices = r.needUser().get("voices");
            return voices == null ? new JsonArray() : voices;
        });
        s.on("pages/vip.html", r -> {
            StringBuilder body = new StringBuilder("<h1>开通会员</h1><ul>");
            for (JsonElement p : d.config.getAsJsonArray("vipProducts")) {
                JsonObject order = p.getAsJsonObject().deepCopy();
                order.add("channel", obj("channel", "wxpay_wap", "name", "微信支付"));
                body.append("<li><a href=\"#\" onclick='HMBridge.openVip(").append(esc(GSON.toJson(GSON.toJson(order))))
                        .append(", \"onVipOpened\")'>").append(esc(str(p.getAsJsonObject(), "productName"))).append(" ￥")
                        .append(esc(str(p.getAsJsonObject(), "price"))).append("</a></li>");
            }
            return Raw.page("开通会员", body.append("</ul><p id=\"result\"></p><script>function onVipOpened(id)"
                    + "{document.getElementById('result').innerText='订单 '+id;}</script>").toString());
        });
        s.on("pages/recharge.html", r -> {
            StringBuilder body = new StringBuilder("<h1>充值</h1><ul>");
            for (JsonElement a : d.config.getAsJsonArray("recharge")) {
                JsonObject order = new JsonObject();
                order.add("amount", a);
                order.add("payChannel", obj("channel", r.param("channel") == null ? "wxpay_wap" : r.param("channel"), "name", "支付"));
                body.append("<li><a href=\"#\" onclick='HMBridge.recharge(").append(esc(GSON.toJson(GSON.toJson(order))))
                        .append(")'>").append(num(a.getAsJsonObject(), "coin")).append("阅读币 ￥")
                        .append(esc(str(a.getAsJsonObject(), "money"))).append("</a></li>");
            }
            return Raw.page("充值", body.append("</ul>").toString());
        });
        s.on("pages/invite.html", r -> {
            JsonObject invite = d.operations.getAsJsonObject("invite");
            return Raw.page(str(invite, "title"), "<h1>" + esc(str(invite, "title")) + "</h1><p>每邀请一位好友，双方各得"
                    + (num(invite, "inviterGiftType") == 4 ? "3天会员" : "100阅读币") + "。</p>");
        });
    }


    /** Finds or creates the account of the platform's openId; with visitorId the visitor's balance moves into it. */
    private Object login(Req r) throws ApiError {
        String platform = r.need("platform"), openId = r.need("openId");
        JsonObject user = null;
        for (JsonObject u : d.users.values()) {
            for (JsonElement l : u.getAsJsonArray("logins")) {
                if (platform.equals(str(l.getAsJsonObject(), "platform")) && openId.equals(str(l.getAsJsonObject(), "openId"))) {
                    user = u;
                }
            }
        }
        if (user == null) {
            user = d.newUser(r.param("nickname"), r.param("avatar"), platform);
            user.getAsJsonArray("logins").add(obj("platform", platform, "openId", openId));
        }
        JsonObject visitor = r.param("visitorId") == null ? null : d.users.get(r.param("visitorId"));
        if (visitor != null && visitor != user && visitor.getAsJsonArray("logins").size() == 0) {
            user.addProperty("coins", num(user, "coins") + num(visitor, "coins"));
            visitor.addProperty("coins", 0);
        }
        return userJson(user);
    }

    /** A payment order; it stays unpaid (billing here never pays). */
    private Object order(Req r, String prefix, String money) throws ApiError {
        JsonObject user = r.needUser();
        String orderId = d.newOrderId(prefix);
        JsonObject order = obj("orderId", orderId, "userId", str(user, "userId"), "money", money,
                "channel", r.param("channel"), "productId", r.param("productId"), "coin", r.param("coin"));
        order.addProperty("paid", false);
        d.orders.put(orderId, order);
        return obj("orderId", orderId, "paySign", sign(orderId + "|" + money + "|" + r.param("channel")));
    }

    private Object orderStatus(Req r) throws ApiError {
        JsonObject order = d.orders.get(r.need("orderId"));
        if (order == null || !str(order, "userId").equals(r.param("userId"))) {
            throw new ApiError("8602", "订单不存在");
        }
        JsonObject out = new JsonObject();
        out.add("paid", order.get("paid"));
        return out;
    }

    private static String sign(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
