/*
 * Runs per-frame behaviour for projectiles and an attached marker, chosen in update by the
 * object's type id. Type 106 moves and hurts the hero. Type 998 moves and either hurts the first
 * enemy character it touches or wakes a type-300 enemy. Type 4 branches on the stats[37] value its
 * spawner sets. In mode 0 the shot steers toward the static lastTarget that SupportAI writes when
 * it fires, and it dies on contact, on any collision flag, past a travel limit from the static
 * launchX/launchY, or off view. In mode 1 the object finds the enemy holding its id, cuts two of
 * that enemy's stats once, then rides above it until the enemy is gone.
 */
package unnamed;

public final class AttackAI extends Entity {
    
    /**
     * Shared by every instance: SupportAI.updateAttackCommand writes it after each successful shot
     * spawn, and every mode-0 shot steers toward whichever enemy was written last.
     */
    public static Entity lastTarget = null;
    /**
     * Static, so each mode-0 activation overwrites the origin that every live mode-0 shot measures
     * its travel from.
     */
    public static int launchX;
    public static int launchY;
    
    /**
     * Set only by the mode-1 activation search; it stays null for the other kinds.
     */
    private Entity target = null;
    
    public AttackAI() {
        super();
    }
    
    public final void reset() {
        // The base reset runs first, and the stat clear below then zeroes whatever it left in
        // stats.
        super.reset();
        if (hasFlag(8)) {
            clearMotion();
            clearContacts();
            flags |= 0x1000001;
        }
        for (int i = 0; i < stats.length; ++i) {
            stats[i] = 0;
        }
        // The mode selector defaults to -1, so updateMode does nothing until a spawner sets
        // stats[37] to 0 or 1.
        stats[37] = -1;
    }

    public final boolean update() {
        // When the base update returns false, no type-specific code runs and acted keeps its
        // value.
        if (!super.update()) return false;
        
        // Type ids other than 106, 998 and 4 get only the base update.
        switch (ObjectTypes.typeIds[typeId]) {
            case 106:
                updateEnemyShot();
                break;
            case 998:
                updateHeroShot();
                break;
            case 4:
                updateMode();
                break;
        }
        
        acted = false;
        return true;
    }
        
    public final void updateEnemyShot() {
        // When event 1074266112 is set, the shot raises one event, clears two, and returns without
        // moving, so its first motion happens on the next frame.
        if (testEvent(1074266112)) {
            raiseEvent(-2147483640);
            clearEvent(1074266112);
            clearEvent(-2147483616);
            return;
        }
        
        // Moving first means the contact and view checks below test the new position.
        moveAndCollide();
        
        if (isNear(GameWorld.hero)) {
            if (getParam(16400) >= 0) {
                // (a+b)<<7 equals ((a+b)/2)<<8 with no lost half, so the spawn lands on
                // scratchRect's centre in position units; for example, left 10 and right 31 give
                // 41<<7 = 5248. The spawned type comes from the hero's param 16400, and this
                // shot's own param only gates it.
                spawn(GameWorld.hero.getParam(16400), (scratchRect[0]+scratchRect[2])<<7, (scratchRect[3]+scratchRect[1])<<7, facing() == -1);
            }
        
            // The shot is removed whether or not tryHit succeeds; only the hero's animation reset
            // depends on it.
            if (GameWorld.hero.tryHit(stats[4])) {
                GameWorld.hero.setAnim(0);
            }
            
            remove(false);
        }
        
        // These removal checks are independent, so remove can be called more than once in one
        // frame.
        if (wallHit) {
            remove(false);
        }
        
        final int margin = 40;
        if (outsideView(margin, margin))
            remove(false);
    }
    
    public final void updateHeroShot() {
        if (testEvent(1074266112)) {
            raiseEvent(-2147483640);
            clearEvent(1074266112);
            clearEvent(-2147483616);
            return;
        }
        
        moveAndCollide();
        
        Entity e = null;

        // This walks the entity list from activeHead through nextActor until -1. Only the first
        // matching entity is handled.
        int i = GameWorld.activeHead;
        while (i != -1) {
            Entity t = GameWorld.actors[i];
            if (t instanceof EnemyCharacter && isNear(t)) {
                e = t;
                break;
            }
            i = GameWorld.nextActor[i];
        }
                
        if (e != null) {
            // This returns from the whole method, skipping the second search and the wall and view
            // checks. The shot therefore keeps flying past an enemy that is mid-action or already
            // at zero stats[0].
            if (e.actionTimer > 0 || e.stats[0] <= 0)
                return;

            // Knockback and removal follow even when tryHit fails; an itemSlot of -1 means no
            // animation change.
            if (e.tryHit(stats[4]) && itemSlot != -1) {
                e.setAnim(itemSlot);
            }
            e.knockBack();
            remove(false);
        }
        
        e = null;

        // This second search still runs after a removal above in the same frame.
        i = GameWorld.activeHead;
        while (i != -1) {
            Entity t = GameWorld.actors[i];
            if (t instanceof Enemy && ObjectTypes.typeIds[t.typeId] == 300 && t.state != 2 && t.sprite != null && isNear(t)) {
                e = t;
                break;
            }
            i = GameWorld.nextActor[i];
        }
        
        if (e != null) {
            // Only an enemy in state 0 is woken into action 1; the shot is removed either way.
            if (e.state == 0) {
                e.startAction(1, true);
                e.setAnim(1);
            }
            remove(false);
        }
        
        if (wallHit) {
            remove(false);
        }
        
        final int margin = 40;
        if (outsideView(margin, margin)) {
            // Only leaving the view, not a hit or a wall, can set the hero's pendingAction, and
            // only when vars[11] is 7.
            if (GameState.vars[11] == 7) {
                HeroPlayer.pendingAction = true;
            }
        
            remove(false);
        }
    }

