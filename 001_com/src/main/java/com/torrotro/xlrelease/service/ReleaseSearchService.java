/*
 * Finds releases and templates by loading every candidate in one request, then filtering, sorting
 * and slicing in memory. Releases come either from the repository, searched in one page of
 * Integer.MAX_VALUE items by folder and status, or from every archived row, parsed from its JSON
 * content. Both sources pass through the same steps: matching for the filters, canView for
 * permissions, ordering for the sort, and page for the slice. count and fullSearch reuse that
 * list, and templates take their own path through findTemplates. The class keeps no state beyond
 * its injected collaborators.
 */
package com.torrotro.xlrelease.service;

import com.codahale.metrics.annotation.Timed;
import com.google.common.base.Strings;
import com.torrotro.deployit.security.Permissions;
import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.xlrelease.api.v1.forms.ReleaseOrderDirection;
import com.torrotro.xlrelease.api.v1.forms.ReleasesFilters;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.status.FlagStatus;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.Page;
import com.torrotro.xlrelease.repository.ReleaseRepository;
import com.torrotro.xlrelease.repository.ReleaseSearchByParams;
import com.torrotro.xlrelease.search.PlanItemSearchResult;
import com.torrotro.xlrelease.search.ReleaseCountResults;
import com.torrotro.xlrelease.search.ReleaseFullSearchResult;
import com.torrotro.xlrelease.search.ReleaseSearchResult;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.views.TemplateFilters;

import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

import scala.Option;

import static com.torrotro.xlrelease.security.XLReleasePermissions.AUDIT_ALL;
import static com.torrotro.xlrelease.security.XLReleasePermissions.VIEW_RELEASE;
import static com.torrotro.xlrelease.security.XLReleasePermissions.VIEW_TEMPLATE;

/**
 * Searches the releases and templates that the current user may view. The repository selects by folder and
 * status; the other filters, the order and the paging apply to what it returns.
 */
@Service
public class ReleaseSearchService {
    /**
     * Page size used whenever a caller gives no resultsPerPage, both in page and in
     * findAllTemplateIdsAndTitles.
     */
    private static final Long DEFAULT_NUMBER_OF_RELEASES_PER_PAGE = 100L;
    /**
     * Passed as the status list in findTemplates so that the repository returns templates only.
     */
    private static final ReleaseStatus[] TEMPLATES = {ReleaseStatus.TEMPLATE};

    private final ReleaseRepository releaseRepository;
    private final ArchivingService archivingService;
    /**
     * Consulted once for each candidate through canView, or through the permission check in
     * findAllTemplateIdsAndTitles.
     */
    private final PermissionChecker permissions;
    /**
     * Runs the direct SQL of existsByName and findArchivedReleases, bypassing the repository.
     */
    private final JdbcTemplate jdbcTemplate;

