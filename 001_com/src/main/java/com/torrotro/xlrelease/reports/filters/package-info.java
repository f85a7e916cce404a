/**
 * Assigns the "udm" prefix to every type declared in this package.
 */
@Prefix("udm")
package com.torrotro.xlrelease.reports.filters;

import com.torrotro.deployit.plugin.api.udm.Prefix;
