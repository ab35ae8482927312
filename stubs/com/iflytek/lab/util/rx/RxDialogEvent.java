// Stand-in for the maker's utility library (com.iflytek.lab): written from the app's calls.
package com.iflytek.lab.util.rx;

import android.view.KeyEvent;

/** What happened to a dialog shown through RxAlertDialog. */
public class RxDialogEvent {

    public static final int TYPE_NONE = 0;
    public static final int TYPE_LEFT = 1;
    public static final int TYPE_RIGHT = 2;
    public static final int TYPE_OTHER = 3;
    public static final int TYPE_KEY = 4;

    public final int type;
    /** For TYPE_OTHER: 0 when the dialog was cancelled. */
    public final int which;
    public final KeyEvent keyEvent;

    public RxDialogEvent(int type, int which, KeyEvent keyEvent) {
        this.type = type;
        this.which = which;
        this.keyEvent = keyEvent;
    }
}
