/*
 * Asks the server for one page of search results and hands them to the attached view as typed rows
 * ready for SearchResultAdapter. searchBooks first tells the view that a page is starting, sends
 * every filter as a request parameter, and routes the answer to onResult. onResult checks that a
 * view is still attached, splits failures into network errors and other errors, and otherwise
 * flattens the answer into one list. Category and tag rows are built only for page 1, so later
 * pages carry books alone and can be appended to the first. The page number travels through every
 * callback, so the view can tell which page an answer belongs to.
 */
package com.alnedex.hmreader.app.biz.book.search.presenter2;

import com.iflytek.lab.framework.mvp.BasePresenter;
import com.iflytek.lab.util.rx.RxUtils;
import com.alnedex.hmreader.app.bean.Book;
import com.alnedex.hmreader.app.bean.DTO;
import com.alnedex.hmreader.app.bean.TypeObject;
import com.alnedex.hmreader.app.biz.book.catalog2.repository.remote.BookApi;
import com.alnedex.hmreader.app.biz.book.search.bean.CategoryKeyword;
import com.alnedex.hmreader.app.biz.book.search.bean.SearchTag;
import com.alnedex.hmreader.app.biz.book.search.ui.SearchResultAdapter;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.functions.Consumer;

/**
 * Searches the store's books, a page at a time. The result list holds the category and tag
 * entries the keyword names (first page only), then the books.
 */
public class SearchBookPresenter extends BasePresenter<SearchBookPresenter.SearchBookView> {

    /**
     * Pages are counted from 1, and only pageNumber 1 gets category and tag rows in onResult. The
     * view is told that the page started before the request is sent, so it can show a loading
     * state at once; the answer arrives later through onResult.
     */
    public void searchBooks(String keyword, int hotWordsType, int scope, String vipBookType, int sortType,
                            final int pageNumber, int pageSize) {
        SearchBookView view = getView();
        if (view != null) {
            view.onSearchStart(pageNumber);
        }
        // Parameters follow the result class as name and value pairs. The captured pageNumber goes
        // to onResult, so each answer is reported under the page it was asked for.
        BookApi.<SearchResult>request("api/search/books", false, SearchResult.class,
                "keyword", keyword, "hotWordsType", hotWordsType, "scope", scope, "vipBookType", vipBookType,
                "sortType", sortType, "page", pageNumber, "pageSize", pageSize)
                .subscribe(new Consumer<DTO<SearchResult>>() {
                    @Override
                    public void accept(DTO<SearchResult> dto) throws Exception {
                        onResult(dto, pageNumber);
                    }
                }, RxUtils.noThrow());
    }

    private void onResult(DTO<SearchResult> dto, int pageNumber) {
        SearchBookView view = getView();
        // The view may be detached by the time the answer arrives; the answer is then dropped
        // without any callback.
        if (view == null) {
            return;
        }
        if (!dto.success()) {
            // Network errors and all other failures go to different callbacks, each with the page
            // number, so the view can show the right retry state for that page.
            if (dto.errorType == BookApi.ERROR_NETWORK) {
                view.onNetworkError(pageNumber);
            } else {
                view.onSearchFailed(pageNumber);
            }
            return;
        }
        // A successful answer without data is treated as an empty result: the view gets an empty
        // list, localHit and hasNext false, and a null pageToken.
        SearchResult result = dto.data == null ? new SearchResult() : dto.data;
        List<TypeObject> items = new ArrayList<>();
        // Example: page 1 with one category, two tags and ten books yields thirteen rows in that
        // order; page 2 of the same search yields only its books.
        if (pageNumber == 1) {
            if (result.categories != null) {
                for (CategoryKeyword category : result.categories) {
                    items.add(new TypeObject(SearchResultAdapter.TYPE_CATEGORY, category));
                }
            }
            if (result.tags != null) {
                for (SearchTag tag : result.tags) {
                    items.add(new TypeObject(SearchResultAdapter.TYPE_TAG, tag));
                }
            }
        }
        if (result.books != null) {
            for (Book book : result.books) {
                items.add(new TypeObject(SearchResultAdapter.TYPE_BOOK, book));
            }
        }
        // pageToken and hasNext are passed on as the server sent them; the view uses them to
        // decide whether to ask for another page.
        view.onSearchResult(items, result.localHit, pageNumber, result.pageToken, result.hasNext);
    }

    /**
     * The answer of api/search/books.
     */
    public static class SearchResult {
        public List<Book> books;
        public List<CategoryKeyword> categories;
        public List<SearchTag> tags;
        public boolean localHit;
        public String pageToken;
        public boolean hasNext;
    }

    public interface SearchBookView {
        void onSearchResult(List<TypeObject> resultList, boolean isLocalHit, int pageNumber, String pageToken, boolean hasNext);

        void onSearchStart(int pageNumber);

        void onSearchFailed(int pageNumber);

        void onNetworkError(int pageNumber);
    }
}
