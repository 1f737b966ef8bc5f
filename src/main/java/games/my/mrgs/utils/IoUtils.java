/*
 * Stream helpers: closing without throwing an IOException, and copying an input stream to an
 * output stream in fixed-size chunks through one reused buffer until the input reports end of
 * stream, then flushing the output.
 */
package games.my.mrgs.utils;

import androidx.annotation.Nullable;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Utility class for I/O operations.
 */
public class IoUtils
{
    public static void closeQuietly(@Nullable Closeable closeable)
    {
        try
        {
            if (closeable != null)
            {
                closeable.close();
            }
        }

        catch (IOException e)
        {
            // ignore
        }
    }

    public static void copy(final InputStream inputStream, OutputStream outputStream) throws IOException
    {
        copy(inputStream, outputStream, 1024);
    }

    public static void copy(final InputStream inputStream, OutputStream outputStream, int buffersize) throws IOException
    {
        final CopyBuffer buffer = new CopyBuffer(buffersize);
        // copyChunk returns the count from read(), and the loop stops only on -1, the end of
        // stream. A read of 0 bytes writes nothing and simply tries again.
        while (buffer.copyChunk(inputStream, outputStream) >= 0)
        {
            // Loop
        }

        // The output is flushed once, after the last chunk. Neither stream is closed here, so the
        // caller still owns both.
        outputStream.flush();
    }

    private static class CopyBuffer
    {
        private byte[] buffer;

        CopyBuffer(int buffersize)
        {
            this.buffer = new byte[buffersize];
        }

        int copyChunk(InputStream inputStream, OutputStream outputStream) throws IOException
        {
            Arrays.fill(buffer, (byte) 0);
            final int read = inputStream.read(buffer);
            if (read > 0)
            {
                outputStream.write(buffer, 0, read);
            }
            return read;
        }
    }
}
