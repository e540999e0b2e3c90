/*
 * Builds and draws a two-layer scrolling background from the "/tbg" resource. loadLevel decodes
 * one map into a wide backdrop image (tilePixels) and, for two planes, a 14 by 192 map of 2-byte
 * entries with their tile graphics and palettes. reset, which needs those tables, fills a 152 by
 * 112 ring buffer (pixelBuffer) with 18 map columns. Each advance call then scrolls one pixel,
 * renders part of the incoming map column into the ring's free column through renderTile, and
 * slides the ring split. draw blits the repeated backdrop and then the ring in two pieces;
 * renderTile takes its inputs from the fields column, tileCol, tileRowIndex and pixelOffset.
 */
import java.io.InputStream;

public class TileBackground {
    /**
     * Index in pixelBuffer of the top-left pixel renderTile writes next; pixel rows are 152 shorts
     * apart.
     */
    private int pixelOffset;
    private int prevRowIndex;
    private int currentRow;
    public int scrollPos;
    /**
     * Map column shown at ring column 0 after reset; renderTile adds tileCol to it to pick the map
     * column.
     */
    public int column;
    private int stepCount;
    private int rowCounter;
    /**
     * Counts advance calls within one tile column; on reaching 8 the column is done and it returns
     * to 0.
     */
    private int frameStep;
    private int rightX;
    private int leftX;
    /**
     * Pixels scrolled within the 152-pixel ring, 0..151; rightX, rightWidth and leftWidth step
     * with it on each advance and return together to 144, 0 and 152.
     */
    private int ringStart;
    private int rightWidth;
    private int leftWidth;
    /**
     * Ring column (0..18) that advance fills; 19 columns of 8 pixels make the 152-pixel width.
     */
    private int bufferColumn;
    private int nextRow;
    public byte tileCol;
    public byte tileRowIndex;
    private short[][][] paletteTables = new short[2][][];
    /**
     * Per plane, 16 bytes per tile: two per pixel row, four 2-bit palette indices per byte, high
     * bits first.
     */
    private byte[][] subPixelBytes = new byte[2][];
    private byte[][] tileIndexBytes = new byte[2][];
    /**
     * Per plane, the 14 by 192 map of 2-byte entries, row-major, using 5376 of the 5790 bytes.
     * Byte 0 holds bit 8 of the tile id in bit 0 and a flip code in bits 5-7; byte 1 holds the low
     * eight bits.
     */
    public static byte[][] tileBytes = new byte[2][5790];
    /**
     * Per plane, 8-byte blocks of four map entries, picked by the block numbers in the stream.
     */
    public static byte[][] rawBytes = new byte[2][];
    private int phaseIndex;
    /**
     * Tiles rendered per advance call at each of the eight steps of one column; the constructor
     * makes the steps sum to 14 rows.
     */
    private byte[] phaseTable = new byte[8];
    /**
     * 152 by 112 ring buffer (19 by 14 tiles), shared by all instances and allocated on the first
     * load.
     */
    public static short[] pixelBuffer = null;
    private int mapWidth;
    private int mapHeight;
    /**
     * Backdrop x offset, falling one pixel every second advance from 0 to -mapWidth.
     */
    private int scrollCounter;
    private boolean flipPhase;
    private boolean toggle;
    public short[] tilePixels;
    /**
     * Static scratch for renderTile: the decoded 8x8 index block and its transformed copy.
     */
    private static int[][] blockBuffer = new int[8][8];
    private static int[][] flipBuffer = new int[8][8];
    /**
     * Set when state 38 loops the map to column 0; it stops advance setting tileCol to 18 and
     * disables the scrollPos check.
     */
    private boolean wrapped;

