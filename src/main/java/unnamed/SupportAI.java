/*
 * Drives companion comrades that hover near the hero: type 60 heals, type 61 fires steered shots,
 * and type 62 attaches a follower object to an enemy. On each update a comrade reads its type's
 * command flag from GameState.vars (56, 57 or 58) and the comrade selector vars[54]. It acts only
 * when its command is 1 and the selector is 1, 2 or 3 respectively. All three paths snap above the
 * hero once, face and drift toward a rest zone, then step a state machine by calling setBehavior
 * and setAnim with matching numbers from actionTable. busy, ready, target and cooldownTimer carry
 * progress between frames, and the attack and follow paths hand data to AttackAI through
 * lastTarget and stats[37].
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SupportAI extends Entity {

    /**
     * Captured when the object is built and not re-read each frame; the placement lines write to
     * GameWorld.hero directly instead.
     */
    public HeroPlayer player = GameWorld.hero;
    /**
     * Static and shared: every type's update overwrites it with its own command var, so it holds
     * the value from whichever comrade updated last.
     */
    public static int commandId = 0;
    /**
     * These four settings are loaded in reset from params 16399 to 16402 and stay fixed until the
     * next reset.
     */
    private int healMask;
    private int healAmount;
    /**
     * Frame count copied into cooldownTimer after each heal.
     */
    private int cooldownLimit;
    /**
     * Only ever set to true here; paint draws the heal icon while it is true.
     */
    private boolean showIcon;
    private int spawnType;
    /**
     * Counts down every frame and may go negative; the heal checks only compare it against 0.
     */
    private int cooldownTimer;
    /**
     * True while an action is under way; it blocks new target searches in the attack and follow
     * paths.
     */
    private boolean busy;
    /**
     * Used by the healer only: true when a new heal cycle may start.
     */
    private boolean ready;
    /**
     * Each row holds a single animation id equal to its index, so setAnim(actionTable[n][0])
     * passes n.
     */
    private final int[][] actionTable = {
        { 0 },
        { 1 },
        { 2 },
        { 3 },
        { 4 },
        { 5 }
    };
    /**
     * Enemy picked by the attack or follow search; the attack path nulls it after firing, while
     * the follow path never clears it.
     */
    private Entity target = null;
    /**
     * Current frame of the heal icon; paint advances and wraps it.
     */
    private int frameIndex;

    public final void reset() {
        // Unlike AttackAI.reset, stats are zeroed before super.reset, so whatever the base reset
        // writes to stats survives.
        if (hasFlag(8)) {
            clearMotion();
            clearContacts();
            flags |= 0x1000001;
        }
        for (int i = 0; i < stats.length; ++i) {
            stats[i] = 0;
        }
        super.reset();
        // Params are read only after the base reset has run.
        healMask = getParam(16399);
        healAmount = getParam(16400);
        cooldownLimit = getParam(16401);
        // A non-positive param leaves showIcon as it was.
        if (getParam(16402) > 0) {
            showIcon = true;
        }
        cooldownTimer = 0;
        busy = false;
        // ready starts true so the first heal can begin without waiting for a cooldown.
        ready = true;
        setBehavior(0);
        // Starts in behaviour 0 with animation actionTable[0][0] = 0, and the icon restarts from
        // frame 0.
        setAnim(actionTable[0][0]);
        frameIndex = 0;
    }

    public final boolean update() {
        // The cooldown counts down every frame for all types. In the busy heal path of updateHealer
        // it drops by two per frame.
        --cooldownTimer;
        // Type ids other than 60, 61 and 62 get only the cooldown decrement.
        switch (ObjectTypes.typeIds[typeId]) {
        case 61:
            updateAttackCommand();
            break;
        case 62:
            updateFollowCommand();
            break;
        case 60:
            updateHealer();
            break;
        default:
            break;
        }
        acted = false;
        return true;
    }

    private void updateHealer() {
        commandId = GameState.vars[56];
        int currentComrade = GameState.vars[54];
        // Only command 1 does anything: 0 returns here, and any other value falls past both tests.
        if (commandId == 0) {
            return;
        }
        if (commandId == 1) {
            if (currentComrade == 1) {
                // The raised event marks that the comrade has been placed. It snaps 50 units
                // (50*256 = 12800) above the hero only once per selection, and the selector is
                // recorded in the hero's stats[41].
                if (!testEvent(-2147483640)) {
                    raiseEvent(-2147483640);
                    posX = player.posX;
                    posY = player.posY - 50 * 256;
                    GameWorld.hero.stats[41] = currentComrade;
                }
            } else if (currentComrade != 1) {
                // When another comrade is selected, the event is cleared so reselecting snaps this
                // one again, and nothing else runs.
                if (testEvent(-2147483640)) {
                    clearEvent(-2147483640);
                }
                return;
            }
            // >>8 turns positions into whole units; every band test below uses these, while the
            // moves add to the raw positions.
            int selfX = posX >> 8;
            int selfY = posY >> 8;
            int playerX = player.posX >> 8;
            int playerY = player.posY >> 8;
            // In states 0 and 1 the comrade turns to face the hero; equal x keeps the current
            // facing.
            if (state == 1 || state == 0) {
                if (selfX < playerX) {
                    if (facing() != 1)
                        setFacing(1);
                } else if (selfX > playerX) {
                    if (facing() != -1)
                        setFacing(-1);
                }
            }
            // In state 2 it turns to the hero's facing only once it is more than 64 units ahead in
            // that direction.
            if (state == 2) {
                if (player.facing() == 1 && selfX > playerX + 64) {
                    setFacing(1);
                } else if (player.facing() == -1 && selfX < playerX - 64) {
                    setFacing(-1);
                }
            }
            // These else-if chains test the near band, then the far band (8192 step), then the rest.
            if (selfX < playerX - 32 && selfX > playerX - 64 && state != 1) {
                posX += 1024;
            } else if (selfX < playerX - 64 - 64 - 32 && state != 1) {
                posX += 8192;
            } else if (selfX < playerX - 64 && state != 1) {
                posX += 2048;
            }
            if (selfX > playerX + 32 && selfX < playerX + 64 && state != 1) {
                posX -= 1024;
            } else if (selfX >= playerX + 64 + 64 + 32 && state != 1) {
                posX -= 8192;
            } else if (selfX >= playerX + 64 && state != 1) {
                posX -= 2048;
            }

            // Vertically it rests between 96 and 64 units above the hero. For a hero at y 400, a
            // comrade at 250 gains 4 units a frame until it reaches 304 or more, and one at 350
            // loses 8 a frame until it is at 336 or below.
            if (selfY < playerY - 64 - 32 && selfY > playerY - 64 - 64 - 32 && state != 1) {
                posY += 1024;
            } else if (selfY <= playerY - 64 - 64 - 32 && state != 1) {
                posY += 2048;
            } else if (selfY > playerY - 64 && state != 1) {
                posY -= 2048;
            } else if (selfY <= playerY - 64 - 64 - 32 - 64 - 32 && state != 1) {
                posY -= 8192;
            } else if (selfY > playerY - 64 + 64 + 32 && state != 1) {
                posY -= 2048;
            }

            // healMask is 1 for stats[0]/stats[1], 2 for stats[2]/stats[3], or 3 for both. Clearing
            // ready ensures only one trigger starts per heal cycle.
            if ((healMask == 1 || healMask == 3) && player.stats[0] < player.stats[1]
                    && sprite.hasStatus(4) && ready) {
                setBehavior(1);
                setAnim(actionTable[1][0]);
                busy = true;
                ready = false;
            }
            if ((healMask == 2 || healMask == 3) && player.stats[2] < player.stats[3]
                    && sprite.hasStatus(4) && ready) {
                setBehavior(1);
                setAnim(actionTable[1][0]);
                busy = true;
                ready = false;
            }

            // State 0 waits out the cooldown and re-heals, state 1 applies a heal, and state 2
            // trails the hero.
            switch (state) {
            case 0:
                if (busy) {
                    --cooldownTimer;
                    if (healMask == 1 || healMask == 3) {
                        if (player.stats[0] < player.stats[1]) {
                            // A health re-heal needs the cooldown expired and the comrade inside
                            // the box above the hero. Otherwise the busy cycle ends once the
                            // cooldown has expired.
                            if (sprite.hasStatus(4) && cooldownTimer <= 0 && selfX > playerX - 64
                                    && selfX < playerX + 64 && selfY > playerY - 64 - 64 - 32
                                    && selfY < playerY - 64) {
                                setBehavior(1);
                                setAnim(actionTable[1][0]);
                            } else if (cooldownTimer <= 0) {
                                busy = false;
                                ready = true;
                            }
                        } else if (player.stats[0] >= player.stats[1]) {
                            busy = false;
                            ready = true;
                        }
                    }
                    // Every branch here ends in break, so a busy comrade never reaches the move to
                    // state 2 below. Unlike the health re-heal, the second-pair re-heal has no
                    // position box.
                    if (healMask == 2 || healMask == 3) {
                        if (player.stats[2] < player.stats[3]) {
                            if (sprite.hasStatus(4) && cooldownTimer <= 0) {
                                setBehavior(1);
                                setAnim(actionTable[1][0]);
                            }
                        } else if (player.stats[2] >= player.stats[3]) {
                            busy = false;
                            ready = true;
                            break;
                        }
                        break;
                    } else {
                        break;
                    }
                }
                
                // When not busy, the comrade switches to state 2 on a frame with sprite status 4,
                // unless the hero is in state 6.
                if (player.state != 6 && sprite.hasStatus(4)) {
                    setBehavior(2);
                    setAnim(actionTable[2][0]);
                }
                break;
            case 1:
                if (sprite.hasStatus(4)) {
                    if ((healMask == 1 || healMask == 3) && player.stats[0] < player.stats[1]) {
                        // Heals healAmount percent of the maximum, with the maximum divided by 100
                        // first: a maximum of 250 and an amount of 20 add 2*20 = 40, while any
                        // maximum below 100 adds nothing.
                        player.stats[0] += healAmount * (player.stats[1] / 100);
                        player.refresh();
                    }
                    if ((healMask == 2 || healMask == 3) && player.stats[2] < player.stats[3]) {
                        player.stats[2] += healAmount * (player.stats[3] / 100);
                        player.refresh();
                    }
                    setBehavior(0);
                    setAnim(actionTable[0][0]);
                    // The cooldown restarts from cooldownLimit as the comrade returns to state 0,
                    // where the busy branch waits it out.
                    cooldownTimer = cooldownLimit;
                }
                break;
            case 2:
                // State 2 lasts while the player is in state 1 or 2, then drops back to state 0.
                if (player.state == 2 || player.state == 1)
                    break;
                setBehavior(0);
                setAnim(actionTable[0][0]);
                break;
            }
        }
    }

    public final void updateAttackCommand() {
        // Same gating as updateHealer, with command var 57 and selector 2.
        commandId = GameState.vars[57];
        int currentComrade = GameState.vars[54];

        if (commandId == 0) {
            return;
        }
        if (commandId == 1) {
            if (currentComrade == 2) {
                if (!testEvent(-2147483640)) {
                    raiseEvent(-2147483640);
                    posX = player.posX;
                    posY = player.posY - 50 * 256;
                    GameWorld.hero.stats[41] = currentComrade;
                }
            } else if (currentComrade != 2) {
                if (testEvent(-2147483640)) {
                    clearEvent(-2147483640);
                }
                return;
            }
            int selfX = posX >> 8;
            int selfY = posY >> 8;
            int playerX = player.posX >> 8;
            int playerY = player.posY >> 8;
            // Unlike the healer, only state 0 faces the hero here.
            if (state == 0) {
                if (selfX < playerX) {
                    if (facing() != 1)
                        setFacing(1);
                } else if (selfX > playerX) {
                    if (facing() != -1)
                        setFacing(-1);
                }
            }

            if (state == 2) {
                if (player.facing() == 1 && selfX > playerX + 64) {
                    setFacing(1);
                } else if (player.facing() == -1 && selfX < playerX - 64) {
                    setFacing(-1);
                }
            }
            // These are the same bands as in updateHealer, grouped under one state test, so state
            // 1 freezes the comrade while it fires.
            if (state != 1) {
                if (selfX < playerX - 32 && selfX > playerX - 64) {
                    posX += 1024;
                } else if (selfX < playerX - 64 - 64 - 32) {
                    posX += 8192;
                } else if (selfX < playerX - 64) {
                    posX += 2048;
                }
                if (selfX > playerX + 32 && selfX < playerX + 64) {
                    posX -= 1024;
                } else if (selfX >= playerX + 64 + 64 + 32) {
                    posX -= 8192;
                } else if (selfX >= playerX + 64) {
                    posX -= 2048;
                }

                if (selfY < playerY - 64 - 32 && selfY > playerY - 64 - 64 - 32) {
                    posY += 1024;
                } else if (selfY <= playerY - 64 - 64 - 32) {
                    posY += 2048;
                } else if (selfY > playerY - 64) {
                    posY -= 2048;
                } else if (selfY <= playerY - 64 - 64 - 32 - 64 - 32) {
                    posY -= 8192;
                } else if (selfY > playerY - 64 + 64 + 32) {
                    posY -= 2048;
                }
            }

            if (!busy) {
                // Only the first qualifying enemy within 200 units horizontally and 100 vertically
                // is taken. The comrade must also be close to the hero (20 by 25 units at 1/256).
                for (int l = GameWorld.activeHead; l != -1; l = GameWorld.nextActor[l]) {
                    Entity entity = GameWorld.actors[l];
                    if (entity instanceof EnemyCharacter) {
                        int selfTX = posX >> 8;
                        int selfTY = posY >> 8;
                        int entityTX = entity.posX >> 8;
                        int entityTY = entity.posY >> 8;
                        // The hero-distance tests use raw positions: 20*1024 = 20480 and 25*1024 =
                        // 25600, which are 80 and 100 whole units after >>8.
                        if (Math.abs(selfTX - entityTX) < 200 
                                && Math.abs(entityTY - selfTY) < 100 
                                && entity.state != 4 
                                && Math.abs(posX - player.posX) < 20 * 1024 
                                && Math.abs(posY - player.posY) < 25 * 1024 
                                && ObjectTypes.typeIds[entity.typeId] == 100) {
                            target = entity;
                            break;
                        }
                    }
                }
                // The comrade faces the target, with facing 1 when both share the same x, and
                // enters state 1.
                if (target != null) {
                    busy = true;
                    if (posX > target.posX) {
                        setFacing(-1);
                    } else {
                        setFacing(1);
                    }
                    setBehavior(1);
                    setAnim(actionTable[1][0]);
                }
            }

            switch (state) {
            case 0:
                // From idle it moves to state 2 on a status-4 frame unless the hero is in state 6.
                if (player.state != 6 && sprite.hasStatus(4)) {
                    setBehavior(2);
                    setAnim(actionTable[2][0]);
                }
                break;
            case 1:
                // The shot starts at the centre of this comrade's box and is aimed at the target's
                // x/y. It is tagged stats[37] = 0 so AttackAI steers it using lastTarget.
                if (target != null && atKeyStep()) {
                    // atKeyStep gates the spawn to one frame, and target and busy clear only once
                    // that frame comes, so one shot is launched per selection.
                    fillBox(1, rect);
                    // Division comes before the shift: a left of 10 and a right of 31 give 20<<8 =
                    // 5120, dropping the half.
                    int cx = (rect[0]+rect[2])/2<<8;
                    int cy = (rect[1]+rect[3])/2<<8;
                    int angle = MathUtil.angleTo(target.posX-cx, target.posY-cy);
                    spawnType = getParam(16403);
                    final Entity shot;
                    if ((shot = spawn(spawnType, cx, cy, facing() == -1)) != null) {
                        shot.stats[37] = 0;
                        // Speeds of 10 and 8 along the angle are scaled by 256 like positions.
                        shot.velX = MathUtil.velocityX(10, angle)<<8;
                        shot.velY = MathUtil.velocityY(8, angle)<<8;
                        // lastTarget changes only when the spawn succeeds, but target and busy
                        // clear either way.
                        AttackAI.lastTarget = target;
                    }
                    target = null;
                    busy = false;
                }
                // This can run on the same frame as the spawn, returning the comrade to state 0.
                if (sprite.hasStatus(4)) {
                    setBehavior(0);
                    setAnim(actionTable[0][0]);
                }
                break;
            case 2:
                if (player.state == 2 || player.state == 1)
                    break;
                setBehavior(0);
                setAnim(actionTable[0][0]);
                break;
            }
        }
    }

    public final void updateFollowCommand() {
        // Same gating with command var 58 and selector 3; 12800 is 50*256, as in the other two
        // paths.
        commandId = GameState.vars[58];
        int currentComrade = GameState.vars[54];

        if (commandId == 0) {
            return;
        }
        if (commandId == 1) {
            if (currentComrade == 3) {
                if (!testEvent(-2147483640)) {
                    raiseEvent(-2147483640);
                    posX = player.posX;
                    posY = player.posY - 12800;
                    GameWorld.hero.stats[41] = currentComrade;
                }
            } else if (currentComrade != 3) {
                if (testEvent(-2147483640)) {
                    clearEvent(-2147483640);
                }
                return;
            }
            int selfX = posX >> 8;
            int selfY = posY >> 8;
            int playerX = player.posX >> 8;
            int playerY = player.posY >> 8;
            if (state == 1 || state == 0) {
                if (selfX < playerX) {
                    if (facing() != 1)
                        setFacing(1);
                } else if (selfX > playerX) {
                    if (facing() != -1)
                        setFacing(-1);
                }
            }

            if (state == 2) {
                if (player.facing() == 1 && selfX > playerX + 64) {
                    setFacing(1);
                } else if (player.facing() == -1 && selfX < playerX - 64) {
                    setFacing(-1);
                }
            }

            // Drift pauses in states 1, 4 and 5, where the comrade is snapped to fixed spots
            // instead.
            if (state != 1 && state != 5 && state != 4) {
                if (selfX < playerX - 32 && selfX > playerX - 64) {
                    posX += 1024;
                } else if (selfX < playerX - 64 - 64 - 32) {
                    posX += 8192;
                } else if (selfX < playerX - 64) {
                    posX += 2048;
                }
                if (selfX > playerX + 32 && selfX < playerX + 64) {
                    posX -= 1024;
                } else if (selfX >= playerX + 64 + 64 + 32) {
                    posX -= 8192;
                } else if (selfX >= playerX + 64) {
                    posX -= 2048;
                }

                if (selfY < playerY - 64 - 32 && selfY > playerY - 64 - 64 - 32) {
                    posY += 1024;
                } else if (selfY <= playerY - 64 - 64 - 32) {
                    posY += 2048;
                } else if (selfY > playerY - 64) {
                    posY -= 2048;
                } else if (selfY <= playerY - 64 - 64 - 32 - 64 - 32) {
                    posY -= 8192;
                } else if (selfY > playerY - 64 + 64 + 32) {
                    posY -= 2048;
                }
            }
            
            if (!busy) {
                // This search checks 200 units on both axes and skips claimed enemies, but it has
                // no state or hero-distance test.
                for (int i = GameWorld.activeHead; i != -1; i = GameWorld.nextActor[i]) {
                    Entity entity = GameWorld.actors[i];
                    if (entity instanceof EnemyCharacter) {
                        int selfTX = posX >> 8;
                        int selfTY = posY >> 8;
                        int entityTX = entity.posX >> 8;
                        int entityTY = entity.posY >> 8;
                        if (Math.abs(selfTX - entityTX) < 200 
                                && Math.abs(selfTY - entityTY) < 200 
                                && ObjectTypes.typeIds[entity.typeId] == 100
                                && !entity.claimed) {
                            target = entity;
                            break;
                        }
                    }
                }
                // target is never cleared in this path, so the !claimed test is what stops an
                // already linked enemy from being chosen again. rect keeps the target's box for
                // states 5 and 1.
                if (target != null && !target.claimed && target.sprite != null) {
                    target.fillBox(1, rect);
                    setBehavior(5);
                    setAnim(actionTable[5][0]);
                    busy = true;
                }
            }

            // A follow runs through states 5, 4, 1, 4 and 0. State 5 moves above the target, 4
            // passes to 1 while busy, 1 spawns the follower and clears busy, and 4 then returns
            // above the hero into state 0. Each step waits for sprite status 4.
            switch (state) {
            case 0:
                if (player.state != 6 && sprite.hasStatus(4)) {
                    setBehavior(2);
                    setAnim(actionTable[2][0]);
                }
                break;
            case 1:
                if (sprite.hasStatus(4)) {
                    if (target != null && target.sprite != null) {
                        int entityX = target.posX;
                        // The follower spawns at the target's x and at the top of the box stored
                        // at selection.
                        int entityY = rect[1] << 8;
                        spawnType = getParam(16403);
                        final Entity follower;
                        if ((follower = spawn(spawnType, entityX, entityY, facing() == -1)) != null) {
                            follower.velX = 0;
                            follower.velY = 0;
                            // The spawned follower copies this comrade's stats, then clears 0 and 6
                            // and sets mode 1. The enemy stores the follower's id in stats[37] for
                            // AttackAI to find.
                            System.arraycopy(stats, 0, follower.stats, 0, stats.length);
                            follower.stats[0] = follower.stats[6] = 0;
                            follower.stats[37] = 1;
                            target.stats[37] = (short)follower.id;
                            // claimed keeps this and every other follow comrade from choosing this
                            // enemy again.
                            target.claimed = true;
                        }
                    }
                    // busy clears even when the target or its sprite is gone, so the chain still
                    // returns through state 4 to idle.
                    busy = false;
                    setBehavior(4);
                    setAnim(actionTable[4][0]);
                }
                break;
            case 2:
                if (player.state == 2 || player.state == 1)
                    break;
                // Unlike the other two paths, leaving state 2 here waits for sprite status 4.
                if (sprite.hasStatus(4)) {
                    setBehavior(0);
                    setAnim(actionTable[0][0]);
                }
                break;
            case 4:
                if (sprite.hasStatus(4)) {
                    if (busy) {
                        setBehavior(1);
                        setAnim(actionTable[1][0]);
                    } else {
                        player.fillBox(1, rect);
                        posX = player.posX;
                        // The comrade is placed 20 units above the top of the hero's box.
                        posY = (rect[1] - 20) << 8;
                        
                        setBehavior(0);
                        setAnim(actionTable[0][0]);
                    }
                }
                break;
            case 5:
                if (sprite.hasStatus(4)) {
                    if (busy) {
                        if (target != null) {
                            posX = target.posX;
                            // The y comes from the target box stored in rect at selection, not
                            // from a fresh fillBox.
                            posY = (rect[1] - 20) << 8;
                        }
                    } else {
                        player.fillBox(1, rect);
                        posX = player.posX;
                        posY = (rect[1] - 20) << 8;
                    }
                    
                    setBehavior(4);
                    setAnim(actionTable[4][0]);
                }
                break;
            }
        }
    }

    public final void paint(Graphics g) {
        super.paint(g);
        // The icon shows only for the healer while it is in state 1 with showIcon set.
        if (ObjectTypes.typeIds[typeId] == 60 && state == 1 && showIcon) {
            // frameIndex wraps to 0 once past the last frame of sequence 3; it advances once per
            // paint call, not once per update.
            if (frameIndex > sprite.frameCount(3) - 1) {
                frameIndex = 0;
            }
            // Drawn at the hero's position in whole units, 20 to the left and 60 up.
            sprite.drawSpriteAt(g, 3, frameIndex, (player.posX>>8) - 20, (player.posY>>8) - 60, false);
            ++frameIndex;
        }
    }
}
