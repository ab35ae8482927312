/*
 * Lets the user enter a web address, shows it in a web view that is inflated on first use, and
 * offers add-to-shelf and reader-mode buttons when the loaded page is recognised as a book page.
 * The fragment has two display modes, switched by setMode. Mode 1 is the address input with link
 * history. Mode 2 is the page view with a read-only address bar, and entering it inflates the web
 * view and creates the WebSearchResultClient. The client loads pages and reports titles, parse
 * results, load errors, back-navigation state and parsed pages, and the fragment skips each report
 * once isPageInvalid is true. In reading runMode 2 (built from a WebBook) the address bar stays in
 * mode 2, and parsed pages that match the book overwrite its saved progress. The history and
 * search-engine presenters are attached in onViewCreated and detached in onDestroy.
 */
package com.alnedex.hmreader.app.biz.book.search.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.iflytek.lab.dialog.AlertDialog;
import com.iflytek.lab.handler.Dispatch;
import com.iflytek.lab.skin.SkinManager;
import com.iflytek.lab.util.DateTimeUtil;
import com.iflytek.lab.util.IflyHelper;
import com.iflytek.lab.util.ListUtils;
import com.iflytek.lab.util.Logging;
import com.iflytek.lab.util.StringUtils;
import com.iflytek.lab.util.debug.DebugInfoPopupWindow;
import com.iflytek.lab.util.rx.RxUtils;
import com.iflytek.lab.widget.ProgressWebView;
import com.iflytek.lab.widget.PullToRefreshView.PullToRefreshBase;
import com.iflytek.lab.widget.PullToRefreshView.PullToRefreshProgressWebView;
import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.bean.BookProgress;
import com.alnedex.hmreader.app.bean.DTO;
import com.alnedex.hmreader.app.bean.SearchEngine;
import com.alnedex.hmreader.app.bean.WebBook;
import com.alnedex.hmreader.app.biz.book.bean.model.WebsiteMatcher;
import com.alnedex.hmreader.app.biz.book.readstat.WebStatistics;
import com.alnedex.hmreader.app.biz.book.readstat.ReadListenReporter;
import com.alnedex.hmreader.app.biz.book.BookConfig;
import com.alnedex.hmreader.app.biz.book.catalog2.repository.remote.BookApi;
import com.alnedex.hmreader.app.biz.book.domain.WebChapter;
import com.alnedex.hmreader.app.biz.book.reading.ui.BaseReadingFragment;
import com.alnedex.hmreader.app.biz.book.reading.ui.ErrorCorrectionActivity;
import com.alnedex.hmreader.app.biz.book.search.bean.HMWebPage;
import com.alnedex.hmreader.app.biz.book.search.bean.WebKeyword;
import com.alnedex.hmreader.app.biz.book.search.bean.WebMatcherWrapper;
import com.alnedex.hmreader.app.biz.book.search.bean.WebSearchHistoryItem;
import com.alnedex.hmreader.app.biz.book.search.presenter.ExtractHTMLTool;
import com.alnedex.hmreader.app.biz.book.search.presenter.HistoryPresenter;
import com.alnedex.hmreader.app.biz.book.search.presenter.SearchEnginePresenter;
import com.alnedex.hmreader.app.biz.book.search.presenter.SearchResultHelper;
import com.alnedex.hmreader.app.biz.book.search.presenter.WebSearchResultClient;
import com.alnedex.hmreader.app.biz.book.search.website.SearchEngineRepository;
import com.alnedex.hmreader.app.biz.common.HMApp;
import com.alnedex.hmreader.app.biz.common.webview.WebViewCapture;
import com.alnedex.hmreader.app.biz.common.ui.HMWebViewActivity;
import com.alnedex.hmreader.app.biz.config.AppConfig;
import com.alnedex.hmreader.app.biz.config.BookConfigStore;
import com.alnedex.hmreader.app.biz.config.ConfigManager;
import com.alnedex.hmreader.app.biz.config.domain.ConfigInfo;
import com.alnedex.hmreader.app.biz.shelf.ShelfManager;
import com.alnedex.hmreader.app.biz.shelf.statistics.ShelfAddTracker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebSearchFragment extends BaseReadingFragment {

    /**
     * Display mode: 1 for input with history, 2 for the web page, 0 before the first setMode or
     * after reset. setMode ignores a call that repeats the current value, so the initial 0 lets
     * the first call in onViewCreated apply its full layout.
     */
    private int mode;
    /**
     * 1 when opened for browsing, 2 when opened from a WebBook for reading. runMode 2 blocks
     * switching to input, enables progress updates in onPageParsed and sends type 1 with error
     * reports.
     */
    private int runMode;

    /**
     * Matcher for webBook's siteId, looked up lazily in onPageParsed and kept until the siteId no
     * longer matches.
     */
    private WebsiteMatcher websiteMatcher;

    private EditText keywordEdit;
    private ListView historyList;
    private ImageView engineIcon;
    private TextView searchButton, urlText;
    private View addToShelfButton;
    private View readerModeButton;
    private ImageView readerModeGuideImage;
    private View submitErrorButton;

    private View clearButton, backButton, closeButton;

    /**
     * Receives the book and chapter extracted by openReaderMode. When it is null, a completed
     * extraction only reports statistics.
     */
    private ReaderModeListener readerModeListener;

    private HistoryPresenter historyPresenter;
    private SearchEnginePresenter enginePresenter;

    /**
     * Created together with the web view in initWebView, so it stays null until the fragment first
     * enters mode 2.
     */
    private WebSearchResultClient webPresenter;
    /**
     * Last parse flags for the current page, kept so setMode(2) can restore both buttons after a
     * visit to the input view.
     */
    public boolean showReaderModeEntry = false;
    public boolean showAddToShelf = false;

    /**
     * Both this and refreshView stay null until initWebView inflates the stub.
     */
    private ProgressWebView webView;
    private PullToRefreshProgressWebView refreshView;

    private SearchEngine searchEngine;
    private List<SearchEngine> searchEngines;

    private SearchHistoryAdapter historyAdapter;
    /**
     * Updated by the client for each page. While it is true, the resume and pause reading reports
     * are skipped.
     */
    private boolean isSearchResultPage;

    /**
     * The five guide animations are loaded once and chained by the listeners that
     * showReaderModeGuide installs.
     */
    private Animation guideAnimFirst;
    private Animation guideAnimSecond;
    private Animation guideAnimThird;
    private Animation guideAnimFourth;
    private Animation guideAnimFifth;

    private View errorView;
    /**
     * Set to null right after inflation, because a ViewStub can only be inflated once. This null
     * is also what keeps initWebView from inflating again.
     */
    private ViewStub webViewStub;
    private View listenGuideView;

    private View readerModeTip;
    private View readerModeTipClose;

    /**
     * Assigned only by the WebBook factory and held only in this field, not in the arguments.
     * onPageParsed writes new progress into it.
     */
    private WebBook webBook;

    /**
     * Delays the second visibility change of the page after an error clears. It holds the fragment
     * only weakly.
     */
    private final ReaderModeHandler progressHandler = new ReaderModeHandler(this);

    /**
     * Arguments for the input view in browsing runMode. The intent extras are copied first, so the
     * "mode" and "run.mode" values written afterwards override any extras with the same keys.
     */
    public static WebSearchFragment newInstance(Intent intent) {
        WebSearchFragment fragment = new WebSearchFragment();
        Bundle bundle = new Bundle();
        if (intent != null && intent.getExtras() != null) {
            Bundle extra = intent.getExtras();
            bundle.putAll(extra);
        }
        bundle.putInt("mode", 1);
        bundle.putInt("run.mode", 1);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Opens the given URL straight in the web view (mode 2) while staying in browsing runMode 1.
     */
    public static WebSearchFragment newInstance(Intent intent, String url) {
        WebSearchFragment fragment = new WebSearchFragment();
        Bundle bundle = new Bundle();
        if (intent != null && intent.getExtras() != null) {
            Bundle extra = intent.getExtras();
            bundle.putAll(extra);
        }
        bundle.putString("url", url);
        bundle.putInt("mode", 2);
        bundle.putInt("run.mode", 1);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Reading entry point: loads the URL stored in the book's progress, so getProgress() must not
     * return null here. runMode 2 enables progress tracking for this book.
     */
    public static WebSearchFragment newInstance(Intent intent, WebBook webBook) {
        WebSearchFragment fragment = new WebSearchFragment();
        Bundle bundle = new Bundle();
        if (intent != null && intent.getExtras() != null) {
            Bundle extra = intent.getExtras();
            bundle.putAll(extra);
        }
        bundle.putString("url", webBook.getProgress().getUrl());
        bundle.putInt("mode", 2);
        bundle.putInt("run.mode", 2);
        fragment.setArguments(bundle);
        fragment.webBook = webBook;
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout holds both mode views and a ViewStub for the web view, so the web view costs
        // nothing until mode 2 is entered.
        return inflater.inflate(R.layout.fragment_web_search, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The web view exists only after mode 2 has been entered, hence the null check before
        // forwarding the pause.
        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwards the resume to the web view, if it has been inflated, mirroring onPause.
        if (webView != null) {
            webView.onResume();
        }
    }

    /**
     * Wires every control first, then reads the arguments. setMode must run before the
     * webPresenter checks below, because mode 2 inflates the web view and creates webPresenter.
     * The presenters are created after that, so searchEngine stays null until the engine list has
     * been delivered.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        listenGuideView = view.findViewById(R.id.tv_guide_listen_webpage);
        listenGuideView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the listen tutorial page, whose URL comes from AppConfig, in a separate
                // web activity.
                HMWebViewActivity.start(getContext(), "听网页教程", AppConfig.getWebListenGuideUrl());
            }
        });
        backButton = view.findViewById(R.id.btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBack();
            }
        });
        closeButton = view.findViewById(R.id.close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        searchButton = (TextView) view.findViewById(R.id.search);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitKeyword();
            }
        });

        addToShelfButton = view.findViewById(R.id.add_to_shelf);
        addToShelfButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("CheckResult")
            @Override
            public void onClick(View v) {
                // Extracts a WebBook from the page the client parsed last, showing a
                // non-cancellable loading dialog while it works. doFinally closes the dialog on
                // success and on error alike, and the error consumer does nothing, so a failed
                // extraction just ends quietly.
                final HMWebPage page = webPresenter.getCurrentPage();
                if (page != null) {
                    page.getWebBook(webView)
                            .doOnSubscribe(new io.reactivex.functions.Consumer<io.reactivex.disposables.Disposable>() {
                                @Override
                                public void accept(io.reactivex.disposables.Disposable disposable) throws Exception {
                                    showLoadingDialog("正在从网页中提取书籍信息", false);
                                }
                            })
                            .doFinally(new io.reactivex.functions.Action() {
                                @Override
                                public void run() throws Exception {
                                    hideLoadingDialog();
                                }
                            })
                            .subscribe(new io.reactivex.functions.Consumer<DTO<WebBook>>() {
                                @Override
                                public void accept(DTO<WebBook> dto) throws Exception {
                                    WebBook webBook = dto.data;
                                    // A result whose data is null shows no toast and leaves the
                                    // button visible, so the user can try again.
                                    if (webBook != null) {
                                        // Before the book is added, the page's HTML is cached
                                        // under its URL through BookApi.
                                        BookApi.cacheHtml(page.mUrl, page.mHtml);

                                        ShelfAddTracker.trackAddToShelf(getPagePath(), webBook, getLogBundle());
                                        // The add result and its errors are not awaited. The
                                        // success toast and the hidden button follow right away.
                                        ShelfManager.getInstance().addBook(webBook).subscribe(RxUtils.doNothong(), RxUtils.noThrow());
                                        showToast("加入书架成功");
                                        addToShelfButton.setVisibility(View.GONE);
                                    }
                                }
                            }, RxUtils.doNothong());
                }
            }
        });

        readerModeGuideImage = (ImageView) view.findViewById(R.id.reader_mode_guide_image);
        submitErrorButton = view.findViewById(R.id.submit_error);
        submitErrorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != webView) {
                    String url = webView.getUrl();
                    // The error report uses type 1 in reading runMode and 0 otherwise, and passes
                    // an empty first argument.
                    int type = (runMode == 2) ? 1 : 0;
                    ErrorCorrectionActivity.webErrorForWeb(getContext(), "", url, type);
                }
            }
        });

        readerModeButton = view.findViewById(R.id.reader_mode);
        readerModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final HMWebPage page = webPresenter.getCurrentPage();
                if (page != null) {
                    // Pages that needsExtraction flags are parsed again from fresh HTML. The
                    // callback is installed on the client, queryLegacyHtml requests the HTML, and
                    // the callback parses it with the current matcher wrapper before opening
                    // reader mode. Installing it replaces any earlier callback, including the
                    // debug one.
                    if (needsExtraction(page)) {
                        webPresenter.htmlCallback = new ExtractHTMLTool.HtmlExtractCallback() {
                            @Override
                            public void onHtmlExtracted(String html, String url) {
                                // A null parse result drops the click without feedback.
                                HMWebPage page = HMWebPage.parse(webPresenter.matcherWrapper, url, html);
                                if (page != null) {
                                    openReaderMode(page);
                                }
                            }
                        };
                        webPresenter.queryLegacyHtml();
                    } else {
                        // The page the client already parsed is used as is.
                        openReaderMode(page);
                    }
                }
            }
        });

        engineIcon = (ImageView) view.findViewById(R.id.search_engine);
        engineIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        clearButton = view.findViewById(R.id.clear_btn);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only empties the input; the history list stays as it is.
                keywordEdit.setText("");
            }
        });

        keywordEdit = (EditText) view.findViewById(R.id.edit);
        keywordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Each time the input gains focus, a search-cancel statistic is recorded.
                    WebStatistics.reportSearchCancel();
                }
            }
        });
        keywordEdit.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int arg1, KeyEvent arg2) {
                // Any editor action, including Enter, submits the text. Returning true consumes
                // the event.
                submitKeyword();
                return true;
            }
        });

        urlText = (TextView) view.findViewById(R.id.edit_url);
        urlText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In reading runMode the address bar ignores taps, so a book session can't turn
                // into a new search.
                if (runMode == 2) {
                    Logging.d("WebSearchFragment", "看书模式，无法切换到搜索");
                    return;
                }
                setMode(1);
                // The current address is copied in and selected, so typing replaces it. The forced
                // soft input opens the keyboard even though no touch focused the field.
                keywordEdit.setText(urlText.getText());
                keywordEdit.selectAll();
                keywordEdit.setFocusable(true);
                keywordEdit.setFocusableInTouchMode(true);
                keywordEdit.requestFocus();
                InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                manager.showSoftInput(keywordEdit, InputMethodManager.SHOW_FORCED);
            }
        });
        historyList = (ListView) view.findViewById(R.id.web_search_history);
        historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                onHistoryItemClick(position);
            }
        });
        webViewStub = (ViewStub) view.findViewById(R.id.webview_stub);

        readerModeTip = view.findViewById(R.id.reader_mode_tip);
        readerModeTipClose = view.findViewById(R.id.btn_close_readermode_tip);
        readerModeTipClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideReaderModeTip();
            }
        });
        // Tapping the error view blanks the page and asks the client to reload it. The client's
        // error callback then decides which view to show.
        errorView = view.findViewById(R.id.error);
        errorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (webView != null) {
                    // Empty the page before reloading it
                    ExtractHTMLTool.executeJS(webView, "javascript:document.body.innerHTML=\"\"");
                    webPresenter.reload();
                }
            }
        });
        errorView.setVisibility(View.GONE);

        // The argument "mode" goes through setMode, which stores it in the field. The check below
        // therefore reads this.mode, not this local.
        int mode = args.getInt("mode");
        runMode = args.getInt("run.mode");
        setMode(mode);
        boolean fromNavigation = runMode == 2;
        // webPresenter exists here only when setMode(2) has just inflated the web view.
        if (webPresenter != null) {
            webPresenter.fromNavigation = fromNavigation;
        }
        if (this.mode == 2) {
            String url = args.getString("url");
            // Mode 2 always starts with the URL from the arguments, which is either the explicit
            // URL or the book's progress URL.
            webPresenter.loadPage(url);
        }
        initHistoryPresenter();
        initEnginePresenter();
        // Both loads report back through the views attached just above, so the attach calls must
        // come first.
        historyPresenter.loadHistory();
        enginePresenter.loadSearchEngines();
        // Installs the long-press debug popup only in debug builds.
        bindDebugLongClick(view);
        SkinManager.getInstance().applySkin(view, true);
    }

    /**
     * Shows the animated guide over the reader-mode button on at most three calls in total,
     * counted in BookConfig. Example: stored 0 shows it and stores 1, and a call that reads 3 only
     * hides the image. Once started after 100 ms, the chain runs Fourth, then First and Second
     * alternating until First has ended five times, then Fifth, then Third, whose end hides the
     * image. Each step except the first and last starts only while the image is visible, so hiding
     * it stops the chain.
     */
    public void showReaderModeGuide(Context context) {
        int count = BookConfig.getInstance().getInt("reader.mode.guide.count", 0);
        if (count < 3) {
            readerModeGuideImage.setVisibility(View.VISIBLE);
            BookConfig.getInstance().putIntAsync("reader.mode.guide.count", ++count);
            if (readerModeGuideImage != null && readerModeGuideImage.getVisibility() == View.VISIBLE) {
                // The animations are loaded once and reused, but the listeners below are attached
                // again on every call. The new listener replaces the old one, and loopCount starts
                // over from zero.
                if (guideAnimFirst == null || guideAnimSecond == null || guideAnimThird == null || guideAnimFourth == null || guideAnimFifth == null) {
                    guideAnimFirst = AnimationUtils.loadAnimation(context, R.anim.book_player_to_read_guide);
                    guideAnimSecond = AnimationUtils.loadAnimation(context, R.anim.book_player_to_read_guide_2);
                    guideAnimThird = AnimationUtils.loadAnimation(context, R.anim.book_player_to_read_guide_3);
                    guideAnimFourth = AnimationUtils.loadAnimation(context, R.anim.book_player_to_read_guide_4);
                    guideAnimFifth = AnimationUtils.loadAnimation(context, R.anim.book_player_to_read_guide_5);
                }

                guideAnimFirst.setAnimationListener(new Animation.AnimationListener() {
                    private int loopCount;

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // loopCount counts how often First has handed over to Second. After four
                        // hand-offs, the fifth end of First resets the count and moves on to
                        // Fifth.
                        if (loopCount < 4) {
                            loopCount++;
                            if (readerModeGuideImage.getVisibility() == View.VISIBLE)
                                readerModeGuideImage.startAnimation(guideAnimSecond);
                        } else {
                            loopCount = 0;
                            if (readerModeGuideImage.getVisibility() == View.VISIBLE)
                                readerModeGuideImage.startAnimation(guideAnimFifth);
                        }

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                guideAnimSecond.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (readerModeGuideImage.getVisibility() == View.VISIBLE)
                            readerModeGuideImage.startAnimation(guideAnimFirst);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                guideAnimThird.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // End of the chain: hiding the image also makes any later visibility check
                        // fail.
                        readerModeGuideImage.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });


                guideAnimFourth.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (readerModeGuideImage.getVisibility() == View.VISIBLE)
                            readerModeGuideImage.startAnimation(guideAnimFirst);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });


                guideAnimFifth.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (readerModeGuideImage.getVisibility() == View.VISIBLE)
                            readerModeGuideImage.startAnimation(guideAnimThird);

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                readerModeGuideImage.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Deferred by 100 ms through the view's message queue and started without
                        // a visibility check. The chain then carries on from Fourth's listener.
                        readerModeGuideImage.startAnimation(guideAnimFourth);
                    }
                }, 100);
            }
        } else {
            readerModeGuideImage.setVisibility(View.GONE);
        }
    }

    @SuppressLint("CheckResult")
    private void openReaderMode(HMWebPage page) {
        if (runMode == 2) {
        }

        // The page HTML is cached under its URL before the book and chapter are extracted.
        BookApi.cacheHtml(page.mUrl, page.mHtml);

        // zip emits only once both the book and the chapter extraction have emitted. Their data
        // values, which may be null, are paired in a map under "book" and "chapter".
        io.reactivex.Observable.zip(page.getWebBook(webView), page.getWebChapter(), new io.reactivex.functions.BiFunction<DTO<WebBook>, DTO<WebChapter>, Map<String, Object>>() {
            @Override
            public Map<String, Object> apply(DTO<WebBook> webBookDTO, DTO<WebChapter> webChapterDTO) throws Exception {
                Map<String, Object> params = new HashMap<>();
                params.put("book", webBookDTO.data);
                params.put("chapter", webChapterDTO.data);
                return params;
            }
        }).doOnSubscribe(new io.reactivex.functions.Consumer<io.reactivex.disposables.Disposable>() {
            @Override
            public void accept(io.reactivex.disposables.Disposable disposable) throws Exception {
                // The dialog calls are posted through Dispatch to the UI thread, so they do not
                // depend on which thread subscription or termination runs on.
                Dispatch.getInstance().postByUIThread(new Runnable() {
                    @Override
                    public void run() {
                        showLoadingDialog("正在从网页中提取书籍信息", false);
                    }
                });
            }
        }).doFinally(new io.reactivex.functions.Action() {
            @Override
            public void run() throws Exception {
                Dispatch.getInstance().postByUIThread(new Runnable() {
                    @Override
                    public void run() {
                        hideLoadingDialog();
                    }
                });
            }
        }).subscribe(new io.reactivex.functions.Consumer<Map<String, Object>>() {
            @Override
            public void accept(Map<String, Object> params) throws Exception {
                // If onDestroy or reset dropped the web view before extraction finished, the
                // result is discarded.
                if (webView != null) {
                    WebBook webBook = (WebBook) params.get("book");
                    WebStatistics.reportWebBookOpen(WebSearchFragment.this, webView.getUrl(), webBook);
                    WebChapter chapter = (WebChapter) params.get("chapter");
                    if (readerModeListener != null) {
                        readerModeListener.onClickReaderMode(webBook, chapter);
                    }
                }
            }
        }, RxUtils.doNothong());
    }

    private void initWebView() {
        // Inflates at most once: after the first call, webViewStub is null, so this block does not
        // run again.
        if (webView == null && webViewStub != null) {
            View view = webViewStub.inflate();
            webViewStub = null;
            refreshView = (PullToRefreshProgressWebView) view.findViewById(R.id.web_search_result_refresh);
            // Pull-to-refresh by gesture is turned off. The listener below only acts if refreshing
            // is enabled elsewhere.
            refreshView.setPullRefreshEnabled(false);
            webView = refreshView.getRefreshableView();
            // Registered here and removed with WebViewCapture.detach in onDestroy.
            WebViewCapture.attach(webView);
            webPresenter = new WebSearchResultClient(getContext(), webView, urlText, new WebSearchResultClient.WebSearchResultCallback() {
                @Override
                public void onTitleChanged(String keyword, String title) {
                    if (isPageInvalid()) return;
                    // The tag keeps the last keyword shown. When another title event repeats the
                    // same keyword, it is skipped before resolveKeyword runs again.
                    if (TextUtils.equals((String) urlText.getTag(), keyword)) {
                        Logging.d("WebSearchFragment", "文本一致，无需重新渲染");
                    } else {
                        urlText.setTag(keyword);
                        // The displayed text comes from SearchResultHelper using the current
                        // engine list. setText runs only when the text actually changes.
                        String newText = SearchResultHelper.resolveKeyword(keyword, searchEngines);
                        CharSequence oldText = urlText.getText();
                        if (!TextUtils.equals(newText, oldText != null ? oldText.toString() : null)) {
                            urlText.setText(newText);
                        }
                    }
                }

                @Override
                public void onParseResult(boolean canAddToShelf, boolean canReaderMode) {
                    // Parse results that arrive while the input view is showing are ignored and do
                    // not update the flags.
                    if (mode != 2) return;
                    if (isPageInvalid()) return;
                    showReaderModeEntry = canReaderMode;
                    showAddToShelf = canAddToShelf;
                    showAddToShelf = canAddToShelf;
                    showReaderModeEntry = canReaderMode;
                    if (canAddToShelf) {
                        addToShelfButton.setVisibility(View.VISIBLE);
                    } else {
                        addToShelfButton.setVisibility(View.GONE);
                    }
                    if (canReaderMode) {
                        readerModeButton.setVisibility(View.VISIBLE);
                        // Each positive parse in mode 2 calls the guide again, and each call uses
                        // up one of its three showings.
                        showReaderModeGuide(getContext());
                    } else {
                        readerModeButton.setVisibility(View.GONE);
                        readerModeGuideImage.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onPageReady() {
                    if (isPageInvalid()) return;
                    // Ends any running refresh indicator once the client reports the page ready.
                    refreshView.onPullDownRefreshComplete();
                }

                @Override
                public void onCanGoBackChanged(boolean canGoBack) {
                    if (isPageInvalid()) return;
                    // The close button appears only when there is back history. Otherwise the back
                    // button already closes the fragment.
                    if (canGoBack) {
                        closeButton.setVisibility(View.VISIBLE);
                    } else {
                        closeButton.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onLoadErrorChanged(boolean isError) {
                    if (isPageInvalid()) return;
                    if (isError) {
                        showErrorView();
                    } else {
                        showWebContent();
                    }
                }

                @Override
                public void onPageParsed(HMWebPage page) {
                    // Progress is tracked only while reading a known book. Pages with no URL, and
                    // all pages in browsing runMode, are only logged.
                    if (null == page || StringUtils.isBlank(page.mUrl) || null == webBook || runMode != 2) {
                        Logging.d("WebSearchFragment", "网页进度更新: null == page || StringUtils.isBlank(page.mUrl) || null == mWebBook || mRunMode != RUN_MODE_WEBREAD");

                    } else if (StringUtils.isNotBlank(webBook.siteId)) {
                        // The matcher for the book's site is looked up again only when there is
                        // none cached or the cached one belongs to another site.
                        if (null == websiteMatcher || !TextUtils.equals(websiteMatcher.getWebSite().siteId, webBook.siteId)) {
                            WebMatcherWrapper matcherWrapper = webPresenter.matcherWrapper;
                            if (null != matcherWrapper) {
                                websiteMatcher = ListUtils.get(matcherWrapper.mWebsiteMatchers,
                                        new ListUtils.Check<WebsiteMatcher>() {
                                            @Override
                                            public boolean check(WebsiteMatcher item, int index) {
                                                return null != item && TextUtils.equals(item.getWebSite().siteId, webBook.siteId);
                                            }
                                        });
                            }
                        }
                        // `!=` compares instances: the page must have been matched by the very
                        // matcher object found for the book's site.
                        if (null == websiteMatcher || websiteMatcher != page.mBookSiteMatcher || null == page.mPlatePattern) {
                            Logging.d("WebSearchFragment", "网页进度更新: null == mMatcher || mMatcher != page.mBookSiteMatcher || null == page.mPlatePattern");

                        } else if (page.mPlatePattern.isBookDetail() || !page.mPlatePattern.isBookContent()) {
                            Logging.d("WebSearchFragment", "网页进度更新: page.mPlatePattern.isBookDetail() || !page.mPlatePattern.isBookContent()");

                        } else {
                            // The book id is read from the page synchronously and must equal the
                            // book's third-party id.
                            String thirdBookId = page.getBookIdSync();
                            if (!TextUtils.equals(webBook.thirdBookId, thirdBookId)) {
                                Logging.d("WebSearchFragment", "网页进度更新: !TextUtils.equals(thirdBookId, myThirdBookId)");
                            } else {
                                Logging.d("WebSearchFragment", "网页进度更新: OK, 进度更新2");
                                updateBookProgress(page);
                            }
                        }
                    } else if (StringUtils.isBlank(webBook.parseUrl)) {
                        Logging.d("WebSearchFragment", "网页进度更新: StringUtils.isBlank(mWebBook.parseUrl)");

                    } else {
                        // Books without a siteId match by host only. Any page whose host equals
                        // the host of parseUrl updates progress.
                        String urlHost = page.mUrl;
                        String bookHost = Uri.parse(webBook.parseUrl).getHost();
                        if (StringUtils.isNotBlank(bookHost)) {
                            if (TextUtils.equals(Uri.parse(urlHost).getHost(), bookHost)) {
                                Logging.d("WebSearchFragment", "网页进度更新: OK, 进度更新1");
                                updateBookProgress(page);
                            } else {
                                Logging.d("WebSearchFragment", "网页进度更新: !TextUtils.equals(urlHost, bookHost)");
                            }
                        } else {
                            Logging.d("WebSearchFragment", "网页进度更新: StringUtils.isBlank(bookHost)");
                        }
                    }
                }

                @Override
                public void onSearchResultChecked(final String url, boolean searchResult) {
                    // Recorded for the resume and pause reports, and a page view is logged for
                    // each checked URL.
                    isSearchResultPage = searchResult;
                    Logging.d("webdev", "是否为搜索结果页面:" + searchResult);

                    WebStatistics.reportWebPageView(url);
                }
            });

            // Passes on the engines known at inflation time. initEnginePresenter pushes later
            // lists.
            webPresenter.setSearchEngines(searchEngines);

            // The same client object handles page navigation and downloads.
            webView.setWebViewClient(webPresenter);
            webView.setDownloadListener(webPresenter);
            refreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ProgressWebView>() {
                @Override
                public void onPullDownToRefresh(PullToRefreshBase<ProgressWebView> refreshView) {
                    webView.reload();
                }

                @Override
                public void onPullUpToRefresh(PullToRefreshBase<ProgressWebView> refreshView) {
                }
            });
        }
    }

    /**
     * Replaces the book's progress with a new record for the page URL, stamped with server time,
     * and saves the whole book. The constructor arguments other than the id and time are fixed
     * values.
     */
    private void updateBookProgress(HMWebPage page) {
        BookProgress progress = new BookProgress(webBook.getBookId(), -1, 0, 4, DateTimeUtil.getServerTime());
        progress.setUrl(page.mUrl);
        progress.setLastReadTime(DateTimeUtil.getServerTime());
        progress.setBookId(webBook.getBookId());
        webBook.setProgress(progress);
        BookConfigStore.getInstance().saveBook(webBook);
    }

    /**
     * The argument is treated as a URL: the fragment enters mode 2, inflating the web view if
     * needed, and loads it.
     */
    public void loadKeyword(String keyword) {
        setMode(2);
        loadUrlInWebView(keyword);
    }

    /**
     * A new URL is loaded. The URL already shown is reloaded only while the error view is visible,
     * so resubmitting it after a failure retries and otherwise does nothing. Before the web view
     * exists the call is ignored.
     */
    private void loadUrlInWebView(String url) {
        if (webView != null) {
            if (!TextUtils.equals(url, webView.getUrl())) {
                webPresenter.loadPage(url);
            } else {
                if (errorView.getVisibility() != View.GONE) {
                    webPresenter.reload();
                }
            }
        }
    }

    /**
     * Toggles the visibility of each control for the target mode. Any value other than 1 gets the
     * mode 2 layout and inflates the web view. Calls with the current mode return at once, so the
     * layout is never applied twice.
     */
    public void setMode(int newMode) {
        if (newMode == mode) {
            return;
        }
        mode = newMode;
        if (mode == 1) {
            submitErrorButton.setVisibility(View.GONE);
            closeButton.setVisibility(View.GONE);
            searchButton.setVisibility(View.VISIBLE);
            searchButton.setText("前往");
            // A null background leaves the search button as plain text labelled as a go action.
            searchButton.setBackgroundDrawable(null);
            addToShelfButton.setVisibility(View.GONE);
            clearButton.setVisibility(View.VISIBLE);
            historyList.setVisibility(View.VISIBLE);
            listenGuideView.setVisibility(View.GONE);
            readerModeButton.setVisibility(View.GONE);
            readerModeGuideImage.setVisibility(View.GONE);
            urlText.setVisibility(View.GONE);
            keywordEdit.setVisibility(View.VISIBLE);
            engineIcon.setVisibility(View.VISIBLE);
            readerModeTip.setVisibility(View.GONE);
        } else {
            submitErrorButton.setVisibility(View.VISIBLE);
            // The close button follows the web view's back history, as in onCanGoBackChanged.
            if (webView != null && webView.canGoBack()) {
                closeButton.setVisibility(View.VISIBLE);
            } else {
                closeButton.setVisibility(View.GONE);
            }
            searchButton.setVisibility(View.GONE);
            clearButton.setVisibility(View.GONE);
            historyList.setVisibility(View.GONE);
            listenGuideView.setVisibility(View.GONE);
            urlText.setVisibility(View.VISIBLE);
            keywordEdit.setVisibility(View.GONE);
            // Inflated before the parse flags are applied. On first entry both flags are still
            // false, so both buttons stay hidden.
            initWebView();
            engineIcon.setVisibility(View.GONE);
            if (showAddToShelf) {
                addToShelfButton.setVisibility(View.VISIBLE);
            } else {
                addToShelfButton.setVisibility(View.GONE);
            }
            if (showReaderModeEntry) {
                readerModeButton.setVisibility(View.VISIBLE);
                showReaderModeGuide(getContext());
            } else {
                readerModeButton.setVisibility(View.GONE);
                readerModeGuideImage.setVisibility(View.GONE);
            }


            readerModeTip.setVisibility(View.VISIBLE);
            // The preference reads true until the user closes the tip, so the tip reappears on
            // each entry to mode 2 until then.
            if (isReaderModeTipShown()) {
                readerModeTip.setVisibility(View.VISIBLE);
            } else {
                readerModeTip.setVisibility(View.GONE);
            }

            // Mode 2 has no text input, so the keyboard opened for the input view is dismissed.
            hideKeyboard();
        }
    }

    /**
     * The page is blanked so failed content doesn't stay visible, and a pending delayed reveal is
     * cancelled so it can't override the error view. refreshView must exist, which holds because
     * only client callbacks reach this point.
     */
    private void showErrorView() {
        if (webView != null) {
            ExtractHTMLTool.executeJS(webView, "javascript:document.body.innerHTML=\"\"");
        }
        progressHandler.cancelProgress();
        errorView.setVisibility(View.VISIBLE);
        refreshView.setVisibility(View.GONE);
    }

    private void showWebContent() {
        // Already showing content: the early return avoids blanking the page and queuing another
        // delayed message.
        if (errorView.getVisibility() == View.GONE && refreshView.getVisibility() == View.VISIBLE) {
            return;
        }
        if (errorView.getVisibility() == View.VISIBLE && webView != null) {
            ExtractHTMLTool.executeJS(webView, "javascript:document.body.innerHTML=\"\"");
        }
        errorView.setVisibility(View.GONE);
        refreshView.setVisibility(View.VISIBLE);
        // The page is visible at once, and progressHandler makes it visible again after 1000 ms
        // unless showErrorView cancels it first.
        progressHandler.scheduleProgress();
    }

    private void onHistoryItemClick(int index) {
        if (historyAdapter == null) {
            return;
        }
        // With no rows the click is ignored. With four rows, for example, indices 0 to 2 search
        // that history entry and index 3 asks to clear.
        int count = historyAdapter.getCount();
        if (count > 0) {
            // The last row of the list clears the history
            if (index == count - 1) {
                showClearHistoryDialog();
            } else {
                WebSearchHistoryItem item = (WebSearchHistoryItem) historyAdapter.getItem(index);
                if (item != null) {
                    // The history entry is rebuilt as a keyword and goes through the same checks
                    // as typed input.
                    searchKeyword(WebKeyword.fromHistory(item));
                }
            }
        }
    }

    private void showClearHistoryDialog() {
        // The keyboard is hidden so it doesn't cover the confirmation dialog.
        hideKeyboard();
        AlertDialog dialog = new AlertDialog(getContext());
        dialog.setMessage("是否删除输入框全部历史记录？");
        dialog.setLeftButton("取消");
        dialog.setRightButton("删除", new AlertDialog.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the right button clears; the left button adds no listener of its own.
                clearHistory();
            }
        });
        dialog.show();
    }

    private void clearHistory() {
        // Clears storage through the presenter and the rows through the adapter, then shows the
        // listen guide in place of the history.
        historyPresenter.clearHistory();
        if (historyAdapter != null) {
            historyAdapter.clear();
        }
        listenGuideView.setVisibility(View.VISIBLE);
        showToast("已经清除数据");
    }

    private void submitKeyword() {
        String text = keywordEdit.getText().toString();
        // Blank input gets a toast and never reaches WebKeyword.parse.
        if (StringUtils.isBlank(text)) {
            showToast("关键词不能为空");
        } else {
            WebKeyword keyword = WebKeyword.parse(text);
            searchKeyword(keyword);
        }
    }

    /**
     * Only URLs go on. Other input shows a toast in debug builds and is ignored otherwise. A URL
     * also needs searchEngine, so submissions before the engine list arrives do nothing. An
     * accepted URL is saved to history and the fragment enters mode 2 before the URL is loaded,
     * because loading needs the web view.
     */
    private void searchKeyword(WebKeyword keyword) {
        if (!keyword.isUrl()) {
            if (IflyHelper.isDebug()) {
                showToast("请输入网址");
            }
        } else if (keyword != null && searchEngine != null) {
            historyPresenter.saveHistory(keyword.mContent);
            hideKeyboard();
            this.setMode(2);
            if (keyword.isUrl()) {
                // buildUrl turns the raw text into a loadable URL before the load-or-reload check.
                loadUrlInWebView(StringUtils.buildUrl(keyword.mContent));
                WebStatistics.reportSearchEntry("2");
                // The statistics include the id of the default engine, even though the URL is
                // loaded directly.
                WebStatistics.reportSearchKeyword(searchEngine.id, keyword.mContent);
            } else {
                String[] keywords = getSearchKeywords();
                searchEngine.build(keyword.mContent, keywords);
            }
        }
    }

    /**
     * Returns the keyword list from the remote config, or null when no config has been loaded.
     */
    public final static String[] getSearchKeywords() {
        String[] keys = null;
        ConfigInfo info = ConfigManager.getConfigInfo();
        if (info != null) {
            keys = ConfigInfo.ConfigExtra.getKeywords(info.mConfigExtra);
        }
        return keys;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each presenter is detached and nulled, so callbacks that arrive later have no view to
        // update.
        if (historyPresenter != null) {
            historyPresenter.detachView();
            historyPresenter = null;
        }
        if (enginePresenter != null) {
            enginePresenter.detachView();
            enginePresenter = null;
        }
        if (webView != null) {
            // The web view is unregistered from WebViewCapture and nulled, so client callbacks
            // that arrive later see isPageInvalid as true.
            WebViewCapture.detach(webView);
            webView = null;
        }
    }

    private void initHistoryPresenter() {
        if (historyPresenter == null) {
            historyPresenter = new HistoryPresenter();
            historyPresenter.attachView(new HistoryPresenter.HistoryView() {
                @Override
                public void onHistoryLoaded(List<WebSearchHistoryItem> historyItems) {
                    // Only link entries are kept, since only URLs are accepted as input.
                    List<WebSearchHistoryItem> hisItems = new ArrayList<>();
                    if (ListUtils.isNotEmpty(historyItems)) {
                        for (WebSearchHistoryItem item : historyItems) {
                            if (item.isLink()) {
                                hisItems.add(item);
                            }
                        }
                    }

                    // With no links, the list hides and, in input mode, the listen guide takes its
                    // place.
                    if (ListUtils.isEmpty(hisItems)) {
                        historyList.setVisibility(View.GONE);
                        if (mode == 1) {
                            listenGuideView.setVisibility(View.VISIBLE);
                        }
                    }
                    // The adapter is installed even when empty, so later clears and deletes always
                    // have an adapter to update.
                    historyAdapter = new SearchHistoryAdapter(getContext(), hisItems,
                            new SearchHistoryAdapter.HistoryItemListener() {
                                @Override
                                public void onHistoryDelete(int position, WebSearchHistoryItem item) {
                                    // Removes the entry from storage by its stored text, then
                                    // removes that row from the list.
                                    historyPresenter.deleteKeyword(item.mSearchHistory);
                                    historyAdapter.remove(position);
                                }
                            });
                    historyList.setAdapter(historyAdapter);
                }
            });
        }
    }

    private void setSearchEngine(SearchEngine engine) {
        searchEngine = engine;
        // The icon loader gets only a weak reference to the icon view.
        SearchEngineRepository.loadIcon(new WeakReference<ImageView>(this.engineIcon), engine);
    }

    private void initEnginePresenter() {
        if (enginePresenter == null) {
            enginePresenter = new SearchEnginePresenter();
            enginePresenter.attachView(new SearchEnginePresenter.SearchEngineView() {
                @Override
                public void showSearchEngines(List<SearchEngine> searchEngines, SearchEngine defaultEngine) {
                    // The default engine becomes the one used by searchKeyword. The full list is
                    // kept for title resolution and passed to the client if it exists.
                    setSearchEngine(defaultEngine);
                    WebSearchFragment.this.searchEngines = searchEngines;
                    if (webPresenter != null) {
                        webPresenter.setSearchEngines(WebSearchFragment.this.searchEngines);
                    }
                }
            });
        }
    }

    private void hideKeyboard() {
        InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard using the window token of the input field.
        manager.hideSoftInputFromWindow(keywordEdit.getWindowToken(), 0);
    }

    private void handleBack() {
        // In input mode, back returns to the page if one has been opened and finishes the activity
        // otherwise. In page mode it walks the web history and finishes once there is none.
        if (mode == 1) {
            if (webView == null) {
                closeActivity();
            } else {
                setMode(2);
            }
        } else {
            if (webView != null && webView.canGoBack()) {
                webPresenter.goBack();
            } else {
                close();
            }
        }
    }

    public void close() {
        // Needs an attached activity, since getActivity() is dereferenced directly.
        getActivity().finish();
    }

    public void closeActivity() {
        // Finishes the host activity, exactly as close() does.
        getActivity().finish();
    }

    @Override
    public boolean handleBackEvent() {
        // Returning true reports every back event as handled by this fragment.
        handleBack();
        return true;
    }

    private void hideReaderModeTip() {
        readerModeTip.setVisibility(View.GONE);
        // The closed state is stored, so setMode(2) keeps the tip hidden from then on.
        markReaderModeTipShown();
    }

    private final static boolean isReaderModeTipShown() {
        // Mode 0 opens a private preference file. The "tip" key defaults to true, which means the
        // tip should still be shown.
        return HMApp.getApp().getSharedPreferences("reader.mode.tip.view", 0).getBoolean("tip", true);
    }

    private final static void markReaderModeTipShown() {
        // apply() writes in the background, and the in-memory value is visible right away.
        HMApp.getApp().getSharedPreferences("reader.mode.tip.view", 0).edit().putBoolean("tip", false).apply();
    }

    /**
     * Shows the web content again one second after the error state is left.
     */
    private static final class ReaderModeHandler extends Handler {

        /**
         * Weak, so a queued message doesn't keep a destroyed fragment alive. The no-argument
         * Handler constructor binds to the looper of the thread that constructs the fragment.
         */
        private WeakReference<WebSearchFragment> activityRef;

        public ReaderModeHandler(WebSearchFragment activity) {
            super();
            this.activityRef = new WeakReference<WebSearchFragment>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            WebSearchFragment activity = activityRef.get();
            if (activity != null && null != activity.refreshView) {
                // Only message 1, queued by scheduleProgress, has an effect. It is ignored once
                // refreshView is gone.
                if (msg.what == 1) {
                    activity.refreshView.setVisibility(View.VISIBLE);
                }
            }
        }

        void scheduleProgress() {
            // Each call queues one more message. cancelProgress removes them all at once by
            // passing null.
            sendEmptyMessageDelayed(1, 1000);
        }

        void cancelProgress() {
            removeCallbacksAndMessages(null);
        }

    }

    public interface ReaderModeListener {
        /**
         * Called on a successful reader-mode extraction; either argument may be null if its
         * extraction returned no data.
         */
        void onClickReaderMode(WebBook book, WebChapter chapter);
    }

    private boolean needsExtraction(HMWebPage page) {
        // && binds tighter than ||. The result is true when the page has no site matcher, or when
        // it has a plate pattern and a matcher whose site is a dynamic plate or whose matcher
        // isBaiduTCX check passes. A page with a matcher but no plate pattern returns false and is
        // used as parsed.
        return null == page.mBookSiteMatcher || null != page.mPlatePattern && null != page.mBookSiteMatcher
                && (page.mBookSiteMatcher.mWebSite.isDynamicPlate() || page.mBookSiteMatcher.isBaiduTCX());
    }

    private void bindDebugLongClick(View root) {
        if (IflyHelper.isDebug()) {
            // Long-pressing the address bar shows debug info for the current page and follows the
            // same HTML re-fetch rule as reader mode.
            urlText.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    HMWebPage page = webPresenter.getCurrentPage();
                    if (page == null) {
                        Toast.makeText(getContext(), "尚未解析到page信息", Toast.LENGTH_SHORT).show();
                    } else if (needsExtraction(page)) {
                        webPresenter.htmlCallback = new ExtractHTMLTool.HtmlExtractCallback() {
                            @Override
                            public void onHtmlExtracted(String html, String url) {
                                HMWebPage page = HMWebPage.parse(webPresenter.matcherWrapper, url, html);
                                if (page != null) {
                                    showDebugInfo(page);
                                }
                            }
                        };
                        webPresenter.queryLegacyHtml();
                    } else {
                        showDebugInfo(page);
                    }
                    return true;
                }
            });
        }
    }

    private void showDebugInfo(HMWebPage page) {
        // Builds the debug text: which rule source the matcher wrapper uses, the run mode, then
        // the page's own summary. It is logged and shown below the address bar.
        String debugInfo = "";
        if (webPresenter != null && webPresenter.matcherWrapper != null) {
            if (webPresenter.matcherWrapper.isLocal) {
                debugInfo += "使用的是本地写死的规则\n";
            } else {
                debugInfo += "使用的是服务端返回的规则\n";
            }
        }
        if (runMode == 1) {
            debugInfo += "当前运行模式：搜索模式\n";
        } else {
            debugInfo += "当前运行模式：看书模式\n";
        }
        debugInfo += page.getSimpleInfo();
        Logging.d("WebSearchFragment", debugInfo);
        new DebugInfoPopupWindow(getContext(), debugInfo).showAsDropDown(urlText);
    }

    public void setReaderModeListener(ReaderModeListener listener) {
        // Replaces any earlier listener. A null listener turns reader-mode results into statistics
        // only.
        this.readerModeListener = listener;
    }

    public boolean canGoBack() {
        // False before the web view is inflated and after onDestroy or reset.
        return webView != null && webView.canGoBack();
    }

    public void reset() {
        // Returns the fragment to its starting values. Loading stops and the web history is
        // cleared before the references to the web view and its client are dropped.
        runMode = 0;
        mode = 0;
        if (null != webView) {
            webView.stopLoading();
            webView.clearHistory();
        }
        webView = null;
        webPresenter = null;
        showAddToShelf = false;
        showReaderModeEntry = false;
        webBook = null;
        showAddToShelf = false;
        showReaderModeEntry = false;
    }

    private boolean isPageInvalid() {
        Activity activity = getActivity();
        // isDestroyed is checked only on API 17 and above, the level where Activity gained it. On
        // older devices the finishing check is the only guard.
        return activity == null || activity.isFinishing() || webView == null || Build.VERSION.SDK_INT >= 17 && activity.isDestroyed();
    }

    @Override
    protected void onFragmentResume(boolean first, boolean viewCreated) {
        super.onFragmentResume(first, viewCreated);
        // Reading time is reported per page URL, skipping search result pages and the state before
        // any page has been loaded.
        if (!isSearchResultPage && null != webView) {
            ReadListenReporter.onPageResume(getPagePath(), webView.getUrl());
        }
    }

    @Override
    protected void onFragmentPause() {
        super.onFragmentPause();
        // Pairs with the resume report above, using the URL the web view shows when the fragment
        // pauses.
        if (!isSearchResultPage && null != webView) {
            ReadListenReporter.onPagePause(getPagePath(), webView.getUrl());
        }
    }
}
