// Stands in for the maker's EPUB reader library (com.iflytek.epub), written from the app's calls.
package com.iflytek.epub.model;

import com.iflytek.epub.bean.EPubPage;
import com.iflytek.epub.reader.xhtml.model.HMHyperlink;
import com.iflytek.epub.reader.xhtml.model.HMImageElement;
import com.iflytek.epub.reader.xhtml.model.HMLink;
import com.iflytek.epub.reader.xhtml.model.HMParagraph;
import com.iflytek.epub.reader.xhtml.model.HMParagraphElement;
import com.iflytek.epub.reader.xhtml.model.HMPlainTextElement;
import com.iflytek.epub.utils.StreamEPubPageCutter;
import com.iflytek.lab.bean.IntPair;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.parser.Parser;
import org.jsoup.select.NodeFilter;
import org.jsoup.select.NodeTraversor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import io.reactivex.Observable;

/**
 * An EPUB file (a zip: META-INF/container.xml, the OPF package with manifest and spine, an NCX or nav
 * catalogue, XHTML content), read with jsoup. Spine items are read as paragraphs of plain text and
 * images; a spine item's plain text is its paragraphs' texts, each followed by one line break.
 */
public class StreamEPubBook {

    private static final Set<String> BLOCKS = new HashSet<>(Arrays.asList("p", "div", "h1", "h2", "h3", "h4", "h5",
            "h6", "li", "blockquote", "section", "article", "tr", "dt", "dd", "pre", "hr", "table", "ul", "ol", "body"));
    private static final Set<String> SKIPPED = new HashSet<>(Arrays.asList("head", "script", "style", "title"));

