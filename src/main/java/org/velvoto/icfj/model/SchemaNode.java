/*
 * One node of a schema tree: a named object or collection with its child nodes, its field list and
 * its annotations. Children and annotations are kept in declaration order. A child added under a
 * name already present replaces the earlier one, which is how the parser applies a duplicate
 * declaration after warning about it.
 */
package org.velvoto.icfj.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A schema declaration: {@code name:} for a singleton object or {@code name[]:} for a collection,
 * with an optional field list ({@code [a, b]}), annotations ({@code !name: entries}) and children.
 */
public final class SchemaNode {

    private final String name;
    private final boolean collection;
    private final Map<String, SchemaNode> children = new LinkedHashMap<>();
    private List<String> fields = new ArrayList<>();
    private final Map<String, List<String>> annotations = new LinkedHashMap<>();

    /**
     * Creates a schema node.
     *
     * @param name       the node name ({@code ""} for a schema's synthetic root)
     * @param collection {@code true} for a collection ({@code name[]:}), {@code false} for a
     *                   singleton object
     */
    public SchemaNode(String name, boolean collection) {
        this.name = name;
        this.collection = collection;
    }

    /** Returns the node name. */
    public String getName() {
        return name;
    }

    /** Returns {@code true} for a collection, {@code false} for a singleton object. */
    public boolean isCollection() {
        return collection;
    }

    /**
     * Adds a child node, replacing any child of the same name.
     *
     * @param child the child to add
     */
    public void addChild(SchemaNode child) {
        children.put(child.getName(), child);
    }

    /** Returns the child of this name, or {@code null} when there is none. */
    public SchemaNode getChild(String childName) {
        return children.get(childName);
    }

    /** Returns whether a child of this name exists. */
    public boolean hasChild(String childName) {
        return children.containsKey(childName);
    }

    /** Returns the children by name, in declaration order (unmodifiable). */
    public Map<String, SchemaNode> getChildren() {
        return Collections.unmodifiableMap(children);
    }

    /** Returns {@code true} when the node has no children, so its data is held in rows. */
    public boolean isLeaf() {
        return children.isEmpty();
    }

    /** Returns the live field list; changes to it change the node. */
    public List<String> getFields() {
        return fields;
    }

    /**
     * Replaces the field list with a copy of {@code fields}.
     *
     * @param fields the field names, in row order
     */
    public void setFields(List<String> fields) {
        this.fields = new ArrayList<>(fields);
    }

    /**
     * Ensures the named annotation exists, possibly with no entries.
     *
     * @param annotationName the annotation name without the leading {@code !}
     */
    public void declareAnnotation(String annotationName) {
        annotations.computeIfAbsent(annotationName, k -> new ArrayList<>());
    }

    /**
     * Appends one entry to the named annotation, declaring it first when needed.
     *
     * @param annotationName the annotation name without the leading {@code !}
     * @param entry          the entry text
     */
    public void addAnnotationEntry(String annotationName, String entry) {
        annotations.computeIfAbsent(annotationName, k -> new ArrayList<>()).add(entry);
    }

    /** Returns the entries of the named annotation; an empty list when it is absent (unmodifiable). */
    public List<String> getAnnotation(String annotationName) {
        List<String> entries = annotations.get(annotationName);
        return entries == null ? Collections.<String>emptyList() : Collections.unmodifiableList(entries);
    }

    /** Returns every annotation, name to entries, in declaration order (unmodifiable). */
    public Map<String, List<String>> getAnnotations() {
        return Collections.unmodifiableMap(annotations);
    }
}
