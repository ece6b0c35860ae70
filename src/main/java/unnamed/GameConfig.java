/*
 * Reads item.bin in one pass into ItemData's static arrays: three tables, each a short count
 * followed per entry by a name, a text and a row of shorts, then two lists of rows. The reads must
 * follow the file's order exactly. On any exception the trace is printed and fields assigned so
 * far stay set.
 */
package unnamed;

import java.io.DataInputStream;

/** Loads the item tables (item.bin) into ItemData. */
public class GameConfig {

    public static void load() {
        try {
            DataInputStream dis = MathUtil.openStream("item.bin");
            ItemData.names = new String[3][];
            ItemData.texts = new String[3][];
            short[][][] rows = new short[3][][];
            for (int type = 0; type < 3; type++) {
                int n = dis.readShort();
                ItemData.names[type] = new String[n];
                ItemData.texts[type] = new String[n];
                rows[type] = new short[n][];
                for (int i = 0; i < n; i++) {
                    ItemData.names[type][i] = dis.readUTF();
                    ItemData.texts[type][i] = dis.readUTF();
                    short[] row = readRow(dis);
                    // An empty row is stored as null, so readers must test for null.
                    rows[type][i] = row.length > 0 ? row : null;
                }
            }
            // The tables come in file order: equipment, goods, skills.
            ItemData.equipment = rows[0];
            ItemData.goods = rows[1];
            ItemData.skills = rows[2];
            ItemData.slots = readRows(dis);
            ItemData.startSlots = readRows(dis);
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static short[] readRow(DataInputStream dis) throws java.io.IOException {
        // Rows are length-prefixed, so shorts 2, 5, 7 give {5, 7}.
        short[] row = new short[dis.readShort()];
        for (int i = 0; i < row.length; i++) {
            row[i] = dis.readShort();
        }
        return row;
    }

    private static short[][] readRows(DataInputStream dis) throws java.io.IOException {
        short[][] rows = new short[dis.readShort()][];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = readRow(dis);
        }
        return rows;
    }
}
