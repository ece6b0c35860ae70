package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Scene actor: record data, state and animation, flags, 8.8 motion against the tile map, boxes and
 * hits. GameWorld keeps them in actors[]; the classes by class id extend it.
 */
public class Entity {

    // Shared scratch boxes {l,t,r,b} in world px.
    public static short[] scratchRect = new short[4];
    /**
     * Static and shared by every actor: each isNear, inRange, checkLock or checkTarget call
     * overwrites them, so read them straight after the call.
     */
    public static short[] tmpBoxB = new short[4];
    /**
     * Scratch box for moveAndCollide, settleOnFloor and getHalfWidth; nothing is kept in it
     * between calls.
     */
    private static short[] motionBox = new short[4];

    public static int spawnCount;
    public static int warpY;
    public static boolean warpHandled;
    public static boolean warpTransitioning;

    // Actor whose update is running: spawned actors read their parameters from its record.
    private static Entity thinker;
    /**
     * Read by init when actorId < 0; spawn sets both just before createActor.
     */
    private static int spawnType;
    private static int spawnParamActor = -1;
    /**
     * Only incremented, so ids are never reused within a run and start at 1.
     */
    private static int nextId;

    /**
     * 8.8 units: 256 is 1 px/frame², MAX_FALL 12 px, WALK_SPEED 3 px and JUMP_SPEED 12 px per
     * frame.
     */
    private static final int GRAVITY = 256;
    private static final int MAX_FALL = 3072;
    private static final int WALK_SPEED = 768;
    private static final int JUMP_SPEED = 3072;

    // Ids
    public int typeId;
    public int actorId = -1;
    public int id;
    public int linkId = -1;
    public int depth;
    private int slot;
    private int paramActor = -1;
    private boolean live;
    public boolean acted;
    public boolean active;
    public boolean activated;
    public boolean claimed;
    public int cutsceneIndex = -1;
    public int cutsceneStep;
    public boolean moving;
    public boolean acting;
    public boolean blocking;
    public int facing = 1;
    public int teamId;

    // State and animation
    public int state;
    public int action = -1;
    public int timer;
    public int spriteIndex;
    public int kind;
    public AnimSprite sprite;
    /**
     * Only passed to AnimSprite.draw as extra, which does not read it.
     */
    public Object frameCount;

    // Flags: raw bit set, run-time events (tag 0x40000000), record word 2 (tag 0x80000000)
    public int flags;
    private int events;
    public int modeData;
    public int statusFlags;

    // Motion, 8.8 fixed point; posY is the feet
    public int posX;
    public int posY;
    public int velX;
    public int velY;
    public int accelX;
    public int accelY;
    public int prevX;
    public int targetX;
    public int targetY;
    public int carrierVelX;
    public Entity carrier;
    public int lockState;
    public boolean blockedX;
    public boolean blockedY;
    public boolean onFloor;
    public boolean hitCeiling;
    public boolean wallHit;
    public boolean ledgeHit;
    public boolean floorAhead;
    public boolean wallAhead;
    public boolean hitLeft;
    public boolean hitRight;
    public boolean hitFloor;
    public boolean dashClamp;
    public boolean inAir;
    public boolean wantMove;
    public boolean fallPending;
    private int stepX;
    private int stepY;
    public short[] rect = new short[4];

    // Combat
    public int[] stats = new int[48];
    public int actionTimer;
    public boolean pendingStun;
    public short extraSpeed;
    public int itemSlot = -1;
    public boolean isDying;
    public boolean isHurting;
    public int hurtAmount;
    public boolean skipNextEvent;
    public int fadeTimer;
    // Key step of the attack box: the first frame that saw it, counted in animate() calls.
    private int hitAnim = -1;
    private int hitFrame = -1;
    private int hitTick;
    private int animTicks;

    // Parameters
    public int[] params = new int[8];
    public int[] spawnData = new int[2];
    public int pickKind;
    public int pickTier;
    public int dropIndex;

    // Hero support
    public String name = "";
    public Vector inventory = new Vector();
    public AnimSprite burstSprite;
    public boolean showLevelUp;
    public int inputMask;
    private int menuChoice;
    private String message;
    private int messageTimer;
    private byte messageStyle;
    private int messageValue;

    public Entity() {
    }

    // ---- lifecycle ----

