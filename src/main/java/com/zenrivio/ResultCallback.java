package com.zenrivio;

/**
 * Receives a Report together with its Outcome in a single call.
 */
@Deprecated
public interface ResultCallback {
    void onResult(Report result, Outcome outcome);
}
