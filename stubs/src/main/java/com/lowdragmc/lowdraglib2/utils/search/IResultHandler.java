// Stand-in for LDLib2's search result sink: takes each result as it is found.
package com.lowdragmc.lowdraglib2.utils.search;

@FunctionalInterface
public interface IResultHandler<T> {
    void acceptResult(T result);
}
