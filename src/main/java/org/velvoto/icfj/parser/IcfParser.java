package org.velvoto.icfj.parser;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.velvoto.icfj.IcfDocument;
import org.velvoto.icfj.IcfRecord;
import org.velvoto.icfj.model.IcfArray;
import org.velvoto.icfj.model.IcfMasters;
import org.velvoto.icfj.model.IcfMetadata;
import org.velvoto.icfj.model.IcfNode;
import org.velvoto.icfj.model.IcfObject;
import org.velvoto.icfj.model.IcfSchema;
import org.velvoto.icfj.model.IcfSchemas;
import org.velvoto.icfj.model.SchemaNode;
import org.velvoto.icfj.validation.Severity;
import org.velvoto.icfj.validation.ValidationMessage;

/**
 * Parses ICF text into an {@link IcfDocument}, recovering from errors where
 * practical and reporting all findings as {@link ValidationMessage}s.
 *
 * <p>The parser is a line-oriented state machine. Syntax structures are
 * resolved during parsing; constraint checks (required and unique fields)
 * and cross-reference resolution are performed in a post-parse validation
 * pass.</p>
 *
 * <p>Each {@link #parse} call keeps its state in its own job object.</p>
 */
public final class IcfParser {

    /** The literal that denotes a null value in a row. */
    private static final String NULL_LITERAL = "null";

    /**
     * The grammar version this parser implements. Documents declaring a major
     * version above this value are reported as errors; documents above the
     * minor value parse with a warning, the unsupported features being ignored.
     */
    public static final int SUPPORTED_MAJOR_VERSION = 1;
    public static final int SUPPORTED_MINOR_VERSION = 1;

    /** The line-comment character. */
    public static final char COMMENT_CHAR = '#';

    /** Value-position references: {@code type:rest} with no whitespace in the rest. */
    private static final Pattern REFERENCE_CANDIDATE = Pattern.compile("^[A-Za-z_][A-Za-z0-9_.\\-]*:\\S+$");

