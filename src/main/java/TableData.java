public interface TableData {

  static int[] initAnimatedTileIds() {

    return new int[]{250, 251, 252, 253, 254};
  }


  static String[] initModeLabels() {

    return new String[]{"无", "MP不消耗", "双倍金币", "无敌"};
  }

  /**
   * Interface fields are implicitly public static final, so animatedTileIds and modeLabels are
   * built once.
   */
  int[] animatedTileIds = TableData.initAnimatedTileIds();

  String[] modeLabels = TableData.initModeLabels();
}
