package com.torrotro.xlrelease.utils;

import java.util.Map;

import org.commonmark.ext.gfm.tables.TableBlock;
import org.commonmark.node.Node;
import org.commonmark.renderer.html.AttributeProvider;

/**
 * This class provides information to html renderer to add attributes to HTML elements, like table.
 */
public class TableAttributeProvider implements AttributeProvider {

    public static final String CLASS_ATTR = "class";
    public static final String CLASS_NAME = "xlr-table";

    /**
     * Called for every rendered node; only TableBlock nodes are changed, other attributes stay as
     * they are.
     */
    @Override
    public void setAttributes(Node node, String tagName, Map<String, String> attributes) {
        // Markdown renderer does not generate table with the class name. Add the class name `CLASS_NAME` to the table element
        // to get the desired look and feel to it.
        if (node instanceof TableBlock) {
            // Overwrites any class already set on the table.
            attributes.put(CLASS_ATTR, CLASS_NAME);
        }

    }
}
