// Stands in for the maker's library: the source-control data that a template was created from.
package com.torrotro.xlplatform.coc.dto;

public class SCMTraceabilityData {
}
