/*
 * A book-detail screen that subclasses BookDetailActivity and replaces its status bar setup, price
 * display, description collapse and expand, blurred cover, recommendation grid and scroll
 * behaviour. The views it reads are bound by BookDetailDiffActivity_, and the book comes from the
 * base class's currentBook. showDescription sets the full text, truncates it to three lines after
 * the first layout pass, and stores the real line count in openDescButton's tag. clickDescription
 * later reads that tag to switch between the collapsed and full text. Both rely on ellipsizeText,
 * which finds the cut point with getTruncatedOffset.
 */
package com.alnedex.hmreader.app.biz.book.detail.ui;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.iflytek.lab.statusbar.ImmersiveStatusBar;
import com.iflytek.lab.util.CommonUtils;
import com.iflytek.lab.util.ListUtils;
import com.iflytek.lab.util.Logging;
import com.iflytek.lab.util.NumberUtils;
import com.iflytek.lab.util.StringUtils;
import com.iflytek.lab.util.ViewUtils;
import com.iflytek.lab.widget.ImageTextView;
import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.biz.book.domain.BookRecommend;
import com.alnedex.hmreader.app.biz.book.readstat.BookActionLogger;
import com.alnedex.hmreader.app.biz.common.transform.CoverTransforms;
import com.alnedex.hmreader.app.biz.common.url.BookUrlHelper;
import com.alnedex.hmreader.common.util.ExceptionHandler;
import com.alnedex.hmreader.common.util.ImageLoader;
import com.alnedex.hmreader.common.widget.BookDetailScrollView;

import java.math.BigDecimal;
import java.util.List;

public class BookDetailDiffActivity extends BookDetailActivity {

    /**
     * Starts at alpha 0 in setImmersiveStatusBar; onScrollChanged fades it in together with
     * titleView and bookTitleView.
     */
    private View statusView;
    private View titleView;

    /**
     * Set to the blurred cover's height on the first scroll; 0 means not yet measured, so a cover
     * still 0 px high is measured again on the next scroll.
     */
    private int scrollRange;

    // The views this variant's code reads under names of its own; BookDetailDiffActivity_ binds them
    // to the base class's fields as well.
    TextView bookTitleView;
    ImageView blurCoverImage;
    TextView promotionPriceView;
    TextView openDescButton;
    LinearLayout guessLayout;
    ImageTextView nextGroupView;
    TextView guessView;
    RelativeLayout titleLayout;
    View divider4View;
    ImageView backButton;
    ImageView quickButton;

    @Override
    protected void setImmersiveStatusBar() {
        statusView = findViewById(R.id.status_view);
        titleView = findViewById(R.id.title_view);

        View statusLollipopView = findViewById(R.id.status_lollipop_view);
        // Makes the spacer exactly as tall as the system status bar.
        statusLollipopView.getLayoutParams().height = CommonUtils.getStatusBarHeight(this);
        ImmersiveStatusBar.setScrollStatusBarStyle(getWindow(), statusView, statusLollipopView, Color.WHITE, true, true, false, false);
        ViewUtils.setAlpha(statusView, 0);
        ViewUtils.setAlpha(titleView, 0);
        adjustCoverMargin();
    }

