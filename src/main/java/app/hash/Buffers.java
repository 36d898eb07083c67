/*
 * Resets a buffer to position zero and limit equal to capacity, leaving its bytes in place.
 */
package app.hash;

import java.nio.Buffer;

abstract class Buffers
{
    static void clear(Buffer buffer)
    {
        buffer.clear();
    }
}
