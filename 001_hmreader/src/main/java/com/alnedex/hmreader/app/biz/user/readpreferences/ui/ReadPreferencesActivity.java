/*
 * Shows one check box per preference and lets the user save the ticked ones. On create, the
 * presenter loads the saved ids and ticks the matching boxes. The save button sends the ticked
 * ids; on success it stores the favor, returns RESULT_OK and closes. The fixed IDS table and the
 * boxes array pair up by index.
 */
package com.alnedex.hmreader.app.biz.user.readpreferences.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.iflytek.lab.callback.ActionCallback;
import com.iflytek.lab.exception.IflyException;
import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.base.HMBaseActivity;
import com.alnedex.hmreader.app.biz.book.readstat.BookFavorHelper;
import com.alnedex.hmreader.app.biz.user.readpreferences.presenter.ReadPreferencesPresenter;
import com.alnedex.hmreader.app.biz.user.readpreferences.view.ReadPreferencesView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user choose the kinds of books he likes.
 */
public class ReadPreferencesActivity extends HMBaseActivity implements ReadPreferencesView {

    /**
     * Parallel to boxes: IDS[i] is the id of boxes[i]. Both arrays must keep the same length and
     * the same order as the findViewById calls in onCreate.
     */
    private static final int[] IDS = {10, 20, 30};
    private final CheckBox[] boxes = new CheckBox[3];
    private ReadPreferencesPresenter presenter;

    public static void startActivity(Context context) {
        context.startActivity(new Intent(context, ReadPreferencesActivity.class));
    }

    @Override
    protected String getStatisticsPageName() {
        return "PAGE_READ_PREFERENCES";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_read_preferences);
        setTitle(R.string.d1_read_preferences);
        boxes[0] = (CheckBox) findViewById(R.id.pref_male);
        boxes[1] = (CheckBox) findViewById(R.id.pref_female);
        boxes[2] = (CheckBox) findViewById(R.id.pref_publish);
        presenter = new ReadPreferencesPresenter();
        presenter.attachView(this);
        presenter.load();
        findViewById(R.id.pref_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Detaching first makes a load still in flight skip this destroyed screen.
        presenter.detachView();
        super.onDestroy();
    }

    @Override
    public void onPreferences(List<Integer> preferenceIds) {
        for (int i = 0; i < IDS.length; i++) {
            // contains compares boxed Integers by value, so a server list [20] ticks only the
            // second box.
            boxes[i].setChecked(preferenceIds.contains(IDS[i]));
        }
    }

    /**
     * Nothing was loaded, so the boxes keep their layout defaults.
     */
    @Override
    public void onPreferencesEmpty() {
    }

    private void save() {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < IDS.length; i++) {
            if (boxes[i].isChecked()) {
                ids.add(IDS[i]);
            }
        }
        presenter.save(ids, new ActionCallback<String>() {
            @Override
            public void onResponse(String response) {
                // Runs only after the server accepted the ids. A failed save only shows a toast
                // and leaves the screen open for another try.
                BookFavorHelper.saveFavor();
                setResult(RESULT_OK);
                showToast(R.string.d1_saved);
                finish();
            }

            @Override
            public void onFailure(IflyException exception) {
                showToast(R.string.network_not_available);
            }
        });
    }
}
