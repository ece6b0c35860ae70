package unnamed;

/**
 * A quest giver's list for the quest screen (state 14); GameWorld.questIndex is 1-based into list.
 */
public class Quest {

    /**
     * Filled elsewhere; the giver shown on screen 14 is list[questIndex - 1].
     */
    public static Quest[] list;

    // Ids into QuestTable.all.
    public int[] questIds;
    public int count;
}
