/*
 * Wraps a query whose pages array holds Page entries.
 */
package com.cyvetec.greentest.server.model;

public class QueryResult {
    public Query query;

    public class Query {
        public Page[] pages;
    }
}
