package unnamed;

public class GameUtils {
    /**
     * The view's size in tiles, kept in pixels as MapMetrics.width and height, which BattleField
     * uses to cull entities outside the view.
     */
    public static void setViewSize(int columns, int rows) {
        MapMetrics.width = columns << 4;
        MapMetrics.height = rows << 4;
    }
}
