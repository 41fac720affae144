/*
 * Singleton sentinel returned by path lookups that find nothing, so chains such as
 * obj.path("a").path(0) can run on and be checked once with isMissing. It reports the MISSING type
 * yet writes JSON null, so serialized output cannot tell it apart from IcfNull.
 */
package org.velvoto.icfj.model;

/**
 * Represents a path that did not resolve to any value, as returned by {@code path} lookups for
 * absent fields and indexes.
 *
 * <p>This node lets fluent {@code path} traversal continue without throwing. {@code isMissing()} is
 * {@code true} for this node, which distinguishes it from an actual {@code null} value
 * (see {@link IcfNull}). It renders as JSON {@code null}.</p>
 *
 * <p>This is a singleton; use {@link #INSTANCE}.</p>
 */
public final class IcfMissing extends IcfNode {

    /** The singleton missing-node instance. */
    public static final IcfMissing INSTANCE = new IcfMissing();

    /**
     * Private, so INSTANCE is the only instance.
     */
    private IcfMissing() {
    }

    @Override
    public Type getType() {
        return Type.MISSING;
    }

    @Override
    public boolean isMissing() {
        return true;
    }

    @Override
    protected void writeJson(StringBuilder sb, boolean pretty, int depth) {
        sb.append("null");
    }

    @Override
    public boolean equals(Object o) {
        // Any IcfMissing equals any other. The constant hash 1 differs from IcfNull's 0.
        return o instanceof IcfMissing;
    }

    @Override
    public int hashCode() {
        return 1;
    }
}
