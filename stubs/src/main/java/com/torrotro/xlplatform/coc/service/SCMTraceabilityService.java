// Stands in for the maker's library: keeps source-control traceability data in memory, by id.
package com.torrotro.xlplatform.coc.service;

import com.torrotro.xlplatform.coc.dto.SCMTraceabilityData;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.stereotype.Service;

import scala.Option;

@Service
public class SCMTraceabilityService {
    private final Map<Integer, SCMTraceabilityData> stored = new ConcurrentHashMap<>();
    private final AtomicInteger lastId = new AtomicInteger();

    /**
     * Stores the data under the given id or a new one and returns the id; without data, deletes what the id holds
     * and returns none.
     */
    public Option<Integer> persistOrDelete(PersistenceParams params) {
        Integer id = params.id().isDefined() ? (Integer) params.id().get() : null;
        if (params.data().isEmpty()) {
            if (id != null) {
                stored.remove(id);
            }
            return Option.empty();
        }
        Integer storedId = id != null ? id : lastId.incrementAndGet();
        stored.put(storedId, params.data().get());
        return Option.apply(storedId);
    }
}
