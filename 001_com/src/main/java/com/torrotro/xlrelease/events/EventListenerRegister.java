/*
 * After the Spring context refreshes, subscribes two groups of listeners to XLReleaseEventBus. The
 * first group is the Spring beans annotated with this package's EventListener. The second is the
 * ServiceLoader-built XLReleaseEventListener list, injected by name from EventFactoryBeanConfig.
 */
package com.torrotro.xlrelease.events;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Component;

import static com.torrotro.xlrelease.events.EventFactoryBeanConfig.EVENT_FACTORY_BEAN;

@Component
public class EventListenerRegister {
    private static final Logger logger = LoggerFactory.getLogger(EventListenerRegister.class);

    @Resource(name = EVENT_FACTORY_BEAN)
    private List<XLReleaseEventListener> eventListeners;

    @Autowired
    private XLReleaseEventBus eventBus;

    @org.springframework.context.event.EventListener(ContextRefreshedEvent.class)
    public void registerEventListeners(ContextRefreshedEvent event) {
        logger.debug("Registering event listeners.");
        ApplicationContext ctx = event.getApplicationContext();
        // Keys are bean names and go unused; only the bean instances are registered.
        Map<String, Object> listeners = ctx.getBeansWithAnnotation(EventListener.class);
        listeners.forEach((key, listener) -> {
            eventBus.register(listener);
        });

        // ServiceLoader creates these instances outside Spring, so their fields are autowired from
        // the context before subscribing; without that step, their injected dependencies would
        // stay null.
        eventListeners.forEach(l -> {
            ctx.getAutowireCapableBeanFactory().autowireBean(l);
            eventBus.register(l);
        });
    }
}
