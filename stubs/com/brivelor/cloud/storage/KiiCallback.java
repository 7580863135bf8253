/*
 * Stand-in for the cloud SDK's generic callback (not the real SDK, which no registry serves).
 */
package com.brivelor.cloud.storage;

public interface KiiCallback<T> {
    void onComplete(T result, Exception exception);
}
