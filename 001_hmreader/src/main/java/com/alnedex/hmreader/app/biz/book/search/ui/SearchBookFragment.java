/*
 * Shows paged book search results for a keyword, fetched through a SearchBookPresenter and listed
 * in an auto-load-more list. initView takes the keyword, hot-word type and scope from the
 * arguments when no keyword was set, requests page 1, and wires the reload, pull-to-refresh and
 * load-more callbacks, which all send the same request with the current pageIndex. The presenter's
 * view callbacks accept a result only when its page number equals pageIndex. They build a new
 * adapter for page 1 or append to it for later pages, then advance pageIndex. searchKeyword
 * restarts from page 1 once the views exist, and onDestroy detaches the presenter.
 */
package com.alnedex.hmreader.app.biz.book.search.ui;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.TextView;

import com.iflytek.lab.util.ListUtils;
import com.iflytek.lab.util.Logging;
import com.iflytek.lab.util.StringUtils;
import com.iflytek.lab.widget.AutoLoadMoreListView;
import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.base.OnReloadListener;
import com.alnedex.hmreader.app.bean.Book;
import com.alnedex.hmreader.app.bean.TypeObject;
import com.alnedex.hmreader.app.biz.book.readstat.BookSearchLogger;
import com.alnedex.hmreader.app.biz.book.detail.ui.BookDetailActivity;
import com.alnedex.hmreader.app.biz.book.search.bean.CategoryKeyword;
import com.alnedex.hmreader.app.biz.book.search.bean.SearchTag;
import com.alnedex.hmreader.app.biz.book.search.presenter2.SearchBookPresenter;
import com.alnedex.hmreader.app.biz.common.ui.HMWebViewActivity;
import com.alnedex.hmreader.app.biz.config.ConfigUrlBuilder;

import java.util.List;

public class SearchBookFragment extends SearchBaseFragment {

    View stateView;

    AutoLoadMoreListView listView;

    SwipeRefreshLayout refreshLayout;

    View loadingView;
    TextView emptyView;

    String keyword;
    int hotWordsType;
    int scope;
    String vipBookType;
    private SearchBookPresenter searchPresenter;
    private SearchResultAdapter resultAdapter;
    /**
     * The next page to request, and the page number a result must carry to be accepted; it starts
     * at 1 and rises by one only after a non-empty page is shown.
     */
    private int pageIndex = 1;

