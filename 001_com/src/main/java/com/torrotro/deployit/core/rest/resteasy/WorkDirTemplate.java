// Stands in for the maker's library: runs a piece of work in the current work folder and deletes the folder after it.
package com.torrotro.deployit.core.rest.resteasy;

import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.deployit.repository.WorkDirContext;

import java.util.function.Function;

public class WorkDirTemplate {

    private WorkDirTemplate() {
    }

    public static <T> T cleanOnFinally(Function<WorkDir, T> work) {
        WorkDir workDir = WorkDirContext.get();
        try {
            return work.apply(workDir);
        } finally {
            workDir.delete();
            WorkDirContext.clear();
        }
    }
}
