package com.zenrivio;

/*
 * Null object pattern of ScheduleCallback interface.
 */
final class NullListener implements ScheduleCallback {
}
