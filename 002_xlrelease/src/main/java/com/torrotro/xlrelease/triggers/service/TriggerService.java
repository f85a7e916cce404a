/*
 * Manages triggers kept in the ConfigurationRepository with ids under their template. Create and
 * update run four validators, store the trigger and append an activity row; delete removes the
 * trigger and then its rows. Enable and disable touch only triggers whose flag differs and return
 * those ids. runNowTrigger creates a release from a ReleaseTrigger's template, starts it and logs
 * the outcome. The service subscribes to the event bus so that deleting a template deletes its
 * triggers, and listing filters, checks permissions, sorts and pages in memory.
 */
package com.torrotro.xlrelease.triggers.service;

import com.google.common.base.Strings;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage;
import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.api.v1.filter.TriggerFilters;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.ReleaseTrigger;
import com.torrotro.xlrelease.domain.Trigger;
import com.torrotro.xlrelease.domain.events.TemplateDeletingAction;
import com.torrotro.xlrelease.events.Subscribe;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.repository.ConfigurationRepository;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.ReleaseRepository;
import com.torrotro.xlrelease.service.CiIdService;
import com.torrotro.xlrelease.service.ReleaseService;
import com.torrotro.xlrelease.triggers.activity.TriggerActivityLogsService;
import com.torrotro.xlrelease.triggers.event_based.validators.EventBasedTriggerValidator;
import com.torrotro.xlrelease.triggers.scheduled.validators.ReleaseTriggerValidator;
import com.torrotro.xlrelease.triggers.scheduled.validators.ScheduledTriggerValidator;
import com.torrotro.xlrelease.triggers.scheduled.validators.TriggerValidator;
import com.torrotro.xlrelease.triggers.security.TriggerPermissionChecker;
import com.torrotro.xlrelease.user.User;
import com.torrotro.xlrelease.view.ReleaseTriggerOverview;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

import static com.torrotro.xlrelease.triggers.activity.TriggerActivityLogsService.RELEASE_CREATED;
import static com.torrotro.xlrelease.triggers.activity.TriggerActivityLogsService.TRIGGER_CREATED;
import static com.torrotro.xlrelease.triggers.activity.TriggerActivityLogsService.TRIGGER_DISABLED;
import static com.torrotro.xlrelease.triggers.activity.TriggerActivityLogsService.TRIGGER_ENABLED;
import static com.torrotro.xlrelease.triggers.activity.TriggerActivityLogsService.TRIGGER_FAILED;
import static com.torrotro.xlrelease.triggers.activity.TriggerActivityLogsService.TRIGGER_SKIPPED;
import static com.torrotro.xlrelease.triggers.activity.TriggerActivityLogsService.TRIGGER_UPDATED;

/**
 * The triggers of templates, stored beside the configurations with ids below their template. Running a release
 * trigger creates a release from its template and starts it; the changes and runs of a trigger go to its activity
 * log. The triggers of a template go with it when it is deleted.
 */
@Service
public class TriggerService {

    private final ConfigurationRepository configurationRepository;
    private final ReleaseRepository releaseRepository;
    private final ReleaseService releaseService;
    private final ReleaseActorService releaseActorService;
    private final CiIdService ciIdService;
    private final TriggerPermissionChecker triggerPermissions;
    private final TriggerActivityLogsService activityLogs;
    private final XLReleaseEventBus eventBus;
    /**
     * Each function returns its own messages, and validate gathers all of them, so a trigger with
     * no title and a bad template reports both problems at once.
     */
    private final List<Function<Trigger, List<ValidationMessage>>> validators = new ArrayList<>();

