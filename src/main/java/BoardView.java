import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The game world: a level's map and actors, the player's controls, the rules that join the actors
// (sight, reach, damage, waypoints, walls) and the HUD.
public final class BoardView {

    // Tile kinds: 0 floor, 1 water, 2 barrier, 3 wall. Per kind the roof tile of a wall, or -128.
    static byte[] tileTable = { -128, -128, -128, 3 };
    // Per kind the tile drawn on a wall cell that has no roof, or -128.
    static byte[] overlayTable = { -128, -128, -128, -128 };
    // Floor kinds that can't be walked on.
    static int[] blockingKinds = { 1 };

    // Animation indices of the placeholder art: bodies, the dead, the target marker and the hit.
    private static final int[][] bodies = { { 0, 7, 0xff30c030 }, { 128, 135, 0xffd03030 }, { 208, 215, 0xffe08020 },
            { 410, 417, 0xff4080e0 } };
    private static final int ANIM_HIT = 520;
    static final int ANIM_MARKER = 535;

    private static final int MELEE_DAMAGE = 5000;
    private static final int SHOT_DAMAGE = 3000;
    private static final int ENEMY_DAMAGE = 1000;

    int level;
    // 1 playing, 2 lost, 3 won.
    int boardState;
    int pendingActions;
    Actor[] actors;
    IsoMap map;
    Animation[] anims;
    int[] modeEnabled = new int[6];
    // Waypoints, from row 1: [0] cell, [1] next, [2] previous, [6] faction.
    int[][] spawnTable;
    int maskA;
    int maskB;

    private OutlinedFont font;
    private Animation[] tiles;
    private Animation[] leftWalls;
    private Animation[] rightWalls;
    // The level file read by the last loading stage, and its number.
    private String levelData;
    private int loadedLevel = -1;
    private int stateTime;
    private int attackTime;

    public BoardView(final OutlinedFont font) {
        this.font = font;
        anims = new Animation[612];
        for (int i = 0; i < bodies.length; i++) {
            for (int a = bodies[i][0]; a <= bodies[i][1]; a++) {
                anims[a] = placeholder(12, 22, bodies[i][2], 0, 6, 20);
            }
        }
        for (int a = 531; a <= 534; a++) {
            anims[a] = placeholder(16, 6, 0xff606060, 0, 8, 3);
        }
        anims[ANIM_HIT] = placeholder(8, 8, 0xffffffff, 0, 4, 4);
        anims[ANIM_MARKER] = placeholder(18, 28, 0xffffff00, 2, 9, 25);
        tiles = new Animation[] { placeholder(36, 18, 0xff707070, 1, 0, 0), placeholder(36, 18, 0xff3050a0, 1, 0, 0),
                placeholder(36, 18, 0xff806040, 1, 0, 0), placeholder(36, 18, 0xffa0a0b0, 1, 0, 0) };
        leftWalls = new Animation[] { null, null, null, placeholder(18, 52, 0xff505060, 0, 0, 0) };
        rightWalls = new Animation[] { null, null, null, placeholder(18, 52, 0xff404050, 0, 0, 0) };
    }

