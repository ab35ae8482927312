/*
 * Dialog with four rows along the bottom of the screen. A tap on any row closes it, and the three
 * menu rows are passed on to a single listener as the MENU_ numbers.
 */
package com.alnedex.hmreader.app.biz.shelf.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.alnedex.hmreader.R;

/**
 * The bottom menu of the empty shelf cell: import a local book (1), find books in the store (2)
 * or listen to a web page (3).
 */
public class BookShelfMenuDialog extends Dialog implements View.OnClickListener {

    public static final int MENU_IMPORT = 1;
    public static final int MENU_STORE = 2;
    public static final int MENU_WEB_SEARCH = 3;

    private OnMenuItemClickListener listener;

    public BookShelfMenuDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_shelf_menu);
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            // Bottom gravity with full width and content height keeps the dialog along the bottom
            // edge of the screen.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        findViewById(R.id.menu_import).setOnClickListener(this);
        findViewById(R.id.menu_store).setOnClickListener(this);
        findViewById(R.id.menu_web_search).setOnClickListener(this);
        findViewById(R.id.menu_cancel).setOnClickListener(this);
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Every tap, cancel included, closes the dialog before the listener is told.
        dismiss();
        int id = v.getId();
        // Example: menu_store maps to 2, while the cancel row maps to 0 and only closes the
        // dialog.
        int menuId = id == R.id.menu_import ? MENU_IMPORT : id == R.id.menu_store ? MENU_STORE
                : id == R.id.menu_web_search ? MENU_WEB_SEARCH : 0;
        // If no listener was set, a tap just closes the dialog.
        if (menuId != 0 && listener != null) {
            listener.onMenuItemClick(menuId);
        }
    }

    public interface OnMenuItemClickListener {
        void onMenuItemClick(int menuId);
    }
}
