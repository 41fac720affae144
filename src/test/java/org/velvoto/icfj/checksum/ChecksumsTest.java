/*
 * Tests of Checksums: the built-in digests against known values, reserved methods that work only
 * once a provider is registered, and unknown methods refused.
 */
package org.velvoto.icfj.checksum;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class ChecksumsTest {

    private static final byte[] ABC = "abc".getBytes(StandardCharsets.US_ASCII);

    @Test
    void computesTheBuiltInDigests() {
        assertEquals("sha256:ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                Checksums.compute("SHA256", ABC));
        assertEquals("md5:900150983cd24fb0d6963f7d28e17f72", Checksums.compute("md5", ABC));
        assertEquals("crc32:352441c2", Checksums.compute("crc32", ABC));
    }

    @Test
    void refusesReservedMethodsUntilAProviderIsRegistered() {
        assertThrows(IllegalArgumentException.class, () -> Checksums.compute(Checksums.CRC32C, ABC));
        try {
            Checksums.register(Checksums.CRC32C, (data, offset, length) -> new byte[] {(byte) length, 0x0f});
            assertEquals("crc32c:030f", Checksums.compute("crc32c", ABC));
        } finally {
            Checksums.unregister(Checksums.CRC32C);
        }
        assertThrows(IllegalArgumentException.class, () -> Checksums.compute("whirlpool", ABC));
    }
}
