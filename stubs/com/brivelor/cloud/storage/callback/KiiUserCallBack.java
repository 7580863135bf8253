/*
 * Stand-in for the cloud SDK's callback (not the real SDK, which no registry serves).
 */
package com.brivelor.cloud.storage.callback;

import com.brivelor.cloud.storage.KiiUser;

public abstract class KiiUserCallBack {
    public void onLoginCompleted(int token, KiiUser user, Exception exception) {
    }

    public void onRegisterCompleted(int token, KiiUser user, Exception exception) {
    }

    public void onRefreshCompleted(int token, Exception exception) {
    }

    public void onChangePasswordCompleted(int token, Exception exception) {
    }
}
