/*
 * Scans external storage on an io thread for .txt and .epub files, then lists their names on the
 * main thread. Tapping a name wraps that file's absolute path in a LocalBook and hands it to
 * ShelfManager. The click listener keeps the scan result list, so a list position maps straight
 * back to its File. Callers go through start, whose boolean extra decides whether importBook also
 * opens the reader and closes this screen.
 */
package com.alnedex.hmreader.app.biz.shelf.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.iflytek.lab.util.rx.RxUtils;
import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.bean.LocalBook;
import com.alnedex.hmreader.app.biz.book.reading.ui.BookReadListenActivity;
import com.alnedex.hmreader.app.biz.shelf.ShelfManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

/**
 * Import of local books: lists the TXT and EPUB files found on the device's storage; a tapped
 * file goes on the shelf (and is opened when the caller asked for that).
 */
public class LocalBookActivity extends AppCompatActivity {

    /**
     * Intent extra read back in importBook; when it is absent the value is false, so a plain
     * launch only imports.
     */
    private static final String KEY_OPEN_AFTER_IMPORT = "open.after.import";
    /**
     * Deepest directory level entered below the storage root. The root is level 0, so folders down
     * to level 4 are listed and their subfolders are skipped.
     */
    private static final int MAX_DEPTH = 4;

    public static void start(Context context, boolean openAfterImport) {
        Intent intent = new Intent(context, LocalBookActivity.class);
        intent.putExtra(KEY_OPEN_AFTER_IMPORT, openAfterImport);
        // Starting an activity from a non-Activity context, such as an application context, needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_book);
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        final ListView list = (ListView) findViewById(R.id.local_list);
        final TextView empty = (TextView) findViewById(R.id.local_empty);
        // Stays on screen until showFiles replaces it with the no-books text.
        empty.setText(R.string.local_book_scanning);
        Observable.fromCallable(new Callable<List<File>>() {
            @Override
            public List<File> call() throws Exception {
                List<File> files = new ArrayList<>();
                scan(Environment.getExternalStorageDirectory(), 0, files);
                return files;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<List<File>>() {
            @Override
            public void accept(final List<File> files) throws Exception {
                showFiles(list, empty, files);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // A failed scan ends like an empty one: the list is emptied and the no-books
                // message is shown.
                showFiles(list, empty, new ArrayList<File>());
            }
        });
    }

    private static void scan(File dir, int depth, List<File> out) {
        // listFiles gives null for a non-directory or an unreadable one, and a null start
        // directory is treated the same way; in each case nothing is added.
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) {
            return;
        }
        for (File file : children) {
            // Lower-cased once so the extension test ignores case: Novel.TXT and a.Epub both
            // match.
            String name = file.getName().toLowerCase();
            if (file.isDirectory()) {
                // Hidden folders (leading dot) are skipped, but a hidden file such as .notes.txt
                // is still listed.
                if (depth < MAX_DEPTH && !name.startsWith(".")) {
                    scan(file, depth + 1, out);
                }
            } else if (name.endsWith(".txt") || name.endsWith(".epub")) {
                out.add(file);
            }
        }
    }

    private void showFiles(ListView list, TextView empty, final List<File> files) {
        List<String> names = new ArrayList<>();
        for (File file : files) {
            names.add(file.getName());
        }
        // Set before the visibility so the scanning text is never left behind.
        empty.setText(R.string.local_book_none);
        empty.setVisibility(names.isEmpty() ? View.VISIBLE : View.GONE);
        // names is built in the same order as files, which is why the click position indexes files
        // directly.
        list.setAdapter(new ArrayAdapter<>(this, R.layout.item_catalog_entry, R.id.entry_text, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                importBook(new LocalBook(files.get(position).getAbsolutePath()));
            }
        });
    }

    private void importBook(LocalBook book) {
        // Success and error of the add are both swallowed, so the toast shows whatever the
        // outcome.
        ShelfManager.getInstance().addBook(book).subscribe(RxUtils.doNothong(), RxUtils.noThrow());
        Toast.makeText(this, R.string.local_book_imported, Toast.LENGTH_SHORT).show();
        // The book is opened only when the open-after-import extra is set, and this screen then
        // finishes so Back leads past it.
        if (getIntent().getBooleanExtra(KEY_OPEN_AFTER_IMPORT, false)) {
            BookReadListenActivity.readBookFromLocalSdcard(this, book, null);
            finish();
        }
    }
}
