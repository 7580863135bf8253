/*
 * Stand-in for the cloud SDK's query (not the real SDK, which no registry serves): clause, sort
 * and limit, run over a bucket's objects in memory.
 */
package com.brivelor.cloud.storage.query;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class KiiQuery {
    private final KiiClause clause;
    private String sortField;
    private boolean ascending;
    private int limit = Integer.MAX_VALUE;

    /** Matches every object. */
    public KiiQuery() {
        this(null);
    }

    public KiiQuery(KiiClause clause) {
        this.clause = clause;
    }

    public void sortByAsc(String field) {
        sortField = field;
        ascending = true;
    }

    public void sortByDesc(String field) {
        sortField = field;
        ascending = false;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    /** The objects whose fields match the clause, sorted, at most the limit of them. */
    public List<JSONObject> run(Collection<JSONObject> objects) {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject fields : objects) {
            if (clause == null || clause.matches(fields)) {
                result.add(fields);
            }
        }
        if (sortField != null) {
            Collections.sort(result, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject a, JSONObject b) {
                    Object x = a.opt(sortField);
                    Object y = b.opt(sortField);
                    int order = x instanceof Number && y instanceof Number
                            ? Double.compare(((Number) x).doubleValue(), ((Number) y).doubleValue())
                            : String.valueOf(x).compareTo(String.valueOf(y));
                    return ascending ? order : -order;
                }
            });
        }
        return result.subList(0, Math.min(limit, result.size()));
    }
}