    /**
     * logBundle goes through the Bundle copy constructor, so the keys added below do not land in
     * the caller's bundle; path is stored only when it is non-null.
     */
    public static SearchBookFragment newInstance(String keyword, int hotWordsType, int scope, String vipBookType, Bundle logBundle, String path) {
        SearchBookFragment fragment = new SearchBookFragment_();
        Bundle args = null;
        if (logBundle != null) {
            args = new Bundle(logBundle);
        } else {
            args = new Bundle();
        }
        if (path != null) {
            args.putString("path", path);
        }
        args.putInt("hotWordsType", hotWordsType);
        args.putString("keyword", keyword);
        args.putInt("scope", scope);
        args.putString("vipBookType", vipBookType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The new terms are stored even before the views exist, and initView then uses them because it
     * reads the arguments only while keyword is blank. With views present, this resets to page 1,
     * clears the load-all flag, unhooks and removes the old adapter, and requests page 1 with 10
     * results per page.
     */
    public void searchKeyword(String keyword, int hotWordsType, int scope) {
        this.keyword = keyword;
        this.hotWordsType = hotWordsType;
        this.scope = scope;
        if (listView == null) {
            Logging.d("SearchBookFragment", "界面尚未初始化完成");
            return;
        }
        pageIndex = 1;
        listView.setIsLoadAll(false);
        if (resultAdapter != null) {
            resultAdapter.setResultItemListener(null);
        }
        this.resultAdapter = null;
        listView.setAdapter(null);
        searchPresenter.searchBooks(keyword, hotWordsType, 0, convertVipBookType(vipBookType), 0, pageIndex, 10);
    }

    /**
     * Traces as: "1" gives "4"; any other value, including null, gives null.
     */
    private static final String convertVipBookType(String vipBookType) {
        return "1".equals(vipBookType) ? "4" : null;
    }

    /**
     * Needs stateView, loadingView, refreshLayout and listView already set. The presenter is
     * created before the first request because every listener below calls into it.
     */
    void initView() {
        pageIndex = 1;
        initStateView(stateView, loadingView);
        setOnClickReloadListener(new OnReloadListener() {
            @Override
            public void onClickReload() {
                pageIndex = 1;
                searchPresenter.searchBooks(keyword, hotWordsType, 0, convertVipBookType(vipBookType), 0, pageIndex, 10);
            }
        });
        initPresenter();

        // A keyword set earlier through searchKeyword wins over the one given to newInstance,
        // since the arguments are read only when keyword is blank.
        if (StringUtils.isBlank(keyword)) {
            Bundle parameters = getArguments();
            if (parameters != null) {
                keyword = parameters.getString("keyword");
                hotWordsType = parameters.getInt("hotWordsType");
                scope = parameters.getInt("scope");
            }
        }

        searchPresenter.searchBooks(keyword, hotWordsType, 0, convertVipBookType(vipBookType), 0, pageIndex, 10);

        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.theme_color));
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                pageIndex = 1;
                if (listView != null) {
                    listView.setIsLoadAll(false);
                }
                searchPresenter.searchBooks(keyword, hotWordsType, 0, convertVipBookType(vipBookType), 0, pageIndex, 10);
            }
        });
        // Pull-to-refresh is disabled right after its listener is set, so that listener only runs
        // if the layout is enabled again elsewhere.
        refreshLayout.setEnabled(false);
        listView.setOnLoadingMoreListener(new AutoLoadMoreListView.OnLoadingMoreListener() {
            @Override
            public void onLoading() {
                // pageIndex is not changed here. It was already advanced by the last accepted
                // result, so this asks for the following page.
                searchPresenter.searchBooks(keyword, hotWordsType, 0, convertVipBookType(vipBookType), 0, pageIndex, 10);
            }
        });
    }


    private void initPresenter() {
        if (searchPresenter == null) {
            searchPresenter = new SearchBookPresenter();
            searchPresenter.attachView(new SearchBookPresenter.SearchBookView() {

                @Override
                public void onSearchResult(List<TypeObject> resultList, boolean isLocalHit, int pageNumber, String pageToken, boolean hasNext) {
                    // Drops any page other than the one expected. For example, a late page 3 that
                    // arrives after a refresh has reset pageIndex to 1 is ignored.
                    if (pageIndex != pageNumber) {
                        Logging.d("SearchBookFragment", "页码不正确");
                        return;
                    }
                    listView.setLoadingMore(false);
                    // An empty first page swaps the list for the empty text, while an empty later
                    // page keeps the list visible. pageIndex is not advanced here, so another
                    // load-more asks for the same page again.
                    if (ListUtils.isEmpty(resultList)) {
                        if (pageIndex == 1) {
                            showEmptyState(true);
                        } else {
                            showEmptyState(false);
                        }
                        // An empty page marks the list fully loaded when the server reports no
                        // further pages or the hit was local.
                        if (!hasNext || isLocalHit) {
                            listView.setIsLoadAll(true);
                        }
                    } else {
                        showEmptyState(false);
                        // Page 1 always gets a fresh adapter. Later pages append to the existing
                        // one, which must exist because pageIndex only passes 1 after a non-empty
                        // page 1 built it.
                        if (pageIndex == 1) {
                            resultAdapter = createResultAdapter(resultList);
                            listView.setAdapter(resultAdapter);
                        } else {
                            resultAdapter.appendData(resultList);
                        }
                        // A local hit counts as the complete result, so no further pages are
                        // requested after it.
                        if (isLocalHit) {
                            listView.setIsLoadAll(true);
                        }
                        pageIndex++;
                    }
                }

                @Override
                public void onSearchStart(int pageNumber) {
                }

                @Override
                public void onSearchFailed(int pageNumber) {
                    // Failures and network errors change the state view only for the first page;
                    // on later pages the list already shown is left alone.
                    if (isCurrentPage(pageNumber)) {
                        setStateView(1);
                    }
                }

                @Override
                public void onNetworkError(int pageNumber) {
                    if (isCurrentPage(pageNumber)) {
                        setStateView(2);
                    }
                }

            });
        }
    }

    /**
     * 是否是当前页码且为第一页
     */
    private boolean isCurrentPage(int pageNumber) {
        return pageIndex == pageNumber && pageNumber == 1;
    }

    /**
     * @param visible 是否可见
     */
    private void showEmptyState(boolean visible) {
        // Both branches first set state 3 and then show exactly one of the list container and the
        // empty text.
        setStateView(3);
        if (visible) {
            refreshLayout.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            refreshLayout.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * 创建结果列表适配器
     */
    private SearchResultAdapter createResultAdapter(List<TypeObject> resultList) {
        // The click handlers read keyword and vipBookType when a click happens, not when the
        // adapter is built, so they use whatever values the fragment holds at that moment.
        SearchResultAdapter adapter = new SearchResultAdapter(getContext(), resultList, keyword);
        adapter.setResultItemListener(new SearchResultAdapter.ResultItemListener() {
            @Override
            public void onResultItemClick(int itemPosition, Book book) {
                Bundle logBundle = getLogBundle();
                String path = getPagePath();
                // The source type and keyword are added to the log bundle before it is passed to
                // the detail page.
                logBundle.putString("log.book_src_type", "3");
                logBundle.putString("log.book_src_keyword", keyword);
                BookSearchLogger.logBookClick(path, keyword, itemPosition, book.bookId);
                BookDetailActivity.start(getContext(), book.getBookId(), logBundle);
            }

            @Override
            public void onCategoryItemClick(int positionInCategory, CategoryKeyword entity) {
                // Only the first entry of a category group opens a page; other positions and a
                // null entity do nothing. vipBookType "1" is sent as "1" and any other value as
                // "0".
                if (positionInCategory == 0 && entity != null) {
                    String vipBookTypeStr = "1".equals(vipBookType) ? "1" : "0";
                    String url = ConfigUrlBuilder.getCategoryUrl(entity.firstCategoryId, entity.secondCategoryId, entity.thirdCategoryId, "1", vipBookTypeStr);
                    Logging.d("SearchBookFragment", "点击了分类入口，跳转到：" + url);
                    String title = "分类:" + keyword;
                    HMWebViewActivity.start(getContext(), keyword, url, title, "");
                }
            }

            @Override
            public void onSearchItemClick(int positionInSearch, SearchTag tag) {
                // The clicked tag and its position are not used; the tag URL is built from the
                // current search keyword.
                String word = keyword;
                String vipBookTypeStr = "1".equals(vipBookType) ? "1" : "0";
                String url = ConfigUrlBuilder.getTagUrl(word, String.valueOf(0), vipBookTypeStr);
                Logging.d("SearchBookFragment", "点击了标签入口，跳转到：" + url);
                String title = "题材:" + keyword;
                HMWebViewActivity.start(getContext(), word, url, title, "");
            }
        });
        return adapter;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (searchPresenter != null) {
            searchPresenter.detachView();
            searchPresenter = null;
        }
    }


}
