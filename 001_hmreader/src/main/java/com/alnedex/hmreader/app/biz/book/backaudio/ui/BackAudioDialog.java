/*
 * Shows a single-choice list in which row 0 is "off" and rows 1 to n are the server's tracks. The
 * tapped choice is saved for the book through BackAudioManager, and the dialog closes. The
 * selected id and the book id travel as fragment arguments, so they survive re-creation, and the
 * list is fetched again in every onCreateView. audios mirrors the adapter's rows shifted by one,
 * which is what lets a click position map back to an id. The optional DismissCallback is told
 * whenever the dialog goes away, whether by a choice or by a cancel.
 */
package com.alnedex.hmreader.app.biz.book.backaudio.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.iflytek.lab.callback.ActionCallback;
import com.iflytek.lab.exception.IflyException;
import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.base.callback.DismissCallback;
import com.alnedex.hmreader.app.bean.IBook;
import com.alnedex.hmreader.app.biz.book.backaudio.data.BackAudio;
import com.alnedex.hmreader.app.biz.book.backaudio.data.impl.BackAudioManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the background music of a book, or none.
 */
public class BackAudioDialog extends DialogFragment {

    private static final String ARG_SELECTED_ID = "selected_id";
    private static final String ARG_BOOK_ID = "book_id";

    private DismissCallback dismissCallback;
    private final List<BackAudio> audios = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private ListView listView;
    private TextView emptyView;

    /**
     * book must not be null, because its id is read here.
     */
    public static BackAudioDialog newInstance(long selectedId, IBook book) {
        BackAudioDialog dialog = new BackAudioDialog();
        Bundle args = new Bundle();
        args.putLong(ARG_SELECTED_ID, selectedId);
        args.putString(ARG_BOOK_ID, book.getBookId());
        dialog.setArguments(args);
        return dialog;
    }

    public void setOnDismissCallback(DismissCallback callback) {
        this.dismissCallback = callback;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_back_audio, container, false);
        listView = (ListView) view.findViewById(R.id.back_audio_list);
        emptyView = (TextView) view.findViewById(R.id.back_audio_empty);
        adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_single_choice, new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Example: with tracks A (id 7) and B (id 9), position 0 stores ID_OFF and
                // position 2 stores 9, taken from audios.get(1).
                long audioId = position == 0 ? BackAudioManager.ID_OFF : audios.get(position - 1).id;
                BackAudioManager.getInstance().setBackAudioId(getArguments().getString(ARG_BOOK_ID), audioId);
                // Dismissing with state loss lets the tap close the dialog even after the host has
                // saved its state.
                dismissAllowingStateLoss();
            }
        });
        loadAudios();
        return view;
    }

    private void loadAudios() {
        BackAudioManager.getInstance().queryBackAudios(new ActionCallback<List<BackAudio>>() {
            @Override
            public void onResponse(List<BackAudio> response) {
                // The reply can arrive after the dialog is gone. Without this check, getString and
                // the views would be used on a detached fragment.
                if (!isAdded()) {
                    return;
                }
                audios.clear();
                if (response != null) {
                    audios.addAll(response);
                }
                showAudios();
            }

            @Override
            public void onFailure(IflyException exception) {
                if (isAdded()) {
                    // The list is still built so that the off row stays selectable, with the empty
                    // text shown beside it.
                    showAudios();
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void showAudios() {
        List<String> names = new ArrayList<>();
        names.add(getString(R.string.back_audio_off));
        long selectedId = getArguments().getLong(ARG_SELECTED_ID);
        // checked stays 0, the off row, when the saved id is 0, ID_OFF, or no longer offered by
        // the server. If ids repeat, the last match wins.
        int checked = 0;
        for (int i = 0; i < audios.size(); i++) {
            names.add(audios.get(i).name);
            if (audios.get(i).id == selectedId) {
                checked = i + 1;
            }
        }
        adapter.clear();
        adapter.addAll(names);
        listView.setItemChecked(checked, true);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissCallback != null) {
            dismissCallback.onDismiss();
        }
    }
}
