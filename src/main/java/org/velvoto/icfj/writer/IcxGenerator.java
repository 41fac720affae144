/*
 * Builds an index document for a source document: one row per master entry and one row per source
 * record, which a reader can use to locate or check records without parsing the whole source.
 * `generate` first builds the metadata. It then adds master rows and record rows to a shared
 * schema, and each row is also queued in a list of `IndexedRow` entries. Only after every row
 * exists does `applyOptionalColumns` decide whether the Tags and Summary columns appear, because
 * that choice depends on all rows at once. When the source text is given, `SourceScan` fills each
 * record row's position and checksum, and the final step adds checksums to the metadata.
 */
package org.velvoto.icfj.writer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.velvoto.icfj.IcfDocument;
import org.velvoto.icfj.IcfRecord;
import org.velvoto.icfj.checksum.Checksums;
import org.velvoto.icfj.model.IcfArray;
import org.velvoto.icfj.model.IcfMasters;
import org.velvoto.icfj.model.IcfMetadata;
import org.velvoto.icfj.model.IcfNode;
import org.velvoto.icfj.model.IcfObject;
import org.velvoto.icfj.model.IcfSchema;
import org.velvoto.icfj.model.SchemaNode;

/**
 * Generates the index ({@code .icx}) for an {@code .icf} document.
 * <p>
 * The index is itself an {@link IcfDocument}: each master type becomes a {@code @masters} type
 * holding one index row per entry; records are grouped by type into a single record holding one
 * index row per source record (RecordID, UUID, Line, Offset, Size, Checksum). Optional Tags and
 * Summary columns are added when any row carries a value.
 */
public final class IcxGenerator {

    /** The index version this generator emits. */
    public static final String DEFAULT_ICX_VERSION = "1.2";

    /** The fixed index columns, in order. */
    public static final List<String> INDEX_FIELDS =
            Collections.unmodifiableList(Arrays.asList("RecordID", "UUID", "Line", "Offset", "Size", "Checksum"));

    /** The optional per-row tag-list column name. */
    public static final String TAGS_FIELD = "Tags";

    /** The optional per-row summary column name. */
    public static final String SUMMARY_FIELD = "Summary";

    /** The record attribute read as a row's default summary. */
    public static final String SUMMARY_ATTRIBUTE = "summary";

    /** The record "type" attribute, read to name a record's index type. */
    public static final String RECORD_TYPE_ATTRIBUTE = "type";

    /** The record "schema" attribute, read to name a record's index type; it takes precedence
     *  over {@code type} when both are present. */
    public static final String SCHEMA_ATTRIBUTE = "schema";

    /** Fallback type name for a record with no type attribute and no top-level field. */
    private static final String DEFAULT_RECORD_TYPE = "record";

    /** A reference candidate by appearance: an identifier, a colon, then non-blank text. Only
     *  candidates whose leading identifier names a master type of the document count as tags. */
    private static final Pattern REFERENCE_CANDIDATE =
            Pattern.compile("^[A-Za-z_][A-Za-z0-9_.\\-]*:\\S+$");

    /** Generate with default options. */
    public IcfDocument generate(IcfDocument source) {
        // Null file name, text and options give no source metadata, empty positions and default
        // options.
        return generate(source, null, null, null);
    }

    /** Generate; {@code sourceFileName} feeds the {@code source} metadata. */
    public IcfDocument generate(IcfDocument source, String sourceFileName) {
        return generate(source, sourceFileName, null, null);
    }

    /**
     * Generate; {@code sourceText} is the exact text of the companion {@code .icf} — when given,
     * record Line/Offset/Size/Checksum are scanned from it. Pass {@code null} to leave those
     * positions empty. Default options apply (tag harvesting enabled, no providers).
     */
    public IcfDocument generate(IcfDocument source, String sourceFileName, String sourceText) {
        return generate(source, sourceFileName, sourceText, null);
    }

