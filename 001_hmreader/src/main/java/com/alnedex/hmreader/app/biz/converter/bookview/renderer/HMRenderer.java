/*
 * Picks and runs one page renderer for a page of the reading view, chosen by an integer data
 * state, and offers static helpers for page padding, footer bitmap layout and drawing, and a
 * corner label. A factory sets the state, and chained setters store the chapter, page index,
 * listener and view config. renderPage builds a fresh PageRenderContext from the EpubBookView and
 * the chapter index, dispatches on the state, and keeps the chosen renderer in
 * currentPageRenderer. updateState changes state, chapter and page index together and notifies the
 * listener. The padding caches and the footer bitmap cache are static, so all instances share
 * them.
 */
package com.alnedex.hmreader.app.biz.converter.bookview.renderer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.iflytek.lab.bean.Boolean3;
import com.iflytek.lab.bean.IntPair;
import com.iflytek.lab.util.CommonUtils;
import com.iflytek.lab.util.NumberUtils;
import com.iflytek.lab.util.ScreenCompat;
import com.iflytek.lab.util.StringUtils;
import com.iflytek.lab.widget.bookview.BookViewAttrs;
import com.iflytek.lab.widget.bookview.BookViewEventNode;
import com.iflytek.lab.widget.bookview.PageRenderer;
import com.iflytek.lab.widget.bookview.canvas.HMCanvas;
import com.iflytek.lab.widget.bookview.renderer.BaseRenderer;
import com.iflytek.lab.widget.helper.ColorOrBitmapBackground;
import com.iflytek.mobileapm.agent.instrumentation.Instrumented;
import com.iflytek.mobileapm.agent.tracing.MethodTraceMachine;
import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.bean.Book;
import com.alnedex.hmreader.app.bean.IBook;
import com.alnedex.hmreader.app.bean.IChapter;
import com.alnedex.hmreader.app.biz.book.domain.ReadBackground;
import com.alnedex.hmreader.app.biz.book.domain.ReadChapter;
import com.alnedex.hmreader.app.biz.book.domain.TextChapter;
import com.alnedex.hmreader.app.biz.book.domain.WebChapter;
import com.alnedex.hmreader.app.biz.common.HMApp;
import com.alnedex.hmreader.app.biz.config.ReadConfig;
import com.alnedex.hmreader.app.biz.converter.bookview.PageRenderContext;
import com.alnedex.hmreader.app.biz.converter.bookview.core.EventNodes;
import com.alnedex.hmreader.app.biz.converter.bookview.core.ViewConfig;
import com.alnedex.hmreader.app.biz.converter.bookview.renderer.page.BlankPageRenderer;
import com.alnedex.hmreader.app.biz.converter.bookview.renderer.page.CopyrightPageRenderer;
import com.alnedex.hmreader.app.biz.converter.bookview.renderer.page.TextContentPageRenderer;
import com.alnedex.hmreader.app.biz.converter.bookview.renderer.page.NotchPageRenderer;
import com.alnedex.hmreader.app.biz.converter.bookview.renderer.page.StatePageRenderer;
import com.alnedex.hmreader.app.biz.converter.bookview.renderer.page.ChapterTitlePageRenderer;
import com.alnedex.hmreader.app.biz.converter.bookview.renderer.page.TextPageRenderer;
import com.alnedex.hmreader.app.biz.converter.bookview.renderer.page.TitlePageFactory;
import com.alnedex.hmreader.app.biz.converter.bookview.renderer.page.footer.FooterRegion;
import com.alnedex.hmreader.app.biz.converter.bookview.view.EpubBookView;
import com.alnedex.hmreader.common.util.ExceptionHandler;
import com.alnedex.hmreader.text.TextLine;
import com.alnedex.hmreader.text.TextPage;

import java.util.List;

@Instrumented
public class HMRenderer extends BaseRenderer {

