/*
 * Keeps a 15-column by 10-row byte grid that slides down the screen: scroll moves it in pixel
 * steps and shifts whole rows, spawnRow fills the new top row, and render draws the occupied cells
 * with sprite 2.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollingGrid {

    public static byte[][] grid;
    private static byte scrollOffset = 0;
    private static byte scrollStep   = 4;
    private static int frameIndex   = 0;
    private static byte spareByte    = 0;
    private static byte spareCount   = 2;
    private static boolean spareFlag  = false;
    public static int frameCount   = 0;

    public ScrollingGrid() {
    }

    public static void scroll(int speed) {
        scrollOffset += scrollStep;
        // Each call adds 4 pixels; on the seventh (offset 28) it wraps to 0, each row moves down
        // one, the bottom row is lost and the new top row gets three items.
        if(scrollOffset > 24) {
            scrollOffset = 0;
            for(int z = 9; z >= 1; z--)
                for(int j = 0; j < 15; j++) {
                    grid[j][z] = grid[j][z - 1];
                }
            spawnRow(3);
        }
    }

    public static void spawnRow(int count) {
        for(int column = 0; column < 15; column++)
            grid[column][0] = 0;

        // place count items of type 1 or 2 in distinct free cells of the top row
        for(int j = 0; j < count; j++) {
            int i;
            // Retries until a free cell is found, so count must not exceed 15 or this never
            // ends.
            do {
                i = Utils.randomInRange(0, 15);
            } while (grid[i][0] != 0);
            int k = Utils.randomInRange(1, 3);
            grid[i][0] = (byte)k;
        }
    }

    public static void render(Graphics g) {
        int spriteId = 2;
        for(int column = 0; column < 15; column++) {
            for(int row = 0; row < 10; row++) {
                if(grid[column][row] == 1) {
                    // Row 0 is drawn one cell above the top and slides in as the offset grows;
                    // type 1 cells animate with frameIndex, type 2 always use frame 0.
                    GameState.spriteTable[GameState.spriteIndex(spriteId)].draw(g, frameIndex, column * 24, (row - 1) * 24 + scrollOffset, 0, 0, 0);
                    continue;
                }
                if(grid[column][row] == 2)
                    GameState.spriteTable[GameState.spriteIndex(spriteId)].draw(g, 0, column * 24, (row - 1) * 24 + scrollOffset, 0, 0, 0);
            }

        }

        // frameCount must be above zero before the first render.
        frameIndex = (frameIndex + 1) % frameCount;
    }

}