    /**
     * Takes the actor record (or the pending spawn type when actorId < 0); false when word 2 bit 2
     * blocks creation and ignoreReq is not set.
     */
    public boolean init(int slot, int actorId, boolean ignoreReq) {
        if (actorId >= 0) {
            int o = ObjectTypes.actorOffsets[actorId];
            // remove() sets bit 2 in the record for removed actors, so they are not recreated
            // unless ignoreReq forces it.
            if (!ignoreReq && (ObjectTypes.actorData[o + 2] & 2) != 0) {
                return false;
            }
            typeId = ObjectTypes.actorData[o];
            modeData = ObjectTypes.actorData[o + 2];
            state = ObjectTypes.actorData[o + 3];
            // Word 7's sign gives facing; words 8 and 9 hold whole px and become 8.8 here.
            facing = ObjectTypes.actorData[o + 7] < 0 ? -1 : 1;
            posX = ObjectTypes.actorData[o + 8] << 8;
            posY = ObjectTypes.actorData[o + 9] << 8;
            paramActor = actorId;
            depth = this == GameWorld.hero ? 1 : 0;
        } else {
            typeId = spawnType;
            modeData = 0;
            state = 0;
            facing = 1;
            paramActor = spawnParamActor;
            depth = 2;
        }
        this.slot = slot;
        this.actorId = actorId;
        // Pre-increment, so the first id is 1.
        id = ++nextId;
        live = true;
        cutsceneIndex = -1;
        moving = false;
        acting = false;
        blocking = false;
        prevX = posX;
        events = 0x80000;
        // Shown (drawActors) from creation; actors that start hidden clear 0x80000008 themselves.
        // Pets stay hidden until their own update shows the selected one.
        if (!(this instanceof SupportAI)) {
            modeData |= 8;
        }
        return true;
    }

    public boolean canRelease() {
        return this != GameWorld.hero;
    }

    /**
     * Builds the sprite (the hero through enterLevel with its current form) and resets.
     */
    public void activate() {
        // The sprite definition of a type is the sheet with the type's id.
        spriteIndex = typeId;
        if (this instanceof HeroPlayer) {
            ((HeroPlayer) this).enterLevel(stats[37], false);
        } else {
            if (spriteIndex < ObjectTypes.animations.length && ObjectTypes.animations[spriteIndex] != null) {
                sprite = new AnimSprite(ObjectTypes.animations[spriteIndex], posX >> 8, posY >> 8);
            }
        }
        active = true;
        // Runs after the sprite exists, so the mirror and word 2 bit 0 match facing.
        setFacing(facing);
        // reset() clears the velocities, so the action's motion must be taken after it.
        reset();
        // Action 0 with its motion: traps and breakables start from action 0, and shots that
        // EnemyCharacter spawns fly with it (no setup of theirs sets a speed).
        if (sprite != null && !(this instanceof HeroPlayer)) {
            setAnim(0);
        }
    }

    public void deactivate() {
        if (sprite != null) {
            sprite.release();
            sprite = null;
        }
        active = false;
        live = false;
    }

    public void reset() {
        events = 0x80000;
        timer = 0;
        actionTimer = 0;
        fadeTimer = 0;
        clearMotion();
        clearContacts();
        isDying = false;
        isHurting = false;
        hurtAmount = 0;
        skipNextEvent = false;
        pendingStun = false;
        acted = false;
        activated = false;
        claimed = false;
        hitAnim = -1;
    }

    /**
     * Removes the actor; unless keep, a table actor is also blocked from coming back (record word
     * 2 bit 2; GameWorld clears it on release for records with 0x40) and marked dead (0x80: a
     * restored save of the record removes it again).
     */
    public void remove(boolean keep) {
        // A second call does nothing, so the slot is never released twice.
        if (!live) {
            return;
        }
        live = false;
        if (!keep && actorId >= 0) {
            // 0x80 marks the record dead and 0x02 blocks recreation; it is written back to the
            // record so later init calls see it.
            modeData |= 0x82;
            setActorData(actorId, 2, modeData);
        }
        Entity e = GameWorld.releaseActor(slot);
        if (e != null) {
            e.deactivate();
        }
    }

    public void think() {
        // Spawns made from here take this actor's record parameters.
        thinker = this;
    }

    public void animate() {
        animTicks++;
        if (sprite != null) {
            sprite.advance();
            // A new step forgets the key step, so atKeyStep can fire for that step.
            if (sprite.frame != hitFrame) {
                hitAnim = -1;
            }
        }
    }

    /**
     * Base step: hit immunity, the hero's physics, effect life time, and the plain actors (class
     * 10 talks on FIRE next to the hero, class 11 runs its script when the hero enters its box).
     * False when the actor has been removed.
     */
    public boolean update() {
        thinker = this;
        if (this instanceof HeroPlayer) {
            // Only the hero moves against tiles here; its immunity and message timers are not
            // counted here (tickTimers counts them).
            moveAndCollide();
        } else {
            if (actionTimer > 0) {
                actionTimer--;
            }
            if (messageTimer > 0) {
                messageTimer--;
            }
        }
        if (fadeTimer > 0) {
            fadeTimer--;
            // A fading actor also goes when its animation ends; with no sprite it goes on the
            // first counted tick.
            if (fadeTimer == 0 || sprite == null || sprite.hasStatus(4)) {
                remove(true);
                // False: the actor is gone and must not be handled further this frame.
                return false;
            }
        }
        switch (ObjectTypes.typeIds[typeId]) {
            case 10:
                // getParam(16399) is parameter 0 of the record, the script that is run.
                if (GameWorld.hero.isNear(this) && Input.isPressed(16384)) {
                    GameState.runScript(getParam(16399), this);
                }
                break;
            case 11:
                GameWorld.readActorRect(actorId, scratchRect);
                GameWorld.hero.fillBox(1, tmpBoxB);
                // The script runs again on every frame while the hero's body stays inside.
                if (MathUtil.overlaps(scratchRect, tmpBoxB)) {
                    GameState.runScript(getParam(16399), this);
                }
                break;
        }
        return true;
    }

