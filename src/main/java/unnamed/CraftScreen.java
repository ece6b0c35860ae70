/*
 * Runs the in-game UI screens: character status, bag, forge, skills, quest log, shop, a four-entry
 * tab page, pet selection and the main menu, all drawn on a 240x320 canvas with static state only.
 * openScreen keeps screenHistory and then runs the screen's init step; update dispatches on
 * screenId, while paint dispatches on the top of the history. equipList and materialList are
 * shared by the bag, skills and shop screens, each of which sets its own filters, and every item
 * icon is drawn through the one shared dragSprite. Most screens keep message flags whose check
 * comes before the normal key handling, so a key press first clears the open message.
 * pointerPressed turns taps inside hitRects into key codes for keyTarget, or moves a cursor
 * directly.
 */
package unnamed;

import game.CMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static-only controller for the in-game UI screens. It keeps a history of screen ids, and
 * update/paint/pointerPressed dispatch on that history or on screenId. Screen ids in use: 0
 * status, 1 bag, 2 forge, 3 skills, 4 quests, 5 shop, 6 tabs, 13 pet select, 14 main menu.
 */
public final class CraftScreen {

	/**
	 * Shared lists whose contents depend on the last setFilter call: the bag uses filters 1 and 2,
	 * skills uses 7 on equipList, and each shop mode uses its own pair.
	 */
	public static ItemList equipList = ItemList.EQUIP;
	public static ItemList materialList = ItemList.MATERIAL;

	/**
	 * Screen that update and pointerPressed act on; openScreen keeps it equal to
	 * screenHistory[historyTop], which is what paint reads.
	 */
	private static int screenId;	//当前UI画面
	/**
	 * openScreen cuts the stack back when an id is already in it, so each id is stored at most
	 * once and 15 slots hold ids 0..14.
	 */
	private static int[] screenHistory = new int[15];
	/**
	 * -1 marks an empty history; paint indexes screenHistory[historyTop], so openScreen has to run
	 * before the first paint.
	 */
	private static int historyTop = -1;
	/**
	 * Only initMainMenu assigns this here, from GameWorld.hero; paintSkills, the main menu skill
	 * preview and the shop read it.
	 */
	public static HeroPlayer player;
	/**
	 * One sprite reused for every icon: each placeDragSprite call moves it, so it has to be drawn
	 * before the next icon is placed.
	 */
	public static AnimSprite dragSprite;
	/**
	 * Set by openScreen; pointerPressed sends its synthetic key codes here.
	 */
	public static GameWorld keyTarget;
	/**
	 * Main menu tab, 0..4; tabs 1..4 open the screen with the same id, and tab 0 shows the status
	 * preview in place.
	 */
	public static int menuIndex = 0;
	/**
	 * Entry on the tab screen, 0..3, wrapping both ways.
	 */
	public static int tabIndex;
	/**
	 * Pet choice 0..2, used as the offset into GameState.vars[56..58] and stored 1-based in
	 * vars[54].
	 */
	private static int selectedIndex;
	/**
	 * Each row is {title with a state suffix, description}, built and trimmed by initQuests.
	 */
	public static String[][] questLogRows;	
	public static String[] questLogHeader;
	public static int questLogScroll;
	public static int questLogCursor;
	private static boolean questLogFocus;	//true: 显示首项说明; false: 显示列表
	
	public static Item[] equips;
	/**
	 * Index into equips; keys 4 and 8 move it with wraparound.
	 */
	public static int equipIndex;
	/**
	 * Name plus the value of values[4], set by resetCraftState.
	 */
	public static String equipTitle;
	public static String statusText;	//物品当前状态
	public static String detailText;	//打造强化需要消耗的物品数量
	public static String attrText;		//装备附加属性
	public static boolean maxedFlag;			//已满级标记
	public static boolean cannotAffordFlag;		//材料不足标记
	/**
	 * Set after a successful forge; while set, updateForge only waits for a key press to clear it.
	 */
	public static boolean resultShown;	
	public static String successMsg = "恭喜，打造成功！";
	/**
	 * Set when key code 20480 is pressed on a maxed item; it blocks forge input until the next key
	 * press.
	 */
	public static boolean equipFullFlag;	
	public static String equipFullMsg = "装备等级已满";
	/**
	 * Set when key code 20480 is pressed while cannotAffordFlag is set; it blocks forge input
	 * until the next key press.
	 */
	public static boolean needMaterialFlag;
	public static String needMaterialMsg = "材料不够";
	/**
	 * Set after a failed forge roll; the stones are already spent when it is shown.
	 */
	public static boolean failFlag;
	public static String failMsg = "很遗憾，打造失败！";

	/**
	 * Bag focus: 1 is the equipment grid and 2 is the material grid.
	 */
	private static int subScreen;
	/**
	 * Option menu over the current equipment item: two entries when it is equipped, three
	 * otherwise.
	 */
	private static boolean listMenuOpen = false;
	/**
	 * Two-entry option menu over the current material item.
	 */
	private static boolean materialMenuOpen = false;
	/**
	 * Cursor for whichever bag option menu is open; it is reset to 0 when a menu opens.
	 */
	private static int menuCursor;
	private static boolean decomposeDoneFlag = false;
	private static boolean decomposeFailFlag = false;
	private static String decomposeSuccessMsg = "恭喜，成功分解出一块";
	private static String decomposeFailMsg = "很遗憾，分解失败！";
	private static String noDecomposeMsg = "该装备不允许分解！";
	private static String noUseMsg = "该物品不可在此界面使用！";
	/**
	 * Filled in after a successful decompose with the success text and the new item's name.
	 */
	private static String decomposeResultText = "";	//分解获得的材料信息，由分解过程的随机概率决定
	private static boolean decomposeHintFlag = false;
	private static boolean sellHintFlag = false;
	private static boolean upgradeDoneFlag;
	private static String upgradeDoneMsg = "恭喜，技能已升级！";
	private static boolean noSkillPointsFlag;
	private static String noSkillMsg = "没有技能点了";
	private static boolean maxSkillFlag;
	private static String maxSkillMsg = "技能已达最高等级";
	
	private static byte level = 0;

	private static boolean confirmOpen = false;//是否进入确认界面
	/**
	 * Purchase or exchange count; it never drops below 1 while the confirm box is open and has no
	 * upper bound here.
	 */
	private static int quantity = 0;//购买数量
	private static boolean confirmStarted = false;//进入确认界面前记录初始值false
	private static boolean buyDoneFlag = false;//购买成功标志
	private static boolean exchangeDoneFlag = false;//兑换成功标志
	private static boolean notEnoughGoldFlag = false;//纹银不够标志
	private static boolean notEnoughMatFlag = false;//材料不足标志
	private static String buySuccessMsg = "购买成功";
	private static String exchangeSuccessMsg = "兑换成功";//兑换成功
	private static String goldShortMsg = "金钱不足";
	private static String bagFullMsg = "背包空间不足";
	private static String matShortMsg = "物品不足";
	private static boolean bagFullFlag = false;//背包空间不足标志
	/**
	 * Modes 0 and 1 switch between each other with keys 4 and 8, but mode 2 can only be set from
	 * outside this class.
	 */
	public static int shopMode;	//0: 购买装备; 1: 购买物品; 2: 兑换
	/**
	 * price() of the current item times quantity, worked out when a purchase or exchange is
	 * confirmed.
	 */
	private static int totalPrice;
	
	public static int[][] slotPositions = new int[12][2];
	/**
	 * Filled by UiForm.setLabelBox. Every drawing call made right after setLabelBox reads [0] and [1]
	 * as the panel's top-left corner.
	 */
	public static int[] panelOrigin;
	public static boolean panelReady;
	private static Image hpImage;
	private static Image mpImage;
	private static Image expImage;

	//下面的数据结构是: 左上角点x, 左上角点y, 宽, 高, 用于触屏点击判断
    private static final int[][] hitRects;

	static {
		for(int i = 0; i < slotPositions.length; i++){
			slotPositions[i][0] = -1;
			slotPositions[i][1] = -1;
		}
		panelOrigin = new int[] {0, 0, 0, 0};
		panelReady = false;
		hpImage = null;
		mpImage = null;
		expImage = null;
		// Index groups as they are used by pointerPressed: 0..5 tab page, 6..7 main menu, 11..12
		// the two bottom corners shared by most screens, 13..27 the 15 equipment cells, 28..30 the
		// three-entry item menu, 31..32 the two-entry menus, 33..42 the 10 material cells, 43..44
		// the bag panels, 45 forge, 46..47 skill rows, 49..51 pet columns.
		hitRects = new int[][] {
            {75, 51, 157, 28}, /*0*/
            {75, 237, 157, 28}, /*1*/
            {75, 91, 157, 28}, /*2*/
            {75, 123, 157, 28},/*3*/
        	{75, 160, 157, 28},/*4*/
        	{75, 196, 157, 28},/*5*/
    		{26, 40, 30, 30}, /*6*/
    		{64, 40, 30, 30},	
    		{105, 40, 30, 30},	
    		{146, 40, 30, 30},	
    		{183, 40, 30, 30},	/*10*/
    		{0, 250, 30, 73},
    		{210, 250, 30, 73},/*12*/
    		{41, 102, 26, 26},	
    		{74, 102, 26, 26}, 
    		{107, 102, 26, 26},
    		{140, 102, 26, 26},
    		{173, 102, 26, 26},/*17*/
    		{41, 137, 26, 26}, 
    		{74, 137, 26, 26}, 
    		{107, 137, 26, 26},
    		{140, 137, 26, 26},
    		{173, 137, 26, 26},/*22*/    	
    		{41, 166, 26, 26}, 
    		{74, 166, 26, 26}, 
    		{107, 166, 26, 26},
    		{140, 166, 26, 26},
    		{173, 166, 26, 26},/*27*/ 
    		{50, 120, 44, 25}, /*28*/   		
    		{97, 120, 44, 25},
    		{143, 120, 44, 25},
            {50, 120, 44, 25}, /*31*/   		
        	{143, 120, 44, 25},    		    	
    	    {41, 216, 26, 26}, /*33*/   		
    		{74, 216, 26, 26}, 
    		{107, 216, 26, 26},
    		{140, 216, 26, 26},
    		{173, 216, 26, 26},/*37*/  
    	    {41, 253, 26, 26},	
    		{74, 253, 26, 26},
    		{107, 253, 26, 26},
    		{140, 253, 26, 26},
    		{173, 253, 26, 26},/*42*/ 
    		{44, 80, 149, 114},/*43*/
    		{44, 205, 154, 44},/*44*/		
    		{103, 92, 33, 33},/*45*/
    		{35, 105, 30, 30},/*46*/
    		{35, 146, 30, 30},/*47*/
    		{}, /*48*/
    		{19,  84, 61,149},/*49*/
    		{88,  84, 61,149},/*50*/
    		{154,  84, 61,149},/*51*/
		};
	}
	
    /**
     * Moves the shared dragSprite to the screen-space centre of frame (group, cell) and sets its
     * animation. A spriteId of -1 means no icon, and the method then returns without drawing
     * anything.
     */
    public static final void placeDragSpriteInFrame(int group, int cell, int spriteId) {
    	if(spriteId == -1) {
    		return;
    	}
    	
		short[] rect;
		// Centre of the frame in screen space. For example, bounds {40, 100, 26, 26} with the
		// camera at 0,0 give x = 40 + 13 = 53 and y = 100 + 13 = 113.
		int x = ((rect = UiForm.getBounds(group, cell))[0] + rect[2] / 2) - UiForm.cameraX;
		int y = (rect[1] + rect[3] / 2) - UiForm.cameraY;
		//创建精灵dragSprite，并加载精灵图像
		short spriteIndex = ObjectTypes.itemIconAnim;

		// The sprite is built once from the item icon animation set; later calls only move it and
		// switch the animation to spriteId.
		if(dragSprite == null){
			dragSprite = new AnimSprite(ObjectTypes.animations[spriteIndex], x, y, spriteId);
			SpriteSheet.apply(ObjectTypes.images);
		}
		// The position is written on every call because the same sprite draws every icon in a
		// frame.
		dragSprite.x = x;
		dragSprite.y = y;		
		dragSprite.setAnimation(spriteId);
    }
    
