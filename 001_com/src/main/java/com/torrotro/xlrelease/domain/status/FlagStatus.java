package com.torrotro.xlrelease.domain.status;

/**
 * How a plan item is flagged, from not at all to at risk.
 */
public enum FlagStatus {
    OK, ATTENTION_NEEDED, AT_RISK
}
