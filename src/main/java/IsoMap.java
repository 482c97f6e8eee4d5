/*
 * Keeps an isometric tile map with stacked walls and actors, and draws it. setup sizes the
 * per-cell arrays and the scrollable extent; setWall and the tile and flag setters then fill
 * cellFlags and cellData, after which layout must run once to merge wall regions, mark region
 * corners and build drawOrder, a list of wall cells and actor strips. Each frame, updateFocus
 * hides or unhides wall runs in front of the player, centerOn clamps the scroll, and paint finds
 * the visible rows, draws floors, then draws the sorted walls and actors back to front, followed
 * by free animations and effects. A cell (col,row) has its diamond's left corner at x = originX -
 * 18*(row - col), top at y = 9*(row + col).
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class IsoMap {
    /**
     * Floor and roof images, indexed by the 7-bit tile kind held in cellFlags bits 9-15.
     */
    private Animation[] tiles;
    private Animation[] leftWalls;
    private Animation[] rightWalls;
    private Animation[] anims;
    /**
     * Per-cell bits: 0-2 are layer 0's wall bits (1 draws a left wall, 2 a right wall, 4 marks a
     * wall cell); 3-5 and 6-8 hold the same for layers 1 and 2; kinds sit 7 bits apart from bit 9
     * upward (bits 9-15 are layer 0's kind); bit 30 is the flag that isFlagged reads, and bit 31
     * the block bit that isBlocked reads.
     */
    private int[] cellFlags;
    /**
     * Per-cell bits: 0-5 index a region in cellBounds, bit 6 stops the cell's walls from being
     * drawn, bits 14-15 count stacked wall layers (0 means no wall), and bit 16 is the hidden bit
     * written by floodReveal.
     */
    private int[] cellData;
    public int mapWidth;
    public int mapHeight;
    /**
     * Two shorts per map row, filled by paint: slot 2r holds the first visible column of row r and
     * slot 2r+1 the last.
     */
    private short[] rowBounds;
    private int firstRow;
    private int lastRow;
    /**
     * Pixel size of the whole map: the diamond grid spans 18 px per cell of width plus height
     * across and 9 px down; centerOn clamps scrolling inside it.
     */
    private int scrollWidth;
    private int scrollHeight;
    /**
     * Screen x of the left corner of cell (0,0); chosen so that cell (0, mapHeight-1) starts at x
     * = 0.
     */
    private int originX;
    /**
     * Lowest allowed scrollY; setWall lowers it below zero so tall walls near the top of the map
     * can be scrolled into view.
     */
    private int minScrollY;
    /**
     * Output of screenToCell; paint reads them right after each call.
     */
    private int cursorCol;
    private int cursorRow;
    public int scrollX;
    public int scrollY;
    private int pendingA;
    private int pendingB;
    private int viewWidth;
    private int viewHeight;
    /**
     * Cell index the focus pass last ran for; -1 after layout so the first updateFocus call always
     * runs.
     */
    private int lastPlayerCell;
    /**
     * True when the last reveal pass changed something, so the next move must undo it first.
     */
    private boolean dirty;
    /**
     * Region table with 64 slots; slot 0 is unused and slots 1..regionCount-1 hold {group, left,
     * top, width, height, ...} in cells.
     */
    private short[][] cellBounds;
    /**
     * One entry per region group id, sized in layout; revealAround skips cells whose group is
     * marked here.
     */
    private boolean[] visited;
    private int regionCount;
    private Actor[] objects;
    /**
     * Largest actor footprint; after layout maxSpanX is in pixels (cells times 36) while maxSpanY
     * stays in cells.
     */
    private int maxSpanX;
    private int maxSpanY;
    // High bit set: actor entry (bits 16-30 actor index, low 16 bits part); otherwise tile entry (bits 16-30 cell index, low bits sort key)
    private int[] drawOrder;
    /**
     * Up to 40 free animations, each row holding anim id or -1 at [0], 16.16 map position at [1]
     * and [2], pixel offsets at [5] and [6], and a time at [7].
     */
    public int[][] animations;
    /**
     * Up to 10 effects using anim 506; [0] nonzero marks a live row, [1] and [2] are the map
     * position, [3] and [4] pixel offsets, [11] the time.
     */
    public int[][] effectList;

    /**
     * Must run before any other call: it drops old animation lists, stores the image sets and view
     * size, and allocates empty per-cell arrays. Example for a 10 by 10 map: scrollWidth 360,
     * scrollHeight 179, originX = 180 - 18 + 0 = 162, so the diamond of cell (0,0) spans x 162 to
     * 198, centred in the map.
     */
    public final void setup(Actor[] actors, Animation[] tiles, Animation[] rightWalls, Animation[] leftWalls, Animation[] anims, int viewWidth, int viewHeight, int mapWidth, int mapHeight) {
        this.effectList = null;
        this.animations = null;
        this.objects = actors;
        this.tiles = tiles;
        this.rightWalls = rightWalls;
        this.leftWalls = leftWalls;
        this.anims = anims;
        this.pendingA = 0;
        this.pendingB = 0;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.mapWidth = mapWidth;
        this.mapHeight = mapHeight;
        this.scrollHeight = -1 + (mapHeight + mapWidth) * 9;
        this.scrollWidth = (mapHeight + mapWidth) * 18;
        this.originX = (this.scrollWidth >> 1) - 18 + (mapHeight - mapWidth) * 9;
        this.minScrollY = 0;
        int cellCount = mapWidth * mapHeight;
        this.cellFlags = new int[cellCount];
        this.cellData = new int[cellCount];
        this.regionCount = 1;
        this.cellBounds = new short[64][];
        this.cellBounds[0] = new short[16];
    }

    /**
     * Run once after walls are placed and before the first paint or updateFocus, since it
     * allocates visited and rowBounds and builds drawOrder.
     */
    public final void layout() {
        boolean done;
        short maxGroup;
        // Merge overlapping regions into the lowest group id until nothing changes
        do {
            done = true;
            maxGroup = 0;
            for (int i = 1; i < this.regionCount; i++) {
                short group = this.cellBounds[i][0];
                short left = this.cellBounds[i][1];
                short top = this.cellBounds[i][2];
                short width = this.cellBounds[i][3];
                short height = this.cellBounds[i][4];
                for (int j = 1; j < this.regionCount; j++) {
                    short[] other = this.cellBounds[j];
                    short otherGroup = other[0];
                    if (group != otherGroup) {
                        short otherLeft = other[1];
                        short otherWidth = other[3];
                        // Strict overlap along x; the test below also accepts rectangles whose
                        // edges merely touch.
                        boolean overlapX = left + width > otherLeft && left < otherLeft + otherWidth;
                        if (left + width >= otherLeft && left <= otherLeft + otherWidth) {
                            short otherTop = other[2];
                            short otherHeight = other[4];
                            // Two regions join when they touch or overlap on both axes and
                            // strictly overlap on at least one, so regions sharing an edge merge
                            // but ones meeting only at a corner do not; the pair takes the lower
                            // group id and the pass repeats until nothing changes, so ids spread
                            // through chains.
                            if ((overlapX | (top + height > otherTop && top < otherTop + otherHeight))
                                    && top + height >= otherTop && top <= otherTop + otherHeight) {
                                if (group < otherGroup) {
                                    other[0] = group;
                                } else {
                                    this.cellBounds[i][0] = otherGroup;
                                    group = otherGroup;
                                }
                                done = false;
                            }
                        }
                    }
                }
                if (group > maxGroup) {
                    maxGroup = group;
                }
            }
        } while (!done);

        // maxGroup is the largest group id seen in the last, unchanged pass, so visited can be
        // indexed by any group.
        this.visited = new boolean[maxGroup + 1];
        short[] remap = new short[this.regionCount];
        short[][] original = new short[this.regionCount][16];
        for (int i = 1; i < this.regionCount; i++) {
            System.arraycopy(this.cellBounds[i], 0, original[i], 0, 16);
        }
        // Moves a region later when its neighbour ends both lower-or-level and further left; the
        // inner bound shrinks with i, so this is a partial bubble pass.
        for (int i = 1; i < this.regionCount - 1; i++) {
            for (int j = 1; j < this.regionCount - 1 - i; j++) {
                if (this.cellBounds[j + 1][2] + this.cellBounds[j + 1][4] <= this.cellBounds[j][2] + this.cellBounds[j][4]
                        && this.cellBounds[j + 1][1] + this.cellBounds[j + 1][3] < this.cellBounds[j][1] + this.cellBounds[j][3]) {
                    short[] swap = this.cellBounds[j];
                    this.cellBounds[j] = this.cellBounds[j + 1];
                    this.cellBounds[j + 1] = swap;
                }
            }
        }
        // For each region's old slot, remap records the slot now holding the region with the same
        // left and top.
        int source = this.regionCount;
        while (--source > 0) {
            int target = this.regionCount;
            while (--target > 0) {
                if (this.cellBounds[target][1] == original[source][1] && this.cellBounds[target][2] == original[source][2]) {
                    remap[source] = (short) target;
                    target = 0;
                }
            }
        }
        // Clears region-index bits 0-5 and 7-12 in every cell, keeping bit 6, the layer count and
        // the hidden bit.
        for (int i = this.mapWidth * this.mapHeight - 1; i >= 0; i--) {
            this.cellData[i] &= ~0x1fbf;
            this.cellData[i] |= remap[0] | remap[0] << 7;
        }

        // Gives the top-left, top-right and bottom-left corner cells of every region both wall
        // faces on layer 0 when they already are wall cells.
        int region = this.regionCount;
        while (--region > 0) {
            short left = this.cellBounds[region][1];
            short top = this.cellBounds[region][2];
            int right = this.cellBounds[region][3] + left - 1;
            int bottom = this.cellBounds[region][4] + top - 1;
            int topRow = top * this.mapWidth;
            int bottomRow = bottom * this.mapWidth;
            if (this.hasWall(topRow + left, 0)) {
                this.cellFlags[topRow + left] |= 3;
            }
            if (this.hasWall(topRow + right, 0)) {
                this.cellFlags[topRow + right] |= 3;
            }
            if (this.hasWall(bottomRow + left, 0)) {
                this.cellFlags[bottomRow + left] |= 3;
            }
        }

        this.rowBounds = new short[this.mapHeight << 1];
        this.lastPlayerCell = -1;
        this.dirty = false;
        this.maxSpanX = 1;
        this.maxSpanY = 1;
        // Scans the whole array, skipping nulls, unlike the loops below.
        int index = this.objects.length;
        while (--index >= 0) {
            if (this.objects[index] != null) {
                this.maxSpanX = Math.max(this.objects[index].scaleX, this.maxSpanX);
                this.maxSpanY = Math.max(this.objects[index].scaleY, this.maxSpanY);
            }
        }
        this.maxSpanX *= 36;

        Actor actor;
        // Actors are packed at the front of objects: these loops stop at the first null. Actors
        // with flag 4 set bit 30 over their footprint, which extends back from their own cell,
        // e.g. an actor at column 5 with scaleX 3 covers columns 3 to 5.
        for (int i = 0; i < this.objects.length && (actor = this.objects[i]) != null; i++) {
            if ((actor.flags & 4) != 0) {
                int col = actor.posX >> 16;
                int row = actor.posY >> 16;
                int width = actor.scaleX;
                int height = actor.scaleY;
                this.setFlags(col - (width - 1), row - (height - 1), width, height, 1);
            }
        }

        Vector entries = new Vector();
        // A one-cell actor gets one entry; a larger actor gets scaleX + scaleY - 1 parts, e.g.
        // scaleX 3 and scaleY 2 give parts 0 to 3, one per footprint cell along its back row and
        // column.
        for (int i = 0; i < this.objects.length && (actor = this.objects[i]) != null; i++) {
            if (actor.scaleX <= 1 && actor.scaleY <= 1) {
                entries.addElement(new Integer(0x80000000 | i << 16));
            } else {
                int part = 0;
                for (int k = 0; k < actor.scaleX; k++) {
                    entries.addElement(new Integer(0x80000000 | part | i << 16));
                    part++;
                }
                for (int k = 1; k < actor.scaleY; k++) {
                    entries.addElement(new Integer(0x80000000 | part | i << 16));
                    part++;
                }
            }
        }
        // Every cell with a layer-0 wall becomes a tile entry with its cell index in bits 16-30.
        for (int i = 0; i < this.mapWidth * this.mapHeight; i++) {
            if (this.hasWall(i, 0)) {
                entries.addElement(new Integer(i << 16));
            }
        }

        Enumeration elements = entries.elements();
        this.drawOrder = new int[entries.size()];
        for (int i = 0; i < this.drawOrder.length && elements.hasMoreElements(); i++) {
            this.drawOrder[i] = ((Integer) elements.nextElement()).intValue();
            if (this.drawOrder[i] >> 31 == 0) {
                int cell = (this.drawOrder[i] & 0x7fff0000) >> 16;
                int col = cell - cell / this.mapWidth * this.mapWidth;
                int row = cell / this.mapWidth;
                // The low bits hold the same diagonal-major key that sortKey builds for actors:
                // with mapWidth 10, cell col 2 row 3 gets (2+3)*10+2 = 52, so cells further down
                // the screen sort later.
                this.drawOrder[i] |= (col + row) * this.mapWidth + col;
            }
        }
        this.sortDrawOrder();
    }

    /**
     * Makes (col,row) a wall cell of the given kind and works out which wall faces show; width,
     * height and depth are not read. Kinds are clamped to the last entry of BoardView.tileTable,
     * and a cell with zero layers is raised to one.
     */
    public final void setWall(int col, int row, int width, int height, int depth, int tile) {
        // A wall is drawn 43 px above its cell plus a further 9, so the scroll limit is lowered to
        // keep the top of this one reachable.
        this.minScrollY = Math.min(9 * (row + col) - 43 - 9, this.minScrollY);
        int maxCol = this.mapWidth - 1;
        int maxRow = this.mapHeight - 1;
        int index = row * this.mapWidth + col;
        int level = (this.cellData[index] & 0xc000) >> 14;
        int kind = Math.min(BoardView.tileTable.length - 1, tile);
        if (0 >= level) {
            this.cellData[index] = this.cellData[index] & ~0xc000 | 0x4000;
        }
        this.cellFlags[index] |= 4;
        this.setCellTile(col, row, 0, kind);
        // Sets both the block bit and bit 30, so the cell counts for isBlocked and isFlagged.
        this.cellFlags[index] |= 0xc0000000;
        // The right face shows only when nothing walled and solid lies beside it in the next
        // column; likewise the left face for the next row.
        if (col == maxCol || !this.hasWall(index + 1, 0) || BoardView.tileTable[this.tileIndex(col + 1, row, 0)] == -128) {
            this.cellFlags[index] |= 2;
        }
        if (row == maxRow || !this.hasWall(index + this.mapWidth, 0) || BoardView.tileTable[this.tileIndex(col, row + 1, 0)] == -128) {
            this.cellFlags[index] |= 1;
        }
        // A solid wall placed here hides the right face of the wall to its west, and the left face
        // of the wall above; when this cell's kind maps to -128 in tileTable those faces are
        // cleared only if the neighbour's does too.
        if (col > 0 && this.hasWall(index - 1, 0)
                && (BoardView.tileTable[kind] != -128 || BoardView.tileTable[this.tileIndex(col - 1, row, 0)] == -128)) {
            this.cellFlags[index - 1] &= ~2;
        }
        int above = index - this.mapWidth;
        if (row > 0 && this.hasWall(above, 0)
                && (BoardView.tileTable[kind] != -128 || BoardView.tileTable[this.tileIndex(col, row - 1, 0)] == -128)) {
            this.cellFlags[above] &= ~1;
        }
    }

    /**
     * Walks from the start cell one step at a time in direction (stepCol, stepRow), writing bit 16
     * of each wall cell it crosses; reveal true sets the bit, which makes paint skip that cell's
     * walls, and false clears it. The walk ends at the map edge, at a non-wall cell or one whose
     * kind maps to -128, and at a junction where a solid wall branches off sideways.
     */
    private final void floodReveal(int startCol, int startRow, int stepCol, int stepRow, boolean reveal) {
        int hiddenBit = 0;
        if (reveal) {
            hiddenBit = 65536;
        }
        int row = startRow;
        int index = 0;
        for (int col = startCol; col >= 0 && col < this.mapWidth && row >= 0 && row < this.mapHeight; col += stepCol, row += stepRow) {
            int previous = index;
            index = this.cellIndex(col, row);
            if (!this.hasWall(index, 0) || BoardView.tileTable[this.tileIndex(col, row, 0)] == -128) {
                return;
            }
            // On a vertical walk, past the start, a solid wall on either side ends the walk;
            // walking upward, that junction cell's left faces are first set or cleared via
            // setEdgeFlags, using the layer count of the cell just left.
            if (stepRow != 0 && row != startRow) {
                if (col + 1 < this.mapWidth && this.hasWall(index + 1, 0) && BoardView.tileTable[this.tileIndex(col + 1, row, 0)] != -128
                        || col - 1 >= 0 && this.hasWall(index - 1, 0) && BoardView.tileTable[this.tileIndex(col - 1, row, 0)] != -128) {
                    if (stepRow < 0) {
                        this.setEdgeFlags(index, 1, previous, reveal);
                    }
                    return;
                }
            } else if (col != startCol && (row + 1 < this.mapHeight && this.hasWall(index + this.mapWidth, 0) && BoardView.tileTable[this.tileIndex(col, row + 1, 0)] != -128
                    || row - 1 >= 0 && this.hasWall(index - this.mapWidth, 0) && BoardView.tileTable[this.tileIndex(col, row - 1, 0)] != -128)) {
                if (stepCol < 0) {
                    this.setEdgeFlags(index, 2, previous, reveal);
                }
                return;
            }
            this.cellData[index] = this.cellData[index] & ~0x10000 | hiddenBit;
        }
    }

    // Sets the wall bits on all three layers, or clears them up to the source cell's height
    private final void setEdgeFlags(int index, int mask, int sourceIndex, boolean set) {
        if (set) {
            this.cellFlags[index] |= mask;
            this.cellFlags[index] |= mask << 3;
            this.cellFlags[index] |= mask << 6;
            return;
        }
        int levels = (this.cellData[sourceIndex] & 0xc000) >> 14;
        this.cellFlags[index] &= ~mask;
        if (levels > 1) {
            this.cellFlags[index] &= ~(mask << 3);
        }
        if (levels > 2) {
            this.cellFlags[index] &= ~(mask << 6);
        }
    }

    /**
     * Looks at the 11 cells diagonally in front of (col,row), from (col+1,row+1) to
     * (col+11,row+11), and floods every wall run that passes through one of them. Steps 1-4 test
     * layer 0, 5-8 layer 1 and 9-11 layer 2, so only taller walls count further away. Returns true
     * if any cell was flooded.
     */
    private boolean revealAround(int col, int row, boolean reveal) {
        boolean found = false;
        for (int step = 1; step < 12; step++) {
            int cellCol = col + step;
            int cellRow = row + step;
            int layer = (step - 1) / 4;
            if (cellCol < this.mapWidth && cellRow < this.mapHeight) {
                int index = this.cellIndex(cellCol, cellRow);
                if (this.hasWall(index, layer) && BoardView.tileTable[this.tileIndex(cellCol, cellRow, 0)] != -128) {
                    boolean hidden = (this.cellData[index] & 0x10000) != 0;
                    boolean update;
                    // When revealing, cells already hidden or in a visited group are skipped; when
                    // undoing, only hidden cells are handled.
                    if (reveal) {
                        update = !hidden && !this.visited[this.cellBounds[this.cellData[index] & 0x3f][0]];
                    } else {
                        update = hidden;
                    }
                    if (!update) {
                        continue;
                    }
                    // Floods outward from the hit cell in each direction where the neighbour is
                    // also a wall; the upward flood needs cellRow - 1 above row 0.
                    if (cellCol - 1 < this.mapWidth && this.hasWall(index - 1, 0)) {
                        this.floodReveal(cellCol, cellRow, -1, 0, reveal);
                    }
                    if (cellCol + 1 < this.mapWidth && this.hasWall(index + 1, 0)) {
                        this.floodReveal(cellCol, cellRow, 1, 0, reveal);
                    }
                    if (cellRow + 1 < this.mapHeight && this.hasWall(index + this.mapWidth, 0)) {
                        this.floodReveal(cellCol, cellRow, 0, 1, reveal);
                    }
                    if (cellRow - 1 > 0 && this.hasWall(index - this.mapWidth, 0)) {
                        this.floodReveal(cellCol, cellRow, 0, -1, reveal);
                    }
                    found = true;
                }
            }
        }
        return found;
    }

    /**
     * delta is not read. Runs only when the player's cell changed: an earlier pass that found
     * walls is undone around the old cell, then a new pass runs around the player's current 16.16
     * position.
     */
    public final void updateFocus(int delta) {
        Actor player = this.objects[0];
        if (player.cellIndex != this.lastPlayerCell && this.dirty) {
            this.revealAround(this.lastPlayerCell % this.mapWidth, this.lastPlayerCell / this.mapWidth, false);
        }
        if (player.cellIndex != this.lastPlayerCell) {
            this.dirty = this.revealAround(player.posX >> 16, player.posY >> 16, true);
            this.lastPlayerCell = player.cellIndex;
        }
    }

    /**
     * mode is not read. Centres the view on the player plus the given offsets, then clamps; the
     * upper bound is applied last and wins if the map is smaller than the view. Example:
     * scrollWidth 360 and viewWidth 240 keep scrollX within 0 to 120.
     */
    public final void centerOn(int mode, int offsetX, int offsetY) {
        int posY = this.objects[0].posY;
        int posX = this.objects[0].posX;
        int targetX = this.screenX(posX, posY) + offsetX;
        int targetY = screenY(posX, posY) + offsetY;
        int left = targetX - (this.viewWidth >> 1);
        int top = targetY - (this.viewHeight >> 1);
        this.scrollX = Math.min(Math.max(left, 0), this.scrollWidth - this.viewWidth);
        this.scrollY = Math.min(Math.max(top, this.minScrollY), this.scrollHeight - this.viewHeight);
    }

    public final void paint(Graphics g) {
        int height = this.viewHeight;
        int width = this.viewWidth;
        int savedScrollX = this.scrollX;
        int savedScrollY = this.scrollY;
        g.setClip(0, 0, width, height);
        int left = savedScrollX;
        int top = savedScrollY;
        int bottom = top + height - 1;
        int right = left + width - 1;

        // Compute the visible column range of every row from the four screen corners
        this.screenToCell(right, top);
        this.firstRow = this.cursorRow;
        int col = this.cursorCol;
        int edgeX = this.originXFor(col, this.firstRow);
        if (top - 9 * (this.firstRow + col) < 8) {
            this.setRowBound(col, this.firstRow, 0);
            col--;
            edgeX -= 18;
        }
        int row = this.firstRow;
        int limit = left - 36;
        while (edgeX > limit) {
            this.setRowBound(col, row, 0);
            edgeX -= 36;
            col--;
            row++;
        }

        // Left edge: stepping down 18 px (col+1, row+1) records rows entering from the left; these
        // first two sweeps write side 0, which also seeds the row's right bound.
        this.screenToCell(left, top);
        row = this.cursorRow;
        col = this.cursorCol;
        int edgeY = 9 * (row + col);
        if (left - this.originXFor(col, row) < 18) {
            this.setRowBound(col, row, 0);
            edgeY += 9;
            row++;
        }
        while (edgeY <= bottom) {
            this.setRowBound(col, row, 0);
            edgeY += 18;
            col++;
            row++;
        }

        // Bottom and right edges then write side 1, the last visible column of each row,
        // overwriting the seeded value.
        this.screenToCell(left, bottom);
        this.lastRow = this.cursorRow;
        col = this.cursorCol;
        edgeX = this.originXFor(col, this.lastRow);
        this.setRowBound(col, this.lastRow, 0);
        if (left - edgeX < 18) {
            this.setRowBound(col - 1, this.lastRow, 0);
        }
        if (bottom - 9 * (this.lastRow + col) > 8) {
            this.setRowBound(col, this.lastRow, 1);
            edgeX += 18;
            col++;
        }
        row = this.lastRow;
        while (edgeX <= right) {
            this.setRowBound(col, row, 1);
            edgeX += 36;
            col++;
            row--;
        }

        this.screenToCell(right, bottom);
        row = this.cursorRow;
        col = this.cursorCol;
        edgeY = 9 * (row + col);
        if (right - this.originXFor(col, row) >= 18) {
            this.setRowBound(col, row, 1);
            row--;
            edgeY -= 9;
        }
        int stop = top - 17;
        while (edgeY > stop) {
            this.setRowBound(col, row, 1);
            edgeY -= 18;
            col--;
            row--;
        }

        // Corner rows may fall outside the map; only rows 0 to mapHeight-1 are painted.
        this.firstRow = Math.max(this.firstRow, 0);
        this.lastRow = Math.min(this.lastRow, this.mapHeight - 1);
        g.setClip(0, 0, width, height);
        g.setColor(0);
        g.fillRect(0, 0, width, height);

        int rowStart = this.firstRow * this.mapWidth;
        int boundIndex = this.firstRow << 1;
        for (int r = this.firstRow; r <= this.lastRow; r++) {
            short first = this.rowBounds[boundIndex++];
            int x = this.originXFor(first, r) - left;
            int y = 9 * (r + first) - top;
            int end = this.rowBounds[boundIndex++] + rowStart;
            for (int cell = first + rowStart; cell <= end; cell++) {
                int flags = this.cellFlags[cell];
                int cellRow = cell / this.mapWidth;
                int kind = this.tileIndex(cell - cellRow * this.mapWidth, cellRow, 0);
                // Cells without layer-0 wall bits draw their floor kind; wall cells whose kind
                // maps to -128 in tileTable draw overlayTable's image instead, when there is one.
                if ((flags & 7) == 0) {
                    this.tiles[flags >> 9 & 0x7f].draw(g, x, y);
                } else if (BoardView.tileTable[kind] == -128 && BoardView.overlayTable[kind] != -128) {
                    this.tiles[BoardView.overlayTable[kind]].draw(g, x, y);
                }
                // Moving one column along a row shifts the diamond 18 px right and 9 px down.
                x += 18;
                y += 9;
            }
            rowStart += this.mapWidth;
        }

        // Re-sorted every frame because actors move; insertion sort is quick when the order has
        // barely changed.
        this.sortDrawOrder();
        for (int n = 0; n < this.drawOrder.length; n++) {
            if (this.drawOrder[n] >> 31 == 0) {
                int cell = (this.drawOrder[n] & 0x7fff0000) >> 16;
                int cellCol = cell - cell / this.mapWidth * this.mapWidth;
                int cellRow = cell / this.mapWidth;
                // Walls are drawn 43 px above the cell's top; culling leaves room for stacked
                // layers above the cell.
                int y = 9 * (cellRow + cellCol) - 43 - this.scrollY;
                int x = this.originX - 18 * (cellRow - cellCol) - this.scrollX;
                if (y + 60 > 0 && y - 120 < this.viewHeight && x + 36 > 0 && x < this.viewWidth) {
                    int flags = this.cellFlags[cell];
                    boolean hasWalls = (flags & 7) != 0;
                    int data = this.cellData[cell];
                    // Cells with wall bits and the hidden bit set are skipped, as are cells with
                    // bit 6 set.
                    if ((!hasWalls || (data & 0x10000) == 0) && (data & 0x40) == 0) {
                        int remaining = (data & 0xc000) >> 14;
                        int levels = (data & 0xc000) >> 14;
                        int kind = 0;
                        int walls = 0;
                        int wallShift = 0;
                        int kindShift = 9;
                        int frame = 0;
                        // Draw the wall layers bottom up, then the roof tile of the top layer
                        while (true) {
                            if (--remaining < 0) {
                                byte roof;
                                // The roof goes 43 px below the point one layer above the top one,
                                // i.e. 9 px above the top layer's y; it is drawn only if the top
                                // layer had wall bits and its kind maps to a tile.
                                if (walls != 0 && (roof = BoardView.tileTable[kind]) != -128) {
                                    this.tiles[roof].draw(g, x, y + 43);
                                }
                                break;
                            }
                            // Each pass reads the next layer's three wall bits and 7-bit kind and
                            // moves the draw point 52 px up; the animation frame rises with the
                            // layer, clamped to the image's last frame, so a 3-layer cell uses
                            // frames 0, 1 and 2.
                            walls = flags >> wallShift & 7;
                            kind = flags >> kindShift & 0x7f;
                            if (y < this.viewHeight) {
                                if ((walls & 2) != 0) {
                                    this.rightWalls[kind].setFrame(Math.min(frame, this.rightWalls[kind].frameCount() - 1));
                                    this.rightWalls[kind].draw(g, x + 18, y);
                                }
                                if ((walls & 1) != 0) {
                                    this.leftWalls[kind].setFrame(Math.min(frame, this.leftWalls[kind].frameCount() - 1));
                                    this.leftWalls[kind].draw(g, x, y);
                                }
                            }
                            if (frame < levels) {
                                frame++;
                            }
                            // Once a layer is at or above y = -8 with layers still left, drawing
                            // stops and no roof is drawn.
                            if (remaining != 0 && y <= -8) {
                                break;
                            }
                            y -= 52;
                            wallShift += 3;
                            kindShift += 7;
                        }
                    }
                }
            } else {
                int actorIndex = (this.drawOrder[n] & 0x7fff0000) >> 16;
                int part = this.drawOrder[n] & 0xffff;
                Actor actor = this.objects[actorIndex];
                // Same mapping as screenX and screenY, applied to 16.16 positions; the margin
                // grows with footprint so large actors are not culled while still partly visible.
                int x = this.originX + 18 - ((actor.posY - actor.posX) * 18 >> 16) - this.scrollX;
                int y = ((actor.posY + actor.posX) * 9 >> 16) - this.scrollY;
                int margin = Math.max(108, Math.max(actor.scaleX * 36, actor.scaleY * 17));
                if ((actor.flags & 0x2000) == 0 && y > 0 - margin && y < this.viewHeight + margin && x > 0 - margin && x < this.viewWidth + margin) {
                    if (actor.scaleX > 1 || actor.scaleY > 1) {
                        // Large actors are drawn in vertical strips, one per covered tile
                        int clipX;
                        int clipWidth;
                        // Each part draws the whole actor clipped to one strip, so walls sorted
                        // between the strips can cover it. Example scaleX 3, scaleY 2: parts 0 to
                        // 3 clip x-54 (18 wide), x-36 (18), x-18 (36) and x+18 (36), covering x-54
                        // to x+54. With scaleX 1 the part-0 strip widens to 72 from x-54.
                        if (part < actor.scaleX) {
                            clipX = x - (actor.scaleX - part) * 18;
                            if (part == actor.scaleX - 1) {
                                if (part == 0) {
                                    clipX -= 36;
                                    clipWidth = 72;
                                } else {
                                    clipWidth = 36;
                                }
                            } else {
                                clipWidth = 18;
                            }
                        } else {
                            clipX = x + (part - actor.scaleX + 1) * 18;
                            if (part == actor.scaleX + actor.scaleY - 2) {
                                clipWidth = 36;
                            } else {
                                clipWidth = 18;
                            }
                        }
                        g.setClip(clipX, 0, clipWidth, this.viewHeight);
                    }
                    // Layers: anim 527 under actors with flag 0x40 and hp left, then the A, B and
                    // C frames; with flag 0x40, frame C is centred on the bounds of frame B's
                    // first frame.
                    if ((actor.flags & 0x40) != 0 && actor.hp > 0 && this.anims[527] != null) {
                        this.anims[527].draw(g, x, y);
                    }
                    if (actor.animFrameA >= 0 && this.anims[actor.animFrameA] != null) {
                        actor.paint(g, this.anims[actor.animFrameA], x, y, actor.animTickA);
                    }
                    if (actor.animFrameB >= 0 && this.anims[actor.animFrameB] != null) {
                        actor.paint(g, this.anims[actor.animFrameB], x, y, actor.animTickB);
                    }
                    if (actor.animFrameC >= 0 && this.anims[actor.animFrameC] != null) {
                        if ((actor.flags & 0x40) != 0) {
                            int[] bounds = BoardView.frameBounds(this.anims[actor.animFrameB], 0);
                            int centerX = x + bounds[0] + bounds[2] / 2;
                            int centerY = y + bounds[1] + bounds[3] / 2;
                            actor.paint(g, this.anims[actor.animFrameC], centerX, centerY, actor.animTickC);
                        } else {
                            actor.paint(g, this.anims[actor.animFrameC], x, y, actor.animTickC);
                        }
                    }
                    // Health bar: a 24 by 8 black box with a green fill 22*hp/maxHp wide but at
                    // least 1 px, e.g. hp 50 of 200 gives 5 px.
                    if ((actor.flags & 0x40) != 0 && actor.hp > 0 && actor.maxHp > 1000 && actor.kind != 13
                            || (actor.flags & 0x10) != 0 && actor.hp > 0 && actor.hp < actor.maxHp) {
                        g.setColor(0);
                        g.fillRect(x - 12, y + 8, 24, 8);
                        g.setColor(65280);
                        g.fillRect(x - 11, y + 9, Math.max(1, 22 * actor.hp / actor.maxHp), 6);
                    }
                    // Marks the actor that the player, objects[0], has as its target.
                    if (actorIndex == this.objects[0].targetIndex) {
                        this.anims[BoardView.ANIM_MARKER].draw(g, x, y);
                    }
                    g.setClip(0, 0, this.viewWidth, this.viewHeight);
                }
            }
        }

        if (this.animations != null) {
            // Assumes 40 rows in animations; time wraps by the animation's length, so any
            // non-negative time is accepted.
            for (int n = 0; n < 40; n++) {
                int anim;
                if ((anim = this.animations[n][0]) != -1 && this.anims[anim] != null) {
                    int posX = this.animations[n][1];
                    int posY = this.animations[n][2];
                    int x = this.originX + 18 - ((posY - posX) * 18 >> 16) - this.scrollX + this.animations[n][5];
                    int y = ((posY + posX) * 9 >> 16) - this.scrollY + this.animations[n][6];
                    this.anims[anim].setFrame(0);
                    this.anims[anim].setTime(this.animations[n][7] % this.anims[anim].length());
                    this.anims[anim].draw(g, x, y);
                }
            }
        }

        if (this.effectList != null) {
            for (int n = 0; n < 10; n++) {
                if (this.effectList[n][0] != 0 && this.anims[506] != null) {
                    int posX = this.effectList[n][1];
                    int posY = this.effectList[n][2];
                    int x = this.originX + 18 - ((posY - posX) * 18 >> 16) - this.scrollX + this.effectList[n][3];
                    int y = ((posY + posX) * 9 >> 16) - this.scrollY + this.effectList[n][4];
                    this.anims[506].setFrame(0);
                    this.anims[506].setTime(this.effectList[n][11] % this.anims[506].length());
                    this.anims[506].draw(g, x, y);
                }
            }
        }

        this.scrollX = savedScrollX;
        this.scrollY = savedScrollY;
    }

    /**
     * Stable insertion sort by sortKey; entries with equal keys keep their current order.
     */
    private void sortDrawOrder() {
        for (int i = 1; i < this.drawOrder.length; i++) {
            int entry = this.drawOrder[i];
            int key = this.sortKey(i);
            int j;
            for (j = i; j > 0 && this.sortKey(j - 1) > key; j--) {
                this.drawOrder[j] = this.drawOrder[j - 1];
            }
            this.drawOrder[j] = entry;
        }
    }

    /**
     * Tile entries use their stored key shifted up 16 bits. Actors use the same diagonal-major
     * cell key plus the fractional parts of posX and posY, so an actor inside a cell sorts after
     * that cell's wall unless both fractions are zero. Actors with flag 0x2000 get 0, and actors
     * for which isTargetable is false keep col and row at 0, leaving only the fractions.
     */
    private final int sortKey(int index) {
        int isActor = this.drawOrder[index] >> 31;
        if (isActor == 0) {
            return (this.drawOrder[index] & 0xffff) << 16;
        }
        int actorIndex = (this.drawOrder[index] & 0x7fff0000) >> 16;
        Actor actor;
        if (((actor = this.objects[actorIndex]).flags & 0x2000) != 0) {
            return 0;
        }
        int posX = actor.posX;
        int posY = actor.posY;
        int col = 0;
        int row = 0;
        if (actor.isTargetable()) {
            int part;
            // A part below scaleX-1 steps posX back by its distance from the own cell, a part
            // above it steps posY back, both clamped at 0: with scaleX 3, part 0 uses col-2 and
            // part 3 uses row-1.
            if ((part = this.drawOrder[index] & 0xffff) < actor.scaleX - 1) {
                if ((posX -= (actor.scaleX - 1 - part) << 16) < 0) {
                    posX = 0;
                }
            } else if (part > actor.scaleX - 1 && (posY -= (part - actor.scaleX + 1) << 16) < 0) {
                posY = 0;
            }
            col = posX >> 16;
            row = posY >> 16;
            // Kind 13 sorts one cell further down the diagonal, with fractions dropped.
            if (actor.kind == 13) {
                col++;
                row++;
                posX = 0;
                posY = 0;
            }
        }
        return (((col + row) * this.mapWidth + col) << 16) + (posX & 0xffff) + (posY & 0xffff);
    }

    /**
     * Rows outside the map are ignored. Side 0 clamps to column 0 and writes both slots; side 1
     * clamps to the last column and writes only the right slot.
     */
    private void setRowBound(int col, int row, int side) {
        if (row >= 0 && row < this.mapHeight) {
            int slot = row << 1;
            int value;
            if (side == 0) {
                value = Math.max(col, 0);
                this.rowBounds[slot | 1] = (short) value;
            } else {
                value = Math.min(col, this.mapWidth - 1);
            }
            this.rowBounds[slot | side] = (short) value;
        }
    }

    /**
     * True only when the cell has at least one layer and any of the three wall bits of the given
     * layer is set.
     */
    private boolean hasWall(int index, int layer) {
        if ((this.cellData[index] & 0xc000) == 0) {
            return false;
        }
        if ((this.cellFlags[index] & 7 << 0 + layer * 3) != 0) {
            return true;
        }
        return false;
    }

    /**
     * True only for cells with at least one layer, the block bit and a layer-0 wall bit; setWall
     * sets all of these.
     */
    public final boolean isBlocked(int index) {
        if ((this.cellData[index] & 0xc000) == 0) {
            return false;
        }
        if ((this.cellFlags[index] & 0x80000000) == 0) {
            return false;
        }
        if ((this.cellFlags[index] & 7) != 0) {
            return true;
        }
        return false;
    }

    /**
     * With checkKinds, a layer-0 kind listed in BoardView.blockingKinds counts; otherwise only bit
     * 30 does.
     */
    public final boolean isFlagged(int index, boolean checkKinds) {
        if (checkKinds) {
            int kind = this.cellFlags[index] >> 9 & 0x7f;
            for (int i = 0; i < BoardView.blockingKinds.length; i++) {
                if (kind == BoardView.blockingKinds[i]) {
                    return true;
                }
            }
        }
        if ((this.cellFlags[index] & 0x40000000) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Mode with bit 2 clears bits 30 and 31 over the rectangle and takes precedence; otherwise bit
     * 30 is set, plus bit 31 when mode has bit 4. Cells outside the map are skipped, so footprints
     * may hang over the edge.
     */
    public final void setFlags(int col, int row, int width, int height, int mode) {
        int keepMask = -1;
        int setBits = 1073741824;
        if ((mode & 2) == 2) {
            keepMask = 1073741823;
            setBits = 0;
        } else if ((mode & 4) == 4) {
            setBits |= 0x80000000;
        }
        int endRow = height + row;
        int endCol = width + col;
        for (; row < endRow; row++) {
            for (int c = col; c < endCol; c++) {
                if (c >= 0 && row >= 0 && c < this.mapWidth && row < this.mapHeight) {
                    int index = row * this.mapWidth + c;
                    this.cellFlags[index] = this.cellFlags[index] & keepMask | setBits;
                }
            }
        }
    }

    /**
     * Only layer 0 is written; other layers are ignored.
     */
    public final void setCellTile(int col, int row, int layer, int kind) {
        if (layer != 0) {
            return;
        }
        int index = col + row * this.mapWidth;
        int shift = layer * 7;
        shift += 9;
        this.cellFlags[index] = this.cellFlags[index] & ~(127 << shift) | kind << shift;
    }

    /**
     * Sets the floor kind in bits 9-15 over the rectangle, leaving wall cells untouched; the
     * rectangle is not clipped to the map.
     */
    public final void setTileRect(int col, int row, int width, int height, int kind) {
        int endRow = height + row;
        int endCol = width + col;
        for (; row < endRow; row++) {
            int index = row * this.mapWidth + col;
            for (int c = col; c < endCol; c++) {
                if (!this.hasWall(index, 0)) {
                    int target = c + row * this.mapWidth;
                    this.cellFlags[target] = this.cellFlags[target] & ~0xfe00 | kind << 9;
                }
                index++;
            }
        }
    }

    /**
     * Converts a map-pixel point to the cell under it, stored in cursorCol and cursorRow. It first
     * floors the point to an 18 by 9 grid, also for negative values, then guesses a cell on that
     * grid's diagonal, anchored on the last row when y lies below the map's left corner.
     */
    private void screenToCell(int x, int y) {
        int col = x / 18;
        int row = y / 9;
        if (y < 0 && y != row * 9) {
            row--;
        }
        if (x < 0 && x != col * 18) {
            col--;
        }
        int cellCol;
        int cellRow;
        if (row < this.mapHeight) {
            int diagonal;
            if ((diagonal = col - this.originX / 18 + row) < 0) {
                diagonal &= ~1;
            }
            int half = diagonal >> 1;
            cellCol = half;
            cellRow = row - half;
        } else {
            int overflow = row - this.mapHeight;
            overflow++;
            int diagonal;
            if ((diagonal = col - overflow) < 0) {
                diagonal &= ~1;
            }
            int half = diagonal >> 1;
            cellCol = overflow + half;
            cellRow = this.mapHeight - 1 - half;
        }
        // Refine the guess using the position inside the diamond
        int offsetY = y - row * 9;
        int offsetX;
        // The diamond's edges slope 2 px across per 1 px down; a point outside the edge nearest it
        // moves the guess to the neighbour across that edge.
        if ((offsetX = x - this.originXFor(cellCol, cellRow)) < 18) {
            if (offsetY <= 8 && offsetX < 18 - ((offsetY + 1) << 1)) {
                cellCol--;
            } else if (offsetX < (offsetY - 8) << 1) {
                cellRow++;
            }
        } else if (offsetY <= 8 && offsetX >= 18 + ((offsetY + 1) << 1)) {
            cellRow--;
        } else if (offsetX >= 36 - ((offsetY - 8) << 1)) {
            cellCol++;
        }
        this.cursorCol = cellCol;
        this.cursorRow = cellRow;
    }

    /**
     * layer is not read: always returns the layer-0 kind from bits 9-15.
     */
    public final int tileIndex(int col, int row, int layer) {
        int index = col + row * this.mapWidth;
        return this.cellFlags[index] >> 9 & 0x7f;
    }

    private int originXFor(int col, int row) {
        return this.originX - 18 * (row - col);
    }

    /**
     * Takes 16.16 positions and returns the x of the diamond's centre: the +18 is half a tile, so
     * posX = posY gives originX + 18.
     */
    public final int screenX(int posX, int posY) {
        return this.originX + 18 - ((posY - posX) * 18 >> 16);
    }

    /**
     * Static since it needs no map state: 9 px per unit of posX + posY, e.g. posX = posY = 2.0
     * gives 36.
     */
    public static int screenY(int posX, int posY) {
        return (posY + posX) * 9 >> 16;
    }

    public final int getMapWidth() {
        return this.mapWidth;
    }

    public final int getMapHeight() {
        return this.mapHeight;
    }

    private final int cellIndex(int col, int row) {
        return row * this.mapWidth + col;
    }
}