    /**
     * Same as placeDragSpriteInFrame, but it takes screen coordinates already worked out by the
     * caller. group is ignored.
     */
    public static final void placeDragSprite(int group, int dragX, int dragY, int spriteId) {
    	if(spriteId == -1) {
    		return;
    	}
		short spriteIndex = ObjectTypes.itemIconAnim;

		if(dragSprite == null){
			dragSprite = new AnimSprite(ObjectTypes.animations[spriteIndex], dragX, dragY, spriteId);
			SpriteSheet.apply(ObjectTypes.images);
		}
		dragSprite.x = dragX;
		dragSprite.y = dragY;
		dragSprite.setAnimation(spriteId);
    }
    
	/**
	 * Uses screenId rather than the history top; after openScreen the two are equal.
	 */
	public static final void update() {
    	updateScreen(screenId);
	}
	
	/**
	 * Draws the world first, then a full-screen translucent layer, then the active screen on top,
	 * so the UI appears over a dimmed scene.
	 */
	public static final void paint(Graphics g) {
		GameWorld.fillScreen(g, 0);
		SpriteSheet.apply(ObjectTypes.images);
		GameWorld.drawWorld(g);
        // Resets the clip so the overlay covers the whole 240x320 screen, whatever clip drawWorld
        // left behind.
        g.setClip(0, 0, 240, 320);
        MathUtil.fillAlpha(g, 0, 0, 240, 320, 0x30000000);
        g.setFont(TextConfig.defaultFont);
        paintScreen(g, screenHistory[historyTop]);
		if(GameWorld.okButtonImage != null && GameWorld.noButtonImage != null){
			// The confirm and cancel button images appear only on the tab screen. Anchor 36 is
			// BOTTOM|LEFT (32|4) and 40 is BOTTOM|RIGHT (32|8), so they sit in the bottom corners
			// at 0,320 and 240,320.
			if(screenHistory[historyTop] == 6){
				g.drawImage(GameWorld.okButtonImage, 0, 320, 36); // 左下角
				g.drawImage(GameWorld.noButtonImage, 240, 320, 40); // 右下角
			}
		}
	}

	/**
	 * Re-opening a screen already in the history drops every screen above it; a new id is pushed.
	 * For example, with history [14, 1], openScreen(14) leaves [14], and openScreen(2) after that
	 * gives [14, 2]. The init step always runs, so even a screen that is returned to starts fresh.
	 */
	public static final void openScreen(int screen) {
		int i;
		keyTarget = CMIDlet.gameWorld;
		for(i = 0; i <= historyTop; i++){
			if(screenHistory[i] == screen){
				historyTop = i;
				screenId = screenHistory[historyTop];
				break;
			}
		}
		// i only passes historyTop when the loop ended without finding the id.
		if(i > historyTop){
			screenId = screen;
			screenHistory[++historyTop] = screenId;
		}
		initScreen(screenId);
	}

	/**
	 * Screen 0 has no setup. The main menu also sets up the bag and forge so that its tab previews
	 * have filtered lists and the equips array. Unknown ids do nothing.
	 */
	private static void initScreen(int screen) {
		switch(screen){
			case 0:
				return;
			case 1:
				initBag();
				return;
			case 2:
				initForge();
				return;
			case 3:
				initSkills();
				return;
			case 4:
				initQuests();
				return;
			case 5:
				initShop();
				break;
			case 6:
				initTabs();
				return;
			case 13:
				initPetSelect();
				return;
			case 14:
				initMainMenu();
				initBag();
				initForge();
				return;
			default:
				break;
		}
	}

	/**
	 * Runs the handler for the given screen; any id without a case does nothing.
	 */
	private static void updateScreen(int screen) {
		switch(screen){
			case 0:
				updateStatus();
				break;
			case 1:
				updateBag();
				break;
			case 2:
				updateForge();
				break;
			case 3:
				updateSkills();
				break;
			case 4:
				updateQuests();
				break;
			case 5:
				updateShop();
				break;
			case 6:
				updateTabs();
				break;
			case 13:
				updatePetSelect();
				break;
			case 14:
				updateMainMenu();
				break;
			default:
				break;
		}
		// Any key press restarts UiForm's scroll offset, after the screen has handled the key.
		if(Input.pressed()){
			UiForm.scrollOffset = 0;
		}
	}
	
	/**
	 * Draws the given screen; any id without a case draws nothing.
	 */
	private static void paintScreen(Graphics g, int screen) {
		switch(screen){
			case 0:
				paintStatus(g);
				return;
			case 1:
				paintBag(g);
				return;
			case 2:
				paintForge(g);
				return;
			case 3:
				paintSkills(g);
				return;
			case 4:
				paintQuests(g);
				return;
			case 5:
				paintShop(g);
				break;
			case 6:
				paintTabs(g);
				return;
			case 13:
				paintPetSelect(g);
				return;
			case 14:
				paintMainMenu(g);
				return;
			default:
				break;
		}
	}

	/**
	 * Keeps the last tab across visits when it is in 0..4, and otherwise starts on tab 0.
	 */
	private static void initMainMenu() {
		player = GameWorld.hero;
		if(menuIndex == 1 || menuIndex == 2 || menuIndex == 3 || menuIndex == 4 || menuIndex==0){			
		}else {
			menuIndex = 0;
		}
	}

	private static void updateMainMenu() {
		// Keys 4 and 8 step through tabs 0..4 with wraparound; for example, 4 on tab 0 goes to tab
		// 4.
		if(Input.isPressed(4)){
			if(menuIndex > 0){
				menuIndex--;
			}
			else {
				menuIndex = 4;
			}
		}
		else if(Input.isPressed(8)){
			if(menuIndex < 4){
				menuIndex++;
			}
			else {
				menuIndex = 0;
			}
		}
		if(Input.isPressed(20480) && menuIndex != 0){   //点主菜单中的标签跳转到对应界面
			openScreen(menuIndex);
		}
		// Key code 8192 leaves the menu for scene 4.
		if(Input.isPressed(8192)){
			GameWorld.changeScene(4);
		}
	}
	
	/**
	 * Draws the menu frame for the current tab, then a preview of that tab's contents on top of
	 * it.
	 */
	private static void paintMainMenu(Graphics g) {
		MathUtil.fillAlpha(g, 0, 0, 240, 320, 0x60000000);
		UiForm.drawSpriteFrame(UiForm.mainSprite, g, 8, menuIndex, 0, 0);
		if(menuIndex == 0){
			MathUtil.fillAlpha(g, 0, 0, 240, 320, 0x60000000);
			UiForm.drawLabelFrame(g, 0, 0);
			Image fontImg = GameWorld.numberImages[0];
			// The digit image strip is split into 11 equal cells, so chWidth is the width of one
			// cell.
			int chWidth = fontImg.getWidth() / 11;
			UiForm.setLabelBox(0, 3);
			MathUtil.drawImageString(g, fontImg, GameWorld.hero.stats[5]+"", panelOrigin[0]+4, panelOrigin[1], 20, 11);
			UiForm.setLabelBox(0, 2);
			MathUtil.drawImageString(g, fontImg, GameWorld.hero.stats[4]+"", panelOrigin[0]+4, panelOrigin[1], 20, 11);
			UiForm.setLabelBox(0, 4);
			MathUtil.drawImageString(g, fontImg, GameWorld.hero.stats[6]+"", panelOrigin[0]+4, panelOrigin[1], 20, 11);
			UiForm.setLabelBox(0, 7);//绘制法力
			MathUtil.drawImageString(g, fontImg, GameWorld.hero.stats[2]+"", panelOrigin[0]+4, panelOrigin[1], 20, 11);
			// Between the current and maximum values, a 6-pixel slice from the right edge of the
			// digit strip is drawn. With charCount 3 and chWidth 8, the slice sits at origin + 31
			// and the maximum at origin + 39.
			g.drawRegion(fontImg, fontImg.getWidth()-6, 0, 6, fontImg.getHeight(), 0, panelOrigin[0] + 4+3 + MathUtil.charCount(GameWorld.hero.stats[2])*chWidth, panelOrigin[1], 0);
			int maxX = panelOrigin[0] + MathUtil.charCount(GameWorld.hero.stats[2])*chWidth + 11+4;
			MathUtil.drawImageString(g, fontImg, GameWorld.hero.stats[3]+"", maxX, panelOrigin[1], 20, 11);
			UiForm.setLabelBox(0, 6);//绘制生命
			MathUtil.drawImageString(g, fontImg, GameWorld.hero.stats[0]+"", panelOrigin[0]+4, panelOrigin[1], 20, 11);
			g.drawRegion(fontImg, fontImg.getWidth()-6, 0, 6, fontImg.getHeight(), 0, panelOrigin[0] + 3 + MathUtil.charCount(GameWorld.hero.stats[0])*chWidth + 4, panelOrigin[1], 0);
			maxX = panelOrigin[0] + MathUtil.charCount(GameWorld.hero.stats[0])*chWidth + 11+4;
			MathUtil.drawImageString(g, fontImg, GameWorld.hero.stats[1]+"", maxX, panelOrigin[1], 20, 11);
			UiForm.setLabelBox(0, 5);//绘制经验
			MathUtil.drawImageString(g, fontImg, GameWorld.hero.stats[35]+"", panelOrigin[0]+4, panelOrigin[1], 20, 11);
			g.drawRegion(fontImg, fontImg.getWidth()-6, 0, 6, fontImg.getHeight(), 0, panelOrigin[0] + MathUtil.charCount(GameWorld.hero.stats[35])*chWidth + 3+4, panelOrigin[1], 0);
			maxX = panelOrigin[0] + MathUtil.charCount(GameWorld.hero.stats[35])*chWidth + 11+4;
			MathUtil.drawImageString(g, fontImg, GameWorld.hero.stats[11]+"", maxX, panelOrigin[1], 20, 11);
			UiForm.setLabelBox(0, 1);
			MathUtil.drawImageString(g, fontImg, GameWorld.hero.name, panelOrigin[0]+4, panelOrigin[1], 20, 11);
            Image fontImg2 = GameWorld.numberImages[0];
			UiForm.setLabelBox(0, 8);//绘制金钱
            MathUtil.drawImageString(g, fontImg2, GameWorld.hero.stats[14]+"", panelOrigin[0], panelOrigin[1], 20, 11);
			return;
		}else if(menuIndex == 1){
			Item item;
			// Walks from the last key down to 0 and puts key k in cell size - k, so with 4 items
			// key 3 lands in cell 1 and key 0 in cell 4.
			for(int key = equipList.size()-1; key>=0; key--){
				item = equipList.get(key);
				short[] rect;
				placeDragSprite(5, (rect = UiForm.getBounds(1, equipList.size() - key))[0] + (rect[2]>>1) - UiForm.cameraX, rect[1] + (rect[3]>>1) - UiForm.cameraY, item.iconIndex());
				GameWorld.drawWidget(g,dragSprite);	
			}
			//绘制消耗品
			Image itemCountImg = GameWorld.numberImages[3];//取得堆叠物品的img
			// Stops at the first item, going downward, whose kind() is not 4, so only the run of
			// kind-4 items at the top indexes is drawn. Their cells start at 16; for example, with
			// 3 items key 2 goes to cell 16.
			for(int key = materialList.size()-1; key>=0 && (item = materialList.get(key)).kind() == 4; key--){
				//计算物品的坐标
				short[] rect;
				placeDragSprite(5, (rect = UiForm.getBounds(1, materialList.size() - key + 15))[0] + (rect[2]>>1) - UiForm.cameraX, rect[1] + (rect[3]>>1) - UiForm.cameraY, item.iconIndex());
				GameWorld.drawWidget(g,dragSprite);	
				//绘制堆叠数量
				short[] countRect;
				// Frames 26 and up carry the stack-count labels that pair with icon frames 16 and
				// up.
				int countX = (countRect = UiForm.getBounds(1, materialList.size() - key + 25))[0] + (countRect[2]>>1) - UiForm.cameraX - 10;
				int countY = countRect[1] + (countRect[3]>>1) - UiForm.cameraY - 6;
				// The count sits in a label frame 10 numbers past the icon's frame; the -10 and
				// +10 cancel, so the text is anchored at the frame centre and 4 pixels above it.
				MathUtil.drawImageString(g, itemCountImg, item.count()+"", countX+10, countY+2, 17, 11);
			}
			return;
		}
		else if(menuIndex == 2 && equips != null){
			UiForm.setLabelBox(2, 1);
			placeDragSprite(5, (panelOrigin[0]+12), (panelOrigin[1]+12), equips[equipIndex].iconIndex());
    		GameWorld.drawWidget(g,dragSprite);
			return;
		}
		else if(menuIndex == 3){
			UiForm.setLabelBox(3,1);
			// Skill points are taken from stats[36].
			MathUtil.drawImageString(g, GameWorld.numberImages[2], player.stats[36]+"", panelOrigin[0]+4, panelOrigin[1]-2, 20, 10);
            
            // Covers the two progress bar tracks at y 177 and 135 with black, the same rows
            // paintSkills uses (177 - i*42).
            for (int i=0; i<2; i++)
            {
                g.setColor(0);
                g.fillRect(36, 177-i*42, 152, 6);
            }
		}
	}