    /**
     * The full entry point: {@code options} drives the optional Tags/Summary columns; a
     * {@code null} value means the defaults. Every other generate overload delegates here.
     */
    public IcfDocument generate(IcfDocument source, String sourceFileName, String sourceText, IcxOptions options) {
        // A null options argument is replaced here, so later steps never check `opts` for null.
        IcxOptions opts = options == null ? IcxOptions.defaults() : options;
        IcfMetadata metadata = buildMetadata(source.getMetadata(), sourceFileName);
        // Read back from the built metadata, which `buildMetadata` always fills (sha256 when the
        // source names none), so both the scan and the checksum step use the same method.
        String hashMethod = metadata.get("hashmethod");

        IcfSchema schema = new IcfSchema();
        IcfMasters masters = new IcfMasters();
        List<IcfRecord> records = new ArrayList<IcfRecord>();
        // Every index row, master and record alike, with its tags and summary; the optional
        // columns are decided once all rows are built.
        List<IndexedRow> indexedRows = new ArrayList<IndexedRow>();

        // Without source text there is no scan, and every record row's Line, Offset, Size and
        // Checksum cells stay empty.
        final SourceScan scan = sourceText == null ? null : SourceScan.scan(sourceText, hashMethod);

        // Masters are indexed before records, so master types come first among the schema's
        // top-level nodes and their rows come first in `indexedRows`.
        buildMasterIndexes(source, schema, masters, opts, indexedRows);
        buildRecordIndexes(source, schema, records, scan, opts, indexedRows);

        // The Tags and Summary columns appear on every top-level index type only when at least
        // one row carries a value. Column order is Tags, then Summary.
        applyOptionalColumns(schema, indexedRows);

        // The declared count is the total of master entries and source records.
        int totalEntries = masters.totalEntryCount() + source.getRecords().size();
        // Counts source records, not index records: with 3 master entries and 5 source records
        // this writes "8", even though the index holds a single record.
        metadata.put("records", Integer.toString(totalEntries));

        // Runs last, so a `sourcechecksum` copied from the source by `buildMetadata` is already
        // present and is kept rather than recomputed.
        addComputedChecksums(metadata, source, sourceText, hashMethod);
        return new IcfDocument(metadata, schema, masters, records);
    }

    /** Joins tags with {@code +}, escaping {@code +} and the escape character with a backslash. */
    public static String joinTags(List<String> tags) {
        // For example, tags `a+b` and `c` join to `a\+b+c`.
        return joinTags(tags, '\\');
    }

