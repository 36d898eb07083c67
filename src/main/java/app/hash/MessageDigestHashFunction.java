/*
 * Adapts a JDK MessageDigest to HashFunction. The constructor looks up one prototype digest,
 * records its length and whether it can be cloned, and the prototype itself is never updated. Each
 * newHasher call gets its own digest, cloned from the prototype when possible and freshly looked
 * up otherwise. A MessageDigestHash feeds putLong bytes to its digest through update; hash returns
 * the digest and marks the hasher done, after which any further put or hash throws.
 */
package app.hash;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import com.google.common.base.Preconditions;

final class MessageDigestHashFunction extends AbstractHashFunction implements Serializable
{
    private final MessageDigest digest;
    private final int digestLength;
    private final String name;
    private final boolean cloneable;

    MessageDigestHashFunction(String algorithm, String name)
    {
        this.digest = getDigest(algorithm);
        this.digestLength = this.digest.getDigestLength();
        this.name = (String)Preconditions.checkNotNull(name);
        this.cloneable = isCloneable(this.digest);
    }

    private static MessageDigest getDigest(String algorithm)
    {
        MessageDigest messageDigest = null;

        try
        {
            messageDigest = MessageDigest.getInstance(algorithm);
        }
        catch(NoSuchAlgorithmException e)
        {
            // An unknown algorithm becomes an unchecked AssertionError, so neither the constructor
            // nor newHasher declares a checked exception.
            throw new AssertionError(e);
        }
        return messageDigest;
    }

    private static boolean isCloneable(MessageDigest digest)
    {
        boolean clonable = true;

        try
        {
            // The clone result is discarded; only whether the call throws decides the flag.
            digest.clone();
        }
        catch(CloneNotSupportedException e)
        {
            clonable = false;
        }
        return clonable;
    }

    @Override
    public Hasher newHasher()
    {
        Hasher hasher = null;

        if(this.cloneable)
        {
            try
            {
                // The prototype is never fed data, so each clone starts from an empty digest
                // state.
                hasher = new MessageDigestHash((MessageDigest)this.digest.clone(), this.digestLength);
            }
            catch(CloneNotSupportedException ignored)
            {
            }
        }

        // Reached when the digest is not cloneable or the clone failed; a new instance of the same
        // algorithm is looked up instead.
        if(hasher == null) {
            hasher = new MessageDigestHash(getDigest(this.digest.getAlgorithm()), this.digestLength);
        }

        return hasher;
    }

    @Override
    public String toString()
    {
        return this.name;
    }

    private static final class MessageDigestHash extends ByteBufferHasher
    {
        private final MessageDigest digest;
        private final int bytesLength;
        private boolean done;

        private void checkNotDone()
        {
            Preconditions.checkState(!this.done, "Cannot re-use a Hasher after calling hash() on it");
        }

        @Override
        public HashCode hash()
        {
            this.checkNotDone();
            // done is set before digesting, so a second hash call or a later putLong fails with
            // IllegalStateException rather than reading the digest that digest() has reset.
            this.done = true;
            // For SHA-256 both lengths are 32, so the digest bytes are used directly; if
            // bytesLength differed, copyOf would cut the array or pad it with zeros to that
            // length.
            return this.bytesLength == this.digest.getDigestLength()
                   ? HashCode.fromBytes(this.digest.digest())
                   : HashCode.fromBytes(Arrays.copyOf(this.digest.digest(), this.bytesLength));
        }

        @Override
        protected void update(byte[] b, int off, int len)
        {
            this.checkNotDone();
            this.digest.update(b, off, len);
        }

        private MessageDigestHash(MessageDigest digest, int bytesLength)
        {
            this.digest = digest;
            this.bytesLength = bytesLength;
        }
    }
}
