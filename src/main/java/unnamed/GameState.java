package unnamed;

import java.io.DataInputStream;

/**
 * Story variables, quests and the scene script interpreter run in state 16. A script is a list
 * of commands, each {op, args as big-endian shorts}; commands that need another state set
 * GameWorld's fields, change state and return, and state 16 resumes at the next command.
 */
public class GameState {

    // Commands (tools/gen_tables.py writes the same numbers).
    private static final int END = 0;
    private static final int DIALOG = 1;      // layout, speaker actor id (-1 hero), style, portrait anim, text id
    private static final int CHOICE = 2;      // choice id
    private static final int JUMP_UNLESS = 3; // test kind, a, b, command index (jump when the test fails)
    private static final int JUMP = 4;        // command index
    private static final int PAN = 5;         // x px, y px, speed px per step
    private static final int CUTSCENE = 6;    // group, director actor id
    private static final int SCENE = 7;       // scene, x px, y px, entry side (Entity.toDirection), entry script flag
    private static final int QUESTS = 8;      // Quest.list index (1-based)
    private static final int QUEST = 9;       // quest id, status
    private static final int SHOP = 10;       // CraftScreen.shopMode
    private static final int SET = 11;        // var, value
    private static final int WAIT = 12;       // frames
    private static final int MOVE = 13;       // actor id, x px, y px, wait
    private static final int ACT = 14;        // actor id, action, wait
    private static final int TIMER = 15;      // seconds
    private static final int ENDING = 16;
    private static final int MESSAGE = 17;    // text id
    private static final int CAPTION = 18;    // text id, frames
    private static final int EFFECT = 19;     // kind (1 fade, 2 slow motion), value hi, value lo, time
    private static final int SAVE = 20;

    public static int[] vars;
    // 2 = cleared on every scene entry.
    public static byte[] varTypes;
    // Kill counters are vars too (EnemyCharacter raises vars[dropIndex]): a new game clears them and
    // a save keeps them, as GameWorld and RecordManager do for vars only.

    // Scene: file "g" + scene id.
    public static String[] texts;
    // Per text: triples {character index, kind, parameter}.
    public static short[][] textSigns;
    public static byte[][][] scripts;
    // Per script: tests {byte kind, short a, short b} that must all hold for runScript.
    public static byte[][][] conditions;

    public static boolean scriptActive;
    public static int movingActors;
    public static int actingActors;
    // Actor a blocking MOVE or ACT waits for; play returns to state 16 when it is done.
    public static Entity waitActor;

    private static int current = -1;
    private static int pc;
    private static int waitFrames;

