/*
 * Manages facets, which are kept inside the tasks of a release. Each call derives the release id
 * from a facet id or target id, loads the release, finds or changes the facet in a task's facet
 * list and saves the whole release. Lookups by facet id scan the facets of every task in the
 * release. A reporting record can be created once for each configuration facet of its task, each
 * copy filled from that facet and created through the same create path.
 */
package com.torrotro.xlrelease.service;

import com.codahale.metrics.annotation.Timed;
import com.google.common.base.Strings;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.api.v1.forms.FacetFilters;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.facet.ConfigurationFacet;
import com.torrotro.xlrelease.domain.facet.Facet;
import com.torrotro.xlrelease.domain.facet.TaskReportingRecord;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.ReleaseRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import static com.torrotro.deployit.checks.Checks.checkArgument;
import static com.torrotro.xlrelease.repository.CiCloneHelper.cloneCi;

/**
 * The facets of tasks: each kept in the task it targets, with an id below that task.
 */
@Service
public class FacetService {

    private final ReleaseRepository releaseRepository;
    private final CiIdService ciIdService;

    @Autowired
    public FacetService(ReleaseRepository releaseRepository, CiIdService ciIdService) {
        this.releaseRepository = releaseRepository;
        this.ciIdService = ciIdService;
    }

    @Timed
    public Facet get(String facetId) {
        Release release = releaseRepository.findById(Ids.releaseIdFrom(facetId));
        return find(release, facetId);
    }

    /**
     * Adds the facet to the task it targets.
     */
    @Timed
    public Facet create(Facet facet) {
        // The target must be a non-empty task id; a phase or release id fails here.
        checkArgument(!Strings.isNullOrEmpty(facet.getTargetId()) && Ids.isTaskId(facet.getTargetId()), "A facet needs a task as its target");
        Release release = releaseRepository.findById(Ids.releaseIdFrom(facet.getTargetId()));
        Task task = release.getTask(facet.getTargetId());
        // The facet takes the task's own id as its target, so stored target ids have the form that
        // search and find compare against.
        facet.setTargetId(task.getId());
        // The facet id is generated under the task id, which ties it to the task's release for
        // later lookups.
        facet.setId(ciIdService.getUniqueId(Type.valueOf(Facet.class), task.getId()));
        task.getFacets().add(facet);
        releaseRepository.update(null, release);
        return facet;
    }

    /**
     * Creates the record once for each configuration facet of its task, with the values of the properties that the
     * record leaves empty taken from that facet; without configuration facets, creates the record as it is.
     */
    @Timed
    public List<TaskReportingRecord> createApplyingConfiguration(TaskReportingRecord record, boolean applyTaskAttributes) {
        // With applyTaskAttributes false, or with a task that has no configuration facets, exactly
        // one record is created unchanged.
        List<Facet> configurations = applyTaskAttributes ? releaseRepository.findById(Ids.releaseIdFrom(record.getTargetId()))
                .getTask(record.getTargetId()).getFacets().stream().filter(facet -> facet instanceof ConfigurationFacet).collect(Collectors.toList())
                : List.of();
        if (configurations.isEmpty()) {
            return List.of((TaskReportingRecord) create(record));
        }
        List<TaskReportingRecord> created = new ArrayList<>();
        for (Facet configuration : configurations) {
            // Each configuration facet gets a fresh clone, so the copies share no changes.
            TaskReportingRecord copy = cloneCi(record);
            for (PropertyDescriptor pd : configuration.getType().getDescriptor().getPropertyDescriptors()) {
                PropertyDescriptor target = copy.getType().getDescriptor().getPropertyDescriptor(pd.getName());
                // A property is copied only when the record has one of the same name and kind that
                // is still null, and targetId is never copied. A value the record already set
                // stays, and an empty one takes the facet's value.
                if (target != null && target.getKind() == pd.getKind() && target.get(copy) == null && !"targetId".equals(pd.getName())) {
                    target.set(copy, pd.get(configuration));
                }
            }
            created.add((TaskReportingRecord) create(copy));
        }
        return created;
    }

    @Timed
    public Facet update(ConfigurationFacet facet) {
        Release release = releaseRepository.findById(Ids.releaseIdFrom(facet.getId()));
        Facet original = find(release, facet.getId());
        // The stored target is kept, so an update cannot move a facet to another task; the new
        // facet takes the original's position in the list.
        facet.setTargetId(original.getTargetId());
        List<Facet> facets = release.getTask(original.getTargetId()).getFacets();
        facets.set(facets.indexOf(original), facet);
        releaseRepository.update(null, release);
        return facet;
    }

    @Timed
    public void delete(String facetId) {
        Release release = releaseRepository.findById(Ids.releaseIdFrom(facetId));
        Facet facet = find(release, facetId);
        release.getTask(facet.getTargetId()).getFacets().remove(facet);
        releaseRepository.update(null, release);
    }

    /**
     * The facets of the parent task, or those targeting the item, of the filtered types.
     */
    @Timed
    public List<Facet> search(FacetFilters filters) {
        // A parent id takes precedence over a target id, both for loading the release and for
        // choosing which facets to scan.
        String containerId = filters.getParentId() != null ? filters.getParentId() : filters.getTargetId();
        Release release = releaseRepository.findById(Ids.releaseIdFrom(containerId));
        Stream<Facet> facets = filters.getParentId() != null ? release.getTask(filters.getParentId()).getFacets().stream()
                : allFacets(release).filter(facet -> Ids.normalizeId(filters.getTargetId()).equals(facet.getTargetId()));
        // A null or empty type list keeps every facet; instanceOf also accepts subtypes of a
        // listed type.
        return facets.filter(facet -> filters.getTypes() == null || filters.getTypes().isEmpty()
                || filters.getTypes().stream().anyMatch(type -> facet.getType().instanceOf(type))).collect(Collectors.toList());
    }

    /**
     * The concrete facet types, of the base type when one is given.
     */
    @Timed
    public List<Descriptor> getFacetTypes(String baseType) {
        // With no base type given, subtypes of Facet are listed.
        Type base = Type.valueOf(Strings.isNullOrEmpty(baseType) ? Type.valueOf(Facet.class).toString() : baseType);
        // Virtual descriptors are dropped, so only concrete types are returned.
        return DescriptorRegistry.getSubtypes(base).stream().map(Type::getDescriptor).filter(descriptor -> !descriptor.isVirtual())
                .collect(Collectors.toList());
    }

    private static Stream<Facet> allFacets(Release release) {
        return release.getAllTasks().stream().flatMap(task -> task.getFacets().stream());
    }

    private static Facet find(Release release, String facetId) {
        // The given id is normalized before the comparison; when no facet matches,
        // NotFoundException is thrown.
        return allFacets(release).filter(facet -> facet.getId().equals(Ids.normalizeId(facetId))).findFirst()
                .orElseThrow(() -> new NotFoundException("Facet [%s] not found", facetId));
    }
}