    /**
     * Only runs below KitKat, where it moves the cover 60 dp down; on later versions the layout is
     * left as it is. The cast needs the cover's parent to be a RelativeLayout.
     */
    private void adjustCoverMargin() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            coverImage = (ImageView) findViewById(R.id.book_cover);
            if (coverImage != null) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) coverImage.getLayoutParams();
                params.topMargin = CommonUtils.dp2px(this, 60.0F);
                coverImage.setLayoutParams(params);
            }
        }
    }

    @Override
    protected void showChapterPrice(String price, String promotionPrice) {
        String badge = getString(R.string.pay_currency_name);
        String promotionPriceStr = promotionPrice;
        BigDecimal promotionPriceFinal = NumberUtils.parseBigDecimal(promotionPrice, null);
        priceView.setText(getString(R.string.price_chapter, price, badge));
        // setFlags replaces every paint flag, so only strike-through and anti-aliasing remain set.
        priceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        priceView.setVisibility(View.VISIBLE);
        if (promotionPriceFinal != null) {
            promotionPriceView.setText(getString(R.string.price_chapter, promotionPriceStr, badge));
            promotionPriceView.setVisibility(View.VISIBLE);
        } else {
            promotionPriceView.setText(promotionPriceStr);
            promotionPriceView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void showBookPrice(String price, String promotionPrice) {
        String promotionPriceStr = promotionPrice;
        BigDecimal promotionPriceFinal = NumberUtils.parseBigDecimal(promotionPrice, null);
        priceView.setText(getString(R.string.price_book, price));
        priceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        priceView.setVisibility(View.VISIBLE);
        if (promotionPriceFinal != null) {
            promotionPriceView.setText(getString(R.string.price_book, promotionPriceStr));
            promotionPriceView.setVisibility(View.VISIBLE);
        } else {
            promotionPriceView.setText(promotionPriceStr);
            promotionPriceView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void clickDescription() {
        if (currentBook != null) {
            int lineCount = 3;
            // The eight-space indent must match showDescription exactly, or the comparison below
            // would never find the texts equal.
            String content = "        " + currentBook.getDescription();
            content = ellipsizeText(descriptionView, content, lineCount);
            // Text that already fits in three lines comes back unchanged from ellipsizeText, so it
            // always takes the expand branch.
            if (!descriptionView.getText().toString().equals(content)) {
                descriptionView.setText(content);
                descriptionView.setLines(3);
                setDrawableRight(openDescButton, R.drawable.btn_des_right_down);
            } else {
                try {
                    // A missing tag fails when the null is unboxed, and a non-Integer tag fails
                    // the cast; either exception ends in the fallback of 10 lines.
                    lineCount = (Integer) openDescButton.getTag();
                    descriptionView.setLines(lineCount);
                    descriptionView.setText("        " + currentBook.getDescription());
                    setDrawableRight(openDescButton, R.drawable.btn_des_right_up);
                } catch (Exception e) {
                    descriptionView.setLines(10);
                    ExceptionHandler.handle(e);
                }
            }
        }
    }

    @Override
    protected void hideCoverImages() {
        // The URL is chosen for blurCoverImage's size and loaded with a cross-fade and the blur
        // transform.
        String coverUrl = BookUrlHelper.getCoverUrl(blurCoverImage, currentBook);
        Glide.with(context).load(coverUrl).transition(DrawableTransitionOptions.withCrossFade())
                .apply(CoverTransforms.blur(50, 4))
                .into(blurCoverImage);
    }

    @Override
    protected void showDescription() {
        if (StringUtils.isEmpty(currentBook.getDescription())) {
            descriptionView.setVisibility(View.GONE);
        } else {
            final String content = "        " + currentBook.getDescription();
            descriptionView.setText(content);
            descriptionView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed first so the layouts caused by setText below don't run this listener
                    // again.
                    descriptionView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    Logging.d("BookDetailActivity", "onGlobalLayout()");
                    int lineCount = descriptionView.getLineCount();
                    // For example, a description that wraps to 7 lines is cut to 3 with an
                    // ellipsis, and 7 is kept in the tag for clickDescription.
                    if (lineCount > 3) {
                        descriptionView.setLines(3);
                        descriptionView.setText(ellipsizeText(descriptionView, content, 3));
                        openDescButton.setVisibility(View.VISIBLE);
                        openDescButton.setTag(lineCount);
                    } else {
                        // INVISIBLE rather than GONE, so the toggle still takes up its space.
                        openDescButton.setVisibility(View.INVISIBLE);
                        openDescButton.setTag(lineCount);
                    }
                }
            });
        }
    }

    @Override
    public void fillRecommend(List<BookRecommend> recommends) {
        guessLayout.removeAllViews();
        if (ListUtils.isEmpty(recommends)) {
            guessView.setVisibility(View.GONE);
            guessLayout.setVisibility(View.GONE);
            nextGroupView.setVisibility(View.GONE);
            divider4View.setVisibility(View.GONE);
        } else {
            LinearLayout layout = null;
            for (int i = 0; i < recommends.size(); i++) {
                // Index 0 always creates the first row, so layout is never null at the addView
                // below.
                if (i % 3 == 0) {
                    layout = new LinearLayout(this);
                    layout.setOrientation(LinearLayout.HORIZONTAL);
                    guessLayout.addView(layout);
                }
                // Inflated without a parent, so the layout params set below are the only ones the
                // cell has.
                final View view = LayoutInflater.from(this).inflate(R.layout.book_recommend, null, false);
                TextView nameView = (TextView) view.findViewById(R.id.name);
                ImageView imageView = (ImageView) view.findViewById(R.id.recommendImage);
                ImageView isAudioView = (ImageView) view.findViewById(R.id.is_audio);
                String coverUrl = BookUrlHelper.getCoverUrl(imageView, recommends.get(i));
                ImageLoader.load(coverUrl, imageView, R.drawable.book_cover_default, R.drawable.book_cover_default);
                nameView.setText(recommends.get(i).getName());
                if (!recommends.get(i).isAudio()) {
                    isAudioView.setVisibility(View.GONE);
                } else {
                    isAudioView.setVisibility(View.VISIBLE);
                }
                int width = (CommonUtils.getScreenWidth(this) - CommonUtils.dp2px(this, 50.0F)) / 3;
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
                // With width 0 and weight 1, the cells in a row share its width equally, so a last
                // row with a single book gives that cell the full row width.
                params.width = 0;
                params.weight = 1;
                params.setMargins(0, 0, CommonUtils.dp2px(this, 18), CommonUtils.dp2px(this, 22));
                view.setLayoutParams(params);
                // The tag holds the book id; the click handler reads it back to log the click and
                // open that book's detail page.
                view.setTag(recommends.get(i).getId());
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BookActionLogger.logRecommendClick(getPagePath());
                        BookDetailActivity.start(BookDetailDiffActivity.this, v.getTag().toString(), getLogBundle());
                    }
                });
                layout.addView(view);
            }
        }
    }

    @Override
    public void onScrollChanged(BookDetailScrollView scrollView, int l, int t, int oldl, int oldt) {
        super.onScrollChanged(scrollView, l, t, oldl, oldt);
        if (scrollRange == 0) {
            scrollRange = blurCoverImage.getHeight();
        }
        // Fade the title bar in while the blurred cover scrolls out of view
        int maxTransY = scrollRange - titleLayout.getHeight() - statusView.getHeight();
        if (t > 0 && t <= maxTransY) {
            float percentage = (float) t / maxTransY;
            ViewUtils.setAlpha(titleView, percentage);
            ViewUtils.setAlpha(bookTitleView, percentage);
            ViewUtils.setAlpha(statusView, percentage);
            int grayValue = (int) ((1 - percentage) * 255);
            int grayColor = Color.rgb(grayValue, grayValue, grayValue);
            backButton.setColorFilter(grayColor);
            quickButton.setColorFilter(grayColor);
        } else if (t == 0 || t < 0) {
            ViewUtils.setAlpha(titleView, 0);
            ViewUtils.setAlpha(bookTitleView, 0);
            ViewUtils.setAlpha(statusView, 0);
        } else {
            ViewUtils.setAlpha(titleView, 1);
            ViewUtils.setAlpha(bookTitleView, 1);
            ViewUtils.setAlpha(statusView, 1);
        }
    }

    /**
     * Returns the character offset at which the text is cut off when limited to maxLineCount lines,
     * or -1 if it fits.
     */
    private static int getTruncatedOffset(TextPaint textPaint, CharSequence text, int maxLineCount, int width) {
        // Lays the text out at the full width, with a spacing multiplier of 1, no extra spacing,
        // and font padding included.
        StaticLayout staticLayout = new StaticLayout(text, textPaint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
        // With maxLineCount 3, this is the start offset of the third line, the last one allowed.
        final int offset = staticLayout.getLineCount() > maxLineCount
                ? staticLayout.getLineStart(maxLineCount - 1)
                : -1;

        if (offset == -1) {
            return offset;
        } else {
            // A one-element array, because the anonymous callback can only capture effectively
            // final locals.
            final int[] truncatedOffset = {0};
            // Ellipsizes the rest of the text from the last allowed line to one line width. The
            // callback reports where the ellipsis starts within that substring, so adding offset
            // converts it to a position in the whole text.
            TextUtils.ellipsize(text.subSequence(offset, text.length()), textPaint, width, TextUtils.TruncateAt.END, false, new TextUtils.EllipsizeCallback() {
                @Override
                public void ellipsized(int start, int end) {
                    truncatedOffset[0] = start;
                }
            });
            return offset + truncatedOffset[0];
        }
    }

    /**
     * Needs the view's measured width, so it is only meaningful after layout. Blank text, text
     * that fits (offset -1), and offsets of 2 or less are returned unchanged. Otherwise two more
     * characters are dropped to make room for the ellipsis: offset 120 gives the first 118
     * characters plus "…".
     */
    private String ellipsizeText(TextView textView, String text, int maxLineNum) {
        if (!StringUtils.isBlank(text)) {
            int textLength = getTruncatedOffset(textView.getPaint(), text, maxLineNum, textView.getMeasuredWidth());
            if (textLength > 2) {
                textLength -= 2;
                text = text.substring(0, textLength) + "…";
            }
        }
        return text;
    }
}
