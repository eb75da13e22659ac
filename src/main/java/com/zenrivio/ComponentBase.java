package com.zenrivio;

/**
 * A base implementation of a framework component.
 * 
 */
public abstract class ComponentBase 
        implements Component {

    /**
     * Declares no state and no behavior of its own.
     */
    public ComponentBase() {
    }
    
}
