package com.torrotro.deployit.plumbing.testci;

import com.torrotro.deployit.plugin.api.reflect.Type;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

public class TestCis {

    /** A box with a contained item, a reference to another box, a list, a date and a password. */
    public static Box box(Box other) {
        Box box = Type.valueOf(Box.class).getDescriptor().newInstance("Applications/Box1");
        Item item = Type.valueOf(Item.class).getDescriptor().newInstance("Applications/Box1/Item1");
        item.setProperty("box", box);
        item.setProperty("amount", 5);
        box.setProperty("items", Collections.singletonList(item));
        box.setProperty("title", "First box");
        box.setProperty("secret", "s3cret");
        box.setProperty("due", new Date(1700000000000L));
        box.setProperty("tags", Arrays.asList("a", "b"));
        box.setProperty("other", other);
        return box;
    }
}