    public void paint(Graphics g) {
        if (sprite == null) {
            return;
        }
        // The message is drawn before the blink test, so it stays visible while the actor blinks.
        drawMessage(g, (posX >> 8) - Camera.cameraX, (posY >> 8) - Camera.cameraY - 28);
        // An immune actor skips drawing on odd counts, which makes it blink while actionTimer runs
        // down.
        if (actionTimer > 0 && actionTimer % 2 != 0) {
            return;
        }
        sprite.setPosition(posX >> 8, posY >> 8);
        sprite.draw(g, frameCount);
    }

    // ---- scripts and cutscenes ----

    /**
     * Key frames of ObjectTypes.cutsceneData: 6 bytes {frame, anim (-1 keep), dx, dy (px per
     * frame), facing (0 keep), 0}, applied when GameWorld.animFrame reaches the frame.
     */
    public void playCutscene() {
        byte[] d = ObjectTypes.cutsceneData[GameWorld.activeAnimIndex][cutsceneIndex];
        // Step 0 starts with no drift; later calls keep the drift of the last key frame.
        if (cutsceneStep == 0) {
            stepX = 0;
            stepY = 0;
        }
        // Every key frame already reached is applied in one call, so a late start catches up; a
        // key frame needs all 6 bytes.
        while (cutsceneStep * 6 + 5 < d.length && GameWorld.animFrame >= (d[cutsceneStep * 6] & 0xff)) {
            int o = cutsceneStep * 6;
            if (d[o + 1] >= 0) {
                setAnim(d[o + 1]);
            }
            stepX = d[o + 2];
            stepY = d[o + 3];
            if (d[o + 4] != 0) {
                setFacing(d[o + 4]);
            }
            cutsceneStep++;
        }
        // Drift applies every frame, also between key frames: dx 2 moves 2 px (512 in 8.8) per
        // frame.
        posX += stepX << 8;
        posY += stepY << 8;
    }

    /**
     * Scripted move to targetX/targetY, 2 px per frame; moving is cleared on arrival.
     */
    public void updateMove() {
        int dx = targetX - posX;
        int dy = targetY - posY;
        if (dx != 0) {
            setFacing(dx < 0 ? -1 : 1);
        }
        // Only actors that implement ActionTable switch to the walk pose here.
        if (this instanceof ActionTable && action != ActionTable.animIds[2][0]) {
            setAnim(ActionTable.animIds[2][0]);
        }
        // Capped at 512 (2 px) per axis; the last step covers the exact remainder, so the equality
        // test below ends the move.
        posX += dx > 512 ? 512 : dx < -512 ? -512 : dx;
        posY += dy > 512 ? 512 : dy < -512 ? -512 : dy;
        if (posX == targetX && posY == targetY) {
            stopMoving();
        }
    }

    /**
     * Scripted action: plays the animation started by playAction until it ends.
     */
    public void updateAction() {
        animate();
        if (sprite == null || sprite.hasStatus(4)) {
            acting = false;
            if (this instanceof ActionTable) {
                setAnim(ActionTable.animIds[0][0]);
            }
        }
    }

    public void playAction(int anim) {
        // Replaying the current action does not restart it.
        if (anim != action) {
            setAnim(anim);
        }
    }

    public void stopMoving() {
        moving = false;
        velX = 0;
        velY = 0;
        stepX = 0;
        stepY = 0;
        if (this instanceof ActionTable) {
            setAnim(ActionTable.animIds[0][0]);
        }
    }

    /** The target is 80 px over the feet: the arena boss's minions come 80 px under it, on the floor. */
    public void centerCamera() {
        Camera.targetX = posX >> 8;
        Camera.targetY = (posY >> 8) - 80;
    }

    public void setPosition(int x, int y) {
        posX = x << 8;
        posY = y << 8;
        prevX = posX;
    }

    /**
     * Entry side code (0 left, 1 up, 2 right, 3 down) to a facing; up/down keep it.
     */
    public int toDirection(int code) {
        if (code == 0) {
            return -1;
        }
        if (code == 2) {
            return 1;
        }
        return facing;
    }

    // ---- state and animation ----

    public boolean setBehavior(int s) {
        state = s;
        timer = 0;
        return true;
    }

    /**
     * s is used as both the state and, when forced, the animation id.
     */
    public boolean startAction(int s, boolean force) {
        setBehavior(s);
        if (force) {
            setAnim(s);
        }
        return true;
    }

    public void setAnim(int anim) {
        action = anim;
        hitAnim = -1;
        if (this instanceof ActionTable) {
            if (sprite != null) {
                sprite.setAnimation(anim);
            }
            heroMotion(anim);
        } else if (sprite != null) {
            // Other actors take the animation's motion {vx, vy, ax, ay}, vx/ax forward.
            sprite.setAnimation(anim);
            velX = sprite.frameData[8] * facing;
            velY = sprite.frameData[9];
            accelX = sprite.frameData[10] * facing;
            accelY = sprite.frameData[11];
        }
    }

