package com.zenrivio;

import java.io.UnsupportedEncodingException;

/**
 * A text request body in the given charset.
 */
public class StringBody extends BaseTask {
    private final byte[] bytes;

    public StringBody(String text, String charset) throws UnsupportedEncodingException {
        bytes = text.getBytes(charset);
    }

    public byte[] getBytes() {
        return bytes;
    }
}
