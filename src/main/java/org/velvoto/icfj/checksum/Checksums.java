/*
 * Maps case-insensitive hash method names to digest functions held in one shared concurrent
 * registry, and renders each result as the method name, a colon and lowercase hex. The static
 * initializer seeds the registry with the three built-ins. After that, register and unregister can
 * add, replace or remove entries at any time, and isSupported, supportedMethods and compute
 * reflect whatever the registry holds at the moment of the call. Every entry point passes the name
 * through normalize first, so all keys are stored trimmed and lower-cased. Reserved names live
 * only in a fixed set and never enter the registry unless registered.
 */
package org.velvoto.icfj.checksum;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.zip.CRC32;

/**
 * The hash-method registry — the single place that maps a method name to a concrete digest.
 *
 * <p>This class <b>recognises</b> the built-in and reserved methods by name but <b>implements</b>
 * only {@link #SHA256 sha256}, {@link #MD5 md5} and {@link #CRC32 crc32} out of the box.
 *
 * <p>{@link #CRC32C crc32c} and {@link #XXH3 xxh3} are <b>reserved</b>: accepted by
 * {@link #isRecognized(String)} but rejected by {@link #compute(String, byte[], int, int)} with a
 * clear error until a provider is installed. A provider is registered <em>behind</em> the one
 * seam — call {@link #register(String, HashFunction)}.
 *
 * <p>Every produced value is rendered in the canonical {@code <name>:<lowercase-hex>} form. Method
 * names are case-insensitive.
 */
public final class Checksums {

    /** The sha256 hash method name. */
    public static final String SHA256 = "sha256";

    /** The md5 hash method name. */
    public static final String MD5 = "md5";

    /** The crc32 hash method name. */
    public static final String CRC32 = "crc32";

    /** Reserved name for CRC-32C — requires a registered provider. */
    public static final String CRC32C = "crc32c";

    /** Reserved name for xxHash3 — requires a registered provider. */
    public static final String XXH3 = "xxh3";