    // Hero velocities per animation: walking and jumps start here, ground poses stop (on the
    // floor, even with inAir left set); gravity starts again at 1 px/frame^2 except in the
    // air, where HeroPlayer lets it grow.
    private void heroMotion(int a) {
        int[][] t = ActionTable.animIds;
        // Fall, forward fall and air hurt count as air even on the ground, so they keep a gravity
        // that has already grown.
        boolean air = inAir && !onFloor || a == t[6][2] || a == t[6][4] || a == t[6][9];
        if (!air || accelY < GRAVITY) {
            accelY = GRAVITY;
        }
        if (a == t[2][0]) {
            velX = facing * WALK_SPEED;
        } else if (a == t[6][1]) {
            accelY = GRAVITY;
            velY = -JUMP_SPEED;
            velX = 0;
        } else if (a == t[6][3]) {
            accelY = GRAVITY;
            velY = -JUMP_SPEED;
            velX = facing * WALK_SPEED;
        } else if (a == t[6][6]) {
            accelY = GRAVITY;
            // Double jumps start at 3/4 speed: 3072 * 3 / 4 = 2304, 9 px per frame upward. A
            // straight double jump keeps its velX.
            velY = -JUMP_SPEED * 3 / 4;
        } else if (a == t[6][5]) {
            accelY = GRAVITY;
            velY = -JUMP_SPEED * 3 / 4;
            velX = facing * WALK_SPEED;
        } else if (!air) {
            // Any other pose on the ground stops horizontal motion; in the air velX is kept.
            velX = 0;
        }
    }

    public int tickScale() {
        return 1;
    }

    /**
     * Look of the given tier; the tier kind also picks the boss HP bar (4, 32).
     */
    public void setSprite(int key) {
        kind = key;
    }

    // ---- flags ----

    public boolean testEvent(int code) {
        int m = code & 0x3fffffff;
        // Every bit of code must be set. The top two bits choose the word and are masked out:
        // 0x40200000 tests events bit 0x200000.
        return (flagWord(code) & m) == m;
    }

    public void raiseEvent(int code) {
        // Tested before the bit is set, so loot drops only on the first death event.
        if (code == 0x40200000 && this instanceof EnemyCharacter && !testEvent(code)) {
            dropLoot();
        }
        setFlagWord(code, flagWord(code) | (code & 0x3fffffff));
    }

    /**
     * A monster's death (0x40200000, once): the hero gets its EXP (stats[35]), and it drops gold
     * (class 8, amount = its parameter 0) or, one in four, an item pickup (class 7: 狼皮).
     */
    private void dropLoot() {
        GameWorld.hero.stats[35] += stats[35];
        boolean item = MathUtil.randomInt(0, 3) == 0;
        // The first object type of class 7 or 8 is spawned; with none, nothing drops.
        for (int t = 0; t < ObjectTypes.typeIds.length; t++) {
            if (ObjectTypes.typeIds[t] == (item ? 7 : 8)) {
                Entity e = spawn(t, posX, posY, false);
                if (e != null) {
                    e.pickKind = 1;
                    e.pickTier = 7;
                }
                return;
            }
        }
    }

    public void clearEvent(int code) {
        setFlagWord(code, flagWord(code) & ~(code & 0x3fffffff));
    }

    private int flagWord(int code) {
        switch (code & 0xc0000000) {
            case 0x40000000:
                return events;
            case 0x80000000:
                return modeData;
            default:
                return flags;
        }
    }

    private void setFlagWord(int code, int v) {
        switch (code & 0xc0000000) {
            case 0x40000000:
                events = v;
                break;
            case 0x80000000:
                modeData = v;
                // Bit 0 of word 2 is facing (1 = left), so writing the word turns the actor to
                // match.
                if (((v & 1) != 0 ? -1 : 1) != facing) {
                    setFacing(-facing);
                }
                break;
            default:
                flags = v;
                break;
        }
    }

    public boolean hasFlag(int f) {
        return (ObjectTypes.typeFlags[typeId] & f) != 0;
    }

    /**
     * Keeps the feet inside box horizontally (camera lock); the lock lets go only within 8 px of
     * an edge (Enemy class 3), so the body may pass the edge by its half width.
     */
    public void keepInside(short[] box) {
        int x = posX >> 8;
        if (x < box[0]) {
            posX = box[0] << 8;
        } else if (x > box[2]) {
            posX = box[2] << 8;
        }
    }

    // ---- facing and motion ----

    public int facing() {
        return facing;
    }

    /** Faces dir (±1); velocities keep pointing forward when the facing changes. */
    public void setFacing(int dir) {
        if (dir == 0) {
            return;
        }
        // Any nonzero value becomes ±1; 0 keeps the facing.
        dir = dir < 0 ? -1 : 1;
        if (dir != facing) {
            facing = dir;
            // Velocities stay forward-relative: velX 768 facing right becomes -768 facing left.
            velX = -velX;
            accelX = -accelX;
            prevX = posX;
        }
        if (facing < 0) {
            modeData |= 1;
        } else {
            modeData &= ~1;
        }
        if (sprite != null) {
            sprite.mirror = facing;
        }
    }

    public void turnAround() {
        setFacing(-facing);
    }

    public void turnBack() {
        setFacing(-facing);
    }

    public void faceTarget(Entity e) {
        setFacing(e.posX < posX ? -1 : 1);
    }

