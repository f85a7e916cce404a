package com.torrotro.xlrelease.views;

/**
 * The custom logo: its content type and its bytes.
 */
public class CustomLogoSettingsView {
    private String contentType;
    private byte[] content;

    public CustomLogoSettingsView(String contentType, byte[] content) {
        this.contentType = contentType;
        this.content = content;
    }

    public String getContentType() {
        return contentType;
    }

    public byte[] getContent() {
        return content;
    }
}
