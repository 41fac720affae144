/*
 * Writes an IcfDocument as ICF text that IcfParser reads back to the same document: the header's
 * directives and @metadata entries, each schema tree, the masters and the records, laid out at
 * one indentation level per depth. Every string is escaped with the document's own delimiter and
 * escape character. Generic data is written through the same path once SchemaInference has given
 * it a schema. The schema, masters and data sections with the default options are also the
 * canonical content that the stamped checksum and the index's sourcechecksum cover.
 */
package org.velvoto.icfj.writer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.velvoto.icfj.IcfDocument;
import org.velvoto.icfj.IcfRecord;
import org.velvoto.icfj.checksum.Checksums;
import org.velvoto.icfj.exception.IcfWriteException;
import org.velvoto.icfj.model.IcfArray;
import org.velvoto.icfj.model.IcfMasters;
import org.velvoto.icfj.model.IcfMetadata;
import org.velvoto.icfj.model.IcfNode;
import org.velvoto.icfj.model.IcfObject;
import org.velvoto.icfj.model.IcfSchema;
import org.velvoto.icfj.model.IcfSchemas;
import org.velvoto.icfj.model.SchemaNode;
import org.velvoto.icfj.parser.IcfEscaper;

/**
 * Writes documents and generic data as ICF text, laid out by {@link WriterOptions}.
 */
public final class IcfWriter {

    /** Characters that would make a node name's line read as something else when it starts it. */
    private static final String LINE_START_MARKERS = "@=-![#<";

    private final WriterOptions options;

    /** Creates a writer with {@link WriterOptions#defaults()}. */
    public IcfWriter() {
        this(WriterOptions.defaults());
    }

    /**
     * Creates a writer.
     *
     * @param options the layout options
     */
    public IcfWriter(WriterOptions options) {
        this.options = options;
    }

    /**
     * Writes a document as ICF text: header, schemas, masters and records.
     *
     * @param document the document to write
     * @return the ICF text
     */
    public String write(IcfDocument document) {
        Job job = new Job(document);
        job.header();
        job.body();
        return job.sb.toString();
    }

    /**
     * Converts generic data, one record object or an array of record objects, to ICF text under
     * a schema inferred from the first record.
     *
     * @param data the record or records
     * @return the ICF text
     * @throws IcfWriteException when the data has a shape that ICF cannot hold
     */
    public String write(IcfNode data) {
        List<IcfNode> roots = data.isArray() ? data.elements() : Collections.singletonList(data);
        // An empty array reaches infer itself, which rejects it as not being an object.
        IcfSchema schema = new SchemaInference(options.getScalarArrayField())
                .infer(roots.isEmpty() ? data : roots.get(0));
        List<IcfRecord> records = new ArrayList<>();
        for (IcfNode root : roots) {
            if (!root.isObject()) {
                throw new IcfWriteException("A record must be an object; found " + root.getType() + ".");
            }
            records.add(new IcfRecord(Collections.<String, String>emptyMap(), (IcfObject) root));
        }
        return write(new IcfDocument(new IcfMetadata(), schema, new IcfMasters(), records));
    }

