/*
 * Tests of IcfParser and ParseResult: a document that uses every section, then the findings and
 * error paths that reading rests on.
 */
package org.velvoto.icfj.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.velvoto.icfj.IcfDocument;
import org.velvoto.icfj.IcfRecord;
import org.velvoto.icfj.TestFiles;
import org.velvoto.icfj.exception.IcfParseException;
import org.velvoto.icfj.model.IcfMetadata;
import org.velvoto.icfj.model.IcfNode;
import org.velvoto.icfj.model.IcfObject;
import org.velvoto.icfj.model.SchemaNode;
import org.velvoto.icfj.validation.ValidationMessage;

class IcfParserTest {

    private static ParseResult parse(String... lines) {
        return new IcfParser().parse(String.join("\n", lines));
    }

    /** Each message as SEVERITY CODE@line. */
    private static List<String> findings(ParseResult result) {
        List<String> findings = new ArrayList<>();
        for (ValidationMessage m : result.getMessages()) {
            findings.add(m.getSeverity() + " " + m.getCode() + "@" + m.getLine());
        }
        return findings;
    }

    @Test
    void readsEverySectionOfADocument() {
        ParseResult result = new IcfParser().parse(TestFiles.read("orders.icf"));
        assertEquals(Collections.emptyList(), result.getMessages());
        IcfDocument document = result.getDocumentOrThrow();

        IcfMetadata metadata = document.getMetadata();
        assertEquals("icf", metadata.getKind());
        assertEquals("1.1", metadata.getVersion());
        assertEquals("Orders of the week", metadata.getUserMetadata("title"));
        SchemaNode header = document.getSchemas().getDefault().getTopLevelNode("order").getChild("header");
        assertEquals(Arrays.asList("number", "date", "currency", "buyer"), header.getFields());
        assertEquals(Arrays.asList("number:required", "number:unique"), header.getAnnotation("constraints"));
        assertEquals("Euro", document.getMasters().resolveReference("currency:EUR").path("name").asText());

        List<IcfRecord> records = document.getRecords();
        assertEquals(2, records.size());
        IcfRecord first = records.get(0);
        assertEquals("1", first.getId());
        assertEquals("6f1c2a4e-0000-4000-8000-000000000001", first.getUuid());
        assertEquals("customer", first.getAttribute("primary"));
        assertEquals("Small order", records.get(1).getAttribute("summary"));

        IcfObject data = first.getData();
        IcfNode order = data.path("order");
        assertEquals("Alice", data.path("customer").path("name").asText());
        assertEquals("currency:EUR", order.path("header").path("currency").asText());
        // The second row went on after its trailing delimiter and carries a row annotation.
        IcfNode lines = order.path("lines");
        assertEquals(2, lines.size());
        assertEquals("19.00", lines.path(1).path("price").asText());
        assertEquals(Collections.singletonMap("price", "18.00"), ((IcfObject) lines.get(1)).getOverrides());
        assertEquals("Main Street 1", order.path("address").path("street").asText());
        assertEquals("Leave at the door.\n  Ring twice.", order.path("note").path("text").asText());

        assertSame(data.get("customer"),
                IcfDocument.resolvePrimaryReference(data, Arrays.asList("customer"), "customer:C1"));
        assertNull(IcfDocument.resolvePrimaryReference(data, Arrays.asList("customer"), "customer:C2"));

        assertEquals("{\"customer\":{\"id\":\"C2\",\"name\":\"Bob\",\"city\":\"Lyon\"},\"order\":{\"header\":"
                + "{\"number\":\"1002\",\"date\":\"2026-12-02\",\"currency\":\"currency:USD\",\"buyer\":"
                + "\"customer:C2\"},\"lines\":[{\"sku\":\"C3\",\"qty\":\"5\",\"price\":\"1.00\"}]}}",
                records.get(1).getData().toJson());
    }

    @Test
    void documentWithErrorsThrowsCarryingItsMessages() {
        ParseResult result = parse(
                "@schema",
                "item:",
                "  [name]",
                "@data",
                "@record",
                "thing:",
                "  = x");
        assertTrue(result.hasErrors());
        IcfParseException e = assertThrows(IcfParseException.class, result::getDocumentOrThrow);
        assertEquals(result.getMessages(), e.getMessages());
        assertEquals(Arrays.asList("ERROR UNKNOWN_NODE@6", "ERROR MISSING_SCHEMA_FIELDS@7"), findings(result));
        assertTrue(e.getMessage().contains("ERROR UNKNOWN_NODE (line 6): 'thing' is not declared"));
    }

    @Test
    void warnsOnUnresolvedMasterReferenceAndPrimaryObject() {
        ParseResult result = parse(
                "@schema",
                "currency[]:",
                "  [code]",
                "item[]:",
                "  [name, currency]",
                "@masters",
                "currency:",
                "  - EUR",
                "@data",
                "@record primary=item",
                "item:",
                "  - a, currency:EUR",
                "  - b, currency:GBP",
                "  - c, item:z");
        // Warnings alone leave the document valid.
        assertEquals(3, result.getDocumentOrThrow().getRecords().get(0).getData().path("item").size());
        assertEquals(Arrays.asList("WARNING UNRESOLVED_MASTER_REFERENCE@13",
                "WARNING UNRESOLVED_PRIMARY_REFERENCE@14"), findings(result));
    }

    @Test
    void checksRequiredAndUniqueConstraints() {
        ParseResult result = parse(
                "@schema",
                "item[]:",
                "  !constraints: code:required, code:unique",
                "  [code, name]",
                "@data",
                "@record",
                "item:",
                "  - A, first",
                "  - , second",
                "  - A, third",
                "  - , fourth");
        assertEquals(Arrays.asList("WARNING REQUIRED_FIELD_MISSING@9", "WARNING REQUIRED_FIELD_MISSING@11",
                "WARNING UNIQUE_CONSTRAINT_VIOLATION@10"), findings(result));
    }

    @Test
    void checksTheDeclaredVersion() {
        assertEquals(Arrays.asList("ERROR UNSUPPORTED_MAJOR_VERSION@2"),
                findings(parse("@schema", "@version 2.0", "item:", "  [a]", "@data")));

        ParseResult newer = parse(
                "@version 1.9",
                "@schema id=a",
                "item:",
                "  [name]",
                "@schema id=a",
                "other:",
                "  [name]",
                "@data");
        assertEquals(Arrays.asList("WARNING DUPLICATE_SCHEMA_ID@5", "WARNING HIGHER_MINOR_VERSION@1"),
                findings(newer));
        assertEquals("Document declares @version 1.9; this parser supports up to 1.1 \u2014 unsupported"
                + " features will be ignored.", newer.getMessages().get(1).getMessage());
    }

    @Test
    void splitsRowsOnTheDeclaredDelimiterHonouringEscapes() {
        ParseResult result = parse(
                "@delimiter semicolon",
                "@schema",
                "item:",
                "  [name; price]",
                "@data",
                "@record",
                "item:",
                "  = a\\;b ; 1,50\\ ");
        assertEquals(Collections.emptyList(), result.getMessages());
        IcfNode item = result.getDocument().getRecords().get(0).getData().path("item");
        assertEquals("a;b", item.path("name").asText());
        // The escaped space at the line's end is content.
        assertEquals("1,50 ", item.path("price").asText());
    }
}
