/*
 * Runs the game as one full-screen canvas. A thread started by the constructor repaints about
 * every 50 ms, and paint calls the update step of the screen held in state, then its draw step if
 * the state did not change. changeScene frees the old state's resources before setting up the new
 * one, and prevSceneState lets prompts return to where they came from. Scene loading runs in
 * stages on a second thread while the loading screen animates. changeSceneByMode then starts a new
 * game, a continued save or a scene transfer. Up to 60 actor shells move between free and active
 * lists as their map sectors enter and leave the view.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import game.CMIDlet;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Extends FullCanvas to get key, pointer and paint callbacks, and implements Runnable so the same
 * object drives its own frame loop. Nearly all state is static. The single object stored in
 * instance is needed only where an instance method such as keyPressed has to be called.
 */
public final class GameWorld extends FullCanvas implements Runnable {

    /**
     * The player entity. clearActorTable creates it once and then reuses the same object in actor
     * slot 0 for every session, only dropping its sprite. CraftScreen.player is pointed at it in
     * startSession.
     */
    public static HeroPlayer hero;

    /**
     * Id of the current screen, which paint dispatches on. Only changeScene assigns it, so every
     * change of screen runs the matching release and setup steps. Ids handled here include 0
     * splash, 1 intro text, 2 main menu, 3 loading, 4 play, 7 pause menu, 16 script, 17 camera
     * pan, 18 choice box, 20 craft screen, 21 sound prompt and 23 death.
     */
    public static int state;
    /**
     * The state that was current before the last changeScene call. Help, quit, sound and credits
     * screens go back to it on cancel. initMainMenu uses it to decide whether to reset the cursor,
     * and updateMusic uses it to pick a track.
     */
    public static int prevSceneState;
    public static Graphics g;
    public static DirectGraphics dg;
    public static boolean initDone = false;
    /**
     * Per-state counter that changeScene resets to 0. The splash counts it up once per frame,
     * while the credits screen adds 2 per frame and uses it as its scroll offset.
     */
    public static int stateTimer;

    public static SettingsStore settings = SettingsStore.getInstance();
    public static ObjectTypes actorTable = ObjectTypes.getInstance();
    /**
     * Renderer for the current scene's tile map, replaced at load stage 15. drawScene paints
     * through it, and updateScene hands it the camera position every frame.
     */
    public static MapRenderer mapManager;

    public static GameWorld instance;
    /**
     * Set by pauseGame when the canvas is hidden. While it is set, paint runs only the pause
     * overlay and no screen logic. keyPressed sends keys past the cheat overlay to Input, so the
     * resume key can still be seen.
     */
    private static boolean paused = false;

    /**
     * Countdown in milliseconds, shown while timerActive is set. drawWorld subtracts 50, one frame
     * period, on every drawn frame unless timerStopped is set. It switches to the death screen
     * once the value goes below zero, so a limit of 60000 lasts about 1200 drawn frames.
     */
    public static int timeLimit = 0;
    public static boolean timerActive = false;
    public static boolean timerStopped = false;
    private static Image splashImage;
    public static Image logoImage;

    /**
     * Frame counter for the second phase of the intro, after the long text has finished scrolling.
     */
    private static int introTimer;

    private static boolean dialogMainText;
    private static boolean dialogScrollDone;
    private static boolean dialogShowSecond;
    private static boolean dialogShowThird;
    /**
     * Vertical offset of the scrolling intro text. It starts at 0 and drops by 1 each frame, so
     * the text climbs one pixel per frame from the bottom edge of its box.
     */
    private static int dialogScrollY;
    /**
     * Lowest value dialogScrollY may reach before the scroll phase ends. initDialog lowers it from
     * 0, and resetDialogScroll puts it back to 0 when the intro is left.
     */
    private static int dialogScrollLimit;
    private static Image cornerImage;
    private static String mainDialogText = "德古拉世界居住着许多民族，有爱好和平崇尚保护自然的星月精灵、嗜血如命崇尚杀戮侵略的邪兽人、以及自认最强种族妄图灭绝其它种族的伊鲁特族等，为了争夺资源而爆发的战争数不胜数。";
    private static String secondDialogText = "生与死的较量...";
    private static String thirdDialogText = "爱与恨的纠结...";
    /**
     * Clip rectangle for the intro text, as x, y, width and height. initDialog sets a 160 by 200
     * box at 40, 60 for the long scroll. updateDialog then moves it to 60, 130 with a size of 240
     * by 320 for the two short lines.
     */
    private static short[] dialogBoxRects = new short[]{0, 0, 0, 0};
    private static boolean dialogFinished;
    private static Image menuBackground;
    /**
     * The order matters. handleMenuInput switches on the index (0 new game, 1 continue, 2
     * settings, 3 more games, 4 help, 5 about, 6 quit), and moveMenuSelection skips index 3
     * whenever the list has seven items.
     */
    public static String[] mainMenuItems = {"新游戏", "继续游戏", "设置", "更多游戏", "帮助", "关于", "退出"};
    public static final String[] pauseMenuItems = {"继续游戏", "游戏帮助", "游戏设置", "退出游戏"};
    /**
     * Cursor shared by the main menu and the pause menu. initPauseMenu always resets it to 0.
     * initMainMenu resets it only when arriving from certain states, so returning from help or
     * about keeps the old choice.
     */
    public static int menuSelection;
    public static boolean showNoSaveMsg;
    public static String noSaveMessage = "没 有 存 档。";
    public static boolean showDeleteConfirm;
    public static String deleteConfirmMessage = "新游戏将删除存档!";
    public static boolean showContinueConfirm;
    public static String continueConfirmMessage = "继续游戏?";
    /**
     * Progress of the loader thread, from 0 to 100. Each runLoadStep call adds one, and real work
     * happens only at stages 1, 15, 25, 59 and 80. updateLoading waits for it to reach 100.
     */
    private static int loadStage;
    /**
     * Displayed progress that grows by one per frame up to 100, independent of the loader, so the
     * loading screen is shown for at least 100 frames.
     */
    private static int loadingBar;
    /**
     * Pan speed in 1/256 pixel units per frame. initCamera restores the default 1280 when a caller
     * leaves zero or a negative value.
     */
    public static int cameraSpeed = 1280;
    /**
     * Per-frame pan offsets, plus the pan's target and current points, all in 1/256 pixel units.
     * cameraSteps counts the frames left in the pan.
     */
    public static int cameraStepX;
    public static int cameraStepY;
    public static int targetX;
    public static int targetY;
    public static int cameraX;
    public static int cameraY;
    public static int cameraSteps;
    /**
     * Chooses how changeSceneByMode starts the session after loading. 0 is a fresh game, set by
     * the intro and new-game paths. 1 is a continued save, set by the continue confirm. 2 is a
     * move between scenes, set by enterScene.
     */
    public static byte sceneMode;
    /**
     * Actor record used for the hero in startSession. It is private, starts at 0 and is never
     * reassigned.
     */
    private static int heroActorId = 0;
    private static int loadingDots;
    private static int[][] pathPoints = {{233, 155}, {219, 145},
            {201, 138}, {184, 131}, {154, 134},
            {123, 145}, {105, 149}, {87, 133},
            {76, 112}, {46, 115}, {14, 118},
            {20, 139}, {20, 162}, {35, 186},
            {74, 203}, {117, 220}, {84, 251}, {149, 250}};
    /**
     * One of these is picked at random for each loading screen and drawn inside loadingTextRect.
     */
    private static final String[] tipMessages = {"提示：&关掉音乐可以更加流畅", "提示：&按0键是打开宠物菜单，可切换拥有的不同宠物。", "提示：&游戏中7、9键是技能键。", "提示：&按*键可以使用回血道具。", "提示：&释放技能需消耗体力值。", "提示：&当你不知道怎么做时可以打开任务菜单查看提示。", "提示：&游戏中主角的体力值是随时间增长的。", "提示：&有时完成支线任务会获得很好的奖励。", "提示：&武器、装备可以强化，需要相应的强化材料。", "提示：&技能可以加点，等级越高的技能，伤害就越高。", "提示：&游戏中获得的某些材料可以向城中的玛丽换成金钱。"};
    private static int tipIndex = 0;
    /**
     * Box for the loading tip, handed to MathUtil.drawTextInBox.
     */
    private static short[] loadingTextRect = new short[]{60, 70, 120, 160};
    public static String[] helpLines;
    public static Image helpBackground;
    /**
     * Recomputed by drawHelpText on every frame from helpLines, at eight lines per page.
     * updateHelp reads the value left by the previous draw.
     */
    private static int helpPageCount;
    /**
     * Kept across visits, because loadHelpPage does not reset it. drawHelpText wraps it back into
     * range if the page count shrinks.
     */
    public static int helpPage = 0;
    private static int menuX;
    private static int menuY;
    private static Image soundAskImage = null;
    public static int soundVolume = 0;
    /**
     * Dialog parameters that must be filled before entering state 15. dialogLayout picks the box
     * layout, dialogSourceId the speaking actor, dialogStyle the portrait placement, dialogIconId
     * the portrait animation, and dialogTextId the entry in GameState.texts and textSigns.
     */
    public static short dialogLayout;
    public static short dialogSourceId;
    public static short dialogStyle;
    public static short dialogIconId;
    public static short dialogTextId;
    /**
     * Speaking actor found through dialogSourceId. Sign type 1 in the text plays actions on it.
     */
    public static Entity dialogTarget;
    private static String dialogText;
    /**
     * Number of three-short entries in dialogSigns. Each entry is a character index, a sign type
     * and a parameter: type 0 forces a line break, 1 plays an action, 2 applies a text style and 3
     * restores style 0.
     */
    private static int dialogSignCount;
    private static short[] dialogSigns;
    private static int dialogTextColor;
    /**
     * Colour left in effect after the last text draw. updateDialogInput copies it into
     * dialogTextColor when paging, so a style change carries over into the next page.
     */
    private static int savedColor;
    /**
     * Character window of the text being shown. The drawing routines lower dialogCharEnd to the
     * first character that did not fit. They raise it to the text length once the last character
     * is drawn, which is how the input code tells whether another page remains.
     */
    private static int dialogCharStart;
    private static int dialogCharEnd;
    private static int[] dialogTextRect;
    private static int[] dialogOptionsRect;
    /**
     * Frames since the last confirm press in dialog layout 2.
     */
    private static int autoAdvanceTimer;
    public static int resultCode;
    public static int choiceIndex;
    private static String[] dialogOptions;
    private static String dialogPrompt;
    /**
     * Index into the ObjectTypes.choiceTexts, choiceSigns and choiceOptions tables. The picked
     * option is written back to choiceResults at the same index.
     */
    public static byte choiceId;
    private static short[] dialogPromptSigns;
    /**
     * Rows shown at once (at most 3), the total option count, and the index of the first visible
     * row of the choice box.
     */
    private static byte visibleOptionCount;
    private static byte optionEnd;
    private static byte optionScroll;
    public static AnimSprite portraitWidget;
    private static boolean widgetPressed = false;
    /**
     * Name labels for dialog portraits, loaded once per dialog. Index 0 is left empty, and entries
     * 1 to 14 come from images name_1 to name_14. dialogLabelIndex picks one.
     */
    private static Image[] nameImages;
    private static int dialogLabelIndex;
    /**
     * When set, key presses and releases are dropped before they reach Input.
     */
    public static boolean inputLocked;
    /**
     * Touch areas as x, y, width and height in screen pixels, grouped by screen. Entries 0 to 3
     * serve the sound prompt, 4 to 6 the main menu, 7 and 8 the confirm boxes, 9 to 11 help, 12
     * credits, and 13 and 14 the quit prompt. Index 1 is also used by the intro and ending
     * screens.
     */
    private static final int[][] buttonRects = {{0, 275, 45, 45}, {200, 275, 45, 45},
            {80, 145, 40, 30}, {160, 145, 40, 30}, {75, 285, 92, 34},
            {22, 285, 45, 33}, {174, 285, 45, 33},
            {10, 176, 50, 36}, {179, 176, 50, 36},
            {199, 285, 45, 34}, {85, 290, 34, 33}, {121, 290, 45, 33}, {186, 275, 53, 45},
            {0, 285, 40, 33}, {199, 285, 40, 33}};

    /**
     * Cleared to stop the frame loop in run, which then destroys the MIDlet. paint also draws
     * nothing once it is false.
     */
    public static boolean gameRunning = true;
    /**
     * Text of the last exception caught by the frame loop, shown on the pause overlay.
     */
    private static String errorMessage = "";
    /**
     * Sprite-sheet ids needed by the scene being loaded. They are read at load stage 25 and loaded
     * at stage 59.
     */
    private static int[] sceneResources;
    private static int[] releaseList;
    /**
     * Scene that was loaded before sceneId. -1 means none, so load stage 1 has no old sprite
     * sheets to release.
     */
    public static int prevSceneId = -1;
    public static int sceneId = 0;
    // 2 = tutorial level (HeroPlayer shows the tutorial prompts)
    public static int levelType;

    // Actor slots are kept in two doubly linked lists (active and free) over these arrays.
    public static int[] nextActor = new int[60];
    public static int[] prevActor = new int[60];
    /**
     * Head slot of the active list, or -1 when no actor is live.
     */
    public static int activeHead;
    /**
     * Head slot of the free list. createActor always takes this slot, and -1 means all 60 are in
     * use.
     */
    public static int freeHead;
    /**
     * Link array for the per-frame draw list that drawActors builds over active slots.
     */
    public static int[] drawNext = new int[60];
    /**
     * Next slot to visit, saved before an actor runs. An actor that releases itself moves its slot
     * onto the free list, and the saved value keeps the walk on the active list. drawActors reuses
     * it as its draw cursor.
     */
    public static int updateCursor;
    /**
     * Slot of each actor record, indexed by actor id, or -1 when the actor is not live.
     * unloadScene sets it to null.
     */
    public static short[] actorSlotOf;
    /**
     * Sector mask of each actor record's rectangle. startSession computes it once per session, and
     * updateActorVisibility compares it with the camera's mask.
     */
    public static long[] sectorStamp;
    /**
     * Fixed pool of 60 actor shells. allocateActor replaces a slot's object with the subclass its
     * record's class id calls for.
     */
    public static Entity[] actors = new Entity[60];
    public static Entity[] sortedActors = new Entity[60];

    /**
     * Class id used by allocateActor when createActor is given a negative actor id. setActorClass
     * fills it, and allocateActor resets it to -1 after use.
     */
    public static int pendingActorClass = -1;
    /**
     * Passed to mapManager.updateView. startSession sets it, and the first scene update clears it.
     */
    public static boolean firstFrame = true;

    /**
     * Cutscene currently running, or -1. animFrame stays -1 until updateAnimation starts that
     * cutscene, and counts its frames after that.
     */
    public static int activeAnimIndex;
    public static int animFrame;
    public static int animSubFrame;
    public static int animActorId;
    public static Entity animActor;
    /**
     * Entry point and facing for scene transfers, set by enterScene and applied by
     * changeSceneByMode mode 2.
     */
    public static int entryX;
    public static int entryY;
    private static int entryFacing;
    private static boolean entryScripted;

    /**
     * Per-scene actor snapshots kept for the whole game. Keys are decimal strings of packSaveKey
     * values and values are int arrays. resetGameState clears it for a new game.
     */
    public static Hashtable savedActorStates = new Hashtable();
    /**
     * The border image followed by three transformed copies, made in loadChooseImages.
     */
    public static Image[] borderImages;
    public static Image[] numberImages;
    public static Image chooseImage;
    public static Image okButtonImage;
    public static Image noButtonImage;

    /**
     * Read as x, y, width and height. initDialog also uses its bottom edge, 213 + 76, to size the
     * intro scroll.
     */
    public static final int[] titleRect = new int[]{29, 213, 176, 76};
    /**
     * One-based index into Quest.list, chosen before entering state 14.
     */
    public static int questIndex;
    public static Quest currentQuest;
    /**
     * Quest list window. questScroll is the first visible row and questCursor the highlighted one
     * of three visible rows, so the selected quest is questScroll + questCursor.
     */
    public static int questScroll;
    public static int questCursor;

    /**
     * updateQuest handles the first of these flags that is set, in the order acceptTextShown,
     * finishTextShown, rewardListShown, questAcceptedMsg, questDoneMsg, acceptPrompt. The list
     * only takes input when none is set.
     */
    public static boolean acceptPrompt;
    public static int acceptChoice;

    public static boolean questAcceptedMsg;
    public static boolean questDoneMsg;

    public static boolean acceptTextShown;
    public static boolean finishTextShown;

    public static boolean rewardListShown;
    /**
     * Element 0 is unused; elements 1 to 4 are the x, y, width and height of the reward popup.
     * questInfoRect and questPanelRect use the same layout.
     */
    public static int[] rewardRect = new int[]{0, 45, 125, 150, 70};
    public static int[] questInfoRect = new int[]{0, 10, 230, 220, 80};
    /**
     * A box twelve characters wide, centred across the screen, at least 64 px high and centred on
     * y 160. With a 12 px character width it starts at x 48 and is 144 px wide. With 16 px lines
     * it is max(56, 64) = 64 px high and starts at y 128.
     */
    public static int[] questPanelRect = new int[]{0, (240 - 12 * TextConfig.charWidth) / 2, 160 - Math.max(TextConfig.lineHeight * 3 + 8, 64) / 2, 240 - (240 - 12 * TextConfig.charWidth), Math.max(TextConfig.lineHeight * 3 + 8, 64)};
    /**
     * Vertical offset of the quest description. It starts at the box height and drops 2 px per
     * frame, so the text scrolls up from below.
     */
    public static int questInfoScroll;
    public static String acceptQuestText = "接受此任务吗？";
    private static Font dialogFont;
    /**
     * When set, paint shows only a message box with messageText, and no screen logic runs until
     * any key clears it.
     */
    public static boolean messageShown = false;
    public static String messageText = null;
    private static String endingMessage = "本游戏剧情已经结束，|请期待下部！";

    /**
     * Ending typewriter state. endingTypeTimer counts frames from 0 to 100, endingLineIndex and
     * endingCharIndex mark how much text is shown, endingWaitTimer counts frames on the last line,
     * and endingDone sends the screen back to the menu.
     */
    private static int endingTypeTimer;
    private static int endingWaitTimer;
    private static int endingLineIndex;
    private static int endingCharIndex;
    private static boolean endingDone;

    static {
        // Runs once when the class loads, before the constructor, so the map buffer exists before
        // any scene is drawn.
        MapRenderer.createBuffer();
    }

    public GameWorld() {
        // Setup order matters. The actor type table is initialised before types and texts are
        // read, and sound stays off until the sound prompt. instance is set before changeScene(0)
        // so touch handling can reach this object. The frame thread starts last, so the first
        // paint already sees the splash state prepared.
        setFullScreenMode(true);
        actorTable.init();
        GameState.init();
        actorTable.loadTypes();
        actorTable.loadTexts();
        new UiForm();
        GameConfig.load();
        Settings.soundOn = false;
        Settings.loadSounds("/bin/so", 8);
        instance = this;

        GameWorld.changeScene(0);

        new Thread(this).start();
    }