    public void keepInCamera(Entity e) {
        if (Camera.bounded) {
            keepInside(Camera.bounds);
        }
    }

    public void clearMotion() {
        velX = 0;
        velY = 0;
        accelX = 0;
        accelY = 0;
        carrierVelX = 0;
        carrier = null;
        lockState = 0;
        prevX = posX;
    }

    public void clearContacts() {
        blockedX = false;
        blockedY = false;
        onFloor = false;
        hitCeiling = false;
        wallHit = false;
        ledgeHit = false;
        floorAhead = false;
        wallAhead = false;
        hitLeft = false;
        hitRight = false;
        hitFloor = false;
        dashClamp = false;
    }

    /** Settles the feet on the first floor within 64 px below. */
    public void settleOnFloor() {
        clearMotion();
        fillBox(1, motionBox);
        // Tiles are 16 px (>> 4). x1 uses r - 1 because the right edge is exclusive.
        int x0 = motionBox[0] >> 4;
        int x1 = (motionBox[2] - 1) >> 4;
        int feet = posY >> 8;
        // Feet at 100 check rows 7..10 and land at y 112 on the first solid one. Tile 17 does not
        // count here (fromAbove false).
        for (int row = (feet + 15) >> 4; row <= (feet + 64) >> 4; row++) {
            if (solidRow(row, x0, x1, false)) {
                posY = (row << 4) << 8;
                blockedY = true;
                onFloor = true;
                return;
            }
        }
    }

    public void setSpeedMode(int m) {
        if (sprite != null) {
            sprite.speed = m;
        }
    }

    /** Moves by the velocities with no tile test. */
    public void moveFree() {
        velX += accelX;
        velY += accelY;
        posX += velX;
        posY += velY;
    }

    /**
     * One physics step: accelerate, move x then y against the tiles (walls >= 10 except 17; floors
     * also 17 from above), fill the collision results, then the push test of EnemyCharacter.
     */
    public void moveAndCollide() {
        velX += accelX;
        velY += accelY;
        // Fall speed is capped at 12 px per frame.
        if (velY > MAX_FALL) {
            velY = MAX_FALL;
        }
        // A released carrier is dropped before its speed is used.
        if (carrier != null && !carrier.live) {
            clearLock();
        }
        // Riding a carrier cancels falling; only upward speed still moves y.
        if (carrier != null && velY > 0) {
            velY = 0;
        }
        clearContacts();
        fillBox(1, motionBox);
        int l = motionBox[0];
        int t = motionBox[1];
        int r = motionBox[2];
        int b = motionBox[3];

        // X is resolved first, then the box is shifted, and y is tested at the new columns.
        int oldX = posX >> 8;
        posX += velX + (carrier != null ? carrierVelX : 0);
        int move = (posX >> 8) - oldX;
        int y0 = t >> 4;
        int y1 = (b - 1) >> 4;
        if (move > 0) {
            // Every column the right edge crosses this frame is tested, so a fast move cannot skip
            // a wall: r 47 with move 20 tests columns 2..4.
            for (int col = r >> 4; col <= (r + move - 1) >> 4; col++) {
                if (wallColumn(col, y0, y1)) {
                    // Puts the right edge on the wall's left side; r - oldX is the edge's offset
                    // from the feet.
                    posX = ((col << 4) - (r - oldX)) << 8;
                    blockedX = wallHit = hitRight = true;
                    break;
                }
            }
        } else if (move < 0) {
            for (int col = (l - 1) >> 4; col >= (l + move) >> 4; col--) {
                if (wallColumn(col, y0, y1)) {
                    // Puts the left edge on the wall's right side, the column after col.
                    posX = (((col + 1) << 4) - (l - oldX)) << 8;
                    blockedX = wallHit = hitLeft = true;
                    break;
                }
            }
        }
        int shift = (posX >> 8) - oldX;
        l += shift;
        r += shift;
        int x0 = l >> 4;
        int x1 = (r - 1) >> 4;

        int oldY = posY >> 8;
        posY += velY;
        move = (posY >> 8) - oldY;
        if (move > 0) {
            for (int row = b >> 4; row <= (b + move - 1) >> 4; row++) {
                // Tile 17 stops the fall only in rows whose top is at or below the old bottom,
                // i.e. when it is met from above.
                if (solidRow(row, x0, x1, (row << 4) >= b)) {
                    posY = ((row << 4) - (b - oldY)) << 8;
                    velY = 0;
                    blockedY = onFloor = hitFloor = ledgeHit = true;
                    break;
                }
            }
        } else if (move < 0) {
            // Ceilings use wallRow, so tile 17 can be passed from below.
            for (int row = (t - 1) >> 4; row >= (t + move) >> 4; row--) {
                if (wallRow(row, x0, x1)) {
                    posY = (((row + 1) << 4) - (t - oldY)) << 8;
                    velY = 0;
                    hitCeiling = true;
                    break;
                }
            }
        }
        b += (posY >> 8) - oldY;
        // Resting exactly on a tile edge with no downward move still counts as on the floor:
        // bottom 96 tests row 6.
        if (!onFloor && velY >= 0 && (b & 15) == 0 && solidRow(b >> 4, x0, x1, true)) {
            blockedY = onFloor = ledgeHit = true;
        }
        // Probe column just past the leading edge: r when facing right, l - 1 when facing left.
        int front = facing > 0 ? r : l - 1;
        // floorAhead tests the row under the feet, and wallAhead the row the feet stand in, where
        // 17 is no wall.
        floorAhead = isSolid(tile(front >> 4, b >> 4));
        int ahead = tile(front >> 4, (b - 1) >> 4);
        wallAhead = isSolid(ahead) && ahead != 17;
        dashClamp = blockedX;

        if (this instanceof EnemyCharacter) {
            ((EnemyCharacter) this).pushOthers();
        }
    }

