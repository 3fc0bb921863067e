/*
 * Parses a binary sprite sheet from a stream and draws its frames through Nokia DirectGraphics.
 * When the header marks an image sheet, it reads a compressed dimension table and a list of
 * encoded images, each rebuilt around a shared block. Otherwise it reads colour palettes and
 * per-frame pixel data, packing each frame's size into one int. drawFrame calls loadFrame, which
 * splits a frame number into palette and frame indexes, decodes 16-bit pixels through decodePixels
 * and keeps them in a static cache shared by every instance and bounded by a pixel total. The set
 * methods arm a one-shot palette effect that the next decode applies and clears.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {

    private static final byte[] pipMagic = { 0x50, 0x49, 0x50 };//"PIP"
    private static final byte[] pieMagic = { 0x50, 0x49, 0x45 };//"PIE"
    private static final byte[] pimMagic = { 0x50, 0x49, 0x4d };//"PIM", image sheet
    private static final byte[] pjpMagic = { 0x50, 0x4A, 0x50 };//"PJP", 16-bit pixel data
    private static final byte[] pjeMagic = { 0x50, 0x4A, 0x45 };//"PJE"
    private static final byte[] pltMagic = { 0x50, 0x4c, 0x54, 0x45 };//"PLTE"
    private static final byte[] datMagic = { 0x44, 0x41, 0x54, 0x41 };//"DATA", compressed pixel data
    private static final byte[] dunzMagic = { 0x44, 0x55, 0x4E, 0x5A };//"DUNZ"
    // DirectGraphics manipulation values, indexed by transform
    private static int[] transforms = {
    	0, 16384, 8192,
    	24576, 8462, 90,
    	270, 8282
    };
    /**
     * One colour table per palette, each entry a 32-bit ARGB int; a frame pixel byte indexes into
     * it.
     */
    private int palettes[][];
    /**
     * Image sheets keep two ints per entry: width<<16|height, then xOffset<<16|yOffset. Palette
     * sheets keep one int per frame: the low 3 bits of the width byte at bit 28, bit depth at bit
     * 20, columns at bit 10 and rows in the low 10 bits; the getters and decodePixels read columns
     * as width and rows as height. Example: 24 columns and 16 rows give (24<<10)|16 = 24592.
     */
    private int[] packedDims;
    /**
     * Per-frame bytes, already decompressed: one palette index per pixel in format 1, or two
     * big-endian bytes per pixel in format 2.
     */
    private byte[][] pixelData;
    private boolean imageSheet;
    private int pixelFormat = 1; //1 = palette , 2 = already pixel data
    private Image[] images;
    private int[] frameExtras;//Optional extra value per frame, 0 when absent
    /**
     * Wraps after 30000, so instanceId<<16 stays below 2^31: 30000<<16 = 1966080000, which keeps
     * cache keys positive.
     */
    private static int instanceCounter = 0;
    private int instanceId;
    private static ObjectCache cache = new ObjectCache();
    
    /**
     * Running sum of sizeOf over every cached entry; it is changed only while holding the cache
     * lock.
     */
    private static int cacheSize = 0;
	private static int cacheLimit = 20000;
	
	/**
	 * 0 means no effect; 1 to 5 select the palette effect in decodePixels, and effectParam is its
	 * argument.
	 */
	private byte pendingEffect;
	private int effectParam;

    public SpriteSheet(InputStream input) {
        super();
        // Taking the id under the cache lock gives concurrent constructors distinct ids.
        synchronized (cache) {
	        instanceId = instanceCounter;
	        instanceCounter++;
	        if (instanceCounter > 30000) instanceCounter = 0;
        }
        this.readSheet(new DataInputStream(input));
    }

    /**
     * Any failure, including a short stream, leaves the constructor as an unchecked throw.
     */
    private void readSheet(DataInputStream dataInput) {
        try {
            byte[] magicNumber = new byte[3];
            dataInput.readFully(magicNumber);
            // Only the third header byte decides the sheet kind.
            if (magicNumber[2] == pimMagic[2]) {
                this.imageSheet = true;
                int compressedSize = dataInput.readUnsignedShort();
                byte[] compressedData = new byte[compressedSize];
                dataInput.readFully(compressedData);
                DataInputStream decompressedStream = new DataInputStream(new ByteArrayInputStream(DataDecompressor.decompress(compressedData)));
                int dimensionCount = decompressedStream.readUnsignedByte();
                this.packedDims = new int[dimensionCount << 1];
                for (int i = 0; i < dimensionCount; i++) {
                    int width = decompressedStream.readUnsignedShort();
                    int height = decompressedStream.readUnsignedShort();
                    int xOffset = decompressedStream.readUnsignedByte();
                    int yOffset = decompressedStream.readUnsignedByte();
                    this.packedDims[i << 1] = (width << 16) | height;
                    this.packedDims[(i << 1) + 1] = (xOffset << 16) | yOffset;
                }
                decompressedStream.close();
                int frameCount = dataInput.readByte() & 0xff;
                byte[] sharedParameters = new byte[dataInput.readShort() & 0xffff];
                dataInput.readFully(sharedParameters);
                this.images = new Image[frameCount];
                // Each image is its first 33 bytes, then the shared block, then the rest
                for (int i = 0; i < frameCount; i++) {
                    // imageSize counts the image's own bytes, including its first 33. Example:
                    // size 100 and a 20-byte shared block read 33 bytes, copy 20 to offsets 33-52,
                    // then read 67 more from offset 53, for 120 bytes.
                    int imageSize = dataInput.readShort() & 0xffff;
                    byte[] imageBuffer = new byte[sharedParameters.length + imageSize];
                    dataInput.readFully(imageBuffer, 0, 33);
                    System.arraycopy(sharedParameters, 0, imageBuffer, 33, sharedParameters.length);
                    dataInput.readFully(imageBuffer, 33 + sharedParameters.length, imageSize - 33);
                    this.images[i] = Image.createImage(imageBuffer, 0, imageBuffer.length);
                }
            } else {
                this.imageSheet = false;
                // The second header byte selects 16-bit stored pixels; any other value means
                // palette indexes.
                if (magicNumber[1] == pjpMagic[1]) this.pixelFormat = 2;
                else this.pixelFormat = 1;
                int paletteCount = dataInput.readByte() & 0xff;
                this.palettes = new int[paletteCount][];
                for (int i = 0; i < paletteCount; i++) this.palettes[i] = readPalette(dataInput);
                int pixelDataCount = dataInput.readByte() & 0xff;
                this.packedDims = new int[pixelDataCount];
                this.pixelData = new byte[pixelDataCount][];
                this.frameExtras = new int[pixelDataCount];
                for (int i = 0; i < pixelDataCount; i++) {
                    // The payload read below is the stored size less 6.
                    int dataSize = dataInput.readInt() - 6;
                    byte[] dataType = new byte[4];
                    dataInput.readFully(dataType);
                    byte width = dataInput.readByte();
                    byte bitDepth = dataInput.readByte();
                    short columns = dataInput.readShort();
                    short rows = dataInput.readShort();
        
                    int extraSize = 0;
                    byte hasExtra = dataInput.readByte();
                    if (hasExtra == 1) extraSize = dataInput.readInt();

                    byte[] pixelData = new byte[dataSize];
                    dataInput.readFully(pixelData);
                    // Chunks whose second type byte matches the one in datMagic are decompressed
                    // before storing.
                    if (dataType[1] == datMagic[1]) pixelData = DataDecompressor.decompress(pixelData);
                    this.pixelData[i] = pixelData;
                    // Columns and rows are masked to 10 bits, so values above 1023 wrap.
                    this.packedDims[i] = ((width & 0x7) << 28) | ((bitDepth & 0xff) << 20) | ((columns & 0x3ff) << 10) | (rows & 0x3ff);
                    this.frameExtras[i] = extraSize;
                }
            }
        } catch (Throwable e) {
            throw SpriteSheet.<RuntimeException>rethrow(e);
        }
    }

    /**
     * Layout is an int entry count, four skipped bytes, then that many ARGB ints.
     */
    private static int[] readPalette(DataInputStream dataInput) throws IOException {
        int[] palette = new int[dataInput.readInt()];
        dataInput.skipBytes(4);
        for (int i = 0; i < palette.length; i++) {
                palette[i] = dataInput.readInt();
        }
        return palette;
    }

    public final Image[] getImages() {
        return this.images;
    }

    public final int[] getPackedDims() {
        return this.packedDims;
    }

    public final boolean isImageSheet() {
        return this.imageSheet;
    }

    public final int getFrameWidth(int index) {
        // Frame numbers beyond the entry count map back onto the same geometry; with 3 entries,
        // index 7 reads entry 1.
        index %= this.packedDims.length;
        return (this.packedDims[index] >> 10) & 0x3FF;
    }

    public final int getFrameHeight(int index) {
        index %= this.packedDims.length;
        return this.packedDims[index] & 0x3FF;
    }

    public final int getFrameCount() {
        // Frames are numbered palette by palette: frame = paletteIndex * entries + frameIndex.
        return this.packedDims.length * this.palettes.length;
    }