    public void loadLevel(int map_idx) {
        int i8;
        this.wrapped = false;
        if (pixelBuffer == null) {
            pixelBuffer = new short[17024];
        }
        this.scrollPos = 0;
        this.column = 0;
        try {
            int i;
            int i2;
            InputStream is = this.getClass().getResourceAsStream("/tbg");
            // Skips to the 2-byte offset entry for map_idx (1-based); the entry is read
            // little-endian and skipped from the position just after it.
            is.skip(map_idx - 1 << 1);
            is.skip(is.read() + (is.read() << 8));
            is.read(GameCanvas.terrainHeights);
            // Releases the previous backdrop before the new arrays are allocated.
            this.tilePixels = null;
            System.gc();
            is.read();
            // Header values are big-endian 16-bit, each preceded by one byte that is read and
            // ignored.
            int numTilesX = is.read() << 8 | is.read();
            int numTilesY = is.read() << 8 | is.read();
            is.read();
            int numPalettes = is.read() << 8 | is.read();
            is.read();
            int numShapes = is.read() << 8 | is.read();
            is.read();
            short[][] palettes = new short[numPalettes][4];
            int i3 = 0;
            do {
                i2 = 0;
                while (i2 < 4) {
                    int c = is.read() << 8 | is.read();
                    // state 41 turns palette colours to grey, 4095 stays transparent
                    if (GameCanvas.state == 41 && c != 4095) {
                        // The three 4-bit channels are summed, divided by 4 and copied into all
                        // three; 0xF00 gives 15 >> 2 = 3, so 0x333.
                        i = (c >> 8 & 0xF) + (c >> 4 & 0xF) + (c & 0xF) >> 2;
                        c = i << 8 | i << 4 | i;
                    }
                    palettes[i3][i2] = (short)c;
                    ++i2;
                }
                ++i3;
            } while (i3 < numPalettes);
            // shapeTable gives each shape's palette number; shapeData holds 16 bytes per shape,
            // two per pixel row.
            byte[] shapeTable = new byte[numShapes];
            is.read(shapeTable);
            byte[] shapeData = new byte[numShapes << 4];
            is.read(shapeData);
            this.mapWidth = numTilesX * 8;
            this.mapHeight = numTilesY * 8;
            this.tilePixels = new short[this.mapWidth * this.mapHeight];
            // One shape index per 8x8 cell, row-major.
            byte[] tileMap = new byte[numTilesX * numTilesY];
            is.read(tileMap);
            int ty = 0;
            int mapIdx = 0;
            // After eight pixels of a row this skips to the same x one pixel row down in
            // tilePixels.
            int lineOffset = this.mapWidth - 8;
            do {
                int tx = 0;
                do {
                    int p;
                    byte tileIdx = tileMap[mapIdx];
                    int dataIdx = tileIdx << 4;
                    short[] tilePalette = palettes[shapeTable[tileIdx]];
                    // Top-left pixel of cell (tx, ty); with mapWidth 64, cell (1, 2) starts at
                    // 2*64*8 + 8 = 1032.
                    int pixOffset = ty * this.mapWidth * 8 + tx * 8;
                    int y = 0;
                    while (y < 8) {
                        int chunk = 0;
                        while (chunk < 2) {
                            int pixByte = shapeData[dataIdx];
                            p = 3;
                            while (p >= 0) {
                                // p = 3 takes bits 7-6 of the byte, p = 0 bits 1-0.
                                int pc = tilePalette[pixByte >> (p << 1) & 3];
                                // States 49 and 36 shift the stored colour word right by 8 or left
                                // by 4.
                                if (GameCanvas.state == 49) {
                                    pc >>= 8;
                                }
                                if (GameCanvas.state == 36) {
                                    pc <<= 4;
                                }
                                this.tilePixels[pixOffset++] = (short)pc;
                                --p;
                            }
                            ++dataIdx;
                            ++chunk;
                        }
                        pixOffset += lineOffset;
                        ++y;
                    }
                    ++mapIdx;
                    ++tx;
                } while (tx < numTilesX);
                ++ty;
            } while (ty < numTilesY);
            System.gc();
            i = 0;
            while (i < 2) {
                int w;
                int p;
                is.read();
                int tileWidth = (is.read() << 8) + is.read();
                int tileHeight = (is.read() << 8) + is.read();
                // Each plane has its own header with the block store size, palette count and tile
                // count.
                rawBytes[i] = new byte[tileWidth * tileHeight * 2];
                is.read();
                int numEntries = (is.read() << 8) + is.read();
                is.read();
                int numTiles = (is.read() << 8) + is.read();
                this.subPixelBytes[i] = new byte[numTiles << 4];
                this.tileIndexBytes[i] = new byte[numTiles];
                is.read();
                this.paletteTables[i] = new short[numEntries][4];
                i8 = 0;
                while (i8 < numEntries) {
                    p = 0;
                    while (p < 4) {
                        w = (is.read() << 8) + is.read();
                        if (GameCanvas.state == 41 && w != 4095) {
                            int green = (w >> 8 & 0xF) + (w >> 4 & 0xF) + (w & 0xF) >> 2;
                            w = green << 8 | green << 4 | green;
                        }
                        this.paletteTables[i][i8][p] = (short)w;
                        ++p;
                    }
                    ++i8;
                }
                System.gc();
                // Read order: palette number per tile, tile pixel data, then the block store.
                is.read(this.tileIndexBytes[i], 0, numTiles);
                is.read(this.subPixelBytes[i], 0, numTiles << 4);
                is.read(rawBytes[i]);
                // each byte read selects a 2x2 block of map entries, written over two map rows
                int row = 0;
                while (row < 14) {
                    int col = 0;
                    while (col < 192) {
                        i8 = is.read();
                        // Byte index of entry (col, row); each read fills columns col and col+1 of
                        // rows row and row+1.
                        int idx = col + row * 192 << 1;
                        int src = i8 << 3;
                        TileBackground.tileBytes[i][idx] = TileBackground.rawBytes[i][src];
                        TileBackground.tileBytes[i][++idx] = TileBackground.rawBytes[i][++src];
                        TileBackground.tileBytes[i][++idx] = TileBackground.rawBytes[i][++src];
                        TileBackground.tileBytes[i][++idx] = TileBackground.rawBytes[i][++src];
                        // idx sits on the fourth byte; 381 more reaches 384 = 192*2, the same
                        // column one row down.
                        idx += 381;
                        TileBackground.tileBytes[i][idx] = TileBackground.rawBytes[i][++src];
                        TileBackground.tileBytes[i][++idx] = TileBackground.rawBytes[i][++src];
                        TileBackground.tileBytes[i][++idx] = TileBackground.rawBytes[i][++src];
                        TileBackground.tileBytes[i][++idx] = TileBackground.rawBytes[i][++src];
                        col += 2;
                    }
                    row += 2;
                }
                ++i;
            }
            is.close();
            is = null;
            System.gc();
        }
        catch (Exception e) {
        }
        // Set even when reading failed, as exceptions are ignored above.
        GameCanvas.mapLoaded = true;
    }