    /**
     * Probes box moved by (dx, dy) px against the tiles: sides, top row, the row under the
     * bottom.
     */
    public void probeTiles(short[] box, int dx, int dy) {
        clearContacts();
        int l = box[0] + dx;
        int t = box[1] + dy;
        int r = box[2] + dx;
        int b = box[3] + dy;
        int y0 = t >> 4;
        int y1 = (b - 1) >> 4;
        hitLeft = wallColumn(l >> 4, y0, y1);
        hitRight = wallColumn((r - 1) >> 4, y0, y1);
        hitCeiling = wallRow(t >> 4, l >> 4, (r - 1) >> 4);
        // Here tile 17 counts as floor whatever the direction.
        onFloor = solidRow(b >> 4, l >> 4, (r - 1) >> 4, true);
        blockedX = hitLeft || hitRight;
        blockedY = hitCeiling || onFloor;
        dashClamp = blockedX;
    }

    private static int tile(int col, int row) {
        return MapRenderer.map.getTile(col, row);
    }

    public static boolean isSolid(int tile) {
        // Tile 2 and tiles of 10 or more are solid; 17 stops movement only as a floor met from
        // above (solidRow).
        return tile >= 10 || tile == 2;
    }

    private static boolean wallColumn(int col, int y0, int y1) {
        for (int row = y0; row <= y1; row++) {
            int v = tile(col, row);
            if (isSolid(v) && v != 17) {
                return true;
            }
        }
        return false;
    }

    private static boolean wallRow(int row, int x0, int x1) {
        for (int col = x0; col <= x1; col++) {
            int v = tile(col, row);
            if (isSolid(v) && v != 17) {
                return true;
            }
        }
        return false;
    }

    private static boolean solidRow(int row, int x0, int x1, boolean fromAbove) {
        for (int col = x0; col <= x1; col++) {
            int v = tile(col, row);
            if (isSolid(v) && (v != 17 || fromAbove)) {
                return true;
            }
        }
        return false;
    }

    // ---- carriers ----

    public void clearLock() {
        carrier = null;
        lockState = 0;
        carrierVelX = 0;
    }

    /**
     * Side test against other's body box; bit 1 (2) = standing on its top, 4 = below it, 8 = at its
     * side. Only the bits of mask are returned.
     */
    public int checkLock(Entity other, int mask) {
        other.fillBox(1, scratchRect);
        fillBox(1, tmpBoxB);
        int bits = 0;
        if (tmpBoxB[2] > scratchRect[0] && tmpBoxB[0] < scratchRect[2]) {
            // A top contact allows from 2 px above to 8 px into the other's top, and only while
            // not rising.
            if (velY >= 0 && tmpBoxB[3] >= scratchRect[1] - 2 && tmpBoxB[3] <= scratchRect[1] + 8) {
                bits |= 2;
            } else if (tmpBoxB[1] <= scratchRect[3] && tmpBoxB[3] > scratchRect[3]) {
                bits |= 4;
            } else if (tmpBoxB[3] > scratchRect[1] && tmpBoxB[1] < scratchRect[3]) {
                bits |= 8;
            }
        }
        return bits & mask;
    }

    /**
     * Body contact with e; also takes e as carrier when standing on it, and drops it when apart.
     */
    public boolean checkTarget(Entity e) {
        e.fillBox(1, scratchRect);
        fillBox(1, tmpBoxB);
        if (!MathUtil.overlaps(scratchRect, tmpBoxB)) {
            if (carrier == e) {
                clearLock();
            }
            return false;
        }
        int m = checkLock(e, 2);
        // Only bit 2 (standing on top) makes e the carrier; a side contact leaves the current
        // carrier in place.
        if ((m & 2) != 0) {
            lockState = m;
            carrier = e;
        }
        return true;
    }

    /** Blocked by a pushable actor: the step is taken back. */
    public void stepBack() {
        // Undoes only this frame's own velX; carrier motion added in moveAndCollide stays.
        posX -= velX;
        wallHit = true;
    }

    // ---- boxes ----

