// Stands in for the maker's library: the properties a licence states.
package com.torrotro.license;

public enum LicenseProperty {
    LICENSED_TO, CONTACT, EXPIRES_AFTER, PRODUCT, REPOSITORY_ID, MAX_NUMBER_OF_USERS
}
