/*
 * Stores an EffectiveSecurity under the "security" metadata key of each release, built from the
 * teams that getUserFolderTeams returns for the release id. The permissions are the union of those
 * teams' permissions, plus the full template or release permission set when the user is an admin.
 * The team names come from the same list. The cache is never used, so the checker is asked for
 * teams once per release.
 */
package com.torrotro.xlrelease.api.internal;

import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Team;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.security.XLReleasePermissions;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * What the current user may do on each release: the permissions of the teams the user is in, by
 * name or through a role, or every permission for an admin.
 */
@Component
public class EffectiveSecurityDecorator implements InternalMetadataDecorator {

    private final PermissionChecker permissionChecker;

    @Autowired
    public EffectiveSecurityDecorator(PermissionChecker permissionChecker) {
        this.permissionChecker = permissionChecker;
    }

    public static String EFFECTIVE_SECURITY() {
        return "security";
    }

    @Override
    public String name() {
        return EFFECTIVE_SECURITY();
    }

    @Override
    public void decorate(List<Release> releases, DecoratorsCache cache) {
        // Asked once for the whole batch, since the admin flag does not depend on the release.
        boolean admin = permissionChecker.isCurrentUserAdmin();
        for (Release release : releases) {
            List<Team> teams = permissionChecker.getUserFolderTeams(release.getId());
            Set<String> permissions = new HashSet<>();
            if (admin) {
                permissions.addAll(release.isTemplate() ? XLReleasePermissions.getTemplatePermissions() : XLReleasePermissions.getReleasePermissions());
            }
            teams.forEach(team -> permissions.addAll(team.getPermissions()));
            release.get$metadata().put(EFFECTIVE_SECURITY(), new EffectiveSecurity(permissions,
                    teams.stream().map(Team::getTeamName).collect(Collectors.toSet())));
        }
    }
}
