package com.alnedex.hmreader.app.biz.book.detail.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.iflytek.lab.exception.IflyException;
import com.iflytek.lab.util.CommonUtils;
import com.iflytek.lab.util.DateTimeUtil;
import com.iflytek.lab.util.IflyHelper;
import com.iflytek.lab.util.ListUtils;
import com.iflytek.lab.util.Logging;
import com.iflytek.lab.util.NumberUtils;
import com.iflytek.lab.util.PreferenceUtils;
import com.iflytek.lab.util.StringUtils;
import com.iflytek.lab.util.ViewUtils;
import com.iflytek.lab.util.rx.RxVoid;
import com.iflytek.lab.widget.HMToast;
import com.iflytek.lab.widget.ImageTextView;
import com.iflytek.lab.widget.NoDoubleClickListener;
import com.iflytek.lab.util.rx.RxUtils;
import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.base.HMBaseActivity;
import com.alnedex.hmreader.app.base.OnReloadListener;
import com.alnedex.hmreader.app.bean.Book;
import com.alnedex.hmreader.app.bean.DTO;
import com.alnedex.hmreader.app.bean.IBook;
import com.alnedex.hmreader.app.bean.ICatalog;
import com.alnedex.hmreader.app.bean.ICatalogItem;
import com.alnedex.hmreader.app.bean.TextCatalog;
import com.alnedex.hmreader.app.biz.AppModule;
import com.alnedex.hmreader.app.biz.book.catalog.ui.TextCatalogAndBookmarkActivity;
import com.alnedex.hmreader.app.biz.book.detail.presenter.BookDetailPresenter;
import com.alnedex.hmreader.app.biz.book.detail.presenter.RecommendPresenter;
import com.alnedex.hmreader.app.biz.book.detail.view.ReloadClickListener;
import com.alnedex.hmreader.app.biz.book.domain.BookDetailInfo;
import com.alnedex.hmreader.app.biz.book.domain.BookRecommend;
import com.alnedex.hmreader.app.biz.book.domain.BookRecommendReturn;
import com.alnedex.hmreader.app.biz.book.domain.BookTag;
import com.alnedex.hmreader.app.biz.book.domain.CopyRightInfo;
import com.alnedex.hmreader.app.biz.book.domain.DiscountInfo;
import com.alnedex.hmreader.app.biz.book.reading.presenter.CatalogPresenter;
import com.alnedex.hmreader.app.biz.book.reading.presenter.ReadingPresenter;
import com.alnedex.hmreader.app.biz.book.reading.service.PlayerService;
import com.alnedex.hmreader.app.biz.book.reading.ui.AuthorDetailActivity;
import com.alnedex.hmreader.app.biz.book.reading.ui.BookReadListenActivity;
import com.alnedex.hmreader.app.biz.book.readstat.BookActionLogger;
import com.alnedex.hmreader.app.biz.book.readstat.BookReadStat;
import com.alnedex.hmreader.app.biz.book.search.ui.FlowLayout;
import com.alnedex.hmreader.app.biz.book.search.ui.SearchActivity;
import com.alnedex.hmreader.app.biz.common.HMApp;
import com.alnedex.hmreader.app.biz.common.transform.CoverTransforms;
import com.alnedex.hmreader.app.biz.common.ui.HMWebViewActivity;
import com.alnedex.hmreader.app.biz.common.url.BookUrlHelper;
import com.alnedex.hmreader.app.biz.config.ConfigFlags;
import com.alnedex.hmreader.app.biz.config.ConfigManager;
import com.alnedex.hmreader.app.biz.config.ConfigUrlBuilder;
import com.alnedex.hmreader.app.biz.shelf.ShelfManager;
import com.alnedex.hmreader.app.biz.shelf.cache.ShelfBookCache;
import com.alnedex.hmreader.app.biz.shelf.statistics.ShelfAddTracker;
import com.alnedex.hmreader.app.biz.update.UpdateManager;
import com.alnedex.hmreader.app.biz.user.callback.PurchaseCallback;
import com.alnedex.hmreader.app.biz.user.domain.VipStatus;
import com.alnedex.hmreader.app.biz.user.login.LoginChecker;
import com.alnedex.hmreader.app.biz.user.pay.ui.dialog.EpubPurchaseDialog;
import com.alnedex.hmreader.app.biz.user.pay.ui.dialog.TxtPurchaseDialog;
import com.alnedex.hmreader.app.biz.user.userinfo.report.book.UnpublishedBookReporter;
import com.alnedex.hmreader.app.biz.user.vip.VipPriceCalculator;
import com.alnedex.hmreader.app.biz.user.vip.callback.VipOpenCallback;
import com.alnedex.hmreader.app.biz.user.vip.callback.VipQueryCallback;
import com.alnedex.hmreader.common.storage.AudioStorage;
import com.alnedex.hmreader.common.util.ExceptionHandler;
import com.alnedex.hmreader.common.util.ImageLoader;
import com.alnedex.hmreader.common.util.PageStatistics;
import com.alnedex.hmreader.common.widget.BookDetailScrollView;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import io.reactivex.functions.Consumer;

/**
 * Also acts as the scroll listener for scrollView, because setView passes this to
 * setScrollViewListener. It also acts as its own reload handler: the error view's reload click
 * re-requests the details.
 */
