/*
 * Tests of the data model as callers build it in code: builders, deep copies, equality and JSON
 * rendering.
 */
package org.velvoto.icfj.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class IcfNodeTest {

    private static IcfObject sample() {
        IcfObject object = IcfNode.object().put("name", "say \"hi\"\n\\").put("count", 7);
        object.putArray("tags").add("x").addNull().addObject();
        object.addRowAnnotationEntry(IcfObject.ANNOTATION_OVERRIDES, "count=8");
        return object;
    }

    @Test
    void deepCopiesAreEqualAndIndependent() {
        IcfObject original = sample();
        IcfObject copy = original.deepCopy();
        assertEquals(original, copy);
        assertEquals(original.hashCode(), copy.hashCode());

        ((IcfArray) copy.get("tags")).add("y");
        copy.addRowAnnotationEntry(IcfObject.ANNOTATION_OVERRIDES, "name=z");
        assertEquals(3, original.path("tags").size());
        assertEquals(1, original.getOverrides().size());
        assertNotEquals(original, copy);
        assertTrue(original.path("tags").path(5).path("x").isMissing());
    }

    @Test
    void rendersCompactAndPrettyJson() {
        IcfObject object = sample();
        assertEquals("{\"name\":\"say \\\"hi\\\"\\n\\\\\",\"count\":\"7\",\"tags\":[\"x\",null,{}]}",
                object.toJson());
        assertEquals("{\n"
                + "  \"name\": \"say \\\"hi\\\"\\n\\\\\",\n"
                + "  \"count\": \"7\",\n"
                + "  \"tags\": [\n"
                + "    \"x\",\n"
                + "    null,\n"
                + "    {}\n"
                + "  ]\n"
                + "}", object.toPrettyJson());
    }
}
