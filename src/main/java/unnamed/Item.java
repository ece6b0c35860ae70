package unnamed;

/** An item: equipment (type 0), bag goods (type 1, key 0x1000|id) or skill (type 2); data in ItemData. */
public class Item {
    // [0] type [1] id [2] count [3] key [4] level (skill: points put in)
    public int[] values;
    // stat bonuses in the hero's stats layout ([0] HP, [2] MP, [4] attack, [5] defence)
    public int[] bonus;

    public Item() {
        values = new int[5];
    }

    /** Null when the type has no item with that id. */
    public static Item create(int type, int id) {
        if (row(type, id) == null) {
            return null;
        }
        Item item = new Item();
        item.values[0] = type;
        item.values[1] = id;
        // The key packs type above id, so goods id 5 gets key 0x1005 and equipment id 5 gets
        // 0x0005.
        item.values[3] = type << 12 | id;
        // Equipment starts at forge level 1, the first of its M stat values; goods and skills
        // start at 0.
        item.values[4] = type == 0 ? 1 : 0;
        item.recalc();
        return item;
    }

    /**
     * Compares type and id only, so two stacks with different counts or levels still match.
     */
    public static boolean sameItem(Item a, Item b) {
        return a.values[0] == b.values[0] && a.values[1] == b.values[1];
    }

    private static short[] row(int type, int id) {
        short[][] rows = null;
        switch (type) {
            case 0: rows = ItemData.equipment; break;
            case 1: rows = ItemData.goods; break;
            case 2: rows = ItemData.skills; break;
        }
        // Null for an unknown type, an id outside the table, or an equipment id whose row is null.
        if (rows == null || id < 0 || id >= rows.length) {
            return null;
        }
        return rows[id];
    }

    private short[] row() {
        return row(values[0], values[1]);
    }

    /** Rebuilds bonus from type, id and level. */
    public void recalc() {
        // Replaces the array rather than writing into it, so a caller holding the old bonus keeps
        // the old values.
        bonus = statsFor(values[4]);
    }

    /** The bonus this item gives at the given level. */
    public int[] statsFor(int level) {
        int[] stats = new int[6];
        short[] r = row();
        switch (values[0]) {
            case 0:
                // Equipment stats start at r[5], so level L reads the L-th stat; level M reads r[4
                // + M], the last one.
                stats[r[3]] = r[4 + level];
                break;
            case 1:
                stats[0] = r[2];
                stats[2] = r[3];
                break;
            case 2:
                // A skill adds its power r[4] to the stat slot named by r[5].
                stats[r[5]] = r[4];
                break;
        }
        return stats;
    }

    /** Bag stacks read back from a save carry only values, so the bonus is rebuilt on first use. */
    public int[] getStats() {
        if (bonus == null) {
            recalc();
        }
        return bonus;
    }

    public int getKey() {
        return values[3];
    }

    public void setKey(int key) {
        values[3] = key;
    }

    public String getName() {
        return ItemData.names[values[0]][values[1]];
    }

    public int tier() {
        return values[1];
    }

    /** Equipment slot 0..4 (hero stats 20..24); -1 for other types. */
    public int getSlot() {
        return values[0] == 0 ? row()[0] : -1;
    }

    public int count() {
        return values[2];
    }

    public int level() {
        return values[4];
    }

    public void setLevel(int level) {
        values[4] = level;
    }

    public int iconIndex() {
        // Equipment keeps its icon in word 1 because word 0 is the slot; goods and skills keep it
        // in word 0.
        return values[0] == 0 ? row()[1] : row()[0];
    }

    /** 4 stackable goods, 1 skill, 0 equipment. */
    public int kind() {
        switch (values[0]) {
            case 1: return 4;
            case 2: return 1;
        }
        return 0;
    }

    public boolean isMaxed() {
        switch (values[0]) {
            // Equipment is maxed once its level reaches the row's max level M.
            case 0: return values[4] >= row()[4];
            // A skill is maxed when it has no next id.
            case 2: return row()[2] < 0;
        }
        return true;
    }

    /** Chance in % that the next forge level succeeds. */
    public int successChance() {
        if (values[0] != 0 || isMaxed()) {
            return 0;
        }
        short[] r = row();
        // Chances start at r[5 + 2M], so this reads the chance for level + 1. With M = 3 at level
        // 1 it reads r[12], the second chance.
        return r[4 + 2 * r[4] + values[4] + 1];
    }

    /** Stones needed to forge up to the given level. */
    public int costFor(int level) {
        if (values[0] != 0) {
            return 0;
        }
        short[] r = row();
        // Costs start at r[5 + M]: level 1 costs r[5 + M], level M costs r[4 + 2M].
        return r[4 + r[4] + level];
    }

    public void advance() {
        values[4]++;
        recalc();
    }

    /** Next skill id, -1 at the top level (or not a skill). */
    public int skillCap() {
        return values[0] == 2 ? row()[2] : -1;
    }

    public int price() {
        switch (values[0]) {
            case 0: return row()[2];
            case 1: return row()[1];
        }
        return 0;
    }

    /** Description and stats on one line: the bag and the forge draw it with drawString (no '&' breaks). */
    public String detail() {
        String text = ItemData.texts[values[0]][values[1]];
        short[] r = row();
        int[] stats = getStats();
        switch (values[0]) {
            case 0:
                // Stat slot 4 is attack; every other slot is shown as defence.
                return text + " " + (r[3] == 4 ? "攻击+" : "防御+") + stats[r[3]];
            case 1:
                if (stats[0] > 0) {
                    text += " 生命+" + stats[0];
                }
                if (stats[2] > 0) {
                    text += " 魔法+" + stats[2];
                }
                return text;
            case 2:
                text += " 等级" + r[3];
                if (r[4] > 0) {
                    text += " 威力" + r[4];
                }
                if (r[2] >= 0) {
                    text += " 升级需" + r[6] + "点";
                }
                return text;
        }
        return text;
    }
}
