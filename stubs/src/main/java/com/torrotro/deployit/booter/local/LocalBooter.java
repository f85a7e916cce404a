// Stands in for the maker's library: boots the type registry outside the server.
package com.torrotro.deployit.booter.local;

import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;

public class LocalBooter {

    public static void bootWithoutGlobalContext() {
        DescriptorRegistry.boot();
    }
}
