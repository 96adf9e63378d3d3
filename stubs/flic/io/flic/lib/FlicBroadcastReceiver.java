/*
 * Stand-in for the Flic button library's receiver (io.flic.lib). The button's device service is
 * not here: whatever plays the button sends ACTION_EVENT with the extras below, and onReceive turns
 * that broadcast into the library's callbacks. While no app credentials are set, it first asks for
 * them with onRequestAppCredentials.
 *
 * Extras: EXTRA_EVENT is one of EVENT_UP_OR_DOWN, EVENT_SINGLE_OR_DOUBLE_CLICK, EVENT_REMOVED or
 * EVENT_REQUEST_APP_CREDENTIALS; EXTRA_BUTTON_ID the button's address; EXTRA_WAS_QUEUED and
 * EXTRA_TIME_DIFF the queueing of the event; EXTRA_IS_DOWN (false means up) for up or down, and
 * EXTRA_IS_DOUBLE_CLICK (false means single click) for clicks.
 */
package io.flic.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class FlicBroadcastReceiver extends BroadcastReceiver {
    public static final String ACTION_EVENT = "io.flic.FLICLIB_EVENT";
    public static final String EXTRA_EVENT = "event";
    public static final String EXTRA_BUTTON_ID = "buttonId";
    public static final String EXTRA_WAS_QUEUED = "wasQueued";
    public static final String EXTRA_TIME_DIFF = "timeDiff";
    public static final String EXTRA_IS_DOWN = "isDown";
    public static final String EXTRA_IS_DOUBLE_CLICK = "isDoubleClick";
    public static final String EVENT_UP_OR_DOWN = "upOrDown";
    public static final String EVENT_SINGLE_OR_DOUBLE_CLICK = "singleOrDoubleClick";
    public static final String EVENT_REMOVED = "removed";
    public static final String EVENT_REQUEST_APP_CREDENTIALS = "requestAppCredentials";

    protected abstract void onRequestAppCredentials(Context context);

    public void onButtonUpOrDown(Context context, FlicButton button, boolean wasQueued, int timeDiff, boolean isUp, boolean isDown) {
    }

    public void onButtonSingleOrDoubleClick(Context context, FlicButton button, boolean wasQueued, int timeDiff, boolean isSingleClick, boolean isDoubleClick) {
    }

    public void onButtonRemoved(Context context, FlicButton button) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION_EVENT.equals(intent.getAction())) {
            return;
        }
        String event = intent.getStringExtra(EXTRA_EVENT);
        if (EVENT_REQUEST_APP_CREDENTIALS.equals(event) || !FlicManager.hasAppCredentials()) {
            onRequestAppCredentials(context);
        }
        FlicButton button = new FlicButton(intent.getStringExtra(EXTRA_BUTTON_ID));
        boolean wasQueued = intent.getBooleanExtra(EXTRA_WAS_QUEUED, false);
        int timeDiff = intent.getIntExtra(EXTRA_TIME_DIFF, 0);
        if (EVENT_UP_OR_DOWN.equals(event)) {
            boolean isDown = intent.getBooleanExtra(EXTRA_IS_DOWN, false);
            onButtonUpOrDown(context, button, wasQueued, timeDiff, !isDown, isDown);
        } else if (EVENT_SINGLE_OR_DOUBLE_CLICK.equals(event)) {
            boolean isDoubleClick = intent.getBooleanExtra(EXTRA_IS_DOUBLE_CLICK, false);
            onButtonSingleOrDoubleClick(context, button, wasQueued, timeDiff, !isDoubleClick, isDoubleClick);
        } else if (EVENT_REMOVED.equals(event)) {
            onButtonRemoved(context, button);
        }
    }
}
