/*
 * Shows the anchor list as a page of the main screen, with a shortcut to the user's own voices.
 * The view hands an AnchorView callback to the presenter, which reports loading state, results and
 * errors back to the list and its empty and loading views. The list loads when the view is created
 * and again on each refresh, and tapping a row opens that anchor's detail page. The callback is
 * attached in onCreateView and detached in onDestroyView.
 */
package com.alnedex.hmreader.app.biz.anchor.ui;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.base.page.PageRefreshable;
import com.alnedex.hmreader.app.biz.book.anchor.presenter.AnchorPresenter;
import com.alnedex.hmreader.app.biz.book.anchor.ui.AnchorDetailActivity;
import com.alnedex.hmreader.app.biz.book.anchor.ui.AnchorListAdapter;
import com.alnedex.hmreader.app.biz.book.anchor.ui.MyVoiceListActivity;
import com.alnedex.hmreader.app.biz.book.domain.VirtualAnchor;

import java.util.List;

/**
 * The main page's anchor tab: all anchors, and the way to the user's own voices.
 */
public class AnchorFragment extends Fragment implements PageRefreshable {

    /**
     * Created once with the fragment and reused when the view is recreated; attachView and
     * detachView bracket each view's life.
     */
    private final AnchorPresenter presenter = new AnchorPresenter();
    private AnchorListAdapter adapter;
    private TextView emptyView;
    private View loadingView;

    public static AnchorFragment newInstance() {
        return new AnchorFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_anchor, container, false);
        emptyView = (TextView) view.findViewById(R.id.anchor_empty);
        loadingView = view.findViewById(R.id.anchor_loading);
        view.findViewById(R.id.anchor_my_voice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyVoiceListActivity.showMyVoice(v.getContext(), null);
            }
        });
        ListView listView = (ListView) view.findViewById(R.id.anchor_list);
        adapter = new AnchorListAdapter(getContext());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Casts the item to VirtualAnchor; the adapter only receives anchors, through
                // onAnchorsLoaded.
                AnchorDetailActivity.start(v.getContext(), (VirtualAnchor) adapter.getItem(position));
            }
        });
        presenter.attachView(new AnchorPresenter.AnchorView() {
            @Override
            public void onLoading(boolean loading) {
                loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onAnchorsLoaded(List<VirtualAnchor> anchors) {
                adapter.setItems(anchors, null);
                emptyView.setVisibility(anchors.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onError(String errorMsg) {
                // On error, the empty view shows only if nothing was loaded before, so an earlier
                // list stays visible after a failed refresh.
                emptyView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
            }
        });
        // Runs on every view creation, so coming back from the back stack reloads the list.
        presenter.loadAnchors();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Download states may have changed on another page.
        if (adapter != null) {
            // Redraws rows so that their download state is read again.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onRefresh() {
        // Without a view no callback is attached, so a refresh before onCreateView or after
        // onDestroyView does nothing.
        if (getView() != null) {
            presenter.loadAnchors();
        }
    }

    @Override
    public void onDestroyView() {
        presenter.detachView();
        super.onDestroyView();
    }
}
