package com.zenrivio;

/**
 * Listener of scheduled work.
 */
interface ScheduleCallback {
}
