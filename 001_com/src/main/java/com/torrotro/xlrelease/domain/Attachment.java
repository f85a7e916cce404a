package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.io.StreamWrappingOverthereFile;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.xlrelease.repository.Ids;

/**
 * A file attached to a release or one of its tasks. The release keeps the attachment's data; the
 * content is stored apart and given back through the file.
 */
@Metadata(description = "A file attached to a release or task.")
public class Attachment extends BaseConfigurationItem {
    @Property(asContainment = true, required = false)
    private Release release;
    @Property(required = false)
    private String fileName;
    @Property(required = false)
    private String contentType;
    @Property(required = false, hidden = true)
    private String exportFilename;

    private StreamWrappingOverthereFile file;

    public Attachment() {
    }

    public Attachment(StreamWrappingOverthereFile file, String contentType) {
        this.file = file;
        this.fileName = file.getName();
        this.contentType = contentType;
    }

    public StreamWrappingOverthereFile getFile() {
        return file;
    }

    public void setFile(StreamWrappingOverthereFile file) {
        this.file = file;
    }

    public String getFileName() {
        return fileName;
    }

    public String getContentType() {
        return contentType;
    }

    public Release getRelease() {
        return release;
    }

    public void setRelease(Release release) {
        this.release = release;
    }

    /** The name of the file in a template export, unique thanks to the attachment's own name; set on first use. */
    public String getExportFilename() {
        if (exportFilename == null && getId() != null) {
            exportFilename = Ids.getName(getId()) + "/" + fileName;
        }
        return exportFilename;
    }
}
