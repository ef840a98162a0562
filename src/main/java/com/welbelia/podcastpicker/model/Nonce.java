/*
 * Holds 16 random bytes drawn from a shared SecureRandom. The constructor and getBytes both copy
 * the array, so callers can never change the stored bytes. Equality and hash compare the byte
 * contents, and toString renders them as lowercase hex.
 */
package com.welbelia.podcastpicker.model;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Random;

class Nonce
{

    private final byte[] nonce;

    private Nonce(byte[] nonce)
    {
        this.nonce = copy(nonce);
    }

    private static byte[] copy(byte[] source)
    {
        byte[] result = new byte[source.length];
        System.arraycopy(source, 0, result, 0, source.length);
        return result;
    }

    static Nonce nextNonce()
    {
        // 16 bytes give 128 random bits, which toString turns into 32 hex characters.
        byte bytes[] = new byte[16];
        RND.nextBytes(bytes);
        return new Nonce(bytes);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        Nonce other = (Nonce) o;

        return Arrays.equals(nonce, other.nonce);

    }

    public byte[] getBytes() {
        return copy(nonce);
    }

    @Override
    public int hashCode()
    {
        return nonce != null ? Arrays.hashCode(nonce) : 0;
    }

    private static final Random RND = new SecureRandom();
    private static final String HEX_LOOKUP = "0123456789abcdef";

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(nonce.length * 2);
        for(byte b : nonce) {
            // The masks clear the sign extension of negative bytes before indexing. For example,
            // byte 0xA5 gives (0xA0 >> 4) = 10 → 'a' and 0x05 → '5', so it prints as "a5".
            sb.append(HEX_LOOKUP.charAt((b & 0xF0) >> 4)).append(HEX_LOOKUP.charAt((b & 0x0F)));
        }
        return sb.toString();
    }
}