    public static final void changeScene(int newState) {
        // Two passes. The first switch uses the old state to free what that screen loaded; the
        // second stores the new state and builds what it needs. States without a case, such as 5,
        // 8, 19 and 23, have no setup or teardown. Calling it with the current state still runs
        // both passes, so that screen is rebuilt. A prompt that returns with
        // changeScene(prevSceneState) becomes the new previous state itself.
        prevSceneState = state;
        stateTimer = 0;
        switch (prevSceneState) {
            case 0:
                unloadSplash();
                break;
            case 1:
                resetDialogScroll();
                break;
            case 2:
                exitMainMenu();
                break;
            case 3:
                releaseLoading();
                break;
            case 6:
                releaseEnding();
                break;
            case 7:
                releasePauseMenu();
                break;
            case 10:
                releaseHelpPage();
                break;
            case 14:
                releaseQuest();
                break;
            case 15:
                releaseDialogScene();
                break;
            case 16:
                endScript();
                break;
            case 18:
                clearInput();
                break;
            case 20:
                releaseMenuImages();
                break;
            case 21:
                releaseSoundPrompt();
                break;
        }

        switch ((state = newState)) {
            case 0:
                loadSplash();
                break;
            case 1:
                initDialog();
                break;
            case 2:
                initMainMenu();
                break;
            case 3:
                initLoading();
                break;
            case 4:
                resetHeroState();
                break;
            case 6:
                initEnding();
                break;
            case 7:
                initPauseMenu();
                break;
            case 9:
                loadHelpPage();
                break;
            case 10:
                loadAboutPage();
                break;
            case 14:
                initQuest();
                break;
            case 15:
                loadDialogScene();
                break;
            case 16:
                refreshAssets();
                break;
            case 17:
                initCamera();
                break;
            case 18:
                initDialogBox();
                break;
            case 20:
                loadConfirmButtons();
                break;
            case 21:
                initSoundPrompt();
                break;
        }

        // Every change leaves MapRenderer.drawEnabled set to true, whatever the new state is.
        MapRenderer.drawEnabled = true;
    }

    private static void loadSplash() {
        logoImage = MathUtil.loadImage("logo_2");
        splashImage = logoImage;
    }

    private static void unloadSplash() {
        logoImage = null;
        splashImage = null;
    }

    private static void updateSplash() {
        // stateTimer starts at 0 after changeScene, so the splash lasts 21 updates, about one
        // second at 50 ms per frame, and then opens the sound prompt.
        stateTimer++;

        if (stateTimer > 20) {
            changeScene(21);
        }
    }

    private static void drawSplash(Graphics graphics) {
        // Anchor 3 is HCENTER | VCENTER, so the logo is centred on the 240 by 320 screen.
        GameWorld.fillScreen(graphics, 0xffffff);
        if (splashImage != null) {
            graphics.drawImage(splashImage, 120, 160, 3);
        }
    }

    private static void resetDialogScroll() {
        dialogScrollY = 0;
        dialogScrollLimit = 0;
    }

    private static void updateDialog() {

        // Two phases. While scrolling, the text rises one pixel per frame until the key with mask
        // 8192 is pressed or dialogScrollY passes dialogScrollLimit. After that the box moves, and
        // introTimer times the two short lines.
        if (!dialogScrollDone) {

            dialogScrollY--;

            // With the limit of -329 set by initDialog, the scroll ends by itself after 330
            // frames, about 16.5 seconds.
            if (Input.isPressed(8192) || dialogScrollY < dialogScrollLimit) {
                introTimer = 0;
                dialogBoxRects[0] = 60;
                dialogBoxRects[1] = 130;
                dialogBoxRects[2] = 240;
                dialogBoxRects[3] = 320;
                dialogMainText = false;
                dialogScrollDone = true;
            }
        } else {

            introTimer++;

            // Timeline in frames: 20 to 39 shows the second line, 40 to 49 shows nothing, 50 to 69
            // shows the third line, and from 70 on nothing again. Values below 10 leave the flags
            // untouched.
            if (introTimer >= 10) {
                if (introTimer >= 20 && introTimer < 40) {
                    dialogShowSecond = true;
                } else if (introTimer >= 40 && introTimer < 50) {
                    dialogShowSecond = false;
                } else if (introTimer >= 50 && introTimer < 70) {
                    dialogShowThird = true;
                } else {
                    dialogShowThird = false;
                }
            }

            // The skip key jumps the timer to 80. The increment on the next frame makes it 81,
            // which passes the check below, so a skip ends the intro one frame later.
            if (Input.isPressed(8192) && introTimer < 80) {
                introTimer = 80;
            }

            // The intro always ends in a fresh game: all progress is reset and scene 0 is loaded
            // in mode 0.
            if (introTimer > 80) {
                introTimer = 0;
                resetGameState();
                sceneMode = 0;
                loadScene(0);
            }
        }
    }

    private static void initDialog() {

        introTimer = 0;
        cornerImage = MathUtil.loadImage("tg");
        dialogBoxRects[0] = 40;
        dialogBoxRects[1] = 60;
        dialogBoxRects[2] = 160;
        dialogBoxRects[3] = 200;
        dialogFinished = false;
        dialogMainText = true;
        dialogScrollDone = false;
        dialogShowSecond = false;
        dialogShowThird = false;
        dialogScrollY = 0;

        // Uses -= on a value that starts at 0 and that resetDialogScroll sets back to 0 whenever
        // the intro is left. The limit therefore comes out as -(213 + 76 + 40) = -329 pixels.
        dialogScrollLimit -= titleRect[1] + titleRect[3] + 40;
    }

    private static void drawDialog(Graphics graphics) {
        GameWorld.fillScreen(graphics, 0);

        drawDialogText(graphics, dialogSigns, 50, dialogBoxRects, 0x000000);
        graphics.setClip(0, 0, 240, 320);
        // Anchor 0 is treated as TOP | LEFT, so the corner image sits flush with the bottom-right
        // corner; the clip was reset just before so the image is not cut.
        graphics.drawImage(cornerImage, 240 - cornerImage.getWidth(), 320 - cornerImage.getHeight(), 0);
    }

    private static void drawDialogText(Graphics graphics, short[] matchedDialogSign, int lineWidth, short[] dialogBoxRect, int shadowColor) {
        // Lays out one of the three intro strings a character at a time, wrapping at the box's
        // right edge. In the scroll phase the first line starts at the box bottom plus
        // dialogScrollY, so the text enters from below; otherwise it starts at the box top.
        int textX = dialogBoxRect[0];
        int textY = dialogBoxRect[1];
        if (dialogMainText) {
            textY = dialogBoxRect[1] + dialogBoxRect[3] + dialogScrollY;
        }

        graphics.setColor(dialogTextColor);
        // The clip reaches 10 px past each side of the box, leaving room for the shadow offsets at
        // the edges.
        graphics.setClip(dialogBoxRect[0] - 10, dialogBoxRect[1], dialogBoxRect[2] + 20, dialogBoxRect[3]);

        // The phase flags choose which string is drawn, checked in this order; with none of them
        // set, no characters are drawn.
        if (dialogMainText) {
            dialogCharEnd = mainDialogText.length();
        } else if (dialogShowSecond) {
            dialogCharEnd = secondDialogText.length();
        } else if (dialogShowThird) {
            dialogCharEnd = thirdDialogText.length();
        } else {
            dialogCharEnd = 0;
        }

        for (int charIndex = 0; charIndex < dialogCharEnd; charIndex++) {
            boolean lineChange = false;

            int signOffset = 0;
            int signIndex = 0;
            // Finds the first sign whose character index equals charIndex and applies only that
            // one. Signs are three shorts each, so the offset steps by 3 per sign.
            while (signIndex < dialogSignCount) {
                if (charIndex != matchedDialogSign[signOffset + 0]) {
                    signOffset += 3;
                    signIndex++;
                    continue;
                }
                switch (matchedDialogSign[signOffset + 1]) {
                    case 0:
                        lineChange = true;
                        break;

                    case 1: {
                        int action = matchedDialogSign[signOffset + 2] - 1;
                        dialogTarget.playAction(action);

                        // mark the sign as consumed so the action runs once
                        matchedDialogSign[signOffset + 1] = -1;
                        break;
                    }

                    case 2: {
                        short param = matchedDialogSign[signOffset + 2];
                        graphics.setColor(getDialogColor(param));
                        graphics.setFont(getDialogFont(param));
                        break;
                    }
                    case 3:
                        graphics.setColor(getDialogColor(0));
                        graphics.setFont(getDialogFont(0));
                        break;

                    default:
                        System.out.println(new StringBuffer().append("matchDialogSign():no match the dialog text sign = ").append(matchedDialogSign[signIndex + 1]).toString());
                        break;
                }
                break;
            }

            char textChar;
            if (dialogMainText) {
                textChar = mainDialogText.charAt(charIndex);
            } else if (dialogShowSecond) {
                textChar = secondDialogText.charAt(charIndex);
            } else if (dialogShowThird) {
                textChar = thirdDialogText.charAt(charIndex);
            } else {
                textChar = ' ';
            }

            // A line ends on a type-0 sign or when the next character would pass the right edge.
            // With a 160 px box at x 40, a 12 px glyph starting at x 190 wraps because 202 > 200.
            if (lineChange || textX + graphics.getFont().charWidth(textChar) > dialogBoxRect[0] + dialogBoxRect[2]) {
                textX = dialogBoxRect[0];
                textY += TextConfig.lineHeight;
            }

            // Here the main glyph is always drawn in white, whatever style a sign set. When
            // shadowColor is not negative, it is drawn first at the four one-pixel offsets.
            savedColor = 0xffffff;

            if (shadowColor >= 0) {
                graphics.setColor(shadowColor);
                graphics.drawChar(textChar, textX + 1, textY, 20);
                graphics.drawChar(textChar, textX - 1, textY, 20);
                graphics.drawChar(textChar, textX, textY + 1, 20);
                graphics.drawChar(textChar, textX, textY - 1, 20);
            }
            graphics.setColor(savedColor);
            graphics.drawChar(textChar, textX, textY, 20);

            textX += graphics.getFont().charWidth(textChar);

            if (dialogMainText) {
                if (charIndex == mainDialogText.length() - 1) {
                    dialogCharEnd = mainDialogText.length();
                    dialogFinished = true;
                } else if (dialogShowSecond) {
                    if (charIndex == secondDialogText.length() - 1) {
                        dialogCharEnd = mainDialogText.length();
                        dialogFinished = true;
                    } else if (dialogShowThird) {
                        if (charIndex == thirdDialogText.length() - 1) {
                            dialogCharEnd = mainDialogText.length();
                            dialogFinished = true;
                        } else {
                            dialogFinished = true;
                        }
                    }
                }
            }
        }

        if (!dialogFinished) {
            dialogCharEnd++;
        }
    }

    private static void initMainMenu() {
        menuBackground = MathUtil.loadImage("fengmian");
        // The cursor is reset only when arriving from the sound prompt, the ending or the return
        // prompt. Coming back from help, about or the quit prompt keeps the last choice.
        if (prevSceneState == 21 || prevSceneState == 6 || prevSceneState == 5) {
            menuSelection = 0;
        }

        // When a SAII record loads, the cursor starts on continue instead. The record is read on
        // every entry, even when the cursor is not changed.
        if (RecordManager.loadRecord("SAII", 1) && (prevSceneState == 21 || prevSceneState == 6 || prevSceneState == 5)) {
            menuSelection = 1;
        }

        // The menu icon sprite comes from sheet 3 of uires_1.bin and is loaded only when missing.
        // Its animation index follows the cursor.
        if (UiForm.iconSprite == null) {
            SpriteSheet.load("uires_1.bin", new int[]{3}, UiForm.sheets, UiForm.animations);
            UiForm.iconSprite = new AnimSprite(UiForm.sheets[3], 0, 0, 0);
        }

        UiForm.iconSprite.setAnimation(0);

        updateMusic();
    }

    private static void exitMainMenu() {
        menuBackground = null;

        // The icon sheet is freed only when leaving with new game or continue selected. Help,
        // about, settings and quit come back to the menu and reuse the loaded sheet.
        if (menuSelection == 0 || menuSelection == 1) {
            SpriteSheet.release(new int[]{3}, UiForm.sheets, UiForm.animations);
            UiForm.iconSprite = null;
        }
    }

    private static void updateMainMenu() {
        // While a confirm box is open the cursor is frozen, so moveMenuSelection cannot change the
        // entry a confirm acts on.
        if (!showDeleteConfirm && !showContinueConfirm) {
            moveMenuSelection(mainMenuItems.length);
        }

        handleMenuInput(menuSelection);

        if (UiForm.iconSprite == null) {
            return;
        }

        // The animation index equals the menu index, so each entry shows its own icon animation.
        if (UiForm.iconSprite.animId != menuSelection) {
            UiForm.iconSprite.setAnimation(menuSelection);
        }
    }

    private static void drawMainMenu(Graphics graphics) {
        GameWorld.fillScreen(graphics, 0);
        if (menuBackground != null) {
            graphics.drawImage(menuBackground, 120, 160, 3);
        }
        // The UI sheets are applied before the icon is drawn. Each frame draws the icon, then
        // advances its animation.
        SpriteSheet.apply(UiForm.animations);

        UiForm.iconSprite.setPosition(120, 160);
        UiForm.iconSprite.draw(graphics);
        UiForm.iconSprite.advance();
        // The three hint boxes are drawn over the menu in this order. handleMenuInput sets each of
        // them only while the other two are clear.
        if (showNoSaveMsg) {
            MathUtil.drawHint(graphics, noSaveMessage, null, null, 8729094, 0x000000);
        }

        if (showDeleteConfirm) {
            MathUtil.drawHint(graphics, deleteConfirmMessage, "确定", "取消", 13686171, 0x000000);
        }

        if (showContinueConfirm) {
            MathUtil.drawHint(graphics, continueConfirmMessage, "确定", "取消", 13686171, 0x000000);
        }
    }

    /**
     * Wraps at both ends; in the 7-item main menu it skips index 3 (更多游戏) both ways. Example: with
     * 7 items, down from 2 lands on 4. Returns true only for an up press.
     */
    public static final boolean moveMenuSelection(int itemCount) {
        if (Input.isPressed(5)) {
            // Example with 7 items: up from 0 wraps to 6, and up from 4 goes to 3 and is pushed on
            // to 2. The pause menu has 4 items, so it wraps without skipping.
            menuSelection = menuSelection == 0 ? (itemCount - 1) : (--menuSelection);
            if (menuSelection == 3 && itemCount == 7) {
                menuSelection--;
            }
            return true;
        }
        if (Input.isPressed(10)) {
            menuSelection = menuSelection == (itemCount - 1) ? 0 : (++menuSelection);
            if (menuSelection == 3 && itemCount == 7) {
                menuSelection++;
            }
        }
        return false;
    }

    public static final void handleMenuInput(int selection) {
        // Three modal layers come first, in this order. The no-save message is dismissed by any
        // key. In the delete and continue confirms, mask 20480 accepts and 8192 cancels. Only when
        // none is open does the confirm key act on the selected entry.
        if (showNoSaveMsg) {
            if (Input.pressed()) {
                showNoSaveMsg = false;
            }
            return;
        }

        if (showDeleteConfirm) {
            if (Input.isPressed(20480)) {
                try {
                    // Both record stores are removed before a new game. A store that cannot be
                    // deleted raises RecordStoreException, which is ignored so the new game still
                    // starts.
                    RecordStore.deleteRecordStore("SAII");
                } catch (RecordStoreException rse) {
                }
                // SZWW has its own try, so a failed SAII delete does not skip it.
                try {
                    RecordStore.deleteRecordStore("SZWW");
                } catch (RecordStoreException rse) {
                }
                // Same start as a new game without a save: progress is cleared, mode 0 is chosen
                // and the intro text (state 1) plays, which then loads scene 0.
                resetGameState();
                sceneMode = 0;
                changeScene(1);
                showDeleteConfirm = false;
                return;
            }
            if (Input.isPressed(8192)) {
                showDeleteConfirm = false;
            }

            return;
        }
        if (showContinueConfirm) {
            if (Input.isPressed(20480)) {
                // Reads the SZWW record into RecordManager before loading. loadScene is given
                // sceneId as it stands after that read, and mode 1 later copies
                // RecordManager.gameData into the hero.
                RecordManager.loadRecord("SZWW", 1);
                sceneMode = 1;
                loadScene(sceneId);
                showContinueConfirm = false;
                return;
            }

            if (Input.isPressed(8192)) {
                showContinueConfirm = false;
            }

            return;
        }

        if (Input.isPressed(20480)) {
            switch (selection) {
                case 0:

                    // canContinue always returns true, so this check never stops a new game.
                    if (!canContinue()) {
                        return;
                    }

                    // With an existing save a confirm is asked first, because starting over
                    // deletes both record stores.
                    if (RecordManager.hasGameSave()) {
                        showDeleteConfirm = true;
                        return;
                    }

                    resetGameState();
                    sceneMode = 0;
                    changeScene(1);
                    return;

                case 1:

                    // A SAII record that loads counts as a save; otherwise the no-save message is
                    // shown.
                    if (RecordManager.loadRecord("SAII", 1)) {
                        showContinueConfirm = true;
                        return;
                    }

                    showNoSaveMsg = true;
                    return;

                case 2:

                    changeScene(21);
                    return;

                case 3:

                    // Entry 3 opens CheatOverlay, which then takes over paint and keys for as long
                    // as it reports active.
                    CheatOverlay.open((short) 5);
                    return;

                case 4:

                    changeScene(9);
                    return;

                case 5:

                    changeScene(10);
                    return;

                case 6:

                    // Quitting goes through the quit prompt, state 8, rather than ending at once.
                    changeScene(8);
                    break;
            }
        }
    }

    private static void updateQuitPrompt() {
        if (Input.isPressed(20480)) {

            // When the prompt was opened from the pause menu, a scene is loaded, so all of it is
            // unloaded before gameRunning is cleared. run then leaves its loop and destroys the
            // MIDlet.
            if (prevSceneState == 7) {
                unloadScene(true);
            }

            gameRunning = false;
            return;
        }
        if (Input.isPressed(8192)) {
            changeScene(prevSceneState);
        }
    }

    private static void drawQuitPrompt(Graphics graphics) {
        GameWorld.fillScreen(graphics, 0);

        // Anchor 33 is HCENTER | BOTTOM. The soft-key labels sit 18 px above the bottom, and the
        // right one is placed using its character count times TextConfig.charWidth.
        MathUtil.drawString(graphics, "是否退出游戏?", 120, 160, 33, 0xffffff, -1);
        graphics.drawString("确定", 0, 320 - 18, 0);
        String strCancel = "返回";

        graphics.drawString(strCancel, 240 - strCancel.length() * TextConfig.charWidth, 320 - 18, 0);
    }