    /**
     * Variables and quests, file "gs".
     */
    public static void init() {
        try {
            DataInputStream in = MathUtil.openStream("gs");
            // varTypes always has the same length as vars and is indexed by the same var number.
            vars = new int[in.readShort()];
            varTypes = new byte[vars.length];
            in.readFully(varTypes);
            int n = in.readShort();
            QuestTable.all = new QuestTable[n];
            for (int i = 0; i < n; i++) {
                // A zero flag leaves the slot null. Test kind 4 and activeQuestIds check for null,
                // but QUEST and giveQuestReward index the slot directly.
                if (in.readByte() == 0) {
                    continue;
                }
                QuestTable q = QuestTable.all[i] = new QuestTable();
                q.type = in.readShort();
                q.title = in.readUTF();
                q.description = in.readUTF();
                q.acceptText = in.readUTF();
                q.finishText = in.readUTF();
                q.rewardType1 = in.readShort();
                q.rewardValue1 = in.readShort();
                q.rewardType2 = in.readShort();
                q.rewardValue2 = in.readShort();
                q.itemId = in.readShort();
                q.itemCount = in.readShort();
                q.equipId = in.readShort();
                q.equipCount = in.readShort();
            }
            Quest.list = new Quest[in.readShort()];
            for (int i = 0; i < Quest.list.length; i++) {
                Quest list = Quest.list[i] = new Quest();
                // count is kept equal to questIds.length.
                list.questIds = new int[list.count = in.readShort()];
                for (int k = 0; k < list.questIds.length; k++) {
                    list.questIds[k] = in.readShort();
                }
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Texts, signs, scripts and conditions of the scene.
     */
    public static void loadScene(int sceneId) {
        // Entering a scene drops any running script and any actor being waited for, since the old
        // scripts and texts are replaced below.
        current = -1;
        waitActor = null;
        // A timed challenge belongs to its scene: leaving it, or a new game, ends it.
        GameWorld.timerActive = false;
        try {
            DataInputStream in = MathUtil.openStream("g" + sceneId);
            int n = in.readShort();
            texts = new String[n];
            textSigns = new short[n][];
            for (int i = 0; i < n; i++) {
                texts[i] = in.readUTF();
                textSigns[i] = ObjectTypes.readShorts(in);
            }
            n = in.readShort();
            scripts = new byte[n][][];
            conditions = new byte[n][][];
            for (int i = 0; i < n; i++) {
                // Each entry stores its conditions before its commands; the read order must match
                // the file.
                conditions[i] = readBlocks(in);
                scripts[i] = readBlocks(in);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static byte[][] readBlocks(DataInputStream in) throws java.io.IOException {
        byte[][] blocks = new byte[in.readShort()][];
        for (int i = 0; i < blocks.length; i++) {
            blocks[i] = new byte[in.readShort()];
            in.readFully(blocks[i]);
        }
        return blocks;
    }

    private static int arg(byte[] cmd, int k) {
        // Arg k sits at bytes 1+2k and 2+2k after the op byte. The short cast sign-extends, so
        // bytes 0xFF 0xFE give -2, not 65534.
        return (short) (((cmd[1 + 2 * k] & 0xff) << 8) | (cmd[2 + 2 * k] & 0xff));
    }

    /**
     * Kinds: 0 var == b, 1 var != b, 2 var >= b, 3 var < b, 4 quest a status == b,
     * 5 choiceResults[a] == b.
     */
    private static boolean test(int kind, int a, int b) {
        switch (kind) {
            case 0:
                return vars[a] == b;
            case 1:
                return vars[a] != b;
            case 2:
                return vars[a] >= b;
            case 3:
                return vars[a] < b;
            case 4:
                // A quest slot that was never loaded never matches, whatever b is.
                return QuestTable.all[a] != null && QuestTable.all[a].status == b;
            case 5:
                return ObjectTypes.choiceResults[a] == b;
        }
        return false;
    }

    /**
     * Starts scene script id from free play when its conditions hold (called by the actor that
     * owns it: an NPC talked to, a trigger entered, a door).
     */
    public static boolean runScript(int id, Entity source) {
        // A script waiting in state 4 for a scripted move keeps its place.
        if (GameWorld.state != 4 || waitActor != null || scripts == null || id < 0 || id >= scripts.length) {
            return false;
        }
        // Every test must hold, so an empty condition list always starts the script.
        byte[][] tests = conditions[id];
        for (int i = 0; i < tests.length; i++) {
            if (!test(tests[i][0], arg(tests[i], 0), arg(tests[i], 1))) {
                return false;
            }
        }
        // current and pc must be set before the state change, because update runs from them in
        // state 16.
        current = id;
        pc = 0;
        waitFrames = 0;
        GameWorld.changeScene(16);
        return true;
    }

    /**
     * The speaker of a dialog: -1 or an actor that cannot be created is the hero.
     */
    public static Entity findActor(int id) {
        if (id < 0 || id >= ObjectTypes.actorCount) {
            return GameWorld.hero;
        }
        Entity e = GameWorld.getOrActivateActor(id);
        return e != null ? e : GameWorld.hero;
    }

    /**
     * Recounts the actors on scripted moves; false when the awaited one (or all) arrived.
     */
    public static boolean updateMoves() {
        movingActors = 0;
        for (int i = GameWorld.activeHead; i >= 0; i = GameWorld.nextActor[i]) {
            if (GameWorld.actors[i].moving) {
                movingActors++;
            }
        }
        // With an awaited actor only that one counts; otherwise any moving actor keeps this true.
        return waitActor != null ? waitActor.moving : movingActors > 0;
    }

    public static boolean updateActions() {
        actingActors = 0;
        for (int i = GameWorld.activeHead; i >= 0; i = GameWorld.nextActor[i]) {
            if (GameWorld.actors[i].acting) {
                actingActors++;
            }
        }
        return waitActor != null ? waitActor.acting : actingActors > 0;
    }

    /**
     * State 16: runs commands until one hands over to another state or the script ends.
     */
    public static void update() {
        scriptActive = true;
        // Releases the actor once its move and action are both done, so the next command can run.
        if (waitActor != null && !waitActor.moving && !waitActor.acting) {
            waitActor.blocking = false;
            waitActor = null;
        }
        // A pending WAIT is used up before any command runs. WAIT n skips the next n updates.
        if (waitFrames > 0) {
            waitFrames--;
            return;
        }
        while (true) {
            // A script that has run out, or was ended, always hands back to free play in state 4.
            if (current < 0 || pc >= scripts[current].length) {
                current = -1;
                GameWorld.changeScene(4);
                return;
            }
            // pc moves past the command before it runs, so a command that returns to another state
            // resumes at the following one.
            byte[] c = scripts[current][pc++];
            switch (c[0]) {
                case END:
                    // Sending pc past the end makes the loop's next check end the script.
                    pc = scripts[current].length;
                    break;
                case DIALOG:
                    GameWorld.dialogLayout = (short) arg(c, 0);
                    GameWorld.dialogSourceId = (short) arg(c, 1);
                    GameWorld.dialogStyle = (short) arg(c, 2);
                    GameWorld.dialogIconId = (short) arg(c, 3);
                    GameWorld.dialogTextId = (short) arg(c, 4);
                    GameWorld.changeScene(15);
                    return;
                case CHOICE:
                    GameWorld.choiceId = (byte) arg(c, 0);
                    GameWorld.changeScene(18);
                    return;
                case JUMP_UNLESS:
                    if (!test(arg(c, 0), arg(c, 1), arg(c, 2))) {
                        // Jump targets are command indexes into the script, not byte offsets.
                        pc = arg(c, 3);
                    }
                    break;
                case JUMP:
                    pc = arg(c, 0);
                    break;
                case PAN:
                    // Pixels become 8-bit fixed point: 100 px is 25600.
                    GameWorld.targetX = arg(c, 0) << 8;
                    GameWorld.targetY = arg(c, 1) << 8;
                    GameWorld.cameraSpeed = arg(c, 2) << 8;
                    GameWorld.changeScene(17);
                    return;
                case CUTSCENE:
                    GameWorld.activeAnimIndex = arg(c, 0);
                    GameWorld.animActorId = arg(c, 1);
                    GameWorld.animActor = GameWorld.getOrActivateActor(arg(c, 1));
                    GameWorld.animFrame = -1;
                    GameWorld.changeScene(19);
                    return;
                case SCENE:
                    // Nothing after a SCENE command runs; the script ends with the move.
                    current = -1;
                    GameWorld.enterScene(arg(c, 0), arg(c, 1), arg(c, 2), arg(c, 3), arg(c, 4) != 0);
                    return;
                case QUESTS:
                    GameWorld.questIndex = arg(c, 0);
                    GameWorld.changeScene(14);
                    return;
                case QUEST:
                    // Unlike test kind 4, this has no null check on the quest slot.
                    QuestTable.all[arg(c, 0)].status = arg(c, 1);
                    break;
                case SHOP:
                    CraftScreen.shopMode = arg(c, 0);
                    GameWorld.changeScene(20);
                    CraftScreen.openScreen(5);
                    return;
                case SET:
                    vars[arg(c, 0)] = arg(c, 1);
                    break;
                case WAIT:
                    // Returns so the waiting frames start next update. With 0 frames the script
                    // still pauses for one update.
                    waitFrames = arg(c, 0);
                    return;
                case MOVE: {
                    Entity e = findActor(arg(c, 0));
                    e.targetX = arg(c, 1) << 8;
                    e.targetY = arg(c, 2) << 8;
                    e.moving = true;
                    // Counted at once so the totals include this actor before updateMoves
                    // recounts.
                    movingActors++;
                    // A nonzero wait flag blocks the script until this actor arrives.
                    if (arg(c, 3) != 0) {
                        waitFor(e);
                        return;
                    }
                    break;
                }
                case ACT: {
                    Entity e = findActor(arg(c, 0));
                    e.playAction(arg(c, 1));
                    e.acting = true;
                    actingActors++;
                    if (arg(c, 2) != 0) {
                        waitFor(e);
                        return;
                    }
                    break;
                }
                case TIMER:
                    // Seconds to milliseconds: 30 gives 30000. Zero or a negative value turns the
                    // timer off.
                    GameWorld.timeLimit = arg(c, 0) * 1000;
                    GameWorld.timerActive = arg(c, 0) > 0;
                    GameWorld.timerStopped = false;
                    break;
                case ENDING:
                    current = -1;
                    GameWorld.changeScene(6);
                    return;
                case MESSAGE:
                    GameWorld.messageText = texts[arg(c, 0)];
                    GameWorld.messageShown = true;
                    // Returns with no state change, so the remaining commands run on the next
                    // update.
                    return;
                case CAPTION:
                    // A caption does not pause the script.
                    DialogScene.show(texts[arg(c, 0)], arg(c, 1));
                    break;
                case EFFECT: {
                    // Two shorts form one int. lo is masked so its sign does not spill into hi: hi
                    // 1, lo -1 gives 0x1FFFF = 131071.
                    int value = (arg(c, 1) << 16) | (arg(c, 2) & 0xffff);
                    switch (arg(c, 0)) {
                        case 1:
                            MenuRenderer.startFade((byte) arg(c, 3), value, 1000);
                            break;
                        case 2:
                            MenuRenderer.slowMotion = value != 0;
                            break;
                    }
                    break;
                }
                case SAVE:
                    // Actor states are stored before the records are written, so the save holds
                    // them.
                    GameWorld.saveActorStates();
                    GameWorld.saveLoadedActorStates(GameWorld.sceneId);
                    RecordManager.saveRecord("SAII", 1);
                    RecordManager.saveRecord("SZWW", 1);
                    break;
            }
        }
    }

    /**
     * Lets the world run in state 4 until e has finished; updateActorVisibility then returns to 16.
     */
    private static void waitFor(Entity e) {
        waitActor = e;
        e.blocking = true;
        GameWorld.changeScene(4);
    }

    /**
     * Stat rewards go to the hero stat of that index (14 gold, 19 levels); then items and
     * equipment.
     */
    public static void giveQuestReward(int questId) {
        QuestTable q = QuestTable.all[questId];
        HeroPlayer hero = GameWorld.hero;
        giveStat(hero, q.rewardType1, q.rewardValue1);
        giveStat(hero, q.rewardType2, q.rewardValue2);
        // -32768 marks an empty reward slot; the count is then ignored.
        for (int i = 0; q.itemId != -32768 && i < q.itemCount; i++) {
            hero.addToBag(Item.create(1, q.itemId));
        }
        for (int i = 0; q.equipId != -32768 && i < q.equipCount; i++) {
            hero.addEquipment(Item.create(0, q.equipId));
        }
        // Refresh once after all stats and items are given.
        hero.refresh();
    }

    private static void giveStat(HeroPlayer hero, int type, int value) {
        if (type == -32768) {
            return;
        }
        // Gold and level go through their own methods rather than a raw stat add.
        if (type == 14) {
            hero.addGold(value);
        } else if (type == 19) {
            hero.setLevel(hero.stats[19] + value);
        } else {
            hero.stats[type] += value;
        }
    }

    /**
     * Quests for the quest log: accepted or done but not handed in.
     */
    public static int[] activeQuestIds() {
        // Two passes size the array exactly. Statuses 1 and 99 both count as listed.
        int n = 0;
        for (int i = 0; i < QuestTable.all.length; i++) {
            if (QuestTable.all[i] != null && (QuestTable.all[i].status == 1 || QuestTable.all[i].status == 99)) {
                n++;
            }
        }
        int[] ids = new int[n];
        n = 0;
        for (int i = 0; i < QuestTable.all.length; i++) {
            if (QuestTable.all[i] != null && (QuestTable.all[i].status == 1 || QuestTable.all[i].status == 99)) {
                ids[n++] = i;
            }
        }
        return ids;
    }
}
