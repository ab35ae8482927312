/*
 * Runs the bookshelf tab: a three-column grid of shelf entries under a header that holds banner
 * activities, a sign-in button and a search field. ShelfPresenter loads the entries and every load
 * builds a new adapter, while SignPresenter drives the sign button's look. A tap is routed by the
 * entry's showType to the reader or listen page, an activity handler, or an add-book menu; before
 * a Book opens, its details are fetched once per id and merged into it. A long press or the more
 * menu enters edit mode, where the selected entries are removed from the local store, optionally
 * their files on disk, and, for Book entries, through a server request. Resume, show, sync and
 * event-bus add events reload the shelf, onStop moves the last opened entry to the front, and
 * onDestroyView and onDestroy release registrations, requests and presenters.
 */
package com.alnedex.hmreader.app.biz.shelf.ui;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.iflytek.lab.dialog.AlertDialog;
import com.iflytek.lab.eventbus.EventBusManager;
import com.iflytek.lab.exception.IflyException;
import com.iflytek.lab.handler.Dispatch;
import com.iflytek.lab.util.CommonUtils;
import com.iflytek.lab.util.DateTimeUtil;
import com.iflytek.lab.util.FileLogger;
import com.iflytek.lab.util.IflyHelper;
import com.iflytek.lab.util.ListUtils;
import com.iflytek.lab.util.Logging;
import com.iflytek.lab.util.StringUtils;
import com.iflytek.lab.util.rx.RxUtils;
import com.iflytek.lab.util.rx.RxVoid;
import com.iflytek.lab.widget.GridViewWithHeaderAndFooter;
import com.iflytek.lab.widget.HMToast;
import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.base.BackEventHandler;
import com.alnedex.hmreader.app.base.HMBaseActivity;
import com.alnedex.hmreader.app.bean.Book;
import com.alnedex.hmreader.app.bean.IBook;
import com.alnedex.hmreader.app.bean.LocalBook;
import com.alnedex.hmreader.app.bean.WebBook;
import com.alnedex.hmreader.app.biz.AppModule;
import com.alnedex.hmreader.app.biz.book.BookReaderLauncher;
import com.alnedex.hmreader.app.biz.book.BookSunshineRequest;
import com.alnedex.hmreader.app.biz.book.catalog2.repository.CatalogRepository;
import com.alnedex.hmreader.app.biz.book.domain.BookDetailInfo;
import com.alnedex.hmreader.app.biz.book.readstat.BookImportCache;
import com.alnedex.hmreader.app.biz.book.reading.service.PlayerService;
import com.alnedex.hmreader.app.biz.book.reading.ui.BookReadListenActivity;
import com.alnedex.hmreader.app.biz.book.search.ui.SearchActivity;
import com.alnedex.hmreader.app.biz.common.HMApp;
import com.alnedex.hmreader.app.biz.config.ConfigFlags;
import com.alnedex.hmreader.app.biz.config.ConfigManager;
import com.alnedex.hmreader.app.biz.oppact.OppActBannerHolder;
import com.alnedex.hmreader.app.biz.oppact.OppActBannerView;
import com.alnedex.hmreader.app.biz.oppact.OppActHandler;
import com.alnedex.hmreader.app.biz.oppact.OppActView;
import com.alnedex.hmreader.app.biz.oppact.callback.OppActParticipateCallback;
import com.alnedex.hmreader.app.biz.oppact.domain.OppActParticipateResult;
import com.alnedex.hmreader.app.biz.oppact.domain.OppContent;
import com.alnedex.hmreader.app.biz.oppact.impl.SignInRequest;
import com.alnedex.hmreader.app.biz.oppact.request.OppActRequestBuilder;
import com.alnedex.hmreader.app.biz.oppact.statistics.OppActStatistics;
import com.alnedex.hmreader.app.biz.shelf.ShelfManager;
import com.alnedex.hmreader.app.biz.shelf.ShelfPreferences;
import com.alnedex.hmreader.app.biz.shelf.domain.ShelfInfo;
import com.alnedex.hmreader.app.biz.shelf.helper.ShelfExposureTracker;
import com.alnedex.hmreader.app.biz.shelf.helper.ShelfRequest;
import com.alnedex.hmreader.app.biz.shelf.listener.EditModeCallback;
import com.alnedex.hmreader.app.biz.shelf.listener.ShelfSelectionListener;
import com.alnedex.hmreader.app.biz.shelf.presenter.ShelfPresenter;
import com.alnedex.hmreader.app.biz.shelf.presenter.SignPresenter;
import com.alnedex.hmreader.app.biz.shelf.repository.db.ShelfBookQuery;
import com.alnedex.hmreader.app.biz.shelf.repository.db.ShelfBookRepository;
import com.alnedex.hmreader.app.biz.shelf.repository.db.ShelfUpdateRepository;
import com.alnedex.hmreader.app.biz.shelf.statistics.ShelfAddTracker;
import com.alnedex.hmreader.app.biz.user.log.UserBehaviorLogger;
import com.alnedex.hmreader.app.biz.user.userinfo.report.book.UnpublishedBookReporter;
import com.alnedex.hmreader.app.biz.user.userinfo.ui.BrowseHistoryActivity;
import com.alnedex.hmreader.app.event.BookAddToShelfEvent;
import com.alnedex.hmreader.app.event.OppActParticipatedEvent;
import com.alnedex.hmreader.app.rx.ApiResult;
import com.alnedex.hmreader.common.stat.BookSrcInfoCenter;
import com.alnedex.hmreader.common.util.ExceptionHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

/**
 * Listens for taps and long presses on the grid and takes the shelf selection and edit-mode
 * callbacks. The edit state itself lives in the adapter and is mirrored here in the title, the
 * bottom bar and the toolbar buttons.
 */
public class BookShelfFragment extends BackEventHandler implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        ShelfSelectionListener, EditModeCallback {
    private static final String TAG = "BookShelfFragment";
    /**
     * Static, so every instance of this fragment shares the ids whose details checkBookDetailThen
     * has already fetched. onDestroy empties it, after which each book is fetched again the next
     * time it is opened.
     */
    private static final Set<String> fetchedBookIds = new HashSet<String>();

    private LinearLayout webSearchLayout;
    private LinearLayout importLocalLayout;
    private View closeGuideButton;
    GridViewWithHeaderAndFooter bookGridView;
    TextView editTitleView;
    TextView searchView;
    ImageView moreButton;
    ImageView signButton;
    TextView editDoneView;
    TextView selectedCountView;
    LinearLayout editBottomBar;
    ViewGroup contentContainer;
    ViewGroup bannerParent;
    private View guideLayout;

    Animation slideInAnimation, slideOutAnimation;
    /**
     * showMoreMenu plays menuShowAnimation on the more button when the popup opens and
     * menuHideAnimation when it closes; onItemLongClick clears whatever animation is running on
     * that button.
     */
    Animation menuShowAnimation, menuHideAnimation;

