/*
 * Wraps a single root SchemaNode named "" whose children are the top-level data nodes. Every
 * accessor reads through that root's children, so the schema's contents are whatever the root
 * holds.
 */
package org.velvoto.icfj.model;

import java.util.Map;

/**
 * The schema tree for one {@code @schema} id — a wrapper around a synthetic root
 * {@link SchemaNode} whose children are the top-level data nodes.
 */
public final class IcfSchema {

    private final SchemaNode root;

    /** Creates an empty schema with a synthetic {@code ""} root. */
    public IcfSchema() {
        // The root is created once and never replaced, so a reference obtained from getRoot stays
        // valid.
        this.root = new SchemaNode("", false);
    }

    /**
     * Returns the synthetic root node.
     *
     * @return the root schema node
     */
    public SchemaNode getRoot() {
        return root;
    }

    /**
     * Returns the root's children — the <b>top-level data nodes</b> — keyed by node name.
     *
     * @return the top-level nodes
     */
    public Map<String, SchemaNode> getTopLevelNodes() {
        return root.getChildren();
    }

    /**
     * Returns one top-level data node by name.
     *
     * @param name the top-level node name
     * @return the schema node, or {@code null} if absent
     */
    public SchemaNode getTopLevelNode(String name) {
        return root.getChild(name);
    }

    /**
     * Returns {@code true} when the schema carries no nodes.
     *
     * @return {@code true} if the root has no children
     */
    public boolean isEmpty() {
        // Empty means no top-level nodes; the root itself is always present.
        return root.getChildren().isEmpty();
    }
}
