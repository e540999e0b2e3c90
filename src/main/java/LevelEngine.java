/*
 * Runs one stage of a side-scrolling shooter: the player, the enemies and bosses, the shots, the
 * pickups and the HUD. The constructor reads the shared tables from resource "/m". loadLevel reads
 * one stage's spawn script and resets the counters. Each tick, updateFrame moves the player, plays
 * the script, runs each sprite type's behaviour and collisions, and fires the player's weapon;
 * drawFrame then paints the sprites, the player and the HUD. Sprites live in parallel arrays
 * indexed by slot, in two gap-free ranges. A removal only marks the slot and queues it, and
 * compactSprites applies the queue at the end of updateFrame. Progress passes through the shared
 * GameCanvas statics such as state, tick, score and the input flags.
 */
import java.io.InputStream;

public class LevelEngine {
    /**
     * Player screen position. Manual movement keeps x within 0 to 100, and a respawn starts it at
     * -28.
     */
    public static int playerX;
    public static int playerY;
    /**
     * Player frame number. It is used both as the frame of bank image 29 in drawFrame and as the
     * hit box frame of animFrames[0] in checkCollision.
     */
    public int pose = 0;
    /**
     * Colour phase of the player. It cycles 0, 3, ... 27 while flashing and rests at 14 otherwise;
     * drawFrame folds it into the alpha value and reapplies it only when it differs from
     * prevFrame.
     */
    public int frame;
    public int prevFrame;
    /**
     * Health the current boss starts with: 700, 350 for the first stage's boss, or 200 for a stage
     * 4 rematch.
     */
    public static int bossStartHealth;
    /**
     * Hit points left on the current boss. Each shot lowers it, and it is halved at spawn when
     * GameCanvas.codeSuccess is set.
     */
    public static int bossHealth;
    /**
     * Counts spawned sprites of types 13 to 34, leaving out 21 and 30. killCount counts kills.
     */
    public static int enemyCount;
    public static int killCount;
    /**
     * Spare lives. The game ends after a fall only once this drops below 0, so a start value of 2
     * allows three falls: 2 to 1, 1 to 0, then 0 to -1.
     */
    public static int lives;
    /**
     * Hits the player can take before falling, 0 to 3.
     */
    public static int hitsLeft;
    public static int pickupsCollected;
    /**
     * Points of the last kill, read from bytes 2 and 3 of the victim's record.
     */
    public static int lastPoints;
    public int lastShotTick = 0;
    /**
     * Tick at which boss type 34 entered its current timed state; states 2, 6 and 7 measure their
     * waits from here.
     */
    public int stateTick;

    /**
     * Slot of the current boss. 15 means no boss has been spawned yet, and compactSprites keeps it
     * pointing at the boss when the boss moves to another slot.
     */
    private int bossSlot;
    private int bossesBeaten;
    /**
     * Zero while no boss is dying. It is set to 1 by a boss kill and then counts ticks of the
     * debris burst up to 100; bosses do not attack while it is above 0.
     */
    private int deathTimer;
    /**
     * Number of used slots in the front range 0 to 14, so slots 0 to spriteCount - 1 are in use.
     */
    private int spriteCount;
    /**
     * Number of used slots in the back range, which starts at slot 15 and holds up to 60.
     */
    private int spriteCountBack;
    /**
     * Number of slots queued in freeSlots, at most 10 per tick.
     */
    private int freeCount;
    private int dataSize;
    /**
     * Ticks left until the next spawn group in levelData. It is decremented only in states 0 to 2.
     */
    private int stepCounter;
    /**
     * Read position in levelData for the next spawn group.
     */
    private int dataPos;
    /**
     * Live enemy shots of types 35 to 44. Bosses start a new attack only while this is 0.
     */
    private int enemyShotCount;
    /**
     * Player speed in pixels per tick. It is reset to 4 each tick, and boss type 34 in state 2
     * lowers it to 2 for the next tick.
     */
    private int moveSpeed;
    /**
     * Y at which the type 45 beams of boss type 31 start and are removed.
     */
    private int targetY;
    private int bossOffsetY;
    /**
     * Extra hit box reach for the sprite being updated. slopeX, times 4, widens to the left;
     * slopeY lowers the bottom. checkCollision applies them to the last box of the other sprite.
     */
    private int slopeX;
    private int slopeY;
    private int dropChance;
    /**
     * Pickups still to be collected this stage. Collecting one lowers it and losing one to type 15
     * raises it; state 7 ends the stage only at 0.
     */
    private int pickupsLeft;
    private int weaponLevelIndex;
    private int fireDelay;
    /**
     * Pickups that may still be dropped by kills. It only decides the forced drops near the end of
     * the stage.
     */
    private int pickupsToDrop;
    /**
     * Position in the six-step cycle of weapon 1, which fires only on steps 0 to 2.
     */
    private int burstCounter = 0;
    /**
     * Slots of the two type 45 beams of boss type 31. 75 means none; boss 31 leaves its beam state
     * once nextSlot is back at 75.
     */
    private int nextSlot;
    private int lastSlot;
    /**
     * Height at which a rising type 45 beam turns back down: the player's y plus 15, taken when
     * the beams are fired.
     */
    private int shotLimitY;
    private int debrisWidth;
    private int debrisHeight;
    /**
     * X that boss type 33 or 34 is moving toward. Their behaviour code tests for reaching or
     * passing it.
     */
    private int shotTargetX;
    private int sweepDirection;
    /**
     * Slot of the type 29 sprite holding the player in state 3; it is removed when the player
     * breaks free or is hit.
     */
    private int grabberSlot = 15;
    public int weaponIndex;
    /**
     * Inputs to checkCollision: the animFrames index, the frame and the position of the first
     * sprite, then the same for the other sprite.
     */
    private int hitType;
    private int hitBase;
    private int hitOriginX;
    private int hitOriginY;
    private int hitOtherType;
    private int hitOtherBase;
    private int hitOtherX;
    private int hitOtherY;

    /**
     * Spawn script of the current stage. The first byte sets the first delay; then come groups
     * made of a count byte, three bytes per sprite (type, y divided by 8, spare) and a delay byte.
     */
    private byte[] levelData;
    private boolean bossMirrored;
    private GameCanvas host;

    public static SpriteBank renderer = new SpriteBank();
    /**
     * One record per sprite type from "/m". Bytes 0 and 1 are the starting x and y velocity, bytes
     * 2 and 3 are the kill points (little-endian), and byte 4, for types 13 to 30, holds the hit
     * points.
     */
    private byte[][] spriteData = new byte[58][];
    private short[] spriteX = new short[75];
    private short[] spriteY = new short[75];
    private byte[][] fireDelayTable = new byte[3][3];
    /**
     * Slots freed this tick, kept in ascending order for compactSprites.
     */
    private byte[] freeSlots = new byte[10];
    /**
     * Sprite type per slot. 58 marks an unused slot, which both update and draw skip.
     */
    private byte[] spriteType = new byte[75];
    /**
     * spriteVX and spriteVY hold each slot's x and y velocity. Drawn
     * sizes come from SpriteBank.widths and heights.
     */
    private byte[] spriteVX = new byte[75];
    private byte[] spriteVY = new byte[75];
    /**
     * Per-slot state counter whose meaning depends on the type. For a type 13 sprite, bit 7 marks
     * that it is under the ground line.
     */
    private byte[] spriteState = new byte[75];
    /**
     * Frame shown for each slot; it also selects the hit box frame in checkCollision.
     */
    private byte[] spriteAnim = new byte[75];
    /**
     * Hit points of the front range only. Types 9 to 30 always get a front slot, so 15 entries are
     * enough.
     */
    private byte[] spriteHealth = new byte[15];
    /**
     * Live pickups of types 1 to 5 on screen, indexed by type - 1. Spawning a drop adds one, and
     * deactivateSprite removes one.
     */
    private byte[] typeCounts = new byte[5];
    /**
     * Scratch list of the pickup indices a drop or a type 15 theft can choose from.
     */
    private byte[] candidates = new byte[5];
    /**
     * Per-type pickup cap of the current stage. It is a reference to one row of typeLimitRows, not
     * a copy.
     */
    private byte[] typeLimits = new byte[5];
    private byte[] dropChances = new byte[4];
    /**
     * Damage of each weapon at its current level; 0 for a weapon at level 0.
     */
    private byte[] weaponDamage = new byte[3];

    /**
     * Frame tables of the boss state machines, indexed by boss state: A for type 31, B for 32, C
     * for 33, D for 34.
     */
    private byte[] animTableA = new byte[36];
    private byte[] animTableB = new byte[36];
    private byte[] animTableC = new byte[44];
    private byte[] animTableD = new byte[8];
    /**
     * Eight x/y offset pairs for HUD icons: pairs 0 to 2 for the three weapons and pairs 3 to 7
     * for the five pickup types.
     */
    private byte[] hudOffsets = new byte[16];

    /**
     * Pickups of each of the five types collected this stage; state 8 clears it when the stage
     * ends.
     */
    private byte[] collectedCounts = new byte[5];
    /**
     * Score needed for the next extra life. GameCanvas.medals indexes this array and stops at 3.
     */
    static public  int[] scoreThresholds = new int[] { 20000, 50000, 100000 };
    /**
     * Level of each weapon, 0 to 3. Level 0 means the weapon is not owned: it is skipped when
     * switching and has no HUD icon.
     */
    public static byte[] weaponLevels = new byte[3];
    /**
     * Hit box data per type, with index 0 used for the player. For each frame, the byte at that
     * frame's index gives the offset of a box list: a count, then four bytes per box (x, y, width,
     * height) relative to the sprite.
     */
    private byte[][] animFrames = new byte[52][];
    private byte[][] typeLimitRows = new byte[4][5];
    /**
     * Indexed [weapon][level - 1] to give damage. fireDelayTable has the same layout and gives the
     * fire delay.
     */
    private byte[][] damageTable = new byte[3][3];

    /**
     * Reads the tables from "/m". The resource starts with 2-byte little-endian offsets, each
     * counted from just after itself. The first one leads to these tables, while loadLevel uses
     * the one at the stage index. Any exception ends loading quietly, leaving the remaining tables
     * at zero.
     */
    public LevelEngine(GameCanvas host) {
        this.host = host;
        InputStream e = this.getClass().getResourceAsStream("/m");
        try {
            int i = e.read();
            int j = e.read();
            e.skip(i + (j << 8));
            int si = 0;
            do {
                int ms = 2;
                // Record sizes: 2 bytes for most types, 5 for types 13 to 30 and 4 for types 31 to
                // 34. So type 13 gets bytes 0 to 4, with byte 4 holding its hit points, and boss
                // type 32 gets 0 to 3.
                if (si >= 13 && si < 35) {
                    ms += 2;
                    if (si < 31) ms++;
                }
                byte[] md = new byte[ms];
                e.read(md);
                spriteData[si] = md;
                md = null;
                System.gc();
                si += 1;
            } while (si < 58);

            // After the sprite records come four drop chances (one per stage), four rows of five
            // pickup limits, the 3 by 3 damage table and the 3 by 3 fire delay table.
            e.read(dropChances);
            int ti = 0;
            do {
                e.read(typeLimitRows[ti]);
                ti += 1;
            } while (ti < 4);

            int wi = 0;
            do {
                e.read(damageTable[wi]);
                wi += 1;
            } while (wi < 3);

            int wx = 0, wy;
            do {
                wy = 0;
                do {
                    fireDelayTable[wx][wy] = (byte) e.read();
                    wy += 1;
                } while (wy < 3);
                wx += 1;
            } while (wx < 3);

            int ai = 0;
            // Each hit box block has one skipped byte, a length byte, three more skipped bytes,
            // then that many data bytes.
            do {
                e.read();
                int af = e.read();
                e.skip(3L);
                byte[] ad = new byte[af];
                e.read(ad);
                animFrames[ai] = ad;
                ai += 1;
            } while (ai < 52);

            // Then the four boss frame tables and the 16 HUD offset bytes, read back to back in
            // that order.
            e.read(animTableA);
            e.read(animTableB);
            e.read(animTableC);
            e.read(animTableD);
            e.read(hudOffsets);
            e.close();
        } catch (Exception e2) {
        }
        e = null;
        System.gc();
    }