    /**
     * Renders map columns idx..idx+17 of all 14 rows into ring columns 0..17, so advance next
     * fills ring column 18 with map column idx+18.
     */
    public void reset(int idx) {
        this.leftX = -8;
        this.phaseIndex = this.frameStep = this.stepCount = this.rowCounter = 0;
        this.column = idx;
        this.tileRowIndex = 0;
        this.pixelOffset = this.scrollCounter = 0;
        this.flipPhase = false;
        this.toggle = true;
        int lh = 8;
        int lw = 8;
        int p_w = 152;
        this.rightX = -lh;
        do {
            this.tileCol = 0;
            do {
                // Tile (col, row) starts at row*8*152 + col*8; (2, 1) starts at 1216 + 16 = 1232.
                this.pixelOffset = this.tileRowIndex * lh * p_w + this.tileCol * lw;
                this.renderTile();
            } while (++this.tileCol < 18);
        } while (++this.tileRowIndex < 14);
        this.bufferColumn = 18;
        this.nextRow = 0;
        this.rightX = 144;
        this.rightWidth = 0;
        this.leftWidth = 152;
        this.ringStart = 0;
        // Pixel scroll position, one past the first column's left edge; advance compares it with
        // 1400.
        this.scrollPos = this.column << 3;
        ++this.scrollPos;
    }

    /**
     * currentRow and phaseIndex serve as the base value 1 and a count of 6 extra rows. The index
     * steps by 4 and wraps by 7, so entries 0, 4, 1, 5, 2, 6 gain one, giving 2,2,2,1,2,2,2,1 =
     * 14, and phaseIndex ends at 0.
     */
    public TileBackground() {
        this.currentRow = 1;
        this.phaseIndex = 6;
        for (int i = 0; i < 8; ++i) {
            this.phaseTable[i] = (byte)this.currentRow;
        }
        int i = 0;
        do {
            if (this.phaseIndex > 0) {
                ++this.phaseTable[i];
                --this.phaseIndex;
            }
            if ((i += 4) <= 7 || this.phaseIndex <= 0) continue;
            i -= 7;
        } while (i < 8);
    }

