/*
 * Stand-in for the cloud SDK's callback (not the real SDK, which no registry serves).
 */
package com.brivelor.cloud.storage.callback;

import com.brivelor.cloud.storage.query.KiiQueryResult;

public abstract class KiiQueryCallBack<T> {
    public abstract void onQueryCompleted(int token, KiiQueryResult<T> result, Exception exception);
}