    /**
     * Called before the first stage: only weapon 0 is owned, at level 1, and no extra life has
     * been earned yet.
     */
    public void resetState() {
        weaponLevels[0] = 1;
        weaponLevels[1] = 0;
        weaponLevels[2] = 0;
        // All three weapons start at level 3 when GameCanvas.cheatBonus is set.
        if (GameCanvas.cheatBonus) {
            weaponLevels[0] = 3;
            weaponLevels[1] = 3;
            weaponLevels[2] = 3;
        }
        lives = 2;
        GameCanvas.medals = 0;
    }

    // Slots 0-14 hold enemies and pickups, slots 15-74 effects and projectiles.
    public int addSprite(int type, int x, int y) {
        // With GameCanvas.difficulty at 0, type 15 is not spawned, and 0 is returned without touching any
        // slot.
        if (GameCanvas.difficulty == 0 && type == 15) {
            return 0;
        } else {
            int slot;
            if (type >= 9 && type < 35) {
                if (type >= 13 && type != 21 && type != 30) {
                    enemyCount++;
                }
                if (spriteCount != 15) {
                    slot = spriteCount++;
                } else {
                    return 75;
                }
            } else {
                if (type >= 35 && type < 45) {
                    enemyShotCount++;
                }
                if (spriteCountBack == 60) {
                    return 75;
                }

                slot = 15 + spriteCountBack++;
            }

            this.spriteType[slot] = (byte) type;
            this.spriteX[slot] = (short) x;
            this.spriteY[slot] = (short) y;
            byte[] data = spriteData[type];
            this.spriteVX[slot] = data[0];
            this.spriteVY[slot] = data[1];
            this.spriteState[slot] = 0;
            this.spriteAnim[slot] = 0;
            // Types 9 to 12 start with 1 hit point. Types 13 to 30 take byte 4 of their record,
            // doubled when GameCanvas.difficulty is 2, so 3 becomes 6.
            if (type >= 9 && type < 31) {
                int timer = 1;
                if (type >= 13) {
                    timer = data[4];
                    if (GameCanvas.difficulty == 2) {
                        timer <<= 1;
                    }
                }

                this.spriteHealth[slot] = (byte) timer;
            }

            return slot;
        }
    }

    /**
     * Marks the slot free at once, with type 58, so later steps of this pass skip it, but the slot
     * is reused only when compactSprites runs. If 10 frees are already queued this tick, the call
     * does nothing and the sprite stays active.
     */
    public void deactivateSprite(int index) {
        if (freeCount == 10) return;
        byte type = this.spriteType[index];
        this.spriteType[index] = 58;
        // The enemy shot count and the live pickup counts are lowered here, so a sprite removed
        // for any reason no longer blocks a boss attack or a pickup drop.
        if (type >= 35 && type < 45) {
            this.enemyShotCount--;
        } else if (type >= 1 && type < 6) {
            this.typeCounts[type - 1]--;
        }

        // The queue is kept in ascending order, so compactSprites fills the highest freed slot
        // first and never moves a freed last slot into a lower one.
        int k = this.freeCount++;
        // Insertion step: larger entries shift right until the new index fits. For example, the
        // queue 3, 17 with index 9 becomes 3, 9, 17.
        while (k > 0 && this.freeSlots[k - 1] > index) {
            this.freeSlots[k] = this.freeSlots[k - 1];
            --k;
        }
        this.freeSlots[k] = (byte) index;
    }

    // Fills each freed slot with the last used slot of its range.
    public void compactSprites() {
        int i = 0;
        // Pops the queue from its end, highest slot first. Each freed slot receives the last
        // sprite of its range, and that range shrinks by one, so both ranges stay without gaps.
        while (--freeCount >= 0) {
            // Example: spriteCount 6 with freed slots 2 and 4. Popping 4 moves slot 5 into 4, so
            // the count is 5; popping 2 then moves slot 4 (the old slot 5) into 2, so the count is
            // 4. If 5 had also been freed, it would pop first and move onto itself, which is why
            // the highest slot must go first.
            i = this.freeSlots[freeCount];
            int j;
            if (i < 15) {
                j = --spriteCount;
                // Only the front range has hit points to carry over.
                this.spriteHealth[i] = this.spriteHealth[j];
            } else {
                j = 15 + --spriteCountBack;
            }

            // From state 9 on, the boss and its two beams are tracked by slot number, so an index
            // that moves is updated with it.
            if (GameCanvas.state >= 9) {
                if (j == this.bossSlot) {
                    this.bossSlot = i;
                } else if (j == this.nextSlot) {
                    this.nextSlot = i;
                } else if (j == this.lastSlot) {
                    this.lastSlot = i;
                }
            }

            this.spriteType[i] = this.spriteType[j];
            this.spriteState[i] = this.spriteState[j];
            this.spriteAnim[i] = this.spriteAnim[j];
            this.spriteX[i] = this.spriteX[j];
            this.spriteY[i] = this.spriteY[j];
            this.spriteVX[i] = this.spriteVX[j];
            this.spriteVY[i] = this.spriteVY[j];
        }

        // The loop leaves freeCount at -1, so it is set back to 0.
        this.freeCount = 0;
    }

    /**
     * Stage runs from 1 to 4. It loads that stage's bank images and spawn script, then resets all
     * sprites, counters and the player for a fresh start.
     */
    public void loadLevel(int stage) {
        renderer.loadLevel(stage);
        // Stages 1 and 2 also load the bank set numbered -stage; the boss code in updateFrame
        // loads and unloads the other sets.
        if (stage < 3) renderer.loadLevel(-stage);
        this.levelData = null;
        System.gc();

        InputStream level = this.getClass().getResourceAsStream("/m");

        try {
            // Jumps to this stage's entry in the offset table at the start of "/m".
            level.skip(stage << 1);

            int distance = level.read() + (level.read() << 8);
            level.skip(distance);
            System.gc();

            // The stage block begins with its byte length in little-endian order, followed by the
            // script itself.
            this.dataSize = level.read() | level.read() << 8;
            this.levelData = new byte[dataSize];
            level.read(this.levelData);
            level.close();
            level = null;
            System.gc();
        } catch (Exception ignored) {

        }
        // First byte times 4 minus 128 gives the ticks before the first group; a first byte of 40
        // gives 160 - 128 = 32.
        this.stepCounter = ((this.levelData[0] & 255) << 2) - 128;
        this.dataPos = 1;

        for(int i = 0; i < 75; i += 1) {
            this.spriteType[i] = 58;
        }

        this.spriteCount = 0;
        this.spriteCountBack = 0;
        this.enemyShotCount = 0;
        this.freeCount = 0;
        // The stage tables are indexed from 0, so stages 1 to 4 use rows 0 to 3.
        stage -= 1;
        this.dropChance = this.dropChances[stage];
        this.typeLimits = this.typeLimitRows[stage];
        pickupsCollected = 0;
        pickupsLeft = 0;
        // pickupsLeft and pickupsToDrop both start at the stage's total pickup cap. For
        // example, limits 2, 1, 1, 0, 3 give 7.
        int i = 4;
        do {
            this.collectedCounts[i] = 0;
            pickupsLeft += this.typeLimits[i];
        } while(--i >= 0);

        // pickupsToDrop starts equal to pickupsLeft and only goes down as drops spawn.
        this.pickupsToDrop = pickupsLeft;
        this.weaponIndex = 0;
        // The stage starts with weapon 0. weaponLevelIndex is the weapon level less 1, so 0 to 2.
        this.weaponLevelIndex = weaponLevels[0] - 1;
        this.fireDelay = this.fireDelayTable[0][this.weaponLevelIndex];
        i = 0;
        do {
            int weaponLevel = weaponLevels[i] - 1;
            byte b = 0;
            // A weapon not owned (level 0) gets damage 0 instead of a table entry.
            if (weaponLevel >= 0) b = this.damageTable[i][weaponLevel];
            this.weaponDamage[i] = b;
            i++;
        } while (i < 3);
        hitsLeft = 3;
        playerX = 0;
        playerY = 35;
        // 15 for bossSlot and 75 for the beam slots are the values that mean none.
        this.bossSlot = 15;
        this.nextSlot = 75;
        this.lastSlot = 75;
        this.deathTimer = 0;
        // frame and prevFrame both start at 15, so drawFrame sets no alpha until frame changes.
        frame = 15;
        this.prevFrame = 15;
        this.bossesBeaten = 0;
        enemyCount = 0;
        killCount = 0;
        this.moveSpeed = 4;
        GameCanvas.inMenu = false;
    }

