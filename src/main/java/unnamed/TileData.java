package unnamed;

import java.io.DataInputStream;

/**
 * Event table: counts, a sizes header, per-tile kinds/ids/links, per-cell cellY/cellX/links, then
 * attribute arrays whose lengths come from sizes.
 */
public class TileData {
	public int headerCount;
	public int tileCount;
	public int cellCount;

	/**
	 * sizes[1]: turnFacings, sizes[3]: warpDirections, sizes[4]: spriteTypes~maxY,
	 * sizes[5]: changeX~changeIndexes, sizes[6]: storyIds~storyFlags, sizes[7]: unlockSprites
	 */
	public byte[] sizes; // 1 3 4 5 6 7

	/**
	 * 每个tile的种类和id
	 */
	public byte[] kinds, ids;
	public byte[] cellY, cellX;
	public short[] tileLinks;
	public short[] cellLinks;

	public byte[] flags;

	private TileMap view;
	private Board board;

	public TileData(Board board, DataInputStream input) {
		this.board = board;
		view = board.playfield;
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

			cellY = new byte[cellCount];
			cellX = new byte[cellCount];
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
			input.readFully(cellY);
			input.readFully(cellX);

			for (int i = 0; i < cellCount; i++) {
				cellLinks[i] = input.readShort();
			}
			/**
			 * 按顺序读取各属性数组
			 */
			turnFacings = new byte[sizes[1]];
			input.readFully(turnFacings);
			warpDirections = new byte[sizes[3]];
			input.readFully(warpDirections);

			spriteTypes = new byte[sizes[4]];
			startAnims = new byte[sizes[4]];
			startFrames = new byte[sizes[4]];
			minX = new byte[sizes[4]];
			maxX = new byte[sizes[4]];
			minY = new byte[sizes[4]];
			maxY = new byte[sizes[4]];

			input.readFully(spriteTypes);
			input.readFully(startAnims);
			input.readFully(startFrames);
			input.readFully(minX);
			input.readFully(maxX);
			input.readFully(minY);
			input.readFully(maxY);

			changeX = new byte[sizes[5]];
			changeY = new byte[sizes[5]];
			changeTiles = new byte[sizes[5]];
			changeIndexes = new byte[sizes[5]];

			input.readFully(changeX);
			input.readFully(changeY);
			input.readFully(changeTiles);
			input.readFully(changeIndexes);

			storyIds = new byte[sizes[6]];
			storyFlags = new byte[sizes[6]];

			input.readFully(storyIds);
			input.readFully(storyFlags);

			unlockSprites = new byte[sizes[7]];
			input.readFully(unlockSprites);
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Methods for Events
	 */
	// 返回-1表示没有找到
	public int findCell(int x, int y, int from) {
		int index = -1;
		// The search starts at from, so callers can pass a previous hit plus one to find further
		// cells at the same spot.
		for (int i = from; i < cellCount; i++) {
			if (cellX[i] == x && cellY[i] == y) {
				index = i;
				break;
			}
		}
		return index;
	}

	public byte[] spriteTypes, startAnims, startFrames, minX, maxX, minY, maxY;

	// applyTile 用到的 x, y, 资源, 索引
	public byte[] changeX, changeY, changeTiles, changeIndexes;
	public byte[] storyIds, storyFlags; 
	public byte[] turnFacings, warpDirections;
	public byte[] unlockSprites;

	public void unlockTile(int index) {
		byte id = ids[index];
		// unlockSprites maps an id to a scene index. The animation starts only when that entry's
		// anim is 0, but the alarm is always raised.
		int sprite = unlockSprites[id];
		if (board.hazards.anim[sprite] == 0){
			board.hazards.setAnim(unlockSprites[id],4,0);
		}
		board.raiseAlarm();
	}

	// 把对应的tile写入地图
	public void applyTile(int index) {
		byte id = ids[index];
		// changeX and changeY give the map x and y, and changeTiles is the value written into the
		// map.
		view.setTile(changeX[id], changeY[id], changeTiles[id], changeIndexes[id]);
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

	public int indexOf(int kind, int id) {
		int index = -1;
		for (int i = 0; i < tileCount; i++) {
			if (kinds[i] == kind && ids[i] == id) {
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
	public int getLink(int kind, int id) {
		int offset = -1;
		for (int j = 0; j < tileCount; j++) {
			if (kinds[j] == kind && ids[j] == id) {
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
