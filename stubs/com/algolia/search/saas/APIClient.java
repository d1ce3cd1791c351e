// Stands in for Algolia's search client, which talks only to its vendor's fixed hosts: queries go
// to the search endpoint of the replacement API server (stubs/apiserver) instead.
package com.algolia.search.saas;

public class APIClient {

    // The replacement server needs no application id or key.
    public APIClient(String applicationID, String apiKey) {
    }

    // The replacement server holds a single index of channels and episodes.
    public Index initIndex(String indexName) {
        return new Index();
    }
}
