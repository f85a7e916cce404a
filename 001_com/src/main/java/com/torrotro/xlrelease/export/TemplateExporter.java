/*
 * Builds the export zip in one pass over the caller's stream: attachment entries first, then the
 * template JSON, then the manifest, then finish. The entry names and the manifest key are shared
 * constants that TemplateImporter reads back, and it looks entries up by name, so entry order does
 * not matter to it.
 */
package com.torrotro.xlrelease.export;

import com.torrotro.deployit.plumbing.export.UnresolvedReferencesConfigurationItemConverter;
import com.torrotro.deployit.plumbing.serialization.ResolutionContext;
import com.torrotro.deployit.plumbing.xltype.serialization.json.CiJson2Writer;
import com.torrotro.xlplatform.upgrade.RepositoryVersionService;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.repository.ConfigurationRepository;
import com.torrotro.xlrelease.repository.Ids;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import static com.torrotro.xlrelease.upgrade.Components.XL_RELEASE_COMPONENT;

/**
 * Writes a template as an .xlr file: a zip holding the template as JSON, the manifest with the data model version
 * it was exported from, and the content of its attachments. Shared configurations that the template uses are written
 * as references by type and title, passwords encrypted with the key of this server.
 */
@Service
public class TemplateExporter {
    /**
     * Renaming these constants makes files already exported unreadable to TemplateImporter, which
     * looks entries up by these exact names.
     */
    static final String TEMPLATE_ENTRY = "release-template.json";
    static final String MANIFEST_ENTRY = "manifest.json";
    static final String VERSION = "version";

    private final ConfigurationRepository configurationRepository;
    private final RepositoryVersionService repositoryVersionService;

    @Autowired
    public TemplateExporter(ConfigurationRepository configurationRepository, RepositoryVersionService repositoryVersionService) {
        this.configurationRepository = configurationRepository;
        this.repositoryVersionService = repositoryVersionService;
    }

    public void exportTemplate(Release template, OutputStream outputStream) throws IOException {
        ZipOutputStream zip = new ZipOutputStream(outputStream);
        TemplateExportHelper.addAttachments(template, zip);

        CiJson2Writer writer = new CiJson2Writer();
        // References are resolved against the folder found in the template id.
        new UnresolvedReferencesConfigurationItemConverter(configurationRepository, ResolutionContext.apply(Ids.findFolderId(template.getId())))
                .writeCi(template, writer);
        addEntry(zip, TEMPLATE_ENTRY, writer.toString());
        try {
            // The current data model version goes into the manifest, and the importer upgrades
            // from it; the checked JSONException of put is rethrown unchecked.
            addEntry(zip, MANIFEST_ENTRY, new JSONObject().put(VERSION, repositoryVersionService.readVersionOfComponent(XL_RELEASE_COMPONENT).getVersion()).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // finish completes the zip without closing outputStream; closing it stays with the caller.
        zip.finish();
    }

    /**
     * Text entries are UTF-8, the charset TemplateImporter decodes them with.
     */
    private static void addEntry(ZipOutputStream zip, String name, String content) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(content.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }
}
