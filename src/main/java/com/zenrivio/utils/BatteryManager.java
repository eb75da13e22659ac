package com.zenrivio.utils;

/**
 * BatteryManager
 */
public final class BatteryManager {

    /**
     * Singleton.
     */
    private static volatile BatteryManager instance = null;

    /**
     * Observer notified when the battery state changes.
     */
    public interface BatteryObserver {
        void onBatteryChanged();
    }

    /**
     * Observer for charger plug and unplug events. Each event has its own method.
     */
    public interface PowerConnectedObserver {
        void onPowerConnected();

        void onPowerDisconnected();
    }
}
