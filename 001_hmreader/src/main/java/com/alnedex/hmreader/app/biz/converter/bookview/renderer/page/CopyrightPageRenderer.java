/*
 * Draws a fixed front-matter page: background, centred title lines with an optional subtitle, an
 * inset frame with inward-curving corners, and near the bottom a footer text followed by a fixed
 * rights notice. renderPage switches the three ReadConfig paints to centre alignment, calls
 * drawBorder and then drawCopyright, and sets them back to left alignment before returning.
 * Positions come from the screen size, the orientation, the pixel constants and the constructor's
 * topOffset.
 */
package com.alnedex.hmreader.app.biz.converter.bookview.renderer.page;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.iflytek.lab.util.CommonUtils;
import com.iflytek.lab.util.NumberUtils;
import com.iflytek.lab.util.StringUtils;
import com.iflytek.lab.widget.bookview.BookViewAttrs;
import com.iflytek.lab.widget.bookview.BookViewEventNode;
import com.iflytek.lab.widget.bookview.canvas.HMCanvas;
import com.iflytek.lab.widget.helper.ColorOrBitmapBackground;
import com.alnedex.hmreader.app.biz.common.HMApp;
import com.alnedex.hmreader.app.biz.config.ReadConfig;
import com.alnedex.hmreader.app.biz.converter.bookview.PageRenderContext;
import com.alnedex.hmreader.app.biz.converter.bookview.core.EventNodes;
import com.alnedex.hmreader.app.biz.converter.bookview.renderer.HMRenderer;
import com.alnedex.hmreader.app.biz.converter.bookview.renderer.BookPageRenderer;

import java.util.List;

public class CopyrightPageRenderer extends BookPageRenderer {

    /**
     * All constants are converted to pixels once, when the class is initialised, so HMApp.getApp()
     * must already be available then; TEXT_PADDING, TITLE_GAP and FOOTER_GAP use
     * ReadConfig.dpToPx, the rest CommonUtils.dp2px.
     */
    public static final int TITLE_GAP = ReadConfig.dpToPx(26);
    public static final int FOOTER_GAP = ReadConfig.dpToPx(22);
    public static final int TEXT_PADDING = ReadConfig.dpToPx(52);
    /**
     * MARGIN is the frame's inset from every screen edge; drawCopyright also keeps footer text two
     * MARGINs clear of each side.
     */
    public static final int MARGIN = CommonUtils.dp2px(HMApp.getApp(), 13.0F);

    private static final int PORTRAIT_TITLE_TOP = CommonUtils.dp2px(HMApp.getApp(), 180.0F);
    private static final int LANDSCAPE_TITLE_TOP = CommonUtils.dp2px(HMApp.getApp(), 100.0F);
    public static final int EXTRA_GAP = CommonUtils.dp2px(HMApp.getApp(), 25.0F);
    private static final int PORTRAIT_LINE_OFFSET = CommonUtils.dp2px(HMApp.getApp(), 41.0F);
    private static final int LANDSCAPE_LINE_OFFSET = CommonUtils.dp2px(HMApp.getApp(), 31.0F);
    private static final int LINE_SPACING = CommonUtils.dp2px(HMApp.getApp(), 15.0F);
    private static final int PORTRAIT_FOOTER_BOTTOM = CommonUtils.dp2px(HMApp.getApp(), 90.0F);
    private static final int LANDSCAPE_FOOTER_BOTTOM = CommonUtils.dp2px(HMApp.getApp(), 75.0F);
    private static final int FOOTER_TEXT_GAP = CommonUtils.dp2px(HMApp.getApp(), 10.0F);
    private static final int CORNER_INSET = CommonUtils.dp2px(HMApp.getApp(), 8.0F);

    private List<String> titleLines;
    private String subtitle;
    private String footerText;
    private int topOffset;

