/*
 * Listens on the event bus for executed releases and, for releases created from a trigger, lowers
 * the running-release count kept for their origin template through ReleaseActorService. The bean
 * registers itself once construction finishes and deregisters before destruction. @Lazy(false)
 * makes Spring create it eagerly, so the subscription exists from startup rather than from first
 * use.
 */
package com.torrotro.xlrelease.triggers;

import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.domain.events.ReleaseExecutedEvent;
import com.torrotro.xlrelease.events.Subscribe;
import com.torrotro.xlrelease.events.XLReleaseEventBus;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
@Lazy(false)
public class ReleaseTriggerSubscriber {
    private ReleaseActorService releaseActorService;
    private XLReleaseEventBus eventBus;

    @Autowired
    public ReleaseTriggerSubscriber(ReleaseActorService releaseActorService,
                                    XLReleaseEventBus eventBus) {
        this.releaseActorService = releaseActorService;
        this.eventBus = eventBus;
    }

    @PostConstruct
    public void postConstruct() {
        eventBus.register(this);
    }

    @PreDestroy
    public void preDestroy() {
        eventBus.deregister(this);
    }

    @Subscribe
    public void releaseExecuted(ReleaseExecutedEvent releaseExecutedEvent) {
        // Releases not created from a trigger are ignored, so only trigger-started runs change the
        // count.
        if (releaseExecutedEvent.release().isCreatedFromTrigger()) {
            String originTemplateId = releaseExecutedEvent.release().getOriginTemplateId();
            releaseActorService.decrementRunningReleasesCount(originTemplateId);
        }
    }
}
