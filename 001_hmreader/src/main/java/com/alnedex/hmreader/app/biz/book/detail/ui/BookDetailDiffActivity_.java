/*
 * Connects BookDetailDiffActivity to the AndroidAnnotations runtime. During onCreate it registers
 * itself with its own OnViewChangedNotifier and copies the bookId extra. Each setContentView then
 * fires onViewChanged, which binds every view field, attaches the click handlers, and calls
 * setView last. IntentBuilder_ builds intents for this activity and starts it from a Context, a
 * framework Fragment or a support Fragment.
 */
package com.alnedex.hmreader.app.biz.book.detail.ui;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.iflytek.lab.widget.ImageTextView;
import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.biz.book.search.ui.FlowLayout;
import com.alnedex.hmreader.common.widget.BookDetailScrollView;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class BookDetailDiffActivity_
    extends BookDetailDiffActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * The extra key that injectExtras_ reads into bookId.
     */
    public final static String BOOK_ID_EXTRA = "bookId";
    /**
     * Holds the listener registered in init_ and notifies it each time setContentView runs.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_book_detail);
    }

    @SuppressWarnings("unchecked")
    @Override
    public<T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectExtras_();
    }

    /**
     * Each setContentView overload notifies after the new hierarchy is set, so the fields are
     * bound again to its views.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Built from a plain Context, startForResult goes through the Activity if the context is one.
     */
    public static BookDetailDiffActivity_.IntentBuilder_ intent(Context context) {
        return new BookDetailDiffActivity_.IntentBuilder_(context);
    }

    /**
     * Built from a Fragment, startForResult sends the result back to that fragment.
     */
    public static BookDetailDiffActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new BookDetailDiffActivity_.IntentBuilder_(fragment);
    }

    public static BookDetailDiffActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new BookDetailDiffActivity_.IntentBuilder_(supportFragment);
    }

    /**
     * Binds each field from the current content view, under the base class's names; the views the
     * variant's own code reads are bound under its names too. Missing ids leave the field null, and
     * the null checks below skip listeners for those views.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        ((BookDetailActivity) this).titleView = bookTitleView = ((TextView) hasViews.internalFindViewById(R.id.book_detail_title));
        blurBackground = blurCoverImage = ((ImageView) hasViews.internalFindViewById(R.id.book_cover_blur_image));
        blurBackgroundContainer = hasViews.internalFindViewById(R.id.book_cover_blur_image_mask);
        coverImage = ((ImageView) hasViews.internalFindViewById(R.id.book_cover));
        nameView = ((TextView) hasViews.internalFindViewById(R.id.book_name));
        authorView = ((TextView) hasViews.internalFindViewById(R.id.book_author));
        authorLabel = ((TextView) hasViews.internalFindViewById(R.id.bookAuthorTag));
        categoryView = ((TextView) hasViews.internalFindViewById(R.id.book_type));
        wordsView = ((TextView) hasViews.internalFindViewById(R.id.book_words));
        serialStatusView = ((TextView) hasViews.internalFindViewById(R.id.book_status));
        priceView = ((TextView) hasViews.internalFindViewById(R.id.price_tv));
        originalPriceView = promotionPriceView = ((TextView) hasViews.internalFindViewById(R.id.promotion_price));
        readButtonText = ((TextView) hasViews.internalFindViewById(R.id.readBook));
        listenButtonText = ((TextView) hasViews.internalFindViewById(R.id.listenBook));
        shelfButtonText = ((TextView) hasViews.internalFindViewById(R.id.add_shelf));
        shelfButton = ((LinearLayout) hasViews.internalFindViewById(R.id.add_shelf_layout));
        descriptionView = ((TextView) hasViews.internalFindViewById(R.id.book_description));
        descriptionToggle = openDescButton = ((TextView) hasViews.internalFindViewById(R.id.open_des));
        statusTextView = ((TextView) hasViews.internalFindViewById(R.id.book_catalog));
        latestChapterView = ((TextView) hasViews.internalFindViewById(R.id.text_chapter_status));
        updateTimeView = ((TextView) hasViews.internalFindViewById(R.id.text_update_time));
        recommendContainer = guessLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.guess_layout));
        nextGroupButton = nextGroupView = ((ImageTextView) hasViews.internalFindViewById(R.id.next_group));
        recommendTitleView = guessView = ((TextView) hasViews.internalFindViewById(R.id.guess));
        copyrightNameView = ((TextView) hasViews.internalFindViewById(R.id.copyright_title));
        copyrightContentView = ((TextView) hasViews.internalFindViewById(R.id.copyright));
        copyrightWordsView = ((TextView) hasViews.internalFindViewById(R.id.book_word_count));
        copyrightSizeView = ((TextView) hasViews.internalFindViewById(R.id.book_size));
        copyrightDateView = ((TextView) hasViews.internalFindViewById(R.id.book_publish_time));
        copyrightPublisherView = ((TextView) hasViews.internalFindViewById(R.id.book_publisher));
        copyrightNumberView = ((TextView) hasViews.internalFindViewById(R.id.book_number));
        copyrightContainer = hasViews.internalFindViewById(R.id.divider5);
        scrollView = ((BookDetailScrollView) hasViews.internalFindViewById(R.id.scrollview));
        headerLayout = titleLayout = ((RelativeLayout) hasViews.internalFindViewById(R.id.title));
        contentDivider = hasViews.internalFindViewById(R.id.bottom_bar);
        shareButton = hasViews.internalFindViewById(R.id.btn_share);
        shareTextView = ((TextView) hasViews.internalFindViewById(R.id.share_text));
        downloadButton = hasViews.internalFindViewById(R.id.btn_download);
        downloadTextView = ((TextView) hasViews.internalFindViewById(R.id.textview_download_chapters));
        vipFreeBadge = ((ImageView) hasViews.internalFindViewById(R.id.is_vip));
        flashSaleView = ((TextView) hasViews.internalFindViewById(R.id.promotion_count_down_view));
        promotionContainer = ((LinearLayout) hasViews.internalFindViewById(R.id.start_vip_combin));
        promotionTextView = ((TextView) hasViews.internalFindViewById(R.id.start_vip));
        recommendSection = divider4View = hasViews.internalFindViewById(R.id.divider4);
        playButton = hasViews.internalFindViewById(R.id.listen_book_layout);
        extraView = hasViews.internalFindViewById(R.id.read_book_layout);
        ratingContainer = hasViews.internalFindViewById(R.id.book_score);
        ratingBar = ((RatingBar) hasViews.internalFindViewById(R.id.score_rating_bar));
        scoreTensImage = ((ImageView) hasViews.internalFindViewById(R.id.score_int));
        scoreDecimalLayout = hasViews.internalFindViewById(R.id.score_point);
        scoreUnitsImage = ((ImageView) hasViews.internalFindViewById(R.id.score_decimal));
        tagLayout = ((FlowLayout) hasViews.internalFindViewById(R.id.book_label_layout));
        headerContainer = ((ViewGroup) hasViews.internalFindViewById(R.id.book_detail_info_layout));
        coverSpacer = hasViews.internalFindViewById(R.id.round_corner_strip);
        authorDivider = hasViews.internalFindViewById(R.id.divider1);
        wordsDivider = hasViews.internalFindViewById(R.id.divider2);
        // The back and quick buttons are also stored under the base-class names badgeImage and
        // placeholderImage.
        badgeImage = backButton = ((ImageView) hasViews.internalFindViewById(R.id.btn_back));
        placeholderImage = quickButton = ((ImageView) hasViews.internalFindViewById(R.id.btn_quick));
        copyrightExpireView = ((TextView) hasViews.internalFindViewById(R.id.copyright_expire_tips_tv));
        // Kept only as a local, to attach the catalog click handler below.
        View view_chapter_status_layout = hasViews.internalFindViewById(R.id.text_chapter_layout);
        // Each handler is attached only if its view was found, so a layout without that id leaves
        // the tap unhandled instead of throwing.
        if (promotionContainer!= null) {
            promotionContainer.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    openVipAndRefresh();
                }

            }
            );
        }
        if (backButton!= null) {
            backButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    backClick();
                }

            }
            );
        }
        if (quickButton!= null) {
            quickButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    quickPlayClicked();
                }

            }
            );
        }
        if (coverImage!= null) {
            coverImage.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    bookCoverClick();
                }

            }
            );
        }
        if (authorView!= null) {
            authorView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    authorClick();
                }

            }
            );
        }
        if (categoryView!= null) {
            categoryView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    bookTypeClick();
                }

            }
            );
        }
        if (shelfButton!= null) {
            shelfButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    onAddShelfClicked();
                }

            }
            );
        }
        if (shareButton!= null) {
            shareButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    clickShare();
                }

            }
            );
        }
        if (openDescButton!= null) {
            openDescButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    clickOpnDes();
                }

            }
            );
        }
        // Taps on the description text go to onBookDescriptionClicked, separately from the toggle
        // button above.
        if (descriptionView!= null) {
            descriptionView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    onBookDescriptionClicked();
                }

            }
            );
        }
        if (view_chapter_status_layout!= null) {
            view_chapter_status_layout.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    bookCatalogClick();
                }

            }
            );
        }
        if (nextGroupView!= null) {
            nextGroupView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    nextGroupClick();
                }

            }
            );
        }
        if (playButton!= null) {
            playButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    onListenBookBtnClicked();
                }

            }
            );
        }
        if (extraView!= null) {
            extraView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    onReadBookBtnClicked();
                }

            }
            );
        }
        if (copyrightExpireView!= null) {
            copyrightExpireView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    onClickCprExpTv();
                }

            }
            );
        }
        // Called last, so setView sees every field and handler already in place.
        setView();
    }

    /**
     * If there are no extras, or the key is absent, bookId keeps its previous value.
     */
    private void injectExtras_() {
        Bundle extras_ = this.getIntent().getExtras();
        if (extras_ != null) {
            if (extras_.containsKey(BookDetailDiffActivity_.BOOK_ID_EXTRA)) {
                bookId = extras_.getString(BookDetailDiffActivity_.BOOK_ID_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        injectExtras_();
    }

    /**
     * Remembers the fragment it was built from, so startForResult can send the result back to that
     * fragment.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<BookDetailDiffActivity_.IntentBuilder_>
    {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, BookDetailDiffActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), BookDetailDiffActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), BookDetailDiffActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public org.androidannotations.api.builder.PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_ != null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else if (fragment_ != null) {
                fragment_.startActivityForResult(intent, requestCode, lastOptions);
            } else if (context instanceof android.app.Activity) {
                android.support.v4.app.ActivityCompat.startActivityForResult((android.app.Activity) context, intent, requestCode, lastOptions);
            } else {
                // A plain Context cannot receive results, so the request code is dropped here.
                context.startActivity(intent, lastOptions);
            }
            return new org.androidannotations.api.builder.PostActivityStarter(context);
        }
    }

}
