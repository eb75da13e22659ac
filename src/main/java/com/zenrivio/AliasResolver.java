package com.zenrivio;

/**
 * An interface defining a single method for expanding a given symbol into a namespace.
 * <p>
 * Alias resolvers will be notified of the components available in the system and can
 * internally map a symbol (alias, path, URI) to the resolvable component namespace.
 * 
 */
public interface AliasResolver {
	
	/**
	 * Returns the namespace of the component referred by the given string.
	 * 
	 * @param symbol	the identifier used to resolve a component namespace.
	 * @return	the namespace which is ready to be resolved or <code>null</code> 
	 * 		if the resolver cannot find a mapping to the given symbol.
	 */
	String resolve(String symbol);

}
