/*
 * Makes sure the folder for an H2 file database exists before the database is opened. It reads the
 * configured database URL, takes the file path from it, and creates the parent folder of that
 * path. URLs that are not H2 file URLs are left alone, for example an in-memory URL.
 */
package com.torrotro.xlrelease.upgrade.liquibase;

import com.torrotro.xlrelease.config.XlrConfig;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Prepares what the Liquibase changelogs need before they run: the folder of a file database.
 */
@Component
public class BeforeLiquibaseUpgrade {

    /**
     * Group 1 is the path after "jdbc:h2:" or "jdbc:h2:file:", up to the first ';'. The path must
     * start with "/", "./" or "../". For example, "jdbc:h2:file:./repo/db;MODE=X" gives
     * "./repo/db".
     */
    private static final Pattern H2_FILE_URL = Pattern.compile("jdbc:h2:(?:file:)?(\\.{0,2}/[^;]*)");

    private final XlrConfig xlrConfig;

    @Autowired
    public BeforeLiquibaseUpgrade(XlrConfig xlrConfig) {
        this.xlrConfig = xlrConfig;
    }

    public void init() {
        Matcher matcher = H2_FILE_URL.matcher(xlrConfig.rootConfig().getString("xl.database.db-url"));
        // lookingAt only needs the start of the URL to match, so any options after the path do not
        // affect the match.
        if (matcher.lookingAt()) {
            // H2 treats the path as a file name prefix, so its parent is the folder to create. For
            // example, "./repo/db" resolves to "<working dir>/./repo".
            File folder = new File(matcher.group(1)).getAbsoluteFile().getParentFile();
            // mkdirs returns false when the folder already exists, so the log line appears only
            // when the folder is actually created.
            if (folder.mkdirs()) {
                logger.info("Created the database folder {}", folder);
            }
        }
    }

    private static final Logger logger = LoggerFactory.getLogger(BeforeLiquibaseUpgrade.class);
}
