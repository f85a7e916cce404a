package com.torrotro.xlrelease.events;

/**
 * A listener that a plug-in declares in META-INF/services; it is autowired and registered on the
 * event bus at start.
 */
public interface XLReleaseEventListener {
}
