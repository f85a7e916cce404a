/*
 * Runs the reference generator's main method into a temporary folder and checks the Markdown it
 * writes: an index table linking each type to its page, and per-type pages with hierarchy and
 * properties.
 */
package com.torrotro.xlrelease.doc;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CiReferenceGeneratorTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void writesIndexAndPageForTypeWithItsProperties() throws Exception {
        File dir = folder.getRoot();
        // The only argument is the output directory.
        CiReferenceGenerator.main(new String[]{dir.getPath()});

        String index = read(new File(dir, "index.md"));
        // Links point at .html files though the pages are written as .md.
        assertTrue(index.contains("| [test.Box](./test/Box.html) | A box of items |"));
        // No folder is expected for the udm package, whose base type appears unlinked in the
        // hierarchy.
        assertFalse(new File(dir, "udm").exists());

        String page = read(new File(dir, "test/Item.md"));
        // Page links start with ../ because each page sits in its package's folder.
        assertTrue(page.contains("**Type hierarchy:** [test.Item](../test/Item.html) > udm.BaseConfigurationItem"));
        assertTrue(page.contains("### amount"));
        assertTrue(page.contains("* Kind: Integer"));
        assertTrue(page.contains("* Default value: 1"));
        assertTrue(page.contains("* Kind: [test.Box](../test/Box.html) (parent)"));
        assertTrue(read(new File(dir, "test/Box.md")).contains("* Kind: Password"));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
