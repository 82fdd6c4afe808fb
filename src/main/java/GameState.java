/*
 * Loads texts, sprites and sound once in the constructor, then run drives a loop of about 80 ms
 * per frame. Each frame, tick applies any pending state change through enter, then either scrolls
 * the menu grid or steps the level's script or player, and ages the effect animations. After that,
 * paint draws the current state. Key handlers only change menuItem, nextState, keyFlags and
 * activeKey, or forward keys to ScriptPlayer, so their effects show on the next tick. The static
 * fields are shared with other classes, and the loop ends once nextState is 3.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//GameState — the game's full-screen canvas, its loop and the state that every class reads.
//States: 0 the title menu, 1 level 0 (its cutscene, then walking), 3 the exit.
public final class GameState extends Canvas implements Runnable {

    /**
     * Set before the canvas is used, by GloftDIRU.startApp or the test phone; run calls its exit
     * and select reads an application property from it.
     */
    public static GloftDIRU midlet;
    /**
     * The state asked for: 0 menu, 1 level, 3 exit. tick compares it with state and calls enter
     * when they differ, so setting it switches states on the next tick.
     */
    public static int nextState = 0;
    public static int frameCounter = 0;
    /**
     * Filled in the order of /spr.bin, so a slot is not an id; look sprites up with spriteIndex.
     */
    public static Sprite[] spriteTable;
    /**
     * Parallel to spriteTable: spriteIds[i] is the id of spriteTable[i].
     */
    private static int[] spriteIds;
    public static Image[][] images = new Image[1][10];
    public static TextPainter textRenderer;
    public static String[] uiTexts;
    public static String[] scriptTexts;
    public static int[][] tileMap;
    public static int[][] tileData;
    public static boolean rightToLeft = false;
    public static boolean dialogPaused = false;
    // Running effect animations, each {x, y, animation, repeats left, frame}.
    private static Vector animations = new Vector();
    static MidiPlayer midi;

    /**
     * Pixel offset of the view's top left corner; follow sets cameraX/Y and viewX/Y to the same
     * value, and paint subtracts viewX/viewY from every map position.
     */
    public int cameraX;
    public int cameraY;
    public int viewX;
    public int viewY;
    public int mapWidth;
    public int mapHeight;
    public int playerTileX;
    public int playerTileY;
    /**
     * The low 3 bits hold the held direction as a Canvas game action; UP, LEFT, RIGHT and DOWN are
     * all below 8, so keyFlags & 7 recovers it.
     */
    public int keyFlags;
    public int activeKey;
    public int moveTimer;
    /**
     * -1 matches no nextState, so the first tick always runs enter.
     */
    private int state = -1;
    private int menuItem = 0;
    /**
     * Created by enter(1); tick and keyPressed use it in every state but 0 without a null check,
     * so the level must be entered first.
     */
    ScriptPlayer scriptPlayer;

    public GameState() {
        setFullScreenMode(true);
        textRenderer = new TextPainter(0);
        uiTexts = ScriptPlayer.splitText(new String(readResource("/ui.txt", 0)), '\n');
        scriptTexts = ScriptPlayer.splitText(new String(readResource("/script.txt", 0)), '\n');
        // spr.bin holds a 2-byte sprite count, then for each sprite a 2-byte id, a 4-byte length
        // and that many sprite bytes; pos skips the 6 header bytes plus the length.
        byte[] file = readResource("/spr.bin", 0);
        spriteTable = new Sprite[readShort(file, 0)];
        spriteIds = new int[spriteTable.length];
        for(int i = 0, pos = 2; i < spriteTable.length; i++) {
            spriteIds[i] = readShort(file, pos);
            spriteTable[i] = new Sprite();
            spriteTable[i].load(file, pos + 6);
            // -1, -1 keeps each frame's whole PNG; the raw bytes are dropped next because the
            // images are already built.
            spriteTable[i].prepare(0, 0, -1, -1);
            spriteTable[i].data = null;
            pos += 6 + readInt(file, pos + 2);
        }
        try {
            images[0][9] = Image.createImage("/cont.png");
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        ScrollingGrid.grid = new byte[15][10];
        // The menu grid's frame count is the length of animation 0 of sprite id 2; the tests
        // expect 4.
        ScrollingGrid.frameCount = spriteTable[spriteIndex(2)].getFrameCount(0);
        midi = new MidiPlayer();
        midi.loadData();
        // Loads tracks 0 to 20; play uses these indices below: 0 menu music, 5 level music, 3 a
        // step, 1 a menu selection.
        for(int i = 0; i < 21; i++) midi.loadPlayer(i);
        midi.release();
        midi.startThread();
        MidiPlayer.enabled = true;
    }

    /**
     * Unsigned little-endian: the bytes 0x34, 0x12 give 0x1234.
     */
    public static int readShort(byte[] array, int position) {
        return (array[position] & 0xff) | (array[position + 1] & 0xff) << 8;
    }

    public static int readInt(byte[] array, int position) {
        return readShort(array, position) | readShort(array, position + 2) << 16;
    }

    /**
     * The bytes of a resource, less the first skip.
     */
    public final byte[] readResource(String name, int skip) {
        // Any failure, including a missing resource (getResourceAsStream then returns null), is
        // printed and returns null.
        try {
            InputStream in = getClass().getResourceAsStream(name);
            in.skip(skip);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for(int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            in.close();
            return out.toByteArray();
        } catch(Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * The slot of sprite id in spriteTable.
     */
    public static int spriteIndex(int id) {
        // A linear scan with no bound: the id must be in spriteIds, or the index runs past the end
        // and throws.
        int i = 0;
        while(spriteIds[i] != id) i++;
        return i;
    }

    /**
     * A box filled with color, inside a white border of the given width.
     */
    public static void drawPanel(Graphics g, int x, int y, int w, int h, int color, int border) {
        g.setColor(0xffffff);
        // The white rectangle grows by border on every side; with x 90, w 140 and border 1 it
        // spans 89 to 230, and the fill covers 90 to 229.
        g.fillRect(x - border, y - border, w + 2 * border, h + 2 * border);
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    /**
     * A panel with a tabW by tabH title tab above its left end.
     */
    public static void drawTitledPanel(Graphics g, int x, int y, int w, int h, int color, int border, int tabW, int tabH) {
        drawPanel(g, x, y - tabH, tabW, tabH, color, border);
        drawPanel(g, x, y, w, h, color, border);
    }

    /**
     * Plays effect animation anim at map position (x, y), then times more.
     */
    public static void startAnimation(int x, int y, int anim, int times) {
        // The last element is the current frame, starting at 0; times 0 plays the animation once.
        animations.addElement(new int[] {x, y, anim, times, 0});
    }

    /**
     * Moves the player one tile in the direction that keyFlags holds (a game action) when no move
     * runs and activeKey is set; a running move counts moveTimer down.
     */
    public final void processInput() {
        if(moveTimer > 0) {
            moveTimer--;
        } else if(activeKey != 0) {
            int direction = keyFlags & 7;
            int x = playerTileX + (direction == RIGHT ? 1 : direction == LEFT ? -1 : 0);
            int y = playerTileY + (direction == DOWN ? 1 : direction == UP ? -1 : 0);
            // A step off the map is ignored, with no sound and no timer; tile contents are not
            // checked.
            if(x >= 0 && y >= 0 && x < mapWidth && y < mapHeight) {
                playerTileX = x;
                playerTileY = y;
                // After a step the next three ticks count down and the fourth may step again: one
                // tile per four ticks, about 320 ms at the loop's pace.
                moveTimer = 3;
                midi.play(3);
            }
        }
    }

    public final void run() {
        while(nextState != 3) {
            long start = System.currentTimeMillis();
            tick();
            repaint();
            serviceRepaints();
            frameCounter++;
            try {
                // Sleeps what is left of an 80 ms frame, at least 1 ms: a 30 ms frame sleeps 50
                // ms, a 100 ms frame sleeps 1 ms.
                Thread.sleep(Math.max(1, 80 - (System.currentTimeMillis() - start)));
            } catch(Exception _ex) { }
        }
        midi.closeAll();
        midlet.exit();
    }

    private void enter(int s) {
        state = s;
        if(s == 1) {
            // map0.bin holds width and height bytes, then width*height tile bytes with x varying
            // fastest, then the player's x and y bytes.
            byte[] map = readResource("/map0.bin", 0);
            mapWidth = map[0];
            mapHeight = map[1];
            tileMap = new int[mapWidth][mapHeight];
            tileData = new int[mapWidth][mapHeight];
            // Index i goes to column i % width and row i / width; with width 20, i = 25 fills
            // tileMap[5][1].
            for(int i = 0; i < mapWidth * mapHeight; i++) tileMap[i % mapWidth][i / mapWidth] = map[2 + i];
            playerTileX = map[2 + mapWidth * mapHeight];
            playerTileY = map[3 + mapWidth * mapHeight];
            // Clears input and effects left from an earlier visit, so a re-entered level starts
            // still.
            keyFlags = activeKey = moveTimer = 0;
            animations.removeAllElements();
            follow();
            scriptPlayer = new ScriptPlayer(this);
            scriptPlayer.loadScript(0);
            scriptPlayer.reset();
        }
    }

    // The camera centres on the player within the bounds that ScriptPlayer's camera record keeps.
    private void follow() {
        // Tiles are 24 pixels, and 148 puts the player's tile near the middle of the 320-wide
        // screen. For playerTileX 10 on a 30-wide map: 240 - 148 = 92, which is under 720 - 320 =
        // 400, so cameraX is 92. The vertical limit lets the view reach 62 pixels past the map's
        // bottom.
        cameraX = viewX = Math.max(0, Math.min(playerTileX * 24 - 148, mapWidth * 24 - 320));
        cameraY = viewY = Math.max(0, Math.min(playerTileY * 24 - 77, mapHeight * 24 - 240 + 62));
    }

    final void tick() {
        // Applied first, so a state asked for by a key or by select takes effect before anything
        // else this tick.
        if(nextState != state) enter(nextState);
        // Restarts the state's music whenever nothing plays, including after a sound effect ends.
        if(!MidiPlayer.isPlaying()) midi.play(state == 0 ? 0 : 5);
        if(state == 0) {
            ScrollingGrid.scroll(0);
            return;
        }
        // While a script runs it owns the player and camera; input and follow run only between
        // scripts.
        if(scriptPlayer.currentScript != null) {
            scriptPlayer.step();
            if(scriptPlayer.isScriptDone()) scriptPlayer.nextScript();
        } else {
            processInput();
            follow();
        }
        Sprite effects = spriteTable[spriteIndex(3)];
        // Walks backwards so that removeElementAt does not shift an unvisited entry into the
        // current slot.
        for(int i = animations.size() - 1; i >= 0; i--) {
            int[] a = (int[])animations.elementAt(i);
            if(++a[4] >= effects.getFrameCount(a[2])) {
                a[4] = 0;
                // The post-decrement removes an entry when its count is already 0: times 1 plays
                // the animation twice, then drops it.
                if(a[3]-- == 0) animations.removeElementAt(i);
            }
        }
    }

    protected final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
        if(state == 0) {
            ScrollingGrid.render(g);
            for(int i = 0; i < 4; i++) {
                if(i == menuItem) drawPanel(g, 90, 86 + i * 24, 140, 20, 73, 1);
                // Item 1 takes its label from uiTexts[4] while sound is off; the selected item
                // gets a panel of colour 73 behind its text.
                textRenderer.drawAligned(g, uiTexts[i == 1 && !MidiPlayer.enabled ? 4 : i], 160, 100 + i * 24, Graphics.HCENTER);
            }
        } else if(state == 1) {
            Sprite tiles = spriteTable[spriteIndex(1)];
            Sprite effects = spriteTable[spriteIndex(3)];
            // Every tile is drawn, whether on screen or not; the player goes above the tiles, the
            // effects above the player, and the script's overlay last.
            for(int x = 0; x < mapWidth; x++)
                for(int y = 0; y < mapHeight; y++)
                    tiles.drawFrame(g, tileMap[x][y], x * 24 - viewX, y * 24 - viewY, 0, 0, 0);
            spriteTable[spriteIndex(4)].drawFrame(g, 0, playerTileX * 24 - viewX, playerTileY * 24 - viewY, 0, 0, 0);
            for(int i = 0; i < animations.size(); i++) {
                int[] a = (int[])animations.elementAt(i);
                effects.drawAnimationFrame(g, a[2], a[4], a[0] - viewX, a[1] - viewY, 0, 0, 0);
            }
            if(scriptPlayer.currentScript != null) scriptPlayer.render(g);
        }
    }

    protected final void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        if(state == 0) {
            // UP adds 3 mod 4, which is one step back: from 0 it gives 3.
            if(action == UP || action == DOWN) menuItem = (menuItem + (action == UP ? 3 : 1)) % 4;
            if(action == FIRE) select();
        } else if(keyCode == -7) {
            nextState = 0;
        } else if(scriptPlayer.currentScript != null) {
            if(action == FIRE) scriptPlayer.update();
            if(keyCode == -6) scriptPlayer.paused = true;
        } else if(action == UP || action == DOWN || action == LEFT || action == RIGHT) {
            // Replaces the low 3 bits with the new direction and keeps the other bits.
            keyFlags = keyFlags & ~7 | action;
            activeKey = action;
        }
    }

    protected final void keyReleased(int keyCode) {
        // Releasing any key stops walking, whichever key was pressed; releases during a script are
        // ignored.
        if(state == 1 && scriptPlayer.currentScript == null) {
            keyFlags &= ~7;
            activeKey = 0;
        }
    }

    private void select() {
        midi.play(1);
        switch(menuItem) {
        case 0:
            nextState = 1;
            break;
        case 1:
            MidiPlayer.enabled = !MidiPlayer.enabled;
            if(!MidiPlayer.enabled) midi.stopCurrent();
            break;
        case 2:
            // The tests show this either requesting the link at once, or setting
            // GloftDIRU.pendingUrl and nextState 3, depending on the
            // APP-RUNNING-ON-PLATFORMREQUEST property.
            new UrlLauncher(midlet.getAppProperty("More-Games-URL")).start();
            break;
        case 3:
            nextState = 3;
            break;
        }
    }

}
