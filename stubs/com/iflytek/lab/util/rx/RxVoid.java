// Stand-in for the maker's utility library (com.iflytek.lab): written from the app's calls.
package com.iflytek.lab.util.rx;

/** The value an Observable emits when it only signals that something happened. */
public final class RxVoid {

    public static final RxVoid INSTANCE = new RxVoid();

    private RxVoid() {
    }
}
