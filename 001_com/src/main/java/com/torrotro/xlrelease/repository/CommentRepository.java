/*
 * Each operation loads the whole release named by the release part of the id and finds the task as
 * the parent id of the comment id. Writes change that task's comment list in the loaded release
 * and then store the release again with releaseRepository.update. A change that skips this last
 * step stays in memory only. Reads take the same path without writing.
 */
package com.torrotro.xlrelease.repository;

import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.xlrelease.domain.Comment;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

import scala.collection.Seq;
import scala.jdk.javaapi.CollectionConverters;

/**
 * Comments, stored with their task in the document of the release; the task is found from the comment id.
 */
@Repository
public class CommentRepository {

    private final ReleaseRepository releaseRepository;

    @Autowired
    public CommentRepository(ReleaseRepository releaseRepository) {
        this.releaseRepository = releaseRepository;
    }

    public Comment findById(String commentId) {
        // Throws NotFoundException when no comment of that task carries the id.
        return find(taskOf(releaseRepository.findById(Ids.releaseIdFrom(commentId)), commentId).getComments(), commentId);
    }

    public Seq<Comment> findByTask(String taskId) {
        // The release is found from the task id itself, and the task's Java list is handed back as
        // a Scala Seq.
        return CollectionConverters.asScala(releaseRepository.findById(Ids.releaseIdFrom(taskId)).getTask(taskId).getComments()).toSeq();
    }

    /**
     * Gives the task the comments stored for it.
     */
    public void decorate(Task task) {
        // Clearing first makes this a replacement, so decorating the same task twice does not
        // double its comments.
        task.getComments().clear();
        task.getComments().addAll(CollectionConverters.asJava(findByTask(task.getId())));
    }

    public void create(Comment comment) {
        Release release = releaseRepository.findById(Ids.releaseIdFrom(comment.getId()));
        taskOf(release, comment.getId()).getComments().add(comment);
        releaseRepository.update(null, release);
    }

    public void update(String commentId, String text) {
        Release release = releaseRepository.findById(Ids.releaseIdFrom(commentId));
        find(taskOf(release, commentId).getComments(), commentId).setText(text);
        releaseRepository.update(null, release);
    }

    public void delete(Comment comment) {
        Release release = releaseRepository.findById(Ids.releaseIdFrom(comment.getId()));
        // Removal goes by id, so a comment that is not there removes nothing, yet the release is
        // still written.
        taskOf(release, comment.getId()).getComments().removeIf(c -> comment.getId().equals(c.getId()));
        releaseRepository.update(null, release);
    }

    private static Task taskOf(Release release, String commentId) {
        // The task is the item whose id is the comment id's parent id.
        return release.getTask(Ids.getParentId(commentId));
    }

    private static Comment find(List<Comment> comments, String commentId) {
        return comments.stream().filter(comment -> commentId.equals(comment.getId())).findFirst()
                .orElseThrow(() -> new NotFoundException("Comment [%s] not found", commentId));
    }
}
