package com.bradato.util.query;

import com.bradato.sdk.search.query.Query;

/**
 * Interface for rewriting queries.
 */
public interface QueryHandler {

    /**
     * Returns the replacement query; null removal depends on the caller.
     */
    Query handleQuery(Query query);
}
