/*
 * Stand-in for the cloud SDK's callback (not the real SDK, which no registry serves).
 */
package com.brivelor.cloud.storage.callback;

import com.brivelor.cloud.storage.KiiObject;

public abstract class KiiObjectCallBack {
    public abstract void onSaveCompleted(int token, KiiObject object, Exception exception);
}
