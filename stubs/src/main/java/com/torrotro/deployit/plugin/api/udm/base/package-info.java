// Stands in for the maker's library: the base item type is registered as "udm.BaseConfigurationItem".
@Prefix("udm")
package com.torrotro.deployit.plugin.api.udm.base;

import com.torrotro.deployit.plugin.api.udm.Prefix;
