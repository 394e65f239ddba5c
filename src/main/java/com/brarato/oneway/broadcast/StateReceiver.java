/*
 * Passes every broadcast it receives on to a single listener and ignores the intent's contents.
 * With a null listener it does nothing.
 */
package com.brarato.oneway.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StateReceiver extends BroadcastReceiver {
    private final StateListener listener;

    public interface StateListener {
        void onStateChanged();
    }

    public StateReceiver(StateListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) {
            listener.onStateChanged();
        }
    }
}