    /**
     * Decides whether exitEditMode shows the sign button again. onUnsigned sets it and
     * onSignHidden clears it, while onSigned leaves it unchanged, so it tracks whether the button
     * belongs on screen rather than the sign-in result.
     */
    private boolean signed;
    /**
     * Text toasted when the already-signed button is tapped. Both onSigned and a successful signIn
     * set it, and a fixed fallback text is used when it is blank.
     */
    private String signMessage;
    /**
     * A new adapter replaces this one on every shelf load, so no code should keep a reference to
     * it across loads.
     */
    private ShelfGridAdapter shelfAdapter;
    private PopupWindow moreMenu;
    private ShelfPresenter shelfPresenter;
    private SignPresenter signPresenter;
    /**
     * Created in setupHeaderView; onShelfLoaded asks it to record exposure after each new adapter
     * is set.
     */
    private ShelfExposureTracker shelfExposureTracker;
    //获取书籍详情操作 Disposable 实例
    private io.reactivex.disposables.Disposable loadDisposable;

    private String updateBookId;//需要滚动到指定的书籍ID
    private int bookPosition;//指定滚动书籍的阅读章节位置
    /**
     * Holds the entry opened from the shelf most recently. onStop moves it to the front of the
     * list and then clears it, so the reorder happens only once per opening.
     */
    private ShelfInfo pendingReadInfo;

    private OnAddBookListener addBookListener;
    private OnShelfChangedListener onShelfChangedListener;
    private String tabTitle;
    private List<ShelfInfo> shelfInfos = new ArrayList<>();

    private OppActBannerHolder oppActController;
    private OppActBannerView bannerOppActController;

