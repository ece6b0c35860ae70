/*
 * Plays a new game through the character menu (state 20) and its screens with key presses, and
 * reads CraftScreen's private flags through Phone.field to check each outcome: the status preview,
 * equip and decompose in the bag, forging, skill points, the quest log, shop buying and selling,
 * picking a pet and the pause tabs. The tests run in name order on one game. a_ starts that game
 * and keeps its hero in a static field, and each later test relies on the bag, the equipment and
 * the gold the earlier ones leave. An appender on the emulator logger stores any logged throwable
 * in thrown, and close and leaveShop assert that none was seen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The character menu (state 20) from free play: status preview, bag, forge, skills, quest log, companion, tabs. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CharacterMenuTest {

    /**
     * Set by the appender and never reset, so one logged throwable fails every later close.
     */
    static Throwable thrown;
    static HeroPlayer hero;

    /**
     * Reads a CraftScreen field by name; flag casts the value to Boolean, so it only takes Boolean
     * fields.
     */
    static Object cs(String name) {
        return Phone.field(CraftScreen.class, name);
    }

    static boolean flag(String name) {
        return ((Boolean) cs(name)).booleanValue();
    }

    /** From free play: right soft, then right until the menu shows section index, then fire (index 0 stays in the menu). */
    static void open(int index) {
        // Right soft opens the menu; right is then pressed until menuIndex matches the wanted
        // section.
        Phone.key(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitState(20, 2000));
        while (CraftScreen.menuIndex != index) {
            Phone.key(Phone.RIGHT);
        }
        if (index != 0) {
            Phone.key(Phone.FIRE);
        }
        // Index 0 stays on the preview, whose screenId is 14; any other index opens the screen
        // with the same id as the index.
        assertEquals(index == 0 ? 14 : index, ((Integer) cs("screenId")).intValue());
    }

    /** Back (right soft) until free play. */
    static void close() {
        // At most three right-soft presses back out of nested screens, stopping once the state is
        // 4, free play.
        for (int i = 0; i < 3 && GameWorld.state != 4; i++) {
            Phone.key(Phone.RIGHT_SOFT);
        }
        assertEquals(4, GameWorld.state);
        assertNull("no exception while the menus ran", thrown);
    }

    @Test
    public void a_rightSoftOpensTheMenuOnTheStatusPreview() {
        // Registered once, here; it keeps recording for every later test in the run.
        org.microemu.log.Logger.addAppender(new org.microemu.log.LoggerAppender() {
            public void append(org.microemu.log.LoggingEvent e) {
                if (e.getThrowable() != null) {
                    thrown = e.getThrowable();
                }
            }
        });
        Phone.toMainMenu();
        Phone.toFreePlay();
        hero = GameWorld.hero;
        open(0);
        assertSame(hero, CraftScreen.player);
        assertEquals("木剑 8 + base 18", 26, hero.stats[4]);
        assertEquals("布衣 4 + base -2", 2, hero.stats[5]);
        Phone.sleep(300);                   // a few preview frames painted
        close();
    }

    @Test
    public void b_bagEquipsTakesOffDecomposesAndUses() {
        hero.addEquipment(Item.create(0, 1));   // 铁剑, key 2: the bag's first slot
        hero.addToBag(Item.create(1, 0));
        hero.addToBag(Item.create(1, 0));       // 金创药 ×2
        // HP 100, so the potion later used can be seen raising it to 200.
        hero.stats[0] = 100;
        open(1);
        // Fire opens the slot's options and fire again confirms; stats[20] then holds the equipped
        // key 2, and attack is base 18 plus the sword's 20, while taking it off sets -1.
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);                  // 装备
        assertEquals(2, hero.stats[20]);
        assertEquals(18 + 20, hero.stats[4]);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);                  // 脱下
        assertEquals(-1, hero.stats[20]);
        assertEquals(18, hero.stats[4]);
        // Stones of either item 25 or 26 are counted first, so exactly one more must appear.
        int stones = hero.countItems(25) + hero.countItems(26);
        Phone.key(Phone.FIRE);
        // Right picks decompose; the seed set next makes its roll repeatable.
        Phone.key(Phone.RIGHT);
        ((java.util.Random) Phone.field(MathUtil.class, "random")).setSeed(33);   // its first rolls are 30 or below
        Phone.key(Phone.FIRE);                  // 分解: the sword is gone, 攻击之石 in its place
        // Key 2 is gone from itemsByKey, and the new stone, kind 4 and tier 5, is the last item on
        // the material list.
        assertNull(HeroPlayer.itemsByKey.get("2"));
        assertTrue(flag("decomposeDoneFlag"));
        assertEquals(stones + 1, hero.countItems(25) + hero.countItems(26));
        Item last = CraftScreen.materialList.get(CraftScreen.materialList.size() - 1);
        assertTrue("the new stone on the material row, the bag still open", last.kind() == 4 && last.tier() == 5);
        Phone.key(Phone.FIRE);                  // hint away
        Phone.key(Phone.LEFT);                  // to the goods
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);                  // use one 金创药
        // One of the two potions (item 20) is used, and HP goes from 100 to 200.
        assertEquals(1, hero.countItems(20));
        assertEquals(200, hero.stats[0]);
        close();
    }

    /**
     * Each call adds n attack stones, counted afterwards as item 25.
     */
    static void stones(int n) {
        for (int i = 0; i < n; i++) {
            hero.addToBag(Item.create(1, 5));   // 攻击之石
        }
    }

    @Test
    public void c_forgeUpgradesPerChanceWhenStonesSufficeElseRefuses() {
        // Discards up to 999 of bag item 0x1000 | 5, the stones, so counts start at zero;
        // useItem(0) puts the starting sword, key 0, back on.
        hero.discardItem(0x1000 | 5, 999);
        hero.useItem(0);                        // 木剑 back on
        Item sword = (Item) HeroPlayer.itemsByKey.get("0");
        short[] row = ItemData.equipment[0];
        // Index, in the sword's equipment row, of the chance to reach level 2; the test writes 0
        // there to force a failure and 100 to force a success, then writes 93.
        int chance = 4 + 2 * row[4] + 2;        // to reach level 2
        stones(1);
        row[chance] = 0;
        open(2);
        Phone.key(Phone.FIRE);                  // level 2 costs 1: taken, the roll fails
        assertTrue(flag("failFlag"));
        assertEquals(0, hero.countItems(25));
        assertEquals(1, sword.level());
        // Fire dismisses the failure, and fire again tries with no stones, which gives
        // needMaterialFlag.
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);                  // none left
        assertTrue(flag("needMaterialFlag"));
        Phone.key(Phone.FIRE);
        stones(2);
        row[chance] = 100;
        Phone.key(Phone.FIRE);
        row[chance] = 93;
        assertTrue(flag("resultShown"));
        assertEquals(2, sword.level());
        assertEquals(1, hero.countItems(25));
        // Level 2 gives attack of base 18 plus 10.
        assertEquals(18 + 10, hero.stats[4]);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);                  // level 3 costs 2, one stone
        assertTrue(flag("needMaterialFlag"));
        assertEquals(2, sword.level());
        Phone.key(Phone.FIRE);
        // The sword is raised to level 10 while off, recalculated and put back on, so the next
        // forge meets the cap and all 21 stones are kept.
        hero.unequipItem(0);
        sword.setLevel(10);
        sword.recalc();
        hero.useItem(0);
        stones(20);
        Phone.key(Phone.FIRE);                  // at the cap
        assertTrue(flag("equipFullFlag"));
        assertEquals(10, sword.level());
        assertEquals(21, hero.countItems(25));
        Phone.key(Phone.FIRE);
        close();
    }

    @Test
    public void d_skillsSpendPointsAndUpgradeAtTheThreshold() {
        // One skill point in stats[36].
        hero.stats[36] = 1;
        open(3);
        Item sword = hero.startItems[1];        // 剑气 level 1, 2 points to level 2
        // Fire spends it: stats[36] falls to 0, values[4] counts 1, and the same Item stays in
        // startItems[1].
        Phone.key(Phone.FIRE);
        assertEquals(0, hero.stats[36]);
        assertEquals(1, sword.values[4]);
        assertSame(sword, hero.startItems[1]);
        if (!flag("noSkillPointsFlag")) {            // confirm held on spends again: no points left
            Phone.key(Phone.FIRE);
        }
        assertTrue(flag("noSkillPointsFlag"));
        Phone.key(Phone.FIRE);
        // A second point reaches the threshold of 2: upgradeDoneFlag is set, values[1] becomes 11
        // and stat 4 becomes 45.
        hero.stats[36] = 1;
        Phone.key(Phone.FIRE);
        assertTrue(flag("upgradeDoneFlag"));
        assertEquals(11, hero.startItems[1].values[1]);
        assertEquals(45, hero.startItems[1].getStats()[4]);
        Phone.key(Phone.FIRE);
        close();
    }

    @Test
    public void e_questLogListsMainAndSideQuests() {
        // Status 1 on the main quest and 99 on the side quest pick the two suffixes checked below;
        // only the side quest becomes a row.
        QuestTable.all[0].status = 1;
        QuestTable.all[1].status = 99;
        open(4);
        assertEquals(QuestTable.all[0].title + "(未完成)", CraftScreen.questLogHeader[0]);
        assertEquals(1, CraftScreen.questLogRows.length);
        assertEquals(QuestTable.all[1].title + "(未提交)", CraftScreen.questLogRows[0][0]);
        Phone.key(Phone.RIGHT);                 // the side-quest list
        Phone.sleep(200);
        close();
    }

    /** 玛丽 (her quest taken): dialog, then the choice's row; the shop opens. */
    static void shop(int row) {
        // Quest 1 at status 1 is the taken quest the merchant's dialog needs; readTo(18) reaches
        // the choice, and row downs pick the option whose shopMode must equal row.
        QuestTable.all[1].status = 1;
        assertTrue(VillageTest.talkTo(VillageTest.MERCHANT));
        assertTrue(VillageTest.readTo(18));
        VillageTest.windowsOpen();
        for (int i = 0; i < row; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.FIRE);
        assertTrue(Phone.waitState(20, 3000));
        assertEquals(row, CraftScreen.shopMode);
    }

    /**
     * Closes the hint and the count dialog, then backs out of the shop, reads the dialog to 4 and
     * checks that nothing was logged.
     */
    static void leaveShop() {
        Phone.key(Phone.FIRE);                  // hint away
        Phone.key(Phone.RIGHT_SOFT);            // count dialog
        Phone.key(Phone.RIGHT_SOFT);
        assertTrue(VillageTest.readTo(4));
        assertNull(thrown);
    }

    @Test
    public void f_shopSliderAndBuyingWithGoldAndBagSpaceChecked() {
        // Clears bag item 0x1000 and then adds material stacks 1 to 7, so one bought potion stack
        // makes the 8 stacks counted later; gold starts at 0.
        hero.discardItem(0x1000, 999);
        for (int id = 1; id < 8; id++) {
            hero.addToBag(Item.create(1, id));  // 7 stacks, no 金创药
        }
        hero.stats[14] = 0;
        shop(1);
        Phone.key(Phone.UP);                    // wraps to the last row
        assertEquals(CraftScreen.materialList.size() - 1, CraftScreen.materialList.cursor);
        // Bounds of the slider bar, with bar[3] used as its height; with the cursor on the last
        // row its knob must show gold 7 px in and 17 px above the bar's end.
        short[] bar = UiForm.getBounds(5, 12);
        assertTrue("slider knob at the bar's bottom", Phone.shows(bar[0] + 7, bar[1] + bar[3] - 17, PlayViewTest.GOLD, 1000));
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);                  // 金创药 20, no gold
        assertTrue(flag("notEnoughGoldFlag"));
        assertEquals(0, hero.countItems(20));
        Phone.key(Phone.FIRE);
        // With 100 gold the same confirm succeeds for 20, leaving 80.
        hero.stats[14] = 100;
        Phone.key(Phone.FIRE);
        assertTrue(flag("buyDoneFlag"));
        assertEquals(80, hero.stats[14]);
        assertEquals(1, hero.countItems(20));
        Phone.key(Phone.FIRE);
        // Two rights raise the amount to 3, which no longer fits, so gold and the potion count
        // stay the same.
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);                  // 3 more: 8 stacks + 3 > 10
        assertTrue(flag("bagFullFlag"));
        assertEquals(80, hero.stats[14]);
        assertEquals(1, hero.countItems(20));
        leaveShop();
    }

    @Test
    public void g_exchangeSellsMaterialTenAtATime() {
        // Clears item 0x1000 | 7, then adds 15 of material 7; one exchange sells 10 for 100 gold
        // and leaves 5 (item 27), too few for a second one.
        hero.discardItem(0x1000 | 7, 999);
        for (int i = 0; i < 15; i++) {
            hero.addToBag(Item.create(1, 7));   // 狼皮, 100 gold per 10
        }
        int gold = hero.stats[14];
        shop(2);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
        assertTrue(flag("exchangeDoneFlag"));
        assertEquals(gold + 100, hero.stats[14]);
        assertEquals(5, hero.countItems(27));
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);                  // 5 left
        assertTrue(flag("notEnoughMatFlag"));
        assertEquals(gold + 100, hero.stats[14]);
        leaveShop();
    }

    @Test
    public void h_zeroOpensCompanionScreenThatPicksAnOwnedPet() {
        Phone.key('0');
        assertEquals("no pet owned: no screen", 4, GameWorld.state);
        // Owning pet 2 lets key 0 open companion screen 13; fire picks it, which sets vars[54] and
        // the hero's stats[41] to 2 and returns to state 4.
        GameState.vars[57] = 1;
        Phone.key('0');
        assertEquals(13, ((Integer) cs("screenId")).intValue());
        Phone.key(Phone.FIRE);
        assertTrue(Phone.waitState(4, 2000));
        assertEquals(2, GameState.vars[54]);
        assertEquals(2, hero.stats[41]);
    }

    @Test
    public void i_leftSoftOpensTabsResumeHelpSoundAndReturn() {
        // Screen 6 holds the tabs; the first entry resumes play, and then each pass presses down t
        // + 1 times to reach tab t + 1, expects states 9, 21 and 5, and backs out through the tabs
        // (20) to free play (4).
        Phone.key(Phone.LEFT_SOFT);
        assertEquals(6, ((Integer) cs("screenId")).intValue());
        Phone.key(Phone.FIRE);                  // 继续
        assertTrue(Phone.waitState(4, 2000));
        int[] states = {9, 21, 5};              // help, sound, return prompt
        for (int t = 0; t < 3; t++) {
            Phone.key(Phone.LEFT_SOFT);
            for (int i = 0; i <= t; i++) {
                Phone.key(Phone.DOWN);
            }
            Phone.key(Phone.FIRE);
            assertTrue("tab " + (t + 1), Phone.waitState(states[t], 2000));
            Phone.key(Phone.RIGHT_SOFT);        // back to the tabs
            assertTrue(Phone.waitState(20, 2000));
            Phone.key(Phone.RIGHT_SOFT);
            assertTrue(Phone.waitState(4, 2000));
        }
        Phone.key(Phone.LEFT_SOFT);
        // Up, then the first fire opens the return prompt.
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);                  // 确定: the main menu
        assertTrue(Phone.waitState(2, 5000));
    }
}