    /**
     * Paints in order: the sprites, then the player with its status images, then the HUD. From
     * state 17 on, only effect types 52 to 57 and the player are painted.
     */
    public void drawFrame() {
        short x2 = 0;
        short y2 = 0;
        int i = 0;
        int l = 15 + spriteCountBack;
        int k = 1;
        boolean effectsOnly = GameCanvas.state >= 17;

        do {
            // k is 1 while walking the front range. When i reaches spriteCount, the walk jumps to
            // slot 15 and ends at once if the back range is empty; with spriteCount 0 the jump
            // happens on the first step.
            if (k!= 0 && i == spriteCount) {
                k = 0;
                i = 15;
                if (spriteCountBack == 0) break;
            }

            int ptype = this.spriteState[i];
            byte type = this.spriteType[i];
            if ((!effectsOnly || type >= 52) && type < 58) {
                // Bank images for sprite types start at 29, so type n is drawn as image n + 29,
                // the same index used for SpriteBank.widths and heights.
                int type2 = 29 + type;
                short tx = this.spriteX[i];
                int ty = this.spriteY[i];
                // GameCanvas.terrainHeights holds the ground height per 8-pixel column, 192 in all.
                // y3 is the screen y of the ground under the sprite.
                int tx2 = (tx + GameCanvas.back.scrollPos) >> 3;
                
                if (tx2 < 0) {
                    tx2 = 0;
                } else if (tx2 > 191) {
                    tx2 = 191;
                }

                int y3 = 112 - GameCanvas.terrainHeights[tx2];
                byte frame = this.spriteAnim[i];
                // A type 9 sprite in state 0 is not drawn; it shows only after a shot raises its
                // state.
                if (type != 9 || ptype != 0) {
                    if (type == 45) {
                        SpriteBank.clipBottom = targetY;
                        // The beam in nextSlot is drawn unmirrored and the one in lastSlot
                        // mirrored.
                        boolean mirrored = i != this.nextSlot;
                        // Draws from the tip down to targetY, with SpriteBank.clipBottom set to
                        // targetY for this call only.
                        renderer.drawRepeated(74, tx, ty, targetY - ty, 16, true, mirrored ? 1 : 0);
                        SpriteBank.clipBottom = 0;
                    } else {
                        if (type == 13) {
                            // Type 13 is drawn only while its top is above the ground line;
                            // otherwise it is skipped.
                            if (ty < y3) {
                                ptype &= 127;
                                // Trail length: for states 11 to 22, state - 10 gives 1 to 12,
                                // folded at 6 back down to 0, then times 4 pixels. State 13 gives
                                // 3, so a 12-pixel trail to the left. updateFrame widens the hit
                                // box by the same slopeX.
                                if (ptype > 10) {
                                    tx2 = ptype - 10;
                                    if (tx2 > 6) {
                                        tx2 = 12 - tx2;
                                    }

                                    if (tx2 > 0) {
                                        tx2 <<= 2;
                                        renderer.drawRepeated(4, tx + 1 - tx2, ty + 1, tx2, 4, false, 0);
                                    }
                                }
                            } else {
                                continue;
                            }
                        } else if (type == 46) {
                            // Type 46 is drawn as a column of image 14 from its y down to 15
                            // pixels above the ground, with its body at that lower end.
                            y3 -= 15;
                            renderer.drawRepeated(14, tx, ty, y3 - ty, 7, true, 0);
                            ty = y3;
                        }

                        // While type 32 rises in state 1, it is clipped at its start line, 88 +
                        // bossOffsetY.
                        boolean clipped = type == 32 && ptype == 1;
                        if (clipped) SpriteBank.clipBottom = 88 + this.bossOffsetY;
                        // States 6 and 7 of boss type 34 draw only a blinking marker, at the left
                        // edge (flipped) for 6 and at x 114 for 7. It is shown on 5 of every 10
                        // ticks.
                        if (type == 34 && ptype > 5) {
                            char markerX;
                            int markerFlip;
                            if (ptype == 6) {
                                markerX = 0;
                                markerFlip = 1;
                            } else {
                                markerX = 114;
                                markerFlip = 0;
                            }

                            ty += 18;
                            if (GameCanvas.tick % 10 < 5) {
                                renderer.drawSprite(27, 0, markerX, ty, markerFlip);
                            }
                        } else {
                            // While type 30 is below y -12, a shape with all three points at x +
                            // 12, reaching from the top edge down to 12 below its y, is drawn
                            // above it.
                            if (type == 30 && ty > -12) {
                                tx2 = tx + 12;
                                GameCanvas.direct.drawTriangle(tx2, 0, tx2, ty + 12, tx2, 0, -1);
                            }

                            tx2 = 0;
                            // The last argument is 1 while bossMirrored is set, like the mirrored
                            // hit boxes in checkCollision.
                            if ((type == 33 || type == 34) && bossMirrored) tx2 = 1;

                            renderer.drawSprite(type2, frame, tx, ty, tx2);
                            if (clipped) SpriteBank.clipBottom = 0;
                        }
                    }
                }
            }
        } while(++i < l);

        boolean stunned = GameCanvas.state == 2;
        // Frames 15 to 29 fold back as 29 - frame, so 21 gives 8 and the value stays within 0 to
        // 14. The first argument is 5 in state 2 and 29 otherwise, the same as the images drawn
        // for the state 2 marker and for the player.
        if (frame != prevFrame) {
            int matAlpha = 29;
            if (stunned) matAlpha = 5;
            int frameAlpha = frame;
            if (frameAlpha >= 15) frameAlpha = 29 - frame;

            renderer.setAlpha(matAlpha, frameAlpha);
            prevFrame = frame;
        }

        renderer.drawSprite(29, pose, playerX, playerY, 0);
        if (stunned) {
            renderer.drawSprite(5, 0, playerX + 12, playerY - 2, 0);
        }

        // States 18 to 34 draw image 28 at 18 pixels right of and below the player.
        if (GameCanvas.state >= 18 && GameCanvas.state < 35) {
            renderer.drawSprite(28, 0, playerX + 18, playerY + 18, 0);
        }

        if (GameCanvas.state >= 17) return;


        // Six score digits, right-aligned and 5 pixels apart, ending at x 128; higher digits are
        // not shown, so 1234567 appears as 234567.
        int curScore = 0;
        int x = 128;
        int digit = GameCanvas.score;
        do {
            x -= 5;
            renderer.drawSprite(6, digit % 10, x, 0, 0);
            digit /= 10;
        } while(++curScore < 6);
        renderer.drawSprite(8, 0, 0, 107, 0);
        int weaponSlot = 0;
        int weaponCount = 92;

        do {
            byte w = weaponLevels[weaponSlot];
            if (w > 0) {
                // The weapon icon sits at its hudOffsets offset. The level digit appears only from
                // level 2 on, at x 92, 104 or 116.
                renderer.drawSprite(81 + weaponSlot, 0, 0 + this.hudOffsets[weaponSlot << 1], 107 + this.hudOffsets[(weaponSlot << 1) + 1], 0);
                if (w > 1) {
                    renderer.drawSprite(6, w, weaponCount, 107, 0);
                }
            }
            weaponCount += 12;
        } while (++weaponSlot < 3);

        // One image 38 per remaining hit, from x 43 in steps of 11.
        i = 0;
        int i1 = 43;
        if (hitsLeft > 0) do {
            renderer.drawSprite(38, 0, i1, 111, 0);
            i1 += 11;
            ++i;
        } while (i < hitsLeft);

        weaponSlot = 0;
        weaponCount = 30;

        // The count digit of each pickup type appears only from 2 upward, at x 30, 41, 52, 63 or
        // 74.
        do {
            byte count = collectedCounts[weaponSlot];
            if (count > 0) {
                // Pickup icons use bank images 30 to 34, the same as pickup types 1 to 5, with
                // offsets from hudOffsets pairs 3 to 7.
                renderer.drawSprite(30 + weaponSlot, 0, 0 + this.hudOffsets[(weaponSlot << 1) + 6], 107 + this.hudOffsets[(weaponSlot << 1) + 7], 0);
                if (count > 1) {
                    renderer.drawSprite(6, count, weaponCount, 115, 0);
                }
            }

            weaponCount += 11;
        } while(++weaponSlot < 5);

        // The lives digit is hidden once lives goes below 0.
        if (lives >= 0) {
            renderer.drawSprite(7, lives, 18, 116, 0);
        }

        // Image 9 is shown during states 9 to 15, from the boss spawn to its kill.
        if (GameCanvas.state >= 9 && GameCanvas.state < 16) {
            renderer.drawSprite(9, 0, 36, 103, 0);
        }
    }

    // Tests the hit boxes of the current frame of one sprite against those of another.
    private boolean checkCollision() {
        byte[] df = animFrames[hitType];
        byte[] nf = animFrames[hitOtherType];
        // df[hitBase] is the offset of the first sprite's box list for this frame. Its first byte
        // is the box count, and the loop then reads four bytes per box.
        int i = df[hitBase];
        int boxCount = df[i++];
        int otherStart = nf[hitOtherBase];
        byte otherBoxCount = nf[otherStart++];

        do {
            int d_x = hitOriginX + df[i++];
            int d_y = hitOriginY + df[i++];
            int d_x2 = d_x + df[i++];
            int d_y2 = d_y + df[i++];

            // Every box of the first sprite is tested against every box of the other sprite; the
            // first overlap returns true.
            int left = otherBoxCount;
            int j = otherStart;

            do {
                int e_x = nf[j++];
                int e_y = nf[j++];
                int e_x2 = e_x + nf[j++];
                int e_y2 = e_y + nf[j++];

                // Bosses 33 and 34 face the other way while bossMirrored is set, so their boxes
                // are flipped around x 84 or 85. For example, on type 33 a box from x 10 to 30
                // becomes 54 to 74.
                if (this.bossMirrored && (hitOtherType == 33 || hitOtherType == 34)) {
                    int dir = hitOtherType == 34 ? 85 : 84;
                    int ltemp = dir - e_x;
                    e_x = dir - e_x2;
                    e_x2 = ltemp;
                }

                // The widening applies only to the other sprite's last box. slopeX and slopeY are
                // non-zero only while a type 13 or type 46 sprite is updated, and those types
                // reach here only as the other side of a player test.
                if (left == 1) {
                    if (slopeX > 0) {
                        e_x -= slopeX << 2;
                    }

                    if (slopeY > 0) {
                        e_y2 += slopeY;
                    }
                }

                e_x += hitOtherX;
                e_x2 += hitOtherX;
                e_y += hitOtherY;
                e_y2 += hitOtherY;
                // Edges count as inclusive, so boxes that only touch still collide.
                if (d_x <= e_x2 && e_x <= d_x2 && d_y <= e_y2 && e_y <= d_y2) return true;
            } while(--left > 0);

            boxCount--;
        } while(boxCount > 0);

        return false;
    }

