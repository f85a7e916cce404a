/**
 * Small item types for the tests, registered under the "test" prefix.
 */
@Prefix("test")
package com.torrotro.deployit.plumbing.testci;

import com.torrotro.deployit.plugin.api.udm.Prefix;
