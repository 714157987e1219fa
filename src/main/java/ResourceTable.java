/**
 * Defines two constant arrays shared by implementing classes: a five-entry code table and a
 * three-entry label table, each built once by a static method when the interface initializes.
 */
public interface ResourceTable {
    int[] codes = buildCodes();
    String[] resultLabels = buildStatLabels();

    static int[] buildCodes() {
        int[][] pairs = {
            {205, 65}, {38, 75}, {150, 115}, {105, 230}
        };
        int[] steps = {0, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 3, 3, 3};
        int[] offsets = {0, 1, 5, 11};
        // The result is the consecutive values 250 through 254.
        return new int[]{250, 251, 252, 253, 254};
    }

    static String[] buildStatLabels() {
        int[] points = new int[]{178};
        String[] notes = {"无", "MP不消耗", "双倍金币", "无敌"};
        return new String[]{"时间", "奖励", "胜利"};
    }
}
