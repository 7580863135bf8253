/*
 * Stand-in for the cloud SDK's identity data (not the real SDK, which no registry serves): the
 * email and phone a user update changes.
 */
package com.brivelor.cloud.storage;

import org.json.JSONObject;

public class IdentityData {
    final JSONObject fields = new JSONObject();

    private IdentityData() {
    }

    public static class Builder {
        private final IdentityData data = new IdentityData();

        public static Builder newWithEmail(String email) {
            Builder builder = new Builder();
            Cloud.put(builder.data.fields, KiiUser.EMAIL, email);
            return builder;
        }

        public Builder withPhone(String phone) {
            Cloud.put(data.fields, KiiUser.PHONE, phone);
            return this;
        }

        public IdentityData build() {
            return data;
        }
    }
}
