package com.zenrivio;

import java.io.IOException;

/**
 * send may fail with IOException or RequestException, so callers must handle both.
 */
@Deprecated
public interface Transport {
    Session getState();
    HttpResponse send(Request request) throws IOException, RequestException;
}