    /**
     * Returns the canonical content of a document: the UTF-8 bytes of its schema, masters and
     * data sections as {@link #write(IcfDocument)} lays them out with the default options. The
     * header is left out, so a checksum stamped into it does not change what it covers.
     *
     * @param document the document
     * @return the canonical content bytes
     */
    public static byte[] canonicalContentBytes(IcfDocument document) {
        Job job = new IcfWriter().new Job(document);
        job.body();
        return job.sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** The output and the document's escape settings for one write. */
    private final class Job {
        final IcfDocument document;
        final char delimiter;
        final char escape;
        final StringBuilder sb = new StringBuilder();

        Job(IcfDocument document) {
            this.document = document;
            this.delimiter = document.getMetadata().getDelimiterChar();
            this.escape = document.getMetadata().getEscapeChar();
        }

        void header() {
            IcfMetadata metadata = document.getMetadata();
            // A copy, so stamping the checksum leaves the caller's document unchanged.
            Map<String, String> directives = new LinkedHashMap<>(metadata.asMap());
            if (options.isComputeChecksumEnabled()) {
                String method = metadata.getHashMethod();
                if (method == null || method.isEmpty()) {
                    method = IcfMetadata.DEFAULT_HASH_METHOD;
                }
                directives.put("checksum", Checksums.compute(method, canonicalContentBytes(document)));
            }
            for (Map.Entry<String, String> directive : directives.entrySet()) {
                String value = directive.getValue();
                line(0, "@" + directive.getKey() + (value == null || value.isEmpty() ? "" : " " + value));
            }
            if (metadata.hasUserMetadata()) {
                line(0, "@metadata");
                for (Map.Entry<String, String> entry : metadata.userMetadataAsMap().entrySet()) {
                    line(0, entry.getKey() + ": " + entry.getValue());
                }
            }
        }

        void body() {
            for (Map.Entry<String, IcfSchema> schema : document.getSchemas().asMap().entrySet()) {
                line(0, schema.getKey().isEmpty() ? "@schema" : "@schema id=" + attribute(schema.getKey()));
                for (SchemaNode node : schema.getValue().getTopLevelNodes().values()) {
                    schemaNode(node, 0);
                }
            }
            IcfMasters masters = document.getMasters();
            if (!masters.isEmpty()) {
                line(0, "@masters");
                for (Map.Entry<String, IcfArray> type : masters.asMap().entrySet()) {
                    masterType(type.getKey(), type.getValue());
                }
            }
            line(0, "@data");
            for (IcfRecord record : document.getRecords()) {
                StringBuilder head = new StringBuilder("@record");
                for (Map.Entry<String, String> attribute : record.getAttributes().entrySet()) {
                    head.append(' ').append(attribute(attribute.getKey()))
                            .append('=').append(attribute(attribute.getValue()));
                }
                line(0, head.toString());
                IcfSchema schema = recordSchema(record);
                for (Map.Entry<String, IcfNode> field : record.getData().fields().entrySet()) {
                    dataNode(0, field.getKey(), field.getValue(),
                            childSchema(schema == null ? null : schema.getRoot(), field.getKey()));
                }
            }
        }

        private void schemaNode(SchemaNode node, int depth) {
            line(depth, name(node.getName()) + (node.isCollection() ? "[]" : "") + ":");
            // Annotations come before children, where the parser expects them.
            for (Map.Entry<String, List<String>> annotation : node.getAnnotations().entrySet()) {
                line(depth + 1, annotationLine(annotation.getKey(), annotation.getValue()));
            }
            if (!node.getFields().isEmpty()) {
                line(depth + 1, "[" + join(node.getFields()) + "]");
            }
            for (SchemaNode child : node.getChildren().values()) {
                schemaNode(child, depth + 1);
            }
        }

        private void masterType(String typeName, IcfArray rows) {
            SchemaNode type = masterTypeSchema(typeName);
            char marker = type != null && type.isCollection() ? '-' : '=';
            line(0, name(typeName) + ":");
            boolean annotated = false;
            for (IcfNode row : rows.elements()) {
                // An '=' line straight after a row annotation would continue that annotation, so
                // the type is declared again, which closes it and appends to the same type.
                if (annotated && marker == '=') {
                    line(0, name(typeName) + ":");
                }
                row(1, marker, row, type, false);
                annotated = rowAnnotations(1, row);
            }
        }

        private void dataNode(int depth, String name, IcfNode node, SchemaNode schemaNode) {
            if (!node.isContainer()) {
                throw new IcfWriteException("Node '" + name + "' is a scalar; only objects and"
                        + " collections can stand as named nodes.");
            }
            line(depth, name(name) + ":");
            if (node.isArray()) {
                for (IcfNode element : node.elements()) {
                    row(depth + 1, '-', element, schemaNode, true);
                    rowAnnotations(depth + 1, element);
                }
            } else if (holdsContainers(node)) {
                for (Map.Entry<String, IcfNode> field : node.fields().entrySet()) {
                    dataNode(depth + 1, field.getKey(), field.getValue(), childSchema(schemaNode, field.getKey()));
                }
            } else if (node.size() > 0) {
                row(depth + 1, '=', node, schemaNode, true);
                rowAnnotations(depth + 1, node);
            }
        }

        /** Writes one row, as a text block where that is enabled and the single value spans lines. */
        private void row(int depth, char marker, IcfNode row, SchemaNode schemaNode, boolean inData) {
            List<IcfNode> values = rowValues(row, schemaNode);
            // The parser reads text blocks in @data only.
            if (inData && options.isTextBlocksEnabled() && values.size() == 1 && fitsTextBlock(values.get(0))) {
                String tag = options.getTextBlockTag();
                line(depth, "<<" + tag);
                for (String text : values.get(0).textValue().split("\n", -1)) {
                    // The parser strips the opener's indentation from each line; an empty line
                    // needs none.
                    if (text.isEmpty()) {
                        sb.append(options.getNewline());
                    } else {
                        line(depth, text);
                    }
                }
                line(depth, tag + ">>");
                return;
            }
            List<String> texts = new ArrayList<>();
            for (IcfNode value : values) {
                texts.add(value.isNull() ? "null" : value.asText());
            }
            String joined = join(texts);
            // With a space delimiter a space after the marker would read as an empty first value.
            line(depth, marker + (joined.isEmpty() || delimiter == ' ' ? "" : " ") + joined);
        }

        /**
         * Whether a value can be written as a text block that reads back unchanged: it spans lines,
         * holds no carriage return (the parser joins block lines with line feeds), does not start
         * with a line break (a block's leading empty lines are dropped) and has no line that would
         * read as the closing tag.
         */
        private boolean fitsTextBlock(IcfNode value) {
            String text = value.textValue();
            if (text == null || text.indexOf('\n') < 0 || text.indexOf('\r') >= 0 || text.startsWith("\n")) {
                return false;
            }
            String closer = options.getTextBlockTag() + ">>";
            for (String line : text.split("\n", -1)) {
                if (line.trim().equals(closer)) {
                    return false;
                }
            }
            return true;
        }

        /** A row's values: in its schema node's field order when it declares fields, else its own. */
        private List<IcfNode> rowValues(IcfNode row, SchemaNode schemaNode) {
            if (!row.isObject()) {
                return Collections.singletonList(row);
            }
            List<String> fields = schemaNode == null ? Collections.<String>emptyList() : schemaNode.getFields();
            if (fields.isEmpty()) {
                return new ArrayList<>(row.fields().values());
            }
            List<IcfNode> values = new ArrayList<>();
            for (String field : fields) {
                IcfNode value = row.get(field);
                values.add(value == null ? IcfNode.text("") : value);
            }
            return values;
        }

        /** Writes a row's annotations; returns whether it had any. */
        private boolean rowAnnotations(int depth, IcfNode row) {
            if (!row.isObject()) {
                return false;
            }
            Map<String, List<String>> annotations = ((IcfObject) row).getRowAnnotations();
            for (Map.Entry<String, List<String>> annotation : annotations.entrySet()) {
                line(depth, annotationLine(annotation.getKey(), annotation.getValue()));
            }
            return !annotations.isEmpty();
        }

        private String annotationLine(String name, List<String> entries) {
            return "!" + name(name) + ":" + (entries.isEmpty() ? "" : " " + join(entries));
        }

        private boolean holdsContainers(IcfNode object) {
            for (IcfNode child : object.fields().values()) {
                if (child.isContainer()) {
                    return true;
                }
            }
            return false;
        }

        /** The schema a record's data is read under, as the parser picks it. */
        private IcfSchema recordSchema(IcfRecord record) {
            IcfSchemas schemas = document.getSchemas();
            String id = record.getAttribute("schema");
            IcfSchema chosen = id == null || id.isEmpty() ? null : schemas.get(id);
            return chosen != null ? chosen : schemas.getDefault();
        }

        /** A data node's schema as the parser finds it: the parent's child, else the shared index. */
        private SchemaNode childSchema(SchemaNode parent, String name) {
            SchemaNode child = parent == null ? null : parent.getChild(name);
            return child != null ? child : sharedIndexNode();
        }

        /**
         * A master type's schema node, searched as the parser searches it: under a {@code masters}
         * node, then at the top level, then anywhere, and last the shared index node.
         */
        private SchemaNode masterTypeSchema(String typeName) {
            Map<String, IcfSchema> schemas = document.getSchemas().asMap();
            for (IcfSchema schema : schemas.values()) {
                SchemaNode container = schema.getTopLevelNode(IcfMasters.MASTERS_NODE_NAME);
                if (container != null && container.getChild(typeName) != null) {
                    return container.getChild(typeName);
                }
            }
            for (IcfSchema schema : schemas.values()) {
                if (schema.getTopLevelNode(typeName) != null) {
                    return schema.getTopLevelNode(typeName);
                }
            }
            for (IcfSchema schema : schemas.values()) {
                SchemaNode found = findDescendant(schema.getRoot(), typeName);
                if (found != null) {
                    return found;
                }
            }
            return sharedIndexNode();
        }

        private SchemaNode findDescendant(SchemaNode node, String name) {
            for (SchemaNode child : node.getChildren().values()) {
                SchemaNode found = child.getName().equals(name) ? child : findDescendant(child, name);
                if (found != null) {
                    return found;
                }
            }
            return null;
        }

        /**
         * The top-level {@code recordindex} (or else {@code index}) node with fields, whose fields
         * undeclared names borrow.
         */
        private SchemaNode sharedIndexNode() {
            for (String name : new String[] {"recordindex", "index"}) {
                for (IcfSchema schema : document.getSchemas().asMap().values()) {
                    SchemaNode node = schema.getTopLevelNode(name);
                    if (node != null && !node.getFields().isEmpty()) {
                        return node;
                    }
                }
            }
            return null;
        }

        /** Escapes each text and joins them with the delimiter. */
        private String join(List<String> texts) {
            StringBuilder joined = new StringBuilder();
            for (int i = 0; i < texts.size(); i++) {
                if (i > 0) {
                    joined.append(delimiter);
                }
                joined.append(IcfEscaper.escape(texts.get(i), delimiter, escape, ""));
            }
            return joined.toString();
        }

        /**
         * Escapes a node, field or annotation name, and a first character that would change what
         * its line means.
         */
        private String name(String name) {
            String escaped = IcfEscaper.escape(name, delimiter, escape, ":]");
            boolean marker = !escaped.isEmpty() && LINE_START_MARKERS.indexOf(escaped.charAt(0)) >= 0;
            return marker ? escape + escaped : escaped;
        }

        /** Escapes a record attribute key or value, whose spaces would otherwise split it. */
        private String attribute(String text) {
            return IcfEscaper.escape(text, delimiter, escape, " \t");
        }

        private void line(int depth, String text) {
            for (int i = depth * options.getIndentWidth(); i > 0; i--) {
                sb.append(' ');
            }
            sb.append(text).append(options.getNewline());
        }
    }
}
