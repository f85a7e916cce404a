package com.torrotro.xlrelease.planner;

/**
 * The tree of plan items that the planner plans, from its root item (the release).
 */
public class PlannerReleaseTree {

    private final PlannerReleaseItem root;

    private PlannerReleaseTree(PlannerReleaseItem root) {
        this.root = root;
    }

    public static PlannerReleaseTree apply(PlannerReleaseItem root) {
        return new PlannerReleaseTree(root);
    }

    public PlannerReleaseItem root() {
        return root;
    }
}
