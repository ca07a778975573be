/*
 * Records submitted searches for recent-search suggestions.
 */
package com.obnomex.helpers;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Keeps the recent place searches of MainActivity for the search view's suggestions.
 */
public class SearchSuggestionSampleProvider extends SearchRecentSuggestionsProvider {
	public SearchSuggestionSampleProvider() {
		// The authority must match the one declared for this provider; query mode stores only the
		// query text.
		setupSuggestions("com.obnomex.helpers.SearchSuggestionSampleProvider", DATABASE_MODE_QUERIES);
	}
}
