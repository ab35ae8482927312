/*
 * Runs the book search screen. Edits to the text box filter shelf books held in memory and request
 * suggestions. Panels for hot keys and search history show only while nothing else fills the
 * space, and a pager shows result fragments once a search runs. The editor action, the submit
 * button, hot key taps and history taps all go through doSearch, which logs, moves the pager to
 * its first page, hides the panels through prepareSearchResults and saves history. Suggestion taps
 * call prepareSearchResults directly. The presenters call back into view methods that set panel
 * visibility from shared state: hasShelfMatches, suggestions and whether the result pager is
 * visible.
 */
package com.alnedex.hmreader.app.biz.book.search.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.iflytek.lab.util.ListUtils;
import com.iflytek.lab.util.Logging;
import com.iflytek.lab.util.NumberUtils;
import com.iflytek.lab.util.StringUtils;
import com.iflytek.lab.util.ViewUtils;
import com.iflytek.lab.widget.NoScrollListView;
import com.iflytek.lab.widget.tablayout.XTabLayout;
import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.base.HMBaseActivity;
import com.alnedex.hmreader.app.bean.DTO;
import com.alnedex.hmreader.app.bean.IBook;
import com.alnedex.hmreader.app.biz.book.bean.HotKeyInfo;
import com.alnedex.hmreader.app.biz.book.bean.SuggestInfo;
import com.alnedex.hmreader.app.biz.book.readstat.BookSearchLogger;
import com.alnedex.hmreader.app.biz.book.search.bean.HistoryAdapter;
import com.alnedex.hmreader.app.biz.book.search.bean.WebSearchHistoryItem;
import com.alnedex.hmreader.app.biz.book.search.presenter.HistoryPresenter;
import com.alnedex.hmreader.app.biz.book.search.presenter2.HotKeyPresenter;
import com.alnedex.hmreader.app.biz.book.search.presenter2.SuggestPresenter;
import com.alnedex.hmreader.app.biz.config.ConfigManager;
import com.alnedex.hmreader.app.biz.shelf.ShelfManager;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SearchActivity extends HMBaseActivity {

    /**
     * These view fields are bound by id in SearchActivity_.onViewChanged before setView runs, so
     * every method that touches them depends on that binding having happened.
     */
    NoScrollListView shelfList;

    NoScrollListView suggestList;

    GridView hotKeyGrid;

    FlowLayout historyFlow;

    EditText searchEdit;

    View submitButton;

    RelativeLayout hotKeyLayout;

    RelativeLayout historyLayout;

    RelativeLayout shelfLayout;

    XTabLayout tabLayout;

    View resultSeparator;

    ViewPager resultPager;

    View resultTip;

    private SearchPagerAdapter pagerAdapter;
    private SearchBookFragment bookResultFragment;
    private SearchWebFragment webResultFragment;
    private SearchBaseFragment currentFragment;

    /**
     * Tabs still waiting for a show log after a search: "1" is the book tab and "2" the web tab.
     * Each search adds both, and an entry is removed once its tab-show event is logged, so each
     * tab logs at most once per search.
     */
    private List<String> searchedTypes = new ArrayList<>();

    private SearchBookshelfAdapter shelfAdapter;
    private TextView totalSizeView;

    /**
     * History taps read these hot keys to choose a searchType; the hot key presenter callback
     * replaces the list.
     */
    List<HotKeyInfo> hotKeys;
    private List<WebSearchHistoryItem> webSearchHistory;
    private List<IBook> shelfBooks;
    private List<SuggestInfo> suggestions;

    private SuggestPresenter suggestPresenter;
    private HotKeyPresenter hotKeyPresenter;
    private HistoryPresenter historyPresenter;

    /**
     * Search kind sent with the logs and to the fragments: 0 for a typed search, 1 or 4 for a hot
     * key tap, 2, 3 or 5 for a history tap. The submit button does not set it, so it keeps
     * whatever value was set last.
     */
    private int searchType = 0;

    /**
     * Filled from the "key" intent extra before setView runs; a non-empty value starts a search at
     * once.
     */
    String keyword;

    /**
     * Set by filterShelfBooks; refreshHistory and refreshEmptyState read it to keep the history
     * and hot key panels out of the way of shelf matches.
     */
    private boolean hasShelfMatches;

    /**
     * Builds both result fragments once, with the launch keyword and searchType. The pager adapter
     * returns these same instances, and later searches update them through searchKeyword and
     * setSearchParams.
     */
    private void initFragments() {
        bookResultFragment = SearchBookFragment.newInstance(keyword, searchType, 0, null, getLogBundle(), getPagePath());
        webResultFragment = SearchWebFragment.newInstance(keyword, searchType, 0, getLogBundle(), getPagePath());
        currentFragment = bookResultFragment;
    }

    public static void start(Context ctx) {
        start(ctx, "", null);
    }

    public static void start(Context ctx, String keyword) {
        start(ctx, keyword, null);
    }

    /**
     * Log extras are copied first and the keyword after, so a "key" entry inside logBundle is
     * replaced by the keyword argument. The target class is SearchActivity_, whose injectExtras_
     * reads that "key" extra back into keyword.
     */
    public static void start(Context ctx, String keyword, Bundle logBundle) {
        Intent intent = new Intent();
        intent.setClass(ctx, SearchActivity_.class);
        if (logBundle != null) {
            intent.putExtras(logBundle);
        }
        intent.putExtra("key", keyword);
        ctx.startActivity(intent);
    }

    @SuppressLint("CheckResult")
    public void setView() {
        tabLayout.setVisibility(View.GONE);
        resultSeparator.setVisibility(View.GONE);
        initPresenters();
        hotKeyPresenter.loadHotKeys();
        // Loads shelf books once for local filtering. On error nothing is stored, and text typed
        // before the load finishes is filtered against whatever shelfBooks holds at that moment.
        ShelfManager.getInstance().getBooks(100).subscribe(new Consumer<DTO<List<IBook>>>() {
            @Override
            public void accept(DTO<List<IBook>> dto) throws Exception {
                shelfBooks = dto.data;
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {

            }
        });
        searchEdit.setSingleLine(true);
        //监听搜索框改变
        searchEdit.addTextChangedListener(textWatcher);

        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                searchType = 0;
                doSearch();
                return true;
            }
        });
        searchEdit.requestFocus();
        // The fragments must exist before the pager listener or doSearch refers to
        // bookResultFragment.
        initFragments();
        resultPager.setOffscreenPageLimit(2);
        resultPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    currentFragment = bookResultFragment;
                } else {
                    currentFragment = webResultFragment;
                    resultTip.setVisibility(View.GONE);
                }
                Editable text = searchEdit.getEditableText();
                if (text != null) {
                    String keyword = text.toString();
                    if (position == 0) {
                        //书籍
                        if (searchedTypes.contains("1")) {
                            BookSearchLogger.logBookTabShow(keyword);
                            searchedTypes.remove("1");
                        }
                    } else if (position == 1) {
                        //网页
                        if (searchedTypes.contains("2")) {
                            BookSearchLogger.logWebTabShow(keyword);
                            searchedTypes.remove("2");
                        }
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // The launch keyword goes into the box first. That setText also fires the text watcher,
        // which filters the shelf, loads suggestions and resets searchType, so searchType is set
        // back to 0 before doSearch shows the results.
        if (!TextUtils.isEmpty(keyword)) {
            searchEdit.setText(keyword);
            searchType = 0;
            doSearch();
        }
        BookSearchLogger.logSearchPageEnter(getPagePath());

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSearch();
            }
        });
        String searchTip = ConfigManager.getConfigInfo().getSearchTips();
        // When the configured tip is blank, the hint falls back to the bundled default string.
        String tip = StringUtils.isBlank(searchTip) ? getString(R.string.default_search_tip) : searchTip;
        searchEdit.setHint(tip);
    }


    @Override
    protected void onResume() {
        super.onResume();
        historyPresenter.loadHistory();
    }

    /**
     * Each presenter is created only when its field is null, so repeated calls keep the existing
     * instance and its attached view.
     */
    private void initPresenters() {
        if (suggestPresenter == null) {
            suggestPresenter = new SuggestPresenter();
            suggestPresenter.attachView(new SuggestPresenter.SuggestView() {
                @Override
                public void onSuggestsLoaded(List<SuggestInfo> suggestInfos) {
                    if (ListUtils.isNotEmpty(suggestInfos)) {
                        // Sorts suggestions by numeric type, highest first; a type that does not
                        // parse takes the fallback 0 passed here. For example, types "2", "x", "1"
                        // come out as "2", "1", "x".
                        Collections.sort(suggestInfos, new Comparator() {
                            @Override
                            public int compare(Object o1, Object o2) {
                                return compareByType((SuggestInfo) o1, (SuggestInfo) o2);
                            }

                            public int compareByType(SuggestInfo s1, SuggestInfo s2) {
                                int type1 = NumberUtils.parseInt(s1.type, 0);
                                int type2 = NumberUtils.parseInt(s2.type, 0);
                                return type2 - type1;
                            }
                        });
                    }
                    showSuggests(suggestInfos);
                }
            });
        }
        if (hotKeyPresenter == null) {
            hotKeyPresenter = new HotKeyPresenter();
            hotKeyPresenter.attachView(new HotKeyPresenter.HotKeyView() {
                @Override
                public void onHotKeysLoaded(List<HotKeyInfo> list) {
                    // Stores the list so history taps can look up hot keys, then rebuilds the
                    // grid.
                    hotKeys = list;
                    showHotKeys(false);
                }
            });
        }
        if (historyPresenter == null) {
            historyPresenter = new HistoryPresenter();
            historyPresenter.attachView(new HistoryPresenter.HistoryView() {
                @Override
                public void onHistoryLoaded(List<WebSearchHistoryItem> list) {
                    // Keeps the loaded entries for refreshHistory and for the clear action.
                    webSearchHistory = list;
                    refreshHistory();
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (historyPresenter != null) {
            historyPresenter.detachView();
            historyPresenter = null;
        }
        if (hotKeyPresenter != null) {
            hotKeyPresenter.detachView();
            hotKeyPresenter = null;
        }
    }

    public void clickClearBtn() {
        // Emptying the box runs the text watcher, which hides the result views. If the suggestion
        // callback then finds the box empty and no shelf matches, the history and hot key panels
        // can return.
        searchEdit.setText("");
        showSoftKeyboard(searchEdit);
    }

    public void clickClearBack() {
        hideSoftKeyboard();
        finish();
    }

    public void clickClearHistoryKey() {
        // Clears the box, then the stored history through the presenter and the local list.
        // refreshHistory then finds the list empty and hides the history panel.
        searchEdit.setText("");
        historyPresenter.clearHistory();
        webSearchHistory = null;
        refreshHistory();
    }

    /**
     * 搜索
     */
    public void doSearch() {
        // The search is logged before the blank check, so an empty submit is logged too. Target
        // "2" means the pager was on the web page; anything else gives "1".
        String key = searchEdit.getText().toString().trim();
        String target = resultPager != null && resultPager.getCurrentItem() == 1 ? "2" : "1";
        BookSearchLogger.logSearch(getPagePath(), key, String.valueOf(searchType), target);
        // Blank input only shows a toast and leaves the panels and results as they are.
        if (StringUtils.isBlank(key)) {
            showToast(getString(R.string.search_null_alert));
        } else {
            // Both tabs become pending, so each logs its show event once for this search.
            if (!searchedTypes.contains("1")) {
                searchedTypes.add("1");
            }
            if (!searchedTypes.contains("2")) {
                searchedTypes.add("2");
            }
            // Every search returns to the book page and makes its fragment current.
            resultPager.setCurrentItem(0);
            currentFragment = bookResultFragment;
            if (!TextUtils.equals(this.keyword, key) && StringUtils.isUrl(key)) {
            }
            // The 40-character cut applies only to the saved history entry; prepareSearchResults
            // reads the full text from the box. For example, a 50-character query is saved as its
            // first 40 characters.
            if (key.length() > 40) {
                key = key.substring(0, 40);
                Logging.d("SearchActivity", "搜索关键字长度大于40，截断：" + key);
            }
            // Focus moves off the edit box to the submit button before the keyboard is hidden.
            submitButton.requestFocus();
            hideSoftKeyboard();
            prepareSearchResults();
            saveSearchHistory(key);
        }
    }

    private void saveSearchHistory(String key) {
        historyPresenter.saveHistory(key);
    }


    /**
     * Hides the hot key panel when the list is empty. Otherwise it rebuilds the grid adapter and
     * the click handler on each call.
     */
    private void showHotKeys(boolean forceScroll) {
        if (ListUtils.isEmpty(hotKeys)) {
            hotKeyLayout.setVisibility(View.GONE);
        } else {
            hotKeyLayout.setVisibility(View.VISIBLE);
            HotKeyAdapter hotKeyAdapter = new HotKeyAdapter(this, hotKeys);
            hotKeyGrid.setAdapter(hotKeyAdapter);
            hotKeyGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    HotKeyInfo hotKey = ListUtils.getItem(hotKeys, position);
                    // The name goes into the box before searchType is chosen, because the text
                    // watcher fired by setText resets searchType to 0. A hot key marked as
                    // operated searches as type 1; any other hot key searches as type 4.
                    String name = hotKey.getName();
                    searchEdit.setText(name);
                    if (hotKey != null && hotKey.isOperate()) {
                        searchType = 1;
                    } else {
                        searchType = 4;
                    }
                    BookSearchLogger.logHotKeyClick(getPagePath(), name, String.valueOf(searchType));
                    doSearch();
                }
            });
        }
    }

    private void refreshHistory() {
        // Rebuilds the tags with a two-line limit. The panel stays hidden while other content
        // holds the space: the result pager is visible, the shelf list is visible with matches, or
        // the suggestion list is visible with items. The tags are still bound in that case, so the
        // panel is ready when shown.
        historyFlow.setMaxLines(2);
        historyFlow.removeAllTags();
        if (ListUtils.isEmpty(webSearchHistory)) {
            historyLayout.setVisibility(View.GONE);
        } else {
            if (ViewUtils.isVisible(resultPager) || (ViewUtils.isVisible(shelfList) && hasShelfMatches) || (ViewUtils.isVisible(suggestList) && ListUtils.isNotEmpty(suggestions))) {
                historyLayout.setVisibility(View.GONE);
            } else {
                historyLayout.setVisibility(View.VISIBLE);
            }
            HistoryAdapter historyAdapter = new HistoryAdapter(webSearchHistory);
            historyFlow.setAdapter(historyAdapter);
            historyFlow.setOnTagClickListener(new FlowLayout.OnTagClickListener() {
                @Override
                public void onTagClick(FlowLayout parent, String key, int position) {
                    // The text is set first because the watcher resets searchType to 0. An entry
                    // that names a hot key takes type 3 when that key's source is "0" and type 5
                    // otherwise. The loop does not stop at a match, so the last matching hot key
                    // decides. An entry naming no hot key is type 2.
                    searchEdit.setText(key);
                    boolean find = false;
                    if (hotKeys != null) {
                        for (HotKeyInfo hotKey : hotKeys) {
                            if (key.equals(hotKey.getName())) {
                                find = true;
                                if ("0".equals(hotKey.getSource())) {
                                    searchType = 3;
                                } else {
                                    searchType = 5;
                                }
                            }
                        }
                    }
                    if (!find) {
                        searchType = 2;
                    }
                    BookSearchLogger.logHistoryClick(getPagePath(), key.trim(), String.valueOf(searchType));
                    doSearch();
                }
            });
        }
    }

    /**
     * Only afterTextChanged acts. While suppressTextSearch is true, each edit resets searchType,
     * hides the result views, and refreshes shelf matches and suggestions for the new text. The
     * flag is then set back to true, so a false value skips exactly one change; the suggestion tap
     * uses this to put text in the box without reopening suggestions.
     */
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (suppressTextSearch) {
                searchType = 0;
                hideTab();
                String key = searchEdit.getText().toString();
                filterShelfBooks(key);
                suggestPresenter.loadSuggestions(key);
            }
            suppressTextSearch = true;
        }
    };

    /**
     * Rebinds the shelf list with a new adapter that starts in display mode 1. With more than one
     * match a footer shows the match count. Tapping the footer switches the current adapter
     * between modes 1 and 0 and swaps the footer text between the count and the collapse label.
     * With a single match the footer text is hidden.
     */
    private void showShelfMatches(List<IBook> shelfMatches) {
        final String matchCountText = getString(R.string.search_bookshelf_match_count, ListUtils.size(shelfMatches));
        shelfAdapter = new SearchBookshelfAdapter(this, shelfMatches, searchEdit.getText().toString());
        shelfAdapter.setDisplayMode(1);
        shelfList.setAdapter(shelfAdapter);
        if (ListUtils.size(shelfMatches) > 1) {
            // The footer is inflated only when the list has none, so repeated filters reuse the
            // first footer, its totalSizeView and its click handler instead of stacking new ones.
            if (shelfList.getFooterViewsCount() == 0) {
                final View footerView = LayoutInflater.from(context).inflate(R.layout.foot_view, shelfList, false);
                shelfList.addFooterView(footerView);
                totalSizeView = (TextView) footerView.findViewById(R.id.total_size);
                footerView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (shelfAdapter != null) {
                            if (shelfAdapter.getDisplayMode() == 0) {
                                shelfAdapter.setDisplayMode(1);
                                totalSizeView.setText(matchCountText);
                            } else {
                                totalSizeView.setText(R.string.search_up);
                                shelfAdapter.setDisplayMode(0);
                            }
                            shelfAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
            if (totalSizeView != null) {
                totalSizeView.setVisibility(View.VISIBLE);
                totalSizeView.setText(matchCountText);
            }
        } else {
            if (totalSizeView != null) {
                totalSizeView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A shelf book matches when its name or author contains the keyword as typed; String.contains
     * is case-sensitive, and a blank keyword matches nothing. Any match hides the hot key and
     * history panels and shows the shelf panel. No match hides only the shelf panel.
     */
    private void filterShelfBooks(final String keyword) {
        List<IBook> shelfMatches = ListUtils.filter(shelfBooks, new ListUtils.Check() {

            @Override
            public boolean check(Object item, int index) {
                IBook book = (IBook) item;
                if (StringUtils.isBlank(keyword)) {
                    return false;
                }
                String bookName = book.getName();
                if (bookName != null && bookName.contains(keyword)) {
                    return true;
                }
                String author = book.getAuthor();
                if (author != null && author.contains(keyword)) {
                    return true;
                }
                return false;
            }
        });
        if (ListUtils.isNotEmpty(shelfMatches)) {
            hasShelfMatches = true;
            hotKeyLayout.setVisibility(View.GONE);
            historyLayout.setVisibility(View.GONE);
            shelfLayout.setVisibility(View.VISIBLE);
            showShelfMatches(shelfMatches);
        } else {
            hasShelfMatches = false;
            shelfLayout.setVisibility(View.GONE);
        }
    }

    private void showSuggests(List<SuggestInfo> items) {
        // Replaces the suggestion list on each call. Items are kept only when the box text is
        // non-blank after trimming, so results that arrive after the box was cleared are dropped.
        suggestions = new ArrayList<>();
        String keyword = searchEdit.getText().toString().trim();
        if (ListUtils.isNotEmpty(items)
                && !"".equals(keyword)) {
            suggestions.addAll(items);
        }
        // With items, the other panels are hidden and the list is shown. Without items, the list
        // is hidden and refreshEmptyState decides whether history and hot keys return.
        if (suggestions.size() > 0) {
            hotKeyLayout.setVisibility(View.GONE);
            historyLayout.setVisibility(View.GONE);
            suggestList.setVisibility(View.VISIBLE);
            SearchSuggestAdapter adapter = new SearchSuggestAdapter(this, suggestions, keyword);
            adapter.setListener(new SearchSuggestAdapter.SuggestClickListener() {
                @Override
                public void onSuggestClick(SuggestInfo suggest, int position) {
                    // Starts a search without doSearch, so this path writes no search log, applies
                    // no 40-character cut and leaves searchType at its current value.
                    // suppressTextSearch is set to false just before setText, so the watcher skips
                    // this change and does not hide the results or reload suggestions.
                    if (suggest != null && !StringUtils.isBlank(suggest.keyword)) {
                        String keyword = suggest.keyword;
                        if (!TextUtils.isEmpty(keyword)) {
                            if (!searchedTypes.contains("1")) {
                                searchedTypes.add("1");
                            }
                            if (!searchedTypes.contains("2")) {
                                searchedTypes.add("2");
                            }
                            resultPager.setCurrentItem(0);
                            currentFragment = bookResultFragment;
                            suppressTextSearch = false;
                            searchEdit.setText(keyword);
                            prepareSearchResults();
                            saveSearchHistory(keyword);
                            hideSoftKeyboard();
                        }
                    }
                }
            });
            suggestList.setAdapter(adapter);
        } else {
            suggestList.setVisibility(View.GONE);
            refreshEmptyState();
        }
    }

    private void refreshEmptyState() {
        // Restores the history and hot key panels only when nothing else holds the space: no
        // suggestions, no shelf matches and the result pager not visible.
        if (ListUtils.isEmpty(suggestions)
                && !hasShelfMatches
                && !ViewUtils.isVisible(resultPager)) {
            refreshHistory();
            showHotKeys(false);
        }
    }

    private void prepareSearchResults() {
        // Hides every pre-search panel, shows the pager and passes the box text to both fragments.
        // The adapter and tab wiring are created on the first search only. The book tab-show event
        // is logged here because results open on the book page; the web fragment only receives its
        // parameters.
        onSearchStart();
        hotKeyLayout.setVisibility(View.GONE);
        historyLayout.setVisibility(View.GONE);
        shelfLayout.setVisibility(View.GONE);
        suggestList.setVisibility(View.GONE);
        showResultPager();
        String keyword = searchEdit.getText().toString();
        if (pagerAdapter == null) {
            pagerAdapter = new SearchPagerAdapter(getSupportFragmentManager());
            resultPager.setAdapter(pagerAdapter);
            tabLayout.setupWithViewPager(resultPager);
        }
        if (searchedTypes.contains("1")) {
            BookSearchLogger.logBookTabShow(keyword);
            searchedTypes.remove("1");
        }
        if (bookResultFragment != null) {
            bookResultFragment.searchKeyword(keyword, searchType, 0);
        }
        if (webResultFragment != null) {
            webResultFragment.setSearchParams(keyword, searchType, 0);
        }
    }

    private void onSearchStart() {

    }

    @Override
    protected String getStatisticsPageName() {
        return "PAGE_BOOK_SEARCH";
    }

    /**
     * When true, the text watcher reacts to edits; the watcher sets it back to true after every
     * change.
     */
    private boolean suppressTextSearch = true;

    public void hideTab() {
        // Hides every result view. refreshHistory and refreshEmptyState read the pager's
        // visibility to tell whether results are on screen.
        tabLayout.setVisibility(View.GONE);
        resultSeparator.setVisibility(View.GONE);
        resultPager.setVisibility(View.GONE);
        resultTip.setVisibility(View.GONE);
    }

    private void showResultPager() {
        resultPager.setVisibility(View.VISIBLE);
    }

    @Override
    public String getStatisticsPageName2() {
        return getString(R.string.search);
    }

    /**
     * Serves the two fragments built in initFragments by position: 0 for books and 1 for the web.
     * Because getCount reports one page, the pager and tabs show only the book page. Any position
     * other than 0 or 1 gives a null fragment and an empty title.
     */
    private class SearchPagerAdapter extends FragmentPagerAdapter {

        SearchPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = bookResultFragment;
                    break;
                case 1:
                    fragment = webResultFragment;
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title = "";
            switch (position) {
                case 0:
                    title = getString(R.string.search_result_tab_name_book);
                    break;
                case 1:
                    title = getString(R.string.search_result_tab_name_web);
                    break;
            }
            return title;
        }
    }
}