    /**
     * One game tick, in order: keep the player above the terrain, handle the player's state and
     * input, play the spawn script or boss setup, update and collide every sprite, award extra
     * lives, run a boss death, fire the weapon, and finally compact the freed slots.
     */
    public void updateFrame() {
        bossMirrored = false;
        // px becomes the lowest allowed playerY: 88 minus the terrain height under the point 14
        // pixels right of playerX, in world coordinates.
        int px = playerX + GameCanvas.back.scrollPos + 14;
        if (px >= 0) px = GameCanvas.terrainHeights[px >> 3];
        px = 88 - px;
        int py = playerY - px;
        // If rising terrain puts the player below that limit, it is pushed up by at most moveSpeed
        // per tick. With a limit of 60, playerY 70 and speed 4, playerY becomes 66.
        if (py > 0) {
            if (py > moveSpeed) py = moveSpeed;
            playerY -= py;
        }

        // State 8 steers by setting the input flags itself: toward x 48 and down to the ground.
        // When no flag is left set, it snaps to x 48 and moves on to state 17. For example, at x
        // 46 neither left (46 < 48) nor right (46 is not below 44) is set.
        if (GameCanvas.state == 8) {
            GameCanvas.up = false;
            GameCanvas.left = playerX >= 48;
            GameCanvas.right = playerX < 48 - moveSpeed;
            GameCanvas.down = playerY < px - moveSpeed;
            if (!GameCanvas.left && !GameCanvas.right && !GameCanvas.down) {
                playerX = 48;
                GameCanvas.count = 0;
                GameCanvas.state = 17;
                int n = 4;

                do {
                    this.collectedCounts[n] = 0;
                } while(--n >= 0);
            }
        }

        int type;
        switch(GameCanvas.state) {
            // States 1 and 11 flash for 40 ticks after a hit, then return to 0 or 10. They fall
            // through into the normal movement code.
            case 1:
            case 11:
                if (GameCanvas.tick - GameCanvas.levelStartTick >= 40) {
                    type = 0;
                    if (GameCanvas.state == 11) {
                        type = 10;
                    }

                    GameCanvas.state = type;
                }

                frame += 3;
                if (frame >= 30) {
                    frame = 0;
                }
            // The default case covers every state not listed, including 9, 10 and 15, so the
            // player can move during boss fights.
            case 0:
            default:
                if (GameCanvas.state != 1 && GameCanvas.state != 11) {
                    frame = 14;
                }

                // A step that would leave x 0 to 100 is undone, so the player stops at the last
                // position in range; at x 2 moving left by 4 it stays at 2.
                if (GameCanvas.left) {
                    playerX -= moveSpeed;
                    if (playerX < 0) {
                        playerX += moveSpeed;
                    }
                } else if (GameCanvas.right) {
                    playerX += moveSpeed;
                    if (playerX > 100) {
                        playerX -= moveSpeed;
                    }
                }

                // The pose alternates every 2 ticks: 3 and 4 going up, 5 and 6 going down, and 0,
                // 1, 2, 1 while level.
                if (GameCanvas.up) {
                    pose = 3 + (GameCanvas.tick >> 1 & 1);
                    playerY -= moveSpeed;
                    if (playerY < -3) {
                        playerY += moveSpeed;
                    }
                } else if (GameCanvas.down) {
                    pose = 5 + (GameCanvas.tick >> 1 & 1);
                    playerY += moveSpeed;
                    if (playerY > px) {
                        playerY -= moveSpeed;
                    }
                } else {
                    pose = GameCanvas.tick >> 1 & 3;
                    if (pose == 3) {
                        pose = 1;
                    }
                }

                // Cycles to the next weapon whose level is above 0. Weapons at level 0 are
                // skipped, and the current weapon can be chosen again if it is the only one owned.
                // Its fire delay is reloaded on the change.
                if (GameCanvas.changeWeapon) {
                    do {
                        ++weaponIndex;
                        if (weaponIndex == 3) {
                            weaponIndex = 0;
                        }

                        byte b = weaponLevels[weaponIndex];
                        if (b != 0) {
                            weaponLevelIndex = b - 1;
                            fireDelay = fireDelayTable[weaponIndex][weaponLevelIndex];
                            break;
                        }
                    } while(true);

                    GameCanvas.changeWeapon = false;
                }
                break;
            // In state 2 the player cannot move, as the input flags were cleared on the hit. After
            // 40 ticks from levelStartTick it returns to state 0.
            case 2:
                frame += 3;
                if (frame >= 30) {
                    frame = 0;
                }

                if (GameCanvas.tick - GameCanvas.levelStartTick >= 40) {
                    GameCanvas.state = 0;
                }

                pose = 7;
                break;
            // In state 3 the type 29 sprite holds the player until fire is pressed, which removes
            // it and returns to state 0.
            case 3:
                if (GameCanvas.fire) {
                    deactivateSprite(grabberSlot);
                    GameCanvas.state = 0;
                }

                pose = 12;
                break;
            // States 4 and 12 drop the player by moveSpeed per tick until it reaches the ground,
            // then go to 5 or 13.
            case 4:
            case 12:
                frame = 14;
                playerY += moveSpeed;
                if (playerY >= px) {
                    type = 5;
                    if (GameCanvas.state == 12) {
                        type = 13;
                    }

                    GameCanvas.state = type;
                }

                pose = 13;
                break;
            // frame counts down by 3 from 14, so it reaches 0 or less after 5 ticks. The player
            // then respawns off the left edge with 3 hits, or, with lives below 0, the game goes
            // to state 16.
            case 5:
            case 13:
                frame -= 3;
                if (frame <= 0) {
                    playerX = -28;
                    playerY = 35;
                    frame = 14;
                    hitsLeft = 3;
                    if (lives >= 0) {
                        type = 6;
                        if (GameCanvas.state == 13) {
                            type = 14;
                        }

                        GameCanvas.state = type;
                    } else {
                        host.playSound(1);
                        GameCanvas.count = 0;
                        GameCanvas.state = 16;
                        GameCanvas.messageStartTick = GameCanvas.tick;
                    }
                }

                pose = 13;
                break;
            // The player walks in 1 pixel per tick from x -28, reaching 0 after 28 ticks, then
            // starts the 40-tick flash of state 1 or 11.
            case 6:
            case 14:
                ++playerX;
                if (playerX == 0) {
                    type = 1;
                    if (GameCanvas.state == 14) {
                        type = 11;
                    }

                    GameCanvas.state = type;
                    GameCanvas.levelStartTick = GameCanvas.tick;
                }

                frame += 3;
                if (frame >= 30) {
                    frame = 0;
                }

                pose = GameCanvas.tick >> 1 & 3;
                if (pose == 3) {
                    pose = 1;
                }
                break;
            case 17:
            case 35:
                pose = 8;
                break;
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
                pose = 9 + (GameCanvas.tick >> 1 & 1);
        }

        // From state 16 on, only effect types 52 and up are updated.
        boolean effectsOnly = GameCanvas.state >= 16;
        switch(GameCanvas.state) {
            // The spawn script advances only in states 0 to 2. When stepCounter reaches 0, it
            // reads a count byte and spawns that many sprites, each at x 127.
            case 0:
            case 1:
            case 2:
                if (this.stepCounter == 0) {
                    int count = this.levelData[this.dataPos];
                    ++this.dataPos;

                    do {
                        byte spawnType = this.levelData[this.dataPos];
                        ++this.dataPos;
                        int spawnY = this.levelData[this.dataPos] << 3;
                        boolean onGround = false;
                        // Column of ground under the spawn point: the center of the new sprite in
                        // world pixels, divided by 8, plus 16 columns for the screen width. With
                        // scroll 400 and width 24, that is (412 >> 3) + 16 = 67.
                        int column = (GameCanvas.back.scrollPos + (SpriteBank.widths[spawnType + 29] >> 1) >> 3) + 16;
                        if (column < 0) column = 0;

                        // For these ground-bound types, the script y chooses only between two
                        // placements. A y at or below the ground puts the sprite at the ground
                        // line in state -128, so type 13 starts below it. Any higher y seats the
                        // sprite's bottom on the ground.
                        if (spawnType == 13 || spawnType == 20 || spawnType == 17 || spawnType == 19 || spawnType == 46 || spawnType == 57 || spawnType == 23 || spawnType == 22) {
                            int spawnHeight = SpriteBank.heights[spawnType + 29];
                            if (spawnType == 57) spawnHeight = 20;

                            int floor = 112 - GameCanvas.terrainHeights[column];
                            if (spawnY >= floor) {
                                spawnY = floor;
                                onGround = true;
                            } else {
                                spawnY = floor - spawnHeight;
                            }
                        }

                        // Type 57 raises the terrain by 20 in its column and the two columns to
                        // its left, matching the height of 20 it was given.
                        if (spawnType == 57) {
                            int col = column - 2;

                            do {
                                GameCanvas.terrainHeights[col] += 20;
                            } while(++col <= column);
                        }

                        // Moves past y and the spare byte.
                        this.dataPos += 2;
                        int slot = this.addSprite(spawnType, 127, spawnY);
                        // A full range gives slot 75, no sprite.
                        if (onGround && slot < 75) this.spriteState[slot] = -128;

                        // Type 14 starts with a countdown of 5 plus GameCanvas.randomInt(10),
                        // which its behaviour code counts down to its aimed shot.
                        if (spawnType == 14 && slot < 75) this.spriteState[slot] = (byte) (5 + GameCanvas.randomInt(10));
                    } while(--count > 0);

                    // The delay byte times 4, kept to 8 bits, is the ticks until the next group. A
                    // byte of 10 gives 40, and a byte of 70 gives 280 & 255 = 24.
                    this.stepCounter = 255 & this.levelData[this.dataPos] << 2;
                    ++this.dataPos;
                }

                --this.stepCounter;
                break;
            case 7:
                // Drops every sprite at once by zeroing the counts. It then calls the boss (state
                // 9), or ends the stage (state 8) once all pickups are collected and, on stage 4,
                // bossesBeaten is 3.
                this.spriteCount = 0;
                this.spriteCountBack = 0;
                this.freeCount = 0;

                int n = 0;
                do {
                    this.typeCounts[n] = 0;
                    ++n;
                } while(n < 5);

                GameCanvas.codeSuccess = false;
                GameCanvas.state = 9;
                if (this.pickupsLeft == 0 && (GameCanvas.stage < 4 || this.bossesBeaten == 3)) {
                    GameCanvas.state = 8;
                }
                break;
            case 9:
                // Runs once per boss; bossSlot 15 means none is spawned yet. On stage 4,
                // bossesBeaten picks bosses 0 to 2 as rematches, then boss 3.
                if (this.bossSlot == 15) {
                    type = GameCanvas.stage - 1;
                    boolean rematch = false;
                    if (type == 3) {
                        type = this.bossesBeaten;
                        rematch = type < 3;
                    }

                    // Example: on stage 4 with bossesBeaten 1, type becomes 1, a rematch, so boss
                    // type 32 spawns with 200, halved to 100 if GameCanvas.codeSuccess is set.
                    bossStartHealth = 700;
                    if (rematch) {
                        bossStartHealth = 200;
                    }

                    if (type == 0) {
                        if (rematch) {
                            renderer.loadLevel(-1);
                            this.targetY = 104;
                        } else {
                            bossStartHealth = 350;
                            this.targetY = 96;
                        }

                        // Boss type 31 enters from x 128 in state 1 and walks left until below x
                        // 60, which moves the game from state 9 to 10.
                        this.bossSlot = this.addSprite(31, 128, 37);
                        this.debrisWidth = 77;
                        this.debrisHeight = 55;
                        this.spriteState[this.bossSlot] = 1;
                        bossHealth = bossStartHealth;
                    } else if (type == 1) {
                        if (rematch) {
                            renderer.unloadLevel(-1);
                            renderer.loadLevel(-2);
                            this.bossOffsetY = 8;
                        } else {
                            this.bossOffsetY = 0;
                        }

                        // Boss type 32 starts at y 88 + bossOffsetY in state 1 and rises to 20 +
                        // bossOffsetY before the fight state begins.
                        this.bossSlot = this.addSprite(32, 75, 88 + this.bossOffsetY);
                        this.debrisWidth = 36;
                        this.debrisHeight = 56;
                        this.spriteState[this.bossSlot] = 1;
                        bossHealth = bossStartHealth;
                    } else if (type == 2) {
                        if (rematch) {
                            renderer.unloadLevel(-2);
                            this.bossOffsetY = 8;
                        } else {
                            renderer.unloadLevel(3);
                            this.bossOffsetY = 0;
                        }

                        renderer.loadLevel(-3);
                        this.bossSlot = this.addSprite(33, 128, 16 + this.bossOffsetY);
                        this.debrisWidth = 72;
                        this.debrisHeight = 66;
                        this.spriteState[this.bossSlot] = 1;
                        this.shotTargetX = 70;
                        bossHealth = bossStartHealth;
                    } else {
                        renderer.unloadLevel(-3);
                        renderer.loadLevel(-4);
                        // Boss type 34 starts its vertical sweep 2 pixels per tick downward.
                        this.bossSlot = this.addSprite(34, 128, 25);
                        this.debrisWidth = 73;
                        this.debrisHeight = 43;
                        this.spriteState[this.bossSlot] = 1;
                        this.shotTargetX = 75;
                        bossHealth = bossStartHealth;
                        this.sweepDirection = 2;
                    }

                    if (GameCanvas.codeSuccess) bossHealth >>= 1;
                }
                break;
            default:
                break;
        }

        // moveSpeed is reset before the sprite pass, so boss type 34 can lower it here for the
        // player's next move.
        this.moveSpeed = 4;
        int i = 0;
        // l is fixed before the pass, so back-range sprites added during it are first updated next
        // tick. Front-range additions raise spriteCount and are still reached in this pass.
        int l = 15 + this.spriteCountBack;
        int k = 1;

        do {
            if (k != 0 && i == this.spriteCount) {
                k = 0;
                i = 15;
                if (this.spriteCountBack == 0) break;
            }

            type = this.spriteType[i];
            if (type >= 58) {
                continue;
            }

            if (effectsOnly && type < 52) {
                continue;
            }

            int x = this.spriteX[i];
            int y = this.spriteY[i];
            int vx = this.spriteVX[i];
            int vy = this.spriteVY[i];
            int typeIdx = type + 29;
            short width = SpriteBank.widths[typeIdx];
            short height = SpriteBank.heights[typeIdx];
            int ptype = this.spriteState[i];
            byte framex = 0;
            this.slopeX = 0;
            this.slopeY = 0;
            // World x of the sprite's center, clamped to 0 to 1535 so the column (x >> 3) stays
            // within 0 to 191.
            int worldX = GameCanvas.back.scrollPos + x + (width >> 1);
            if (worldX < 0) {
                worldX = 0;
            } else if (worldX >= 1536) {
                worldX = 1535;
            }

            int groundY = 112 - GameCanvas.terrainHeights[worldX >> 3];
            boolean submerged = false;
            boolean startedBelow = false;
            // A type 13 with bit 7 set uses the terrain line itself as its ground, and
            // startedBelow records which side it began on. Other sprites use the terrain line
            // minus their height, so groundY is where their top rests.
            if (type == 13 && (ptype & 128) != 0) {
                ptype &= 127;
                submerged = true;
                startedBelow = y >= groundY;
            } else {
                groundY -= height;
            }

            // 1: falling, 2 and 3: bobbing up and down
            int motion = 0;
            // Front-range types (9 to 34) are handled here and back-range types in the else
            // branch; only back-range player shots test against enemies.
            if (k != 0) {
                switch(type) {
                    case 10:
                    case 11:
                    case 12:
                        // Types 10 to 12 turn back at x 80 or less, and are removed once they move
                        // right to x 128.
                        if (vx < 0) {
                            if (x <= 80) {
                                vx = -vx;
                            }
                        } else if (x >= 128) {
                            this.deactivateSprite(i);
                            continue;
                        }

                        // After being shot, the state counts 1, 2, 3 and the sprite is removed at
                        // 3, two ticks after the hit.
                        if (ptype > 0) {
                            ++ptype;
                            if (ptype == 3) {
                                this.deactivateSprite(i);
                                continue;
                            }
                        }

                        framex = (byte) ptype;
                        break;
                    case 13:
                        // States 0 to 6 loop, except at x 32, 64 or 96 where it jumps to 8. States
                        // 8 and 9 wind up, and state 10 launches it with vy -8 (-12 from below
                        // ground). Under motion 1, vy -8 climbs 8 + 7 + ... + 1 = 36 pixels before
                        // falling.
                        if (ptype < 7) {
                            if (x == 32 || x == 64 || x == 96) {
                                ptype = 8;
                            } else {
                                ++ptype;
                                if (ptype == 7) ptype = 0;
                            }

                            if (ptype >= 5) framex = 1;
                        } else if (ptype < 10) {
                            framex = 1;
                            ++ptype;
                            if (ptype == 10) {
                                motion = 1;
                                vy = -8;
                                if (submerged) vy = -12;

                                framex = 2;
                            }
                        } else {
                            // While airborne the state rises to at most 22, driving the trail
                            // width in slopeX and in drawFrame. On reaching groundY it lands and
                            // returns to state 0.
                            if (ptype < 22) ++ptype;
                            this.slopeX = ptype - 10;
                            if (this.slopeX > 6) this.slopeX = 12 - this.slopeX;

                            if (y >= groundY) {
                                y = groundY;
                                vy = 0;
                                ptype = 0;
                            } else {
                                motion = 1;
                                framex = 2;
                            }
                        }
                        break;
                    case 14:
                    case 18: {
                        // Types 14 and 18 behave in two ways. From state 9 on, they count up to
                        // 15, then fly straight left at speed 2. Before that, with GameCanvas.difficulty
                        // above 0, they count down and fire one aimed type 44 shot at 0.
                        if (ptype > 0) {
                            if (GameCanvas.state >= 9) {
                                ++ptype;
                                if (ptype == 15) {
                                    vx = -2;
                                    vy = 0;
                                }
                            } else if (GameCanvas.difficulty > 0) {
                                --ptype;
                                if (ptype == 0) {
                                    int shot = this.addSprite(44, x - 8, y + 7);
                                    // The aim uses the horizontal gap to a point 14 pixels from
                                    // playerX and the vertical gap to the player's y + 15. The
                                    // vertical speed is 4 times dy / dx, kept within -4 to 4, and
                                    // stays 0 when dx is not positive. For example, dx 64 and dy
                                    // 25 give 100 / 64 = 1.
                                    int dx = x - playerX + 14;
                                    int dy = playerY + 15 - y;
                                    int slope = 0;
                                    if (dx > 0) {
                                        slope = (dy << 2) / dx;
                                        if (slope < -4) {
                                            slope = -4;
                                        } else if (slope > 4) {
                                            slope = 4;
                                        }
                                    }

                                    this.spriteVY[shot] = (byte) slope;
                                }
                            }
                        }

                        // Type 14 switches frame every tick and type 18 every 2 ticks.
                        int phase = GameCanvas.tick;
                        if (type == 18) {
                            phase >>= 1;
                        }

                        framex = (byte)(phase & 1);
                        break;
                    }
                    case 15:
                    case 26:
                        motion = 2;
                        break;
                    case 16:
                        motion = 3;
                        // When GameCanvas.randomInt(100) is below 3, it drops a type 35 shot,
                        // which puts the player into state 2 on contact.
                        if (GameCanvas.randomInt(100) < 3) {
                            this.addSprite(35, x - 6, y + 10);
                        }

                        framex = (byte)(GameCanvas.tick >> 1 & 3);
                        if (framex == 3) {
                            framex = 1;
                        }
                        break;
                    case 17:
                        // State 0 waits on a random roll; state 1 lasts one tick, then state 2
                        // fires a type 38 shot, which falls under motion 1, and returns to 0.
                        if (ptype == 0) {
                            framex = 2;
                            if (GameCanvas.randomInt(100) < 3) {
                                ++ptype;
                            }
                        } else if (ptype == 1) {
                            ++ptype;
                        } else {
                            framex = 1;
                            this.addSprite(38, x - 11, y - 10);
                            ptype = 0;
                        }
                        break;
                    case 19:
                        // Like type 17, but with a two-tick windup (states 1 and 2) before the
                        // type 37 shot.
                        if (ptype == 0) {
                            if (GameCanvas.randomInt(100) < 3) ++ptype;
                        } else if (ptype < 3) {
                            framex = 1;
                            ++ptype;
                        } else {
                            this.addSprite(37, x - 12, y - 12);
                            ptype = 0;
                        }
                        break;
                    case 20:
                        // It wakes at x below 90. Below x 80 it starts rising at 2 pixels per tick
                        // and cycles frames 2, 3, 4, 3. At state 22 it stops counting and bobs
                        // with motion 2.
                        if (ptype == 0) {
                            if (x < 90) ++ptype;
                        } else if (ptype == 1) {
                            framex = 1;
                            if (x < 80) {
                                ++ptype;
                                vy = -2;
                            }
                        } else {
                            framex = (byte)((GameCanvas.tick >> 1 & 3) + 2);
                            if (framex == 5) {
                                framex = 3;
                            }

                            if (ptype == 22) {
                                motion = 2;
                            } else {
                                ++ptype;
                            }
                        }
                        break;
                    case 22:
                    case 23:
                        if (ptype == 0) {
                            if (GameCanvas.randomInt(100) < 3) {
                                ++ptype;
                            }
                        } else if (ptype == 1) {
                            framex = 1;
                            ++ptype;
                        } else {
                            framex = 2;
                            // Every other roll of GameCanvas.randomInt(2) throws the type 39 shot
                            // upward at -6 with state 1, which makes it fall under gravity.
                            int shot = this.addSprite(39, x - 6, y - 6);
                            if (GameCanvas.randomInt(2) != 0) {
                                this.spriteVY[shot] = -6;
                                this.spriteState[shot] = 1;
                            }

                            ptype = 0;
                        }
                        break;
                    case 24:
                        motion = 3;
                        framex = (byte)(GameCanvas.tick >> 1 & 1);
                        if (GameCanvas.randomInt(100) < 3) {
                            this.addSprite(40, x - 13, y + 2);
                        }
                        break;
                    case 25:
                        framex = (byte)(GameCanvas.tick >> 1 & 1);
                        if (GameCanvas.randomInt(100) < 3) {
                            this.addSprite(42, x - 5, y + 9);
                        }
                        break;
                    case 27:
                        framex = (byte)(GameCanvas.tick >> 1 & 1);
                        if (GameCanvas.randomInt(100) < 3) {
                            this.addSprite(43, x - 12, y + 0);
                        }
                        break;
                    case 28:
                        motion = 3;
                        // tick % 6 & 254 gives frames 0, 0, 2, 2, 4, 4; firing adds 1 to show the
                        // odd frame.
                        framex = (byte)(GameCanvas.tick % 6 & 254);
                        if (GameCanvas.randomInt(100) < 3) {
                            ++framex;
                            this.addSprite(48, x - 13, y + 15);
                        }
                        break;
                    case 30:
                        // Type 30 starts with the grabber's y as its state, moves down until it
                        // reaches that y, then reverses and is removed once above y -18.
                        if (vy > 0) {
                            if (y >= ptype) {
                                ptype = 0;
                                vy = -vy;
                            }
                        } else if (y <= -18) {
                            this.deactivateSprite(i);
                            continue;
                        }
                        break;
                    case 31:
                        if (ptype == 0) {
                            // Boss 31 starts an attack only as the sole front sprite, with no
                            // enemy shots alive, before state 12 and while not dying. roll is
                            // GameCanvas.randomInt(30). 0 paces left (states 1 to 4), or right (5
                            // to 8) when below x 60. 1 fires three shots, 2 releases three type 14
                            // sprites, 3 fires two beams; other values do nothing.
                            if (this.spriteCount == 1 && this.enemyShotCount == 0 && GameCanvas.state < 12 && this.deathTimer == 0) {
                                int roll = GameCanvas.randomInt(30);
                                if (roll == 0) {
                                    ptype = 1;
                                    if (x < 60) {
                                        ptype = 5;
                                    }
                                } else if (roll == 1) {
                                    ptype = 9;
                                } else if (roll == 2) {
                                    ptype = 23;
                                } else if (roll == 3) {
                                    ptype = 35;
                                    this.shotLimitY = playerY + 15;
                                    if (this.deathTimer == 0) {
                                        this.nextSlot = this.addSprite(45, playerX + 7, targetY);
                                        this.lastSlot = this.addSprite(45, playerX + 52, targetY);
                                    }
                                }
                            }
                        } else if (ptype < 35) {
                            // States 1 to 4 and 5 to 8 loop as walk cycles. States 10 to 22 fire
                            // type 36 at y 10, 45 and 80 on states 14, 18 and 22. States 24 to 34
                            // release the three type 14 sprites at 34. Reaching 23 or 35 returns
                            // it to state 0.
                            ++ptype;
                            if (ptype == 5) {
                                ptype = 1;
                            } else if (ptype == 9) {
                                ptype = 5;
                            } else if (ptype != 23 && ptype != 35) {
                                if (this.deathTimer == 0) {
                                    if (ptype == 14) {
                                        this.addSprite(36, x - 14, 10);
                                    } else if (ptype == 18) {
                                        this.addSprite(36, x - 14, 45);
                                    } else if (ptype == 22) {
                                        this.addSprite(36, x - 14, 80);
                                    } else if (ptype == 34) {
                                        int xtmp = x + 30;
                                        this.addSprite(14, xtmp, 32);
                                        int shot = this.addSprite(14, xtmp, 32);
                                        // The two extra type 14 sprites move straight up and down
                                        // at speed 2 with state 1. Since state 9 is reached by
                                        // then, type 14 counts them to 15 and sends them left.
                                        this.spriteVX[shot] = 0;
                                        this.spriteVY[shot] = -2;
                                        this.spriteState[shot] = 1;
                                        shot = this.addSprite(14, xtmp, 32);
                                        this.spriteVX[shot] = 0;
                                        this.spriteVY[shot] = 2;
                                        this.spriteState[shot] = 1;
                                    }
                                }
                            } else {
                                ptype = 0;
                            }

                            // Walking left ends below x 60, which on the entrance also moves state
                            // 9 to 10; walking right ends at x 80.
                            if (ptype > 0) {
                                if (ptype < 5) {
                                    x -= 2;
                                    if (x < 60) {
                                        ptype = 0;
                                        if (GameCanvas.state == 9) {
                                            GameCanvas.state = 10;
                                        }
                                    }
                                } else if (ptype < 9) {
                                    x += 2;
                                    if (x >= 80) {
                                        ptype = 0;
                                    }
                                }
                            }
                        } else if (this.nextSlot == 75) {
                            ptype = 0;
                        }

                        framex = this.animTableA[ptype];
                        break;
                    case 32:
                        // Boss 32 acts under the same conditions as boss 31, with roll from
                        // GameCanvas.randomInt(20). 0 starts states 2 to 12, firing type 47 at 11.
                        // 1 starts states 14 to 35, firing type 38 at 22, 28 and 34.
                        if (ptype == 0) {
                            if (this.spriteCount == 1 && this.enemyShotCount == 0 && GameCanvas.state < 12 && this.deathTimer == 0) {
                                int roll = GameCanvas.randomInt(20);
                                if (roll == 0) {
                                    ptype = 2;
                                } else if (roll == 1) {
                                    ptype = 13;
                                }
                            }
                        } else if (ptype == 1) {
                            // During the entrance it rises until y 20 + bossOffsetY.
                            if (y <= 20 + this.bossOffsetY) {
                                y = 20 + this.bossOffsetY;
                                vy = 0;
                                ptype = 0;
                                if (GameCanvas.state == 9) {
                                    GameCanvas.state = 10;
                                }
                            }
                        } else if (++ptype != 13 && ptype != 36) {
                            if (ptype == 11 && this.deathTimer == 0) {
                                int shot = this.addSprite(47, 75, 18 + this.bossOffsetY);
                                // Horizontal speed is -2 minus GameCanvas.randomInt(7).
                                this.spriteVX[shot] = (byte)(-2 - GameCanvas.randomInt(7));
                            } else if (this.deathTimer == 0) {
                                if (ptype == 22) {
                                    int shot = this.addSprite(38, 75, 24 + this.bossOffsetY);
                                    // The three type 38 shots are thrown ever shorter: (-5, -6),
                                    // (-3, -4), then (-1, -2), each falling under motion 1.
                                    this.spriteVX[shot] = -5;
                                    this.spriteVY[shot] = -6;
                                } else if (ptype == 28) {
                                    int shot = this.addSprite(38, 75, 24 + this.bossOffsetY);
                                    this.spriteVX[shot] = -3;
                                    this.spriteVY[shot] = -4;
                                } else if (ptype == 34) {
                                    int shot = this.addSprite(38, 75, 24 + this.bossOffsetY);
                                    this.spriteVX[shot] = -1;
                                    this.spriteVY[shot] = -2;
                                }
                            }
                        } else {
                            ptype = 0;
                        }

                        framex = this.animTableB[ptype];
                        break;
                    case 33:
                        if (ptype == 0) {
                            if (this.spriteCount == 1 && this.enemyShotCount == 0 && GameCanvas.state < 12 && this.deathTimer == 0) {
                                // Type 33 acts with a 1 in 20 chance per frame. When the player is
                                // low (y at least 37 + bossOffsetY), it walks right off screen to
                                // return at speed 8. Otherwise it dashes (state 21) to 22 pixels
                                // left of the player. A roll of 1 fires type 41 at states 31, 36
                                // and 41 and ends at 43.
                                int roll = GameCanvas.randomInt(20);
                                if (roll == 0) {
                                    if (playerY >= 37 + this.bossOffsetY) {
                                        ptype = 5;
                                        vx = 2;
                                        this.shotTargetX = 128;
                                    } else {
                                        ptype = 21;
                                        this.shotTargetX = playerX - 22;
                                        if (this.shotTargetX >= x) {
                                            vx = 8;
                                        } else {
                                            vx = -8;
                                        }
                                    }
                                } else if (roll == 1) {
                                    ptype = 29;
                                }
                            }
                        } else {
                            // States 9, 14, 15, 20, 21 and 28 hold until the boss reaches
                            // shotTargetX; all others count up. 1 to 4 and 5 to 8 are walk loops.
                            // 14 and 20 launch a dash off screen at speed 8. 28 walks back toward
                            // x 70, from the side it is on.
                            if (ptype != 9 && ptype != 14 && ptype != 15 && ptype != 20 && ptype != 21 && ptype != 28) {
                                ++ptype;
                                if (ptype == 5) {
                                    ptype = 1;
                                } else if (ptype == 9) {
                                    ptype = 5;
                                } else if (ptype == 14) {
                                    vx = 8;
                                    this.shotTargetX = 128;
                                } else if (ptype == 20) {
                                    vx = -8;
                                    this.shotTargetX = -69;
                                } else if (ptype == 28) {
                                    this.shotTargetX = 70;
                                    if (x < 70) {
                                        ptype = 5;
                                        vx = 2;
                                    } else {
                                        ptype = 1;
                                        vx = -2;
                                    }
                                }
                            }

                            // The attack started by roll 1 runs states 29 to 42, firing type 41 at
                            // 31, 36 and 41; state 43 returns it to 0.
                            if (this.deathTimer == 0) {
                                if (ptype == 31) {
                                    int shot = this.addSprite(41, 63, 66 + this.bossOffsetY);
                                    this.spriteVY[shot] = 0;
                                } else if (ptype == 36) {
                                    this.addSprite(41, 63, 66 + this.bossOffsetY);
                                } else if (ptype == 41) {
                                    int shot = this.addSprite(41, 63, 66 + this.bossOffsetY);
                                    this.spriteVX[shot] = 0;
                                }
                            }

                            if (ptype == 43) {
                                ptype = 0;
                            } else if ((ptype > 0 && ptype < 10 || ptype == 14 || ptype == 15 || ptype == 20 || ptype == 21 || ptype == 28) && ((vx >= 0) ^ (x < this.shotTargetX))) {
                                x = this.shotTargetX;
                                // Arriving at x 128 after walking off right, it either dashes back
                                // left at the player (state 9) when playerX is below 50, or
                                // reappears at x -69 and dashes right (state 15). Arriving at x 70
                                // ends the walk.
                                if (ptype < 9) {
                                    if (x == 128) {
                                        if (playerX < 50) {
                                            ptype = 9;
                                            vx = -8;
                                            this.shotTargetX = playerX + 0;
                                        } else {
                                            x = -69;
                                            ptype = 15;
                                            vx = 8;
                                            this.shotTargetX = playerX - 58;
                                        }
                                    } else {
                                        ptype = 0;
                                        vx = 0;
                                        if (GameCanvas.state == 9) {
                                            GameCanvas.state = 10;
                                        }
                                    }
                                } else if (ptype != 9 && ptype != 15) {
                                    // State 21 first stops (vx 0), then on the next arrival check
                                    // advances to 22, counting on to 28. States 14 and 20 re-enter
                                    // from x 128 walking left toward 70.
                                    if (ptype != 14 && ptype != 20) {
                                        if (ptype == 21) {
                                            if (vx != 0) {
                                                vx = 0;
                                            } else {
                                                ++ptype;
                                            }
                                        }
                                    } else {
                                        x = 128;
                                        vx = -2;
                                        this.shotTargetX = 70;
                                        ptype = 1;
                                    }
                                } else {
                                    // States 9 and 15 stop on arrival and count on, to 14 or 20,
                                    // before dashing away.
                                    vx = 0;
                                    ++ptype;
                                }
                            }
                        }

                        this.bossMirrored = ptype > 14 && ptype <= 20;
                        framex = this.animTableC[ptype];
                        break;
                    case 34: {
                        // bob gives 0, 1, 2, 1 over successive pairs of ticks and is added to
                        // every frame above 0.
                        int aimY = playerY + 0;
                        int bob = (GameCanvas.tick >> 1) % 4;
                        if (bob == 3) bob = 1;

                        if (ptype == 0) {
                            int dy = y - aimY;
                            // In state 0 it sweeps between y 0 and 73, reversing sweepDirection at
                            // either end.
                            if (this.sweepDirection < 0 && y < 0 || this.sweepDirection >= 0 && y >= 73) {
                                this.sweepDirection = -this.sweepDirection;
                            }

                            // It acts only when the player's y is within -15 to 14 of its own.
                            // roll is GameCanvas.randomInt(5): 0 lunges left at the player when
                            // playerX is below 75, 1 holds still (state 2), 2 and 3 fire a type 48
                            // shot at -6, and 4 moves right off screen.
                            if (GameCanvas.state < 12 && this.deathTimer == 0 && dy >= -15 && dy < 15) {
                                int roll = GameCanvas.randomInt(5);
                                if (roll == 0) {
                                    if (playerX < 75) {
                                        ptype = 1;
                                        this.shotTargetX = playerX;
                                        vx = -4;
                                        vy = 0;
                                    }
                                } else if (roll == 1) {
                                    ptype = 2;
                                    this.stateTick = GameCanvas.tick;
                                    vy = 0;
                                } else if (roll != 2 && roll != 3) {
                                    if (roll == 4) {
                                        ptype = 1;
                                        this.shotTargetX = 128;
                                        vx = 4;
                                        vy = 0;
                                    }
                                } else {
                                    ptype = 3;
                                    if (this.deathTimer == 0) {
                                        int shot = this.addSprite(48, x - 13, y + 15);
                                        this.spriteVX[shot] = -6;
                                    }
                                }
                            }

                            if (vy != 0) {
                                vy = this.sweepDirection;
                            }
                        } else if (ptype == 1) {
                            // Arrival uses the same reached-or-passed test as boss 33. After a
                            // lunge at the player (target below 75), it turns back toward 75.
                            // After leaving at 128, it waits off one side in state 6 or 7 at the
                            // player's height. Back at 75, it resumes sweeping, which also moves
                            // state 9 to 10.
                            if ((vx >= 0) ^ (x < this.shotTargetX)) {
                                if (this.shotTargetX < 75) {
                                    vx = -vx;
                                    this.shotTargetX = 75;
                                } else if (this.shotTargetX > 75) {
                                    if (GameCanvas.randomInt(2) == 0) {
                                        ptype = 6;
                                        x = -85;
                                    } else {
                                        ptype = 7;
                                        x = 128;
                                    }

                                    this.stateTick = GameCanvas.tick;
                                    y = aimY;
                                    vx = 0;
                                } else {
                                    vx = 0;
                                    vy = this.sweepDirection;
                                    ptype = 0;
                                    if (GameCanvas.state == 9) {
                                        GameCanvas.state = 10;
                                    }
                                }
                            }
                        } else if (ptype == 2) {
                            // While held in state 2, the player is slowed to 2 pixels per tick;
                            // after 33 ticks it lunges at the player.
                            this.moveSpeed = 2;
                            if (GameCanvas.tick - this.stateTick >= 33) {
                                ptype = 1;
                                this.shotTargetX = playerX;
                                vx = -4;
                            }
                        } else if (ptype == 3) {
                            ptype = 0;
                        } else if (ptype == 4) {
                            // In state 4 it charges from the left at speed 12, turns back at x 43,
                            // and once past x -85 re-enters from 128 toward 75.
                            this.bossMirrored = true;
                            if (vx >= 0) {
                                if (x >= 43) vx = -vx;
                            } else if (x < -85) {
                                ptype = 1;
                                x = 128;
                                vx = -4;
                                this.shotTargetX = 75;
                            }
                        } else if (ptype == 5) {
                            // In state 5 it charges from the right at -12, turns back past x 0,
                            // and once at x 128 re-enters toward 75.
                            if (vx < 0) {
                                if (x < 0) vx = -vx;
                            } else if (x >= 128) {
                                ptype = 1;
                                x = 128;
                                vx = -4;
                                this.shotTargetX = 75;
                            }
                        } else if (ptype == 6) {
                            // States 6 and 7 wait 30 ticks, while drawFrame blinks the side
                            // marker, then charge right (state 4) or left (state 5).
                            if (GameCanvas.tick - this.stateTick >= 30) {
                                vx = 12;
                                ptype = 4;
                            }
                        } else if (GameCanvas.tick - this.stateTick >= 30) {
                            vx = -12;
                            ptype = 5;
                        }

                        framex = this.animTableD[ptype];
                        if (framex > 0) framex += bob;
                        break;
                    }
                    default:
                        break;
                }
            } else {
                switch(type) {
                    case 21:
                    case 41:
                        // Types 21 and 41 are removed once fully above the top edge.
                        if (y <= -height) {
                            this.deactivateSprite(i);
                            continue;
                        }
                        break;
                    case 38:
                    case 47:
                        motion = 1;
                        break;
                    case 39:
                        if (ptype != 0) {
                            motion = 1;
                        }
                        break;
                    case 45:
                        // A beam rises until above shotLimitY, then falls; at targetY it is
                        // removed and nextSlot is reset to 75, which ends boss 31's beam state.
                        if (vy < 0) {
                            if (y < this.shotLimitY) vy = -vy;
                        } else if (y >= this.targetY) {
                            this.deactivateSprite(i);
                            this.nextSlot = 75;
                            continue;
                        }
                        break;
                    case 46:
                        // slopeY stretches the hit box down to the ground, matching the column
                        // drawn under type 46; the sprite bounces between y 0 and 15 above the
                        // ground.
                        this.slopeY = groundY - y;
                        if (vy < 0) {
                            if (y < 0) {
                                vy = -vy;
                            }
                        } else if (y >= groundY - 15) {
                            vy = -vy;
                        }
                        break;
                    case 50:
                        // A weapon 1 shot flies straight for five ticks, then each tick takes a
                        // vertical step of -4, 0 or 4 toward the nearest enemy on the side it is
                        // flying to.
                        if (ptype < 5) ++ptype; else vy = this.findNearestOffset(i, vx < 0);
                        break;
                    case 51:
                        // A weapon 2 shot survives six updates and is removed on the seventh.
                        ++ptype;
                        if (ptype == 7) {
                            this.deactivateSprite(i);
                            continue;
                        }
                        break;
                    case 52:
                    case 53:
                    case 54:
                        // Types 52 to 54 show frame 1 for one tick, then are removed.
                        ++ptype;
                        if (ptype == 2) {
                            this.deactivateSprite(i);
                            continue;
                        }

                        framex = (byte) ptype;
                        break;
                    case 55:
                        ++ptype;
                        if (ptype == 3) {
                            this.deactivateSprite(i);
                            continue;
                        }

                        framex = (byte) ptype;
                        break;
                    case 56:
                        // Type 56 toggles between frames 0 and 1 every tick and is removed only by
                        // the movement checks below.
                        ptype = 1 - ptype;
                        framex = (byte) ptype;
                        break;
                    case 57:
                        // Type 57 waits for a roll of GameCanvas.randomInt(100) below 3,
                        // alternates frames 1 and 2 over states 1 to 6, then releases a type 21
                        // sprite above it.
                        if (ptype == 0) {
                            if (GameCanvas.randomInt(100) < 3) {
                                ++ptype;
                            }
                        } else if (ptype < 7) {
                            framex = (byte)((ptype - 1 & 1) + 1);
                            ++ptype;
                        } else {
                            this.addSprite(21, x + 12, y - 9);
                            ptype = 0;
                        }
                        break;
                    default:
                        break;
                }

                // Player shots against enemies.
                if (type >= 49 && type < 52) {
                    int target = 0;
                    int hits = 0;
                    if (this.spriteCount > 0) {
                        // The shot type and this tick's frame select its hit boxes, and each
                        // front-range slot is tested in turn.
                        this.hitType = type;
                        this.hitBase = framex;
                        this.hitOriginX = x;
                        this.hitOriginY = y;

                        do {
                            this.hitOtherType = this.spriteType[target];
                            if (this.hitOtherType != 58) {
                                byte targetState = this.spriteState[target];
                                // Types 9 to 12 can be hit only while their state is 0 or less,
                                // that is before their first hit.
                                if (this.hitOtherType >= 13 || targetState <= 0) {
                                    this.hitOtherBase = this.spriteAnim[target];
                                    this.hitOtherX = this.spriteX[target];
                                    this.hitOtherY = this.spriteY[target];
                                    // Type 20 cannot be hit before it wakes, and type 29 only
                                    // while its state is 0 or less.
                                    if (this.checkCollision() && (this.hitOtherType != 20 || targetState != 0) && (this.hitOtherType != 29 || targetState <= 0)) {
                                        // Shot types 49, 50 and 51 leave blasts of types 52, 53
                                        // and 54.
                                        int blastType = type - 49 + 52;
                                        int targetIdx = this.hitOtherType + 29;
                                        int blastIdx = blastType + 29;
                                        short targetW = SpriteBank.widths[targetIdx];
                                        short blastW = SpriteBank.widths[blastIdx];
                                        short targetH = SpriteBank.heights[targetIdx];
                                        short blastH = SpriteBank.heights[blastIdx];
                                        boolean isBoss = this.hitOtherType >= 31;
                                        int hp = this.spriteHealth[target];
                                        // A boss's hit points are kept in bossHealth, not in
                                        // spriteHealth.
                                        if (isBoss) hp = bossHealth;

                                        this.deactivateSprite(i);
                                        // Damage is the weapon's weaponDamage at its current level.
                                        int remaining = hp - this.weaponDamage[type - 49];
                                        if (remaining <= 0) {
                                            this.host.playSound(3);
                                            // A boss kill sets state 15, adds its points, and
                                            // starts the debris burst (deathTimer 1). The last
                                            // stage-4 boss (bossesBeaten 3) skips the burst and the
                                            // points and goes to state 8.
                                            if (isBoss) {
                                                GameCanvas.state = 15;
                                                // Points are bytes 2 and 3 of the record,
                                                // little-endian; bytes 244 and 1 give 244 + 256 =
                                                // 500.
                                                lastPoints = (this.spriteData[this.hitOtherType][2] & 255) | (this.spriteData[this.hitOtherType][3] & 255) << 8;
                                                ++this.deathTimer;
                                                if (this.bossesBeaten == 3) {
                                                    this.deathTimer = 0;
                                                    GameCanvas.finalLevel = true;
                                                    GameCanvas.state = 8;
                                                } else {
                                                    GameCanvas.score += lastPoints;
                                                    ++killCount;
                                                }

                                                this.nextSlot = 75;
                                                this.lastSlot = 75;
                                                // A boss kill counts twice in hits, which makes the
                                                // code after this loop clear the board.
                                                ++hits;
                                            } else if (this.hitOtherType < 13) {
                                                // For types 9 to 12 the kill only raises the state:
                                                // type 9 becomes visible and collectable. Types 10
                                                // to 12 start vanishing and leave a type 56 effect
                                                // plus a weapon pickup of type 6, 7 or 8, their own
                                                // type minus 4.
                                                if (targetState == 0) {
                                                    this.spriteState[target]++;
                                                    if (this.hitOtherType >= 10) {
                                                        this.addSprite(56, this.hitOtherX + 4, this.hitOtherY + 3);
                                                        this.addSprite(-4 + this.hitOtherType, this.hitOtherX + 5, this.hitOtherY + 5);
                                                    }
                                                }
                                            } else {
                                                // Points are doubled when GameCanvas.difficulty is 2, as hit
                                                // points were.
                                                lastPoints = (this.spriteData[this.hitOtherType][2] & 255) | (this.spriteData[this.hitOtherType][3] & 255) << 8;
                                                if (GameCanvas.difficulty == 2) {
                                                    lastPoints <<= 1;
                                                }

                                                GameCanvas.score += lastPoints;
                                                if (this.hitOtherType != 21) {
                                                    ++killCount;
                                                }

                                                this.deactivateSprite(target);
                                                int centerX = this.hitOtherX + (targetW >> 1);
                                                int centerY = this.hitOtherY + (targetH >> 1);
                                                // The blast is centered on the destroyed sprite's
                                                // center.
                                                this.addSprite(blastType, centerX - (blastW >> 1), centerY - (blastH >> 1));
                                                // A drop needs pickups left and the shot's world x
                                                // below 1408. Between 1280 and 1407 the drop is
                                                // forced while pickupsToDrop is above 0; else it
                                                // is a dropChance-percent chance. Only types whose
                                                // collected plus live count is below their limit are
                                                // eligible.
                                                if (this.pickupsLeft > 0 && worldX < 1408 && (this.pickupsToDrop > 0 && worldX >= 1280 || GameCanvas.randomInt(100) < this.dropChance)) {
                                                    int slot = 0;
                                                    int found = 0;

                                                    do {
                                                        // A pickup type is eligible while collected plus
                                                        // live copies stay below its stage limit; with limit
                                                        // 2, one collected and one on screen, it is not
                                                        // eligible.
                                                        if (this.collectedCounts[slot] + this.typeCounts[slot] < this.typeLimits[slot]) {
                                                            this.candidates[found] = (byte) slot;
                                                            ++found;
                                                        }
                                                    } while(++slot < 5);

                                                    if (found > 0) {
                                                        byte pick = this.candidates[GameCanvas.randomInt(found)];
                                                        // Pickup type is the chosen index plus 1, so 1 to 5,
                                                        // placed 3 pixels up and left of the kill's center.
                                                        this.addSprite(1 + pick, centerX - 3, centerY - 3);
                                                        --this.pickupsToDrop;
                                                        this.typeCounts[pick]++;
                                                    }
                                                }
                                            }
                                        }

                                        // The new value is stored even when it is 0 or below.
                                        if (isBoss) {
                                            bossHealth = remaining;
                                        } else {
                                            this.spriteHealth[target] = (byte) remaining;
                                        }

                                        ++hits;
                                        // A shot stops at its first hit, so it damages only one
                                        // target.
                                        break;
                                    }
                                }
                            }

                            ++target;
                        } while(target < this.spriteCount);
                    }

                    // After an ordinary hit the shot is already gone, so the rest of its update is
                    // skipped. After a boss kill only slot 0 is kept, all other sprites and queued
                    // frees are dropped, and the pass ends.
                    if (hits > 0) {
                        --hits;
                        if (hits > 0) {
                            this.spriteCount = 1;
                            this.spriteCountBack = 0;
                            this.enemyShotCount = 0;
                            this.freeCount = 0;
                            break;
                        }
                        continue;
                    }
                }
            }

            // Sprites against the player.
            if (GameCanvas.state == 0 || GameCanvas.state == 1 || GameCanvas.state == 2 || GameCanvas.state == 3 || GameCanvas.state == 10 || GameCanvas.state == 11) {
                if (type >= 1 && type < 49) {
                    this.hitType = 0;
                    this.hitBase = pose;
                    this.hitOriginX = playerX;
                    this.hitOriginY = playerY;
                    this.hitOtherType = type;
                    this.hitOtherBase = framex;
                    this.hitOtherX = x;
                    this.hitOtherY = y;
                    if (this.checkCollision()) {
                        if (type < 6) {
                            this.host.playSound(8);
                            // Collecting a pickup raises the per-type and stage counts and lowers
                            // pickupsLeft; the last one starts the scrolling text.
                            this.collectedCounts[type - 1]++;
                            ++pickupsCollected;
                            --this.pickupsLeft;
                            if (this.pickupsLeft == 0) {
                                GameCanvas.tickerX = 127;
                                this.host.playSound(2);
                            }

                            this.deactivateSprite(i);
                            continue;
                        }

                        // Types 6 to 8 raise weapon 0, 1 or 2 by one level, up to 3. oldLevel,
                        // being the new level minus 1, indexes the damage and delay tables; going
                        // from level 1 to 2 reads damageTable[kind][1].
                        if (type < 9) {
                            this.host.playSound(8);
                            GameCanvas.messageLine1 = GameCanvas.texts[0];
                            GameCanvas.messageLine2 = GameCanvas.texts[1];
                            GameCanvas.messageStartTick = GameCanvas.tick;
                            int kind = type - 6;
                            if (weaponLevels[kind] < 3) {
                                byte oldLevel = weaponLevels[kind]++;
                                this.weaponDamage[kind] = this.damageTable[kind][oldLevel];
                                if (kind == weaponIndex) {
                                    this.weaponLevelIndex = oldLevel;
                                    this.fireDelay = this.fireDelayTable[kind][this.weaponLevelIndex];
                                }
                            }

                            this.deactivateSprite(i);
                            continue;
                        }

                        // A revealed type 9 restores one hit, or gives 500 points when all 3 are
                        // left.
                        if (type == 9 && ptype > 0) {
                            this.host.playSound(8);
                            if (hitsLeft < 3) {
                                ++hitsLeft;
                            } else {
                                GameCanvas.score += 500;
                            }

                            this.deactivateSprite(i);
                            continue;
                        }

                        // Types 13 and up harm the player, except while flashing in states 1 and
                        // 11.
                        if (type >= 13 && GameCanvas.state != 1 && GameCanvas.state != 11) {
                            // Type 35 puts the player into state 2 for 40 ticks; a second contact
                            // during that time does not restart the timer.
                            if (type == 35) {
                                if (GameCanvas.state != 2) {
                                    GameCanvas.state = 2;
                                    GameCanvas.left = false;
                                    GameCanvas.up = false;
                                    GameCanvas.right = false;
                                    GameCanvas.down = false;
                                    GameCanvas.levelStartTick = GameCanvas.tick;
                                }
                            } else if (type == 15) {
                                if (ptype == 0) {
                                    int slot = 0;
                                    int found = 0;

                                    do {
                                        if (this.collectedCounts[slot] > 0) {
                                            this.candidates[found++] = (byte) slot;
                                        }
                                    } while(++slot < 5);

                                    if (found > 0) {
                                        byte pick = this.candidates[GameCanvas.randomInt(found)];
                                        this.collectedCounts[pick]--;
                                        --pickupsCollected;
                                        ++this.pickupsLeft;
                                        GameCanvas.messageLine1 = GameCanvas.texts[2 + pick];
                                        GameCanvas.messageLine2 = GameCanvas.texts[7];
                                        GameCanvas.messageStartTick = GameCanvas.tick;
                                    }

                                    ++ptype;
                                }
                            } else if (type == 29) {
                                GameCanvas.state = 3;
                                playerX = x - 2;
                                playerY = y + 0;
                                this.grabberSlot = i;
                                if (ptype == 0) {
                                    int rope = this.addSprite(30, x + 4, -18);
                                    if (rope < 75) this.spriteState[rope] = (byte) y;
                                    ++ptype;
                                }
                            } else if (!GameCanvas.cheatActive) {
                                // With GameCanvas.cheatActive set, this loss is skipped.
                                --hitsLeft;
                                if (GameCanvas.state == 3) {
                                    this.deactivateSprite(this.grabberSlot);
                                }

                                // On the last hit a life is lost, the current weapon drops to
                                // level 1 with its damage and fire delay, and the player falls
                                // (state 4, or 12 from state 10).
                                if (hitsLeft == 0) {
                                    --lives;
                                    int nextState = 4;
                                    if (GameCanvas.state == 10) {
                                        nextState = 12;
                                    }

                                    GameCanvas.state = nextState;
                                    weaponLevels[weaponIndex] = 1;
                                    this.weaponLevelIndex = 0;
                                    this.weaponDamage[weaponIndex] = this.damageTable[weaponIndex][0];
                                    this.fireDelay = this.fireDelayTable[weaponIndex][0];
                                    this.host.vibrate(25, 50L);
                                } else {
                                    // A hit that leaves hits over goes to state 1, or to 11 during
                                    // a boss, for a 40-tick flash.
                                    int nextState = 1;
                                    if (GameCanvas.state == 10) {
                                        nextState = 11;
                                    }

                                    GameCanvas.state = nextState;
                                    GameCanvas.levelStartTick = GameCanvas.tick;
                                    this.host.vibrate(30, 100L);
                                }

                                this.host.playSound(5);
                            }

                            // Enemy shots of types 35 to 44 are used up on contact; other hostile
                            // sprites stay.
                            if (type >= 35 && type < 45) {
                                this.deactivateSprite(i);
                                continue;
                            }
                        }
                    }
                }
            }

            // Sprites with no horizontal speed move left 1 pixel per tick while states 0 to 2 run.
            if (vx == 0 && (GameCanvas.state == 0 || GameCanvas.state == 1 || GameCanvas.state == 2)) {
                --x;
            } else {
                x += vx;
            }

            // A sprite is kept while not fully past the left edge, except bosses 33 and 34, which
            // leave to the left on purpose. Player shots must also stay left of x 128 and above
            // the ground, and enemy shots above the ground.
            if (x > -width || type == 33 || type == 34) {
                if (type < 49 || type >= 52 || x < 128 && y < groundY) {
                    if (type < 35 || type >= 45 || y < groundY) {
                        int newY;
                        if (motion != 2 && motion != 3) {
                            newY = y + vy;
                            // A submerged type 13 crossing the ground line in either direction
                            // adds a type 55 effect at the surface.
                            if (submerged && (startedBelow && newY < groundY || !startedBelow && newY >= groundY)) {
                                this.addSprite(55, x - 1, groundY - 15);
                            }

                            if (motion == 1) {
                                ++vy;
                            }
                        } else {
                            // Motions 2 and 3 use vy as a countdown, moving 1 or 2 pixels per tick
                            // and flipping direction when it runs out. Starting with vy 10 under
                            // motion 2, it moves down 1 pixel for 11 ticks, then vy becomes -10
                            // and it moves up for 10.
                            boolean slow = motion == 2;
                            int range = 30;
                            if (slow) {
                                range = 10;
                            }

                            int step = 2;
                            if (slow) {
                                step = 1;
                            }

                            if (vy < 0) {
                                newY = y - step;
                                vy += step;
                                if (vy >= 0) {
                                    vy = range;
                                }
                            } else {
                                newY = y + step;
                                vy -= step;
                                if (vy < 0) {
                                    vy = -range;
                                }
                            }
                        }

                        // Bit 7 is restored before the store, so the submerged mark survives to
                        // the next tick.
                        if (submerged) {
                            ptype |= 128;
                        }

                        this.spriteX[i] = (short) x;
                        this.spriteY[i] = (short) newY;
                        this.spriteVX[i] = (byte) vx;
                        this.spriteVY[i] = (byte) vy;
                        this.spriteState[i] = (byte) ptype;
                        this.spriteAnim[i] = framex;
                        continue;
                    }
                }
            }

            // Sprites that failed any keep check above are removed.
            this.deactivateSprite(i);
        } while(++i < l);

        if (!effectsOnly) {
            // At most one extra life per tick: with a score of 52000 and no medals, one is given
            // now and the next on the following tick.
            if (GameCanvas.medals < 3 && GameCanvas.score >= scoreThresholds[GameCanvas.medals]) {
                ++GameCanvas.medals;
                ++lives;
                GameCanvas.messageLine1 = GameCanvas.texts[21];
                GameCanvas.messageStartTick = GameCanvas.tick;
            }

            // Death burst: every 4th frame, five debris sprites appear within debrisWidth by
            // debrisHeight of the boss. At 100 frames the stage ends (state 53), or on stage 4 the
            // next boss is called through state 7.
            if (this.deathTimer > 0) {
                // Debris type is 52 plus stage % 3: 53 on stage 1, 54 on stage 2, and 52 on stages
                // 3 and 4.
                int debrisType = 52 + GameCanvas.stage % 3;
                short bossX = this.spriteX[this.bossSlot];
                short bossY = this.spriteY[this.bossSlot];
                // Bursts fall on deathTimer 4, 8, ... 96, so 24 bursts of five debris each are
                // attempted before the timer reaches 100.
                if ((this.deathTimer & 3) == 0) {
                    int n = 4;

                    do {
                        this.addSprite(debrisType, bossX + GameCanvas.randomInt(this.debrisWidth), bossY + GameCanvas.randomInt(this.debrisHeight));
                    } while(--n >= 0);
                }

                ++this.deathTimer;
                if (this.deathTimer == 100) {
                    if (GameCanvas.stage < 4) {
                        GameCanvas.state = 53;
                    } else {
                        this.deactivateSprite(this.bossSlot);
                        this.bossSlot = 15;
                        ++this.bossesBeaten;
                        GameCanvas.state = 7;
                        this.deathTimer = 0;
                    }
                }
            }

            // Firing happens only in states 0, 1, 10 and 11, at most once per fireDelay ticks.
            if (GameCanvas.state == 0 || GameCanvas.state == 1 || GameCanvas.state == 10 || GameCanvas.state == 11) {
                // GameCanvas.optionEnabled[3] fires as if fire were held.
                if (GameCanvas.fire || GameCanvas.optionEnabled[3]) {
                    if (GameCanvas.tick - lastShotTick >= this.fireDelay) {
                        boolean fire = true;
                        // Weapon 1 fires on steps 0 to 2 of a six-step cycle. Each step still
                        // waits fireDelay, as lastShotTick is updated whether or not a shot was
                        // made.
                        if (this.weaponIndex == 1) {
                            fire = burstCounter < 3;
                            ++burstCounter;
                            if (burstCounter == 6) {
                                burstCounter = 0;
                            }
                        }

                        if (fire) {
                            if (this.weaponIndex == 0) {
                                this.addSprite(49, playerX + 28, playerY + 10);
                            } else if (this.weaponIndex == 1) {
                                // Weapon 1 adds a rearward shot at -6 from level 2. At level 3 the
                                // front shot climbs at -2 and another type 50 shot descends at 2.
                                int front = this.addSprite(50, playerX + 28, playerY + 10);
                                if (this.weaponLevelIndex > 0) {
                                    int back = this.addSprite(50, playerX - 12, playerY + 10);
                                    this.spriteVX[back] = -6;
                                    if (this.weaponLevelIndex == 2) {
                                        this.spriteVY[front] = -2;
                                        int extra = this.addSprite(49 + this.weaponIndex, playerX + 28, playerY + 10);
                                        this.spriteVY[extra] = 2;
                                    }
                                }
                            } else {
                                // Weapon 2 fires a fan of shots: two at ±2 on level 1, ±3 plus a
                                // straight one on level 2, and ±1 plus ±4 on level 3.
                                int upper = this.addSprite(51, playerX + 28, playerY + 10);
                                int lower = this.addSprite(51, playerX + 28, playerY + 10);
                                if (this.weaponLevelIndex == 0) {
                                    this.spriteVY[upper] = -2;
                                    this.spriteVY[lower] = 2;
                                } else if (this.weaponLevelIndex == 1) {
                                    this.spriteVY[upper] = -3;
                                    this.spriteVY[lower] = 3;
                                    this.addSprite(51, playerX + 28, playerY + 10);
                                } else {
                                    this.spriteVY[upper] = -1;
                                    this.spriteVY[lower] = 1;
                                    int outerUp = this.addSprite(51, playerX + 28, playerY + 10);
                                    int outerDown = this.addSprite(51, playerX + 28, playerY + 10);
                                    this.spriteVY[outerUp] = -4;
                                    this.spriteVY[outerDown] = 4;
                                }
                            }
                        }

                        lastShotTick = GameCanvas.tick;
                    }
                }
            }
        }

        // Frees are applied only after the pass, so slot numbers, including bossSlot and
        // nextSlot, stay valid throughout it.
        this.compactSprites();
    }

