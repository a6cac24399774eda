package com.meltalia.api.flow.flowlet;

/**
 * Selects the tuples of an input stream.
 */
public interface TupleSelector {
}
