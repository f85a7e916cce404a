/*
 * Turns a JSON text or an export zip into templates: importTemplate gathers the template JSON, the
 * manifest version and the attachment contents, then importJson splits the JSON into one or more
 * objects, upgrades each unless told not to, reads it into a Release, gives matching attachments
 * their content and hands it to ReleaseService. Each call yields one ImportResult per template,
 * with that template's upgrade warnings.
 */
package com.torrotro.xlrelease.export;

import com.torrotro.deployit.io.StreamWrappingOverthereFile;
import com.torrotro.deployit.plumbing.export.UnresolvedReferencesConfigurationItemConverter;
import com.torrotro.deployit.plumbing.serialization.ResolutionContext;
import com.torrotro.deployit.plumbing.xltype.serialization.json.CiJson2Reader;
import com.torrotro.xlplatform.upgrade.RepositoryVersionService;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.repository.ConfigurationRepository;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.service.ReleaseService;
import com.torrotro.xlrelease.views.ImportResult;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import static com.torrotro.deployit.checks.Checks.checkArgument;
import static com.torrotro.xlrelease.export.TemplateExporter.MANIFEST_ENTRY;
import static com.torrotro.xlrelease.export.TemplateExporter.TEMPLATE_ENTRY;
import static com.torrotro.xlrelease.export.TemplateExporter.VERSION;
import static com.torrotro.xlrelease.upgrade.Components.XL_RELEASE_COMPONENT;

/**
 * Imports templates from JSON (one template or a list) or from an .xlr file that {@link TemplateExporter} wrote.
 * Templates from an older data model are upgraded first, and tasks of unknown plug-in types become manual tasks.
 * Shared configurations are found by type and title in the folder imported into, or among the global ones.
 */
@Service
public class TemplateImporter {

    private final ReleaseService releaseService;
    private final TemplateImportUpgrader templateImportUpgrader;
    private final ConfigurationRepository configurationRepository;
    private final RepositoryVersionService repositoryVersionService;

    @Autowired
    public TemplateImporter(ReleaseService releaseService, TemplateImportUpgrader templateImportUpgrader, ConfigurationRepository configurationRepository,
                            RepositoryVersionService repositoryVersionService) {
        this.releaseService = releaseService;
        this.templateImportUpgrader = templateImportUpgrader;
        this.configurationRepository = configurationRepository;
        this.repositoryVersionService = repositoryVersionService;
    }

    /**
     * Shorthand that never skips upgrades and never takes templates as code.
     */
    public List<ImportResult> importReleaseStream(InputStream stream, boolean json, String folderId, String version) {
        return importTemplate(stream, new TemplateImportContext(folderId, json, false, false, version));
    }

    public List<ImportResult> importTemplate(InputStream stream, TemplateImportContext context) {
        // Checked before the stream is touched, so a request for templates as code reads nothing.
        checkArgument(!context.isDsl(), "Templates as code cannot be imported on this server, only JSON and .xlr files");
        try {
            if (context.isJson()) {
                // A plain JSON stream has no manifest or attachment entries: the version comes
                // from the context alone and no files are given.
                return importJson(new String(stream.readAllBytes(), StandardCharsets.UTF_8), context, context.getVersion(), new HashMap<>());
            }
            String json = null;
            // Starts as the context version; the manifest overrides it only if it holds the
            // version key.
            String version = context.getVersion();
            Map<String, byte[]> files = new HashMap<>();
            ZipInputStream zip = new ZipInputStream(stream);
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                // Reads up to the end of the current entry only, whatever its name.
                byte[] content = zip.readAllBytes();
                if (TEMPLATE_ENTRY.equals(entry.getName())) {
                    json = new String(content, StandardCharsets.UTF_8);
                } else if (MANIFEST_ENTRY.equals(entry.getName())) {
                    version = new JSONObject(new String(content, StandardCharsets.UTF_8)).optString(VERSION, version);
                } else if (!entry.isDirectory()) {
                    // Every other file entry is kept under its name as possible attachment
                    // content; a repeated name keeps the last one.
                    files.put(entry.getName(), content);
                }
            }
            // Entries can arrive in any order, since the template is read only once the whole zip
            // has been gone through.
            checkArgument(json != null, "The file holds no template");
            return importJson(json, context, version, files);
        } catch (IOException | JSONException e) {
            // Read and parse failures reach the caller as IllegalArgumentException, keeping the
            // cause.
            throw new IllegalArgumentException("The template cannot be read: " + e.getMessage(), e);
        }
    }

    private List<ImportResult> importJson(String text, TemplateImportContext context, String version, Map<String, byte[]> files) throws JSONException {
        List<JSONObject> templates = new ArrayList<>();
        // After trimming, a leading bracket means a list: "  [{...}, {...}]" gives two templates,
        // anything else is one object.
        if (text.trim().startsWith("[")) {
            JSONArray array = new JSONArray(text.trim());
            for (int i = 0; i < array.length(); i++) {
                templates.add(array.getJSONObject(i));
            }
        } else {
            templates.add(new JSONObject(text.trim()));
        }
        // With no version known, the templates count as exported from the current version.
        String packageVersion = version != null ? version : repositoryVersionService.readVersionOfComponent(XL_RELEASE_COMPONENT).getVersion();
        // A null folder id means the root folder when references are resolved.
        String folderId = Ids.isNullId(context.getFolderId()) ? Ids.ROOT_FOLDER_ID : context.getFolderId();
        List<ImportResult> results = new ArrayList<>();
        for (JSONObject json : templates) {
            // Only the warnings of the upgrade result are kept and the same json is read next, so
            // upgrades act on that object itself.
            List<String> warnings = context.isSkipUpgrades() ? new ArrayList<>() : templateImportUpgrader.upgrade(json, packageVersion).getWarnings();
            // A new converter per template; references met while reading are resolved right after,
            // against the folder chosen above.
            UnresolvedReferencesConfigurationItemConverter converter = new UnresolvedReferencesConfigurationItemConverter(configurationRepository, ResolutionContext.apply(folderId));
            Release template = converter.readCi(CiJson2Reader.create(json.toString()));
            converter.resolveReferences(null);
            // Checked only after reading; as templates are imported one by one, those before a
            // rejected one in a list stay imported.
            checkArgument(template.isTemplate(), "Only templates can be imported, '%s' is no template", template.getTitle());

            // An attachment gets content only if a zip entry has its export file name; from plain
            // JSON none do.
            template.getAttachments().stream().filter(attachment -> files.containsKey(attachment.getExportFilename())).forEach(attachment ->
                    attachment.setFile(new StreamWrappingOverthereFile(attachment.getFileName(), new ByteArrayInputStream(files.get(attachment.getExportFilename())))));
            releaseService.importTemplate(template, context.getFolderId());
            // Id and title are read after the import call.
            results.add(new ImportResult(template.getId(), template.getTitle(), warnings));
        }
        return results;
    }
}
