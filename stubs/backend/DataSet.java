// Stands in for the app's backend server: its data set (loaded from backend/data/) and its state.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The books, users and app data of the data set, and the state one server keeps in memory: accounts,
 * purchases ("user:book:chapter", "user:book:*" for a whole book), orders and marks (read messages,
 * sign-ins, received rewards, shelf deletions).
 */
class DataSet {

    final JsonObject config = json("config.json").getAsJsonObject();
    final JsonObject search = json("search.json").getAsJsonObject();
    final JsonObject operations = json("operations.json").getAsJsonObject();
    final JsonObject update = json("update.json").getAsJsonObject();
    final JsonObject ads = json("ads.json").getAsJsonObject();
    final JsonObject media = json("media.json").getAsJsonObject();
    final JsonArray channels = json("channels.json").getAsJsonArray();
    final JsonArray messages = json("messages.json").getAsJsonArray();
    final Map<String, JsonObject> books = new LinkedHashMap<>();
    final Map<String, JsonObject> authors = new LinkedHashMap<>();
    final Map<String, JsonObject> users = new LinkedHashMap<>();
    final Set<String> purchases = new HashSet<>();
    final Set<String> marks = new HashSet<>();
    final Map<String, JsonObject> orders = new HashMap<>();
    final List<JsonObject> feedback = new ArrayList<>();
    private int nextUserId = 20001;
    private int nextOrderId = 1;

    DataSet() {
        JsonObject all = json("books.json").getAsJsonObject();
        for (JsonElement e : all.getAsJsonArray("authors")) {
            authors.put(str(e.getAsJsonObject(), "id"), e.getAsJsonObject());
        }
        for (JsonElement e : all.getAsJsonArray("books")) {
            books.put(str(e.getAsJsonObject().getAsJsonObject("book"), "bookId"), e.getAsJsonObject());
        }
        for (JsonElement e : json("users.json").getAsJsonArray()) {
            JsonObject user = e.getAsJsonObject();
            users.put(str(user, "userId"), user);
            for (JsonElement p : user.getAsJsonArray("purchases")) {
                purchases.add(str(user, "userId") + ":" + p.getAsString());
            }
        }
    }

    // ---- files of the data set (class path /backend/data/) ----

    static byte[] bytes(String path) {
        InputStream in = path.contains("..") ? null : DataSet.class.getResourceAsStream("/backend/data/" + path);
        if (in == null) {
            return null;
        }
        try {
            return BackendServer.readAll(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static String text(String path) {
        byte[] bytes = bytes(path);
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    static JsonElement json(String path) {
        return JsonParser.parseString(text(path));
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static long num(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsLong();
    }

    /** An object of string properties: key, value, key, value, ... */
    static JsonObject obj(String... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            o.addProperty(pairs[i], pairs[i + 1]);
        }
        return o;
    }

    static JsonObject find(JsonArray array, String key, String value) {
        for (JsonElement e : array) {
            if (value.equals(str(e.getAsJsonObject(), key))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    static boolean contains(String text, String keyword) {
        return text != null && text.toLowerCase().contains(keyword.toLowerCase());
    }

    // ---- accounts ----

    JsonObject newUser(String nickname, String avatar, String platform) {
        JsonObject user = new JsonObject();
        String id = String.valueOf(nextUserId++);
        user.addProperty("userId", id);
        user.addProperty("userNickName", nickname != null ? nickname : "游客" + id);
        user.addProperty("userAvatar", avatar != null ? avatar : "avatars/default.png");
        user.addProperty("phoneNum", "");
        user.addProperty("thirdPartyPlatformName", platform == null ? "" : platform);
        user.addProperty("userPersonality", "");
        user.addProperty("coins", 0);
        user.add("logins", new JsonArray());
        users.put(id, user);
        return user;
    }

    /** The account as the app parses it (User). */
    static JsonObject userJson(JsonObject user) {
        JsonObject out = new JsonObject();
        for (String key : new String[]{"userId", "userNickName", "userAvatar", "phoneNum", "thirdPartyPlatformName",
                "userPersonality"}) {
            out.addProperty(key, str(user, key));
        }
        out.addProperty("balance", String.valueOf(num(user, "coins")));
        return out;
    }

    static boolean isVip(JsonObject user) {
        JsonObject vip = user == null ? null : user.getAsJsonObject("vip");
        return vip != null && num(vip, "expireTime") > System.currentTimeMillis();
    }

    String newOrderId(String prefix) {
        return prefix + System.currentTimeMillis() + "-" + nextOrderId++;
    }

    // ---- books ----

    /** A string field of the book of a data set entry ({"book": {...}, "chapters": [...], ...}). */
    static String field(JsonObject entry, String key) {
        return str(entry.getAsJsonObject("book"), key);
    }

    static JsonArray chapters(JsonObject entry) {
        return entry.getAsJsonArray("chapters");
    }

    /** 1-based index of the chapter in its book, 0 when the book has no such chapter. */
    static int chapterIndex(JsonObject entry, long chapterId) {
        JsonArray chapters = chapters(entry);
        for (int i = 0; i < chapters.size(); i++) {
            if (num(chapters.get(i).getAsJsonObject(), "id") == chapterId) {
                return i + 1;
            }
        }
        return 0;
    }

    static boolean isFree(JsonObject entry, int index) {
        JsonObject book = entry.getAsJsonObject("book");
        return "0".equals(str(book, "chargeMode")) || index < Integer.parseInt(str(book, "startChargeChapter"));
    }

    boolean owns(JsonObject user, JsonObject entry, long chapterId) {
        String prefix = str(user, "userId") + ":" + field(entry, "bookId") + ":";
        return purchases.contains(prefix + "*") || purchases.contains(prefix + chapterId);
    }

    /** Free, bought, or free for VIP with a VIP account. */
    boolean canRead(JsonObject user, JsonObject entry, int index) {
        long chapterId = num(chapters(entry).get(index - 1).getAsJsonObject(), "id");
        return isFree(entry, index) || user != null && (owns(user, entry, chapterId)
                || "1".equals(field(entry, "vipBookType")) && isVip(user));
    }

    /** The VIP discount of a "2" book for a VIP account, else 1. */
    static double discount(JsonObject user, JsonObject entry) {
        JsonObject prices = entry.getAsJsonObject("prices");
        boolean vipDiscount = "2".equals(field(entry, "vipBookType")) && isVip(user);
        return vipDiscount && prices != null && prices.has("vipDiscount") ? prices.get("vipDiscount").getAsDouble() : 1;
    }

    /** The book as the app parses it (Book), with the values worked out from its chapters. */
    static JsonObject bookJson(JsonObject entry) {
        JsonObject book = entry.getAsJsonObject("book").deepCopy();
        String id = str(book, "bookId");
        JsonArray chapters = chapters(entry);
        JsonObject last = chapters.get(chapters.size() - 1).getAsJsonObject();
        book.addProperty("coverUrl", "files/covers/" + id + ".png");
        book.addProperty("latestChapterId", str(last, "id"));
        book.addProperty("latestChapterName", str(last, "name"));
        book.addProperty("latestChapterCount", chapters.size());
        book.addProperty("chapterUpdateTime", str(book, "updateTime"));
        int words = 0;
        for (JsonElement c : chapters) {
            String text = text("chapters/" + id + "/" + str(c.getAsJsonObject(), "id") + ".txt");
            words += text == null ? 0 : text.replaceAll("\\s", "").length();
        }
        if (words > 0) {
            book.addProperty("words", String.valueOf(words));
        }
        return book;
    }
}
