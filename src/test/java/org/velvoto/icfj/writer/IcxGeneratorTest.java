/*
 * Tests of IcxGenerator: the index of a document written as ICF and read back, its options, the
 * record positions scanned from the source text, and the Tags cell format.
 */
package org.velvoto.icfj.writer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.velvoto.icfj.IcfDocument;
import org.velvoto.icfj.TestFiles;
import org.velvoto.icfj.checksum.Checksums;
import org.velvoto.icfj.model.IcfMetadata;
import org.velvoto.icfj.model.IcfNode;
import org.velvoto.icfj.parser.IcfParser;
import org.velvoto.icfj.parser.ParseResult;

/**
 * Every test runs the real parser, writer and generator, and compares against the bytes and
 * checksums of the source text that the test computes itself.
 */
class IcxGeneratorTest {

    /**
     * Parses with a fresh parser and takes the document, so the source of each test must parse
     * cleanly.
     */
    private static IcfDocument parse(String text) {
        return new IcfParser().parse(text).getDocumentOrThrow();
    }

    @Test
    void indexesADocumentAndWritesItAsIcf() {
        String source = TestFiles.read("orders.icf");
        IcfDocument document = parse(source);
        IcfDocument index = new IcxGenerator().generate(document, "orders.icf", source);

        // The index is written as ICF and parsed again, so the assertions check what a reader of
        // the written index would get.
        ParseResult reread = new IcfParser().parse(new IcfWriter().write(index));
        assertFalse(reread.hasErrors(), reread.getMessages().toString());
        IcfMetadata metadata = reread.getDocument().getMetadata();
        assertEquals("icx", metadata.getKind());
        assertEquals("orders.icf", metadata.getSource());
        // Metadata values are compared as text, so the record count of four is the string "4".
        assertEquals("4", metadata.getRecords());
        byte[] bytes = source.getBytes(StandardCharsets.UTF_8);
        assertEquals(Integer.toString(bytes.length), metadata.getSourceBytes());
        // The content checksum is taken over IcfWriter.canonicalContentBytes of the parsed
        // document, while the file checksum below is taken over the raw UTF-8 bytes of the source.
        assertEquals(Checksums.compute("sha256", IcfWriter.canonicalContentBytes(document)),
                metadata.getSourceChecksum());
        assertEquals(Checksums.compute("sha256", bytes), metadata.getSourceFileChecksum());

        assertEquals("EUR", reread.getDocument().getMasters().getType("currency").path(0).path("RecordID").asText());
        // The index rows sit in the data of its first record, grouped under each record's type
        // name, such as order and quote.
        IcfNode data = reread.getDocument().getRecords().get(0).getData();
        IcfNode order = data.path("order").path(0);
        assertEquals("1", order.path("RecordID").asText());
        assertEquals("6f1c2a4e-0000-4000-8000-000000000001", order.path("UUID").asText());
        // Only references to master types are harvested: customer:C1 is a primary reference.
        assertEquals("currency:EUR", order.path("Tags").asText());
        // A record with no summary gets an empty Summary cell.
        assertEquals("", order.path("Summary").asText());
        IcfNode quote = data.path("quote").path(0);
        assertEquals("currency:USD", quote.path("Tags").asText());
        assertEquals("Small order", quote.path("Summary").asText());
    }

    @Test
    void takesTagsAndSummariesFromTheOptions() {
        // With harvesting off, the tag provider alone fills Tags; its empty tag does not show up,
        // and the cell reads just id-1.
        IcxOptions options = IcxOptions.defaults()
                .harvestTags(false)
                .tagProvider(record -> Arrays.asList("id-" + record.getId(), ""))
                .summaryProvider(record -> "1".equals(record.getId()) ? "First" : null);
        // No source name or text is passed, so the generator has no text to scan and Line comes
        // out empty.
        IcfNode data = new IcxGenerator().generate(parse(TestFiles.read("orders.icf")), null, null, options)
                .getRecords().get(0).getData();
        assertEquals("id-1", data.path("order").path(0).path("Tags").asText());
        assertEquals("First", data.path("order").path(0).path("Summary").asText());
        // A null answer falls back to the record's summary attribute.
        assertEquals("Small order", data.path("quote").path(0).path("Summary").asText());
        assertEquals("", data.path("order").path(0).path("Line").asText());
    }

    @Test
    void scansRecordPositionsPastARecordsHeaderOnCrlfText() {
        // The line "@records 2" begins with "@record", so the scanner must not take it for a
        // record header. The accented letters take two bytes each in UTF-8, so byte counts differ
        // from char counts.
        String source = String.join("\r\n",
                "@kind icf",
                "@records 2",
                "@schema",
                "item:",
                "  [name]",
                "@data",
                "@record id=a",
                "item:",
                "  = \u00c9t\u00e9",
                "@record id=b",
                "item:",
                "  = B",
                "");
        IcfNode rows = new IcxGenerator().generate(parse(source), "items.icf", source)
                .getRecords().get(0).getData().path("item");
        // The trailing null is never read, because the loop only covers the first two heads.
        List<String> heads = Arrays.asList("@record id=a", "@record id=b", null);
        for (int r = 0; r < 2; r++) {
            // Offset is the byte position of the @record line. The body starts after that line's
            // CRLF and ends at the next head or at the end of the text.
            int head = source.indexOf(heads.get(r));
            int bodyStart = source.indexOf("\r\n", head) + 2;
            int bodyEnd = r == 0 ? source.indexOf(heads.get(1)) : source.length();
            // For record a the body is "item:" plus CRLF (7 bytes) and "  = Été" plus CRLF (11
            // bytes), which gives 18 bytes from 16 chars.
            byte[] body = source.substring(bodyStart, bodyEnd).getBytes(StandardCharsets.UTF_8);
            IcfNode row = rows.path(r);
            // Line is the 1-based line of the head: 7 for a and 10 for b.
            assertEquals(r == 0 ? "7" : "10", row.path("Line").asText());
            assertEquals(Integer.toString(source.substring(0, head).getBytes(StandardCharsets.UTF_8).length),
                    row.path("Offset").asText());
            assertEquals(Integer.toString(body.length), row.path("Size").asText());
            assertEquals(Checksums.compute("sha256", body), row.path("Checksum").asText());
        }
    }

    @Test
    void tagsCellsRoundTripPlusAndEscape() {
        List<String> tags = Arrays.asList("a+b", "c\\d", "", "e");
        String cell = IcxGenerator.joinTags(tags);
        // A plus becomes \+, a backslash becomes \\, and the empty tag leaves two pluses in a row.
        assertEquals("a\\+b+c\\\\d++e", cell);
        assertEquals(tags, IcxGenerator.splitTags(cell));
        // An empty cell splits to no tags, not to a single empty tag.
        assertEquals(Collections.emptyList(), IcxGenerator.splitTags(""));
    }
}