    @Autowired
    public TriggerService(ConfigurationRepository configurationRepository, ReleaseRepository releaseRepository, @Lazy ReleaseService releaseService,
                          @Lazy ReleaseActorService releaseActorService, CiIdService ciIdService, TriggerPermissionChecker triggerPermissions,
                          TriggerActivityLogsService activityLogs, XLReleaseEventBus eventBus, TriggerValidator triggerValidator,
                          ReleaseTriggerValidator releaseTriggerValidator, ScheduledTriggerValidator scheduledTriggerValidator,
                          EventBasedTriggerValidator eventBasedTriggerValidator) {
        this.configurationRepository = configurationRepository;
        this.releaseRepository = releaseRepository;
        this.releaseService = releaseService;
        this.releaseActorService = releaseActorService;
        this.ciIdService = ciIdService;
        this.triggerPermissions = triggerPermissions;
        this.activityLogs = activityLogs;
        this.eventBus = eventBus;
        // The order of adding here sets the order of the messages in the joined validation error.
        validators.add(triggerValidator::validate);
        validators.add(releaseTriggerValidator::validate);
        validators.add(scheduledTriggerValidator::validate);
        validators.add(eventBasedTriggerValidator::validate);
    }

    /**
     * Registering after construction lets templateDeleting receive TemplateDeletingAction events;
     * preDestroy deregisters so that a destroyed bean receives no more.
     */
    @PostConstruct
    public void postConstruct() {
        eventBus.register(this);
    }

    @PreDestroy
    public void preDestroy() {
        eventBus.deregister(this);
    }

    public Trigger findById(String triggerId) {
        // A missing id and an id of some other kind of configuration item both give the same
        // NotFoundException, so callers cannot tell the two apart.
        if (!configurationRepository.exists(triggerId)) {
            throw new NotFoundException("Trigger [%s] not found", triggerId);
        }
        ConfigurationItem ci = configurationRepository.read(triggerId);
        if (!(ci instanceof Trigger)) {
            throw new NotFoundException("Trigger [%s] not found", triggerId);
        }
        return (Trigger) ci;
    }

    /**
     * A page of the triggers that the user may view and that match the filters, by default in the order of their
     * titles.
     */
    public Page<ReleaseTriggerOverview> findBy(TriggerFilters filters, Pageable pageable) {
        // Every trigger is loaded and filtered in memory; the cheap filter runs before the
        // permission check, and each survivor's template title is looked up one at a time.
        List<ReleaseTriggerOverview> found = findAll().stream()
                .filter(trigger -> matches(trigger, filters))
                .filter(triggerPermissions::canViewTrigger)
                .map(trigger -> new ReleaseTriggerOverview(trigger, templateTitle(trigger)))
                .sorted(ordering(pageable.getSort()))
                .collect(Collectors.toList());
        // Paging happens after sorting the whole filtered list, and the total is the filtered
        // count; with 25 matches, offset 20 and size 10, the page holds 5 items and reports a
        // total of 25.
        List<ReleaseTriggerOverview> content = found.stream().skip(pageable.getOffset()).limit(pageable.getPageSize()).collect(Collectors.toList());
        return new PageImpl<>(content, pageable, found.size());
    }

    public Trigger addTrigger(Trigger trigger) {
        // The id is generated under the trigger's template before validation, so every validation
        // message already carries the new id.
        trigger.setId(ciIdService.getUniqueId(Type.valueOf(Trigger.class), templateOf(trigger)));
        validate(trigger);
        // Storing comes before logging, and a failed validation throws first, so nothing is stored
        // or logged.
        configurationRepository.create(trigger);
        activityLogs.log(trigger.getId(), TRIGGER_CREATED, String.format("Trigger '%s' created", trigger.getTitle()));
        return trigger;
    }

    /**
     * Replaces the stored trigger; it stays with its template.
     */
    public Trigger updateTrigger(Trigger trigger) {
        // findById throws NotFoundException for an unknown id before anything is changed.
        Trigger original = findById(trigger.getId());
        // A release trigger's template is reset to the stored one, so an update cannot move it to
        // another template; templateOf(original) prefers the stored template field and falls back
        // to the id.
        if (trigger instanceof ReleaseTrigger) {
            ((ReleaseTrigger) trigger).setTemplate(templateOf(original));
        }
        validate(trigger);
        configurationRepository.update(trigger);
        activityLogs.log(trigger.getId(), TRIGGER_UPDATED, String.format("Trigger '%s' updated", trigger.getTitle()));
        return trigger;
    }

