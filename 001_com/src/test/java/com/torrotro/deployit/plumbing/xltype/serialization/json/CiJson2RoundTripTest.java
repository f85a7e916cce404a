/*
 * Checks that a box written to JSON by the password-encrypting converter reads back equal, with
 * its secret held only in encrypted form. It also checks that a property with the wrong JSON type
 * is refused. The first test writes with CiJson2Writer and reads with CiJson2Reader. It then
 * resolves the reference to the other box through a Repository proxy.
 */
package com.torrotro.deployit.plumbing.xltype.serialization.json;

import com.torrotro.deployit.core.xml.PasswordEncryptingCiConverter;
import com.torrotro.deployit.plugin.api.services.Repository;
import com.torrotro.deployit.plumbing.testci.Box;
import com.torrotro.deployit.plumbing.testci.Item;
import com.torrotro.deployit.plumbing.testci.TestCis;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xltype.serialization.SerializationException;

import java.lang.reflect.Proxy;
import java.util.List;

import javax.crypto.KeyGenerator;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class CiJson2RoundTripTest {

    @Test
    public void itemGoesThroughJsonUnchangedWithPasswordEncrypted() throws Exception {
        // A new AES key on each run; the encrypter has to be initialised before the converter
        // writes the secret.
        PasswordEncrypter.init(KeyGenerator.getInstance("AES").generateKey());
        Box other = new Box();
        other.setId("Applications/Other");
        Box box = TestCis.box(other);

        CiJson2Writer writer = new CiJson2Writer();
        new PasswordEncryptingCiConverter().writeCi(box, writer);
        String json = writer.toString();
        assertFalse(json.contains("s3cret"));
        // The password goes into the JSON in its encrypted form, which starts with {aes}.
        assertTrue(json.contains("\"secret\":\"{aes}"));

        PasswordEncryptingCiConverter converter = new PasswordEncryptingCiConverter();
        Box read = converter.readCi(CiJson2Reader.create(json));
        // The proxy answers read for the other box's id with that same instance and returns null
        // for every other call, so the assertSame on other shows the reference was resolved
        // through the repository.
        converter.resolveReferences((Repository) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{Repository.class},
                (proxy, method, args) -> method.getName().equals("read") && other.getId().equals(args[0]) ? other : null));

        assertEquals(box, read);
        for (String name : new String[]{"title", "secret", "due", "tags"}) {
            assertEquals(name, (Object) box.getProperty(name), read.getProperty(name));
        }
        assertSame(other, read.getProperty("other"));
        List<Item> items = read.getProperty("items");
        assertEquals(1, items.size());
        assertEquals(5, (int) items.get(0).getProperty("amount"));
        // The contained item points back to the box that was read, not to the one that was
        // written.
        assertSame(read, items.get(0).getProperty("box"));
    }

    @Test(expected = SerializationException.class)
    public void propertyOfWrongJsonTypeFails() {
        // tags is a list of strings, so the number 3 has to be refused.
        new PasswordEncryptingCiConverter().readCi(CiJson2Reader.create("{\"id\": \"Applications/B\", \"type\": \"test.Box\", \"tags\": 3}"));
    }
}
