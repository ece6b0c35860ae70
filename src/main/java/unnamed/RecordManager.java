/*
 * Saves and restores game state in MIDP record stores, one store per name (SAII, SFIG, SFAR, SFVE,
 * SZWW), using the slot number as the record ID. saveRecord builds the bytes in memory through
 * serializeRecord and then writes them with writeRecord. loadRecord fetches the bytes with
 * readRecord and replays them through deserializeRecord, which must read fields in exactly the
 * order serializeRecord wrote them. SZWW and SAII saves also copy their leading bytes into
 * savedRecords. Loaded hero stats, start items and position go into gameData, not into
 * GameWorld.hero.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Record/RecordStore persistence layer. Serializes/deserializes game state
 * to J2ME RecordStore (SAII, SFIG, SFAR, SFVE, SZWW).
 */
public final class RecordManager {

    /**
     * One 16-byte row per save slot. SZWW and SAII saves copy the first 16 serialized bytes into
     * row recordId - 1, so only slots 1 and 2 can be saved under those names; other slot numbers
     * throw and make saveRecord return false.
     */
    public static byte[][] savedRecords = new byte[2][16];
    /**
     * Receives the stats, start items and position read back by deserializeRecord; serializeRecord
     * writes those same values from GameWorld.hero instead.
     */
    public static HeroPlayer gameData = new HeroPlayer();
    public static Item[] startSkillItems = new Item[2];

    // ================================================================
    // Save — serialize game state to RecordStore
    // ================================================================

    /** Serialize the state for a record into bytes.
     * @param recordId record slot number
     * @param recordName one of: SAII, SFIG, SFAR, SFVE, SZWW
     * @return raw byte array */
    private static byte[] serializeRecord(String recordName, int recordId,
            ByteArrayOutputStream baos, DataOutputStream dos) throws Exception {
        byte[] data = null;

        // SZWW layout: an int next item key; an int item count with five shorts per item; an int
        // bag count with one int array per bag item; the hero stats array; then an int start-item
        // count with a values array and a bonus array per item.
        if (recordName.equals("SZWW")) {
            dos.writeInt(HeroPlayer.nextItemKey);
            Enumeration itemKeys = HeroPlayer.itemsByKey.keys();
            dos.writeInt(HeroPlayer.itemsByKey.size());
            while (itemKeys.hasMoreElements()) {
                Item item = (Item) HeroPlayer.itemsByKey.get(itemKeys.nextElement());
                // Item fields are written in the order 0, 1, 4, 2, 3 to match the load side, which
                // needs 0 and 1 to create the item and 4 to set its level before 2 and 3 are
                // restored.
                dos.writeShort(item.values[0]);
                dos.writeShort(item.values[1]);
                dos.writeShort(item.values[4]);
                dos.writeShort(item.values[2]);
                dos.writeShort(item.values[3]);
            }
            Enumeration bagKeys = HeroPlayer.bagItems.keys();
            dos.writeInt(HeroPlayer.bagItems.size());
            while (bagKeys.hasMoreElements()) {
                Item item = (Item) HeroPlayer.bagItems.get(bagKeys.nextElement());
                MathUtil.writeInts(item.values, dos);
            }
            MathUtil.writeInts(GameWorld.hero.stats, dos);
            dos.writeInt(GameWorld.hero.startItems.length);
            for (int i = 0; i < GameWorld.hero.startItems.length; i++) {
                MathUtil.writeInts(GameWorld.hero.startItems[i].values, dos);
                MathUtil.writeInts(GameWorld.hero.startItems[i].bonus, dos);
            }
            data = baos.toByteArray();
            // Copies exactly the row length of 16 bytes; if the serialized data is shorter,
            // arraycopy throws and saveRecord returns false without writing anything.
            System.arraycopy(data, 0, savedRecords[recordId - 1], 0, savedRecords[recordId - 1].length);

        } else if (recordName.equals("SAII")) {
            System.out.println("-------write DB_NAME_GAME--------");
            // SAII layout: an int scene id; a short actor count with a UTF key and an int array
            // per actor; the GameState.vars array; an int quest count with a short status for each
            // non-null quest; stat 37 as a short; then the hero's x and y as ints.
            dos.writeInt(GameWorld.sceneId);
            Enumeration actorKeys = GameWorld.savedActorStates.keys();
            dos.writeShort(GameWorld.savedActorStates.size());
            int[] actorState = null;
            String key = null;
            while (actorKeys.hasMoreElements()) {
                key = (String) actorKeys.nextElement();
                actorState = (int[]) GameWorld.savedActorStates.get(key);
                dos.writeUTF(key);
                MathUtil.writeInts(actorState, dos);
            }
            MathUtil.writeInts(GameState.vars, dos);
            dos.writeInt(QuestTable.all.length);
            for (int i = 0; i < QuestTable.all.length; i++) {
                // Null quests are skipped but still counted in the written length, so a load stays
                // aligned only if QuestTable.all has the same length and the same null slots when
                // the save is read.
                if (QuestTable.all[i] != null) {
                    dos.writeShort(QuestTable.all[i].status);
                }
            }
            dos.writeShort(GameWorld.hero.stats[37]);
            dos.writeInt(GameWorld.hero.posX);
            dos.writeInt(GameWorld.hero.posY);
            System.out.println("-------write rms end--------");
            data = baos.toByteArray();
            System.arraycopy(data, 0, savedRecords[recordId - 1], 0, savedRecords[recordId - 1].length);

        } else if (recordName.equals("SFIG")) {
            // SFIG holds only the sound volume, as a single int.
            dos.writeInt(GameWorld.soundVolume);
            data = baos.toByteArray();

        } else if (recordName.equals("SFAR")) {
            // SFAR and SFVE store an empty record. An unrecognised name leaves data null, so
            // data.length in writeRecord throws and saveRecord returns false.
            data = baos.toByteArray();

        } else if (recordName.equals("SFVE")) {
            data = baos.toByteArray();
        }

        return data;
    }

