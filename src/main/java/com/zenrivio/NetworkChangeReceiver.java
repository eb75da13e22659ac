/*
 * Component interface whose onReceive is handed network change intents.
 */
package com.zenrivio;

import android.content.Intent;

/**
 * The component that the library's caller registers as "mfe.network" to receive network changes.
 */
public interface NetworkChangeReceiver extends Component {
	void onReceive(Intent intent);
}
