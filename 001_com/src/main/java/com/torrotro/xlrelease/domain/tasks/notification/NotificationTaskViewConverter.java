/*
 * Converts notification tasks between their domain form and the full task view, adding mail fields
 * on top of what the base converter maps. toFullView copies the addresses, subject, body, and
 * sender and recipient settings onto the base view. fromView builds a new task from those same
 * view fields through the notification task builder.
 */
package com.torrotro.xlrelease.domain.tasks.notification;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.builder.NotificationTaskBuilder;
import com.torrotro.xlrelease.builder.TaskBuilder;
import com.torrotro.xlrelease.domain.NotificationTask;
import com.torrotro.xlrelease.domain.notification.MailPriority;
import com.torrotro.xlrelease.views.TaskFullView;
import com.torrotro.xlrelease.views.VariableOrPasswordView;
import com.torrotro.xlrelease.views.converters.BaseTaskViewConverter;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class NotificationTaskViewConverter extends BaseTaskViewConverter<NotificationTask> {

    @Override
    public TaskFullView toFullView(NotificationTask task, List<Type> allowedTaskTypesForAuthenticatedUser) {
        TaskFullView view = super.toFullView(task, allowedTaskTypesForAuthenticatedUser);
        view.setAddresses(task.getAddresses());
        view.setSubject(task.getSubject());
        view.setBody(task.getBody());
        view.setReplyTo(task.getReplyTo());
        view.setFrom(task.getFrom());
        view.setUsername(task.getSenderUsername());
        // The sender password is wrapped in a VariableOrPasswordView, and fromView unwraps it
        // again with variableOrValue.
        view.setPassword(new VariableOrPasswordView(task.getSenderPassword()));
        view.setBcc(task.getBcc());
        view.setCc(task.getCc());
        // Priority is optional. When it is set, its importance text is lowercased; when it is
        // absent, the view's mail priority is left unset.
        if (task.getPriority() != null) {
            view.setMailPriority(task.getPriority().getImportance().toLowerCase());
        }
        return  view;
    }

    @Override
    protected NotificationTask fromView(TaskFullView view) {
        NotificationTaskBuilder builder = TaskBuilder.newNotificationTask()
                .withAddresses(view.getAddresses())
                .withSubject(view.getSubject())
                .withBody(view.getBody())
                .withReplyTo(view.getReplyTo())
                .withFrom(view.getFrom())
                .withSenderUsername(view.getUsername())
                .withSenderPassword(view.getPassword().variableOrValue())
                .withMailPriority(MailPriority.fromString(view.getMailPriority()));

        // Bcc and cc are passed to the builder only when present, so a null in the view leaves the
        // builder's own value in place.
        if (view.getBcc() != null)
            builder.withBcc(view.getBcc());

        if (view.getCc() != null)
            builder.withCc(view.getCc());

        return builder.build();
    }

    @Override
    protected Class<NotificationTask> getTaskClass() {
        return NotificationTask.class;
    }
}