    // ================================================================
    // Load — deserialize from RecordStore into game state
    // ================================================================

    /** Deserialize a record from its RecordStore.
     * @param recordId record slot number
     * @param recordName one of: SAII, SFIG, SFAR, SFVE, SZWW
     * @return true on success */
    private static boolean deserializeRecord(String recordName, int recordId,
            DataInputStream dis) throws Exception {

        if (recordName.equals("SZWW")) {
            HeroPlayer.nextItemKey = dis.readInt();
            int count = dis.readInt();
            Item item = null;
            // Both item tables are replaced rather than merged, so items present before the load
            // are dropped.
            HeroPlayer.itemsByKey = new Hashtable();
            for (int i = 0; i < count; i++) {
                // Java evaluates the two readShort arguments left to right, so the first stored
                // short becomes the first argument.
                item = Item.create(dis.readShort(), dis.readShort());
                item.setLevel(dis.readShort());
                item.recalc();
                // These two values are assigned after recalc, so the stored values are the ones
                // left in slots 2 and 3.
                item.values[2] = dis.readShort();
                item.values[3] = dis.readShort();
                // Entries are stored under getKey() as a string, so the arbitrary Hashtable order
                // used when saving does not affect the result.
                HeroPlayer.itemsByKey.put(item.getKey() + "", item);
            }
            count = dis.readInt();
            HeroPlayer.bagItems = new Hashtable();
            for (int i = 0; i < count; i++) {
                item = new Item();
                item.values = MathUtil.readInts(dis);
                HeroPlayer.bagItems.put(item.getKey() + "", item);
            }
            gameData.stats = MathUtil.readInts(dis);
            count = dis.readInt();
            for (int i = 0; i < count; i++) {
                // Entries are written into the existing gameData.startItems array, so that array
                // must have at least count slots.
                gameData.startItems[i] = new Item();
                gameData.startItems[i].values = MathUtil.readInts(dis);
                gameData.startItems[i].bonus = MathUtil.readInts(dis);
            }

        } else if (recordName.equals("SAII")) {
            System.out.println("-------read DB_NAME_GAME--------");
            GameWorld.sceneId = dis.readInt();
            // The table is cleared before reading, so afterwards it holds only the saved entries.
            GameWorld.savedActorStates.clear();
            int count = dis.readShort();
            for (int i = 0; i < count; i++) {
                GameWorld.savedActorStates.put(dis.readUTF(), MathUtil.readInts(dis));
            }
            GameState.vars = MathUtil.readInts(dis);
            count = dis.readInt();
            for (int i = 0; i < count; i++) {
                if (QuestTable.all[i] != null) {
                    QuestTable.all[i].status = dis.readShort();
                }
            }
            // This short is the stat 37 value written at save time; reading it keeps the stream
            // aligned for the position that follows.
            count = dis.readShort();
            gameData.posX = gameData.posX = dis.readInt();
            gameData.posY = gameData.posY = dis.readInt();
            System.out.println("-------read rms end--------");

        } else if (recordName.equals("SFIG")) {
            GameWorld.soundVolume = dis.readInt();

        } else if (recordName.equals("SFAR")) {
            // nothing stored

        } else if (recordName.equals("SFVE")) {
            // nothing stored
        }
        return true;
    }