public class BookDetailActivity extends HMBaseActivity implements
        OnReloadListener, ReloadClickListener
{
    public static final String TAG = "BookDetailActivity";

    /**
     * Read once when the class loads. start uses it to choose which underscore-suffixed activity
     * class to launch, so changing the flag later in the process has no effect on navigation.
     */
    private static final boolean useDiffLayout = ConfigFlags.isDiffDetailEnabled();

    /**
     * Prefixed to the description text to indent its first line. clickDescription applies the same
     * prefix when it expands the text, so the collapsed and expanded forms match.
     */
    public static final String EMPTY_SPACE = "        ";

    public static final String LOG_KEY_FROM_CHANNEL_TITLE = "log.channel.title";
    public static final String LOG_KEY_FROM_CHANNEL_ID = "log.channel.id";

    ImageView blurBackground;

    View blurBackgroundContainer;

    ImageView coverImage;

    TextView nameView;

    TextView authorView;

    TextView authorLabel;

    TextView categoryView;

    TextView wordsView;

    TextView copyrightWordsView;

    TextView copyrightSizeView;

    TextView copyrightDateView;

    TextView copyrightPublisherView;

    TextView copyrightNumberView;

    View copyrightContainer;

    TextView serialStatusView;

    TextView priceView;

    TextView originalPriceView;

    TextView descriptionView;

    TextView statusTextView;

    TextView latestChapterView;

    TextView updateTimeView;

    TextView titleView;

    TextView descriptionToggle;

    LinearLayout recommendContainer;

    ImageTextView nextGroupButton;

    TextView recommendTitleView;

    TextView copyrightNameView;

    TextView copyrightContentView;

    BookDetailScrollView scrollView;

    RelativeLayout headerLayout;

    View contentDivider;

    View shareButton;

    TextView shareTextView;

    View downloadButton;

    TextView downloadTextView;

    /**
     * Made visible by loadCover only when the book reports isVIPFree; otherwise it is set to GONE
     * on each cover load.
     */
    ImageView vipFreeBadge;

    /**
     * 免费限时提示
     */
    TextView flashSaleView;

    LinearLayout promotionContainer;

    TextView promotionTextView;

    TextView readButtonText;

    TextView listenButtonText;

    TextView shelfButtonText;

    LinearLayout shelfButton;

    View recommendSection;

    View playButton;

    View extraView;

    View ratingContainer;

    TextView copyrightExpireView;

    RatingBar ratingBar;

    ImageView scoreTensImage;

    View scoreDecimalLayout;

    ImageView scoreUnitsImage;

    FlowLayout tagLayout;

    /**
     * 头部的容器
     */
    ViewGroup headerContainer;

    View coverSpacer;

    View authorDivider;

    View wordsDivider;

    ImageView badgeImage;

    ImageView placeholderImage;

    /**
     * Null until a detail load succeeds, which is why the click handlers check it first.
     * addBookToShelf may replace it with the shelf's copy of the book, keeping only the detail
     * response's chargeMode.
     */
    protected Book currentBook;

    /**
     * The key for detail requests, shelf queries, player matching in applyReadType and the
     * statistics page name.
     */
    String bookId;

    /**
     * Set when the catalog arrives in loadCatalog. It stays null for epub books, because
     * loadCatalog returns early for them, and it stays null before the catalog loads.
     * updateDownloadButton passes it to the text download check.
     */
    private TextCatalog textCatalog;

    private BookDetailPresenter detailPresenter;

    private RecommendPresenter recommendPresenter;

    /**
     * 计时器
     */
    private CountDownTimer flashSaleTimer;

    /**
     * Stored from the detail load before any price rendering. A null value sends VIP-discount
     * books to showPriceByPromotion, which shows no VIP hint text.
     */
    private DiscountInfo discountInfo;

    /**
     * Set first in setView, before any price text is built, because the chapter price strings take
     * it as their second format argument.
     */
    private String currencyName;

    private CatalogPresenter catalogPresenter;

    /**
     * Read in onResume's shelf callback. While it is true, that callback stops after updating the
     * shelf state and does not recompute the price display.
     */
    private boolean resumedOnce = true;

    /**
     * The last full recommendation response. getRecommendBooks pages through it locally, so "next
     * group" needs no new request.
     */
    private BookRecommendReturn recommendReturn;

    /**
     * Created lazily by prepareCatalogItem with a null view, and used only to load the first
     * catalog chapter ahead of time.
     */
    private ReadingPresenter readingPresenter;

    /**
     * The current recommendation page. Only nextGroupClick changes it, by incrementing it;
     * getRecommendBooks wraps it with a modulo, so it can grow without bound.
     */
    private int recommendPage = 0;

    /**
     * Convenience overload that launches without a "from" extra.
     */
    public static void start(Context context, String bookId, Bundle logBundle)
    {
        start(context, bookId, logBundle, null);
    }

    public static void start(Context context, String bookId, Bundle logBundle, String from)
    {
        // The detail layout variant is chosen by the static flag, so both entry points lead to the
        // same configured screen.
        Class<?> detailActivityClass = useDiffLayout ? BookDetailDiffActivity_.class : BookDetailActivity_.class;
        Intent intent = new Intent(context, detailActivityClass);
        intent.putExtra("bookId", bookId);
        if (logBundle != null)
        {
            // putExtras copies the log bundle's keys directly into the intent's extras rather than
            // nesting the bundle, so they sit beside "bookId".
            intent.putExtras(logBundle);
        }
        if (StringUtils.isNotBlank(from))
        {
            intent.putExtra("from", from);
        }
        context.startActivity(intent);
    }

    /**
     * Order matters: currencyName must exist before prices render, loadBookDetail must create
     * detailPresenter before the VIP callback uses it, and initRecommendPresenter must run before
     * a successful load calls recommendPresenter.requestRecommend.
     */
    public void setView()
    {
        currencyName = getString(R.string.pay_currency_name);
        scrollView.setScrollViewListener(this);
        setOnClickReloadListener(this);
        loadBookDetail();
        initRecommendPresenter();
        downloadButton.setOnClickListener(new NoDoubleClickListener()
        {
            @Override
            public void onNoDoubleClick(View v)
            {
                onDownloadClick();
            }
        });

        btnPlay();

        // Details are requested in both the success and the error callbacks, so a failed VIP query
        // still loads the page; it only delays the request until membership state is known for
        // pricing.
        AppModule.getUserModule().queryVIPInfo(false, new VipQueryCallback()
        {
            @Override
            public void onSuccess(VipStatus vipStatus)
            {
                detailPresenter.requestDetail(bookId);
            }

            @Override
            public void onError(IflyException e)
            {
                detailPresenter.requestDetail(bookId);
            }
        });

        // Tags are shown only after a successful load, so currentBook is set when a tag is
        // clicked; the category id feeds the page id used for statistics.
        tagLayout.setOnTagClickListener(new FlowLayout.OnTagClickListener() {
            @Override
            public void onTagClick(FlowLayout parent, String tag, int position) {
                String url = ConfigUrlBuilder.getTagUrl(tag, String.valueOf(0), "0");
                String pageId = "PAGE_CATEGORY_" + currentBook.getSecondCategoryId();
                HMWebViewActivity.start(context, tag, url, pageId);
            }
        });

    }

    /**
     * Attaches the view callbacks that drive the loading, error and content states. The presenter
     * does not start a request here; the VIP query in setView or onClickReload does.
     */
    private void loadBookDetail()
    {
        detailPresenter = new BookDetailPresenter();
        detailPresenter.attachView(new BookDetailPresenter.DetailView()
        {
            @Override
            public void onLoadStart()
            {
                // The content and divider are hidden while loading, so a reload never shows stale
                // content under the loading view.
                scrollView.setVisibility(View.GONE);
                contentDivider.setVisibility(View.GONE);
                showLoadingView();
            }

            @Override
            public void onLoadEnd()
            {
            }

            @Override
            @SuppressLint("CheckResult")
            public void onLoadSuccess(BookDetailInfo detail, DiscountInfo discountInfo)
            {
                // A response without a book is treated as a failure; currentBook is left
                // unchanged.
                if (detail.getBook() == null)
                {
                    showLoadingErrorView();
                    return;
                }

                currentBook = detail.getBook();
                // A blocked book shows a dedicated error image and text, and clears the reload
                // listener, because retrying would return the same blocked state.
                if (currentBook.isBlocked())
                {
                    setLoadErrorImage(R.drawable.error_book_blocked);
                    setLoadErrorTxt("书籍已下架");
                    showLoadingErrorView();
                    setOnClickReloadListener(null);
                    return;
                }

                // Stored before the shelf chain below runs refreshDetailViews, because
                // updatePriceDisplay reads this field.
                BookDetailActivity.this.discountInfo = discountInfo;
                hideLoadingView();
                scrollView.setVisibility(View.VISIBLE);
                contentDivider.setVisibility(View.VISIBLE);
                if (currentBook.isPublished())
                {
                    new UnpublishedBookReporter().report((IBook) currentBook);
                }
                else
                {
                    new UnpublishedBookReporter().reportBook(currentBook);
                }

                ShelfManager.getInstance().isOnShelf(bookId).subscribe(new Consumer<Boolean>()
                {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception
                    {
                        onShelfChecked(aBoolean);
                    }

                    public void onShelfChecked(Boolean on) throws Exception
                    {
                        // Shelf visibility is copied onto the book before the sync, so the synced
                        // record reflects whether it is on the shelf.
                        currentBook.setVisibility(on);
                        updateShareButton();
                        ShelfManager.getInstance().syncBook(currentBook).subscribe(new Consumer<Book>()
                        {
                            @Override
                            public void accept(Book book) throws Exception
                            {
                                onShelfAdded(book);
                            }

                            public void onShelfAdded(Book book) throws Exception
                            {
                                BookActionLogger.logDetailLoad(getPagePath(), currentBook, getLogBundle(), "success");
                                refreshDetailViews();
                                showCopyrightInfo(detail.getCopyRightInfo());
                                recommendPresenter.requestRecommend(currentBook);
                                reportIntoDetail();
                                updateDownloadButton();
                            }
                        });
                    }
                });

                // An empty or missing tag list removes old tags and hides the layout; otherwise
                // every tag shares one text color and gets no background color (null).
                final List<BookTag> tagList = detail.tagList;
                if (ListUtils.isEmpty(tagList)){
                    tagLayout.removeAllTags();
                    tagLayout.setVisibility(View.GONE);
                }
                else {
                    final int tagColor = getResources().getColor(R.color.color_666666);
                    tagLayout.setVisibility(View.VISIBLE);
                    tagLayout.setAdapter(new FlowLayout.TagAdapter() {
                        @Override
                        public int getCount() {
                            return tagList.size();
                        }

                        @Override
                        public String getText(int pos) {
                            return tagList.get(pos).name;
                        }

                        @Override
                        public Integer getTextColor(int pos) {
                            return tagColor;
                        }

                        @Override
                        public Integer getBGColor(int pos) {
                            return null;
                        }
                    });
                }

                // Started right away rather than after the shelf sync; its callback re-runs
                // updateDownloadButton once the catalog is known.
                loadCatalog();

                // bookSource 为 3 时显示版权过期提示
                if (currentBook.bookSource == 3)
                {
                    copyrightExpireView.setVisibility(View.VISIBLE);
                    copyrightExpireView.setText(R.string.book_copyright_expire_tips);
                }
                else
                {
                    copyrightExpireView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onLoadFailed(String errCode, String errMsg)
            {
                // On a first load that fails, currentBook is still null here; the logger receives
                // it as is.
                BookActionLogger.logDetailLoad(getPagePath(), currentBook, getLogBundle(), "fail");
                showLoadingErrorView();
            }
        });
    }

    /**
     * alignCoverLayout runs last so that the header text it depends on has been set before it
     * waits for the next layout pass to measure the header.
     */
    private void refreshDetailViews()
    {
        loadCover();
        showTitle();
        showRating();
        showAuthorAndCategory();
        showWordsAndStatus();
        showDescription();
        showLatestChapter();
        updatePriceDisplay();
        alignCoverLayout();
    }

    /**
     * Returns every price-related view to a neutral state, so each pricing branch only has to
     * switch on what it needs. This is what lets updatePriceDisplay run again after a timer
     * expires or a VIP purchase.
     */
    private void resetPriceViews()
    {
        priceView.setVisibility(View.GONE);
        // Clears only the strike-through bit: flags & ~STRIKE_THRU_TEXT_FLAG keeps anti-aliasing
        // and any other bits that showChapterPrice or showBookPrice set earlier.
        priceView.getPaint().setFlags(priceView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);

        originalPriceView.setVisibility(View.GONE);

        cancelFlashSaleTimer();
        flashSaleView.setVisibility(View.GONE);

        promotionContainer.setVisibility(View.GONE);

        readButtonText.setText(R.string.read_book);
        listenButtonText.setText(R.string.listen_book);
    }

    /**
     * Picks one pricing branch from the book's flags and the discount data: free, normal,
     * VIP-free, VIP-discount, or promotion-only when discount data is missing. It resets the views
     * first, so calling it repeatedly is safe.
     */
    private void updatePriceDisplay()
    {
        resetPriceViews();

        // A missing or unparsable price becomes zero, which the check below treats as a free book.
        final BigDecimal price = NumberUtils.parseBigDecimal(currentBook.price, BigDecimal.ZERO);

        // Selected state marks the play button as unavailable when the book cannot be played;
        // onListenBookBtnClicked makes the same canPlay check.
        playButton.setSelected(!currentBook.canPlay());

        if (currentBook.isFree() || price.compareTo(BigDecimal.ZERO) <= 0)
        {
            showFreeBook();
            return;
        }

        // Null when the book has no parsable promotion price; VipPriceCalculator.getPromotionType
        // receives that null.
        BigDecimal promoPrice = NumberUtils.parseBigDecimal(currentBook.promotionPrice, null);

        // Free-for-VIP is tested before discount-for-VIP, so a book flagged as both takes the
        // VIP-free path.
        if (!Book.isFreeForVIP(currentBook) && !Book.isDiscountForVIP(currentBook))
        {
            showNormalPrice(price, promoPrice);
        } else if (Book.isFreeForVIP(currentBook))
        {
            showVipFreePrice(price, promoPrice);
        } else if (Book.isDiscountForVIP(currentBook))
        {
            // The discount rate must lie strictly between 0 and 1 to count as a discount. For
            // example, "0.8" goes to showVipDiscountPrice, while "0", "1", or a missing value
            // (which defaults to ONE) falls back to showNormalPrice.
            if (discountInfo != null){
                final BigDecimal discountRate = NumberUtils.parseBigDecimal(discountInfo.discount, BigDecimal.ONE);
                if (discountRate.compareTo(BigDecimal.ZERO) <= 0 || discountRate.compareTo(BigDecimal.ONE) >= 0){
                    showNormalPrice(price, promoPrice);
                }
                else {
                    showVipDiscountPrice(price, promoPrice, discountRate);
                }
            }
            else {
                showPriceByPromotion(price, promoPrice);
            }
        }
    }

    /**
     * Shows the free label and the free read/listen labels, and clears the original price,
     * countdown and promotion row so that no earlier state stays visible.
     */
    private void showFreeBook()
    {
        Logging.d(TAG, "免费书籍");
        priceView.setVisibility(View.VISIBLE);
        priceView.setText(getString(R.string.free_of_charge));
        originalPriceView.setVisibility(View.GONE);

        flashSaleView.setVisibility(View.GONE);
        promotionContainer.setVisibility(View.GONE);

        readButtonText.setText(R.string.read_book_for_free);
        listenButtonText.setText(R.string.listen_book_for_free);
    }

    // 促销类型：1 不参与促销，2 特价促销，3 免费促销；时限类型：1 有截止时间，2 促销到期，3 没有时间限制
    private void showNormalPrice(BigDecimal price, BigDecimal promoPrice)
    {
        Logging.d(TAG, "非会员书籍");
        int promotionType = VipPriceCalculator.getPromotionType(price, promoPrice);

        int limitType = VipPriceCalculator.getLimitType(currentBook);

        if (promotionType == 1 ||
                limitType == 2)
        {
            Logging.d(TAG, "书籍不参与促销或者书籍促销到期(促销到期，服务端返回的数据和不参与促销一致)");
            showChargePrice(price);
        }
        else
        {
            if (promotionType == 2)
            {
                Logging.d(TAG, "特价促销书籍，促销价格：" + promoPrice.toString());
                showPriceLabels(price.toString(), promoPrice.toString());

            } else if (promotionType == 3)
            {
                Logging.d(TAG, "免费促销书籍");
                // A free promotion also relabels the read and listen buttons as free, which the
                // special-price branch does not do.
                showPriceLabels(price.toString(), getString(R.string.free_of_charge));
                showReadListenFreeLabels();

            }

            if (limitType == 1)
            {
                Logging.d(TAG, "促销截止时间：" + DateTimeUtil.millsToTime(NumberUtils.parseLong(currentBook.endTime, -1L)));
                startFlashSaleCountdown();

            }
            else if (limitType == 3)
            {
                Logging.d(TAG, "促销没有时间限制");
            }
        }
    }

    /**
     * A non-VIP user sees whatever promotion applies, with a "free for VIP" hint when the
     * promotion does not already make the book free. A VIP user gets the VIP-free button labels
     * and the vip_free text in the second price slot.
     */
    private void showVipFreePrice(BigDecimal price, BigDecimal promoPrice)
    {
        Logging.d(TAG, "会员免费书籍");
        long endTime = NumberUtils.parseLong(currentBook.endTime, -1L);
        if (!AppModule.getUserModule().isVIP())
        {
            Logging.d(TAG, "非会员用户");
            int promotionType = VipPriceCalculator.getPromotionType(price, promoPrice);
            int limitType = VipPriceCalculator.getLimitType(currentBook);
            if (promotionType == 3)
            {
                Logging.d(TAG, "免费促销书籍");
                // A free promotion with a deadline shows the countdown and free labels but no VIP
                // hint, since the book is already free to everyone.
                if (limitType == 1)
                {
                    Logging.d(TAG, "促销截止时间：" + DateTimeUtil.millsToTime(endTime));
                    startFlashSaleCountdown();
                    showPriceLabels(price.toString(), getString(R.string.free_of_charge));
                    showReadListenFreeLabels();

                }
                else if (limitType == 2)
                {
                    showChargePrice(price);
                    showPromotionText(getString(R.string.free_for_vip));
                }
                else
                {
                    showPriceLabels(price.toString(), getString(R.string.free_of_charge));
                    showReadListenFreeLabels();

                    Logging.d(TAG, "促销没有时间限制");
                }

            }
            else if (promotionType == 1)
            {
                Logging.d(TAG, "不参与促销书籍");
                showChargePrice(price);
                showPromotionText(getString(R.string.free_for_vip));
            }
            else if (promotionType == 2)
            {
                Logging.d(TAG, "特价促销书籍，促销价格：" + promoPrice.toString());
                if (limitType == 1)
                {
                    startFlashSaleCountdown();
                    showPriceLabels(price.toString(), promoPrice.toString());
                    showPromotionText(getString(R.string.free_for_vip));
                    Logging.d(TAG, "促销截止时间：" + DateTimeUtil.millsToTime(endTime));
                }
                else if (limitType == 2)
                {
                    showChargePrice(price);
                    showPromotionText(getString(R.string.free_for_vip));
                }
                else
                {
                    showPriceLabels(price.toString(), promoPrice.toString());
                    showPromotionText(getString(R.string.free_for_vip));
                    Logging.d(TAG, "促销没有时间限制");
                }
            }
        }
        else
        {
            Logging.d(TAG, "会员用户");
            showVipFreeLabels();
            // showPriceLabels recognises the vip_free string and colors it specially; since the
            // string is not numeric, it is shown as raw text rather than as a formatted price.
            showPriceLabels(price.toString(), getString(R.string.vip_free));
        }
    }

    /**
     * Like showVipFreePrice, but the hint and labels come from the discount rate. Non-VIP users
     * are shown what they would pay as members; VIP users are shown whichever of the promotion or
     * the member discount VipPriceCalculator.isVipDiscountBetter prefers.
     */
    private void showVipDiscountPrice(BigDecimal price, BigDecimal promoPrice, BigDecimal discountRate)
    {
        // The rate is logged in tenths, for example 0.8 × 10 = 8.0.
        Logging.d(TAG, "会员折扣书籍，会员折扣为：" + discountRate.doubleValue() * 10 + "折");
        long endTime = NumberUtils.parseLong(currentBook.endTime, -1L);
        DecimalFormat df = new DecimalFormat("#.#");

        int promotionType = VipPriceCalculator.getPromotionType(price, promoPrice);
        int limitType = VipPriceCalculator.getLimitType(currentBook);
        if (!AppModule.getUserModule().isVIP())
        {
            Logging.d(TAG, "非会员用户");
            VipStatus vipStatus = AppModule.getUserModule().getVipStatus();
            // A null VIP status counts as not expired. Lapsed members get a different hint wording
            // that takes the same price argument.
            boolean vipExpired = vipStatus != null && vipStatus.isVipExpired();
            // For example, a price of 20 at rate 0.8 gives 16.0, which formatPriceText renders as
            // "16" followed by the book's charge-mode wording.
            BigDecimal priceByVipDiscount = discountRate.multiply(price);
            String vipDiscountText;
            if (vipExpired){
                vipDiscountText = getString(R.string.buy_vip_discount_for_vip_expired, formatPriceText(priceByVipDiscount, currentBook));
            }
            else {
                vipDiscountText = getString(R.string.buy_vip_discount, formatPriceText(priceByVipDiscount, currentBook));
            }
            if (promotionType == 3)
            {
                Logging.d(TAG, "免费促销书籍");
                if (limitType == 1)
                {
                    Logging.d(TAG, "促销截止时间：" + DateTimeUtil.millsToTime(endTime));
                    startFlashSaleCountdown();
                    showPriceLabels(price.toString(), getString(R.string.free_of_charge));
                    showReadListenFreeLabels();
                }
                else if (limitType == 2)
                {
                    showChargePrice(price);
                    showPromotionText(vipDiscountText);
                }
                else
                {
                    showPriceLabels(price.toString(), getString(R.string.free_of_charge));
                    showReadListenFreeLabels();
                    Logging.d(TAG, "促销没有时间限制");
                }
            }
            else if (promotionType == 2)
            {
                Logging.d(TAG, "特价促销书籍，促销价格：" + promoPrice.toString());
                if (limitType == 1)
                {
                    Logging.d(TAG, "促销截止时间：" + DateTimeUtil.millsToTime(endTime));
                    startFlashSaleCountdown();
                    showPriceLabels(price.toString(), promoPrice.toString());
                    // During a timed special promotion, the member hint is shown only when the
                    // member discount beats the promotion price; otherwise the promotion alone is
                    // shown.
                    boolean isPromoPriceVipDiscountPrice = VipPriceCalculator.isVipDiscountBetter(price, discountRate, promoPrice);
                    if (isPromoPriceVipDiscountPrice){
                        showPromotionText(vipDiscountText);
                    }
                }
                else if (limitType == 2)
                {
                    showChargePrice(price);
                    showPromotionText(vipDiscountText);
                }
                else
                {
                    showPriceLabels(price.toString(), promoPrice.toString());
                    boolean isPromoPriceVipDiscountPrice = VipPriceCalculator.isVipDiscountBetter(price, discountRate, promoPrice);
                    if (isPromoPriceVipDiscountPrice){
                        showPromotionText(vipDiscountText);
                    }
                    Logging.d(TAG, "促销没有时间限制");
                }
            }
            else if (promotionType == 1)
            {
                Logging.d(TAG, "不参与促销书籍");
                showChargePrice(price);
                showPromotionText(vipDiscountText);
            }
        }
        else
        {
            Logging.d(TAG, "会员用户");
            if (promotionType == 3)
            {
                Logging.d(TAG, "免费促销书籍");
                if (limitType == 1)
                {
                    Logging.d(TAG, "促销截止时间：" + DateTimeUtil.millsToTime(endTime));
                    startFlashSaleCountdown();
                    showPriceLabels(price.toString(), getString(R.string.free_of_charge));
                    showReadListenFreeLabels();
                }
                else if (limitType == 2)
                {
                    // An expired free promotion for a VIP shows the member discount in tenths.
                    // With the "#.#" format, 0.85 × 10 gives "8.5" and 0.8 × 10 gives "8".
                    showPriceLabels(price.toString(), getString(R.string.vip_discount, df.format(discountRate.multiply(BigDecimal.TEN))));
                }
                else
                {
                    showPriceLabels(price.toString(), getString(R.string.free_of_charge));
                    showReadListenFreeLabels();

                    Logging.d(TAG, "促销没有时间限制");
                }
            }
            else if (promotionType == 2)
            {
                Logging.d(TAG, "特价促销书籍，促销价格：" + promoPrice.toString());
                if (limitType == 1)
                {
                    Logging.d(TAG, "促销截止时间：" + DateTimeUtil.millsToTime(endTime));
                    // If the member discount is better, the discount label replaces the timed
                    // promotion and no countdown is started; otherwise the countdown and promotion
                    // price are shown.
                    boolean isPromoPriceVipDiscountPrice = VipPriceCalculator.isVipDiscountBetter(price, discountRate, promoPrice);
                    if (isPromoPriceVipDiscountPrice)
                    {
                        showPriceLabels(price.toString(), getString(R.string.vip_discount, df.format(discountRate.multiply(BigDecimal.TEN))));
                    }
                    else
                    {
                        startFlashSaleCountdown();
                        showPriceLabels(price.toString(), promoPrice.toString());
                    }

                }
                else if (limitType == 2)
                {
                    showPriceLabels(price.toString(), getString(R.string.vip_discount, df.format(discountRate.multiply(BigDecimal.TEN))));
                }
                else
                {
                    boolean isPromoPriceVipDiscountPrice = VipPriceCalculator.isVipDiscountBetter(price, discountRate, promoPrice);
                    if (isPromoPriceVipDiscountPrice)
                    {
                        showPriceLabels(price.toString(), getString(R.string.vip_discount, df.format(discountRate.multiply(BigDecimal.TEN))));
                    }
                    else
                    {
                        showPriceLabels(price.toString(), promoPrice.toString());
                    }
                    Logging.d(TAG, "促销没有时间限制");
                }

            }
            else if (promotionType == 1)
            {
                Logging.d(TAG, "不参与促销书籍");
                showPriceLabels(price.toString(), getString(R.string.vip_discount, df.format(discountRate.multiply(BigDecimal.TEN))));
            }
        }
    }

    /**
     * Used when a VIP-discount book has no discount data: the display is driven by the promotion
     * alone, and no member hint is added.
     */
    private void showPriceByPromotion(BigDecimal price, BigDecimal promoPrice)
    {
        int limitType = VipPriceCalculator.getLimitType(currentBook);
        int promotionType = VipPriceCalculator.getPromotionType(price, promoPrice);
        if (promotionType == 3){
            if (limitType == 1)
            {
                startFlashSaleCountdown();
                showPriceLabels(price.toString(), getString(R.string.free_of_charge));
                showReadListenFreeLabels();

            }
            else if (limitType == 2)
            {
                showChargePrice(price);
            }
            else
            {
                showPriceLabels(price.toString(), getString(R.string.free_of_charge));
                showReadListenFreeLabels();

            }
        }
        else if (promotionType == 2){
            if (limitType == 1)
            {
                startFlashSaleCountdown();
                showPriceLabels(price.toString(), promoPrice.toString());
            }
            else if (limitType == 2)
            {
                showChargePrice(price);
            }
            else
            {
                showPriceLabels(price.toString(), promoPrice.toString());
            }
        }
        else if (promotionType == 1){
            showChargePrice(price);
        }
    }

    /**
     * Makes the promotion row visible with the given text; resetPriceViews is the only shown place
     * that hides it again.
     */
    private void showPromotionText(String text)
    {
        promotionContainer.setVisibility(View.VISIBLE);
        promotionTextView.setText(text);
    }

    private void showReadListenFreeLabels()
    {
        readButtonText.setText(getString(R.string.read_book_for_free));
        listenButtonText.setText(getString(R.string.listen_book_for_free));
    }

    private void showVipFreeLabels()
    {
        readButtonText.setText(getString(R.string.vip_free_read));
        listenButtonText.setText(getString(R.string.vip_free_listen));
    }

    /**
     * The two charge-mode checks are independent; if both report true, the per-book text wins
     * because it is set second, and if neither does, priceView keeps the GONE state from
     * resetPriceViews. No strike-through is applied, so a plain charge price is never shown
     * crossed out.
     */
    private void showChargePrice(BigDecimal price)
    {
        if (currentBook.isChargeByChapter())
        {
            priceView.setText(getString(R.string.price_chapter, price, currencyName));

            priceView.setVisibility(View.VISIBLE);
        }

        if (currentBook.isChargeByBook())
        {
            priceView.setText(getString(R.string.price_book, price));
            priceView.setVisibility(View.VISIBLE);
        }

        originalPriceView.setVisibility(View.GONE);
    }

    private void cancelFlashSaleTimer(){
        if (flashSaleTimer != null){
            flashSaleTimer.cancel();
            flashSaleTimer = null;
        }
    }

    /**
     * Counts down to the book's endTime in one-second ticks. When the timer finishes, it re-runs
     * updatePriceDisplay so the price branch is chosen again with the end time now in the past.
     * endTime is parsed with Long.valueOf, so it must hold a numeric string.
     */
    private void startFlashSaleCountdown()
    {
        flashSaleView.setVisibility(View.VISIBLE);
        long diff = Long.valueOf(currentBook.endTime) - System.currentTimeMillis();
        // The previous timer is cancelled before the new one is created, so repeated price
        // refreshes leave only one countdown writing to flashSaleView.
        cancelFlashSaleTimer();
        flashSaleTimer = new CountDownTimer(diff, 1000)
        {
            @Override
            public void onTick(long millisUntilFinished)
            {
                // Splits the remaining milliseconds into days, hours, minutes and seconds. For
                // example, 90,061,000 ms is 1 day (86,400,000) with 3,661,000 left over, which is
                // 1 hour, 1 minute and 1 second. The products such as 86,400,000 still fit in an
                // int.
                long days = millisUntilFinished / (1000 * 60 * 60 * 24);
                long hours = (millisUntilFinished - days * (1000 * 60 * 60 * 24)) / (1000 * 60 * 60);
                long minutes = (millisUntilFinished - days * (1000 * 60 * 60 * 24) - hours * (1000 * 60 * 60)) / (1000 * 60);
                long second = (millisUntilFinished - days * (1000 * 60 * 60 * 24) - hours * (1000 * 60 * 60) - minutes * (1000 * 60)) / 1000;

                // Under one day, the shorter format without a day count is used.
                if (days == 0) flashSaleView.setText(getString(R.string.flash_sale_text_2, hours, minutes, second));
                else flashSaleView.setText(getString(R.string.flash_sale_text, days, hours, minutes, second));
            }

            @Override
            public void onFinish()
            {
                Logging.d(TAG, "促销到期了");
                updatePriceDisplay();
            }
        };
        flashSaleTimer.start();
    }

    /**
     * Waits for the next layout pass so that measured heights are real, then removes the listener
     * so the adjustment runs only once per call. The blur background only grows: for example, a
     * top margin of 30, a header of 400, a 10dp margin of 30 px and a spacer of 40 expect 500, so
     * a 450 px background and its container are both set to 500.
     */
    protected void alignCoverLayout()
    {
        final ViewGroup.LayoutParams blurParams = blurBackground.getLayoutParams();
        final ViewGroup.LayoutParams containerBlurParams = blurBackgroundContainer.getLayoutParams();
        final RelativeLayout.LayoutParams coverImageParams = (RelativeLayout.LayoutParams) coverImage.getLayoutParams();
        final ViewGroup.LayoutParams spacerParams = coverSpacer.getLayoutParams();
        headerContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                headerContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                //compute background size
                int coverImageTopMargin = coverImageParams.topMargin;
                int headerContainerHeight = headerContainer.getMeasuredHeight();
                int margin = CommonUtils.dp2px(context, 10.0F);
                int spacerHeight = spacerParams.height;
                int expectedHeight = coverImageTopMargin + headerContainerHeight + margin + spacerHeight;
                final int backgroundHeight = blurBackground.getMeasuredHeight();
                if (backgroundHeight < expectedHeight)
                {
                    Logging.d(TAG, "高斯模糊背景高度：" + backgroundHeight + "小于书籍详细信息View高度：" + headerContainerHeight +
                            " + 书籍详细信息View的marginTop：" + coverImageTopMargin
                            + " + 圆角矩形白条View高度：" + spacerHeight
                            + " + 10dp的margin：" + margin);
                    blurParams.height = expectedHeight;
                    blurBackground.setLayoutParams(blurParams);
                    containerBlurParams.height = expectedHeight;
                    blurBackgroundContainer.setLayoutParams(containerBlurParams);
                }
            }
        });
    }

    @Override
    public void onScrollChanged(BookDetailScrollView scrollView, int l, int t, int oldl, int oldt)
    {
    }

    /**
     * State 2 forces a fresh VIP query and refreshes prices only if the user is now a member;
     * state 3 refreshes prices directly. Other states, and a failed query, leave the display as it
     * was.
     */
    void openVipAndRefresh()
    {
        if (currentBook != null)
        {
            AppModule.getUserModule().openVIP(this, new VipOpenCallback()
            {
                @Override
                public void onResult(int state)
                {
                    if (state == 2)
                    {
                        AppModule.getUserModule().queryVIPInfo(true, new VipQueryCallback()
                        {
                            @Override
                            public void onSuccess(VipStatus vipStatus)
                            {
                                if (vipStatus != null && vipStatus.isVip())
                                {
                                    updatePriceDisplay();
                                }
                            }

                            @Override
                            public void onError(IflyException e)
                            {

                            }
                        });
                    }
                    else if (state == 3)
                    {
                        updatePriceDisplay();
                    }
                }
            }, "10", getLogBundle());
        }
    }

    @Override
    @SuppressLint("CheckResult")
    protected void onResume()
    {
        // updateDownloadButton returns early until a book has loaded, so the first resume before
        // the detail arrives does nothing visible.
        super.onResume();

        updateDownloadButton();

        ShelfManager.getInstance().isOnShelf(bookId).subscribe(new Consumer<Boolean>()
        {
            @Override
            public void accept(Boolean aBoolean) throws Exception
            {
                onShelfChecked(aBoolean);
            }

            public void onShelfChecked(Boolean on) throws Exception
            {
                // The "already on shelf" state is applied only when the book is on the shelf; this
                // callback does not revert it when the book has been removed.
                if (on)
                {
                    showAlreadyOnShelf();
                }
                if (currentBook != null)
                {
                    currentBook.setVisibility(on);
                }
                if (resumedOnce)
                {
                    return;
                }
                resumedOnce = false;
                if (currentBook != null)
                {
                    updatePriceDisplay();
                }
            }
        });
    }

    /**
     * Loads the cover with a cross-fade and 4-pixel rounded corners, then makes the blur layers
     * INVISIBLE rather than GONE, so they keep their space and alignCoverLayout can still size
     * them.
     */
    private void loadCover()
    {
        if (currentBook.isVIPFree())
        {
            vipFreeBadge.setVisibility(View.VISIBLE);
        }
        else
        {
            vipFreeBadge.setVisibility(View.GONE);
        }
        String cover = BookUrlHelper.getCoverUrl(coverImage, currentBook);

        com.bumptech.glide.Glide.with(context)
                .load(cover)
                .transition(DrawableTransitionOptions.withCrossFade())
                .apply(CoverTransforms.roundCorner(4))
                .into(coverImage);
        hideCoverImages();
    }

    protected void hideCoverImages()
    {
        blurBackground.setVisibility(View.INVISIBLE);
        blurBackgroundContainer.setVisibility(View.INVISIBLE);
    }

    private void showTitle()
    {
        if (!StringUtils.isBlank(currentBook.name))
        {
            nameView.setText(currentBook.name);
            titleView.setText(currentBook.name);
        }
    }

    /**
     * Rounds the score to one decimal and maps it onto a five-star bar in half-star steps: exact
     * even scores give whole stars, and anything between gives the half star below. For example,
     * "7.65" rounds to 7.7, which is below 8, so the bar shows 3.5. The integer part and the first
     * decimal are then drawn as digit images. A score of 10 or more shows five stars with the "1"
     * and "0" images and hides the decimal part.
     */
    private void showRating()
    {
        BigDecimal score = NumberUtils.parseBigDecimal(currentBook.scores, BigDecimal.ZERO);
        score = score.setScale(1, BigDecimal.ROUND_HALF_UP);
        final float rating = score.floatValue();
        if (rating <= 0)
        {
            ratingContainer.setVisibility(View.GONE);
        }
        else
        {
            ratingContainer.setVisibility(View.VISIBLE);
            if (rating >= 10)
            {
                ratingBar.setRating(5);
                scoreTensImage.setImageResource(getScoreDrawable(1));
                scoreUnitsImage.setImageResource(getScoreDrawable(0));
                scoreDecimalLayout.setVisibility(View.GONE);
            }
            else
            {
                if (rating < 2)
                {
                    ratingBar.setRating(0.5f);
                }
                else if (rating == 2)
                {
                    ratingBar.setRating(1);
                }
                else if (rating < 4)
                {
                    ratingBar.setRating(1.5f);
                }
                else if (rating == 4)
                {
                    ratingBar.setRating(2);
                }
                else if (rating < 6)
                {
                    ratingBar.setRating(2.5f);
                }
                else if (rating == 6)
                {
                    ratingBar.setRating(3);
                }
                else if (rating < 8)
                {
                    ratingBar.setRating(3.5f);
                }
                else if (rating == 8)
                {
                    ratingBar.setRating(4);
                }
                else
                {
                    ratingBar.setRating(4.5f);
                }

                int s = score.intValue();
                scoreTensImage.setImageResource(getScoreDrawable(s));
                // The float subtraction is inexact (7.7f − 7 is about 0.6999998), so it is rounded
                // to one decimal before being multiplied by ten, giving the digit 7 rather than 6.
                BigDecimal decimal = BigDecimal.valueOf(rating - s);
                decimal = decimal.setScale(1, BigDecimal.ROUND_HALF_UP);
                decimal = decimal.multiply(BigDecimal.TEN);
                scoreUnitsImage.setImageResource(getScoreDrawable(decimal.intValue()));
                scoreDecimalLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Maps a single digit to its image; anything outside 0–9 returns 0.
     */
    private int getScoreDrawable(int i)
    {
        switch (i)
        {
            case 0:
                return R.drawable.ic_score_0;
            case 1:
                return R.drawable.ic_score_1;
            case 2:
                return R.drawable.ic_score_2;
            case 3:
                return R.drawable.ic_score_3;
            case 4:
                return R.drawable.ic_score_4;
            case 5:
                return R.drawable.ic_score_5;
            case 6:
                return R.drawable.ic_score_6;
            case 7:
                return R.drawable.ic_score_7;
            case 8:
                return R.drawable.ic_score_8;
            case 9:
                return R.drawable.ic_score_9;
            default:
                return 0;
        }
    }

    /**
     * Hides the author label or the category when its text is blank. When both fit on one row, it
     * measures their text and, if together they exceed the header width minus 36dp, caps whichever
     * is longer. For example, with 300 available, an author of 200 and a category of 120, only the
     * author exceeds the half width of 150, so the author is limited to 300 − 120 = 180. If both
     * exceed half, each gets 150.
     */
    private void showAuthorAndCategory()
    {
        if (StringUtils.isNotBlank(currentBook.author))
        {
            authorView.setText(currentBook.author);
        }
        else
        {
            authorLabel.setVisibility(View.GONE);
            authorDivider.setVisibility(View.GONE);
        }

        if (StringUtils.isNotBlank(currentBook.secondCategory))
        {
            categoryView.setText(currentBook.secondCategory);
        }
        else
        {
            categoryView.setVisibility(View.GONE);
            authorDivider.setVisibility(View.GONE);
        }

        if (authorView.getVisibility() == View.VISIBLE &&
                categoryView.getVisibility() == View.VISIBLE)
        {
            float authorWidth = measureTextWidth(currentBook.author, authorView.getPaint());
            float secondCategoryWidth = measureTextWidth(currentBook.secondCategory, categoryView.getPaint());

            int totalWidth = headerContainer.getMeasuredWidth() - CommonUtils.dp2px(context, 36.0F);
            if (authorWidth + secondCategoryWidth > totalWidth)
            {
                int halfTotal = totalWidth / 2;
                RelativeLayout.LayoutParams authorParams = (RelativeLayout.LayoutParams) authorView.getLayoutParams();
                RelativeLayout.LayoutParams secondCategoryParams = (RelativeLayout.LayoutParams) categoryView.getLayoutParams();
                if (authorWidth > halfTotal && secondCategoryWidth > halfTotal)
                {
                    authorParams.width = totalWidth / 2;
                    secondCategoryParams.width = totalWidth / 2;
                    authorView.setLayoutParams(authorParams);
                    categoryView.setLayoutParams(secondCategoryParams);
                }
                else if (authorWidth > halfTotal)
                {
                    authorParams.width = (int) (totalWidth - secondCategoryWidth);
                    authorView.setLayoutParams(authorParams);
                }
                else if (secondCategoryWidth > halfTotal)
                {
                    secondCategoryParams.width = (int) (totalWidth - authorWidth);
                    categoryView.setLayoutParams(secondCategoryParams);
                }
            }
        }
    }

    /**
     * Sums the per-character advance widths from the paint; blank or null text measures as 0.
     */
    private static float measureTextWidth(String text, Paint paint)
    {
        float result = 0;

        if (!StringUtils.isBlank(text))
        {
            float[] textWidths = new float[text.length()];
            paint.getTextWidths(text, textWidths);

            for (float eachValue : textWidths)
            {
                result += eachValue;
            }
        }

        return result;
    }

    protected void showWordsAndStatus()
    {
        if (currentBook.isPublisherBook())
        {
            wordsView.setVisibility(View.GONE);
            wordsDivider.setVisibility(View.GONE);
            serialStatusView.setVisibility(View.GONE);
        }
        else
        {
            String words = currentBook.getWords();
            // A non-numeric word count parses as −1, so it is hidden just like zero.
            long wordNum = NumberUtils.parseLong(words, -1L);
            if (wordNum <= 0)
            {
                wordsView.setVisibility(View.GONE);
                wordsDivider.setVisibility(View.GONE);
            }
            else
            {
                String wanUnit = IflyHelper.wordsToWanUnit(words);
                wordsView.setText(getString(R.string.book_words, wanUnit));
            }

            // A blank serial status hides the status and the words divider; otherwise the status
            // is shown trimmed.
            if (!StringUtils.isNotBlank(currentBook.getSerialStatus()))
            {
                serialStatusView.setVisibility(View.GONE);
                wordsDivider.setVisibility(View.GONE);
            }
            else
            {
                serialStatusView.setText(currentBook.getSerialStatus().trim());
            }
        }
    }

    /**
     * The first text goes into priceView and is struck through; the second goes into
     * originalPriceView as the effective price or a label. The vip_free label gets a fixed
     * highlight color, and any other text gets the standard info color. The charge-mode checks
     * follow the same order as showChargePrice.
     */
    private void showPriceLabels(String priceText, String originalPriceText)
    {
        if (getString(R.string.vip_free).equals(originalPriceText))
        {
            originalPriceView.setTextColor(Color.parseColor("#FF8A00"));
        }
        else
        {
            originalPriceView.setTextColor(getResources().getColor(R.color.book_detail_book_info_color));
        }
        if (currentBook.isChargeByChapter())
        {
            showChapterPrice(priceText, originalPriceText);
        }
        if (currentBook.isChargeByBook())
        {
            showBookPrice(priceText, originalPriceText);
        }
    }

    /**
     * setFlags replaces all paint flags with anti-aliasing plus strike-through. A second text that
     * does not parse as a number, such as a free or discount label, is shown raw; a numeric one is
     * wrapped in the per-chapter price format.
     */
    protected void showChapterPrice(String priceText, String originalPriceText)
    {
        BigDecimal price = NumberUtils.parseBigDecimal(originalPriceText, null);
        priceView.setText(getString(R.string.price_chapter, priceText, currencyName));
        priceView.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG | Paint.STRIKE_THRU_TEXT_FLAG);
        priceView.setVisibility(View.VISIBLE);
        if (price == null)
        {
            originalPriceView.setText(originalPriceText);
            originalPriceView.setVisibility(View.VISIBLE);
        }
        else
        {
            originalPriceView.setText(getString(R.string.price_chapter, originalPriceText, currencyName));
            originalPriceView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same as showChapterPrice, but uses the whole-book price format, which takes no currency
     * argument.
     */
    protected void showBookPrice(String priceText, String originalPriceText)
    {
        BigDecimal price = NumberUtils.parseBigDecimal(originalPriceText, null);

        priceView.setText(getString(R.string.price_book, priceText));
        priceView.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG | Paint.STRIKE_THRU_TEXT_FLAG);
        priceView.setVisibility(View.VISIBLE);
        if (price == null)
        {
            originalPriceView.setText(originalPriceText);
            originalPriceView.setVisibility(View.VISIBLE);
        }
        else
        {
            originalPriceView.setText(getString(R.string.price_book, originalPriceText));
            originalPriceView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Formats with at most one decimal place, so 16.00 becomes "16" and 12.8 stays "12.8". Charge
     * by book is checked first. If the book has neither charge mode, only the bare number is
     * returned.
     */
    private String formatPriceText(BigDecimal price, Book book){
        String priceByVipDiscountTxt = new DecimalFormat("#.#").format(price);
        if (book.isChargeByBook())
        {
            priceByVipDiscountTxt = getString(R.string.price_book, priceByVipDiscountTxt);
        }
        else if (book.isChargeByChapter())
        {
            priceByVipDiscountTxt = getString(R.string.price_chapter, priceByVipDiscountTxt, currencyName);
        }
        return priceByVipDiscountTxt;
    }

    /**
     * Switches the shelf button to a disabled, half-transparent "already on shelf" state; no shown
     * code restores it.
     */
    private void showAlreadyOnShelf()
    {
        shelfButtonText.setText(R.string.already_shelf);
        shelfButton.setClickable(false);
        ViewUtils.setAlpha(shelfButton, 0.5f);
    }

    /**
     * Source 3 hides the download controls entirely. Otherwise the button is enabled only when
     * online, not yet downloaded and published. Epub books are checked by id; text books are
     * checked against textCatalog, which is why this runs again when the catalog arrives.
     */
    private void updateDownloadButton()
    {
        if (currentBook == null)
        {
            return;
        }

        if (currentBook.bookSource == 3)
        {
            downloadButton.setVisibility(View.GONE);
            downloadTextView.setVisibility(View.GONE);
        }
        else
        {
            boolean isConnectedNetwork = IflyHelper.isConnectNetwork(this);
            boolean isAlreadyDownload = currentBook.isEpubBook() ?
                    AudioStorage.isEpubDownloaded(currentBook.bookId) : AudioStorage.getInstance().isDownloaded(currentBook, textCatalog, 2);
            if (isConnectedNetwork && !isAlreadyDownload)
            {
                downloadButton.setClickable(true);
                ViewUtils.setAlpha(downloadButton, 1f);
            }
            else
            {
                downloadButton.setClickable(false);
                ViewUtils.setAlpha(downloadButton, 0.5f);
            }
            if (!currentBook.isPublished())
            {
                downloadButton.setClickable(false);
                ViewUtils.setAlpha(downloadButton, 0.5f);
            }
            if (isAlreadyDownload)
            {
                downloadTextView.setText(getString(R.string.chapters_already_downloaded));
            }
            else
            {
                downloadTextView.setText(getString(R.string.download_text_content));
            }
        }
    }

    /**
     * Sharing requires both a published book and the global share flag. When disabled, the button
     * is dimmed, made unclickable and relabelled.
     */
    protected void updateShareButton()
    {
        boolean canShare = currentBook.isPublished() && ConfigFlags.isShareEnabled();
        if (canShare)
        {
            shareButton.setClickable(true);
            shareTextView.setText("分享");
        }
        else
        {
            ViewUtils.setAlpha(shareButton, 0.5f);
            shareButton.setClickable(false);
            shareTextView.setText("暂不支持分享");
        }
    }

    /**
     * The line count is only known after layout, so it is read in a one-shot global layout
     * listener. More than three lines collapses the text to three and shows the toggle. The count
     * is stored in the toggle's tag for clickDescription. With three lines or fewer, the toggle is
     * INVISIBLE, keeping its space.
     */
    protected void showDescription()
    {
        if (StringUtils.isEmpty(currentBook.description))
        {
            descriptionView.setVisibility(View.GONE);
        }

        else
        {
            descriptionView.setText(EMPTY_SPACE + currentBook.description);
            descriptionView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    descriptionView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    Logging.d(TAG, "onGlobalLayout()");
                    int lineCount = descriptionView.getLineCount();
                    if (lineCount > 3)
                    {
                        descriptionView.setLines(3);
                        descriptionToggle.setVisibility(View.VISIBLE);
                        descriptionToggle.setTag(lineCount);
                    }
                    else
                    {
                        descriptionToggle.setVisibility(View.INVISIBLE);
                        descriptionToggle.setTag(lineCount);
                    }
                }
            });
        }
    }

    /**
     * A serialized book shows its latest chapter name and a relative update time, highlighted when
     * the update is less than three days old (259,200,000 ms). Any other book shows a total
     * chapter count and no time.
     */
    private void showLatestChapter()
    {
        long updateTime = DateTimeUtil.timeDateToMills(currentBook.getUpdateTime());
        if (Book.isSerialize(currentBook))
        {
            latestChapterView.setText(currentBook.latestChapterName);
            updateTimeView.setText(formatTime2(updateTime));
            if (System.currentTimeMillis() - updateTime < 1000 * 60 * 60 * 24 * 3)
            {
                updateTimeView.setTextColor(getResources().getColor(R.color.book_red));
            }
            else
            {
                updateTimeView.setTextColor(getResources().getColor(R.color.gray_9));
            }
        }
        else
        {
            updateTimeView.setText("");
            latestChapterView.setText(getString(R.string.full_text, currentBook.getLatestChapterCount()));
        }
    }

    /**
     * Turns a past timestamp into a relative update label. For example, 30 seconds ago gives the
     * one-minute text; 25 minutes ago is 1,500,000 / 60 / 1000 = 25 minutes; 5 hours gives 5
     * hours; a date within the last calendar month gives whole days; anything older falls back to
     * the serializing label. A future timestamp yields a negative difference and so takes the
     * first case.
     */
    public static String formatTime2(long curTime)
    {
        String resultTime = "";
        long time = System.currentTimeMillis() - curTime;
        if (time < 60 * 1000)
        {
            resultTime = "1分钟前更新";
            return resultTime;
        }
        if (time < 60 * 60 * 1000)
        {
            time = time / 60;
            resultTime = String.valueOf(time / 1000) + "分钟前更新";
            return resultTime;
        }
        if (time < 24 * 60 * 60 * 1000)
        {
            time = time / (60 * 60 * 1000);
            resultTime = String.valueOf(time) + "小时前更新";
            return resultTime;
        }
        Date date = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.MONTH, -1);
        Date monDate = cal.getTime();
        if (monDate.getTime() < curTime)
        {
            resultTime = String.valueOf(time / (24 * 60 * 60 * 1000)) + "天之前更新";
            return resultTime;
        }
        return "连载中";
    }

    /**
     * Creates the presenter once. Each loaded response replaces recommendReturn and redraws the
     * current page; a failure hides the whole recommendation section.
     */
    private void initRecommendPresenter()
    {
        if (recommendPresenter == null)
        {
            recommendPresenter = new RecommendPresenter();
            recommendPresenter.attachView(new RecommendPresenter.RecommendView()
            {
                @Override
                public void onRecommendLoaded(BookRecommendReturn brr)
                {
                    recommendReturn = brr;
                    fillRecommend(getRecommendBooks(recommendPage));
                }

                @Override
                public void onRecommendFailed(String code, String errMsg)
                {
                    hideRecommendSection();
                }
            });
        }
    }

    private void hideRecommendSection()
    {
        recommendTitleView.setVisibility(View.GONE);
        recommendContainer.setVisibility(View.GONE);
        nextGroupButton.setVisibility(View.GONE);
        recommendSection.setVisibility(View.GONE);
    }

    /**
     * 填充数据
     */
    public void fillRecommend(List<BookRecommend> books)
    {
        recommendContainer.removeAllViews();
        if (ListUtils.isEmpty(books))
        {
            hideRecommendSection();
            return;
        }
        LinearLayout layout = null;
        for (int i = 0; i < books.size(); i++)
        {
            if (i % 3 == 0)
            {
                layout = new LinearLayout(this);
                layout.setOrientation(LinearLayout.HORIZONTAL);
                recommendContainer.addView(layout);
            }

            View recommendView = LayoutInflater.from(this).inflate(R.layout.book_recommend, layout, false);
            TextView nameText = (TextView) recommendView.findViewById(R.id.name);
            ImageView recommendImage = (ImageView) recommendView.findViewById(R.id.recommendImage);
            ImageView isAudio = (ImageView) recommendView.findViewById(R.id.is_audio);
            String coverUrl = BookUrlHelper.getCoverUrl(recommendImage, books.get(i));
            ImageLoader.load(coverUrl, recommendImage, R.drawable.book_cover_default, R.drawable.book_cover_default);
            nameText.setText(books.get(i).getName());

            if (!books.get(i).isAudio())
            {
                isAudio.setVisibility(View.GONE);
            }
            else
            {
                isAudio.setVisibility(View.VISIBLE);
            }

            //宽度
            int width = (CommonUtils.getScreenWidth(this) - CommonUtils.dp2px(this, 50.0F)) / 3;
            LinearLayout.LayoutParams recommendParams = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);

            recommendParams.width = 0;
            recommendParams.weight = 1.0f;
            recommendParams.setMargins(0, 0, CommonUtils.dp2px(this, 10), CommonUtils.dp2px(this, 10));
            recommendView.setLayoutParams(recommendParams);
            recommendView.setTag(books.get(i).getId());
            // 点击打开推荐书籍
            recommendView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    BookActionLogger.logRecommendClick(getPagePath());
                    BookDetailActivity.start(BookDetailActivity.this, v.getTag().toString(), getLogBundle());
                }
            });
            layout.addView(recommendView);
        }
    }

    /**
     * Returns a window of six books starting at page × 6 modulo the list size, wrapping to the
     * start. For example, with 10 books, page 1 starts at 6 and gives 6, 7, 8, 9, 0, 1, and page 2
     * starts at 12 % 10 = 2. Six or fewer books are returned whole and the next-group button is
     * hidden; an empty or missing list returns nothing, so fillRecommend hides the section.
     */
    private List<BookRecommend> getRecommendBooks(int page)
    {
        List<BookRecommend> list = new ArrayList<>();

        if (recommendReturn != null && recommendReturn.getBooks() != null &&
                recommendReturn.getBooks().size() != 0)
        {
            //当前位置
            int startPosition = (page * 6) % (recommendReturn.getBooks().size());

            if (6 >= recommendReturn.getBooks().size())
            {
                nextGroupButton.setVisibility(View.GONE);
                list.addAll(recommendReturn.getBooks());
            }
            else
            {
                //拿6个数据
                for (int i = 0; i < 6; i++, startPosition++)
                {
                    if (startPosition == recommendReturn.getBooks().size())
                    {
                        startPosition = 0;
                    }
                    list.add(recommendReturn.getBooks().get(startPosition));
                }
                nextGroupButton.setVisibility(View.VISIBLE);
            }
        }

        return list;
    }

    /**
     * A blocked book only shows a toast. Otherwise it runs the login check, then needs a network
     * connection, and proceeds to the purchase flow only when isShowFlowDialog returns false.
     */
    private void onDownloadClick()
    {
        if (currentBook != null)
        {
            if (currentBook.isBlocked())
            {
                showToast(R.string.off_shelf_not_support_download);
            }
            else
            {
                LoginChecker.check();
                if (!IflyHelper.isConnectNetwork(context))
                {
                    showToast(R.string.network_not_available);
                }
                else if (!UpdateManager.getInstance().isShowFlowDialog(context))
                {
                    loadBookAndDownload();
                }
            }
        }
    }

    /**
     * 显示版权信息
     */
    private void showCopyrightInfo(CopyRightInfo copyRightInfo)
    {
        if (copyRightInfo == null || !copyRightInfo.isShow())
        {
            copyrightWordsView.setVisibility(View.GONE);
            copyrightSizeView.setVisibility(View.GONE);
            copyrightDateView.setVisibility(View.GONE);
            copyrightPublisherView.setVisibility(View.GONE);
            copyrightNumberView.setVisibility(View.GONE);
            copyrightNameView.setVisibility(View.GONE);
            copyrightContentView.setVisibility(View.GONE);
            copyrightContainer.setVisibility(View.GONE);
            return;
        }

        if (currentBook.isPublisherBook())
        {
            copyrightContainer.setVisibility(View.VISIBLE);
            if (!StringUtils.isBlank(copyRightInfo.getName()))
            {
                copyrightNameView.setVisibility(View.VISIBLE);
                copyrightNameView.setText(copyRightInfo.getName());
            }
            else
            {
                copyrightNameView.setVisibility(View.GONE);
            }

            if (!StringUtils.isBlank(copyRightInfo.getContent()))
            {
                copyrightContentView.setVisibility(View.VISIBLE);
                copyrightContentView.setText(getString(R.string.declare, copyRightInfo.getContent()));
            }
            else
            {
                copyrightContentView.setVisibility(View.GONE);
            }

            if (!StringUtils.isBlank(currentBook.words))
            {
                copyrightWordsView.setVisibility(View.VISIBLE);
                copyrightWordsView.setText(getString(R.string.book_word_count, IflyHelper.wordsToWanUnit(currentBook.words)));
            }
            else
            {
                copyrightWordsView.setVisibility(View.GONE);
            }

            if (!StringUtils.isBlank(copyRightInfo.fileSize))
            {
                copyrightSizeView.setVisibility(View.VISIBLE);
                copyrightSizeView.setText(getString(R.string.book_size, copyRightInfo.fileSize));
            }
            else
            {
                copyrightSizeView.setVisibility(View.GONE);
            }

            // A non-positive publish date is treated as absent.
            if (copyRightInfo.publishDate > 0)
            {
                copyrightDateView.setVisibility(View.VISIBLE);
                copyrightDateView.setText(getString(R.string.book_publish_time, DateTimeUtil.millsToNYR(copyRightInfo.publishDate)));
            }
            else
            {
                copyrightDateView.setVisibility(View.GONE);
            }

            if (!StringUtils.isBlank(copyRightInfo.publisher))
            {
                copyrightPublisherView.setVisibility(View.VISIBLE);
                copyrightPublisherView.setText(getString(R.string.book_publisher, copyRightInfo.publisher));
            }
            else
            {
                copyrightPublisherView.setVisibility(View.GONE);
            }

            if (!StringUtils.isBlank(copyRightInfo.bookNumber))
            {
                copyrightNumberView.setVisibility(View.VISIBLE);
                copyrightNumberView.setText(getString(R.string.book_number, copyRightInfo.bookNumber));
            }
            else
            {
                copyrightNumberView.setVisibility(View.GONE);
            }
        }
        else
        {
            copyrightWordsView.setVisibility(View.GONE);
            copyrightSizeView.setVisibility(View.GONE);
            copyrightDateView.setVisibility(View.GONE);
            copyrightPublisherView.setVisibility(View.GONE);
            copyrightNumberView.setVisibility(View.GONE);
            copyrightNameView.setVisibility(View.VISIBLE);
            copyrightContentView.setVisibility(View.VISIBLE);
            copyrightContainer.setVisibility(View.VISIBLE);
            copyrightNameView.setText(copyRightInfo.getName());
            copyrightContentView.setText(copyRightInfo.getContent());
        }
    }

    public void backClick()
    {
        finish();
    }

    public void quickPlayClicked()
    {
        quickPlay();
    }

    /**
     * 点击封面时调用此方法
     */
    public void bookCoverClick()
    {
        if (currentBook != null)
        {
            BookReadListenActivity.readBook(this, currentBook, "from_book_detail", getLogBundle());
            // 书籍详情进阅读界面埋点
            BookActionLogger.logCoverClick(getPagePath(), currentBook);
            PageStatistics.logRead(currentBook);
        }
    }

    /**
     * 作者详情按钮
     */
    public void authorClick()
    {
        if (currentBook != null)
        {
            // Authors with a home page open their detail page by id; otherwise a search for the
            // author's name is opened.
            if (currentBook.isHomePage())
            {
                AuthorDetailActivity.start(this, currentBook.getAuthorId(), getLogBundle());
            }
            else
            {
                SearchActivity.start(this, currentBook.getAuthor(), getLogBundle());
            }
        }
    }

    /**
     * 点击书籍类型时调用此方法
     */
    public void bookTypeClick()
    {
        if (currentBook != null)
        {
            String name = currentBook.getSecondCategory();
            // The category list page is addressed by both category ids, plus a fixed d_from value.
            String url = ConfigManager.buildPageUrl("/pages/sub/sortList.html?firstCategoryId=" +
                    currentBook.getFirstCategoryId() + "&secondCategoryId=" + currentBook.getSecondCategoryId() + "&d_from=2");
            String pageId = "PAGE_CATEGORY_" + currentBook.getSecondCategoryId();

            HMWebViewActivity.start(context, name, url, pageId, currentBook.getSecondCategoryId());
        }
    }

    /**
     * 添加到我的书架
     */
    @SuppressLint("CheckResult")
    public void onAddShelfClicked()
    {
        if (currentBook == null)
        {
            return;
        }
        ShelfManager.getInstance().queryBook(bookId).subscribe(new Consumer<IBook>()
        {
            @Override
            public void accept(IBook iBook) throws Exception
            {
                onBookLoaded(iBook);
            }

            public void onBookLoaded(IBook book) throws Exception
            {
                addBookToShelf((Book) book);
            }
        }, new Consumer<Throwable>()
        {
            @Override
            public void accept(Throwable throwable) throws Exception
            {
                onLoadError(throwable);
            }

            public void onLoadError(Throwable throwable) throws Exception
            {
                addBookToShelf(null);
            }
        });
    }

    /**
     * 添加书籍到书架
     */
    @SuppressLint("CheckResult")
    private void addBookToShelf(Book book)
    {
        BookActionLogger.logAddShelf(getPagePath());
        if (book != null)
        {
            book.chargeMode = currentBook.chargeMode;
            currentBook = book;
        }
        if (currentBook != null)
        {
            //update last read time
            currentBook.setLastReadTime(DateTimeUtil.getServerTime());
            //When add to shelf ,set visible
            currentBook.setVisibility(true);
            applyReadType();
        }
        //call service
        ShelfManager.getInstance().addBook((IBook) currentBook).subscribe(new Consumer<DTO<RxVoid>>()
        {
            @Override
            public void accept(DTO<RxVoid> voidDTO) throws Exception
            {
                onShelfSaved(voidDTO);
            }

            public void onShelfSaved(DTO<RxVoid> voidDTO) throws Exception
            {
                ShelfBookCache.getInstance().add(currentBook);
            }
        }, RxUtils.noThrow());

        ShelfAddTracker.trackAddToShelf(getPagePath(), currentBook, getLogBundle());
        showAlreadyOnShelf();
        PreferenceUtils.getInstance().putString("book_vip_type_" + currentBook.bookId, currentBook.vipBookType);
        BookReadStat.reportBookSrcInfo(getPagePath(), currentBook, getLogBundle());
    }

    /**
     * 点击分享按钮
     */
    public void clickShare()
    {
        if (currentBook != null)
        {
            String userId = AppModule.getUserModule().getUserId();
            // Builds the share parameter with both position arguments set to zero.
            String cid = BookUrlHelper.getShareParam(0, 0, currentBook);
            AppModule.getShareModule().shareBook(this, userId, currentBook, cid);
            BookActionLogger.logShare(getPagePath(), currentBook, getLogBundle());
        }
    }

    public void clickOpnDes()
    {
        clickDescription();
    }

    public void onBookDescriptionClicked()
    {
        clickDescription();
    }

    /**
     * 书籍详情展开
     */
    public void clickDescription()
    {
        if (getString(R.string.search_up).equals(descriptionToggle.getText().toString()))
        {
            descriptionView.setLines(3);
            descriptionToggle.setText(R.string.open_description);
            setDrawableRight(descriptionToggle, R.drawable.btn_des_right_down);
        }
        else
        {
            try
            {
                int lines = (Integer) descriptionToggle.getTag();
                if (lines > 3)
                {
                    descriptionView.setLines(lines);
                    descriptionToggle.setText(R.string.search_up);
                    descriptionView.setText(EMPTY_SPACE + currentBook.getDescription());
                    setDrawableRight(descriptionToggle, R.drawable.btn_des_right_up);
                }
            }
            catch (Exception e1)
            {
                ExceptionHandler.handle(e1);
                descriptionView.setLines(10);
            }
        }
    }

    public void bookCatalogClick()
    {
        if (currentBook != null)
        {
            TextCatalogAndBookmarkActivity.start(this, currentBook, "book.detail", getLogBundle());
        }
    }

    /**
     * Moves to the next window of recommendations; getRecommendBooks wraps around, so it cycles
     * through the list.
     */
    public void nextGroupClick()
    {
        if (currentBook != null)
        {
            recommendPage++;
            fillRecommend(getRecommendBooks(recommendPage));
        }
    }

    /**
     * Books that cannot be played show a toast instead of opening the listen screen; no statistics
     * are logged in that case.
     */
    public void onListenBookBtnClicked()
    {
        if (currentBook != null)
        {
            if (!currentBook.canPlay()){
                HMToast.show(context, R.string.book_not_support_read);
            }
            else {
                BookReadListenActivity.listenBook(context, currentBook, "from_book_detail", getLogBundle());
                PageStatistics.logListen(currentBook);
                BookActionLogger.logListenClick(getPagePath(), currentBook);
            }
        }
    }

    public void onReadBookBtnClicked()
    {
        if (currentBook != null)
        {
            BookReadListenActivity.readBook(context, currentBook, "from_book_detail", getLogBundle());
            PageStatistics.logRead(currentBook);
            BookActionLogger.logReadClick(getPagePath(), currentBook);
        }
    }

    public void onClickCprExpTv()
    {
        onDownloadClick();
    }

    private void reportIntoDetail()
    {
        if (currentBook != null)
        {
            PageStatistics.onEvent("PAGE_INTO_BOOK_DETAIL", PageStatistics.getBookParams((IBook) currentBook));
        }
    }

    /**
     * Re-requests details for the same id; the presenter's load callbacks handle the loading and
     * error states again.
     */
    @Override
    public void onClickReload()
    {
        if (detailPresenter != null)
        {
            detailPresenter.requestDetail(bookId);
        }
    }

    @Override
    protected String getStatisticsPageName()
    {
        return "PAGE_BOOK_DETAIL";
    }

    /**
     * Looks up the shelf copy so the purchase dialog can start from the saved reading position; a
     * failed lookup continues with no book.
     */
    private void loadBookAndDownload()
    {
        ShelfManager.getInstance().queryBook(currentBook.getBookId()).subscribe(new Consumer<IBook>()
        {
            @Override
            public void accept(IBook iBook) throws Exception
            {
                onBookLoaded(iBook);
            }

            public void onBookLoaded(IBook book) throws Exception
            {
                showPurchaseDialog((Book) book);
            }
        }, new Consumer<Throwable>()
        {
            @Override
            public void accept(Throwable throwable) throws Exception
            {
                onLoadError(throwable);
            }

            public void onLoadError(Throwable e) throws Exception
            {
                showPurchaseDialog(null);
            }
        });
    }

    /**
     * Returns if the activity is finishing or destroyed, since the lookup that calls it may
     * complete late. A missing shelf copy or a zero chapter id both start from chapter 0. After a
     * successful purchase, the download state is refreshed and the book is added to the shelf.
     */
    @SuppressLint("CheckResult")
    private void showPurchaseDialog(Book book)
    {
        if (currentBook == null || isDestroyed() || isFinishing())
        {
            return;
        }
        int readTextChapterId;
        if (book == null || book.readTextChapterId == 0)
        {
            readTextChapterId = 0;
        }
        else
        {
            readTextChapterId = book.readTextChapterId;
        }
        PurchaseCallback callback = new PurchaseCallback()
        {
            @Override
            public void onFailed(int result)
            {
            }

            @Override
            public void onSuccess()
            {
                updateDownloadButton();
                addBookToShelf(book);
            }
        };

        if (currentBook.isEpubBook())
        {
            new EpubPurchaseDialog(this, currentBook, "加载出错", "11", callback).show();
        }
        else
        {
            new TxtPurchaseDialog(this, currentBook, readTextChapterId, "加载出错", "11", callback).show();
        }
    }

    /**
     * Detaches every presenter that was created, so late responses do not reach the views. It also
     * cancels the countdown, so no tick or finish callback reruns pricing after destruction.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (recommendPresenter != null)
        {
            recommendPresenter.detachView();
        }
        if (detailPresenter != null)
        {
            detailPresenter.detachView();
        }

        cancelFlashSaleTimer();

        if (catalogPresenter != null)
        {
            catalogPresenter.detachView();
        }

        if (readingPresenter != null)
        {
            readingPresenter.detachView();
        }
    }

    @Override
    public String getStatisticsPageName2()
    {
        return getString(R.string.book_detail) + ":" + bookId;
    }

    /**
     * 根据服务记录的阅读tts还是音频赋值readType
     */
    private void applyReadType()
    {
        PlayerService service = HMApp.getPlayer();
        if (service != null)
        {
            IBook lastBook = service.getPlayingBook();
            if (lastBook != null)
            {
                if (lastBook.getBookId().equals(bookId))
                {
                    int readType = currentBook.hasAudio() ? Book.BOOK_READ_TYPE_AUDIO : Book.BOOK_READ_TYPE_TTS;
                    currentBook.setReadType(readType);
                }
                else
                {
                    currentBook.setReadType(Book.BOOK_READ_TYPE_READ);
                }
            }
        }
        if (currentBook.hasAudioAndNoText())
        {
            currentBook.setReadType(Book.BOOK_READ_TYPE_AUDIO);
        }
    }

    /**
     * Epub books have no text catalog here, so nothing is requested for them and textCatalog stays
     * null. The presenter is created once and reused.
     */
    private void loadCatalog()
    {
        if (currentBook == null || currentBook.isEpubBook())
        {
            return;
        }

        if (catalogPresenter == null)
        {
            catalogPresenter = new CatalogPresenter();
            catalogPresenter.attachView(new CatalogPresenter.CatalogView()
            {

                @Override
                public void onCatalogFailed()
                {

                }

                @Override
                public void onCatalogLoaded(ICatalog catalog)
                {
                    // Ignores results that arrive after the activity is no longer valid.
                    if (!checkActivity(BookDetailActivity.this))
                    {
                        return;
                    }
                    // The loop covers only index 0, so only the first catalog entry is prepared;
                    // ListUtils.getItem may yield null, which prepareCatalogItem ignores.
                    for (int i = 0; i < 1; i++)
                    {
                        ICatalogItem item = (ICatalogItem) ListUtils.getItem(catalog.getCatalog(), i);
                        prepareCatalogItem(item);
                    }
                    // The catalog is cast to TextCatalog, which holds because epub books never
                    // reach this request.
                    textCatalog = (TextCatalog) catalog;
                    updateDownloadButton();
                }
            });
        }
        catalogPresenter.requestCatalog(currentBook);
    }

    /**
     * Loads the given chapter in advance through a reading presenter that has no view attached;
     * the presenter is created on first use and bound to currentBook at that moment.
     */
    private void prepareCatalogItem(ICatalogItem item)
    {
        if (item != null)
        {
            if (readingPresenter == null)
            {
                readingPresenter = new ReadingPresenter(currentBook);
                readingPresenter.attachView(null);
            }
            readingPresenter.loadChapter(currentBook, item);
        }
    }
}
