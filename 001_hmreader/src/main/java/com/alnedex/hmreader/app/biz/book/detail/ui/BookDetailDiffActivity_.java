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

/**
 * AndroidAnnotations-style subclass that binds views, click handlers and the bookId extra for
 * BookDetailDiffActivity. It is the class that is actually started.
 */
public final class BookDetailDiffActivity_
    extends BookDetailDiffActivity
    implements HasViews, OnViewChangedListener
{

    public final static String BOOK_ID_EXTRA = "bookId";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is swapped in only around init_ and super.onCreate, so listeners registered
        // there go to this activity's notifier. The previous one is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set after super.onCreate. That triggers onViewChanged, so view fields are
        // null until this point.
        setContentView(R.layout.activity_book_detail);
    }

    @SuppressWarnings("unchecked")
    @Override
    public<T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        // Registers with the current notifier, which is this activity's own notifier because
        // onCreate swapped it in first.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectExtras_();
    }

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
     * Entry points that build an Intent targeting this activity from a Context, a framework
     * Fragment or a support Fragment.
     */
    public static BookDetailDiffActivity_.IntentBuilder_ intent(Context context) {
        return new BookDetailDiffActivity_.IntentBuilder_(context);
    }

    public static BookDetailDiffActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new BookDetailDiffActivity_.IntentBuilder_(fragment);
    }

    public static BookDetailDiffActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new BookDetailDiffActivity_.IntentBuilder_(supportFragment);
    }

    /**
     * Binds each field from the current content view. Missing ids leave the field null, and the
     * null checks below skip listeners for those views.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        bookTitleView = ((TextView) hasViews.internalFindViewById(R.id.book_detail_title));
        blurCoverImage = ((ImageView) hasViews.internalFindViewById(R.id.book_cover_blur_image));
        blurCoverMask = hasViews.internalFindViewById(R.id.book_cover_blur_image_mask);
        coverImage = ((ImageView) hasViews.internalFindViewById(R.id.book_cover));
        bookNameView = ((TextView) hasViews.internalFindViewById(R.id.book_name));
        authorView = ((TextView) hasViews.internalFindViewById(R.id.book_author));
        authorTagView = ((TextView) hasViews.internalFindViewById(R.id.bookAuthorTag));
        bookTypeView = ((TextView) hasViews.internalFindViewById(R.id.book_type));
        wordsView = ((TextView) hasViews.internalFindViewById(R.id.book_words));
        bookStatusView = ((TextView) hasViews.internalFindViewById(R.id.book_status));
        priceView = ((TextView) hasViews.internalFindViewById(R.id.price_tv));
        promotionPriceView = ((TextView) hasViews.internalFindViewById(R.id.promotion_price));
        readButton = ((TextView) hasViews.internalFindViewById(R.id.readBook));
        listenButton = ((TextView) hasViews.internalFindViewById(R.id.listenBook));
        addShelfButton = ((TextView) hasViews.internalFindViewById(R.id.add_shelf));
        addShelfLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.add_shelf_layout));
        descriptionView = ((TextView) hasViews.internalFindViewById(R.id.book_description));
        openDescButton = ((TextView) hasViews.internalFindViewById(R.id.open_des));
        catalogView = ((TextView) hasViews.internalFindViewById(R.id.book_catalog));
        chapterStatusView = ((TextView) hasViews.internalFindViewById(R.id.text_chapter_status));
        updateTimeView = ((TextView) hasViews.internalFindViewById(R.id.text_update_time));
        guessLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.guess_layout));
        nextGroupView = ((ImageTextView) hasViews.internalFindViewById(R.id.next_group));
        guessView = ((TextView) hasViews.internalFindViewById(R.id.guess));
        copyrightTitleView = ((TextView) hasViews.internalFindViewById(R.id.copyright_title));
        copyrightView = ((TextView) hasViews.internalFindViewById(R.id.copyright));
        wordCountView = ((TextView) hasViews.internalFindViewById(R.id.book_word_count));
        sizeView = ((TextView) hasViews.internalFindViewById(R.id.book_size));
        publishTimeView = ((TextView) hasViews.internalFindViewById(R.id.book_publish_time));
        publisherView = ((TextView) hasViews.internalFindViewById(R.id.book_publisher));
        numberView = ((TextView) hasViews.internalFindViewById(R.id.book_number));
        divider5View = hasViews.internalFindViewById(R.id.divider5);
        scrollView = ((BookDetailScrollView) hasViews.internalFindViewById(R.id.scrollview));
        titleLayout = ((RelativeLayout) hasViews.internalFindViewById(R.id.title));
        bottomBar = hasViews.internalFindViewById(R.id.bottom_bar);
        shareButton = hasViews.internalFindViewById(R.id.btn_share);
        shareTextView = ((TextView) hasViews.internalFindViewById(R.id.share_text));
        downloadButton = hasViews.internalFindViewById(R.id.btn_download);
        downloadChaptersView = ((TextView) hasViews.internalFindViewById(R.id.textview_download_chapters));
        vipIcon = ((ImageView) hasViews.internalFindViewById(R.id.is_vip));
        countDownView = ((TextView) hasViews.internalFindViewById(R.id.promotion_count_down_view));
        startVipLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.start_vip_combin));
        startVipView = ((TextView) hasViews.internalFindViewById(R.id.start_vip));
        divider4View = hasViews.internalFindViewById(R.id.divider4);
        listenBookLayout = hasViews.internalFindViewById(R.id.listen_book_layout);
        readBookLayout = hasViews.internalFindViewById(R.id.read_book_layout);
        scoreView = hasViews.internalFindViewById(R.id.book_score);
        scoreRatingBar = ((RatingBar) hasViews.internalFindViewById(R.id.score_rating_bar));
        scoreIntIcon = ((ImageView) hasViews.internalFindViewById(R.id.score_int));
        scorePointView = hasViews.internalFindViewById(R.id.score_point);
        scoreDecimalIcon = ((ImageView) hasViews.internalFindViewById(R.id.score_decimal));
        labelLayout = ((FlowLayout) hasViews.internalFindViewById(R.id.book_label_layout));
        infoLayout = ((ViewGroup) hasViews.internalFindViewById(R.id.book_detail_info_layout));
        roundCornerStrip = hasViews.internalFindViewById(R.id.round_corner_strip);
        divider1View = hasViews.internalFindViewById(R.id.divider1);
        divider2View = hasViews.internalFindViewById(R.id.divider2);
        backButton = ((ImageView) hasViews.internalFindViewById(R.id.btn_back));
        quickButton = ((ImageView) hasViews.internalFindViewById(R.id.btn_quick));
        copyrightExpireTipsView = ((TextView) hasViews.internalFindViewById(R.id.copyright_expire_tips_tv));
        // This view is only used to attach the catalog click handler, so it is not kept in a
        // field.
        View view_chapter_status_layout = hasViews.internalFindViewById(R.id.text_chapter_layout);
        if (startVipLayout!= null) {
            startVipLayout.setOnClickListener(new View.OnClickListener() {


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
        if (bookTypeView!= null) {
            bookTypeView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    bookTypeClick();
                }

            }
            );
        }
        if (addShelfLayout!= null) {
            addShelfLayout.setOnClickListener(new View.OnClickListener() {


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
        if (listenBookLayout!= null) {
            listenBookLayout.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    onListenBookBtnClicked();
                }

            }
            );
        }
        if (readBookLayout!= null) {
            readBookLayout.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    onReadBookBtnClicked();
                }

            }
            );
        }
        if (copyrightExpireTipsView!= null) {
            copyrightExpireTipsView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    onClickCprExpTv();
                }

            }
            );
        }
        // setView runs last, after all fields and listeners are bound.
        setView();
    }

    /**
     * bookId is only overwritten when the extra is present. An intent without it keeps the earlier
     * value.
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

    public static class IntentBuilder_
        extends ActivityIntentBuilder<BookDetailDiffActivity_.IntentBuilder_>
    {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, BookDetailDiffActivity_.class);
        }

        /**
         * The fragment is kept so the builder can start the activity from that fragment. The
         * context passed to super comes from its host activity, which is null if the fragment is
         * detached.
         */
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
                context.startActivity(intent, lastOptions);
            }
            return new org.androidannotations.api.builder.PostActivityStarter(context);
        }
    }

}