	/**
	 * Every visit to the tab screen starts on the first entry.
	 */
	private static void initTabs() {
		tabIndex = 0;
	}

	private static void updateTabs() {
		// Key 2 moves forward and key 1 moves back through tabs 0..3 with wraparound.
		if(Input.isPressed(2)){
			tabIndex++;
			if(tabIndex > 3){
				tabIndex = 0;
			}
		}
		else if(Input.isPressed(1)){
			tabIndex--;
			if(tabIndex < 0){
				tabIndex = 3;
			}
		}

		if(Input.isPressed(20480)){
            switch (tabIndex)
            {
                case 0:
                    // Tab 0 returns to the previous scene only when that scene was 4 or 16; in
                    // every other case it goes to scene 4.
                    if (GameWorld.prevSceneState != 4 && GameWorld.prevSceneState != 16)
                    {
                        GameWorld.changeScene(4);
                    }
                    else
                    {
                    	GameWorld.changeScene(GameWorld.prevSceneState);
                    }
                    break;
                case 1:
                    GameWorld.changeScene(9);
                    break;
                case 2:
                    GameWorld.changeScene(21);
                    break;
                case 3:
                    GameWorld.changeScene(5);
                    break;
            }
		}
		else if(Input.isPressed(8192)){
			GameWorld.changeScene(4);
		}
	}

	private static void paintTabs(Graphics g) {	
		UiForm.drawIfVisible(g, 6, 1);
	}

	/**
	 * Starts on the pet stored in GameState.vars[54], which is 1-based. If none is stored, it starts on
	 * the first unlocked pet among GameState.vars[56..58]. If none is stored and none is unlocked,
	 * selectedIndex keeps its old value.
	 */
	private static void initPetSelect() {
	    if(GameState.vars[54] != 0){
	    	selectedIndex= GameState.vars[54] - 1;
	    }else if(GameState.vars[56] != 0){
	    	selectedIndex = 0;
	    }else if(GameState.vars[57] != 0){
			selectedIndex = 1;
		}else if(GameState.vars[58] != 0){
			selectedIndex = 2;
		}
	}

	/**
	 * Moves the selection to the previous or next unlocked pet, wrapping within 0..2. If none of
	 * GameState.vars[56..58] is at least 1, these do-while loops never end.
	 */
	private static void updatePetSelect() {
		if(Input.isPressed(4) || Input.isPressed(32)){
			do{
				if(selectedIndex > 0){
					selectedIndex--;
				}
				else {
					selectedIndex = 2;
				}
			}while(GameState.vars[56+selectedIndex] < 1);
		}
		if(Input.isPressed(8) || Input.isPressed(64)){
			do{
				if(selectedIndex < 2){
					selectedIndex++;
				}
				else {
					selectedIndex = 0;
				}
			}while(GameState.vars[56+selectedIndex] < 1);
		}
		if(Input.isPressed(20480)){
			GameState.vars[54] = 0;
			// The choice is saved 1-based, so 0 still means none stored, and it is copied to
			// hero.stats[41].
			GameState.vars[54]=selectedIndex+1;
			GameWorld.hero.stats[41] = GameState.vars[54];
			GameWorld.changeScene(GameWorld.prevSceneState);
		}
		if(Input.isPressed(8192)){
			GameWorld.changeScene(GameWorld.prevSceneState);
		}
	}

	/**
	 * Fills the panel background, then lights up frame 2, 3 or 4 behind the selected pet; any
	 * other selectedIndex leaves the highlight on frame 1.
	 */
	private static void paintPetSelect(Graphics g) {
		short[] rect = UiForm.getBounds(13,1);
		g.setColor(0xFFE0C6);
		g.fillRect(rect[0] - UiForm.cameraX,rect[1] - UiForm.cameraY,rect[2],rect[3]);
		if(selectedIndex == 0){
			rect = UiForm.getBounds(13,2);			
		}else if(selectedIndex == 1){
			rect = UiForm.getBounds(13,3);			
		}else if(selectedIndex == 2){
			rect = UiForm.getBounds(13,4);			
		}
		g.setColor(0xFFF7F1);
		g.fillRect(rect[0] - UiForm.cameraX,rect[1] - UiForm.cameraY,rect[2],rect[3]);
		UiForm.drawSpriteFrame(UiForm.petSpriteA, g, 2, selectedIndex, 13,1);
		
		// The loop draws only on the pass where i equals selectedIndex. The selected pet uses
		// frames 6, 7 or 8, and the others use 3, 4 or 5; for example, with pet 1 selected, the
		// frames are B 3, C 7 and D 5.
		for(int i = 0;i<3;i++){
			if(selectedIndex == 0 && i==0){
				if(GameState.vars[56] >= 1)
					UiForm.drawSpriteAt(UiForm.petSpriteB, g, 6, 13, 5);
				if(GameState.vars[57] >= 1)
					UiForm.drawSpriteAt(UiForm.petSpriteC, g, 4, 13, 7);
				if(GameState.vars[58] >= 1)
					UiForm.drawSpriteAt(UiForm.petSpriteD, g, 5, 13, 9);
			}else if(selectedIndex == 1 && i == 1){
				if(GameState.vars[56] >= 1)
					UiForm.drawSpriteAt(UiForm.petSpriteB, g, 3, 13, 5);
				if(GameState.vars[57] >= 1)
					UiForm.drawSpriteAt(UiForm.petSpriteC, g, 7, 13, 7);
				if(GameState.vars[58] >= 1)
					UiForm.drawSpriteAt(UiForm.petSpriteD, g, 5, 13, 9);
			}else if(selectedIndex == 2 && i == 2){
				if(GameState.vars[56] >= 1)
					UiForm.drawSpriteAt(UiForm.petSpriteB, g, 3, 13, 5);
				if(GameState.vars[57] >= 1)
					UiForm.drawSpriteAt(UiForm.petSpriteC, g, 4, 13, 7);
				if(GameState.vars[58] >= 1)
					UiForm.drawSpriteAt(UiForm.petSpriteD, g, 8, 13, 9);
			}	
		}
		// Each unlocked pet gets a backdrop in frames 11..13 and its portrait in frames 14..16.
		if(GameState.vars[56] >= 1){
			rect = UiForm.getBounds(13,11);
			g.setColor(0xBD9DAA);
			g.fillRect(rect[0] - UiForm.cameraX,rect[1] - UiForm.cameraY,rect[2],rect[3]);
			UiForm.drawSpriteFrame(UiForm.petSpriteA, g, 0, 0, 13, 14);
		}
		if(GameState.vars[57] >= 1){
			rect = UiForm.getBounds(13,12);
			g.setColor(0xBD9DAA);
			g.fillRect(rect[0] - UiForm.cameraX,rect[1] - UiForm.cameraY,rect[2],rect[3]);
			UiForm.drawSpriteFrame(UiForm.petSpriteA, g, 0, 1, 13, 15);
		}
		if(GameState.vars[58] >= 1){
			rect = UiForm.getBounds(13,13);
			g.setColor(0xBD9DAA);
			g.fillRect(rect[0] - UiForm.cameraX,rect[1] - UiForm.cameraY,rect[2],rect[3]);
			UiForm.drawSpriteFrame(UiForm.petSpriteA, g, 0, 2, 13, 16);
		}
		// Marker frame 0 goes to the selected pet and frame 1 to the others, for unlocked pets
		// only.
		if(selectedIndex == 0)
		{
			if(GameState.vars[56] >= 1)
				UiForm.drawSpriteFrame(UiForm.petSpriteA, g, 1, 0, 13, 17);
			if(GameState.vars[57] >= 1)
				UiForm.drawSpriteFrame(UiForm.petSpriteA, g, 1, 1, 13, 18);
			if(GameState.vars[58] >= 1)
				UiForm.drawSpriteFrame(UiForm.petSpriteA, g, 1, 1, 13, 19);
		}
		else if(selectedIndex == 1)
		{
			if(GameState.vars[56] >= 1)
				UiForm.drawSpriteFrame(UiForm.petSpriteA, g, 1, 1, 13, 17);
			if(GameState.vars[57] >= 1)
				UiForm.drawSpriteFrame(UiForm.petSpriteA, g, 1, 0, 13, 18);
			if(GameState.vars[58] >= 1)
				UiForm.drawSpriteFrame(UiForm.petSpriteA, g, 1, 1, 13, 19);
		}
		else if(selectedIndex == 2)
		{
			if(GameState.vars[56] >= 1)
				UiForm.drawSpriteFrame(UiForm.petSpriteA, g, 1, 1, 13, 17);
			if(GameState.vars[57] >= 1)
				UiForm.drawSpriteFrame(UiForm.petSpriteA, g, 1, 1, 13, 18);
			if(GameState.vars[58] >= 1)
				UiForm.drawSpriteFrame(UiForm.petSpriteA, g, 1, 0, 13, 19);
		}
	}

	private static void updateStatus() {
        // Either key code returns to the main menu.
        if(Input.isPressed(8192) || Input.isPressed(20480)){
        	openScreen(14);
        }
	}

