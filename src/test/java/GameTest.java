/*
 * Tests drive the one GameState from Phone directly on the test thread, calling tick, paint and
 * the key handlers instead of starting run. They check the menu grid, menu keys, sprite decoding,
 * the level-0 cutscene, sound priorities and the more-games link. Colours are read by painting a
 * whole frame into an off-screen 320x240 image, and private statics are reached by reflection.
 * Since every test shares the game, most end by returning to the menu, and each leaves menuItem,
 * sound and properties as the next one expects.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The names are in the order that the tests run: the last one exits the game, which closes its sound.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

    private GameState game;
    /**
     * A mutable image, so paint can draw into it and getRGB can read it back.
     */
    private Image screen;

    @Before
    public void setUp() throws Exception {
        game = Phone.game();
        screen = Image.createImage(320, 240);
    }

    /**
     * Paints the whole frame on each call, so a reading reflects every change made so far; alpha
     * is masked off.
     */
    private int pixel(int x, int y) {
        game.paint(screen.getGraphics());
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /**
     * Goes through getKeyCode so that keyPressed's getGameAction maps the code back to the same
     * action.
     */
    private void press(int gameAction) {
        game.keyPressed(game.getKeyCode(gameAction));
    }

    /**
     * With owner null this reads a static field.
     */
    private static Object field(Class type, Object owner, String name) throws Exception {
        java.lang.reflect.Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static int currentTrack() throws Exception {
        return ((Integer)field(MidiPlayer.class, null, "currentTrack")).intValue();
    }

    /**
     * Polls up to 100 times, 50 ms apart (about 5 s), then asserts once more so a timeout fails
     * with the given message.
     */
    private static void waitFor(String what, java.util.concurrent.Callable condition) throws Exception {
        for(int i = 0; i < 100 && !((Boolean)condition.call()).booleanValue(); i++) Thread.sleep(50);
        assertTrue(what, ((Boolean)condition.call()).booleanValue());
    }

    private void toMenu() {
        GameState.nextState = 0;
        // Without a tick the switch would not happen, since only tick applies nextState.
        game.tick();
    }

    private static void fill() {
        // Rows alternate: even rows 1, odd rows 2, so after a one-row shift row 1 no longer holds
        // 2.
        for(int x = 0; x < 15; x++)
            for(int y = 0; y < 10; y++) ScrollingGrid.grid[x][y] = (byte)(y % 2 + 1);
    }

    @Test
    public void a1MenuGridScrollsDownAndFillsTheTopRow() {
        toMenu();
        assertEquals(15, ScrollingGrid.grid.length);
        assertEquals(10, ScrollingGrid.grid[0].length);
        assertEquals(4, ScrollingGrid.frameCount);
        fill();
        // Ticks until the grid first shifts, lining the count below up with the start of a step.
        for(int i = 0; i < 7 && ScrollingGrid.grid[0][1] == 2; i++) game.tick();
        fill();
        int ticks = 0;
        for(; ticks < 8 && ScrollingGrid.grid[0][1] == 2; ticks++) game.tick();
        assertEquals("a full 24-pixel step takes 7 ticks", 7, ticks);
        for(int x = 0; x < 15; x++)
            for(int y = 1; y < 10; y++) assertEquals("rows move down", (y - 1) % 2 + 1, ScrollingGrid.grid[x][y]);
        int items = 0;
        for(int x = 0; x < 15; x++) {
            byte cell = ScrollingGrid.grid[x][0];
            assertTrue(cell >= 0 && cell <= 2);
            if(cell != 0) items++;
        }
        assertEquals("three items in distinct cells of the top row", 3, items);
    }

    @Test
    public void a2MenuKeysMoveAndSelect() {
        toMenu();
        // (92, 88) lies inside item 0's highlight, which fills x 90 to 229 and y 86 to 105.
        assertEquals("Play is highlighted", 73, pixel(92, 88));
        press(Canvas.DOWN);
        assertEquals(73, pixel(92, 88 + 24));
        assertTrue(MidiPlayer.enabled);
        // The cursor is on item 1, so FIRE toggles sound; pressing it twice restores it.
        press(Canvas.FIRE);
        assertFalse("Sound off", MidiPlayer.enabled);
        press(Canvas.FIRE);
        assertTrue("Sound on", MidiPlayer.enabled);
        // From item 1, two UPs give 0 and then 3.
        press(Canvas.UP);
        press(Canvas.UP);
        press(Canvas.FIRE);
        assertEquals("up from Play wraps to Exit", 3, GameState.nextState);
        // DOWN from 3 wraps to 0, so FIRE starts the level.
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        assertEquals("Play", 1, GameState.nextState);
        toMenu();
    }

    @Test
    public void a3MenuSpriteFromTheShippedResourceDraws() {
        Image image = Image.createImage(24, 24);
        Graphics g = image.getGraphics();
        int[] rgb = new int[24];
        // Frame 1 is drawn onto the white image, and row 12 is sampled across its width.
        GameState.spriteTable[GameState.spriteIndex(2)].drawFrame(g, 1, 0, 0, 0, 0, 0);
        image.getRGB(rgb, 0, 24, 0, 12, 24, 1);
        assertEquals("a transparent edge keeps what was there", 0xffffff, rgb[0] & 0xffffff);
        assertEquals("frame 1's own colour", 0xe0a020, rgb[12] & 0xffffff);
        // Animation 0's entry at index 3 names the frame drawn here.
        GameState.spriteTable[GameState.spriteIndex(2)].drawAnimationFrame(g, 0, 3, 0, 0, 0, 0, 0);
        image.getRGB(rgb, 0, 24, 0, 12, 24, 1);
        assertEquals(0x40c0e0, rgb[12] & 0xffffff);
    }

    @Test
    public void b1CutscenePlaysToItsEnd() throws Exception {
        GameState.nextState = 1;
        game.tick();
        int cameraX = game.cameraX;
        // The starting tiles and player position come from map0.bin.
        assertEquals(2, GameState.tileMap[10][9]);
        assertEquals(10, game.playerTileX);
        assertEquals(7, game.playerTileY);
        Thread.sleep(1100);
        boolean popupMoving = false;
        int indexedPages = 0;
        // Presses FIRE every tick so each waiting record moves on; stops at record type 8 or after
        // 600 ticks.
        for(int i = 0; i < 600 && game.scriptPlayer.currentScript[0] != 8; i++) {
            byte[] s = game.scriptPlayer.currentScript;
            // Counts type-2 records with these bytes at 10 and 11; the assertion at the end
            // expects 2 of them.
            if(s[0] == 2 && s[11] == '0' && s[10] == 0) indexedPages++;
            press(Canvas.FIRE);
            game.tick();
            int popup = pixel(21, 41);
            // Records whether the popup colour shows at (21, 41) while a type-13 record runs.
            if(game.scriptPlayer.currentScript[0] == 13) popupMoving |= popup == 0xffd040;
        }
        assertEquals("the scene waits at its last record", 8, game.scriptPlayer.currentScript[0]);
        assertTrue("the camera panned", game.cameraX > cameraX);
        assertEquals("tiles changed", 3, GameState.tileMap[10][9]);
        assertEquals(3, GameState.tileMap[11][9]);
        assertEquals(5, GameState.tileData[11][9]);
        assertEquals("moved by the key records", 11, game.playerTileX);
        assertEquals(9, game.playerTileY);
        assertTrue("the popup starts its move where it grew to", popupMoving);
        assertEquals("an indexed text pages by the lines of the text it names", 2, indexedPages);
        assertEquals("and is shown where it moved to", 0xffd040, pixel(191, 41));
        // -6 sets the script's paused flag; one tick then ends the scene.
        game.keyPressed(-6);
        game.tick();
        assertNull(game.scriptPlayer.currentScript);
        // activeKey is set and moveTimer is 0, so a single tick steps from 11 to 10.
        press(Canvas.LEFT);
        game.tick();
        game.keyReleased(game.getKeyCode(Canvas.LEFT));
        assertEquals("the arrow keys walk", 10, game.playerTileX);
        // -7 returns to the menu; menuItem is still 0 from the last test, so Play is highlighted
        // again.
        game.keyPressed(-7);
        game.tick();
        assertEquals("back to the menu", 73, pixel(92, 88));
    }

    @Test
    public void b2CutsceneSkipRunsOnlyAnimationKeyAndTileRecords() {
        GameState.nextState = 1;
        game.tick();
        // Paused at once, before any step, so the loop never presses a key.
        game.keyPressed(-6);
        for(int i = 0; i < 100 && game.scriptPlayer.currentScript != null; i++) game.tick();
        assertNull("the scene ended without a press", game.scriptPlayer.currentScript);
        // The end state matches the one reached with presses, from tile and key records alone.
        assertEquals(3, GameState.tileMap[11][9]);
        assertEquals(5, GameState.tileData[11][9]);
        assertEquals(11, game.playerTileX);
        assertEquals(9, game.playerTileY);
        toMenu();
    }

    @Test(timeout = 20000)
    public void b3CutsceneRules() throws Exception {
        GameState.nextState = 1;
        game.tick();
        ScriptPlayer player = game.scriptPlayer;
        byte[][] scene = player.scripts;
        // Script 9 has no scene, so the scripts array must stay the same object.
        player.loadScript(9);
        assertTrue("a level with no scene keeps the scripts", scene == player.scripts);
        java.util.Vector animations = (java.util.Vector)field(GameState.class, null, "animations");
        int running = animations.size();
        // A group of an effect and a 3-tick wait, then a tile change with a low byte over 0x7f.
        byte[] group = {0, 2, 7, 0, 0, 0, 6, 0, 0, 0, 5, 0, 24, 0, 24, 0, 1, 6, 0, 3, 0, 0, 0};
        player.scripts = new byte[][] {group, {25, 0, 1, 0, 2, 0, (byte)0x90, 1}};
        player.reset();
        // Three steps would repeat the effect record if done records in a group ran again; only
        // one animation is added.
        for(int i = 0; i < 3; i++) player.step();
        assertEquals("a done record in a group is not run again", running + 1, animations.size());
        while(!player.isScriptDone()) player.step();
        player.nextScript();
        player.step();
        // The low byte 0x90 is read unsigned and the high byte 1 adds 0x100: 0x90 + 0x100 = 0x190.
        assertEquals(0x190, GameState.tileMap[1][2]);
        // wrapText keeps the inner double space and drops the trailing spaces at a width of 302.
        assertEquals("two spaces in a row", "Two  spaces", ScriptPlayer.wrapText("Two  spaces  ", 302)[0]);
        toMenu();
    }

    @Test
    public void c1SoundPriorities() throws Exception {
        final MidiPlayer midi = GameState.midi;
        // Stops the menu music so the tracks below start from silence.
        midi.stopCurrent();
        waitFor("nothing plays", new java.util.concurrent.Callable() {
            public Object call() { return Boolean.valueOf(!MidiPlayer.isPlaying()); } });
        midi.play(6);
        waitFor("music plays", new java.util.concurrent.Callable() {
            public Object call() throws Exception { return Boolean.valueOf(currentTrack() == 6); } });
        midi.play(2);
        waitFor("a higher priority interrupts", new java.util.concurrent.Callable() {
            public Object call() throws Exception { return Boolean.valueOf(currentTrack() == 2); } });
        // Track 6's own Player is read from MidiPlayer's players array by reflection.
        Player music = ((Player[])field(MidiPlayer.class, null, "players"))[6];
        assertTrue("the interrupted music stopped", music.getState() != Player.STARTED);
        // Track 9 arrives while 2 plays and, by the assertion, has lower priority.
        midi.play(9);
        Thread.sleep(200);
        assertEquals("a lower priority is dropped", 2, currentTrack());
        waitFor("a finished track frees the player", new java.util.concurrent.Callable() {
            public Object call() { return Boolean.valueOf(!MidiPlayer.isPlaying()); } });
    }

    @Test
    public void d1LinkWithoutThePropertyIsRequested() throws Exception {
        toMenu();
        // With the property absent, More games requests its link at once and the game keeps
        // running.
        Phone.properties.remove("APP-RUNNING-ON-PLATFORMREQUEST");
        // From Play, two DOWNs reach More games.
        press(Canvas.DOWN);
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        waitFor("More games requests its link", new java.util.concurrent.Callable() {
            public Object call() { return Boolean.valueOf(Phone.requests.contains("http://localhost:8080/games")); } });
        assertEquals(0, GameState.nextState);
        assertNull(GloftDIRU.pendingUrl);
    }

    @Test
    public void d2LinkWithPropertyZeroExitsAndRequestsOnTheWayOut() throws Exception {
        Phone.requests.removeAllElements();
        // The value is padded with spaces; the cursor is still on More games from the last test.
        Phone.properties.put("APP-RUNNING-ON-PLATFORMREQUEST", " 0 ");
        press(Canvas.FIRE);
        waitFor("More games leads to the exit", new java.util.concurrent.Callable() {
            public Object call() { return Boolean.valueOf(GameState.nextState == 3); } });
        assertEquals("http://localhost:8080/games", GloftDIRU.pendingUrl);
        assertTrue(Phone.requests.isEmpty());
        // nextState is already 3, so run's loop never runs: it closes sound and calls exit, which
        // requests pendingUrl and then notifyDestroyed.
        game.run();
        assertFalse("the sound is closed", MidiPlayer.isPlaying());
        assertEquals("http://localhost:8080/games", Phone.requests.elementAt(0));
        assertTrue(Phone.destroyed);
    }
}
