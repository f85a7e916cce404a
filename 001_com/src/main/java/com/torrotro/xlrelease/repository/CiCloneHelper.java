/*
 * Deep-copies configuration items in memory by feeding a live item through the serialization
 * converter instead of a stored document. Nested items that have no id get a temporary random id
 * first, so the reader can report references to them by id. References that lead outside the item
 * are resolved against a read-only in-memory repository built from those external items. After
 * reading, the temporary ids are set back to null on both the source and the copy, so the source
 * is left as it was and the copy matches it.
 */
package com.torrotro.xlrelease.repository;

import com.codahale.metrics.annotation.Timed;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.services.Repository;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xltype.serialization.CiReader;
import com.torrotro.xltype.serialization.ConfigurationItemConverter;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

public class CiCloneHelper {

    /**
     * Same steps as cloneCi, but reads the source as targetType, so only properties that the
     * target type declares and the source also has are copied.
     */
    @Timed
    public static <R extends ConfigurationItem, T extends ConfigurationItem> R cloneAs(T ci, Type targetType) {
        // Must run before the reader is built, because the copy takes its ids and reference ids
        // from the source's current ids.
        Map<String, ConfigurationItem> cisWithRewrittenNullId = replaceNullIds(ci);
        InMemoryRepository externalReferences = new InMemoryRepository(CiHelper.getExternalReferences(ci));
        ConfigurationItemConverter ciConverter = new ConfigurationItemConverter();
        CiReader ciReader = new CiMemoryReader(ci, targetType);

        // The unchecked cast to R fails only where the result is used, if the converter builds
        // something that is not an R.
        R clonedCi = (R) ciConverter.readCi(ciReader);
        // Ids collected while reading are looked up in externalReferences; an unknown id reads as
        // null.
        ciConverter.resolveReferences(externalReferences);
        // restore original ids
        nullifyReplacedIds(ci, cisWithRewrittenNullId);
        // The copy carries the same temporary ids as the source, so the same map also finds its
        // nested items.
        nullifyReplacedIds(clonedCi, cisWithRewrittenNullId);

        return clonedCi;
    }

    @Timed
    public static <T extends ConfigurationItem> T cloneCi(T ci) {
        Map<String, ConfigurationItem> cisWithRewrittenNullId = replaceNullIds(ci);
        InMemoryRepository externalReferences = new InMemoryRepository(CiHelper.getExternalReferences(ci));
        ConfigurationItemConverter ciConverter = new ConfigurationItemConverter();
        CiReader ciReader = new CiMemoryReader(ci);

        T clonedCi = (T) ciConverter.readCi(ciReader);
        ciConverter.resolveReferences(externalReferences);
        // restore original ids
        nullifyReplacedIds(ci, cisWithRewrittenNullId);
        nullifyReplacedIds(clonedCi, cisWithRewrittenNullId);

        return clonedCi;
    }

    @Timed
    public static <T extends ConfigurationItem> List<T> cloneCis(List<T> ciList) {
        return ciList.stream()
                .map(CiCloneHelper::cloneCi)
                .collect(Collectors.toList());
    }

    /**
     * Returns a map from each temporary id to the item that received it; it is empty when every
     * nested item already has an id.
     */
    private static Map<String, ConfigurationItem> replaceNullIds(ConfigurationItem parentCi) {
        Map<String, ConfigurationItem> replaced = new HashMap<>();

        CiHelper.getNestedCis(parentCi).stream()
                .filter(ci -> ci.getId() == null)
                .forEach(ci -> {
                    String temporaryId = UUID.randomUUID().toString();
                    ci.setId(temporaryId);
                    replaced.put(temporaryId, ci);
                });

        return replaced;
    }

    /**
     * Only ids present in the map are cleared, so ids that were set before cloning stay untouched.
     */
    private static void nullifyReplacedIds(ConfigurationItem parentCi, Map<String, ConfigurationItem> replacedMapping) {
        CiHelper.getNestedCis(parentCi).forEach(ci -> {
            if (replacedMapping.containsKey(ci.getId())) {
                ci.setId(null);
            }
        });
    }

    /**
     * Read-only lookup by id over the given items; every write or search operation throws.
     */
    static class InMemoryRepository implements Repository {
        private Map<String, ConfigurationItem> cis;

        InMemoryRepository(Collection<ConfigurationItem> inputCis) {
            cis = new HashMap<>(inputCis.size());
            inputCis.forEach(ci -> {
                // With duplicate ids, the item that comes last in the input wins.
                ConfigurationItem item = cis.put(ci.getId(), ci);
                //if item is not null, CI is on the list twice. It's probably ok.
            });
        }

        @Override
        public boolean exists(String id) {
            return cis.containsKey(id);
        }

        @Override
        public <T extends ConfigurationItem> T read(String id) {
            return (T) cis.get(id);
        }

        @Override
        public <T extends ConfigurationItem> void create(T[] entity) {
            throw new RuntimeException("Not supported in InMemoryRepository");
        }

        @Override
        public <T extends ConfigurationItem> void update(T[] entity) {
            throw new RuntimeException("Not supported in InMemoryRepository");
        }

        @Override
        public <T extends ConfigurationItem> void createOrUpdate(T[] entity) {
            throw new RuntimeException("Not supported in InMemoryRepository");
        }

        @Override
        public void delete(String... id) {
            throw new RuntimeException("Not supported in InMemoryRepository");
        }

        @Override
        public void move(String id, String newId) {
            throw new RuntimeException("Not supported in InMemoryRepository");
        }

        @Override
        public void rename(String id, String newName) {
            throw new RuntimeException("Not supported in InMemoryRepository");
        }

        @Override
        public <T extends ConfigurationItem> List<T> search(Type type) {
            throw new RuntimeException("Not supported in InMemoryRepository");
        }

        @Override
        public <T extends ConfigurationItem> List<T> search(Type type, String parent) {
            throw new RuntimeException("Not supported in InMemoryRepository");
        }
    }
}
