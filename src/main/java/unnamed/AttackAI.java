package unnamed;

public final class AttackAI extends Entity {
    
    public static Entity lastTarget = null;
    public static int lastX;
    public static int lastY;
    
    private Entity target = null;
    
    public AttackAI() {
        super();
    }
    
    public final void reset() {
        super.reset();
        if (hasFlag(8)) {
            clearAnim();
            clearPath();
            flags |= 0x1000001;
        }
        for (int i = 0; i < vars.length; ++i) {
            vars[i] = 0;
        }
        // The mode selector defaults to -1, so updateMode does nothing until a spawner sets
        // vars[37] to 0 or 1.
        vars[37] = -1;
    }

    public final boolean update() {
        if (!super.update()) return false;
        
        switch (ObjectTypes.typeIds[typeId]) {
            case 106:
                updateAttack();
                break;
            case 998:
                updateChase();
                break;
            case 4:
                updateMode();
                break;
        }
        
        acted = false;
        return true;
    }
        
    public final void updateAttack() {
        // The activation effect is consumed once. It swaps in the 0x80000008 effect and returns
        // before any targeting on that tick.
        if (hasEffect(1074266112)) {
            addEffect(-2147483640);
            removeEffect(1074266112);
            removeEffect(-2147483616);
            return;
        }
        
        clearTargets();
        
        if (canTarget(GameWorld.hero)) {
            if (getAttr(16400) >= 0) {
                // rect is in world units, so (left+right)<<7 is the centre times 256. This puts
                // the spawn point in the same 1/256 scale as x and y.
                spawn(GameWorld.hero.getAttr(16400), (rect[0]+rect[2])<<7, (rect[3]+rect[1])<<7, facing() == -1);
            }
        
            if (GameWorld.hero.canUse(vars[4])) {
                GameWorld.hero.setAnim(0);
            }
            
            finishAction(false);
        }
        
        if (hitWall) {
            finishAction(false);
        }
        
        final int sc = 40;
        if (inRange(sc, sc))
            finishAction(false);
    }
    
    public final void updateChase() {
        if (hasEffect(1074266112)) {
            addEffect(-2147483640);
            removeEffect(1074266112);
            removeEffect(-2147483616);
            return;
        }
        
        clearTargets();
        
        Entity e = null;

        // This walks the entity list from entityHead through nextIndex until -1. Only the first
        // matching entity is handled.
        int i = GameWorld.entityHead;
        while (i != -1) {
            Entity t = GameWorld.entities[i];
            if (t instanceof EnemyCharacter && canTarget(t)) {
                e = t;
                break;
            }
            i = GameWorld.nextIndex[i];
        }
                
        if (e != null) {
            // A waiting or zero-health enemy stops the whole update for this tick, including the
            // wall and range checks below.
            if (e.wait > 0 || e.vars[0] <= 0)
                return;

            if (e.canUse(vars[4]) && itemSlot != -1) {
                e.setAnim(itemSlot);
            }
            e.applyEffect();
            finishAction(false);
        }
        
        e = null;

        i = GameWorld.entityHead;
        while (i != -1) {
            Entity t = GameWorld.entities[i];
            if (t instanceof Enemy && ObjectTypes.typeIds[t.typeId] == 300 && t.state != 2 && t.animation != null && canTarget(t)) {
                e = t;
                break;
            }
            i = GameWorld.nextIndex[i];
        }
        
        if (e != null) {
            if (e.state == 0) {
                e.setAction(1, true);
                e.setAnim(1);
            }
            finishAction(false);
        }
        
        if (hitWall) {
            finishAction(false);
        }
        
        final int sc = 40;
        if (inRange(sc, sc)) {
            if (PlayerStats.stats[11] == 7) {
                HeroPlayer.pendingAction = true;
            }
        
            finishAction(false);
        }
    }