    /**
     * Read by drawCornerLabel to stroke the label bounds; being static it switches the border on
     * for every instance at once.
     */
    public static boolean drawDebugBorder = false;   // 是否绘制调试边框
    public static boolean showDebugInfo = false;   // 是否显示调试信息

    /**
     * Replaced by whichever render branch runs; a null canvas or an unmatched state leaves the
     * previous renderer in place.
     */
    private BookPageRenderer currentPageRenderer;
    /**
     * Index into the chapter's text pages; only the state 2 path reads it.
     */
    private int pageIndex;

    /**
     * Resource id of the bitmap held in cachedFooterBitmap; 0 means nothing has been decoded yet.
     * A change of id makes loadFooterBitmap recycle the old bitmap and decode the new one.
     */
    private static int cachedBitmapResId = 0;
    private static Bitmap cachedFooterBitmap = null;

    /**
     * May be null, for example after createForText or createForBlank; the render paths check for
     * that before using it.
     */
    private ReadChapter chapter;

    /**
     * 章节Index
     */
    private int chapterIndex;

    /**
     * 纯文字显示的内容
     */
    private String textContent;

    /**
     * Supplies the layout size, the book, chapter lookups by index and canPlay for each render.
     */
    private EpubBookView pageDataProvider;

    private ViewConfig viewConfig;

    public static HMRenderer createForChapter(EpubBookView pageDataProvider, ReadChapter chapter, PageRenderer.IOnPageDataChangedListener listener) {
        return new HMRenderer(pageDataProvider, 7)
                .setChapter(chapter)
                .withPageIndex(0)
                .withPageDataListener(listener)
                .withViewConfig(pageDataProvider);
    }

    /**
     * State 1 renders textContent as plain text; no chapter is set, so chapterIndex stays 0.
     */
    public static HMRenderer createForText(EpubBookView pageDataProvider, String content, PageRenderer.IOnPageDataChangedListener listener) {
        return new HMRenderer(pageDataProvider, 1)
                .withTextContent(content)
                .withPageIndex(0)
                .withPageDataListener(listener)
                .withViewConfig(pageDataProvider);
    }

    /**
     * State 2 draws the text page at pageIndex of the given chapter.
     */
    public static HMRenderer createForChapterPage(EpubBookView pageDataProvider, ReadChapter chapter, int pageIndex, PageRenderer.IOnPageDataChangedListener listener) {
        return new HMRenderer(pageDataProvider, 2)
                .setChapter(chapter)
                .withPageIndex(pageIndex)
                .withPageDataListener(listener)
                .withViewConfig(pageDataProvider);
    }

    /**
     * State 6 goes to renderNotchPage with fullScreen true; with no chapter, chapterIndex stays 0.
     */
    public static HMRenderer createForBlank(EpubBookView pageDataProvider, PageRenderer.IOnPageDataChangedListener listener) {
        return new HMRenderer(pageDataProvider, 6)
                .withPageIndex(0)
                .withPageDataListener(listener)
                .withViewConfig(pageDataProvider);
    }

    private static void prepareRender() {
    }

    /**
     * -1 marks "not loaded yet"; the first call stores the dimension, and later calls return it
     * unchanged even if resources change.
     */
    private static float cachedHorizontalPadding = -1;

    public static float getHorizontalPadding() {
        if (cachedHorizontalPadding < 0) {
            cachedHorizontalPadding = HMApp.getApp().getResources().getDimension(R.dimen.book_page_padding_horizontal);
        }
        return cachedHorizontalPadding;
    }

    private static float cachedVerticalPadding = -1;

    /**
     * Only the context passed on the first call is used; every later call returns the cached value
     * and ignores its argument.
     */
    public static float getVerticalPadding(Context context) {
        if (cachedVerticalPadding < 0) {
            cachedVerticalPadding = ReadConfig.getLayout().getVerticalPadding(context);
        }
        return cachedVerticalPadding;
    }

    // 数据状态
    private int dataState;

