/**
 * Sets the type prefix for the event-based trigger types in this package.
 */
@Prefix("events")
package com.torrotro.xlrelease.triggers.event_based;

import com.torrotro.deployit.plugin.api.udm.Prefix;