    /**
     * which 1 = body, 2 = attack box of the current frame (sprite frameData [0..3] / [4..7], drawn
     * facing right), world px {l,t,r,b}; no sprite or no
     * body box gives 16x32 above the feet, no attack box an empty box at the feet.
     */
    public void fillBox(int which, short[] out) {
        int x = posX >> 8;
        int y = posY >> 8;
        short[] b = null;
        if (sprite != null) {
            b = sprite.frameData;
        }
        int o = which == 2 ? 4 : 0;
        int l;
        int t;
        int r;
        int bo;
        // A box needs positive width and height; r <= l or b <= t counts as none.
        if (b != null && b[o + 2] > b[o] && b[o + 3] > b[o + 1]) {
            l = b[o];
            t = b[o + 1];
            r = b[o + 2];
            bo = b[o + 3];
        } else if (which == 2) {
            // inRange rejects this zero-size box before any overlap test.
            out[0] = out[2] = (short) x;
            out[1] = out[3] = (short) y;
            return;
        } else {
            l = -8;
            t = -32;
            r = 8;
            bo = 0;
        }
        // Mirroring swaps and negates the edges: l -4, r 10 facing left becomes l -10, r 4.
        if (facing < 0) {
            int tmp = l;
            l = -r;
            r = -tmp;
        }
        out[0] = (short) (x + l);
        out[1] = (short) (y + t);
        out[2] = (short) (x + r);
        out[3] = (short) (y + bo);
    }

    public int getHalfWidth() {
        fillBox(1, motionBox);
        return (motionBox[2] - motionBox[0]) / 2;
    }

    /** Body boxes overlap; this actor's box stays in scratchRect. */
    public boolean isNear(Entity e) {
        e.fillBox(1, tmpBoxB);
        fillBox(1, scratchRect);
        return MathUtil.overlaps(scratchRect, tmpBoxB);
    }

    /** This attack box against e's body box. */
    public boolean inRange(Entity e) {
        fillBox(2, scratchRect);
        if (scratchRect[2] <= scratchRect[0] || scratchRect[3] <= scratchRect[1]) {
            return false;
        }
        e.fillBox(1, tmpBoxB);
        return MathUtil.overlaps(scratchRect, tmpBoxB);
    }

    /**
     * Key frame: the current step has an attack box; true for one frame per step (every call in
     * that frame), so a step lasting several ticks hits or spawns once.
     */
    public boolean atKeyStep() {
        if (sprite == null || sprite.frameData[6] <= sprite.frameData[4] || sprite.frameData[7] <= sprite.frameData[5]) {
            return false;
        }
        // Remembers the animate tick that first saw this step. Every call during that tick returns
        // true, later ticks false.
        if (hitAnim != action || hitFrame != sprite.frame) {
            hitAnim = action;
            hitFrame = sprite.frame;
            hitTick = animTicks;
        }
        // resetAttack sets hitTick to -1, which animTicks never equals, so a landed step stays off
        // until the step changes.
        return hitTick == animTicks;
    }

    /** More than dx / dy px outside the view. */
    public boolean outsideView(int dx, int dy) {
        int x = posX >> 8;
        int y = posY >> 8;
        // The screen is 240x320; the margins widen it on every side.
        return x < Camera.cameraX - dx || x > Camera.cameraX + 240 + dx || y < Camera.cameraY - dy || y > Camera.cameraY + 320 + dy;
    }

    /** The hero within dist px horizontally, and in front when mustFace. */
    public boolean checkRange(int dist, boolean mustFace) {
        int dx = (GameWorld.hero.posX - posX) >> 8;
        if (dx > dist || dx < -dist) {
            return false;
        }
        // The same x counts as in front.
        return !mustFace || dx * facing >= 0;
    }

    public boolean isInFront(Entity e) {
        return (e.posX - posX) * facing >= 0;
    }

    // ---- combat ----

    /**
     * Takes dmg less defence (stats[5], at least 1) unless immune or dead; raises the hit event
     * and starts the immunity.
     */
    public boolean tryHit(int dmg) {
        // Immune (actionTimer > 0) or already at 0 HP: no damage and no event.
        if (actionTimer > 0 || stats[0] <= 0) {
            return false;
        }
        // 10 attack against 4 defence takes 6; 3 against 4 still takes 1.
        dmg -= stats[5];
        if (dmg < 1) {
            dmg = 1;
        }
        stats[0] -= dmg;
        if (stats[0] < 0) {
            stats[0] = 0;
        }
        raiseEvent(0x40100000);
        // 8 frames of immunity, during which paint blinks the actor.
        actionTimer = 8;
        showMessage(dmg, null, (byte) 2);
        return true;
    }

    /**
     * Applies attacker's hit to target; one in ten is critical (double damage, stuns) and true.
     */
    public boolean dealHit(Entity target, Entity attacker) {
        boolean critical = MathUtil.randomInt(0, 9) == 0;
        target.pendingStun = critical;
        // pendingStun is set before tryHit, so it is set even when the target is immune.
        target.tryHit(critical ? attacker.stats[4] * 2 : attacker.stats[4]);
        return critical;
    }

    /** The current key step has landed; it hits nothing more. */
    public void resetAttack() {
        if (sprite != null) {
            hitAnim = action;
            hitFrame = sprite.frame;
            hitTick = -1;
        }
    }

    /** Melee hit on the hero while the attack frame touches it. */
    public void meleeHero() {
        if (atKeyStep() && inRange(GameWorld.hero) && GameWorld.hero.tryHit(stats[4])) {
            resetAttack();
        }
    }

