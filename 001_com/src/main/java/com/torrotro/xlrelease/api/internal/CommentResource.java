/*
 * Serves REST updates and deletions of task comments, and both follow the same gate before
 * delegating to ReleaseActorService. The task id is taken from the comment id, and the caller must
 * be allowed to comment on that task. After that, either task-edit permission on the owning
 * release or authorship of the comment is enough. An updated comment comes back converted to a
 * full CommentView.
 */
package com.torrotro.xlrelease.api.internal;

import com.codahale.metrics.annotation.Timed;
import com.torrotro.deployit.plumbing.id.IdParam;
import com.torrotro.deployit.security.PermissionDeniedException;
import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.domain.Comment;
import com.torrotro.xlrelease.repository.CommentRepository;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.user.User;
import com.torrotro.xlrelease.views.CommentView;
import com.torrotro.xlrelease.views.converters.CommentViewConverter;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

import static java.lang.String.format;

@Path("/comments")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@Controller
public class CommentResource {

    private ReleaseActorService releaseActorService;
    private PermissionChecker permissions;
    private CommentViewConverter commentViewConverter;
    private CommentRepository commentRepository;

    @Autowired
    public CommentResource(ReleaseActorService releaseActorService, PermissionChecker permissions,
                           CommentViewConverter commentViewConverter, CommentRepository commentRepository) {
        this.releaseActorService = releaseActorService;
        this.permissions = permissions;
        this.commentViewConverter = commentViewConverter;
        this.commentRepository = commentRepository;
    }

    @PUT
    @Timed
    @Path("{commentId}")
    public CommentView updateComment(@PathParam("commentId") @IdParam String commentId, CommentView commentView) {
        // The parent of a comment id is its task, and the release id is then taken from that task
        // id.
        String taskId = Ids.getParentId(commentId);
        permissions.checkIsAllowedToCommentOnTask(taskId);
        String releaseId = Ids.releaseIdFrom(taskId);
        // Because of short-circuiting, editors skip the repository lookup. Only non-editors have
        // the comment loaded so its author can be compared with the current user, ignoring case.
        // For example, an author stored as ADMIN passes when logged in as admin.
        if (!permissions.canEditTask(releaseId) && !commentRepository.findById(commentId).getAuthor().equalsIgnoreCase(User.AUTHENTICATED_USER.getName())) {
            throw PermissionDeniedException.withMessage(format("You cannot comment on task [%s]", taskId));
        }
        // Only the text from the request body is passed on; the other fields of the incoming view
        // are not applied.
        Comment comment = releaseActorService.updateComment(commentId, commentView.getText());
        return commentViewConverter.toFullView(comment);
    }

    @DELETE
    @Timed
    @Path("{commentId}")
    public void deleteComment(@PathParam("commentId") @IdParam String commentId, CommentView commentView) {
        String taskId = Ids.getParentId(commentId);
        permissions.checkIsAllowedToCommentOnTask(taskId);
        String releaseId = Ids.releaseIdFrom(taskId);
        // Same rule as for updates: release editors may delete any comment, while other commenters
        // may delete only their own.
        if (!permissions.canEditTask(releaseId) && !commentRepository.findById(commentId).getAuthor().equalsIgnoreCase(User.AUTHENTICATED_USER.getName())) {
            throw PermissionDeniedException.withMessage(format("You cannot delete comment on task [%s]", taskId));
        }
        releaseActorService.deleteComment(commentId);
    }
}