    /**
     * Builds the header and wires the toolbar, then starts the first shelf and sign loads. The
     * views it uses, such as signButton, bookGridView, moreButton and editBottomBar, must already
     * be bound when it runs. The presenters are created before loadShelf and loadSignState are
     * called on them.
     */
    void setupHeaderView() {
        tabTitle = getString(R.string.tab_shelf);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.shelf_header_layout, null);
        bannerParent = (ViewGroup) view.findViewById(R.id.banner_parent);
        // Banner activities add and remove children in bannerParent. Notifying the adapter on each
        // change makes the grid redraw with the header's new content.
        bannerParent.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                // Banners can arrive before the first load has created an adapter, hence the null
                // check.
                if (shelfAdapter != null) {
                    shelfAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
                if (shelfAdapter != null) {
                    shelfAdapter.notifyDataSetChanged();
                }
            }
        });

        signButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the button's tag is read here. onSigned and a successful signIn set it to
                // true, and any other tag, including none, counts as unsigned and starts a
                // sign-in.
                boolean signed = false;
                Object signed1 = signButton.getTag();
                if (signed1 instanceof Boolean) {
                    signed = (boolean) signed1;
                }
                if (signed) {
                    if (StringUtils.isNotBlank(signMessage)) {
                        showToast(signMessage);
                    } else {
                        showToast("已签到");
                    }
                } else {
                    signIn();
                }
            }
        });
        // The header is added here, before onShelfLoaded ever sets an adapter on the grid.
        bookGridView.addHeaderView(view);
        // scrollToUpdateBook reads this column count back to offset positions past the header and
        // footer rows.
        bookGridView.setNumColumns(3);
        hideToolBar();
        initShelfPresenter();
        initSignPresenter();

        // The tracker exists before the first load is started, so onShelfLoaded can record
        // exposure for that load too.
        shelfExposureTracker = new ShelfExposureTracker(this);
        shelfPresenter.loadShelf(getContext());
        signPresenter.loadSignState(getContext());

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the menu also closes the guide and saves it as closed, like the guide's
                // own buttons.
                dismissGuide();
                showMoreMenu(moreButton);
            }
        });
        editBottomBar.setVisibility(View.GONE);
        setupSearchHint();

        //小活动
        oppActController = new OppActBannerHolder("1", contentContainer);
        // Forwards shown, clicked and closed events to OppActStatistics with this page's path.
        // Content without an activity is skipped in all three callbacks.
        oppActController.setOppActViewListener(new OppActView.OppActViewListener() {
            @Override
            public void onShown(OppActView oppActView, OppContent content) {
                if (content.activity != null) {
                    OppActStatistics.reportShown(getPagePath(), content.activity);
                }
            }

            @Override
            public void onClicked(OppActView oppActView, OppContent content) {
                if (content.activity != null) {
                    OppActStatistics.reportClicked(getPagePath(), content.activity);
                }
            }

            @Override
            public void onClosed(OppActView oppActView, OppContent content) {
                if (content.activity != null) {
                    OppActStatistics.reportClosed(getPagePath(), content.activity);
                }
            }
        });

        // This controller and the banner one below are unregistered in onDestroyView. The banner
        // controller renders into bannerParent, whose child changes redraw the grid through the
        // listener above.
        AppModule.getOppActModule().register(oppActController);
        //banner类小活动
        bannerOppActController = new OppActBannerView("1", bannerParent);
        AppModule.getOppActModule().register(bannerOppActController);
    }

    private void setupSearchHint() {
        // The configured search tip is used as the hint when it is not blank; otherwise a string
        // resource is used.
        String hint = ConfigManager.getConfigInfo().getSearchTips();
        if (StringUtils.isBlank(hint)) {
            hint = getString(R.string.default_search_tip);
        }
        searchView.setHint(hint);
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchActivity.start(getActivity());
            }
        });
    }

    /**
     * Builds a new focusable popup, 140dp wide, on every call and keeps it in moreMenu so each
     * item handler can close it through dismissMoreMenu. The search item and its divider are
     * hidden each time, so only import, edit and history can be reached from this menu.
     */
    private void showMoreMenu(final View anchor) {
        anchor.startAnimation(menuShowAnimation);
        View menuView = LayoutInflater.from(getContext()).inflate(R.layout.shelf_more_layout, null);
        moreMenu = new PopupWindow(menuView, CommonUtils.dp2px(getContext(), 140f), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        TextView importItem = (TextView) menuView.findViewById(R.id.shelf_more_import);
        TextView searchBookItem = (TextView) menuView.findViewById(R.id.shelf_more_search_book);
        searchBookItem.setVisibility(View.GONE);
        menuView.findViewById(R.id.divider).setVisibility(View.GONE);
        TextView editItem = (TextView) menuView.findViewById(R.id.menu_bookshelf_edit);
        TextView historyItem = (TextView) menuView.findViewById(R.id.menu_bookshelf_history);
        importItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLocalBookImport();
                dismissMoreMenu();
            }
        });
        searchBookItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShelfAddTracker.onMoreSearchBookClick();
                BookReadListenActivity.webSearch(getContext(), null, getLogBundle());
                dismissMoreMenu();
            }
        });
        editItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterEditMode();
                dismissMoreMenu();
            }
        });
        historyItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BrowseHistoryActivity.start(getActivity());
                UserBehaviorLogger.logBrowseHistoryClick((HMBaseActivity) getActivity());
                dismissMoreMenu();
            }
        });
        // A non-null background together with outside touch lets a tap outside close the popup.
        // The dismiss listener then plays the hide animation on the anchor.
        moreMenu.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        moreMenu.setOutsideTouchable(true);
        // Drops down from moreButton, shifted 30dp left and 7dp up. At the only call site the
        // anchor passed in is moreButton itself, so the animations and the popup share one view.
        moreMenu.showAsDropDown(moreButton, -CommonUtils.dp2px(getContext(), 30f), -CommonUtils.dp2px(getContext(), 7f));
        moreMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                anchor.startAnimation(menuHideAnimation);
            }
        });
    }

    /**
     * Marks the import page as opened in BookImportCache before starting it. The add-book menu in
     * handleItemClick starts LocalBookActivity directly, without this mark.
     */
    private void openLocalBookImport() {
        BookImportCache.markImportOpened();
        LocalBookActivity.start(getContext(), false);
    }

    private void dismissMoreMenu() {
        // moreMenu is set to null after dismissal, so a second call does nothing.
        if (moreMenu != null) {
            moreMenu.dismiss();
            moreMenu = null;
        }
    }

    /**
     * onUnsigned shows the button with the unsigned icon. onSigned switches to the signed icon and
     * sets the tag that the button's click handler reads. onSignHidden hides the button while
     * keeping its space.
     */
    private void initSignPresenter() {
        signPresenter = new SignPresenter();
        signPresenter.attachView(new SignPresenter.SignView() {
            @Override
            public void onSignHidden() {
                signButton.setVisibility(View.INVISIBLE);
                signed = false;
            }

            @Override
            public void onUnsigned(String desc) {
                signed = true;
                signButton.setVisibility(View.VISIBLE);
                signButton.setImageResource(R.drawable.ic_unsign);
            }

            @Override
            public void onSigned(String message) {
                signMessage = message;
                signButton.setImageResource(R.drawable.ic_signed);
                signButton.setTag(true);
            }
        });
    }

    private void initShelfPresenter() {
        shelfPresenter = new ShelfPresenter();
        shelfPresenter.attachView(new ShelfPresenter.ShelfView() {
            @Override
            public void onLoadStart() {
                // The loading view appears only when nothing is on screen yet, so a reload of a
                // filled shelf happens without it.
                if (shelfAdapter == null || !ListUtils.isNotEmpty(shelfAdapter.getShelfList())) {
                    showLoadingView();
                }
            }

            @Override
            public void onLoadFinish() {
                hideLoadingView();
            }

            @Override
            public void onShelfLoaded(List<ShelfInfo> shelfList, List<Book> updateBooks,
                           List<OppContent> partActTopOpps, List<OppContent> partActBannerOpps) {
                //　打印日志
                if (shelfList != null && shelfList.size() >= 2) {
                    // Logged only when at least two entries exist, so the two get calls cannot go
                    // out of range.
                    Logging.d(TAG, "first time: " + shelfList.get(0).lastReadTime);
                    Logging.d(TAG, "second time: " + shelfList.get(1).lastReadTime);
                }
                // Unpublished books are reported from each loaded list before the adapter is
                // rebuilt.
                reportUnpublishedBooks(shelfList);
                // Each load builds a new adapter, applies the pending scroll target and chapter
                // index again, and leaves edit mode; the updated book stays marked once the scroll
                // to it has cleared updateBookId.
                String selectedBookId = updateBookId != null || shelfAdapter == null ? updateBookId : shelfAdapter.getSelectedBookId();
                // The old adapter is dropped with any edit-mode selection it held. exitEditMode
                // below restores the normal toolbar and takes off the edit-bar margin if the bar
                // was showing.
                shelfAdapter = new ShelfGridAdapter(bookGridView, getActivity(), shelfList, BookShelfFragment.this);
                shelfAdapter.setSelectedBookId(selectedBookId);
                // bookPosition is not cleared after use, so each later load applies the same
                // chapter index until updateBookPosition sets a new one.
                shelfAdapter.setReadChapterIndex(bookPosition);
                bookGridView.setAdapter(shelfAdapter);
                // Runs after setAdapter, so the new adapter is the one taken out of select mode.
                exitEditMode();
                bookGridView.setOnItemLongClickListener(BookShelfFragment.this);
                bookGridView.setOnItemClickListener(BookShelfFragment.this);
                if (shelfExposureTracker != null) {
                    shelfExposureTracker.trackExposure();
                }
            }
        });
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        applyStatusBarPadding(view);
        initGuideViews(view);
        //注册EventBus监听
        EventBusManager.register(this, 4, 9);
        reportPageStatistics();
    }

    /**
     * Binds the guide's three buttons. Each one first closes the guide and saves that choice, then
     * logs its click and, for the first two, opens web search or local import.
     */
    private void initGuideViews(View view) {
        guideLayout = view.findViewById(R.id.web_and_import_guide_layout);
        if (!ShelfPreferences.getInstance().getBoolean("close.shelf.guide", false)) {
            guideLayout.setVisibility(View.GONE);
        } else {
            guideLayout.setVisibility(View.GONE);
        }
        webSearchLayout = (LinearLayout) view.findViewById(R.id.listen_webpage_layout);
        webSearchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissGuide();
                ShelfAddTracker.onGuideWebSearchClick();
                BookReadListenActivity.webSearch(getContext(), null, getLogBundle());
            }
        });
        importLocalLayout = (LinearLayout) view.findViewById(R.id.import_local_book_layout);
        importLocalLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissGuide();
                ShelfAddTracker.onGuideImportClick();
                openLocalBookImport();
            }
        });
        closeGuideButton = view.findViewById(R.id.close_webpage_import_btn);
        closeGuideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShelfAddTracker.onGuideCloseClick();
                dismissGuide();
            }
        });
    }

    private void dismissGuide() {
        guideLayout.setVisibility(View.GONE);
        // Saves the flag asynchronously under the same key that initGuideViews reads.
        ShelfPreferences.getInstance().putBooleanAsync("close.shelf.guide", true);
    }

    /**
     * 刷新书架列表
     */
    public void refresh() {
        loadShelfData();
    }

    @Override
    public void btnPlayFragment() {
        // After the base class handles the play button, every item is redrawn so the grid reflects
        // the change.
        super.btnPlayFragment();
        if (shelfAdapter != null) {
            shelfAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        // Reloads the shelf, resets the delete counter to zero and scrolls toward a book set
        // through updateBookPosition. The scroll uses whichever adapter is current at this moment,
        // which may still hold the previous load's list.
        super.onResume();
        loadShelfData();
        if (selectedCountView != null) {
            selectedCountView.setText(getString(R.string.delete_selected, 0));
        }
        scrollToUpdateBook();
    }

    /**
     * Stores the target for the next load and scroll, and applies it to the current adapter right
     * away so the mark shows without waiting for a reload.
     */
    public void updateBookPosition(String updateBookId, int position) {
        this.updateBookId = updateBookId;
        this.bookPosition = position;
        if (shelfAdapter != null) {
            shelfAdapter.setSelectedBookId(updateBookId);
            shelfAdapter.setReadChapterIndex(position);
            shelfAdapter.notifyDataSetChanged();
        }
    }

    private void scrollToUpdateBook() {
        Logging.d(TAG, "BookShelfFragment onResume: updateBookId=" + updateBookId + "; bookGridView.getHeaderViewCount()=" + bookGridView.getHeaderViewCount());
        // Nothing happens before the first load or when no target book is set.
        if (StringUtils.isEmpty(updateBookId) || shelfAdapter == null || bookGridView == null) {
            return;
        }

        // Header and footer rows each take a full row of columns in the grid's positions, so the
        // offset is the column count times their number. With 3 columns, one header and no footer,
        // a book at index 4 scrolls to position 7.
        final int position = shelfAdapter.findPositionByBookId(updateBookId)
                + bookGridView.getNumColumns() * (bookGridView.getHeaderViewCount() + bookGridView.getFooterViewCount());
        if (position < 0) {
            return;
        }
        // Posted so the scroll runs after the grid has laid out. updateBookId is cleared only
        // then, so the next onShelfLoaded stops forcing this id and keeps the adapter's own
        // selection instead.
        bookGridView.post(new Runnable() {
            @Override
            public void run() {
                bookGridView.smoothScrollToPosition(position);
                updateBookId = null;
            }
        });
    }


    private void reportPageStatistics() {
        FragmentActivity activity = getActivity();
        // Reports the page show only when the host is an HMBaseActivity and this fragment is
        // visible, so hidden tabs are not counted.
        if (activity instanceof HMBaseActivity) {
            if (isVisible()) {
                ShelfAddTracker.onPageShow(((HMBaseActivity) activity).getPagePath());
            }
        }
    }

    /**
     * Leaves edit mode and then drops the adapter's selection.
     */
    public void exitEditModeAndRefresh() {
        exitEditMode();
        shelfAdapter.clearSelection();
    }

    /**
     * Selects every entry in the adapter and shows the new count in the delete label.
     */
    public void selectAll() {
        if (shelfAdapter != null) {
            shelfAdapter.selectAll();
            shelfAdapter.notifyDataSetChanged();
            int selectedCount = shelfAdapter.getSelectedCount();
            if (selectedCountView != null) {
                selectedCountView.setText(getString(R.string.delete_selected, selectedCount));
            }
        }
    }

    /**
     * Joins the sign-in activity. On success, if the fragment is still attached, it switches the
     * button to the signed icon and tag and stores the returned description for later taps. Start
     * and error are ignored, so a failed sign-in leaves the button unchanged.
     */
    public void signIn() {
        SignInRequest request = new SignInRequest();
        request.setCallback(new OppActParticipateCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(OppActParticipateResult result) {
                if (isAdded()) {
                    signMessage = result.description;
                    signButton.setImageResource(R.drawable.ic_signed);
                    signButton.setTag(true);
                }
            }

            @Override
            public void onError(IflyException e) {
            }
        });
        request.participate(getContext(), new OppActRequestBuilder().build(getContext()));
    }

    public void openSearch() {
        SearchActivity.start(getContext());
    }

    //刷新书架
    public void loadShelfData() {
        // refresh, onResume, onShelfSynced, offShelfBook and the add-to-shelf event all reload
        // through here; the result arrives in onShelfLoaded, which replaces the adapter.
        shelfPresenter.loadShelf(getContext());
    }

    /**
     * 批量删除书籍 (包括设置的小活动)
     * 　选中了本地书籍时，可勾选同时删除本地文件。
     */
    public void deleteSelected() {
        //如果选中个数为0
        if (shelfAdapter == null || shelfAdapter.getSelectedCount() == 0) {
            // With no adapter or nothing selected, no dialog is shown.
            return;
        }
        // This pass only decides whether a valid LocalBook is among the selection, which picks the
        // dialog's form. deleteBooks collects the selection again once the user confirms.
        Set<ShelfInfo> selectedItems = shelfAdapter.getSelectedItems();
        List<LocalBook> localBooks = null;
        boolean hasLocalBook = false;
        if (!selectedItems.isEmpty()) {
            localBooks = new ArrayList<LocalBook>();
            for (ShelfInfo shelfInfo : selectedItems) {
                if (shelfInfo != null) {
                    IBook selectedBook = shelfInfo.book;
                    if (selectedBook != null && selectedBook.isValid() && selectedBook instanceof LocalBook) {
                        hasLocalBook = true;
                        localBooks.add((LocalBook) selectedBook);
                    }
                }
            }
            Logging.d(TAG, "删除书籍 : " + localBooks.toString());
        }
        AlertDialog dialog = new AlertDialog(getContext()).setLeftButton(R.string.cancel, new AlertDialog.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        // The agreement checkbox state arrives as isChecked, and deleteBooks removes files on disk
        // only when it is true.
        dialog.setRightButton(R.string.delete_book, new AlertDialog.OnAgreementClickListener() {
            @Override
            public void onClick(View v, boolean isChecked) {
                Logging.d(TAG, "删除书籍 是否删除本地书籍 = " + isChecked);
                deleteBooks(isChecked);
            }
        });

        // With a local book selected, the dialog shows the agreement checkbox for deleting files;
        // otherwise it shows the plain message without the top image.
        if (hasLocalBook) {
            dialog.setMessage("是否确认删除所选书籍？");
            dialog.showAgreementView();
        } else {
            dialog.setMessage(R.string.delete_book_des);
            dialog.hideTopImageView();
        }
        dialog.show();
    }

    /**
     * Splits the selection by book type, then removes in a fixed order: local book rows, their
     * files if asked, Book and WebBook rows, catalog cleanup, adapter entries, the server request
     * for Book entries, and finally the UI reset. Invalid books are skipped, but their activity
     * content is still hidden.
     */
    private void deleteBooks(boolean isLocalBook) {
        if (shelfAdapter == null) {
            return;
        }
        Set<ShelfInfo> selectedItems = shelfAdapter.getSelectedItems();
        if (selectedItems.isEmpty()) {
            return;
        }
        List<Book> books = new ArrayList<Book>();
        List<LocalBook> localBooks = new ArrayList<LocalBook>();
        List<WebBook> webBooks = new ArrayList<>();
        List<OppContent> oppContents = new ArrayList<>();
        for (ShelfInfo shelfInfo : selectedItems) {
            if (shelfInfo != null) {
                IBook selectedBook = shelfInfo.book;
                if (selectedBook != null && selectedBook.isValid()) {
                    // The types are tested in this order, and a book goes into the first list
                    // whose type it matches.
                    if (selectedBook instanceof Book) {
                        books.add((Book) selectedBook);
                    } else if (selectedBook instanceof LocalBook) {
                        localBooks.add((LocalBook) selectedBook);
                    } else if (selectedBook instanceof WebBook) {
                        webBooks.add((WebBook) selectedBook);
                    }
                }
                OppContent oppContent = shelfInfo.oppContent;
                if (oppContent != null) {
                    // Activity entries are marked not shown and saved by saveContents at the end,
                    // so they stay hidden after the next load.
                    oppContent.isShow = false;
                    oppContents.add(oppContent);
                }
            }
        }
        ShelfBookRepository.deleteLocalBooks(localBooks);

        // Files are removed after the rows, and a failure there is logged inside deleteLocalFiles
        // without stopping the rest of this method.
        deleteLocalFiles(isLocalBook, localBooks);

        ShelfBookRepository.deleteBooks(books);
        ShelfBookRepository.deleteWebBooks(webBooks);
        CatalogRepository.onBooksDeleted();
        //删除书架数据
        shelfAdapter.deleteSelected(false);

        //删除云端书籍
        ShelfRequest shelfRequest = new ShelfRequest(null);
        // Only Book entries are sent to the server, as a single bookIds parameter built from their
        // ids.
        if (ListUtils.isNotEmpty(books)) {
            shelfRequest.execute(buildBookIdsParams(books));
        }
        // The shelf is not reloaded here: the adapter has already dropped the entries, and
        // clearSelection and notifyShelfChanged end edit mode and tell the listener.
        shelfAdapter.clearSelection();
        notifyShelfChanged();
        OppActRequestBuilder.saveContents(oppContents);
        BookSrcInfoCenter.getInstance().removeBooks(books);
    }

    /**
     * Acts only when the user ticked the checkbox and local books exist. It skips entries with a
     * blank path and logs a missing file or each delete result. Any exception is caught and
     * logged, so deleteBooks carries on, but the remaining files in the loop are then not tried.
     */
    private void deleteLocalFiles(boolean isLocalBook, List<LocalBook> localBooks) {
        try {
            if (isLocalBook && ListUtils.isNotEmpty(localBooks)) {
                for (LocalBook book : localBooks) {
                    if (book != null && StringUtils.isNotBlank(book.path)) {
                        Logging.i(TAG, "删除书籍 本地书籍路径 :" + book.path);
                        File file = new File(book.path);
                        if (file.exists()) {
                            Logging.e(TAG, "删除书籍 是否删除成功 :" + file.delete());
                        } else {
                            Logging.e(TAG, "本地书籍文件不存在");
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logging.e(TAG, "删除本地书籍文件失败:" + e.getMessage());
        }
    }

    /**
     * Builds a map with a single bookIds entry made by ListUtils.toString, which converts each
     * Book to its bookId through the converter.
     */
    private Map<String, Object> buildBookIdsParams(List<Book> books) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("bookIds", ListUtils.toString(books, new ListUtils.Converter() {

            @Override
            public Object convert(Object obj) {
                return toBookId((Book) obj);
            }

            public String toBookId(final Book book) {
                return book.bookId;
            }
        }));
        return params;
    }

    private void enterEditMode() {
        // Does nothing before the first load has created an adapter.
        if (shelfAdapter == null) {
            return;
        }

        // The 52dp bottom margin makes room for the edit bar. It is added only while the bar is
        // still hidden, and this check must come before the bar is made visible below, so two
        // calls in a row add it once. exitEditMode removes it under the opposite check.
        if (editBottomBar != null && editBottomBar.getVisibility() != View.VISIBLE && contentContainer != null) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) contentContainer.getLayoutParams();
            layoutParams.bottomMargin += CommonUtils.dp2px(getActivity(), 52f);
            contentContainer.setLayoutParams(layoutParams);

        }

        editTitleView.setVisibility(View.VISIBLE);
        hideToolBar();
        hideTabLayout();
        editDoneView.setVisibility(View.VISIBLE);
        editBottomBar.setVisibility(View.VISIBLE);

        searchView.setVisibility(View.GONE);
        signButton.setVisibility(View.INVISIBLE);
        moreButton.setVisibility(View.GONE);
        // Turns on select mode in the adapter; the counter starts at zero until
        // onSelectedCountChanged or onItemLongClick updates it.
        shelfAdapter.setSelectMode(true);
        if (selectedCountView != null) {
            selectedCountView.setText(getString(R.string.delete_selected, 0));
        }
    }

    private void exitEditMode() {
        // Does nothing before the first load. Called outside edit mode, it leaves the margin
        // unchanged because the bar is then hidden.
        if (shelfAdapter == null) {
            return;
        }

        if (editBottomBar != null && editBottomBar.getVisibility() == View.VISIBLE && contentContainer != null) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) contentContainer.getLayoutParams();
            layoutParams.bottomMargin -= CommonUtils.dp2px(getActivity(), 52f);
            contentContainer.setLayoutParams(layoutParams);
        }
        shelfAdapter.exitSelectMode();
        shelfAdapter.notifyDataSetChanged();
        editTitleView.setVisibility(View.GONE);
        showTabLayout();
        editDoneView.setVisibility(View.GONE);
        editBottomBar.setVisibility(View.GONE);

        searchView.setVisibility(View.VISIBLE);
        // The sign button comes back only when signed is true; otherwise it stays hidden as
        // enterEditMode left it.
        if (signed) {
            signButton.setVisibility(View.VISIBLE);
        }
        moreButton.setVisibility(View.VISIBLE);
        if (selectedCountView != null) {
            selectedCountView.setText(getString(R.string.delete_selected, 0));
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The last position is ignored. Because it is compared with the list size, position is
        // taken as an index into the shelf list. Returning true in every branch consumes the long
        // press, so no item click follows it.
        if (shelfAdapter == null || position == shelfAdapter.getShelfList().size() - 1) {
            // 如果是最后一个Item
            return true;
        }
        moreButton.clearAnimation();
        //如果书架列表不为空
        if (!ListUtils.isEmpty(shelfAdapter.getShelfList())) {
            enterEditMode();
            // Enters edit mode and selects the pressed entry in one gesture, then shows the count.
            shelfAdapter.selectItem(position);
            selectedCountView.setText(getString(R.string.delete_selected, shelfAdapter.getSelectedCount()));
        }
        return true;
    }

    @Override
    public void onSelectedCountChanged(int selectedCount) {
        // Called while selecting in edit mode; the label is updated only once it has been bound.
        if (selectedCountView != null) {
            selectedCountView.setText(getString(R.string.delete_selected, selectedCount));
        }
    }

    /**
     * Asks before removing a book that is off the shelf; cancel does nothing, and confirm calls
     * offShelfBook.
     */
    public void confirmOffShelf(final Book book) {
        AlertDialog dialog = new AlertDialog(getContext())
                .setMessage(R.string.off_shelf_message)
                .setLeftButton(R.string.off_shelf_cancel, null)
                .setRightButton(R.string.off_shelf_yes, new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        offShelfBook(book);
                    }
                });
        dialog.show();
    }

    //从书架中移除书籍ID为{bookId}书籍
    @SuppressLint("CheckResult")
    private void offShelfBook(final Book book){
        // On success the shelf reloads and the removal is reported to BookSunshineRequest. Errors
        // go to RxUtils.noThrow(), so the subscription does not throw.
        ShelfManager.getInstance().removeBook(book.bookId).subscribe(new io.reactivex.functions.Consumer<RxVoid>() {
            @Override
            public void accept(RxVoid result) throws Exception {
                    loadShelfData();
                    BookSunshineRequest.getInstance().onBookOffShelf(book);
            }
        }, RxUtils.noThrow());
    }

    /**
     * Decides whether a tap goes on to handleItemClick, and shows the off-shelf dialog or toast
     * itself when it refuses. The last position always passes; showType 1 needs an available Book,
     * 0 needs activity content, 2, 3 and 4 always pass, and any other type or a null entry is
     * refused.
     */
    private boolean isItemClickable(ShelfInfo shelfInfo, int position) {
        boolean clickable = false;
        if (shelfInfo != null) {
            if (position == shelfAdapter.getCount() - 1) {
                //最后一个ITEM
                clickable = true;
            } else if (shelfInfo.showType == 1) {
                //上架书籍
                Book book = (Book) shelfInfo.book;
                if (book != null) {
                    // A book whose off-shelf value equals Book.OFF_THE_SHELF gets the removal
                    // dialog; one that otherwise reports isOffTheShelf gets a toast. Either way
                    // the tap stops here.
                    if (Book.OFF_THE_SHELF.equals(book.getOffShelf())) {
                        confirmOffShelf(book);
                    } else if (shelfInfo.book.isOffTheShelf()) {
                        showToast(R.string.off_the_shelf_and_deleted);
                    } else {
                        clickable = true;
                    }
                }
            } else if (shelfInfo.showType == 0) {
                //小活动
                clickable = shelfInfo.oppContent != null && shelfInfo.oppContent.activity != null;
            } else if (shelfInfo.showType == 2) {
                clickable = true;
            } else if (shelfInfo.showType == 3) {
                clickable = true;
            } else if (shelfInfo.showType == 4) {
                clickable = true;
            }
        }
        return clickable;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps are ignored here while in select mode. Position is used directly as an index into
        // the shelf list.
        if (shelfAdapter != null && !shelfAdapter.isSelectMode()) {
            try {
                ShelfInfo shelfInfo = shelfAdapter.getShelfList().get(position);

                IBook selectedBook = shelfInfo.book;
                if (selectedBook != null && selectedBook.isValid()) {
                    // Tapping the book that is currently highlighted resets the adapter's
                    // highlight before the book opens.
                    if (selectedBook.getBookId().equals(shelfAdapter.getSelectedBookId())) {
                        shelfAdapter.resetSelectionState();
                    }
                }

                if (!isItemClickable(shelfInfo, position)) {
                    return;
                }

                boolean rightPress = false;
                SimpleDraweeView msgImageView = (SimpleDraweeView) view.findViewById(R.id.msgImage);
                // When set, the msgImage tag holds a Boolean that is passed on as rightPress to
                // the activity click statistics.
                if (msgImageView != null && msgImageView.getTag() != null) {
                    rightPress = (boolean) msgImageView.getTag();
                }
                handleItemClick(shelfInfo, rightPress);
            } catch (Exception e) {
                // Any exception while handling the tap, such as a bad index or cast, goes to
                // ExceptionHandler instead of leaving the handler.
                ExceptionHandler.handle(e);
            }
        }
    }

    /**
     * Dispatches on showType: 1 opens a shelf Book after resolving its read mode, 0 hands activity
     * content to its handler, 3 and 4 open from saved progress, and every other type opens the
     * add-book menu.
     */
    private void handleItemClick(ShelfInfo shelfInfo, boolean rightPress) {
        IBook selectedBook = shelfInfo.book;
        if (selectedBook != null) {
            ShelfAddTracker.onBookClick(getPagePath(), selectedBook);
        }

        final OppContent oppContent = shelfInfo.oppContent;
        if (shelfInfo.showType == 1) {
            final Book book = (Book) selectedBook;
            // Clears the update badge as soon as the book is tapped.
            book.setUpdateStatus(false);
            if (book.isValid()) {
                final ShelfInfo info = shelfInfo;
                // The read mode starts from the in-memory book, is overridden by the stored row,
                // and becomes TTS when the player is playing this same book. For example, a book
                // stored in read mode that is being played opens the listen page.
                Book bookInDB = ShelfBookQuery.getInstance().queryBook(book.getBookId());
                int readType = book.getReadType();
                if (bookInDB != null) {
                    readType = bookInDB.getReadType();
                    book.setReadType(readType);
                }
                PlayerService player = HMApp.getPlayer();
                if (player != null && player.isPlaying()) {
                    IBook currentBook = player.getPlayingBook();
                    if (currentBook != null && currentBook.getBookId().equals(book.bookId)) {
                        readType = Book.BOOK_READ_TYPE_TTS;
                    }
                }
                if (readType == Book.BOOK_READ_TYPE_READ) {
                    checkBookDetailThen(book, new Runnable() {
                        @Override
                        public void run() {
                            FileLogger.getInstance().d("djtang", "read book from shelf >>> name:" + book.name + ", id:" + book.id + ", chapter:" + book.readTextChapterId);
                            // Only a book with text opens the reader. It is remembered in
                            // pendingReadInfo and stamped with server time so that onStop can move
                            // it to the front.
                            if (book.hasText()) {
                                //记录该书，onStop时在书架中置顶
                                BookShelfFragment.this.pendingReadInfo = info;
                                book.setLastReadTime(DateTimeUtil.getServerTime());
                                //判断是否有文字内容才进入文字阅读页面
                                BookReaderLauncher.getInstance().openRead(getActivity(), book, "from_bookshelf", null);
                            } else {
                                showToast(R.string.off_the_shelf_by_publisher);
                            }
                            if (shelfAdapter != null) {
                                shelfAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                } else {
                    checkBookDetailThen(book, new Runnable() {
                        @Override
                        public void run() {
                            FileLogger.getInstance().d("djtang", "listen book from shelf >>> name:" + book.name + ", id:" + book.id + ", chapter:" + book.listenAudioChapterId);
                            if (book.hasAudio() || book.hasText()) {
                                BookShelfFragment.this.pendingReadInfo = info;
                                book.setLastReadTime(DateTimeUtil.getServerTime());
                                //如果能够播放音频,弹出播放界面
                                if (book.canPlay()) {
                                    BookReaderLauncher.getInstance().openListen(getActivity(), book, "from_bookshelf", null);
                                } else {
                                    //不能播放音频，开启文字阅读页面
                                    HMToast.show(getContext(), R.string.book_not_support_read_because_copyright);
                                    BookReaderLauncher.getInstance().openRead(getActivity(), book, "from_bookshelf", null);
                                }
                            } else {
                                showToast(R.string.off_the_shelf_by_publisher);
                            }
                            if (shelfAdapter != null) {
                                shelfAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
                // Persists the cleared update flag and the read type. It runs as soon as the
                // detail check has started, before any merge from the network.
                ShelfManager.getInstance().updateBook(book);
            } else if (oppContent != null && oppContent.activity != null) {
                ShelfAddTracker.onOppActClick(oppContent.activity, rightPress);
                handleOppContent(shelfInfo.oppContent);
            } else if (addBookListener != null) {
                addBookListener.onAddBookButtonClick();
            }
            ShelfManager.getInstance().updateBook(book);
        } else if (shelfInfo.showType == 0) {
            ShelfAddTracker.onOppActClick(oppContent.activity, rightPress);
            //小活动
            handleOppContent(shelfInfo.oppContent);
        } else if (shelfInfo.showType == 3) {
            // Opens by the saved progress read type; any read type other than read or TTS does
            // nothing.
            if (selectedBook.getProgress().getReadType() == Book.BOOK_READ_TYPE_READ) {
                BookReaderLauncher.getInstance().openRead(getActivity(), selectedBook, "from_bookshelf", null);
            } else if (selectedBook.getProgress().getReadType() == Book.BOOK_READ_TYPE_TTS) {
                BookReaderLauncher.getInstance().openListen(getActivity(), selectedBook, "from_bookshelf", null);
            }
        } else if (shelfInfo.showType == 4) {
            if (shelfInfo.book instanceof WebBook) {
                WebBook webBook = (WebBook) shelfInfo.book;
                int readType = webBook.getProgress().getReadType();
                // Opens the reader for the read type, for read type 4 or for a dynamic plate, and
                // the listen page otherwise. Entries that are not WebBook do nothing.
                if (readType == Book.BOOK_READ_TYPE_READ || readType == 4 || webBook.isDynamicPlate()) {
                    BookReaderLauncher.getInstance().openRead(getActivity(), webBook, "from_bookshelf", null);
                } else {
                    BookReaderLauncher.getInstance().openListen(getActivity(), webBook, "from_bookshelf", null);
                }
            }
        } else {
            BookShelfMenuDialog menuDialog = new BookShelfMenuDialog(getContext());
            menuDialog.setOnMenuItemClickListener(new BookShelfMenuDialog.OnMenuItemClickListener() {
                @Override
                public void onMenuItemClick(int menuId) {
                    // Menu id 1 opens local import, 3 opens web search, and any other id goes to
                    // the add-book listener if one is set.
                    if (menuId == 1) {
                        LocalBookActivity.start(getContext(), false);
                    } else if (menuId == 3) {
                        ShelfAddTracker.onAddMenuSearchClick();
                        BookReadListenActivity.webSearch(getContext(), null, getLogBundle());
                    } else {
                        if (addBookListener != null) {
                            addBookListener.onAddBookButtonClick();
                        }
                    }
                }
            });
            menuDialog.show();
        }
    }

    @Override
    public void onStop() {
        // Moving the entry here rather than on tap reorders the grid while the reader page covers
        // it.
        super.onStop();
        if (pendingReadInfo != null) {
            moveToTop(pendingReadInfo);
            pendingReadInfo = null;
        }
    }

    /**
     * Reorders the adapter's own list in place: it removes the entry by equality and inserts it at
     * index 0. If the entry is no longer in that list, remove finds nothing and the add still puts
     * it at the front.
     */
    private void moveToTop(ShelfInfo shelfInfo) {
        if (shelfAdapter != null) {
            List<ShelfInfo> shelfInfos = shelfAdapter.getShelfList();
            shelfInfos.remove(shelfInfo);
            shelfInfos.add(0, shelfInfo);
            shelfAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onShelfSynced(boolean availableSyncToDB) {
        if (availableSyncToDB) {
            // Posted so the reload, which ends in view updates, runs on the UI thread; nothing
            // happens when the sync reports that storing is not available.
            Dispatch.getInstance().postByUIThread(new Runnable() {
                @Override
                public void run() {
                    loadShelfData();
                }
            });
        }
    }

    /**
     * Collects Book entries with a non-blank id, in shelf order; local books, web books and
     * activity entries are left out. Before the first load it returns an empty list.
     */
    @Override
    public List<Book> getShelfBooks() {
        int shelfCount = shelfAdapter != null ? ListUtils.size(shelfAdapter.getShelfList()) : 1;
        List<Book> books = new ArrayList<Book>(shelfCount);
        if (shelfAdapter != null) {
            List<ShelfInfo> shelfInfoList = shelfAdapter.getShelfList();
            if (!ListUtils.isEmpty(shelfInfoList)) {
                for (ShelfInfo shelfInfo : shelfInfoList) {
                    if (shelfInfo != null && shelfInfo.book instanceof Book) {
                        Book book = (Book) shelfInfo.book;
                        if (StringUtils.isNotBlank(book.getBookId())) {
                            books.add(book);
                        }
                    }
                }
            }
        }
        return books;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // The toolbar is hidden on every change. When the tab is shown again, the title is
        // restored, both presenters reload and the page show is reported.
        super.onHiddenChanged(hidden);
        hideToolBar();
        if (!hidden) {
            setTitle(tabTitle);
            shelfPresenter.loadShelf(getContext());
            signPresenter.loadSignState(getContext());
            reportPageStatistics();
        }
    }

    @Override
    protected String getStatisticsPageName() {
        return "PAGE_SHELF";
    }

    public void setAddBookListener(OnAddBookListener addBookListener) {
        this.addBookListener = addBookListener;
    }

    @Override
    public String getStatisticsPageName2() {
        // Returns null when the fragment is not attached, because getString needs a context.
        return isAdded() ? getString(R.string.book_shelf) : null;
    }

    /**
     * The activity picks its own handler through OppActHandler.forActivity, which then receives
     * the whole content.
     */
    private void handleOppContent(OppContent oppContent) {
        if (oppContent != null) {
            OppActHandler.forActivity(oppContent.activity).handle(getContext(), oppContent);
        }
    }

    /**
     * 从服务端获取最新书籍信息.<br/>
     * 每本书只获取一次，获取过的书籍ID保存在fetchedBookIds集合中。
     * 获取成功后合并书籍信息并执行回调。
     *
     * @param book     需要获取最新信息的书籍
     * @param runnable 回调
     */
    private void checkBookDetailThen(final Book book, final Runnable runnable) {
        // Offline, the callback runs at once with the stored book, and the id is not marked
        // fetched, so the next open tries the fetch again.
        if (!IflyHelper.isConnectNetwork(getContext())) {
            runnable.run();
            return;
        }
        //丢弃上一笔
        RxUtils.dispose(loadDisposable);
        // The previous request was disposed just before this check, so a quick second tap cancels
        // the first pending fetch, whose callback then never runs.
        if (fetchedBookIds.contains(book.getBookId())) {
            //已经获取过最新值.直接进行回调
            runnable.run();
        } else {
            String userId = AppModule.getUserModule().getUserId();
            showLoadingDialog(true);
            // Results are handled on the main thread, and doFinally hides the loading dialog after
            // success, error or dispose.
            loadDisposable = BookReaderLauncher.getInstance().queryBookDetail(userId, book.getBookId(), null)
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doFinally(new io.reactivex.functions.Action() {
                        @Override
                        public void run() throws Exception {
                            hideLoadingDialog();
                        }
                    }).subscribe(new io.reactivex.functions.Consumer<ApiResult<BookDetailInfo>>() {
                        @Override
                        public void accept(ApiResult<BookDetailInfo> result) throws Exception {
                            // The id is marked fetched only after a successful result, and the
                            // callback runs after the merge so the opened page sees the fresh
                            // data. A failed result or an error shows a toast and the book does
                            // not open.
                            if (result.success()) {
                                fetchedBookIds.add(book.getBookId());
                                mergeBookInfo(book, result.data.getBook());
                                runnable.run();
                            } else {
                                showToast("查询书籍信息失败");
                            }
                        }

                    }, new io.reactivex.functions.Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            showToast("查询书籍信息失败");
                        }
                    });
        }
    }

    public static void mergeBookInfo(Book book, Book latestBook) {
        //是否有更新
        boolean isUpdate;
        // A stored latest chapter count of -1 means no update in every mode. For TTS, stored text
        // 10 and audio 8 against latest 12 and 8 gives an update, because 10 is below 12. Read
        // mode compares only text counts, and any other mode only audio counts.
        if (Book.BOOK_READ_TYPE_TTS == book.getReadType()) {
            isUpdate = book.getLatestChapterCount() == -1
                    ? false
                    : !(book.getLatestChapterCount() >= latestBook.getLatestChapterCount() && book.getAudioLatestChapterCount() >= latestBook.getAudioLatestChapterCount());
        } else if (Book.BOOK_READ_TYPE_READ == book.getReadType()) {
            isUpdate = book.getLatestChapterCount() == -1
                    ? false
                    : !(book.getLatestChapterCount() >= latestBook.getLatestChapterCount());
        } else {
            isUpdate = book.getLatestChapterCount() == -1
                    ? false
                    : !(book.getAudioLatestChapterCount() >= latestBook.getAudioLatestChapterCount());
        }
        book.setUpdateStatus(isUpdate);
        book.name = latestBook.name;
        book.description = latestBook.description;
        book.words = latestBook.words;
        book.authorId = latestBook.authorId;
        book.author = latestBook.author;
        book.isHomePage = latestBook.isHomePage;
        book.anchorId = latestBook.anchorId;
        book.anchor = latestBook.anchor;
        book.coverUrl = latestBook.coverUrl;
        book.serialStatus = latestBook.serialStatus;
        book.firstCategoryId = latestBook.firstCategoryId;
        book.firstCategory = latestBook.firstCategory;
        book.secondCategoryId = latestBook.secondCategoryId;
        book.secondCategory = latestBook.secondCategory;
        book.thirdCategoryId = latestBook.thirdCategoryId;
        book.thirdCategory = latestBook.thirdCategory;
        book.latestChapterId = latestBook.latestChapterId;
        book.latestChapterName = latestBook.latestChapterName;
        book.updateTime = latestBook.updateTime;
        book.chapterUpdateTime = latestBook.chapterUpdateTime;
        book.latestChapterCount = latestBook.latestChapterCount;
        book.hasAudio = latestBook.hasAudio;
        book.audioUpdateTime = latestBook.audioUpdateTime;
        book.audioLatestChapterCount = latestBook.audioLatestChapterCount;
        book.price = latestBook.price;
        book.promotionPrice = latestBook.promotionPrice;
        book.chargeMode = latestBook.chargeMode;
        book.startChargeChapter = latestBook.startChargeChapter;
        book.contentId = latestBook.contentId;
        book.storageMedium = latestBook.storageMedium;
        book.chargeSys = latestBook.chargeSys;
        book.contentType = latestBook.contentType;
        book.scores = latestBook.scores;
        book.vipBookType = latestBook.vipBookType;
        book.endTime = latestBook.endTime;
        book.sourceSite = latestBook.sourceSite;
        book.audioSourceSite = latestBook.audioSourceSite;
        book.audioLatestChapterName = latestBook.audioLatestChapterName;
        book.resourceType = latestBook.resourceType;
        book.bookSource = latestBook.bookSource;
        book.audioSource = latestBook.audioSource;
        book.publishStatus = latestBook.publishStatus;
        book.lyricStatus = latestBook.lyricStatus;
        book.audioSeriaStatus = latestBook.audioSeriaStatus;
        book.baId = latestBook.baId;
        book.virtualAnchorId = latestBook.virtualAnchorId;
        book.tpCopyright = latestBook.tpCopyright;
        book.bookType = latestBook.bookType;
        book.ttsStatus = latestBook.ttsStatus;
        book.grantEndMsg = latestBook.grantEndMsg;
        //更新到数据库
        ShelfUpdateRepository.getInstance().updateBook(book).subscribe();
    }

    @Override
    public void onDestroyView() {
        // Undoes the registrations made in onViewCreated and setupHeaderView, with the same
        // EventBus arguments.
        super.onDestroyView();
        EventBusManager.unregister(this, 4, 9);
        AppModule.getOppActModule().unregister(oppActController);
        AppModule.getOppActModule().unregister(bannerOppActController);
    }

    @Override
    public void onDestroy() {
        // Clearing the static set affects every instance, not only this one. Any pending detail
        // fetch is disposed and both presenters are detached so no callback reaches a destroyed
        // fragment.
        super.onDestroy();

        if (fetchedBookIds != null) {
            fetchedBookIds.clear();
        }
        RxUtils.dispose(loadDisposable);
        if (shelfPresenter != null) {
            shelfPresenter.detachView();
        }
        if (signPresenter != null) {
            signPresenter.detachView();
        }
    }

    /**
     * Only showType 1 entries are checked, and each unpublished Book is passed to one reporter
     * created per load.
     */
    private void reportUnpublishedBooks(List<ShelfInfo> shelfInfoList) {
        if (!ListUtils.isEmpty(shelfInfoList)) {
            UnpublishedBookReporter reporter = new UnpublishedBookReporter();
            for (ShelfInfo shelfInfo : shelfInfoList) {
                if (shelfInfo.showType == 1) {
                    Book book = (Book) shelfInfo.book;
                    if (book != null && !book.isPublished()) {
                        reporter.report(book);
                    }
                }
            }
        }
    }

    public void refreshAdapter(int position) {
        // Redraws all items through the current adapter, if there is one.
        if (shelfAdapter != null) {
            shelfAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 应用StatusBar高度PADDING
     */
    public void applyStatusBarPadding(View rootView) {
        // Acts only when the config flag is on. The edit bar then sits below the status bar on
        // KitKat and later, and at the top with no margin on older versions.
        boolean enableFixShelfHeader = ConfigFlags.isFixShelfHeaderEnabled();
        if (enableFixShelfHeader) {
            //编辑栏下移状态栏的高度
            RelativeLayout editLayout = (RelativeLayout) rootView.findViewById(R.id.edit_layout);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) editLayout.getLayoutParams();
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
                layoutParams.setMargins(0, 0, 0, 0);
            } else {
                layoutParams.setMargins(0, CommonUtils.getStatusBarHeight(getContext()), 0, 0);
            }
            editLayout.setLayoutParams(layoutParams);
        }
    }

    /**
     * 参加了某个活动，并且成功了
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onOppActParticipated(OppActParticipatedEvent event) {
        // Finds the last entry in shelfInfos whose activity id matches the event and which has a
        // result, removes it and redraws the grid. Because the subscription is sticky, the most
        // recent such event is also delivered when the fragment registers.
        Logging.d("IOppModule", "接收到参加活动成功事件");
        if (event != null && ListUtils.isNotEmpty(shelfInfos)) {
            ShelfInfo shelfInfo = null;
            for (ShelfInfo info : shelfInfos) {
                if (info != null && info.oppContent != null && info.oppContent.activity != null) {
                    if (info.oppContent.activity.id == event.activity.id && event.result != null) {
                        shelfInfo = info;
                    }
                }
            }
            if (shelfInfo != null && shelfInfos.remove(shelfInfo)) {
                Logging.d("IOppModule", "成功从书架书籍位中删除已参加的活动");
            }
            if (shelfAdapter != null) {
                shelfAdapter.notifyDataSetChanged();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onBookAddToShelf(BookAddToShelfEvent bookShelfEvent) {
        loadShelfData();
    }

    /**
     * Consumes the back press only to leave edit mode; otherwise it returns false so the back
     * press is handled elsewhere.
     */
    public boolean handleBackPressed() {
        if (shelfAdapter != null && shelfAdapter.isSelectMode()) {
            exitEditMode();
            return true;
        }
        return false;
    }

    /**
     * Called after deletion: it leaves edit mode and then tells the listener the shelf changed.
     */
    public void notifyShelfChanged() {
        exitEditMode();
        if (onShelfChangedListener != null) {
            onShelfChangedListener.onShelfChanged();
        }
    }

    public void setOnShelfChangedListener(OnShelfChangedListener onShelfChangedListener) {
        this.onShelfChangedListener = onShelfChangedListener;
    }

    public static BookShelfFragment newInstance() {
        return new BookshelfFragment();
    }

    /**
     * Its onAddBookButtonClick is called from the add-book paths in handleItemClick, when the
     * listener is set.
     */
    public interface OnAddBookListener {
        void onAddBookButtonClick();
    }

    /**
     * Notified by notifyShelfChanged after books are deleted from the shelf.
     */
    public interface OnShelfChangedListener {
        void onShelfChanged();
    }
}
