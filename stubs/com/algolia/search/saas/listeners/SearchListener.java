// Stands in for Algolia's search client, which talks only to its vendor's fixed hosts: the
// callback of Index.searchASync, called on the main thread.
package com.algolia.search.saas.listeners;

import com.algolia.search.saas.AlgoliaException;
import com.algolia.search.saas.Index;
import com.algolia.search.saas.Query;

import org.json.JSONObject;

public interface SearchListener {

    void searchResult(Index index, Query query, JSONObject results);

    void searchError(Index index, Query query, AlgoliaException e);
}
