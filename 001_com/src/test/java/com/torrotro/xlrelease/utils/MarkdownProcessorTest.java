/*
 * Checks that MarkdownProcessor.process renders a pipe table as HTML with the xlr-table class and
 * escapes raw HTML instead of passing it through.
 */
package com.torrotro.xlrelease.utils;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MarkdownProcessorTest {

    @Test
    public void rendersTablesWithTheirClassAndEscapesRawHtml() {
        String html = MarkdownProcessor.process("| a | b |\n|---|---|\n| 1 | 2 |\n\n<script>alert(1)</script>").get();

        assertTrue(html.contains("<table class=\"xlr-table\">"));
        assertTrue(html.contains("<td>1</td>"));
        // Both checks are needed: the missing tag alone would also pass if the script were simply
        // dropped, so the escaped form must be present too.
        assertFalse(html.contains("<script>"));
        assertTrue(html.contains("&lt;script&gt;"));
    }
}
