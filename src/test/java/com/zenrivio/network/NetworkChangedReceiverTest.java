/*
 * Follows connectivity broadcasts through the receiver path in three stages. Before
 * ComponentRegistry is initialized, the event is handed to the EventPostponer service. After
 * initialization with no component registered, it is dropped. Once a component is registered under
 * mfe.network, the postponed intent is replayed to it and new broadcasts reach it directly.
 * Delivery runs on Robolectric's main looper, so each send or replay is followed by idle.
 */
package com.zenrivio.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.zenrivio.ComponentRegistry;
import com.zenrivio.EventPostponer;
import com.zenrivio.NetworkChangeReceiver;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

/** Network-change broadcasts, postponed until the registry is ready. */
@RunWith(RobolectricTestRunner.class)
public class NetworkChangedReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<Intent>();

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // idle runs the queued receivers before the test inspects the results.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void broadcastsArePostponedUntilReadyThenReachTheComponent() {
        ComponentRegistry registry = ComponentRegistry.getInstance(app);
        ShadowApplication shadowApp = Shadows.shadowOf(app);
        // The seq extra tells the first and last intents apart once they are delivered.
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("seq", 1);

        // Not ready: the receiver hands the event to EventPostponer.
        broadcast(change);
        // getNextStartedService takes the service start that the receiver requested.
        Intent postponed = shadowApp.getNextStartedService();
        assertEquals(EventPostponer.class.getName(), postponed.getComponent().getClassName());

        // Ready, nothing registered: dropped without an error.
        registry.completeInitialization();
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // No service is started this time.
        assertNull(shadowApp.getNextStartedService());

        registry.registerComponent("mfe.network", new NetworkChangeReceiver() {
            @Override
            public void onReceive(Intent intent) {
                received.add(intent);
            }
        });
        // Registering alone does not deliver the postponed event.
        assertTrue(received.isEmpty());

        // EventPostponer replays the original event to the component.
        Robolectric.buildIntentService(EventPostponer.class, postponed).handleIntent();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
        assertEquals(ConnectivityManager.CONNECTIVITY_ACTION, received.get(0).getAction());
        // The replayed intent keeps the original extra.
        assertEquals(1, received.get(0).getIntExtra("seq", 0));

        // Ready and registered: delivered directly, the same intent.
        Intent direct = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("seq", 2);
        broadcast(direct);
        // The direct delivery is the second intent the component has received.
        assertEquals(2, received.size());
        assertEquals(2, received.get(1).getIntExtra("seq", 0));
    }
}
