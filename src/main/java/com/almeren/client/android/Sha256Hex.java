/*
 * Hex-encodes the SHA-256 digest of a string's UTF-8 bytes, and returns "" for null.
 */
package com.almeren.client.android;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class Sha256Hex {

    public static String sha256Hex(String s) {
        String hash;
        if (s == null) {
            hash = "";
        } else {
            try {
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                byte[] digest = md.digest(s.getBytes("UTF-8"));
                // Signum 1 reads the digest as positive. toString(16) writes no leading zeros, so
                // the result has at most 64 hex digits and fewer when the digest starts with zero
                // bits.
                hash = new BigInteger(1, digest).toString(16);
            } catch (UnsupportedEncodingException ex) {
                // UTF-8 and SHA-256 are required on every Java platform, so these wrapped
                // exceptions are not expected in practice.
                throw new RuntimeException(ex);
            } catch (NoSuchAlgorithmException ex) {
                throw new RuntimeException(ex);
            }
        }
        return hash;
    }
}
