package com.obnono.cubeacon.callback;

/**
 * Receives the result of a background operation: the exception on failure, otherwise the result.
 */
public interface GetCallback<T> {
    void done(Exception e, T result);
}
