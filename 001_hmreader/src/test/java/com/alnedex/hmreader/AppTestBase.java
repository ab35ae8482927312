/*
 * Robolectric base for the app's tests: startApp builds the main activity through create, start
 * and resume, then drives the main looper so backend answers arrive. tab and startNext let a test
 * tap a tab and build whichever activity was just requested, and idle and until drive the looper
 * while it waits.
 */
package com.alnedex.hmreader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.alnedex.hmreader.app.biz.common.ui.MainActivity_;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Starts the app as a user does and runs its main looper while the backend's answers come in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /** Runs the main looper for about the given time, letting network threads hand their answers back. */
    protected static void idle(long millis) {
        // Each round advances the looper clock by 100 ms and sleeps 20 ms of real time for network
        // threads, so idle(12000) runs 120 rounds, about 2.4 s of wall time; a remainder rounds up
        // to a whole round.
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so callers can still see it; the loop itself keeps
                // going.
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Runs the main looper until the condition holds, for some seconds at most. */
    protected static void until(BooleanSupplier done) {
        // At most 300 rounds of idle(100), each a single 100 ms round, so about 30 s of looper
        // time.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            idle(100);
        }
    }

    protected static MainActivity_ startApp() {
        MainActivity_ activity = Robolectric.buildActivity(MainActivity_.class).setup().get();
        idle(12000);
        return activity;
    }

    /** The main page's tab button for the given page (MainActivity.HM_FRAG_*). */
    protected static View tab(Activity main, int index) {
        ViewGroup tabs = main.findViewById(R.id.tab_layout);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            // Matches only an Integer tag of equal value; a tag of any other type never matches.
            if (Integer.valueOf(index).equals(tabs.getChildAt(i).getTag())) {
                return tabs.getChildAt(i);
            }
        }
        throw new AssertionError("no tab " + index);
    }

    /** Starts the activity that the given one asked for last. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T startNext(Activity from) throws ClassNotFoundException {
        // Consumes the start request the shadow recorded, so a second call won't see it; with
        // none, intent is null and the next line throws NullPointerException.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The cast is unchecked, so a class that doesn't match the caller's T fails with
        // ClassCastException where the result is assigned.
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T next = Robolectric.buildActivity(cls, intent).setup().get();
        idle(3000);
        return next;
    }
}
