/*
 * Checks that a custom logo saved through the configuration service downloads unchanged through
 * the settings resource. The upload helper fakes a one-part multipart request, the converter turns
 * it into logo settings, the service stores them, and the resource streams them back with the
 * stored content type.
 */
package com.torrotro.xlrelease.api.internal;

import com.torrotro.xlrelease.api.internal.converters.CustomLogoSettingsConverter;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.repository.ConfigurationRepository;
import com.torrotro.xlrelease.repository.TestDatabase;
import com.torrotro.xlrelease.service.ConfigurationService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.Iterator;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.fileupload.FileItemHeaders;
import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.h2.jdbcx.JdbcConnectionPool;
import org.junit.After;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class SettingsResourceTest {

    /**
     * JUnit builds a new instance per test method, so each test gets its own pool;
     * DB_CLOSE_DELAY=-1 keeps the named database open until tearDown drops its objects.
     */
    private final JdbcConnectionPool dataSource = JdbcConnectionPool.create("jdbc:h2:mem:settings;DB_CLOSE_DELAY=-1", "sa", "");

    @After
    public void tearDown() {
        new JdbcTemplate(dataSource).execute("DROP ALL OBJECTS");
        dataSource.dispose();
    }

    @Test
    public void anUploadedLogoIsDownloadedWithItsBytesAndContentType() throws Exception {
        ConfigurationRepository configurations = new ConfigurationRepository(TestDatabase.start(dataSource));
        ConfigurationService configurationService = new ConfigurationService(configurations, new XLReleaseEventBus());
        CustomLogoSettingsConverter converter = new CustomLogoSettingsConverter();
        // The repository is shared by the service and the resource, so the resource reads back
        // what the service writes.
        SettingsResource resource = new SettingsResource(null, configurations,
                configurationService, converter, new XLReleaseEventBus());
        // The array includes a byte cast from a value above 127 and zero bytes, so the comparison
        // checks a raw binary round trip rather than text.
        byte[] logo = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2};

        configurationService.saveCustomLogo(converter.fromFileItemIterator(upload("image/png", logo)));
        Response response = resource.downloadCustomLogo();

        ByteArrayOutputStream downloaded = new ByteArrayOutputStream();
        ((StreamingOutput) response.getEntity()).write(downloaded);
        assertEquals("image/png", response.getMediaType().toString());
        assertArrayEquals(logo, downloaded.toByteArray());
    }

    /**
     * Builds a FileItemIterator yielding exactly one file part with the given content type and
     * bytes.
     */
    private static FileItemIterator upload(String contentType, byte[] content) {
        Iterator<FileItemStream> items = Collections.<FileItemStream>singletonList(new FileItemStream() {
            // A fresh stream over the same array is returned on every call, so the content can be
            // read more than once.
            public InputStream openStream() {
                return new ByteArrayInputStream(content);
            }

            public String getContentType() {
                return contentType;
            }

            public String getName() {
                return "logo.png";
            }

            public String getFieldName() {
                return "file";
            }

            public boolean isFormField() {
                return false;
            }

            // No headers are supplied, and setHeaders below ignores what it is given.
            public FileItemHeaders getHeaders() {
                return null;
            }

            public void setHeaders(FileItemHeaders headers) {
            }
        }).iterator();
        // Delegates to the single-item list iterator, so hasNext is false after one next call and
        // a further next throws NoSuchElementException.
        return new FileItemIterator() {
            public boolean hasNext() {
                return items.hasNext();
            }

            public FileItemStream next() {
                return items.next();
            }
        };
    }
}
