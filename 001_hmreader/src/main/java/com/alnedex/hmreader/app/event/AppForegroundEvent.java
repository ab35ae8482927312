package com.alnedex.hmreader.app.event;

/**
 * Posted when the app comes back to the foreground.
 */
public class AppForegroundEvent {
}
