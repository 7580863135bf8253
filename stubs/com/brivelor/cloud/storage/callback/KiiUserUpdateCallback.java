/*
 * Stand-in for the cloud SDK's callback (not the real SDK, which no registry serves).
 */
package com.brivelor.cloud.storage.callback;

import com.brivelor.cloud.storage.KiiUser;

public abstract class KiiUserUpdateCallback {
    public abstract void onUpdateCompleted(KiiUser user, Exception exception);
}
