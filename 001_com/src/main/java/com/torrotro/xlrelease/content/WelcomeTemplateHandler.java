/*
 * Starts tutorial releases for a user when a StartWelcomeReleaseEvent arrives on the event bus. It
 * registers with the bus after construction and deregisters before destruction, and hands each
 * event to the scheduler so the work runs off the event delivery path. Every user gets a welcome
 * release; admins also get a configuration release. Each release is created from a fixed sample
 * template, but only if that template exists, and is then started at once.
 */
package com.torrotro.xlrelease.content;

import com.google.common.collect.Lists;
import com.torrotro.deployit.plumbing.scheduler.Scheduler;
import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.StartWelcomeReleaseEvent;
import com.torrotro.xlrelease.events.Subscribe;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.security.XLReleasePermissions;
import com.torrotro.xlrelease.service.ReleaseService;
import com.torrotro.xlrelease.user.User;
import com.torrotro.xlrelease.views.ReleaseForm;
import com.torrotro.xlrelease.views.UserView;
import com.torrotro.xlrelease.views.VariableView;
import com.torrotro.xlrelease.views.converters.ReleaseFormConverter;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WelcomeTemplateHandler {
    private static final Logger logger = LoggerFactory.getLogger(WelcomeTemplateHandler.class);
    private final ReleaseService releaseService;
    private final ReleaseActorService releaseActorService;
    private final XLReleaseEventBus eventBus;
    private final Scheduler scheduler;
    private final ReleaseFormConverter releaseFormConverter;

    @Autowired
    public WelcomeTemplateHandler(ReleaseService releaseService, ReleaseActorService releaseActorService, XLReleaseEventBus eventBus, Scheduler scheduler, ReleaseFormConverter releaseFormConverter) {
        this.releaseService = releaseService;
        this.releaseActorService = releaseActorService;
        this.eventBus = eventBus;
        this.scheduler = scheduler;
        this.releaseFormConverter = releaseFormConverter;
    }

    @Subscribe
    public void startWelcomeReleaseAsync(StartWelcomeReleaseEvent startWelcomeReleaseEvent) {
        // The event's user and name are read inside the task, when the scheduler runs it.
        scheduler.execute(() -> startWelcomeRelease(startWelcomeReleaseEvent.getWelcomeUser(), startWelcomeReleaseEvent.getFullName()));
    }

    private void startWelcomeRelease(String username, String fullName) {
        startRelease(username, "Applications/FolderSamplesAndTutorials/ReleaseTemplate_welcome", "Welcome " + fullName, fullName);

        // The admin check uses only the username, so the welcome release is already started when
        // this runs.
        if (XLReleasePermissions.isAdmin(username)) {
            startRelease(username, "Applications/FolderSamplesAndTutorials/ReleaseTemplate_configure", "Configure Release", fullName);
        }
    }

    /**
     * A missing template is logged and skipped without an error, so the other release in
     * startWelcomeRelease still goes ahead.
     */
    private void startRelease(String username, String templateId, String title, String fullName) {
        if (!releaseService.exists(templateId)) {
            logger.info("Skipping creation of welcome release because template {} is not in the repository", templateId);
            return;
        }
        ReleaseForm releaseData = new ReleaseForm();
        releaseData.setOwner(new UserView(username, fullName));
        // Only hour and minute are set, so seconds and millis stay as they are now; at 18:10 the
        // scheduled start is 17:00 today, already past, and at 09:30 it is 17:00 later that day.
        releaseData.setScheduledStartDate(new DateTime().withHourOfDay(17).withMinuteOfHour(0).toDate());
        // Due seven days after today at 17:00, for example Monday 09:30 gives the next Monday at
        // 17:00.
        releaseData.setDueDate(new DateTime().plusDays(7).withHourOfDay(17).withMinuteOfHour(0).toDate());
        releaseData.setTitle(title);
        // Fills the template's ${user} variable with the username.
        releaseData.setVariables(Lists.newArrayList(new VariableView("${user}", username)));
        // The template is loaded only to copy its tags onto the new release.
        Release sourceTemplate = releaseService.findById(templateId);
        releaseData.setTags(sourceTemplate.getTags());
        Release welcomeRelease = releaseService.createFromTemplate(templateId, releaseFormConverter.toRelease(releaseData));
        // Started as the generic authenticated user rather than as the welcome user, who is only
        // the owner.
        releaseActorService.startRelease(welcomeRelease.getId(), User.AUTHENTICATED_USER);
    }

    @PostConstruct
    public void postConstruct() {
        eventBus.register(this);
    }

    @PreDestroy
    public void preDestroy() {
        eventBus.deregister(this);
    }
}
