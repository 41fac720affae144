/*
 * Indexes shared entity records by type name, each type holding an ordered array of entries, so
 * data values can point at them with a type:KEY string. Entries are built through putType and
 * addEntry, which create a type's array on first use. Lookup goes from resolveReference to find,
 * which scans that array linearly for an object entry whose first field's text equals the key.
 * Because find stops at the first match, when two entries share a key the earlier one wins.
 */
package org.velvoto.icfj.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The {@code @masters} shared-reference index.
 *
 * <p>A {@code @masters} section maps each reusable entity type to an array of its records. Data values
 * cite them by {@code type:KEY} references, resolved via {@link #resolveReference(String)}. Entry
 * order and duplicate entries are preserved.
 */
public final class IcfMasters {

    /** The reserved top-level node name for the shared-reference index. */
    public static final String MASTERS_NODE_NAME = "masters";

    /**
     * LinkedHashMap keeps types in insertion order. The map is exposed only as read-only views,
     * but the arrays returned by getType and putType are the live ones held here.
     */
    private final Map<String, IcfArray> entriesByType = new LinkedHashMap<>();

    /** Returns {@code true} when no entity type is defined. */
    public boolean isEmpty() {
        return entriesByType.isEmpty();
    }

    /** Returns the number of entity types recorded. */
    public int typeCount() {
        return entriesByType.size();
    }

    /** Returns the total number of entries across all entity types. */
    public int totalEntryCount() {
        // Sums the sizes of every type's array, counting non-object elements too.
        int n = 0;
        for (IcfArray a : entriesByType.values()) {
            n += a.size();
        }
        return n;
    }

    /** Returns the entity-type names in insertion order (unmodifiable). */
    public Set<String> getTypes() {
        return Collections.unmodifiableSet(entriesByType.keySet());
    }

    /**
     * Returns whether the named entity type is defined.
     *
     * @param typeName the entity type name
     * @return {@code true} if the entity type exists, even with no entries
     */
    public boolean hasType(String typeName) {
        // A type created by putType that has no entries still counts as defined.
        return entriesByType.containsKey(typeName);
    }

    /** Returns the array of entries for the named entity type, or {@code null}. */
    public IcfArray getType(String typeName) {
        return entriesByType.get(typeName);
    }

    /** Returns an unmodifiable view of all entity types and their entries. */
    public Map<String, IcfArray> asMap() {
        return Collections.unmodifiableMap(entriesByType);
    }

    /**
     * Returns the array of entries for the given entity type, creating it if absent. Entries appended
     * to the returned array preserve insertion order.
     *
     * @param typeName the entity type name
     * @return the array for this entity type (modifiable)
     */
    public IcfArray putType(String typeName) {
        // Reuses an existing array, so repeated calls for the same type append to one list.
        IcfArray array = entriesByType.get(typeName);
        if (array == null) {
            array = IcfNode.array();
            entriesByType.put(typeName, array);
        }
        return array;
    }

    /**
     * Appends a new entry object under the given entity type and returns it for population.
     *
     * @param typeName the entity type name
     * @return the new, empty entry object
     */
    public IcfObject addEntry(String typeName) {
        IcfObject entry = IcfNode.object();
        // The entry is appended before it is populated; fields set afterwards are visible through
        // the array because it holds the same object.
        putType(typeName).add(entry);
        return entry;
    }

    /**
     * Finds the entry of the given type whose primary key (first field value) equals {@code primaryKey}.
     * Only object entries are considered.
     *
     * @param typeName the entity type name
     * @param primaryKey the entry primary key to look up
     * @return the entry object, or {@code null} if no entry matches
     */
    public IcfObject find(String typeName, String primaryKey) {
        IcfArray array = entriesByType.get(typeName);
        // An unknown type or a null key yields null rather than throwing.
        if (array == null || primaryKey == null) {
            return null;
        }
        for (IcfNode element : array.elements()) {
            // Only object entries have fields that can act as a primary key; other elements are
            // skipped.
            if (!element.isObject()) {
                continue;
            }
            IcfObject row = (IcfObject) element;
            List<String> names = row.fieldNames();
            // The primary key is the first field in insertion order, compared as text. Example: an
            // entry with code "EUR" then name "Euro" matches the key "EUR".
            if (!names.isEmpty() && primaryKey.equals(row.path(names.get(0)).asText())) {
                return row;
            }
        }
        return null;
    }

    /**
     * Resolves a {@code type:KEY} reference and returns the matching entry. The part before the first
     * {@code ':'} names the entity type, the rest is the primary key.
     *
     * @param reference the reference to resolve
     * @return the entry object, or {@code null} if the reference is malformed or has no match
     */
    public IcfObject resolveReference(String reference) {
        if (reference == null) {
            return null;
        }
        int colon = reference.indexOf(':');
        // Rejects a missing colon (-1), an empty type (colon at 0) and an empty key (colon last).
        // Example: "currency:EUR" gives type "currency" and key "EUR", while "currency:" returns
        // null.
        if (colon <= 0 || colon == reference.length() - 1) {
            return null;
        }
        String typeName = reference.substring(0, colon);
        // Only the first colon splits, so "a:b:c" gives type "a" and key "b:c".
        String primaryKey = reference.substring(colon + 1);
        return find(typeName, primaryKey);
    }

    @Override
    public String toString() {
        // Lists only the type names, not their entries.
        return "IcfMasters" + entriesByType.keySet();
    }
}