    /** Knocked back 8 px. */
    public void knockBack() {
        // 2048 is 8 px in 8.8, away from where the actor faces.
        posX -= facing * 2048;
    }

    public int getTeam() {
        return teamId;
    }

    // ---- parameters and records ----

    /** Parameter key - 16399 of the actor record (spawned actors: of their spawner); -1 none. */
    public short getParam(int key) {
        int rec = paramActor;
        // Keys start at 16399: 16399 is parameter 0, stored from record word 14 on.
        int k = key - 16399;
        if (rec < 0 || k < 0) {
            return -1;
        }
        // A record ends where the next one starts, and the last at the array end, so a missing
        // parameter gives -1.
        int end = rec + 1 < ObjectTypes.actorCount ? ObjectTypes.actorOffsets[rec + 1] : ObjectTypes.actorData.length;
        int i = ObjectTypes.actorOffsets[rec] + 14 + k;
        if (i >= end) {
            return -1;
        }
        return ObjectTypes.actorData[i];
    }

    public static void setActorData(int actorId, int word, int value) {
        if (actorId < 0) {
            return;
        }
        // The value is stored truncated to short.
        ObjectTypes.actorData[ObjectTypes.actorOffsets[actorId] + word] = (short) value;
    }

    /** Record words kept across scenes: flags, state, facing, x, y; no attributes. */
    public static byte[][] getSaveKeys() {
        return new byte[][] {{2, 3, 7, 8, 9}, null};
    }

    /**
     * Creates an actor of object type at x, y (8.8); null when no slot is free or init fails.
     */
    public static Entity spawn(int type, int x, int y, boolean mirrored) {
        if (type < 0 || type >= ObjectTypes.typeIds.length || GameWorld.freeHead < 0) {
            return null;
        }
        GameWorld.pendingActorClass = ObjectTypes.typeIds[type];
        spawnType = type;
        // Takes parameters from the thinking actor's record, or from its spawner's record when it
        // was spawned too.
        spawnParamActor = thinker == null ? -1 : thinker.actorId >= 0 ? thinker.actorId : thinker.paramActor;
        Entity e = GameWorld.createActor(-1, true);
        if (e == null) {
            return null;
        }
        // Set after init, which leaves the position of spawned actors alone, and before activate,
        // so the sprite starts here.
        e.posX = x;
        e.posY = y;
        e.prevX = x;
        e.facing = mirrored ? -1 : 1;
        e.activate();
        spawnCount++;
        return e;
    }

    // ---- hero support ----

    public void tickTimers() {
        if (actionTimer > 0) {
            actionTimer--;
        }
        if (messageTimer > 0) {
            messageTimer--;
        }
        timer++;
    }

    /** Level n: experience for the next level, gains above level 1, the level-up effect. */
    public void setLevel(int n) {
        if (n > 1) {
            // Spends the needed experience; the rest carries over to the next level.
            if (stats[11] > 0 && stats[35] >= stats[11]) {
                stats[35] -= stats[11];
            }
            stats[1] += 30;
            // A level up adds 30 max HP, refills HP to the new maximum and adds 3 attack.
            stats[0] = stats[1];
            stats[4] += 3;
            stats[36]++;
            GameWorld.timerStopped = true;
        }
        stats[19] = n;
        // The next level needs 100 × n experience: 300 at level 3.
        stats[11] = 100 * n;
        name = n + "";
        showLevelUp = true;
    }

    public boolean canLevelUp() {
        return stats[11] > 0 && stats[35] >= stats[11];
    }

    public void refresh() {
        if (stats[0] > stats[1]) {
            stats[0] = stats[1];
        }
        if (stats[2] > stats[3]) {
            stats[2] = stats[3];
        }
    }

    /** One-shot menu command 2..9; nothing in the code sets one, so it stays 0. */
    public int getMenuChoice() {
        return menuChoice;
    }

    public void showMessage(int value, String text, byte style) {
        message = text;
        messageValue = value;
        messageStyle = style;
        // 20 frames for every style; update or tickTimers counts them down.
        messageTimer = 20;
    }

    /**
     * Style 0 messages rise above sx, sy; style 2 damage numbers (the hero's red, others white)
     * above the body. Whole screen clip: MapRenderer.drawBuffer leaves its last piece's clip.
     */
    public void drawMessage(Graphics g, int sx, int sy) {
        g.setClip(0, 0, 240, 320);
        if (messageTimer > 0 && messageStyle == 0) {
            // Rises 2 px per frame over the 20 frames, 38 px on the last.
            MathUtil.drawString(g, message, sx, sy - (20 - messageTimer) * 2, 33, 0xffffff, 0);
        } else if (messageTimer > 0 && messageStyle == 2) {
            MathUtil.drawImageString(g, GameWorld.numberImages[this == GameWorld.hero ? 5 : 4],
                    String.valueOf(messageValue), sx, sy - 16 - (20 - messageTimer) * 2, 33, 10);
        }
    }

    /** Style 1 messages at the top of the screen. */
    public void drawOverlay(Graphics g) {
        if (messageTimer > 0 && messageStyle == 1) {
            MathUtil.drawString(g, message, 120, 60, 17, 0xffff00, 0);
        }
    }
}
