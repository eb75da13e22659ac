/*
 * Holds one lazily created PolicyProvider, a CloudSettings built from the first call's Context.
 */
package com.zenrivio;

import android.content.Context;

class ProviderHolder {

    private static PolicyProvider provider;

    static final synchronized PolicyProvider getProvider(Context c){
        if (provider == null) {
            provider = new CloudSettings(c);
        }
        return provider;
    }

}
