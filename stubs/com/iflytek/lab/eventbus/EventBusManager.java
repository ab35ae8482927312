// Stand-in for the maker's utility library (com.iflytek.lab): written from the app's calls.
package com.iflytek.lab.eventbus;

import android.util.SparseArray;

import com.iflytek.lab.util.Logging;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;

/** One EventBus per group number: subscribers join the groups they name, posts reach one group. */
public class EventBusManager {

    private static final String TAG = "EventBusManager";
    private static final SparseArray<EventBus> BUSES = new SparseArray<>();

    private static EventBus getEventBus(int group) {
        synchronized (BUSES) {
            EventBus bus = BUSES.get(group);
            if (bus == null) {
                bus = EventBus.builder().logNoSubscriberMessages(false).sendNoSubscriberEvent(false).build();
                BUSES.put(group, bus);
            }
            return bus;
        }
    }

    public static void register(Object subscriber, int... groups) {
        if (subscriber == null || groups == null) {
            return;
        }
        for (int group : groups) {
            EventBus bus = getEventBus(group);
            if (bus.isRegistered(subscriber)) {
                continue;
            }
            try {
                bus.register(subscriber);
            } catch (EventBusException e) {
                Logging.e(TAG, "注册失败：" + subscriber.getClass().getName(), e);
            }
        }
    }

    public static void unregister(Object subscriber, int... groups) {
        if (subscriber == null || groups == null) {
            return;
        }
        for (int group : groups) {
            EventBus bus = getEventBus(group);
            if (bus.isRegistered(subscriber)) {
                bus.unregister(subscriber);
            }
        }
    }

    public static void post(int group, Object event) {
        getEventBus(group).post(event);
    }

    public static void postSticky(int group, Object event) {
        getEventBus(group).postSticky(event);
    }
}