    /**
     * topOffset moves only the frame's top edge and top corners down; the bottom edge stays MARGIN
     * above the screen bottom.
     */
    CopyrightPageRenderer(List<String> titleLines, String subtitle, String footerText, int topOffset) {
        this.titleLines = titleLines;
        this.subtitle = subtitle;
        this.footerText = footerText;
        this.topOffset = topOffset;
    }

    @Override
    protected BookViewEventNode renderPage(HMCanvas canvas, ColorOrBitmapBackground background, BookViewAttrs viewAttrs, PageRenderContext pageInfo) {
        HMRenderer.drawBackground(canvas, background);
        // Every line here is drawn centred on the screen; the shared reader paints draw from the left.
        alignPaints(Paint.Align.CENTER);
        // y is the baseline of the first title line; each later line sits LINE_SPACING +
        // TEXT_PADDING lower.
        float y;
        if (viewAttrs.isHorizontal()) {
            y = LANDSCAPE_TITLE_TOP + TEXT_PADDING;
        } else {
            y = PORTRAIT_TITLE_TOP + TEXT_PADDING;
        }
        int mScreenWidth = viewAttrs.mScreenWidth;
        for (String line : titleLines) {
            canvas.drawText(line, mScreenWidth / 2, y, ReadConfig.getTextPaint());
            y += LINE_SPACING + TEXT_PADDING;
        }
        if (subtitle != null) {
            // Undo the loop's last step so y is back on the last title line's baseline; with two
            // title lines in portrait the subtitle lands at PORTRAIT_TITLE_TOP + 2 × TEXT_PADDING
            // + LINE_SPACING + PORTRAIT_LINE_OFFSET + TITLE_GAP.
            y -= LINE_SPACING + TEXT_PADDING;
            if (viewAttrs.isHorizontal()) {
                y += LANDSCAPE_LINE_OFFSET + TITLE_GAP;
            } else {
                y += PORTRAIT_LINE_OFFSET + TITLE_GAP;
            }
            canvas.drawText(subtitle, mScreenWidth / 2, y, ReadConfig.getTitlePaint());
        }
        //绘制边框
        drawBorder(canvas, viewAttrs);
        //绘制版权
        drawCopyright(canvas, viewAttrs);
        // Must run after both helpers, which draw with the centred paints, so text drawn later
        // with these paints is not shifted.
        alignPaints(Paint.Align.LEFT);
        return EventNodes.empty();
    }

    private static void alignPaints(Paint.Align align) {
        ReadConfig.getTextPaint().setTextAlign(align);
        ReadConfig.getTitlePaint().setTextAlign(align);
        ReadConfig.getFooterPaint().setTextAlign(align);
    }

    /**
     * 绘制版权
     */
    private void drawCopyright(Canvas canvas, BookViewAttrs viewAttrs) {
        int mScreenWidth = viewAttrs.mScreenWidth;
        float y;
        int mScreenHeight = viewAttrs.mScreenHeight;
        Paint paint = ReadConfig.getFooterPaint();
        // The footer baseline sits a fixed distance above the screen bottom, less in landscape;
        // the rights notice goes FOOTER_GAP + FOOTER_TEXT_GAP below it.
        if (viewAttrs.isHorizontal()) {
            y = mScreenHeight - LANDSCAPE_FOOTER_BOTTOM;
        } else {
            y = mScreenHeight - PORTRAIT_FOOTER_BOTTOM;
        }
        float y2 = y + FOOTER_GAP + FOOTER_TEXT_GAP;

        // Null and empty footer text become "", and blank text then skips the whole block, so no
        // footer text means no rights notice either.
        String text = StringUtils.isEmpty(footerText) ? "" : footerText;
        if (StringUtils.isNotBlank(text)) {
            float[] widths = new float[text.length()];
            paint.getTextWidths(text, widths);
            float width = NumberUtils.plus(widths);
            // Usable width is the screen width less two MARGINs on each side, which keeps the text
            // inside the frame with a MARGIN of room.
            float renderWidth = mScreenWidth - MARGIN * 2 - MARGIN * 2;
            if (width <= renderWidth) {
                canvas.drawText(text, mScreenWidth / 2, y, paint);
            } else {
                // Too wide: the text is split once, the head drawn 1.4 text sizes above the footer
                // baseline and the rest on it; the second part is not measured again.
                float y3 = y - paint.getTextSize() * 1.4f;
                float maxWidth = 0;
                int breakIndex = 0;
                // breakIndex ends as the index of the last character that still fits, so the first
                // line draws [0, breakIndex) and the second starts at that character. If even the
                // first character is too wide, breakIndex stays 0 and the first line is empty.
                for (int i = 0; i < widths.length; i++) {
                    maxWidth += widths[i];
                    if (maxWidth > renderWidth) {
                        break;
                    }
                    breakIndex = i;
                }
                // With widths 10, 10, 10 and a render width of 25, breakIndex ends at 1, so the
                // upper line shows one character and the lower line two.
                canvas.drawText(text, 0, breakIndex, mScreenWidth / 2, y3, paint);
                canvas.drawText(text, breakIndex, text.length(), mScreenWidth / 2, y, paint);
            }
            canvas.drawText("版权所有 · 侵权必究", mScreenWidth / 2, y2, paint);
        }
    }