    /** Joins tags with {@code +}, escaping {@code +} and {@code escapeChar} with {@code escapeChar}. */
    public static String joinTags(List<String> tags, char escapeChar) {
        // No separator comes before the first tag; an empty list yields an empty string.
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String tag : tags) {
            if (!first) {
                sb.append('+');
            }
            first = false;
            for (int i = 0; i < tag.length(); i++) {
                char c = tag.charAt(i);
                // The escape character itself is doubled, so a literal backslash in a tag survives
                // a round trip through `splitTags`.
                if (c == escapeChar || c == '+') {
                    sb.append(escapeChar);
                }
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Splits a Tags cell written by {@link #joinTags(List)}; an empty or null cell yields no tags. */
    public static List<String> splitTags(String cell) {
        return splitTags(cell, '\\');
    }

    /** Splits a Tags cell on unescaped {@code +}; a trailing lone escape character is kept literally. */
    public static List<String> splitTags(String cell, char escapeChar) {
        // Null and empty both yield an empty list, but a cell holding only `+` yields two empty
        // tags.
        if (cell != null && !cell.isEmpty()) {
            List<String> tags = new ArrayList<String>();
            StringBuilder current = new StringBuilder();
            for (int i = 0; i < cell.length(); i++) {
                char c = cell.charAt(i);
                // An escape takes the next character literally, whatever it is, and skips over it;
                // `a\+b` therefore becomes one tag `a+b`, and `\x` becomes `x`.
                if (c == escapeChar && i + 1 < cell.length()) {
                    current.append(cell.charAt(i + 1));
                    i++;
                } else if (c == '+') {
                    tags.add(current.toString());
                    current.setLength(0);
                } else {
                    current.append(c);
                }
            }
            // The text after the last separator is always added, so `a+` yields `a` and an empty
            // tag.
            tags.add(current.toString());
            return tags;
        }
        return new ArrayList<String>();
    }

    /** One fixed-column index row plus its optional-column feed: tags and summary. */
    private static final class IndexedRow {
        /**
         * The same object already placed in the index; `applyOptionalColumns` adds cells to it
         * directly.
         */
        final IcfObject row;
        final List<String> tags;
        /**
         * Must be non-null, because `applyOptionalColumns` calls `isEmpty` on it; master rows pass
         * an empty string.
         */
        final String summary;

        IndexedRow(IcfObject row, List<String> tags, String summary) {
            this.row = row;
            this.tags = tags;
            this.summary = summary;
        }
    }

    /**
     * The optional-column decision: {@code Tags}/{@code Summary} are appended to EVERY top-level
     * type only when ANY row in the whole index carries a value. A column with no value in any
     * row never materializes. Column order is {@code Tags}, then {@code Summary}.
     */
    private void applyOptionalColumns(IcfSchema schema, List<IndexedRow> rows) {
        boolean anyTags = false;
        boolean anySummary = false;
        // A single pass over every row, master and record alike, to decide both flags.
        for (IndexedRow r : rows) {
            anyTags |= !r.tags.isEmpty();
            anySummary |= !r.summary.isEmpty();
        }
        if (!anyTags && !anySummary) {
            return;
        }
        // Columns go on every top-level type, including those whose rows all lack values. If only
        // one record type has tags, the master types also gain a Tags column, and their cells are
        // empty.
        for (SchemaNode node : schema.getTopLevelNodes().values()) {
            if (anyTags) {
                node.getFields().add(TAGS_FIELD);
            }
            if (anySummary) {
                node.getFields().add(SUMMARY_FIELD);
            }
        }
        // Rows are updated in place, so the rows already in `masters` and in the record root gain
        // the new cells.
        for (IndexedRow r : rows) {
            if (anyTags) {
                // An empty harvest writes an EMPTY cell, never omits the row's key: once the
                // column materializes, every row carries the key.
                r.row.put(TAGS_FIELD, joinTags(r.tags));
            }
            if (anySummary) {
                r.row.put(SUMMARY_FIELD, r.summary);
            }
        }
    }

    /**
     * Tag harvesting: the node's subtree is walked and every STRING leaf that looks like a
     * reference and whose leading identifier names a master type of this document is kept,
     * de-duplicated in first-appearance order. Whether the referenced entry exists is not
     * checked; values naming no known master type do not count.
     */
    private static List<String> harvestTags(IcfNode node, Set<String> masterTypes) {
        // A `LinkedHashSet` drops repeats and keeps first-appearance order.
        LinkedHashSet<String> tags = new LinkedHashSet<String>();
        collectTags(node, masterTypes, tags);
        return new ArrayList<String>(tags);
    }

    private static void collectTags(IcfNode node, Set<String> masterTypes, LinkedHashSet<String> out) {
        // Only string nodes are tested; other scalar kinds are ignored, and the walk recurses only
        // into objects and arrays.
        if (node.isString()) {
            String value = node.textValue();
            if (value != null && REFERENCE_CANDIDATE.matcher(value).matches()) {
                // The pattern guarantees a colon, and the identifier part cannot contain one, so
                // this is exactly the leading identifier. For example, `Customer:C001` gives
                // `Customer`.
                String type = value.substring(0, value.indexOf(':'));
                if (masterTypes.contains(type)) {
                    out.add(value);
                }
            }
        } else if (node.isObject()) {
            for (IcfNode child : node.fields().values()) {
                collectTags(child, masterTypes, out);
            }
        } else if (node.isArray()) {
            for (IcfNode element : node.elements()) {
                collectTags(element, masterTypes, out);
            }
        }
    }

    /**
     * A record row's tags: the harvest (when enabled) first, then the non-empty tags of the tag
     * provider, de-duplicated in first-appearance order — a provided tag duplicating a harvested
     * one is dropped by the set.
     */
    private List<String> recordTags(IcfRecord record, Set<String> masterTypes, IcxOptions opts) {
        LinkedHashSet<String> tags = new LinkedHashSet<String>();
        if (opts.isHarvestTagsEnabled()) {
            // Harvested tags go in first, so they keep the earlier positions when the provider
            // repeats them.
            collectTags(record.getData(), masterTypes, tags);
        }
        if (opts.getTagProvider() != null) {
            // A provider returning null adds nothing; null and empty strings in its list are also
            // skipped.
            List<String> extra = opts.getTagProvider().apply(record);
            if (extra != null) {
                for (String tag : extra) {
                    if (tag != null && !tag.isEmpty()) {
                        tags.add(tag);
                    }
                }
            }
        }
        return new ArrayList<String>(tags);
    }

    /**
     * A record row's summary, by precedence:
     * <ol>
     *   <li>a registered summary provider's non-null answer;</li>
     *   <li>a null provider return falls through to the attribute;</li>
     *   <li>the {@code summary} record attribute;</li>
     *   <li>empty — a Summary column exists only when some row carries one.</li>
     * </ol>
     */
    private String recordSummary(IcfRecord record, IcxOptions opts) {
        // A provider answer of "" counts as an answer: it is returned and the attribute is not
        // consulted.
        if (opts.getSummaryProvider() != null) {
            String provided = opts.getSummaryProvider().apply(record);
            if (provided != null) {
                return provided;
            }
        }
        String attr = record.getAttribute(SUMMARY_ATTRIBUTE);
        // Never returns null, which `IndexedRow.summary` requires.
        return attr == null ? "" : attr;
    }

    private void addComputedChecksums(IcfMetadata metadata, IcfDocument source,
                                      String sourceText, String hashMethod) {
        // The companion's UTF-8 byte length is recorded whenever its text is known.
        if (sourceText != null) {
            // Recorded even when the hash method is unsupported, because this comes before the
            // check below. For example, the text `é` records 2.
            metadata.put("sourcebytes", Integer.toString(sourceText.getBytes(StandardCharsets.UTF_8).length));
        }
        // An unsupported method adds no checksum keys at all.
        if (!Checksums.isSupported(hashMethod)) {
            return;
        }
        // sourcechecksum covers the canonical content of the source document; a value already
        // copied from the source metadata is left untouched.
        if (metadata.get("sourcechecksum") == null) {
            byte[] content = IcfWriter.canonicalContentBytes(source);
            // Null content leaves `sourcechecksum` absent.
            if (content != null) {
                metadata.put("sourcechecksum", Checksums.compute(hashMethod, content));
            }
        }
        // sourcefilechecksum covers the raw companion bytes.
        if (sourceText != null) {
            metadata.put("sourcefilechecksum",
                    Checksums.compute(hashMethod, sourceText.getBytes(StandardCharsets.UTF_8)));
        }
    }

    private void buildMasterIndexes(IcfDocument source, IcfSchema schema,
                                    IcfMasters masters, IcxOptions opts, List<IndexedRow> indexedRows) {
        // A source with no masters adds no master types to the schema.
        if (source.getMasters().isEmpty()) {
            return;
        }
        // The existing master type names are the harvest's recognizer set.
        Set<String> masterTypes = source.getMasters().getTypes();
        for (Map.Entry<String, IcfArray> entry : source.getMasters().asMap().entrySet()) {
            String typeName = entry.getKey();
            // The same true flag `SchemaInference` gives array nodes; every index type is a
            // collection of rows.
            SchemaNode typeSchema = new SchemaNode(typeName, true);
            // Each type gets its own mutable copy, because `applyOptionalColumns` appends to each
            // node's field list and `INDEX_FIELDS` is unmodifiable.
            typeSchema.setFields(new ArrayList<String>(INDEX_FIELDS));
            schema.getRoot().addChild(typeSchema);

            IcfArray rows = masters.putType(typeName);
            for (IcfNode masterEntry : entry.getValue().elements()) {
                // A master row is keyed by the entry's first field and has no position.
                IcfObject row = buildIndexRow(primaryKeyOf(masterEntry), "", null);
                rows.add(row);
                // Master entries may hold references too; they never carry a summary.
                List<String> tags = opts.isHarvestTagsEnabled()
                        ? harvestTags(masterEntry, masterTypes)
                        : new ArrayList<String>();
                indexedRows.add(new IndexedRow(row, tags, ""));
            }
        }
    }

    private void buildRecordIndexes(IcfDocument source, IcfSchema schema, List<IcfRecord> records,
                                    SourceScan scan, IcxOptions opts, List<IndexedRow> indexedRows) {
        List<IcfRecord> sourceRecords = source.getRecords();
        // With no records the index holds no record at all, rather than an empty one.
        if (sourceRecords.isEmpty()) {
            return;
        }
        // The existing master type names are the harvest's recognizer set; a source without
        // masters harvests nothing.
        Set<String> masterTypes = source.getMasters().getTypes();
        // One index type per distinct record type, in appearance order.
        Map<String, List<Integer>> byType = groupRecordsByType(sourceRecords);

        // One object for all record types, holding one array per type.
        IcfObject recordRoot = IcfNode.object();
        for (Map.Entry<String, List<Integer>> entry : byType.entrySet()) {
            String typeName = entry.getKey();
            SchemaNode typeSchema = new SchemaNode(typeName, true);
            typeSchema.setFields(new ArrayList<String>(INDEX_FIELDS));
            schema.getRoot().addChild(typeSchema);

            IcfArray rows = recordRoot.putArray(typeName);
            // `globalIndex` is the record's position in the source list. It is matched to the
            // scan's head of the same order, so the first record takes the first `@record` head.
            for (int globalIndex : entry.getValue()) {
                IcfRecord record = sourceRecords.get(globalIndex);
                // An index beyond the scanned heads gives null, and that row's position cells stay
                // empty.
                Position position = scan == null ? null : scan.positionFor(globalIndex);
                // A missing ID or UUID becomes an empty cell instead of a null value.
                IcfObject row = buildIndexRow(nullToEmpty(record.getId()), nullToEmpty(record.getUuid()), position);
                rows.add(row);
                // Tags and summary are kept aside; applyOptionalColumns appends the cells.
                indexedRows.add(new IndexedRow(row, recordTags(record, masterTypes, opts),
                        recordSummary(record, opts)));
            }
        }
        // All record index rows go into a single record with no attributes.
        records.add(new IcfRecord(Collections.emptyMap(), recordRoot));
    }

    private Map<String, List<Integer>> groupRecordsByType(List<IcfRecord> records) {
        // A `LinkedHashMap` keeps types in first-appearance order, and each list keeps source
        // order. For example, types A, B, A give {A:[0,2], B:[1]}.
        Map<String, List<Integer>> byType = new LinkedHashMap<String, List<Integer>>();
        for (int i = 0; i < records.size(); i++) {
            String type = recordTypeOf(records.get(i));
            byType.computeIfAbsent(type, k -> new ArrayList<Integer>()).add(i);
        }
        return byType;
    }

    private String recordTypeOf(IcfRecord record) {
        // Precedence: the "schema" attribute, then the "type" attribute, then the first
        // top-level data field, then the fallback name.
        String schema = record.getAttribute(SCHEMA_ATTRIBUTE);
        // An empty attribute counts as absent, so an empty `schema` falls through to `type`. With
        // schema `Order` and type `Sale`, the result is `Order`.
        if (schema != null && !schema.isEmpty()) {
            return schema;
        }
        String explicit = record.getAttribute(RECORD_TYPE_ATTRIBUTE);
        if (explicit != null && !explicit.isEmpty()) {
            return explicit;
        }
        List<String> topLevel = record.getData().fieldNames();
        // For example, data `{Invoice:{...}}` with no attributes gives `Invoice`; empty data gives
        // `record`.
        return topLevel.isEmpty() ? DEFAULT_RECORD_TYPE : topLevel.get(0);
    }

    private IcfMetadata buildMetadata(IcfMetadata sourceMetadata, String sourceFileName) {
        IcfMetadata md = new IcfMetadata();
        // These two keys are always written first, before any copied value.
        md.put("kind", "icx");
        md.put("version", DEFAULT_ICX_VERSION);
        // The optional source file name.
        if (sourceFileName != null && !sourceFileName.isEmpty()) {
            md.put("source", sourceFileName);
        }
        copyIfPresent(sourceMetadata, md, "created");
        copyIfPresent(sourceMetadata, md, "modified");
        // The source revision is carried as sourcerevision.
        String sourceRev = sourceMetadata.get("revision");
        if (sourceRev != null && !sourceRev.isEmpty()) {
            md.put("sourcerevision", sourceRev);
        }
        // Propagate the source hash method as-is; sha256 when the source has none.
        String hashMethod = sourceMetadata.get("hashmethod");
        // The source value is kept as written, even if `Checksums` does not support it; in that
        // case no checksums are computed later.
        md.put("hashmethod", hashMethod == null || hashMethod.isEmpty()
                ? IcfMetadata.DEFAULT_HASH_METHOD : hashMethod);
        // The source's own checksum is carried as sourcechecksum.
        String sourceChecksum = sourceMetadata.get("checksum");
        if (sourceChecksum != null && !sourceChecksum.isEmpty()) {
            // Once copied, this value blocks `addComputedChecksums` from writing its own
            // `sourcechecksum`.
            md.put("sourcechecksum", sourceChecksum);
        }
        return md;
    }

    private void copyIfPresent(IcfMetadata source, IcfMetadata target, String name) {
        // Empty counts as absent, so an empty source value is not copied.
        String value = source.get(name);
        if (value != null && !value.isEmpty()) {
            target.put(name, value);
        }
    }

    private IcfObject buildIndexRow(String recordId, String uuid, Position position) {
        IcfObject row = IcfNode.object();
        // Keys are put in `INDEX_FIELDS` order, which keeps each row aligned with the schema's
        // field list.
        row.put("RecordID", recordId);
        row.put("UUID", uuid);
        row.put("Line", position == null ? "" : Integer.toString(position.line));
        row.put("Offset", position == null ? "" : Integer.toString(position.offset));
        row.put("Size", position == null ? "" : Integer.toString(position.size));
        row.put("Checksum", position == null ? "" : position.checksum);
        return row;
    }

    private static String primaryKeyOf(IcfNode entry) {
        // A non-object entry, or an object with no fields, gives an empty key.
        if (!entry.isObject()) {
            return "";
        }
        IcfObject object = (IcfObject) entry;
        List<String> names = object.fieldNames();
        if (names.isEmpty()) {
            return "";
        }
        // The first field's text is the key, so `{Code:"C1", Name:"x"}` gives `C1`.
        return object.path(names.get(0)).asText();
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    /** One scanned record's extent. */
    private static final class Position {
        final int line;
        /**
         * The byte offset where the head line starts, not where the body starts.
         */
        final int offset;
        /**
         * Body size in UTF-8 bytes.
         */
        final int size;
        /**
         * Empty when the hash method is unsupported.
         */
        final String checksum;

        Position(int line, int offset, int size, String checksum) {
            this.line = line;
            this.offset = offset;
            this.size = size;
            this.checksum = checksum;
        }
    }

    /**
     * Scans the companion source text for each {@code @record} head's 1-based line, the head's
     * UTF-8 byte offset, the body size and the body checksum. A body runs from the line after the
     * head up to the next {@code @record} head or the end of the text.
     */
    private static final class SourceScan {
        /**
         * These four arrays run parallel, indexed by head order in the text.
         */
        private final int[] lines;
        private final int[] offsets;
        private final int[] sizes;
        private final String[] checksums;

        private SourceScan(int[] lines, int[] offsets, int[] sizes, String[] checksums) {
            this.lines = lines;
            this.offsets = offsets;
            this.sizes = sizes;
            this.checksums = checksums;
        }

        static SourceScan scan(String text, String hashMethod) {
            // Checked once, so an unsupported method gives empty checksums and is never passed to
            // `compute`.
            boolean canHash = Checksums.isSupported(hashMethod);
            // 1. Split lines on any EOL and compute each line's start byte offset.
            String[] textLines = text.split("\r\n|\r|\n", -1);
            int[] lineByteOffsets = new int[textLines.length];
            int offset = 0;
            int charIndex = 0;
            for (int i = 0; i < textLines.length; i++) {
                lineByteOffsets[i] = offset;
                offset += textLines[i].getBytes(StandardCharsets.UTF_8).length;
                charIndex += textLines[i].length();
                if (i < textLines.length - 1) {
                    // Each break counts at its own length, two bytes for CRLF and one for CR or LF,
                    // and the last line has none after it. For example, for `@record\r\na\nb` the
                    // line starts are 0, 9 and 11.
                    int breakLength = text.startsWith("\r\n", charIndex) ? 2 : 1;
                    offset += breakLength;
                    charIndex += breakLength;
                }
            }

            // 2. Find the @record head lines in order.
            List<Integer> recordLineIndexes = new ArrayList<Integer>();
            for (int i = 0; i < textLines.length; i++) {
                // Leading whitespace is ignored, so an indented head still counts. Only the word
                // followed by whitespace or the line's end is a head, so `@records 2` is not.
                if (textLines[i].trim().matches("@record([ \\t].*)?")) {
                    recordLineIndexes.add(i);
                }
            }

            int n = recordLineIndexes.size();
            int[] lines = new int[n];
            int[] offsets = new int[n];
            int[] sizes = new int[n];
            String[] checksums = new String[n];

            byte[] textBytes = text.getBytes(StandardCharsets.UTF_8);
            for (int r = 0; r < n; r++) {
                int recordLineIdx = recordLineIndexes.get(r);
                int bodyStartLine = recordLineIdx + 1;
                // The last body runs to the end of the text.
                int bodyEndLineExclusive = (r + 1 < n) ? recordLineIndexes.get(r + 1) : textLines.length;

                // A head on the final line has a body starting at the end of the text, so its size
                // is 0.
                int bodyStartByte = bodyStartLine < textLines.length
                        ? lineByteOffsets[bodyStartLine]
                        : textBytes.length;
                int bodyEndByte = bodyEndLineExclusive < textLines.length
                        ? lineByteOffsets[bodyEndLineExclusive]
                        : textBytes.length;

                lines[r] = recordLineIdx + 1; // 1-based Line, the @record head
                offsets[r] = lineByteOffsets[recordLineIdx];
                // Clamped so a size is never negative.
                sizes[r] = Math.max(0, bodyEndByte - bodyStartByte);
                // The body bytes run contiguously from bodyStartByte and are hashed as one run.
                checksums[r] = canHash ? Checksums.compute(hashMethod, textBytes, bodyStartByte, sizes[r]) : "";
            }
            return new SourceScan(lines, offsets, sizes, checksums);
        }

        Position positionFor(int recordIndex) {
            // Out-of-range indexes, including negative ones, give null instead of throwing.
            if (recordIndex >= 0 && recordIndex < lines.length) {
                return new Position(lines[recordIndex], offsets[recordIndex], sizes[recordIndex], checksums[recordIndex]);
            }
            return null;
        }
    }
}
