package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads resource "/<char>": one unsigned byte entry count, then that many int offsets, then the
 * entry data. Entry i spans offsets[i] to offsets[i+1].
 */
public class SpriteSheet {

	// ##### 文件流读取 #####
	public int entryCount = 0;
	private int loadedEntries = 0; // 0不限制 >0限制
	private DataInputStream stream;
	private int[] offsets;
	private byte[] data;
	private char resourceChar;
	private int currentIndex;
	
	// ##### 显示图片 #####
	public Image currentImage; // 仅供显示

	// ##### 缓存 #####
	private Image[] imageCache;
	private short[] cacheLabel;
	private byte[] cacheHit;
	private byte[] cacheIndex;
	private int cacheSize = 128;
	private int cycleIndex = 0;

	/**
	 * limit > 0 reads the first limit entries into memory so createImage can build them from
	 * there; size > 0 adds an image cache with that many slots. The stream is left just after the
	 * loaded bytes, with currentIndex = limit.
	 */
	public SpriteSheet(char resourceChar, int limit, int size) {
		loadedEntries = limit;
		this.resourceChar = resourceChar;
		currentIndex = 0;
		try {
			String sheet = "/" + this.resourceChar;
			stream = new DataInputStream( "".getClass().getResourceAsStream(sheet) );
			entryCount = stream.readUnsignedByte();
			offsets = new int[entryCount];
			for (int index = 0; index < entryCount; index++) {
				offsets[index] = stream.readInt();
			}
		} catch (Exception e) {
		}

		cacheSize = size;
		loadData();
		currentIndex = loadedEntries;
	}

	private void loadData() {
		if (loadedEntries <= 0)
			return;

		try {
			// offsets[loadedEntries] is the total byte length of entries 0 to loadedEntries-1, so
			// loadedEntries must be below entryCount.
			int total = offsets[loadedEntries];
			data = new byte[total];
			stream.readFully(data);
		} catch (Exception e) {
		}

		// The cache arrays are created only here, so with loadedEntries <= 0 they stay null.
		if (cacheSize > 0) {
			// 建立缓冲区
			imageCache = new Image[cacheSize];
			cacheLabel = new short[cacheSize];
			cacheHit = new byte[cacheSize];
			cacheIndex = new byte[cacheSize];
			clearCache();
		}
	}

	public DataInputStream seekEntry(int index) {
		SpriteSheet.closeStream(stream);
		// 重新打开流，并跳过数量字节、偏移表和前面的数据
		try {
			String s = "/" + this.resourceChar;
			stream = new DataInputStream("".getClass().getResourceAsStream(s));
			// Skip 1 count byte, 4 bytes per offset, then the entry start. For example, 10 entries
			// at offset 300 gives 1 + 40 + 300 = 341.
			int skipCount = (entryCount << 2) + 1 + offsets[index];
			stream.skipBytes(skipCount);
		} catch (Exception ex) {
			SpriteSheet.closeStream(stream);
		}
		currentIndex = index;
		return stream;
	}

	public void close() {
		closeStream(stream);
		stream = null;
	}

	public static void closeStream(DataInputStream input) {
		if (input != null) {
			try {
				input.close();
			} catch (Exception e) {
			}
		}
	}

	public DataInputStream nextEntry() {
		currentIndex++;
		return stream;
	}

	/**
	 * 从流的当前位置读取下一项作为图片
	 */
	public Image readImage() {
		Image image = null;
		try {
			// The stream must already be positioned at entry currentIndex; the size comes from
			// adjacent offsets.
			int total = offsets[currentIndex + 1] - offsets[currentIndex];
			byte[] data = new byte[total];
			stream.readFully(data);
			image = Image.createImage(data, 0, data.length);
			data=null;		
		} catch (Exception e) {
		}
		currentIndex++;
		return image;
	}

	/**
	 * With palettes non-null, the cache key is index plus paletteIndex; otherwise index alone.
	 */
	private Image getCachedImage(int index, byte[] palettes, int paletteIndex) {
		// 先在缓存中查找
		if (cacheSize > 0) {
			for (int i = 0; i < cacheSize; i++) {
				if (cacheLabel[i] == index) {
					boolean same = true;
					if (palettes != null) {
						if (cacheIndex[i] != paletteIndex)
							same = false;
					}
					if (same) {
						cacheHit[i]++;
						return imageCache[i];
					}
				}
			}

			// 没有找到，加入缓存：有空位就用空位，否则替换被引用次数最少的
			int minrefer = 99999;
			int slot = 0;
			int j = 0;
			int i;

			// The scan starts at cycleIndex and wraps. The first empty slot wins, otherwise the
			// slot with the lowest hit count. cacheHit is a byte, so it wraps to negative after
			// 127.
			for (j = 0, i = cycleIndex; j < cacheSize; j++, i++) {
				if (i >= cacheSize)
					i = 0; // 循环
				if (cacheLabel[i] == -1) {
					slot = i;
					break;
				}

				if (cacheHit[i] < minrefer) {
					minrefer = cacheHit[i];
					slot = i;
				}
			}

			imageCache[slot] = createImage(index, palettes, paletteIndex);
			cacheHit[slot] = 1;
			cacheLabel[slot] = (short) index;
			cacheIndex[slot] = (byte) paletteIndex;
			return imageCache[slot];
		}

		// 不进行缓存
		return createImage(index, palettes, paletteIndex);
	}

	/**
	 * 清空缓存并释放图片引用
	 */
	public void clearCache() {
		currentImage = null;
		for (int i = 0; i < cacheSize; i++) {
			cacheLabel[i] = -1;
			cacheHit[i] = 0;
			imageCache[i] = null;
			cacheIndex[i] = -1;
		}
	}

	public void selectImage(int index) {
		currentImage = null;
		currentImage = getCachedImage(index, null, -1);
	}

	/**
	 * 创建图片，如果有palettes，则先替换调色板数据。
	 */
	public Image createImage(int index, byte[] palettes, int paletteIndex) {
		Image image = null;
		try {
			int offset = offsets[index];
			// index must be below loadedEntries, since data holds only those entries. Zero-length
			// entries give null.
			int total = offsets[index + 1] - offsets[index];
			if (total == 0)
				return null;
			// 换色板
			if (palettes != null) {
				// 每组调色板的长度：palettes[0] * 3 + 4
				int len = palettes[0] * 3 + 4;
				// 跳过palettes开头的1个字节
				System.arraycopy( palettes, paletteIndex * len + 1, this.data, offset + 41, len );
			}
			image = Image.createImage(data, offset, total);// data 包含整个资源的数据
		} catch (Exception e) {
		}
		return image;
	}
	
	public int getFrameWidth( int index ) {
		if( index >= loadedEntries ) return 0;
		
		int offset = offsets[index];	
		// Width is the unsigned byte at entry offset 19 (the low byte of the PNG's width); height
		// is at 23. Only entries held in memory are readable.
		return ( 0xff & data[ offset + 19 ] );
	}
	
	public int getFrameHeight( int index ) {
		if( index >= loadedEntries ) return 0;
		
		int offset = offsets[index];	
		return ( 0xff & data[ offset + 23 ] );
	}
}
