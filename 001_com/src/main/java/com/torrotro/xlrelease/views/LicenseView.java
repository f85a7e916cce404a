/*
 * Exposes license details as plain strings, read from a License at construction; for a dummy
 * license every one of those fields stays null. The remaining users count is never set by the
 * constructor, so it stays null until a caller supplies it through setUsersLeftCount.
 */
package com.torrotro.xlrelease.views;

import com.torrotro.license.License;
import com.torrotro.license.LicenseProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseView {
    private static final Logger logger = LoggerFactory.getLogger(LicenseView.class);

    private String version;
    private String licensedTo;
    private String contact;
    private String expiresAfter;
    private String product;
    private String repositoryId;
    /**
     * Kept as the raw string the license returns, not parsed into a number.
     */
    private String maxNumberOfUsers;
    private Integer usersLeftCount;

    /**
     * Reads each detail by its LicenseProperty key; a null license throws before any field is set.
     */
    public LicenseView(License license) {

        // A dummy license skips every read, which leaves the version and all property strings null
        // rather than empty.
        if (!license.isDummyLicense()) {
            // The version comes from the type of the license version object, not from a license
            // property.
            version = license.getLicenseVersion().getType();
            licensedTo = license.getStringValue(LicenseProperty.LICENSED_TO);
            contact = license.getStringValue(LicenseProperty.CONTACT);
            expiresAfter = license.getStringValue(LicenseProperty.EXPIRES_AFTER);
            product = license.getStringValue(LicenseProperty.PRODUCT);
            repositoryId = license.getStringValue(LicenseProperty.REPOSITORY_ID);
            maxNumberOfUsers = license.getStringValue(LicenseProperty.MAX_NUMBER_OF_USERS);
        }
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getLicensedTo() {
        return licensedTo;
    }

    public void setLicensedTo(String licensedTo) {
        this.licensedTo = licensedTo;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public String getExpiresAfter() {
        return expiresAfter;
    }

    public void setExpiresAfter(String expiresAfter) {
        this.expiresAfter = expiresAfter;
    }

    public String getRepositoryId() {
        return repositoryId;
    }

    public void setRepositoryId(String repositoryId) {
        this.repositoryId = repositoryId;
    }

    public String getMaxNumberOfUsers() {
        return maxNumberOfUsers;
    }

    public void setMaxNumberOfUsers(String maxNumberOfUsers) {
        this.maxNumberOfUsers = maxNumberOfUsers;
    }

    public void setUsersLeftCount(Integer usersLeftCount) {
        this.usersLeftCount = usersLeftCount;
    }
    
    public Integer getUsersLeftCount() {
        return usersLeftCount;
    }

}