    public void deleteTrigger(String triggerId) {
        // The lookup makes an unknown id fail with NotFoundException before the delete, and the
        // log rows go only after the trigger itself.
        findById(triggerId);
        configurationRepository.delete(triggerId);
        activityLogs.deleteLogs(triggerId);
    }

    public void updateTriggerStatus(String triggerId, boolean enabled) {
        // Uses the single-trigger setEnabled, which stores and logs even when the flag is already
        // set, unlike the list version.
        setEnabled(findById(triggerId), enabled);
    }

    /**
     * Enables the triggers, and returns the ids of those that were disabled.
     */
    public List<String> enableTriggers(List<String> triggerIds) {
        // All ids are looked up before any change is made, so one unknown id stops the batch with
        // nothing changed.
        return setEnabled(triggerIds.stream().map(this::findById).collect(Collectors.toList()), true);
    }

    public List<String> disableTriggers(List<String> triggerIds) {
        return setEnabled(triggerIds.stream().map(this::findById).collect(Collectors.toList()), false);
    }

    /**
     * Only triggers the user may edit are touched; the others are skipped silently instead of
     * failing.
     */
    public List<String> enableAllAccessibleTriggers() {
        return setEnabled(findAll().stream().filter(triggerPermissions::canEditTrigger).collect(Collectors.toList()), true);
    }

    public List<String> disableAllAccessibleTriggers() {
        return setEnabled(findAll().stream().filter(triggerPermissions::canEditTrigger).collect(Collectors.toList()), false);
    }

    /**
     * Creates a release from the template of the trigger and starts it, unless the template allows no other release
     * of its triggers while one runs.
     */
    public void runNowTrigger(String triggerId) {
        Trigger trigger = findById(triggerId);
        if (!(trigger instanceof ReleaseTrigger)) {
            throw new IllegalArgumentException(String.format("Trigger '%s' creates no releases", trigger.getTitle()));
        }
        ReleaseTrigger releaseTrigger = (ReleaseTrigger) trigger;
        // The release is named after the trigger when the trigger gives no release title of its
        // own.
        String title = Strings.isNullOrEmpty(releaseTrigger.getReleaseTitle()) ? trigger.getTitle() : releaseTrigger.getReleaseTitle();
        try {
            // The release goes into the template's folder, which Ids.findFolderId finds. A null
            // result is read as the template refusing another release of its triggers while one is
            // still running.
            Release release = releaseService.createFromTemplate(releaseTrigger.getTemplate(), Ids.findFolderId(releaseTrigger.getTemplate()), title,
                    Collections.emptyMap(), Collections.emptyList(), false, null, triggerId, null);
            if (release == null) {
                activityLogs.log(triggerId, TRIGGER_SKIPPED, "No release created: a release of this trigger's template is still running");
                return;
            }
            activityLogs.log(triggerId, RELEASE_CREATED, String.format("Release '%s' created [%s]", release.getTitle(), release.getId()));
            releaseActorService.startRelease(release.getId(), User.AUTHENTICATED_USER);
        } catch (RuntimeException e) {
            activityLogs.log(triggerId, TRIGGER_FAILED, e.getMessage());
            throw e;
        }
    }

    @Subscribe
    public void templateDeleting(TemplateDeletingAction action) {
        // The deleted template's id is normalized, matching the normalized form that templateOf
        // returns. Each match goes through deleteTrigger, so its log rows are removed as well.
        findAll().stream().filter(trigger -> Ids.normalizeId(action.templateId()).equals(templateOf(trigger)))
                .forEach(trigger -> deleteTrigger(trigger.getId()));
    }

    private List<Trigger> findAll() {
        // Every listing and bulk operation starts from this full set of stored triggers.
        return configurationRepository.findAllByTypeAndTitle(Type.valueOf(Trigger.class), null, null, false);
    }

    /**
     * Returns only the ids that changed: enabling three triggers of which two are already enabled
     * returns one id.
     */
    private List<String> setEnabled(List<Trigger> triggers, boolean enabled) {
        List<String> changed = new ArrayList<>();
        for (Trigger trigger : triggers) {
            if (trigger.isEnabled() != enabled) {
                setEnabled(trigger, enabled);
                changed.add(trigger.getId());
            }
        }
        return changed;
    }