public final void drawFrame(Graphics g, int frame, int x, int y, int trans, int anchor) {
	    int frameIndex = frame % packedDims.length;
            Object frameData = loadFrame(frame);

	    int width = (packedDims[frameIndex] >> 10       ) & 0x3ff;
	    int height = (packedDims[frameIndex]        ) & 0x3ff;
	    // Transforms from 4 on swap width and height
	    if (trans < 4) {
	    	if ((anchor & Graphics.HCENTER) > 0) {
	    		x -= width / 2;
	    	}
	    	else if((anchor & Graphics.RIGHT) > 0) {
	    		x -= width;
	    	}
	    	if ((anchor & Graphics.VCENTER) > 0) {
	    		y -= height / 2;
	    	}
	    	else if((anchor & Graphics.BOTTOM) > 0) {
	    		y -= height;
	    	}
	    }
	    else {
	    	if ((anchor & Graphics.HCENTER) > 0) {
	    		x -= height / 2;
	    	}
	    	else if((anchor & Graphics.RIGHT) > 0) {
	    		x -= height;
	    	}
	    	if ((anchor & Graphics.VCENTER) > 0) {
	    		y -= width / 2;
	    	}
	    	else if((anchor & Graphics.BOTTOM) > 0) {
	    		y -= width;
	    	}
	    }
	    // decodePixels yields short[], which is cast here; the transform index picks the
	    // DirectGraphics manipulation from the transforms table.
	    DirectGraphics dg = DirectUtils.getDirectGraphics(g);
	    // 4444 = 16-bit ARGB pixel format
	    dg.drawPixels((short[])frameData, true, 0, width, x, y, width, height, transforms[trans], 4444);
    }
