/*
 * Runs the per-frame behaviour of many kinds of map object, such as pickups, chests, platforms,
 * falling blocks and camera-lock zones, from one class. update picks a handler from
 * ObjectTypes.typeIds[typeId]. Most handlers first check event 1074266112: when it is raised they
 * clear it, read their settings through getParam(16399) and the following ids, and reset their
 * state; otherwise they run that frame's logic for the current state. Handlers compare this
 * object's box with the hero's box, using the shared scratchRect and tmpBoxB buffers. Static
 * fields carry state between instances: the bonus flags and bonusTimer, inventoryFull with
 * cooldown, and lockedArea, which handleArena writes and handleWatch reads.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Enemy extends Entity {
    /**
     * Set once the hero first overlaps a drop block, and cleared again by the reset event. While
     * it is true, handleDrop moves the block every frame.
     */
    private boolean triggered;
    /**
     * Set, together with bonusTimer = 20, when the herb counter reaches 64 and the bonus item is
     * given. Nothing in this class clears it.
     */
    public static boolean bonusGranted = false;
    /**
     * Set instead of bonusGranted when the herb counter reaches 64 but the hero already holds 12
     * or more items.
     */
    public static boolean bonusWithheld = false;
    /**
     * Chest contents read from param 16399. Values 1 to 4 pick one of the Item.create(1, 0..3)
     * items, and 0 or below gives nothing.
     */
    public int choice;
    /**
     * Compared with sprite.mirror in handleChase. The constructor sets it to 1 and nothing here
     * changes it.
     */
    private int lane;
    /**
     * Only column 0 is ever read. The row is chosen by a distance band in steerTowardPlayer, and
     * the value read becomes sprite.speed, so the values 0 to 6 are speeds.
     */
    private int[][] speedTable;
    /**
     * Patrol area in pixels, filled from the actor rectangle on the reset event. It is compared
     * with box to turn the platform around or hold it in place.
     */
    public short[] bounds;
    /**
     * This object's current collision box, refreshed through fillBox(1, box) before each bounds
     * test.
     */
    public short[] box;
    /**
     * velX saved when a patrol starts. It is used later to restart or steer the platform with the
     * same magnitude.
     */
    public int speed;
    public int speedY;
    /**
     * One-shot flag for patrol mode 1. It lets the start velocity be set only on the first frame
     * after a reset.
     */
    public boolean initialized;
    /**
     * Frames left in the pause after the platform reverses at a bound. It is set to params[2] and
     * counts down once per frame.
     */
    public int delay;
    /**
     * Area most recently locked by handleArena. Being static, it is shared by every instance and
     * read by handleWatch.
     */
    private static short[] lockedArea;
    /**
     * Set with cooldown = 20 on each frame the hero touches a pickup while more than 12 item keys
     * are held.
     */
    public static boolean inventoryFull;
    public static int cooldown;
    /**
     * stateParams[1][0] is the action and animation id used for the break sequence in handleBreak,
     * and its value is 1.
     */
    private int[][] stateParams;
    public static int bonusTimer;

    /**
     * Gives each instance its own speedTable, bounds, box and stateParams arrays. patrol writes
     * bounds and box in place, so these arrays are not shared between objects.
     */
    public Enemy() {
        delay = 0;
        lane = 1;
        speedTable = new int[][]{{0, 1}, {1, 1}, {2, 1}, {3, 1}, {4, 1}, {5, 1}, {6, 1}};
        bounds = new short[4];
        box = new short[4];
        stateParams = new int[][]{{0}, {1}};
    }

    /**
     * When flag 8 is set, motion and contacts are cleared and bits 0x1000001 are set before the
     * stats are zeroed. Entity.reset runs last, after these fields are prepared.
     */
    public final void reset() {
        if (hasFlag(8)) {
            clearMotion();
            clearContacts();
            flags |= 0x1000001;
        }

        for(int i = 0; i < stats.length; ++i) {
            stats[i] = 0;
        }

        super.reset();
    }

    /**
     * Returns false without running a handler when the base update fails. Type ids missing from
     * the switch run no handler but still return true.
     */
    public final boolean update() {
        if (!super.update()) {
            return false;
        } else {
            switch(ObjectTypes.typeIds[typeId]) {
                case 3:
                    handleArena();
                    break;
                case 7:
                    pickUpItem();
                    break;
                case 8:
                    dropMoney();
                    break;
                case 9:
                    handleBreak();
                    break;
                case 204:
                    handleDrop();
                    break;
                case 213:
                    updatePatrol();
                    break;
                case 300:
                    handleCharge();
                    break;
                case 701:
                    steerTowardPlayer();
                    break;
                case 705:
                    handleChase();
                    break;
                case 721:
                    handleChoice();
                    break;
                case 722:
                    handleHerb();
                    break;
                case 725:
                    handleWatch();
                    break;
                case 726:
                    handleAttackCheck();
                    break;
                case 727:
                    handleHit();
                    break;
                case 1000:
                    handleExit();
            }

            return true;
        }
    }

    /**
     * Mirrors overlap into event -2147483640 each frame: raised while the hero's box meets this
     * actor's rectangle, and cleared as soon as it does not. On a reset frame only the reset event
     * is cleared and overlap is not checked.
     */
    public final void handleHit() {
        if (testEvent(1074266112)) {
            clearEvent(1074266112);
        } else {
            GameWorld.readActorRect(actorId, scratchRect);
            GameWorld.hero.fillBox(1, tmpBoxB);
            if (MathUtil.overlaps(scratchRect, tmpBoxB)) {
                raiseEvent(-2147483640);
            } else {
                clearEvent(-2147483640);
            }

        }
    }

    /**
     * State 1 falls until it lands, then switches to state 2. State 2 moves, pushes characters out
     * of its path and carries those that ride on it. States 0 and 3 do nothing.
     */
    public final void handleCharge() {
        if (testEvent(1074266112)) {
            clearEvent(1074266112);
        } else {
            switch(state) {
                case 0:
                case 3:
                default:
                    break;
                case 1:
                    moveAndCollide();
                    fillBox(1, scratchRect);
                    // posX holds pixels shifted left by 8, and tiles are 16 pixels wide. For
                    // example, posX 0x3200 is pixel 50, which is tile 3. The row comes from the
                    // bottom edge of the box.
                    int tileX = (posX >> 8) / 16;
                    int tileY = scratchRect[3] / 16;
                    // Keep falling until solid ground is reached
                    if (MapRenderer.map.getTile(tileX, tileY) < 10 && !blockedY) {
                        break;
                    }

                    // On landing, motion and horizontal acceleration are cleared and posY is
                    // snapped to the box bottom in the same fixed-point scale. This stops the
                    // object resting partly inside the ground tile.
                    velY = 0;
                    accelX = 0;
                    velX = 0;
                    startAction(2, true);
                    setAnim(2);
                    posY = scratchRect[3] << 8;
                    break;
                case 2:
                    moveAndCollide();

                    // Walks the linked list of active actors, starting at activeHead and following
                    // nextActor until -1. Only EnemyCharacter and HeroPlayer instances are
                    // handled.
                    for(int idx = GameWorld.activeHead; idx != -1; idx = GameWorld.nextActor[idx]) {
                        Entity e;
                        if ((e = GameWorld.actors[idx]) instanceof EnemyCharacter || e instanceof HeroPlayer) {
                            e.fillBox(1, scratchRect);
                            this.fillBox(1, tmpBoxB);
                            // Narrows the test box to its lower half and widens it by 10 pixels on
                            // each side. For example, {100,40,140,80} becomes {90,60,150,80}, so
                            // pushing begins just before side contact.
                            tmpBoxB[1] += (tmpBoxB[3] - tmpBoxB[1]) / 2;
                            tmpBoxB[0] -= 10;
                            tmpBoxB[2] += 10;
                            if (MathUtil.overlaps(scratchRect, tmpBoxB)) {
                                // An actor that overlaps, faces toward this object and stands on
                                // that side has its own step undone. In state 3 it is moved a
                                // further half width away, so it cannot walk through.
                                if (e.facing() == -1 && e.posX - this.posX > 0) {
                                    e.posX -= e.velX;
                                    if (e.state == 3) {
                                        e.posX += e.getHalfWidth() << 8;
                                    }
                                }

                                if (e.facing() == 1 && e.posX - this.posX < 0) {
                                    e.posX -= e.velX;
                                    if (e.state == 3) {
                                        e.posX -= e.getHalfWidth() << 8;
                                    }
                                }
                            }

                            e.checkTarget(this);
                            // A carried actor is held on top, using frame data offset 1 scaled to
                            // fixed point. Its downward speed is cancelled and it moves by this
                            // object's velX, so it rides along.
                            if (e.carrier != null && e.carrier == this) {
                                if (e.velY > 0) {
                                    e.velY = 0;
                                }

                                e.posY = this.posY + (this.sprite.frameData[1] << 8);
                                e.posX += this.velX;
                            }
                        }
                    }

                    return;
            }
        }

    }

    /**
     * The block waits until the hero's box first meets the actor rectangle. It then plays
     * animation 1 and moves freely until its sprite reports status 4.
     */
    public final void handleDrop() {
        if (testEvent(1074266112)) {
            clearEvent(1074266112);
            this.triggered = false;
        } else {
            GameWorld.readActorRect(actorId, scratchRect);
            GameWorld.hero.fillBox(1, tmpBoxB);
            if (MathUtil.overlaps(scratchRect, tmpBoxB) && !this.triggered) {
                setAnim(1);
                this.triggered = true;
            }

            if (this.triggered) {
                // Position is advanced with the old velocity before acceleration is added. The
                // first moving frame therefore uses only the starting velX and velY.
                posX += velX;
                posY += velY;
                velX += accelX;
                velY += accelY;
            }

            // The entity is removed only once the fall is under way and the sprite reports status
            // 4.
            if (this.triggered && this.sprite.hasStatus(4)) {
                remove(false);
            }

        }
    }

    /**
     * On reset, params[0] is loaded from param 16399 and the object returns to state 0 with
     * animation 0. State 1 waits for the pickup animation to finish, and state 2 does nothing.
     */
    public final void handleHerb() {
        if (testEvent(1074266112)) {
            clearEvent(1074266112);
            params[0] = getParam(16399);
            setBehavior(0);
            setAnim(0);
        } else {
            switch(this.state) {
                case 0:
                    // stats[39] counts pickups across all such entities; at 64 it is reset and
                    // grants a bonus item, but only while fewer than 12 items are held, else only
                    // bonusWithheld is set.
                    if (this.isNear(GameWorld.hero)) {
                        // When the hero still holds 12 or more items, the counter is left at 64 or
                        // above. Every later herb passes the check again and sets bonusWithheld,
                        // until there is room and the counter is reset to 0.
                        GameWorld.hero.stats[39]++;
                        // A negative param still counts toward the bonus but adds no 50 to
                        // stats[0].
                        if (params[0] >= 0) {
                            GameWorld.hero.stats[0] += 50;
                            GameWorld.hero.refresh();
                        }

                        // The message always names the Item.create(1, 4) item with "+1". This does
                        // not depend on whether stats[0] was raised.
                        Item item = Item.create(1, 4);
                        GameWorld.hero.showMessage(0, item.getName() + '+' + 1, (byte)0);
                        if (GameWorld.hero.stats[39] >= 64) {
                            if (HeroPlayer.itemCount < 12) {
                                GameWorld.hero.stats[39] = 0;
                                item = Item.create(0, 3);
                                GameWorld.hero.addEquipment(item);
                                bonusGranted = true;
                                bonusTimer = 20;
                                GameWorld.hero.showMessage(0, item.getName() + '+' + item.count(), (byte)0);
                            } else {
                                bonusWithheld = true;
                                bonusTimer = 20;
                            }
                        }

                        // After a pickup the object enters state 1. It is then removed once its
                        // sprite reports status 4, so the same herb cannot be taken twice.
                        this.setBehavior(1);
                        this.setAnim(1);
                    }
                    break;
                case 1:
                    if (this.sprite.hasStatus(4)) {
                        this.remove(false);
                    }
                    break;
                case 2:
            }

        }
    }

    /**
     * On reset, choice is loaded from param 16399 and the object goes to state 0. State 1 removes
     * the object once its sprite reports status 4.
     */
    public final void handleChoice() {
        if (testEvent(1074266112)) {
            clearEvent(1074266112);
            this.choice = getParam(16399);
            this.setBehavior(0);
        } else {
            switch(state) {
                case 0:
                    // Opening needs the hero nearby and input 16384 pressed on the same frame.
                    // choice is read again from the param at each press, not taken from the field.
                    if (this.isNear(GameWorld.hero) && Input.isPressed(16384)) {
                        this.choice = this.getParam(16399);
                        Item item;
                        if (this.choice <= 0) {
                            return;
                        }

                        item = null;
                        if (this.choice == 1) {
                            item = Item.create(1, 0);
                        }

                        if (this.choice == 2) {
                            item = Item.create(1, 1);
                        }

                        if (this.choice == 3) {
                            item = Item.create(1, 2);
                        }

                        if (this.choice == 4) {
                            item = Item.create(1, 3);
                        }

                        // Choices above 4 give no item and no message but still move on to action
                        // 1. A full bag keeps the chest shut.
                        if (item != null) {
                            if (!GameWorld.hero.addToBag(item)) {
                                return;
                            }
                            GameWorld.hero.showMessage(0, item.getName() + '+' + 1, (byte)0);
                        }

                        this.setBehavior(1);
                    }
                    break;
                case 1:
                    if (this.sprite.hasStatus(4)) {
                        this.remove(false);
                    }
                    break;
                case 2:
            }

        }
    }

    /**
     * Nothing runs while sprite is null. On reset both events are cleared.
     */
    public final void handleChase() {
        if (testEvent(1074266112)) {
            clearEvent(1074266112);
            clearEvent(-2147483640);
        } else if (this.sprite != null) {
            this.fillBox(1, scratchRect);
            GameWorld.hero.fillBox(1, tmpBoxB);
            int heroX = GameWorld.hero.posX >> 8;
            int cx = this.posX >> 8;
            // When the sprite's mirror matches lane, event -2147483640 follows whether the hero is
            // strictly within 80 pixels horizontally. For example, at cx 200 a hero at 279 raises
            // it and a hero at 280 clears it. With any other mirror the event is simply raised.
            if (this.sprite.mirror == this.lane) {
                if (heroX > cx - 80 && heroX < cx + 80) {
                    this.raiseEvent(-2147483640);
                } else {
                    this.clearEvent(-2147483640);
                }
            } else {
                this.raiseEvent(-2147483640);
            }

        }
    }

    /**
     * Idle in state 0 unless the hero is within 60 pixels horizontally. Behaviour 1 is chosen when
     * the hero is to the left, and behaviour 2 when the hero is level with or to the right of this
     * object.
     */
    public final void steerTowardPlayer() {
        if (this.testEvent(1074266112)) {
            this.clearEvent(1074266112);
            this.setBehavior(0);
        } else {
            int cx = this.posX >> 8;
            int heroX = GameWorld.hero.posX >> 8;
            if (Math.abs(cx - heroX) > 60) {
                this.setBehavior(0);
                this.setAnim(0);
            } else {
                if (cx - heroX > 0) {
                    this.setBehavior(1);
                } else {
                    this.setBehavior(2);
                }

                int heroFacing = GameWorld.hero.facing();
                // Animation speed depends on the distance to the hero and the hero's facing
                switch(state) {
                    case 0:
                        this.setAnim(0);
                        break;
                    // With the hero facing 1, nearer bands read rows 0 to 3, so speed rises as the
                    // gap shrinks. Facing the other way, rows 6, 5, 4, 3 make speed fall. For
                    // example, a gap of 30 reads row 1 or row 5. A gap of 0 or less resets to
                    // animation 0.
                    case 1:
                        if (heroFacing == 1) {
                            this.setAnim(1);
                            if (cx - heroX <= 60 && cx - heroX > 40) {
                                sprite.speed = this.speedTable[0][0];
                            } else if (cx - heroX <= 40 && cx - heroX > 20) {
                                sprite.speed = this.speedTable[1][0];
                            } else if (cx - heroX <= 20 && cx - heroX > 10) {
                                sprite.speed = this.speedTable[2][0];
                            } else if (cx - heroX <= 10 && cx - heroX > 0) {
                                sprite.speed = this.speedTable[3][0];
                            } else {
                                this.setAnim(0);
                            }
                        } else {
                            this.setAnim(2);
                            if (cx - heroX <= 60 && cx - heroX > 40) {
                                sprite.speed = this.speedTable[6][0];
                            } else if (cx - heroX <= 40 && cx - heroX > 20) {
                                sprite.speed = this.speedTable[5][0];
                            } else if (cx - heroX <= 20 && cx - heroX > 10) {
                                sprite.speed = this.speedTable[4][0];
                            } else if (cx - heroX <= 10 && cx - heroX > 0) {
                                sprite.speed = this.speedTable[3][0];
                            } else {
                                this.setAnim(0);
                            }
                        }
                        break;
                    case 2:
                        // Unlike state 1, a gap of 10 or less, including 0, falls into the last
                        // branch and uses speedTable[3][0] rather than switching to animation 0.
                        if (heroFacing == 1) {
                            this.setAnim(1);
                            if (heroX - cx <= 60 && heroX - cx > 40) {
                                sprite.speed = this.speedTable[6][0];
                            } else if (heroX - cx <= 40 && heroX - cx > 20) {
                                sprite.speed = this.speedTable[5][0];
                            } else if (heroX - cx <= 20 && heroX - cx > 10) {
                                sprite.speed = this.speedTable[4][0];
                            } else {
                                sprite.speed = this.speedTable[3][0];
                            }
                        } else {
                            this.setAnim(2);
                            if (heroX - cx <= 60 && heroX - cx > 40) {
                                sprite.speed = this.speedTable[0][0];
                            } else if (heroX - cx <= 40 && heroX - cx > 20) {
                                sprite.speed = this.speedTable[1][0];
                            } else if (heroX - cx <= 20 && heroX - cx > 10) {
                                sprite.speed = this.speedTable[2][0];
                            } else {
                                sprite.speed = this.speedTable[3][0];
                            }
                        }
                        break;
                    case 3:
                }

            }
        }
    }

    /**
     * Returns false only when the box lies strictly inside bounds on all four sides, so touching
     * an edge counts as outside. For example, with bounds {0,0,100,100} the box {0,10,20,30} is
     * outside because box[0] is not greater than 0.
     */
    public final boolean isOutside() {
        return this.box[0] > this.bounds[0] && this.box[2] < this.bounds[2] && this.box[1] > this.bounds[1] && this.box[3] < this.bounds[3] ? false : true;
    }

    /**
     * A moving platform. params[0] picks the mode: 0 starts when ridden, 1 runs on its own, 2
     * follows the hero. params[1] is the speed in pixels, and params[2] is the pause in frames.
     * params[3] picks the start direction: 0 is -X, 1 is -Y, 2 is +X, 3 is +Y. params[4] is used
     * by mode 0 when no one rides.
     */
    public final void updatePatrol() {
        if (this.testEvent(1074266112)) {
            this.clearEvent(1074266112);
            params[0] = getParam(16399);
            params[1] = getParam(16400);
            params[2] = getParam(16401);
            params[3] = getParam(16402);
            params[4] = getParam(16403);
            // bounds is taken from the actor rectangle at reset time and does not change
            // afterwards. setSpeedMode(1) is set, and the saved speeds are cleared until a mode
            // starts the platform.
            GameWorld.readActorRect(actorId, this.bounds);
            this.setBehavior(0);
            this.setAnim(0);
            this.initialized = true;
            this.delay = 0;
            this.setSpeedMode(1);
            this.speed = 0;
            this.speedY = 0;
        } else {
            GameWorld.hero.checkTarget(this);
            // A rider is held at this object's posY plus frame offset 1. On the frame when delay
            // equals params[2], which is the reversal frame, the rider's posX is pulled back by
            // velX. During the pause carrierVelX is 0, so the rider does not drift.
            if (GameWorld.hero.carrier != null && GameWorld.hero.carrier == this) {
                GameWorld.hero.posY = this.posY + (this.sprite.frameData[1] << 8);
                if (this.delay == this.params[2]) {
                    GameWorld.hero.posX -= this.velX;
                }

                if (this.delay <= 0) {
                    GameWorld.hero.carrierVelX = this.velX;
                } else {
                    GameWorld.hero.carrierVelX = 0;
                }
            }

            // timer grows every frame, even during the pause, and is compared with params[2]
            // times the same scale to gate the first start.
            this.timer += this.tickScale();
            // While paused, no mode logic runs, so the platform stays still for params[2] frames
            // after reversing.
            if (this.delay > 0) {
                --this.delay;
            } else {
                switch(this.params[0]) {
                    case 0:
                    case 1:
                        GameWorld.hero.checkTarget(this);
                        int savedVelX;
                        int savedVelY;
                        switch(this.state) {
                            case 0:
                                // Mode 1 sets its start velocity only on the first frame after a
                                // reset, then enters state 1 at once whether or not anyone rides.
                                // It returns before the shared rider update.
                                if (1 == this.params[0]) {
                                    if (this.initialized) {
                                        this.initialized = false;
                                        if (this.params[3] == 0) {
                                            this.velX = -(this.params[1] << 8);
                                        } else if (this.params[3] == 1) {
                                            this.velY = -(this.params[1] << 8);
                                        } else if (this.params[3] == 2) {
                                            this.velX = this.params[1] << 8;
                                        } else if (this.params[3] == 3) {
                                            this.velY = this.params[1] << 8;
                                        }

                                        this.speed = this.velX;
                                        this.speedY = this.velY;
                                    }

                                    this.setBehavior(1);
                                    return;
                                }

                                // Mode 0 waits in state 0 until the hero rides it and timer has
                                // passed the start threshold. It then sets the same direction
                                // velocity as mode 1 and saves it in speed and speedY.
                                if (GameWorld.hero.carrier == this) {
                                    if (this.action != 1 && this.timer > this.params[2] * this.tickScale()) {
                                        this.setBehavior(1);
                                        this.setAnim(1);
                                        if (this.params[3] == 0) {
                                            this.velX = -(this.params[1] << 8);
                                        } else if (this.params[3] == 1) {
                                            this.velY = -(this.params[1] << 8);
                                        } else if (this.params[3] == 2) {
                                            this.velX = this.params[1] << 8;
                                        } else if (this.params[3] == 3) {
                                            this.velY = this.params[1] << 8;
                                        }

                                        this.speed = this.velX;
                                        this.speedY = this.velY;
                                    }
                                } else if (this.action != 0) {
                                    this.setAnim(0);
                                }
                                break;
                            case 1:
                                this.moveFree();
                                this.fillBox(1, scratchRect);
                                this.probeTiles(scratchRect, this.facing(), 0);
                                // After tile probing, a blocked axis shifts the position by one
                                // box width or height, away from targetX or targetY according to
                                // which side of the target it is on. It then zeroes that axis's
                                // velocity. A box 16 pixels wide moves by 16 << 8 units.
                                if (this.blockedX) {
                                    if (this.posX > this.targetX) {
                                        this.posX += scratchRect[2] - scratchRect[0] << 8;
                                    } else if (this.posX < this.targetX) {
                                        this.posX -= scratchRect[2] - scratchRect[0] << 8;
                                    }

                                    this.velX = 0;
                                }

                                if (this.blockedY) {
                                    if (this.posY > this.targetY) {
                                        this.posY += scratchRect[3] - scratchRect[1] << 8;
                                    } else if (this.posY < this.targetY) {
                                        this.posY -= scratchRect[3] - scratchRect[1] << 8;
                                    }

                                    this.velY = 0;
                                }

                                if (this.onFloor) {
                                    this.posY += scratchRect[3] - scratchRect[1] << 8;
                                    this.velY = 0;
                                }

                                if (1 == this.params[0]) {
                                    this.fillBox(1, this.box);
                                    // Leaving bounds reverses both velocity components and starts
                                    // a pause of params[2] frames, so mode 1 moves back and forth
                                    // inside its area.
                                    if (this.isOutside()) {
                                        this.delay = this.params[2];
                                        this.velX = -this.velX;
                                        this.velY = -this.velY;
                                    }

                                    // Switching sub state resets the velocity, so it is restored afterwards
                                    if (GameWorld.hero.carrier == this) {
                                        if (this.action != 1) {
                                            savedVelX = this.velX;
                                            savedVelY = this.velY;
                                            this.setAnim(1);
                                            this.velX = savedVelX;
                                            this.velY = savedVelY;
                                        }
                                    } else if (this.action != 0) {
                                        savedVelX = this.velX;
                                        savedVelY = this.velY;
                                        this.setAnim(0);
                                        this.velX = savedVelX;
                                        this.velY = savedVelY;
                                    }

                                    // Mode 1 repeats the rider update here and returns. This keeps
                                    // the shared block after the switch from running a second time
                                    // in the same frame.
                                    if (GameWorld.hero.carrier != null && GameWorld.hero.carrier == this) {
                                        GameWorld.hero.posY = this.posY + (this.sprite.frameData[1] << 8);
                                        if (this.delay == this.params[2]) {
                                            GameWorld.hero.posX -= this.velX;
                                        }

                                        if (this.delay <= 0) {
                                            GameWorld.hero.carrierVelX = this.velX;
                                            return;
                                        }

                                        GameWorld.hero.carrierVelX = 0;
                                    }
                                    return;
                                }

                                // In mode 0 with a rider, the platform turns at the bounds like
                                // mode 1. If its animation is not 1 and the start threshold has
                                // passed, it restarts with the saved speed and speedY.
                                if (GameWorld.hero.carrier == this) {
                                    this.fillBox(1, this.box);
                                    if (this.isOutside()) {
                                        this.delay = this.params[2];
                                        this.velX = -this.velX;
                                        this.velY = -this.velY;
                                    }

                                    if (this.action != 1 && this.timer > this.params[2] * this.tickScale()) {
                                        this.setAnim(1);
                                        this.velX = this.speed;
                                        this.velY = this.speedY;
                                    }
                                    break;
                                }

                                // Without a rider, mode 0 idles when params[4] is 0. When
                                // params[4] is positive it heads back to targetX and targetY, and
                                // returns to state 0 once within one box width and one box height
                                // of the target.
                                if (0 == this.params[0]) {
                                    if (this.params[4] == 0) {
                                        this.setAnim(0);
                                        break;
                                    }

                                    if (this.params[4] > 0) {
                                        if (this.action != 0) {
                                            this.setAnim(0);
                                        }

                                        this.fillBox(1, this.box);
                                        if (this.posX < this.targetX + (this.box[2] - this.box[0] << 8) && this.posX > this.targetX - (this.box[2] - this.box[0] << 8) && this.posY <= this.targetY + (this.box[3] - this.box[1] << 8) && this.posY >= this.targetY - (this.box[3] - this.box[1] << 8)) {
                                            this.setBehavior(0);
                                            this.setAnim(0);
                                            break;
                                        }

                                        // velX is set to speed or its negation depending on which
                                        // side of the target the platform is on. velY is set from
                                        // speedY in the same way. The sign of speed comes from the
                                        // start direction.
                                        if (this.posX > this.targetX + (this.box[2] - this.box[0] << 8)) {
                                            if (this.velX != this.speed) {
                                                this.velX = this.speed;
                                            }
                                        } else if (this.posX < this.targetX - (this.box[2] - this.box[0] << 8) && this.velX != -this.speed) {
                                            this.velX = -this.speed;
                                        }

                                        if (this.posY > this.targetY && this.velY != this.speedY) {
                                            this.velY = this.speedY;
                                        }

                                        if (this.posY < this.targetY && this.velY != -this.speedY) {
                                            this.velY = -this.speedY;
                                        }
                                    }
                                }
                                break;
                            default:
                                break;
                        }

                        if (GameWorld.hero.carrier != null && GameWorld.hero.carrier == this) {
                            GameWorld.hero.posY = this.posY + (this.sprite.frameData[1] << 8);
                            if (this.delay == this.params[2]) {
                                GameWorld.hero.posX -= this.velX;
                            }

                            if (this.delay <= 0) {
                                GameWorld.hero.carrierVelX = this.velX;
                            } else {
                                GameWorld.hero.carrierVelX = 0;
                            }
                        }
                        break;
                    // Mode 2 enters state 1 on its first frame. It then moves toward the hero
                    // inside bounds, and moveFree is called only after the rider has been placed.
                    case 2:
                        GameWorld.hero.checkTarget(this);
                        switch(this.state) {
                            case 0:
                                this.setBehavior(1);
                                break;
                            case 1:
                                this.fillBox(1, scratchRect);
                                this.probeTiles(scratchRect, this.facing(), 0);
                                this.fillBox(1, this.box);
                                if (this.blockedX) {
                                    this.velX = -this.velX;
                                }

                                if (this.blockedY) {
                                    this.velY = -this.velY;
                                }

                                if (this.onFloor) {
                                    this.velX = -this.velX;
                                }

                                if (this.hitCeiling) {
                                    this.velX = -this.velX;
                                }

                                // Without a rider, a platform past a bound edge on the hero's side
                                // returns before moveFree, so it stays still that frame.
                                if (GameWorld.hero.carrier == null || GameWorld.hero.carrier != this) {
                                    this.setAnim(0);
                                    GameWorld.hero.fillBox(1, tmpBoxB);
                                    if (this.box[2] > this.bounds[2] && GameWorld.hero.posX > this.posX) {
                                        return;
                                    }

                                    if (this.box[0] < this.bounds[0] && GameWorld.hero.posX < this.posX) {
                                        return;
                                    }

                                    if (this.box[3] > this.bounds[3] && GameWorld.hero.posY > this.posY) {
                                        return;
                                    }

                                    if (this.box[1] < this.bounds[1] && GameWorld.hero.posY < this.posY) {
                                        return;
                                    }

                                    // Only while the hero's box meets bounds and the hero is in
                                    // state 0. Horizontally, the platform closes in until within
                                    // 10 pixels (2560 = 10 << 8). Vertically, it keeps posY
                                    // between 64 and 32 pixels on the negative side of the hero
                                    // (16384 and 8192).
                                    if (MathUtil.overlaps(this.bounds, tmpBoxB)) {
                                        if (GameWorld.hero.state != 0) {
                                            return;
                                        }

                                        if (this.posX > GameWorld.hero.posX + 2560) {
                                            this.velX = -(this.params[1] << 8);
                                        } else if (this.posX < GameWorld.hero.posX - 2560) {
                                            this.velX = this.params[1] << 8;
                                        } else {
                                            this.velX = 0;
                                        }

                                        if (this.posY > GameWorld.hero.posY - 8192) {
                                            this.velY = -(this.params[1] << 8);
                                        } else if (this.posY < GameWorld.hero.posY - 16384) {
                                            this.velY = this.params[1] << 8;
                                        } else {
                                            this.velY = 0;
                                        }
                                    }
                                }

                                // With a rider, the platform moves sideways toward the hero once
                                // they are more than 10 pixels apart, using animations 3 and 4 and
                                // stopping at the side bounds. In hero state 9 it also moves +Y
                                // until the bottom bound. Otherwise, when close, it moves -Y until
                                // the top bound.
                                if (GameWorld.hero.carrier == this) {
                                    if (GameWorld.hero.state == 9) {
                                        if (this.posX + 2560 < GameWorld.hero.posX) {
                                            this.setAnim(3);
                                            this.velX = this.params[1] << 8;
                                            if (this.box[2] > this.bounds[2]) {
                                                this.velX = 0;
                                            }
                                        } else if (this.posX - 2560 > GameWorld.hero.posX) {
                                            this.setAnim(4);
                                            this.velX = -(this.params[1] << 8);
                                            if (this.box[0] < this.bounds[0]) {
                                                this.velX = 0;
                                            }
                                        } else {
                                            this.setAnim(1);
                                        }

                                        this.velY = this.params[1] << 8;
                                        if (this.box[3] > this.bounds[3]) {
                                            this.velY = 0;
                                        }
                                    } else if (this.posX + 2560 < GameWorld.hero.posX) {
                                        this.setAnim(3);
                                        this.velX = this.params[1] << 8;
                                        if (this.box[2] > this.bounds[2]) {
                                            this.velX = 0;
                                        }
                                    } else if (this.posX - 2560 > GameWorld.hero.posX) {
                                        this.setAnim(4);
                                        this.velX = -(this.params[1] << 8);
                                        if (this.box[0] < this.bounds[0]) {
                                            this.velX = 0;
                                        }
                                    } else {
                                        this.setAnim(1);
                                        this.velY = -(this.params[1] << 8);
                                        if (this.box[1] < this.bounds[1]) {
                                            this.velY = 0;
                                        }
                                    }
                                }
                                break;
                            default:
                                break;
                        }

                        if (GameWorld.hero.carrier != null && GameWorld.hero.carrier == this) {
                            // The rider is placed using this frame's velY as well, since in this
                            // mode moveFree below is what ends the frame's motion.
                            GameWorld.hero.posY = this.posY + this.velY + (this.sprite.frameData[1] << 8);
                            GameWorld.hero.posX += this.velX;
                        }

                        this.moveFree();
                }

            }
        }
    }

    /**
     * A camera-lock zone. params[0] or params[1] above 0 enables the lock, and params[2] to
     * params[5] hold the actor ids of enemies that must be gone before it is released. Unlike most
     * handlers, the reset frame loads the params and then also runs that frame's logic.
     */
    public final void handleArena() {
        if (this.testEvent(1074266112)) {
            params[0] = getParam(16399);
            params[1] = getParam(16400);
            params[2] = getParam(16401);
            params[3] = getParam(16402);
            params[4] = getParam(16403);
            params[5] = getParam(16404);
            params[6] = getParam(16405);
            this.clearEvent(1074266112);
        }

        Entity hero = GameWorld.hero;
        // Both enable flags behave the same way. If the hero's box does not meet the zone, the
        // method returns before the enemy check, so release is tested only while the hero is
        // inside.
        if (this.params[0] > 0) {
            hero.fillBox(1, scratchRect);
            GameWorld.readActorRect(this.actorId, tmpBoxB);
            if (!MathUtil.overlaps(scratchRect, tmpBoxB)) {
                return;
            }

            // The camera bounds and lockedArea are copied only when the lock is first set, so a
            // second trigger does not move an area already locked.
            if (!Camera.bounded) {
                System.arraycopy(tmpBoxB, 0, Camera.bounds, 0, 4);
                GameWorld.readActorRect(this.actorId, lockedArea);
            }

            Camera.bounded = true;
        }

        if (this.params[1] > 0) {
            hero.fillBox(1, scratchRect);
            GameWorld.readActorRect(this.actorId, tmpBoxB);
            if (!MathUtil.overlaps(scratchRect, tmpBoxB)) {
                return;
            }

            if (!Camera.bounded) {
                System.arraycopy(tmpBoxB, 0, Camera.bounds, 0, 4);
                GameWorld.readActorRect(this.actorId, lockedArea);
            }

            Camera.bounded = true;
        }

        if (this.params[0] > 0 || this.params[1] > 0) {
            // The camera stays locked while any of the listed enemies is still alive
            boolean isEmpty = true;

            // Ids of 0 or below are skipped. The inner break stops only that id's search, and any
            // live EnemyCharacter with a listed actorId keeps the area locked.
            for(int idx = 0; idx < 4; ++idx) {
                if (this.params[2 + idx] > 0) {

                    for(int entityIdx = GameWorld.activeHead; entityIdx >= 0; entityIdx = GameWorld.nextActor[entityIdx]) {
                        Entity other;
                        if ((other = GameWorld.actors[entityIdx]) instanceof EnemyCharacter && other.actorId == this.params[2 + idx]) {
                            isEmpty = false;
                            break;
                        }
                    }
                }
            }

            // While enemies remain, the current action is ORed into the top byte of statusFlags.
            // Once the area is clear, statusFlags is reset to 0.
            if (!isEmpty) {
                statusFlags |= this.action << 24;
            } else {
                statusFlags = 0;
                // Once the area is clear, the camera is freed only when the hero is within 8
                // pixels of its left or right edge; then the actor is removed for good, so the
                // lock cannot be set a second time.
                if ((GameWorld.hero.posX >> 8) <= Camera.bounds[0] + 8) {
                    Camera.bounded = false;
                } else if ((GameWorld.hero.posX >> 8) >= Camera.bounds[2] - 8) {
                    Camera.bounded = false;
                }

                if (!Camera.bounded) {
                    remove(false);
                }
            }
        }
    }

    /**
     * On reset, events -2147483644, -2147483640 and -2147483616 are cleared along with the reset
     * event. Nothing runs while the object is not active.
     */
    public final void handleWatch() {
        if (this.testEvent(1074266112)) {
            this.clearEvent(1074266112);
            this.clearEvent(-2147483644);
            this.clearEvent(-2147483640);
            this.clearEvent(-2147483616);
        } else if (this.active) {
            GameWorld.hero.fillBox(1, scratchRect);
            boolean touching;
            // lockedArea is static and written by the camera lock, so this watches the last locked
            // area; the entity is removed as soon as the hero leaves it.
            if ((touching = MathUtil.overlaps(scratchRect, lockedArea)) && !this.testEvent(-2147483640)) {
                this.raiseEvent(-2147483640);
            }

            if (!touching) {
                this.remove(false);
            }

        }
    }

    /**
     * While the hero's box meets this object and world flag 2 or 4 is set, the hero's side selects
     * the image in MapRenderer.cache. It uses frameImage when the hero is at or left of this
     * object, and iconImage, if present, when the hero is to the right.
     */
    public final void handleAttackCheck() {
        if (this.testEvent(1074266112)) {
            this.clearEvent(1074266112);
        } else {
            GameWorld.hero.fillBox(1, scratchRect);
            this.fillBox(1, tmpBoxB);
            if (!MathUtil.overlaps(scratchRect, tmpBoxB)) {
                return;
            }

            if (GameWorld.hasFlag((byte) 2) || GameWorld.hasFlag((byte) 4)) {
                if (GameWorld.hero.posX <= this.posX) {
                    // The field is assigned only when it would change.
                    if (MapRenderer.cache != MapRenderer.frameImage) {
                        MapRenderer.cache = MapRenderer.frameImage;
                    }
                } else if (GameWorld.hero.posX > this.posX && MapRenderer.cache != MapRenderer.iconImage && MapRenderer.iconImage != null) {
                    MapRenderer.cache = MapRenderer.iconImage;
                }
            }

        }
    }

    /**
     * A coin drop. The amount comes from param 16399 at reset, and the reset frame returns without
     * moving.
     */
    public final void dropMoney() {
        if (testEvent(1074266112)) {
            clearEvent(1074266112);
            setBehavior(0);
            params[0] = getParam(16399);
            return;
        }

        HeroPlayer hero = GameWorld.hero;
        
        moveAndCollide();
        // When vertical motion is blocked, acceleration and velocity on both axes are cleared, so
        // the coin lies still where it landed.
        if (blockedY) {
            accelY = 0;
            velY = 0;
            accelX = 0;
            velX = 0;
        }

        // The hero gets params[0] gold and a message with the same amount, the object is removed,
        // and event -2147483520 is raised after removal.
        if (isNear(hero)) {
            GameWorld.hero.showMessage(params[0], "金钱+" + params[0], (byte)1);
            GameWorld.hero.addGold(params[0]);
            remove(false);
            raiseEvent(-2147483520);
        }
    }

    /**
     * A ground item described by pickKind and pickTier. It falls, loses its horizontal speed on a
     * vertical block, and is collected when the hero is near.
     */
    private void pickUpItem() {
        if (testEvent(1074266112)) {
            clearEvent(1074266112);
        } else {
            moveAndCollide();
            if (this.blockedY) {
                this.velX = 0;
            }

            if (this.isNear(GameWorld.hero)) {
                // The block applies when more than 12 item keys are held, so 13 or more. It
                // repeats on each frame the hero stays near, and resets cooldown to 20 each time.
                if (HeroPlayer.itemsByKey.size() > 12) {
                    inventoryFull = true;
                    cooldown = 20;
                    return;
                }

                Item item = Item.create(pickKind, pickTier);
                // The item is removed only when the add succeeds: kind 0 through addEquipment,
                // kind 1 through addToBag. Other kinds are never collected.
                if (pickKind == 0) {
                    if (GameWorld.hero.addEquipment(item)) {
                        remove(false);
                        GameWorld.hero.showMessage(0, item.getName(), (byte)0);
                    }
                } else if (pickKind == 1 && GameWorld.hero.addToBag(item)) {
                    this.remove(false);
                    GameWorld.hero.showMessage(0, item.getName(), (byte)0);
                }
            }

        }
    }

    /**
     * The reset event takes priority. Event 1074790400 starts the break with behaviour 4 and the
     * stateParams animation. The object is removed when that action's sprite reports status 4.
     */
    public final void handleBreak() {
        if (testEvent(1074266112)) {
            clearEvent(1074266112);
        } else if (testEvent(1074790400)) {
            setBehavior(4);
            setAnim(stateParams[1][0]);
            clearEvent(1074790400);
        } else if (action == stateParams[1][0] && sprite.hasStatus(4)) {
            setBehavior(0);
            remove(false);
        }
    }

    public final void paint(Graphics g) {
        super.paint(g);
    }

    /**
     * Checks no reset event. The object is removed with remove(true) once its sprite reports
     * status 4, and it reads sprite without a null test.
     */
    public final void handleExit() {
        if (this.sprite.hasStatus(4)) {
            this.remove(true);
        }
    }

    static {
        // lockedArea is created once for the class, so every handleArena and handleWatch instance
        // works on the same array.
        lockedArea = new short[4];
        inventoryFull = false;
        cooldown = 0;
        bonusTimer = 0;
    }
}
