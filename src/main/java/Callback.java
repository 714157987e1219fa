public interface Callback {

  static int[] initCodes() {

    int[][] codes_7 = new int[][]{
        new int[]{205, 65},
        new int[]{38, 75},
        new int[]{150, 115},
        new int[]{105, 230}
    };

    int[] type = new int[]{0, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 3, 3, 3};

    int[] size = new int[]{0, 1, 5, 11};

    return new int[]{250, 251, 252, 253, 254};
  }


  static String[] initLabels() {
    int table[] = new int[]{178};

    return new String[]{"无", "MP不消耗", "双倍金币", "无敌"};
  }

  /**
   * Interface fields are implicitly public static final, so codes and labels are built once.
   */
  int[] codes = Callback.initCodes();

  String[] labels = Callback.initLabels();
}
