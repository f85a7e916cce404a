package com.torrotro.xlrelease.events;

/**
 * A change that an operation of the server makes, as reported to the event bus: the events and
 * the actions listeners may veto.
 */
public interface XLReleaseOperation {
}
