/*
 * Logs in and looks up users and groups through the beans in ldap-security.xml, against an
 * in-memory UnboundID directory. The directory and the Spring context are shared by the class:
 * started once before the tests and closed after them. The directory holds a base domain, people
 * and groups units, the user alice with a password, mail and display name, and the group devs,
 * which has alice as member and its own mail. The server's address reaches the XML context through
 * the ldap.url system property, so that property is set before the context is built.
 */
package com.torrotro.xlrelease.security.authentication;

import com.torrotro.xlrelease.principaldata.PrincipalDataProvider;
import com.torrotro.xlrelease.principaldata.UserData;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.AuthorityUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

public class LdapAuthenticationProviderTest {

    private static InMemoryDirectoryServer server;
    private static GenericXmlApplicationContext context;

    @BeforeClass
    public static void startLdap() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // With no schema the server does not validate entries, which lets the devs group carry a
        // mail attribute.
        config.setSchema(null);
        // Port 0 has the system pick a free loopback port; the real port is read back once the
        // server listens.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        server = new InMemoryDirectoryServer(config);
        server.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        server.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
        server.add("dn: ou=groups,dc=example,dc=com", "objectClass: organizationalUnit", "ou: groups");
        server.add("dn: uid=alice,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: alice", "cn: Alice", "sn: A",
                "userPassword: secret", "mail: alice@example.com", "displayName: Alice Liddell");
        server.add("dn: cn=devs,ou=groups,dc=example,dc=com", "objectClass: groupOfNames", "cn: devs",
                "member: uid=alice,ou=people,dc=example,dc=com", "mail: devs@example.com");
        server.startListening();
        // The URL ends in the base DN, so lookups configured in the context start from
        // dc=example,dc=com.
        System.setProperty("ldap.url", "ldap://127.0.0.1:" + server.getListenPort() + "/dc=example,dc=com");
        context = new GenericXmlApplicationContext("classpath:ldap-security.xml");
    }

    @AfterClass
    public static void stopLdap() {
        context.close();
        // true also closes connections that are still open.
        server.shutDown(true);
    }

    @Test
    public void ldapUserLogsInWithGroupsAndIsDescribedByTheDirectory() {
        AuthenticationManager authenticationManager = context.getBean("authenticationManager", AuthenticationManager.class);
        Authentication authentication = authenticationManager.authenticate(new UsernamePasswordAuthenticationToken("alice", "secret"));
        assertEquals("alice", authentication.getName());
        // The authority is the group's cn, "devs", as it stands.
        assertEquals(AuthorityUtils.createAuthorityList("devs"), authentication.getAuthorities());

        PrincipalDataProvider principalData = context.getBean(PrincipalDataProvider.class);
        UserData alice = principalData.getUserData("alice");
        assertEquals("alice@example.com", alice.getEmail());
        assertEquals("Alice Liddell", alice.getFullName());
        // An unknown user is expected to yield data that reports not found rather than null.
        assertFalse(principalData.getUserData("bob").isFound());
        assertEquals("devs@example.com", principalData.getGroupEmail("devs"));
        // A group missing from the directory gives a null mail.
        assertNull(principalData.getGroupEmail("ops"));
    }

    /**
     * The same user with a wrong password must be refused with BadCredentialsException.
     */
    @Test(expected = BadCredentialsException.class)
    public void wrongPasswordIsRefused() {
        context.getBean("authenticationManager", AuthenticationManager.class).authenticate(new UsernamePasswordAuthenticationToken("alice", "wrong"));
    }
}
