/*
 * Hands each broadcast that reaches handleBroadcast to the component registered as "mfe.network",
 * which is looked up through the context's component registry.
 */
package com.zenrivio.network;

import android.content.Context;
import android.content.Intent;

import com.zenrivio.Component;
import com.zenrivio.ComponentRegistry;
import com.zenrivio.NetworkChangeReceiver;
import com.zenrivio.PostponableReceiver;

/**
 * Forwards network change broadcasts to the registered "mfe.network" component.
 */
public class NetworkChangedReceiver extends PostponableReceiver {

    @Override
    protected void handleBroadcast(Context context, Intent intent) {
        ComponentRegistry reg = ComponentRegistry.getInstance(context);
        Component c = reg.getComponent("mfe.network");
        // If there is no such component, or it is not a NetworkChangeReceiver, the intent is
        // silently dropped with no fallback.
        if (null != c && c instanceof NetworkChangeReceiver) {
            NetworkChangeReceiver rcv = (NetworkChangeReceiver) c;
            rcv.onReceive(intent);
        }
    }
}
