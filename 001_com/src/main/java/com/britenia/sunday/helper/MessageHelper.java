/*
 * Dispatches Android messages to observers grouped by message code, on the main thread. Each
 * observer registers under the code fixed when it was built. sendMessage queues a message on a
 * main-looper handler, which calls every observer registered for that message's what value in
 * registration order.
 */
package com.britenia.sunday.helper;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public enum MessageHelper {
    I;

    public static final int CHECK_UPDATE = 10000;
    public static final int ON_SIGN_IN = 10001;

    /**
     * Keys are message codes as decimal strings, so 10000 is stored under "10000"; register,
     * unregister and the handler all build the key this way.
     */
    private ConcurrentHashMap<String, List<MessageObserver>> map = new ConcurrentHashMap<>();
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            List<MessageObserver> observers = map.get(String.valueOf(what));
            if (observers == null || observers.isEmpty()) {
                return;
            }
            // A copy, so an observer may unregister itself while the list is walked.
            observers = new ArrayList<>(observers);
            for (int i = 0, length = observers.size(); i < length; i++) {
                MessageObserver observer = observers.get(i);
                if (observer != null) {
                    // Each observer's exception is caught and printed, so the remaining observers
                    // still get the message.
                    try {
                        observer.onMessageArrival(what, msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * A null observer is ignored; the same observer registered twice is kept twice and called
     * twice per message.
     */
    public void register(MessageObserver observer) {
        if (observer == null) {
            return;
        }

        List<MessageObserver> observers = map.get(String.valueOf(observer.what));
        if (observers == null) {
            observers = new ArrayList<>();
            map.put(String.valueOf(observer.what), observers);
        }
        observers.add(observer);
    }

    public void unregister(MessageObserver observer) {
        List<MessageObserver> observers = map.get(String.valueOf(observer.what));
        if (observers == null) {
            return;
        }
        // Removes only the first matching entry; an emptied list stays in the map, and the handler
        // treats it as having no observers.
        observers.remove(observer);
    }

    public void sendMessage(Message message) {
        mHandler.sendMessage(message);
    }


    public static abstract class MessageObserver {
        private int what;

        public MessageObserver(int what) {
            this.what = what;
        }

        public abstract void onMessageArrival(int what, Message message);
    }
}
