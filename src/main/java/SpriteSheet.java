/*
 * Parses a binary resource from Platform.loadData into a table of ids, per-entry kinds and
 * offsets, paths and pairs, and keeps navigation state over it. advance turns action codes into
 * changes of currentValue and a history stack, then forwards the action to the owning screen.
 * Static helpers read big-endian ints, small path values and image records. getProgress reports a
 * loading percentage from progress counters.
 */
import javax.microedition.lcdui.Image;

public final class SpriteSheet {

    GameScreen owner;
    byte[] data;
    private short[] ids;
    int currentIndex = -1;
    int currentValue = -1;
    MenuItem cursor;
    short[] pending;
    short[] links;
    MenuItem[] nodes;
    short[][] pathsA;
    short[][] pathsB;
    short[][] pairs;
    int frameCount;
    int baseCount;
    int extraCount;
    int totalCount;
    boolean active;
    boolean recording;
    short[] history;
    int historySize;
    boolean running;
    int total;
    int progress;
    int spanA;
    int spanB;
    int waitPercent;
    boolean reverse;
    short[] scratch;
    byte[] visited;
    byte[] kinds;
    short[] offsets;

    public SpriteSheet(final int id, final GameScreen owner) {
        load(id, owner);
    }

    /**
     * Layout: a section count, a skipped byte, that many big-endian 16-bit ids, a skipped byte,
     * then frame, extra and pair counts. Next come one kind byte and one 16-bit offset per entry,
     * then the starting value byte. Entries are numbered with base frames first, then extras, then
     * pairs. With 3 frames, 2 extras and 1 pair, loadPathA(3) and loadPathA(4) read offsets[3] and
     * offsets[4] into pathsB[0] and pathsB[1], and loadPathB(5) reads offsets[5] into pairs[0].
     */
    private void load(final int id, final GameScreen owner) {
        this.owner = owner;
        final byte[] data = this.data = Platform.loadData(id);
        int offset = 0;
        final int sectionCount = data[offset++] & 255;
        offset++;
        int count = sectionCount;
        ids = new short[count];
        for (int i = 0; i < count; i++) {
            // The short cast turns 0xFFFF into -1, which advance treats as an entry with no id.
            ids[i] = (short)((data[offset++] & 255) << 8 | (data[offset++] & 255));
        }

        offset++;
        this.frameCount = (data[offset++] & 255);
        this.baseCount = this.frameCount;
        this.extraCount = (data[offset++] & 255);
        this.totalCount = this.baseCount + this.extraCount;
        final int pairCount = data[offset++] & 255;
        count = this.frameCount + this.extraCount + pairCount;

        kinds = new byte[count];
        for (int i = 0; i < count; i++) {
            kinds[i] = data[offset++];
        }

        offsets = new short[count];
        for (int i = 0; i < count; i++) {
            offsets[i] = (short)((data[offset++] & 255) << 8 | (data[offset++] & 255));
        }
        this.currentValue = (data[offset] & 255);
        nodes = new MenuItem[this.frameCount];
        pathsA = new short[this.frameCount][];
        pathsB = new short[this.extraCount][];
        pairs = new short[pairCount][];
        visited = new byte[this.frameCount];
        int index = this.frameCount;
        for (int i = 0; i < this.extraCount; ++i) {
            loadPathA(index++);
        }
        for (int i = 0; i < pairCount; ++i) {
            loadPathB(index++);
        }
        history = new short[this.frameCount + pairCount + this.extraCount];
        this.historySize=0;
        this.recording=false;
    }

    final boolean isBaseIndex(final int index) {
        return index < this.frameCount;
    }

    /**
     * Reads count five-byte records, each a 4-byte source and a type byte, and returns the offset
     * just past them. Results come back through the one-element arrays. If every source is -1,
     * both stay null. If any type is 2 or 3, one Animation is built from all sources. Otherwise
     * each slot gets an image for type 0 or 1 and null for any other type.
     */
    static int loadImages(byte[] data, int offset, final int count, final Image[][] images, final Animation[] animation) {
        images[0] = null;
        animation[0] = null;
        final int[] sources = new int[count];
        final byte[] types = new byte[count];
        boolean hasAnimated = false;
        boolean hasImages = false;
        for (int i = 0; i < count; ++i) {
            sources[i] = readInt(data, offset);
            offset+=4;
            hasImages |= (sources[i] != -1);
            types[i] = data[offset++];
            hasAnimated |= (types[i] == 2 || types[i] == 3);
        }
        if (!hasImages) {
            return offset;
        }
        if (hasAnimated) {
            animation[0] = new Animation(ImageFactory.loadFrames(sources), true);
        } else {
            images[0] = new Image[count];
            for (int i = 0; i < count; ++i) {
                Image image = null;
                if (types[i] == 0) {
                    image = Platform.getImage(sources[i]);
                } else if (types[i] == 1) {
                    image = ImageFactory.createImage(sources[i], 0, 1024);
                }
                images[0][i] = image;
            }
        }
        return offset;
    }

