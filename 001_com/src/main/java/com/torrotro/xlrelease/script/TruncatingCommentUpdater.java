package com.torrotro.xlrelease.script;

import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.domain.Task;

import java.util.function.Consumer;

/**
 * Appends the output of a running script to one comment of its task, created by the first update. Of a piece
 * of output longer than the maximum size only its end is kept; the comment service truncates the whole.
 */
public class TruncatingCommentUpdater implements Consumer<String> {

    private final ReleaseActorService releaseActorService;
    private final Task task;
    private final int maxSize;
    private String commentId;

    public TruncatingCommentUpdater(ReleaseActorService releaseActorService, Task task, int maxSize) {
        this.releaseActorService = releaseActorService;
        this.task = task;
        this.maxSize = maxSize;
    }

    @Override
    public synchronized void accept(String output) {
        if (output == null || output.isEmpty()) {
            return;
        }
        String tail = output.length() > maxSize ? output.substring(output.length() - maxSize) : output;
        commentId = releaseActorService.appendComment(task, commentId, tail);
    }
}
