// Stands in for the maker's library: the permissions of the platform itself.
package com.torrotro.deployit.security.permission;

public class PlatformPermissions {
    public static final Permission ADMIN = new Permission("admin");
    public static final Permission EDIT_SECURITY = new Permission("security#edit");
}
