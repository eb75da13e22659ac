package com.zenrivio;

import android.content.Context;
import android.util.Log;

import com.zenrivio.utils.ChangeObserver;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * A singleton implementation of a system registry for system wide components.
 * 
 */
public final class ComponentRegistry {
	
	/**
	 * Volatile so the double-checked locking in getInstance publishes a fully built registry.
	 */
	private static volatile ComponentRegistry instance = null;
	
	private final Context appContext;
	
	// 3 means the initialization has completed
    private volatile int initState = 0; 
	
	private final SyncChangeObservable<ChangeObserver> observers = 
			new SyncChangeObservable<ChangeObserver>();
	
	private final Map<String, Component> components = new HashMap<String, Component>();
	
	private final ItemCollection<Component> componentList = new SortedUniqueList<Component>();
	
	private final Collection<AliasResolver> resolvers = new LinkedList<AliasResolver>();
	
	private final Object lock = new Object();

	/**
	 * Retrieves the singleton unique instance of the registry.
	 * 
	 * @param context	application context for file system access which cannot be <code>null</code>.
	 * @return	the system-wide registry instance.
	 */
	public static ComponentRegistry getInstance(final Context context) {
		if (null == instance) {
			synchronized (ComponentRegistry.class) {
				if (null == instance) {
					instance = new ComponentRegistry(context);
				}
			}
		}
		
		return instance;
	}
	
	private ComponentRegistry(final Context context) {		
		// Keeps only the application context, so a short-lived caller context is not retained by
		// the singleton.
		this.appContext = context.getApplicationContext();
	}

	/**
	 * Returns the component which matches the given name.
	 * 
	 * @param name	a component name (namespace)
	 * @return	the component which maps the given name or <code>null</code> if no such 
	 * 		component is currently registered in the system.
	 */
	public Component getComponent(final String name) {
		// Direct names take precedence over aliases. Resolvers are tried in insertion order, and
		// an alias that resolves to an unregistered name is skipped.
		synchronized (lock) {
			// Find if one component matching the name is present:
			Component directlyMapped = components.get(name);
			if (null != directlyMapped) {
				return directlyMapped;
			}
			else { // Not found by direct name matching, try the alias resolvers
				for (final AliasResolver resolver : resolvers) {
					final String indirectlyMapped = resolver.resolve(name);
					if (null != indirectlyMapped) {
						Component component = components.get(indirectlyMapped);
						if (null != component) {
							return component;
						}
					}
				}
			}
		}
		
		// invariant: unable to resolve directly or indrectly the mapping of the component
		return null;
	}
	
	/**
	 * Returns at once when initState is already 3. Otherwise it waits on lock, so whoever sets
	 * initState to 3 must notify on lock. An interruption is only logged, and waiting resumes.
	 */
	public void waitInitialization() {
	       if (3 != initState) {
	            synchronized (lock) {
	                while (3 != initState) {
	                    if (LogHub.isLoggable("Framework", Log.DEBUG)) {
	                        LogHub.verbose("Framework", "waitInitialization: current = " + initState);
	                    }
	                    try {
	                        lock.wait();
	                    } catch (final Exception ex) {
	                        if (LogHub.isLoggable("Framework", Log.DEBUG)) {
	                            LogHub.verbose("Framework", "waitInitialization", ex);
	                        }
	                    }
	                }
	            }
	        }
	}
	
	/**
	 * Registers the component under the given name, replacing any earlier one.
	 */
	public void registerComponent(final String name, final Component component) {
		synchronized (lock) {
			final Component previous = components.put(name, component);
			if (null != previous) {
				componentList.remove(previous);
			}
			componentList.add(component);
		}
	}

	/**
	 * Marks the initialization complete and wakes the threads in waitInitialization.
	 */
	public void completeInitialization() {
		synchronized (lock) {
			initState = 3;
			lock.notifyAll();
		}
	}

    public boolean isReady() {
        // A volatile read gives a lock-free fast path once initialization has completed.
        if (3 == initState) {
            return true;
        }
        synchronized (lock) {
            return (3 == initState);
        }
    }
	
	
}
