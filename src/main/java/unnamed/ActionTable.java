package unnamed;

/**
 * Hero animation ids in the hero's sprite definition, one row per hero state (HeroPlayer).
 */
public interface ActionTable {

    /**
     * Rows are hero states and columns are poses. Entity compares actions against these values, so
     * reordering a row changes which pose a check matches.
     */
    int[][] animIds = {
        // 0 idle
        {0},
        // 1 (unused)
        {0},
        // 2 walk, stop
        {2, 3},
        // 3 combo hits; [3] air attack (+1, +2 follow-ups), [7] air attack of tier 5-9, [8] skill A, [11] skill A in the air
        {18, 19, 20, 27, 21, 22, 23, 28, 30, 24, 25, 31},
        // 4 death
        {40},
        // 5 hurt
        {5},
        // 6 base, jump, fall, forward jump, forward fall, forward double jump, double jump, -, -, air hurt
        {6, 7, 8, 9, 10, 11, 12, 8, 8, 13},
        // 7, 8 (unused)
        {0},
        {0},
        // 9 crouching, stand up, crouch down, crouch hit, crouch hurt, crouch attacks (tier 0-4, 5-9, third)
        {14, 15, 16, 17, 32, 33, 34, 35},
        // 10 landing, heavy landing
        {36, 37},
        // 11
        {38},
        // 12 skill A
        {30},
        // 13 skill B
        {39},
        // 14 transform out
        {41},
        // 15 transform in (form 1)
        {42}
    };
}