/**
 * Counts elements or pixels, not bytes, so cacheLimit is a pixel budget for short[] frames.
 */
private static int sizeOf(Object frameData) {
	        if(frameData instanceof int[]) {
	                return ((int[])frameData).length;
	        } else if(frameData instanceof Image[]) {
	                int pixelCount = 0;
	                Image[] img = (Image[])frameData;
	                for(int i = 0; i < img.length; i++) {
	                        pixelCount += img[i].getWidth() * img[i].getHeight();
	                }
	                return pixelCount;
	        } else {
	                return ((short[])frameData).length;
	        }
	}
private Object loadFrame(int frame)
{
	// Example: with 4 entries, frame 9 gives frameIndex 1 and paletteIndex 2.
	int frameIndex = frame % packedDims.length;
	int paletteIndex = frame / packedDims.length;
	// A frame decoded with an effect uses a modified palette, so it is returned without being
	// cached.
	if (pendingEffect != 0) {
		return decodePixels(paletteIndex, frameIndex);
	}
	// The instance id sits above bit 16 and the frame number in the low bits, so different sheets
	// do not share entries.
	Integer key = new Integer((instanceId << 16) | frame);
	Object frameData;
	
	if((frameData = cache.get(key)) != null) {
	        cache.put(key, frameData);
	        return frameData;
	} else {
	        frameData = decodePixels(paletteIndex, frameIndex);
	        int size = sizeOf(frameData);
	        synchronized(cache) {
	                int i = 0;
	                Object[] keys = null;
	                // Evict cached frames until the new one fits
	                while((cacheSize + size) > cacheLimit) {
	                        	if(keys == null) keys = cache.keys();
	                            if(i < keys.length) {
	                                Object evicted = cache.get(keys[i]);
	                                cacheSize -= sizeOf(evicted);
	                                cache.remove(keys[i]);
	                                i++;
	                            } else {
	                                break;
	                            }
	                }
	                
	                cacheSize += size;
	                cache.put(key, frameData);
	        }
	}
	return frameData;
}
private static final int[] unpackArgb(int argb) {
	// Returns {a, r, g, b}; the unsigned shift keeps alpha in 0-255.
	return new int[] { argb >>> 24, (argb >> 16) & 0xff, (argb >> 8) & 0xff, argb & 0xff };
}

/**
 * Clamps each channel to 0-255 before packing, so effect arithmetic cannot spill into a
 * neighbouring channel.
 */