    /**
     * Directive names reserved by the ICF grammar (see spec &sect;9). A node
     * declaration whose name is one of these is almost certainly a mistake
     * &mdash; e.g. an object named {@code data:} shadowing the real
     * {@code @data} directive &mdash; and the parser warns on it.
     */
    private static final Set<String> RESERVED_DIRECTIVE_NAMES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "kind", "version", "encoding", "delimiter", "escape", "namespace",
            "vendor", "generator", "created", "modified", "revision",
            "hashmethod", "checksum", "index", "metadata", "schema",
            "masters", "data", "record")));

    /** Annotation names the ICF grammar standardizes on schema nodes. */
    private static final Set<String> STANDARD_SCHEMA_ANNOTATIONS = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList("indexes", "defaults", "constraints", "expressions")));

    /** Annotation names the ICF grammar standardizes on data rows. */
    private static final Set<String> STANDARD_ROW_ANNOTATIONS = Collections.singleton("overrides");

    /**
     * Parses a complete ICF document.
     *
     * @param text the raw document text (a leading UTF-8 BOM, if present, is ignored)
     * @return the parse result; the document is always returned, possibly partial
     */
    public ParseResult parse(String text) {
        Job job = new Job(text);
        job.run();
        return new ParseResult(job.buildDocument(), job.messages);
    }

    /** The section the state machine is currently reading. */
    private enum Section {
        HEADER, METADATA, SCHEMA, MASTERS, DATA
    }

    private static final class SchemaFrame {
        final int indent;
        final SchemaNode node;
        SchemaFrame(int indent, SchemaNode node) { this.indent = indent; this.node = node; }
    }

    private static final class DataFrame {
        final int indent;
        final SchemaNode schemaNode;
        final IcfNode container;
        DataFrame(int indent, SchemaNode schemaNode, IcfNode container) {
            this.indent = indent; this.schemaNode = schemaNode; this.container = container;
        }
    }

    private static final class MasterFrame {
        final int indent;
        final SchemaNode schemaNode;
        final String typeName;
        final IcfArray array;
        MasterFrame(int indent, SchemaNode schemaNode, String typeName, IcfArray array) {
            this.indent = indent; this.schemaNode = schemaNode; this.typeName = typeName; this.array = array;
        }
    }

    /** A value-position reference to be checked against masters in post-parse validation. */
    private static final class MasterRef {
        final int line;
        final String value;
        final IcfObject recordData;
        final List<String> primary;
        MasterRef(int line, String value, IcfObject recordData, List<String> primary) {
            this.line = line; this.value = value; this.recordData = recordData; this.primary = primary;
        }
    }

    /** A node declaration whose name matches a reserved directive name. */
    private static final class ReservedNameUse {
        final String name;
        final int line;
        ReservedNameUse(String name, int line) { this.name = name; this.line = line; }
    }

    /** A data row bound to its schema node, for constraint checking. */
    private static final class RowBinding {
        final SchemaNode node;
        final IcfObject row;
        final int line;
        RowBinding(SchemaNode node, IcfObject row, int line) {
            this.node = node; this.row = row; this.line = line;
        }
    }

    /** The destination of one annotation block's {@code =} continuation lines. */
    private static final class AnnotationTarget {
        final SchemaNode schemaOwner;
        final IcfObject rowOwner;
        final String name;
        final boolean discard;

        private AnnotationTarget(SchemaNode schemaOwner, IcfObject rowOwner, String name, boolean discard) {
            this.schemaOwner = schemaOwner;
            this.rowOwner = rowOwner;
            this.name = name;
            this.discard = discard;
        }

        static AnnotationTarget forSchema(SchemaNode owner, String name) {
            return new AnnotationTarget(owner, null, name, false);
        }

        static AnnotationTarget forRow(IcfObject owner, String name) {
            return new AnnotationTarget(null, owner, name, false);
        }

        /** Sink for an annotation that could not be attached to anything. */
        static AnnotationTarget schemaSink(String name) {
            return new AnnotationTarget(new SchemaNode("", false), null, name, true);
        }

        static AnnotationTarget rowSink(String name) {
            return new AnnotationTarget(null, new IcfObject(), name, true);
        }

        void addEntry(String entry) {
            if (schemaOwner != null) {
                schemaOwner.addAnnotationEntry(name, entry);
            } else {
                rowOwner.addRowAnnotationEntry(name, entry);
            }
        }
    }

    /** A row that ended in a trailing delimiter; more-indented lines that follow join it. */
    private static final class PendingRow {
        final Section section;
        final int indent;
        final int lineNo;
        final StringBuilder text;
        PendingRow(Section section, int indent, int lineNo, String firstSegment) {
            this.section = section; this.indent = indent; this.lineNo = lineNo;
            this.text = new StringBuilder(firstSegment);
        }
    }

    /** Mutable state for one {@link IcfParser#parse} call. */
    private static final class Job {
        final String text;
        final List<ValidationMessage> messages = new ArrayList<>();

        final IcfMetadata metadata = new IcfMetadata();
        final IcfSchemas schemas = new IcfSchemas();
        final IcfMasters masters = new IcfMasters();
        final List<IcfRecord> records = new ArrayList<>();
        final List<MasterRef> refChecks = new ArrayList<>();

        // Inputs collected during parsing and checked in the post-parse pass.
        final List<ReservedNameUse> reservedNameUses = new ArrayList<>();

        final List<RowBinding> rowBindings = new ArrayList<>();

        char delimiter = IcfMetadata.DEFAULT_DELIMITER;
        char escape = IcfMetadata.DEFAULT_ESCAPE;

        boolean sawSchema;
        boolean sawData;
        boolean sawMasters;

        Section section = Section.HEADER;
        final Deque<SchemaFrame> schemaStack = new ArrayDeque<>();
        IcfSchema currentSchema;
        String currentSchemaId;

        Map<String, String> currentRecordAttrs;
        IcfObject currentRecordData;
        IcfSchema currentRecordSchema;
        List<String> currentRecordPrimary = Collections.emptyList();
        int currentRecordLine;
        final Deque<DataFrame> dataStack = new ArrayDeque<>();

        final Deque<MasterFrame> masterStack = new ArrayDeque<>();

        /** The annotation block being filled by {@code =} continuation lines, if any. */
        AnnotationTarget openAnnotation;
        /** The {@code @data} row a {@code !} row annotation attaches to. */
        IcfObject lastDataRow;
        /** The {@code @masters} row a {@code !} row annotation attaches to. */
        IcfObject lastMasterRow;

        /** The row awaiting continuation lines, if any. */
        PendingRow pendingRow;

        /**
         * A {@code @version} pair held until the whole document has been
         * read, so the verdict does not depend on where the directive sits.
         */
        String pendingVersionValue;
        int pendingVersionLine;

        boolean inTextBlock;
        String textBlockTag;
        int textBlockIndent;
        int textBlockOpenLine;
        StringBuilder textBlockBuffer;
        DataFrame textBlockOwner;

        Job(String text) {
            if (text == null) {
                this.text = "";
            } else if (!text.isEmpty() && text.charAt(0) == '\uFEFF') {
                this.text = text.substring(1);
            } else {
                this.text = text;
            }
        }

        void run() {
            // The -1 limit keeps trailing empty strings, so line numbers stay aligned with the
            // input; a trailing newline yields one extra empty line, which is skipped as blank.
            // Carriage-return-newline is tried first so it counts as one break, not two.
            String[] lines = text.split("\r\n|\r|\n", -1);
            for (int idx = 0; idx < lines.length; idx++) {
                int lineNo = idx + 1;
                String raw = lines[idx];

                // Text-block lines bypass trimming, comment skipping and pending-row joining: a
                // '#' or blank line inside a block is content.
                if (inTextBlock) {
                    handleTextBlockLine(raw, lineNo);
                    continue;
                }

                String content = trimLine(raw);
                if (content.isEmpty() || content.charAt(0) == COMMENT_CHAR) {
                    continue;
                }

                // Measured only after blank and comment lines are skipped, so those never trigger
                // the tab warning or close frames.
                int indent = leadingIndent(raw, lineNo);

                // A pending row absorbs the more-indented lines that follow
                // it, for as long as each joined line again ends in the
                // delimiter.
                if (pendingRow != null) {
                    // A line that starts something else ("@", "=", "-", "!",
                    // "[", a <<TAG opener, or an unescaped colon-line) was
                    // never row content: the pending row is closed and the
                    // line is processed below at its real position.
                    if (indent > pendingRow.indent && !terminatesPendingRow(content)) {
                        // The joined segment is appended trimmed and with no separator, so "=a,b,"
                        // followed by "c" becomes "=a,b,c".
                        pendingRow.text.append(content);
                        if (!endsWithTrailingDelimiter(content)) {
                            finalizePendingRow();
                        }
                        continue;
                    }
                    // The pending row is finalized before the current line is handled, so the row
                    // lands in the tree before any node the current line declares.
                    finalizePendingRow();
                }

                if (content.charAt(0) == '@') {
                    handleDirective(content, lineNo);
                    continue;
                }

                if (startsPendingRow(content)) {
                    // The section is captured now because a later directive can change it before
                    // the row is finalized.
                    pendingRow = new PendingRow(section, indent, lineNo, content);
                    continue;
                }

                if (section == Section.METADATA) {
                    handleMetadataLine(content, lineNo);
                } else if (section == Section.SCHEMA) {
                    handleSchemaLine(content, indent, lineNo);
                } else if (section == Section.MASTERS) {
                    handleMastersLine(content, indent, lineNo);
                } else if (section == Section.DATA) {
                    ensureRecord(lineNo);
                    handleDataLine(content, indent, lineNo);
                } else {
                    error("STRAY_LINE", "Content found before the @schema section.", lineNo);
                }
            }

            // A document that ends mid-continuation still yields its row instead of losing it.
            if (pendingRow != null) {
                finalizePendingRow();
            }
            if (inTextBlock) {
                error("UNCLOSED_TEXT_BLOCK", "Text block '<<" + textBlockTag + "' (opened at line "
                        + textBlockOpenLine + ") was never closed with '" + textBlockTag + ">>'.",
                        textBlockOpenLine);
                // An unclosed block is still applied as a row, so its text is kept rather than
                // dropped.
                finalizeTextBlock(textBlockOpenLine);
            }

            // The last record has no following directive to close it, so it is finished here
            // before validation reads the records.
            finishRecord();
            validateAfterParse();
        }

        /** Trims a line, keeping a trailing space or tab that an escape makes content, as in "a\ ". */
        private String trimLine(String raw) {
            String content = raw.trim();
            int end = raw.length();
            while (end > 0 && raw.charAt(end - 1) <= ' ') end--;
            int escapes = 0;
            for (int i = end - 1; i >= 0 && raw.charAt(i) == escape; i--) escapes++;
            // An odd run ends in an escape that is not itself escaped, so it takes the next
            // character.
            return escapes % 2 == 1 && end < raw.length() ? content + raw.charAt(end) : content;
        }

        // ---------------------------------------------------------------
        // Pending rows
        // ---------------------------------------------------------------

        /** Whether a line starts a row that continues on the following lines. */
        private boolean startsPendingRow(String content) {
            // Only a trailing unescaped delimiter can start a continuation; a line without one is
            // handled on its own at once.
            if (!endsWithTrailingDelimiter(content)) return false;
            char first = content.charAt(0);
            switch (section) {
                case SCHEMA:  return first == '=';
                case MASTERS: return first == '=' || first == '-';
                // Compact objects such as "name:a,b," may also continue; the colon test excludes
                // directives, field lists and declarations.
                case DATA:    return first == '=' || first == '-' || findCompactColon(content) > 0;
                // Header and metadata lines never continue.
                default:      return false;
            }
        }

        /**
         * Whether a line starts something else and so cannot be the
         * continuation of a pending row: a directive, row, annotation, field
         * list, text-block opener or declaration.
         */
        private boolean terminatesPendingRow(String content) {
            char first = content.charAt(0);
            // Without this, an indented "!" annotation or nested "-" row after a pending row would
            // be glued into that row's text.
            if (first == '@' || first == '=' || first == '-' || first == '!' || first == '[') {
                return true;
            }
            // A text-block opener never extends row content.
            if (parseOpeningTag(content) != null) {
                return true;
            }
            // A line ending in an unescaped colon is a declaration.
            return endsWithUnescapedColon(content, escape);
        }

        private void finalizePendingRow() {
            PendingRow row = pendingRow;
            // Cleared before dispatch so the handlers, which may open another frame or annotation,
            // never see a stale pending row.
            pendingRow = null;
            String content = row.text.toString();
            // Dispatches on the section captured when the row started, not the current one.
            if (row.section == Section.SCHEMA) {
                handleSchemaLine(content, row.indent, row.lineNo);
            } else if (row.section == Section.MASTERS) {
                handleMastersLine(content, row.indent, row.lineNo);
            } else if (row.section == Section.DATA) {
                ensureRecord(row.lineNo);
                handleDataLine(content, row.indent, row.lineNo);
            }
        }

        /**
         * Whether a trimmed line ends with an unescaped delimiter, so that its
         * row continues on the next line.
         */
        private boolean endsWithTrailingDelimiter(String s) {
            int len = s.length();
            if (len == 0 || s.charAt(len - 1) != delimiter) return false;
            int escapes = 0;
            // Counts the escape characters directly before the delimiter. With escape '\' and
            // delimiter ',', "a\," has one escape so the comma is literal (false), while "a\\,"
            // has two so the comma is real (true).
            for (int i = len - 2; i >= 0 && s.charAt(i) == escape; i--) escapes++;
            return escapes % 2 == 0;
        }

        // ---------------------------------------------------------------
        // Header and directive handling
        // ---------------------------------------------------------------

        private void handleDirective(String content, int lineNo) {
            // Any directive closes an open annotation block, so a following "=" line cannot feed
            // the previous owner.
            openAnnotation = null;
            String body = content.substring(1);
            int sp = indexOfWhitespace(body);
            String name = sp < 0 ? body : body.substring(0, sp);
            // Only the first space or tab splits the name from the value; the rest of the value
            // keeps its inner whitespace.
            String value = sp < 0 ? "" : body.substring(sp + 1).trim();

            switch (name) {
                case "metadata":
                    if (sawSchema) {
                        warn("METADATA_AFTER_SCHEMA",
                                "@metadata should appear before the first @schema definition.", lineNo);
                    }
                    section = Section.METADATA;
                    break;
                case "schema":
                    // The current record is finished before the section changes, so no record
                    // spans a @schema or @masters block.
                    finishRecord();
                    // Master frames and the last master row are dropped, so a later "!" cannot
                    // attach to a row from an earlier block.
                    resetMasterType();
                    section = Section.SCHEMA;
                    sawSchema = true;
                    startSchema(extractSchemaId(value, lineNo), lineNo);
                    break;
                case "masters":
                    finishRecord();
                    resetMasterType();
                    if (!sawSchema) {
                        warn("MASTERS_BEFORE_SCHEMA",
                                "@masters appeared before @schema; master types cannot be validated.", lineNo);
                    }
                    section = Section.MASTERS;
                    sawMasters = true;
                    // A sentinel frame at the bottom of the stack anchors this
                    // block's top-level master types.
                    masterStack.push(new MasterFrame(-1, null, null, null));
                    break;
                case "data":
                    finishRecord();
                    resetMasterType();
                    section = Section.DATA;
                    sawData = true;
                    break;
                case "record":
                    // A @record outside @data is recovered by switching to DATA rather than being
                    // dropped.
                    if (section != Section.DATA) {
                        warn("RECORD_OUTSIDE_DATA",
                                "@record encountered outside the @data section; treating as data.", lineNo);
                        section = Section.DATA;
                        sawData = true;
                    }
                    // startRecord finishes any open record first, so consecutive @record lines
                    // each produce their own record.
                    startRecord(value, lineNo);
                    break;
                default:
                    // Any other directive is stored as metadata; delimiter, escape and version
                    // also change parser state.
                    metadata.put(name, value);
                    if ("delimiter".equals(name)) {
                        // Takes effect for all later lines only; lines already parsed keep the old
                        // delimiter.
                        delimiter = IcfMetadata.resolveDelimiter(value);
                    } else if ("escape".equals(name)) {
                        escape = IcfMetadata.resolveEscape(value);
                    } else if ("version".equals(name)) {
                        // Version compatibility is checked after the whole
                        // document is read (validateAfterParse), so the verdict
                        // does not depend on where @version sits in the header.
                        pendingVersionValue = value;
                        pendingVersionLine = lineNo;
                    }
                    break;
            }
        }

        /**
         * "1" is read as 1.0 and "1.2" as major 1, minor 2: with support 1.1 that gives a warning,
         * and "2.0" gives an error.
         */
        private void checkVersion(String version, int lineNo) {
            if (version == null || version.isEmpty()) return;
            int dot = version.indexOf('.');
            try {
                // Only the number after the first dot is the minor, so "1.2.1" has minor 2; a minor
                // that is not a number, as in "1.x", counts as 0 and the major is still checked.
                int major = Integer.parseInt(dot < 0 ? version : version.substring(0, dot));
                String minorText = dot < 0 ? "0" : version.substring(dot + 1).split("\\.", -1)[0];
                int minor = minorText.matches("[0-9]+") ? Integer.parseInt(minorText) : 0;
                if (major > SUPPORTED_MAJOR_VERSION) {
                    error("UNSUPPORTED_MAJOR_VERSION", "Document declares @version "
                            + version + " but this parser supports up to "
                            + SUPPORTED_MAJOR_VERSION + "." + SUPPORTED_MINOR_VERSION + ".", lineNo);
                } else if (major == SUPPORTED_MAJOR_VERSION && minor > SUPPORTED_MINOR_VERSION) {
                    warn("HIGHER_MINOR_VERSION", "Document declares @version " + version
                            + "; this parser supports up to " + SUPPORTED_MAJOR_VERSION + "."
                            + SUPPORTED_MINOR_VERSION + " \u2014 unsupported features will be ignored.", lineNo);
                }
            } catch (NumberFormatException ignored) {
                // Malformed version strings are tolerated.
            }
        }

        // ---------------------------------------------------------------
        // Metadata and schema
        // ---------------------------------------------------------------

        private void handleMetadataLine(String content, int lineNo) {
            // Only the first colon splits, so a value may hold colons: "url: a:b" gives key "url"
            // and value "a:b".
            int colon = content.indexOf(':');
            if (colon < 0) {
                error("UNEXPECTED_METADATA_LINE", "Metadata line must be 'key: value': " + content, lineNo);
                return;
            }
            String key = content.substring(0, colon).trim();
            String value = content.substring(colon + 1).trim();
            if (key.isEmpty()) {
                error("EMPTY_METADATA_KEY", "Metadata entry has an empty key.", lineNo);
                return;
            }
            metadata.putUserMetadata(key, value);
        }

        private void startSchema(String id, int lineNo) {
            // A schema with no id uses the empty string as its key.
            if (id == null) id = "";
            // Only named duplicates warn; repeated anonymous schemas merge silently.
            if (schemas.has(id) && !id.isEmpty()) {
                warn("DUPLICATE_SCHEMA_ID", "Duplicate schema id '" + id
                        + "'; subsequent definitions extend the first.", lineNo);
            }
            // getOrCreate makes a repeated id extend the existing schema instead of replacing it.
            currentSchema = schemas.getOrCreate(id);
            currentSchemaId = id;
            schemaStack.clear();
            // The root frame at indent -1 is never popped, so the stack always has an owner to
            // peek.
            schemaStack.push(new SchemaFrame(-1, currentSchema.getRoot()));
        }

        private String extractSchemaId(String value, int lineNo) {
            if (value == null || value.isEmpty()) return "";
            Map<String, String> attrs = parseRecordAttributes(value, lineNo);
            String id = attrs.get("id");
            return id == null ? "" : id;
        }

        private void handleSchemaLine(String content, int indent, int lineNo) {
            if (currentSchema == null) {
                // A schema line with no @schema first, as from a pending row, still gets an
                // anonymous schema rather than a null dereference.
                startSchema("", lineNo);
            }
            char first = content.charAt(0);

            if (first == '!') {
                handleSchemaAnnotationLine(content, indent, lineNo);
                return;
            }
            if (first == '=') {
                // A schema continuation is only meaningful inside an open
                // annotation block; anywhere else it is an error.
                if (openAnnotation != null && openAnnotation.schemaOwner != null) {
                    addAnnotationEntries(openAnnotation, content.substring(1), lineNo);
                    return;
                }
                error("UNEXPECTED_SCHEMA_LINE", "Schema line is neither a declaration"
                        + " nor a field list: " + content, lineNo);
                return;
            }

            // A declaration or field list closes the annotation block, so later "=" lines are
            // errors.
            openAnnotation = null;
            if (first == '[') {
                List<String> fields = parseFieldList(content, lineNo);
                // A field list belongs to the nearest open declaration with a smaller indent; at
                // the same indent as its declaration it would pop that declaration off and attach
                // to the parent.
                popSchemaTo(indent);
                SchemaNode owner = schemaStack.peek().node;
                if (owner == currentSchema.getRoot()) {
                    error("FIELD_LIST_WITHOUT_OWNER", "Field list is not attached to any object or collection.", lineNo);
                    return;
                }
                if (!owner.getFields().isEmpty()) {
                    warn("DUPLICATE_FIELD_LIST", "Object '"
                            + owner.getName() + "' already has a field list; overwriting.", lineNo);
                }
                // The new list replaces the old one after the warning, so the last field list
                // wins.
                owner.setFields(fields);
                return;
            }

            if (!endsWithUnescapedColon(content, escape)) {
                // Not a declaration, not a field list, not an annotation.
                error("UNEXPECTED_SCHEMA_LINE", "Schema line is neither a declaration"
                        + " nor a field list: " + content, lineNo);
                return;
            }
            String rawName = content.substring(0, content.length() - 1).trim();
            // "items[]:" declares a collection named "items"; the brackets are removed before
            // unescaping.
            boolean collection = rawName.endsWith("[]");
            if (collection) {
                rawName = rawName.substring(0, rawName.length() - 2);
            }
            String nodeName = IcfEscaper.unescape(rawName.trim(), escape);
            if (nodeName.isEmpty()) {
                error("EMPTY_NODE_NAME", "Declaration has an empty name.", lineNo);
                return;
            }

            // Popping frames at the same or deeper indent makes the new node a sibling of
            // equal-indent nodes and a child of the nearest shallower one.
            popSchemaTo(indent);
            SchemaNode parent = schemaStack.peek().node;
            if (parent.hasChild(nodeName)) {
                warn("DUPLICATE_NODE", "Duplicate declaration of '"
                        + nodeName + "'; overwriting previous definition.", lineNo);
            }
            if (RESERVED_DIRECTIVE_NAMES.contains(nodeName)) {
                // Only recorded here; the warning is issued in post-parse validation with the
                // saved line number.
                reservedNameUses.add(new ReservedNameUse(nodeName, lineNo));
            }
            SchemaNode node = new SchemaNode(nodeName, collection);
            parent.addChild(node);
            schemaStack.push(new SchemaFrame(indent, node));
        }

        private void popSchemaTo(int indent) {
            // The size check keeps the root frame even for indent 0.
            while (schemaStack.size() > 1 && schemaStack.peek().indent >= indent) {
                schemaStack.pop();
            }
        }

        private void handleSchemaAnnotationLine(String content, int indent, int lineNo) {
            openAnnotation = null;
            int colon = findUnescapedColon(content);
            // colon > 1 needs at least one character between '!' and the colon, so "!:" gives an
            // empty name and is rejected.
            String name = colon > 1
                    ? IcfEscaper.unescape(content.substring(1, colon).trim(), escape) : "";
            if (colon < 0 || name.isEmpty()) {
                error("UNEXPECTED_SCHEMA_LINE", "Annotation line is malformed: " + content, lineNo);
                return;
            }
            // The annotation attaches to the nearest declaration with a smaller indent, so it must
            // be more indented than its owner's line.
            popSchemaTo(indent);
            SchemaNode owner = schemaStack.peek().node;
            if (owner == currentSchema.getRoot()) {
                error("ANNOTATION_WITHOUT_OWNER", "Annotation \"!" + name
                        + "\" has no enclosing object or collection.", lineNo);
                // Continuation lines for this orphan annotation go to a discarding sink, so they
                // raise no further errors.
                openAnnotation = AnnotationTarget.schemaSink(name);
                return;
            }
            if (!owner.getChildren().isEmpty()) {
                warn("ANNOTATION_AFTER_CHILDREN", "Annotation \"!" + name + "\" on \""
                        + owner.getName() + "\" appears after child objects; annotations"
                        + " should precede children (spec \u00a722).", lineNo);
            }
            checkAnnotationName(name, STANDARD_SCHEMA_ANNOTATIONS, lineNo);
            // Declared before any entries, so an annotation with no entries still exists on the
            // node.
            owner.declareAnnotation(name);
            openAnnotation = AnnotationTarget.forSchema(owner, name);
            String rest = content.substring(colon + 1).trim();
            if (!rest.isEmpty()) {
                addAnnotationEntries(openAnnotation, rest, lineNo);
            }
        }

        /** Handles {@code !name: ...} attached to the preceding row. */
        private void handleRowAnnotationLine(String content, int lineNo, IcfObject lastRow, boolean inData) {
            openAnnotation = null;
            int colon = findUnescapedColon(content);
            String name = colon > 1
                    ? IcfEscaper.unescape(content.substring(1, colon).trim(), escape) : "";
            if (colon < 0 || name.isEmpty()) {
                error(inData ? "UNEXPECTED_DATA_LINE" : "UNEXPECTED_MASTERS_LINE",
                        "Annotation line is malformed: " + content, lineNo);
                return;
            }
            if (lastRow == null) {
                error("ROW_ANNOTATION_WITHOUT_ROW", "Annotation \"!" + name
                        + "\" has no preceding row to attach to.", lineNo);
                // As with schema annotations, a sink absorbs the orphan's "=" continuations
                // quietly.
                openAnnotation = AnnotationTarget.rowSink(name);
                return;
            }
            checkAnnotationName(name, STANDARD_ROW_ANNOTATIONS, lineNo);
            lastRow.declareRowAnnotation(name);
            openAnnotation = AnnotationTarget.forRow(lastRow, name);
            String rest = content.substring(colon + 1).trim();
            if (!rest.isEmpty()) {
                addAnnotationEntries(openAnnotation, rest, lineNo);
            }
        }

        /** Splits annotation entries on the delimiter, unescapes them and stores the non-empty ones. */
        private void addAnnotationEntries(AnnotationTarget target, String entriesText, int lineNo) {
            // Sink targets drop entries without checking them, so orphan blocks add no
            // malformed-entry warnings.
            if (target.discard) return;
            for (String entry : IcfEscaper.splitAndUnescape(entriesText, delimiter, escape)) {
                // Empty entries, such as from a trailing delimiter, are skipped.
                if (entry.isEmpty()) continue;
                checkAnnotationEntry(target.name, entry, lineNo);
                target.addEntry(entry);
            }
        }

        /**
         * Warns on an unknown annotation name. Names without a dot must be
         * one of the standardized names; dotted names are namespaced
         * extensions and are accepted as they are.
         */
        private void checkAnnotationName(String name, Set<String> standardNames, int lineNo) {
            if (!standardNames.contains(name) && name.indexOf('.') < 0) {
                warn("UNKNOWN_ANNOTATION", "Annotation \"!" + name
                        + "\" is not a standard or namespaced annotation name;"
                        + " it is preserved but not interpreted.", lineNo);
            }
        }

        /** Warns on a standardized annotation entry that does not parse as its keyword requires. */
        private void checkAnnotationEntry(String name, String entry, int lineNo) {
            switch (name) {
                case "defaults":
                case "overrides":
                case "expressions":
                    // <= 0 also rejects an entry starting with '=', which has no key before the
                    // assignment.
                    if (entry.indexOf('=') <= 0) {
                        warn("MALFORMED_ANNOTATION_ENTRY", "Entry \"" + entry
                                + "\" of annotation \"!" + name + "\" is missing its '=' assignment.", lineNo);
                    }
                    break;
                case "constraints":
                    int colon = entry.indexOf(':');
                    // The checked form has a non-empty field before and keyword after.
                    if (colon <= 0 || colon == entry.length() - 1) {
                        warn("MALFORMED_ANNOTATION_ENTRY", "Entry \"" + entry
                                + "\" of annotation \"!" + name + "\" is missing its ':' keyword.", lineNo);
                    }
                    break;
                default:
                    // Bare values (indexes) and namespaced annotations are not checked.
                    break;
            }
        }

        /** Finds the first unescaped colon, honoring escape sequences. */
        private int findUnescapedColon(String content) {
            for (int i = 0; i < content.length(); i++) {
                char c = content.charAt(i);
                // The character after an escape is skipped, so "\:" never counts as the colon; an
                // escape at the very end stands for itself.
                if (c == escape && i + 1 < content.length()) {
                    i++;
                } else if (c == ':') {
                    return i;
                }
            }
            return -1;
        }

        // ---------------------------------------------------------------
        // Data section
        // ---------------------------------------------------------------

        private void handleDataLine(String content, int indent, int lineNo) {
            char firstChar = content.charAt(0);

            if (firstChar == '!') {
                handleRowAnnotationLine(content, lineNo, lastDataRow, true);
                return;
            }
            // "=" continues a row annotation only while one is open; otherwise it starts a
            // singleton row below.
            if (firstChar == '=' && openAnnotation != null && openAnnotation.rowOwner != null) {
                addAnnotationEntries(openAnnotation, content.substring(1), lineNo);
                return;
            }
            // Any other data line closes the annotation block.
            openAnnotation = null;

            // Compact objects are checked before text-block openers and declarations; a line with
            // a colon in the middle and no whitespace is always taken as compact.
            int compactColon = findCompactColon(content);
            if (compactColon > 0) {
                String rawName = content.substring(0, compactColon);
                String valuesPart = content.substring(compactColon + 1);
                handleCompactObject(rawName, valuesPart, indent, lineNo);
                return;
            }

            String openingTag = parseOpeningTag(content);
            if (openingTag != null) {
                popDataTo(indent);
                DataFrame owner = dataStack.peek();
                // A null schema node marks the record's root frame, which cannot take a block
                // directly.
                if (owner.schemaNode == null) {
                    error("TEXT_BLOCK_WITHOUT_OWNER", "Text block '<<" + openingTag
                            + "' has no enclosing object or collection.", lineNo);
                    return;
                }
                if (!owner.schemaNode.isLeaf()) {
                    error("ROW_ON_CONTAINER", "'" + owner.schemaNode.getName()
                            + "' has child objects and cannot hold a text block.", lineNo);
                    return;
                }
                enterTextBlock(openingTag, indent, owner, lineNo);
                return;
            }

            if (firstChar == '=' || firstChar == '-') {
                // The marker is dropped before splitting, so "=a,b" gives ["a", "b"].
                List<String> values = IcfEscaper.splitAndUnescape(
                        content.substring(1), delimiter, escape);
                popDataTo(indent);
                DataFrame owner = dataStack.peek();
                if (owner.schemaNode == null) {
                    error("ROW_WITHOUT_OWNER", "Data row has no enclosing object or collection.", lineNo);
                    return;
                }
                if (!owner.schemaNode.isLeaf()) {
                    error("ROW_ON_CONTAINER", "'" + owner.schemaNode.getName()
                            + "' has child objects and cannot hold a data row.", lineNo);
                    return;
                }
                // The marker is passed on so a '-' under a singleton or '=' under a collection can
                // be warned about.
                applyRow(owner, values, lineNo, firstChar);
                return;
            }

            if (!endsWithUnescapedColon(content, escape)) {
                error("UNEXPECTED_DATA_LINE", "Data line is neither a node reference nor a row: "
                        + content, lineNo);
                return;
            }

            String rawName = content.substring(0, content.length() - 1).trim();
            // "[]" is accepted and discarded here: the schema, not the data line, decides whether
            // the node is a collection.
            if (rawName.endsWith("[]")) {
                rawName = rawName.substring(0, rawName.length() - 2);
            }
            String name = IcfEscaper.unescape(rawName.trim(), escape);

            popDataTo(indent);
            DataFrame parentFrame = dataStack.peek();
            // Only objects hold named children; collections hold rows.
            if (!(parentFrame.container instanceof IcfObject)) {
                error("CHILD_IN_COLLECTION", "Named node '" + name
                        + "' cannot be placed inside a collection.", lineNo);
                return;
            }
            IcfObject parentObject = (IcfObject) parentFrame.container;
            // A null frame schema means the record root, so top-level names are looked up in the
            // record's schema.
            SchemaNode parentSchema = parentFrame.schemaNode == null
                    ? recordSchemaRoot() : parentFrame.schemaNode;
            SchemaNode childSchema = parentSchema.getChild(name);
            if (childSchema == null) {
                // An undeclared name may borrow the fields of a shared index node before it is
                // reported as unknown.
                childSchema = findSharedIndexSchema(name);
                if (childSchema == null) {
                    error("UNKNOWN_NODE", "'" + name
                            + "' is not declared in the schema under '" + describe(parentSchema) + "'.", lineNo);
                    // A placeholder node lets parsing go on; with no fields, its rows fall back to
                    // positional keys.
                    childSchema = new SchemaNode(name, false);
                }
            }

            if (childSchema.isCollection()) {
                IcfArray array = IcfNode.array();
                // set replaces any earlier value with this name, so a repeated declaration
                // discards the earlier one's content.
                parentObject.set(name, array);
                dataStack.push(new DataFrame(indent, childSchema, array));
            } else {
                IcfObject object = IcfNode.object();
                parentObject.set(name, object);
                dataStack.push(new DataFrame(indent, childSchema, object));
            }
        }

        /** Finds a compact-object colon: a colon on a whitespace-free line that neither starts nor ends the line. */
        private int findCompactColon(String content) {
            char first = content.charAt(0);
            // These first characters begin rows, field lists, directives or text blocks, so such a
            // line is never compact.
            if (first == '=' || first == '-' || first == '[' || first == '@' || first == '<') {
                return -1;
            }
            for (int i = 0; i < content.length(); i++) {
                char c = content.charAt(i);
                if (c == escape && i + 1 < content.length()) {
                    i++;
                    continue;
                }
                if (c == ' ' || c == '\t') {
                    return -1;
                }
                if (c == ':') {
                    // A colon at either end is excluded: ":x" has no name and "name:" is a
                    // declaration.
                    return (i == 0 || i == content.length() - 1) ? -1 : i;
                }
            }
            return -1;
        }

        private void handleCompactObject(String rawName, String valuesPart, int indent, int lineNo) {
            String name = IcfEscaper.unescape(rawName, escape);
            if (name.isEmpty()) {
                error("EMPTY_NODE_NAME", "Compact object has an empty name.", lineNo);
                return;
            }
            popDataTo(indent);
            DataFrame parentFrame = dataStack.peek();
            if (!(parentFrame.container instanceof IcfObject)) {
                error("CHILD_IN_COLLECTION", "Compact object '" + name
                        + "' cannot be placed inside a collection.", lineNo);
                return;
            }
            IcfObject parentObject = (IcfObject) parentFrame.container;
            SchemaNode parentSchema = parentFrame.schemaNode == null
                    ? recordSchemaRoot() : parentFrame.schemaNode;
            SchemaNode childSchema = parentSchema.getChild(name);
            if (childSchema == null) {
                error("UNKNOWN_NODE", "'" + name
                        + "' is not declared in the schema under '" + describe(parentSchema) + "'.", lineNo);
                childSchema = new SchemaNode(name, false);
            }
            if (!childSchema.isLeaf()) {
                error("ROW_ON_CONTAINER", "Compact object '" + name + "' refers to a container node.", lineNo);
                return;
            }
            List<String> values = IcfEscaper.splitAndUnescape(valuesPart, delimiter, escape);
            // Compact-object syntax is reserved for singleton objects; on a
            // collection it is warned about and stored as a one-row array.
            if (childSchema.isCollection()) {
                warn("COMPACT_COLLECTION_SYNTAX", "Compact object syntax used on collection \""
                        + name + "\"; compact form is reserved for singleton objects"
                        + " (spec \u00a743).", lineNo);
                IcfArray array = IcfNode.array();
                parentObject.set(name, array);
                // The frame is not pushed: a compact object cannot have children on later lines.
                DataFrame frame = new DataFrame(indent, childSchema, array);
                applyRow(frame, values, lineNo, '\0');
            } else {
                IcfObject object = IcfNode.object();
                parentObject.set(name, object);
                DataFrame frame = new DataFrame(indent, childSchema, object);
                applyRow(frame, values, lineNo, '\0');
            }
        }

        private void applyRow(DataFrame owner, List<String> values, int lineNo, char marker) {
            SchemaNode node = owner.schemaNode;
            // Runs before the null checks and cast below; callers make sure the node is not null.
            checkRowMarker(node, marker, lineNo);
            if (node.isCollection()) {
                IcfArray array = (IcfArray) owner.container;
                IcfObject row = buildRowObject(node, values, lineNo);
                array.add(row);
                lastDataRow = row;
            } else {
                IcfObject object = (IcfObject) owner.container;
                // A second row overwrites the fields of a singleton object after the error.
                if (object.size() > 0) {
                    error("MULTIPLE_ROWS_FOR_OBJECT", "Object '"
                            + node.getName() + "' has more than one data row.", lineNo);
                }
                fillRowObject(object, node, values, lineNo);
                lastDataRow = object;
            }
        }

        /**
         * Warns when a row's marker contradicts the node's cardinality:
         * {@code =} is the marker of singleton objects and {@code -} of
         * collections. Compact rows and text blocks carry no marker.
         */
        private void checkRowMarker(SchemaNode node, char marker, int lineNo) {
            if (node == null) return;
            if (marker == '-' && !node.isCollection()) {
                warn("WRONG_ROW_MARKER", "Row marker '-' used under singleton object \""
                        + node.getName() + "\"; '=' is expected (spec \u00a741).", lineNo);
            } else if (marker == '=' && node.isCollection()) {
                warn("WRONG_ROW_MARKER", "Row marker '=' used under collection \""
                        + node.getName() + "\"; '-' is expected (spec \u00a742).", lineNo);
            }
        }

        private IcfObject buildRowObject(SchemaNode node, List<String> values, int lineNo) {
            IcfObject object = IcfNode.object();
            fillRowObject(object, node, values, lineNo);
            return object;
        }

        private void fillRowObject(IcfObject object, SchemaNode node, List<String> values, int lineNo) {
            // References are tied to a record only when parsing data inside one; master rows pass
            // null and resolve only against masters.
            boolean inRecord = section == Section.DATA && currentRecordData != null;
            for (String value : values) {
                // Values are tested after unescaping, so an escaped colon still makes a candidate
                // such as "part:A1".
                if (REFERENCE_CANDIDATE.matcher(value).matches()) {
                    refChecks.add(new MasterRef(lineNo, value,
                            inRecord ? currentRecordData : null,
                            inRecord ? currentRecordPrimary : null));
                }
            }
            // Every row is bound before the field check, so even mismatched rows are checked
            // against constraints.
            rowBindings.add(new RowBinding(node, object, lineNo));
            List<String> fields = node.getFields();
            if (fields.isEmpty()) {
                error("MISSING_SCHEMA_FIELDS", "'"
                        + node.getName() + "' has no declared fields; using positional keys.", lineNo);
                for (int i = 0; i < values.size(); i++) {
                    // Keys are 1-based: values a,b become field1=a and field2=b.
                    object.set("field" + (i + 1), valueNode(values.get(i)));
                }
                return;
            }
            if (values.size() != fields.size()) {
                error("FIELD_COUNT_MISMATCH", "'" + node.getName() + "' expects "
                        + fields.size() + " value(s) but found " + values.size() + ".", lineNo);
            }
            // Extra values are dropped and missing ones leave fields unset: 3 fields and 2 values
            // set only the first two.
            int limit = Math.min(fields.size(), values.size());
            for (int i = 0; i < limit; i++) {
                object.set(fields.get(i), valueNode(values.get(i)));
            }
        }

        /** The {@code null} literal becomes the null node; anything else stays a string. */
        private IcfNode valueNode(String value) {
            // Only the exact lowercase text "null" is a null; "NULL" or " null " stay strings.
            return NULL_LITERAL.equals(value) ? IcfNode.nullNode() : IcfNode.text(value);
        }

        // -- Text blocks -------------------------------------------------

        private void enterTextBlock(String tag, int indent, DataFrame owner, int lineNo) {
            inTextBlock = true;
            textBlockTag = tag;
            textBlockIndent = indent;
            textBlockOpenLine = lineNo;
            textBlockBuffer = new StringBuilder();
            textBlockOwner = owner;
        }

        private void handleTextBlockLine(String raw, int lineNo) {
            int indent = countLeadingSpaces(raw);
            String trimmed = raw.trim();
            // The closer must be alone on its line and at the opener's indentation; a deeper
            // "TAG>>" stays content.
            if (indent == textBlockIndent && (textBlockTag + ">>").equals(trimmed)) {
                finalizeTextBlock(lineNo);
                return;
            }
            // Lines are joined with '\n', whatever line endings the input used, and no trailing
            // newline is added.
            if (textBlockBuffer.length() > 0) {
                textBlockBuffer.append('\n');
            }
            // Up to the opener's indentation is removed; deeper indentation survives.
            int strip = Math.min(textBlockIndent, indent);
            textBlockBuffer.append(raw, strip, raw.length());
        }

        private void finalizeTextBlock(int lineNo) {
            String text = textBlockBuffer.toString();
            DataFrame owner = textBlockOwner;
            // State is cleared before applyRow, so nothing it triggers sees an open block.
            inTextBlock = false;
            textBlockTag = null;
            textBlockBuffer = null;
            textBlockOwner = null;
            if (owner != null && owner.schemaNode != null) {
                // The whole block is one value, so its node should declare a single field.
                applyRow(owner, Collections.singletonList(text), lineNo, '\0');
            }
        }

        private int countLeadingSpaces(String raw) {
            int n = 0;
            while (n < raw.length()) {
                char c = raw.charAt(n);
                if (c != ' ' && c != '\t') break;
                n++;
            }
            return n;
        }

        private void popDataTo(int indent) {
            while (dataStack.size() > 1 && dataStack.peek().indent >= indent) {
                dataStack.pop();
            }
        }

        // -- Records -----------------------------------------------------

        private void startRecord(String attributeText, int lineNo) {
            finishRecord();
            currentRecordAttrs = parseRecordAttributes(attributeText, lineNo);
            currentRecordSchema = resolveRecordSchema(currentRecordAttrs, lineNo);
            currentRecordData = IcfNode.object();
            // The primary attribute is split only on commas, not on the document delimiter.
            currentRecordPrimary = parsePrimaryNames(currentRecordAttrs.get("primary"));
            currentRecordLine = lineNo;
            // A new record drops the previous record's last row, so "!" cannot attach across
            // records.
            lastDataRow = null;
            openAnnotation = null;
            dataStack.clear();
            // The root frame at indent -1 is never popped and holds the record's top-level nodes.
            dataStack.push(new DataFrame(-1, null, currentRecordData));
        }

        private List<String> parsePrimaryNames(String primary) {
            if (primary == null || primary.trim().isEmpty()) {
                return Collections.emptyList();
            }
            List<String> names = new ArrayList<>();
            for (String part : primary.split(",")) {
                String name = part.trim();
                if (!name.isEmpty()) names.add(name);
            }
            return names;
        }

        private IcfSchema resolveRecordSchema(Map<String, String> attrs, int lineNo) {
            String schemaId = attrs.get("schema");
            if (schemaId != null && !schemaId.isEmpty()) {
                IcfSchema chosen = schemas.get(schemaId);
                if (chosen != null) return chosen;
                error("UNKNOWN_SCHEMA_ID", "Record references schema id '"
                        + schemaId + "' but no such @schema was declared.", lineNo);
            }
            IcfSchema def = schemas.getDefault();
            // With neither a match nor a default schema, an empty schema stands in, so every name
            // is reported unknown.
            return def == null ? new IcfSchema() : def;
        }

        private SchemaNode recordSchemaRoot() {
            if (currentRecordSchema == null) {
                IcfSchema def = schemas.getDefault();
                currentRecordSchema = def == null ? new IcfSchema() : def;
            }
            return currentRecordSchema.getRoot();
        }

        private void ensureRecord(int lineNo) {
            if (currentRecordData == null) {
                // Rows before any @record are collected into an implicit record instead of being
                // dropped.
                warn("IMPLICIT_RECORD", "Data found before any @record; starting an implicit record.", lineNo);
                startRecord("", lineNo);
            }
        }

        private void finishRecord() {
            if (currentRecordData != null) {
                // A primary name that matches no node in the record is a likely typo.
                for (String name : currentRecordPrimary) {
                    // The check uses the finished data, so a primary object declared anywhere in
                    // the record counts.
                    if (findNamedNode(currentRecordData, name) == null) {
                        warn("PRIMARY_OBJECT_NOT_FOUND", "Record attribute primary names object \""
                                + name + "\" but no such object exists in the record.", currentRecordLine);
                    }
                }
                // Records are kept in document order.
                records.add(new IcfRecord(currentRecordAttrs, currentRecordData));
                currentRecordAttrs = null;
                currentRecordData = null;
                currentRecordSchema = null;
                currentRecordPrimary = Collections.emptyList();
                currentRecordLine = 0;
                lastDataRow = null;
                openAnnotation = null;
                dataStack.clear();
            }
        }

        /** Finds the first node with this name anywhere in a record (depth-first through objects). */
        private static IcfNode findNamedNode(IcfObject data, String name) {
            IcfNode direct = data.get(name);
            if (direct != null) return direct;
            // Arrays are not entered, so objects inside collection rows are never found.
            for (IcfNode child : data.fields().values()) {
                if (child.isObject()) {
                    IcfNode found = findNamedNode((IcfObject) child, name);
                    if (found != null) return found;
                }
            }
            return null;
        }

        private Map<String, String> parseRecordAttributes(String attributeText, int lineNo) {
            Map<String, String> attrs = new LinkedHashMap<>();
            if (attributeText == null || attributeText.isEmpty()) {
                return attrs;
            }
            for (String token : tokenizeAttributes(attributeText)) {
                // Only the first '=' splits, so "x=a=b" gives key "x" and value "a=b".
                int eq = token.indexOf('=');
                if (eq < 0) {
                    String key = IcfEscaper.unescape(token, escape).trim();
                    if (!key.isEmpty()) {
                        // Valueless attributes are stored as the empty string.
                        warn("ATTRIBUTE_WITHOUT_VALUE", "Record attribute '" + key
                                + "' has no '=value' part; stored as empty.", lineNo);
                        attrs.put(key, "");
                    }
                    continue;
                }
                String key = IcfEscaper.unescape(token.substring(0, eq), escape).trim();
                String value = IcfEscaper.unescape(token.substring(eq + 1), escape).trim();
                if (!key.isEmpty()) {
                    // A repeated key overwrites its value but keeps its first position in the map.
                    attrs.put(key, value);
                }
            }
            return attrs;
        }

        /** Splits record attributes on whitespace not preceded by the escape character. */
        private List<String> tokenizeAttributes(String text) {
            List<String> tokens = new ArrayList<>();
            StringBuilder current = new StringBuilder();
            int i = 0;
            int n = text.length();
            while (i < n) {
                char c = text.charAt(i);
                if (c == escape && i + 1 < n) {
                    // The escape and its character are both kept, so unescaping later in
                    // parseRecordAttributes can see them; "a\ b" stays one token.
                    current.append(c).append(text.charAt(i + 1));
                    i += 2;
                } else if (c == ' ' || c == '\t') {
                    if (current.length() > 0) {
                        tokens.add(current.toString());
                        current.setLength(0);
                    }
                    i++;
                } else {
                    current.append(c);
                    i++;
                }
            }
            if (current.length() > 0) {
                tokens.add(current.toString());
            }
            return tokens;
        }

        // -- Masters -----------------------------------------------------

        private void resetMasterType() {
            masterStack.clear();
            lastMasterRow = null;
        }

        private void handleMastersLine(String content, int indent, int lineNo) {
            char first = content.charAt(0);
            if (first == '!') {
                handleRowAnnotationLine(content, lineNo, lastMasterRow, false);
                return;
            }
            if (first == '=' && openAnnotation != null && openAnnotation.rowOwner != null) {
                addAnnotationEntries(openAnnotation, content.substring(1), lineNo);
                return;
            }
            openAnnotation = null;
            if (first == '=' || first == '-') {
                List<String> values = IcfEscaper.splitAndUnescape(
                        content.substring(1), delimiter, escape);
                MasterFrame top = masterStack.peek();
                // top is null only if a masters-section line comes with no @masters sentinel; the
                // sentinel and container frames have null arrays.
                if (top == null || top.array == null) {
                    error("ROW_WITHOUT_MASTER_TYPE", "Master row has no enclosing type declaration.", lineNo);
                    return;
                }
                checkRowMarker(top.schemaNode, first, lineNo);
                IcfObject row = IcfNode.object();
                // Master rows go through fillRowObject too, so their references and constraints
                // are checked like data rows.
                fillRowObject(row, top.schemaNode, values, lineNo);
                top.array.add(row);
                lastMasterRow = row;
                return;
            }

            if (!endsWithUnescapedColon(content, escape)) {
                error("UNEXPECTED_MASTERS_LINE", "Master line is neither a type declaration"
                        + " nor a row: " + content, lineNo);
                return;
            }
            String rawName = content.substring(0, content.length() - 1).trim();
            if (rawName.endsWith("[]")) {
                rawName = rawName.substring(0, rawName.length() - 2);
            }
            String name = IcfEscaper.unescape(rawName.trim(), escape);
            if (name.isEmpty()) {
                error("EMPTY_NODE_NAME", "Master type declaration has an empty name.", lineNo);
                return;
            }
            popMastersTo(indent);
            MasterFrame parent = masterStack.peek();
            SchemaNode typeSchema = resolveMasterTypeSchema(parent, name);
            // A type with children is a grouping frame: rows under it are rejected until a leaf
            // type is declared.
            if (typeSchema != null && !typeSchema.isLeaf()) {
                masterStack.push(new MasterFrame(indent, typeSchema, null, null));
                return;
            }
            if (typeSchema == null) {
                error("UNKNOWN_MASTER_TYPE", "Master type '" + name
                        + "' is not declared in any schema (neither under 'masters' nor"
                        + " as a top-level type).", lineNo);
                typeSchema = new SchemaNode(name, false);
            }
            // Every leaf declaration, including an unknown type, gets an array in the master
            // library.
            IcfArray array = masters.putType(name);
            masterStack.push(new MasterFrame(indent, typeSchema, name, array));
        }

        private void popMastersTo(int indent) {
            // The size check keeps the @masters sentinel at the bottom.
            while (masterStack.size() > 1 && masterStack.peek().indent >= indent) {
                masterStack.pop();
            }
        }

        /**
         * Resolves a master type name, innermost scope first: a child of the
         * enclosing master type, then the {@code masters} node of any schema,
         * then any top-level node, then any schema-tree node, and finally a
         * node borrowed from the shared index.
         */
        private SchemaNode resolveMasterTypeSchema(MasterFrame parent, String name) {
            if (parent != null && parent.schemaNode != null) {
                SchemaNode child = parent.schemaNode.getChild(name);
                if (child != null) return child;
            }
            return findMasterTypeSchema(name);
        }

        private SchemaNode findMasterTypeSchema(String typeName) {
            // Each pass goes through all schemas before the next, wider search, so a match under
            // 'masters' in any schema beats a top-level node of the same name.
            for (IcfSchema s : schemas.asMap().values()) {
                SchemaNode container = s.getTopLevelNode(IcfMasters.MASTERS_NODE_NAME);
                if (container != null) {
                    SchemaNode child = container.getChild(typeName);
                    if (child != null) return child;
                }
            }
            for (IcfSchema s : schemas.asMap().values()) {
                SchemaNode node = s.getTopLevelNode(typeName);
                if (node != null) return node;
            }
            for (IcfSchema s : schemas.asMap().values()) {
                SchemaNode found = findDescendantNode(s.getRoot(), typeName);
                if (found != null) return found;
            }
            return findSharedIndexSchema(typeName);
        }

        /** Searches a schema subtree depth-first for a node with the given name. */
        private static SchemaNode findDescendantNode(SchemaNode node, String name) {
            for (SchemaNode child : node.getChildren().values()) {
                if (child.getName().equals(name)) return child;
                SchemaNode deeper = findDescendantNode(child, name);
                if (deeper != null) return deeper;
            }
            return null;
        }

        /**
         * Returns a synthesized schema node for a type that is not declared
         * anywhere, borrowing the field names of the document's shared
         * {@code recordindex} (or {@code index}) node, or null when there is
         * none.
         */
        private SchemaNode findSharedIndexSchema(String typeName) {
            SchemaNode shared = findSharedIndexNode("recordindex");
            if (shared == null) {
                shared = findSharedIndexNode("index");
            }
            if (shared == null) return null;
            // A new node is made each call, so undeclared types never share one node for
            // constraint checks.
            SchemaNode synthetic = new SchemaNode(typeName, shared.isCollection());
            // The fields are copied, so later field lists on the synthetic node cannot change the
            // shared node.
            synthetic.setFields(new ArrayList<>(shared.getFields()));
            return synthetic;
        }

        private SchemaNode findSharedIndexNode(String name) {
            for (IcfSchema s : schemas.asMap().values()) {
                SchemaNode node = s.getTopLevelNode(name);
                // A shared node without fields is skipped, since borrowing it would give no field
                // names.
                if (node != null && !node.getFields().isEmpty()) return node;
            }
            return null;
        }

        /** Parses a {@code [field, field]} line into an ordered field list. */
        private List<String> parseFieldList(String content, int lineNo) {
            // The last ']' closes, so a ']' inside a field name is kept.
            int close = content.lastIndexOf(']');
            String inner;
            if (close < 0) {
                error("UNCLOSED_FIELD_LIST", "Field list is missing a closing ']'.", lineNo);
                inner = content.substring(1);
            } else {
                inner = content.substring(1, close);
            }
            List<String> fields = IcfEscaper.splitAndUnescape(inner, delimiter, escape);
            // "[]" splits into one empty string, which is read as no fields rather than one field
            // with an empty name.
            if (fields.size() == 1 && fields.get(0).isEmpty()) {
                fields.clear();
            }
            return fields;
        }

        // ---------------------------------------------------------------
        // Post-parse validation
        // ---------------------------------------------------------------

        private void validateAfterParse() {
            // Version compatibility is reported once, at the line of
            // @version, regardless of where the directive sits in the header.
            // An `icx` document's version is not checked.
            if (pendingVersionValue != null && !"icx".equals(metadata.getKind())) {
                checkVersion(pendingVersionValue, pendingVersionLine);
            }
            if (!sawSchema) {
                error("NO_SCHEMA", "Document has no @schema section.", 0);
            } else if (allSchemasEmpty()) {
                warn("EMPTY_SCHEMA", "The @schema section declares no objects.", 0);
            }
            if (!sawData) {
                warn("NO_DATA", "Document has no @data section.", 0);
            }
            checkReservedObjectNames();
            checkMasterReferences();
            validateConstraints();
        }

        /**
         * Warns when a schema node is named after a reserved directive name
         * (spec &sect;9). Any such name &mdash; {@code @index}, {@code @data},
         * {@code @metadata}, and so on &mdash; collides with the directive of
         * the same name and makes the declaration ambiguous to a reader.
         */
        private void checkReservedObjectNames() {
            for (ReservedNameUse use : reservedNameUses) {
                warn("RESERVED_OBJECT_NAME", "Schema object name \"" + use.name
                        + "\" is a reserved directive name and should not be used"
                        + " as an object or collection name (spec \u00a79).", use.line);
            }
        }

        /**
         * Resolves every recognized value-position reference: within the
         * record for a record's declared {@code primary} types, within the
         * master library otherwise.
         */
        private void checkMasterReferences() {
            for (MasterRef ref : refChecks) {
                // A reference that resolves as a whole is fine. A '+'-joined
                // reference that does not is checked part by part, and only
                // the parts that miss are reported.
                if (resolvesWhole(ref, ref.value)) continue;
                if (containsUnescapedPlus(ref.value)) {
                    for (String part : splitPlusJoined(ref.value)) {
                        // Parts not shaped like references, such as plain text, are skipped, not
                        // reported.
                        if (!REFERENCE_CANDIDATE.matcher(part).matches()) continue;
                        String partCode = unresolvedReferenceCode(ref, part);
                        if (partCode != null) warnUnresolved(partCode, part, ref.line);
                    }
                    continue;
                }
                String code = unresolvedReferenceCode(ref, ref.value);
                if (code == null) continue;
                warnUnresolved(code, ref.value, ref.line);
            }
        }

        /**
         * Whether a reference resolves as a single whole target: either by
         * primary object within its own record, or by master record.
         */
        private boolean resolvesWhole(MasterRef context, String value) {
            int colon = value.indexOf(':');
            // <= 0 rejects values with no type before the colon.
            if (colon <= 0) return false;
            String type = value.substring(0, colon);
            // A primary reference needs the record's own data; master rows carry a null primary
            // and skip this path.
            if (context.primary != null && context.primary.contains(type)
                    && IcfDocument.resolvePrimaryReference(
                            context.recordData, context.primary, value) != null) {
                return true;
            }
            // hasType is checked first, so an unknown type never counts as resolved here.
            return masters.hasType(type) && masters.resolveReference(value) != null;
        }

        /**
         * Returns the warning code for an unresolved reference value, or null
         * when it resolves or its type is not known to any resolver.
         */
        private String unresolvedReferenceCode(MasterRef context, String value) {
            int colon = value.indexOf(':');
            if (colon <= 0) return null;
            String type = value.substring(0, colon);

            boolean primaryTyped = context.primary != null
                    && context.primary.contains(type);
            if (primaryTyped) {
                if (IcfDocument.resolvePrimaryReference(
                        context.recordData, context.primary, value) != null) {
                    return null;
                }
                // A primary-declared type may also resolve in the master library.
                if (masters.hasType(type) && masters.resolveReference(value) != null) {
                    return null;
                }
                return "UNRESOLVED_PRIMARY_REFERENCE";
            }
            // An unknown type is not a reference, so URL-like values such as "http:x" raise no
            // warning.
            if (!masters.hasType(type)) return null;
            return masters.resolveReference(value) == null
                    ? "UNRESOLVED_MASTER_REFERENCE" : null;
        }

        private void warnUnresolved(String code, String value, int line) {
            // Callers pass only values with a colon at index 1 or more, so the substring is always
            // valid.
            String type = value.substring(0, value.indexOf(':'));
            if ("UNRESOLVED_PRIMARY_REFERENCE".equals(code)) {
                warn(code, "Reference \"" + value + "\" does not resolve to any \""
                        + type + "\" primary object in its record", line);
            } else {
                warn(code, "Reference \"" + value + "\" does not resolve to any \""
                        + type + "\" master record", line);
            }
        }

        /** Whether a value contains a '+' not preceded by the escape character. */
        private boolean containsUnescapedPlus(String s) {
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == escape && i + 1 < s.length()) {
                    i++;
                } else if (c == '+') {
                    return true;
                }
            }
            return false;
        }

        /** Splits a value on unescaped '+'s, unescaping each part. */
        private List<String> splitPlusJoined(String s) {
            List<String> parts = new ArrayList<>();
            StringBuilder current = new StringBuilder();
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == escape && i + 1 < s.length()) {
                    // Each escape is dropped and its next character kept, so "a\+b" stays one part
                    // "a+b".
                    current.append(s.charAt(i + 1));
                    i++;
                } else if (c == '+') {
                    parts.add(current.toString());
                    current.setLength(0);
                } else {
                    current.append(c);
                }
            }
            // The last part is always added, so "a+" gives ["a", ""] and "" gives [""].
            parts.add(current.toString());
            return parts;
        }

        // ---------------------------------------------------------------
        // Constraint validation
        // ---------------------------------------------------------------

        /**
         * Checks each schema node's declared {@code !constraints} against the
         * rows bound to it. Only {@code required} and {@code unique} are
         * validated; any other keyword is reported once as not standardized.
         *
         * <p>Rows are matched to the schema node that governs them by
         * identity on the schema node itself, so two distinct schema nodes
         * sharing a name are never conflated.</p>
         */
        private void validateConstraints() {
            Map<SchemaNode, List<RowBinding>> rowsByNode = new LinkedHashMap<>();
            for (RowBinding binding : rowBindings) {
                // Rows are grouped by schema-node identity, not name, so nodes with the same name
                // in different schemas stay apart.
                rowsByNode.computeIfAbsent(binding.node, k -> new ArrayList<>()).add(binding);
            }
            // Shared across all schemas so each unknown keyword is reported only once per
            // document.
            Set<String> unknownKeywordsReported = new HashSet<>();
            for (IcfSchema schema : schemas.asMap().values()) {
                validateConstraintsUnder(schema.getRoot(), rowsByNode, unknownKeywordsReported);
            }
        }

        private void validateConstraintsUnder(SchemaNode node,
                Map<SchemaNode, List<RowBinding>> rowsByNode, Set<String> unknownKeywordsReported) {
            if (!node.getAnnotation("constraints").isEmpty()) {
                validateNodeConstraints(node, rowsByNode.get(node), unknownKeywordsReported);
            }
            for (SchemaNode child : node.getChildren().values()) {
                validateConstraintsUnder(child, rowsByNode, unknownKeywordsReported);
            }
        }

        private void validateNodeConstraints(SchemaNode node, List<RowBinding> rows,
                Set<String> unknownKeywordsReported) {
            // A node with constraints but no rows checks nothing, rather than failing on null.
            List<RowBinding> scope = rows == null ? Collections.<RowBinding>emptyList() : rows;
            for (String entry : node.getAnnotation("constraints")) {
                int colon = entry.indexOf(':');
                // The same malformed shapes that checkAnnotationEntry warned about are skipped
                // here.
                if (colon <= 0 || colon == entry.length() - 1) continue;
                String field = entry.substring(0, colon).trim();
                String keyword = entry.substring(colon + 1).trim();
                if ("required".equals(keyword)) {
                    checkRequired(node, field, scope);
                } else if ("unique".equals(keyword)) {
                    checkUnique(node, field, scope);
                } else if (unknownKeywordsReported.add(keyword)) {
                    warn("UNKNOWN_CONSTRAINT", "Constraint keyword \"" + keyword + "\" on field \""
                            + field + "\" of \"" + node.getName() + "\" is not standardized; only"
                            + " \"required\" and \"unique\" are validated.", 0);
                }
            }
        }

        /** Warns for each of the node's rows in which {@code field} is absent or empty. */
        private void checkRequired(SchemaNode node, String field, List<RowBinding> rows) {
            for (RowBinding binding : rows) {
                if (isAbsentOrEmpty(binding.row.get(field))) {
                    warn("REQUIRED_FIELD_MISSING", "Required field \"" + field + "\" of \""
                            + node.getName() + "\" is missing or empty.", binding.line);
                }
            }
        }

        /** Warns for each repeated value of {@code field} across the node's rows. */
        private void checkUnique(SchemaNode node, String field, List<RowBinding> rows) {
            Set<String> seen = new HashSet<>();
            for (RowBinding binding : rows) {
                IcfNode value = binding.row.get(field);
                // Missing and empty values are exempt from uniqueness, so
                // 'unique' does not subsume 'required'.
                if (value == null || !value.isString() || value.textValue().isEmpty()) continue;
                // Comparison is case-sensitive and exact; the first row with a value is kept and
                // later repeats are reported.
                if (!seen.add(value.textValue())) {
                    warn("UNIQUE_CONSTRAINT_VIOLATION", "Duplicate value \"" + value.textValue()
                            + "\" violates the unique constraint on field \"" + field
                            + "\" of \"" + node.getName() + "\".", binding.line);
                }
            }
        }

        /** Whether a field value counts as absent: not bound, missing, or an empty string. */
        private static boolean isAbsentOrEmpty(IcfNode value) {
            if (value == null || value.isMissing()) return true;
            // The null literal, stored as a null node, is not a string and so counts as present
            // unless isMissing says otherwise.
            return value.isString() && value.textValue().isEmpty();
        }

        private boolean allSchemasEmpty() {
            if (schemas.isEmpty()) return true;
            for (IcfSchema s : schemas.asMap().values()) {
                if (!s.isEmpty()) return false;
            }
            return true;
        }

        IcfDocument buildDocument() {
            return new IcfDocument(metadata, schemas, masters, records);
        }

        // ---------------------------------------------------------------
        // Utilities
        // ---------------------------------------------------------------

        private void error(String code, String message, int line) {
            messages.add(new ValidationMessage(Severity.ERROR, code, message, line));
        }

        private void warn(String code, String message, int line) {
            messages.add(new ValidationMessage(Severity.WARNING, code, message, line));
        }

        /** Counts the leading space and tab indentation of a line, warning once on tabs. */
        private int leadingIndent(String raw, int lineNo) {
            int count = 0;
            boolean tabWarned = false;
            for (int i = 0; i < raw.length(); i++) {
                char c = raw.charAt(i);
                if (c == ' ') {
                    count++;
                } else if (c == '\t') {
                    if (!tabWarned) {
                        warn("TAB_INDENT", "Tab used for indentation; spaces are recommended.", lineNo);
                        tabWarned = true;
                    }
                    // A tab counts as one column, the same as a space, so mixed indentation can
                    // nest in surprising ways.
                    count++;
                } else {
                    break;
                }
            }
            return count;
        }

        private static String describe(SchemaNode node) {
            return node.getName().isEmpty() ? "<root>" : node.getName();
        }
    }

    /** Returns the index of the first space or tab, or -1. */
    private static int indexOfWhitespace(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == ' ' || c == '\t') return i;
        }
        return -1;
    }

    /**
     * Parses a text-block opening tag ({@code <<TAG}), returning the tag or
     * null when the line is not well-formed.
     */
    static String parseOpeningTag(String s) {
        // The length of at least 3 needs a tag of one or more characters after "<<".
        if (s.length() < 3 || s.charAt(0) != '<' || s.charAt(1) != '<') return null;
        String tag = s.substring(2);
        return validTag(tag) ? tag : null;
    }

    /**
     * Parses a text-block closing tag ({@code TAG>>}), returning the tag or
     * null when the line is not well-formed.
     */
    static String parseClosingTag(String s) {
        int len = s.length();
        if (len < 3 || s.charAt(len - 1) != '>' || s.charAt(len - 2) != '>') return null;
        String tag = s.substring(0, len - 2);
        return validTag(tag) ? tag : null;
    }

    private static boolean validTag(String tag) {
        if (tag.isEmpty()) return false;
        for (int i = 0; i < tag.length(); i++) {
            char c = tag.charAt(i);
            // Whitespace and angle brackets are not allowed in a tag, so "<< X" and "<<<X" are not
            // openers.
            if (c == ' ' || c == '\t' || c == '<' || c == '>') return false;
        }
        return true;
    }

    /** Whether a line ends with a colon preceded by an even number of escape characters. */
    static boolean endsWithUnescapedColon(String s, char escape) {
        int len = s.length();
        if (len == 0 || s.charAt(len - 1) != ':') return false;
        int escapes = 0;
        // Counts the document's escape character, as endsWithTrailingDelimiter does.
        for (int i = len - 2; i >= 0 && s.charAt(i) == escape; i--) {
            escapes++;
        }
        return escapes % 2 == 0;
    }
}
