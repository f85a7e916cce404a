/*
 * The constructor fills both values: each status's count is stored under its value string, in the
 * input map's order, and added to the total.
 */
package com.torrotro.xlrelease.search;

import com.torrotro.xlrelease.domain.status.ReleaseStatus;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * How many releases a search matches, in all and by status.
 */
public class ReleaseCountResults {
    private long total;
    private Map<String, Long> byStatus = new LinkedHashMap<>();

    public ReleaseCountResults(Map<ReleaseStatus, Long> countsByStatus) {
        countsByStatus.forEach((status, count) -> {
            byStatus.put(status.value(), count);
            // Example: counts of 3 and 5 give a total of 8.
            total += count;
        });
    }

    public long getTotal() {
        return total;
    }

    public Map<String, Long> getByStatus() {
        return byStatus;
    }
}
