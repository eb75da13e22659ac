package com.zenrivio;

/**
 * Marker type with no members; Transport.send accepts any implementation.
 */
@Deprecated
public interface Request {
}
