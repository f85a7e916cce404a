// Stands in for the maker's library: opens the work folder of a request.
package com.torrotro.deployit.core.rest.resteasy;

import com.torrotro.deployit.repository.WorkDirContext;

public class WorkdirHolder {

    private WorkdirHolder() {
    }

    public static void initWorkdir(String prefix) {
        WorkDirContext.initWorkdir(prefix);
    }
}