    // A blank shape of one colour standing in for missing art: 0 a box, 1 a floor diamond, 2 a frame.
    private static Animation placeholder(final int w, final int h, final int color, final int shape, final int ox, final int oy) {
        final int[] rgb = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                final boolean inside = shape == 0 || (shape == 1 ? Math.abs(2 * x - w + 1) * h + Math.abs(2 * y - h + 1) * w <= w * h
                        : x < 2 || y < 2 || x >= w - 2 || y >= h - 2);
                rgb[y * w + x] = inside ? color : 0;
            }
        }
        final Animation anim = new Animation(new Image[] { Image.createRGBImage(rgb, w, h, true) }, true);
        anim.offsetX = ox;
        anim.offsetY = oy;
        return anim;
    }

    static int addMask(final int groupMask, final int mask) {
        return mask | groupMask;
    }

    static int removeMask(final int groupMask, final int mask) {
        return mask & ~groupMask;
    }

    // A frame's box around the drawing point: {x, y, w, h}.
    static int[] frameBounds(final Animation anim, final int frame) {
        anim.setFrame(frame);
        return new int[] { -anim.getOffsetX(), -anim.getOffsetY(), anim.getWidth(), anim.getHeight() };
    }

    // The number of loading stages of a level.
    final int getStageCount() {
        return 2;
    }

    // Loading stage 0 reads the level file, stage 1 builds the level.
    final void loadStage(final int stage) {
        if (stage == 0) {
            final byte[] data = Platform.loadData(0x70000 | level);
            levelData = data == null ? null : new String(data);
            loadedLevel = data == null ? -1 : level;
        } else {
            init();
        }
    }

    /*
     * Begins level `level` afresh, once its file is loaded. A level file, resource 0x70000 | n, holds the
     * modes the player may use (six 0/1 digits) on its first line, then one line per map row:
     * '#' wall, '.' floor, '~' water and 'x' barrier (neither can be walked on), 'P' the player,
     * 'a' a guard, 'b' a soldier, 'c' a civilian, and '1' to '9' waypoints, patrolled in number
     * order. The level is won when every guard and soldier is dead, and lost when the player is.
     */
    final void init() {
        if (loadedLevel != level) {
            return;
        }
        final String data = levelData;
        final int first = data.indexOf('\n');
        for (int i = 0; i < 6; i++) {
            modeEnabled[i] = data.charAt(i) - '0';
        }
        int width = 0;
        int height = 0;
        int actorCount = 0;
        int waypoints = 0;
        for (int i = first + 1, x = 0; i < data.length(); i++) {
            final char c = data.charAt(i);
            if (c == '\n') {
                height++;
                x = 0;
            } else if (c != '\r') {
                width = Math.max(width, ++x);
                if (c == 'P' || c >= 'a' && c <= 'c') {
                    actorCount++;
                } else if (c >= '1' && c <= '9') {
                    waypoints = Math.max(waypoints, c - '0');
                }
            }
        }
        map = new IsoMap();
        actors = new Actor[actorCount];
        map.setup(actors, tiles, rightWalls, leftWalls, anims, Platform.getWidth(), Platform.getHeight(), width, height);
        map.setTileRect(0, 0, width, height, 0);
        spawnTable = new int[waypoints + 1][7];
        final int[] cells = new int[actorCount];
        final char[] kinds = new char[actorCount];
        int n = 1;
        for (int i = first + 1, x = 0, y = 0; i < data.length(); i++) {
            final char c = data.charAt(i);
            if (c == '\n') {
                y++;
                x = 0;
                continue;
            } else if (c == '\r') {
                continue;
            }
            if (c == '#') {
                map.setWall(x, y, 1, 1, 1, 3);
            } else if (c == '~') {
                map.setCellTile(x, y, 0, 1);
            } else if (c == 'x') {
                map.setCellTile(x, y, 0, 2);
                map.setFlags(x, y, 1, 1, 1);
            } else if (c >= '1' && c <= '9') {
                final int[] waypoint = spawnTable[c - '0'];
                waypoint[0] = y * width + x;
                waypoint[1] = c - '0' == waypoints ? 1 : c - '0' + 1;
                waypoint[2] = c == '1' ? waypoints : c - '0' - 1;
            } else if (c == 'P' || c >= 'a' && c <= 'c') {
                final int slot = c == 'P' ? 0 : n++;
                cells[slot] = y * width + x;
                kinds[slot] = c;
            }
            x++;
        }
        maskA = 0;
        maskB = 0;
        for (int i = 0; i < actorCount; i++) {
            final int kind = kinds[i] == 'P' ? 0 : kinds[i] == 'a' ? 14 : kinds[i] == 'b' ? 16 : 21;
            final Actor actor = new Actor(this, kind, cells[i] % width, cells[i] / width);
            actor.setX((cells[i] % width << 16) + 32768);
            actor.setY((cells[i] / width << 16) + 32768);
            actor.groupMask = 1 << i;
            actors[i] = actor;
        }
        // the player can switch modes, and starts in mode 0
        actors[0].flags |= 0x80;
        actors[0].setMode(0);
        for (int i = 1; i < actorCount; i++) {
            if ((actors[i].flags & 0x20) != 0) {
                actors[i].seekWaypoint(true);
            }
        }
        map.layout();
        map.animations = new int[40][8];
        for (int i = 0; i < 40; i++) {
            map.animations[i][0] = -1;
        }
        attackTime = 0;
        setState(1);
    }

    // Restarts the level.
    final void reset() {
        init();
    }

    // Changes the board state; GameScreen then shows the soft keys of the new one.
    private void setState(final int state) {
        boardState = state;
        stateTime = 0;
        Platform.clearCommands();
        pendingActions |= 0x02;
    }

    final void update(final int dt) {
        stateTime += dt;
        final Actor player = actors[0];
        for (int i = 0; i < actors.length; i++) {
            final Actor actor = actors[i];
            if ((actor.flags & 0x2000) != 0) {
                continue;
            }
            actor.update(dt);
            final int vx = actor.horizontalVelocity();
            final int vy = actor.verticalVelocity();
            if (vx != 0 || vy != 0) {
                final int x = actor.posX + vx * dt;
                final int y = actor.posY + vy * dt;
                final int w = actor.boundsWidth();
                final int h = actor.boundsHeight();
                if (isAreaFree(x - w / 2, y - h / 2, w, h, actor, true)) {
                    actor.setX(x);
                    actor.setY(y);
                }
            }
            // an attacking enemy hits its target once an attack
            if (i > 0 && actor.hp > 0 && (actor.flags & 0x40000) != 0 && actor.cooldown <= 0 && actor.targetIndex >= 0
                    && attackScore(actor, actors[actor.targetIndex]) >= 0) {
                hit(actors[actor.targetIndex], ENEMY_DAMAGE);
                actor.cooldown = 1000;
            }
        }
        if (attackTime > 0) {
            attackTime -= dt;
            if (attackTime <= 0) {
                player.disengage();
            }
        }
        final int[][] effects = map.animations;
        for (int i = 0; i < effects.length; i++) {
            if (effects[i][0] != -1 && (effects[i][7] += dt) > 300) {
                effects[i][0] = -1;
            }
        }
        if (boardState == 1) {
            boolean won = true;
            for (int i = 1; i < actors.length; i++) {
                if (actors[i].kind != 21 && actors[i].hp > 0) {
                    won = false;
                }
            }
            if (player.hp <= 0) {
                setState(2);
            } else if (won) {
                setState(3);
            }
        } else if (boardState == 3 && stateTime >= 1500 && stateTime - dt < 1500) {
            pendingActions |= 0x20;
        }
        map.updateFocus(dt);
        map.centerOn(0, 0, 0);
    }

    private void hit(final Actor target, final int damage) {
        target.damage(damage);
        effect(target.posX, target.posY);
    }

    // Shows the hit effect at (x, y) for 300 ms.
    private void effect(final int x, final int y) {
        final int[][] effects = map.animations;
        for (int i = 0; i < effects.length; i++) {
            if (effects[i][0] == -1) {
                effects[i][0] = ANIM_HIT;
                effects[i][1] = x;
                effects[i][2] = y;
                effects[i][6] = -12;
                effects[i][7] = 0;
                return;
            }
        }
    }

    final void paint(final Graphics g) {
        map.paint(g);
        final Actor player = actors[0];
        font.drawString(g, Platform.getString(47) + " " + (player.hp + 999) / 1000, 2, 2, Graphics.TOP | Graphics.LEFT);
        font.drawString(g, Platform.getString(48 + player.mode), Platform.getWidth() - 2, 2, Graphics.TOP | Graphics.RIGHT);
        String message = null;
        if (boardState == 2) {
            message = Platform.getString(54);
        } else if (boardState == 3) {
            message = Platform.getString(55);
        } else if (stateTime < 2000) {
            message = Platform.getString(56) + " " + (level + 1) + ": " + Platform.getString(36 + level);
        }
        if (message != null) {
            font.drawString(g, message, Platform.getWidth() >> 1, Platform.getHeight() >> 2, Graphics.TOP | Graphics.HCENTER);
        }
    }

    // The player's keys: 2, 4, 6 and 8 move while held, 5 attacks, 0 switches the mode.
    final void onKey(final int keyCode, final int type) {
        final Actor player = actors[0];
        if (boardState != 1) {
            return;
        }
        final int key = Platform.toKeypadKey(keyCode);
        final int direction = key == 50 ? 0 : key == 54 ? 2 : key == 56 ? 4 : key == 52 ? 6 : -1;
        if (type == 1) {
            if (direction >= 0 && direction == player.direction) {
                player.setState(0);
            }
        } else if (direction >= 0) {
            player.setDirection(direction);
            player.setState(1);
        } else if (key == 53 && type == 0) {
            chaseTarget(player);
            player.engage();
            attackTime = 300;
            if (player.targetIndex >= 0 && attackScore(player, actors[player.targetIndex]) >= 0) {
                hit(actors[player.targetIndex], player.mode == 0 ? MELEE_DAMAGE : SHOT_DAMAGE);
            }
        } else if (key == 48 && type == 0) {
            player.setMode(-1);
        }
    }

    // Finds a target for actor and sets it: for the player the nearest enemy in sight, for others
    // the player, once in sight (half the range until alerted).
    final boolean chaseTarget(final Actor actor) {
        int best = -1;
        int bestDistance = 0;
        final int range = actor.kind == 0 || (actor.flags & 0x20000) != 0 ? actor.viewRange() : actor.viewRange() / 2;
        for (int i = 0; i < actors.length; i++) {
            final Actor other = actors[i];
            if (other != actor && other.hp > 0 && (other.flags & 0x2000) == 0 && (actor.kind == 0 ? other.kind != 21 : i == 0)
                    && canReach(actor, other, range)) {
                final int distance = distance(actor, other);
                if (best < 0 || distance < bestDistance) {
                    best = i;
                    bestDistance = distance;
                }
            }
        }
        if (best >= 0) {
            actor.setTarget(best);
        } else if (actor.kind == 0) {
            actor.setTarget(-1);
        }
        return best >= 0 && actor.targetIndex == best;
    }

    private static int distance(final Actor a, final Actor b) {
        return Math.max(Math.abs(a.posX - b.posX), Math.abs(a.posY - b.posY));
    }

    // The next waypoint of a patrol: {waypoint, direction, targetX, targetY}; the way it came only
    // where there is no other.
    final int[] findPath(final Actor actor, final int prev, final int waypoint, final int faction, final int dir) {
        final int[] here = spawnTable[waypoint];
        final int next = here[1] != prev ? here[1] : here[2];
        final int width = map.getMapWidth();
        final int x = spawnTable[next][0] % width;
        final int y = spawnTable[next][0] / width;
        final int dx = x - (here[0] % width);
        final int dy = y - (here[0] / width);
        final int direction = Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? 2 : 6) : (dy > 0 ? 4 : 0);
        return new int[] { next, direction, x * 65535 + 32767, y * 65535 + 32767 };
    }

    // How far within a's reach b is (0 or more), or -1 where a can't hit b: mode 0 reaches the next
    // cell, the other modes as far as a sees.
    final int attackScore(final Actor a, final Actor b) {
        if (b.hp <= 0 || !b.isTargetable()) {
            return -1;
        }
        final int range = a.mode == 0 ? 0x13333 : a.viewRange() << 16;
        final int distance = distance(a, b);
        if (distance > range || a.mode != 0 && !canReach(a, b, a.viewRange())) {
            return -1;
        }
        return (range - distance) >> 8;
    }

    // Whether b is within tiles cells of a with no wall between them.
    final boolean canReach(final Actor a, final Actor b, final int tiles) {
        final int dx = b.posX - a.posX;
        final int dy = b.posY - a.posY;
        if (Math.max(Math.abs(dx), Math.abs(dy)) > tiles << 16) {
            return false;
        }
        final int steps = Math.max(Math.abs(dx), Math.abs(dy)) >> 14;
        for (int i = 1; i < steps; i++) {
            final int x = a.posX + (int) ((long) dx * i / steps);
            final int y = a.posY + (int) ((long) dy * i / steps);
            if (map.isBlocked((y >> 16) * map.getMapWidth() + (x >> 16))) {
                return false;
            }
        }
        return true;
    }

    // True where the area (16.16 cell units) is free to walk for actor: inside the map, no wall,
    // water or barrier, and with checkActors no other living actor in it.
    final boolean isAreaFree(final int x, final int y, final int w, final int h, final Actor actor, final boolean checkActors) {
        final int width = map.getMapWidth();
        if (x < 0 || y < 0 || (x + w - 1) >> 16 >= width || (y + h - 1) >> 16 >= map.getMapHeight()) {
            return false;
        }
        for (int row = y >> 16; row <= (y + h - 1) >> 16; row++) {
            for (int col = x >> 16; col <= (x + w - 1) >> 16; col++) {
                if (map.isBlocked(row * width + col) || map.isFlagged(row * width + col, true)) {
                    return false;
                }
            }
        }
        if (checkActors) {
            for (int i = 0; i < actors.length; i++) {
                final Actor other = actors[i];
                if (other != actor && other.hp > 0 && (other.flags & 0x2000) == 0
                        && Math.abs(other.posX - (x + w / 2)) < (other.boundsWidth() + w) / 2
                        && Math.abs(other.posY - (y + h / 2)) < (other.boundsHeight() + h) / 2) {
                    return false;
                }
            }
        }
        return true;
    }

    // Marks where an object was destroyed with the hit effect.
    final void placeSprite(final int x, final int y, final Actor actor, final int size, final boolean a, final boolean b) {
        effect(x, y);
    }

    // Alerts the living actors within ten cells of actor.
    final void notifyAlert(final Actor actor) {
        for (int i = 1; i < actors.length; i++) {
            if (actors[i] != actor && distance(actors[i], actor) <= 10 << 16) {
                actors[i].startAlarm();
            }
        }
    }
}
