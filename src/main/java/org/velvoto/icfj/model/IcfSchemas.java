/*
 * Keeps schema trees keyed by id in insertion order. A null id is folded into the anonymous id ""
 * on every lookup and write, so both spellings name the same entry. Schemas are either added whole
 * with add or built on demand with getOrCreate. getDefault picks the anonymous schema when
 * present, otherwise the first one added.
 */
package org.velvoto.icfj.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The {@code @schema} set — zero or more schema trees keyed by id.
 *
 * <p>Each id resolves to one {@link IcfSchema} (a tree of {@link SchemaNode}s). The anonymous
 * schema is recorded under the id {@value #DEFAULT_ID}; a {@code null} id is treated the same way.
 */
public final class IcfSchemas {

    /** The id used for the anonymous schema. */
    public static final String DEFAULT_ID = "";

    // The id → schema, in insertion order.
    private final Map<String, IcfSchema> byId = new LinkedHashMap<>();

    /**
     * Returns {@code true} when no schema is registered.
     *
     * @return {@code true} if there are no schemas
     */
    public boolean isEmpty() {
        return byId.isEmpty();
    }

    /**
     * Returns the number of schemas in the set. The anonymous schema counts as one (keyed by
     * {@value #DEFAULT_ID}).
     *
     * @return the number of registered schemas
     */
    public int size() {
        // The anonymous schema counts as one entry like any other.
        return byId.size();
    }

    /**
     * Returns the schema ids in insertion order. The anonymous schema's id is {@value #DEFAULT_ID}.
     *
     * @return the schema ids (unmodifiable)
     */
    public Set<String> ids() {
        return Collections.unmodifiableSet(byId.keySet());
    }

    /**
     * Returns whether a schema with the given id was registered.
     *
     * @param id the schema id ({@code ""} or {@code null} for the anonymous schema)
     * @return {@code true} if that schema exists
     */
    public boolean has(String id) {
        // A null id is mapped to "" before the lookup, as in every method here.
        return byId.containsKey(id == null ? DEFAULT_ID : id);
    }

    /**
     * Returns the schema registered under {@code id}.
     *
     * @param id the schema id ({@code ""} or {@code null} for the anonymous schema)
     * @return the schema, or {@code null} if absent
     */
    public IcfSchema get(String id) {
        return byId.get(id == null ? DEFAULT_ID : id);
    }

    /**
     * Returns the default (anonymous) schema, or the first schema if no anonymous one was
     * registered; {@code null} when the set is empty.
     *
     * @return the default schema, or {@code null}
     */
    public IcfSchema getDefault() {
        // The anonymous schema wins even if it was added after others. Example: with ids "a" then
        // "", the "" schema is returned; with only "a" and "b", it is "a".
        IcfSchema anonymous = byId.get(DEFAULT_ID);
        if (anonymous != null) {
            return anonymous;
        }
        // A LinkedHashMap iterator yields the earliest inserted schema first.
        return byId.isEmpty() ? null : byId.values().iterator().next();
    }

    /**
     * Returns an unmodifiable view of the id → schema map, in insertion order.
     *
     * @return the schemas by id
     */
    public Map<String, IcfSchema> asMap() {
        return Collections.unmodifiableMap(byId);
    }

    /**
     * Registers a schema under {@code id} (the anonymous schema is {@value #DEFAULT_ID}).
     *
     * @param id the schema id ({@code ""} or {@code null} for the anonymous schema)
     * @param schema the schema to register
     * @return the registered schema (for chaining)
     */
    public IcfSchema add(String id, IcfSchema schema) {
        // Replaces any schema already under the id, keeping that id's original position in the
        // order.
        byId.put(id == null ? DEFAULT_ID : id, schema);
        return schema;
    }

    /**
     * Returns the schema registered under {@code id}, creating and registering an empty one if absent.
     *
     * @param id the schema id ({@code ""} or {@code null} for the anonymous schema)
     * @return the existing or newly created schema
     */
    public IcfSchema getOrCreate(String id) {
        String key = id == null ? DEFAULT_ID : id;
        IcfSchema schema = byId.get(key);
        if (schema == null) {
            schema = new IcfSchema();
            // Registered before returning, so later get or getOrCreate calls with the same id
            // return this same instance.
            byId.put(key, schema);
        }
        return schema;
    }

    @Override
    public String toString() {
        // Lists the ids only.
        return "IcfSchemas" + byId.keySet();
    }
}
