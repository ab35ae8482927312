// Stands in for the app's backend server: the store, search, catalogue, chapters, purchases and the sample web book site.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import backend.BackendServer.ApiError;
import backend.BackendServer.Raw;
import backend.BackendServer.Req;

import static backend.BackendServer.Raw.esc;
import static backend.DataSet.bookJson;
import static backend.DataSet.chapters;
import static backend.DataSet.contains;
import static backend.DataSet.field;
import static backend.DataSet.num;
import static backend.DataSet.obj;
import static backend.DataSet.str;

class BookHandlers {

    private final DataSet d;

    BookHandlers(BackendServer s) {
        d = s.data;
        s.on("api/search/engines", r -> r.based(d.search.get("engines")));
        s.on("api/search/hotkeys", r -> d.search.get("hotkeys"));
        s.on("api/search/suggest", this::suggest);
        s.on("api/search/books", this::searchBooks);
        s.on("api/book/detail", this::detail);
        s.on("api/book/discount", r -> {
            double discount = DataSet.discount(r.user(), book(r));
            return discount < 1 ? obj("discount", String.valueOf(discount)) : null;
        });
        s.on("api/book/recommend", r -> {
            JsonArray books = new JsonArray();
            for (JsonObject e : related(book(r))) {
                JsonObject item = obj("id", id(e), "name", field(e, "name"), "author", field(e, "author"),
                        "coverUrl", str(bookJson(e), "coverUrl"));
                item.addProperty("audio", "1".equals(field(e, "hasAudio")));
                books.add(item);
            }
            JsonObject out = new JsonObject();
            out.add("books", books);
            return out;
        });
        s.on("api/book/recommendation", r -> {
            JsonObject entry = book(r);
            List<String> ids = new ArrayList<>();
            for (JsonObject e : related(entry)) {
                ids.add(id(e));
            }
            JsonObject out = new JsonObject();
            out.addProperty("bookId", id(entry));
            out.addProperty("h5Url", ids.isEmpty() ? null : "pages/recommend.html?bookId=" + id(entry));
            out.addProperty("recommendIds", String.join(",", ids));
            return out;
        });
        s.on("api/book/catalog", this::catalog);
        s.on("api/book/chapter", this::chapter);
        s.on("api/book/offshelf", r -> {
            book(r);
            return null;
        });
        s.on("api/book/unpublished/report", r -> {
            d.marks.add("unpublished:" + id(book(r)));
            return null;
        });
        s.on("api/shelf/delete", r -> {
            JsonArray shelf = r.user() == null ? new JsonArray() : shelf(r.user());
            for (String id : r.need("bookIds").split(",")) {
                d.marks.add("shelf-deleted:" + r.param("userId") + ":" + id.trim());
                shelf.remove(new JsonPrimitive(id.trim()));
            }
            return null;
        });
        // the user's shelf: the store books sent are added, the whole shelf is answered
        s.on("POST api/shelf/sync", r -> {
            JsonArray shelf = shelf(r.needUser()), out = new JsonArray();
            for (String id : r.param("bookIds") == null ? new String[0] : r.param("bookIds").split(",")) {
                if (d.books.containsKey(id.trim()) && !shelf.contains(new JsonPrimitive(id.trim()))) {
                    shelf.add(id.trim());
                }
            }
            for (JsonElement id : shelf) {
                out.add(bookJson(d.books.get(id.getAsString())));
            }
            return out;
        });
        s.on("api/store/channels", r -> {
            JsonArray out = d.channels.deepCopy();
            for (JsonElement c : out) {
                c.getAsJsonObject().remove("bookIds");
            }
            return out;
        });
        s.on("api/author/detail", r -> {
            JsonObject author = d.authors.get(r.need("authorId"));
            if (author == null) {
                throw new ApiError("8205", "作者不存在");
            }
            JsonObject out = new JsonObject();
            out.addProperty("name", str(author, "name"));
            out.addProperty("intro", str(author, "intro"));
            JsonArray books = new JsonArray();
            for (JsonObject e : d.books.values()) {
                if (str(author, "id").equals(field(e, "authorId"))) {
                    books.add(obj("bookId", id(e), "name", field(e, "name")));
                }
            }
            out.add("books", books);
            return out;
        });
        s.on("GET api/pay/price", r -> {
            JsonObject entry = book(r), user = r.needUser();
            List<Integer> chapters = toBuy(user, entry, r);
            JsonObject out = new JsonObject();
            out.addProperty("price", price(user, entry, r, chapters.size()));
            out.addProperty("balance", num(user, "coins"));
            out.addProperty("chapterCount", chapters.size());
            return out;
        });
        s.on("POST api/pay/buy", this::buy);
        s.on("api/pay/epub/charge", r -> {
            JsonObject entry = epubBook(r), user = r.user();
            List<Integer> unread = unread(user, entry, 1);
            if (unread.isEmpty()) {
                return null;
            }
            JsonObject out = new JsonObject();
            out.addProperty("bookId", id(entry));
            out.addProperty("price", wholePrice(user, entry));
            out.addProperty("spineIndex", unread.get(0) - 1);
            out.addProperty("tips", "购买后可阅读全书");
            return out;
        });
        s.on("api/book/epub/file", r -> {
            JsonObject entry = epubBook(r);
            boolean full = unread(r.user(), entry, 1).isEmpty();
            if (!full && "2".equals(r.param("type"))) {
                throw new ApiError("8201", "尚未购买");
            }
            JsonObject out = new JsonObject();
            String userId = r.param("userId");
            out.addProperty("url", "books/" + id(entry) + (!full ? "/trial.epub" : userId == null ? "/full.epub"
                    : "/full.epub?userId=" + userId));
            out.addProperty("full", full);
            return out;
        });
        s.on("books/", this::epubFile);
        s.on("web/", this::webSite);
        s.on("pages/store/", r -> {
            for (JsonElement c : d.channels) {
                if (r.path.equals("pages/" + str(c.getAsJsonObject(), "url"))) {
                    List<JsonObject> books = new ArrayList<>();
                    for (JsonElement id : c.getAsJsonObject().getAsJsonArray("bookIds")) {
                        books.add(d.books.get(id.getAsString()));
                    }
                    return listPage(str(c.getAsJsonObject(), "name"), books);
                }
            }
            return Raw.notFound();
        });
        s.on("pages/sub/tagList.html", r -> {
            String tag = r.param("tag") == null ? "" : r.param("tag");
            List<JsonObject> books = new ArrayList<>();
            for (JsonObject e : d.books.values()) {
                if (e.getAsJsonArray("tags").toString().contains("\"" + tag + "\"") && vipMatch(r, e)) {
                    books.add(e);
                }
            }
            return listPage("题材：" + tag, books);
        });
        s.on("pages/sub/sortList.html", r -> {
            List<JsonObject> books = new ArrayList<>();
            for (JsonObject e : d.books.values()) {
                boolean match = vipMatch(r, e);
                for (String key : new String[]{"firstCategoryId", "secondCategoryId", "thirdCategoryId"}) {
                    match &= r.param(key) == null || r.param(key).equals(field(e, key));
                }
                if (match) {
                    books.add(e);
                }
            }
            return listPage("分类", books);
        });
        s.on("pages/recommend.html", r -> listPage("读完了，再看看这些", related(book(r))));
        s.on("pages/share/book.html", this::sharePage);
        s.on("pages/share.html", this::sharePage);
    }

