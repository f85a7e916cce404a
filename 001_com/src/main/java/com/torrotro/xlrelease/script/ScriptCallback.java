/*
 * Runnable base for callbacks that carry a script run's execution log and attachment id.
 */
package com.torrotro.xlrelease.script;

public abstract class ScriptCallback implements Runnable {
    /**
     * Stays null until setExecutionLog is called.
     */
    private String executionLog;

    private String attachmentId;

    public void setExecutionLog(String executionLog) {
        this.executionLog = executionLog;
    }

    public String getExecutionLog() {
        return executionLog;
    }

    public String getAttachmentId() {
        return attachmentId;
    }

    public void setAttachmentId(String attachmentId) {
        this.attachmentId = attachmentId;
    }
}
