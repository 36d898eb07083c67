/*
 * Writes a long as 8 little-endian bytes into a reused 8-byte buffer and hands them to the
 * subclass's update. It then clears the buffer even if update throws, so the next putLong again
 * starts at position zero.
 */
package app.hash;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

abstract class ByteBufferHasher extends AbstractHasher
{
    private final ByteBuffer buffer = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);

    private Hasher flush(int byteCount)
    {
        try
        {
            this.update(this.buffer.array(), 0, byteCount);
        }
        finally
        {
            Buffers.clear(this.buffer);
        }

        return this;
    }

    @Override
    public Hasher putLong(long value)
    {
        this.buffer.putLong(value);
        return this.flush(8);
    }

    protected abstract void update(byte[] bytes, int offset, int length);
}