	/**
	 * Same layout as the main menu's tab 0 preview, plus two frame boxes, with the money drawn 10
	 * pixels further left.
	 */
	private static void paintStatus(Graphics g) {
		MathUtil.fillAlpha(g, 0, 0, 240, 320, 0x60000000);//绘制背景				
		MathUtil.drawFrameBox(g, 38, 62, 164, 196, 0xDBDBD6);		
		MathUtil.drawFrameBox(g, 55, 78, 130, 97, 0xDBDBD6);
		UiForm.drawLabelFrame(g, 0, 0);
		Image fontImg = GameWorld.numberImages[0];
		int chWidth = fontImg.getWidth() / 11;
		UiForm.setLabelBox(0, 3);
		MathUtil.drawImageString(g, fontImg, GameWorld.hero.stats[5]+"", panelOrigin[0]+4, panelOrigin[1], 20, 11);
		UiForm.setLabelBox(0, 2);
		MathUtil.drawImageString(g, fontImg, GameWorld.hero.stats[4]+"", panelOrigin[0]+4, panelOrigin[1], 20, 11);
		UiForm.setLabelBox(0, 4);
		MathUtil.drawImageString(g, fontImg, GameWorld.hero.stats[6]+"", panelOrigin[0]+4, panelOrigin[1], 20, 11);
		UiForm.setLabelBox(0, 7);//绘制法力
		MathUtil.drawImageString(g, fontImg, GameWorld.hero.stats[2]+"", panelOrigin[0]+4, panelOrigin[1], 20, 11);
		g.drawRegion(fontImg, fontImg.getWidth()-6, 0, 6, fontImg.getHeight(), 0, panelOrigin[0] + 4+3 + MathUtil.charCount(GameWorld.hero.stats[2])*chWidth, panelOrigin[1], 0);
		int maxX = panelOrigin[0] + MathUtil.charCount(GameWorld.hero.stats[2])*chWidth + 11+4;
		MathUtil.drawImageString(g, fontImg, GameWorld.hero.stats[3]+"", maxX, panelOrigin[1], 20, 11);
		UiForm.setLabelBox(0, 6);//绘制生命
		MathUtil.drawImageString(g, fontImg, GameWorld.hero.stats[0]+"", panelOrigin[0]+4, panelOrigin[1], 20, 11);
		g.drawRegion(fontImg, fontImg.getWidth()-6, 0, 6, fontImg.getHeight(), 0, panelOrigin[0] + 3 + MathUtil.charCount(GameWorld.hero.stats[0])*chWidth + 4, panelOrigin[1], 0);
		maxX = panelOrigin[0] + MathUtil.charCount(GameWorld.hero.stats[0])*chWidth + 11+4;
		MathUtil.drawImageString(g, fontImg, GameWorld.hero.stats[1]+"", maxX, panelOrigin[1], 20, 11);
		UiForm.setLabelBox(0, 5);//绘制经验
		MathUtil.drawImageString(g, fontImg, GameWorld.hero.stats[35]+"", panelOrigin[0]+4, panelOrigin[1], 20, 11);
		g.drawRegion(fontImg, fontImg.getWidth()-6, 0, 6, fontImg.getHeight(), 0, panelOrigin[0] + MathUtil.charCount(GameWorld.hero.stats[35])*chWidth + 3+4, panelOrigin[1], 0);
		maxX = panelOrigin[0] + MathUtil.charCount(GameWorld.hero.stats[35])*chWidth + 11+4;
		MathUtil.drawImageString(g, fontImg, GameWorld.hero.stats[11]+"", maxX, panelOrigin[1], 20, 11);
		UiForm.setLabelBox(0, 1);
		MathUtil.drawImageString(g, fontImg, GameWorld.hero.name, panelOrigin[0]+4, panelOrigin[1], 20, 11);
        Image fontImg2 = GameWorld.numberImages[0];
		UiForm.setLabelBox(0, 8);//绘制金钱
		MathUtil.drawImageString(g, fontImg2, GameWorld.hero.stats[14]+"", panelOrigin[0]-10, panelOrigin[1], 20, 11);
	}

	/**
	 * Splits the saved entries. Entries with state 0 go into the single header pair, and a later
	 * one overwrites an earlier one. All other entries fill questLogRows in order, which is then cut
	 * to the j filled rows.
	 */
	private static void initQuests() {
		int[] ids;
        // Sized for every active quest; the header entries leave rows unused, which the copy below
        // trims off.
        questLogRows = new String[(ids = GameState.activeQuestIds()).length][2];
        questLogHeader = new String[2];
		int j = 0;
        for(int i = 0; i < ids.length; i++){
            if(QuestTable.all[ids[i]].type == 0){
                questLogHeader[0] = QuestTable.all[ids[i]].title;
                // A status of 0x63 adds the "not submitted" suffix and any other status adds the
                // "not completed" suffix.
                if(QuestTable.all[ids[i]].status == 0x63)
                    questLogHeader[0] = questLogHeader[0] + "(未提交)";
                else
                    questLogHeader[0] = questLogHeader[0] + "(未完成)";
                questLogHeader[1] = QuestTable.all[ids[i]].description;
            }else{
                questLogRows[j][0] = QuestTable.all[ids[i]].title;
                if(QuestTable.all[ids[i]].status == 0x63)
                    questLogRows[j][0] = questLogRows[j][0] + "(未提交)";
                else
                    questLogRows[j][0] = questLogRows[j][0] + "(未完成)";
                questLogRows[j][1] = QuestTable.all[ids[i]].description;
                j++;
            }
		}
		// Keeps only the j rows that were filled, so questLogRows.length is the count of listed
		// quests.
		String[][] rows = new String[j][];
		System.arraycopy(questLogRows, 0, rows, 0, j);
		questLogRows = rows;
	    questLogScroll = 0;
		questLogCursor = 0;	
		UiForm.lastTextKey = -1;
		UiForm.setCurrentState(0);
		// The log opens on the header quest's description.
		questLogFocus = true;
	}

	/**
	 * At most three rows are visible. questLogCursor (0..2) is the row inside the window and
	 * questLogScroll is the window's offset; the selected entry is questLogScroll + questLogCursor.
	 */
	private static void updateQuests() {
		if(Input.isPressed(8192)){
			openScreen(14);
		}
		// Keys 4 and 8 switch between the header view and the list.
		if(Input.isPressed(4) || Input.isPressed(8)){
			Input.clear();
			questLogFocus = !questLogFocus;
		}
		// The header view ignores cursor keys.
		if(questLogFocus)
			return;
		if(Input.isPressed(1)){
			questLogCursor--;
			if(questLogCursor < 0){
				// Going up past the top row scrolls the window back one entry if possible;
				// otherwise, with 3 or more rows, it jumps to the last page. With 5 rows, that
				// gives scroll 2 and cursor 2, which selects entry 4.
				if(questLogScroll > 0){
					questLogScroll--;
					questLogCursor = 0;
				}
				else if(questLogRows.length > 2){
					questLogCursor = questLogRows.length - 1;
					questLogScroll = questLogRows.length - 3;
					questLogCursor = 2;
				}
				else {
					questLogScroll = 0;
					questLogCursor = 2;
				}
			}
		}
		if(Input.isPressed(2)){
			questLogCursor++;
			if(questLogCursor > 2){
				// Going down past the bottom row wraps to the top when the next entry does not
				// exist; otherwise the window scrolls. With 5 rows, scroll 2 and cursor 3, 2 + 3 >
				// 4, so it wraps to 0, 0.
				if(questLogScroll + questLogCursor > questLogRows.length -1){
					questLogScroll = 0;
					questLogCursor = 0;
				}
				else {
					questLogScroll++;
					questLogCursor = 2;
				}
			}
		}		
	}

	private static void paintQuests(Graphics g) {
		// The header view shows the header quest's title and description.
		if(questLogFocus){
			UiForm.drawSpriteDirect(g, 4, 0, 120, 160,false);
			UiForm.drawSpriteFrame(UiForm.mainSprite, g, 4, 3, 12, 2);
			UiForm.drawTextMode(g, questLogHeader[0], 4, 2, UiForm.getAnchor(4, 2), 0xF3E79A, -1, 0, 0);
			UiForm.drawTextMode(g, questLogHeader[1], 4, 3, UiForm.getAnchor(4, 3), 0xF3E79A, -1, 0, 1);			
		}else{
			UiForm.drawSpriteDirect(g, 4, 1, 120, 160,false);
	        short[] rect = UiForm.getBounds(12, 5);
			int length = 3;
            if(questLogRows.length > 3){
                length = questLogRows.length;
            }
            // Places the scrollbar thumb in proportion to the selected index. length is at least
            // 3, so short lists give a fixed-size thumb. Example: a track height of 90, index 4
            // and 9 entries gives a thumb 40 below the track top with height 10.
            rect[1] = (short)(rect[1] + rect[3] * (questLogCursor + questLogScroll) / length);
            rect[3] = (short)(rect[3]/length);
			UiForm.drawSpriteDirect(g,4,6,rect[0],rect[1]+(rect[3]>>1),false);			
			if(questLogRows != null){
				int i;
				// Draws the titles of the three visible rows, skipping any slot past the end of
				// the list.
				for(i = 0; i < 3; i++){
					if(i + questLogScroll < questLogRows.length){
						UiForm.drawOutlinedText(g, questLogRows[i+questLogScroll][0], 12,7 + i, 0xF3E79A, -1, 20);
					}
				}
				for(i = 0; i < 3; i++){
					// The selected row gets a highlight frame and is drawn again with
					// drawTextMode, keyed by its list index.
					if(questLogCursor == i){
						UiForm.drawSpriteFrame(UiForm.mainSprite, g, 4, 3, 12, 2 + i);
						if(questLogCursor + questLogScroll < questLogRows.length){
							UiForm.drawTextMode(g, questLogRows[questLogCursor + questLogScroll][0], 12,7 + i, UiForm.getAnchor(12, 7+i), 0xF3E79A, -1, questLogCursor + questLogScroll, 0);
						}
					}
				}
				// The selected entry's description fills the same area the header view uses.
				if(questLogCursor + questLogScroll < questLogRows.length){
					UiForm.drawTextMode(g, questLogRows[questLogCursor + questLogScroll][1], 4, 3, UiForm.getAnchor(4, 3), 0xF3E79A, -1, questLogCursor + questLogScroll, 1);
				}
			} 			
		}
	}

	/**
	 * Loads the equipped items and works out the text for the first one. With nothing equipped,
	 * equips stays null: the forge draws only the background and answers only back.
	 */
	private static void initForge() {
		equips = GameWorld.hero.getEquippedItems();
		if(equips == null){
			return;
		}
		equipIndex = 0;
		cannotAffordFlag = false;
		maxedFlag = false;
		resetCraftState();
	}

	private static void updateForge() {
		// Each message consumes one key press before the forge reads input again; they are checked
		// in this order.
		if(resultShown){
			if(Input.pressed()){
				resultShown = false;
			}
			return;
		}
		if(needMaterialFlag){
			if(Input.pressed()){
				needMaterialFlag = false;
			}
			return;
		}
		if(equipFullFlag){
			if(Input.pressed()){
				equipFullFlag = false;
			}
			return;
		}
		if(failFlag){
			if(Input.pressed()){
				failFlag = false;
			}
			return;
		}
		// Keys 4 and 8 cycle through the equipped items with wraparound.
		if(Input.isPressed(4) && equips != null){
			equipIndex--;
			if(equipIndex < 0){
				equipIndex = equips.length - 1;
			}
		}
		else if(Input.isPressed(8) && equips != null){
			equipIndex++;
			if(equipIndex >= equips.length){
				equipIndex = 0;
			}
		}
		if(Input.isPressed(8192)){
			// Coming from scenes 15, 16 or 18 returns to scene 16; otherwise both shared lists are
			// emptied before the main menu opens.
			if(GameWorld.prevSceneState != 15 && GameWorld.prevSceneState != 16 && GameWorld.prevSceneState != 18){
				materialList.clear();
				equipList.clear();
				openScreen(14);
			}else{
				GameWorld.changeScene(16);
			}
		}
		// Runs every frame so that maxedFlag and cannotAffordFlag match the current item and bag
		// before key code 20480 is checked.
		resetCraftState();
		if(Input.isPressed(20480) && equips != null){
			if(maxedFlag){
				equipFullFlag = true;
				return;
			}
			if(cannotAffordFlag){
				needMaterialFlag = true;
				return;
			}
			Item equip = equips[equipIndex];
			// A roll at or below successChance() succeeds; for example, 45 against a chance of 60
			// succeeds and 61 fails.
			int random = MathUtil.randomInt(1, 100);
			// Computed before advance(), so costFor gets the level being forged to in both
			// outcomes.
			int newLevel = equip.level() + 1;
			if(random <= equip.successChance()){
				// The item is unequipped, advanced, then passed to useItem, the call the bag also
				// uses to equip. The stones are removed from the bag slot index with bit 0x1000
				// set.
				GameWorld.hero.tryUnequip(equip);
				equip.advance();
				GameWorld.hero.useItem(equip.getKey());
				GameWorld.hero.discardItem(0x1000 | GameWorld.hero.getBagSlotIndex(equip), equip.costFor(newLevel));
				resultShown = true;
				return;
			}
			// A failed roll costs the same stones and leaves the item's level unchanged.
			GameWorld.hero.discardItem(0x1000 | GameWorld.hero.getBagSlotIndex(equip), equip.costFor(newLevel));
			failFlag = true;
			return;
		}
	}

