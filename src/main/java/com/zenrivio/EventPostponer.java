package com.zenrivio;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * An IntentService implementation which serves as temporary "handler" of broadcast
 * events which cannot be processed until the framework initialization is successfully
 * completed.
 * 
 */
public final class EventPostponer 
		extends IntentService {

	// Mechanism intended for use via the PostponableReceiver class.
	
	/**
	 * Event delegator used to intercept event intents and if the framework is not ready to
	 * use them at the moment they occur the caught intents are forwarded to us. Otherwise
	 * the interception is terminated in which case the intent is delivered to the 
	 * receiver as {@link BroadcastReceiver#onReceive(Context, Intent)} is called by the framework.
	 * 
	 * @param context	the application context.
	 * @param receiver  the receiver implementation which wanted to receive the event. 
	 * @param event		the event that has just been broadcast.
	 * @return <code>true</code> if the event has been postponed to catch up with the 
	 * 	framework's state; <code>false</code> otherwise.
	 */
	static final boolean postponeBroadcast(
			final Context context, final BroadcastReceiver receiver, final Intent event) {
		// Postpones only while the registry is not ready. Once it is ready, this returns false and
		// the receiver handles the event directly.
		if (!ComponentRegistry.getInstance(context).isReady()) {
			try {
				final Intent postponed = new Intent(context, EventPostponer.class);
				// Records the receiver's component so the replay is delivered only to that
				// receiver.
				postponed.putExtra("mfe.postpone.comp", 
	    				new ComponentName(context, receiver.getClass()));
				// An event that is already wrapped is unwrapped first, so the replay always
				// carries the original event and never a nest of wrappers.
				if (!hasPostponedIntent(event)) {
					postponed.putExtra("mfe.postpone.intent", event);
				}
				else {
					postponed.putExtra("mfe.postpone.intent", getPostponedIntent(event));
				}
				context.startService(postponed);
				return true;
			} catch (final Exception npe) {
				if (LogHub.isLoggable("EventPostponer", Log.WARN)) {
					LogHub.info("EventPostponer", "postponeBroadcast(" + receiver + ", " 
							+ ((null != event) ? event.toUri(0) : event) + ")", npe);
				}
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Checks if the given intent contains another intent.
	 * 
	 * @param event	the intent containing yet another intent.
	 * @return	<code>true</code> if the intent contains another intent; <code>false</code> otherwise.
	 */
	static final boolean hasPostponedIntent(final Intent event) {
		return event.hasExtra("mfe.postpone.intent");
	}
	
	/**
	 * Retrieves a holded intent from the given event.
	 * 
	 * @param event		the event holding another event; never <code>null</code>.
	 * @return	a <code>Intent</code> which was catched and held up in a previous call to 
	 * 		{@link #postponeBroadcast(Context, BroadcastReceiver, Intent)}.
	 */
	static final Intent getPostponedIntent(final Intent event) {
		return (Intent) event.getParcelableExtra("mfe.postpone.intent");
	}
	
    public EventPostponer() {
		super("EventPostponer");
		// Asks the system to redeliver the intent if the process dies before onHandleIntent
		// returns, so a postponed event is not lost.
		setIntentRedelivery(true);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// Blocks the IntentService worker thread until initialization completes. Later postponed
		// intents queue behind this one.
		ComponentRegistry.getInstance(this).waitInitialization();
		if (LogHub.isLoggable("EventPostponer", Log.DEBUG)) {
			LogHub.verbose("EventPostponer", "Dispatching " 
					+ ((null != intent) ? intent.toUri(0) : intent));
		}
		try {
    		// The wrapper itself is broadcast. Because the registry is now ready,
    		// PostponableReceiver does not postpone it again and unwraps the original event.
    		if (intent.hasExtra("mfe.postpone.comp")) {
    			intent.setComponent((ComponentName) intent.getParcelableExtra("mfe.postpone.comp"));
    			sendBroadcast(intent);
    		}
    		else { // redirect the event to all receivers (multi-cast)
    			sendBroadcast(intent);
    		}
		} catch (final Exception npe) {
			LogHub.info("EventPostponer", "onHandleIntent()", npe);
		}
	}

}
