/*
 * Plays scripted scenes built from binary records. loadScript reads one section of a script
 * resource into byte arrays and loads the sprites it names; the game then drives each script
 * through reset or nextScript, repeated step and render calls, and isScriptDone. Each record
 * starts with a type byte and a done flag, followed by fields at fixed offsets; a type 0 record is
 * a group header holding member lengths, then the members, which all run side by side. stepRecord
 * advances records on the shared tick and writes state back into the arrays, drawRecord reads that
 * state to draw, and update lets dialog records page through text. Camera, popup, tile and input
 * effects are written straight into the shared GameState.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ScriptPlayer {
  /**
   * Delay after reset before update starts preparing records.
   */
  private static long timeoutMillis = 1000L;
  private static String spritePath = "/demoSpr.bin";
  private static String scriptPath = "/demo.f";
  /**
   * Static, so one loaded sprite table is shared by every player; it is indexed by the sprite ids
   * listed in a script section.
   */
  public static Sprite[] sprites = null;
  /**
   * One byte array per top-level entry of the loaded section; a group is packed into a single
   * array with a type 0 header.
   */
  public byte[][] scripts = null;
  /**
   * Index of the script that nextScript hands out next, not of the one playing.
   */
  private int scriptIndex = 0;
  private long lastUpdateTime;
  public byte[] currentScript = null;
  /**
   * Steps taken in the current script; nextScript sets it to 0 and step adds one after stepping
   * every record.
   */
  private int tick;
  /**
   * Popup state is set by record types 11 to 17 and read by render; reset returns it to hidden at
   * 0,0 with no icon.
   */
  private boolean popupVisible = false;
  private int popupX = 0;
  private int popupY = 0;
  private int iconFrame = 0;
  private int popupSprite = 0;
  /**
   * -1 means no blinking icon; otherwise it is a frame of sprite 1.
   */
  private int iconIndex = -1;
  public boolean paused = false;
  /**
   * Static, so the state passed to the most recent constructor is the one every instance uses.
   */
  private static GameState state = null;
  /**
   * Filled by computeLineBreaks with the character index where each line ends; it holds at most 16
   * entries.
   */
  private short[] lineBreaks = new short[16];
  private int lineBreakCount;

  public ScriptPlayer(GameState gamestate) {
    state = gamestate;
  }

  /**
   * Draws one record, or only moves the camera or popup for types 1 and 13, using fields at the
   * offsets laid out by loadScript. Types without a case draw nothing.
   */
  private void drawRecord(Graphics graphics, byte[] scriptRecord, int startIndex) {
    if(scriptRecord == null) return;

    byte recordType;
    recordType = scriptRecord[startIndex];
    short fromX, fromY, duration, toX, toY;
    int timeElapsed;
    switch(recordType) {
      case 1: // scrolling to specific location over time
        timeElapsed = tick;
        startIndex += 2;
        fromX = (short)GameState.readShort(scriptRecord, startIndex);
        startIndex += 2;
        fromY = (short)GameState.readShort(scriptRecord, startIndex);
        startIndex += 2;
        duration = (short)GameState.readShort(scriptRecord, startIndex);
        startIndex += 2;
        toX = (short)GameState.readShort(scriptRecord, startIndex);
        startIndex += 2;
        toY = (short)GameState.readShort(scriptRecord, startIndex);
        // 10000 means the start point is not yet captured; stepRecord stores it on the first step,
        // so before that the current camera stands in.
        if(toX == 10000) toX = (short)state.cameraX;
        if(toY == 10000) toY = (short)state.cameraY;
        if(timeElapsed > duration) timeElapsed = duration;

        // Only the local destination is shifted, so the camera's top-left ends 148 pixels left of
        // and 77 above the point stored at offsets 2 and 4.
        fromX -= 148;
        fromY -= 77;
        // At tick 0 this yields the captured start (offset 8), at tick equal to duration the
        // shifted destination. Example: destination 92 after the shift, start 0, duration 20, tick
        // 10 gives (920 + 0) / 20 = 46.
        state.cameraX = (short)((fromX * timeElapsed + toX * (duration - timeElapsed)) / duration);
        state.cameraY = (short)((fromY * timeElapsed + toY * (duration - timeElapsed)) / duration);

        // Largest camera offsets that keep the view inside the map; a map 20 tiles wide gives
        // 20*24 - 320 = 160. The vertical limit allows 62 extra pixels.
        int scrollX = state.mapWidth * 24 - 320;
        int scrollY = state.mapHeight * 24 - 240 + 62;
        if(state.cameraX > scrollX) state.cameraX = scrollX;
        else if(state.cameraX < 0) state.cameraX = 0;

        if(state.cameraY > scrollY) state.cameraY = scrollY;
        else if(state.cameraY < 0) state.cameraY = 0;

        // The view follows the clamped camera position.
        state.viewX = state.cameraX;
        state.viewY = state.cameraY;

        if(state.viewX > scrollX) state.viewX -= scrollX;
        if(state.viewY > scrollY) state.viewY = scrollY;
        else if(state.viewY < 0) return;
        return;
      case 13: // moving the popup over time
        timeElapsed = tick;
        startIndex += 2;
        fromX = (short)GameState.readShort(scriptRecord, startIndex);
        startIndex += 2;
        fromY = (short)GameState.readShort(scriptRecord, startIndex);
        startIndex += 2;
        duration = (short)GameState.readShort(scriptRecord, startIndex);
        startIndex += 2;
        toX = (short)GameState.readShort(scriptRecord, startIndex);
        startIndex += 2;
        toY = (short)GameState.readShort(scriptRecord, startIndex);
        // 10000 means "current popup position", as in the camera record.
        if(toX == 10000) toX = (short)popupX;
        if(toY == 10000) toY = (short)popupY;
        if(timeElapsed > duration) timeElapsed = duration;
        // Same blend as the camera: the captured start at offsets 8 and 10 at tick 0, the position
        // at offsets 2 and 4 once tick reaches duration.
        short panelX = (short)((fromX * timeElapsed + toX * (duration - timeElapsed)) / duration);
        short panelY = (short)((fromY * timeElapsed + toY * (duration - timeElapsed)) / duration);
        if(recordType == 13) {
          popupX = panelX;
          popupY = panelY;
        }
        return;
      case 12: // popup expanding from the player position onto the screen
        timeElapsed = tick;
        graphics.setColor(0xffffff);
        // The grow effect lasts five ticks; later ticks draw the full rectangle.
        if(timeElapsed > 5) timeElapsed = 5;
        int playerX = state.playerTileX * 24;
        int playerY = state.playerTileY * 24;
        // The rectangle moves from the player's on-screen tile to the popup position while growing
        // from 0 to 102 by 38; at tick 2 it is 102*2/5 = 40 wide and 38*2/5 = 15 high.
        graphics.fillRect((popupX * timeElapsed + (playerX - state.viewX) * (5 - timeElapsed)) / 5, (popupY * timeElapsed + (playerY - state.viewY) * (5 - timeElapsed)) / 5, 102 * timeElapsed / 5, 38 * timeElapsed / 5);
        return;
      case 4: // drawing sprite
        timeElapsed = tick;
        startIndex += 2;
        fromX = (short)GameState.readShort(scriptRecord, startIndex);
        startIndex += 2;
        fromY = (short)GameState.readShort(scriptRecord, startIndex);
        startIndex += 2;
        toX = (short)GameState.readShort(scriptRecord, startIndex);
        startIndex += 2;
        toY = (short)GameState.readShort(scriptRecord, startIndex);
        startIndex += 2;
        short spriteIndex = (short)GameState.readShort(scriptRecord, startIndex);
        startIndex += 2;
        short spriteFrame = (short)GameState.readShort(scriptRecord, startIndex);
        startIndex += 2;
        duration = (short)GameState.readShort(scriptRecord, startIndex);
        if(timeElapsed > duration) timeElapsed = duration;

        // Here the blend runs the other way, from offsets 2 and 4 at tick 0 to offsets 6 and 8 at
        // duration. Example: from 0 to 100 over 10 ticks, tick 4 gives (400 + 0) / 10 = 40.
        toX = (short)((toX * timeElapsed + fromX * (duration - timeElapsed)) / duration);
        toY = (short)((toY * timeElapsed + fromY * (duration - timeElapsed)) / duration);

        sprites[spriteIndex].drawFrame(graphics, spriteFrame, toX, toY, 0, 0, 0);
        return;
      case 18: // full-screen color flash
        // Byte 7 is the on flag that stepRecord toggles on odd ticks, so the flash shows on
        // alternate steps.
        if(scriptRecord[startIndex + 7] != 0) {
          // Bytes 3 to 5 are stored low byte first, so byte 5 becomes the top byte of the 0xRRGGBB
          // value passed to setColor.
          int color = (scriptRecord[startIndex + 3] & 0xff) + ((scriptRecord[startIndex + 3 + 1] & 0xff) << 8) + ((scriptRecord[startIndex + 3 + 2] & 0xff) << 16);
          graphics.setColor(color);
          graphics.fillRect(0, 0, 320, 240);
        }
      return;
      case 27: // titled dialog panel
        // The title tab is sized to the title text plus padding.
        int tf_width = GameState.textRenderer.font.stringWidth(GameState.uiTexts[30]) + 10;
        int tf_height = GameState.textRenderer.font.getHeight() + 4;
        String str = null;
        try {
          // Text length sits at offset 2 and the text starts at offset 8 in this record type.
          int len = (short)GameState.readShort(scriptRecord, startIndex + 2);
          str = new String(scriptRecord, startIndex + 8, len, "ISO-8859-1");
        } catch(Exception ex) { }
        if(str != null) {
          try {
            // Text that parses as a number is taken as an index into scriptTexts; any other text
            // is drawn as stored.
            int lang = Integer.parseInt(str.trim());
            str = GameState.scriptTexts[lang];
          } catch(Exception ex) { }
        }

        // Panel height follows the number of wrapped lines at width 300.
        int height = wrapText(str, 300).length * GameState.textRenderer.font.getHeight() + 6;
        GameState.drawTitledPanel(graphics, 6, 126, 302 + 4, height, 73, 1, tf_width, tf_height);
        drawTextLines(graphics, str, 8, 139, 300);
        GameState.textRenderer.drawAligned(graphics, GameState.uiTexts[30], 19, 129, Graphics.TOP | Graphics.LEFT);
        // frameCounter/2 mod 4 is below 2 for four frames and at least 2 for the next four, so the
        // marker shows four frames, hides four.
        if((GameState.frameCounter / 2) % 4 < 2) graphics.drawImage(GameState.images[0][9], 303, 126, Graphics.TOP | Graphics.HCENTER);
        return;
      case 2: // dialog bar with text
        // Panel y is at offset 6, x at offset 4, and the text starts at offset 11.
        short posY = (short)GameState.readShort(scriptRecord, startIndex + 6);
        short posX = (short)GameState.readShort(scriptRecord, startIndex + 4);
        // Before the first step x still holds 10000, which is drawn at -320, off the left edge for
        // a panel 306 wide.
        if(posX == 10000) posX = -320;
        short tfLen = (short)GameState.readShort(scriptRecord, startIndex + 2);
        try {
          str = new String(scriptRecord, startIndex + 11, tfLen, "ISO-8859-1");
        } catch(Exception ex) {
          str = null;
        }
        if(str != null) {
          try {
            int lang = Integer.parseInt(str.trim());
            str = GameState.scriptTexts[lang];
          } catch(Exception ex) { }
        }

        int maxWidth = 302 + 4;
        int textHeight = wrapText(str, 302).length * GameState.textRenderer.font.getHeight() + 2;

        // The panel top sits 11 pixels above posY.
        GameState.drawPanel(graphics, posX, posY - 11, maxWidth, textHeight, 73, 0);
        drawTextLines(graphics, str, posX + 2, posY + 2, 302);
        if((GameState.frameCounter / 2) % 4 < 2) graphics.drawImage(GameState.images[0][9], posX  + maxWidth - 10, posY + textHeight + 2, Graphics.TOP | Graphics.HCENTER);
        // Restores a full-screen clip so drawing after this record is not cut to the panel.
        graphics.setClip(0, 0, 320, 240);
      break;
    }
  }

  /**
   * Called from update to page through dialog text: each call moves the line index on by the
   * record's lines per step, and sets the finished flag once the text has no further page. Type 7
   * records are marked done here.
   */
  private void prepareRecord(byte[] scriptRecord, int startIndex) {
    short linesPerStep, firstLine;
    short maxWidth;
    short tfLen;
    String str = null;
    switch ((short)scriptRecord[startIndex]) {
      case 7: // finishes immediately
        scriptRecord[startIndex + 1] = 1;
        break;
      case 2: // dialog bar with text
        str = null;

        try {
          tfLen = (short)GameState.readShort(scriptRecord, startIndex + 2);
          str = new String(scriptRecord, startIndex + 11, tfLen, "ISO-8859-1");
        } catch(Exception ex) {
          str = null;
        }
        // Lines are counted on the text that is drawn, so an index is looked up first.
        try {
          // A null or non-numeric text throws, leaving str as it was.
          str = GameState.scriptTexts[Integer.parseInt(str.trim())];
        } catch(Exception ex) { }

        // Same width the dialog bar is wrapped to when drawn.
        maxWidth = 302;
        computeLineBreaks(str, maxWidth);
        // Offset 9 is the current line index, offset 8 the lines advanced per call; both are read
        // unsigned.
        firstLine = (short)(scriptRecord[startIndex + 9] & 0xff);
        linesPerStep = (short)(scriptRecord[startIndex + 8] & 0xff);
        // Example: 5 line breaks and 2 lines per step move the index 0 to 2 to 4; at 4, 4 + 2 >= 5
        // sets the finished flag at offset 10, which lets stepRecord slide the bar out.
        if(firstLine + linesPerStep >= lineBreakCount) {
          scriptRecord[startIndex + 10] = 1;
        } else {
          scriptRecord[startIndex + 9] = (byte)(firstLine + linesPerStep);
        }
        return;
      case 27: // titled dialog panel
        // While dialogPaused is set the titled panel keeps its current page.
        if(GameState.dialogPaused) {
          return;
        }

        str = null;
        try {
          tfLen = (short)GameState.readShort(scriptRecord, startIndex + 2);
          str = new String(scriptRecord, startIndex + 8, tfLen, "ISO-8859-1");
        } catch(Exception ex) {
          str = null;
        }
        try {
          str = GameState.scriptTexts[Integer.parseInt(str.trim())];
        } catch(Exception ex) { }

        // The titled panel pages at 276 pixels, narrower than the 300 it is drawn at.
        maxWidth = 300 - 24;
        computeLineBreaks(str, maxWidth);
        // Offset 6 is the line index and offset 7 the finished flag that stepRecord waits for.
        firstLine = (short)(scriptRecord[startIndex + 6] & 0xff);
        linesPerStep = (short)(scriptRecord[startIndex + 8] & 0xff);
        if(firstLine + linesPerStep >= lineBreakCount) {
          scriptRecord[startIndex + 7] = 1;
        } else {
          scriptRecord[startIndex + 6] = (byte)(firstLine + linesPerStep);
        }
      return;
    }
  }

  /**
   * Prepares every record of the current script, or each member of a group, once the delay has
   * passed. Only reset sets lastUpdateTime, so this gate holds records back for one second after a
   * reset and lets every later call through.
   */
  public final void update() {
    if(currentScript == null) return;
    // Math.abs also lets the call through if the clock has moved backward by at least the delay.
    if(Math.abs(lastUpdateTime - System.currentTimeMillis()) < timeoutMillis) return;
    if(currentScript[0] == 0) {
      byte numOfActions = currentScript[1];
      // Member bodies start after the 2-byte header and one 4-byte length per member; three
      // members start at 2 + 12 = 14.
      int recordIndex = 2 + (numOfActions << 2);
      for(int i = 0, length; i < numOfActions; i++) {
        // Each member's length moves recordIndex to the next member's body.
        length = GameState.readInt(currentScript, 2 + (i << 2));
        prepareRecord(currentScript, recordIndex);
        recordIndex += length;
      }
    } else {
      prepareRecord(currentScript, 0);
      return;
    }
  }

  /**
   * Draws the current script: letterbox bars and a caption for most records, then the record or
   * group members, then the popup on top. Nothing is drawn while paused.
   */
  public final void render(Graphics graphics) {
    if(paused) return;

    // -1 stands for no current script and takes the default branch.
    switch(currentScript == null ? -1 : currentScript[0]) {
      case 26:
      case 25:
        // Tile-edit records draw no bars; once the last script has been handed out, nothing more
        // is drawn.
        if(scripts == null || scriptIndex >= scripts.length) return;
      break;
      default:
        graphics.setColor(0);
        // Black bars cover the top 31 pixels and the bottom 31 from y = 209.
        graphics.fillRect(0, 0, 320, 31);
        graphics.fillRect(0, 200 + 9, 320, 31);
        // The caption is placed near the bottom-left corner, moved by the difference between the
        // font height and 10.
        GameState.textRenderer.drawAligned(graphics, GameState.uiTexts[65], 2, 240 - (GameState.textRenderer.font.getHeight() - 10), Graphics.BOTTOM | Graphics.LEFT);
        break;
    }

    // a type 0 record bundles several actions that run together
    if(currentScript[0] == 0) {
      byte numOfActions = currentScript[1];
      int recordIndex = 2 + (numOfActions << 2);
      for(int i = 0, length; i < numOfActions; i++) {
        length = GameState.readInt(currentScript, 2 + (i << 2));
        drawRecord(graphics, currentScript, recordIndex);
        recordIndex += length;
      }
    } else drawRecord(graphics, currentScript, 0);

    if(popupVisible) {
      graphics.setColor(0);
      // A black backing rectangle 3 pixels larger on the top and left than the popup origin.
      graphics.fillRect(popupX - 3, popupY - 3, 112 - 3, 48 - 3);
      // The popup sprite's animation 0 advances one frame per tick and wraps at its frame count.
      sprites[popupSprite].drawAnimationFrame(graphics, 0, tick % sprites[popupSprite].getFrameCount(0), popupX, popupY, 0, 0, 0);
      sprites[0].drawFrame(graphics, iconFrame, popupX, popupY, 0, 0, 0);
      if(iconIndex >= 0) {
        // In right-to-left mode icons 2 and 6 are swapped for 7 and 8; the swap is stored in
        // iconIndex, so it stays for later frames.
        if(GameState.rightToLeft && iconIndex == 2) iconIndex = 7;
        if(GameState.rightToLeft && iconIndex == 6) iconIndex = 8;
        sprites[1].drawFrame(graphics, iconIndex, popupX + 90, popupY - 6, 0, 0, 0);
      }
    }
  }

  /**
   * Restarts playback from the first script. Needs scripts to be loaded, clears every record back
   * to its loaded state so they can run again, hides the popup and returns the first script.
   */
  public final byte[] reset() {
    for(int i = 0; i < scripts.length; i++) clearRecord(scripts[i], 0);

    popupVisible = false;
    popupX = 0;
    popupY = 0;
    iconFrame = 0;
    popupSprite = 0;
    iconIndex = -1;
    paused = false;
    scriptIndex = 0;

    // Starts the delay that update waits out before preparing records.
    lastUpdateTime = System.currentTimeMillis();
    return nextScript();
  }

  /**
   * Restores one record, or every record of a group, to its just-loaded state. The done flag, line
   * index and finished flag are zeroed, the dialog x is set back to -320, and the camera and popup
   * moves get back their 10000 targets.
   */
  private void clearRecord(byte[] scriptRecord, int startIndex) {
    // A group is cleared member by member, using the same length table that step and render walk.
    if(scriptRecord[startIndex] == 0) {
      byte numOfActions = scriptRecord[startIndex + 1];
      int recordIndex = startIndex + 2 + (numOfActions << 2);
      for(int i = 0, length; i < numOfActions; i++) {
        // Same as 2 + 4*i, but relative to startIndex.
        length = GameState.readInt(scriptRecord, startIndex + 1 + 1 + (i << 2));
        clearRecord(scriptRecord, recordIndex);
        recordIndex += length;
      }
      return;
    } else {
      scriptRecord[startIndex + 1] = 0;
      switch((short)scriptRecord[startIndex]) {
        case 27:
          scriptRecord[startIndex + 6] = 0;
          // Type 27 keeps its x at offset 4, like the dialog bar.
          writeShort(scriptRecord, startIndex + 4, (short)-320);
          scriptRecord[startIndex + 7] = 0;
          return;
        case 2:
          scriptRecord[startIndex + 9] = 0;
          writeShort(scriptRecord, startIndex + 4, (short)-320);
          scriptRecord[startIndex + 10] = 0;
          return;
        case 1:
        case 13:
          // Restoring 10000 makes the next run capture its start point afresh.
          writeShort(scriptRecord, startIndex + 8, (short)10000);
          writeShort(scriptRecord, startIndex + 10, (short)10000);
          return;
      }
    }
  }

  /**
   * Hands out the next script and restarts the tick; returns null once every script has been used
   * or none are loaded.
   */
  public final byte[] nextScript() {
    tick = 0;
    currentScript = scripts != null && scriptIndex < scripts.length ? scripts[scriptIndex++] : null;
    return currentScript;
  }

  /**
   * Advances every record of the current script by one tick, then increments the shared tick
   * counter. Records in a group share one tick; those already done are not stepped again.
   */
  public final void step() {
    // Needs a current script; a null one throws here.
    if(currentScript[0] == 0) {
      byte numOfActions = currentScript[1];
      int recordIndex = 2 + (numOfActions << 2);
      for(int i = 0, length; i < numOfActions; i++) {
        length = GameState.readInt(currentScript, 2 + (i << 2));
        // A member whose done flag is set is skipped, so finished members keep their final state
        // while the others go on.
        if(currentScript[recordIndex + 1] == 0) stepRecord(currentScript, recordIndex);
        recordIndex += length;
      }
    } else stepRecord(currentScript, 0);
    // The tick grows after all records have been stepped, so every member of a group sees the same
    // value.
    tick++;
  }

  /**
   * Advances one record by one tick: sets its done flag at offset 1 when its work is over and
   * writes any progress back into the record's bytes.
   */
  private void stepRecord(byte[] scriptRecord, int startIndex) {
    short posY;
    short posX;
    int timeElapsedValue;
    short timeElapsedShort;
    byte recordType = scriptRecord[startIndex];
    // While paused only animation, key-press and tile-edit records run; all others finish without
    // effect.
    if(paused) {
      switch(recordType) {
        case 5:
        case 9:
        case 10:
        case 25:
        case 26:
          break;
        default:
          // while paused, all other records finish at once
          scriptRecord[startIndex + 1] = 1;
          return;
      }
    }
    switch(recordType) {
      case 6: // wait for a number of ticks
        // Finishes when tick exceeds the count: with a count of 3, ticks 0 to 3 pass and the fifth
        // step, at tick 4, sets the done flag.
        timeElapsedValue = GameState.readInt(scriptRecord, startIndex + 2);
        if(tick > timeElapsedValue) {
          scriptRecord[startIndex + 1] = 1;
          return;
        }
      break;
      case 5: // animation at a position
        posX = (short)GameState.readShort(scriptRecord, startIndex + 2);
        posY = (short)GameState.readShort(scriptRecord, startIndex + 4);
        byte animation = scriptRecord[startIndex + 6];
        // The animation is started on GameState and the record finishes on the same step.
        GameState.startAnimation(posX, posY, animation, 0);
        scriptRecord[startIndex + 1] = 1;
        return;
      case 9: // animation at a position, repeated
        posX = (short)GameState.readShort(scriptRecord, startIndex + 2);
        posY = (short)GameState.readShort(scriptRecord, startIndex + 4);
        short animationTimes = (short)GameState.readShort(scriptRecord, startIndex + 6);
        GameState.startAnimation(posX, posY, (byte)0, animationTimes);
        scriptRecord[startIndex + 1] = 1;
        return;
      case 10: // simulated key press
        byte key = scriptRecord[startIndex + 2];
        // The key is pressed on the first tick only; later ticks wait for moveTimer to run out,
        // then release it and finish.
        if(tick == 0) {
          // Only the low three bits of keyFlags are replaced: flags 0b1101 with key 2 become
          // 0b1000 | 2 = 0b1010.
          state.keyFlags = state.keyFlags & ~7 | key;
          state.activeKey = key;
        } else if(state.moveTimer <= 0) {
          state.activeKey = 0;
          scriptRecord[startIndex + 1] = 1;
        }
        // Input is processed on every step of this record, so the pressed key keeps acting until
        // it is released.
        state.processInput();
        return;
      // Stays undone, so a script holding it only ends through the paused branch or by code that
      // switches scripts.
      case 8: // never finishes on its own
      return;
      case 1: // scrolling to specific location over time
        // On the first step the current camera is stored as the start point that drawRecord blends
        // from.
        short toX = (short)GameState.readShort(scriptRecord, startIndex + 8);
        if(toX == 10000) writeShort(scriptRecord, startIndex + 8, (short)state.cameraX);
        short toY = (short)GameState.readShort(scriptRecord, startIndex + 10);
        if(toY == 10000) writeShort(scriptRecord, startIndex + 10, (short)state.cameraY);
        timeElapsedShort = (short)GameState.readShort(scriptRecord, startIndex + 6);
        // Done once tick passes the duration, one step after the camera has reached the
        // destination.
        if(tick > timeElapsedShort) {
          scriptRecord[startIndex + 1] = 1;
          return;
        }
      break;
      case 13: // moving the popup over time
        toX = (short)GameState.readShort(scriptRecord, startIndex + 8);
        if(toX == 10000) writeShort(scriptRecord, startIndex + 8, (short)popupX);
        toY = (short)GameState.readShort(scriptRecord, startIndex + 10);
        if(toY == 10000) writeShort(scriptRecord, startIndex + 10, (short)popupY);
        timeElapsedShort = (short)GameState.readShort(scriptRecord, startIndex + 6);
        if(tick > timeElapsedShort) {
          scriptRecord[startIndex + 1] = 1;
          return;
        }
      break;
      case 12: // popup expanding from the player position onto the screen
        posX = (short)GameState.readShort(scriptRecord, startIndex + 2);
        posY = (short)GameState.readShort(scriptRecord, startIndex + 4);
        // The popup's final position is copied from the record on every step; drawRecord grows the
        // rectangle toward it.
        popupX = posX;
        popupY = posY;
        // Finishes on tick 6, one step after the grow effect caps at 5, and only then shows the
        // popup.
        if(tick > 5) {
          scriptRecord[startIndex + 1] = 1;
          popupVisible = true;
          return;
        }
      break;
      case 14: // shows popup
      case 15: // hides popup
        popupVisible = (recordType == 14);
        scriptRecord[startIndex + 1] = 1;
      return;
      case 16: // blinking icon, kept at the end
      case 17: // blinking icon, removed at the end
      case 18: // full-screen color flash
        // Blink records act on odd ticks only, so each on or off phase lasts two steps.
        if(tick % 2 == 0) return;
        byte blinkingTimes;
        if(recordType == 18) {
          blinkingTimes = scriptRecord[startIndex + 2];
        } else {
          blinkingTimes = scriptRecord[startIndex + 4];
        }

        short num = -1;
        boolean isHidden;
        if(recordType == 18) {
          isHidden = scriptRecord[startIndex + 7] != 0;
        } else {
          isHidden = scriptRecord[startIndex + 5] != 0;
          num = (short)GameState.readShort(scriptRecord, startIndex + 2);
        }

        // The flag means the icon or flash is currently on. With a count of 2: tick 1 turns it on,
        // tick 3 off with count 1, tick 5 on, tick 7 off with count 0 and the record is done. Type
        // 16 then leaves the icon showing, type 17 clears it.
        if(isHidden) {
          isHidden = false;
          iconIndex = -1;
          blinkingTimes--;
          if(blinkingTimes == 0) {
            scriptRecord[startIndex + 1] = 1;
            if(recordType != 18) {
              iconIndex = recordType == 16 ? num : (short)-1;
            }
          }
        } else {
          // A count of 0 from the start finishes without ever turning on.
          if(blinkingTimes > 0) {
            isHidden = true;
            if(recordType != 18) iconIndex = num;
          } else {
            scriptRecord[startIndex + 1] = 1;
          }
        }

        // Flag and remaining count are stored back, so the next odd tick continues from here.
        if(recordType == 18) {
          scriptRecord[startIndex + 7] = (byte)(isHidden ? 1 : 0);
          scriptRecord[startIndex + 2] = blinkingTimes;
        } else {
          scriptRecord[startIndex + 5] = (byte)(isHidden ? 1 : 0);
          scriptRecord[startIndex + 4] = blinkingTimes;
        }
      return;
      case 11: // popup sprite and icon frame
        short sprite = (short)GameState.readShort(scriptRecord, startIndex + 4);
        short frame = (short)GameState.readShort(scriptRecord, startIndex + 2);
        // Offset 4 selects the popup sprite and offset 2 the icon frame.
        popupSprite = sprite;
        iconFrame = frame;
        scriptRecord[startIndex + 1] = 1;
      return;
      case 25:
        int x = (short)GameState.readShort(scriptRecord, startIndex + 2);
        int y = (short)GameState.readShort(scriptRecord, startIndex + 4);
        int val1 = scriptRecord[startIndex + 6];
        int val2 = scriptRecord[startIndex + 7];
        // Stores the two bytes as a high:low tile value; the high byte keeps its sign.
        GameState.tileMap[x][y] = (val2 << 8) | (val1 & 0xff);
        scriptRecord[startIndex + 1] = 1;
      return;
      case 26:
        x = (short)GameState.readShort(scriptRecord, startIndex + 2);
        y = (short)GameState.readShort(scriptRecord, startIndex + 4);
        // A whole 4-byte value replaces the tileData entry.
        int encCount = GameState.readInt(scriptRecord, startIndex + 6);
        GameState.tileData[x][y] = encCount;
        scriptRecord[startIndex + 1] = 1;
      return;
      case 27: // titled dialog panel
        // Waits for prepareRecord to set the finished flag at offset 7.
        if(scriptRecord[startIndex + 7] != 0) {
          scriptRecord[startIndex + 1] = 1;
          return;
        }
      break;
      case 2: // dialog bar with text
        posX = (short)GameState.readShort(scriptRecord, startIndex + 4);
        // The bar moves 30 pixels right per step from -306: after 10 steps it is at -6, the 11th
        // gives 24, held at 7 while text remains. Once the finished flag is set it moves on from
        // 7, and the 11th step after that reaches 337 > 320 and finishes.
        if(posX == 10000) posX = -306;
        posX += 30;
        if(scriptRecord[startIndex + 10] == 0) {
          if(posX > 7) posX = 7;
        } else if(posX > 320) {
          scriptRecord[startIndex + 1] = 1;
        }
        writeShort(scriptRecord, startIndex + 4, posX);
      break;
      case 4: // drawing sprite
        // Offset 14 holds the duration; done once tick passes it.
        short duration = (short)GameState.readShort(scriptRecord, startIndex + 14);
        if(tick > duration) {
          scriptRecord[startIndex + 1] = 1;
          return;
        }
      break;
    }
  }

  /**
   * True when the single record, or every member of a group, has its done flag set; the scan stops
   * at the first unfinished member. A group with no members counts as done.
   */
  public final boolean isScriptDone() {
    boolean ret = true;
    if(currentScript[0] == 0) {
      byte numOfActions = currentScript[1];
      int recordIndex = 2 + (numOfActions << 2);
      for(int i = 0, length; i < numOfActions; i++) {
        length = GameState.readInt(currentScript, 2 + (i << 2));
        ret = ret && currentScript[recordIndex + 1] == 1;
        if(!ret) return ret;
        recordIndex += length;
      }
      return ret;
    } else {
      ret = currentScript[1] == 1;
      return ret;
    }
  }

  /**
   * Loads the sprites and scripts for section pos. Section entry: id(2), script count(2), data
   * length(4), data. The loop skips other sections until pos matches. If pos is absent, the loop
   * stops at the end of the file, leaving scripts unchanged.
   */
  public final void loadScript(int pos) {
    // loading script
    try {
      ByteArrayInputStream dis = null;
      // The whole script resource is read into memory and parsed as a byte stream.
      dis = new ByteArrayInputStream(state.readResource(scriptPath, 0));
      byte[] temp = new byte[4];

      //skipping the file header
      dis.read(temp, 0, 2);
      for(;;) {
        // Fewer than 2 bytes left means the end of the data was reached.
        if(dis.read(temp, 0, 2) < 2) break;
        final int mapNumber = (short)GameState.readShort(temp, 0);

        // A section with another id is skipped by its script count and data length.
        if(mapNumber != pos) {
          dis.skip(2);
          dis.read(temp, 0, 4);
          dis.skip(GameState.readInt(temp, 0));
          continue;
        }

        dis.read(temp, 0, 2);
        final int numOfScripts = (short)GameState.readShort(temp, 0);
        dis.read(temp, 0, 4);
        // The section's data is read in one piece and parsed from this buffer.
        byte[] buffer = new byte[GameState.readInt(temp, 0)];
        dis.read(buffer);
        dis.close(); dis = null;

        int tmp = 0;
        // The section data starts with a count of sprite ids, followed by the ids.
        short numOfSprites = (short)GameState.readShort(buffer, tmp);
        tmp += 2;

        if(numOfSprites != 0) {
          short[] spritesIds = new short[numOfSprites];
          for(int i = 0; i < numOfSprites; i++) {
            spritesIds[i] = (short)GameState.readShort(buffer, tmp);
            tmp += 2;
          }

          // Insertion sort into ascending order, so the sprite file, which is only read forward,
          // can be searched once for all ids.
          for(int i = 1; i < numOfSprites; i++) {
            short value = spritesIds[i];
            int j = i;
            for(; j > 0 && spritesIds[j - 1] > value; j--) {
              spritesIds[j] = spritesIds[j - 1];
            }
            spritesIds[j] = value;
          }

          DataInputStream is = new DataInputStream(getClass().getResourceAsStream(spritePath));

          temp = new byte[4];
          is.readFully(temp, 0, 2);
          int numberOfSpritesInTheFile = (short)GameState.readShort(temp, 0);
          // The table is sized from the file's sprite count on the first load and kept for later
          // sections.
          if(sprites == null) sprites = new Sprite[numberOfSpritesInTheFile];

          for(int k = 0; k < numOfSprites; k++) {
            short sprID = spritesIds[k];
            boolean result = false;
            // Entries are read in order as id(2), length(4), data until the wanted id turns up.
            while(!result) {
              is.readFully(temp, 0, 2);
              if(sprID == (short)GameState.readShort(temp, 0)) result = true;
              is.readFully(temp, 0, 4);
              int r = GameState.readInt(temp, 0);
              if(!result && sprites[sprID] != null) {
                is.skipBytes(r);
                continue;
              }
              temp = new byte[r];
              is.readFully(temp);
              sprites[sprID] = new Sprite();
              sprites[sprID].load(temp, 0);
              sprites[sprID].prepare(0, 0, -1, -1);
              sprites[sprID].data = null;
            }
          }
          is.close();
        }

        byte[][] scripts = new byte[numOfScripts][];

        // Script entries follow directly after the sprite id list.
        int mapScriptPos = tmp;
        byte[][] currentScript = null;

        int scriptsCount = 0;
        int totalScripts = 0;
        int counter = 0;

        //Start of script engine loader
        for(int i = 0; i < numOfScripts || counter != 0; i++) {
          byte[][] s;
          if(counter == 0) {
            s = scripts;
          } else {
            counter--;
            s = currentScript;
            // Undoing the increment keeps members out of the top-level count, so numOfScripts
            // counts only groups and single records.
            i--;
          }

          short numOfArguments = 0;
          short posY = 0;
          short sprite = 0;
          short posX = 0;
          short speed = 0;
          short scrollx2 = 0;
          short scrolly2 = 0;
          short scrollx1 = 0;
          short scrolly1 = 0;
          short icon = 0;

          byte[] record = null;

          int scriptActionType = (int)(buffer[mapScriptPos++] & 0xff); // get action type
          switch(scriptActionType) {
            case 18: // full-screen color flash
              short flashes = (short)(buffer[mapScriptPos++] & 0xff);
              // The colour is stored in the file as three bytes, low byte first.
              int colorValue = (buffer[mapScriptPos++] & 0xff) + ((buffer[mapScriptPos++] & 0xff) << 8) + ((buffer[mapScriptPos++] & 0xff) << 16);
              record = new byte[8];
              // writeInt at offset 3 overwrites the upper half of the short, so byte 2 holds the
              // flash count and bytes 3 to 6 the colour.
              writeShort(record, 2, flashes);
              writeInt(record, 3, colorValue);
              record[7] = 0;
            break;
            case 17: // blinking icon, removed at the end
            case 16: // blinking icon, kept at the end
              icon = (short)GameState.readShort(buffer, mapScriptPos);
              mapScriptPos += 2;
              byte blinkingTimes = (byte)(buffer[mapScriptPos++] & 0xff);
              record = new byte[6];
              writeShort(record, 2, icon);
              // Byte 4 takes the count; byte 5, the short's upper half, is then set to 0 as the on
              // flag.
              writeShort(record, 4, blinkingTimes);
              record[5] = 0;
            break;
            case 7: // finishes immediately
            case 8: // never finishes on its own
              record = new byte[2];
            break;
            case 10: // simulated key press
              record = new byte[3];
              record[2] = buffer[mapScriptPos++];
            break;
            case 11: // popup sprite and icon frame
              record = new byte[6];
              // Four bytes are copied unchanged: icon frame at offset 2, sprite at offset 4.
              System.arraycopy(buffer, mapScriptPos, record, 2, 4);
              mapScriptPos += 4;
            break;
            case 6: // wait for a number of ticks
              int timeoutTicks = GameState.readInt(buffer, mapScriptPos);
              mapScriptPos += 4;
              record = new byte[6];
              writeInt(record, 2, timeoutTicks);
            break;
            case 5: // animation at a position
              posX = (short)GameState.readShort(buffer, mapScriptPos);
              mapScriptPos += 2;

              posY = (short)GameState.readShort(buffer, mapScriptPos);
              mapScriptPos += 2;

              byte animation = (byte)(buffer[mapScriptPos++] & 0xff);

              record = new byte[7];
              writeShort(record, 2, posX);
              writeShort(record, 4, posY);
              record[6] = animation;
            break;
            case 9: // animation at a position, repeated
              posX = (short)GameState.readShort(buffer, mapScriptPos);
              mapScriptPos += 2;
              posY = (short)GameState.readShort(buffer, mapScriptPos);
              mapScriptPos += 2;
              short times = (short)GameState.readShort(buffer, mapScriptPos);
              mapScriptPos += 2;
              record = new byte[8];
              writeShort(record, 2, posX);
              writeShort(record, 4, posY);
              writeShort(record, 6, times);
            break;
            case 1: // scrolling to specific location over time
              scrollx2 = (short)GameState.readShort(buffer, mapScriptPos);
              mapScriptPos += 2;
              scrolly2 = (short)GameState.readShort(buffer, mapScriptPos);
              mapScriptPos += 2;
              speed = (short)GameState.readShort(buffer, mapScriptPos);
              mapScriptPos += 2;
              record = new byte[12];
              // The file gives tile coordinates; multiplying by 24 stores pixels.
              writeShort(record, 2, (short)(scrollx2 * 24));
              writeShort(record, 4, (short)(scrolly2 * 24));
              writeShort(record, 6, speed);
              // 10000 marks start points that stepRecord fills in with the camera on the first
              // step.
              writeShort(record, 8, (short)10000);
              writeShort(record, 10, (short)10000);
            break;
            case 13: // moving the popup over time
              scrollx1 = (short)GameState.readShort(buffer, mapScriptPos);
              mapScriptPos += 2;
              scrolly1 = (short)GameState.readShort(buffer, mapScriptPos);
              mapScriptPos += 2;
              speed = (short)GameState.readShort(buffer, mapScriptPos);
              mapScriptPos += 2;
              record = new byte[12];
              writeShort(record, 2, scrollx1);
              writeShort(record, 4, scrolly1);
              writeShort(record, 6, speed);
              writeShort(record, 8, (short)10000);
              writeShort(record, 10, (short)10000);
            break;
            case 15: // hides popup
            case 14: // shows popup
              record = new byte[2];
            break;
            case 12: // popup expanding from the player position onto the screen
              scrollx2 = (short)GameState.readShort(buffer, mapScriptPos);
              mapScriptPos += 2;
              scrolly2 = (short)GameState.readShort(buffer, mapScriptPos);
              mapScriptPos += 2;
              record = new byte[6];
              writeShort(record, 2, scrollx2);
              writeShort(record, 4, scrolly2);
            break;
            case 4: // drawing sprite
              short fromX = (short)GameState.readShort(buffer, mapScriptPos);
              mapScriptPos += 2;
              short fromY = (short)GameState.readShort(buffer, mapScriptPos);
              mapScriptPos += 2;
              short toX = (short)GameState.readShort(buffer, mapScriptPos);
              mapScriptPos += 2;
              short toY = (short)GameState.readShort(buffer, mapScriptPos);
              mapScriptPos += 2;
              sprite = (short)GameState.readShort(buffer, mapScriptPos);
              mapScriptPos += 2;
              short frame = (short)GameState.readShort(buffer, mapScriptPos);
              mapScriptPos += 2;
              short duration = (short)GameState.readShort(buffer, mapScriptPos);
              mapScriptPos += 2;
              record = new byte[16];
              writeShort(record, 2, fromX);
              writeShort(record, 4, fromY);
              writeShort(record, 6, toX);
              writeShort(record, 8, toY);
              writeShort(record, 10, sprite);
              writeShort(record, 12, frame);
              writeShort(record, 14, duration);
            break;
            case 2: // dialog bar with text
              byte linesPerStep = (byte)(buffer[mapScriptPos++] & 0xff);
              posY = (short)GameState.readShort(buffer, mapScriptPos);
              mapScriptPos += 2;

              int lengthOfString = (short)GameState.readShort(buffer, mapScriptPos);
              mapScriptPos += 2;

              // Header of 11 bytes followed by the raw text bytes.
              record = new byte[11 + lengthOfString];
              writeShort(record, 2, (short)lengthOfString); // text length
              writeShort(record, 4, (short)10000); // panel x
              writeShort(record, 6, posY); // panel y
              record[8] = linesPerStep; // lines advanced per step
              record[9] = 0; // current line index
              record[10] = 0; // whether the text is finished

              System.arraycopy(buffer, mapScriptPos, record, 11, lengthOfString);
              mapScriptPos += lengthOfString;
            break;
            case 25:
              short x = (short)GameState.readShort(buffer, mapScriptPos);
              mapScriptPos += 2;
              short y = (short)GameState.readShort(buffer, mapScriptPos);
              mapScriptPos += 2;
              int val1 = (byte)(buffer[mapScriptPos++] & 0xff);
              int val2 = (byte)(buffer[mapScriptPos++] & 0xff);
              record = new byte[8];
              writeShort(record, 2, (short)x);
              writeShort(record, 4, (short)y);
              record[6] = (byte)val1;
              record[7] = (byte)val2;
            break;
            case 26:
              x = (short)GameState.readShort(buffer, mapScriptPos);
              mapScriptPos += 2;

              y = (short)GameState.readShort(buffer, mapScriptPos);
              mapScriptPos += 2;

              int encCount = GameState.readInt(buffer, mapScriptPos);
              mapScriptPos += 4;

              record = new byte[10];
              writeShort(record, 2, (short)x);
              writeShort(record, 4, (short)y);
              writeInt(record, 6, (int)encCount);
            break;
            case 0: // group of actions that run together
              // A group header creates no record itself; it makes room for the next members, which
              // fill currentScript.
              numOfArguments = (short)(buffer[mapScriptPos++] & 255);
              currentScript = new byte[numOfArguments][];
              counter = numOfArguments;
            break;
            case 27:  // titled dialog panel
              short length = (short)GameState.readShort(buffer, mapScriptPos);
              mapScriptPos += 2;

              // Header of 8 bytes followed by the raw text bytes.
              record = new byte[8 + length];
              writeShort(record, 2, length); // text length
              writeShort(record, 4, (short)10000);
              record[6] = 0; // current line index
              record[7] = 0; // whether the text is finished

              System.arraycopy(buffer, mapScriptPos, record, 8, length);
              mapScriptPos += length;
            break;
          }

          // Every record gets its type byte and a cleared done flag.
          if(record != null) {
            record[0] = (byte)scriptActionType;
            record[1] = 0;
            // Group members are counted in totalScripts, top-level records in scriptsCount.
            if(s == currentScript) {
              s[totalScripts++] = record;
            } else {
              s[scriptsCount++] = record;
            }
          }

          // Once the last member is read, the group is packed as type 0, member count, one 4-byte
          // length per member and then the members.
          if(s == currentScript && counter == 0) {
            int scrLength = 0;
            for(int l = 0; l < currentScript.length; l++) scrLength += currentScript[l].length;
            // Example: members of 6 and 8 bytes give 2 + 8 + 14 = 24 bytes.
            byte[] script = new byte[2 + (currentScript.length << 2) + scrLength];
            script[0] = (byte)0;
            script[1] = (byte)currentScript.length;
            int tmpCtr = 2 + (currentScript.length << 2);
            for(int l = 0; l < currentScript.length; l++) {
              writeInt(script, 2 + (l << 2), currentScript[l].length);
              System.arraycopy(currentScript[l], 0, script, tmpCtr, currentScript[l].length);
              tmpCtr += currentScript[l].length;
            }

            scripts[scriptsCount] = script;
            totalScripts = 0;
            currentScript = null;
            scriptsCount++;
          }
        }

        // Scripts are replaced only after the whole section parsed; an exception earlier leaves
        // the old scripts in place.
        this.scripts = scripts;
        break;
      }
    } catch(Exception ex) {

    }
  }



  /**
   * Draws wrapped lines centred on posX, one font height apart, and returns the y below the last
   * line.
   */
  public static int drawWrappedText(Graphics graphics, String str, int posX, int posY, int wordWrap) {
    String[] lines = wrapText(str, wordWrap);
    for(int i = 0; i < lines.length; i++) {
      GameState.textRenderer.drawAligned(graphics, lines[i], posX, posY, Graphics.TOP | Graphics.HCENTER);
      posY += GameState.textRenderer.font.getHeight();
    }
    return posY;
  }

  /**
   * Draws wrapped lines left-aligned, or right-aligned at x + wordWrap in right-to-left mode,
   * stopping at the first null or blank line.
   */
  private static void drawTextLines(Graphics graphics, String a, int x, int y, int wordWrap) {
    // Lines start 14 pixels below the given y.
    y += 14;
    try {
      String[] lines = wrapText(a, wordWrap);
      for(int i = 0; i < lines.length; i++) {
        // toStringArray leaves null slots for blank pieces, so drawing stops at the first such
        // gap.
        if(lines[i] == null) break;
        if(lines[i].trim().equals("") || lines[i].trim().equals(" ")) break;
        if(GameState.rightToLeft) GameState.textRenderer.drawAligned(graphics, lines[i], x + wordWrap, y, Graphics.RIGHT);
        else GameState.textRenderer.drawAligned(graphics, lines[i], x, y, Graphics.LEFT);
        y += GameState.textRenderer.font.getHeight();
      }
    } catch(Exception ex) {
      ex.printStackTrace();
    }
  }



  /**
   * Wraps text greedily by words to lines narrower than wordWrap pixels. A word at least as wide
   * as a line is cut by characters, and a lone trailing punctuation mark is kept with a letter
   * before it rather than left alone on a line.
   */
  public static String[] wrapText(String originalText, int wordWrap) {
    Vector vector = new Vector();
    int spaceInside = wordWrap;
    String text = "";
    String[] split = splitText(originalText, ' ');
    // splitText leaves a null slot for each empty word, as between two spaces; here it is "".
    for(int j = 0; j < split.length; j++) if(split[j] == null) split[j] = "";
    for(int j = 0; j < split.length; j++) {
      String nextWord = split[j];
      // A word that cannot fit on any line is cut together with the text gathered so far.
      if(GameState.textRenderer.font.stringWidth(nextWord) >= spaceInside) {
        String wrappedText = "";
        // All pieces but the last are complete lines; the last starts the next line.
        String[] wrap = wrapChars(text + nextWord, spaceInside);
        if(wrap.length > 1) {
          String lastLine = wrap[wrap.length - 1].trim();
          // A single punctuation mark left in the last piece takes the previous piece's last
          // character with it.
          if(lastLine.length() == 1) {
            if(lastLine.equals(".") || lastLine.equals(",") || lastLine.equals(";") || lastLine.equals("?") || lastLine.equals("'") || lastLine.equals("\"") || lastLine.equals("!")) {
              String preLastLine = wrap[wrap.length - 2];
              wrappedText = preLastLine.charAt(preLastLine.length() - 1) + lastLine;
              wrap[wrap.length - 2] = preLastLine.substring(0, preLastLine.length() - 1);
              wrap[wrap.length - 1] = wrappedText;
            }
          }
        }
        for(int i = 0; i < wrap.length - 1; i++) {
          if(wrap[i] == null || wrap[i].equals("") || wrap[i].equals(" ")) continue;
          else {
            vector.addElement(wrap[i]);
          }
        }

        // The last cut piece plus a space becomes the line under way.
        wrappedText = "";
        wrappedText += wrap[wrap.length - 1] + " ";
        text = wrappedText;
        if(j == split.length - 1) if(text == null || text.equals("") || text.equals(" ")) continue;
          else vector.addElement(text);
      } else {
        // Adding the word and a space would reach the limit, so the line so far is emitted and the
        // word starts a new one.
        if(GameState.textRenderer.font.stringWidth(text + nextWord + " ") >= spaceInside) {
          if(text == null || text.equals("") || text.equals(" ")) {
          }
          else vector.addElement(text);
          text = "";
          text += nextWord + " ";
        } else {
          // When the final word is one punctuation mark that would not fit after this word, the
          // last two words go to a new line together and wrapping ends.
          if(split.length > 2 && j == split.length - 2) {
            String lastWord = split[split.length - 1].trim();
            if(lastWord.length() == 1 && GameState.textRenderer.font.stringWidth(
              text + " " + nextWord + " " + lastWord) >= spaceInside
              && (lastWord.equals(".") || lastWord.equals(",") || lastWord.equals(";") || lastWord.equals("?") || lastWord.equals("'") || lastWord.equals("\"") || lastWord.equals("!"))) {
              if(text == null || text.equals("") || text.equals(" ")) { } else vector.addElement(text);
              text = "";
              text += nextWord + " " + lastWord;
              if(text == null || text.equals("") || text.equals(" ")) { } else vector.addElement(text);
              break;
            }
          }
          text += nextWord + " ";
        }

        if(j == split.length - 1) if(text == null || text.equals("") || text.equals(" ")) continue;
          else vector.addElement(text);
      }
    }

    return toStringArray(vector);
  }

  /**
   * Cuts text into pieces whose width stays below wordWrap, adding one character at a time; a
   * blank last piece is dropped.
   */
  private static String[] wrapChars(String originalText, int wordWrap) {
    Vector vector = new Vector();
    int spaceInside = wordWrap;
    String text = "";
    for(int i = 0; i < originalText.length(); i++) {
      char nextChar = originalText.charAt(i);
      if(GameState.textRenderer.font.stringWidth(text + nextChar) < spaceInside) {
        text += nextChar;
      } else {
        vector.addElement(text);
        text = "";
        text += nextChar;
      }

      if(i == originalText.length() - 1) if(text == null || text.equals("") || text.equals(" ")) { }
        else vector.addElement(text);
    }

    return toStringArray(vector);
  }

  /**
   * Trims each string; blank ones leave a null slot at their index, so the array keeps the
   * vector's size.
   */
  private static String[] toStringArray(Vector vector) {
    String[] result = new String[vector.size()];
    Enumeration e = vector.elements();
    String TR;
    for(int k = 0; e.hasMoreElements(); k++) {
      TR = ((String)e.nextElement()).trim();
      if(TR.equals("") || TR.equals(" ")) continue;
      result[k] = TR;
    }
    return result;
  }

  /**
   * Splits at each split character and after each newline; the newline stays in its piece until
   * trimmed. Empty pieces become null slots, so "a  b" gives "a", null, "b".
   */
  public static String[] splitText(final String _string, char _split) {
    Vector vector = new Vector();

    String tmp = "";
    char c;
    for(int i = 0; i < _string.length(); i++) {
      if((c = _string.charAt(i)) != _split) tmp += c;
      if(c == _split || c == '\n' || i == _string.length() - 1) {
        vector.addElement(tmp);
        tmp = "";
      }
    }
    return toStringArray(vector);
  }

  /**
   * Fills lineBreaks with the index where each line ends when the text is wrapped at spaceInside
   * pixels. Breaks fall back to the last space, a newline forces one, and the text length is
   * recorded last. Any exception, such as null text, ends the scan with the count reached so far.
   */
  private void computeLineBreaks(String _message, int spaceInside) {
    try {
      lineBreakCount = 0;
      int messageLength = _message.length();
      int buf = 0;
      int bufIndex = 0;
      for(int i = 0; i <  messageLength; i++) {
        // A message ending in a newline leaves the count at 0.
        if(_message.charAt(messageLength - 1) == '\n') return;
        char a;
        if((a = _message.charAt(i)) > ' ') buf += GameState.textRenderer.font.charWidth(a);
        else if(a == ' ' && i + 1 < messageLength && (_message.charAt(i + 1) == '?' || _message.charAt(i + 1) == '!' || _message.charAt(i + 1) == ':')) {
                 // a space before ?, ! or : counts twice
                 buf += GameState.textRenderer.font.charWidth(a);
                 buf += GameState.textRenderer.font.charWidth(a);
               } else {
                 if(a == ' ') {
                   buf += GameState.textRenderer.font.charWidth(a);
                   bufIndex = i + 1;
                 } else if(a == '\n') {
                   buf = 0;
                   lineBreaks[lineBreakCount++] = (short)i;
                 }
                 continue;
               }

        // The line is over the limit: scanning resumes after the last space, which becomes the
        // break.
        if(buf > spaceInside) {
          i = bufIndex - 1;
          lineBreaks[lineBreakCount++] = (short)i;
          buf = 0;
        }

        if(_message.charAt(i) == ' ') bufIndex = i + 1;
      }

      // The text length is recorded as the last break, so an empty message still counts one line.
      lineBreaks[lineBreakCount++] = (short)messageLength;
    } catch(Exception ex) {
      // ignore
    }
  }

  /**
   * Stores the short low byte first.
   */
  private static void writeShort(byte[] array, int position, short value) {
    array[position] = (byte)value;
    array[position + 1] = (byte)(value >> 8);
  }

  /**
   * Stores the int low byte first, over four bytes.
   */
  private static void writeInt(byte[] array, int position, int value) {
    array[position] = (byte)value;
    array[position + 1] = (byte)(value >> 8);
    array[position + 2] = (byte)(value >> 16);
    array[position + 3] = (byte)(value >>> 24);
  }


}