    /**
     * Draws a frame MARGIN inside the screen edges: four straight edges, each stopping
     * CORNER_INSET short of its corners, then four quarter arcs of radius CORNER_INSET centred on
     * the frame's corner points, so each arc joins two edge ends and bows inward.
     */
    private void drawBorder(Canvas canvas, BookViewAttrs viewAttrs) {
        int mScreenWidth = viewAttrs.mScreenWidth;
        int mScreenHeight = viewAttrs.mScreenHeight;
        Paint paint = ReadConfig.getLinePaint();
        //首先画上边
        canvas.drawLine(MARGIN + CORNER_INSET, MARGIN + topOffset, mScreenWidth - MARGIN - CORNER_INSET, MARGIN + topOffset, paint);
        //画左边
        canvas.drawLine(MARGIN, MARGIN + CORNER_INSET + topOffset, MARGIN, mScreenHeight - MARGIN - CORNER_INSET, paint);
        //画下边
        canvas.drawLine(MARGIN + CORNER_INSET, mScreenHeight - MARGIN, mScreenWidth - MARGIN - CORNER_INSET, mScreenHeight - MARGIN, paint);
        //画右边
        canvas.drawLine(mScreenWidth - MARGIN, MARGIN + CORNER_INSET + topOffset, mScreenWidth - MARGIN, mScreenHeight - MARGIN - CORNER_INSET, paint);
        //画圆弧
        RectF rectF = new RectF(MARGIN - CORNER_INSET, MARGIN - CORNER_INSET + topOffset, MARGIN + CORNER_INSET, MARGIN + CORNER_INSET + topOffset);
        //左上角
        canvas.drawArc(rectF, 0, 90, false, paint);
        //右上角
        rectF.offset(mScreenWidth - MARGIN * 2, 0);
        // The one RectF is moved cumulatively, so the offsets must stay in this order; this shift
        // centres it on the top-right corner, where the 90 to 180 sweep runs from the right edge's
        // top end to the top edge's right end.
        canvas.drawArc(rectF, 90, 90, false, paint);
        //右下角
        rectF.offset(0, mScreenHeight - MARGIN * 2 - topOffset);
        // Moving down by the frame height less topOffset puts the centre on the bottom-right
        // corner at mScreenHeight - MARGIN.
        canvas.drawArc(rectF, 180, 90, false, paint);
        //左下角
        rectF.offset(-mScreenWidth + MARGIN * 2, 0);
        // Back left by the frame width to the bottom-left corner, where the 270 to 360 sweep joins
        // the left edge's lower end to the bottom edge's start.
        canvas.drawArc(rectF, 270, 90, false, paint);
    }

}
