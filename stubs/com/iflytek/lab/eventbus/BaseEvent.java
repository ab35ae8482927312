// Stand-in for the maker's utility library (com.iflytek.lab): written from the app's calls.
package com.iflytek.lab.eventbus;

/** Base of the app's events posted through EventBusManager. */
public class BaseEvent {
}
