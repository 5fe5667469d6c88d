package unnamed;

import java.io.DataInputStream;

/**
 * Event table: counts, a sizes header, per-tile kinds/ids/links, per-cell columns/rows/links, then
 * attribute arrays whose lengths come from sizes.
 */
public class TileData {
	public int headerCount;
	public int tileCount;
	public int cellCount;

	/**
	 * sizes[1]: widths, sizes[3]: heights, sizes[4]: tileA~tileG,
	 * sizes[5]: tileH~tileK, sizes[6]: tileL~tileM, sizes[7]: tail
	 */
	public byte[] sizes; // 1 3 4 5 6 7

	/**
	 * 每个tile的种类和id
	 */
	public byte[] kinds, ids;
	public byte[] columns, rows;
	public short[] tileLinks;
	public short[] cellLinks;

	public byte[] flags;

	private TileMap view;
	private Board context;

	public TileData(Board mset, DataInputStream input) {
		this.context = mset;
		view = mset.playfield;
		try {
			readData(input);
			// One bit per cell plus a spare byte; 20 cells gives 3 bytes.
			flags = new byte[cellCount / 8 + 1];
		} catch (Exception e) {
		}
		Board.clearAll(flags);
	}

	private void readData(DataInputStream input) {
		try {
			headerCount = input.readByte();
			tileCount = input.readUnsignedShort();
			cellCount = input.readUnsignedShort();

			// headerCount must be at least 8, since sizes[7] is read below.
			sizes = new byte[headerCount];
			input.readFully(sizes);

			kinds = new byte[tileCount];
			ids = new byte[tileCount];
			tileLinks = new short[tileCount];

			columns = new byte[cellCount];
			rows = new byte[cellCount];
			cellLinks = new short[cellCount];

			/**
			 * tile
			 */
			// 先读刚才读了数量的
			input.readFully(kinds);
			input.readFully(ids);
			// 每个tile的链接
			for (int i = 0; i < tileCount; i++) {
				tileLinks[i] = input.readShort();
			}
			/**
			 * cell 
			 */

			// 先读刚才读了数量的
			input.readFully(columns);
			input.readFully(rows);

			for (int i = 0; i < cellCount; i++) {
				cellLinks[i] = input.readShort();
			}
			/**
			 * 按顺序读取各属性数组
			 */
			widths = new byte[sizes[1]];
			input.readFully(widths);
			heights = new byte[sizes[3]];
			input.readFully(heights);

			tileA = new byte[sizes[4]];
			tileB = new byte[sizes[4]];
			tileC = new byte[sizes[4]];
			tileD = new byte[sizes[4]];
			tileE = new byte[sizes[4]];
			tileF = new byte[sizes[4]];
			tileG = new byte[sizes[4]];

			input.readFully(tileA);
			input.readFully(tileB);
			input.readFully(tileC);
			input.readFully(tileD);
			input.readFully(tileE);
			input.readFully(tileF);
			input.readFully(tileG);

			tileH = new byte[sizes[5]];
			tileI = new byte[sizes[5]];
			tileJ = new byte[sizes[5]];
			tileK = new byte[sizes[5]];

			input.readFully(tileH);
			input.readFully(tileI);
			input.readFully(tileJ);
			input.readFully(tileK);

			tileL = new byte[sizes[6]];
			tileM = new byte[sizes[6]];

			input.readFully(tileL);
			input.readFully(tileM);

			tail = new byte[sizes[7]];
			input.readFully(tail);
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Methods for Events
	 */
	// 返回-1表示没有找到
	public int findCell(int row, int col, int excl) {
		int index = -1;
		// The search starts at excl, so callers can pass a previous hit plus one to find further
		// cells at the same spot.
		for (int i = excl; i < cellCount; i++) {
			if (rows[i] == row && columns[i] == col) {
				index = i;
				break;
			}
		}
		return index;
	}

	public byte[] tileA, tileB, tileC, tileD, tileE, tileF, tileG;

	// applyTile 用到的 x, y, 资源, 索引
	public byte[] tileH, tileI, tileJ, tileK;
	public byte[] tileL, tileM; 
	public byte[] widths, heights;
	public byte[] tail;

	public void unlockTile(int index) {
		byte pindex = ids[index];
		// tail maps an id to a scene index. The animation starts only when that entry's anim is 0,
		// but redraw always runs.
		int toffset = tail[pindex];
		if (context.hazards.anim[toffset] == 0){
			context.hazards.setAnim(tail[pindex],4,0);
		}
		context.raiseAlarm();
	}

	// 把对应的tile写入地图
	public void applyTile(int index) {
		byte pindex = ids[index];
		// tileH and tileI give the map x and y, and tileJ is the value written into the map.
		view.setTile(tileH[pindex], tileI[pindex], tileJ[pindex], tileK[pindex]);
	}

	public void processEvent(int cellIndex) {
		// After handling this entry, the link chain is followed recursively; it ends at a negative
		// link.
		switch (kinds[cellIndex]) {
		case 0x07:
			unlockTile(cellIndex);
			break;
		case 0x05:
			applyTile(cellIndex);
			break;
		}
		int linkIndex = getLinkAt(cellIndex);
		if (linkIndex < 0)
			return;

		processEvent(linkIndex);
	}

	public int indexOf(int lockID, int slot) {
		int index = -1;
		for (int i = 0; i < tileCount; i++) {
			if (kinds[i] == lockID && ids[i] == slot) {
				index = i;
				break;
			}
		}
		return index;
	}

	public int findByLink(int linkIndex) {
		int index = -1; // 表示没有找到
		for (int i = 0; i < cellCount; i++) {
			if (cellLinks[i] == linkIndex) {
				index = i;
				break;
			}
		}
		return index;
	}

	// 未找到或链接为负时返回-1
	public int getLink(int tileID, int index) {
		int offset = -1;
		for (int j = 0; j < tileCount; j++) {
			if (kinds[j] == tileID && ids[j] == index) {
				offset = j;
				break;
			}
		}
		if (offset < 0)
			return -1;

		// A negative stored link is reported as -1, the same as not found.
		if (tileLinks[offset] < 0)
			return -1;
		return tileLinks[offset];
	}

	public int getLinkAt(int index) {
		return tileLinks[index];
	}

}
