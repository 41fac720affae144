/*
 * Singleton node for an explicit null value. Containers substitute it for Java null, so their
 * children are never null. Unlike IcfMissing it reports isNull, but both write the same JSON text.
 */
package org.velvoto.icfj.model;

/**
 * Represents the ICF {@code null} value.
 *
 * <p>Containers store this singleton in place of a {@code null} node handed to them. It renders as
 * JSON {@code null}.</p>
 */
public final class IcfNull extends IcfNode {

    /** The singleton null-value instance. */
    public static final IcfNull INSTANCE = new IcfNull();

    /**
     * Private, so INSTANCE stays the sole instance and callers may compare by reference.
     */
    private IcfNull() {
    }

    @Override
    public Type getType() {
        return Type.NULL;
    }

    @Override
    public boolean isNull() {
        return true;
    }

    @Override
    protected void writeJson(StringBuilder sb, boolean pretty, int depth) {
        sb.append("null");
    }

    @Override
    public boolean equals(Object o) {
        // Equality depends only on type, matching the constant hash 0.
        return o instanceof IcfNull;
    }

    @Override
    public int hashCode() {
        return 0;
    }
}
