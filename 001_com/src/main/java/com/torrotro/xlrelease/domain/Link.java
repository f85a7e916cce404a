/*
 * Joins two tasks of a parallel group. ParallelGroup starts the target only once the source's
 * status is done, and it counts a missing source as done. The link also keeps a reference to the
 * group that contains it.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

/**
 * Within a parallel group: the target task starts only once the source task is done.
 */
@Metadata(description = "A link between two tasks of a parallel group.")
public class Link extends BaseConfigurationItem {
    @Property(asContainment = true, required = false)
    private ParallelGroup parallelGroup;
    /**
     * Read together with target by ParallelGroup.sourcesAreDone and getLinksOf, which compare
     * tasks with equals.
     */
    @Property(required = false)
    private Task source;
    @Property(required = false)
    private Task target;

    public ParallelGroup getParallelGroup() {
        return parallelGroup;
    }

    public void setParallelGroup(ParallelGroup parallelGroup) {
        this.parallelGroup = parallelGroup;
    }

    public Task getSource() {
        return source;
    }

    public void setSource(Task source) {
        this.source = source;
    }

    public Task getTarget() {
        return target;
    }

    public void setTarget(Task target) {
        this.target = target;
    }
}
