/*
 * Tests of IcfWriter: documents written and read back unchanged under different layouts, escaping
 * with and without text blocks, generic data converted under an inferred schema, and the stamped
 * content checksum.
 */
package org.velvoto.icfj.writer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.velvoto.icfj.IcfDocument;
import org.velvoto.icfj.IcfRecord;
import org.velvoto.icfj.TestFiles;
import org.velvoto.icfj.exception.IcfWriteException;
import org.velvoto.icfj.model.IcfArray;
import org.velvoto.icfj.model.IcfNode;
import org.velvoto.icfj.model.IcfObject;
import org.velvoto.icfj.model.SchemaNode;
import org.velvoto.icfj.parser.IcfParser;
import org.velvoto.icfj.parser.ParseResult;

class IcfWriterTest {

    private static IcfDocument orders() {
        return new IcfParser().parse(TestFiles.read("orders.icf")).getDocumentOrThrow();
    }

    /** Parses text that must give no message at all. */
    private static IcfDocument parseClean(String text) {
        ParseResult result = new IcfParser().parse(text);
        assertEquals(Collections.emptyList(), result.getMessages(), text);
        return result.getDocument();
    }

    private static void assertSameContent(IcfDocument expected, IcfDocument actual) {
        assertEquals(expected.getMetadata().asMap(), actual.getMetadata().asMap());
        assertEquals(expected.getMetadata().userMetadataAsMap(), actual.getMetadata().userMetadataAsMap());
        SchemaNode header = actual.getSchemas().getDefault().getTopLevelNode("order").getChild("header");
        assertEquals(expected.getSchemas().getDefault().getTopLevelNode("order").getChild("header").getAnnotations(),
                header.getAnnotations());
        assertEquals(expected.getMasters().asMap(), actual.getMasters().asMap());
        assertEquals(expected.getRecords().size(), actual.getRecords().size());
        for (int i = 0; i < expected.getRecords().size(); i++) {
            IcfRecord record = actual.getRecords().get(i);
            assertEquals(expected.getRecords().get(i).getAttributes(), record.getAttributes());
            // Object equality takes in row annotations too.
            assertEquals(expected.getRecords().get(i).getData(), record.getData());
        }
    }

    @Test
    void writesADocumentThatReadsBackUnchanged() {
        IcfDocument original = orders();
        String text = new IcfWriter().write(original);
        IcfDocument reread = parseClean(text);
        assertSameContent(original, reread);
        assertEquals(text, new IcfWriter().write(reread));
    }

    @Test
    void writesUnderAnotherDelimiterIndentAndNewline() {
        IcfDocument original = orders();
        original.getMetadata().put("delimiter", "semicolon");
        WriterOptions options = WriterOptions.defaults().indentWidth(4).newline("\r\n");
        String text = new IcfWriter(options).write(original);
        assertTrue(text.contains("\r\n    [code;name]\r\n"), text);
        IcfDocument reread = parseClean(text);
        assertSameContent(original, reread);
        assertEquals(text, new IcfWriter(options).write(reread));
    }

    @Test
    void escapedValuesSurviveWithAndWithoutTextBlocks() {
        String tricky = " a,b\\c: #x\nnext line ";
        IcfDocument original = orders();
        IcfObject order = (IcfObject) original.getRecords().get(0).getData().get("order");
        ((IcfObject) order.get("note")).put("text", tricky);
        // In a row of several values, and as the last value of its line.
        ((IcfObject) order.path("lines").get(0)).put("sku", tricky).put("price", tricky);

        for (boolean blocks : new boolean[] {true, false}) {
            String text = new IcfWriter(WriterOptions.defaults().textBlocksEnabled(blocks)).write(original);
            assertEquals(blocks, text.contains("<<TEXT"), text);
            IcfNode reread = parseClean(text).getRecords().get(0).getData().path("order");
            assertEquals(tricky, reread.path("note").path("text").asText());
            assertEquals(tricky, reread.path("lines").path(0).path("sku").asText());
            assertEquals(tricky, reread.path("lines").path(0).path("price").asText());
        }
    }

    @Test
    void convertsGenericDataUnderAnInferredSchema() {
        IcfArray data = IcfNode.array();
        IcfObject first = data.addObject();
        first.putObject("customer").put("id", "C1").put("name", "Alice, Smith");
        IcfArray lines = first.putArray("lines");
        lines.addObject().put("sku", "A1").put("qty", 2);
        lines.addObject().put("sku", "B2").put("gift", true);
        first.putArray("tags").add("red").addNull();
        IcfObject second = data.addObject();
        second.putObject("customer").put("id", "C2");

        IcfDocument document = parseClean(new IcfWriter().write(data));
        List<IcfRecord> records = document.getRecords();
        assertEquals(2, records.size());
        IcfObject reread = records.get(0).getData();
        assertEquals("Alice, Smith", reread.path("customer").path("name").asText());
        // Each element reads back with the union of the fields, the ones it lacked empty.
        assertEquals("", reread.path("lines").path(0).path("gift").asText());
        assertEquals("", reread.path("lines").path(1).path("qty").asText());
        assertEquals("true", reread.path("lines").path(1).path("gift").asText());
        List<IcfNode> tags = new ArrayList<>();
        for (IcfNode row : reread.path("tags").elements()) {
            tags.add(row.path("value"));
        }
        assertEquals(2, tags.size());
        assertEquals("red", tags.get(0).asText());
        assertTrue(tags.get(1).isNull());
        assertEquals("", records.get(1).getData().path("customer").path("name").asText());

        IcfObject mixed = IcfNode.object();
        mixed.putObject("order").put("number", "1").putArray("lines");
        assertThrows(IcfWriteException.class, () -> new IcfWriter().write(mixed));
    }

    @Test
    void stampsTheChecksumThatTheIndexComputes() {
        IcfDocument original = orders();
        String text = new IcfWriter(WriterOptions.defaults().computeChecksum(true)).write(original);
        String stamped = parseClean(text).getMetadata().getChecksum();
        assertTrue(stamped.startsWith("sha256:"), stamped);
        assertFalse(original.getMetadata().has("checksum"));
        assertEquals(stamped, new IcxGenerator().generate(original).getMetadata().getSourceChecksum());
    }
}
