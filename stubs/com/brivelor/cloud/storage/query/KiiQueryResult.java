/*
 * Stand-in for the cloud SDK's query result (not the real SDK, which no registry serves).
 */
package com.brivelor.cloud.storage.query;

import java.util.List;

public class KiiQueryResult<T> {
    private final List<T> result;

    public KiiQueryResult(List<T> result) {
        this.result = result;
    }

    public List<T> getResult() {
        return result;
    }
}