    private static String id(JsonObject entry) {
        return field(entry, "bookId");
    }

    private JsonObject book(Req r) throws ApiError {
        JsonObject entry = d.books.get(r.need("bookId"));
        if (entry == null) {
            throw new ApiError("8202", "书籍不存在");
        }
        return entry;
    }

    private JsonObject epubBook(Req r) throws ApiError {
        JsonObject entry = book(r);
        if (!entry.has("epub")) {
            throw new ApiError("8204", "不是EPUB书籍");
        }
        return entry;
    }

    private static boolean onShelf(JsonObject entry) {
        return !"1".equals(field(entry, "offShelf"));
    }

    private static boolean vipMatch(Req r, JsonObject entry) {
        return !"1".equals(r.param("vipBookType")) || "1".equals(field(entry, "vipBookType"));
    }

    /** Up to three other books, the ones sharing category and tags first. */
    private List<JsonObject> related(JsonObject entry) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject e : d.books.values()) {
            if (e != entry && onShelf(e)) {
                out.add(e);
            }
        }
        out.sort(Comparator.comparingInt(e -> -affinity(entry, e)));
        return out.subList(0, Math.min(3, out.size()));
    }

    private static int affinity(JsonObject a, JsonObject b) {
        int score = 0;
        for (String key : new String[]{"firstCategoryId", "secondCategoryId"}) {
            score += field(a, key).equals(field(b, key)) ? 2 : 0;
        }
        for (JsonElement tag : a.getAsJsonArray("tags")) {
            score += b.getAsJsonArray("tags").contains(tag) ? 1 : 0;
        }
        return score;
    }

    private static JsonArray shelf(JsonObject user) {
        if (!user.has("shelf")) {
            user.add("shelf", new JsonArray());
        }
        return user.getAsJsonArray("shelf");
    }

    // ---- search ----

    private Object suggest(Req r) throws ApiError {
        String keyword = r.need("keyword");
        JsonArray out = new JsonArray();
        Set<String> seen = new HashSet<>();
        for (JsonObject e : d.books.values()) {
            if (onShelf(e) && contains(field(e, "name"), keyword) && seen.add(field(e, "name"))) {
                out.add(obj("type", "1", "keyword", field(e, "name")));
            }
            if (onShelf(e) && contains(field(e, "author"), keyword) && seen.add(field(e, "author"))) {
                out.add(obj("type", "2", "keyword", field(e, "author")));
            }
        }
        for (JsonElement word : d.search.getAsJsonArray("suggestions")) {
            if (contains(word.getAsString(), keyword) && seen.add(word.getAsString()) && out.size() < 10) {
                out.add(obj("type", "1", "keyword", word.getAsString()));
            }
        }
        return out;
    }

    private Object searchBooks(Req r) throws ApiError {
        String keyword = r.need("keyword");
        boolean vipOnly = "4".equals(r.param("vipBookType"));
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject e : d.books.values()) {
            boolean match = contains(field(e, "name"), keyword) || contains(field(e, "author"), keyword)
                    || contains(field(e, "firstCategory"), keyword) || contains(field(e, "secondCategory"), keyword)
                    || contains(e.getAsJsonArray("tags").toString(), keyword);
            if (match && onShelf(e) && (!vipOnly || "1".equals(field(e, "vipBookType")))) {
                hits.add(e);
            }
        }
        // sortType 1: the latest updated first, else books named by the keyword first
        hits.sort(r.number("sortType", 0) == 1
                ? Comparator.comparing((JsonObject e) -> field(e, "updateTime")).reversed()
                : Comparator.comparingInt((JsonObject e) -> contains(field(e, "name"), keyword) ? 0 : 1));
        int page = (int) Math.max(1, r.number("page", 1));
        int size = (int) Math.max(1, r.number("pageSize", 10));
        JsonArray books = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(hits.size(), page * size); i++) {
            books.add(bookJson(hits.get(i)));
        }
        JsonArray categories = new JsonArray(), tags = new JsonArray();
        Set<String> seen = new HashSet<>();
        for (JsonObject e : d.books.values()) {
            if (contains(field(e, "secondCategory"), keyword) && seen.add("c" + field(e, "secondCategoryId"))) {
                JsonObject c = obj("name", field(e, "secondCategory"), "firstCategoryId", field(e, "firstCategoryId"),
                        "secondCategoryId", field(e, "secondCategoryId"), "thirdCategoryId", field(e, "thirdCategoryId"));
                categories.add(c);
            }
            for (JsonElement tag : e.getAsJsonArray("tags")) {
                if (contains(tag.getAsString(), keyword) && seen.add("t" + tag.getAsString())) {
                    tags.add(obj("name", tag.getAsString()));
                }
            }
        }
        JsonObject out = new JsonObject();
        out.add("books", books);
        out.add("categories", categories);
        out.add("tags", tags);
        // the app reads localHit as "all loaded": no hit after this page
        out.addProperty("localHit", page * size >= hits.size());
        out.addProperty("hasNext", page * size < hits.size());
        out.addProperty("pageToken", String.valueOf(page + 1));
        return out;
    }

    // ---- detail, catalogue, chapters ----

    private Object detail(Req r) throws ApiError {
        JsonObject entry = book(r);
        JsonObject out = new JsonObject();
        out.add("book", bookJson(entry));
        JsonObject copyright = entry.has("copyright") ? entry.getAsJsonObject("copyright").deepCopy() : obj();
        copyright.addProperty("show", copyright.has("show") && copyright.get("show").getAsBoolean());
        if (entry.has("epub")) {
            copyright.addProperty("fileSize", String.format("%.1fKB", DataSet.bytes(str(entry, "epub")).length / 1024.0));
        }
        out.add("copyRightInfo", copyright);
        JsonArray tags = new JsonArray();
        for (JsonElement tag : entry.getAsJsonArray("tags")) {
            tags.add(obj("id", tag.getAsString(), "name", tag.getAsString()));
        }
        out.add("tagList", tags);
        JsonObject user = r.user();
        if (user != null) {
            JsonArray history = user.has("history") ? user.getAsJsonArray("history") : new JsonArray();
            history.remove(new JsonPrimitive(id(entry)));
            JsonArray updated = new JsonArray();
            updated.add(id(entry));
            updated.addAll(history);
            user.add("history", updated);
        }
        return out;
    }

    private Object catalog(Req r) throws ApiError {
        JsonObject entry = book(r);
        JsonArray items = new JsonArray();
        JsonArray chapters = chapters(entry);
        for (int i = 1; i <= chapters.size(); i++) {
            JsonObject c = chapters.get(i - 1).getAsJsonObject(), item = new JsonObject();
            item.addProperty("chapterId", num(c, "id"));
            item.addProperty("chapterIndex", String.valueOf(i));
            item.addProperty("name", str(c, "name"));
            item.addProperty("isFree", DataSet.isFree(entry, i) ? "1" : "0");
            items.add(item);
        }
        JsonObject out = new JsonObject();
        out.addProperty("bookId", id(entry));
        out.add("chapters", items);
        return out;
    }

    private Object chapter(Req r) throws ApiError {
        JsonObject entry = book(r);
        int index = DataSet.chapterIndex(entry, r.number("chapterId", -1));
        String text = index == 0 ? null : DataSet.text("chapters/" + id(entry) + "/" + r.param("chapterId") + ".txt");
        if (text == null) {
            throw new ApiError("8203", "章节不存在");
        }
        boolean needPay = !d.canRead(r.user(), entry, index);
        JsonObject out = new JsonObject();
        out.addProperty("content", needPay ? null : text.trim());
        out.addProperty("needPay", needPay);
        return out;
    }

    // ---- purchases with the balance ----

    private static boolean whole(JsonObject entry, Req r) {
        return "epub".equals(r.param("type")) || "2".equals(field(entry, "chargeMode"));
    }

    /** Indexes (1-based) from start on that the user can't read yet. */
    private List<Integer> unread(JsonObject user, JsonObject entry, int start) {
        List<Integer> out = new ArrayList<>();
        for (int i = Math.max(1, start); i <= chapters(entry).size(); i++) {
            if (!d.canRead(user, entry, i)) {
                out.add(i);
            }
        }
        return out;
    }

    /** The chapters a purchase covers: the whole book, chapters from startChapterId on ("txt") or one ("chapter"). */
    private List<Integer> toBuy(JsonObject user, JsonObject entry, Req r) throws ApiError {
        if (whole(entry, r)) {
            return unread(user, entry, 1);
        }
        // "txt" from startChapterId 0 (no chapter read yet): from the first chapter
        long startId = r.number("startChapterId", -1);
        int start = startId == 0 && "txt".equals(r.param("type")) ? 1 : DataSet.chapterIndex(entry, startId);
        if (start == 0) {
            throw new ApiError("8203", "章节不存在");
        }
        List<Integer> out = unread(user, entry, start);
        return "chapter".equals(r.param("type")) ? out.subList(0, out.isEmpty() || out.get(0) != start ? 0 : 1) : out;
    }

    private static int wholePrice(JsonObject user, JsonObject entry) {
        return (int) Math.round(num(entry.getAsJsonObject("prices"), "book") * DataSet.discount(user, entry));
    }

    private static int price(JsonObject user, JsonObject entry, Req r, int count) {
        if (count == 0) {
            return 0;
        }
        return whole(entry, r) ? wholePrice(user, entry)
                : (int) Math.round(num(entry.getAsJsonObject("prices"), "chapter") * count * DataSet.discount(user, entry));
    }

    private Object buy(Req r) throws ApiError {
        JsonObject entry = book(r), user = r.needUser();
        List<Integer> chapters = toBuy(user, entry, r);
        if (chapters.isEmpty()) {
            throw new ApiError("8302", "已购买，无需重复购买");
        }
        int price = price(user, entry, r, chapters.size());
        long coins = num(user, "coins");
        if (coins < price) {
            throw new ApiError("8301", "余额不足");
        }
        user.addProperty("coins", coins - price);
        JsonArray ids = new JsonArray();
        for (int index : chapters) {
            long id = num(chapters(entry).get(index - 1).getAsJsonObject(), "id");
            ids.add(id);
            d.purchases.add(str(user, "userId") + ":" + id(entry) + ":" + (whole(entry, r) ? "*" : String.valueOf(id)));
        }
        JsonObject out = new JsonObject();
        out.addProperty("orderId", d.newOrderId("B"));
        out.addProperty("bookId", id(entry));
        out.add("chapterIds", ids);
        out.addProperty("cost", price);
        out.addProperty("balance", coins - price);
        return out;
    }

    /** books/ID/full.epub?userId= (bought or free only) and books/ID/trial.epub (the paid chapters' files left out). */
    private Object epubFile(Req r) throws ApiError {
        String[] parts = r.path.split("/");
        JsonObject entry = parts.length == 3 ? d.books.get(parts[1]) : null;
        if (entry == null || !entry.has("epub")) {
            return Raw.notFound();
        }
        byte[] file = DataSet.bytes(str(entry, "epub"));
        if ("full.epub".equals(parts[2])) {
            return unread(r.user(), entry, 1).isEmpty() ? new Raw(200, "application/epub+zip", file)
                    : new Raw(403, "text/plain", new byte[0]);
        }
        if (!"trial.epub".equals(parts[2])) {
            return Raw.notFound();
        }
        Set<String> paid = new HashSet<>();
        for (int i = 1; i <= chapters(entry).size(); i++) {
            if (!DataSet.isFree(entry, i)) {
                paid.add(str(chapters(entry).get(i - 1).getAsJsonObject(), "file"));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(file));
             ZipOutputStream zip = new ZipOutputStream(out)) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (paid.contains(e.getName())) {
                    continue;
                }
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    content.write(buffer, 0, n);
                }
                ZipEntry copy = new ZipEntry(e.getName());
                if (e.getName().equals("mimetype")) {
                    CRC32 crc = new CRC32();
                    crc.update(content.toByteArray());
                    copy.setMethod(ZipEntry.STORED);
                    copy.setSize(content.size());
                    copy.setCrc(crc.getValue());
                }
                zip.putNextEntry(copy);
                content.writeTo(zip);
            }
        } catch (IOException e) {
            throw new ApiError("500", e.toString());
        }
        return new Raw(200, "application/epub+zip", out.toByteArray());
    }

    // ---- pages ----

    /** A shared book: cid=BOOK_CHAPTER_OFFSET, or that text as a bare parameter (share.html?userId=U&BOOK_0_0). */
    private Object sharePage(Req r) {
        String cid = r.param("cid");
        for (String key : r.params.keySet()) {
            cid = cid == null && key.matches("\\d+_\\d+_\\d+") ? key : cid;
        }
        JsonObject entry = cid == null ? null : d.books.get(cid.split("_")[0]);
        if (entry == null) {
            return Raw.notFound();
        }
        JsonObject user = r.user();
        return Raw.page(field(entry, "name"), (user == null ? "" : "<p>" + esc(str(user, "userNickName")) + " 推荐</p>")
                + "<h1>" + esc(field(entry, "name")) + "</h1><p>" + esc(field(entry, "description"))
                + "</p><a href=\"hmreader://book?bookId=" + id(entry) + "\">打开阅读</a>");
    }

    private static Raw listPage(String title, List<JsonObject> books) {
        StringBuilder body = new StringBuilder("<h1>").append(esc(title)).append("</h1><ul>");
        for (JsonObject e : books) {
            body.append("<li><a href=\"hmreader://book?bookId=").append(id(e)).append("\"><img src=\"/files/covers/")
                    .append(id(e)).append(".png\">").append(esc(field(e, "name"))).append("</a> ")
                    .append(esc(field(e, "author"))).append("</li>");
        }
        return Raw.page(title, body.append("</ul>").toString());
    }

    /** The sample web book site the bundled rule file knows: web/search?q=, web/book/ID, web/book/ID/N.html. */
    private Object webSite(Req r) {
        if (r.path.equals("web/search")) {
            String q = r.param("q") == null ? "" : r.param("q");
            StringBuilder body = new StringBuilder("<h1>搜索：").append(esc(q)).append("</h1><ul>");
            for (JsonObject e : d.books.values()) {
                if (e.has("web") && (contains(field(e, "name"), q) || contains(field(e, "author"), q))) {
                    body.append("<li><a href=\"/web/book/").append(id(e)).append("\">").append(esc(field(e, "name"))).append("</a></li>");
                }
            }
            return Raw.page("搜索", body.append("</ul>").toString());
        }
        String[] parts = r.path.split("/");
        JsonObject entry = parts.length >= 3 && parts[1].equals("book") ? d.books.get(parts[2]) : null;
        if (entry == null || !entry.has("web") || parts.length > 4) {
            return Raw.notFound();
        }
        String home = "/web/book/" + id(entry);
        JsonArray chapters = chapters(entry);
        if (parts.length == 3) {
            StringBuilder body = new StringBuilder("<h1 class=\"book-name\">").append(esc(field(entry, "name")))
                    .append("</h1><img class=\"book-cover\" src=\"/files/covers/").append(id(entry)).append(".png\"><p>")
                    .append(esc(field(entry, "description"))).append("</p><a id=\"catalog\" href=\"")
                    .append(home).append("\">目录</a><ul>");
            for (int i = 1; i <= chapters.size(); i++) {
                body.append("<li><a href=\"").append(home).append("/").append(i).append(".html\">")
                        .append(esc(str(chapters.get(i - 1).getAsJsonObject(), "name"))).append("</a></li>");
            }
            return Raw.page(field(entry, "name"), body.append("</ul>").toString());
        }
        int n = parts[3].matches("\\d+\\.html") ? Integer.parseInt(parts[3].replace(".html", "")) : 0;
        if (n < 1 || n > chapters.size()) {
            return Raw.notFound();
        }
        JsonObject chapter = chapters.get(n - 1).getAsJsonObject();
        StringBuilder body = new StringBuilder("<a id=\"book\" href=\"").append(home).append("\">").append(esc(field(entry, "name")))
                .append("</a><h1 class=\"chapter-name\">").append(esc(str(chapter, "name"))).append("</h1><div id=\"content\">");
        for (String p : DataSet.text("chapters/" + id(entry) + "/" + str(chapter, "id") + ".txt").trim().split("\n")) {
            body.append("<p>").append(esc(p)).append("</p>");
        }
        body.append("</div>");
        if (n > 1) {
            body.append("<a id=\"prev\" href=\"").append(home).append("/").append(n - 1).append(".html\">上一章</a>");
        }
        body.append("<a id=\"catalog\" href=\"").append(home).append("\">目录</a>");
        if (n < chapters.size()) {
            body.append("<a id=\"next\" href=\"").append(home).append("/").append(n + 1).append(".html\">下一章</a>");
        }
        return Raw.page(str(chapter, "name"), body.toString());
    }
}
