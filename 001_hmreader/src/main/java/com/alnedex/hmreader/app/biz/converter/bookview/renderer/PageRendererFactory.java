/*
 * The renderer the book view holds for one EPUB page slot: a private state code chosen by the
 * create method decides, at each draw, whether a cut page or a state page is painted. renderPage
 * builds a fresh PageRenderContext whose bookView and pageDataProvider are both the chapter model,
 * with this renderer set as the one taps report. It then picks a BookPageRenderer for the state
 * and hands drawing to it, so the chapter model receives every button tap and state pages are
 * redrawn with current data such as download progress.
 */
package com.alnedex.hmreader.app.biz.converter.bookview.renderer;

import com.iflytek.epub.bean.EPubPage;
import com.iflytek.lab.widget.bookview.BookViewAttrs;
import com.iflytek.lab.widget.bookview.BookViewEventNode;
import com.iflytek.lab.widget.bookview.canvas.HMCanvas;
import com.iflytek.lab.widget.bookview.renderer.BaseRenderer;
import com.iflytek.lab.widget.helper.ColorOrBitmapBackground;
import com.alnedex.hmreader.app.biz.config.ReadConfig;
import com.alnedex.hmreader.app.biz.converter.bookview.PageRenderContext;
import com.alnedex.hmreader.app.biz.converter.bookview.epub.EPubBookChapterModel;
import com.alnedex.hmreader.app.biz.converter.bookview.renderer.page.EPubPageRenderer;
import com.alnedex.hmreader.app.biz.converter.bookview.renderer.page.StatePageRenderer;

/**
 * The page renderer the book view holds for an EPUB book: either a cut page or a state page
 * (waiting, downloading, to buy, error, off the shelf). The create methods build them.
 */
public class PageRendererFactory extends BaseRenderer {

    /**
     * State codes; only the create methods set them, and BLOCKED has no case of its own in
     * renderPage.
     */
    private static final int WAITING = 1;
    private static final int LOADING = 2;
    private static final int NORMAL = 3;
    private static final int ERROR = 4;
    private static final int TEXT = 5;
    private static final int DOWNLOAD = 6;
    private static final int BLOCKED = 7;
    private static final int PAGE = 8;

    private final EPubBookChapterModel model;
    private final int state;
    private final int chapter;
    /**
     * page and pageIndex are set only by createPageRenderer; every other renderer keeps null and
     * 0.
     */
    private EPubPage page;
    private int pageIndex;

    private PageRendererFactory(EPubBookChapterModel model, int state, int chapter) {
        this.model = model;
        this.state = state;
        this.chapter = chapter;
    }

    public static PageRendererFactory createWaitingRenderer(EPubBookChapterModel model, int chapter) {
        return new PageRendererFactory(model, WAITING, chapter);
    }

    /**
     * The book could not be opened after its file was there.
     */
    public static PageRendererFactory createLoadingRenderer(EPubBookChapterModel model, int chapter) {
        return new PageRendererFactory(model, LOADING, chapter);
    }

    /**
     * The book file could not be had.
     */
    public static PageRendererFactory createNormalRenderer(EPubBookChapterModel model, int chapter) {
        return new PageRendererFactory(model, NORMAL, chapter);
    }

    public static PageRendererFactory createErrorRenderer(EPubBookChapterModel model, int chapter) {
        return new PageRendererFactory(model, ERROR, chapter);
    }

    /**
     * The chapter is not in the file yet: it has to be downloaded (or bought).
     */
    public static PageRendererFactory createTextRenderer(EPubBookChapterModel model, int chapter) {
        return new PageRendererFactory(model, TEXT, chapter);
    }

    public static PageRendererFactory createDownloadRenderer(EPubBookChapterModel model, int chapter) {
        return new PageRendererFactory(model, DOWNLOAD, chapter);
    }

    public static PageRendererFactory createBlockedRenderer(EPubBookChapterModel model, int chapter) {
        return new PageRendererFactory(model, BLOCKED, chapter);
    }

    /**
     * chapter is 1-based, pageIndex the page's index in the chapter.
     */
    public static PageRendererFactory createPageRenderer(EPubBookChapterModel model, EPubPage page, int chapter, int pageIndex) {
        PageRendererFactory renderer = new PageRendererFactory(model, PAGE, chapter);
        renderer.page = page;
        renderer.pageIndex = pageIndex;
        return renderer;
    }

    public EPubPage getPage() {
        return page;
    }

    @Override
    public String getDebugInfo() {
        // The state shows as its number, so a page renderer prints 8 together with its chapter and
        // page index.
        return "状态：[" + state + "], 章节：" + chapter + ", 页：" + pageIndex;
    }

    @Override
    public BookViewEventNode renderPage(HMCanvas canvas, ColorOrBitmapBackground background, BookViewAttrs pageAttrs) {
        // A new context is built on every draw, so canPlay and the background are read fresh each
        // time, not cached.
        PageRenderContext context = new PageRenderContext();
        context.canPlay = model.canPlay();
        context.bookView = model;
        // Setting renderer to this lets a tap on a state button tell the model which page slot it
        // came from.
        context.pageDataProvider = model;
        context.renderer = this;
        context.background = ReadConfig.getReadBackground();
        // context.chapterIndex is also what drawFooter checks: a negative chapter makes it show
        // the protocol label.
        context.chapterIndex = chapter;
        BookPageRenderer renderer;
        switch (state) {
            case PAGE:
                // Flags 0 is passed, and the chapter index and name come from the EPubPage itself,
                // not from the chapter field.
                renderer = new EPubPageRenderer(page, 0);
                break;
            case WAITING:
                renderer = new StatePageRenderer("正在加载…", null, 0);
                break;
            case LOADING:
                // LOADING and NORMAL both offer a retry button, while WAITING and ERROR show text
                // only.
                renderer = new StatePageRenderer("书籍打开失败", "重新加载", StatePageRenderer.RETRY);
                break;
            case NORMAL:
                renderer = new StatePageRenderer("书籍文件获取失败，请检查网络", "重新加载", StatePageRenderer.RETRY);
                break;
            case ERROR:
                renderer = new StatePageRenderer("本章内容解析失败", null, 0);
                break;
            case TEXT:
                renderer = new StatePageRenderer("本章内容尚未下载", "下载本章", StatePageRenderer.START);
                break;
            case DOWNLOAD:
                // prepareImpl is read again at every draw and truncated to an int, so 42.7 shows
                // as 42 percent.
                renderer = new StatePageRenderer("正在下载 " + (int) model.prepareImpl() + "%", null, 0);
                break;
            default:
                // BLOCKED and any unknown state get the default off-the-shelf page with no button.
                renderer = new StatePageRenderer();
                break;
        }
        return renderer.render(canvas, background, pageAttrs, context);
    }
}
