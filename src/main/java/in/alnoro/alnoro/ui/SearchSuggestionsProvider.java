package in.alnoro.alnoro.ui;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Keeps the queries typed in SearchResultsActivity and offers them back as suggestions.
 */
public class SearchSuggestionsProvider extends SearchRecentSuggestionsProvider {
    public static final String AUTHORITY = "in.alnoro.SearchSuggestionsProvider";
    public static final int MODE = DATABASE_MODE_QUERIES;

    public SearchSuggestionsProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
