/*
 * Checks what cloning a configuration item copies. Owned child items are copied and point back at
 * the clone, references to other items stay shared, and the original is left as it was.
 */
package com.torrotro.xlrelease.repository;

import com.torrotro.deployit.plumbing.testci.Box;
import com.torrotro.deployit.plumbing.testci.Item;
import com.torrotro.deployit.plumbing.testci.TestCis;

import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

public class CiCloneHelperTest {

    @Test
    public void cloneIsEqualButNotTheSameObject() {
        Box other = new Box();
        other.setId("Applications/Other");
        Box box = TestCis.box(other);
        List<Item> items = box.getProperty("items");
        // The child's id is cleared to check that a null id stays null in the clone and on the
        // original.
        items.get(0).setId(null);

        Box clone = CiCloneHelper.cloneCi(box);

        assertEquals(box, clone);
        assertNotSame(box, clone);
        assertEquals((Object) box.getProperty("title"), clone.getProperty("title"));
        assertEquals((Object) box.getProperty("due"), clone.getProperty("due"));
        // The reference to a separate item is shared, not copied.
        assertSame(other, clone.getProperty("other"));
        Item clonedItem = ((List<Item>) clone.getProperty("items")).get(0);
        assertNotSame(items.get(0), clonedItem);
        // The copied child's back-reference points at the clone, not at the original box.
        assertSame(clone, clonedItem.getProperty("box"));
        assertNull(clonedItem.getId());
        assertNull(items.get(0).getId());
    }
}