	/**
	 * Rebuilds the forge text for equips[equipIndex]: items of tier below 10 show attack
	 * (bonus[4], upgrade[4]), and the rest show defence (bonus[5], upgrade[5]).
	 */
	public static final void resetCraftState(){
		if(equips == null){
			return;
		}
		Item equip = equips[equipIndex];
		equipTitle = equip.getName() + "等级" + equip.values[4];
        if (equip.tier()<10)
        {
            attrText = "攻击:"+equip.bonus[4];
        }
        else if (equip.tier()>=10)
        {
            attrText = "防御:" + equip.bonus[5];
        }

		// A maxed item returns here, before cannotAffordFlag is recomputed.
		if(equip.isMaxed()){
			statusText = "装备等级已满！";
			detailText = " ";
			maxedFlag = true;
			return;
		}
        
        int newLevel = equip.level() + 1;
    	String stoneName = " ";
    	if (equip.tier()<10)
    	{
    		stoneName = "攻击之石 ";
        }
    	else if (equip.tier()>=10)
    	{
            stoneName = "防御之石 ";
        }
        
		// Compares the cost of the next level with countBagItem for this item. For example, a cost
		// of 3 with 3 owned can be afforded, and with 2 owned it cannot.
		int stoneCost = equip.costFor(newLevel);
		int own = GameWorld.hero.countBagItem(equip);
		// The player can afford the upgrade only while stoneCost <= own, so an exact match is enough.
		if(stoneCost > own){
			cannotAffordFlag = true;
		}
		else {
			cannotAffordFlag = false;
		}

		statusText = "现有" +stoneName+own;
		// Stats the item will have at the next level; only entry 4 or 5 is shown.
		int[] upgrade = equip.statsFor(equip.level() + 1);
        if (equip.tier()<10)
		{
		    int attack  = upgrade[4];
			// '&' separates parts in the same way paintForge joins attrText, statusText and
			// detailText.
			detailText = "打造后攻击 + " + attack + "&需消耗" + stoneName + stoneCost;
        }
        else if (equip.tier()>=10)
        {
            int defend = upgrade[5];
            detailText = "打造后防御 + " + defend + "&需消耗" + stoneName + stoneCost;
        }
		maxedFlag = false;
	}
	
	private static void paintForge(Graphics g) {
		short[] rect = UiForm.getBounds(2, 2);//剑盾人物背景
		MathUtil.drawFrameBox(g, rect[0]-UiForm.cameraX, rect[1]-UiForm.cameraY, rect[2], rect[3], 0xCD6E38);
        UiForm.drawLabelFrame(g, 2, 0);
		// With nothing equipped, only the background and the label frame are drawn.
		if(equips == null)
		    return;
		UiForm.setLabelBox(2, 1);
		placeDragSprite(5, (panelOrigin[0]+12), (panelOrigin[1]+12), equips[equipIndex].iconIndex());
		GameWorld.drawWidget(g,dragSprite);
		//装备名字
		MathUtil.drawString(g, equipTitle, panelOrigin[0]+12, panelOrigin[1]-22,17, 0xFFFFFF, 0x000000);
		short[] textRect = UiForm.getBounds(2,4);

		TextRenderer.drawWrapped(g, attrText + "&" + statusText + "&" + detailText, 0,
				((textRect[0] - UiForm.cameraX)), textRect[1] - UiForm.cameraY + 5, textRect[2], textRect[3] + 10,  17, 0xF3E79A, -1);

		// The result box is drawn after advance(), so level() and detail() already show the new
		// level.
		if(resultShown){
			int boxX;
			int boxY;
			short[] boxRect;
			boxX = (boxRect = UiForm.getBounds(10, 1))[0] - UiForm.cameraX;
			boxY = boxRect[1] - UiForm.cameraY;
			UiForm.drawSpriteFrame(UiForm.mainSprite, g, UiForm.getAnimId(10, 1), 0, 10, 1);
			MathUtil.drawString(g, successMsg, boxX+20,boxY+10, 0,0x00FF00,0);
			Item equip = equips[equipIndex];
			MathUtil.drawString(g, equip.getName()+"等级"+equip.level(), boxX+20,boxY+32, 0,0xFFFFFF,0);
			MathUtil.drawString(g, equip.detail(), boxX+20,boxY+60, 0,0xFFFFFF,0);
		}
		if(needMaterialFlag){
			MathUtil.drawHint(g, needMaterialMsg, null, null, 0x00FF00, 0);
		}
		if(equipFullFlag){
			MathUtil.drawHint(g, equipFullMsg, null, null, 0x00FF00, 0);
		}
		// The failure box uses the same frame; its second line is 2 pixels higher than in the
		// success box.
		if(failFlag){
			int boxX;
			int boxY;
			short[] boxRect;
			boxX = (boxRect = UiForm.getBounds(10, 1))[0] - UiForm.cameraX;
			boxY = boxRect[1] - UiForm.cameraY;
			UiForm.drawSpriteFrame(UiForm.mainSprite, g, UiForm.getAnimId(10, 1), 0, 10, 1);
			MathUtil.drawString(g, failMsg, boxX+20,boxY+10, 0,0x00FF00,0);
			Item equip = equips[equipIndex];
			MathUtil.drawString(g, equip.getName()+"等级"+equip.level(), boxX+20,boxY+30, 0,0xFFFFFF,0);
			MathUtil.drawString(g, equip.detail(), boxX+20,boxY+60, 0,0xFFFFFF,0);
		}
	}
	
	private static void initBag(){
		listMenuOpen = false;
		materialMenuOpen = false;
		decomposeHintFlag = false;
		sellHintFlag = false;
		subScreen = 1;
		// The filters give the bag its equipment and material contents.
		equipList.setFilter(1);
		materialList.setFilter(2);
		// Cursors start on the last index, which paintBag draws in the first cell; an empty list
		// leaves them at -1.
		equipList.cursor = equipList.size() - 1;
		materialList.cursor = materialList.size() - 1;
		menuCursor = 0;
	}
	
	private static void updateBag() {
		// When both lists are empty, the bag answers only back.
		if(equipList.size() <= 0 && materialList.size() <= 0){
			if(Input.isPressed(8192)){
				openScreen(14);
			}
			return;
		}
		
		if(subScreen == 1){
			// An empty equipment grid hands focus to the materials; the switch takes effect on the
			// next frame.
			if(equipList.size() <= 0){
				subScreen = 2;
				return;
			}
			// An open message blocks the grid until the next key press.
			if(decomposeHintFlag){
				if(Input.pressed()){
					decomposeHintFlag = false;
				}
				return;
			}
			if(decomposeDoneFlag){
				if(Input.pressed()){
					decomposeDoneFlag = false;
				}
				return;
			}
			if(decomposeFailFlag){
				if(Input.pressed()){
					decomposeFailFlag = false;
				}
				return;
			}
        	// The first key code 20480 opens the menu on entry 0, and the second runs the entry
        	// under menuCursor.
        	if(Input.isPressed(20480)){
        		if(!listMenuOpen){
        			listMenuOpen = true;
        			menuCursor = 0;
        			return;
        		}
        		// For an equipped item, entry 0 passes it to useItem and entry 1 closes the menu.
        		if(GameWorld.hero.isEquipped(equipList.current())){   //已装备
        			switch(menuCursor){
		        		case 0:	//脱下
		        			GameWorld.hero.useItem(equipList.current().getKey());
                			equipList.refresh();
		        			listMenuOpen = false;
		        			break;
		        		case 1:	//取消
		        			listMenuOpen = false;
		        			break;
		        	}
        		}else{	//未装备
        			System.out.println("curList.curItem().getKey():"+equipList.current().getKey());
		        	switch(menuCursor){
			        	case 0:	//装备
			        		equipList.current();
			        		if(GameWorld.hero.isEquipped(equipList.current())){
			        			listMenuOpen = false;
			        			return;
                			}
			        		GameWorld.hero.useItem(equipList.current().getKey());
	                		equipList.refresh();
	                		listMenuOpen = false;
			        		break;
			        	case 1:	//分解
			        		equipList.current();
			        		// The item is removed before the rolls, so it is gone whatever the
			        		// outcome.
			        		GameWorld.hero.removeItem(equipList.current().getKey());
			        		equipList.refresh();
			        		int rand1 = MathUtil.randomInt(1, 100);		
			        		int rand2 = MathUtil.randomInt(1, 100);		
					        // Two rolls are made: rand1 in 1..30 gives Item.create(1, 5);
					        // otherwise rand2 in 31..59 gives Item.create(1, 6); anything else
					        // fails. For example, rand1 50 and rand2 40 give the second item, and
					        // rand1 50 and rand2 70 fail.
					        if(rand1 > 0 && rand1 <= 30){
					        	Item item = Item.create(1, 5);
					        	GameWorld.hero.addToBag(item);
						        decomposeResultText = decomposeSuccessMsg + item.getName() + "!"; 
						        System.out.println("分解出"+item.getName());
						        decomposeDoneFlag = true;
					        }else if(rand2 > 30  && rand2 < 60 ){
					        	Item item = Item.create(1, 6);
					        	GameWorld.hero.addToBag(item);
						        decomposeResultText = decomposeSuccessMsg + item.getName() + "!"; 
						        System.out.println("分解出"+item.getName());
						        decomposeDoneFlag = true;
					        }
					        else{
					        	decomposeFailFlag = true;
					        }
					        // The material list is refreshed because a decompose may have added an
					        // item to it.
					        materialList.refresh();
					        listMenuOpen = false;
			        		break;
			        	case 2:	//取消
			        		listMenuOpen = false;
			        		break;
		        	}
        		}
		    }

        	if(listMenuOpen){
        		// An equipped item has two entries and any other item has three; a cursor outside
        		// the current range goes back to 0.
        		int maxCursor = GameWorld.hero.isEquipped(equipList.current()) ? 1:2;
        		if(menuCursor > maxCursor || menuCursor < 0){
        			menuCursor =0;
        		}
        		if(Input.isPressed(4)){
        			menuCursor--;
        			if(menuCursor < 0){
        				menuCursor = maxCursor;
        			}
        		}
        		else if(Input.isPressed(8)){
        			menuCursor++;
        			if(menuCursor > maxCursor){
        				menuCursor = 0;
        			}
        		}
        	}
        	// The grid is stored in reverse, so left moves toward higher indexes. Going past
        	// either end of the list, or down past the last row, jumps to the material list. Rows
        	// are 5 items wide.
        	if(!listMenuOpen){
        		if(Input.isPressed(4)){
        			System.out.println(equipList.cursor);
        			if(equipList.cursor >= equipList.size() - 1){
        				subScreen = 2;
        				materialList.cursor = 0;
        				return;
        			}
        			equipList.cursor++;
        		}
        		if(Input.isPressed(8)){
        			if(equipList.cursor <= 0){
        				menuCursor = 0;
        				subScreen = 2;
        				materialList.cursor = materialList.size() - 1;
        				return;
        			}
        			equipList.cursor--;
        		}
        		if(Input.isPressed(2)){
        			// Moves up one row of 5 when get(cursor - 5) returns an item; otherwise focus
        			// jumps to the material grid's first cell.
        			if(equipList.get(equipList.cursor - 5) == null){
        				menuCursor = 0;
        				subScreen = 2;
        				materialList.cursor = materialList.size() - 1;
        				return;
        			}
        			equipList.cursor -= 5;
        		}
        		// Key 1 moves down a row only when cursor + 5 holds an item.
        		if(Input.isPressed(1) && equipList.get(equipList.cursor + 5) != null){
        			equipList.cursor += 5;
        		}
        	}
        	// Key code 8192 closes an open menu first, and only a second press returns to the main
        	// menu.
        	if(Input.isPressed(8192)){
        		if(listMenuOpen){
        			listMenuOpen = false;
        			return;
        		}
                openScreen(14);
			}
		}
		
		if(subScreen == 2){
			if(sellHintFlag){
				if(Input.pressed()){
					sellHintFlag = false;
				}
				return;
			}
			// With no materials, focus goes back to the equipment grid on the next frame.
			if(materialList.size() <= 0){
				subScreen = 1;
				return;
			}
			if(Input.isPressed(20480)){
				if(materialList.current() == null){
					return;
				}
				if(!materialMenuOpen){
					menuCursor = 0;
					materialMenuOpen = true;
					return;
				}
				// Entry 0 acts only on items with tier() below 4 and shows a message for the
				// others; entry 1 closes the menu.
				switch(menuCursor){
			    	case 0:	//卖出
			    		if(materialList.current().tier() < 4){
			    			GameWorld.hero.useItem(materialList.current());
			    			materialList.refresh();
			    			materialMenuOpen = false;
			    			break;
			    		}
			    		sellHintFlag = true;
			    		return;
			    	case 1:	//取消
			    		materialMenuOpen = false;
			    		break;
				}
			}
			if(materialMenuOpen){
        		if(Input.isPressed(4)){
        			menuCursor--;
        			if(menuCursor < 0){
        				menuCursor = 1;
        			}
        		}
        		else if(Input.isPressed(8)){
        			menuCursor++;
        			if(menuCursor > 1){
        				menuCursor = 0;
        			}
        		}
			}
			if(!materialMenuOpen){
				// Moving past either end of the material list jumps to the matching end of the
				// equipment grid; key 1 also returns focus there.
				if(Input.isPressed(4)){
		        	if(materialList.cursor >= materialList.size() - 1){
		        		equipList.cursor = 0;
		        		subScreen = 1;
		        		return;
		        	}
		        	materialList.cursor++;
				}
				if(Input.isPressed(8)){
					if(materialList.cursor <= 0){
		        		equipList.cursor = equipList.size() - 1;
		        		subScreen = 1;
		        		return;
		        	}
		        	materialList.cursor--;
				}
				if(Input.isPressed(1)){
					subScreen = 1;
				}
			}
			// As in the equipment grid, key code 8192 closes an open menu before it leaves the
			// bag.
			if(Input.isPressed(8192)){
				if(materialMenuOpen){
        			materialMenuOpen = false;
        			return;
        		}
                openScreen(14);
			}
		}
	}

