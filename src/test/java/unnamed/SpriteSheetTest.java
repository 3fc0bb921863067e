package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.zip.DeflaterOutputStream;

import org.junit.Test;

public class SpriteSheetTest {

    static final int[][] PALETTES = {
        { 0x00000000, 0xFFFF0000, 0xFF00FF00, 0xFF0000FF },
        { 0x00000000, 0xFFFFFF00, 0xFF00FFFF, 0xFFFF00FF } };
    // Each entry is columns, rows, then its pixels
    static final int[][] ENTRIES = { { 3, 2, 1, 2, 3, 0, 1, 2 }, { 2, 1, 3, 0 } };

    @Test
    public void readsPaletteSheet() throws IOException {
        SpriteSheet sheet = sheet(pixelSheet("PIP", PALETTES, ENTRIES));
        assertFalse(sheet.isImageSheet());
        assertEquals(4, sheet.getFrameCount());
        for (int frame = 0; frame < 4; frame++) {
            assertEquals(ENTRIES[frame % 2][0], sheet.getFrameWidth(frame));
            assertEquals(ENTRIES[frame % 2][1], sheet.getFrameHeight(frame));
        }
    }

    @Test
    public void emptyOrCutShortStreamThrowsEOFException() throws IOException {
        byte[] whole = pixelSheet("PIP", PALETTES, ENTRIES);
        for (int length = 0; length < whole.length; length += 7) {
            try {
                sheet(Arrays.copyOf(whole, length));
                fail("read " + length + " bytes");
            } catch (EOFException expected) {
            }
        }
    }

    static SpriteSheet sheet(byte[] bytes) throws IOException {
        return new SpriteSheet(new ByteArrayInputStream(bytes));
    }

    /**
     * Writes a pixel sheet: "PJP" takes two bytes a pixel. Entry 1 is zlib-packed as "DATA" with
     * an extra value, the others are stored as "DUNZ".
     */
    static byte[] pixelSheet(String magic, int[][] palettes, int[][] entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes(magic);
        out.writeByte(palettes.length);
        for (int[] palette : palettes) {
            out.writeInt(palette.length);
            out.writeInt(0);
            for (int c : palette) out.writeInt(c);
        }
        out.writeByte(entries.length);
        for (int i = 0; i < entries.length; i++) {
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            OutputStream sink = i == 1 ? new DeflaterOutputStream(pixels) : pixels;
            for (int p = 2; p < entries[i].length; p++) {
                if (magic.charAt(1) == 'J') sink.write(entries[i][p] >> 8);
                sink.write(entries[i][p]);
            }
            sink.close();
            out.writeInt(pixels.size() + 6);
            out.writeBytes(i == 1 ? "DATA" : "DUNZ");
            out.writeShort(0x0108);
            out.writeShort(entries[i][0]);
            out.writeShort(entries[i][1]);
            out.writeByte(i == 1 ? 1 : 0);
            if (i == 1) out.writeInt(42);
            pixels.writeTo(out);
        }
        return bytes.toByteArray();
    }
}
