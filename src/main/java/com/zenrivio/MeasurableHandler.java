/*
 * Wraps Handler dispatch with timing: MessageTimer.start returns a start value before the message
 * is handled, and MessageTimer.end receives it afterwards.
 */
package com.zenrivio;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Measurable Handler
 * 
 */
public class MeasurableHandler extends Handler {

    public MeasurableHandler() {
        super();
    }

    public MeasurableHandler(Looper looper) {
        super(looper);
    }

    @Override
    public void dispatchMessage(Message message) {
        long start = MessageTimer.start(message);

        // Any Throwable is logged and not rethrown, so the end call still runs.
        try {
            super.dispatchMessage(message);
        } catch (Throwable e) {
            LogHub.info("MeasurableHandler", "dispatchMessage()", e);
        }

        MessageTimer.end(message, start);
    }

}