    @Autowired
    public ReleaseSearchService(ReleaseRepository releaseRepository, ArchivingService archivingService,
                                PermissionChecker permissions, JdbcTemplate jdbcTemplate) {
        this.releaseRepository = releaseRepository;
        this.archivingService = archivingService;
        this.permissions = permissions;
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * Exposes the private constant as a static method.
     */
    public static Long DEFAULT_NUMBER_OF_RELEASES_PER_PAGE() {
        return DEFAULT_NUMBER_OF_RELEASES_PER_PAGE;
    }

    /**
     * The depth that every full-list repository search in this class loads releases with, taken
     * from Page.
     */
    public static Integer DEFAULT_RELEASE_LOAD_DEPTH() {
        return Page.DEFAULT_DEPTH();
    }

    @Timed
    public ReleaseSearchResult search(ReleasesFilters filters, Long page, Long resultsPerPage) {
        return search(filters, page, resultsPerPage, DEFAULT_RELEASE_LOAD_DEPTH());
    }

    @Timed
    public ReleaseSearchResult search(ReleasesFilters filters, Long page, Long resultsPerPage, Integer depth) {
        // The whole filtered and sorted list is built first and then sliced, so the cost does not
        // depend on the page asked for. The result carries the requested page number.
        return new ReleaseSearchResult(page, page(findReleases(filters), page, resultsPerPage));
    }

    @Timed
    public ReleaseCountResults count(ReleasesFilters filters) {
        // Every requested status is seeded with zero, in filter order, so statuses with no release
        // still appear. For example, statuses [IN_PROGRESS, PLANNED] with three in-progress
        // releases give {IN_PROGRESS=3, PLANNED=0}.
        Map<ReleaseStatus, Long> counts = new LinkedHashMap<>();
        for (ReleaseStatus status : filters.getStatuses()) {
            counts.put(status, 0L);
        }
        // matching keeps only releases whose status is in the requested list, so merge only ever
        // adds 1 to a key that is already present.
        findReleases(filters).forEach(release -> counts.merge(release.getStatus(), 1L, Long::sum));
        return new ReleaseCountResults(counts);
    }

    /**
     * The releases in the repository, and, each paged on its own, those in the archive.
     */
    @Timed
    public ReleaseFullSearchResult fullSearch(ReleasesFilters filters, Page current, Page archived) {
        // With onlyArchived the live part is an empty result at the current page number. The
        // archived part is always searched and is paged by its own Page, independently of the live
        // one.
        ReleaseSearchResult live = filters.isOnlyArchived() ? ReleaseSearchResult.empty(current.page())
                : new ReleaseSearchResult(current.page(), page(findReleases(filters), current.page(), (long) current.resultsPerPage()));
        return new ReleaseFullSearchResult(live, new ReleaseSearchResult(archived.page(), page(findArchivedReleases(filters), archived.page(), (long) archived.resultsPerPage())));
    }

    @Timed
    public List<Release> searchReleasesByTitle(String title, int page, int resultsPerPage, int depth) {
        // Loads every release whose title matches, using the default statuses of a fresh
        // ReleasesFilters and the caller's depth. It then drops those the user can't view before
        // slicing.
        List<Release> found = releaseRepository.search(new ReleaseSearchByParams(new Page(0, Integer.MAX_VALUE, depth), null,
                new ReleasesFilters().getStatuses(), title, null, false));
        return page(found.stream().filter(this::canView).collect(Collectors.toList()), (long) page, (long) resultsPerPage);
    }

    /**
     * The title of the release, in the repository or the archive.
     */
    public Option<String> getTitle(String releaseId) {
        // The repository is asked first, and the archive only when the repository has no such id.
        // The result is an empty Option when neither has it.
        if (releaseRepository.exists(releaseId)) {
            return Option.apply(releaseRepository.getTitle(releaseId));
        }
        return archivingService.exists(releaseId) ? Option.apply(archivingService.getReleaseTitle(releaseId)) : Option.empty();
    }

    /**
     * Whether a release or template in the repository has the name as the last part of its id.
     */
    public boolean existsByName(String name) {
        // The LIKE pattern narrows the rows to ids ending in the separator and the name. The exact
        // Ids.getName comparison then confirms the match, because LIKE would also match when the
        // name holds % or _.
        return jdbcTemplate.queryForList("SELECT id FROM XLR_RELEASES WHERE id LIKE ?", String.class, "%" + Ids.SEPARATOR + name).stream()
                .anyMatch(id -> Ids.getName(id).equals(name));
    }

    @Timed
    public ReleaseSearchResult searchTemplates(TemplateFilters filters, Long page, Long resultsPerPage, Integer depth) {
        // A null filters object means all folders and no title or tag filter, leaving only the
        // permission check. A null parent id also means all folders. A template must have every
        // requested tag, and the title match is a case-insensitive substring. The repository order
        // is kept.
        List<Release> templates = findTemplates(filters == null || Ids.isNullId(filters.getParentId()) ? null : filters.getParentId()).stream()
                .filter(template -> filters == null || containsIgnoringCase(template.getTitle(), filters.getTitle()))
                .filter(template -> filters == null || filters.getTags() == null || template.getTags().containsAll(filters.getTags()))
                .filter(this::canView)
                .collect(Collectors.toList());
        return new ReleaseSearchResult(page, page(templates, page, resultsPerPage));
    }

    public PlanItemSearchResult findAllTemplateIdsAndTitles(long page, Long resultsPerPage, Option<String> folderId) {
        return findAllTemplateIdsAndTitles(page, resultsPerPage, folderId, VIEW_TEMPLATE);
    }

    /**
     * The templates of the folder, or all templates, on which the user holds the permission.
     */
    public PlanItemSearchResult findAllTemplateIdsAndTitles(long page, Long resultsPerPage, Option<String> folderId, Permission permission) {
        // An empty folderId searches all folders. AUDIT_ALL skips the check on each template.
        // Titles sort case-insensitively with null titles last, and a null resultsPerPage falls
        // back to 100.
        List<Release> templates = findTemplates(folderId.isDefined() ? folderId.get() : null).stream()
                .filter(template -> permissions.hasGlobalPermission(AUDIT_ALL) || permissions.hasPermission(permission, template))
                .sorted(Comparator.comparing(Release::getTitle, Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER)))
                .collect(Collectors.toList());
        return new PlanItemSearchResult(page, page(templates, page, resultsPerPage == null ? DEFAULT_NUMBER_OF_RELEASES_PER_PAGE : resultsPerPage));
    }

    private List<Release> findReleases(ReleasesFilters filters) {
        // An archived-only search never touches the repository.
        if (filters.isOnlyArchived()) {
            return findArchivedReleases(filters);
        }
        String parentId = Ids.isNullId(filters.getParentId()) ? null : filters.getParentId();
        // matching checks the status and folder again after the repository has selected by them,
        // so both sources are filtered by the same rules.
        List<Release> found = releaseRepository.search(new ReleaseSearchByParams(new Page(0, Integer.MAX_VALUE, DEFAULT_RELEASE_LOAD_DEPTH()),
                parentId, filters.getStatuses(), null, null, true));
        return found.stream().filter(matching(filters)).filter(this::canView).sorted(ordering(filters)).collect(Collectors.toList());
    }

