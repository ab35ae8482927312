/*
 * Receives the preference ids loaded for the user, or word that none arrived.
 */
package com.alnedex.hmreader.app.biz.user.readpreferences.view;

import java.util.List;

/**
 * Preference ids: 10 male readers' books, 20 female readers' books, 30 published books.
 */
public interface ReadPreferencesView {
    void onPreferences(List<Integer> preferenceIds);

    void onPreferencesEmpty();
}