    /**
     * Returns a vertical step toward the nearest front-range enemy, measured from 6 pixels right
     * and 2 down of the sprite at index. With aheadOnly true it looks only at enemies to the left
     * (the largest negative x offset); otherwise it looks at those at or right of it (the smallest
     * offset).
     */
    public int findNearestOffset(int index, boolean aheadOnly) {
        int ox = this.spriteX[index] + 6;
        int oy = this.spriteY[index] + 2;
        int best = aheadOnly ? -256 : 256;
        int bestY = 0;
        int i = 0;

        if (this.spriteCount > 0) {
            do {
                byte type = this.spriteType[i];
                int otherState = this.spriteState[i] & 255;
                // Type 9 and pickups below 10 are ignored, and so are sprites that the shot code
                // cannot hit yet.
                if (type != 58 && type >= 10 && type != 9) {
                    // A type 13 reads 128 to 134 while submerged in states 0 to 6, so it is
                    // skipped until it leaves the ground.
                    if (type != 13 || otherState < 128 || otherState >= 135) {
                        if (type != 20 || otherState > 0) {
                            int frameIdx = type + 29;
                            // Offsets are taken to the target's center using the bank image sizes
                            // at type + 29.
                            int ox2 = (this.spriteX[i] + (SpriteBank.widths[frameIdx] >> 1)) - ox;
                            int oy2 = (this.spriteY[i] + (SpriteBank.heights[frameIdx] >> 1)) - oy;
                            if (aheadOnly && ox2 < 0 && ox2 > best || !aheadOnly && ox2 >= 0 && ox2 < best) {
                                best = ox2;
                                bestY = oy2;
                            }
                        }
                    }
                }

                ++i;
            } while(i < this.spriteCount);
        }

        // The step is -4, 0 or 4: a target 20 pixels lower gives 4, one within 3 pixels gives 0,
        // and no target also gives 0, as bestY stays 0.
        int cy = 0;
        if (bestY <= -4) {
            cy = -4;
        } else if (bestY >= 4) {
            cy = 4;
        }

        return cy;
    }
}
