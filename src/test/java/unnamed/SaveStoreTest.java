package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** RecordManager's error paths: missing stores and records, New Game's deletes with a store open, a failed write. */
public class SaveStoreTest {

    @Test
    public void missingStoresReadAsNoSaveAndAreLeftClosed() throws Exception {
        // the sound prompt asks hasFormSave, the menu reads SAII: both stores are made empty
        Phone.toMainMenu();
        // At the menu neither save store holds a record, so both reads report no save.
        assertFalse(RecordManager.hasGameSave());
        assertFalse(RecordManager.loadRecord("SZWW", 1));
        // With all three stores deleted, the count check below can expect none.
        RecordStore.deleteRecordStore("SAII");
        RecordStore.deleteRecordStore("SFIG");
        RecordStore.deleteRecordStore("SZWW");
        // a slot past the last record is absent too
        assertTrue(RecordManager.saveRecord("SFIG", 1));
        assertFalse(RecordManager.loadRecord("SFIG", 2));
        RecordStore.deleteRecordStore("SFIG");
        // listRecordStores returns null rather than an empty array when no store exists.
        assertEquals(0, RecordStore.listRecordStores() == null ? 0 : RecordStore.listRecordStores().length);

        // New Game with SAII open when 确定 deletes: that delete fails, SZWW still goes
        RecordStore.openRecordStore("SZWW", true).closeRecordStore();
        // SAII gets a 20-byte record so that New Game finds a save and asks before deleting it.
        RecordStore held = RecordStore.openRecordStore("SAII", true);
        held.addRecord(new byte[20], 0, 20);
        held.closeRecordStore();
        assertEquals(0, GameWorld.menuSelection);
        Phone.key(Phone.FIRE);
        assertTrue(GameWorld.showDeleteConfirm);
        // SAII is reopened just before 确定, so it is open during the delete, and MIDP refuses to
        // delete an open store.
        held = RecordStore.openRecordStore("SAII", false);
        Phone.key(Phone.FIRE);
        // Only SAII is left: its failed delete did not stop SZWW from being removed.
        assertEquals("[SAII]", Arrays.asList(RecordStore.listRecordStores()).toString());
        held.closeRecordStore();

        // a write that fails (record 1 gone, the store holding only record 2) is no save
        RecordStore settings = RecordStore.openRecordStore("SFIG", true);
        settings.addRecord(new byte[1], 0, 1);
        settings.addRecord(new byte[1], 0, 1);
        // Record ids are never reused, so after this delete the store holds only id 2 and a write
        // to record 1 fails.
        settings.deleteRecord(1);
        settings.closeRecordStore();
        assertFalse(RecordManager.saveRecord("SFIG", 1));
        RecordStore.deleteRecordStore("SFIG");
    }
}
