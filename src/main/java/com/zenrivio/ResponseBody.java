package com.zenrivio;

import java.io.IOException;

/**
 * A body whose content is released by flush.
 */
public interface ResponseBody {
    void flush() throws IOException, UnsupportedOperationException;
}
