// Stands in for Algolia's search client, which talks only to its vendor's fixed hosts: the text,
// facet filters and page of one search.
package com.algolia.search.saas;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Query {

    private String query;
    private List<String> facetFilters = new ArrayList<>();
    private int hitsPerPage = 20;
    private int page = 0;
    private boolean removeStopWords;

    public Query() {
    }

    public Query(String query) {
        this.query = query;
    }

    // null for a search by facets only
    public String getQuery() {
        return query;
    }

    // every filter ("key:value") must hold
    public Query setFacetFilters(List<String> filters) {
        facetFilters = new ArrayList<>(filters);
        return this;
    }

    // the same, as one comma-separated string
    public Query setFacetFilters(String filters) {
        return setFacetFilters(Arrays.asList(filters.split(",")));
    }

    public Query setHitsPerPage(int hitsPerPage) {
        this.hitsPerPage = hitsPerPage;
        return this;
    }

    public int getHitsPerPage() {
        return hitsPerPage;
    }

    public Query setPage(int page) {
        this.page = page;
        return this;
    }

    public int getPage() {
        return page;
    }

    public Query enableRemoveStopWords(boolean enabled) {
        removeStopWords = enabled;
        return this;
    }

    // The query string sent to the server, e.g. "query=snow&facetFilters=status%3A1&hitsPerPage=20&page=0".
    String toParams() {
        try {
            StringBuilder sb = new StringBuilder();
            if (query != null)
                sb.append("query=").append(URLEncoder.encode(query, "UTF-8")).append('&');
            for (String filter : facetFilters)
                sb.append("facetFilters=").append(URLEncoder.encode(filter, "UTF-8")).append('&');
            return sb.append("hitsPerPage=").append(hitsPerPage).append("&page=").append(page)
                    .append("&removeStopWords=").append(removeStopWords).toString();
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
