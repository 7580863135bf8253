/*
 * Stand-in for the cloud SDK's query clause (not the real SDK, which no registry serves): a test
 * on an object's fields.
 */
package com.brivelor.cloud.storage.query;

import org.json.JSONObject;

public abstract class KiiClause {

    public abstract boolean matches(JSONObject fields);

    public static KiiClause equals(String key, String value) {
        return equalsValue(key, value);
    }

    public static KiiClause equals(String key, boolean value) {
        return equalsValue(key, value);
    }

    private static KiiClause equalsValue(final String key, final Object value) {
        return new KiiClause() {
            @Override
            public boolean matches(JSONObject fields) {
                return value.equals(fields.opt(key));
            }
        };
    }

    public static KiiClause and(final KiiClause... clauses) {
        return new KiiClause() {
            @Override
            public boolean matches(JSONObject fields) {
                for (KiiClause clause : clauses) {
                    if (!clause.matches(fields)) {
                        return false;
                    }
                }
                return true;
            }
        };
    }
}
