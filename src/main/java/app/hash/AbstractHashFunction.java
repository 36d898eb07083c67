/*
 * Supplies hashLong, which puts the long into a new Hasher and hashes it, and newHasher(int),
 * which rejects a negative size with IllegalArgumentException and otherwise ignores the size.
 */
package app.hash;

import com.google.common.base.Preconditions;

abstract class AbstractHashFunction implements HashFunction
{
    @Override
    public HashCode hashLong(long input)
    {
        return this.newHasher(8).putLong(input).hash();
    }

    public Hasher newHasher(int expectedInputSize)
    {
        Preconditions.checkArgument(expectedInputSize >= 0, "expectedInputSize must be >= 0 but was %s", expectedInputSize);
        return this.newHasher();
    }
}
