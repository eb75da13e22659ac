package com.zenrivio;

import java.io.IOException;

/**
 * A request body with a label, its content type.
 */
@Deprecated
public abstract class BaseTask implements ResponseBody{

    private String label = null;

    protected BaseTask() {
    }

    public void setLabel(String newText) {
        label = newText;
    }

    public String getLabel() {
        return label;
    }

    /**
     * A body held in memory has nothing to release.
     */
    @Override
    public void flush() throws IOException, UnsupportedOperationException {
    }
}
