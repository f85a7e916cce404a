/*
 * Wraps an MBassador message bus as the application's EventBus. Listeners subscribe and
 * unsubscribe through it, and each published event first gets its username set from the
 * authenticated user. Failures raised by handlers go to handleError, which the bus receives at
 * construction. publish reports those failures only through logging, while publishAndFailOnError
 * also rethrows a handler's runtime exception to the caller.
 */
package com.torrotro.xlrelease.events;

import com.torrotro.xlrelease.domain.events.EventBus;
import com.torrotro.xlrelease.domain.events.XLReleaseEvent;
import com.torrotro.xlrelease.user.User;
import com.torrotro.xlrelease.validation.XlrValidationsFailedException;

import java.lang.reflect.InvocationTargetException;

import net.engio.mbassy.bus.IMessagePublication;
import net.engio.mbassy.bus.MBassador;
import net.engio.mbassy.bus.error.PublicationError;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class XLReleaseEventBus implements EventBus {
    private static final Logger logger = LoggerFactory.getLogger(XLReleaseEventBus.class);

    private MBassador bus = new MBassador(this::handleError);

    @Override
    public void register(final Object listener) {
        bus.subscribe(listener);
    }

    @Override
    public void deregister(final Object listener) {
        bus.unsubscribe(listener);
    }

    @Override
    public void publish(XLReleaseEvent event) {
        fillUsername(event);
        logger.debug("Publishing event [{}]", event);
        bus.publish(event);
    }

    public void publishAndFailOnError(XLReleaseEvent event) {
        fillUsername(event);
        IMessagePublication pub = bus.publish(event);
        // Handlers are invoked reflectively, so a failure usually arrives wrapped in an
        // InvocationTargetException, and the runtime exception inside it is rethrown unchanged. A
        // checked cause matches neither branch, so the method then returns normally.
        if (pub.hasError()) {
            Throwable cause = pub.getError().getCause();
            // unwrap runtime exceptions thrown by the handler method
            if (cause instanceof InvocationTargetException) {
                Throwable target = ((InvocationTargetException) cause).getTargetException();
                if (target instanceof RuntimeException) {
                    throw (RuntimeException) target;
                }
            }
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
        }
    }

    public boolean hasPendingMessages() {
        return bus.hasPendingMessages();
    }

    private void fillUsername(XLReleaseEvent event) {
        final String userName = User.AUTHENTICATED_USER.getName();
        // Events published while no user name is available are attributed to SYSTEM.
        event.username_$eq(userName != null ? userName : "SYSTEM");
    }

    private void handleError(PublicationError error) {
        // A validation failure nested two causes deep is logged as its message alone, without a
        // stack trace. Any other cause is logged together with its stack trace.
        if (null != error.getCause() && error.getCause().getCause() instanceof XlrValidationsFailedException) {
            logger.error(error.getCause().getCause().getMessage());
        } else if (null != error.getCause()) {
            logger.error(error.getMessage(), error.getCause());
        } else {
            logger.error(error.toString());
        }
    }
}
