// Stands in for Algolia's search client, which talks only to its vendor's fixed hosts: the error
// a failed search reports.
package com.algolia.search.saas;

public class AlgoliaException extends Exception {

    public AlgoliaException(String message) {
        super(message);
    }
}
