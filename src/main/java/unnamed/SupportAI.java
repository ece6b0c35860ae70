package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SupportAI extends Entity {

    public HeroPlayer player = GameWorld.hero;
    public static int commandId = 0;
    private int healMask;
    private int healAmount;
    private int cooldownLimit;
    private boolean showIcon;
    private int spawnType;
    private int cooldownTimer;
    private boolean busy;
    private boolean ready;
    private final int[][] actionTable = {
        { 0 },
        { 1 },
        { 2 },
        { 3 },
        { 4 },
        { 5 }
    };
    private Entity target = null;
    private int frameIndex;

    public final void reset() {
        if (hasFlag(8)) {
            clearAnim();
            clearPath();
            flags |= 0x1000001;
        }
        for (int i = 0; i < vars.length; ++i) {
            vars[i] = 0;
        }
        super.reset();
        // These values come from object attributes after super.reset. showIcon is only ever set
        // here, never cleared.
        healMask = getAttr(16399);
        healAmount = getAttr(16400);
        cooldownLimit = getAttr(16401);
        if (getAttr(16402) > 0) {
            showIcon = true;
        }
        cooldownTimer = 0;
        busy = false;
        ready = true;
        setMode(0);
        setAnim(actionTable[0][0]);
        frameIndex = 0;
    }

    public final boolean update() {
        // The cooldown counts down every frame for all types. In the busy heal path of updateWalk
        // it drops by two per frame.
        --cooldownTimer;
        switch (ObjectTypes.typeIds[typeId]) {
        case 61:
            updateAttackCommand();
            break;
        case 62:
            updateFollowCommand();
            break;
        case 60:
            updateWalk();
            break;
        default:
            break;
        }
        acted = false;
        return true;
    }

    private void updateWalk() {
        // Each behaviour reads its own command slot (56, 57 or 58) but writes the shared static
        // commandId. The last update to run wins.
        commandId = PlayerStats.stats[56];
        int currentComrade = PlayerStats.stats[54];
        if (commandId == 0) {
            return;
        }
        if (commandId == 1) {
            if (currentComrade == 1) {
                // The comrade is placed 50 units above the hero only when it first becomes the
                // active comrade. The effect flag marks it as already placed.
                if (!hasEffect(-2147483640)) {
                    addEffect(-2147483640);
                    x = player.x;
                    y = player.y - 50 * 256;
                    GameWorld.hero.vars[41] = (short)currentComrade;
                }
            } else if (currentComrade != 1) {
                if (hasEffect(-2147483640)) {
                    removeEffect(-2147483640);
                }
                return;
            }
            int selfX = x >> 8;
            int selfY = y >> 8;
            int playerX = player.x >> 8;
            int playerY = player.y >> 8;
            if (state == 1 || state == 0) {
                if (selfX < playerX) {
                    if (facing() != 1)
                        moveDir(1);
                } else if (selfX > playerX) {
                    if (facing() != -1)
                        moveDir(-1);
                }
            }
            if (state == 2) {
                if (player.facing() == 1 && selfX > playerX + 64) {
                    moveDir(1);
                } else if (player.facing() == -1 && selfX < playerX - 64) {
                    moveDir(-1);
                }
            }
            // These else-if chains test the nearer band first. The last branch of each chain (the
            // 8192 step) is shadowed by the broader condition before it, so it never runs.
            if (selfX < playerX - 32 && selfX > playerX - 64 && state != 1) {
                x += 1024;
            } else if (selfX < playerX - 64 && state != 1) {
                x += 2048;
            } else if (selfX < playerX - 64 - 64 - 32 && state != 1) {
                x += 8192;
            }
            if (selfX > playerX + 32 && selfX < playerX + 64 && state != 1) {
                x -= 1024;
            } else if (selfX >= playerX + 64 && state != 1) {
                x -= 2048;
            } else if (selfX >= playerX + 64 + 64 + 32 && state != 1) {
                x -= 8192;
            }

            // This keeps the comrade roughly 64 to 160 units above the hero. It moves down when
            // too high and up when lower than 64 above.
            if (selfY < playerY - 64 - 32 && selfY > playerY - 64 - 64 - 32 && state != 1) {
                y += 1024;
            } else if (selfY <= playerY - 64 - 64 - 32 && state != 1) {
                y += 2048;
            } else if (selfY > playerY - 64 && state != 1) {
                y -= 2048;
            } else if (selfY <= playerY - 64 - 64 - 32 - 64 - 32 && state != 1) {
                y -= 8192;
            } else if (selfY > playerY - 64 + 64 + 32 && state != 1) {
                y -= 2048;
            }

            // healMask is 1 for vars[0]/vars[1], 2 for vars[2]/vars[3], or 3 for both. Clearing
            // ready ensures only one trigger starts per heal cycle.
            if ((healMask == 1 || healMask == 3) && player.vars[0] < player.vars[1]
                    && animation.isFinished(4) && ready) {
                setMode(1);
                setAnim(actionTable[1][0]);
                busy = true;
                ready = false;
            }
            if ((healMask == 2 || healMask == 3) && player.vars[2] < player.vars[3]
                    && animation.isFinished(4) && ready) {
                setMode(1);
                setAnim(actionTable[1][0]);
                busy = true;
                ready = false;
            }

            switch (state) {
            case 0:
                if (busy) {
                    --cooldownTimer;
                    if (healMask == 1 || healMask == 3) {
                        if (player.vars[0] < player.vars[1]) {
                            // A health re-heal needs the cooldown expired and the comrade inside
                            // the box above the hero. Otherwise the busy cycle ends.
                            if (animation.isFinished(4) && cooldownTimer <= 0 && selfX > playerX - 64
                                    && selfX < playerX + 64 && selfY > playerY - 64 - 64 - 32
                                    && selfY < playerY - 64) {
                                setMode(1);
                                setAnim(actionTable[1][0]);
                            } else {
                                busy = false;
                                ready = true;
                            }
                        } else if (player.vars[0] >= player.vars[1]) {
                            busy = false;
                            ready = true;
                        }
                    }
                    if (healMask == 2 || healMask == 3) {
                        if (player.vars[2] < player.vars[3]) {
                            if (animation.isFinished(4) && cooldownTimer <= 0) {
                                setMode(1);
                                setAnim(actionTable[1][0]);
                            }
                        } else if (player.vars[2] >= player.vars[3]) {
                            busy = false;
                            ready = true;
                            break;
                        }
                        break;
                    } else {
                        break;
                    }
                }
                
                if (player.state != 6 && animation.isFinished(4)) {
                    setMode(2);
                    setAnim(actionTable[2][0]);
                }
                break;
            case 1:
                if (animation.isFinished(4)) {
                    if ((healMask == 1 || healMask == 3) && player.vars[0] < player.vars[1]) {
                        // The max is divided by 100 first, so a max below 100 heals nothing. For
                        // example, healAmount 20 with max 250 adds 20*2 = 40. The result is not
                        // clamped to the max.
                        player.vars[0] += healAmount * (player.vars[1] / 100);
                        player.refresh();
                    }
                    if ((healMask == 2 || healMask == 3) && player.vars[2] < player.vars[3]) {
                        player.vars[2] += healAmount * (player.vars[3] / 100);
                        player.refresh();
                    }
                    setMode(0);
                    setAnim(actionTable[0][0]);
                    // cooldownLimit is read from attribute 16401 in reset, so each heal waits that
                    // many frames before the next.
                    cooldownTimer = cooldownLimit;
                }
                break;
            case 2:
                // This condition can never be true, so state 2 always drops back to state 0
                // immediately.
                if (player.state == 2 && player.state == 1)
                    break;
                setMode(0);
                setAnim(actionTable[0][0]);
                break;
            }
        }
    }

    public final void updateAttackCommand() {
        commandId = PlayerStats.stats[57];
        int currentComrade = PlayerStats.stats[54];

        if (commandId == 0) {
            return;
        }
        if (commandId == 1) {
            if (currentComrade == 2) {
                if (!hasEffect(-2147483640)) {
                    addEffect(-2147483640);
                    x = player.x;
                    y = player.y - 50 * 256;
                    GameWorld.hero.vars[41] = (short)currentComrade;
                }
            } else if (currentComrade != 2) {
                if (hasEffect(-2147483640)) {
                    removeEffect(-2147483640);
                }
                return;
            }
            int selfX = x >> 8;
            int selfY = y >> 8;
            int playerX = player.x >> 8;
            int playerY = player.y >> 8;
            if (state == 0) {
                if (selfX < playerX) {
                    if (facing() != 1)
                        moveDir(1);
                } else if (selfX > playerX) {
                    if (facing() != -1)
                        moveDir(-1);
                }
            }

            if (state == 2) {
                if (player.facing() == 1 && selfX > playerX + 64) {
                    moveDir(1);
                } else if (player.facing() == -1 && selfX < playerX - 64) {
                    moveDir(-1);
                }
            }
            if (state != 1) {
                if (selfX < playerX - 32 && selfX > playerX - 64) {
                    x += 1024;
                } else if (selfX < playerX - 64) {
                    x += 2048;
                } else if (selfX < playerX - 64 - 64 - 32) {
                    x += 8192;
                }
                if (selfX > playerX + 32 && selfX < playerX + 64) {
                    x -= 1024;
                } else if (selfX >= playerX + 64) {
                    x -= 2048;
                } else if (selfX >= playerX + 64 + 64 + 32) {
                    x -= 8192;
                }

                if (selfY < playerY - 64 - 32 && selfY > playerY - 64 - 64 - 32) {
                    y += 1024;
                } else if (selfY <= playerY - 64 - 64 - 32) {
                    y += 2048;
                } else if (selfY > playerY - 64) {
                    y -= 2048;
                } else if (selfY <= playerY - 64 - 64 - 32 - 64 - 32) {
                    y -= 8192;
                } else if (selfY > playerY - 64 + 64 + 32) {
                    y -= 2048;
                }
            }

            if (!busy) {
                // Only the first qualifying enemy within 200 units horizontally is taken. The
                // vertical test passes almost always, since one of the two differences is below
                // 100. The comrade must also be close to the hero (20 by 25 units at 1/256).
                for (int l = GameWorld.entityHead; l != -1; l = GameWorld.nextIndex[l]) {
                    Entity entity = GameWorld.entities[l];
                    if (entity instanceof EnemyCharacter) {
                        int selfTX = x >> 8;
                        int selfTY = y >> 8;
                        int entityTX = entity.x >> 8;
                        int entityTY = entity.y >> 8;
                        if (Math.abs(selfTX - entityTX) < 200 
                                && (entityTY - selfTY < 100 || selfTY - entityTY < 100) 
                                && entity.state != 4 
                                && Math.abs(x - player.x) < 20 * 1024 
                                && Math.abs(y - player.y) < 25 * 1024 
                                && ObjectTypes.typeIds[entity.typeId] == 100) {
                            target = entity;
                            break;
                        }
                    }
                }
                if (target != null) {
                    busy = true;
                    if (x > target.x) {
                        moveDir(-1);
                    } else {
                        moveDir(1);
                    }
                    setMode(1);
                    setAnim(actionTable[1][0]);
                }
            }

            switch (state) {
            case 0:
                if (player.state != 6 && animation.isFinished(4)) {
                    setMode(2);
                    setAnim(actionTable[2][0]);
                }
                break;
            case 1:
                // The shot starts at the centre of this comrade's box and is aimed at the target's
                // x/y. It is tagged vars[37] = 0 so AttackAI steers it using lastTarget.
                if (target != null && isReady()) {
                    fillRect(1, rect);
                    int cx = (rect[0]+rect[2])/2<<8;
                    int cy = (rect[1]+rect[3])/2<<8;
                    int angle = MathUtil.angle(target.x-cx, target.y-cy);
                    spawnType = getAttr(16403);
                    final Entity g;
                    if ((g = spawn(spawnType, cx, cy, facing() == -1)) != null) {
                        g.vars[37] = 0;
                        // MathUtil returns scaled components (radius 10 horizontally, 8
                        // vertically). Shifting left by 8 turns them into 1/256 velocity units.
                        g.velX = MathUtil.cos(10, angle)<<8;
                        g.velY = MathUtil.sin(8, angle)<<8;
                        AttackAI.lastTarget = target;
                    }
                    target = null;
                    busy = false;
                }
                if (animation.isFinished(4)) {
                    setMode(0);
                    setAnim(actionTable[0][0]);
                }
                break;
            case 2:
                if (player.state == 2 && player.state == 1)
                    break;
                setMode(0);
                setAnim(actionTable[0][0]);
                break;
            }
        }
    }

    public final void updateFollowCommand() {
        commandId = PlayerStats.stats[58];
        int currentComrade = PlayerStats.stats[54];

        if (commandId == 0) {
            return;
        }
        if (commandId == 1) {
            if (currentComrade == 3) {
                if (!hasEffect(-2147483640)) {
                    addEffect(-2147483640);
                    x = player.x;
                    y = player.y - 12800;
                    GameWorld.hero.vars[41] = (short)currentComrade;
                }
            } else if (currentComrade != 3) {
                if (hasEffect(-2147483640)) {
                    removeEffect(-2147483640);
                }
                return;
            }
            int selfX = x >> 8;
            int selfY = y >> 8;
            int playerX = player.x >> 8;
            int playerY = player.y >> 8;
            if (state == 1 || state == 0) {
                if (selfX < playerX) {
                    if (facing() != 1)
                        moveDir(1);
                } else if (selfX > playerX) {
                    if (facing() != -1)
                        moveDir(-1);
                }
            }

            if (state == 2) {
                if (player.facing() == 1 && selfX > playerX + 64) {
                    moveDir(1);
                } else if (player.facing() == -1 && selfX < playerX - 64) {
                    moveDir(-1);
                }
            }

            if (state != 1 && state != 5 && state != 4) {
                if (selfX < playerX - 32 && selfX > playerX - 64) {
                    x += 1024;
                } else if (selfX < playerX - 64) {
                    x += 2048;
                } else if (selfX < playerX - 64 - 64 - 32) {
                    x += 8192;
                }
                if (selfX > playerX + 32 && selfX < playerX + 64) {
                    x -= 1024;
                } else if (selfX >= playerX + 64) {
                    x -= 2048;
                } else if (selfX >= playerX + 64 + 64 + 32) {
                    x -= 8192;
                }

                if (selfY < playerY - 64 - 32 && selfY > playerY - 64 - 64 - 32) {
                    y += 1024;
                } else if (selfY <= playerY - 64 - 64 - 32) {
                    y += 2048;
                } else if (selfY > playerY - 64) {
                    y -= 2048;
                } else if (selfY <= playerY - 64 - 64 - 32 - 64 - 32) {
                    y -= 8192;
                } else if (selfY > playerY - 64 + 64 + 32) {
                    y -= 2048;
                }
            }
            
            if (!busy) {
                for (int i = GameWorld.entityHead; i != -1; i = GameWorld.nextIndex[i]) {
                    Entity entity = GameWorld.entities[i];
                    if (entity instanceof EnemyCharacter) {
                        int selfTX = x >> 8;
                        int selfTY = y >> 8;
                        int entityTX = entity.x >> 8;
                        int entityTY = entity.y >> 8;
                        if (Math.abs(selfTX - entityTX) < 200 
                                && Math.abs(selfTY - entityTY) < 200 
                                && ObjectTypes.typeIds[entity.typeId] == 100
                                && (!entity.claimed || entity.vars[5] != 0)) {
                            target = entity;
                            break;
                        }
                    }
                }
                if (target != null && !target.claimed && target.animation != null) {
                    target.fillRect(1, rect);
                    setMode(5);
                    setAnim(actionTable[5][0]);
                    busy = true;
                }
            }

            switch (state) {
            case 0:
                if (player.state != 6 && animation.isFinished(4)) {
                    setMode(2);
                    setAnim(actionTable[2][0]);
                }
                break;
            case 1:
                if (animation.isFinished(4)) {
                    if (target != null && target.animation != null) {
                        int entityX = target.x;
                        // rect still holds the target's box from when this target was picked, so
                        // the spawn sits at the top of that box.
                        int entityY = rect[1] << 8;
                        spawnType = getAttr(16403);
                        final Entity g;
                        if ((g = spawn(spawnType, entityX, entityY, facing() == -1)) != null) {
                            g.velX = 0;
                            g.velY = 0;
                            // The spawned follower copies this comrade's vars, then clears 0 and 6
                            // and sets mode 1. The enemy stores the follower's id in vars[37] for
                            // AttackAI to find.
                            System.arraycopy(vars, 0, g.vars, 0, vars.length);
                            g.vars[0] = g.vars[6] = 0;
                            g.vars[37] = 1;
                            target.vars[37] = (short)g.id;
                            target.claimed = true;
                        }
                    }
                    busy = false;
                    setMode(4);
                    setAnim(actionTable[4][0]);
                }
                break;
            case 2:
                if (player.state == 2 && player.state == 1)
                    break;
                if (animation.isFinished(4)) {
                    setMode(0);
                    setAnim(actionTable[0][0]);
                }
                break;
            // State 4 loops back to state 1 while a grab is still pending. Otherwise the comrade
            // is returned to 20 units above the hero's box.
            case 4:
                if (animation.isFinished(4)) {
                    if (busy) {
                        setMode(1);
                        setAnim(actionTable[1][0]);
                    } else {
                        player.fillRect(1, rect);
                        x = player.x;
                        y = (rect[1] - 20) << 8;
                        
                        setMode(0);
                        setAnim(actionTable[0][0]);
                    }
                }
                break;
            case 5:
                if (animation.isFinished(4)) {
                    if (busy) {
                        if (target != null) {
                            x = target.x;
                            y = (rect[1] - 20) << 8;
                        }
                    } else {
                        player.fillRect(1, rect);
                        x = player.x;
                        y = (rect[1] - 20) << 8;
                    }
                    
                    setMode(4);
                    setAnim(actionTable[4][0]);
                }
                break;
            }
        }
    }

    public final void paint(Graphics g) {
        super.paint(g);
        if (ObjectTypes.typeIds[typeId] == 60 && state == 1 && showIcon) {
            // frameIndex wraps to 0 after the last frame of animation slot 3. The icon is drawn 20
            // left of and 60 above the hero while the heal state runs.
            if (frameIndex > animation.getFrames(3) - 1) {
                frameIndex = 0;
            }
            animation.drawSpriteAt(g, 3, frameIndex, (player.x>>8) - 20, (player.y>>8) - 60, false);
            ++frameIndex;
        }
    }
}
