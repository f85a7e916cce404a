/**
 * Sets the type prefix for the types in this package.
 */
@Prefix("xlrelease")
package com.torrotro.xlrelease.triggers.action;

import com.torrotro.deployit.plugin.api.udm.Prefix;
