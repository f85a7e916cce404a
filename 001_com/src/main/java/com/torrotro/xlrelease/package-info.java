/**
 * Types of the release server are registered under the "xlrelease" prefix.
 */
@Prefix("xlrelease")
package com.torrotro.xlrelease;

import com.torrotro.deployit.plugin.api.udm.Prefix;
