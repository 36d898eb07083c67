/*
 * Represents a hash result as a byte array: fromBytes wraps the array in BytesHashCode, which
 * supplies the bit count, an int view and byte comparison. The final equals, hashCode and toString
 * are built on those three members, so two codes are equal only when their bit counts and every
 * byte match.
 */
package app.hash;

import java.io.Serializable;

import com.google.common.base.Preconditions;

public abstract class HashCode
{
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    static HashCode fromBytes(byte[] bytes)
    {
        return new BytesHashCode(bytes);
    }

    public abstract int asInt();

    public abstract int bits();

    abstract boolean bytesEqual(HashCode other);

    abstract byte[] bytes();

    @Override
    public final boolean equals(Object object)
    {
        boolean result = false;

        if(object instanceof HashCode)
        {
            HashCode that = (HashCode)object;
            if(this.bits() == that.bits() && this.bytesEqual(that))
            {
                result = true;
            }
        }

        return result;
    }

    @Override
    public final int hashCode()
    {
        int hash;
        int index;
        // Codes of 32 bits or more use asInt, the first four bytes read little-endian; bytes 01 02
        // 03 04 give 0x04030201.
        if(this.bits() >= 32)
        {
            hash = this.asInt();
        }
        else
        {
            //Short codes pack their bytes little-endian into the int.
            byte[] bytes = this.bytes();
            hash = bytes[0] & 255;

            for(index = 1; index < bytes.length; ++index)
            {
                hash |= (bytes[index] & 255) << index * 8;
            }
        }

        return hash;
    }

    @Override
    public final String toString()
    {
        byte[] bytes = this.bytes();
        StringBuilder builder = new StringBuilder(2 * bytes.length);
        int i = 0;

        for(int bytesLength = bytes.length; i < bytesLength; ++i)
        {
            byte hashByte = bytes[i];
            // Each byte becomes two lowercase hex digits, high nibble first; the mask after the
            // shift drops sign-extension bits, so byte 0xA5 (-91) prints as a5.
            builder.append(HEX_DIGITS[hashByte >> 4 & 15]).append(HEX_DIGITS[hashByte & 15]);
        }

        return builder.toString();
    }

    /**
     * A package-private constructor keeps subclasses inside this package.
     */
    HashCode()
    {
    }

    private static final class BytesHashCode extends HashCode implements Serializable
    {
        final byte[] bytes;

        BytesHashCode(byte[] bytes)
        {
            // Throws NullPointerException on null and stores the array as passed, without copying
            // it.
            this.bytes = (byte[])Preconditions.checkNotNull(bytes);
        }

        @Override
        public int asInt()
        {
            // Fewer than four bytes throws IllegalStateException; otherwise bytes 0 to 3 are
            // joined low to high.
            Preconditions.checkState(this.bytes.length >= 4, "HashCode#asInt() requires >= 4 bytes (it only has %s bytes).", this.bytes.length);
            return this.bytes[0] & 255 | (this.bytes[1] & 255) << 8 | (this.bytes[2] & 255) << 16 | (this.bytes[3] & 255) << 24;
        }

        @Override
        public int bits()
        {
            // A 32-byte SHA-256 digest gives 256.
            return this.bytes.length * 8;
        }

        @Override
        boolean bytesEqual(HashCode that)
        {
            boolean bytesAreEqual;

            // Different lengths return false at once; equal lengths AND every position, so the
            // loop does not stop at the first mismatch.
            if(this.bytes.length != that.bytes().length)
            {
                bytesAreEqual = false;
            }
            else
            {
                bytesAreEqual = true;

                for(int i = 0; i < this.bytes.length; ++i)
                {
                    bytesAreEqual &= this.bytes[i] == that.bytes()[i];
                }
            }

            return bytesAreEqual;
        }

        @Override
        byte[] bytes()
        {
            return this.bytes;
        }
    }
}
