/*
 * Exercises the static checks in UpdatePolicy that decide whether a release manifest, its download
 * URL and its version apply to this install. Each test pairs one accepted case with rejected cases
 * that each differ from it in a single part.
 */
package me.personal.trainer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UpdatePolicyTest {
    /**
     * 64 lowercase hex characters, the length of a SHA-256 digest written in hex; only its form
     * matters to these checks.
     */
    private static final String SHA = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

    @Test public void metadataMustNameThisAppWithALowercaseSha256() {
        assertTrue(UpdatePolicy.validMetadata("me.personal.trainer", "1.1", 2, 26, 1000, SHA));
        // Each rejected call changes one argument: another package, an uppercased or 63-character
        // hash, an empty version name, or zero for the third or fifth number.
        assertFalse(UpdatePolicy.validMetadata("me.personal.other", "1.1", 2, 26, 1000, SHA));
        assertFalse(UpdatePolicy.validMetadata("me.personal.trainer", "1.1", 2, 26, 1000, SHA.toUpperCase()));
        assertFalse(UpdatePolicy.validMetadata("me.personal.trainer", "1.1", 2, 26, 1000, SHA.substring(1)));
        assertFalse(UpdatePolicy.validMetadata("me.personal.trainer", "", 2, 26, 1000, SHA));
        assertFalse(UpdatePolicy.validMetadata("me.personal.trainer", "1.1", 0, 26, 1000, SHA));
        assertFalse(UpdatePolicy.validMetadata("me.personal.trainer", "1.1", 2, 26, 0, SHA));
    }

    @Test public void downloadsComeOnlyOverHttpsFromTheUpdateServerForThisRelease() {
        assertTrue(UpdatePolicy.trustedDownload("https://updates.example/downloads/trainer-1.1-2.apk", 2, "1.1"));
        assertFalse(UpdatePolicy.trustedDownload("http://updates.example/downloads/trainer-1.1-2.apk", 2, "1.1"));
        assertFalse(UpdatePolicy.trustedDownload("https://updates.example.org/downloads/trainer-1.1-2.apk", 2, "1.1"));
        // An explicit port is refused even on the same host, and so is user info in the authority.
        assertFalse(UpdatePolicy.trustedDownload("https://updates.example:8443/downloads/trainer-1.1-2.apk", 2, "1.1"));
        assertFalse(UpdatePolicy.trustedDownload("https://user@updates.example/downloads/trainer-1.1-2.apk", 2, "1.1"));
        // The file name must carry this release's version name and code, here trainer-1.1-2.apk,
        // with nothing after .apk.
        assertFalse(UpdatePolicy.trustedDownload("https://updates.example/downloads/trainer-1.0-1.apk", 2, "1.1"));
        assertFalse(UpdatePolicy.trustedDownload("https://updates.example/downloads/trainer-1.1-2.apk.zip", 2, "1.1"));
    }

    @Test public void onlyAHigherCodeForThisSdkIsNewer() {
        // True only when the second code exceeds the first and the third number is at least the
        // fourth: equal codes (2, 2) or 25 against 26 give false.
        assertTrue(UpdatePolicy.isNewer(1, 2, 35, 26));
        assertFalse(UpdatePolicy.isNewer(2, 2, 35, 26));
        assertFalse(UpdatePolicy.isNewer(1, 2, 25, 26));
    }
}
