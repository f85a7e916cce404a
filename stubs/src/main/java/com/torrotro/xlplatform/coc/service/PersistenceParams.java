// Stands in for the maker's library: what to store for source-control traceability, under an existing id or a new one.
package com.torrotro.xlplatform.coc.service;

import com.torrotro.xlplatform.coc.dto.SCMTraceabilityData;

import scala.Option;

public class PersistenceParams {
    private final Option<Object> id;
    private final Option<SCMTraceabilityData> data;

    public PersistenceParams(Option<Object> id, Option<SCMTraceabilityData> data) {
        this.id = id;
        this.data = data;
    }

    public Option<Object> id() {
        return id;
    }

    public Option<SCMTraceabilityData> data() {
        return data;
    }
}
