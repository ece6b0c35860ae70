/*
 * Runs the player hero. Each update ticks timers, applies ongoing damage and death, and handles
 * incoming hits, then dispatches on the current state to a handler that reads Input and moves the
 * hero between actions and animations through setBehavior, playAction and setAnim. Attacks chain
 * through a small static skill queue (setStage, updateSkillQueue, fireQueuedSkill), and hits are
 * delivered by raising events on actors found in GameWorld's active list. Equipment lives in the
 * static itemsByKey table and stackable items in bagItems, both keyed by the decimal text of an
 * item key; equipping adds an item's stat array into the hero's stats and unequipping subtracts
 * it. paint draws the hero with blinking, level-up and skill effects and the step prompt, and
 * counts down some Enemy timers, while handleTouch turns screen taps into key codes for GameWorld.
 */
package unnamed;

import game.CMIDlet;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class HeroPlayer extends Entity implements ActionTable {
    /**
     * Taken from CMIDlet.gameWorld at construction; handleTouch forwards key codes to it.
     */
    public GameWorld gameWorld;
    /**
     * Counts update calls outside the death state; regenerate adds one to stats[2] whenever the
     * count reaches a multiple of 20. Cleared by reset and resetGame.
     */
    public static int regenTicks;
    /**
     * Set while a step prompt waits for its key; paint then draws frame vars[11] - 1 of
     * UiForm.promptSprite at (120, 130).
     */
    private static boolean showOverlay = false;
    /**
     * Tells handleStepPrompt to move the current prompt step on. A matching key sets it on steps 4
     * and 6; updateLanding, updateCombo and updateUse set it on steps 2, 5 and 9.
     */
    public static boolean pendingAction = false;
    /**
     * Set once the prompt's key has been pressed; until then, a frame with no key press keeps all
     * control handling blocked.
     */
    public static boolean actionDone = false;
    /**
     * Recomputed on each updateWalk call; true when no enemy passes checkTarget.
     */
    public boolean noEnemyNear;
    /**
     * Static, so only one extra air jump is allowed per airborne stretch; tryLand clears it on
     * touching ground or a carrier.
     */
    public static boolean doubleJumped;
    public int airStartY;
    public static byte heavyLandingTiles = 7;
    /**
     * Frames left in which updateSkillQueue accepts the next skill key. setStage and
     * fireQueuedSkill set it to 12, and a chosen skill sets it to -1, which stops the countdown.
     */
    public int comboTimer;
    /**
     * Key mask to press for each skill and chain step, indexed [skill][skillStep]. Every entry is
     * 16384, the same mask tryAttack checks, so each step of each chain is continued with that one
     * key.
     */
    public static final int[][] skillKeys = new int[][]{{16384, 16384, 16384}, {16384, 16384, 16384}, {16384, 16384, 16384}};
    /**
     * Animation ids that fireQueuedSkill plays, indexed like skillKeys; each row has three
     * entries, so a chain ends after its third step.
     */
    public static final int[][] skillActions = new int[][]{{18, 19, 20}, {21, 22, 23}, {24, 25, 26}};
    public static final int skillCount;
    /**
     * One bit per skill row still allowed to continue: bit n stands for row n, and -1 allows all
     * rows.
     */
    public static int pendingSkillMask;
    /**
     * Index of the next step in the chosen row; setStage resets it to 0 and fireQueuedSkill
     * advances it.
     */
    public static byte skillStep;
    /**
     * Row chosen by updateSkillQueue and waiting to be played, or -1 when none is waiting.
     */
    public static int activeSkill;
    /**
     * Set by finishDeath once the death animation has ended; update clears it at the start of each
     * full update, so it reports only the latest frame.
     */
    public static boolean deathFinished;
    public static boolean inMenu;
    /**
     * Second level-up sprite, drawn in front of the hero by drawSecondaryFx.
     */
    public AnimSprite secondaryEffect;
    /**
     * Sprite and flag for the effect started by key 512 in tryUseSkill; drawBurst creates the
     * sprite on first use and clears the flag when the animation ends.
     */
    public AnimSprite fxSprite;
    public boolean fxActive;
    /**
     * Equipment table. Each entry is stored under String.valueOf of its key, which addEquipment
     * takes from nextItemKey, and the equipped slots stats[20] to stats[24] hold these keys.
     */
    public static Hashtable itemsByKey;
    /**
     * Stackable item table keyed by the decimal text of each item's key; an entry's values[2] is
     * its stack count.
     */
    public static Hashtable bagItems;
    /**
     * Last key handed out; starting at -1 makes the first addEquipment key 0.
     */
    public static int nextItemKey;
    /**
     * Running count of itemsByKey entries, raised by addEquipment and lowered by removeItem.
     */
    public static int itemCount;
    /**
     * Two items made in resetGame and shared by copyFrom; updateSummon copies stat 4 of the second
     * onto each summoned entity.
     */
    public Item[] startItems;

    static {
        // Three rows, so skills 0 to 2 and mask bits 0 to 2.
        skillCount = skillKeys.length;
        pendingSkillMask = 0;
        skillStep = 0;
        deathFinished = false;
        itemsByKey = new Hashtable();
        bagItems = new Hashtable();
        nextItemKey = -1;
        itemCount = 0;
    }

    /**
     * CMIDlet.gameWorld must already be assigned, since it is read only once, here.
     */
    public HeroPlayer() {
        this.gameWorld = CMIDlet.gameWorld;
        this.startItems = new Item[2];
    }

    /**
     * Prepares the hero for a new life without touching items or stats. After Entity's reset it
     * sets flags, stops motion and enters idle action 0 with its default animation. Both effect
     * sprites are dropped so the draw methods rebuild them on next use, and the warp, death and
     * regen state is cleared.
     */
    public final void reset() {
        super.reset();
        this.flags |= 16777217;
        this.clearMotion();
        this.playAction(0, -1, true);
        this.burstSprite = null;
        this.fxSprite = null;
        warpHandled = false;
        deathFinished = false;
        HeroPlayer.regenTicks = 0;
    }

    /**
     * Puts the hero and both item tables back to a new-game state. The order matters: stats are
     * zeroed, then base values and the empty marker -1 for equipment slots are set, then
     * setLevel(1) runs, and only then are the starting pieces added and equipped, so their bonuses
     * land on top of the base values and equipItem finds no old item to remove.
     */
    public final void resetGame() {
        itemsByKey.clear();
        bagItems.clear();
        nextItemKey = -1;
        itemCount = 0;
        this.startItems = new Item[2];
        int idx = 0;
        // Every stat starts from zero, so values from an earlier game cannot carry over.
        while (idx < this.stats.length) {
            this.stats[idx] = 0;
            ++idx;
        }
        this.stats[41] = 1;
        // -1 marks an empty equipment slot; equipItem and unequipItem use stats[20] to stats[24]
        // for item slots 0 to 4.
        this.stats[21] = -1;
        this.stats[22] = -1;
        this.stats[20] = -1;
        this.stats[24] = -1;
        this.stats[23] = -1;
        this.stats[31] = 1;
        this.stats[33] = 1;
        this.stats[34] = 0;
        // stats[0] is the health that checkDeath and the hurt code lower, and stats[1] is what
        // updateControls compares it with to decide health is full. stats[2] is what tryUseSkill
        // spends and regenerate refills up to 100.
        this.stats[0] = this.stats[1] = 300;
        this.stats[2] = this.stats[3] = 100;
        this.stats[4] = 18;
        this.stats[5] = -2;
        this.stats[11] = 0;
        this.stats[6] = 10;
        this.stats[14] = 0;
        this.setLevel(1);
        this.showLevelUp = false;
        this.inventory.removeAllElements();
        this.stats[37] = 0;
        // Negative entries in ItemData.slots[0] are skipped; each other entry becomes a new
        // itemsByKey entry and is equipped by the key addEquipment gave it.
        short slot = 0;
        while (slot < ItemData.slots[0].length) {
            if (ItemData.slots[0][slot] >= 0) {
                Item item = Item.create(0, ItemData.slots[0][slot]);
                this.addEquipment(item);
                this.equipItem(item.getKey());
            }
            ++slot;
        }
        // These two are kept only in startItems, not added to either table.
        Item thunderSkill = Item.create(2, ItemData.startSlots[0][3]);
        this.startItems[0] = thunderSkill;
        Item swordQiSkill = Item.create(2, ItemData.startSlots[0][5]);
        this.startItems[1] = swordQiSkill;
        this.stats[38] = 0;
        this.stats[39] = 0;
        regenTicks = 0;
    }

    /**
     * Rebuilds the hero's sprite for a mode and picks the starting action. Mode 0 forces sprite
     * set 0, and other modes keep spriteIndex. With restart, the hero enters state 14 and starts
     * the first transform animation for that mode, which updateTransform follows to idle; without
     * it the hero goes straight to idle.
     */
    public final void enterLevel(int mode, boolean restart) {
        if (mode == 0) {
            this.spriteIndex = 0;
        }
        // The sprite is placed at the pixel position, the fixed-point coordinates shifted right by
        // 8.
        this.sprite = new AnimSprite(ObjectTypes.animations[this.spriteIndex], this.posX >> 8, this.posY >> 8);
        // frameCount is cached here and passed to each sprite.draw call in paint.
        this.frameCount = this.sprite.sheet.getFrameCount();
        if (restart) {
            // immediate is false, so playAction sets only the state and the animation is chosen
            // just below.
            this.playAction(14, -1, false);
            if (mode == 0) {
                this.setAnim(ActionTable.animIds[9][0]);
            } else {
                this.setAnim(ActionTable.animIds[15][0]);
            }
        } else {
            this.playAction(0, -1, true);
        }
        // stats[37] records the current mode. updateTransform toggles it with (stats[37] + 1) % 2, so
        // the hero alternates between modes 0 and 1.
        if (this.stats[37] != mode) {
            this.stats[37] = mode;
            this.actionTimer = 0;
        }
    }

    /**
     * Shares the other hero's stats array and start items rather than copying them. The two
     * assignments to the static tables change nothing. The item keyed by stats[20], if any, is
     * equipped again.
     */
    public final void copyFrom(HeroPlayer other) {
        itemsByKey = itemsByKey;
        bagItems = bagItems;
        this.startItems = other.startItems;
        this.stats = other.stats;
        // name becomes the decimal text of stats[19], the value update raises through setLevel.
        this.name = new StringBuffer().append(this.stats[19]).append("").toString();
        Item equipped = (Item)itemsByKey.get(new StringBuffer().append(this.stats[20]).append("").toString());
        if (equipped != null) {
            this.equipItem(equipped.getKey());
        }
    }

    /**
     * Switches state through Entity and then sets bit 0 of flags only for states 0, 2 and 18 while
     * nothing carries the hero; every other state clears it. inputMask is reset to 1548 on each
     * switch, and the method returns true in every case.
     */
    public final boolean setBehavior(int action) {
        // airStartY keeps posY where the air state (6) began, for the heavy landing test.
        if (action == 6 && this.state != 6) {
            this.airStartY = this.posY;
        }
        super.setBehavior(action);
        if ((action == 0 || action == 2 || action == 18) && this.carrier == null) {
            this.flags |= 1;
        } else {
            this.flags &= -2;
        }
        this.inputMask = 1548;
        return true;
    }

    /**
     * Changes state through setBehavior and, when immediate is true, also gives the state its
     * default animation. For example, action 6 starts animIds[6][1], which updateAir treats as the
     * rising jump, and action 9 starts animIds[9][2], which updateCrouch turns into the held
     * crouch once it ends. A frame other than -1 is set on the sprite first. Actions with no case
     * here, and every call with immediate false, leave the animation to the caller.
     */
    public final boolean playAction(int action, int frame, boolean immediate) {
        this.setBehavior(action);
        if (immediate) {
            if (frame != -1) {
                this.sprite.setFrame(frame);
            }
            switch (action) {
                case 0: {
                    this.setAnim(ActionTable.animIds[0][0]);
                    break;
                }
                case 2: {
                    this.setAnim(ActionTable.animIds[2][0]);
                    break;
                }
                case 4: {
                    this.setAnim(ActionTable.animIds[4][0]);
                    break;
                }
                case 5: {
                    this.setAnim(ActionTable.animIds[5][0]);
                    break;
                }
                case 6: {
                    this.setAnim(ActionTable.animIds[6][1]);
                    break;
                }
                case 9: {
                    this.setAnim(ActionTable.animIds[9][2]);
                    break;
                }
                case 10: {
                    // The height threshold is heavyLandingTiles × 16 pixels, shifted into fixed point.
                    // With the default heavyLandingTiles of 7, a gap of more than 112 pixels, or 28672
                    // units, picks the alternate animation.
                    if (this.posY - this.airStartY > 16 * heavyLandingTiles << 8) {
                        this.setAnim(ActionTable.animIds[10][1]);
                        break;
                    }
                    this.setAnim(ActionTable.animIds[10][0]);
                    break;
                }
                case 11: {
                    this.setAnim(ActionTable.animIds[11][0]);
                    break;
                }
                case 12: {
                    this.setAnim(ActionTable.animIds[12][0]);
                    break;
                }
                case 13: {
                    this.setAnim(ActionTable.animIds[13][0]);
                    break;
                }
            }
        }
        return true;
    }

    /**
     * Returns a horizontal key mask relative to facing: true asks for the key tryWalk uses to move
     * on, false for the one tryTurn uses to turn. When testEvent(-2147483647) is false the answer
     * is 8 for true and 4 for false; when it is true the two swap.
     */
    public final int sideKeyMask(boolean right) {
        boolean mirrored = this.testEvent(-2147483647);
        if (right ^ mirrored) {
            return 8;
        }
        return 4;
    }

    /**
     * Same pattern for the diagonal masks: 64 for true and 32 for false while
     * testEvent(-2147483647) is false, swapped when it is true. tryJump and updateDoubleJump pass
     * true for a jump in the facing direction and false for one that turns around first.
     */
    public final int upKeyMask(boolean right) {
        boolean mirrored = this.testEvent(-2147483647);
        if (right != mirrored) {
            return 64;
        }
        return 32;
    }

    /**
     * The step prompt can block all control handling. Otherwise, the skill queue, the healing
     * key, regen and the menu option run first, and then the handler for the current state.
     */
    private void updateControls() {
        if (this.handleStepPrompt()) {
            return;
        }
        this.updateSkillQueue();
        // Key 1024 uses one healing item. At full health only a message shows, another message
        // shows when kinds 20 to 23 are all absent, and otherwise the first kind held, in the
        // order 20, 21, 22, 23, is used. countItems decides from ItemData.equipment.length whether
        // each kind is read as equipment or as a bag stack.
        if (Input.isPressed(1024)) {
            if (this.stats[0] == this.stats[1]) {
                this.showMessage(0, "\u8840\u91cf\u662f\u6ee1\u7684", (byte)0);
            } else if (this.countItems(20) <= 0 && this.countItems(21) <= 0 && this.countItems(22) <= 0 && this.countItems(23) <= 0) {
                this.showMessage(0, "\u7f3a\u5c11\u8840\u836f", (byte)0);
            } else if (this.countItems(20) > 0) {
                // Item.create(1, n) builds an item whose key useItem passes to useBagItem, so that
                // key must match the bag stack's key for the item to take effect.
                this.useItem(Item.create(1, 0));
            } else if (this.countItems(21) > 0) {
                this.useItem(Item.create(1, 1));
            } else if (this.countItems(22) > 0) {
                this.useItem(Item.create(1, 2));
            } else if (this.countItems(23) > 0) {
                this.useItem(Item.create(1, 3));
            }
        }
        // Regen and the menu option run in every state, before the state handler.
        this.regenerate();
        this.applyMenuOption(this.getMenuChoice());
        // States without a case here, such as 17 and 18, run no handler in this method.
        switch (this.state) {
            case 0: {
                this.updateIdle();
                return;
            }
            case 2: {
                this.updateWalk();
                return;
            }
            case 3: {
                this.updateCombo();
                return;
            }
            case 4: {
                this.finishDeath();
                break;
            }
            case 5: {
                this.updateHurt();
                return;
            }
            case 6: {
                this.updateAir();
                return;
            }
            case 9: {
                this.updateCrouch();
                return;
            }
            case 10: {
                this.updateLanding();
                return;
            }
            case 12: {
                // actionTimer is held at 2 while summoning or using, and the handlers set it back
                // to 0 when the animation ends. Since 2 is even, paint keeps drawing the hero
                // during these states.
                this.actionTimer = 2;
                this.updateSummon();
                return;
            }
            case 13: {
                this.actionTimer = 2;
                this.updateUse();
                return;
            }
            case 14: {
                this.updateTransform();
                return;
            }
        }
    }

    // While a step prompt is shown, only the key asked for by the current step is accepted.
    private boolean handleStepPrompt() {
        // A prompt is active only in level type 2 while vars[11] is 1 to 29. Returning true makes
        // updateControls skip every other control this frame.
        if (GameWorld.levelType == 2 && GameState.vars[11] > 0 && GameState.vars[11] < 30) {
            showOverlay = true;
            int keyMask = 0;
            switch (GameState.vars[11]) {
                case 0: {
                    keyMask = 16;
                    break;
                }
                case 1: {
                    keyMask = 32;
                    break;
                }
                case 2: {
                    keyMask = 1;
                    break;
                }
                case 3: {
                    keyMask = 64;
                    break;
                }
                case 4: {
                    keyMask = 4;
                    break;
                }
                case 5: {
                    keyMask = 16384;
                    break;
                }
                case 6: {
                    keyMask = 8;
                    break;
                }
                case 7: {
                    keyMask = 256;
                    break;
                }
                case 8: {
                    keyMask = 2;
                    break;
                }
                case 9: {
                    keyMask = 512;
                    break;
                }
                case 10: {
                    keyMask = 16;
                    break;
                }
                case 11: {
                    keyMask = 32;
                    break;
                }
                case 12: {
                    keyMask = 1;
                    break;
                }
                case 13: {
                    keyMask = 64;
                    break;
                }
            }
            // Any pressed key is judged: the step's own mask marks the step done and hides the
            // prompt, while any other key is cleared and blocks controls.
            if (Input.pressed()) {
                if (Input.isPressed(keyMask)) {
                    // Steps 4 and 6 advance as soon as their key is pressed. For example, with
                    // vars[11] at 4 and key 4 pressed, the code below raises vars[11] to 34, which
                    // is out of the prompt range and not above 40. Other steps wait for a state
                    // handler to set pendingAction.
                    if (GameState.vars[11] == 4 || GameState.vars[11] == 6) {
                        pendingAction = true;
                        actionDone = true;
                    } else {
                        pendingAction = false;
                        actionDone = true;
                    }
                    showOverlay = false;
                } else {
                    Input.clear();
                    return true;
                }
            } else if (!pendingAction) {
                if (actionDone) {
                    return false;
                }
                return true;
            }
        }
        if (pendingAction) {
            pendingAction = false;
            showOverlay = false;
            // Moving vars[11] up by 30 takes it out of the 1 to 29 range that opens the prompt.
            // If the result is above 40 and the hero is grounded, the 30 is taken back, so the prompt
            // stays on the same step.
            GameState.vars[11] += 30;
            if (GameState.vars[11] > 40 && !this.inAir) {
                GameState.vars[11] -= 30;
            }
        }
        return false;
    }

    public final void regenerate() {
        // Adds one to regenTicks (50 ms per tick); outside the death state stats[2] goes up by one
        // each whole second.
        if (this.state != 4 && ++HeroPlayer.regenTicks * 50 % 1000 == 0) {
            // The increment sits after the state test, so regenTicks does not advance during
            // death. Example: the 20th counted call gives 20 * 50 = 1000, a whole multiple, so
            // stats[2] rises by one; it is then held at 100.
            this.stats[2]++;
            if (this.stats[2] >= 100) {
                this.stats[2] = 100;
            }
        }
    }

    /**
     * Sprite status 4 is the signal each handler here waits for before leaving an animation,
     * called its end below. Only the death animation animIds[4][0] sets deathFinished here.
     */
    private void finishDeath() {
        if (this.action == ActionTable.animIds[4][0] && this.sprite.hasStatus(4)) {
            deathFinished = true;
        }
    }

    /**
     * Starts walking (action 2 with its default animation) when the forward key is pressed or
     * held, and returns whether it did.
     */
    private boolean tryWalk() {
        boolean dir = Input.isHeld(this.sideKeyMask(true));
        boolean tap = Input.isPressed(this.sideKeyMask(true));
        if (dir || tap) {
            this.playAction(2, -1, true);
            return true;
        }
        return false;
    }

    /**
     * Turns the hero when the backward key is pressed or held; it changes no state.
     */
    private boolean tryTurn() {
        boolean dir = Input.isHeld(this.sideKeyMask(false));
        boolean tap = Input.isPressed(this.sideKeyMask(false));
        if (dir || tap) {
            this.turnAround();
            return true;
        }
        return false;
    }

    /**
     * Checks three jumps in order, and the first match wins. Key 1 starts action 6 with its
     * default rising animation, the forward diagonal starts animIds[6][3], and the backward
     * diagonal turns the hero first and then starts the same diagonal animation.
     */
    private boolean tryJump() {
        boolean upPressed = Input.isPressed(1);
        boolean upHeld = Input.isHeld(1);
        if (upPressed || upHeld) {
            this.playAction(6, -1, true);
            return true;
        }
        boolean upForward = Input.isPressed(this.upKeyMask(true));
        boolean upForwardHeld = Input.isHeld(this.upKeyMask(true));
        if (upForward || upForwardHeld) {
            this.playAction(6, -1, false);
            this.setAnim(ActionTable.animIds[6][3]);
            return true;
        }
        boolean upBack = Input.isPressed(this.upKeyMask(false));
        boolean upBackHeld = Input.isHeld(this.upKeyMask(false));
        if (upBack || upBackHeld) {
            this.turnAround();
            this.playAction(6, -1, false);
            this.setAnim(ActionTable.animIds[6][3]);
            return true;
        }
        return false;
    }

    /**
     * Key 2 starts action 9, whose default animation animIds[9][2] leads into the held crouch.
     */
    private boolean tryCrouch() {
        boolean pressed = Input.isPressed(2);
        boolean held = Input.isHeld(2);
        if (pressed || held) {
            this.playAction(9, -1, true);
            return true;
        }
        return false;
    }

    /**
     * With no path and no lock target, this always starts the fall animation. With either one
     * present, it triggers only in state 9, standing on tile 17, when key 2 is pressed. That case
     * also moves the hero down 16 pixels (4096 in fixed point).
     */
    private boolean tryFall() {
        if (this.blockedY || this.carrier != null) {
            // Tile coordinates use 16-pixel tiles and sample the pixel just under posY; for
            // example, posY 25600 (100 pixels) gives tile row 101 / 16 = 6.
            int tileX = (this.posX >> 8) / 16;
            int tileY = ((this.posY >> 8) + 1) / 16;
            if (this.state == 9 && MapRenderer.map.getTile(tileX, tileY) == 17 && Input.isPressed(2)) {
                this.wantMove = false;
                this.posY += 4096;
                this.inAir = true;
                this.setBehavior(6);
                this.setAnim(ActionTable.animIds[6][2]);
                return true;
            }
            return false;
        }
        this.inAir = true;
        this.setBehavior(6);
        this.setAnim(ActionTable.animIds[6][2]);
        return true;
    }

    /**
     * Key 256 costs 22 of stats[2] and key 512 costs 100. A 256 press that fails only shows a
     * message, so a 512 press in the same frame is still checked. Example: with stats[2] at 30, a
     * 256 press leaves 8.
     */
    private boolean tryUseSkill() {
        if (Input.isPressed(256)) {
            if (this.stats[2] >= 22) {
                this.stats[2] -= 22;
                if (this.state == 6) {
                    // The air variant animIds[3][11] is used in state 6 and animIds[3][8]
                    // elsewhere; playAction is then called with immediate false, so it adds no
                    // animation of its own.
                    this.setAnim(ActionTable.animIds[3][11]);
                } else {
                    this.setAnim(ActionTable.animIds[3][8]);
                }
                this.playAction(12, -1, false);
                return true;
            }
            this.showMessage(0, "\u4f53\u529b\u4e0d\u8db3", (byte)1);
        }
        if (Input.isPressed(512)) {
            if (this.stats[2] >= 100) {
                this.stats[2] -= 100;
                this.playAction(13, -1, false);
                // fxActive starts drawBurst's effect, which also pauses enemies each frame until
                // it ends.
                this.fxActive = true;
                this.getSelectedItem();
                this.setAnim(ActionTable.animIds[13][0]);
                return true;
            }
            this.showMessage(0, "\u4f53\u529b\u4e0d\u8db3", (byte)1);
        }
        return false;
    }

    /**
     * Idle handler. The order sets priority: a fall, then a skill, then an attack, each ending the
     * frame; only when none fires are turn, crouch, jump and walk tried.
     */
    private void updateIdle() {
        int idleAction = ActionTable.animIds[0][0];
        // During a warp not yet handled, the hero is moved to Entity.warpY, given in pixels and
        // shifted into fixed point, and enters action 17. The rest of the handler still runs this
        // frame, and the same step appears in the other ground and air handlers.
        if (!warpHandled && warpTransitioning) {
            this.posY = Entity.warpY << 8;
            this.playAction(17, -1, true);
        }
        if (this.tryFall()) {
            return;
        }
        if (this.tryUseSkill()) {
            return;
        }
        if (this.tryAttack()) {
            return;
        }
        // Turn, crouch, jump and walk are tried only while the base idle animation is playing.
        // Jump and walk are both tried, so each can fire in the same frame.
        if (this.action == idleAction && !this.tryTurn() && !this.tryCrouch()) {
            this.tryJump();
            this.tryWalk();
        }
    }

    /**
     * Walks the transform chain for state 14 while holding enemies paused. When animIds[14][0]
     * ends, enterLevel switches to the other mode, which starts animIds[9][0] for mode 0 or
     * animIds[15][0] for mode 1. animIds[15][0] ends in idle, and animIds[9][0] plays
     * animIds[9][1] before idle.
     */
    private void updateTransform() {
        EnemyCharacter.paused = true;
        boolean finished = this.sprite.hasStatus(4);
        if (this.action == ActionTable.animIds[14][0]) {
            if (finished) {
                this.enterLevel((this.stats[37] + 1) % 2, true);
            }
        } else if (this.action == ActionTable.animIds[15][0]) {
            if (finished) {
                this.playAction(0, -1, true);
            }
        } else if (this.action == ActionTable.animIds[9][0]) {
            if (finished) {
                this.setAnim(ActionTable.animIds[9][1]);
            }
        } else if (this.action == ActionTable.animIds[9][1] && finished) {
            this.playAction(0, -1, true);
        }
    }

    /**
     * Walk handler. timer is advanced on each call and decides below whether releasing the key
     * plays the stop animation. Fall, skill, attack and crouch are tried first, each ending the
     * frame.
     */
    private void updateWalk() {
        ++this.timer;
        int walkAnim = ActionTable.animIds[2][0];
        int stopAnim = ActionTable.animIds[2][1];
        if (!warpHandled && warpTransitioning) {
            this.posY = Entity.warpY << 8;
            this.playAction(17, -1, true);
        }
        if (this.tryFall()) {
            return;
        }
        if (this.tryUseSkill()) {
            return;
        }
        if (this.tryAttack()) {
            return;
        }
        if (this.tryCrouch()) {
            return;
        }
        // Checks whether any enemy counts as a target. checkTarget can also set or clear
        // carrier as a side effect.
        this.noEnemyNear = true;
        int idx = GameWorld.activeHead;
        while (idx != -1) {
            Entity other = GameWorld.actors[idx];
            if (other instanceof EnemyCharacter && this.checkTarget(other)) {
                this.noEnemyNear = false;
                break;
            }
            idx = GameWorld.nextActor[idx];
        }
        if (Camera.bounded) {
            this.keepInCamera(Camera.target);
        }
        // With no target found and no horizontal speed, the hero drops back to idle.
        if (this.noEnemyNear && this.velX == 0) {
            this.playAction(0, -1, true);
        }
        // While the walk animation plays, a held forward key lets only a jump start. Once it is
        // released, a timer above 8 plays the stop animation and restarts timer, and a lower one
        // goes straight to idle; for example, releasing at timer 10 plays animIds[2][1].
        if (this.action == walkAnim) {
            boolean forwardHeld = Input.isHeld(this.sideKeyMask(true));
            if (forwardHeld) {
                this.tryJump();
            } else if (this.timer > 8) {
                this.timer = 0;
                this.setAnim(stopAnim);
            } else {
                this.playAction(0, -1, true);
            }
            return;
        }
        // The backward key cuts the stop animation short, turning the hero and returning to idle;
        // otherwise it runs to its end.
        if (this.action == stopAnim) {
            if (this.tryTurn()) {
                this.playAction(0, -1, true);
                return;
            }
            boolean done = this.sprite.hasStatus(4);
            if (done) {
                this.playAction(0, -1, true);
            }
        }
    }

    /**
     * Scans the active actor list for an entity whose type id is 721 or 722 and that isNear
     * reports; tryAttack does nothing while one is found.
     */
    private boolean hasNearbyNpc() {
        int idx = GameWorld.activeHead;
        while (idx != -1) {
            Entity other = GameWorld.actors[idx];
            if ((ObjectTypes.typeIds[other.typeId] == 721 || ObjectTypes.typeIds[other.typeId] == 722) && this.isNear(other)) {
                return true;
            }
            idx = GameWorld.nextActor[idx];
        }
        return false;
    }

    /**
     * Key 1 in the held crouch starts the stand-up animation, and Input is cleared after the
     * press.
     */
    private boolean tryStandUp() {
        if (Input.isPressed(1)) {
            this.setAnim(ActionTable.animIds[9][1]);
            Input.clear();
            return true;
        }
        return false;
    }

    /**
     * Crouch handler, a small animation state machine. The crouch-down animation settles into the
     * held crouch, which can stand up, turn, attack or start standing on the forward key. Attacks
     * and the crouch hit animation return to the crouch when they end and call applyAttackHits
     * each frame, which acts only at the key step. Here tryFall runs before the warp check.
     */
    private void updateCrouch() {
        int crouchAnim = ActionTable.animIds[9][0];
        int standUpAnim = ActionTable.animIds[9][1];
        int crouchDownAnim = ActionTable.animIds[9][2];
        int crouchHitAnim = ActionTable.animIds[9][3];
        int crouchHurtAnim = ActionTable.animIds[9][4];
        int crouchAttackAnim = ActionTable.animIds[9][5];
        int highTierCrouchAttackAnim = ActionTable.animIds[9][6];
        int thirdCrouchAttackAnim = ActionTable.animIds[9][7];
        if (this.tryFall()) {
            return;
        }
        if (!warpHandled && warpTransitioning) {
            this.posY = Entity.warpY << 8;
            this.playAction(17, -1, true);
        }
        if (this.tryUseSkill()) {
            return;
        }
        if (this.action == crouchDownAnim) {
            if (this.sprite.hasStatus(4)) {
                this.setAnim(crouchAnim);
            }
        } else if (this.action == standUpAnim) {
            // Standing up is refused while canStepForward returns false, so the hero stays
            // crouched.
            if (!this.canStepForward()) {
                this.setAnim(crouchAnim);
                return;
            }
            boolean finished = this.sprite.hasStatus(4);
            if (finished) {
                this.playAction(0, -1, true);
            }
        } else if (this.action == crouchAnim) {
            if (this.tryStandUp()) {
                return;
            }
            if (Input.isPressed(16384)) {
                // Tier 0 to 4 picks the first crouch attack and 5 to 9 the second; any other tier,
                // including -1 with no weapon, starts none.
                int level = this.weaponTier();
                if (level >= 0 && level < 5) {
                    this.setAnim(crouchAttackAnim);
                } else if (level >= 5 && level < 10) {
                    this.setAnim(highTierCrouchAttackAnim);
                }
            } else if (Input.isPressed(this.sideKeyMask(false))) {
                this.turnAround();
            } else {
                boolean forwardPressed = Input.isPressed(this.sideKeyMask(true));
                boolean forwardHeld = Input.isHeld(this.sideKeyMask(true));
                if (forwardPressed || forwardHeld) {
                    this.setAnim(standUpAnim);
                }
            }
        } else if (this.action == crouchHitAnim) {
            if (this.sprite.hasStatus(4)) {
                this.setAnim(crouchAnim);
            }
            this.applyAttackHits();
        } else if (this.action == crouchHurtAnim) {
            if (this.sprite.hasStatus(4)) {
                this.setAnim(crouchAnim);
            }
        } else if (this.action == crouchAttackAnim || this.action == highTierCrouchAttackAnim || this.action == thirdCrouchAttackAnim) {
            if (this.sprite.hasStatus(4)) {
                this.setAnim(crouchAnim);
            }
            this.applyAttackHits();
        }
    }

    /**
     * Starts an attack chain on key 16384 unless a 721 or 722 entity is near. The weapon tier
     * picks row 0 (tier 0 to 4) or row 1 (tier 5 to 9) through setStage, which restarts at step 0,
     * and the queue calls then play the step at once if the key was pressed this frame. Example: a
     * tier 3 weapon gives stage 1, mask bit 0 and animation skillActions[0][0], which is 18. When
     * Input.isPressed(16384) is false, no step is queued here.
     */
    private boolean tryAttack() {
        boolean fire = Input.isPressed(16384);
        boolean held = Input.isHeld(16384);
        if (fire || held) {
            if (this.hasNearbyNpc()) {
                return false;
            }
            this.setBehavior(3);
            int level = this.weaponTier();
            if (level >= 0 && level < 5) {
                this.setStage(1);
            } else if (level >= 5 && level < 10) {
                this.setStage(2);
            }
            this.updateSkillQueue();
            this.fireQueuedSkill();
            return true;
        }
        return false;
    }

    /**
     * Combo handler for state 3. updateControls refreshes the skill queue before this runs, so a
     * key press during the window set by fireQueuedSkill is waiting when the step's animation
     * ends. Row 0 example: 18 plays with skillStep 1, a press within 12 frames plays 19 when it
     * ends, then 20, after which skillStep 3 reaches the row length and the row's bit is cleared.
     */
    private void updateCombo() {
        if (!warpHandled && warpTransitioning) {
            this.posY = Entity.warpY << 8;
            this.playAction(17, -1, true);
        }
        if (this.tryUseSkill()) {
            return;
        }
        // Having a path or a lock target ends the combo once its animation finishes: a queued skill
        // fires if there is one, and otherwise the hero goes idle.
        if (this.blockedY || this.carrier != null) {
            boolean finished = this.sprite.hasStatus(4);
            if (finished) {
                // Prompt step 5 counts as done when a combo animation ends.
                if (GameState.vars[11] == 5) {
                    pendingAction = true;
                }
                if (!this.fireQueuedSkill()) {
                    this.playAction(0, -1, true);
                }
                // Clears the event applyAttackHits raises on the hero when it lands a hit.
                this.clearEvent(1073807360);
            }
            this.applyAttackHits();
        } else {
            boolean done = this.sprite.hasStatus(4);
            // Off the ground, a finished combo animation hands over to tryFall, which starts the
            // air state.
            if (done) {
                this.tryFall();
            }
        }
    }

    /**
     * Handler for the 512 skill (state 13). Hits are applied at the key step, and when the
     * animation ends the hero returns to idle with actionTimer 0, marking prompt step 9 done if it
     * is active.
     */
    private void updateUse() {
        if (this.atKeyStep()) {
            this.applyAttackHits();
        }
        boolean done = this.sprite.hasStatus(4);
        if (done) {
            if (GameState.vars[11] == 9) {
                pendingAction = true;
            }
            this.playAction(0, -1, true);
            this.actionTimer = 0;
        }
    }

    /**
     * Handler for the 256 skill (state 12). At the key step it spawns the entity type given by
     * getParam(16399) at the center of hit box 2 plus 2 pixels, facing like the hero. Example: box
     * {10, 20, 30, 60} gives (22, 42) pixels, passed as 5632 and 10752. The summon gets a copy of
     * the hero's stats with stat 4 taken from startItems[1], and the hero's team.
     */
    private void updateSummon() {
        if (this.atKeyStep()) {
            this.fillBox(2, scratchRect);
            Entity summon = Entity.spawn(this.getParam(16399), (scratchRect[0] + (scratchRect[2] - scratchRect[0]) / 2 + 2) << 8, (scratchRect[1] + (scratchRect[3] - scratchRect[1]) / 2 + 2) << 8, this.facing() == -1);
            if (summon != null) {
                summon.setAnim(0);
                // The copy uses the hero's length, so summon.stats must be at least as long as
                // this.stats.
                System.arraycopy(this.stats, 0, summon.stats, 0, this.stats.length);
                summon.stats[4] = GameWorld.hero.startItems[1].getStats()[4];
                summon.teamId = this.getTeam();
                // Summons with flag 8 have their motion cleared, and each summon is updated once
                // straight away.
                if (summon.hasFlag(8)) {
                    summon.clearMotion();
                }
                summon.update();
            }
        }
        boolean done = this.sprite.hasStatus(4);
        if (done) {
            this.playAction(0, -1, true);
            this.actionTimer = 0;
        }
    }

    /**
     * Hurt handler (state 5). A handled warp moves to action 18, an airborne hero enters the
     * landing action 10, and on the ground the hero returns to idle when the hurt animation ends.
     */
    private void updateHurt() {
        if (!warpHandled && warpTransitioning) {
            this.posY = Entity.warpY << 8;
            this.playAction(17, -1, true);
        }
        if (warpHandled) {
            this.playAction(18, -1, true);
        }
        this.tickTimers();
        if (this.inAir) {
            this.playAction(10, -1, true);
        } else {
            boolean done = this.sprite.hasStatus(4);
            if (done) {
                this.playAction(0, -1, true);
            }
        }
    }

    /**
     * Reacts to event 1074790400, the same event applyAttackHits raises on what the hero strikes.
     * If checkDeath does not start the death, the hurt animation matches the state: air hurt in
     * state 6, crouch hurt in state 9, and otherwise state 5 with its animation unless
     * skipNextEvent is set. The event and skipNextEvent are cleared either way.
     */
    public final void handleHit() {
        if (!this.testEvent(1074790400)) {
            return;
        }
        if (!this.checkDeath()) {
            if (this.state == 6) {
                this.setAnim(ActionTable.animIds[6][9]);
            } else if (this.state == 9) {
                this.setAnim(ActionTable.animIds[9][4]);
            } else {
                this.setBehavior(5);
                if (!this.skipNextEvent) {
                    this.setAnim(ActionTable.animIds[5][0]);
                }
            }
        }
        this.clearEvent(1074790400);
        this.skipNextEvent = false;
    }

    /**
     * Shapes the jump height. While falling, accelY grows by 256 per call up to 768, for example
     * 256, 512, 768 and then 768 again. The hold check runs only while velY is at most 0 and timer
     * is below 4 * tickScale(); with accelY at 512, letting go adds 256.
     */
    private void updateJumpHold() {
        if (this.velY > 0) {
            this.accelY = this.accelY == 768 ? 768 : this.accelY + 256;
        }
        // Holding the jump input lowers velY by 256. Letting go raises it by half the
        // charge rate.
        if (this.velY <= 0 && this.timer < 4 * tickScale()) {
            if (this.action == ActionTable.animIds[6][1]) {
                if (Input.isHeld(1)) {
                    this.velY -= 256;
                } else {
                    this.velY += this.accelY >> 1;
                }
            } else if (this.action == ActionTable.animIds[6][3]) {
                // && binds tighter than ||, so the hold counts when the forward diagonal is held,
                // or when forward and key 1 are both held.
                if (Input.isHeld(this.upKeyMask(true)) || Input.isHeld(this.sideKeyMask(true)) && Input.isHeld(1)) {
                    this.velY -= 256;
                } else {
                    this.velY += this.accelY >> 1;
                }
            }
        }
    }

    /**
     * Allows one extra jump per airborne stretch. Key 1 works even before inAir is set and plays
     * animIds[6][6]; the diagonals need inAir and play animIds[6][5], and the backward one turns
     * the hero after starting it.
     */
    private void updateDoubleJump() {
        if (Input.isPressed(1) && !doubleJumped) {
            doubleJumped = true;
            this.playAction(6, -1, false);
            this.setAnim(ActionTable.animIds[6][6]);
            return;
        }
        if (!doubleJumped) {
            if (this.inAir) {
                if (Input.isPressed(this.upKeyMask(true))) {
                    doubleJumped = true;
                    this.playAction(6, -1, false);
                    this.setAnim(ActionTable.animIds[6][5]);
                    return;
                }
                if (Input.isPressed(this.upKeyMask(false))) {
                    doubleJumped = true;
                    this.playAction(6, -1, false);
                    this.setAnim(ActionTable.animIds[6][5]);
                    this.turnAround();
                    return;
                }
            }
        }
    }

    /**
     * Starts an air attack on key 16384 unless one of the three listed air animations is already
     * playing, so a press cannot restart an attack mid-swing. Event 1077936128 is cleared first.
     * Tier 0 to 4 picks animIds[3][3] and 5 to 9 animIds[3][7]; the method returns true for any
     * press that passes the first test.
     */
    private boolean tryAirAttack() {
        int airAttackAnim = ActionTable.animIds[3][3];
        int highTierAirAttackAnim = ActionTable.animIds[3][7];
        int airSkillAnim = ActionTable.animIds[3][11];
        if (this.action != airAttackAnim && this.action != highTierAirAttackAnim && this.action != airSkillAnim && Input.isPressed(16384)) {
            this.clearEvent(1077936128);
            int level = this.weaponTier();
            if (level >= 0 && level < 5) {
                this.setAnim(airAttackAnim);
            } else if (level >= 5 && level < 10) {
                this.setAnim(highTierAirAttackAnim);
            }
            return true;
        }
        return false;
    }

    /**
     * Turning is blocked during animIds[3][3]. The forward key sets velX to facing() * 2048, which
     * is 8 << 8 in the fixed point used for positions.
     */
    private void updateAirSteer() {
        int airAttackAnim = ActionTable.animIds[3][3];
        if (Input.isPressed(this.sideKeyMask(false)) && this.action != airAttackAnim) {
            this.turnAround();
        }
        if (Input.isPressed(this.sideKeyMask(true)) || Input.isHeld(this.sideKeyMask(true))) {
            this.velX = this.facing() * 2048;
        }
    }

    /**
     * Air handler (state 6). tryAirControl runs first and ends the frame when the hero lands.
     * After the skill check, the current animation decides the rest: rising jumps switch to their
     * fall animation once velY is no longer negative, air attacks apply hits and fall when done,
     * the air hurt animation waits for its end, and other cases check for landing.
     */
    private void updateAir() {
        int jumpAnim = ActionTable.animIds[6][1];
        int fallAnim = ActionTable.animIds[6][2];
        int airAttackAnim = ActionTable.animIds[3][3];
        int forwardJumpAnim = ActionTable.animIds[6][3];
        int doubleJumpAnim = ActionTable.animIds[6][6];
        int forwardFallAnim = ActionTable.animIds[6][4];
        int forwardDoubleJumpAnim = ActionTable.animIds[6][5];
        int airHurtAnim = ActionTable.animIds[6][9];
        if (!warpHandled && warpTransitioning) {
            this.posY = Entity.warpY << 8;
            this.playAction(17, -1, true);
        }
        if (this.tryAirControl()) {
            return;
        }
        if (this.tryUseSkill()) {
            return;
        }
        // Above 10240, which is 40 << 8, the camera is told to update with false.
        if (this.velY > 10240) {
            Camera.updateCamera(false);
        }
        if (this.action == jumpAnim) {
            if (this.action != ActionTable.animIds[6][0]) {
                this.inAir = true;
            }
            if (this.velY < 0) return;
            this.clearEvent(1077936128);
            this.setAnim(fallAnim);
        } else if (this.action == forwardJumpAnim || this.action == doubleJumpAnim || this.action == forwardDoubleJumpAnim) {
            if (this.action != ActionTable.animIds[6][0]) {
                this.inAir = true;
            }
            if (this.velY < 0) return;
            this.clearEvent(1077936128);
            // The diagonal and double jumps also clear sprite status 8 before their fall
            // animation.
            this.sprite.clearStatus(8);
            this.setAnim(forwardFallAnim);
        } else if (this.action == airAttackAnim || this.action == airAttackAnim + 1 || this.action == airAttackAnim + 2) {
            if (this.atKeyStep()) {
                this.applyAttackHits();
            }
            boolean done = this.sprite.hasStatus(4);
            if (done) {
                this.clearEvent(1077936128);
                this.setAnim(fallAnim);
            }
        } else if (this.action == airHurtAnim) {
            this.tickTimers();
            boolean done = this.sprite.hasStatus(4);
            if (done) {
                this.tryFall();
            }
            this.tryLand();
        } else {
            if (this.action == fallAnim) {
                this.tryLand();
                return;
            }
            this.tryLand();
        }
    }

    /**
     * Landing on ground (blockedY) or on a carrier resets doubleJumped and inAir. On ground, world
     * state 17 goes straight to idle, an active warp leaves the action unchanged, and otherwise
     * the landing action 10 starts; a carrier gives action 10 in every case.
     */
    private boolean tryLand() {
        if (this.blockedY) {
            doubleJumped = false;
            this.inAir = false;
            if (GameWorld.state == 17) {
                this.playAction(0, -1, true);
            } else if (!warpTransitioning) {
                this.playAction(10, -1, true);
            }
            return true;
        }
        if (this.carrier != null) {
            doubleJumped = false;
            this.inAir = false;
            this.playAction(10, -1, true);
            return true;
        }
        return false;
    }

    /**
     * Returns true only when the hero lands, so updateAir stops for that frame. An air attack that
     * starts replaces double jump, steering and jump hold for that frame. While dashClamp is set,
     * a velY of 0 or less is set to 0.
     */
    private boolean tryAirControl() {
        if (this.inAir) {
            if (this.tryLand()) {
                return true;
            }
            if (!this.tryAirAttack()) {
                this.updateDoubleJump();
                this.updateAirSteer();
                this.updateJumpHold();
            }
            if (this.velY <= 0 && this.dashClamp) {
                this.velY = 0;
            }
        }
        return false;
    }

    /**
     * Landing handler (state 10). When the landing animation ends, the backward key can turn the
     * hero, the forward key starts walking, and without it the hero goes idle. Prompt step 2 is
     * marked done on each landing frame.
     */
    private void updateLanding() {
        if (!warpHandled && warpTransitioning) {
            this.posY = Entity.warpY << 8;
            this.playAction(17, -1, true);
        }
        if (this.tryFall()) {
            return;
        }
        boolean done = this.sprite.hasStatus(4);
        if (done) {
            this.tryTurn();
            if (!this.tryWalk()) {
                this.playAction(0, -1, true);
            }
        }
        if (GameState.vars[11] == 2) {
            pendingAction = true;
        }
    }

    /**
     * Opens a new chain: the window is set to 12 frames, any queued skill is dropped, and the mask
     * becomes exactly the stage bits, or all bits for -1. Example: stage 3 allows rows 0 and 1,
     * and stage 2 only row 1.
     */
    public final void setStage(int stage) {
        this.comboTimer = 12;
        activeSkill = -1;
        pendingSkillMask = 0;
        if (stage == -1) {
            pendingSkillMask = -1;
        } else {
            pendingSkillMask |= stage;
        }
        skillStep = 0;
    }

    /**
     * Runs once per call while comboTimer is positive, counting the window down.
     */
    public final void updateSkillQueue() {
        if (this.comboTimer <= 0) {
            return;
        }
        --this.comboTimer;
        int skill = 0;
        while (skill < skillCount) {
            // A skill is a candidate only when its bit is set in pendingSkillMask and the key in
            // its key row for the current skillStep is pressed. Lower skill indices are
            // tested first, so the lowest matching skill wins.
            if ((pendingSkillMask & 1 << skill) != 0 && Input.isPressed(skillKeys[skill][skillStep])) {
                activeSkill = skill;
                int other = 0;
                // Other pending rows survive only while their own key for this step is also
                // pressed and they are not at their last step. With mask 3 at step 0 and key 16384
                // pressed, row 0 is chosen and row 1 stays pending, since its key matches and 0 is
                // below 2.
                while (other < skillCount) {
                    if (skill != other && (pendingSkillMask & 1 << other) != 0 && (!Input.isPressed(skillKeys[other][skillStep]) || skillStep >= skillKeys[other].length - 1)) {
                        pendingSkillMask &= ~(1 << other);
                    }
                    ++other;
                }
                // -1 closes the window until fireQueuedSkill or setStage reopens it.
                this.comboTimer = -1;
                break;
            }
            ++skill;
        }
    }

    /**
     * Applies the option getMenuChoice returns: 4 vibrates, 5 pauses enemies, 6 to 8 flip the
     * sound, music and vibration settings, and 9 flips hints through Settings.setShowHints.
     * Options 2 and 3 do nothing here; applyAttackHits checks 3 itself to vibrate on a hit.
     */
    private void applyMenuOption(int menuId) {
        switch (menuId) {
            case 2: {
                break;
            }
            case 3: {
                break;
            }
            case 4: {
                Settings.vibrate(20, 200, 2);
                break;
            }
            case 5: {
                EnemyCharacter.paused = true;
                break;
            }
            case 6: {
                Settings.soundOn = !Settings.soundOn;
                break;
            }
            case 7: {
                Settings.musicOn = !Settings.musicOn;
                break;
            }
            case 8: {
                Settings.vibrateOn = !Settings.vibrateOn;
                break;
            }
            case 9: {
                Settings.setShowHints(!Settings.showHints);
            }
        }
    }

    /**
     * Plays the queued row's current step, reopens the 12-frame window and moves to the next step.
     * When the step count reaches the row length (3), the row's bit is cleared so it cannot be
     * chosen again until setStage. Returns false with nothing queued, which updateCombo uses to
     * fall back to idle.
     */
    public final boolean fireQueuedSkill() {
        if (activeSkill < 0) {
            return false;
        }
        this.setAnim(skillActions[activeSkill][skillStep]);
        this.comboTimer = 12;
        ++skillStep;
        if (skillStep >= skillActions[activeSkill].length) {
            pendingSkillMask &= ~(1 << activeSkill);
        }
        activeSkill = -1;
        return true;
    }

    /**
     * Delivers the hero's hits. It does nothing when hit box 2 has zero width or height, or the
     * sprite is not at its key step. For each active actor, types 9 (only with action 0), 107,
     * 801, 301 and 105 in range get event 1074790400. Separately, an actor with type flag bit 0,
     * health above 0, actionTimer at most 0, event -2147483640 set and in range takes a hit
     * through dealHit.
     */
    private void applyAttackHits() {
        this.fillBox(2, scratchRect);
        if (scratchRect[0] == scratchRect[2] || scratchRect[1] == scratchRect[3]) {
            return;
        }
        if (!this.atKeyStep()) {
            return;
        }
        int idx = GameWorld.activeHead;
        while (idx != -1) {
            Entity other = GameWorld.actors[idx];
            if (ObjectTypes.typeIds[other.typeId] == 9) {
                if (other.action == 0 && this.inRange(other)) {
                    other.raiseEvent(1074790400);
                }
            } else if (ObjectTypes.typeIds[other.typeId] == 107) {
                if (this.inRange(other)) {
                    other.raiseEvent(1074790400);
                }
            } else if (ObjectTypes.typeIds[other.typeId] == 801) {
                if (this.inRange(other)) {
                    other.raiseEvent(1074790400);
                }
            } else if (ObjectTypes.typeIds[other.typeId] == 301) {
                if (this.inRange(other)) {
                    other.raiseEvent(1074790400);
                }
            } else if (ObjectTypes.typeIds[other.typeId] == 105 && this.inRange(other)) {
                other.raiseEvent(1074790400);
            }
            if ((ObjectTypes.typeFlags[other.typeId] & 1) != 0 && other.stats[0] > 0 && other.actionTimer <= 0 && other.testEvent(-2147483640) && this.inRange(other)) {
                if (this.getMenuChoice() == 3) {
                    Settings.vibrate(10, 100, 1);
                }
                // The hero raises 1073807360 on itself, which updateCombo clears when the step
                // ends, and the target gets 1082130432 before dealHit reports whether it blocked.
                this.raiseEvent(1073807360);
                this.resetAttack();
                other.raiseEvent(1082130432);
                boolean blocked = other.dealHit(other, this);
                other.fillBox(1, scratchRect);
                Entity slash1 = null;
                Entity slash2 = null;
                int typeIdxSlash = this.getParam(16400);
                if (typeIdxSlash >= 0) {
                    int hitType = 16400;
                    // Both effects appear at the center of the target's box 1 in fixed point: +
                    // binds tighter than <<, so (x0 + x2) << 7 equals the midpoint << 8. For x 100
                    // and 140 this gives 30720, or 120 pixels.
                    slash1 = Entity.spawn(this.getParam(hitType), scratchRect[0] + scratchRect[2] << 7, scratchRect[3] + scratchRect[1] << 7, this.facing() == -1);
                    slash2 = Entity.spawn(this.getParam(hitType), scratchRect[0] + scratchRect[2] << 7, scratchRect[3] + scratchRect[1] << 7, this.facing() == -1);
                }
                this.getSelectedItem();
                // When either spawn fails, this target gets no effects and the scan moves on.
                if (slash1 == null || slash2 == null) {
                    idx = GameWorld.nextActor[idx];
                    continue;
                }
                int sparkAnim = 19;
                slash2.setAnim(sparkAnim);
                slash2.sprite.mirror = 1;
                // An unblocked hit gives the first effect an animation from MathUtil.randomInt(0,
                // 6). A blocked one adds a third effect 120 pixels right of Camera.cameraX with an
                // animation from MathUtil.randomInt(8, 9) and a fade of 10, and sets the second
                // effect to 7.
                if (!blocked) {
                    slash1.setAnim(MathUtil.randomInt(0, 6));
                    slash1.sprite.mirror = 1;
                } else {
                    Entity hitFx = Entity.spawn(this.getParam(16400), Camera.cameraX + 120 << 8, scratchRect[3] + scratchRect[1] << 7, this.facing() == -1);
                    if (hitFx != null) {
                        hitFx.setAnim(MathUtil.randomInt(8, 9));
                        hitFx.sprite.mirror = 1;
                        hitFx.fadeTimer = 10;
                    }
                    int variant = 7;
                    slash2.setAnim(variant);
                    slash2.sprite.mirror = 1;
                }
                slash1.fadeTimer = 100;
                slash2.fadeTimer = 100;
            }
            idx = GameWorld.nextActor[idx];
        }
    }

    /**
     * Stops at the first enemy that checkTarget accepts: the lock is cleared and horizontal speed
     * set to 0. checkTarget may already have set carrier during the scan.
     */
    public final void refocusTarget() {
        int idx = GameWorld.activeHead;
        while (idx != -1) {
            Entity other = GameWorld.actors[idx];
            if (other instanceof EnemyCharacter && this.checkTarget(other)) {
                this.clearLock();
                this.velX = 0;
                return;
            }
            idx = GameWorld.nextActor[idx];
        }
    }

    /**
     * Decides by the candidate's type id. Type 100 counts when the two box 1 areas overlap. Types
     * 213 and 300 act as carriers: a candidate not yet carrying the hero is accepted when
     * checkLock sets bit 2 of its result, which is stored in lockState. For the current carrier,
     * the lock is dropped once the boxes stop overlapping; while they still overlap, the result is
     * false and the lock stays. Every other type gives false.
     */
    public final boolean checkTarget(Entity candidate) {
        short typeId = ObjectTypes.typeIds[candidate.typeId];
        switch (typeId) {
            case 100: {
                candidate.fillBox(1, scratchRect);
                this.fillBox(1, tmpBoxB);
                if (MathUtil.overlaps(scratchRect, tmpBoxB)) {
                    return true;
                }
                break;
            }
            case 213: 
            case 300: {
                if (this.carrier == candidate && this.carrier != null) {
                    this.carrier.fillBox(1, scratchRect);
                    this.fillBox(1, tmpBoxB);
                    if (this.carrier != candidate || MathUtil.overlaps(scratchRect, tmpBoxB)) break;
                    this.lockState = 0;
                    this.carrier = null;
                    return false;
                }
                int mask = this.checkLock(candidate, 2);
                if ((mask & 2) == 0) break;
                this.lockState = mask;
                this.carrier = candidate;
                return true;
            }
        }
        return false;
    }

    public final boolean update() {
        // In modes 15, 16 and 17, only timers and landing checks run, and control handling
        // is skipped.
        if (GameWorld.state == 17 || GameWorld.state == 15 || GameWorld.state == 16) {
            this.tickTimers();
            this.tryLand();
            return true;
        }
        // A full update first clears deathFinished, enables map drawing and unpauses enemies; the
        // transform handler and the 512 effect set the pause again later in the frame.
        deathFinished = false;
        MapRenderer.drawEnabled = true;
        EnemyCharacter.paused = false;
        // When Entity's update returns false, nothing more runs and true is still returned.
        if (!super.update()) {
            return true;
        }
        if (this.isDying) {
            if (this.state != 4) {
                this.playAction(4, -1, true);
                this.setAnim(ActionTable.animIds[4][0]);
            }
        } else if (this.isHurting) {
            // Ongoing damage drains hurtAmount from health each frame; for example, 50 health with
            // hurtAmount 20 gives 30, 10 and then -10, which ends the hurt and starts death.
            this.stats[0] -= this.hurtAmount * 1;
            if (this.stats[0] <= 0) {
                this.hurtAmount = 0;
                this.isHurting = false;
                if (this.state != 4) {
                    this.playAction(4, -1, true);
                    this.setAnim(ActionTable.animIds[4][0]);
                }
            }
        } else {
            this.hurtAmount = 0;
        }
        if (this.fallPending) {
            this.tryFall();
        }
        // A level-up raises stats[19] by one through setLevel and restarts the world timer.
        if (this.canLevelUp()) {
            GameWorld.timerStopped = false;
            this.setLevel(this.stats[19] + 1);
        }
        // Incoming hits are handled before timers and controls, so a hurt or death animation set
        // here is what the state handler sees.
        this.handleHit();
        this.tickTimers();
        this.updateControls();
        // Returns false when the world is in state 2 or 23 after control handling, skipping the
        // camera clamp.
        if (GameWorld.state == 2 || GameWorld.state == 23) {
            return false;
        }
        if (Camera.bounded) {
            this.keepInCamera(Camera.target);
        }
        return true;
    }

    public final void paint(Graphics graphics) {
        // Nothing is drawn until enterLevel has built a sprite.
        if (this.sprite == null) {
            return;
        }
        // Screen position for the message: world pixels minus the camera, with y moved up by 28
        // pixels.
        int sx = (this.posX >> 8) - Camera.cameraX;
        int sy = (this.posY >> 8) - Camera.cameraY - 48 + 20;
        this.drawMessage(graphics, sx, sy);
        this.drawOverlay(graphics);
        // Blinking: the hero and its effects are drawn only when actionTimer is at most 0 or even,
        // so a timer of 3 hides them and 2 shows them. The call order sets layering: the level-up
        // burst behind the hero, then the 512 effect and the second level-up sprite in front.
        if (this.actionTimer <= 0 || this.actionTimer % 2 == 0) {
            this.drawWeaponFx(graphics);
            this.sprite.setPosition(this.posX >> 8, this.posY >> 8);
            this.sprite.draw(graphics, this.frameCount);
            this.drawBurst(graphics);
            this.drawSecondaryFx(graphics);
        }
        if (showOverlay) {
            UiForm.drawSpriteLoop(UiForm.promptSprite, graphics, GameState.vars[11] - 1, 120, 130, false);
        }
        // Enemy.bonusTimer and Enemy.cooldown are counted down here, once per paint, and their
        // flags are cleared once each has run out.
        if (Enemy.bonusTimer > 0) {
            Enemy.bonusTimer--;
        } else if (Enemy.bonusTimer <= 0 && (Enemy.bonusWithheld || Enemy.bonusGranted)) {
            Enemy.bonusWithheld = false;
            Enemy.bonusGranted = false;
        }
        if (Enemy.cooldown > 0) {
            Enemy.cooldown--;
        } else if (Enemy.inventoryFull) {
            Enemy.inventoryFull = false;
        }
        // The full-bag hint shows while the cooldown runs and the flag is set, in color 65280
        // (0x00FF00).
        if (Enemy.cooldown > 0 && Enemy.inventoryFull) {
            MathUtil.drawHint(graphics, "\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3", null, null, 65280, 0);
        }
    }

    /**
     * Draws the level-up burst while showLevelUp is set. Both level-up sprites are created
     * together from animation set 12 (last arguments 10 and 11) when the burst is missing, and
     * placed at the hero's x and the bottom of box 1. When the burst ends, both statuses are
     * cleared, the level-up display ends, the world timer restarts, and an airborne hero enters
     * the landing action.
     */
    public final void drawWeaponFx(Graphics graphics) {
        if (this.showLevelUp) {
            if (this.burstSprite == null || this.burstSprite.sheet == null) {
                this.burstSprite = new AnimSprite(ObjectTypes.animations[12], 0, 0, 10);
                this.secondaryEffect = new AnimSprite(ObjectTypes.animations[12], 0, 0, 11);
            }
            this.fillBox(1, scratchRect);
            this.burstSprite.setPosition(this.posX >> 8, scratchRect[3]);
            this.secondaryEffect.setPosition(this.posX >> 8, scratchRect[3]);
            this.burstSprite.mirror = 1;
            this.burstSprite.draw(graphics, null);
            this.burstSprite.advance();
            boolean done = this.burstSprite.hasStatus(4);
            if (done) {
                this.burstSprite.clearStatus(4);
                this.secondaryEffect.clearStatus(4);
                this.showLevelUp = false;
                GameWorld.timerStopped = false;
                if (this.inAir) {
                    this.playAction(10, -1, true);
                }
            }
        }
    }

    /**
     * Draws the second level-up sprite in front of the hero while showLevelUp is still set after
     * drawWeaponFx. It advances its own animation but takes its end from burstSprite.
     */
    public final void drawSecondaryFx(Graphics graphics) {
        if (this.showLevelUp) {
            if (this.burstSprite == null || this.burstSprite.sheet == null) {
                this.secondaryEffect = new AnimSprite(ObjectTypes.animations[12], 0, 0, 11);
            }
            this.fillBox(1, scratchRect);
            this.secondaryEffect.setPosition(this.posX >> 8, scratchRect[3]);
            this.secondaryEffect.mirror = 1;
            this.secondaryEffect.draw(graphics, null);
            this.secondaryEffect.advance();
            // The pair ends with burstSprite, which drawWeaponFx advances (behind the hero).
            boolean done = this.burstSprite.hasStatus(4);
            if (done) {
                this.secondaryEffect.clearStatus(4);
                this.showLevelUp = false;
                GameWorld.timerStopped = false;
            }
        }
    }

    /**
     * Draws the 512 skill effect at the top-left corner of hit box 2 while fxActive is set,
     * pausing enemies each frame, and clears fxActive when the animation ends. The sprite is
     * created on first use from animation set 12 with last argument 15.
     */
    public final void drawBurst(Graphics graphics) {
        if (this.fxActive) {
            EnemyCharacter.paused = true;
            if (this.fxSprite == null || this.fxSprite.sheet == null) {
                this.fxSprite = new AnimSprite(ObjectTypes.animations[12], 0, 0, 15);
            }
            this.fillBox(2, scratchRect);
            this.fxSprite.setPosition(scratchRect[0], scratchRect[1]);
            this.fxSprite.mirror = 1;
            this.fxSprite.draw(graphics, null);
            this.fxSprite.advance();
            boolean done = this.fxSprite.hasStatus(4);
            if (done) {
                this.fxSprite.clearStatus(4);
                this.fxActive = false;
            }
        }
    }

    /**
     * Probes the tiles ahead in the facing direction from box 1, and returns false whenever
     * probeTiles leaves dashClamp set.
     */
    private boolean canStepForward() {
        this.fillBox(1, scratchRect);
        this.probeTiles(scratchRect, this.facing(), 0);
        if (this.dashClamp) {
            return false;
        }
        return true;
    }

    /**
     * Adds to stats[14] with no cap or check, and returns true for every amount.
     */
    public final boolean addGold(int amount) {
        this.stats[14] += amount;
        return true;
    }

    /**
     * Registers a new piece of equipment: count 1 in values[2], a fresh key from nextItemKey, an
     * entry under that key's text, and a higher itemCount. Example: after resetGame clears the
     * table, the first item gets key 0. Two log lines are printed.
     */
    public final boolean addEquipment(Item item) {
        item.values[2] = 1;
        item.setKey(++nextItemKey);
        itemsByKey.put(String.valueOf(item.getKey()), item);
        ++itemCount;
        System.out.println(new StringBuffer().append("\u589e\u52a0\u4e00\u4e2a\u88c5\u5907\u5230\u80cc\u5305\uff1a ").append(item.getName()).toString());
        System.out.println(new StringBuffer().append(item.getName()).append("\u7684key\uff1a ").append(String.valueOf(item.getKey())).toString());
        return true;
    }

    /**
     * Scans the keys and compares each parsed key with id, so id is an item key, not a type id;
     * returns null when none matches.
     */
    public final Item findItemById(int id) {
        Item item;
        Enumeration enumeration = itemsByKey.keys();
        String key;
        while (enumeration.hasMoreElements()) {
            key = (String)enumeration.nextElement();
            if (Integer.parseInt(key) != id) continue;
            item = (Item)itemsByKey.get(key);
            return item;
        }
        return null;
    }

    /**
     * Returns the key of an item with the given tier, or -1. Hashtable enumeration has no set
     * order, so with several matches any one of them may come back.
     */
    public final int findItemKeyByTier(int tier) {
        Item item;
        Enumeration enumeration = itemsByKey.keys();
        String key;
        while (enumeration.hasMoreElements()) {
            key = (String)enumeration.nextElement();
            item = (Item)itemsByKey.get(key);
            if (item.tier() != tier) continue;
            return item.getKey();
        }
        return -1;
    }

    /**
     * Removes an equipment entry and lowers itemCount only when the key was present; negative keys
     * are rejected. The equipped slot in stats is not changed here.
     */
    public final boolean removeItem(int key) {
        if (key < 0) {
            return false;
        }
        Item item = (Item)itemsByKey.get(String.valueOf(key));
        if (item != null) {
            itemsByKey.remove(String.valueOf(key));
            --itemCount;
            return true;
        }
        return false;
    }

    /**
     * Looks up the item in slot 0 (stats[20]); the empty marker -1 finds nothing, since
     * addEquipment hands out keys from 0.
     */
    public final Item getSelectedItem() {
        int key = this.stats[20];
        Item item = (Item)itemsByKey.get(String.valueOf(key));
        return item;
    }

    /** Tier of the equipped weapon, -1 with none (no attack animation is chosen then). */
    private int weaponTier() {
        Item weapon = this.getSelectedItem();
        return weapon == null ? -1 : weapon.tier();
    }

    /**
     * Maps the item's slot 0 to 4 onto stats[20] to stats[24]. A slot already holding a key is
     * emptied through unequipItem first, so the old bonuses come off before the new ones go on.
     * The item's stat array is then added index by index: 5 at index 4 on a hero with stats[4] at
     * 18 leaves 23. The key must be in itemsByKey.
     */
    public final boolean equipItem(int key) {
        Item item = (Item)itemsByKey.get(String.valueOf(key));
        int slotIdx = -1;
        switch (item.getSlot()) {
            case 0: {
                slotIdx = 20;
                break;
            }
            case 1: {
                slotIdx = 21;
                break;
            }
            case 2: {
                slotIdx = 22;
                break;
            }
            case 3: {
                slotIdx = 23;
                break;
            }
            case 4: {
                slotIdx = 24;
            }
        }
        if (this.stats[slotIdx] != -1) {
            this.unequipItem(this.stats[slotIdx]);
        }
        this.stats[slotIdx] = (short)key;
        int[] itemStats = item.getStats();
        int statIdx = 0;
        while (statIdx < itemStats.length) {
            if (itemStats[statIdx] != 0) {
                this.stats[statIdx] += itemStats[statIdx];
            }
            ++statIdx;
        }
        System.out.println(new StringBuffer().append("\u7a7f\u4e0a\u88c5\u5907\uff1a").append(item.getName()).toString());
        System.out.println(new StringBuffer().append("\u88c5\u5907key\uff1a").append(item.getKey()).toString());
        return true;
    }

    /**
     * Only slots 0, 1 and 4 (stats[20], stats[21], stats[24]) are compared with the item's key.
     */
    public final boolean isEquipped(Item item) {
        if (item == null) {
            return false;
        }
        if (item.getKey() == this.stats[20] || item.getKey() == this.stats[21] || item.getKey() == this.stats[24]) {
            return true;
        }
        return false;
    }

    /**
     * Reverses equipItem: the slot is set back to -1 and each non-zero item stat is subtracted.
     * Returns false when the key is unknown.
     */
    public final boolean unequipItem(int key) {
        Item item = (Item)itemsByKey.get(String.valueOf(key));
        if (item == null) {
            return false;
        }
        int slotIdx = -1;
        switch (item.getSlot()) {
            case 0: {
                slotIdx = 20;
                break;
            }
            case 1: {
                slotIdx = 21;
                break;
            }
            case 2: {
                slotIdx = 22;
                break;
            }
            case 3: {
                slotIdx = 23;
                break;
            }
            case 4: {
                slotIdx = 24;
            }
        }
        this.stats[slotIdx] = -1;
        int[] itemStats = item.getStats();
        int statIdx = 0;
        while (statIdx < itemStats.length) {
            if (itemStats[statIdx] != 0) {
                this.stats[statIdx] -= itemStats[statIdx];
            }
            ++statIdx;
        }
        System.out.println(new StringBuffer().append("\u8131\u4e0b\u88c5\u5907\uff1a").append(item.getName()).toString());
        System.out.println(new StringBuffer().append("\u88c5\u5907key\uff1a").append(item.getKey()).toString());
        return true;
    }

    /**
     * Takes the item off only when isEquipped accepts it, so an item held in slot 2 or 3 is left
     * on.
     */
    public final boolean tryUnequip(Item item) {
        if (item == null) {
            return false;
        }
        if (!this.isEquipped(item)) {
            return false;
        }
        return this.unequipItem(item.getKey());
    }

    /**
     * Values below ItemData.equipment.length count equipment in itemsByKey by matching names. Values
     * at or above it are rebased and count stacked bag items under the key (1 << 12) | kind.
     * Example: with 20 kinds, kind 21 becomes bag key 4097.
     */
    public final int countItems(int kind) {
        int count = 0;
        int type = 0;
        if (kind >= ItemData.equipment.length) {
            type = 1;
            kind -= ItemData.equipment.length;
        }
        // The id is used only for the bag lookup; equipment kinds are counted by name.
        short id = (short)(type << 12 | kind);
        if (type == 0) {
            // Each table entry whose name matches a fresh item of this kind counts, so two pieces
            // of one kind give 2; a kind Item.create cannot build counts 0.
            Item sample = Item.create(0, kind);
            if (sample == null) {
                count = 0;
            } else {
                String name = sample.getName();
                Enumeration keys = itemsByKey.keys();
                while (keys.hasMoreElements()) {
                    Item item = (Item)itemsByKey.get(keys.nextElement());
                    if (!item.getName().equals(name)) continue;
                    ++count;
                }
            }
            return count;
        }
        Item slot = (Item)bagItems.get(new StringBuffer().append(id).append("").toString());
        int value;
        if (slot == null) {
            value = 0;
        } else {
            value = slot.values[2];
        }
        return value;
    }

    /**
     * Collects the items in slots 0 and 1, and returns null, not an empty array, when neither is
     * filled.
     */
    public final Item[] getEquippedItems() {
        Vector result = new Vector();
        Item[] items = null;
        Item weapon = (Item)itemsByKey.get(new StringBuffer().append(this.stats[20]).append("").toString());
        if (weapon != null) {
            result.addElement(weapon);
        }
        Item armor = (Item)itemsByKey.get(new StringBuffer().append(this.stats[21]).append("").toString());
        if (armor != null) {
            result.addElement(armor);
        }
        if (result.size() > 0) {
            items = new Item[result.size()];
            int idx = 0;
            while (idx < items.length) {
                items[idx] = (Item)result.elementAt(idx);
                ++idx;
            }
        }
        return items;
    }

    /**
     * Maps a tier below 10 to 5 and a tier of 10 or above to 6.
     */
    public final int getBagSlotIndex(Item item) {
        int index = 0;
        if (item.tier() < 10) {
            index = 5;
        } else if (item.tier() >= 10) {
            index = 6;
        }
        return index;
    }

    /**
     * Reads the stack under bag key 0x1000 | index, which is 4101 for tiers below 10 and 4102
     * otherwise, giving 0 when there is none.
     */
    public final int countBagItem(Item item) {
        int index = 0;
        if (item.tier() < 10) {
            index = 5;
        } else if (item.tier() >= 10) {
            index = 6;
        }
        Item slot = (Item)bagItems.get(new StringBuffer().append(0x1000 | index).append("").toString());
        int value;
        if (slot == null) {
            value = 0;
        } else {
            value = slot.values[2];
        }
        return value;
    }

    /**
     * Stacks onto the first entry Item.sameItem matches, capped at 999. Otherwise a new entry goes
     * in under the item's own key with values[2] raised by one. New entries are refused once the
     * table holds more than 10, so an 11th can still be added but not a 12th; a refusal shows a
     * message through GameWorld.hero.
     */
    public final boolean addToBag(Item item) {
        Enumeration keys = bagItems.keys();
        while (keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            Item slot = (Item)bagItems.get(key);
            if (!Item.sameItem(slot, item)) continue;
            slot.values[2]++;
            if (slot.values[2] > 999) {
                slot.values[2] = 999;
            }
            System.out.println(new StringBuffer().append("\u589e\u52a0\u4e00\u4e2a\u7269\u54c1\u5230\u80cc\u5305\uff1a ").append(item.getName()).toString());
            System.out.println(new StringBuffer().append(item.getName()).append("\u7684key\uff1a ").append(item.getKey()).toString());
            return true;
        }
        if (bagItems.size() > 10) {
            GameWorld.hero.showMessage(0, "\u80cc\u5305\u5df2\u7ecf\u6ee1\u4e86", (byte)0);
            System.out.println(new StringBuffer().append("\u80cc\u5305\u5df2\u7ecf\u6ee1\u4e86\uff1a ").append(item.getName()).toString());
            System.out.println(new StringBuffer().append(item.getName()).append("\u7684key\uff1a ").append(item.getKey()).toString());
            return false;
        }
        item.values[2]++;
        bagItems.put(String.valueOf(item.getKey()), item);
        System.out.println(new StringBuffer().append("\u589e\u52a0\u4e00\u4e2a\u7269\u54c1\u5230\u80cc\u5305\uff1a ").append(item.getName()).toString());
        System.out.println(new StringBuffer().append(item.getName()).append("\u7684key\uff1a ").append(item.getKey()).toString());
        return true;
    }

    /**
     * Uses one from a stack: the count drops by one, each non-zero stat is added to the hero, and
     * stats 0 and 2 show a message with the amount. refresh runs afterwards, and the entry is
     * removed when its count reaches 0. Returns false for an unknown key or an empty stack.
     */
    public final boolean useBagItem(int key) {
        Item slot = (Item)bagItems.get(String.valueOf(key));
        if (slot == null) {
            return false;
        }
        if (slot.values[2] > 0) {
            slot.values[2]--;
            int[] itemStats = slot.getStats();
            int statIdx = 0;
            while (statIdx < itemStats.length) {
                if (itemStats[statIdx] != 0) {
                    this.stats[statIdx] += itemStats[statIdx];
                    String msg = null;
                    switch (statIdx) {
                        case 0: {
                            msg = "\u751f\u547d + ";
                            break;
                        }
                        case 2: {
                            msg = "\u9b54\u6cd5 + ";
                        }
                    }
                    if (msg != null) {
                        this.showMessage(0, new StringBuffer().append(msg).append(itemStats[statIdx]).toString(), (byte)1);
                    }
                }
                ++statIdx;
            }
            this.refresh();
            if (slot.values[2] <= 0) {
                bagItems.remove(String.valueOf(key));
            }
            return true;
        }
        return false;
    }

    public final boolean useItem(Item item) {
        return this.useBagItem(item.getKey());
    }

    // Equip toggle for the equipment menu: an equipped item is taken off, any other is put on.
    public final boolean useItem(int key) {
        // A key missing from itemsByKey makes isEquipped false, so equipItem is called with it.
        return this.isEquipped((Item)itemsByKey.get(String.valueOf(key))) ? this.unequipItem(key) : this.equipItem(key);
    }

    /**
     * Subtracts amount from the stack and removes the entry once nothing is left; discarding 5
     * from a stack of 3 stores -2 and removes the entry. The log prints key & 0xFFF, which drops
     * bit 12, so bag key 4097 prints as 1.
     */
    public final boolean discardItem(int key, int amount) {
        Item slot = (Item)bagItems.get(String.valueOf(key));
        if (slot == null) {
            System.out.println(new StringBuffer().append("\u4e22\u5f03\u7684\u7269\u54c1\u4e0d\u5b58\u5728\uff0cid =  ").append(key & 0xFFF).toString());
            return false;
        }
        int count = slot.values[2] - amount;
        if (count > 0) {
            slot.values[2] = (short)count;
        } else {
            slot.values[2] = (short)count;
            bagItems.remove(String.valueOf(key));
        }
        return true;
    }

    /**
     * Health at zero or below starts the death action and animation. finishDeath sets deathFinished once
     * that animation ends.
     */
    public final boolean checkDeath() {
        if (this.stats[0] <= 0) {
            this.setBehavior(4);
            this.setAnim(ActionTable.animIds[4][0]);
            return true;
        }
        return false;
    }

    /**
     * Turns a touch at screen point (x, y) into a key code for gameWorld. In world state 4, six
     * fixed screen boxes send their own codes, checked in order before the hero-relative test
     * below.
     */
    public final void handleTouch(int x, int y) {
        if (GameWorld.state == 4) {
            if (MathUtil.inRect(x, y, new int[]{0, 0, 30, 40})) {
                this.gameWorld.keyPressed(6);
                return;
            }
            if (MathUtil.inRect(x, y, new int[]{210, 0, 240, 40})) {
                this.gameWorld.keyPressed(7);
                return;
            }
            if (MathUtil.inRect(x, y, new int[]{62, 292, 87, 317})) {
                this.gameWorld.keyPressed(42);
                return;
            }
            if (MathUtil.inRect(x, y, new int[]{91, 292, 117, 316})) {
                this.gameWorld.keyPressed(55);
                return;
            }
            if (MathUtil.inRect(x, y, new int[]{122, 292, 147, 317})) {
                this.gameWorld.keyPressed(48);
                return;
            }
            if (MathUtil.inRect(x, y, new int[]{153, 292, 178, 312})) {
                this.gameWorld.keyPressed(57);
                return;
            }
            // Other touches are tested against the hero's box 1 in world coordinates. Inside sends
            // 5, the same vertical band sends 4 right of the box center or 3 left of it, within 10
            // pixels of the box horizontally sends 50 above the center or 56 below, and elsewhere
            // above the center sends 51 on the right or 49 on the left. Every branch but the first
            // needs world x above 20.
            int nx = x + Camera.cameraX;
            int ny = y + Camera.cameraY;
            this.fillBox(1, scratchRect);
            int cx = (scratchRect[0] + scratchRect[2]) / 2;
            int cy = (scratchRect[1] + scratchRect[3]) / 2;
            if (MathUtil.pointIn(scratchRect, nx, ny)) {
                this.gameWorld.keyPressed(5);
            } else if (ny > scratchRect[1] && ny < scratchRect[3] && nx > 20) {
                this.gameWorld.keyPressed(nx > cx ? 4 : 3);
            } else if (nx > scratchRect[0] - 10 && nx < scratchRect[2] + 10 && nx > 20) {
                this.gameWorld.keyPressed(ny < cy ? 50 : 56);
            } else if (nx > cx && nx > 20 && ny < cy) {
                this.gameWorld.keyPressed(51);
            } else if (nx < cx && nx > 20 && ny < cy) {
                this.gameWorld.keyPressed(49);
            }
            return;
        }
        // In state 18 the two fixed boxes stand for choice 0 and choice 1: tapping the selected
        // one confirms with 5, and tapping the other only moves the selection. Touches outside
        // both boxes do nothing, and in states other than 4 and 18 any touch sends 5.
        if (GameWorld.state == 18) {
            if (MathUtil.inRect(x, y, new int[]{112, 138, 219, 160})) {
                if (GameWorld.choiceIndex == 0) {
                    this.gameWorld.keyPressed(5);
                } else {
                    GameWorld.choiceIndex = 0;
                }
                return;
            }
            if (MathUtil.inRect(x, y, new int[]{112, 161, 219, 183})) {
                if (GameWorld.choiceIndex == 1) {
                    this.gameWorld.keyPressed(5);
                } else {
                    GameWorld.choiceIndex = 1;
                }
                return;
            }
        } else {
            this.gameWorld.keyPressed(5);
        }
    }
}