	private static void paintBag(Graphics g) {
		UiForm.drawLabelFrame(g, 1, 0);
		// The highlight frame is drawn before the icon, so the icon stays on top of it.
		for(int key = equipList.size()-1; key>=0; key--){
			Item item = equipList.get(key);
			short[] rect;
			placeDragSprite(5, (rect = UiForm.getBounds(1, equipList.size() - key))[0] + (rect[2]>>1) - UiForm.cameraX, rect[1] + (rect[3]>>1) - UiForm.cameraY, item.iconIndex());
			if(key == equipList.cursor && subScreen == 1)
				UiForm.drawLabelFrame(g, 1, equipList.size() - key);
			GameWorld.drawWidget(g,dragSprite);	
		}
		if(listMenuOpen){
			UiForm.getBounds(8, 1);
			// An equipped item gets the two-entry menu of group 9 and an equipped mark; other
			// items get the three-entry menu of group 8. Kind 4 items, and kind 1 items when
			// equipped, show no level text.
			if(equipList.size() > 0 && GameWorld.hero.isEquipped(equipList.current())){
				UiForm.drawSpriteFrame(UiForm.mainSprite, g, UiForm.getAnimId(9, 1), menuCursor, 9, 1);
				String levelText = equipList.current().kind() != 4 && equipList.current().kind() != 1
						? "等级" + equipList.current().level() : "";
				UiForm.drawOutlinedText(g, equipList.current().getName() + levelText, 9, 2, 0xFFFFFF, 0, 20);
				short[] textRect = UiForm.getBounds(9, 2);
				short[] markRect = UiForm.getBounds(8, 2);
				MathUtil.drawString(g, equipList.current().detail(), textRect[0] - UiForm.cameraX, textRect[1] - UiForm.cameraY + 35, 20, 0xFFFFFF, 0);
				TextRenderer.drawText(g, "(已装备)", markRect[0] - UiForm.cameraX + 80, markRect[1] - UiForm.cameraY + 35, 20, 0x00FF00, 0);
				return;
			}
			UiForm.drawSpriteFrame(UiForm.mainSprite, g, UiForm.getAnimId(8, 1), menuCursor, 8, 1);
			String levelText = equipList.current().kind() != 4 ? "等级" + equipList.current().level() : "";
			UiForm.drawOutlinedText(g, equipList.current().getName() + levelText, 8, 2, 0xFFFFFF, 0, 20);
			short[] textRect = UiForm.getBounds(8, 2);
			MathUtil.drawString(g, equipList.current().detail(), textRect[0] - UiForm.cameraX, textRect[1] - UiForm.cameraY + 35, 20, 0xFFFFFF, 0);
			// While the equipment menu is open, the materials and messages are not drawn.
			return;
		}
		//绘制消耗品
		Image itemCountImg = GameWorld.numberImages[3];//取得堆叠物品的img
		Item item;
		// Same layout as the main menu's tab 1 preview, with a highlight on the cursor cell while
		// the material grid has focus.
		for(int key = materialList.size()-1; key>=0 && (item = materialList.get(key)).kind() == 4; key--){
			short[] rect;
			placeDragSprite(5, (rect = UiForm.getBounds(1, materialList.size() - key + 15))[0] + (rect[2]>>1) - UiForm.cameraX, rect[1] + (rect[3]>>1) - UiForm.cameraY, item.iconIndex());
			if(key == materialList.cursor && subScreen == 2)
				UiForm.drawLabelFrame(g, 1, materialList.size() - key + 15);
			GameWorld.drawWidget(g,dragSprite);	
			//绘制堆叠数量
			short[] countRect;
			int countX = (countRect = UiForm.getBounds(1, materialList.size() - key + 25))[0] + (countRect[2]>>1) - UiForm.cameraX - 10;
			int countY = countRect[1] + (countRect[3]>>1) - UiForm.cameraY - 6;
			MathUtil.drawImageString(g, itemCountImg, item.count()+"", countX+10, countY+2, 17, 11);
		}
		if(materialMenuOpen){
			UiForm.getBounds(9, 1);
			UiForm.drawSpriteFrame(UiForm.mainSprite, g, UiForm.getAnimId(9, 1), menuCursor, 9, 1);
			UiForm.drawTextMode(g, materialList.current().detail(), 9, 2, 20, 0xFFFFFF, 0, 0, 0);
		}
		// Only the first message set is drawn, in this order of priority.
		if(decomposeDoneFlag){
			MathUtil.drawHint(g, decomposeResultText, null, null, 0x00FF00, 0);
			return;
		}
		if(decomposeFailFlag){
			MathUtil.drawHint(g, decomposeFailMsg, null, null, 0x00FF00, 0);
			return;
		}
		if(decomposeHintFlag){
			MathUtil.drawHint(g, noDecomposeMsg, null, null, 0x00FF00, 0);
			return;
		}
		if(sellHintFlag){
			MathUtil.drawHint(g, noUseMsg, null, null, 0x00FF00, 0);
		}
	}

	private static void initSkills() {
		// Filter 7 fills equipList with the two skill entries, and the cursor starts on entry 1.
		equipList.setFilter(7);
		Input.clear();
		equipList.cursor = 1;
	}

	private static void updateSkills() {
		HeroPlayer hero = GameWorld.hero;
		// While a blocking message is up, the only thing handled is the key press that clears it.
		if(!noSkillPointsFlag && !maxSkillFlag){
			// The success message clears on the next key press, and the list is refreshed so the
			// swapped-in skill item appears.
			if(upgradeDoneFlag && Input.pressed()){
				maxSkillFlag = false;
				noSkillPointsFlag = false;
				upgradeDoneFlag = false;
				Input.clear();
				equipList.refresh();
			}
			// Key 1 selects entry 1 and key 2 selects entry 0.
			if(Input.isPressed(1)){
				if(equipList.cursor == 0){
					equipList.cursor = 1;
				}
			}else if(Input.isPressed(2) && equipList.cursor == 1){
				equipList.cursor = 0;
			}
			if(Input.isPressed(8192)){
				if(GameWorld.prevSceneState != 15 && GameWorld.prevSceneState != 16 && GameWorld.prevSceneState != 18){
					openScreen(14);
					return;
				}
				GameWorld.changeScene(16);
				return;
			}
			// Holding the key also counts, so one point is spent every frame while it is held.
			if(Input.isPressed(20480) || Input.isHeld(20480)){
				if(hero.stats[36] <= 0){
					noSkillPointsFlag = true;
					return;
				}
				if(equipList.current().skillCap() < 0){
					maxSkillFlag = true;
					return;
				}
				// ItemData.skills[tier][6] is the point count needed to reach the next skill item,
				// and [2] is that item's id.
				short needed = ItemData.skills[equipList.current().tier()][6];
				hero.stats[36]--;
				equipList.current().values[4]++;
				if(equipList.current().values[4] >= needed){
					Item next = Item.create(2, ItemData.skills[equipList.current().tier()][2]);
					for(int i = 0; i < hero.startItems.length; i++){
						if(hero.startItems[i] == equipList.current()){
							hero.startItems[i] = next;
						}
					}
					upgradeDoneFlag = true;
					Input.clear();
				}
			}
			return;
		}
		if(Input.pressed()){
			maxSkillFlag = false;
			noSkillPointsFlag = false;
			Input.clear();
		}
	}

	private static void paintSkills(Graphics g) {
		UiForm.drawSpriteDirect(g, 3, 0, 120, 160, false);
		short[] rect = UiForm.getBounds(3, 9);
		// The marker at frame (3, 9) appears only when entry 0 is selected.
		if(equipList.cursor != 1){
			UiForm.drawSpriteDirect(g, 3, 1, rect[0] + (rect[2]>>1) + 1, rect[1] + (rect[3]>>1), false);
		}
		UiForm.setLabelBox(3, 1);
		MathUtil.drawImageString(g, GameWorld.numberImages[2], player.stats[36]+"", panelOrigin[0]+4, panelOrigin[1]-2, 20, 10);
		UiForm.setLabelBox(3, 4);
		for(int i = 0; i < 2; i++){
			Item skill;
			int cap;
			// A cap of -1 counts as 10 * (i + 1), and the shown value is cap - 10*i. For example,
			// entry 1 with cap 14 shows 4, and with cap -1 it shows 10.
			if((cap = (skill = equipList.get(i)).skillCap()) == -1){
				cap = 10 * (i + 1);
			}
			int shown = cap - 10 * i;
			MathUtil.drawImageString(g, GameWorld.numberImages[3], shown+"", 148, 152 - i*42, 20, 11);
		}
		for(int i = 0; i < 2; i++){
			short needed = ItemData.skills[equipList.get(i + equipList.topIndex()).tier()][6];
			int points = equipList.get(i + equipList.topIndex()).values[4];
			if(equipList.get(i).skillCap() == -1){
				break;
			}
			int digitWidth = GameWorld.numberImages[3].getWidth() / 10;
			MathUtil.drawImageString(g, GameWorld.numberImages[3], points+"", 148, 157 - i*42 + 7, 20, 10);
			// Draws the points, a 5-pixel slice from the right edge of the digit strip, and then
			// the needed count after the points' width.
			g.drawRegion(GameWorld.numberImages[3], GameWorld.numberImages[3].getWidth()-5, 0, 5, GameWorld.numberImages[3].getHeight(), 0, 150 + MathUtil.charCount(points)*digitWidth, 157 - i*42 + 7, 0);
			int neededX = 118 + MathUtil.charCount(points)*digitWidth + 40;
			MathUtil.drawImageString(g, GameWorld.numberImages[3], needed+"", neededX, 157 - i*42 + 7, 20, 10);
			g.setColor(0);
			// Black covers the part of the bar not yet filled. For example, 3 of 12 points gives
			// 152*3/12 = 38, so black starts at x 74 with width 114; 0 needed covers the whole
			// bar.
			if(needed == 0){
				g.fillRect(36, 177 - i*42, 152, 6);
			}else{
				g.fillRect(36 + 152*points/needed, 177 - i*42, 152 - 152*points/needed, 6);
			}
		}
		UiForm.drawTextMode(g, equipList.current().detail(), 3, 6, UiForm.getAnchor(3, 6), 0xF3E79A, -1, equipList.cursor, 1);
		if(upgradeDoneFlag){
			MathUtil.drawHint(g, upgradeDoneMsg, null, null, 0x00FF00, 0);
			return;
		}
		if(noSkillPointsFlag){
			MathUtil.drawHint(g, noSkillMsg, null, null, 0x00FF00, 0);
			return;
		}
		if(maxSkillFlag){
			MathUtil.drawHint(g, maxSkillMsg, null, null, 0x00FF00, 0);
		}
	}
	
