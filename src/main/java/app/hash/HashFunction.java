package app.hash;

/**
 * Maps input to a fixed-size hash value.
 */
public interface HashFunction
{
    /**
     * Return a hash value for the long value input
     * @param input value to hash
     * @return hash value
     */
    HashCode hashLong(long input);

    /**
     * A Hasher is used to determine the hash value of the data we give to it.
     * @return Hasher
     */
    Hasher newHasher();
}