    /**
     * dataState selects the renderPage branch: 1 plain text, 2 chapter text page, 3 and 4 chapter
     * title, 6 notch page, 7 book title page, 9 state page. Any other value renders nothing and
     * returns null.
     */
    public HMRenderer(EpubBookView pageDataProvider, int dataState) {
        this.pageDataProvider = pageDataProvider;
        this.dataState = dataState;
    }

    /**
     * 交换数据状态，返回原数据状态
     */
    public int swapDataState(int newState) {
        int oldState = this.dataState;
        this.dataState = newState;
        // Leaving state 1 drops the plain text. Swapping back to 1 later renders null text unless
        // withTextContent is called again.
        if (this.dataState != 1) {
            textContent = null;
        }

        return oldState;
    }

    /**
     * Web chapters get index -1, a null chapter gets 0, and other chapters take
     * getChapterIndex(0). The result feeds createRenderContext's chapter lookups.
     */
    public HMRenderer setChapter(ReadChapter chapter) {
        this.chapter = chapter;
        if (chapter != null) {
            if (chapter instanceof WebChapter) {
                this.chapterIndex = -1;
            } else {
                this.chapterIndex = chapter.getChapterInfo().getChapterIndex(0);
            }
        } else {
            this.chapterIndex = 0;
        }

        return this;
    }

