package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Task;

/**
 * An event about a task that has just come into being under its type: created or copied.
 */
public interface TaskCreatedOrTypeChangedEvent {
    Task task();
}