	public static final void setLevel(byte newLevel) {
		level = newLevel;
	}
	
	public static final byte getLevel()  {
		return level;
	}
	
	/**
	 * shopMode 0 buys equipment, 1 buys goods and 2 exchanges. Each mode sets its own list
	 * filters, then the lists are refreshed and the confirm state is cleared.
	 */
	public static final void initShop(){
		notEnoughGoldFlag = false;
		notEnoughMatFlag = false;
		buyDoneFlag = false;
		exchangeDoneFlag = false;
		// Every shop visit or mode change starts with a quantity of 1 and the confirm box closed.
		quantity = 1;
		confirmOpen = false;
		if(shopMode == 0){
			equipList.setFilter(1);
			materialList.setFilter(4);
		}else if(shopMode == 1){
			equipList.setFilter(2);
			materialList.setFilter(5);
		}else if(shopMode == 2){
			equipList.setFilter(2);
			materialList.setFilter(6);
		}
		equipList.refresh();
		materialList.refresh();
		confirmStarted = false;
		totalPrice = 0;
		bagFullFlag = false;
	}
	
	public static final void clearLists(){
		materialList.clear();
		equipList.clear();
	}

	public static final void updateShop(){
		// Each message clears on the next key press, which does nothing else.
		if(Input.pressed() && notEnoughGoldFlag){
			notEnoughGoldFlag = false;
			return;
		}
		if(Input.pressed() && buyDoneFlag){
			buyDoneFlag = false;
			return;
		}
		if(Input.pressed() && exchangeDoneFlag){
			exchangeDoneFlag = false;
			return;
		}
		if(Input.pressed() && notEnoughMatFlag){
			notEnoughMatFlag = false;
			return;
		}
		if(bagFullFlag){
			if(Input.pressed()){
				bagFullFlag = false;
			}
			return;
		}
				
		if(Input.isPressed(20480)){
			// The first key code 20480 opens the confirm box with a quantity of 1; the next one
			// carries out the order.
			if(confirmOpen == false){
				confirmOpen = true;
				quantity = 1;
				confirmStarted = true;
				return;
			}
			if(confirmOpen == true){
				if(shopMode == 2){
					totalPrice = (materialList.current().price()) * quantity;
					// Each unit of quantity needs 10 of the items counted at tier() + 20. For
					// example, a quantity of 3 needs 30, removes 30 of the current item's key and
					// adds 3 * price() to stats[14].
					if(player.countItems(materialList.current().tier()+20) < 10 * quantity){
						notEnoughMatFlag = true;
						return;
					}
					if(player.countItems(materialList.current().tier()+20) >= 10 * quantity){
						exchangeDoneFlag = true;
						player.stats[14] += totalPrice;
						player.discardItem(materialList.current().getKey(), 10 * quantity);
						equipList.refresh();
						equipList.setFilter(2);
						return;
					}
				}else{
					totalPrice = (materialList.current().price()) * quantity;
					if(totalPrice > player.stats[14]){
						notEnoughGoldFlag = true;
						return;
					}
					// The limit is 10 in mode 1 and 15 in mode 0, counted on equipList, which
					// holds the bag contents in these modes. For example, 13 items plus a quantity
					// of 3 is 16, which is over 15.
					if((shopMode == 1 && (equipList.size() + quantity) > 10)||
							shopMode == 0 && (equipList.size() + quantity) > 15){
						bagFullFlag = true;
						return;
					}
					if(totalPrice <= player.stats[14]){
						buyDoneFlag = true;
						player.stats[14] -= totalPrice;
						// Builds one item per unit from values[0] and values[1] of the shop entry.
						// The confirm box stays open afterwards.
						for(int i = 0 ;i < quantity; i++){
							Item item = Item.create(materialList.current().values[0], materialList.current().values[1]);
							if(shopMode == 0){
								player.addEquipment(item);
								equipList.refresh();
								equipList.setFilter(1);
							}else if(shopMode == 1){
								player.addToBag(item);
								equipList.refresh();
								equipList.setFilter(2);
							}
						}
						return;
					}
				}
			}
		}
		// Inside the confirm box, keys 4 and 8 change the quantity; outside it, they switch
		// between modes 0 and 1 and re-run initShop.
		if(Input.isPressed(4)&&confirmOpen){
			if(quantity > 1)
				quantity--;
		}else if(Input.isPressed(8)&&confirmOpen){
			quantity++;
		}else if(Input.isPressed(4)&&shopMode<2){
			shopMode = 0;
			initShop();
		}else if(Input.isPressed(8)&&shopMode<2){
			shopMode = 1;
			initShop();
		}
		// Keys 1 and 2 move through the list with wraparound while the confirm box is closed.
		if(Input.isPressed(1) && confirmOpen == false){
			materialList.cursor--;
			if(materialList.cursor < 0)
				materialList.cursor = materialList.size() - 1;
		}else if(Input.isPressed(2) && confirmOpen == false){
			materialList.cursor++;
			if(materialList.cursor > materialList.size() - 1)
				materialList.cursor = 0;
		}
		if(Input.isPressed(8192) && confirmOpen == true){
			confirmOpen = false;
			confirmStarted = false;
			return;
		}
		// Leaving empties both shared lists and returns to scene 16 if that was the previous
		// scene, and to scene 4 otherwise.
		if(Input.isPressed(8192) && confirmOpen == false && confirmStarted == false){
    		if(GameWorld.prevSceneState == 16){
    			clearLists();
                GameWorld.changeScene(GameWorld.prevSceneState);
                return;
    		}
    		clearLists();
        	GameWorld.changeScene(4);
		}
	}

	public static final void paintShop(Graphics g){
		if(shopMode == 0)
			UiForm.drawLabelFrame(g,5, 0);
		else if(shopMode == 1)
			UiForm.drawSpriteDirect(g, 5, 1, 120, 160, false);
		else if(shopMode == 2)
			UiForm.drawSpriteDirect(g, 5, 3, 120, 160, false);
		if(GameWorld.numberImages[1] != null){
			UiForm.setLabelBox(5, 13);
		    MathUtil.drawImageString(g, GameWorld.numberImages[1], GameWorld.hero.stats[14]+"", panelOrigin[0], panelOrigin[1]+2, 20, 12);
		}

		// Arrow frame 6 at the first entry, 8 at the last entry, and 7 in between.
		int arrowCell;
		if(materialList.cursor < 1){
			arrowCell = 6;
		}else if(materialList.cursor >= materialList.size()-1){
			arrowCell = 8;
		}else{
			arrowCell = 7;
		}
		
		UiForm.drawSpriteFrame(UiForm.mainSprite, g, 1,1, 5,arrowCell);

        UiForm.setLabelBox(5, 12);
		// The thumb runs from panel y + 6 to y + panelOrigin[3] - 17. With y 100 and [3] 117, that
		// is 106..200, so cursor 2 of 10 gives 106 + 2*94/10 = 124.
		int posUp = panelOrigin[1] + 6;
        int posDown = panelOrigin[1] + panelOrigin[3] - 17;
        int start = posUp;
        int moveY;
		if(materialList.cursor < 1){
			moveY = posUp;
		}else if(materialList.cursor >= materialList.size() - 1){
			moveY = posDown;
		}else{
			moveY = start + materialList.cursor * (posDown - posUp)/ materialList.size();
		}
		UiForm.drawSpriteDirect(g,4,2, panelOrigin[0]+3, moveY, false);

		TextRenderer.drawWrapped(g,materialList.current().detail(),0,
				45, 215, 200, 
				40, 20, 0xFFFFFF, 0);
		// Shows up to three rows around the cursor, held inside the list.
		int i = 0;
		for(int v = 0;v < 3 && v < materialList.size();v++){
			if(materialList.cursor < 1){
				i = materialList.cursor + v;
			}else if(materialList.cursor >= 1 && materialList.cursor <= materialList.size() - 3){
				i = materialList.cursor + v-1;
			}else if(materialList.cursor > materialList.size() - 3){
				i = Math.max(0, materialList.size() - 3) + v;
			}
			Item item = materialList.get(i);
			// The names go in frames 2..4, the icons in 6..8 and the prices in 9..11.
			UiForm.drawOutlinedText(g,  item.getName(), 5, 2+v, 0xFFFFFF, 0x000000, 20);
			placeDragSpriteInFrame(5,6 + v,item.iconIndex());
			GameWorld.drawWidget(g,dragSprite);
			UiForm.drawOutlinedText(g, item.price()+"", 5, 9+v, 0xFFFFFF, 0x000000, 20);
		}
		if(confirmOpen){
			UiForm.drawSpriteDirect(g, 19, 0, 120, 130, false);
			if(shopMode == 2){
				MathUtil.drawString(g, "兑换", 120, 90,17,0xFFFFFF,0x000000);
				MathUtil.drawString(g, "确定", 80, 150,17,0xFFFFFF,0x000000);
				MathUtil.drawString(g, "返回", 160, 150,17,0xFFFFFF,0x000000);
				// Exchange mode labels the quantity in groups, each of which is 10 items in
				// updateShop's check.
				MathUtil.drawString(g, (materialList.current().price() * quantity)+"", 120, 150,17,0xFFFFFF,0x000000);
				MathUtil.drawString(g, (quantity)+"组", 120, 120,17,0xFFFFFF,0x000000);
			}else{
				MathUtil.drawString(g, "购买", 120, 90,17,0xFFFFFF,0x000000);
				MathUtil.drawString(g, "确定", 80, 150,17,0xFFFFFF,0x000000);
				MathUtil.drawString(g, "返回", 160, 150,17,0xFFFFFF,0x000000);
				MathUtil.drawString(g, (materialList.current().price() * quantity)+"", 120, 150,17,0xFFFFFF,0x000000);
				MathUtil.drawString(g, (quantity)+"", 120, 120,17,0xFFFFFF,0x000000);
			}
		}
		// Only the first message set is drawn.
		if(buyDoneFlag){
			MathUtil.drawHint(g,  buySuccessMsg, null, null, 0x00FF00, 0);
			return;
		}
		if(exchangeDoneFlag){
			MathUtil.drawHint(g,  exchangeSuccessMsg, null, null, 0x00FF00, 0);
			return;
		}
		if(notEnoughGoldFlag){
			MathUtil.drawHint(g,  goldShortMsg, null, null, 0x00FF00, 0);
			return;
		}
		if(bagFullFlag){
			MathUtil.drawHint(g,  bagFullMsg, null, null, 0x00FF00, 0);
			return;
		}
		if(notEnoughMatFlag){
			MathUtil.drawHint(g,  matShortMsg, null, null, 0x00FF00, 0);
		}
	}

	/**
	 * Screen 0 draws frame (7, 2), screen 1 draws frame (7, 1), and any other screen draws
	 * nothing.
	 */
	public static final void drawHeader(Graphics g, int screen) {
		switch(screen){
			case 0:
				UiForm.drawFrame(g, 7, 2);
				return;
			case 1:
				UiForm.drawFrame(g, 7, 1);
				break;
			default:
				break;
		}		
	}

	public static final void resetPanel() {
		UiForm.panelSprite.frame = 0;
	}
	
	public static final void drawCell(Graphics g, int group, int cell) {
		UiForm.drawFrameAlt(g, group, cell);
	}

