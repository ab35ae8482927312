/*
 * Shows the stored download records as a plain text list. A row's position is the record's index
 * in DownloadRecordStore, so taps and long presses read the store again and address the record by
 * position. Every deletion removes the files first, then the record, then rebuilds the list.
 */
package com.alnedex.hmreader.app.biz.user.download.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.base.HMBaseActivity;
import com.alnedex.hmreader.app.bean.AudioDownloadRecord;
import com.alnedex.hmreader.app.biz.book.reading.ui.BookReadListenActivity;
import com.alnedex.hmreader.app.biz.user.download.db.DownloadRecordStore;
import com.alnedex.hmreader.common.storage.AudioStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the downloads; a tap opens the book in the reader, a long press deletes one download.
 */
public class DownloadManagerActivity extends HMBaseActivity {

    private ArrayAdapter<String> adapter;
    private View emptyView;

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, DownloadManagerActivity.class));
    }

    @Override
    protected String getStatisticsPageName() {
        return "PAGE_DOWNLOAD";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_list);
        setTitle(R.string.d1_download_manager);
        emptyView = findViewById(R.id.record_empty);
        ListView listView = (ListView) findViewById(R.id.record_list);
        // Holds only display strings; row n is record n in the store.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                List<AudioDownloadRecord> records = DownloadRecordStore.getInstance().getAll();
                // Bounds-checked because the store may have changed since the list was built;
                // records without a book do not open.
                if (position < records.size() && records.get(position).book != null) {
                    BookReadListenActivity.readBook(DownloadManagerActivity.this, records.get(position).book, null, getLogBundle());
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                delete(position);
                return true;
            }
        });
        findViewById(R.id.record_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletes from the last index down because each delete shifts later records up;
                // with three records, going upward would delete 0, then the old 2, and leave the
                // old 1.
                for (int i = DownloadRecordStore.getInstance().getAll().size() - 1; i >= 0; i--) {
                    delete(i);
                }
            }
        });
        refresh();
    }

    private void delete(int position) {
        List<AudioDownloadRecord> records = DownloadRecordStore.getInstance().getAll();
        // The type is checked together with the bounds, so an out-of-range position deletes no
        // file.
        if (position < records.size() && "book".equals(records.get(position).getOuterType())) {
            // the book's folder goes with its files, as on the app's start
            File dir = AudioStorage.getBookDir(records.get(position).getOuterId());
            // Null when the folder is missing or not a directory; the loop then deletes nothing.
            File[] files = dir.listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                files[i].delete();
            }
            dir.delete();
        } else if (position < records.size() && records.get(position).path != null) {
            new File(records.get(position).path).delete();
        }
        // The record is removed whatever the file deletes returned.
        DownloadRecordStore.getInstance().remove(position);
        refresh();
    }

    private void refresh() {
        adapter.clear();
        for (AudioDownloadRecord record : DownloadRecordStore.getInstance().getAll()) {
            // Only the file name is shown, not the full path; a record without a path shows an
            // empty name.
            String path = record.path == null ? "" : new File(record.path).getName();
            // A record with a book shows its name; otherwise the outer id, two spaces and the file
            // name, so outerId "a1" with path "/x/a1.mp3" shows "a1  a1.mp3".
            adapter.add(record.book != null ? record.book.getName() : record.getOuterId() + "  " + path);
        }
        // The empty view shows exactly when no rows were added.
        emptyView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }
}
