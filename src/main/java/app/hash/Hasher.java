/*
 * Collects longs through chainable putLong calls and turns them into one HashCode with hash.
 */
package app.hash;

public interface Hasher
{
    HashCode hash();

    Hasher putLong(long input);
}