    final void loadPathA(final int index) {
        final byte[] data = this.data;
        // baseCount equals frameCount after load, so this reads offsets[index] and stores into
        // pathsB from slot 0.
        int offset = offsets[this.frameCount + (index - this.baseCount)];
        final short[] path = new short[data[offset++] & 255];
        for (short i = 0; i < path.length; ++i) {
            path[i] = toShort(data[offset++]);
        }
        pathsB[index - this.baseCount] = path;
    }

    /**
     * Byte 255 becomes the sentinel -1; all other bytes map to 0 to 254.
     */
    static short toShort(final byte b) {
        short value;
        if ((value = (short)(b & 255)) == 255) {
            value = -1;
        }
        return value;
    }

    /**
     * Big-endian; only the top byte keeps its sign, so four 0xFF bytes read as -1, the value
     * loadImages treats as no image.
     */
    public static int readInt(final byte[] buffer, final int byteOffset) {
        return buffer[byteOffset] << 24
                | (buffer[byteOffset + 1] & 255) << 16
                | (buffer[byteOffset + 2] & 255) << 8
                | (buffer[byteOffset + 3] & 255);
    }

    final void loadPathB(final int n) {
        final byte[] data = this.data;
        int offset = this.offsets[this.frameCount + this.extraCount + (n - this.totalCount)];
        final short[] pair = new short[2];
        pair[0] = toShort(data[offset++]);
        pair[1] = toShort(data[offset]);
        this.pairs[n - this.totalCount] = pair;
    }

    /**
     * -1 does nothing, -2 replays the first pending action, and -3 pops the history top into
     * currentValue. A nonnegative action looks up its id and, unless the id is -1, makes it
     * current and saves the cursor focus of a current base entry. If the id equals the history
     * top, it pops instead of pushing; otherwise, while recording, currentIndex is pushed. The
     * owner's applyAction runs for every nonnegative action, even when the id is -1.
     */
    final void advance(final int action) {
        short top = -1;
        if (this.historySize > 0) {
            top = this.history[this.historySize - 1];
        }
        if (action == -1) {
            return;
        }
        if (action == -2) {
            if (this.pending != null && this.pending.length > 0) {
                this.advance(this.pending[0]);
            }
            return;
        }
        if (action == -3) {
            this.active = false;
            this.currentValue = top;
            --this.historySize;
            return;
        }
        if (action >= 0) {
            final int id = ids[action];
            if (id != -1) {
                this.active = true;
                this.currentValue = id;
                if (isBaseIndex(currentIndex)) {
                    visited[currentIndex] = (byte) cursor.focusIndex;
                }

                if (top == id) {
                    this.active = false;
                    --this.historySize;
                } else if (recording) {
                    history[this.historySize++] = (short) currentIndex;
                }
            }
            owner.applyAction(action);
        }
    }

    /**
     * Disposes the item and header animations of the node in this slot and empties it; an empty
     * slot is left as is.
     */
    final void release(final int slot) {
        if (nodes[slot] != null) {
            final MenuItem node = nodes[slot];
            if (node.itemAnims != null) {
                for (int frame = 0; frame < node.itemCount; ++frame) {
                    node.removeItem(frame);
                }
            }
            if (node.headerAnim != null) {
                node.headerAnim.dispose();
            }
            nodes[slot] = null;
        }
    }

    /**
     * Returns -1 when not running. Going forward the result fills 100 - waitPercent and reaches
     * 100 only when progress equals total and no images are pending. In reverse it fills the last
     * waitPercent. With waitPercent 20, total 50 and progress 25, forward gives 25 * 80 / 50 = 40
     * and reverse gives 80 + 25 * 20 / 50 = 90.
     */
    public final int getProgress() {
        int result = -1;
        if (this.running) {
            final int span = 100 - this.waitPercent;
            if (this.reverse) {
                result = span + this.progress * this.waitPercent / this.total;
            } else {
                result = this.progress * span / this.total;
                if (this.progress == this.total && ImageFactory.getPendingCount() == 0) {
                    result = 100;
                }
            }
        }
        return result;
    }
}
