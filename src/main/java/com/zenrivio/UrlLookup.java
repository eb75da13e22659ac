/*
 * Resolves URL reputations from ContentCache first and the remote service second. lookup returns
 * the cache's full answer when there is one; otherwise it queries only the uncached URLs, stores
 * the answers and rebuilds the list in the caller's order.
 */
package com.zenrivio;

import java.util.ArrayList;
import java.util.List;

/**
 * URL lookup: answers from ContentCache, asks the URL reputation service for the URLs that are not
 * cached, and caches its answers.
 */
public class UrlLookup {
	private final UrlReputationService service;

	private UrlLookup(UrlReputationService service) {
		this.service = service;
	}

	public static UrlLookup create(UrlReputationService service) {
		return new UrlLookup(service);
	}

	/**
	 * The reputations in input order, or null when the service fails.
	 */
	public List<UrlReputation> lookup(String[] urls) {
		ContentCache cache = ContentCache.getInstance();
		List<UrlReputation> cached = cache.getAll(urls);
		if (cached != null) {
			return cached;
		}
		List<String> missing = new ArrayList<String>();
		for (String url : urls) {
			// Each duplicate is asked for once, so missing stays index-aligned with the service's
			// answers, which parse returns in request order.
			if (cache.get(url) == null && !missing.contains(url)) {
				missing.add(url);
			}
		}
		List<UrlReputation> answers = service.query(missing);
		if (answers == null) {
			return null;
		}
		cache.putAll(answers);
		List<UrlReputation> result = new ArrayList<UrlReputation>(urls.length);
		for (String url : urls) {
			UrlReputation value = cache.get(url);
			// Prefers the cache, which putAll has just filled; when the cache returns nothing, it
			// uses the answer at the URL's index in missing.
			result.add(value != null ? value : answers.get(missing.indexOf(url)));
		}
		return result;
	}
}
