/*
 * Holds one team member for the public API, either a principal or a role. A principal gets its
 * full name from the resolver, and a role may get an id from the role service. The no-argument
 * constructor and setters let the view be filled from outside, while the other constructors fill
 * it from a member name.
 */
package com.torrotro.xlrelease.api.v1.views;

import com.torrotro.deployit.security.Role;
import com.torrotro.deployit.security.RoleService;
import com.torrotro.xlplatform.documentation.PublicApiMember;
import com.torrotro.xlplatform.documentation.PublicApiRef;
import com.torrotro.xlplatform.documentation.ShowOnlyPublicApiMembers;
import com.torrotro.xlrelease.service.UserInfoResolver;

import java.util.List;

@PublicApiRef
@ShowOnlyPublicApiMembers
public class TeamMemberView {

    @PublicApiRef
    public enum MemberType {PRINCIPAL, ROLE}

    private String name;
    private String fullName;
    private MemberType type;
    private String roleId;

    @PublicApiMember
    public TeamMemberView() {
    }

    public TeamMemberView(String name, MemberType type, UserInfoResolver userInfoResolver) {
        this.name = name;
        this.type = type;
        if (this.type == MemberType.PRINCIPAL) {
            // Only principals get a full name; for roles it stays null.
            this.fullName = userInfoResolver.getFullNameOf(name);
        }
    }

    public TeamMemberView(String name, MemberType type, UserInfoResolver userInfoResolver, RoleService roleService) {
        this(name, type, userInfoResolver);

        if (this.type == MemberType.ROLE) {
            // Nulls are passed for the other two lookup arguments. If several roles come back, the
            // first one's id is kept, and an empty result leaves roleId null.
            List<Role> roles = roleService.getRoles(name, null, null);
            if (!roles.isEmpty()) {
                this.roleId = roles.get(0).getId();
            }
        }
    }

    @PublicApiMember
    public String getName() {
        return name;
    }

    @PublicApiMember
    public String getFullName() {
        return fullName;
    }

    @PublicApiMember
    public MemberType getType() {
        return type;
    }

    @PublicApiMember
    public String getRoleId() {
        return roleId;
    }

    @PublicApiMember
    public void setName(String name) {
        this.name = name;
    }

    @PublicApiMember
    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    @PublicApiMember
    public void setType(MemberType type) {
        this.type = type;
    }

    @PublicApiMember
    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }
}
