package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/** A list of items for the character menu, built from the hero's collections or the shop tables. */
public class ItemList {
    public static ItemList EQUIP = new ItemList();
    public static ItemList MATERIAL = new ItemList();

    public int cursor;
    // 1 hero equipment, 2 bag stacks, 4 shop equipment, 5 shop goods, 6 exchange, 7 skill items
    private int filter;
    private Vector rows = new Vector();

    public int size() {
        return rows.size();
    }

    public Item get(int index) {
        if (index < 0 || index >= rows.size()) {
            return null;
        }
        return (Item) rows.elementAt(index);
    }

    public Item current() {
        return get(cursor);
    }

    /** A new list starts at its first row: initShop sets no cursor, and the bag leaves -1 after an empty list. */
    public void setFilter(int filter) {
        this.filter = filter;
        // The cursor is reset before refresh, so an empty list leaves it at -1.
        cursor = 0;
        refresh();
    }

    /** Rebuilds the rows for the current filter; the cursor stays inside the list. */
    public void refresh() {
        rows.removeAllElements();
        switch (filter) {
            case 1:
                addAll(HeroPlayer.itemsByKey, false);
                break;
            case 2:
                addAll(HeroPlayer.bagItems, true);
                break;
            case 4:
                addCatalogue(0, ItemData.slots[1]);
                break;
            case 5:
                addCatalogue(1, ItemData.slots[2]);
                break;
            case 6:
                addCatalogue(1, ItemData.slots[3]);
                break;
            case 7:
                // The hero's start item slots may hold null, and those slots are skipped.
                Item[] skills = GameWorld.hero.startItems;
                for (int i = 0; i < skills.length; i++) {
                    if (skills[i] != null) {
                        rows.addElement(skills[i]);
                    }
                }
                break;
        }
        if (cursor >= rows.size()) {
            // An empty list gives -1 here, and get(-1) returns null, so current() is null.
            cursor = rows.size() - 1;
        }
    }

    public void clear() {
        rows.removeAllElements();
        filter = 0;
        cursor = 0;
    }

    /** First row of the three-row window that shows the cursor. */
    public int topIndex() {
        if (cursor < 1) {
            return 0;
        }
        // Keeps a full three-row window at the end. With 10 rows, cursor 9 gives top 7, cursor 5
        // gives top 4, and cursor 0 gives top 0.
        if (cursor > rows.size() - 3) {
            return Math.max(0, rows.size() - 3);
        }
        return cursor - 1;
    }

    // In key order; with stacksLast the stackable (kind 4) run comes last.
    private void addAll(Hashtable table, boolean stacksLast) {
        // Hashtable enumeration has no set order, so each item is placed by insertion sort on its
        // order value.
        Enumeration e = table.elements();
        while (e.hasMoreElements()) {
            Item item = (Item) e.nextElement();
            int order = order(item, stacksLast);
            int i = rows.size();
            // The loop stops at equal values, so items with the same order keep their enumeration
            // order.
            while (i > 0 && order(get(i - 1), stacksLast) > order) {
                i--;
            }
            rows.insertElementAt(item, i);
        }
    }

    private static int order(Item item, boolean stacksLast) {
        // 0x100000 is above every key create makes (type << 12 | id with type ≤ 2 and id < 4096),
        // so all stackables sort after the rest.
        return (stacksLast && item.kind() == 4 ? 0x100000 : 0) + item.getKey();
    }

    private void addCatalogue(int type, short[] ids) {
        for (int i = 0; i < ids.length; i++) {
            Item item = Item.create(type, ids[i]);
            // Ids with no table row are left out, so the list can be shorter than the id array.
            if (item != null) {
                rows.addElement(item);
            }
        }
    }
}
