package com.torrotro.xlrelease.repository;

import com.torrotro.xlrelease.domain.Phase;

/**
 * Which versions of a restarted phase a request means.
 */
public enum PhaseVersion {
    ALL;

    public static boolean isPhaseVersion(Phase phase, PhaseVersion phaseVersion) {
        return phaseVersion == ALL;
    }
}