    private static void startLoadingThread() {
        // The loader calls advanceLoad back to back, with no pause, until loadStage reaches 100,
        // while the frame thread keeps drawing the loading screen. An exception is printed and
        // ends the thread with loadStage still below 100.
        new Thread() {
            public final void run() {
                try {
                    while (GameWorld.getLoadStage() < 100) {
                        GameWorld.advanceLoad();
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Sets up a straight camera pan from the screen centre to targetX, targetY in 1/256-pixel
     * units, cameraSpeed units per step.
     */
    private static void initCamera() {

        // The pan starts at the current view centre, which is the camera's top-left corner plus
        // half of the 240 by 320 screen, shifted 8 bits into 1/256 pixel units. targetX and
        // targetY must already be in the same units.
        cameraX = (Camera.cameraX + 120) << 8;
        cameraY = (Camera.cameraY + 160) << 8;
        int angle = MathUtil.angleTo(targetX - cameraX, targetY - cameraY);
        if (cameraSpeed <= 0) {
            cameraSpeed = 1280;
        }
        // The step vector has length cameraSpeed and points toward the target; MathUtil splits it
        // into its x and y parts.
        cameraStepX = MathUtil.velocityX(cameraSpeed, angle);
        cameraStepY = MathUtil.velocityY(cameraSpeed, angle);
        // Steps = pixel distance / (cameraSpeed >> 8); with the default 1280 that is 5 pixels per
        // step, so 100 pixels take 20 steps. Scripts set cameraSpeed in whole pixels (arg << 8).
        cameraSteps = (MathUtil.distance(Math.abs(cameraX - targetX) >> 8, Math.abs(cameraY - targetY) >> 8) / (cameraSpeed >> 8));
    }

    private void updateCameraMove() {
        // Runs one pan step per frame and updates the scene with it. When the counter is already
        // 0, it returns to the script state instead. A 20-step pan therefore moves the camera on
        // 20 frames and switches to state 16 on the 21st.
        if (cameraSteps == 0) {
            changeScene(16);
            return;
        }
        cameraSteps--;
        cameraX += cameraStepX;
        cameraY += cameraStepY;
        Camera.setTarget(cameraX >> 8, cameraY >> 8);
        updateScene();
    }

    private void drawGame(Graphics graphics) {
        drawWorld(graphics);
    }

    /**
     * Builds the actor lists for the loaded scene, creates the hero from actor heroActorId and
     * positions the camera; needs the actor table and map from the loader.
     */
    public static final void startSession() {
        // Order matters. The shells must be fresh before the lists are linked, and each record's
        // slot and sector stamp must be set before the hero or any other actor is created.
        clearActorTable();

        initActorLinks();
        // Every actor record starts with no slot. Its sector mask is taken from the record
        // rectangle and stored for the visibility test.
        for (int i = 0; i < ObjectTypes.actorCount; i++) {
            actorSlotOf[i] = -1;
            readActorRect(i, Entity.scratchRect);
            sectorStamp[i] = computeSectorMask(Entity.scratchRect);
        }

        Entity.spawnCount = 0;
        Camera.bounded = false;
        MenuRenderer.reset();

        // ignoreRequirement is true, so the hero is created even if its record's bit 2 would block
        // creation. Slot 0 is the free head here, and allocateActor keeps the hero object already
        // in it unless the record's class id is one of the listed subclasses.
        createActor(heroActorId, true);

        hero.activate();

        GameState.scriptActive = false;
        hero.centerCamera();

        // The camera is set on the hero before the visibility pass at the end, so the actors
        // around the start point are created on that pass.
        Camera.updateCamera(false);

        GameState.actingActors = 0;
        GameState.movingActors = 0;
        firstFrame = true;

        MenuRenderer.offsetY = 0;
        MenuRenderer.offsetX = 0;

        // Keys held during loading are dropped before the first frame of the session.
        Input.clear();
        mapManager.updateView(Camera.cameraX, Camera.cameraY, firstFrame);
        // Runs garbage collection after the scene's allocations. updateActorVisibility then
        // creates the actors in view.
        System.gc();

        CraftScreen.player = hero;
        updateActorVisibility();

        updateMusic();
    }

    public static final void changeSceneByMode() {
        // Mode 0 enters play (state 4) before startSession and then resets the hero. Modes 1 and 2
        // reset DialogScene first and change state only after the hero and the saved actors are in
        // place.
        switch (sceneMode) {
            case 0:

                changeScene(4);
                startSession();
                hero.resetGame();
                break;

            case 1:

                DialogScene.reset();
                startSession();
                hero.copyFrom(RecordManager.gameData);

                // The saved position is applied after copyFrom, and the camera is centred on it
                // again. After that, the actors saved for this scene are restored.
                hero.posX = RecordManager.gameData.posX;
                hero.posY = RecordManager.gameData.posY;
                hero.centerCamera();
                Camera.updateCamera(false);

                restoreSavedActors(sceneId);
                changeScene(4);
                // Support actors are placed 40 px to the left of and 80 px above the hero.
                // Positions are in 1/256 pixel units, so 10240 >> 8 = 40 and 20480 >> 8 = 80.
                if (SupportAI.commandId == 1) {

                    for (int i = activeHead; i >= 0; i = nextActor[i]) {
                        Entity entity;
                        if ((entity = GameWorld.actors[i]) instanceof SupportAI) {
                            entity.posX = hero.posX - 10240;
                            entity.posY = hero.posY - 20480;
                        }
                    }
                }
                break;

            case 2:

                DialogScene.reset();
                startSession();
                hero.setPosition(entryX, entryY);

                hero.setFacing(hero.toDirection(entryFacing));
                hero.playAction(0, -1, true);

                // A second visibility pass at the entry point creates the actors around it before
                // saved states are written into them. restoreSavedActors applies states only to
                // actors that are live.
                updateActorVisibility();
                restoreSavedActors(sceneId);

                hero.centerCamera();
                Camera.updateCamera(false);

                // With entryScripted set the scene starts in state 16, the script state, instead of
                // free play.
                if (entryScripted) {
                    changeScene(16);
                } else {
                    changeScene(4);
                }

                // Each support actor of class 60, 61 or 62 is moved next to the hero only when its
                // own variable (56, 57 or 58) is 1.
                if (GameState.vars[54] > 0) {
                    for (int i = activeHead; i >= 0; i = nextActor[i]) {
                        Entity entity;
                        if ((entity = GameWorld.actors[i]) instanceof SupportAI) {
                            if (GameState.vars[56] == 1 && ObjectTypes.typeIds[entity.typeId] == 60) {
                                entity.posX = hero.posX - 10240;
                                entity.posY = hero.posY - 20480;
                            } else if (GameState.vars[57] == 1 && ObjectTypes.typeIds[entity.typeId] == 61) {
                                entity.posX = hero.posX - 10240;
                                entity.posY = hero.posY - 20480;
                            } else if (GameState.vars[58] == 1 && ObjectTypes.typeIds[entity.typeId] == 62) {
                                entity.posX = hero.posX - 10240;
                                entity.posY = hero.posY - 20480;
                            }
                        }
                    }
                }
                break;
        }

        // On every session start, variables whose varTypes entry is 2 are cleared; variables of
        // other types keep their values.
        for (int i = 0; i < GameState.vars.length; i++) {
            if (GameState.varTypes[i] == 2) {
                GameState.vars[i] = 0;
            }
        }

        // Afterwards input is cleared, the camera gets no explicit target and MenuRenderer returns
        // to state 0, for every mode.
        Input.clear();
        Camera.target = null;
        Camera.updateCamera(false);
        MenuRenderer.setState((byte) 0);
    }

    private static void initLoading() {

        // loadStage must be back at 0 before the loader thread starts, because that thread runs
        // until the value reaches 100.
        loadChooseImages();
        loadStage = 0;
        loadingBar = 0;

        // MathUtil.randomInt is given the first and last valid indices of tipMessages.
        tipIndex = MathUtil.randomInt(0, tipMessages.length - 1);

        startLoadingThread();

        loadingDots = 0;
    }

    private static void releaseLoading() {
        // Leaving the loading screen clears helpLines and the MenuRenderer effects and windows.
        helpLines = null;
        loadingDots = 0;

        MenuRenderer.clearEffects();
        MenuRenderer.clearWindows();
    }

    private static void updateLoading() {

        // The dot counter cycles from 0 to 4, so between zero and four dots follow the loading
        // label.
        loadingDots++;
        if (loadingDots > 4) {
            loadingDots = 0;
        }

        loadingBar++;
        loadingBar = Math.min(100, loadingBar);

        // Both must be done. A fast load still shows 100 frames, about five seconds, and a slow
        // load holds the bar at 100 until loadStage reaches 100. changeSceneByMode then leaves the
        // loading state.
        if (loadingBar >= 100 && loadStage >= 100) {
            loadingBar = 0;
            changeSceneByMode();
        }
    }

    private static void drawLoading(Graphics graphics) {
        fillScreen(graphics, 0);

        String loadingText = "加载中";

        MathUtil.drawTextInBox(graphics, tipMessages[tipIndex], 1, loadingTextRect, 17, 5893631, 4325631);

        String dot = ".";

        // The label is right-aligned 30 px from the edge using its character count times
        // TextConfig.charWidth. The dots follow from x 210, 3 px apart.
        MathUtil.drawString(graphics, loadingText, 240 - loadingText.length() * TextConfig.charWidth - 30, 300, 20, 0xffcf00, 9262607);

        for (int j = 0; j < loadingDots; j++) {
            MathUtil.drawString(graphics, dot, 210 + 3 * j, 300, 20, 0xffcf00, 9262607);
        }

        // The bar frame is drawn, then a black rectangle hides the part not yet reached. At
        // loadingBar 50 the rectangle starts at x 43 + 77 = 120 and is 77 px wide, and the moving
        // marker is drawn at that same x.
        graphics.setColor(8105471);
        UiForm.drawSpriteState(UiForm.loadingSprite, graphics, 3, 0, 120, 225, false);
        graphics.setColor(0);
        graphics.fillRect(43 + 154 * loadingBar / 100, 220, 154 - 154 * loadingBar / 100, 10);
        UiForm.drawSpriteState(UiForm.loadingSprite, graphics, 2, 0, 120, 220, false);
        UiForm.drawSpriteLoop(UiForm.loadingSprite, graphics, 4, 43 + 154 * loadingBar / 100, 225, true);
    }

    private static void drawLoadingScreen(Graphics graphics) {
        drawLoading(graphics);
    }

    public static final void loadHelpPage() {
        helpLines = null;
        // Lines are wrapped to 220 px, the width left after the 20 px indent that drawHelpText
        // uses.
        helpLines = MathUtil.splitLines(TextConfig.helpText, TextConfig.defaultFont, (240 - 20));
        helpBackground = MathUtil.loadImage("back");
    }

    public static final void updateHelp() {
        // Cancel returns to the screen that opened help. Key mask 8 moves forward and 4 moves
        // back, with no wrap at either end; helpPageCount comes from the last draw.
        if (Input.isPressed(8192)) {
            changeScene(prevSceneState);
        }
        if (Input.isPressed(8)) {
            if (helpPage < helpPageCount - 1) {
                helpPage++;
            }
        } else {
            if (Input.isPressed(4) && helpPage > 0) {
                helpPage--;
            }
        }
    }

    public static final void drawHelp(Graphics graphics) {
        fillScreen(graphics, 0x000000);
        drawHelpText(graphics);
        graphics.drawImage(helpBackground, 240 - helpBackground.getWidth() + 6, 320 - helpBackground.getHeight() + 6, 3);
    }

    private static void drawHelpText(Graphics graphics) {
        MathUtil.drawString(graphics, "帮助", 120, 10, 17, 0xffffff, 0xff);
        // Eight lines per page, rounded up, so 17 lines give (17 - 1) / 8 + 1 = 3 pages. A page
        // outside the range is wrapped with a modulo: with 3 pages, page 3 becomes 0 and page -1
        // becomes 2.
        helpPageCount = (helpLines.length - 1) / 8 + 1;
        if (helpPage >= helpPageCount || helpPage < 0) {
            helpPage = (helpPage + helpPageCount) % helpPageCount;
        }
        int first = helpPage * 8;
        // Rows start at y 50 and are TextConfig.lineHeight + 3 px apart. The last page may hold
        // fewer than eight lines.
        for (int j = 0; j < 8 && first + j < helpLines.length; j++) {
            MathUtil.drawString(graphics, helpLines[first + j], 20, 50 + (TextConfig.lineHeight + 3) * j, 20, 16764023, -1);
        }
        // Each arrow shows only when another page exists in that direction.
        if (helpPage != 0) {
            MathUtil.drawString(graphics, "<<", 105, 320 - 25, 17, 8729094, -1);
        }
        if (helpPage != helpPageCount - 1) {
            MathUtil.drawString(graphics, ">>", 135, 320 - 25, 17, 8729094, -1);
        }
    }

    public static final void loadAboutPage() {
        // Fills helpLines for state 10, which scrolls them upward as credits.
        helpLines = null;
        helpLines = MathUtil.splitLines(TextConfig.aboutText, TextConfig.defaultFont, (240 - 20));

        helpBackground = MathUtil.loadImage("back");
    }

    public static final void releaseHelpPage() {
        helpLines = null;
        helpBackground = null;
    }

    public static final void updateCredits() {
        // stateTimer grows by 2 per frame, and drawCredits moves the text by twice that, so the
        // text scrolls 4 px per frame.
        stateTimer += 2;
        if (Input.isPressed(8192)) {
            changeScene(prevSceneState);
        }
    }

    public static final void drawCredits(Graphics graphics) {
        fillScreen(graphics, 0);
        if (helpLines != null) {
            MathUtil.drawLines(helpLines, 120, 320 - stateTimer * 2, 8729094, -1, 33);
        }

        // Once the text has scrolled a full screen plus 20 px per line, the scroll restarts. With
        // 10 lines that happens when stateTimer reaches 260, after 130 frames.
        if (stateTimer * 2 - 320 >= helpLines.length * 20) {
            stateTimer = 0;
        }

        graphics.drawImage(helpBackground, 240 - helpBackground.getWidth(), 320 - helpBackground.getHeight(), 3);
    }

    public static final void initPauseMenu() {
        menuSelection = 0;
        // Sound is paused while the menu is open. The window is 120 px wide at x 60 and sized to
        // the item rows. With 16 px lines, rows are 21 px apart, menuY = (320 - 84 - 20) / 2 =
        // 108, and the window is 94 px high.
        Settings.pauseSound();
        menuX = 60;
        menuY = (320 - pauseMenuItems.length * (TextConfig.lineHeight + 5) - 20) / 2;
        MenuRenderer.mainWindow = MenuRenderer.openWindow(menuX, menuY, 120, pauseMenuItems.length * (TextConfig.lineHeight + 5) + 10, 1, -1879048192, 3);
    }

    public static final void releasePauseMenu() {
        MenuRenderer.destroyWindow(MenuRenderer.mainWindow);
    }

    public static final void updatePauseMenu() {
        moveMenuSelection(pauseMenuItems.length);
        if (Input.isPressed(20480)) {
            switch (menuSelection) {

                case -102:
                    CraftScreen.setLevel((byte) 0);
                    changeScene(20);
                    CraftScreen.tabIndex = 0;
                    Input.clear();
                    break;

                case 0:

                    // Resume goes back to play or to the script state the menu came from. From any
                    // other previous state, such as help or settings reached through this menu, it
                    // returns to play.
                    if (prevSceneState != 4 && prevSceneState != 16) {
                        changeScene(4);
                        break;
                    }
                    changeScene(prevSceneState);
                    break;

                case 1:
                    changeScene(9);
                    break;

                case 2:
                    changeScene(21);
                    break;

                // Leaving for the main menu unloads the whole scene first.
                case 3:
                    unloadScene(true);
                    changeScene(2);
                    break;
            }
            return;
        }
        // Cancel always resumes plain play, even when the menu was opened from the script state.
        if (Input.isPressed(8192)) {
            changeScene(4);
        }
    }

    public static final void drawPauseMenu(Graphics graphics) {
        drawWorld(graphics);
        graphics.setClip(0, 0, 240, 320);

        // Items are drawn only once the window reports it is ready, with the selected one in its
        // own colour. Rows start 6 px inside the window and are lineHeight + 5 px apart.
        if (!MenuRenderer.windowReady) {
            return;
        }

        int color = 0;
        for (int i = 0; i < pauseMenuItems.length; i++) {

            color = (menuSelection == i) ? 16711692 : 0xffcf00;
            MathUtil.drawString(
                    graphics,
                    pauseMenuItems[i],
                    120, menuY + 6 + (TextConfig.lineHeight + 5) * i,
                    17, color, 9262607);

        }
    }

    private static void updateDeath() {
        // Any key returns to the main menu. When this screen was opened from updateInGame, the
        // scene has already been fully unloaded.
        if (Input.pressed()) {

            changeScene(2);
            MenuRenderer.clearOverlay();
        }
    }

    private static void drawDeath(Graphics graphics) {
        fillScreen(graphics, 0x000000);
        MathUtil.drawString(graphics, "你已经死亡。", 120, 160, 33, 0xffcf00, 9262607);
        MathUtil.drawString(graphics, "任意键继续", 120, 320 - 30, 33, 0xffcf00, 9262607);
    }

    private static void initSoundPrompt() {
        // A stored SFIG record is read when one exists; otherwise the volume starts at 0.
        if (RecordManager.hasFormSave()) {
            RecordManager.loadRecord("SFIG", 1);
        } else {
            soundVolume = 0;
        }
        soundAskImage = MathUtil.loadImage("sndAsk");
    }

    private static void releaseSoundPrompt() {
        soundAskImage = null;
    }

    private static void updateSoundPrompt() {
        // Confirm turns sound on at volume 100 and saves the SFIG record; cancel sets volume 0
        // without saving. Either way the prompt returns to the screen that opened it, or to the
        // main menu when it followed the splash.
        if (Input.isPressed(20480)) {
            soundVolume = 100;
            SoundControl.setVolume(soundVolume);
            RecordManager.saveRecord("SFIG", 1);
            // updateMusic runs while state is still 21, so its rules for state 21 choose the
            // track.
            updateMusic();
            if (prevSceneState != 0) {
                changeScene(prevSceneState);
                return;
            }
            changeScene(2);
            return;
        }
        if (Input.isPressed(8192)) {
            soundVolume = 0;
            SoundControl.setVolume(soundVolume);
            updateMusic();
            if (prevSceneState != 0) {
                changeScene(prevSceneState);
                return;
            }
            changeScene(2);
        }
    }

    private static void drawSoundPrompt(Graphics graphics) {
        fillScreen(graphics, 1515055);
        graphics.drawImage(soundAskImage, 120, 320, 33);
    }

    private static void resetHeroState() {
        // Entry step of state 4: leaves the hero's menu mode, reapplies the scene's images and
        // resets DialogScene.
        HeroPlayer.inMenu = false;
        SpriteSheet.apply(ObjectTypes.images);
        DialogScene.reset();
    }

    private static void updateInGame() {
        // Whether a cutscene was running is captured before updateScene, which may end it on this
        // frame. skipCutscene is allowed only when the cutscene was running at the start of the
        // frame.
        boolean autoMove = (activeAnimIndex >= 0);

        updateScene();

        // Once the hero's death has finished, the hero is set to behaviour 0, the whole scene is
        // unloaded and the death screen opens, with input cleared.
        if (HeroPlayer.deathFinished) {
            hero.setBehavior(0);
            HeroPlayer.deathFinished = false;
            unloadScene(true);
            changeScene(23);
            Input.clear();
            return;
        }
        skipCutscene(autoMove);
    }

    private static void updateGameMenuKeys() {
        updateInGame();

        // Menu keys open the craft screen on tab 0 of screen 6, 14 or 13, only while hero.stats[0]
        // is above 0. Screen 13 also needs one of variables 56, 57 or 58 to be at least 1. Input
        // is cleared after each opening.
        if (Input.isPressed(4096) && hero.stats[0] > 0) {
            changeScene(20);

            CraftScreen.openScreen(6);

            CraftScreen.tabIndex = 0;
            Input.clear();
            return;
        }
        if (Input.isPressed(8192) && hero.stats[0] > 0) {
            changeScene(20);

            CraftScreen.openScreen(14);
            CraftScreen.tabIndex = 0;
            Input.clear();
            return;
        }
        if (Input.isPressed(16) && hero.stats[0] > 0 && (GameState.vars[58] >= 1 || GameState.vars[57] >= 1 || GameState.vars[56] >= 1)) {
            changeScene(20);

            CraftScreen.openScreen(13);

            CraftScreen.tabIndex = 0;
            Input.clear();
        }
    }

    private static void drawGameplay(Graphics graphics) {
        drawWorld(graphics);
    }

    private static String formatPlayTime(long ms) {
        String s = "";
        // Example: 3725000 ms is 3725 s. That gives 1 hour, then 125 s left gives 2 minutes, then
        // 5 seconds: 1小时2分5秒. Zero hours or minutes are left out, so 3605000 ms gives 1小时5秒.
        long seconds = ms / 1000L;
        if (seconds / 3600L > 0L) {
            s = (new StringBuffer().append(s).append(seconds / 3600L).append("小时").toString());
            seconds %= 3600L;
        }
        if (seconds / 60L > 0L) {
            s = (new StringBuffer().append(s).append(seconds / 60L).append("分").toString());
            seconds %= 60L;
        }
        s = (new StringBuffer().append(s).append(seconds).append("秒").toString());
        return s;
    }

    public static final void drawWorld(Graphics graphics) {
        // Layers from bottom to top: black fill, map, background effects, actors and HUD, windows,
        // dialog scene, overlay, the countdown, then the transition effect for scenes 0, 2, 3, 7
        // and 12. The pause, choice, quest, script and dialog screens call this first and draw on
        // top of it.
        fillScreen(graphics, 0);

        MenuRenderer.update();
        drawScene(graphics);
        MenuRenderer.drawWindows(graphics);

        DialogScene.paint(graphics);
        MenuRenderer.drawOverlay(graphics);
        if (timerActive) {
            graphics.setClip(0, 0, 240, 320);

            graphics.setColor(0xffffff);
            // Anchor 0x18 is TOP | RIGHT, so the time ends 5 px from the right edge.
            graphics.drawString(formatPlayTime(timeLimit), 240 - 5, 10, 0x18);

            // The countdown runs in the draw step, so it advances only on frames where the world
            // is drawn, losing 50 ms each time.
            if (!timerStopped) {
                timeLimit -= 50;
            }
            if (timeLimit < 0) {
                timerActive = false;
                changeScene(23);
            }
        }
        if (sceneId == 0 || sceneId == 2 || sceneId == 3 || sceneId == 7 || sceneId == 12) {
            MenuRenderer.drawTransition(graphics);
        }
    }

    private void updateWorldState() {

        // Update step of state 19: actor visibility and the cutscene advance without the usual
        // camera follow. updateAnimation returns to prevSceneState once the cutscene ends, so
        // activeAnimIndex must be set before this state is entered.
        updateActorVisibility();
        updateAnimation();
        mapManager.updateView(Camera.cameraX, Camera.cameraY, firstFrame);

        firstFrame = false;
    }

    private void drawWorldState(Graphics graphics) {
        drawWorld(graphics);
    }

    /**
     * Opens the choice box for choiceId; three rows are visible when there are three or more
     * options, otherwise as many as there are.
     */
    private static void initDialogBox() {

        dialogPrompt = ObjectTypes.choiceTexts[choiceId];

        dialogPromptSigns = ObjectTypes.choiceSigns[choiceId];

        dialogOptions = ObjectTypes.choiceOptions[choiceId];

        dialogCharStart = 0;
        dialogCharEnd = dialogPrompt.length();

        // With five options, three rows are visible and the list scrolls; with two, both rows are
        // visible and it never scrolls.
        if (dialogOptions.length >= 3) {
            setOptionRange((byte) 3, (byte) dialogOptions.length);
        } else {
            setOptionRange((byte) dialogOptions.length, (byte) dialogOptions.length);
        }

        // The prompt box sits at x 30, y 145 and is 220 px wide. The option box at x 145 is three
        // font lines plus 8 px high but at least 64, centred on y 160 and moved 10 px down. With a
        // 16 px font that is max(56, 64) = 64, top 128, box y 138.
        dialogTextRect = (new int[]{0, 30, 145, 220, 80});
        int optionBoxHeight = Math.max(g.getFont().getHeight() * 3 + 8, 64);
        int optionBoxTop = 160 - optionBoxHeight / 2;

        dialogOptionsRect = (new int[]{0, 145, optionBoxTop + 10, 140, optionBoxHeight});
        Input.clear();
        CraftScreen.resetPanel();
    }

    private static void clearInput() {
        Input.clear();
    }

    private static void setOptionRange(byte visibleOptions, byte totalOptions) {
        visibleOptionCount = visibleOptions;
        optionEnd = totalOptions;
        choiceIndex = 0;
        optionScroll = 0;
    }

    private static void updateOptionMenu() {

        // Actors keep animating behind the box, and input is ignored until CraftScreen reports the
        // panel ready.
        updateActors();
        if (!CraftScreen.panelReady) {
            return;
        }

        if (Input.isPressed(1)) {
            choiceIndex--;

            // Moving up scrolls the window once the highlight leaves its top.
            if (choiceIndex < optionScroll) {
                optionScroll--;
            }

            // Wrapping up from the first option selects the last one and scrolls so the last rows
            // show. With 5 options and 3 rows, scroll becomes 2 and rows 2 to 4 are visible.
            if (choiceIndex == -1) {
                choiceIndex = dialogOptions.length - 1;
                optionScroll = (byte) (optionEnd - visibleOptionCount);
            }
            Input.clear();
        } else if (Input.isPressed(2)) {
            choiceIndex++;

            // Scrolls when the highlight moves below the window. With 5 options and 3 rows, moving
            // to 3 sets scroll 1 and moving to 4 sets scroll 2. Moving past 4 wraps to option 0
            // with scroll 0.
            if (choiceIndex >= visibleOptionCount && choiceIndex <= optionEnd && optionScroll + visibleOptionCount < optionEnd) {
                optionScroll++;
            }

            if (choiceIndex == dialogOptions.length) {
                choiceIndex = 0;
                optionScroll = 0;
            }
            Input.clear();
        }

        // Key mask 8 pages the prompt. If all of it fit, it is shown again from the start;
        // otherwise the next page starts at the character where the last draw stopped.
        if (Input.isPressed(8)) {
            if (dialogCharEnd == dialogPrompt.length()) {
                dialogCharStart = 0;
                dialogCharEnd = dialogPrompt.length();
            } else {
                dialogCharStart = dialogCharEnd;
                dialogCharEnd = dialogPrompt.length();
            }
            Input.clear();
        }

        // The confirmed index is stored under choiceId for the script, and control returns to the
        // script state.
        if (Input.isPressed(16384) && choiceIndex != -1) {

            ObjectTypes.choiceResults[choiceId] = choiceIndex;
            changeScene(16);
            Input.clear();
        }
    }

    private static void drawOptionMenu(Graphics graphics) {
        drawWorld(graphics);

        // The prompt and option rows are drawn only after the header panel is ready. The prompt
        // uses up to 4 lines, with shadow colour 65535.
        CraftScreen.drawHeader(graphics, 0);
        if (CraftScreen.panelReady) {
            drawDialogLines(graphics, dialogPrompt, dialogPromptSigns, 4, dialogTextRect, 65535);
            drawOptionList(graphics, dialogOptionsRect, 0xffffff, 0x000000);
        }
    }

    private static void drawOptionList(Graphics graphics, int[] textBox, int textColor, int bgColor) {
        int textBoxX = textBox[1];

        int textBoxY = textBox[2] + 3;

        int textBoxWidth = textBox[3];

        int rowHeight = TextConfig.lineHeight;

        // Only rows optionScroll to optionScroll + visibleOptionCount - 1 are drawn, each
        // TextConfig.lineHeight high. The highlighted row uses colour 65535 instead of textColor.
        for (int i = optionScroll; i < visibleOptionCount + optionScroll; i++) {
            if (choiceIndex == i) {
                MathUtil.drawTextCell(graphics, dialogOptions[i], textBoxX, textBoxY + rowHeight * (i - optionScroll), textBoxWidth, TextConfig.lineHeight, 65535, bgColor);

            } else {
                MathUtil.drawTextCell(graphics, dialogOptions[i], textBoxX, textBoxY + rowHeight * (i - optionScroll), textBoxWidth, TextConfig.lineHeight, textColor, bgColor);
            }
        }
    }

    private static void drawDialogLines(Graphics graphics, String text, short[] matchedDialogSign, int maxLines, int[] textBox, int shadowColor) {
        // Draws text from dialogCharStart, applying signs as drawDialogBoxText does except type 1,
        // which does nothing here, so choice prompts play no actor actions.
        int lineX = textBox[1];
        int lineY = textBox[2] + 3;
        int lineCount = 0;
        graphics.setColor(dialogTextColor);
        graphics.setFont(TextConfig.defaultFont);

        for (int i = dialogCharStart; i < dialogCharEnd; i++) {
            boolean lineChangeNeed = false;
            for (int index = 0, j = 0; j < matchedDialogSign.length / 3; index += 3, j++) {
                if (i != matchedDialogSign[index + 0]) {
                    continue;
                }

                switch (matchedDialogSign[index + 1]) {
                    case 0:
                        lineChangeNeed = true;
                        break;

                    case 1:
                        break;

                    case 2: {
                        short param = matchedDialogSign[index + 2];
                        graphics.setColor(getDialogColor(param));
                        graphics.setFont(getDialogFont(param));
                        break;
                    }
                    case 3:
                        graphics.setColor(getDialogColor(0));
                        graphics.setFont(getDialogFont(0));
                        break;
                    default:
                        System.out.println(new StringBuffer().append("matchDialogSign():no match the dialog text sign = ").append(matchedDialogSign[j + 1]).toString());
                        break;
                }

                break;
            }

            char textChar = text.charAt(i);

            // lineCount counts wraps, so maxLines 4 allows four lines. The wrap that would start a
            // fifth line sets dialogCharEnd to that character, which also ends the loop, and the
            // next page starts there.
            if (lineChangeNeed || lineX + graphics.getFont().charWidth(textChar) > textBox[1] + textBox[3]) {

                lineCount++;

                lineX = textBox[1];

                lineY += TextConfig.lineHeight;

                if (lineCount >= maxLines) {
                    dialogCharEnd = i;
                    continue;
                }
            }

            savedColor = graphics.getColor();
            if (shadowColor >= 0) {
                graphics.setColor(shadowColor);
                graphics.drawChar(textChar, lineX + 1, lineY, 20);
                graphics.drawChar(textChar, lineX - 1, lineY, 20);
                graphics.drawChar(textChar, lineX, lineY + 1, 20);
                graphics.drawChar(textChar, lineX, lineY - 1, 20);
            }

            graphics.setColor(savedColor);
            graphics.drawChar(textChar, lineX, lineY, 20);
            lineX += graphics.getFont().charWidth(textChar);

            // Drawing the last character marks the text as fully shown by setting dialogCharEnd to
            // the text length.
            if (i == text.length() - 1) {
                dialogCharEnd = text.length();
            }
        }
    }

    public static final void loadPortraitWidget(int iconId) {
        // Nothing is created when there is no portrait (iconId -1) or when the type table has no
        // portrait animation.
        if (iconId == -1 || ObjectTypes.portraitAnim < 0) {
            return;
        }

        short animIndex = ObjectTypes.portraitAnim;

        int x = 30;

        // Style 1 places the portrait at x 200 instead of 30. The widget is created only once and
        // kept until releaseDialogScene.
        if (dialogStyle == 1) {
            x = 200;
        }

        if (portraitWidget == null) {
            portraitWidget = new AnimSprite(ObjectTypes.animations[animIndex], x, 242, iconId);
        }

        // If the widget already has status 8, widgetPressed is set so that releaseDialogScene
        // clears that status again.
        if (portraitWidget != null && portraitWidget.hasStatus(8)) {
            widgetPressed = true;
        }
    }

    private static void loadDialogScene() {
        // Prepares state 15. It finds the speaker, takes the text and its signs by dialogTextId,
        // and sets the window to the whole text in white. The box comes from UiForm element 4 or 5
        // of form 7, turned into screen coordinates by subtracting UiForm.cameraX and cameraY.
        MenuRenderer.clearWindows();

        dialogTarget = GameState.findActor(dialogSourceId);

        dialogText = GameState.texts[dialogTextId];

        dialogSigns = GameState.textSigns[dialogTextId];

        // Signs are stored as three shorts each, so a 12-short array holds 4 signs.
        dialogSignCount = dialogSigns.length / 3;

        loadPortraitWidget(dialogIconId);

        dialogLabelIndex = -1;
        // The name label index comes from frame 0 of the portrait animation. It stays -1 when
        // there is no such frame.
        if (dialogIconId >= 0 && portraitWidget != null && portraitWidget.hasFrame(dialogIconId, 0)) {
            dialogLabelIndex = portraitWidget.getFrameValue(dialogIconId, 0);
        }

        dialogCharStart = 0;
        dialogCharEnd = dialogText.length();
        dialogTextColor = 0xffffff;

        switch (dialogLayout) {

            case 0:
            case 2:
            case 3: {
                short[] rect = UiForm.getBounds(7, 4);

                dialogTextRect = (new int[]{0, rect[0] - UiForm.cameraX, rect[1] - UiForm.cameraY, rect[2], rect[3]});
                break;
            }

            case 1: {
                // Layout 1 uses element 5 and moves the text 8 px lower; layouts 0, 2 and 3 share
                // element 4.
                short[] rect = UiForm.getBounds(7, 5);

                dialogTextRect = (new int[]{0, rect[0] - UiForm.cameraX, (rect[1] - UiForm.cameraY) + 8, rect[2], rect[3]});
                break;
            }
        }

        // Loaded once per dialog and freed in releaseDialogScene. Slot 0 is left null, so label
        // index 0 draws no name.
        if (nameImages == null) {
            nameImages = new Image[15];
            for (int i = 1; i < nameImages.length; i++) {
                nameImages[i] = MathUtil.loadImage(new StringBuffer().append("name_").append(i).toString());
            }
        }

        CraftScreen.resetPanel();
    }

    private static void releaseDialogScene() {

        // Drops the text, signs and box, clears status 8 on the portrait if it was set at load
        // time, releases the portrait and frees the name images.
        if (dialogTarget != null) {
            dialogTarget = null;
        }

        dialogText = null;
        dialogSignCount = 0;
        dialogSigns = null;
        dialogTextRect = null;
        if (widgetPressed && portraitWidget != null) {
            portraitWidget.clearStatus(8);
        }

        if (portraitWidget != null) {
            portraitWidget.release();
            portraitWidget = null;
        }

        if (nameImages != null) {
            for (int i = 0; i < nameImages.length; i++) {
                nameImages[i] = null;
            }
            nameImages = null;
        }

        dialogLabelIndex = -1;
    }

    public static final void updateActors() {
        // Animates the active actors without running their logic; used while dialog and choice
        // boxes are open. The next slot is read before each call.
        for (int i = activeHead; i >= 0; i = updateCursor) {
            updateCursor = nextActor[i];
            Entity entity = actors[i];
            entity.animate();
        }
    }

    private static void updateDialogInput() {

        updateActors();

        if (!CraftScreen.panelReady) {
            return;
        }

        // In layout 2 the text pages by itself. After 19 frames, about a second, without a confirm
        // press, bit 0x4000 is set in Input.keyState; that bit is the same value as the mask 16384
        // tested below.
        switch (dialogLayout) {

            case 2:
                if (Input.isPressed(16384)) {
                    autoAdvanceTimer = 0;
                    break;
                }
                autoAdvanceTimer++;
                // auto-advance the text after a short delay
                if (autoAdvanceTimer > 18) {
                    autoAdvanceTimer = 0;
                    Input.keyState |= 0x4000;
                }
                break;

        }
        // Confirm ends the dialog and returns to the script state when dialogCharEnd shows the
        // whole text was drawn. Otherwise it starts the next page at the first character that did
        // not fit, keeping the colour in effect at the end of the page.
        if (Input.isPressed(16384)) {
            if (dialogCharEnd == dialogText.length()) {

                changeScene(16);
            } else {

                dialogCharStart = dialogCharEnd;
                dialogCharEnd = dialogText.length();
                dialogTextColor = savedColor;
            }
            Input.clear();
        }
    }

    private static void drawDialogScene(Graphics graphics) {
        fillScreen(graphics, 0);
        SpriteSheet.apply(ObjectTypes.images);
        drawWorld(graphics);
        // Layouts 0 and 3 show a portrait centred under element 6 of form 7, then the name cell
        // and label, then two lines of text; any dialogStyle other than 0 mirrors the portrait.
        // Layout 1 shows only the text box, and layout 2 draws nothing over the world.
        switch (dialogLayout) {
            case 0:
            case 3:
                if (dialogStyle == 0) {
                    CraftScreen.drawHeader(graphics, 1);
                    if (CraftScreen.panelReady) {
                        if (portraitWidget != null) {
                            short[] rect;
                            int widgetX = (rect = UiForm.getBounds(7, 6))[0] + rect[2] / 2 - UiForm.cameraX - 6;
                            int widgetY = rect[1] + rect[3] - UiForm.cameraY + 6;
                            portraitWidget.x = widgetX;
                            portraitWidget.y = widgetY;
                            drawWidget(graphics, portraitWidget);
                        }
                        CraftScreen.drawCell(graphics, 7, 3);
                        short[] nameRect = UiForm.getBounds(7, 3);
                        if (dialogLabelIndex > 0) {
                            // Anchor 3 centres the name image 33 px right of and 18 px below the
                            // name cell's corner. Labels below 1 are not drawn.
                            graphics.drawImage(nameImages[dialogLabelIndex], nameRect[0] - UiForm.cameraX + 33, nameRect[1] - UiForm.cameraY + 18, 3);
                        }
                        drawDialogBoxText(graphics, 2, -1, dialogTextRect, 10441728);
                        return;
                    }
                    break;
                }
                CraftScreen.drawHeader(graphics, 1);
                if (CraftScreen.panelReady) {
                    if (portraitWidget != null) {
                        short[] rect;
                        int widgetX = (rect = UiForm.getBounds(7, 6))[0] + rect[2] / 2 - UiForm.cameraX - 6;
                        int widgetY = rect[1] + rect[3] - UiForm.cameraY + 6;
                        portraitWidget.x = widgetX;
                        portraitWidget.y = widgetY;
                        portraitWidget.mirror = -1;
                        drawWidget(graphics, portraitWidget);
                    }
                    CraftScreen.drawCell(graphics, 7, 3);
                    short[] nameRect = UiForm.getBounds(7, 3);
                    if (dialogLabelIndex > 0) {
                        graphics.drawImage(nameImages[dialogLabelIndex], nameRect[0] - UiForm.cameraX + 33, nameRect[1] - UiForm.cameraY + 18, 3);
                    }
                    drawDialogBoxText(graphics, 2, -1, dialogTextRect, 10441728);
                    return;
                }
                break;
            case 1:
                CraftScreen.drawHeader(graphics, 0);
                if (CraftScreen.panelReady) {
                    drawDialogBoxText(graphics, 2, -1, dialogTextRect, 16777215);
                }
                break;
            case 2:
                return;
            default:
                break;
        }
    }

    public static final void drawDialogBoxText(Graphics graphics, int maxLines, int highlightRow, int[] textBox, int shadowColor) {
        // Text starts 4 px inside the box. Lines wrap at the box's right edge and stop after
        // maxLines, leaving dialogCharEnd at the first character of the next page.
        int lineX = textBox[1] + 4;
        int lineY = textBox[2] + 4;
        int lineCount = 0;
        // A highlightRow above 0 first fills that row with colour 16711680, across the box width.
        if (highlightRow > 0) {
            graphics.setColor(16711680);
            graphics.fillRect(lineX, lineY + highlightRow * TextConfig.lineHeight, textBox[3], TextConfig.lineHeight);
        }
        graphics.setColor(dialogTextColor);
        graphics.setFont(TextConfig.defaultFont);

        for (int i = dialogCharStart; i < dialogCharEnd; i++) {
            boolean lineChangeNeed = false;
            for (int index = 0, j = 0; j < dialogSigns.length / 3; index += 3, j++) {
                if (i != dialogSigns[index + 0]) {
                    continue;
                }

                switch (dialogSigns[index + 1]) {
                    case 0:
                        lineChangeNeed = true;
                        break;

                    case 1:
                        // Type-1 signs play action param - 1 on the speaker, when there is one.
                        if (dialogTarget != null) {
                            dialogTarget.playAction(dialogSigns[index + 2] - 1);
                        }
                        break;

                    case 2: {
                        short param = dialogSigns[index + 2];
                        graphics.setColor(getDialogColor(param));
                        graphics.setFont(getDialogFont(param));
                        break;
                    }
                    case 3:
                        graphics.setColor(getDialogColor(0));
                        graphics.setFont(getDialogFont(0));
                        break;
                    default:
                        System.out.println(new StringBuffer().append("matchDialogSign():no match the dialog text sign = ").append(dialogSigns[j + 1]).toString());
                        break;
                }

                break;
            }

            char textChar = dialogText.charAt(i);

            if (lineChangeNeed || lineX + graphics.getFont().charWidth(textChar) > textBox[1] + textBox[3]) {

                lineCount++;

                lineX = textBox[1] + 4;

                lineY += TextConfig.lineHeight;

                if (lineCount >= maxLines) {
                    dialogCharEnd = i;
                    continue;
                }
            }

            savedColor = graphics.getColor();
            if (shadowColor >= 0) {
                graphics.setColor(shadowColor);
                graphics.drawChar(textChar, lineX + 1, lineY, 20);
                graphics.drawChar(textChar, lineX - 1, lineY, 20);
                graphics.drawChar(textChar, lineX, lineY + 1, 20);
                graphics.drawChar(textChar, lineX, lineY - 1, 20);
            }

            graphics.setColor(savedColor);
            graphics.drawChar(textChar, lineX, lineY, 20);
            lineX += graphics.getFont().charWidth(textChar);

            if (i == dialogText.length() - 1) {
                dialogCharEnd = dialogText.length();
            }
        }
        // The colour in effect at the end is kept in savedColor for the next page.
        savedColor = graphics.getColor();
    }

    public static final Font getDialogFont(int styleId) {
        // Column 1 of a text style row picks the font: 0 default, 1 alternate, 2 title. Any other
        // value falls back to the default.
        switch (ObjectTypes.textStyles[styleId][1]) {
            case 0:
                return TextConfig.defaultFont;
            case 1:
                return TextConfig.altFont;
            case 2:
                return TextConfig.titleFont;
            default:
                return TextConfig.defaultFont;
        }
    }

    public static final int getDialogColor(int styleId) {
        short colorIndex;
        // Column 0 picks the colour: 0 means 0xffffff, and any other value indexes
        // TextConfig.colors.
        switch (colorIndex = ObjectTypes.textStyles[styleId][0]) {
            case 0:
                return 16777215;
            default:
                return TextConfig.colors[colorIndex];
        }
    }

    public static final int getAnchor(int anchorId) {
        // Anchor id 0 maps to 20, TOP | LEFT; other ids index TextConfig.anchors.
        switch (anchorId) {
            case 0:
                return 20;
            default:
                return TextConfig.anchors[anchorId];
        }
    }

    public static final boolean playWidget(Graphics graphics, AnimSprite widget) {
        if (widget == null) {
            return false;
        }
        // Advances before drawing, then reports whether the widget has status 4. A null widget
        // reports false.
        widget.advance();
        widget.draw(graphics, null);
        if (widget.hasStatus(4)) {
            return true;
        }
        return false;
    }

    public static final void drawWidget(Graphics graphics, AnimSprite widget) {
        // Draws, then advances, then sets status 8 while the widget is on frame 0 and clears it on
        // any other frame.
        SpriteSheet.apply(ObjectTypes.images);
        if (widget == null) {
            return;
        }
        widget.draw(graphics);
        widget.advance();
        if (widget.frame != 0 && widget.frame != 0) {
            widget.clearStatus(8);
            return;
        }
        widget.setStatus(8);
    }

    private static void refreshAssets() {

        // Setup step for the script state: reapplies the scene's images.
        SpriteSheet.apply(ObjectTypes.images);
    }

    private static void endScript() {
        // Leaving the script state marks no script as active and drops pending input.
        GameState.scriptActive = false;
        Input.clear();
    }

    private static void updateScript() {

        GameState.update();
    }

    private static void drawScript(Graphics graphics) {
        drawWorld(graphics);
    }

    public final void paint(Graphics graphics) {
        // paint is the game tick. The run loop's repaint lands here each frame, and game logic
        // runs before drawing. Pause, the cheat overlay and the message box each take the whole
        // frame, checked in that order.
        if (!gameRunning) {
            return;
        }
        GameWorld.g = graphics;
        // DirectGraphics is fetched again for each Graphics object handed in.
        dg = DirectUtils.getDirectGraphics(graphics);
        MenuRenderer.timestamp = MenuRenderer.currentTime();
        if (paused) {
            updatePaused();
            drawPaused(graphics);
            return;
        }
        if (CheatOverlay.isActive()) {
            CheatOverlay.paint(graphics);
            return;
        }
        if (messageShown) {
            graphics.setColor(0);
            // The message box is 220 by 106 at 10, 106, filled through MathUtil.fillAlpha and
            // given a double border. The message is drawn centred just above y 150, and any key
            // clears it.
            MathUtil.fillAlpha(graphics, 10, 106, 220, 106, 268435456);
            graphics.setColor(16438810);
            graphics.drawRect(10, 106, 220, 106);
            graphics.drawRect(11, 107, 218, 104);
            graphics.setFont(TextConfig.defaultFont);
            graphics.drawString(messageText, 120, 150, 33);
            if (Input.pressed()) {
                messageShown = false;
                messageText = null;
            }
            return;
        }
        graphics.setFont(TextConfig.defaultFont);
        // Each case updates first and draws only if the state is unchanged; after a change,
        // nothing is drawn on that frame. State 24 has no update and only redraws, and states
        // without a case draw nothing.
        switch (state) {
            case 0:
                updateSplash();
                if (state == 0) {
                    drawSplash(graphics);
                    return;
                }
                break;
            case 1:
                updateDialog();
                if (state == 1) {
                    drawDialog(graphics);
                    return;
                }
                break;
            case 2:
                updateMainMenu();
                if (state == 2) {
                    drawMainMenu(graphics);
                    return;
                }
                break;
            case 3:
                updateLoading();
                if (state == 3) {
                    drawLoadingScreen(graphics);
                    return;
                }
                break;
            case 4:
                updateGameMenuKeys();
                if (state == 4) {
                    drawGameplay(graphics);
                    return;
                }
                break;
            case 5:
                updateReturnPrompt();
                if (state == 5) {
                    drawReturnPrompt(graphics);
                }
                break;
            case 6:
                updateEnding();
                if (state == 6) {
                    drawEnding(graphics);
                    return;
                }
                break;
            case 7:
                updatePauseMenu();
                if (state == 7) {
                    drawPauseMenu(graphics);
                    return;
                }
                break;
            case 8:
                updateQuitPrompt();
                if (state == 8) {
                    drawQuitPrompt(graphics);
                    return;
                }
                break;
            case 9:
                updateHelp();
                if (state == 9) {
                    drawHelp(graphics);
                    return;
                }
                break;
            case 10:
                updateCredits();
                if (state == 10) {
                    drawCredits(graphics);
                    return;
                }
                break;
            case 14:
                updateQuest();
                if (state == 14) {
                    drawQuest(graphics);
                    return;
                }
                break;
            case 15:
                updateDialogInput();
                if (state == 15) {
                    drawDialogScene(graphics);
                    return;
                }
                break;
            case 16:
                updateScript();
                if (state == 16) {
                    drawScript(graphics);
                    return;
                }
                break;
            case 17:
                updateCameraMove();
                if (state == 17) {
                    drawGame(graphics);
                    return;
                }
                break;
            case 18:
                updateOptionMenu();
                if (state == 18) {
                    drawOptionMenu(graphics);
                    return;
                }
                break;
            case 19:
                updateWorldState();
                if (state == 19) {
                    drawWorldState(graphics);
                    return;
                }
                break;
            case 20:
                updateCraftScreen();
                if (state == 20) {
                    drawCraftScreen(graphics);
                    return;
                }
                break;
            case 21:
                updateSoundPrompt();
                if (state == 21) {
                    drawSoundPrompt(graphics);
                    return;
                }
                break;
            case 23:
                updateDeath();
                if (state == 23) {
                    drawDeath(graphics);
                    return;
                }
                break;
            case 24:
                if (state == 24) {
                    drawSuspended(graphics);
                    return;
                }
                break;
            default:
                break;
        }
    }

    private void drawSuspended(Graphics graphics) {
        // Shows the world behind only when the previous state drew it (play, script, choice, pause
        // or craft screen); otherwise nothing is drawn.
        if (prevSceneState == 4 || prevSceneState == 16 || prevSceneState == 18 || prevSceneState == 7 || prevSceneState == 20) {
            drawWorld(graphics);
        }
    }

    public final void keyPressed(int keyCode) {
        // While the cheat overlay is open and the game is not paused, the overlay receives raw key
        // codes. Otherwise codes are mapped to Input bits unless input is locked.
        if (CheatOverlay.isActive() && !paused) {
            CheatOverlay.keyPressed(keyCode);
            return;
        }
        if (inputLocked) {
            return;
        }
        pressKey(Input.mapKey(keyCode));
    }

    public static final void pressKey(int key) {
        // Keys are bit flags. Pressing ORs the key's bit in, so several keys can be held at once,
        // and Input.onKeyState sees the whole set.
        Input.keyState |= key;
        if (DebugLog.traceKeys) {
            System.out.print("press -----> ");
        }
        Input.onKeyState(Input.keyState);
    }

    public final void keyReleased(int keyCode) {
        if (inputLocked) {
            return;
        }
        releaseKey(Input.mapKey(keyCode));
    }

    public static final void releaseKey(int key) {
        // Release clears only that key's bit.
        Input.keyState &= ~key;
        if (DebugLog.traceKeys) {
            System.out.print("release <----- ");
        }
        Input.onKeyState(Input.keyState);
    }

    public final void pointerPressed(int x, int y) {
        // The craft screen takes touches directly. In the play, script, dialog and choice states
        // the hero handles them, and every other screen turns touches into key presses.
        if (state == 20) {
            CraftScreen.pointerPressed(x, y);
            return;
        }
        if (state != 4 && state != 16 && state != 15 && state != 18) {
            handleTouch(x, y);
            return;
        }
        hero.handleTouch(x, y);
    }

    public final void pointerReleased(int x, int y) {
        // Any release clears all input, so a touch acts as a press that lasts until the finger
        // lifts.
        Input.clear();
    }

    // Translates a touch on screen into the matching key press for the current screen.
    public static final void handleTouch(int x, int y) {
        // The sound prompt has four buttons. A touch at 100, 150 falls in rectangle 2 (x 80 to
        // 120, y 145 to 175) and sends code 3. Codes passed to keyPressed go through Input.mapKey
        // like hardware keys.
        if (state == 21) {
            if (hitTest(x, y, buttonRects[0])) {
                instance.keyPressed(6);
                return;
            }
            if (hitTest(x, y, buttonRects[1])) {
                instance.keyPressed(7);
                return;
            }
            if (hitTest(x, y, buttonRects[2])) {
                instance.keyPressed(3);
                return;
            }
            if (hitTest(x, y, buttonRects[3])) {
                instance.keyPressed(4);
            }
            return;
        }
        // With the no-save message up, any touch sends code 5, and handleMenuInput closes the
        // message on any key.
        if (showNoSaveMsg) {
            instance.keyPressed(5);
            return;
        }
        // Screen buttons apply only when no confirm box is open and the return prompt is not
        // showing. Otherwise the touch is checked against the two confirm buttons at the end.
        if (!showDeleteConfirm && !showContinueConfirm && state != 5) {
            if (state == 2) {
                if (hitTest(x, y, buttonRects[4])) {
                    instance.keyPressed(5);
                    return;
                }
                if (hitTest(x, y, buttonRects[5])) {
                    instance.keyPressed(3);
                    return;
                }
                if (hitTest(x, y, buttonRects[6])) {
                    instance.keyPressed(4);
                }
                return;
            }
            if (state == 9) {
                if (hitTest(x, y, buttonRects[9])) {
                    instance.keyPressed(7);
                    return;
                }
                if (hitTest(x, y, buttonRects[10])) {
                    instance.keyPressed(3);
                    return;
                }
                if (hitTest(x, y, buttonRects[11])) {
                    instance.keyPressed(4);
                }
                return;
            }
            if (state == 10) {
                if (hitTest(x, y, buttonRects[12])) {
                    instance.keyPressed(7);
                }
                return;
            }
            if (state == 8) {
                if (hitTest(x, y, buttonRects[13])) {
                    instance.keyPressed(6);
                    return;
                }
                if (hitTest(x, y, buttonRects[14])) {
                    instance.keyPressed(7);
                }
                return;
            }
            if (state == 23) {
                instance.keyPressed(5);
                return;
            }
            // The intro and ending screens accept only rectangle 1, which sends code 7.
            if (state != 1 && state != 6) {
                return;
            }
            if (hitTest(x, y, buttonRects[1])) {
                instance.keyPressed(7);
            }
            return;
        }
        if (hitTest(x, y, buttonRects[7])) {
            instance.keyPressed(6);
            return;
        }
        if (hitTest(x, y, buttonRects[8])) {
            instance.keyPressed(7);
        }
    }

    public static final boolean hitTest(int x, int y, int[] rect) {
        // Edges are inclusive: rectangle {0, 275, 45, 45} accepts x 0 to 45 and y 275 to 320, 46
        // px each way.
        if (rect[0] <= x && rect[2] + rect[0] >= x && rect[1] <= y && rect[3] + rect[1] >= y) {
            return true;
        }
        return false;
    }

    public final void run() {
        while (gameRunning) {
            // Fixed 50 ms frame. The deadline is set before the work, and repaint plus
            // serviceRepaints run paint to completion; then the thread yields until the deadline.
            // A frame that overruns starts the next one at once, with no catch-up.
            long nextFrame = System.currentTimeMillis() + 50L;
            Input.poll();
            try {
                repaint();
                // CheatOverlay can end the loop; the MIDlet is then destroyed as it is after
                // gameRunning is cleared.
                if (CheatOverlay.shouldExit()) {
                    break;
                }
                serviceRepaints();
            } catch (Exception e) {
                // An exception in a frame is kept for the pause overlay, and the loop carries on.
                errorMessage = e.toString();
            }
            while (nextFrame > System.currentTimeMillis()) {
                Thread.yield();
            }
        }
        CMIDlet.instance.notifyDestroyed();
    }

    public static final void fillScreen(Graphics graphics, int color) {
        // Also resets the clip to the whole screen, which later drawing relies on after text
        // routines have narrowed it.
        graphics.setColor(color);
        graphics.setClip(0, 0, 240, 320);
        graphics.fillRect(0, 0, 240, 320);
    }

    private static int runLoadStep() {

        // One stage per call, each call adding 1 to loadStage, so a full load takes 100 calls. The
        // resource list read at stage 25 is what stage 59 loads, and the tile map from stage 15 is
        // in place before the session starts.
        long preMem = 0L;
        if (loadStage == 1) {

            if (loadStage == 1) {

                // Stage 1 unloads the old scene while keeping shared images and animations
                // (unloadAll is false). It then frees only the sprite sheets that the previous
                // scene lists for release.
                unloadScene(false);
                if (prevSceneId != -1) {
                    releaseList = SpriteSheet.getReleaseList(prevSceneId);
                    SpriteSheet.release(releaseList, ObjectTypes.animations, ObjectTypes.images);
                }
                System.gc();
            }
        } else if (loadStage == 15) {

            // Free-memory readings before and after each heavy stage print an approximate size in
            // kilobytes, dividing by 1023.
            preMem = Runtime.getRuntime().freeMemory();

            TileMap tileMap = TileMap.getInstance();
            tileMap.load(sceneId, "m");
            mapManager = new MapRenderer(tileMap);

            System.out.println((new StringBuffer().append("Map Mem  :").append((preMem - Runtime.getRuntime().freeMemory()) / 1023L).append("k").toString()));
            GameState.loadScene(sceneId);
        } else if (loadStage == 25) {

            sceneResources = SpriteSheet.getSceneResources(sceneId);

        } else if (loadStage == 59) {

            preMem = Runtime.getRuntime().freeMemory();

            SpriteSheet.load("ab", sceneResources, ObjectTypes.animations, ObjectTypes.images);

            SpriteSheet.apply(ObjectTypes.images);

            loadStage = 59;

            System.out.println(new StringBuffer().append("Animation Mem  :").append((preMem - Runtime.getRuntime().freeMemory()) / 1023L).append("k").toString());

        } else if (loadStage == 80) {

            preMem = Runtime.getRuntime().freeMemory();

            // Stage 80 reads the scene's actor table and flags, copies the flags into levelType
            // and resets the map bounds for this scene.
            actorTable.loadScene(sceneId);
            levelType = ObjectTypes.flags;

            MapRenderer.resetBounds(sceneId);

            System.out.println(new StringBuffer().append("Scenes+Script Mem  :").append((preMem - Runtime.getRuntime().freeMemory()) / 1023L).append("k").toString());
        }
        loadStage++;
        return loadStage;
    }

    public static final boolean hasFlag(byte mask) {
        // True when any bit of mask is set in the scene flags loaded at stage 80.
        if ((ObjectTypes.flags & mask) != 0) {
            return true;
        }
        return false;
    }

    public static final void unloadScene(boolean unloadAll) {
        // Drops the actor records and the per-actor slot and sector tables, so actor lookups must
        // not run again until another scene is loaded and a session started.
        ObjectTypes.actorData = null;
        ObjectTypes.actorOffsets = null;

        actorSlotOf = null;
        sectorStamp = null;

        // The map data is released whenever a renderer exists, and unloadAll is passed on to
        // decide how much of it goes.
        if (mapManager != null) {
            MapRenderer.map.release(unloadAll);
        }

        unloadResources(unloadAll);

        ObjectTypes.cutsceneLengths = null;
        ObjectTypes.cutsceneSizes = null;
        ObjectTypes.cutsceneActors = null;
        ObjectTypes.cutsceneData = null;

        // Cutscene indices go back to -1, so no cutscene counts as running.
        activeAnimIndex = -1;
        animFrame = -1;
        animActorId = -1;

        GameState.scripts = null;
        GameState.conditions = null;
        GameState.texts = null;

        if (CraftScreen.dragSprite != null) {
            CraftScreen.dragSprite.release();
            CraftScreen.dragSprite = null;
        }

        // The boss bar leaves with the scene's boss, also after a death mid-fight.
        Settings.hideHpBar();
        MenuRenderer.clearOverlay();
        System.gc();
    }

    public static final void unloadResources(boolean unloadAll) {
        // Only a full unload releases every animation, every image and the tile cache. A partial
        // unload keeps them, and the next scene's loader frees just the previous scene's release
        // list.
        if (unloadAll) {
            for (int i = 0; i < ObjectTypes.animationCount; i++) {
                if (ObjectTypes.animations[i] != null) {
                    ObjectTypes.animations[i].release();
                    ObjectTypes.animations[i] = null;
                    System.out.println(new StringBuffer().append("DEBUG >>\u3000realse animation[").append(i).append("].").toString());
                }
            }

            for (int i = 0; i < ObjectTypes.images.length; i++) {
                if (ObjectTypes.images[i] != null) {
                    ObjectTypes.images[i].release();
                    ObjectTypes.images[i] = null;
                }
            }
            TileMap.cache = null;
        }
    }

    public static final short getActorTypeId(int actorId) {

        // Word 0 of an actor record holds its type id. Negative ids return -1, and ids past the
        // offset table fall back to word 0 of the first record.
        if (actorId < 0) {
            return -1;
        }

        if (actorId >= ObjectTypes.actorOffsets.length) {
            return ObjectTypes.actorData[0];
        }

        return ObjectTypes.actorData[0 + ObjectTypes.actorOffsets[actorId]];
    }

    public static final void setActorClass(int actorId) {
        // Looks up the class through the record's type, so the next createActor with a negative id
        // builds that class.
        pendingActorClass = ObjectTypes.typeIds[getActorTypeId(actorId)];
    }

    public static final Entity createActor(int actorId, boolean ignoreRequirement) {
        // Checks that a free slot exists and that the record is not already live, then fills the
        // free head slot. If init refuses, the slot stays on the free list and null is returned.
        DebugLog.check((freeHead >= 0), "No available actor shells!");
        DebugLog.check((actorId < 0 || actorSlotOf[actorId] < 0), new StringBuffer().append("actor #").append(actorId).append(" has been already activated.").toString());

        short actorSlot = (short) freeHead;

        allocateActor(actorId, actorSlot, ignoreRequirement);
        if (actorSlot < 0) {
            return null;
        }

        if (actors[actorSlot].init(actorSlot, actorId, ignoreRequirement)) {

            if (actorId >= 0) {
                actorSlotOf[actorId] = actorSlot;
            }

            // move the slot from the free list to the head of the active list
            freeHead = nextActor[actorSlot];

            if (freeHead >= 0) {
                prevActor[freeHead] = -1;
            }
            // Insertion at the head: with active list 3 → 7 and free list 5 → 6, creating into
            // slot 5 gives active list 5 → 3 → 7 and free list 6.
            nextActor[actorSlot] = activeHead;
            if (activeHead >= 0) {
                prevActor[activeHead] = actorSlot;
            }

            activeHead = actorSlot;

            DebugLog.onActorActivated();
            return actors[actorSlot];
        }
        return null;
    }

    public static final void allocateActor(int actorId, int actorSlot, boolean ignoreRequirement) {
        // A negative actorId has no record, so such an actor is built only with ignoreRequirement
        // set, using pendingActorClass.
        if (actorId < 0 && !ignoreRequirement) {
            return;
        }

        int classId;

        if (actorId >= 0) {
            short recordFlags;

            // Bit 2 of record word 2 blocks creation unless ignoreRequirement is set.
            // updateActorVisibility clears that bit again, on leaving the view, for records that
            // also carry 0x40.
            if (((recordFlags = ObjectTypes.actorData[2 + ObjectTypes.actorOffsets[actorId]]) & 2) != 0 && !ignoreRequirement) {
                return;
            }
            short actorTypeId = ObjectTypes.actorData[0 + ObjectTypes.actorOffsets[actorId]];
            classId = ObjectTypes.typeIds[actorTypeId];
        } else {
            classId = pendingActorClass;
        }

        if (classId < 0) {
            DebugLog.log("ClassID 不存在 ");
            return;
        }

        // Class ids map to an Entity subclass. Ids outside these lists get a plain Entity, except
        // that a slot already holding the hero keeps it.
        switch (classId) {

            case 3:
            case 7:
            case 8:
            case 9:
            case 204:
            case 213:
            case 300:
            case 701:
            case 705:
            case 721:
            case 722:
            case 725:
            case 726:
            case 727:
            case 1000:
                actors[actorSlot] = new Enemy();
                break;

            case 4:
            case 106:
            case 998:
                actors[actorSlot] = new AttackAI();
                break;

            case 5:
            case 100:
            case 101:
            case 102:
            case 105:
            case 107:
            case 301:
            case 801:
            case 999:
                actors[actorSlot] = new EnemyCharacter();
                break;

            case 60:
            case 61:
            case 62:
                actors[actorSlot] = new SupportAI();
                break;

            default:
                if (actors[actorSlot] != hero) {
                    actors[actorSlot] = new Entity();
                }
                break;
        }

        // Every new shell starts with linkId -1, and the pending class is used up here.
        actors[actorSlot].linkId = -1;
        if (pendingActorClass >= 0) {
            pendingActorClass = -1;
        }
    }

    public static final Entity releaseActor(int actorSlot) {
        int actorId;
        DebugLog.check(((actorId = actors[actorSlot].actorId) < 0 || GameWorld.actorSlotOf[actorId] >= 0), new StringBuffer().append("actor ").append(actorId).append(" has not been activated yet.").toString());

        // canRelease can refuse, leaving the actor live and returning null. Otherwise the slot is
        // cut out of the active list, with activeHead fixed when it was first, and pushed onto the
        // free list. Example: with active 5 → 2 → 0 and free list 9, releasing 2 gives active 5 →
        // 0 and free 2 → 9.
        if (actors[actorSlot].canRelease()) {

            if (actorId >= 0) {

                GameWorld.actorSlotOf[actorId] = -1;
            }

            if (prevActor[actorSlot] >= 0) {
                nextActor[prevActor[actorSlot]] = nextActor[actorSlot];
            } else {
                activeHead = nextActor[actorSlot];
            }
            if (nextActor[actorSlot] >= 0) {
                prevActor[nextActor[actorSlot]] = prevActor[actorSlot];
            }
            prevActor[actorSlot] = -1;

            nextActor[actorSlot] = freeHead;

            if (freeHead >= 0) {
                prevActor[freeHead] = actorSlot;
            }
            freeHead = actorSlot;

            DebugLog.activeActorCount--;
            if (DebugLog.enabled) {
                DebugLog.log((new StringBuffer().append(" -- _active_actors_count ").append(DebugLog.activeActorCount).toString()));
            }

            return GameWorld.actors[actorSlot];
        }
        return null;
    }

    public static final Entity getOrActivateActor(int actorId) {
        // Creates and activates the actor when it has no slot, ignoring the record's creation
        // block. Returns null only when creation fails.
        if (actorSlotOf[actorId] < 0) {
            Entity entity = createActor(actorId, true);
            if (entity == null) {
                return null;
            }
            entity.activate();
        }

        return actors[actorSlotOf[actorId]];
    }

    public static final void drawScene(Graphics graphics) {

        // Draws the map first at the camera position, then background effects, then the actors
        // sorted by depth, and last the HUD and health bar.
        SpriteSheet.apply(ObjectTypes.images);

        mapManager.paint(graphics, Camera.cameraX, Camera.cameraY);

        MenuRenderer.drawBackground(graphics);

        drawActors(graphics);

        drawSceneOverlay(graphics);
    }

    public static final void drawActors(Graphics graphics) {
        int drawListHead = -1;
        for (int actorIdx = activeHead; actorIdx >= 0; actorIdx = nextActor[actorIdx]) {
            // Only actors passing this event test join the draw list. Each is appended at the tail
            // in active-list order: the loop walks to the current end, and the new node then ends
            // the list.
            if (actors[actorIdx].testEvent(-2147483640)) {

                int insertPos = drawListHead;
                int lastNode = -1;
                for (; insertPos >= 0; insertPos = drawNext[insertPos]) {
                    lastNode = insertPos;
                }
                if (lastNode < 0) {
                    drawListHead = actorIdx;
                } else {
                    drawNext[lastNode] = actorIdx;
                }

                drawNext[actorIdx] = insertPos;
            }
        }

        // sortedActors starts as a copy of the slot array. Entries are swapped among the slot
        // positions the draw list visits, so lower depth ends up at earlier positions and is
        // painted first.
        for (int i = 0; i < GameWorld.actors.length; i++) {
            sortedActors[i] = GameWorld.actors[i];
        }
        // sort by depth so nearer actors are painted later
        for (int i = drawListHead; i >= 0; i = drawNext[i]) {

            for (int j = i; j >= 0; j = drawNext[j]) {

                if (sortedActors[j].depth < sortedActors[i].depth) {
                    Entity tmp = sortedActors[j];
                    sortedActors[j] = sortedActors[i];
                    sortedActors[i] = tmp;
                }
            }

        }

        // The last EnemyCharacter in state 3 and the last AttackAI on the draw list are skipped in
        // the main pass and painted after all others, so they appear on top.
        int heldCharacterSlot = -1;
        int heldAttackSlot = -1;
        updateCursor = drawListHead;
        for (; updateCursor >= 0; updateCursor = drawNext[updateCursor]) {
            if (sortedActors[updateCursor] instanceof EnemyCharacter && sortedActors[updateCursor].state == 3) {
                heldCharacterSlot = updateCursor;
            }
            if (sortedActors[updateCursor] instanceof AttackAI) {
                heldAttackSlot = updateCursor;
            }
        }

        for (updateCursor = drawListHead; updateCursor >= 0; updateCursor = drawNext[updateCursor]) {
            if (heldCharacterSlot == updateCursor || updateCursor == heldAttackSlot) {
                continue;
            }
            sortedActors[updateCursor].paint(graphics);
        }

        if (heldCharacterSlot >= 0) {
            sortedActors[heldCharacterSlot].paint(graphics);
        }
        if (heldAttackSlot >= 0) {
            sortedActors[heldAttackSlot].paint(graphics);
        }
    }

    public static final void updateScene() {
        // Actor visibility and updates come first. Then either the cutscene advances, which drives
        // the camera itself, or the camera updates: with false during a pan (state 17), otherwise
        // with true only while no scripted moves are running.
        updateActorVisibility();

        if (activeAnimIndex >= 0) {
            updateAnimation();
        } else if (state == 17) {
            Camera.updateCamera(false);
        } else {
            Camera.updateCamera(GameState.movingActors <= 0);
        }
        // The map view follows the camera each frame; firstFrame is passed once and then cleared.
        mapManager.updateView(Camera.cameraX, Camera.cameraY, firstFrame);

        firstFrame = false;
    }

    private static void clearActorTable() {
        for (int i = 0; i < actors.length; i++) {
            // Every slot gets a fresh Entity. The hero is created only once, kept between sessions
            // with its sprite dropped, and placed in slot 0.
            actors[i] = new Entity();

            if (actors[i].sprite != null) {
                actors[i].sprite.release();
                actors[i].sprite = null;
            }
        }

        if (hero == null) {
            hero = new HeroPlayer();
        }
        hero.sprite = null;
        actors[0] = hero;
    }

    private static void initActorLinks() {

        if (DebugLog.enabled) {
            DebugLog.activeActorCount = 0;
        }

        // All 60 slots are chained into the free list 0 → 1 → … → 59 in both directions, and the
        // active list starts empty.
        for (int i = 0; i < 60; i++) {
            nextActor[i] = i + 1;
            prevActor[i] = i - 1;

            actors[i].linkId = -1;
        }

        prevActor[0] = -1;

        nextActor[59] = -1;

        activeHead = -1;

        freeHead = 0;
    }

    private static void updateActorVisibility() {
        // Two passes. The first decides, for every actor record from the last to the first,
        // whether it should be live. The second updates every live actor once.
        long viewMask = computeSectorMask(Camera.viewRect);

        for (int actorId = ObjectTypes.actorCount - 1; actorId >= 0; actorId--) {
            short recordFlags;
            // An actor is live when bit 4 of record word 2 is set (always active), or when its
            // sector mask shares a sector with the view and its record rectangle overlaps the view
            // rectangle. The sector test is a cheap bitwise AND done alongside the rectangle
            // check.
            int alwaysActive = ((recordFlags = ObjectTypes.actorData[2 + ObjectTypes.actorOffsets[actorId]]) & 4) == 4 ? 1 : 0;

            int inSector = (sectorStamp[actorId] & viewMask) != 0L ? 1 : 0;

            boolean inRect = MathUtil.overlaps(Camera.viewRect, readActorRect(actorId, Entity.scratchRect));
            int normalVisible = (alwaysActive == 0 && (inSector == 0 || !inRect)) ? 0 : 1;
            int outOfView = (normalVisible == 0) ? 1 : 0;

            short actorSlot = actorSlotOf[actorId];

            if (normalVisible != 0) {
                Entity entity;
                // Newly visible records are created with their creation block respected and then
                // activated. Records leaving the view are released and deactivated.
                if (actorSlot < 0 && (entity = createActor(actorId, false)) != null) {
                    entity.activate();
                }
            } else if (outOfView != 0) {
                Entity entity;
                if (actorSlot >= 0 && (entity = releaseActor(actorSlot)) != null) {
                    entity.deactivate();
                }

                // When both bits 0x40 and 2 are set (0x42 = 66), bit 2 is cleared on leaving the
                // view, so the record can be created the next time it comes into view.
                if ((recordFlags & 0x42) == 66) {
                    Entity.setActorData(actorId, 2, recordFlags & ~2);
                }
            }
        }

        int cutscenePlaying = (animFrame >= 0 && activeAnimIndex >= 0) ? 1 : 0;
        // updateCursor is read before each actor runs, because an actor may release its own slot.
        for (int i = activeHead; i >= 0; i = updateCursor) {

            updateCursor = nextActor[i];
            Entity entity = actors[i];
            // Cutscene actors play their steps, and scripted movers and actors follow their move
            // or action. When GameState.updateMoves or updateActions returns false while the wait
            // actor is blocking, the pass ends and the script state takes over.
            if (cutscenePlaying != 0 && entity.cutsceneIndex >= 0) {
                entity.animate();
                entity.playCutscene();
            } else if (GameState.movingActors > 0 && entity.moving && state != 19) {

                entity.animate();
                entity.updateMove();
                if (!GameState.updateMoves() && GameState.waitActor != null && GameState.waitActor.blocking) {
                    changeScene(16);
                    return;
                }
            } else if (GameState.actingActors > 0 && entity.acting && state != 19) {

                entity.updateAction();
                if (!GameState.updateActions() && GameState.waitActor != null && GameState.waitActor.blocking) {
                    changeScene(16);
                    return;
                }
            } else {
                if (!EnemyCharacter.paused || !(entity instanceof EnemyCharacter)) {
                    entity.animate();
                }

                if (state == 17) {
                    entity.think();
                    entity.update();
                } else {
                    // While scripted moves or actions are pending, the pass stops at the hero, so
                    // the hero and every actor after it on the list skip think and update.
                    if ((GameState.actingActors > 0 || GameState.movingActors > 0) && entity == hero) {
                        return;
                    }
                    entity.think();
                    entity.update();

                    // In the script state the pass ends after the first actor handled in this
                    // branch, and the camera is not re-centred.
                    if (state == 16) {
                        return;
                    }
                    // Otherwise the camera follows Camera.target, or the hero when no target is
                    // set. During a pan (state 17), actors update but the camera is left to the
                    // pan.
                    if (Camera.target != null) {
                        Camera.target.centerCamera();
                    } else if (hero == entity) {
                        hero.centerCamera();
                    }
                }
            }
        }
    }

    // Builds a bit mask of the map sectors (256 px cells) covered by the rectangle.
    public static final long computeSectorMask(short[] rect) {
        // The bit index is row times column count plus column, within the 64 bits of a long.
        // Example: a 1024 by 512 px map has 4 columns and 2 rows. Rect 300, 100, 600, 300 covers
        // columns 1 to 2 and rows 0 to 1, giving bits 1, 2, 5 and 6, a mask of 0x66.
        long mask = 0L;
        int lastColumn = (MapRenderer.map.pixelWidth - 1) >> 8;
        int lastRow = (MapRenderer.map.pixelHeight - 1) >> 8;
        // rect is left, top, right, bottom (indices 0..3), as read by readActorRect.
        int right;
        if ((right = rect[2] >> 8) > lastColumn) {
            right = lastColumn;
        }
        int bottom;
        if ((bottom = rect[3] >> 8) > lastRow) {
            bottom = lastRow;
        }
        int top;
        if ((top = rect[1] >> 8) < 0) {
            top = 0;
        }
        int left;
        if ((left = rect[0] >> 8) < 0) {
            left = 0;
        }
        int rowWidth = lastColumn + 1;
        long rowBit = 1L << top * rowWidth;
        for (; top <= bottom; top++) {
            for (int x = left; x <= right; x++) {
                mask |= rowBit << x;
            }
            rowBit <<= rowWidth;
        }

        return mask;
    }

    /**
     * Copies record words 10..13 into buffer and returns it; callers pass the shared
     * Entity.scratchRect, so the result is overwritten by the next call.
     */
    public static final short[] readActorRect(int actorId, short[] buffer) {
        System.arraycopy(ObjectTypes.actorData, ObjectTypes.actorOffsets[actorId] + 10, buffer, 0, 4);

        return buffer;
    }

    public static final int findActorGroup(int actorId) {
        // Returns the first cutscene group that lists the actor, or -1 when none does.
        for (int group = 0; group < ObjectTypes.cutsceneCount; group++) {
            for (int member = 0; member < ObjectTypes.cutsceneSizes[group]; member++) {
                if (ObjectTypes.cutsceneActors[group][member] == actorId) {
                    return group;
                }
            }
        }

        return -1;
    }

    public static final void startAnimation() {
        // Clears every active actor's cutscene index, then gives each member of cutscene
        // activeAnimIndex its position in the group, activating it if needed, and plays its first
        // step. animActor must already be set, because its parameter 16399 decides whether
        // MenuRenderer.setBars(0) runs (values 0 and 1).
        for (int i = activeHead; i >= 0; i = nextActor[i]) {
            actors[i].cutsceneIndex = -1;
        }

        animFrame = 0;
        animSubFrame = 0;

        for (int n = 0; n < ObjectTypes.cutsceneSizes[activeAnimIndex]; n++) {
            Entity actor;

            (actor = getOrActivateActor(ObjectTypes.cutsceneActors[activeAnimIndex][n])).cutsceneIndex = n;
            actor.cutsceneStep = 0;

            actor.playCutscene();
        }

        if (animActor.getParam(16399) == 0 || animActor.getParam(16399) == 1) {
            MenuRenderer.setBars(0);
        }
    }

    /**
     * Ends the cutscene and disables the actor recorded in animActorId, looking up its slot by
     * that id.
     */
    public static final void endAnimation() {

        // animActorId must hold a valid actor id here, since its slot is looked up directly;
        // MenuRenderer.setBars(3) runs for every cutscene end.
        activeAnimIndex = -1;
        animFrame = -1;
        animSubFrame = -1;

        short slot;
        if ((slot = actorSlotOf[animActorId]) >= 0) {
            actors[slot].remove(false);
        }

        animActorId = -1;
        animActor = null;

        MenuRenderer.setBars(3);
        // If the hero took part, it stops, returns to action 0, keeps only the flag bits in
        // 0x300000ff and receives an event.
        if (hero.cutsceneIndex >= 0) {
            hero.stopMoving();
            hero.playAction(0, -1, true);
            hero.flags &= 0x300000ff;
            hero.raiseEvent(1077936128);
        }
    }

    public static final void skipAnimation() {
        // Runs whole scene updates in a loop until the cutscene ends, finishing the rest of it
        // within one frame. Each updateScene advances animFrame by one, or by one per three calls
        // in slow motion.
        while (activeAnimIndex >= 0 && animFrame >= 0) {
            updateScene();
        }
    }

    public static final void skipCutscene(boolean allowed) {
        // Skipping needs an anim actor whose parameter 16399 is 0, a cutscene running at the start
        // of the frame, and the key with mask 4096.
        if (animActor != null && animActor.getParam(16399) == 0 && allowed && Input.isPressed(4096)) {
            skipAnimation();
        }
    }

    public static final void updateAnimation() {
        if (animFrame < 0) {
            startAnimation();
            return;
        }

        // Normal speed advances one frame per call. Slow motion advances one frame every third
        // call, as animSubFrame counts 1, 2, 3 and the frame steps on multiples of 3.
        if (MenuRenderer.slowMotion) {
            animSubFrame++;
            if (animSubFrame % 3 == 0) {
                animFrame++;
            }
        } else {
            animSubFrame += 3;
            animFrame++;
        }

        // When the frame count reaches the cutscene length, the cutscene ends; in state 19 the
        // game goes back to the state that opened it.
        if (animFrame >= ObjectTypes.cutsceneLengths[activeAnimIndex]) {
            endAnimation();
            if (state == 19) {
                changeScene(prevSceneState);
                return;
            }
        } else if (animActor.getParam(16399) != 2 && animActor.getParam(16399) != 1) {
            Camera.targetX = animActor.posX >> 8;
            Camera.targetY = animActor.posY >> 8;

            if (animActor.cutsceneStep == 0) {
                Camera.updateCamera(true);
                return;
            }
            Camera.updateCamera(false);
        } else {
            Camera.updateCamera(true);

            if (animActor.getParam(16399) == 1) {
                hero.centerCamera();
                return;
            }
        }
    }

    /**
     * Leaves the current scene for another. The entry point, facing and entryScripted are kept for
     * changeSceneByMode mode 2 once loading ends.
     */
    public static final void enterScene(int destScene, int destX, int destY, int entryFace, boolean scripted) {
        entryX = destX;
        entryY = destY;
        entryFacing = entryFace;
        entryScripted = scripted;
        sceneMode = 2;

        // The live actors' positions and states are written into their records first. The
        // persistent ones are then copied into savedActorStates under the old sceneId, before
        // loadScene changes it.
        saveActorStates();

        saveLoadedActorStates(sceneId);

        loadScene(destScene);
    }

    public static final void loadScene(int newSceneId) {
        // prevSceneId keeps the old scene so that load stage 1 can free its sprite sheets.
        prevSceneId = sceneId;
        sceneId = newSceneId;

        changeScene(3);
    }

    static final void saveActorStates() {
        for (int i = activeHead; i >= 0; i = nextActor[i]) {
            Entity actor;
            // For actors passing this event test, record words 2, 8, 9, 7 and 3 receive the mode
            // data, pixel x and y (fixed-point >> 8), facing and state. restoreSavedActors maps
            // the same words back.
            if ((actor = actors[i]) != null && actor.testEvent(-2147483628)) {

                Entity.setActorData(actor.actorId, 2, actor.modeData);

                Entity.setActorData(actor.actorId, 8, actor.posX >> 8);

                Entity.setActorData(actor.actorId, 9, actor.posY >> 8);

                Entity.setActorData(actor.actorId, 7, actor.facing);

                Entity.setActorData(actor.actorId, 3, actor.state);
            }
        }
    }

    /**
     * For actors with both bits 4 and 0x10 in record word 2, stores the record words listed by
     * Entity.getSaveKeys, then the listed attributes of the actor when it is active, under a key
     * for this scene; an existing entry with the same key is replaced.
     */
    public static final void saveLoadedActorStates(int sceneId) {

        for (int i = ObjectTypes.actorCount - 1; i >= 0; i--) {
            short recordFlags;
            int isSaved;
            byte[][] saveDataKeys;
            if ((isSaved = ((recordFlags = ObjectTypes.actorData[2 + ObjectTypes.actorOffsets[i]]) & 4) == 4 && (recordFlags & 0x10) == 16 ? 1 : 0) != 0 && (saveDataKeys = Entity.getSaveKeys()) != null) {
                if (saveDataKeys.length != 2) {
                    System.out.println("ERROR: , 获得保存信息出错！约定返回为2维数组");
                } else {
                    // Entity.getSaveKeys returns two lists: record word indices, read as unsigned
                    // bytes, and stat indices. The array is sized for both even when the actor is
                    // not live, in which case the stat part stays 0. For example, keys {2, 8, 9}
                    // and {0} give four ints.
                    int firstLength = saveDataKeys[0] == null ? 0 : saveDataKeys[0].length;
                    int[] saveData = new int[firstLength + (saveDataKeys[1] == null ? 0 : saveDataKeys[1].length)];
                    int n = 0;
                    if (saveDataKeys[0] != null) {
                        for (int j = 0; j < firstLength; j++) {
                            saveData[n++] = ObjectTypes.actorData[(saveDataKeys[0][j] & 0xff) + ObjectTypes.actorOffsets[i]];
                        }
                    }
                    if (saveDataKeys[1] != null && actorSlotOf[i] >= 0) {
                        for (int j = 0; j < saveDataKeys[1].length; j++) {
                            saveData[n++] = actors[actorSlotOf[i]].stats[saveDataKeys[1][j]];
                        }
                    }

                    saveActorData(0, sceneId, i, saveData);
                }
            }
        }
    }

    // Key layout: 2 bits category, 6 bits scene id, 24 bits index.
    public static final int packSaveKey(int category, int sceneId, int index) {
        // Example: category 0, scene 5 and index 12 give (5 << 24) | 12 = 83886092. Scene ids
        // above 63 and indexes above 16777215 are masked, and category 2 or 3 makes the int
        // negative. restoreSavedActors recovers the fields with the same shifts and masks.
        return ((category & 3) << 30) | ((sceneId & 0x3f) << 24) | (index & 0xffffff);
    }

    public static final void saveActorData(int category, int saveSceneId, int uniqueId, int[] saveData) {
        // A second save under the same key replaces the first.
        savedActorStates.put(String.valueOf(packSaveKey(category, saveSceneId, uniqueId)), saveData);
    }

    private static final void restoreSavedActors(int sceneId) {

        Enumeration keys = savedActorStates.keys();
        while (keys.hasMoreElements()) {

            String dataKey;
            int packedKey;

            // Keys are decimal strings, so each one is parsed back and kept only if its scene bits
            // match. Only category 0 entries are applied.
            if (sceneId != ((packedKey = Integer.parseInt(dataKey = (String) keys.nextElement())) >> 24 & 0x3f)) {
                continue;
            }

            int category = packedKey >> 30 & 3;
            int index = packedKey & 0xffffff;
            int[] saveData = (int[]) savedActorStates.get(dataKey);

            switch (category) {

                case 0: {
                    if (actorSlotOf[index] < 0) {
                        System.out.println((new StringBuffer().append("永久性对象没有全局激活，actorId = ").append(index).toString()));
                        return;
                    }
                    Entity actor;
                    byte[][] saveDataKeys;
                    if ((actor = GameWorld.actors[actorSlotOf[index]]) != null && actor.testEvent(-2147483628) && (saveDataKeys = Entity.getSaveKeys()) != null) {

                        int n = 0;
                        if (saveDataKeys[0] != null) {
                            int length = saveDataKeys[0].length;
                            for (int k = 0; k < length; k++) {
                                // Each saved record word is written back. Words 2, 8, 9, 7 and 3
                                // are also pushed into the live actor: positions are shifted back
                                // into 1/256 pixel units, and facing and state go through
                                // setFacing and setBehavior.
                                int stateData = saveData[n++];

                                Entity.setActorData(actor.actorId, saveDataKeys[0][k], stateData);

                                if (saveDataKeys[0][k] == 2) {
                                    actor.modeData = stateData;
                                } else if (saveDataKeys[0][k] == 8) {
                                    actor.posX = stateData << 8;
                                } else if (saveDataKeys[0][k] == 9) {
                                    actor.posY = stateData << 8;
                                } else if (saveDataKeys[0][k] == 7) {
                                    actor.facing = stateData;
                                    actor.setFacing(actor.facing);
                                } else if (saveDataKeys[0][k] == 3) {
                                    actor.state = stateData;
                                    actor.setBehavior(actor.state);
                                }
                            }
                        }

                        // An actor that passes this event test after the restore is removed, and
                        // its saved stats are not applied.
                        if (actor.testEvent(-2147483520)) {
                            actor.remove(false);
                            continue;
                        }

                        if (saveDataKeys[1] != null) {
                            int length = saveDataKeys[1].length;
                            for (int k = 0; k < length; k++) {
                                actor.stats[saveDataKeys[1][k]] = saveData[n++];
                            }
                        }

                        System.out.println((new StringBuffer().append("更改对象，actorID = ").append(actor.actorId).toString()));
                    }
                    continue;
                }
                default:
                    continue;
            }
        }
    }

    public static final void loadChooseImages() {
        // Each image set is loaded only when missing, so repeated loading screens reuse them. num1
        // to num6 go to indexes 0 to 5.
        if (chooseImage == null) {
            chooseImage = MathUtil.loadImage("choose");
        }
        if (numberImages == null) {
            numberImages = new Image[6];
        }
        if (numberImages[0] == null) {
            for (int i = 1; i <= 6; i++) {
                numberImages[i - 1] = MathUtil.loadImage(new StringBuffer().append("num").append(i).toString());
            }
        }
        if (borderImages == null) {
            borderImages = new Image[4];
        }
        if (borderImages[0] == null) {
            borderImages[0] = MathUtil.loadImage("border");
            int w = borderImages[0].getWidth();
            int h = borderImages[0].getHeight();
            // The copies use the MIDP Sprite transform codes 6, 5 and 7: rotations by 270 and 90
            // degrees, and a mirror rotated by 90 degrees.
            borderImages[1] = Image.createImage(borderImages[0], 0, 0, w, h, 6);
            borderImages[2] = Image.createImage(borderImages[0], 0, 0, w, h, 5);
            borderImages[3] = Image.createImage(borderImages[0], 0, 0, w, h, 7);
        }
    }

    public static final void drawSceneOverlay(Graphics graphics) {
        // The HUD is hidden in scene 1 and on the craft screen, while Settings.drawHpBar is called
        // on every draw.
        if (sceneId != 1 && state != 20) {
            CraftScreen.paintHud(graphics);
        }
        Settings.drawHpBar(graphics);
    }

    public static final void resetGameState() {
        // Start of a new game. All script variables and quest states go to 0 and per-scene actor
        // snapshots are dropped. The two starting skill items are rebuilt from entries 3 and 5 of
        // ItemData.startSlots[1].
        for (int i = 0; i < GameState.vars.length; i++) {
            GameState.vars[i] = 0;
        }

        for (int i = 0; i < QuestTable.all.length; i++) {
            if (QuestTable.all[i] != null) {
                QuestTable.all[i].status = 0;
            }
        }
        savedActorStates.clear();

        RecordManager.startSkillItems[0] = Item.create(2, ItemData.startSlots[1][3]);
        RecordManager.startSkillItems[1] = Item.create(2, ItemData.startSlots[1][5]);
    }

    private static void releaseMenuImages() {
        // Leaving the craft screen drops its two button images.
        okButtonImage = null;
        noButtonImage = null;
        System.gc();
    }

    private static void updateCraftScreen() {
        CraftScreen.update();
    }

    private static void drawCraftScreen(Graphics graphics) {
        CraftScreen.paint(graphics);
    }

    private static void loadConfirmButtons() {
        // Entering the craft screen loads the ok and no button images if they are missing.
        if (okButtonImage == null) {
            okButtonImage = MathUtil.loadImage("okbutton");
        }

        if (noButtonImage == null) {
            noButtonImage = MathUtil.loadImage("nobutton");
        }
    }

    public final void showNotify() {
        // When the canvas is shown again, the track for the current state is set up. The game
        // stays paused until the resume key is pressed.
        updateMusic();
    }

    public final void hideNotify() {
        // When the canvas is hidden, sound stops and the game pauses, so no updates run until it
        // is shown and resumed.
        if (Settings.soundOn) {
            SoundControl.stop();
        }
        pauseGame();
    }

    private static void initQuest() {
        Input.clear();
        // questIndex is one-based. The list starts at the top, and the info and list windows open
        // at questInfoRect and questPanelRect.
        currentQuest = Quest.list[questIndex - 1];

        questScroll = 0;
        questCursor = 0;

        MenuRenderer.mainWindow = MenuRenderer.openWindow(questInfoRect[1], questInfoRect[2], questInfoRect[3], questInfoRect[4], 6, MenuRenderer.windowColor, 3);

        // The description starts one box height down, so it scrolls in from below.
        questInfoScroll = questInfoRect[4];

        MenuRenderer.subWindow = MenuRenderer.openWindow(questPanelRect[1], questPanelRect[2], questPanelRect[3], questPanelRect[4], 6, MenuRenderer.windowColor, 3);
    }

    private static void releaseQuest() {
        Input.clear();
        MenuRenderer.destroyWindow(MenuRenderer.mainWindow);
        MenuRenderer.destroyWindow(MenuRenderer.subWindow);
    }

    private static void updateQuest() {

        // Popups come first. After accepting, confirm closes the accept text and reopens the two
        // windows. After finishing, confirm moves from the finish text to the reward list, and
        // confirm there reopens the windows and gives the reward.
        if (acceptTextShown) {

            if (Input.isPressed(16384)) {

                acceptTextShown = false;

                MenuRenderer.destroyWindow(MenuRenderer.popupWindow);

                MenuRenderer.mainWindow = MenuRenderer.openWindow(questInfoRect[1], questInfoRect[2], questInfoRect[3], questInfoRect[4], 6, MenuRenderer.windowColor, 3);

                MenuRenderer.subWindow = MenuRenderer.openWindow(questPanelRect[1], questPanelRect[2], questPanelRect[3], questPanelRect[4], 6, MenuRenderer.windowColor, 3);
                return;
            }

        } else if (finishTextShown) {

            if (Input.isPressed(16384)) {

                finishTextShown = false;
                rewardListShown = true;
                return;
            }

        } else if (rewardListShown) {

            if (Input.isPressed(16384)) {
                rewardListShown = false;

                MenuRenderer.destroyWindow(MenuRenderer.popupWindow);

                MenuRenderer.mainWindow = MenuRenderer.openWindow(questInfoRect[1], questInfoRect[2], questInfoRect[3], questInfoRect[4], 6, MenuRenderer.windowColor, 3);

                MenuRenderer.subWindow = MenuRenderer.openWindow(questPanelRect[1], questPanelRect[2], questPanelRect[3], questPanelRect[4], 6, MenuRenderer.windowColor, 3);

                GameState.giveQuestReward(currentQuest.questIds[questScroll + questCursor]);
                return;
            }

        } else if (questAcceptedMsg) {
            if (Input.isPressed(16384)) {
                questAcceptedMsg = false;
                return;
            }

        } else if (questDoneMsg) {
            if (Input.isPressed(16384)) {
                questDoneMsg = false;
                return;
            }

        } else if (acceptPrompt) {
            // In the accept prompt, mask 1 picks yes (0) and mask 2 picks no (1). Confirming yes
            // sets the quest's status to 1 and opens the accept text popup.
            if (Input.isPressed(1)) {
                acceptChoice = 0;
            }

            if (Input.isPressed(2)) {
                acceptChoice = 1;
            }

            if (Input.isPressed(16384)) {
                switch (acceptChoice) {
                    case 0:
                        QuestTable.all[currentQuest.questIds[questScroll + questCursor]].status = 1;

                        acceptPrompt = false;
                        acceptChoice = 0;

                        acceptTextShown = true;

                        MenuRenderer.destroyWindow(MenuRenderer.mainWindow);

                        MenuRenderer.destroyWindow(MenuRenderer.subWindow);

                        MenuRenderer.popupWindow = MenuRenderer.openWindow(rewardRect[1], rewardRect[2], rewardRect[3], rewardRect[4], 6, MenuRenderer.windowColor, 3);
                        break;

                    case 1:
                        acceptPrompt = false;
                        acceptChoice = 0;
                        break;
                }
                return;
            }
        } else {
            // List navigation over three rows. With five quests, moving down from row 2 at scroll
            // 0 scrolls to 1, and at the last quest nothing moves. Any move clears the info
            // messages.
            if (Input.isPressed(1)) {

                questDoneMsg = false;
                questAcceptedMsg = false;
                if (questCursor == 0) {

                    if (questScroll != 0) {
                        questScroll--;
                    }

                } else {

                    questCursor--;
                }

            } else if (Input.isPressed(2)) {

                questDoneMsg = false;
                questAcceptedMsg = false;
                if (questScroll + questCursor + 1 < currentQuest.count) {

                    if (questCursor < 2) {
                        questCursor++;
                    } else {
                        questScroll++;
                    }
                }

            }

            // Selection acts on the quest's status: 0 asks to accept, 99 becomes 100 and opens the
            // finish text, 100 shows the done message, and any other value shows the
            // already-accepted message.
            if (Input.isPressed(16384)) {

                if (QuestTable.all[currentQuest.questIds[questScroll + questCursor]].status == 0) {
                    acceptPrompt = true;

                } else if (QuestTable.all[currentQuest.questIds[questScroll + questCursor]].status == 99) {

                    QuestTable.all[currentQuest.questIds[questScroll + questCursor]].status = 100;
                    finishTextShown = true;

                    MenuRenderer.destroyWindow(MenuRenderer.mainWindow);

                    MenuRenderer.destroyWindow(MenuRenderer.subWindow);

                    MenuRenderer.popupWindow = MenuRenderer.openWindow(rewardRect[1], rewardRect[2], rewardRect[3], rewardRect[4], 6, MenuRenderer.windowColor, 3);

                } else if (QuestTable.all[currentQuest.questIds[questScroll + questCursor]].status == 100) {
                    questDoneMsg = true;

                } else {
                    questAcceptedMsg = true;
                }

            }

            // Cancel closes the quest screen and returns to the script state.
            if (Input.isPressed(8192)) {
                changeScene(16);
            }
        }
    }

    private static void drawQuest(Graphics graphics) {

        // Popups replace the list and the info text, each drawn in rewardRect with the small
        // system font. Until the windows are ready, only the world is drawn.
        drawWorld(graphics);

        if (MenuRenderer.windowReady) {

            if (acceptTextShown) {

                graphics.setColor(0xff0000);

                drawBoxText(graphics, QuestTable.all[currentQuest.questIds[questScroll + questCursor]].acceptText, rewardRect, 0xffff00, 0xffff00, false);
                return;

            }
            if (finishTextShown) {

                graphics.setColor(0xff0000);

                drawBoxText(graphics, QuestTable.all[currentQuest.questIds[questScroll + questCursor]].finishText, rewardRect, 0xffff00, 0xffff00, false);
                return;

            }
            if (rewardListShown) {

                graphics.setColor(0xff0000);

                drawBoxText(graphics, new StringBuffer().append("获得奖励：").append(formatRewardText(currentQuest.questIds[questScroll + questCursor])).toString(), rewardRect, 0xffff00, 0xffff00, false);
                return;

            }

            drawQuestList(graphics, questPanelRect, 0xffffff, 0xffff);

            drawQuestInfo(graphics, questInfoRect, 0xffffff, 0xffff);
        }
    }

    public static final String formatRewardText(int questId) {

        QuestTable quest = QuestTable.all[questId];

        String reward = "";

        // -32768 marks an unused reward field. Types 1, 3, 4, 5, 14, 19 and 35 get a label and
        // value; other types add nothing.
        if (quest.rewardType1 != -32768) {

            switch (quest.rewardType1) {

                case 3:
                    reward = new StringBuffer().append(reward).append("最大魔法+").append(quest.rewardValue1).toString();
                    break;

                case 4:
                    reward = new StringBuffer().append(reward).append("攻击力+").append(quest.rewardValue1).toString();
                    break;

                case 5:
                    reward = new StringBuffer().append(reward).append("防御力+").append(quest.rewardValue1).toString();
                    break;

                case 19:
                    reward = new StringBuffer().append(reward).append("等级+").append(quest.rewardValue1).toString();
                    break;

                case 35:
                    reward = new StringBuffer().append(reward).append("经验值+").append(quest.rewardValue1).toString();
                    break;

                case 1:
                    reward = new StringBuffer().append(reward).append("最大生命+").append(quest.rewardValue1).toString();
                    break;

                case 14:
                    reward = new StringBuffer().append(reward).append("金钱+").append(quest.rewardValue1).toString();
                    break;
            }
        }

        if (quest.rewardType2 != -32768) {

            if (reward != "") {
                reward = new StringBuffer().append(reward).append(",").toString();
            }

            switch (quest.rewardType2) {

                case 3:
                    reward = new StringBuffer().append(reward).append("最大魔法+").append(quest.rewardValue2).toString();
                    break;

                case 4:
                    reward = new StringBuffer().append(reward).append("攻击力+").append(quest.rewardValue2).toString();
                    break;

                case 5:
                    reward = new StringBuffer().append(reward).append("防御力+").append(quest.rewardValue2).toString();
                    break;

                case 19:
                    reward = new StringBuffer().append(reward).append("等级+").append(quest.rewardValue2).toString();
                    break;

                case 35:
                    reward = new StringBuffer().append(reward).append("经验值+").append(quest.rewardValue2).toString();
                    break;

                case 1:
                    reward = new StringBuffer().append(reward).append("最大生命+").append(quest.rewardValue2).toString();
                    break;

                case 14:
                    reward = new StringBuffer().append(reward).append("金钱+").append(quest.rewardValue2).toString();
                    break;
            }
        }

        // Items and equipment are named through Item.create, with kind 1 for items and kind 0 for
        // equipment, and followed by X and the count. For example, a money reward of 500 plus two
        // of an item reads 金钱+500,<item name>X2.
        if (quest.itemId != -32768) {

            if (reward != "") {
                reward = new StringBuffer().append(reward).append(",").toString();
            }

            Item item = Item.create(1, quest.itemId);
            reward = new StringBuffer().append(reward).append(item.getName()).append("X").append(quest.itemCount).toString();
        }

        if (quest.equipId != -32768) {

            if (reward != "") {
                reward = new StringBuffer().append(reward).append(",").toString();
            }

            Item equipment = Item.create(0, quest.equipId);
            reward = new StringBuffer().append(reward).append(equipment.getName()).append("X").append(quest.equipCount).toString();
        }
        return reward;
    }

    public static final void drawQuestList(Graphics graphics, int[] rect, int highlightColor, int textColor) {
        for (int i = 0; i < 3; i++) {

            // Up to three rows, 20 px apart, numbered from 1 by list position; the loop stops at
            // the end of the list. The highlighted row uses highlightColor, completed quests
            // (status 100) are grey, and the rest use textColor.
            if (questScroll + i >= currentQuest.count) {
                return;
            }

            QuestTable quest = QuestTable.all[currentQuest.questIds[questScroll + i]];

            String label;
            // Type 0 quests are labelled 主线 and all others 支线.
            if (quest.type == 0) {
                label = new StringBuffer().append(questScroll + i + 1).append(".").append("主线:").append(quest.title).toString();
            } else {
                label = new StringBuffer().append(questScroll + i + 1).append(".").append("支线:").append(quest.title).toString();
            }

            if (questCursor == i) {

                graphics.setColor(highlightColor);
                graphics.drawString(label, rect[1], rect[2] + i * 20, 0);

            } else if (quest.status == 100) {

                graphics.setColor(125, 125, 125);
                graphics.drawString(label, rect[1], rect[2] + i * 20, 0);

            } else {

                graphics.setColor(textColor);
                graphics.drawString(label, rect[1], rect[2] + i * 20, 0);
            }
        }
    }

    public static final void drawQuestInfo(Graphics graphics, int[] rect, int highlightColor, int textColor) {
        // The two info messages and the accept prompt replace the description. In the prompt, the
        // chosen answer is drawn in highlightColor.
        if (questAcceptedMsg) {

            graphics.setColor(textColor);
            graphics.drawString("你已经接受了这个任务！", rect[1], rect[2], 0);
            return;

        }
        if (questDoneMsg) {

            graphics.setColor(textColor);
            graphics.drawString("你已经完成了这个任务！", rect[1], rect[2], 0);
            return;

        }
        if (acceptPrompt) {

            graphics.setColor(textColor);
            graphics.drawString(acceptQuestText, rect[1], rect[2], 0);

            switch (acceptChoice) {

                case 0:
                    graphics.setColor(highlightColor);
                    graphics.drawString("是", rect[1], rect[2] + 20, 0);

                    graphics.setColor(textColor);
                    graphics.drawString("否", rect[1], rect[2] + 40, 0);
                    break;

                case 1:
                    graphics.setColor(textColor);
                    graphics.drawString("是", rect[1], rect[2] + 20, 0);

                    graphics.setColor(highlightColor);
                    graphics.drawString("否", rect[1], rect[2] + 40, 0);
                    break;

            }
            return;
        }

        QuestTable quest = QuestTable.all[currentQuest.questIds[questScroll + questCursor]];

        String statusText = "";
        // Statuses 0, 1, 99 and 100 map to their labels; any other value leaves the label empty.
        switch (quest.status) {

            case 0:
                statusText = "未接受";
                break;

            case 1:
                statusText = "未完成";
                break;

            case 99:
                statusText = "已完成,未提交";
                break;

            case 100:
                statusText = "已完成";
                break;
        }

        // '|' separates the description, status and rewards, and drawWrappedText breaks lines on
        // it.
        String infoText = new StringBuffer().append(quest.description).append("|").append("任务状态：").append(statusText).toString();

        infoText = new StringBuffer().append(infoText).append("|任务奖励：|").append(formatRewardText(currentQuest.questIds[questScroll + questCursor])).toString();

        graphics.setColor(textColor);

        // The scroll offset drops 2 px on each draw, before the text is drawn.
        int endY = drawWrappedText(graphics, infoText, questInfoScroll -= 2, rect, 20);

        // restart the scroll once the whole text has passed
        if (-questInfoScroll > endY - rect[2]) {
            questInfoScroll = rect[4];
        }
    }

    // Draws text wrapped to the box width; '|' forces a line break. Returns the y after the last line.
    public static final int drawWrappedText(Graphics graphics, String text, int startY, int[] rect, int anchor) {
        // Width is summed per character. When it passes rect[3], i steps back so the overflowing
        // character starts the next line. Each drawn line moves y down by the font height plus 2,
        // clipped to the box, with startY added as a scroll offset.
        int lineWidth = 0;
        String line = null;
        int x = rect[1];
        int y = rect[2];
        int maxWidth = rect[3];
        int lastY = 0;
        int lineStart = 0;
        for (int i = 0; i < text.length(); i++) {

            lineWidth += graphics.getFont().charWidth(text.charAt(i));
            if (text.charAt(i) == '|') {
                line = text.substring(lineStart, i - 1 + 1);
                lineStart = i + 1;
                lineWidth = 0;
            } else if (lineWidth > maxWidth) {
                i--;
                line = text.substring(lineStart, i + 1);
                lineWidth = 0;
                lineStart = i + 1;
            } else if (i == text.length() - 1) {
                line = text.substring(lineStart, i + 1);
                lineWidth = 0;
            }

            if (line != null) {

                graphics.setClip(rect[1], rect[2], rect[3], rect[4]);

                // Only anchors 17 (centred on the box) and 20 (left edge) draw. With any other
                // anchor the lines are skipped but y still advances. For empty text the returned y
                // is 0.
                switch (anchor) {

                    case 17:
                        x = rect[1] + rect[3] / 2;
                        graphics.drawString(line, x, y + startY, anchor);
                        break;

                    case 20:
                        graphics.drawString(line, x, y + startY, anchor);
                        break;
                }

                lastY = y += graphics.getFont().getHeight() + 2;
                line = null;

                graphics.setClip(0, 0, 240, 320);
            }
        }

        return lastY;
    }

    // Draws text wrapped to the box width; '#' forces a line break.
    public static final void drawBoxText(Graphics graphics, String text, int[] rect, int color, int fillColor, boolean outlined) {
        // Uses Font.getFont(0, 0, 8): the system face, plain style and small size. Lines are
        // filled greedily, with lineEnd growing while the line is narrower than rect[3] - 4.
        dialogFont = Font.getFont(0, 0, 8);

        int lineStart = 0;

        int lineEnd = 0;

        int lineHeight = dialogFont.getHeight();

        int left = rect[1];

        int width = rect[3];

        int top = rect[2];

        int x = left + 2;
        graphics.setClip(rect[1], rect[2], rect[3], rect[4]);

        graphics.setFont(dialogFont);

        graphics.setColor(color);

        boolean done = false;
        boolean forcedBreak = false;
        int row = 0;
        while (!done) {

            while (dialogFont.stringWidth(text.substring(lineStart, lineEnd)) < width - 4) {

                lineEnd++;

                if (lineEnd > text.length()) {

                    done = true;
                    break;
                }

                // A '#' ends the line early and is skipped. Otherwise the last character, the one
                // that made the line too wide, is handed back to the next line.
                if (lineEnd < text.length() && text.charAt(lineEnd) == '#') {

                    forcedBreak = true;

                    break;
                }
            }

            if (!forcedBreak) {
                lineEnd--;
            }

            // Rows are lineHeight apart, starting 2 px below the top and 2 px in from the left,
            // and the clip cuts anything past the box.
            if (outlined) {
                drawOutlinedString(graphics, text.substring(lineStart, lineEnd), x, top + row * lineHeight + 2, color, fillColor, 0);
            } else {
                graphics.drawString(text.substring(lineStart, lineEnd), x, top + row * lineHeight + 2, 20);
            }

            if (forcedBreak) {
                lineEnd++;
            }

            lineStart = lineEnd;

            row++;

            forcedBreak = false;
        }
    }

    private static void drawOutlinedString(Graphics graphics, String text, int posx, int posy, int outlineColor, int fillColor, int anchor) {
        // Draws the outline colour at four one-pixel offsets, then the fill colour on top.
        graphics.setColor(outlineColor);
        graphics.drawString(text, posx - 1, posy, anchor);
        graphics.drawString(text, posx + 1, posy, anchor);
        graphics.drawString(text, posx, posy - 1, anchor);
        graphics.drawString(text, posx, posy + 1, anchor);

        graphics.setColor(fillColor);
        graphics.drawString(text, posx, posy, anchor);
    }

    private static boolean canContinue() {
        return true;
    }

    public static final void updateMusic() {

        // Entering the sound prompt straight from the splash starts no track and leaves the volume
        // untouched; every other call ends by applying soundVolume.
        if (prevSceneState == 0 && state == 21) {
            return;
        }
        // The main menu, and the sound prompt opened from it, use track 0.
        if (state == 2) {
            SoundControl.play(0);
        } else if (prevSceneState == 2 && state == 21) {
            SoundControl.play(0);
        } else if (prevSceneState == 4 || state == 4 || state == 16 || state == 17 || state == 18 || state == 19 || state == 3 || state == 21) {

            // In play-related states the track follows sceneId. Scenes 0, 7, 8 and 12 use track 0;
            // scenes 1, 2, 5, 10 and 15 use track 1; scenes 3, 6, 11, 13 and 16 use track 2; scene
            // 4 uses track 3; and scenes 9, 14 and 17 use track 4. Other scenes start no track.
            if (sceneId != 0 && sceneId != 7 && sceneId != 8 && sceneId != 12) {
                if (sceneId != 1 && sceneId != 2 && sceneId != 5 && sceneId != 10 && sceneId != 15) {
                    if (sceneId != 3 && sceneId != 6 && sceneId != 11 && sceneId != 13 && sceneId != 16) {
                        if (sceneId == 4) {
                            SoundControl.play(3);
                        } else if (sceneId == 9 || sceneId == 14 || sceneId == 17) {
                            SoundControl.play(4);
                        }
                    } else {
                        SoundControl.play(2);
                    }
                } else {
                    SoundControl.play(1);
                }
            } else {
                SoundControl.play(0);
            }
        }
        SoundControl.setVolume(soundVolume);
    }

    private static void initEnding() {
        endingTypeTimer = 0;
        endingLineIndex = 0;
        endingCharIndex = 0;
        endingDone = false;
        helpLines = null;
        endingWaitTimer = 0;
        cornerImage = MathUtil.loadImage("tg");
        // The ending text is wrapped to 220 px into helpLines, which drawEnding types out line by
        // line.
        helpLines = MathUtil.splitLines(endingMessage, TextConfig.defaultFont, 220);
    }

    private static void updateEnding() {
        // endingTypeTimer cycles from 0 to 100 and paces the typing. The cancel key, or endingDone
        // set by drawEnding, returns to the main menu.
        endingTypeTimer++;
        if (endingTypeTimer > 100) {
            endingTypeTimer = 0;
        }
        if (Input.isPressed(8192) || endingDone) {
            changeScene(2);
            MenuRenderer.clearOverlay();
        }
    }

    private static void releaseEnding() {
        endingTypeTimer = 0;
        endingLineIndex = 0;
        endingCharIndex = 0;
        endingDone = false;
        helpLines = null;
        cornerImage = null;
        endingWaitTimer = 0;
        MenuRenderer.clearOverlay();
        MenuRenderer.clearEffects();
    }

    private static void drawEnding(Graphics graphics) {
        fillScreen(graphics, 0);
        if (helpLines != null) {
            // Finished lines are drawn whole, 25 px apart from y 60 with anchor 36 (LEFT |
            // BOTTOM), and the current line is drawn up to endingCharIndex. The typing itself
            // advances in this draw step, one character every fourth frame.
            for (int i = 0; i < endingLineIndex; i++) {
                MathUtil.drawString(graphics, helpLines[i], 30, 60 + 25 * i, 36, 16777215, 0);
            }
            if (!endingDone) {
                MathUtil.drawString(graphics, helpLines[endingLineIndex].substring(0, endingCharIndex), 30, 60 + 25 * endingLineIndex, 36, 16777215, 0);
            }
            // type the text out one character every fourth frame
            if (endingTypeTimer % 4 == 0 && endingCharIndex < helpLines[endingLineIndex].length()) {
                endingCharIndex++;
            }
            if (endingCharIndex == helpLines[endingLineIndex].length() - 1 && endingLineIndex < helpLines.length - 1 && endingLineIndex < helpLines.length - 1) {
                endingLineIndex++;
                endingCharIndex = 0;
            }
            // On the last line a wait counter runs: at 60 frames a fade starts, and after 90
            // frames the screen is marked done.
            if (endingLineIndex == helpLines.length - 1) {
                endingWaitTimer++;
                if (endingWaitTimer == 60) {
                    MenuRenderer.startFade((byte) 1, 0, 1000);
                }
                if (endingWaitTimer > 90) {
                    endingDone = true;
                }
            }
        }
        MenuRenderer.drawTransition(graphics);
        MenuRenderer.drawWindows(graphics);
        graphics.drawImage(cornerImage, 240 - cornerImage.getWidth(), 320 - cornerImage.getHeight(), 0);
    }

    private static void updateReturnPrompt() {
        // Confirm unloads the scene and goes to the main menu; cancel opens craft screen 6 on tab
        // 3.
        if (Input.isPressed(20480)) {
            unloadScene(true);
            changeScene(2);
        }
        if (Input.isPressed(8192)) {
            changeScene(20);
            CraftScreen.openScreen(6);
            CraftScreen.tabIndex = 3;
        }
    }

    private static void drawReturnPrompt(Graphics graphics) {
        fillScreen(graphics, 0);
        MathUtil.drawString(graphics, "是否返回主菜单?", 120, 160, 33, 16777215, -1);
        graphics.drawString("确定", 0, 302, 0);
        graphics.drawString("返回", 240 - "返回".length() * TextConfig.charWidth, 302, 0);
    }

    public static final void pauseGame() {
        // Input is cleared on both pause and resume, so a held key does not carry across the
        // change.
        paused = true;
        Input.clear();
    }

    public static final void resumeGame() {
        paused = false;
        Input.clear();
    }

    private static void updatePaused() {
        // Only the confirm key with mask 16384 resumes.
        if (Input.isPressed(16384)) {
            resumeGame();
            if (Settings.soundOn) {
                // The scene's stopped track resumes, not the menu track (play(0)).
                SoundControl.play(SoundControl.track);
            }
        }
    }

    private static void drawPaused(Graphics graphics) {
        // Draws a fillAlpha layer over the whole screen, then the pause text, then the last
        // frame-loop error centred at y 160 in colour 16711680.
        MathUtil.fillAlpha(graphics, 0, 0, 240, 320, -1728053248);
        graphics.setFont(TextConfig.defaultFont);
        graphics.setColor(65535);
        graphics.drawString("游戏暂停", 120, 140, 33);
        graphics.drawString("请按导航键中键", 120, 180, 33);
        graphics.drawString("或按5键返回游戏", 120, 200, 33);
        graphics.setColor(16711680);
        graphics.drawString(errorMessage, 120, 160, 33);
    }

    public static final int getLoadStage() {
        // Read by the loader thread on each pass; advanceLoad runs one load stage and returns the
        // new stage.
        return loadStage;
    }

    public static final int advanceLoad() {
        return runLoadStep();
    }
}
