/*
 * Creates, edits, extends and deletes the comments on a task, keeping the task's in-memory comment
 * list, CommentRepository and the event bus in step. Text is fitted to the task's maximum comment
 * size by CommentServiceHelper, given a prefix for manual or script comments and a shared suffix.
 * appendComment serves script output: the first call creates a comment and returns its id, and
 * later calls with that id append to the same comment.
 */
package com.torrotro.xlrelease.service;

import com.codahale.metrics.annotation.Timed;
import com.torrotro.deployit.booter.local.utils.Strings;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.builder.CommentBuilder;
import com.torrotro.xlrelease.domain.Comment;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.events.CommentCreatedEvent;
import com.torrotro.xlrelease.domain.events.CommentDeletedEvent;
import com.torrotro.xlrelease.domain.events.CommentUpdatedEvent;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.repository.CommentRepository;
import com.torrotro.xlrelease.user.User;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

import scala.collection.JavaConverters;

import static com.torrotro.xlrelease.repository.CiCloneHelper.cloneCi;
import static java.lang.String.format;

@Repository
public class CommentService {

    /**
     * format turns each %n into the platform line separator. The script prefix points readers to
     * the script_output.log attachment, while the manual prefix does not.
     */
    public static final String COMMENT_PREFIX_SCRIPT = format("This comment was too long and has been cut off at the end. See the `script_output.log` attachment for the full log.%n%n---%n%n");
    public static final String COMMENT_PREFIX_MANUAL = format("This comment was too long and has been cut off at the end.%n%n---%n%n");
    public static final String COMMENT_SUFFIX = format("%n%n---%n%n[...truncated...]");

    private static final Logger logger = LoggerFactory.getLogger(CommentService.class);

    private final CiIdService ciIdService;
    private final XLReleaseEventBus eventBus;
    private final CommentRepository commentRepository;


    @Autowired
    public CommentService(CiIdService ciIdService, XLReleaseEventBus eventBus, CommentRepository commentRepository) {
        this.ciIdService = ciIdService;
        this.eventBus = eventBus;
        this.commentRepository = commentRepository;
    }

    @Timed
    public Comment create(Task task, Comment comment) {
        return createComment(task, comment.getText(), comment.getAuthor(), false, COMMENT_PREFIX_MANUAL);
    }

    @Timed
    public Comment create(Task task, String text, User author, boolean notify) {
        return createComment(task, text, author, notify, COMMENT_PREFIX_MANUAL);
    }

    /**
     * Nothing is written or published when the new text equals the stored text. The clone is taken
     * before the text changes, so task.updateComment and the event receive both the old and the
     * new comment. Only the text is sent to the repository.
     */
    @Timed
    public Comment update(Task task, String commentId, String text) {
        Comment comment = commentRepository.findById(commentId);
        Comment original = cloneCi(comment);
        int maxCommentSize = task.getMaxCommentSize();
        if (!text.equals(comment.getText())) {
            CommentServiceHelper.updateCommentText(comment, text, maxCommentSize, COMMENT_PREFIX_MANUAL, COMMENT_SUFFIX);
            task.updateComment(original, comment);
            commentRepository.update(comment.getId(), comment.getText());
            eventBus.publish(new CommentUpdatedEvent(task, original, comment));
        }
        return comment;
    }

    /**
     * A blank id starts a new comment authored as LOG_OUTPUT with the script prefix; otherwise the
     * text is appended to the stored comment. Any exception is logged as a warning and not
     * rethrown, so the caller gets back the id it passed in if creation failed. For example, a
     * first call with a null id returns the new comment's id, which the next call should pass
     * back.
     */
    @Timed
    public String appendComment(Task task, String commentId, String commentText) {
        String updatedCommentId=commentId;
        try {
            int maxCommentSize = task.getMaxCommentSize();
            if (Strings.isBlank(updatedCommentId)) {
                Comment comment = createComment(task, commentText, User.LOG_OUTPUT, false, COMMENT_PREFIX_SCRIPT);
                updatedCommentId = comment.getId();
            } else {
                Comment comment = commentRepository.findById(updatedCommentId);
                Comment original = cloneCi(comment);
                CommentServiceHelper.appendCommentText(comment, commentText, maxCommentSize, COMMENT_PREFIX_SCRIPT, COMMENT_SUFFIX);
                task.updateComment(original, comment);
                commentRepository.update(comment.getId(), comment.getText());
                eventBus.publish(new CommentUpdatedEvent(task, original, comment));
            }
        } catch(Exception exception) {
            logger.warn("Unable to update XL Release task: '{}'", task.getId(), exception);
        }
        return updatedCommentId;
    }

    /**
     * The SYSTEM user, compared by identity, becomes a null author name; any other user is stored
     * by its name.
     */
    private Comment createComment(Task task, String commentText, User author, boolean notify, String prefix) {
        String commentAuthor = (author == User.SYSTEM) ? null : author.getName();
        return createComment(task, commentText, commentAuthor, notify, prefix);
    }

    /**
     * The comment joins the task's list before it is persisted, and the event carries the author
     * name and the notify flag.
     */
    private Comment createComment(Task task, String commentText, String commentAuthor, boolean notify, String prefix) {
        Comment comment = buildComment(task, commentText, commentAuthor, new Date(), prefix, COMMENT_SUFFIX);
        task.getComments().add(comment);
        logger.debug("Creating comment: {}", comment);
        commentRepository.create(comment);
        eventBus.publish(new CommentCreatedEvent(task, comment, commentAuthor, notify));
        return comment;
    }

    /**
     * Builds an empty comment with an id unique under the task id and the task's size limit. The
     * text is then applied through appendCommentText, so new comments are fitted to size the same
     * way appended text is. It neither persists the comment nor adds it to the task.
     */
    public Comment buildComment(Task task, String commentText, String author, Date creationDate, String prefix, String suffix) {
        int maxCommentSize = task.getMaxCommentSize();
        Comment comment = CommentBuilder.newComment()
                .withId(ciIdService.getUniqueId(Type.valueOf(Comment.class), task.getId()))
                .withCreationDate(creationDate)
                .withLimit(maxCommentSize)
                .withAuthor(author)
                .build();

        CommentServiceHelper.appendCommentText(comment, commentText, maxCommentSize, prefix, suffix);
        return comment;
    }

    public void decorate(Task task) {
        commentRepository.decorate(task);
    }

    /**
     * The Scala sequence from the repository is exposed as a java.util.List through
     * JavaConverters.
     */
    public List<Comment> findByTask(String taskId) {
        return JavaConverters.seqAsJavaList(commentRepository.findByTask(taskId));
    }

    @Timed
    public void delete(Task task, String commentId) {
        Comment comment = commentRepository.findById(commentId);
        commentRepository.delete(comment);
        eventBus.publish(new CommentDeletedEvent(task, comment));
    }

}