	public static final void paintHud(Graphics g) {
		// Each image is loaded on first use and kept for later frames.
		if(hpImage == null){
			hpImage = MathUtil.loadImage("hp");
		}
		if(mpImage == null){
			mpImage = MathUtil.loadImage("mp");
		}
		if(expImage == null){
			expImage = MathUtil.loadImage("exp");
		}
		int hpHeight = hpImage.getHeight();
		// The HP image is anchored at the bottom and clipped from the top in proportion to
		// stats[0] / stats[1]. With a height of 100 and 30 of 120, the clip starts at 291, so the
		// bottom 25 pixels show.
		g.setClip(0,316 - hpHeight * GameWorld.hero.stats[0] /
				GameWorld.hero.stats[1], 240, hpHeight);
		if(hpImage != null){
			g.drawImage(hpImage, 8, 316, Graphics.LEFT | Graphics.BOTTOM);
		}
		g.setClip(0, 0, 240, 320);
		
		int mpWidth = mpImage.getWidth();
		// MP is shown from x 125 over a width of width * stats[2] / stats[3]; for example, a width
		// of 100 with 50 of 200 shows 25 pixels.
		g.setClip(125,2,mpWidth * GameWorld.hero.stats[2] /
				GameWorld.hero.stats[3], mpImage.getHeight());
		if(mpImage != null){
			g.drawImage(mpImage, 125, 2, Graphics.LEFT | Graphics.TOP);
		}
		g.setClip(0, 0, 240, 320);
		
		int expWidth = expImage.getWidth();
		// Experience grows leftward from x 120. With a width of 100 and stats[35] / stats[11] =
		// 40/100, drawWidth is 40 and the image's left 40 pixels show from x 80.
		int drawWidth = expWidth * GameWorld.hero.stats[35] /
				GameWorld.hero.stats[11];
		g.setClip(120-drawWidth,2, drawWidth , expImage.getHeight());
		if(expImage != null){
			g.drawImage(expImage, 120-drawWidth, 2, Graphics.LEFT | Graphics.TOP);
		}
		g.setClip(0, 0, 240, 320);
		UiForm.drawSpriteFrame(UiForm.hudSprite, g, 0, GameWorld.hero.stats[34],11,3);
		UiForm.drawSpriteFrame(UiForm.hudSprite, g, 1, GameWorld.hero.stats[34],11,4);
	}

	/**
	 * Taps become key codes sent to keyTarget, or move a cursor directly; screen 5 has no case, so
	 * taps on it do nothing.
	 */
	public static final void pointerPressed(int x, int y) {
		switch(screenId){
			case 0:
				if(inRect(x, y, hitRects[11])){
					keyTarget.keyPressed(6);
					return;
				}
				if(inRect(x, y, hitRects[12])){
					keyTarget.keyPressed(7);
					return;
				}
				break;
				
			case 1:
				// Tapping a panel moves bag focus only when no message or menu is open.
				if(inRect(x, y, hitRects[43]))
				{
					if (!sellHintFlag && !decomposeDoneFlag && !decomposeFailFlag
							&& !listMenuOpen && !materialMenuOpen && subScreen!=1)
					{
						subScreen = 1;
					}
				}
				else if (inRect(x, y, hitRects[44]) && !sellHintFlag && !decomposeDoneFlag && !decomposeFailFlag
							&& !listMenuOpen && !materialMenuOpen && subScreen!=2)
				{
					subScreen = 2;
				}
				
				// The corner taps do not return, so the tap is also checked against the grid
				// below.
				if(inRect(x, y, hitRects[11])){
					keyTarget.keyPressed(6);
				}
				else if(inRect(x, y, hitRects[12])){
					keyTarget.keyPressed(7);
				}
				if(subScreen == 1){
		        	if(sellHintFlag){
		        		keyTarget.keyPressed(5);
		        		return;
		        	}
					if(decomposeDoneFlag){
						keyTarget.keyPressed(5);
						return;
					}
					if(decomposeFailFlag){
						keyTarget.keyPressed(5);
						return;
					}
		        	if(!listMenuOpen){
		        		// Cell rect 13 + i maps to key size - i - 1, matching paintBag's order;
		        		// with 4 items, tapping i = 0 selects key 3. The first tap selects the
		        		// cell, and a second tap on the same cell sends code 5.
		        		for(int i = 0; i<15; i++){
		        			if(inRect(x,y,hitRects[13 + i]) && i < equipList.size() && i > -1){
		        				if(equipList.cursor != equipList.size()-i-1){
		        					equipList.cursor = equipList.size()-i-1;
		        					return;
		        				}
		        				keyTarget.keyPressed(5);
		        				return;
		        			}
		        		}
		        		return;
		        	}
		        	if(listMenuOpen){
		        		int first;
		        		int listMenuNum;
				        // The menu entries use rects 31..32 for an equipped item and 28..30
				        // otherwise; the first tap selects an entry and a second tap sends code 5.
				        if(GameWorld.hero.isEquipped(equipList.current())){
				        	listMenuNum = 2;
				        	first = 31;
				        }else{
				        	listMenuNum = 3;
				        	first = 28;
				        }
				        for(int j = 0; j< listMenuNum; j++){
				        	if(inRect(x,y,hitRects[first + j])){
				        		if(menuCursor !=j){
				        			menuCursor = j;
				        			return;
				        		}
				        		keyTarget.keyPressed(5);
				        		return;
				        	}
				        }
				        return;
		        	}
		        	return;
		        } 
				if(subScreen == 2){
		        	if(!materialMenuOpen){
		        		// The ten material cells map in the same reversed way through rects
		        		// 33..42.
		        		for(int i = 0; i <10; i++){
		        			if(inRect(x,y,hitRects[33 + i]) && i < materialList.size() && i > -1){
		        				if(materialList.cursor != materialList.size()-i-1){
		        					materialList.cursor = materialList.size()-i-1;
		        					return;
		        				}
		        				keyTarget.keyPressed(5);
		        				return;
		        			}
		        		}
		        		return;
		        	}
		        	if(materialMenuOpen){
		        		for(int i = 0; i <2; i++){
		        		    if(inRect(x,y,hitRects[31 + i])){
		        		    	if(menuCursor !=i){
		        					menuCursor = i;
		        					return;
		        				}
		        				keyTarget.keyPressed(5);
		        				return;
		                    }
		                }
		        		return;
		            } 
					return;
				}
				break;
			case 2:
				// With no message open, side areas send codes 3 and 4 and the corners send 6 and
				// 7; while a message is open, any tap sends code 5.
				if(!resultShown && !needMaterialFlag && !equipFullFlag && !failFlag){
					if(inBounds(x, y, 61, 91, 36, 36)){
						keyTarget.keyPressed(3);
					}
					else if(inBounds(x, y, 144, 91, 36, 36)){
						keyTarget.keyPressed(4);
					}
					if(inRect(x, y, hitRects[11])||inRect(x, y, hitRects[45])){
						keyTarget.keyPressed(6);
						return;
					}
					if(inRect(x, y, hitRects[12])){
						keyTarget.keyPressed(7);
						return;
					}
					break;
				}
				keyTarget.keyPressed(5);
				return;
			case 3:
				if(!noSkillPointsFlag && !maxSkillFlag){
					for(int i = 0; i < 2; i++){
						// Rect 47 is entry 0 and rect 46 is entry 1; tapping the entry already
						// selected sends code 6.
						if(inRect(x, y, hitRects[47 - i])){
							if(equipList.cursor != i){
								equipList.cursor = i;
							}
							else
								keyTarget.keyPressed(6);
							break;
						}
					}
					if(inRect(x, y, hitRects[11])){
						keyTarget.keyPressed(6);
						return;
					}
					if(inRect(x, y, hitRects[12])){
						keyTarget.keyPressed(7);
						return;
					}
					break;
				}
				// While a skill message is open, a tap anywhere on the screen sends code 6.
				if(inRect(x, y, new int[] {0, 0, 240, 320})){
					keyTarget.keyPressed(6);
				}
				return;
			case 4:
				// The two top areas choose the header or list view, and the arrows send codes 1
				// and 2 only in list view.
				if(inBounds(x, y, 17, 74, 61, 30)){
					questLogFocus = true;
				}
				else if(inBounds(x, y, 146, 74, 61, 30)){
					questLogFocus = false;
				}
				if(!questLogFocus){
					if(inBounds(x, y, 103, 91, 35, 18)){
						keyTarget.keyPressed(1);	//控制光标
					}
					else if(inBounds(x, y, 103, 208, 35, 19)){
						keyTarget.keyPressed(2);	//控制光标
					}
				}
				if(inRect(x, y, hitRects[11])){
					keyTarget.keyPressed(6);
					return;
				}
				if(inRect(x, y, hitRects[12])){
					keyTarget.keyPressed(7);
					return;
				}
				break;
			case 6:
				// Rects 0 and 1 send codes 1 and 2. Rects 2..5 pick tabs 0..3 on the first tap and
				// send code 5 on a second tap.
				if(inRect(x, y, hitRects[0])){
					keyTarget.keyPressed(1);	//控制光标
					return;
				}
				if(inRect(x, y, hitRects[1])){
					keyTarget.keyPressed(2);	//控制光标
					return;
				}
				if(inRect(x, y, hitRects[2])){	//第一个
					if(tabIndex != 0)
					{
						tabIndex = 0;
						return;
					}
					keyTarget.keyPressed(5);
					return;
				}
				if(inRect(x, y, hitRects[3])){	//第二个
					if(tabIndex != 1)
					{
						tabIndex = 1;
						return;
					}
					keyTarget.keyPressed(5);
					return;
				}
				if(inRect(x, y, hitRects[4])){	//第三个
					if(tabIndex != 2)
					{
						tabIndex = 2;
						return;
					}
					keyTarget.keyPressed(5);
					return;
				}	
				if(inRect(x, y, hitRects[5])){	//第四个
					if(tabIndex != 3)
					{
						tabIndex = 3;
						return;
					}
					keyTarget.keyPressed(5);
					return;
				}
				if(inRect(x, y, hitRects[11])){	//左
					keyTarget.keyPressed(6);
					return;
				}
				if(inRect(x, y, hitRects[12])){	//右
					keyTarget.keyPressed(7);
					return;
				}	
				break;
			case 13:
				for(int i = 0;i < 3;i++){
					// The first tap on an unlocked pet selects it, and a second tap sends code 6.
					if(inRect(x, y, hitRects[49 + i])){
						// Locked pets ignore taps.
						if(GameState.vars[56 + i]>=1)
                        {
						    if(selectedIndex != i)
						    {
							    selectedIndex = i;
						    }
						    else
						    {
							    keyTarget.keyPressed(6);
                            }
                        }
						break;
					}
				}
				if(inRect(x, y, hitRects[11])){	//左
					keyTarget.keyPressed(6);
					return;
				}
				if(inRect(x, y, hitRects[12])){	//右
					keyTarget.keyPressed(7);
				}
				break;
			case 14:
				// Rects 6 and 7 send codes 3 and 4.
				if(inRect(x, y, hitRects[6])){
					keyTarget.keyPressed(3);
					return;
				}
				if(inRect(x, y, hitRects[7])){
					keyTarget.keyPressed(4);
					return;
				}
				if(inRect(x, y, hitRects[11])){	//左
					keyTarget.keyPressed(6);
					return;
				}
				if(inRect(x, y, hitRects[12])){	//右
					keyTarget.keyPressed(7);
					return;
				}	
				break;
			default:
				break;
		}
	}
	
	/**
	 * Both edges count as inside: the rect {26, 40, 30, 30} accepts x from 26 to 56 and y from 40
	 * to 70.
	 */
	public static final boolean inRect(int x, int y, int[] hitRect) {
		return hitRect[0] <= x && hitRect[2] +hitRect[0] >= x && hitRect[1] <= y && hitRect[3] +hitRect[1] >= y;
	}
	
	/**
	 * Same inclusive test as inRect, with the rectangle passed as separate values.
	 */
	public static final boolean inBounds(int x, int y, int rectX, int rectY, int rectWidth, int rectHeight) {
		return rectX <= x && rectX + rectWidth >= x && rectY <= y && rectY +rectHeight >= y;
	}
}
