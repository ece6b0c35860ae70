package unnamed;

/** Item tables, filled by GameConfig.load() from item.bin (tools/gen_items.py). */
public class ItemData {
    // [0] start equipment ids per slot, [1] shop equipment, [2] shop goods, [3] exchange goods
    public static short[][] slots;
    // start skill items: [row][3], [row][5]
    public static short[][] startSlots;
    // type 2 rows by skill id: [0] icon, [1] line, [2] next id, [3] level, [4] power, [5] stat, [6] points
    public static short[][] skills;
    // type 0 rows by id (20 ids, null = none): [0] slot, [1] icon, [2] price, [3] stat, [4] max level M,
    // then M stats, M stone costs, M success chances
    public static short[][] equipment;
    // type 1 rows by id: [0] icon, [1] price, [2] HP, [3] MP
    public static short[][] goods;
    // [type][id]
    public static String[][] names;
    /**
     * Indexed [type][id] like names; Item.detail starts its line with this text.
     */
    public static String[][] texts;
}
