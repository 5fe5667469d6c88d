/*
 * Keeps a one-byte-per-cell tile map and draws its visible window into a static off-screen buffer
 * of viewTilesX by viewTilesY 16-pixel cells that wraps around like a ring, so scrolling redraws
 * only the rows or columns coming into view. loadPalette must run first to create the shared tile
 * sheet and read the tile size, then setViewSize to allocate the buffer, before a map is built and
 * drawn. setScroll fills the whole buffer, scrollVertical and scrollHorizontal shift the pixel
 * offset and call drawRows or drawColumns one tile at a time, and paint draws the buffer four
 * times so the wrapped parts line up. The buffer, sheet and tile offsets are static and shared by
 * every instance.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {
    public int mapWidth;
    public int mapHeight;
    public byte[] mapData;

    public static int paletteCount;
    public static byte[] palette;

    private static int tilePixelWidth;
    private static int tilePixelHeight;
    public static int viewTilesX = 8;
    public static int viewTilesY = 8;
    public static int viewHeight = 128;
    public static int viewWidth = 128;

    private static Image buffer;
    private static Graphics bufferGraphics;

    private static SpriteSheet tileSource;

    public int scrollX;
    public int scrollY;
    public int offsetX;
    public int offsetY;
    public static int tileOffsetX = 0;
    public static int tileOffsetY = 0;

    public static int zoomX = 2;
    public static int zoomY = 2;

    public static void loadPalette() {
        // Sheet 'p' keeps its first 124 entries in memory with an 80-slot image cache; the
        // returned stream then sits just after those entries, where the tile width, height and
        // palette bytes follow.
        tileSource = new SpriteSheet('p', 124, 80);
        DataInputStream paletteStream = tileSource.nextEntry();
        try {
            tilePixelWidth = paletteStream.readByte();
            tilePixelHeight = paletteStream.readByte();
            paletteCount = paletteStream.readUnsignedByte();
            palette = new byte[paletteCount];
            paletteStream.readFully(palette);
        } catch (Exception ex) {
        }
        tileSource.close();
    }

    public static void setViewSize(int viewTilesX, int viewTilesY) {
        TileMap.viewTilesX = viewTilesX;
        TileMap.viewTilesY = viewTilesY;
        // Uses the tile size read by loadPalette; with 8 by 8 tiles of 16 pixels the buffer is 128
        // by 128.
        viewWidth = TileMap.viewTilesX * tilePixelWidth;
        viewHeight = TileMap.viewTilesY * tilePixelHeight;
        buffer = Image.createImage(viewWidth, viewHeight);
        bufferGraphics = buffer.getGraphics();
    }

    /**
     * 每个单元对应1字节
     */
    public TileMap(DataInputStream stream) {
        tileSource.clearCache();
        try {
            // Height comes before width; cells are stored row by row, so cell (x, y) is at x + y *
            // mapWidth.
            mapHeight = stream.readUnsignedByte();
            mapWidth = stream.readUnsignedByte();
            mapData = new byte[mapWidth * mapHeight];
            stream.readFully(mapData);
        } catch (Exception e) {
        }
    }

    public int getTile(int x, int y) {
        if (x < 0)
            return -1;
        if (y < 0)
            return -1;
        if (x >= mapWidth)
            return -1;
        if (y >= mapHeight)
            return -1;
        return (0xff & mapData[x + y * mapWidth]);
    }

    public void scrollVertical(int dh) {
        if (dh == 0)
            return;

        // offsetY is the buffer's pixel shift in a 128-pixel-high view area. Example with
        // viewHeight 128: offsetY 0 and dh -4 gives -4, leaving a gap at the bottom, so one row
        // below is drawn and 16 is added, giving 12. At the map's bottom no row is drawn and the
        // shift is clamped to 128 - viewHeight.
        offsetY += dh;
        if (offsetY + viewHeight < 128) {
            // 在下方，并且底部没到边
            int drawnRows = drawRows(1);
            offsetY += drawnRows;
            if (offsetY + viewHeight < 128) {
                offsetY = 128 - viewHeight;
            }
        } else if (offsetY > 0) {
            // 在上方，并且有隐藏
            int drawnRows = drawRows(-1);
            offsetY += drawnRows;
            if (offsetY > 0) {
                offsetY = 0;
            }
        }
    }

    /**
     * -1 就是向上，返回移动的像素数
     */
    public int drawRows(int delta) {
        if (delta == 0)
            return 0;

        // moveY1 to moveY2 is the half-open range of map rows to draw, just below the window for
        // delta > 0 or just above it for delta < 0, clipped to the map. Example: scrollY 3,
        // viewTilesY 8, delta 1 draws row 11 and scrollY becomes 4.
        int moveY1 = 0;
        int moveY2 = 0;
        if (delta > 0) {
            moveY1 = scrollY + viewTilesY;
            moveY2 = scrollY + delta + viewTilesY;

            if (moveY2 > mapHeight)
                moveY2 = mapHeight;
        }
        if (delta < 0) {
            moveY1 = scrollY + delta;
            moveY2 = scrollY;

            if (moveY1 < 0)
                moveY1 = 0;
        }

        int drawnRows = moveY2 - moveY1;
        if (drawnRows == 0)
            return 0;

        if (delta > 0) {
            scrollY += drawnRows;
        }
        if (delta < 0) {
            scrollY -= drawnRows;
        }

        tileOffsetY = scrollY % viewTilesY;

        int iy, ty;
        int ix, tx;
        int tile;
        ty = moveY1;
        // Map row ty goes to buffer row ty mod viewTilesY, overwriting the row that just left the
        // view. Row 11 lands in buffer row 3, where row 3 was.
        iy = moveY1 % viewTilesY;
        for (int y = 0; y < drawnRows; y++, ty++, iy++) {
            iy %= viewTilesY;

            tx = scrollX;
            ix = tileOffsetX;
            for (int x = 0; x < viewTilesX; x++, ix++, tx++) {
                ix %= viewTilesX;

                tile = 0xff & mapData[tx + ty * mapWidth];

                tileSource.selectImage(tile);
                bufferGraphics.drawImage(tileSource.currentImage, ix << 4,
                        iy << 4, Graphics.LEFT | Graphics.TOP);
            }
        }
        
        // Turns the row count into a signed pixel distance of 16 per row, which scrollVertical
        // adds to offsetY.
        if (delta > 0) {
             drawnRows = drawnRows * 16;
        }
        if (delta < 0) {
            drawnRows = -drawnRows * 16;
        }

        return drawnRows;
    }

    public void scrollHorizontal(int dx) {
        if (dx == 0)
            return;
        offsetX += dx;
        // Same scheme as scrollVertical, for a 240-pixel-wide view area.
        if (offsetX + viewWidth < 240) {
            int drawnCols = drawColumns(1);
            offsetX += drawnCols;
            if (offsetX +viewWidth < 240 ) {
                offsetX = 240-viewWidth;
            }
        } else if (offsetX > 0) {
            int drawnCols = drawColumns(-1);
            offsetX += drawnCols; // 负数+负数
            if (offsetX > 0) {
                offsetX = 0;
            }
        }
    }

    public int drawColumns(int delta) {
        if (delta == 0)
            return 0;

        int moveX1 = 0;
        int moveX2 = 0;
        if (delta > 0) {
            moveX1 = scrollX + viewTilesX;
            moveX2 = scrollX + delta + viewTilesX;

            if (moveX2 > mapWidth)
                moveX2 = mapWidth;
        }
        if (delta < 0) {
            moveX1 = scrollX + delta;
            moveX2 = scrollX;

            if (moveX1 < 0) {
                moveX1 = 0;
            }
        }

        int drawnCols = moveX2 - moveX1;
        if (drawnCols == 0)
            return 0;

         if (delta > 0) {
             scrollX += drawnCols;
         }
         if (delta < 0) {
             scrollX -= drawnCols;
         }

        tileOffsetX = scrollX % viewTilesX;

        int iy, ty;
        int ix, tx;
        int tile;
         iy = tileOffsetY;ty = scrollY;
        for (int y = 0; y < viewTilesY; y++, ty++, iy++) {
            iy %= viewTilesY;
            
             ix = moveX1 % viewTilesX;
             tx = moveX1;
            for (int x = 0; x < drawnCols; x++, ix++, tx++) {
                 ix %= viewTilesX;

                tile = 0xff & mapData[tx + ty * mapWidth];

                tileSource.selectImage(tile);
                bufferGraphics.drawImage(tileSource.currentImage, ix << 4,
                        iy << 4, Graphics.LEFT | Graphics.TOP);
            }
        }
        
        if (delta > 0) {
             drawnCols = drawnCols * 16; // 像素值
        }
        if (delta < 0) {
            drawnCols = -drawnCols * 16;
        }

        return drawnCols;
    }

    public void setScroll(int scrollX, int scrollY) {
        // Clamps the start cell so the window fits in the map. If the map is narrower than the
        // view, the upper clamp goes negative and the lower clamp then gives 0.
        if (scrollX > mapWidth - viewTilesX) {
            scrollX = mapWidth - viewTilesX;
        }
        if (scrollX < 0)
            scrollX = 0;
        this.scrollX = scrollX;

        if (scrollY > mapHeight - viewTilesY) {
            scrollY = mapHeight - viewTilesY;
        }
        if (scrollY < 0)
            scrollY = 0;
        this.scrollY = scrollY;

        // Buffer cell of the top-left visible cell. Example: scrollX 12 with 8 columns gives 4, so
        // map column 12 lands in buffer column 4 and column 16 wraps to 0.
        tileOffsetX = this.scrollX % viewTilesX;
        tileOffsetY = this.scrollY % viewTilesY;

        int iy;
        int ty = this.scrollY;
        int ix;
        int tx = this.scrollX;
        int tile;

        iy = tileOffsetY;
        for (int y = 0; y < viewTilesY; y++, ty++, iy++) {
            if (iy >= viewTilesY)
                iy = 0;

            ix = tileOffsetX;
            
            for (int x = 0; x < viewTilesX; x++, tx++, ix++) {
                if (ix >= viewTilesX)
                    ix = 0;

                tile = 0xff & mapData[tx + ty * mapWidth];


                tileSource.selectImage(tile);
                bufferGraphics.drawImage(tileSource.currentImage, ix << 4,
                        iy << 4, Graphics.LEFT | Graphics.TOP);
            }
            tx = this.scrollX;
        }
    }

    public boolean isVisible(int x, int y) {
        if (x < scrollX)
            return false;
        if (y < scrollY)
            return false;
        if (x >= scrollX + viewTilesX)
            return false;
        if (y >= scrollY + viewTilesY)
            return false;
        return true;
    }

    /**
     * Map pixel to screen pixel: subtract the window's left edge, 16 pixels per tile, then add the
     * buffer shift. Example: scrollX 2, offsetX -4 and pixel 40 give 40 - 32 - 4 = 4.
     */
    public int toScreenX(int tilePixelX) {
        return tilePixelX - (scrollX << 4) + offsetX;
    }

    public int toScreenY(int tilePixelY) {
        return tilePixelY - (scrollY << 4) + offsetY;
    }

    public int pixelToTileX(int pixelX) {
        return pixelX >> 4;
    }

    public int pixelToTileY(int pixelY) {
        return pixelY >> 4;
    }

    public void paint(Graphics g) {
        // Drawing is limited to the top 240 by 128 pixels; the full 240 by 320 clip is restored at
        // the end.
        g.setClip(0, 0, 240, 320 - 192);
        // The wrapped buffer splits at tileOffsetX and tileOffsetY: h1 and v1 are the pixel sizes
        // before the split, h2 and v2 after it. The four copies put the after-split part at the
        // window's top-left and the before-split parts to its right and below. Example:
        // tileOffsetX 4 with width 128 gives h1 64 and h2 64.
        int h1 = tileOffsetX << 4;
        int h2 = viewWidth - h1;
        int v1 = tileOffsetY << 4;
        int v2 = viewHeight - v1;

        int h3 = offsetX;
        int v3 = offsetY;
        g.drawImage(buffer, h3 - h1, v3 - v1, Graphics.LEFT | Graphics.TOP); //1区域
        g.drawImage(buffer, h3 + h2, v3 + v2, Graphics.LEFT | Graphics.TOP);//4
        g.drawImage(buffer, h3 - h1, v3 + v2, Graphics.LEFT | Graphics.TOP);//3
        g.drawImage(buffer, h3 + h2, v3 - v1, Graphics.LEFT | Graphics.TOP);//2
        g.setClip(0, 0, 240, 320);
    }

    public void setTile(int x, int y, byte resource, byte index) {
        if (x < 0 || y < 0 || x >= mapWidth || y >= mapHeight)
            return;
        mapData[x + y * mapWidth] = resource;
        drawTile(x, y);
    }

    public void drawTile(int x, int y) {
        if (!isVisible(x, y))
            return;
        int tile = 0;

        // The buffer cell of map cell (x, y) is (x mod viewTilesX, y mod viewTilesY), the same
        // place setScroll and the draw methods use.
        int iy = y % viewTilesY;
        int ty = y;

        int ix = x % viewTilesX;
        int tx = x;
        tile = 0xff & mapData[tx + ty * mapWidth];

        tileSource.selectImage(tile);
        bufferGraphics.drawImage(tileSource.currentImage, ix << 4, iy << 4,
                Graphics.LEFT | Graphics.TOP);
    }
}
