/*
 * Stand-in for the cloud SDK's user (not the real SDK, which no registry serves): accounts,
 * passwords and access tokens are kept by Cloud, in this process's memory.
 */
package com.brivelor.cloud.storage;

import android.net.Uri;

import com.brivelor.cloud.storage.callback.KiiUserCallBack;
import com.brivelor.cloud.storage.callback.KiiUserUpdateCallback;

import org.json.JSONObject;

public class KiiUser {
    static final String ID = "userID";
    static final String EMAIL = "emailAddress";
    static final String DISPLAY_NAME = "displayName";
    static final String PHONE = "phoneNumber";

    public enum NotificationMethod {
        EMAIL
    }

    public static class Builder {
        private final String email;

        private Builder(String email) {
            this.email = email;
        }

        public KiiUser build() {
            KiiUser user = new KiiUser(new JSONObject(), null);
            Cloud.put(user.fields, EMAIL, email);
            return user;
        }
    }

    private static KiiUser currentUser;

    private JSONObject fields;
    private String accessToken;

    private KiiUser(JSONObject fields, String accessToken) {
        this.fields = fields;
        this.accessToken = accessToken;
    }

    public static KiiUser getCurrentUser() {
        return currentUser;
    }

    public static Builder builderWithEmail(String email) {
        return new Builder(email);
    }

    /** Makes a session for a stored user: a copy of its fields and a fresh access token. */
    private static KiiUser signIn(String id) {
        String token = Cloud.newId();
        Cloud.tokens.put(token, id);
        currentUser = new KiiUser(Cloud.copy(Cloud.users.get(id)), token);
        return currentUser;
    }

    public static void logIn(final KiiUserCallBack callback, String username, String password) {
        String id = Cloud.userIdByEmail(username);
        Exception exception = null;
        KiiUser user = null;
        if (id == null) {
            exception = new Exception("User not found: " + username);
        } else if (!Cloud.passwords.get(id).equals(password)) {
            exception = new Exception("Wrong password");
        } else {
            user = signIn(id);
        }
        deliverLogin(callback, user, exception);
    }

    public static void loginWithToken(final KiiUserCallBack callback, String token) {
        String id = Cloud.tokens.get(token);
        KiiUser user = null;
        if (id != null) {
            user = signIn(id);
        }
        deliverLogin(callback, user, id == null ? new Exception("Access token is not valid") : null);
    }

    private static void deliverLogin(final KiiUserCallBack callback, final KiiUser user, final Exception exception) {
        Cloud.deliver(new Runnable() {
            @Override
            public void run() {
                callback.onLoginCompleted(0, user, exception);
            }
        });
    }

    public static void logOut() {
        currentUser = null;
    }

    /**
     * The notification method is ignored and nothing is sent: the callback only hears whether a
     * stored user has this email (compared ignoring case), whereas a real password reset sends the
     * user a message for setting a new password.
     */
    public static void resetPassword(String email, NotificationMethod method, final KiiCallback<Void> callback) {
        final Exception exception = Cloud.userIdByEmail(email) == null
                ? new Exception("User not found: " + email) : null;
        Cloud.deliver(new Runnable() {
            @Override
            public void run() {
                callback.onComplete(null, exception);
            }
        });
    }

    public void setDisplayname(String displayName) {
        Cloud.put(fields, DISPLAY_NAME, displayName);
    }

    public void set(String key, String value) {
        Cloud.put(fields, key, value);
    }

    public void register(final KiiUserCallBack callback, String password) {
        Exception exception = null;
        if (Cloud.userIdByEmail(getEmail()) != null) {
            exception = new Exception("Email is already taken: " + getEmail());
        } else {
            String id = Cloud.newId();
            Cloud.put(fields, ID, id);
            Cloud.users.put(id, Cloud.copy(fields));
            Cloud.passwords.put(id, password);
            accessToken = Cloud.newId();
            Cloud.tokens.put(accessToken, id);
            currentUser = this;
        }
        final Exception result = exception;
        Cloud.deliver(new Runnable() {
            @Override
            public void run() {
                callback.onRegisterCompleted(0, KiiUser.this, result);
            }
        });
    }

    public void refresh(final KiiUserCallBack callback) {
        final JSONObject stored = Cloud.users.get(getID());
        if (stored != null) {
            fields = Cloud.copy(stored);
        }
        Cloud.deliver(new Runnable() {
            @Override
            public void run() {
                callback.onRefreshCompleted(0, stored == null ? new Exception("User not found") : null);
            }
        });
    }

    public void update(IdentityData identityData, UserFields userFields, KiiUserUpdateCallback callback) {
        Cloud.merge(identityData.fields, Cloud.users.get(getID()));
        update(userFields, callback);
    }

    public void update(UserFields userFields, final KiiUserUpdateCallback callback) {
        JSONObject stored = Cloud.users.get(getID());
        Cloud.merge(userFields.fields, stored);
        fields = Cloud.copy(stored);
        Cloud.deliver(new Runnable() {
            @Override
            public void run() {
                callback.onUpdateCompleted(KiiUser.this, null);
            }
        });
    }

    public void changePassword(final KiiUserCallBack callback, String newPassword, String oldPassword) {
        final boolean matches = Cloud.passwords.get(getID()).equals(oldPassword);
        if (matches) {
            Cloud.passwords.put(getID(), newPassword);
        }
        Cloud.deliver(new Runnable() {
            @Override
            public void run() {
                callback.onChangePasswordCompleted(0, matches ? null : new Exception("Old password is wrong"));
            }
        });
    }

    public String getAccessToken() {
        return accessToken;
    }

    public Uri toUri() {
        return Uri.parse("kiicloud://users/" + getID());
    }

    public JSONObject toJSON() {
        return Cloud.copy(fields);
    }

    public String getID() {
        return getString(ID);
    }

    public String getEmail() {
        return getString(EMAIL);
    }

    public String getDisplayname() {
        return getString(DISPLAY_NAME);
    }

    public String getPhone() {
        return getString(PHONE);
    }

    public String getString(String key) {
        return fields.optString(key, null);
    }

    public String getString(String key, String fallback) {
        return fields.optString(key, fallback);
    }

    public boolean getBoolean(String key, boolean fallback) {
        return fields.optBoolean(key, fallback);
    }
}