    // vars[37] selects the behaviour: 0 = shot steered toward lastTarget, 1 = follows the entity linked by id
    public final void updateMode() {
        if (vars[37] == 0) {
            if (hasEffect(1074266112)) {
                // On activation this stores the launch point in lastX/lastY. The distance check
                // below measures travel from here.
                vars[4] = 80;
                lastX = x;
                lastY = y;
                removeEffect(1074266112);
                return;
            }

            clearTargets();
            
            int i = GameWorld.entityHead;
            while (i != -1) {
                Entity t = GameWorld.entities[i];
                if (t instanceof EnemyCharacter && ObjectTypes.typeIds[t.typeId] == 100) {
                    if (lastTarget != null) {
                        if (lastTarget.animation != null) {
                            lastTarget.fillRect(1, rect);
                            // Positions are in 1/256 units, so the box's vertical centre is
                            // shifted left by 8 to compare against y. Example: rect top 40 and
                            // bottom 60 give 50<<8 = 12800.
                            int ypos = ((rect[1]+rect[3])/2)<<8;
                            // The x velocity is only ever flipped toward lastTarget and keeps its
                            // magnitude. A zero velocity is kicked to 1536 (6 units per tick) so
                            // the shot cannot stall beside the target.
                            if (x < lastTarget.x) {
                                if (velX < 0) {
                                    velX = -velX;
                                } else if (velX == 0) {
                                    velX = 1536;
                                }
                            } else if (x > lastTarget.x) {
                                if (velX > 0) {
                                    velX = -velX;
                                } else if (velX == 0) {
                                    velX = -1536;
                                }
                            }

                            // Each vertical reversal also triples velX. Repeated bounces therefore
                            // grow horizontal speed by 3x per flip with no cap.
                            if (y < ypos) {
                                if (velY < 0) {
                                    velY = -velY;
                                    velX = velX * 3;
                                }
                            } else if (y >= ypos && velY > 0) {
                                velX = velX * 3;
                                velY = -velY;
                            }
                        }
                    }

                    if (canTarget(t)) {
                        // The usable value is this shot's vars[4] (80 after activation) plus the
                        // target's own vars[5].
                        if (t.canUse(vars[4]+t.vars[5])) {
                            t.setMode(5);
                            t.setAnim(0);
                        }
                        
                        finishAction(false);
                        break;
                    }
                }
                i = GameWorld.nextIndex[i];
            }
            
            if (hitWall || hitLeft || hitFloor || hitCeiling || hitRight) {
                finishAction(false);
            }
            
            int p = 30;
            // This checks only travel left or up from the launch point (lastX-x, lastY-y). 30<<10
            // is 30720, i.e. 120 units at 1/256 scale. Movement right or down never ends the shot
            // through this test.
            if (lastX-x > p<<10 || lastY-y > p<<10)
                finishAction(false);
            
            final int sc = 20;
            // The horizontal window here is half the vertical one (10 by 20), narrower than the 40
            // by 40 used by the other behaviours.
            if (inRange(sc/2, sc))
                finishAction(false);
        } else if (vars[37] == 1) {
            if (hasEffect(1074266112)) {
                setMode(1);
                int i = GameWorld.entityHead;
                while (i != -1) {
                    Entity t = GameWorld.entities[i];
                    // This links to the enemy whose vars[37] holds this entity's id.
                    // SupportAI.updateFollowCommand writes that id when it spawns a mode-1 object.
                    if (t instanceof EnemyCharacter && t.vars[37] == id) {
                        target = t;
                        break;
                    }
                    i = GameWorld.nextIndex[i];
                }
                
                // target is dereferenced without a null check. This relies on the linked enemy
                // being found in the list on the activation tick.
                if (target.animation != null) {
                    x = target.x;
                    target.fillRect(1, rect);
                    // This sits 20 units above the top of the target's box, converted back to
                    // 1/256 position units.
                    y = (rect[1] - 20) << 8;
                    
                    // Integer division truncates. For example, vars[4] = 7 loses 3 (7*50/100) and
                    // keeps 4, and vars[5] = 9 loses 0.
                    target.vars[4] -= target.vars[4]*50/100;
                    target.vars[5] -= target.vars[5]*10/100;
                }
                removeEffect(1074266112);
                return;
            }
            if (phase != 1)
                setAnim(1);
            if (target != null && target.animation != null) {
                x = target.x;
                target.fillRect(1, rect);
                y = (rect[1] - 20) << 8;
            } else {
                finishAction(false);
            }
            
            // finishAction can run twice in one tick when the target is gone, once from the branch
            // above and once here.
            if (target == null || target.state == 4 || target.vars[0] <= 0) {
                finishAction(false);
            }
        }
    }
}