    /**
     * Draws the entry at map row tileRowIndex, column column + tileCol, from plane 0 and then
     * plane 1 over it, into pixelBuffer at pixelOffset.
     */
    private void renderTile() {
        int plane = 0;
        int idx = this.tileRowIndex * 192 + (this.tileCol + this.column) << 1;
        do {
            int word;
            int i2;
            int i;
            // A 9-bit id: bytes 0x21, 0x05 give id 0x105 = 261 and flip code 1.
            int tileId = (TileBackground.tileBytes[plane][idx + 1] & 255) + ((TileBackground.tileBytes[plane][idx] & 1) << 8);
            int flipByte = (TileBackground.tileBytes[plane][idx] & 224) >> 5;
            short[] pal = this.paletteTables[plane][this.tileIndexBytes[plane][tileId]];
            int iB = tileId << 4;
            int pOff = this.pixelOffset;
            // Unpacks the tile's 16 bytes into the 8x8 block, two bytes per row, high bits first.
            for (int y = 0; y < 8; ++y) {
                word = this.subPixelBytes[plane][iB++] & 255;
                TileBackground.blockBuffer[y][0] = word >> 6;
                TileBackground.blockBuffer[y][1] = (word & 63) >> 4;
                TileBackground.blockBuffer[y][2] = (word & 15) >> 2;
                TileBackground.blockBuffer[y][3] = word & 3;
                word = this.subPixelBytes[plane][iB++] & 255;
                TileBackground.blockBuffer[y][4] = word >> 6;
                TileBackground.blockBuffer[y][5] = (word & 63) >> 4;
                TileBackground.blockBuffer[y][6] = (word & 15) >> 2;
                TileBackground.blockBuffer[y][7] = word & 3;
            }
            int[][] src = TileBackground.flipBuffer;
            // Code 1 mirrors top-bottom, 2 turns a quarter clockwise, 3 transposes on the
            // anti-diagonal, 4 turns half, 5 mirrors left-right, 6 turns a quarter anticlockwise,
            // 7 transposes; 0 keeps the block.
            switch (flipByte) {
                case 1: {
                    i = 0;
                    while (i < 8) {
                        i2 = 0;
                        while (i2 < 8) {
                            int tmp = TileBackground.blockBuffer[i][i2];
                            TileBackground.flipBuffer[7 - i][i2] = tmp;
                            ++i2;
                        }
                        ++i;
                    }
                    break;
                }
                case 2: {
                    i = 0;
                    while (i < 8) {
                        i2 = 0;
                        while (i2 < 8) {
                            int tmp = TileBackground.blockBuffer[i][i2];
                            TileBackground.flipBuffer[i2][7 - i] = tmp;
                            ++i2;
                        }
                        ++i;
                    }
                    break;
                }
                case 3: {
                    i = 0;
                    while (i < 8) {
                        i2 = 0;
                        while (i2 < 8) {
                            int tmp = TileBackground.blockBuffer[i][i2];
                            TileBackground.flipBuffer[7 - i2][7 - i] = tmp;
                            ++i2;
                        }
                        ++i;
                    }
                    break;
                }
                case 4: {
                    i = 0;
                    while (i < 8) {
                        i2 = 0;
                        while (i2 < 8) {
                            int tmp = TileBackground.blockBuffer[i][i2];
                            TileBackground.flipBuffer[7 - i][7 - i2] = tmp;
                            ++i2;
                        }
                        ++i;
                    }
                    break;
                }
                case 5: {
                    i = 0;
                    while (i < 8) {
                        i2 = 0;
                        while (i2 < 8) {
                            int tmp = TileBackground.blockBuffer[i][i2];
                            TileBackground.flipBuffer[i][7 - i2] = tmp;
                            ++i2;
                        }
                        ++i;
                    }
                    break;
                }
                case 6: {
                    i = 0;
                    while (i < 8) {
                        i2 = 0;
                        while (i2 < 8) {
                            int tmp = TileBackground.blockBuffer[i][i2];
                            TileBackground.flipBuffer[7 - i2][i] = tmp;
                            ++i2;
                        }
                        ++i;
                    }
                    break;
                }
                case 7: {
                    i = 0;
                    while (i < 8) {
                        i2 = 0;
                        while (i2 < 8) {
                            int tmp = TileBackground.blockBuffer[i][i2];
                            TileBackground.flipBuffer[i2][i] = tmp;
                            ++i2;
                        }
                        ++i;
                    }
                    break;
                }
                default: {
                    // no flip: use the decoded block as is
                    src = TileBackground.blockBuffer;
                    break;
                }
            }
            for (int y = 0; y < 8; ++y) {
                for (int x = 0; x < 8; ++x) {
                    int color = pal[src[y][x]];
                    // 4095 is transparent; the first plane clears such pixels
                    if (color != 4095) {
                        // Drawn pixels get the top four bits set, so they differ from cleared
                        // pixels in those bits.
                        TileBackground.pixelBuffer[pOff + x] = (short)(color | 61440);
                        continue;
                    }
                    // Plane 1 leaves plane 0's pixel where its own colour is transparent.
                    if (plane != 0) continue;
                    TileBackground.pixelBuffer[pOff + x] = 0;
                }
                pOff += 152;
            }
            ++plane;
        } while (plane < 2);
    }

