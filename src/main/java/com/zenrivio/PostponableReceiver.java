/*
 * Runs every broadcast through EventPostponer before the subclass sees it. While the registry is
 * not ready, the intent goes to the postponing service and is not handled here. Once the registry
 * is ready, an intent wrapping a postponed one is unwrapped, and the inner intent goes to
 * handleBroadcast.
 */
package com.zenrivio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Intercepts events intended for any broadcast receivers without the
 * awareness of the framework initialization.
 * 
 */
public abstract class PostponableReceiver extends BroadcastReceiver {

	private static final String TAG = "PostponalbeReceiver";
	
	/**
	 * Creates an instance of <code>PostponableReceiver</code>.
	 */
	public PostponableReceiver() {
		LeakTracer.track(this, TAG);
	}
	
	@Override
	public final void onReceive(final Context context, Intent intent) {
		// Handled later, when EventPostponer broadcasts the event again.
		if (EventPostponer.postponeBroadcast(context, this, intent)) {
			return;
		}
		
		try {
    		if (EventPostponer.hasPostponedIntent(intent)) {
    			intent = EventPostponer.getPostponedIntent(intent);
    			if (LogHub.isLoggable(TAG, Log.DEBUG)) {
        			LogHub.verbose(TAG, "Received postponed intent: " 
        			        + ((null != intent) ? intent.toUri(0) : intent));
    			}
    		}
		} catch (final Exception npe) {
			// On failure the original intent is passed on unchanged.
			LogHub.info(TAG, "onReceive()", npe);
		}

		handleBroadcast(context, intent);
	}

	protected abstract void handleBroadcast(final Context context, final Intent intent);
}