    /** The method names this library implements out of the box. */
    public static final Set<String> BUILT_IN = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList(SHA256, MD5, CRC32)));

    /** Method names recognised by {@link #isRecognized(String)} but not built in. */
    public static final Set<String> RESERVED = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList(CRC32C, XXH3)));

    /** A digest algorithm for a single hash method — the pluggable seam. */
    @FunctionalInterface
    public interface HashFunction {
        /**
         * Computes the digest of {@code data[offset .. offset+length)}.
         *
         * @param data   the source bytes
         * @param offset the window start
         * @param length the window length
         * @return the digest bytes
         */
        byte[] digest(byte[] data, int offset, int length);
    }

    /**
     * Keyed by normalized name only. ConcurrentHashMap lets registration and lookups run from
     * several threads without external locking. Unregistering a built-in removes it like any other
     * entry, after which compute rejects that name as unknown.
     */
    private static final ConcurrentMap<String, HashFunction> REGISTRY = new ConcurrentHashMap<>();

    static {
        // The MessageDigest-backed functions obtain a fresh instance on every call, so no digest
        // state is shared between concurrent computations.
        register(SHA256, (data, offset, length) -> messageDigest("SHA-256", data, offset, length));
        register(MD5, (data, offset, length) -> messageDigest("MD5", data, offset, length));
        register(CRC32, (data, offset, length) -> {
            // A new CRC32 per call keeps concurrent computations independent. getValue holds the
            // unsigned 32-bit checksum in the low bits of a long, which the shifts below split
            // into four bytes, e.g. 0xCBF43926 becomes cb f4 39 26.
            CRC32 crc = new CRC32();
            crc.update(data, offset, length);
            long v = crc.getValue();
            // Big-endian rendering of the 32-bit CRC value.
            return new byte[] {
                    (byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v
            };
        });
    }

    /**
     * Not instantiable; everything is reached through static members.
     */
    private Checksums() {
    }

    /** Trims and lower-cases a method name; {@code null} becomes the empty name. */
    private static String normalize(String method) {
        // Example: "  SHA256 " becomes "sha256". Locale.ROOT keeps lower-casing independent of the
        // default locale. A null name becomes "", which register refuses, so such a lookup never
        // finds a function.
        return method == null ? "" : method.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Registers (or replaces) the digest for {@code method} — the seam used to add or override
     * hashes such as {@code crc32c} and {@code xxh3}.
     *
     * @param method   the case-insensitive method name
     * @param function the digest to use for it
     * @throws IllegalArgumentException if {@code method} is blank or {@code function} is {@code null}
     */
    public static void register(String method, HashFunction function) {
        // Normalizing before the blank check means whitespace-only names are rejected too.
        String m = normalize(method);
        if (m.isEmpty()) {
            throw new IllegalArgumentException("Hash method name must not be blank.");
        }
        if (function == null) {
            throw new IllegalArgumentException("Hash function must not be null.");
        }
        // put replaces any function already stored under the name, which is how a built-in such as
        // sha256 can be overridden.
        REGISTRY.put(m, function);
    }

    /**
     * Removes a registered digest.
     *
     * @param method the case-insensitive method name
     * @return {@code true} if a method was removed
     */
    public static boolean unregister(String method) {
        // Returns false both for names never registered and for null, since null normalizes to "".
        return REGISTRY.remove(normalize(method)) != null;
    }

    /** Returns the method names currently <b>implemented</b> (built-ins plus any registered), sorted. */
    public static Set<String> supportedMethods() {
        // The keys are copied into a TreeSet, so the result is sorted and is a snapshot that later
        // registrations do not change.
        return Collections.unmodifiableSet(new TreeSet<>(REGISTRY.keySet()));
    }

    /**
     * Returns {@code true} if a digest is <b>implemented</b> for {@code method}.
     *
     * @param method the method name (case-insensitive)
     * @return whether {@link #compute(String, byte[], int, int)} can produce a value for it
     */
    public static boolean isSupported(String method) {
        return REGISTRY.containsKey(normalize(method));
    }

    /**
     * Returns {@code true} if {@code method} is <b>recognised</b> — implemented or reserved. Unknown
     * (unregistered) names return {@code false}.
     *
     * @param method the method name (case-insensitive)
     * @return whether the method is known to the library
     */
    public static boolean isRecognized(String method) {
        String m = normalize(method);
        // A reserved name counts as recognized even with no provider; once registered, it is also
        // found through the registry.
        return REGISTRY.containsKey(m) || RESERVED.contains(m);
    }

    /**
     * Computes the checksum of {@code data} in the canonical {@code <method>:<lowercase-hex>} form.
     *
     * @param method the case-insensitive method name
     * @param data   the bytes to digest
     * @return the rendered checksum value
     * @throws IllegalArgumentException if the method is unknown or only reserved (no provider)
     */
    public static String compute(String method, byte[] data) {
        // Digests the whole array, so data must be non-null because its length is read here.
        return compute(method, data, 0, data.length);
    }

    /**
     * Computes the checksum of {@code data[offset .. offset+length)} in canonical form.
     *
     * @param method the case-insensitive method name
     * @param data   the source bytes
     * @param offset the window start
     * @param length the window length
     * @return the rendered checksum value
     * @throws IllegalArgumentException if the method is unknown or only reserved (no provider)
     */
    public static String compute(String method, byte[] data, int offset, int length) {
        String m = normalize(method);
        HashFunction function = REGISTRY.get(m);
        if (function == null) {
            // The message tells a reserved name without a provider apart from an unknown one. The
            // unknown case quotes the caller's original spelling; the reserved case quotes the
            // normalized name.
            throw new IllegalArgumentException(RESERVED.contains(m)
                    ? "Hash method '" + m + "' is reserved; register a provider via Checksums.register(\""
                            + m + "\", ...) to enable it."
                    : "Unknown hash method: '" + method + "'.");
        }
        // The prefix uses the normalized name, so compute("SHA256", data) returns "sha256:"
        // followed by 64 hex digits. The offset and length window is checked by the digest
        // function, not here.
        return m + ":" + toHex(function.digest(data, offset, length));
    }

    /**
     * Wraps the checked NoSuchAlgorithmException in an unchecked IllegalStateException so the
     * lambdas fit HashFunction, which declares no checked exceptions.
     */
    private static byte[] messageDigest(String algorithm, byte[] data, int offset, int length) {
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            digest.update(data, offset, length);
            return digest.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(algorithm + " not available", e);
        }
    }

    /**
     * Writes two hex digits per byte, high nibble first. The 0xF masks drop the sign extension of
     * negative bytes, so (byte) 0xA5 gives "a5" and 0x0F gives "0f". forDigit with radix 16 yields
     * lowercase letters.
     */
    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16));
            sb.append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }
}