    public HMRenderer withPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
        Log.d("HMRenderer", "withPageIndex: pageIndex=" + pageIndex);
        return this;
    }

    public HMRenderer withViewConfig(ViewConfig viewConfig) {
        this.viewConfig = viewConfig;
        return this;
    }

    public HMRenderer withTextContent(String content) {
        this.textContent = content;
        return this;
    }

    public HMRenderer withPageDataListener(PageRenderer.IOnPageDataChangedListener listener) {
        setOnPageDataChangedListener(listener);
        return this;
    }

    /**
     * Returns the area below the chapter's last text line, down to the screen bottom less twice
     * the top padding, between the horizontal paddings. It returns null for a null or pay chapter,
     * no pages, a null last page or a null chosen line. Example: line top 900, padding top 40,
     * descent 10 gives top 950. Screen height 2000 gives height 2000 - 950 - 80 = 970. Screen
     * width 1080 with padding 48 gives Rect(48, 950, 1032, 1920).
     */
    public static Rect computeContentRect(IBook book, ReadChapter chapter, Context context) {
        if (chapter == null || TextChapter.isPayChapter(book, chapter)) {
            return null;
        }
        int count = chapter.getTextPagesCount();
        if (count == 0) {
            return null;
        }

        TextPage lastTextPage = chapter.getTextPage(count - 1);
        if (lastTextPage == null) {
            return null;
        }

        // 获取最后一页的最后一行
        List<TextLine> lastLines = lastTextPage.lines;

        // Lines after the first null entry are ignored. A null at index 0 gives -1, which is
        // clamped to 0. If no entry is null, the last line is used.
        int lastLineIndex = lastLines.size() - 1;
        for (int i = 0; i < lastLines.size(); i++) {
            TextLine temp = lastLines.get(i);
            if (temp == null) {
                lastLineIndex = i - 1;
                break;
            }
        }
        lastLineIndex = lastLineIndex >= 0 ? lastLineIndex : 0;

        // This assumes the page has at least one line. With an empty list the index clamps to 0,
        // and get(0) throws IndexOutOfBoundsException.
        TextLine lastLine = lastLines.get(lastLineIndex);
        if (lastLine == null) {
            return null;
        }

        float descent = 0;
        Paint paint = ReadConfig.getTextPaint();
        if (paint != null) {
            Paint.FontMetrics fontMetric = paint.getFontMetrics();
            // Using bottom rather than descent puts the rect below the lowest glyph extent.
            // Without a text paint the offset is 0.
            descent = fontMetric.bottom;
        }

        ReadConfig.Layout layout = ReadConfig.getLayout();
        int paddingTop = (int) layout.getVerticalPadding(context);
        int paddingLeft = (int) layout.horizontalPadding;
        int top = (int) (lastLine.top + paddingTop + descent);
        int height = context.getResources().getDisplayMetrics().heightPixels - top - paddingTop * 2;
        int width = CommonUtils.getScreenWidth(context) - paddingLeft * 2;
        return new Rect(paddingLeft, top, paddingLeft + width, top + height);
    }

    /**
     * 跟新绘制的状态
     */
    public void updateState(int pageState, ReadChapter chapter, int pageIndex) {
        // Unlike setChapter, the index here comes from NumberUtils.parseInt on getChapterIndex(),
        // with 0 as the fallback. All three values change before notifyPageDataChanged, so the
        // listener sees a consistent state.
        this.dataState = pageState;
        this.chapter = chapter;
        if (chapter != null) {
            if (chapter instanceof WebChapter) {
                this.chapterIndex = -1;
            } else {
                this.chapterIndex = NumberUtils.parseInt(chapter.getChapterInfo().getChapterIndex(), 0);
            }
        } else {
            this.chapterIndex = 0;
        }

        this.pageIndex = pageIndex;
        notifyPageDataChanged();
    }

    /**
     * 获得当前章节数据，可能返回 null
     */
    public IChapter getChapter() {
        return chapter;
    }

    @Override
    public String getDebugInfo() {
        return "数据状态：[" + dataState + "]";
    }

    @Override
    public BookViewEventNode renderPage(HMCanvas canvas, ColorOrBitmapBackground background, BookViewAttrs pageAttrs) {
        // Returns null when the canvas is null or the state matches no case.
        BookViewEventNode node = null;
        if (canvas != null) {
            prepareRender();

            int pageWidth = pageDataProvider.getLayout().getWidth();
            int pageHeight = pageDataProvider.getLayout().getHeight();
            // The context is rebuilt on every render, so it picks up the current read background
            // and chapter data.
            PageRenderContext context = createRenderContext();
            switch (dataState) {
                case 1:
                    // A new text renderer is made per render with the current textContent, which
                    // may be null after swapDataState.
                    TextContentPageRenderer textContentPageRenderer = new TextContentPageRenderer();
                    textContentPageRenderer.setText(textContent);
                    currentPageRenderer = textContentPageRenderer;
                    node = currentPageRenderer.render(canvas, background, pageAttrs, context);
                    break;
                case 2:
                    node = renderTextPage(canvas, background, pageAttrs, context);
                    break;
                case 3:
                // States 3 and 4 share one path; ChapterTitlePageRenderer receives dataState to
                // tell them apart.
                case 4:
                    node = renderChapterTitlePage(canvas, background, pageAttrs, context);
                    break;
                case 6:
                    // Passing dataState here makes renderNotchPage's fullScreen true, since this
                    // is the only caller and it passes 6.
                    node = renderNotchPage(dataState, canvas, background, pageAttrs, context);
                    break;
                case 7:
                    node = renderBookTitlePage(canvas, background, pageAttrs, context);
                    break;
                case 9:
                    node = renderStatePage(canvas, background, pageAttrs, context);
                    break;
                default:
                    break;
            }
        }

        return node;
    }

    private BookViewEventNode renderBookTitlePage(HMCanvas canvas, ColorOrBitmapBackground background, BookViewAttrs pageAttrs, PageRenderContext context) {
        IBook book = pageDataProvider.getBook();
        int pageWidth = pageDataProvider.getLayout().getWidth();
        int pageHeight = pageDataProvider.getLayout().getHeight();

        int notchHeight = 0;
        if (ScreenCompat.hasNotchInScreenForHuawei(HMApp.getApp())) {
            notchHeight = ScreenCompat.getNotchHeightForHuawei(HMApp.getApp());
        } else if (ScreenCompat.hasNotchOppo(HMApp.getApp()) == Boolean3.TRUE) {
            IntPair sizes = ScreenCompat.getNotchSizeOppo(HMApp.getApp());
            if (sizes != null) {
                notchHeight = sizes.second;
            }
        }

        String copyright = "";
        if (book instanceof Book) {
            Book epubBook = (Book) book;
            copyright = epubBook.tpCopyright;
        }
        CopyrightPageRenderer copyrightPageRenderer = TitlePageFactory.createCopyrightPage(book.getName(), book.getAuthor(), copyright, pageWidth, pageHeight, notchHeight);
        currentPageRenderer = copyrightPageRenderer;
        copyrightPageRenderer.render(canvas, background, pageAttrs, context);
        return EventNodes.empty();
    }

    private BookViewEventNode renderNotchPage(int dataState, HMCanvas canvas, ColorOrBitmapBackground background, BookViewAttrs pageAttrs, PageRenderContext context) {
        // fullScreen is true only for state 6; any other state gives a non-fullscreen notch page.
        boolean fullScreen = dataState == 6;
        int notchHeight = ScreenCompat.getNotchHeight(HMApp.getApp());
        NotchPageRenderer renderer = new NotchPageRenderer(notchHeight, fullScreen);
        currentPageRenderer = renderer;
        return renderer.render(canvas, background, pageAttrs, context);
    }

    private BookViewEventNode renderStatePage(HMCanvas canvas, ColorOrBitmapBackground background, BookViewAttrs pageAttrs, PageRenderContext context) {
        StatePageRenderer renderer = new StatePageRenderer();
        currentPageRenderer = renderer;
        return renderer.render(canvas, background, pageAttrs, context);
    }

    /**
     * Every branch falls through to exitMethod, which keeps the trace enter and exit calls paired;
     * an early return would break that pairing.
     */
    private BookViewEventNode renderTextPage(final HMCanvas canvas, ColorOrBitmapBackground background, BookViewAttrs pageAttrs, PageRenderContext context) {
        MethodTraceMachine.enterMethod("com/alnedex/hmreader/app/biz/converter/bookview/renderer/HMRenderer#drawText");

        BookViewEventNode node;
        if (chapter == null) {
            node = null;
        } else {
            TextPage page = chapter.getTextPage(pageIndex);

            // A missing page, such as pageIndex past the page count, draws a blank page. It also
            // reports page index, page count, book and chapter ids, and the first 10 characters of
            // content.
            if (page == null) {
                BlankPageRenderer renderer = new BlankPageRenderer();
                currentPageRenderer = renderer;

                int totalSize = chapter.getTextPagesCount();
                String bookId = chapter.getBookId();
                int chapterId = chapter.getChapterInfo().getChapterId();
                String content = chapter.getContent();
                if (StringUtils.length(content) > 10) {
                    content = content.substring(0, 10);
                }

                ExceptionHandler.report("error.screen.blank", new RuntimeException("出现白屏： " + "pageIndex=" + pageIndex + ", size: " + totalSize
                        + ", bookId=" + bookId + ", chapterId=" + chapterId + ", 内容：" + content));
                node = renderer.render(canvas, background, pageAttrs, context);
            } else {
                int padding = (int) ReadConfig.getLayout().horizontalPadding;
                int paddingBottom = (int) ReadConfig.getLayout().getLineHeight(page.header.width, page.header.height);
                String chapterName = chapter.getChapterInfo().getName();

                // The renderer gets the page, the chapter title lines, the header's start line and
                // chapterIndex, which is -1 for web chapters.
                TextPageRenderer textPageRenderer = new TextPageRenderer(page, chapter.getChapterNameLines(), page.header.startLine, (int) chapterIndex, chapterName);
                currentPageRenderer = textPageRenderer;
                node = textPageRenderer.render(canvas, background, pageAttrs, context);
            }

        }
        MethodTraceMachine.exitMethod();
        return node;
    }

    private BookViewEventNode renderChapterTitlePage(HMCanvas canvas, ColorOrBitmapBackground background, BookViewAttrs pageAttrs, PageRenderContext context) {
        ChapterTitlePageRenderer renderer = new ChapterTitlePageRenderer(dataState);
        currentPageRenderer = renderer;
        // With no chapter, chapterNameLines keeps the renderer's own default.
        if (chapter != null) {
            renderer.chapterNameLines = chapter.getChapterNameLines();
        }

        return renderer.render(canvas, background, pageAttrs, context);
    }

    /**
     * If no read background is set, ReadConfig is initialised first so bg can be read. The outer
     * check skips the lock once the cached bitmap already matches resId. The synchronized block
     * repeats it so only one thread decodes. The old bitmap is recycled whenever the theme's
     * resource id differs from the cached one.
     */
    private static Bitmap loadFooterBitmap() {
        Bitmap bitmap = null;

        ReadBackground bg = ReadConfig.getReadBackground();
        Context context = HMApp.getApp();
        if (bg == null) {
            ReadConfig.init(context);
            bg = ReadConfig.getReadBackground();
        }
        int resId = getFooterDrawableId(bg.getName());

        if (resId != 0) {
            if (cachedFooterBitmap == null || cachedBitmapResId != resId) {
                if (cachedBitmapResId != resId && cachedFooterBitmap != null) {
                    cachedFooterBitmap.recycle();
                    cachedFooterBitmap = null;
                }
                synchronized (HMRenderer.class) {
                    // 双重检验
                    if (cachedFooterBitmap == null || cachedBitmapResId != resId) {
                        if (cachedBitmapResId != resId && cachedFooterBitmap != null) {
                            cachedFooterBitmap.recycle();
                            cachedFooterBitmap = null;
                        }
                        Resources res = context.getResources();
                        cachedFooterBitmap = BitmapFactory.decodeResource(res, resId);
                        cachedBitmapResId = resId;
                    }
                }
            }
            bitmap = cachedFooterBitmap;
        }

        return bitmap;
    }

    /**
     * Unknown theme names keep the night drawable as the default. A null theme throws
     * NullPointerException from the string switch.
     */
    public static int getFooterDrawableId(String bgTheme) {
        int resId = R.drawable.chapter_footer_fast_listen_night;
        switch (bgTheme) {
            case "night":
                resId = R.drawable.chapter_footer_fast_listen_night;
                break;
            case "white":
                resId = R.drawable.chapter_footer_fast_listen_white;
                break;
            case "green":
                resId = R.drawable.chapter_footer_fast_listen_green;
                break;
            case "blue":
                resId = R.drawable.chapter_footer_fast_listen_light_blue;
                break;
            case "yellow":
                resId = R.drawable.chapter_footer_fast_listen_brown;
                break;
            case "dark_blue":
                resId = R.drawable.chapter_footer_fast_listen_dark_blue;
                break;
        }
        return resId;
    }

    /**
     * 只计算Layout，不做draw
     */
    public static RectF layoutFooterBitmap(Bitmap bitmap, float width, float height) {
        if (bitmap == null) {
            bitmap = loadFooterBitmap();
        }

        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();

        Context context = HMApp.getApp();
        float bottom = height - CommonUtils.dp2px_float(context, 0.5f);
        float top = bottom - bitmapHeight;
        // 水平居中
        float left = (width - bitmapWidth) / 2;

        RectF rect = new RectF();
        rect.left = left;
        rect.right = left + bitmapWidth;
        rect.top = top;
        rect.bottom = top + bitmapHeight;

        // 与页脚区域垂直居中对齐
        int pageWidth = (int) width;
        int pageHeight = (int) height;
        FooterRegion.layout(null, pageWidth, pageHeight);

        float dy = FooterRegion.bounds.centerY() - rect.centerY();
        rect.offset(0, dy);


        return rect;
    }

    public static RectF drawFooterBitmap(Canvas canvas, int width, int height) {
        // Loading here and passing the bitmap in means layoutFooterBitmap does not load it a
        // second time.
        Bitmap bitmap = loadFooterBitmap();
        RectF rect = layoutFooterBitmap(bitmap, width, height);

        // A recycled or missing bitmap is skipped, but its computed rect is still returned.
        if (bitmap != null && !bitmap.isRecycled()) {
            canvas.drawBitmap(bitmap, rect.left, rect.top, null);
        }
        return rect;
    }

    /**
     * The label is right-aligned at pageWidth minus the title page margin. Its width is the summed
     * per-character widths plus 2dp padding, and its height is the font's bottom minus top plus
     * 10dp. lineHeight is 0, so its terms drop out. The text baseline is top plus the text size.
     */
    public static RectF drawCornerLabel(Canvas canvas, int pageWidth, int pageHeight, float top) {
        float height = CommonUtils.dp2px(HMApp.getApp(), 10f);
        int padding = CommonUtils.dp2px(HMApp.getApp(), 2f);

        Paint labelPaint = ReadConfig.getLabelPaint();
        String text = "转码协议";

        float textWidth = 0;
        float textHeight = 0;
        float[] charWidthArray = new float[text.length()];
        labelPaint.getTextWidths(text, charWidthArray);
        for (float charWidth : charWidthArray) {
            textWidth += charWidth;
        }

        Paint.FontMetrics metrics = labelPaint.getFontMetrics();
        textHeight = metrics.bottom - metrics.top;

        final float lineHeight = 0;
        float height2 = Math.max(lineHeight, textHeight) + height;
        float left = pageWidth - TitlePageFactory.margin - textWidth - padding - lineHeight;

        RectF rect = new RectF();
        rect.left = left;
        rect.right = pageWidth - TitlePageFactory.margin;
        rect.top = top;
        rect.bottom = top + height2;


        labelPaint.setColorFilter(new PorterDuffColorFilter(labelPaint.getColor(), PorterDuff.Mode.SRC_IN));
        // Setting and then clearing the filter leaves the shared label paint with no color filter.
        labelPaint.setColorFilter(null);
        //画文字
        canvas.drawText(text, rect.left + lineHeight + padding, labelPaint.getTextSize() + top, labelPaint);

        if (drawDebugBorder) {
            // A stroke width of 0 draws a hairline. The style is reset to FILL afterwards because
            // ReadConfig's label paint is shared with other drawing.
            labelPaint.setStyle(Paint.Style.STROKE);
            labelPaint.setStrokeWidth(0);

            Path path = new Path();
            path.moveTo(rect.left, rect.top);
            path.lineTo(rect.right, rect.top);
            path.lineTo(rect.right, rect.bottom);
            path.lineTo(rect.left, rect.bottom);
            path.lineTo(rect.left, rect.top);
            canvas.drawPath(path, labelPaint);

            labelPaint.setStyle(Paint.Style.FILL);
        }


        return rect;
    }

    /**
     * A null background draws nothing.
     */
    public static void drawBackground(HMCanvas canvas, ColorOrBitmapBackground background) {
        if (background != null) {
            background.draw(canvas);
        }
    }

    /**
     * The chapter and chapter name are looked up by chapterIndex, so web chapters pass -1 and
     * chapterless renderers pass 0 to the provider.
     */
    private PageRenderContext createRenderContext() {
        PageRenderContext context = new PageRenderContext();
        context.canPlay = pageDataProvider.canPlay();
        context.bookView = pageDataProvider;
        context.renderer = this;
        context.pageDataProvider = pageDataProvider;

        // 在绘制参数中传入读配置
        context.background = ReadConfig.getReadBackground();

        context.chapterIndex = chapterIndex;
        context.chapter = pageDataProvider.getChapter(chapterIndex);
        context.chapterName = pageDataProvider.getChapterName(chapterIndex);

        return context;
    }

}
