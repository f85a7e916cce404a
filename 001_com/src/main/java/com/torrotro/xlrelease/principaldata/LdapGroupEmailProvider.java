/*
 * Looks up a group's email address with a filtered LDAP search that must match exactly one entry,
 * then reads the configured email attribute from that entry. The group name is the filter's single
 * parameter. Scope, time limit and returned attributes live in one SearchControls object that the
 * setters change and each search reapplies to the template. A result count other than one, or any
 * other search failure, is logged and ends as null.
 */
package com.torrotro.xlrelease.principaldata;

import java.util.Optional;

import javax.naming.directory.SearchControls;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.ldap.core.support.BaseLdapPathContextSource;
import org.springframework.security.ldap.SpringSecurityLdapTemplate;
import org.springframework.util.Assert;

public class LdapGroupEmailProvider {

    private static final Logger logger = LoggerFactory.getLogger(LdapGroupEmailProvider.class);

    private final SearchControls searchControls = new SearchControls();

    private final SpringSecurityLdapTemplate template;

    private String searchBase = "";

    private String searchFilter;

    private String groupEmailAttribute;

    public LdapGroupEmailProvider(String searchBase, String searchFilter, BaseLdapPathContextSource contextSource) {
        this(searchBase, searchFilter, new SpringSecurityLdapTemplate(contextSource));

        // This runs after the delegated constructor, so a null searchBase has already failed its
        // Assert there.
        if (searchBase.length() == 0) {
            logger.info("SearchBase not set. Searches will be performed from the root: " + contextSource.getBaseLdapName());
        }
    }

    LdapGroupEmailProvider(String searchBase, String searchFilter, SpringSecurityLdapTemplate template) {
        Assert.notNull(template, "template must not be null.");
        Assert.notNull(searchFilter, "searchFilter must not be null.");
        Assert.notNull(searchBase, "searchBase must not be null (an empty string is acceptable).");

        this.searchFilter = searchFilter;
        this.searchBase = searchBase;
        this.template = template;

        // Subtree is the default scope; callers switch to one level through setSearchSubtree.
        setSearchSubtree(true);
    }

    /**
     * Return the email attribute of the LDAP entry for the supplied group
     * name. If not found or multiple entry with the same name, email will be NULL.
     *
     * @param groupName the group name.
     * @return the email.
     */
    public String getGroupEmail(String groupName) {
        // An empty search and an entry lacking the attribute both end as null:
        // readStringAttribute's null empties the Optional, and orElse supplies null.
        return searchForGroupData(groupName)
            .map(data -> LdapDataHelper.readStringAttribute(groupName, data, groupEmailAttribute))
            .orElse(null);
    }

    Optional<DirContextOperations> searchForGroupData(String groupName) {
        logger.info("Searching for group '{}', with group search {}", groupName, this);

        try {
            // Reapplied on every call so that setter changes made after construction take effect.
            template.setSearchControls(searchControls);
            // The group name replaces the filter's {0} placeholder. searchForSingleEntry throws
            // when zero or several entries match: for example, a filter (cn={0}) with "dev" that
            // matches two groups reports actual size 2 and produces the second warning.
            return Optional.ofNullable(template.searchForSingleEntry(searchBase, searchFilter, new String[]{groupName}));

        } catch (IncorrectResultSizeDataAccessException notFound) {
            if (notFound.getActualSize() == 0) {
                logger.warn("Ldap group '{}' not found with search {} in directory ", groupName, this);
            } else {
                logger.warn("Found more({} groups) than a single Ldap group '{}' with search {} in directory", notFound.getActualSize(), groupName, this);
            }
        } catch (Exception e) {
            // Other failures, such as a connection or time-limit error, are logged and also give
            // an empty result.
            logger.warn("Unknown Ldap exception", e);
        }

        return Optional.empty();
    }

    public void setSearchSubtree(boolean searchSubtree) {
        searchControls.setSearchScope(searchSubtree ? SearchControls.SUBTREE_SCOPE : SearchControls.ONELEVEL_SCOPE);
    }

    public void setSearchTimeLimit(int searchTimeLimit) {
        // The limit is in milliseconds, as SearchControls defines it, and zero means no limit.
        searchControls.setTimeLimit(searchTimeLimit);
    }

    public void setGroupEmailAttribute(String groupEmailAttribute) {
        this.groupEmailAttribute = groupEmailAttribute;
        // Restricts returned attributes to the email attribute alone; until this is called,
        // groupEmailAttribute stays null.
        searchControls.setReturningAttributes(new String[] { this.groupEmailAttribute });
    }

    @Override
    public String toString() {
        // Describes the search settings for the log lines that searchForGroupData writes.
        StringBuilder sb = new StringBuilder();
        sb.append("[ searchFilter: '").append(searchFilter).append("', ");
        sb.append("searchBase: '").append(searchBase).append("'");
        sb.append(", scope: ").append(searchControls.getSearchScope() == SearchControls.SUBTREE_SCOPE ? "subtree" : "single-level, ");
        sb.append(", searchTimeLimit: ").append(searchControls.getTimeLimit());
        sb.append(", groupEmailAttribute").append(groupEmailAttribute).append(" ]");
        return sb.toString();
    }

}