    /**
     * Called once per frame; the ring and the incoming column stay in step only when advance runs
     * after reset.
     */
    public void advance() {
        if (this.toggle) {
            --this.scrollCounter;
            // One full copy has scrolled past; returning to 0 with flipPhase toggled starts draw
            // at the copy that came next, so the pattern stays continuous.
            if (this.scrollCounter == -this.mapWidth) {
                this.scrollCounter = 0;
                this.flipPhase = !this.flipPhase;
            }
            this.toggle = false;
        } else {
            this.toggle = true;
        }
        // Rows already drawn in this column (rowCounter up to 14) are not drawn again; 175 caps
        // the map column.
        if (this.column < 175 && this.frameStep > -1 && this.rowCounter < 14) {
            if (!this.wrapped) {
                this.tileCol = 18;
            }
            this.prevRowIndex = this.rowCounter - 1;
            this.currentRow = this.rowCounter;
            this.tileRowIndex = (byte)this.rowCounter;
            // bufferColumn (0..18) is the buffer column being filled; 1216 = 8*152 is one tile row
            // down.
            this.pixelOffset = this.currentRow * 8 * 152 + this.bufferColumn * 8;
            int i = 0;
            // Renders phaseTable[phaseIndex] tiles down the column, 1216 pixels apart; step 3
            // renders one tile, the others two.
            while (i < this.phaseTable[this.phaseIndex]) {
                if (this.rowCounter < 14 && this.prevRowIndex < 14 && this.currentRow > 16) {
                    this.currentRow -= 17;
                    this.pixelOffset -= 20672;
                }
                if (this.rowCounter < 14 && this.prevRowIndex < 14) {
                    this.renderTile();
                    ++this.rowCounter;
                    ++this.prevRowIndex;
                    ++this.tileRowIndex;
                    ++this.currentRow;
                    this.pixelOffset += 1216;
                    ++i;
                    continue;
                }
                ++i;
            }
            ++this.phaseIndex;
        }
        ++this.scrollPos;
        ++this.frameStep;
        if (this.frameStep == 0) {
            this.phaseIndex = 0;
            this.stepCount = 0;
            this.rowCounter = 0;
        }
        // After eight calls the 14 rows are done: the map column and ring column advance, the ring
        // column wrapping from 18 to 0 to reuse the column scrolled off the left.
        if (this.frameStep > 7) {
            this.phaseIndex = 0;
            ++this.column;
            // In state 38 map column 173 loops back to column 0.
            if (GameCanvas.state == 38 && this.column == 173) {
                this.tileCol = 0;
                this.column = 0;
                this.wrapped = true;
            }
            this.stepCount = 0;
            this.rowCounter = 0;
            this.frameStep = 0;
            ++this.bufferColumn;
            if (this.bufferColumn > 18) {
                this.bufferColumn = 0;
            }
            ++this.nextRow;
            if (this.nextRow > 18) {
                this.nextRow = 0;
            }
        }
        --this.rightX;
        ++this.rightWidth;
        --this.leftWidth;
        ++this.ringStart;
        // After 152 pixels the ring has turned once and the split returns to its start.
        if (this.ringStart >= 152) {
            this.rightX = 144;
            this.rightWidth = 0;
            this.leftWidth = 152;
            this.ringStart = 0;
        }
        // Unless wrapped, scrollPos 1400 sets state 7.
        if (!this.wrapped && this.scrollPos >= 1400) {
            GameCanvas.state = 7;
        }
    }

    /**
     * Draws at row y: the backdrop copies, then the ring buffer over them except in states 48 and
     * 50.
     */
    public void draw(int y) {
        int xOff = this.scrollCounter;
        boolean tog = this.flipPhase;
        // Backdrop copies are placed mapWidth apart from scrollCounter until the next would start
        // at x 128 or beyond, alternating transform 0 and 8192 from flipPhase.
        do {
            int transform = 0;
            if (tog) {
                transform = 8192;
            }
            GameCanvas.direct.drawPixels(this.tilePixels, false, 0, this.mapWidth, xOff, y, this.mapWidth, this.mapHeight, transform, 444);
            tog = !tog;
        } while ((xOff += this.mapWidth) < 128);
        if (GameCanvas.state == 48 || GameCanvas.state == 50) {
            return;
        }
        // The ring buffer is drawn in two pieces. Columns ringStart..151 go at x -8, and columns
        // 0..ringStart-1 follow at 144 - ringStart. At 10 that is 142 columns from -8 and 10
        // columns from 134.
        if (this.rightWidth > 0) {
            GameCanvas.direct.drawPixels(pixelBuffer, true, 0, 152, this.rightX, y, this.rightWidth, 112, 0, 4444);
        }
        if (this.leftWidth > 0) {
            GameCanvas.direct.drawPixels(pixelBuffer, true, this.ringStart, 152, this.leftX, y, this.leftWidth, 112, 0, 4444);
        }
    }
}