    // ================================================================
    // Save/load to RecordStore
    // ================================================================

    /** Check if any save data exists */
    public static final boolean hasGameSave() {
        boolean result = false;
        try {
            // Opening with createIfNecessary true creates an empty store when none exists, and an
            // empty store reports false.
            RecordStore store = RecordStore.openRecordStore("SAII", true);
            if (store.getNumRecords() > 0) {
                result = true;
            }
            // The store is closed, so New Game's deleteRecordStore("SAII") can delete it.
            store.closeRecordStore();
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreNotFoundException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        return result;
    }

    /** Check if form save data exists */
    public static final boolean hasFormSave() {
        boolean result = false;
        try {
            // As in hasGameSave, a missing store is created empty and reports false.
            RecordStore store = RecordStore.openRecordStore("SFIG", true);
            if (store.getNumRecords() > 0) {
                result = true;
            }
            store.closeRecordStore(); // closed as in hasGameSave
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreNotFoundException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        return result;
    }

    /** Save a record slot to persistent storage */
    public static final boolean saveRecord(String recordName, int recordId) {
        try {
            // State is serialized fully in memory before the store is opened, so a serialization
            // failure never reaches the record store.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            byte[] data = serializeRecord(recordName, recordId, baos, dos);
            boolean stored = writeRecord(recordName, recordId, data);
            baos.close();
            return stored;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static boolean writeRecord(String recordName, int recordId,
            byte[] data) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(recordName, true);
            if (store == null) return false;
            // In a store whose records were only ever added, IDs run 1, 2, 3 and so on, so padding
            // with one-byte records until there are recordId of them lets setRecord target an
            // existing ID. For example, saving slot 2 into an empty store adds records 1 and 2,
            // then overwrites record 2.
            while (store.getNumRecords() < recordId) {
                store.addRecord(new byte[]{0}, 0, 1);
            }
            store.setRecord(recordId, data, 0, data.length);
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // Closing on failure keeps the store's open count from staying raised.
            close(store);
            return false;
        }
    }

    /** Load a record slot from persistent storage */
    public static final boolean loadRecord(String recordName, int recordId) {
        try {
            byte[] data = readRecord(recordName, recordId);
            // A missing slot or a read failure reports false without touching game state.
            if (data == null) return false;
            DataInputStream dis = new DataInputStream(
                    new ByteArrayInputStream(data));
            // Fields are assigned as they are read, so an exception partway through leaves the
            // values read so far already replaced, and loadRecord returns false.
            deserializeRecord(recordName, recordId, dis);
            dis.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static byte[] readRecord(String recordName, int recordId) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(recordName, true);
            if (store == null) return null;
            // A slot beyond the current record count reads as absent (null) rather than as an
            // error. The store is closed on this return too.
            if (store.getNumRecords() < recordId) { store.closeRecordStore(); return null; }
            byte[] data = store.getRecord(recordId);
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            close(store);
            return null;
        }
    }

    /** Closes a store left open when a read or write failed. */
    private static void close(RecordStore store) {
        try {
            if (store != null) store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
