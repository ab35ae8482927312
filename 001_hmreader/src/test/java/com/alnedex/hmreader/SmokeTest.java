package com.alnedex.hmreader;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class SmokeTest extends AppTestBase {
    @Test
    public void appStarts() {
        assertNotNull(startApp().getWindow().getDecorView());
    }
}
