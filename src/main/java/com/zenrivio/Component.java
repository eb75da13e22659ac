package com.zenrivio;

/**
 * The root interface of all components within the framework.
 * 
 */
public interface Component {
	
}