    // stats[37] selects the behaviour: 0 = shot steered toward lastTarget, 1 = follows the entity linked by id
    public final void updateMode() {
        if (stats[37] == 0) {
            if (testEvent(1074266112)) {
                // On activation this stores the launch point in launchX/launchY. The distance check
                // below measures travel from here.
                stats[4] = 80;
                launchX = posX;
                launchY = posY;
                clearEvent(1074266112);
                return;
            }

            moveAndCollide();
            
            // The steering block is inside this loop, so it runs once for each type-100 enemy
            // character listed, and the tripling of velX compounds when several are present.
            int i = GameWorld.activeHead;
            while (i != -1) {
                Entity t = GameWorld.actors[i];
                if (t instanceof EnemyCharacter && ObjectTypes.typeIds[t.typeId] == 100) {
                    if (lastTarget != null) {
                        if (lastTarget.sprite != null) {
                            lastTarget.fillBox(1, scratchRect);
                            // Vertical centre of lastTarget's box, scaled to position units: a top
                            // of 40 and a bottom of 60 give 50<<8 = 12800.
                            int ypos = ((scratchRect[1]+scratchRect[3])/2)<<8;
                            // A shot moving away from lastTarget horizontally reverses, and a
                            // stopped one starts at 1536 toward it; equal x leaves velX alone.
                            if (posX < lastTarget.posX) {
                                if (velX < 0) {
                                    velX = -velX;
                                } else if (velX == 0) {
                                    velX = 1536;
                                }
                            } else if (posX > lastTarget.posX) {
                                if (velX > 0) {
                                    velX = -velX;
                                } else if (velX == 0) {
                                    velX = -1536;
                                }
                            }

                            // Each vertical reversal also triples velX, for example from 1536 to
                            // 4608.
                            if (posY < ypos) {
                                if (velY < 0) {
                                    velY = -velY;
                                    velX = velX * 3;
                                }
                            } else if (posY >= ypos && velY > 0) {
                                velX = velX * 3;
                                velY = -velY;
                            }
                        }
                    }

                    // Only the first near type-100 enemy is handled, because the break ends the
                    // scan.
                    if (isNear(t)) {
                        // The usable value is this shot's stats[4] (80 after activation) plus the
                        // target's own stats[5].
                        if (t.tryHit(stats[4]+t.stats[5])) {
                            // A successful hit switches the enemy to behaviour 5 and animation 0.
                            t.setBehavior(5);
                            t.setAnim(0);
                        }
                        
                        remove(false);
                        break;
                    }
                }
                i = GameWorld.nextActor[i];
            }
            
            if (wallHit || hitLeft || hitFloor || hitCeiling || hitRight) {
                remove(false);
            }
            
            int travelLimit = 30;
            // This ends the shot once it has travelled more than 30<<10 = 30720, i.e. 120 units at
            // 1/256 scale, from the launch point along either axis, in either direction.
            if (Math.abs(launchX-posX) > travelLimit<<10 || Math.abs(launchY-posY) > travelLimit<<10)
                remove(false);
            
            final int margin = 20;
            // margin/2 gives 10 for the first argument and 20 for the second.
            if (outsideView(margin/2, margin))
                remove(false);
        } else if (stats[37] == 1) {
            if (testEvent(1074266112)) {
                // setBehavior(1) runs even when no linked enemy is found.
                setBehavior(1);
                int i = GameWorld.activeHead;
                while (i != -1) {
                    Entity t = GameWorld.actors[i];
                    // This links to the enemy whose stats[37] holds this entity's id.
                    // SupportAI.updateFollowCommand writes that id when it spawns a mode-1 object.
                    if (t instanceof EnemyCharacter && t.stats[37] == id) {
                        // If no enemy matches, target stays null and the event is still cleared,
                        // so the next frame removes this object.
                        target = t;
                        break;
                    }
                    i = GameWorld.nextActor[i];
                }
                
                if (target != null && target.sprite != null) {
                    posX = target.posX;
                    target.fillBox(1, scratchRect);
                    // The object is placed 20 units above the top of the target's box: a top of
                    // 100 gives 80<<8 = 20480.
                    posY = (scratchRect[1] - 20) << 8;
                    
                    // Integer division truncates. For example, stats[4] = 7 loses 3 (7*50/100) and
                    // keeps 4, and stats[5] = 9 loses 0.
                    target.stats[4] -= target.stats[4]*50/100;
                    target.stats[5] -= target.stats[5]*10/100;
                }
                clearEvent(1074266112);
                return;
            }
            // Animation 1 is restored whenever action has changed away from it.
            if (action != 1)
                setAnim(1);
            if (target != null && target.sprite != null) {
                posX = target.posX;
                target.fillBox(1, scratchRect);
                posY = (scratchRect[1] - 20) << 8;
            } else {
                remove(false);
            }
            
            // remove can run twice in one tick when the target is gone, once from the branch
            // above and once here.
            if (target == null || target.state == 4 || target.stats[0] <= 0) {
                remove(false);
            }
        }
    }
}