    /**
     * Each changed trigger is stored and logged on its own, with no batching.
     */
    private void setEnabled(Trigger trigger, boolean enabled) {
        trigger.setEnabled(enabled);
        configurationRepository.update(trigger);
        activityLogs.log(trigger.getId(), enabled ? TRIGGER_ENABLED : TRIGGER_DISABLED,
                String.format("Trigger '%s' %s", trigger.getTitle(), enabled ? "enabled" : "disabled"));
    }

    private void validate(Trigger trigger) {
        // flatMap keeps the messages of every validator, and only their text survives; the
        // property names are dropped.
        List<String> messages = validators.stream().flatMap(validator -> validator.apply(trigger).stream())
                .map(ValidationMessage::getMessage).collect(Collectors.toList());
        if (!messages.isEmpty()) {
            // All problems become one IllegalArgumentException, for example "A trigger needs a
            // title; 'null' is no template".
            throw new IllegalArgumentException(String.join("; ", messages));
        }
    }

    private static String templateOf(Trigger trigger) {
        // For a ReleaseTrigger the template field wins over the id. A trigger with neither gives
        // null, which no folder or template filter matches.
        if (trigger instanceof ReleaseTrigger && !Ids.isNullId(((ReleaseTrigger) trigger).getTemplate())) {
            return Ids.normalizeId(((ReleaseTrigger) trigger).getTemplate());
        }
        return Ids.isNullId(trigger.getId()) ? null : Ids.releaseIdFrom(trigger.getId());
    }

    private String templateTitle(Trigger trigger) {
        String template = templateOf(trigger);
        // A missing template gives a null title, which the templateTitle ordering puts last.
        return template != null && releaseRepository.exists(template) ? releaseRepository.getTitle(template) : null;
    }

    private boolean matches(Trigger trigger, TriggerFilters filters) {
        String template = templateOf(trigger);
        // The folder filter matches by id prefix followed by Ids.SEPARATOR, so triggers in
        // subfolders match too. The title filter is a case-insensitive substring match, and a null
        // enabled filter accepts both states.
        return (Ids.isNullId(filters.getFolderId()) || (template != null && template.startsWith(Ids.normalizeId(filters.getFolderId()) + Ids.SEPARATOR)))
                && (Ids.isNullId(filters.getTemplateId()) || Ids.normalizeId(filters.getTemplateId()).equals(template))
                && (Strings.isNullOrEmpty(filters.getTitle()) || (trigger.getTitle() != null && trigger.getTitle().toLowerCase().contains(filters.getTitle().toLowerCase())))
                && (filters.getTriggerTypes().isEmpty() || filters.getTriggerTypes().contains(trigger.getType().toString()))
                && (filters.getEnabled() == null || filters.getEnabled() == trigger.isEnabled());
    }

    private static Comparator<ReleaseTriggerOverview> ordering(Sort sort) {
        Comparator<ReleaseTriggerOverview> comparator = null;
        // An unsorted pageable sorts by title ascending, and each further order only breaks ties
        // left by the ones before it.
        for (Sort.Order order : sort.isSorted() ? sort.toList() : List.of(Sort.Order.asc("title"))) {
            Comparator<ReleaseTriggerOverview> next;
            switch (order.getProperty()) {
                case "enabled":
                    next = Comparator.comparing(ReleaseTriggerOverview::isEnabled);
                    break;
                case "triggerType":
                    next = Comparator.comparing(ReleaseTriggerOverview::getTriggerType);
                    break;
                case "templateTitle":
                    next = Comparator.comparing(ReleaseTriggerOverview::getTemplateTitle, Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER));
                    break;
                // "title" and any unknown property both sort by title, so an unsupported sort key
                // never fails. Titles compare case-insensitively with nulls last.
                default:
                    next = Comparator.comparing(ReleaseTriggerOverview::getTitle, Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER));
            }
            // reversed also flips the null handling, so a descending title or template sort puts
            // nulls first.
            next = order.isDescending() ? next.reversed() : next;
            comparator = comparator == null ? next : comparator.thenComparing(next);
        }
        return comparator;
    }
}
