/*
 * Wires up the book detail screen on top of BookDetailActivity. It reads the book id from the
 * launching Intent, inflates activity_book_detail, assigns the inherited view fields and sends
 * each click to a handler method of the parent. In onCreate, annotationHelper_ is made the current
 * notifier so that init_ registers this activity with it. The later setContentView call then fires
 * onViewChanged, which does the binding and ends by calling the parent's setView(). The static
 * intent(...) factories return an IntentBuilder that starts this screen from a Context, a platform
 * Fragment or a support Fragment.
 */
package com.alnedex.hmreader.app.biz.book.detail.ui;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.iflytek.lab.widget.ImageTextView;
import com.alnedex.hmreader.app.biz.book.search.ui.FlowLayout;
import com.alnedex.hmreader.common.widget.BookDetailScrollView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class BookDetailActivity_ extends com.alnedex.hmreader.app.biz.book.detail.ui.BookDetailActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Key of the book id extra. loadBookDetail reads the same key as a literal string, so the two
     * must stay equal.
     */
    public static final String BOOK_ID_EXTRA = "bookId";
    /**
     * Holds the listeners that register while it is the current notifier (this activity, through
     * init_) and calls them after each setContentView variant below.
     */
    private final OnViewChangedNotifier annotationHelper_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes annotationHelper_ the current notifier so the registration inside init_ lands
        // here. The previous notifier is kept so it can be restored once super.onCreate returns.
        OnViewChangedNotifier previousValue = OnViewChangedNotifier.replaceNotifier(annotationHelper_);
        // Runs before super.onCreate, so bookId is already filled from the Intent when the
        // parent's onCreate executes.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Restores the prior notifier, so listeners registered by other components after this
        // point are not attached to annotationHelper_.
        OnViewChangedNotifier.replaceNotifier(previousValue);
        // Inflation happens only after the swap-back, and the override below then triggers
        // onViewChanged. Until this line has run, every view field assigned in onViewChanged is
        // still unset.
        setContentView(com.alnedex.hmreader.R.layout.activity_book_detail);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Lookup used by onViewChanged. findViewById returns null for an id that is absent from
        // the current content view, and the null checks there allow for that.
        return findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        // Registers with whichever notifier is current, which onCreate has just set to
        // annotationHelper_.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Only copies the bookId extra into the bookId field; it touches no views.
        loadBookDetail();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each setContentView variant notifies after the parent call. Replacing the content view
        // therefore re-runs onViewChanged: every field is re-bound, every listener re-attached and
        // setView() called again.
        annotationHelper_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        annotationHelper_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        annotationHelper_.notifyViewChanged(this);
    }

    public static BookDetailActivity_.IntentBuilder intent(Context context) {
        return new BookDetailActivity_.IntentBuilder(context);
    }

    /**
     * The fragment is kept so that startForResult delivers the result to that fragment's
     * onActivityResult instead of its host activity's.
     */
    public static BookDetailActivity_.IntentBuilder intent(Fragment fragment) {
        return new BookDetailActivity_.IntentBuilder(fragment);
    }

    public static BookDetailActivity_.IntentBuilder intent(android.support.v4.app.Fragment supportFragment) {
        return new BookDetailActivity_.IntentBuilder(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        titleView = ((TextView) hasViews.internalFindViewById(com.alnedex.hmreader.R.id.book_detail_title));
        blurBackground = ((ImageView) hasViews.internalFindViewById(com.alnedex.hmreader.R.id.book_cover_blur_image));
        blurBackgroundContainer = ((View) hasViews.internalFindViewById(com.alnedex.hmreader.R.id.book_cover_blur_image_mask));
        coverImage = ((ImageView) hasViews.internalFindViewById(com.alnedex.hmreader.R.id.book_cover));
        nameView = ((TextView) hasViews.internalFindViewById(com.alnedex.hmreader.R.id.book_name));
        authorView = ((TextView) hasViews.internalFindViewById(com.alnedex.hmreader.R.id.book_author));
        authorLabel = ((TextView) hasViews.internalFindViewById(com.alnedex.hmreader.R.id.bookAuthorTag));
        categoryView = ((TextView) hasViews.internalFindViewById(com.alnedex.hmreader.R.id.book_type));
        wordsView = ((TextView) hasViews.internalFindViewById(com.alnedex.hmreader.R.id.book_words));
        serialStatusView = ((TextView) hasViews.internalFindViewById(com.alnedex.hmreader.R.id.book_status));
        priceView = ((TextView) hasViews.internalFindViewById(com.alnedex.hmreader.R.id.price_tv));
        originalPriceView = ((TextView) hasViews.internalFindViewById(com.alnedex.hmreader.R.id.promotion_price));
        readButtonText = ((TextView) hasViews.internalFindViewById(com.alnedex.hmreader.R.id.readBook));
        listenButtonText = ((TextView) hasViews.internalFindViewById(com.alnedex.hmreader.R.id.listenBook));
        shelfButtonText = ((TextView) hasViews.internalFindViewById(com.alnedex.hmreader.R.id.add_shelf));
        shelfButton = ((LinearLayout) hasViews.internalFindViewById(com.alnedex.hmreader.R.id.add_shelf_layout));
        descriptionView = ((TextView) hasViews.internalFindViewById(com.alnedex.hmreader.R.id.book_description));
        descriptionToggle = ((TextView) hasViews.internalFindViewById(com.alnedex.hmreader.R.id.open_des));
        statusTextView = ((TextView) hasViews.internalFindViewById(com.alnedex.hmreader.R.id.book_catalog));
        latestChapterView = ((TextView) hasViews.internalFindViewById(com.alnedex.hmreader.R.id.text_chapter_status));
        updateTimeView = ((TextView) hasViews.internalFindViewById(com.alnedex.hmreader.R.id.text_update_time));
        recommendContainer = ((LinearLayout) hasViews.internalFindViewById(com.alnedex.hmreader.R.id.guess_layout));
        nextGroupButton = ((ImageTextView) hasViews.internalFindViewById(com.alnedex.hmreader.R.id.next_group));
        recommendTitleView = ((TextView) hasViews.internalFindViewById(com.alnedex.hmreader.R.id.guess));
        copyrightNameView = ((TextView) hasViews.internalFindViewById(com.alnedex.hmreader.R.id.copyright_title));
        copyrightContentView = ((TextView) hasViews.internalFindViewById(com.alnedex.hmreader.R.id.copyright));
        copyrightWordsView = ((TextView) hasViews.internalFindViewById(com.alnedex.hmreader.R.id.book_word_count));
        copyrightSizeView = ((TextView) hasViews.internalFindViewById(com.alnedex.hmreader.R.id.book_size));
        copyrightDateView = ((TextView) hasViews.internalFindViewById(com.alnedex.hmreader.R.id.book_publish_time));
        copyrightPublisherView = ((TextView) hasViews.internalFindViewById(com.alnedex.hmreader.R.id.book_publisher));
        copyrightNumberView = ((TextView) hasViews.internalFindViewById(com.alnedex.hmreader.R.id.book_number));
        copyrightContainer = ((View) hasViews.internalFindViewById(com.alnedex.hmreader.R.id.divider5));
        scrollView = ((BookDetailScrollView) hasViews.internalFindViewById(com.alnedex.hmreader.R.id.scrollview));
        headerLayout = ((RelativeLayout) hasViews.internalFindViewById(com.alnedex.hmreader.R.id.title));
        contentDivider = ((View) hasViews.internalFindViewById(com.alnedex.hmreader.R.id.bottom_bar));
        shareButton = ((View) hasViews.internalFindViewById(com.alnedex.hmreader.R.id.btn_share));
        shareTextView = ((TextView) hasViews.internalFindViewById(com.alnedex.hmreader.R.id.share_text));
        downloadButton = ((View) hasViews.internalFindViewById(com.alnedex.hmreader.R.id.btn_download));
        downloadTextView = ((TextView) hasViews.internalFindViewById(com.alnedex.hmreader.R.id.textview_download_chapters));
        vipFreeBadge = ((ImageView) hasViews.internalFindViewById(com.alnedex.hmreader.R.id.is_vip));
        flashSaleView = ((TextView) hasViews.internalFindViewById(com.alnedex.hmreader.R.id.promotion_count_down_view));
        promotionContainer = ((LinearLayout) hasViews.internalFindViewById(com.alnedex.hmreader.R.id.start_vip_combin));
        promotionTextView = ((TextView) hasViews.internalFindViewById(com.alnedex.hmreader.R.id.start_vip));
        recommendSection = ((View) hasViews.internalFindViewById(com.alnedex.hmreader.R.id.divider4));
        playButton = ((View) hasViews.internalFindViewById(com.alnedex.hmreader.R.id.listen_book_layout));
        extraView = ((View) hasViews.internalFindViewById(com.alnedex.hmreader.R.id.read_book_layout));
        ratingContainer = ((View) hasViews.internalFindViewById(com.alnedex.hmreader.R.id.book_score));
        ratingBar = ((RatingBar) hasViews.internalFindViewById(com.alnedex.hmreader.R.id.score_rating_bar));
        scoreTensImage = ((ImageView) hasViews.internalFindViewById(com.alnedex.hmreader.R.id.score_int));
        scoreDecimalLayout = ((View) hasViews.internalFindViewById(com.alnedex.hmreader.R.id.score_point));
        scoreUnitsImage = ((ImageView) hasViews.internalFindViewById(com.alnedex.hmreader.R.id.score_decimal));
        tagLayout = ((FlowLayout) hasViews.internalFindViewById(com.alnedex.hmreader.R.id.book_label_layout));
        headerContainer = ((ViewGroup) hasViews.internalFindViewById(com.alnedex.hmreader.R.id.book_detail_info_layout));
        coverSpacer = ((View) hasViews.internalFindViewById(com.alnedex.hmreader.R.id.round_corner_strip));
        authorDivider = ((View) hasViews.internalFindViewById(com.alnedex.hmreader.R.id.divider1));
        wordsDivider = ((View) hasViews.internalFindViewById(com.alnedex.hmreader.R.id.divider2));
        badgeImage = ((ImageView) hasViews.internalFindViewById(com.alnedex.hmreader.R.id.btn_back));
        placeholderImage = ((ImageView) hasViews.internalFindViewById(com.alnedex.hmreader.R.id.btn_quick));
        copyrightExpireView = ((TextView) hasViews.internalFindViewById(com.alnedex.hmreader.R.id.copyright_expire_tips_tv));
        // Kept only as a local because it is needed just for the catalog click listener below.
        View view_text_chapter_layout = hasViews.internalFindViewById(com.alnedex.hmreader.R.id.text_chapter_layout);
        // A listener is attached only when its view exists in the inflated layout. A layout
        // without that id loses the click instead of crashing.
        if (promotionContainer!= null) {
            promotionContainer.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    // Qualified with BookDetailActivity_.this because a plain this would refer to
                    // the anonymous listener.
                    BookDetailActivity_.this.openVipAndRefresh();
                }

            }
            );
        }
        if (badgeImage!= null) {
            badgeImage.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    BookDetailActivity_.this.backClick();
                }

            }
            );
        }
        if (placeholderImage!= null) {
            placeholderImage.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    BookDetailActivity_.this.quickPlayClicked();
                }

            }
            );
        }
        if (coverImage!= null) {
            coverImage.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    BookDetailActivity_.this.bookCoverClick();
                }

            }
            );
        }
        if (authorView!= null) {
            authorView.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    BookDetailActivity_.this.authorClick();
                }

            }
            );
        }
        if (categoryView!= null) {
            categoryView.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    BookDetailActivity_.this.bookTypeClick();
                }

            }
            );
        }
        if (shelfButton!= null) {
            shelfButton.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    BookDetailActivity_.this.onAddShelfClicked();
                }

            }
            );
        }
        if (shareButton!= null) {
            shareButton.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    BookDetailActivity_.this.clickShare();
                }

            }
            );
        }
        if (descriptionToggle!= null) {
            descriptionToggle.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    BookDetailActivity_.this.clickOpnDes();
                }

            }
            );
        }
        if (descriptionView!= null) {
            descriptionView.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    BookDetailActivity_.this.onBookDescriptionClicked();
                }

            }
            );
        }
        if (view_text_chapter_layout!= null) {
            view_text_chapter_layout.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    BookDetailActivity_.this.bookCatalogClick();
                }

            }
            );
        }
        if (nextGroupButton!= null) {
            nextGroupButton.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    BookDetailActivity_.this.nextGroupClick();
                }

            }
            );
        }
        // listen_book_layout, held in playButton, receives the listen click; listenButtonText gets
        // no listener of its own.
        if (playButton!= null) {
            playButton.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    BookDetailActivity_.this.onListenBookBtnClicked();
                }

            }
            );
        }
        // read_book_layout, held in extraView, receives the read click; readButtonText gets no
        // listener of its own.
        if (extraView!= null) {
            extraView.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    BookDetailActivity_.this.onReadBookBtnClicked();
                }

            }
            );
        }
        if (copyrightExpireView!= null) {
            copyrightExpireView.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    BookDetailActivity_.this.onClickCprExpTv();
                }

            }
            );
        }
        // Runs last, after every field is bound and every listener attached, so setView can use
        // any view field. It runs again on each setContentView.
        setView();
    }

    private void loadBookDetail() {
        // getIntent() returns the Intent currently set on the activity, which after setIntent is
        // the new one.
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            // bookId is overwritten only when the key is present; an Intent without it keeps the
            // previous value. A null or non-String value stored under the key makes getString
            // return null.
            if (extras_.containsKey("bookId")) {
                bookId = extras_.getString("bookId");
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Re-reads the extras after the Intent is replaced so bookId follows it. This method does
        // not refresh any view.
        super.setIntent(newIntent);
        loadBookDetail();
    }

    public static class IntentBuilder
        extends org.androidannotations.api.builder.ActivityIntentBuilder<BookDetailActivity_.IntentBuilder>
    {

        /**
         * At most one of fragment_ and supportFragment_ is set, depending on which constructor
         * ran; the Context constructor leaves both null.
         */
        private Fragment fragment_;
        private android.support.v4.app.Fragment supportFragment_;

        public IntentBuilder(Context context) {
            super(context, BookDetailActivity_.class);
        }

        public IntentBuilder(Fragment fragment) {
            // The fragment's host activity becomes the builder's context, so the fragment must be
            // attached when this runs.
            super(fragment.getActivity(), BookDetailActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder(android.support.v4.app.Fragment supportFragment) {
            super(supportFragment.getActivity(), BookDetailActivity_.class);
            supportFragment_ = supportFragment;
        }

        @Override
        public org.androidannotations.api.builder.PostActivityStarter startForResult(int requestCode) {
            if (supportFragment_ != null) {
                supportFragment_.startActivityForResult(intent, requestCode);
            } else if (fragment_ != null) {
                fragment_.startActivityForResult(intent, requestCode, lastOptions);
            } else if (context instanceof android.app.Activity) {
                android.support.v4.app.ActivityCompat.startActivityForResult((android.app.Activity) context, intent, requestCode, lastOptions);
            } else {
                // A context that is not an Activity cannot receive a result, so requestCode is
                // dropped and a plain start is made.
                context.startActivity(intent, lastOptions);
            }
            return new org.androidannotations.api.builder.PostActivityStarter(context);
        }
    }

}