private static final int packArgb(int a, int r, int g, int b) {
	if (a > 0xff) a = 0xff;
	if (a < 0) a = 0;
	if (r > 0xff) r = 0xff;
	if (g > 0xff) g = 0xff;
	if (b > 0xff) b = 0xff;
	if (r < 0) r = 0;
	if (g < 0) g = 0;
	if (b < 0) b = 0;
	return (a << 24) | (r << 16) | (g << 8) | b;
}

private Object decodePixels(int paletteIndex, int frameIndex) {
	Stats.decodeCount++;
	int width = (this.packedDims[frameIndex] >> 10       ) & 0x3ff;
	int height = (this.packedDims[frameIndex]        ) & 0x3ff;
	short[] pixels = new short[width * height];
	int[] palette = this.palettes[paletteIndex];
	byte[] pxData = this.pixelData[frameIndex];
	if (pendingEffect != 0) {
		int[] newpal = new int[palette.length];
		int effect = pendingEffect;
		for (int i = 0; i < newpal.length; i++) {
			switch (effect) {
			case 1: //Brighten
				int param = effectParam;
				int[] np = unpackArgb(palette[i]);
				// Adds three times the parameter to each colour channel; with param 10, red 200
				// becomes 230 and red 250 clamps to 255.
				np[1] = np[1] + param * 3;
				np[2] = np[2] + param * 3;
				np[3] = np[3] + param * 3;
				newpal[i] = packArgb(np[0], np[1], np[2], np[3]);
				break;
			case 2: //Darken
				param = effectParam;
				np = unpackArgb(palette[i]);
				np[1] = np[1] - param * 3;
				np[2] = np[2] - param * 3;
				np[3] = np[3] - param * 3;
				newpal[i] = packArgb(np[0], np[1], np[2], np[3]);
				break;
			case 3: //Tint
				// ORs the parameter's bits into every entry, alpha included.
				newpal[i] = palette[i] | effectParam;
				break;
			case 4: //Color key
				// Only exact ARGB matches become 0, which turns fully transparent after
				// conversion.
				if (palette[i] == effectParam) {
					newpal[i] = 0;
				} else {
					newpal[i] = palette[i];
				}
				break;
			case 5: //Grayscale
				np = unpackArgb(palette[i]);
				// Per-mille weights 299, 587 and 114; each term is truncated separately, so white
				// gives 254, not 255.
				int gs = (np[1] * 299) / 1000 + 
				 		 (np[2] * 587) / 1000 + 
				 		 (np[3] * 114) / 1000;
				np[1] = gs;
				np[2] = gs;
				np[3] = gs;
				newpal[i] = packArgb(np[0], np[1], np[2], np[3]);
				break;
			default:
				break;
			}
	    }
		// Clearing here limits the effect to this one decode.
		pendingEffect = 0;
		palette = newpal;
	}
	int index = 0;
	int c;
	for (int r = 0; r < height; r++) {
		for (int col = 0; col < width; col++) {
			if (pixelFormat == 1) {
				c = palette[pxData[index] & 0xff];
				    //This does colour conversions
					pixels[index] = (short)(((c&0xF0000000)>>16) | ((c&0xF00000)>>12) | ((c&0xF000)>>8) | ((c&0xF0)>>4));
					index++;
			} 
			else {
					// Format 2 stores two big-endian bytes per pixel, hence the doubled index.
					c = (pxData[index<<1] & 0xff) << 8 | (pxData[(index<<1)+1] & 0xff);
					pixels[index] = (short)c;
					index++;
			}
		}
	}
	return pixels;
}

	/**
	 * Like the other effect setters, it affects only the next loadFrame call and replaces any
	 * effect not yet used.
	 */
	public final void setBrighten(int param) {
		pendingEffect = 1;
		effectParam = param;
	}

	public final void setDarken(int param) {
		pendingEffect = 2;
		effectParam = param;
	}

	public final void setTint(int param) {
		pendingEffect = 3;
		effectParam = param;
	}

	public final void setColorKey(int param) {
		pendingEffect = 4;
		effectParam = param;
	}

	/**
	 * Grayscale takes no parameter and leaves effectParam unchanged.
	 */
	public final void setGrayscale() {
		pendingEffect = 5;
	}

	// Rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// T is erased at run time, so the cast performs no check and the original throwable
		// propagates unchanged; the RuntimeException return type lets callers write throw.
		throw (T) thrown;
	}

}
