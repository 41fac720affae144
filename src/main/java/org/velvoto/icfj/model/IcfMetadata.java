/*
 * Stores metadata directives as raw name-to-text pairs in insertion order, plus a separate map for
 * user-defined attributes. The named getters are plain lookups into the directive map. Nothing is
 * parsed or validated on put; interpretation happens only in the derived accessors.
 * getRecordsAsInt parses the record count, and getDelimiterChar and getEscapeChar resolve keywords
 * or single characters through static resolvers that callers can also apply to raw values. Names
 * are exact, case-sensitive keys, so a directive stored as "Kind" is not returned by getKind.
 */
package org.velvoto.icfj.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The ICF metadata directives, parsed from the header's {@code @} directive lines.
 *
 * <p>The library keeps the <b>raw</b> textual value of <em>every</em> directive it reads — known or
 * unknown — in one generic name→value map, with typed accessors over it. {@link #getDelimiterChar()}
 * and {@link #getEscapeChar()} resolve the delimiter and escape characters, defaults included.
 */
public final class IcfMetadata {

    /** The default delimiter: {@code ","}. */
    public static final char DEFAULT_DELIMITER = ',';

    /** The default escape character: a backslash. */
    public static final char DEFAULT_ESCAPE = '\\';

    /** The default {@code hashmethod}: {@code "sha256"}. */
    public static final String DEFAULT_HASH_METHOD = "sha256";

    // Insertion-ordered store of the directives in effect (directive name -> raw value).
    private final Map<String, String> directives = new LinkedHashMap<>();

    // The free-form custom metadata attributes, kept separate from the directives so user keys
    // cannot collide with defined directive names.
    private final Map<String, String> userMetadata = new LinkedHashMap<>();

    /**
     * Records a directive's <b>raw</b> textual value under its name. The name is stored as given.
     *
     * @param name the directive name (e.g. {@code "hashmethod"} or {@code "encoding"})
     * @param value the directive's raw value text
     */
    public void put(String name, String value) {
        // A repeated name overwrites the earlier value but keeps its original position in
        // iteration order.
        directives.put(name, value);
    }

    /**
     * Returns a directive's <b>raw</b> value, or {@code null} if it is absent. The name is matched on
     * the exact stored key.
     *
     * @param name the directive name (e.g. {@code "hashmethod"} or {@code "encoding"})
     * @return the raw directive value, or {@code null} if absent
     */
    public String get(String name) {
        // Returns null both for an absent name and for a directive stored with a null value; has
        // tells the two apart.
        return directives.get(name);
    }

    /**
     * Returns whether a directive with the given name was defined.
     *
     * @param name the directive name
     * @return {@code true} if the directive was defined
     */
    public boolean has(String name) {
        return directives.containsKey(name);
    }

    /**
     * Returns an unmodifiable view of every directive read (known or unknown) → its raw text, in the
     * order recorded. Empty if none were read.
     *
     * @return the directives, in insertion order (unmodifiable)
     */
    public Map<String, String> asMap() {
        return Collections.unmodifiableMap(directives);
    }

    /**
     * Records a free-form custom metadata attribute. Kept apart from the defined directives so user
     * keys cannot collide with directive names.
     *
     * @param userKey the user's key
     * @param value the raw value text
     */
    public void putUserMetadata(String userKey, String value) {
        // Same overwrite rule as put, and independent of any directive with the same name.
        userMetadata.put(userKey, value);
    }

    /**
     * Returns the raw value of a free-form custom metadata attribute, or {@code null} if absent.
     *
     * @param userKey the user's key
     * @return the raw value, or {@code null}
     */
    public String getUserMetadata(String userKey) {
        return userMetadata.get(userKey);
    }

    /** Returns whether a free-form custom metadata attribute with this user key was defined. */
    public boolean hasUserMetadata(String userKey) {
        return userMetadata.containsKey(userKey);
    }

    /** Returns an unmodifiable view of the free-form custom metadata (user key -> raw value). */
    public Map<String, String> userMetadataAsMap() {
        return Collections.unmodifiableMap(userMetadata);
    }

    /** Returns whether any free-form custom metadata was read. */
    public boolean hasUserMetadata() {
        // This no-argument overload returns true when at least one user attribute exists.
        return !userMetadata.isEmpty();
    }

    /** 'kind' — the file kind, or {@code null} if absent. */
    public String getKind() {
        // Like the other named getters below, this returns the stored text untouched, including
        // any surrounding whitespace.
        return get("kind");
    }

    /**
     * 'records' — the number of records, exactly as declared in the metadata.
     *
     * @return the raw declared value, or {@code null} if absent
     */
    public String getRecords() {
        return get("records");
    }

    /**
     * 'records' as an integer, or {@code null} when absent, empty, or not a parseable integer.
     *
     * @return the record count, or {@code null}
     */
    public Integer getRecordsAsInt() {
        String value = get("records");
        // Emptiness is checked before trimming, so whitespace-only text reaches parseInt as "" and
        // fails there, still giving null.
        if (value == null || value.isEmpty()) {
            return null;
        }
        try {
            // Trimmed so " 120 " yields 120. Values such as "12a", "1.5" or anything beyond int
            // range throw NumberFormatException and yield null. A leading sign is accepted, so
            // "-3" gives -3.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** 'version' — ICF version, or {@code null} if absent. */
    public String getVersion() {
        return get("version");
    }

    /** 'encoding' — text encoding, or {@code null} if absent. */
    public String getEncoding() {
        return get("encoding");
    }

    /** 'specification' — the specification reference, or {@code null} if absent. */
    public String getSpecification() {
        return get("specification");
    }

    /** 'schema-url' — schema reference, or {@code null} if absent. */
    public String getSchemaUrl() {
        return get("schema-url");
    }

    /** 'namespace' — domain vocabulary, or {@code null} if absent. */
    public String getNamespace() {
        return get("namespace");
    }

    /** 'vendor' — organization that produced the file, or {@code null} if absent. */
    public String getVendor() {
        return get("vendor");
    }

    /** 'generator' — producing engine/CLI, or {@code null} if absent. */
    public String getGenerator() {
        return get("generator");
    }

    /** 'created' — creation timestamp, or {@code null} if absent. */
    public String getCreated() {
        return get("created");
    }

    /** 'modified' — last-modified timestamp, or {@code null} if absent. */
    public String getModified() {
        return get("modified");
    }

    /** 'checksum' — content checksum, or {@code null} if absent. */
    public String getChecksum() {
        return get("checksum");
    }

    /** 'revision' — revision number, or {@code null} if absent. */
    public String getRevision() {
        return get("revision");
    }

    /** 'hashmethod' — hash method, or {@code null} if absent. */
    public String getHashMethod() {
        return get("hashmethod");
    }

    /** 'sourcechecksum' — checksum of the source data, or {@code null} if absent. */
    public String getSourceChecksum() {
        return get("sourcechecksum");
    }

    /** 'sourcefilechecksum' — checksum of the source file, or {@code null} if absent. */
    public String getSourceFileChecksum() {
        return get("sourcefilechecksum");
    }

    /** 'sourcerevision' — source revision number, or {@code null} if absent. */
    public String getSourceRevision() {
        return get("sourcerevision");
    }

    /** 'sourcebytes' — size of the source data in bytes, or {@code null} if absent. */
    public String getSourceBytes() {
        return get("sourcebytes");
    }

    /** 'source' — the source data file name, or {@code null} if absent. */
    public String getSource() {
        return get("source");
    }

    /** 'index' — the index reference, or {@code null} if absent. */
    public String getIndex() {
        return get("index");
    }

    /**
     * Resolves the <b>effective delimiter character</b> from the 'delimiter' directive. The directive
     * may be a keyword or the literal character:
     * <ul>
     * <li>{@code tab} → the tab character, {@code '\t'}</li>
     * <li>{@code semicolon} → {@code ';'}</li>
     * <li>{@code pipe} → {@code '|'}</li>
     * <li>{@code space} → a space {@code ' '}</li>
     * <li>{@code comma} → {@code ','}</li>
     * <li>any other single character → that literal character</li>
     * </ul>
     *
     * <p>When the directive is <b>absent</b>, {@link #DEFAULT_DELIMITER} is returned.
     *
     * @return the effective delimiter character
     */
    public char getDelimiterChar() {
        // Delegates to the static resolver, so instance lookups and raw-value resolution always
        // agree.
        return resolveDelimiter(get("delimiter"));
    }

    /**
     * Resolves the <b>effective escape character</b> from the 'escape' directive. The keyword
     * {@code backslash} maps to a backslash. When the directive is <b>absent</b>,
     * {@link #DEFAULT_ESCAPE} is returned.
     *
     * @return the effective escape character
     */
    public char getEscapeChar() {
        return resolveEscape(get("escape"));
    }

    /**
     * Resolves a raw 'delimiter' directive value to its delimiter character (same mapping as
     * {@link #getDelimiterChar()}). A {@code null} or empty/{@code comma} value resolves to
     * {@link #DEFAULT_DELIMITER}; {@code tab}, {@code semicolon}, {@code pipe} and {@code space} map to
     * their characters; any other single-character value is used literally, and anything longer falls
     * back to {@link #DEFAULT_DELIMITER}.
     *
     * @param value the raw directive value, or {@code null}
     * @return the resolved delimiter character
     */
    public static char resolveDelimiter(String value) {
        // An absent directive means comma.
        if (value == null) {
            return DEFAULT_DELIMITER;
        }
        // Keywords match ignoring case and surrounding spaces, so " TAB " gives a tab. Because of
        // the trim, a literal space or tab can only be written as the keyword: a raw " " trims to
        // "" and resolves to comma.
        switch (value.trim().toLowerCase()) {
            case "comma":
            case "":
                return DEFAULT_DELIMITER;
            case "tab":
                return '\t';
            case "semicolon":
                return ';';
            case "pipe":
                return '|';
            case "space":
                return ' ';
            default:
                // A literal single-character value is used as written.
                String v = value.trim();
                // Example: ";" gives ';' and "#" gives '#', while "||" is too long and falls back
                // to ','. The literal keeps its original case, so "X" gives 'X'.
                return v.length() == 1 ? v.charAt(0) : DEFAULT_DELIMITER;
        }
    }

    /**
     * Resolves a raw 'escape' directive value to its escape character (same mapping as
     * {@link #getEscapeChar()}). A {@code null}, empty or {@code backslash} value resolves to
     * {@link #DEFAULT_ESCAPE}; any other single-character value is used literally, and anything
     * longer falls back to {@link #DEFAULT_ESCAPE}.
     *
     * @param value the raw directive value, or {@code null}
     * @return the resolved escape character
     */
    public static char resolveEscape(String value) {
        // An absent directive means backslash.
        if (value == null) {
            return DEFAULT_ESCAPE;
        }
        String v = value.trim();
        // equalsIgnoreCase lets "Backslash" match; whitespace-only text trims to empty and also
        // yields the default.
        if (v.isEmpty() || v.equalsIgnoreCase("backslash")) {
            return DEFAULT_ESCAPE;
        }
        // Example: "^" gives '^', while "esc" has three characters and falls back to backslash.
        return v.length() == 1 ? v.charAt(0) : DEFAULT_ESCAPE;
    }

    @Override
    public String toString() {
        // Shows the directives only; user metadata is not included.
        return "IcfMetadata" + directives;
    }
}
