package com.torrotro.xlrelease.utils;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.UriInfo;

import org.springframework.data.domain.Sort;

/**
 * Reads the order of a search from its "sort" query parameters, each a property with an optional direction, as in
 * "sort=title,desc".
 */
public final class SortSupport {

    private SortSupport() {
    }

    public static Sort toSort(UriInfo uriInfo) {
        List<String> values = uriInfo == null ? null : uriInfo.getQueryParameters().get("sort");
        if (values == null) {
            return Sort.unsorted();
        }
        List<Sort.Order> orders = new ArrayList<>();
        for (String value : values) {
            String[] parts = value.split(",");
            if (!parts[0].trim().isEmpty()) {
                boolean descending = parts.length > 1 && "desc".equalsIgnoreCase(parts[1].trim());
                orders.add(descending ? Sort.Order.desc(parts[0].trim()) : Sort.Order.asc(parts[0].trim()));
            }
        }
        return Sort.by(orders);
    }
}
