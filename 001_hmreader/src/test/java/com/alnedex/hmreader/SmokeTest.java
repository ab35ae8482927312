package com.alnedex.hmreader;

import static org.junit.Assert.assertNotNull;

import android.os.Looper;

import com.alnedex.hmreader.app.biz.common.ui.MainActivity_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void appStarts() {
        MainActivity_ activity = Robolectric.buildActivity(MainActivity_.class).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertNotNull(activity.getWindow().getDecorView());
    }
}