    private final String path;
    private int bookStatus;
    private ZipFile zip;
    private boolean prepared;
    private final List<String> spine = new ArrayList<>();
    private String ncxPath;
    private String navPath;
    private EPubCatalog catalog;
    private final Map<Integer, List<HMParagraph>> spineCache = new LinkedHashMap<Integer, List<HMParagraph>>(8, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Integer, List<HMParagraph>> eldest) {
            return size() > 4;
        }
    };

    public StreamEPubBook(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    /**
     * 1: a partial file (some spine items may be missing), 2: the whole book.
     */
    public void setBookStatus(int status) {
        this.bookStatus = status;
    }

    public int getBookStatus() {
        return bookStatus;
    }

    public boolean fileExists() {
        return path != null && new File(path).exists();
    }

    public boolean isPrepared() {
        return prepared;
    }

    /**
     * The object the page cutter reads the book through.
     */
    public StreamEPubBook getReader() {
        return this;
    }

    public Observable<EPubError> prepare() {
        return Observable.fromCallable(new Callable<EPubError>() {
            @Override
            public EPubError call() {
                return prepareSync();
            }
        });
    }

    /**
     * Opens the zip and reads the package: manifest, spine and where the catalogue is.
     */
    public synchronized EPubError prepareSync() {
        if (prepared) {
            return EPubError.ok();
        }
        if (!fileExists()) {
            return EPubError.error(EPubError.NO_FILE);
        }
        try {
            zip = new ZipFile(path);
            Element rootfile = parse("META-INF/container.xml").selectFirst("*|rootfile[full-path]");
            if (rootfile == null) {
                return EPubError.error(EPubError.BAD_FORMAT);
            }
            parseOpf(rootfile.attr("full-path"));
            if (spine.isEmpty()) {
                return EPubError.error(EPubError.BAD_FORMAT);
            }
            prepared = true;
            return EPubError.ok();
        } catch (IOException e) {
            return EPubError.error(EPubError.BAD_FORMAT);
        }
    }

    private void parseOpf(String opfPath) throws IOException {
        Document opf = parse(opfPath);
        Map<String, String> manifest = new HashMap<>();
        for (Element item : opf.select("*|item")) {
            String href = path(resolve(opfPath, item.attr("href")));
            manifest.put(item.attr("id"), href);
            if (item.attr("properties").contains("nav")) {
                navPath = href;
            }
            if ("application/x-dtbncx+xml".equals(item.attr("media-type"))) {
                ncxPath = href;
            }
        }
        Element spineTag = opf.selectFirst("*|spine[toc]");
        if (spineTag != null && manifest.containsKey(spineTag.attr("toc"))) {
            ncxPath = manifest.get(spineTag.attr("toc"));
        }
        spine.clear();
        for (Element ref : opf.select("*|itemref")) {
            String href = manifest.get(ref.attr("idref"));
            if (href != null) {
                spine.add(href);
            }
        }
    }

    public int getSpineCount() {
        return spine.size();
    }

    /**
     * Whether the spine item's file is in this (maybe partial) book file.
     */
    public boolean isSpineFileExists(int spineIndex) {
        return prepared && spineIndex >= 0 && spineIndex < spine.size() && zip.getEntry(spine.get(spineIndex)) != null;
    }

    public synchronized boolean parseCatalogSync() {
        if (catalog != null) {
            return true;
        }
        if (!prepared) {
            return false;
        }
        EPubCatalog result = new EPubCatalog();
        try {
            if (ncxPath != null && zip.getEntry(ncxPath) != null) {
                addEntries(parse(ncxPath), ncxPath, true, result.items, 0);
            } else if (navPath != null && zip.getEntry(navPath) != null) {
                for (Element nav : parse(navPath).select("*|nav")) {
                    if (!nav.hasAttr("epub:type") || nav.attr("epub:type").contains("toc")) {
                        addEntries(nav, navPath, false, result.items, 0);
                    }
                    if (!result.items.isEmpty()) {
                        break;
                    }
                }
            }
        } catch (IOException e) {
            result.items.clear();
        }
        if (result.items.isEmpty()) {
            for (int i = 0; i < spine.size(); i++) {
                EPubCatalogItem item = new EPubCatalogItem();
                item.text = "第" + (i + 1) + "章";
                item.href = spine.get(i);
                item.spineIndex = i;
                result.items.add(item);
            }
        }
        catalog = result;
        return true;
    }

    /**
     * Adds the entries below parent, NCX navPoints (ncx) or nav list items, nested ones as children.
     */
    private void addEntries(Element parent, String file, boolean ncx, List<EPubCatalogItem> into, int level) {
        for (Element child : parent.children()) {
            if (!name(child).equals(ncx ? "navpoint" : "li")) {
                addEntries(child, file, ncx, into, level);
                continue;
            }
            EPubCatalogItem item = new EPubCatalogItem();
            item.level = level;
            Element label = child.selectFirst(ncx ? "> *|navLabel" : "> *|a");
            Element target = ncx ? child.selectFirst("> *|content") : label;
            item.text = label == null ? "" : label.text();
            String key = ncx ? "src" : "href";
            if (target != null && target.hasAttr(key)) {
                URI uri = resolve(file, target.attr(key));
                item.href = path(uri);
                item.anchor = uri.getFragment();
                item.spineIndex = spine.indexOf(item.href);
            }
            into.add(item);
            addEntries(child, file, ncx, item.children, level + 1);
        }
    }

    public EPubCatalog getCatalog() {
        return catalog;
    }

    /**
     * Index in the flat catalogue of the entry for the spine item (or the last one before it); -1 if
     * there is none.
     */
    public int parseCatalogIndex(int spineIndex) {
        if (!parseCatalogSync()) {
            return -1;
        }
        EPubCatalog.markIndexed(catalog);
        List<EPubCatalogItem> items = catalog.flat();
        for (EPubCatalogItem item : items) {
            if (item.spineIndex == spineIndex && item.offset < 0) {
                item.offset = anchorOffset(spineIndex, item.anchor);
            }
        }
        int found = -1;
        for (int i = 0; i < items.size(); i++) {
            int index = items.get(i).spineIndex;
            if (index == spineIndex) {
                return i;
            } else if (index >= 0 && index < spineIndex) {
                found = i;
            }
        }
        return found;
    }

    public Observable<EPubDTO<List<HMParagraph>>> parseSpineContent(final int spineIndex) {
        return Observable.fromCallable(new Callable<EPubDTO<List<HMParagraph>>>() {
            @Override
            public EPubDTO<List<HMParagraph>> call() {
                List<HMParagraph> paragraphs = parseSpine(spineIndex);
                return paragraphs == null ? EPubDTO.<List<HMParagraph>>error(EPubError.BAD_FORMAT) : EPubDTO.success(paragraphs);
            }
        });
    }

    /**
     * The spine item and the character offset a catalogue entry points at.
     */
    public Observable<EPubDTO<IntPair>> parseCatalogContent(final EPubCatalogItem item) {
        return Observable.fromCallable(new Callable<EPubDTO<IntPair>>() {
            @Override
            public EPubDTO<IntPair> call() {
                if (item == null || item.spineIndex < 0) {
                    return EPubDTO.error(EPubError.BAD_FORMAT);
                }
                return EPubDTO.success(new IntPair(item.spineIndex, anchorOffset(item.spineIndex, item.anchor)));
            }
        });
    }

    public int getSpineIndexFromLink(HMHyperlink link) {
        return link == null ? -1 : spine.indexOf(link.mHref);
    }

    /**
     * Cuts the spine item into pages and fills in each page's catalogue entry and book progress.
     */
    public List<EPubPage> loadPages(int spineIndex, StreamEPubPageCutter cutter) {
        List<HMParagraph> paragraphs = parseSpine(spineIndex);
        if (paragraphs == null) {
            return null;
        }
        List<EPubPage> pages = cutter.cut(spineIndex, paragraphs);
        parseCatalogSync();
        List<EPubCatalogItem> items = catalog == null ? new ArrayList<EPubCatalogItem>() : catalog.flat();
        int count = pages.size();
        for (int i = 0; i < count; i++) {
            EPubPage page = pages.get(i);
            float percent = (spineIndex + (i + 1f) / count) * 100f / Math.max(1, spine.size());
            page.mProgressInt = (int) percent;
            page.mProgress = String.format(Locale.US, "%.1f%%", percent);
            for (EPubCatalogItem item : items) {
                if (item.spineIndex >= 0 && (item.spineIndex < spineIndex
                        || item.spineIndex == spineIndex && anchorOffset(spineIndex, item.anchor) <= page.start())) {
                    page.mCatalogItem = item;
                }
            }
        }
        return pages;
    }

    /**
     * Paragraphs of a spine item, or null when it cannot be read.
     */
    public List<HMParagraph> parseSpine(int spineIndex) {
        synchronized (spineCache) {
            List<HMParagraph> cached = spineCache.get(spineIndex);
            if (cached != null) {
                return cached;
            }
        }
        if (prepareSync().success() && isSpineFileExists(spineIndex)) {
            try {
                XhtmlBuilder builder = new XhtmlBuilder(spine.get(spineIndex));
                NodeTraversor.filter(builder, parse(builder.file));
                List<HMParagraph> paragraphs = builder.finish();
                synchronized (spineCache) {
                    spineCache.put(spineIndex, paragraphs);
                }
                return paragraphs;
            } catch (IOException e) {
                return null;
            }
        }
        return null;
    }

    private int anchorOffset(int spineIndex, String anchor) {
        if (anchor == null || anchor.length() == 0) {
            return 0;
        }
        List<HMParagraph> paragraphs = parseSpine(spineIndex);
        if (paragraphs != null) {
            for (HMParagraph paragraph : paragraphs) {
                for (HMParagraphElement element : paragraph.elements) {
                    if (anchor.equals(element.mId)) {
                        return element.offset;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Raw bytes of a file in the book, or null.
     */
    public byte[] readEntry(String fullPath) {
        if (zip == null || fullPath == null) {
            return null;
        }
        ZipEntry entry = zip.getEntry(fullPath);
        if (entry == null) {
            return null;
        }
        try (InputStream in = zip.getInputStream(entry)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * A file of the book parsed as XML (jsoup finds the charset from a BOM or the XML declaration).
     */
    private Document parse(String fullPath) throws IOException {
        byte[] bytes = readEntry(fullPath);
        if (bytes == null) {
            throw new IOException("no entry " + fullPath);
        }
        return Jsoup.parse(new ByteArrayInputStream(bytes), null, "", Parser.xmlParser());
    }

    /**
     * Tag name without namespace prefix, lower case.
     */
    private static String name(Element element) {
        String name = element.normalName();
        return name.substring(name.indexOf(':') + 1);
    }

    /**
     * An href (URL-escaped) met in the book file at path, resolved to a URI whose path starts at the
     * zip's root; hrefs URI can't read point nowhere.
     */
    private static URI resolve(String path, String href) {
        try {
            URI base = new URI(null, null, "/" + path, null);
            return href.isEmpty() ? base : base.resolve(new URI(href.replace(" ", "%20")));
        } catch (URISyntaxException e) {
            return URI.create("/");
        }
    }

    /**
     * The zip entry name of a resolved URI; "" for one outside the book.
     */
    private static String path(URI uri) {
        return uri.getScheme() != null ? "" : uri.getPath().substring(1);
    }

    /**
     * Walks an XHTML document and collects its paragraphs.
     */
    private static class XhtmlBuilder implements NodeFilter {
        final String file;
        final List<HMParagraph> paragraphs = new ArrayList<>();
        final List<String> pendingIds = new ArrayList<>();
        HMParagraph paragraph = new HMParagraph();
        final StringBuilder run = new StringBuilder();
        HMLink link;

        XhtmlBuilder(String file) {
            this.file = file;
        }

        @Override
        public FilterResult head(Node node, int depth) {
            if (node instanceof TextNode) {
                appendText(((TextNode) node).getWholeText());
            }
            if (!(node instanceof Element)) {
                return FilterResult.CONTINUE;
            }
            Element e = (Element) node;
            String name = name(e);
            if (SKIPPED.contains(name)) {
                return FilterResult.SKIP_ENTIRELY;
            }
            if (BLOCKS.contains(name) || "br".equals(name)) {
                endParagraph();
            } else if (e.hasAttr("id")) {
                flush();
            }
            if (e.hasAttr("id")) {
                pendingIds.add(e.attr("id"));
            }
            if ("img".equals(name) || "image".equals(name)) {
                for (String key : new String[]{"src", "xlink:href", "href"}) {
                    if (e.hasAttr(key)) {
                        flush();
                        add(new HMImageElement(path(resolve(file, e.attr(key)))));
                        break;
                    }
                }
            } else if ("a".equals(name) && e.hasAttr("href")) {
                flush();
                link = makeLink(e.attr("href"));
            }
            return FilterResult.CONTINUE;
        }

        @Override
        public FilterResult tail(Node node, int depth) {
            String name = node instanceof Element ? name((Element) node) : "";
            if (BLOCKS.contains(name)) {
                endParagraph();
            } else if ("a".equals(name)) {
                flush();
                link = null;
            }
            return FilterResult.CONTINUE;
        }

        private HMLink makeLink(String href) {
            URI uri = resolve(file, href);
            HMHyperlink hyperlink = new HMHyperlink();
            hyperlink.mHref = uri.getScheme() != null ? href.replaceFirst("#.*", "") : path(uri);
            hyperlink.mIsTheSameFile = hyperlink.mHref.equals(file);
            HMLink link = new HMLink();
            link.mLink = hyperlink;
            link.mId = uri.getFragment();
            return link;
        }

        void appendText(String text) {
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c == ' ' || c == '\n' || c == '\r' || c == '\t' || c == '\f') {
                    boolean atStart = run.length() == 0 && paragraph.elements.isEmpty();
                    if (!atStart && (run.length() == 0 || run.charAt(run.length() - 1) != ' ')) {
                        run.append(' ');
                    }
                } else {
                    run.append(c);
                }
            }
        }

        void flush() {
            if (run.length() > 0) {
                HMPlainTextElement element = new HMPlainTextElement(run.toString());
                element.link = link;
                add(element);
                run.setLength(0);
            }
        }

        private void add(HMParagraphElement element) {
            if (!pendingIds.isEmpty()) {
                element.mId = pendingIds.get(0);
                pendingIds.clear();
            }
            paragraph.elements.add(element);
        }

        void endParagraph() {
            while (run.length() > 0 && run.charAt(run.length() - 1) == ' ') {
                run.setLength(run.length() - 1);
            }
            flush();
            if (!paragraph.elements.isEmpty()) {
                paragraphs.add(paragraph);
                paragraph = new HMParagraph();
            }
        }

        /**
         * The paragraphs, their elements given their offsets in the plain text.
         */
        List<HMParagraph> finish() {
            endParagraph();
            int offset = 0;
            for (HMParagraph p : paragraphs) {
                for (HMParagraphElement element : p.elements) {
                    element.offset = offset;
                    offset += element.length();
                }
                offset += 1;
            }
            return paragraphs;
        }
    }
}
