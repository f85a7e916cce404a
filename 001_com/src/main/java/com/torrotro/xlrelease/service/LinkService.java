/*
 * Creates and removes links between two tasks that sit directly inside the same parallel group.
 * Creation looks up the container, source and target through TaskService and builds a link with a
 * new id under the container. It then checks that the group has not started, that the link is not
 * a duplicate and that both ends are direct children of the group. Only then does it add the link
 * to the group's set, persist it and publish a creation event. Deletion removes the link from its
 * group and may flag the target task, then persists the removal and publishes the collected events
 * only afterwards.
 */
package com.torrotro.xlrelease.service;

import com.codahale.metrics.annotation.Timed;
import com.google.common.base.Preconditions;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.builder.LinkBuilder;
import com.torrotro.xlrelease.domain.Link;
import com.torrotro.xlrelease.domain.ParallelGroup;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.events.LinkCreatedEvent;
import com.torrotro.xlrelease.domain.events.LinkDeletedEvent;
import com.torrotro.xlrelease.domain.events.TaskUpdatedEvent;
import com.torrotro.xlrelease.domain.events.XLReleaseEvent;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.repository.CiCloneHelper;
import com.torrotro.xlrelease.repository.LinkRepository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class LinkService {

    private static final Logger logger = LoggerFactory.getLogger(LinkService.class);
    private CiIdService ciIdService;
    private TaskService taskService;
    private XLReleaseEventBus eventBus;
    private LinkRepository linkRepository;

    @Autowired
    public LinkService(CiIdService ciIdService, TaskService taskService, XLReleaseEventBus eventBus, LinkRepository linkRepository) {
        this.ciIdService = ciIdService;
        this.taskService = taskService;
        this.eventBus = eventBus;
        this.linkRepository = linkRepository;
    }

    @Timed
    public Link create(String containerId, String sourceId, String targetId) {
        Task container = taskService.getTaskWithoutDecoration(containerId);
        Task source = taskService.getTaskWithoutDecoration(sourceId);
        Task target = taskService.getTaskWithoutDecoration(targetId);

        // The id is requested before any of the checks below run, so getUniqueId is called even
        // when a check then rejects the link.
        Link link = LinkBuilder.newLink().withId(ciIdService.getUniqueId(Type.valueOf(Link.class), containerId)).withSource(source).withTarget(target).build();

        // check the link
        Preconditions.checkArgument(container instanceof ParallelGroup, "You can't add a link to a container that's not a parallel group.");
        Preconditions.checkState(!container.hasBeenStarted(), "You can't add a link to a container that has already been started.");
        // uniqueLinkWithinContainer casts the container to ParallelGroup, so it depends on the
        // instanceof check above having passed first; moving it earlier would replace the clear
        // message with a ClassCastException for non-group containers.
        Preconditions.checkState(uniqueLinkWithinContainer(container, link), "You can't add the same link twice within a parallel group.");
        Preconditions.checkArgument(source.getContainer().equals(container), "You can't add a link whose source isn't a direct child of the container.");
        Preconditions.checkArgument(target.getContainer().equals(container), "You can't add a link whose target isn't a direct child of the container.");

        ParallelGroup parallelGroup = (ParallelGroup) container;
        LockedTaskOperationChecks.checkCreateTaskLink(parallelGroup);

        // modify the object model
        parallelGroup.getLinks().add(link);
        // Both sides of the relation are set in memory before the repository call, so the group
        // holds the link and the link points back to the group when it is persisted.
        link.setParallelGroup(parallelGroup);
        linkRepository.create(link);
        eventBus.publish(new LinkCreatedEvent(link));
        return link;
    }

    @Timed
    public void delete(String linkId) {
        try {
            Link link = linkRepository.findById(linkId);
            ParallelGroup parallelGroup = link.getParallelGroup();
            Preconditions.checkState(!parallelGroup.hasBeenStarted(), "Can't remove a link from a container that has already been started");
            LockedTaskOperationChecks.checkRemoveTaskLink(parallelGroup);

            Task target = link.getTarget();

            List<XLReleaseEvent> events = new ArrayList<>();
            events.add(new LinkDeletedEvent(link));
            // When the target is not already waiting for its scheduled start date, it is switched
            // to wait, and a TaskUpdatedEvent pairs a clone taken before the change with the
            // changed task; otherwise only the deletion event is sent.
            boolean isTargetNeedUpdate = !target.isWaitForScheduledStartDate();
            if (isTargetNeedUpdate) {
                Task original = CiCloneHelper.cloneCi(target);
                target.setWaitForScheduledStartDate(true);
                events.add(new TaskUpdatedEvent(original, target));
            }

            Set<Link> links = link.getParallelGroup().getLinks();
            // The group's set is rebuilt without the link whose id matches, so the match depends
            // only on ids and not on Link's equals or hashCode.
            Set<Link> newLinks = links.stream().filter(l -> !l.getId().equals(link.getId())).collect(Collectors.toSet());
            link.getParallelGroup().setLinks(newLinks);

            linkRepository.delete(link);

            // Events are published only after the repository delete returns, so a delete that
            // throws publishes none of them.
            events.forEach(eventBus::publish);
        } catch (NotFoundException e) {
            logger.debug(String.format("Link with id %s not found in repository, skipping delete", linkId) );
        }
    }

    /**
     * Two links count as the same when both source and target match under Objects.equals; ids are
     * not compared, so a new link with a fresh id is still rejected for an existing pair. Example:
     * an existing A to B link blocks a second A to B, but B to A is allowed.
     */
    private boolean uniqueLinkWithinContainer(Task container, Link newLink) {
        Collection<Link> links = ((ParallelGroup) container).getLinks();
        // if same equivalent link is already present don't add new one
        for (Link link : links) {
            if (Objects.equals(newLink.getSource(), link.getSource()) && Objects.equals(newLink.getTarget(), link.getTarget()))
                return false;
        }
        return true;
    }

}
