package unnamed;

/**
 * One quest: texts, progress and rewards. The table is filled by GameState.init; status is saved
 * in SAII.
 */
public class QuestTable {

    // Indexed by quest id; an unused id is null.
    public static QuestTable[] all;

    // 0 new, 1 accepted, 99 done but not handed in, 100 handed in.
    public int status;
    // 0 main quest, otherwise side quest.
    public int type;
    public String title;
    public String description;
    public String acceptText;
    public String finishText;
    // Reward types are hero stat indexes (1, 3, 4, 5, 14, 19, 35); -32768 marks an empty field.
    public short rewardType1;
    public short rewardValue1;
    public short rewardType2;
    public short rewardValue2;
    /**
     * Item and equipment rewards, each as an id and a count.
     */
    public short itemId;
    public short itemCount;
    public short equipId;
    public short equipCount;
}
