/*
 * Inflates a zlib-wrapped byte array into a new array, reading up to 1024 bytes at a time until
 * the inflater reports the end of the stream.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.InflaterInputStream;

public final class DataDecompressor {

    /**
     * Inflates a zlib stream.
     */
    public static byte[] decompress(byte[] data) throws IOException {
        InflaterInputStream input = new InflaterInputStream(new ByteArrayInputStream(data));
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // The buffer only bounds each read; the output grows as needed.
        byte[] buffer = new byte[1024];
        int read;
        while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
        input.close();
        return output.toByteArray();
    }
}