    private List<Release> findArchivedReleases(ReleasesFilters filters) {
        // Every archived row is read and parsed before any filter applies. With no orderBy the
        // comparator returns 0, and the stable sort then keeps this id order.
        return jdbcTemplate.query("SELECT content FROM XLR_ARCHIVED_RELEASES ORDER BY id", (rs, row) -> releaseRepository.<Release>fromJson(rs.getString(1)))
                .stream().filter(matching(filters)).filter(this::canView).sorted(ordering(filters)).collect(Collectors.toList());
    }

    private List<Release> findTemplates(String folderId) {
        return releaseRepository.search(new ReleaseSearchByParams(new Page(0, Integer.MAX_VALUE, DEFAULT_RELEASE_LOAD_DEPTH()),
                folderId, TEMPLATES, null, null, false));
    }

    private Predicate<Release> matching(ReleasesFilters filters) {
        // Read once when the predicate is built, not once for each release.
        String user = Permissions.getAuthenticatedUserName();
        List<ReleaseStatus> statuses = List.of(filters.getStatuses());
        // The folder test appends the separator, so parent "Folder1" does not match
        // "Folder10/...". A release is kept unless it ends before from or starts after to. Missing
        // dates never exclude it: for example, from set to 10 March excludes a release ending 5
        // March but keeps one with neither end nor due date. Flagged means a flag status other
        // than null and OK.
        return release -> statuses.contains(release.getStatus())
                && (Ids.isNullId(filters.getParentId()) || release.getId().startsWith(Ids.normalizeId(filters.getParentId()) + Ids.SEPARATOR))
                && containsIgnoringCase(release.getTitle(), filters.getTitle())
                && release.getTags().containsAll(filters.getTags())
                && (!filters.isOnlyMine() || (user != null && user.equals(release.getOwner())))
                && (!filters.isOnlyFlagged() || (release.getFlagStatus() != null && release.getFlagStatus() != FlagStatus.OK))
                && (filters.getFrom() == null || !before(end(release), filters.getFrom()))
                && (filters.getTo() == null || !before(filters.getTo(), start(release)));
    }

    private static Comparator<Release> ordering(ReleasesFilters filters) {
        // With no orderBy, all releases compare equal and the order of the source is kept.
        if (filters.getOrderBy() == null) {
            return (a, b) -> 0;
        }
        Comparator<Release> comparator;
        switch (filters.getOrderBy()) {
            case title:
                comparator = Comparator.comparing(Release::getTitle, Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER));
                break;
            case end_date:
                comparator = Comparator.comparing(ReleaseSearchService::end, Comparator.nullsLast(Comparator.naturalOrder()));
                break;
            // Any order other than title or end_date sorts by start date.
            default:
                comparator = Comparator.comparing(ReleaseSearchService::start, Comparator.nullsLast(Comparator.naturalOrder()));
        }
        // Reversing also reverses nullsLast, so in DESC order releases without a title or date
        // come first.
        return filters.getOrderDirection() == ReleaseOrderDirection.DESC ? comparator.reversed() : comparator;
    }

    private boolean canView(Release release) {
        // AUDIT_ALL sees everything. Otherwise templates need VIEW_TEMPLATE and other releases
        // need VIEW_RELEASE on that release.
        return permissions.hasGlobalPermission(AUDIT_ALL) || permissions.hasPermission(release.isTemplate() ? VIEW_TEMPLATE : VIEW_RELEASE, release);
    }

    private static Date start(Release release) {
        // The actual start date if set, else the scheduled start date.
        return first(release, Release::getStartDate, Release::getScheduledStartDate);
    }

    private static Date end(Release release) {
        // The actual end date if set, else the due date.
        return first(release, Release::getEndDate, Release::getDueDate);
    }

    private static Date first(Release release, Function<Release, Date> actual, Function<Release, Date> planned) {
        return actual.apply(release) != null ? actual.apply(release) : planned.apply(release);
    }

    /**
     * Returns false when either date is null, so an open date never fails a range test.
     */
    private static boolean before(Date date, Date other) {
        return date != null && other != null && date.before(other);
    }

    private static boolean containsIgnoringCase(String text, String part) {
        // A null or empty part matches any text, including null. A non-empty part never matches a
        // null text.
        return Strings.isNullOrEmpty(part) || (text != null && text.toLowerCase().contains(part.toLowerCase()));
    }

    private static <T> List<T> page(Collection<T> items, Long page, Long resultsPerPage) {
        // Pages are zero-based: page 2 with size 100 skips 200 items and takes the next 100. A
        // null page counts as 0, and a page past the end gives an empty list.
        long size = resultsPerPage == null ? DEFAULT_NUMBER_OF_RELEASES_PER_PAGE : resultsPerPage;
        return items.stream().skip((page == null ? 0 : page) * size).limit(size).collect(Collectors.toList());
    }
}
