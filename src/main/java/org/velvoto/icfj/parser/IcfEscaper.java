/*
 * The escape rules of ICF text, shared by the parser and the writer. The escape character (a
 * backslash unless the document's escape directive names another) makes the character after it
 * literal; followed by n or r it stands for a line feed or a carriage return. Splitting honours
 * escapes, so an escaped delimiter stays inside its part and an escaped space at a part's end is
 * kept while the unescaped spaces around parts are dropped. escape is the inverse of both.
 */
package org.velvoto.icfj.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers for escaping and unescaping ICF values.
 */
public final class IcfEscaper {

    /**
     * Not instantiable; everything is reached through static members.
     */
    private IcfEscaper() {
    }

    /**
     * Resolves the escape sequences of {@code s}: the escape character followed by {@code n} gives
     * a line feed, by {@code r} a carriage return, by any other character that character. A lone
     * escape character at the end stands for itself.
     *
     * @param s      the raw text
     * @param escape the escape character
     * @return the unescaped text
     */
    public static String unescape(String s, char escape) {
        if (s.indexOf(escape) < 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == escape && i + 1 < s.length()) {
                char next = s.charAt(++i);
                sb.append(next == 'n' ? '\n' : next == 'r' ? '\r' : next);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Splits {@code s} on unescaped delimiters, drops the unescaped spaces and tabs around each
     * part and unescapes the parts. Example: {@code "EUR, Euro"} gives {@code EUR} and
     * {@code Euro}; an empty input gives one empty part.
     *
     * @param s         the raw text
     * @param delimiter the delimiter character
     * @param escape    the escape character
     * @return the parts, in order
     */
    public static List<String> splitAndUnescape(String s, char delimiter, char escape) {
        List<String> parts = new ArrayList<>();
        int start = 0;
        // The index just past the last escape sequence: whitespace before it was escaped and is
        // kept by the trim.
        int escapedEnd = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == escape && i + 1 < s.length()) {
                i++;
                escapedEnd = i + 1;
            } else if (c == delimiter) {
                parts.add(trimAndUnescape(s, start, i, escapedEnd, escape));
                start = i + 1;
            }
        }
        parts.add(trimAndUnescape(s, start, s.length(), escapedEnd, escape));
        return parts;
    }

    /** Unescapes {@code s[start, end)} without the unescaped spaces and tabs at its ends. */
    private static String trimAndUnescape(String s, int start, int end, int escapedEnd, char escape) {
        while (start < end && isSpaceOrTab(s.charAt(start))) {
            start++;
        }
        while (end > Math.max(start, escapedEnd) && isSpaceOrTab(s.charAt(end - 1))) {
            end--;
        }
        return unescape(s.substring(start, end), escape);
    }

    private static boolean isSpaceOrTab(char c) {
        return c == ' ' || c == '\t';
    }

    /**
     * Escapes {@code value} so that {@link #splitAndUnescape} and {@link #unescape} give it back:
     * the escape character, the delimiter and every character of {@code special} are escaped,
     * line feeds and carriage returns are written as {@code n} and {@code r} sequences, and the
     * whitespace and control characters at both ends are escaped so that no trim drops them.
     *
     * @param value     the text to escape
     * @param delimiter the delimiter character
     * @param escape    the escape character
     * @param special   further characters to escape, such as {@code ":"} in a node name
     * @return the escaped text
     */
    public static String escape(String value, char delimiter, char escape, String special) {
        int n = value.length();
        int lead = 0;
        while (lead < n && value.charAt(lead) <= ' ') {
            lead++;
        }
        int trail = n;
        while (trail > lead && value.charAt(trail - 1) <= ' ') {
            trail--;
        }
        StringBuilder sb = new StringBuilder(n + 8);
        for (int i = 0; i < n; i++) {
            char c = value.charAt(i);
            if (c == '\n') {
                sb.append(escape).append('n');
            } else if (c == '\r') {
                sb.append(escape).append('r');
            } else if (c == escape || c == delimiter || special.indexOf(c) >= 0 || i < lead || i >= trail) {
                sb.append(escape).append(c);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
