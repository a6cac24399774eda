package com.meltalia.api.query;

import com.meltalia.api.data.BatchCollectionRegistry;

/**
 * Context of a running query provider.
 */
public interface QueryProviderContext extends BatchCollectionRegistry {
}
