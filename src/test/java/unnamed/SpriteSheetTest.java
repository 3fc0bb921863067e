/*
 * Checks SpriteSheet against sheets built in memory: pixel sheets with palettes, 16-bit pixels and
 * one deflated entry, and image sheets whose PNGs share a palette chunk. Each sheet is read
 * through a stream that yields one byte per read, and each frame is drawn onto an 8 by 8
 * background on a headless emulated MIDP device, so results are compared pixel by pixel. The
 * device is set up once before all tests. The cache tests read the static Stats counter, which
 * every test's decoding also bumps, so they compare against a snapshot rather than zero.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.zip.DeflaterOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

public class SpriteSheetTest {

    /**
     * Colour 0 of each palette has alpha 0, so pixels with index 0 are transparent.
     */
    static final int[][] PALETTES = {
        { 0x00000000, 0xFFFF0000, 0xFF00FF00, 0xFF0000FF },
        { 0x00000000, 0xFFFFFF00, 0xFF00FFFF, 0xFFFF00FF } };
    // Each entry is columns, rows, then its pixels
    static final int[][] ENTRIES = { { 3, 2, 1, 2, 3, 0, 1, 2 }, { 2, 1, 3, 0 } };
    static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;
    /**
     * Opaque and unlike any palette colour, so a pixel that still shows it proves nothing was
     * drawn there.
     */
    static final int BACKGROUND = 0xFF123456;

    @BeforeClass
    public static void setUpDevice() {
        // A context with no window, so that Image and Graphics calls work in a plain JVM.
        EmulatorContext context = new EmulatorContext() {
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            public DisplayComponent getDisplayComponent() { return new NoUiDisplayComponent(); }
            public InputMethod getDeviceInputMethod() { return new J2SEInputMethod(); }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return new J2SEFontManager(); }
            public InputStream getResourceAsStream(String name) { return getClass().getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        J2SEDevice device = new J2SEDevice();
        device.init(context);
        // Registered globally, so every MIDP call in the tests below uses this device.
        DeviceFactory.setDevice(device);
    }

    @Test
    public void readsPaletteSheet() throws IOException {
        SpriteSheet sheet = sheet(pixelSheet("PIP", PALETTES, ENTRIES));
        assertFalse(sheet.isImageSheet());
        // Four frames: each of the two palettes paired with each of the two entries, frame f
        // taking entry f % 2 and palette f / 2.
        assertEquals(4, sheet.getFrameCount());
        for (int frame = 0; frame < 4; frame++) {
            assertEquals(ENTRIES[frame % 2][0], sheet.getFrameWidth(frame));
            assertEquals(ENTRIES[frame % 2][1], sheet.getFrameHeight(frame));
        }
    }

    @Test
    public void emptyOrCutShortStreamThrowsEOFException() throws IOException {
        byte[] whole = pixelSheet("PIP", PALETTES, ENTRIES);
        // Tries the prefixes of length 0, 7, 14 and so on, all shorter than the whole sheet. Any
        // other exception, or a sheet that reads without error, fails the test.
        for (int length = 0; length < whole.length; length += 7) {
            try {
                sheet(Arrays.copyOf(whole, length));
                fail("read " + length + " bytes");
            } catch (EOFException expected) {
            }
        }
    }

    @Test
    public void drawsFramesWithTransformAndAnchor() throws IOException {
        SpriteSheet sheet = sheet(pixelSheet("PIP", PALETTES, ENTRIES));
        int[] anchors = { TOP_LEFT, Graphics.HCENTER | Graphics.VCENTER, Graphics.RIGHT | Graphics.BOTTOM };
        for (int a = 0; a < 3; a++) {
            for (int trans = 0; trans < 8; trans++) {
                // Shifting the frame by the anchor index spreads the combinations over all four
                // frames.
                int frame = (trans + a) % 4;
                int[] entry = ENTRIES[frame % 2];
                int w = entry[0], h = entry[1];
                int[] rgb = new int[w * h];
                for (int i = 0; i < rgb.length; i++) rgb[i] = PALETTES[frame / 2][entry[i + 2]];
                // Transforms 4 to 7 include a quarter turn, so width and height swap.
                int drawnW = trans < 4 ? w : h, drawnH = trans < 4 ? h : w;
                // MIDP's own transform of the frame, placed by hand: a = 1 centres, a = 2 takes
                // the right bottom corner
                Image expected = background();
                // Example: anchor 2 with transform 5 gives frame 3, entry 1 (2 by 1), drawn 1 by
                // 2, so its top left is at (4 - 1, 4 - 2) = (3, 2). For a centred 3-wide frame, 3
                // / 2 truncates to 1, giving x 3.
                expected.getGraphics().drawRegion(Image.createRGBImage(rgb, w, h, true), 0, 0, w, h,
                        trans, 4 - drawnW * a / 2, 4 - drawnH * a / 2, TOP_LEFT);
                assertArrayEquals("trans " + trans + ", anchor " + a, pixels(expected),
                        draw(sheet, frame, trans, anchors[a]));
            }
        }
    }

    @Test
    public void drawsSixteenBitPixelsAsTheyAre() throws IOException {
        // One empty palette, since "PJP" pixels are colours themselves and not indices.
        SpriteSheet sheet = sheet(pixelSheet("PJP", new int[][] { {} },
                new int[][] { { 3, 1, 0xFF00, 0xF0F0, 0x0FFF } }));
        // Pixels are ARGB 4444 with each nibble doubled: 0xFF00 gives opaque red and 0xF0F0 opaque
        // green, while 0x0FFF has alpha 0, so the background shows. Index 36 is row 4, column 4 of
        // the 8-wide canvas.
        assertArrayEquals(new int[] { 0xFFFF0000, 0xFF00FF00, BACKGROUND },
                Arrays.copyOfRange(draw(sheet, 0, 0, TOP_LEFT), 36, 39));
    }

    @Test
    public void cachesFramesPerSheetAndEvictsTheLeastRecentlyDrawn() throws IOException {
        SpriteSheet first = sheet(pixelSheet("PIP", PALETTES, ENTRIES));
        // Holding only the second palette, this sheet's frame 0 matches the first sheet's frame 2,
        // which shows that cached frames are not shared between sheets.
        SpriteSheet second = sheet(pixelSheet("PIP", new int[][] { PALETTES[1] }, ENTRIES));
        // The counter is static and shared by all tests, so only its change is checked.
        int decodes = Stats.decodeCount;
        assertArrayEquals(draw(first, 0, 0, TOP_LEFT), draw(first, 0, 0, TOP_LEFT));
        // Two draws of one frame decode it once; the second comes from the cache.
        assertEquals(decodes + 1, Stats.decodeCount);
        assertArrayEquals(draw(first, 2, 0, TOP_LEFT), draw(second, 0, 0, TOP_LEFT));

        // Each frame is half the cache limit
        int[] half = new int[10002];
        // 100 columns by 100 rows; the remaining 10000 zeros are the pixel indices.
        half[0] = half[1] = 100;
        SpriteSheet large = sheet(pixelSheet("PIP", new int[][] { { BACKGROUND } },
                new int[][] { half, half, half }));
        // After frames 0, 1 and 0, frame 1 is the least recently drawn, so making room for frame 2
        // evicts it and keeps frame 0.
        for (int frame : new int[] { 0, 1, 0, 2 }) draw(large, frame, 0, TOP_LEFT);
        decodes = Stats.decodeCount;
        draw(large, 0, 0, TOP_LEFT);
        assertEquals(decodes, Stats.decodeCount);
        draw(large, 1, 0, TOP_LEFT);
        assertEquals(decodes + 1, Stats.decodeCount);
    }

    @Test
    public void effectsChangeTheNextDecodedFrameOnly() throws IOException {
        // A single 1 by 1 frame, so index 36 of the drawn canvas is that one pixel at (4, 4).
        SpriteSheet sheet = sheet(pixelSheet("PIP", new int[][] { { 0xFFF01080 } },
                new int[][] { { 1, 1, 0 } }));
        int plain = draw(sheet, 0, 0, TOP_LEFT)[36];
        // Each channel is cut to four bits and doubled back: 0xF0, 0x10 and 0x80 become 0xFF, 0x11
        // and 0x88.
        assertEquals(0xFFFF1188, plain);
        sheet.setBrighten(10);// Red saturates
        assertEquals(0xFFFF2299, draw(sheet, 0, 0, TOP_LEFT)[36]);
        sheet.setDarken(10);// Green stops at 0
        assertEquals(0xFFDD0066, draw(sheet, 0, 0, TOP_LEFT)[36]);
        sheet.setTint(0x0000FF00);
        // The tint's green saturates at 0xFF while red and blue keep their plain values.
        assertEquals(0xFFFFFF88, draw(sheet, 0, 0, TOP_LEFT)[36]);
        sheet.setGrayscale();
        assertEquals(0xFF555555, draw(sheet, 0, 0, TOP_LEFT)[36]);
        // The key equals the frame's only colour, so the pixel turns transparent and the
        // background shows.
        sheet.setColorKey(0xFFF01080);
        assertEquals(BACKGROUND, draw(sheet, 0, 0, TOP_LEFT)[36]);
        // With no effect set, the next draw is plain again, so each effect covered only the one
        // draw after it.
        assertEquals(plain, draw(sheet, 0, 0, TOP_LEFT)[36]);
    }

    @Test
    public void readsImageSheet() throws IOException {
        // Both PNGs use one palette of red and blue, so both hold the same PLTE chunk right after
        // their head
        IndexColorModel redBlue = new IndexColorModel(8, 2, new byte[] { -1, 0 }, new byte[2],
                new byte[] { 0, -1 });
        // Index 1 of the model is blue, index 0 red; the 3 by 2 image keeps its zeroed raster and
        // so is all red.
        BufferedImage blue = new BufferedImage(2, 1, BufferedImage.TYPE_BYTE_INDEXED, redBlue);
        blue.getRaster().setPixels(0, 0, 2, 1, new int[] { 1, 1 });
        byte[][] pngs = { png(new BufferedImage(3, 2, BufferedImage.TYPE_BYTE_INDEXED, redBlue)), png(blue) };
        // A PNG's 8-byte signature and its 25-byte IHDR chunk fill the first 33 bytes, so the int
        // there is the next chunk's data length; adding 12 covers its length, type and CRC fields.
        int shared = ByteBuffer.wrap(pngs[0], 33, 4).getInt() + 12;

        ByteArrayOutputStream dims = new ByteArrayOutputStream();
        // The count, then each image's width and height as shorts and its x and y offsets
        OutputStream packed = new DeflaterOutputStream(dims);
        // Count 2; image 0 is 3 by 2 with offsets 1 and 2, image 1 is 2 by 1 with offsets 3 and 4.
        packed.write(new byte[] { 2, 0, 3, 0, 2, 1, 2, 0, 2, 0, 1, 3, 4 });
        packed.close();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("PIM");
        // The length of the deflated dimension block, as the stream holds it after close.
        out.writeShort(dims.size());
        dims.writeTo(out);
        out.writeByte(2);
        out.writeShort(shared);
        // The shared chunk is stored once, taken from the first PNG.
        out.write(pngs[0], 33, shared);
        for (byte[] png : pngs) {
            // Each PNG is stored without the shared chunk, and its length excludes it, so the
            // reader has to splice the chunk back in after byte 33.
            out.writeShort(png.length - shared);
            out.write(png, 0, 33);
            out.write(png, 33 + shared, png.length - 33 - shared);
        }
        SpriteSheet sheet = sheet(bytes.toByteArray());
        assertTrue(sheet.isImageSheet());
        // Each image packs width << 16 | height, then x << 16 | y, in the order written above.
        assertArrayEquals(new int[] { 3 << 16 | 2, 1 << 16 | 2, 2 << 16 | 1, 3 << 16 | 4 },
                sheet.getPackedDims());
        assertEquals(2, sheet.getImages().length);
        int[] reds = new int[6];
        Arrays.fill(reds, 0xFFFF0000);
        assertArrayEquals(reds, pixels(sheet.getImages()[0]));
        assertArrayEquals(new int[] { 0xFF0000FF, 0xFF0000FF }, pixels(sheet.getImages()[1]));
    }

    static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // ImageIO writes the indexed images with their palette.
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    /**
     * Draws the frame at (4, 4) on an 8 by 8 background and returns its pixels.
     */
    static int[] draw(SpriteSheet sheet, int frame, int trans, int anchor) {
        Image canvas = background();
        // Placing the anchor point at the centre leaves room for any anchor of a frame up to 4
        // pixels across.
        sheet.drawFrame(canvas.getGraphics(), frame, 4, 4, trans, anchor);
        return pixels(canvas);
    }

    static Image background() {
        Image image = Image.createImage(8, 8);
        Graphics g = image.getGraphics();
        g.setColor(BACKGROUND);
        g.fillRect(0, 0, 8, 8);
        return image;
    }

    static int[] pixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        // Row-major with a scan length of the width, so pixel (x, y) sits at y * 8 + x.
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    /**
     * Reads the sheet from a stream that hands out one byte a read and a skip, as a resource
     * stream may.
     */
    static SpriteSheet sheet(byte[] bytes) throws IOException {
        return new SpriteSheet(new ByteArrayInputStream(bytes) {
            public synchronized int read(byte[] b, int off, int len) {
                // Returning at most one byte makes the reader loop until it has all it asked for;
                // a read past the end still returns -1.
                return super.read(b, off, Math.min(len, 1));
            }

            public synchronized long skip(long n) {
                // Skips likewise stop after one byte, so any skip the reader makes must loop too.
                return super.skip(Math.min(n, 1));
            }
        });
    }

    /**
     * Writes a pixel sheet: "PJP" takes two bytes a pixel. Entry 1 is zlib-packed as "DATA" with
     * an extra value, the others are stored as "DUNZ".
     */
    static byte[] pixelSheet(String magic, int[][] palettes, int[][] entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes(magic);
        // Palette count as one byte, then for each palette its colour count, a zero int and its
        // ARGB colours.
        out.writeByte(palettes.length);
        for (int[] palette : palettes) {
            out.writeInt(palette.length);
            out.writeInt(0);
            for (int c : palette) out.writeInt(c);
        }
        out.writeByte(entries.length);
        for (int i = 0; i < entries.length; i++) {
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            // Entry 1 is deflated; closing the sink below finishes the deflate stream, and for the
            // plain entries it changes nothing.
            OutputStream sink = i == 1 ? new DeflaterOutputStream(pixels) : pixels;
            for (int p = 2; p < entries[i].length; p++) {
                // "PJP" pixels are written high byte first.
                if (magic.charAt(1) == 'J') sink.write(entries[i][p] >> 8);
                sink.write(entries[i][p]);
            }
            sink.close();
            // The length counts the pixel bytes plus six.
            out.writeInt(pixels.size() + 6);
            out.writeBytes(i == 1 ? "DATA" : "DUNZ");
            out.writeShort(0x0108);// Width and bit depth bytes
            out.writeShort(entries[i][0]);
            out.writeShort(entries[i][1]);
            // The flag marks the packed entry, which alone carries the extra int that follows.
            out.writeByte(i == 1 ? 1 : 0);
            if (i == 1) out.writeInt(42);
            pixels.writeTo(out);
        }
        return bytes.toByteArray();
    }
}
