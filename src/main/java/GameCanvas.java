/*
 * Drives the whole game from one MIDP canvas: run loops every 75 ms, calling updateState for the
 * current scene and, only when that scene sets repaintNeeded, repainting so that paint reaches
 * renderState. Each scene keeps its step in stepCounter; step 0 builds that scene's items and soft
 * keys, and later steps react to keys and pick the next scene. Key events become bits in keyState,
 * and the pressed and released edges are worked out once per frame, in paint on repainted frames
 * and in run otherwise. Settings, high scores and an optional board snapshot go to a record store:
 * saveParams writes the sound flag first, then writeState, and loadParams reads them back in that
 * same order. Images come either from whole resource files or from slices of packed resources, and
 * a packed resource is held in memory until another is asked for or releaseImage frees it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * run is the game loop for any thread given this canvas. commandAction feeds soft-key commands
 * through keyPressed, so they reach scenes as the same bits as hardware keys.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {
   /**
    * Byte length of each packed resource "d" plus index. loadImage allocates exactly this many
    * bytes before reading, so each entry must match its resource.
    */
   private static final int[] imageSizes = new int[]{11443, 149, 212};
   /**
    * Keys that went down since the last frame (bits in keyState but not in prevKeyState). Scenes
    * test these for single-step actions.
    */
   private static int keysPressed = 0;
   /**
    * Keys that went up since the last frame. Only the play scene passes these on, to the board.
    */
   private static int keysReleased = 0;
   /**
    * Bits of held keys. keyPressed and keyRepeated assign rather than OR, so a new press replaces
    * any key already held.
    */
   private static int keyState = 0;
   /**
    * keyState as sampled at the last edge calculation. Keys are compared against it to find edges.
    */
   private static int prevKeyState = 0;
   /**
    * Keys released before any frame had sampled them. Their bit stays in keyState for one frame so
    * the press is still seen, and afterwards the whole keyState is cleared.
    */
   private static int pendingRelease = 0;
   /**
    * While positive, keyPressed and keyRepeated ignore input. run lowers it by one each frame.
    */
   private static int inputLock = 0;
   /**
    * Scene codes: 0 logo, 1 title, 2 main menu, 3 continue prompt, 4 new game, 5 play, 6 options,
    * 7 and 8 text pages, 9 scores, 10 exit. -1 ends the run loop.
    */
   private static int sceneState = 0;
   /**
    * Zero means the current scene has not yet set itself up. Each scene's step 0 builds its items
    * and raises it, and every scene change resets it to 0.
    */
   private static int stepCounter = 0;
   boolean paused = false;
   /**
    * Set by an update step or by showMessage when the screen must be redrawn. run clears it before
    * each update, so it has to be set again every frame that needs a repaint.
    */
   static boolean repaintNeeded = false;
   private static String messageTitle = null;
   private static String messageText = null;
   public static Command cmdLeft = null;
   public static Command cmdRight = null;
   public static Command cmdCenter = null;
   public static Command cmdAlt = null;
   private static GameCanvas instance;
   /**
    * True for a frame in which a soft-key press was reported, so run can release that key after
    * the update.
    */
   private static boolean softKeysHeld = false;
   private static byte[] imageBytes;
   /**
    * Index of the packed resource now held in imageBytes, or -1 when none is held.
    */
   private static int loadedImageIndex = -1;
   static Image arrowImage = null;
   static Image backgroundImage = null;
   static Image splashImage = null;
   static int elapsedTime = 0;
   /**
    * Milliseconds left on the logo screen. It counts down by the frame delta.
    */
   private static int countdown = 0;
   private static int countdownTicks = 0;
   static BitmapFont[] menuItems = null;
   static BitmapFont[] tabItems = new BitmapFont[]{null, null, null};
   static boolean hasSave = false;
   /**
    * String-table indexes of the main menu entries, in menu order. Entry 0 is shown and selectable
    * only while a saved game exists.
    */
   static final int[] menuIndexes = new int[]{29, 7, 10, 8, 9, 36, 28};
   static int selectedIndex = -1;
   static int tabIndex = 0;
   static int pageIndex = 0;
   static int pageCount = 0;
   /**
    * Saved board snapshot, indexed [column][row] and sized gridWidth by gridHeight. A cell with no
    * gem is stored as -1.
    */
   public static byte[][] boardGrid = null;
   public static int gridWidth = 0;
   public static int gridHeight = 0;
   public static byte maxLevel = 0;
   public static byte levelIndex = 0;
   public static byte boardMode = 0;
   public static byte difficulty = 0;
   public static byte startLevel = 0;
   public static int movesLeft = 0;
   public static int lastScore = 0;
   public static byte previousState = 0;
   /**
    * Always sorted from highest to lowest, with ten entries. readState overwrites these defaults
    * once a saved record exists.
    */
   public static int[] highScores = new int[]{25000, 20000, 15000, 10000, 8000, 5000, 3000, 2000, 1000, 500};
   static GemBoardScreen gameBoard = null;
   public String[] textLines = null;
   public BitmapFont[] rowItems = null;
   public BitmapFont cursorItem = null;
   public BitmapFont titleItem = null;
   public static final int footerHeight = BitmapFont.lineHeight(2) + 1;
   public static final int itemHeight = BitmapFont.lineHeight(1);
   public static final int titleHeight = BitmapFont.lineHeight(0);
   /**
    * Vertical layout for a 128x128 screen. Lists start below the title, and listHeight leaves 3 px
    * above and 16 px at the bottom for the footer and arrows.
    */
   public static int listTop = 6 + titleHeight + 7;
   public static int contentTop = 3 + titleHeight + 7;
   public static int listHeight = 128 - (listTop + 3 + 16);
   /**
    * Rows that fit per page when each row takes itemHeight plus a 3 px gap. With an itemHeight of
    * 10 that gives 112/13 = 8 menu items per page. rowsPerPage is held at 1 or more by initMenu,
    * because it is used as a divisor.
    */
   public static int itemsPerPage = 112 / (itemHeight + 3);
   public static int rowsPerPage = listHeight / (itemHeight + 3);
   /**
    * Lowest menu index the cursor may reach. It is 1 when there is no save, which hides entry 0.
    */
   public static int minIndex = 0;

   GameCanvas() {
      this.paused = false;
      instance = this;
      // menuItems must exist before any scene runs, since the main menu and the paging maths read
      // its length.
      this.initMenu();
   }

   protected final void hideNotify() {
      this.pause();
   }

   protected final void showNotify() {
      this.resume();
   }

   /**
    * Called from showNotify. Music comes back only once the scene has gone past the logo, because
    * SoundPlayer.create runs in scene 1.
    */
   public final void resume() {
      if(this.paused) {
         this.paused = false;
         repaintNeeded = true;
      }

      if(SoundPlayer.isEnabled() && sceneState >= 1) {
         SoundPlayer.resume();
      }

      // The board is redrawn on resume and opens its pause dialog on pause; both calls only act
      // during play (scene 5).
      this.redrawBoard();
   }

   /**
    * Mutes sound and opens the board's pause dialog only on the first call, so repeated hide
    * events do nothing.
    */
   public final void pause() {
      if(!this.paused) {
         SoundPlayer.pause();
         this.paused = true;
         this.pauseBoard();
      }

   }

   public final void cancelRepaint() {
      repaintNeeded = false;
   }

   // Maps a device key code to its bit in the key state masks.
   private int keyCodeToMask(int keyCode) {
      switch(keyCode) {
      case -10:
         return 64;
      case -5:
         return 128;
      case -4:
         return 8;
      case -3:
         return 4;
      case -2:
         return 2;
      case -1:
         return 1;
      case 22:
         return 16;
      case 23:
         return 32;
      case 35:
         return 524288;
      case 42:
         return 262144;
      case 48:
         return 131072;
      case 49:
         return 256;
      case 50:
         return 512;
      case 51:
         return 1024;
      case 52:
         return 2048;
      case 53:
         return 4096;
      case 54:
         return 8192;
      case 55:
         return 16384;
      case 56:
         return 32768;
      case 57:
         return 65536;
      default:
         return 0;
      }
   }

   /**
    * If a soft key is pressed while its bit is still in prevKeyState, prevKeyState is cleared, so
    * that the next edge calculation reports the key as newly pressed instead of held.
    */
   protected final void keyPressed(int keyCode) {
      if(inputLock <= 0) {
         keyState = this.keyCodeToMask(keyCode);
         if((keyState & prevKeyState & 48) != 0) {
            keysPressed = 0;
            prevKeyState = 0;
         }

      }
   }

   protected final void keyRepeated(int keyCode) {
      if(inputLock <= 0) {
         keyState = this.keyCodeToMask(keyCode);
      }
   }

   /**
    * A key a frame has already seen is cleared at once. Otherwise the release is deferred through
    * pendingRelease, so a tap that starts and ends between two frames still shows up for one
    * frame.
    */
   protected final void keyReleased(int keyCode) {
      if((prevKeyState & this.keyCodeToMask(keyCode)) != 0) {
         keyState &= ~this.keyCodeToMask(keyCode);
      } else {
         pendingRelease |= this.keyCodeToMask(keyCode);
      }

   }

   /**
    * Frame loop that runs until a scene sets sceneState to -1. It updates, then either repaints
    * (paint then computes key edges) or computes the edges here, then sleeps for the rest of a 75
    * ms frame. While paused it only yields.
    */
   public final void run() {
      sceneState = 0;
      stepCounter = 0;
      long lastTime = System.currentTimeMillis();
      long unusedTime = 0L;

      while(sceneState != -1) {
         if(inputLock > 0) {
            --inputLock;
         }

         long frameDelta = System.currentTimeMillis() - lastTime;
         lastTime = System.currentTimeMillis();
         if(!this.paused) {
            // Soft keys come in as commands, which send no release event. This notes whether one
            // was reported to this update, so it can be released afterwards.
            softKeysHeld = (keysPressed & 48) != 0;
            repaintNeeded = false;
            this.updateState((int)frameDelta);
            // keysPressed came from a prevKeyState that held the soft-key bit, so keyReleased
            // takes the bit off keyState at once. A soft key therefore acts as a single-frame
            // press.
            if(softKeysHeld) {
               softKeysHeld = false;
               this.keyReleased(22);
               this.keyReleased(23);
            }

            // serviceRepaints makes paint run before the loop goes on, and paint then does the
            // edge calculation for this frame.
            if(repaintNeeded) {
               repaintNeeded = false;
               this.repaint();
               this.serviceRepaints();
            } else {
               // Edges for frames with no repaint, the same as in paint, so the edges are worked
               // out once per frame on either path.
               keysPressed = ~prevKeyState & keyState;
               keysReleased = prevKeyState & ~keyState;
               prevKeyState = keyState;
               // Any deferred release clears every held key after its frame has been sampled.
               if(pendingRelease != 0) {
                  keyState = 0;
               }

               pendingRelease = 0;
            }

            Thread.yield();

            try {
               long sleepTime;
               // sleepTime is the time spent since this frame started. For example, 30 ms of work
               // leaves a 45 ms sleep, and work of 75 ms or more means no sleep.
               if((sleepTime = System.currentTimeMillis() - lastTime) < 75L) {
                  Thread.sleep(75L - sleepTime);
               }
            } catch (Exception ignored) {
               ;
            }
         } else {
            Thread.yield();
         }
      }

      // Settings and any board snapshot are written once more after the loop ends, before the
      // MIDlet is destroyed.
      saveParams();
      Thread.yield();
      GMidlet.instance.destroyApp(true);
   }

   /**
    * Splits text into lines narrower than maxWidth pixels in the given font. It breaks at '\n', at
    * the last space (which is dropped), or hard before the character that overflows. Returns null
    * for null text. Example with 5 px characters and maxWidth 20: "ab cd" reaches 20 at 'c', so
    * "ab" is emitted and "cd" becomes the last line.
    */
   public static final String[] wrapText(String text, int maxWidth, int fontId) {
      if(text == null) {
         return null;
      } else {
         // Initial capacity guesses the line count from the width of '0'; the Vector grows by 10
         // when it runs short.
         Vector lines = new Vector(text.length() / (maxWidth / BitmapFont.charWidth('0', fontId)), 10);
         int lineWidth = 0;
         int lineStart = 0;
         int lastSpace = 0;
         int pos = 0;
         char[] chars;
         byte[] widths = new byte[(chars = text.toCharArray()).length];
         // Widths are looked up once per character, through a lazy 256x256 table keyed by the high
         // and low byte of the char.
         byte[][] widthCache = new byte[256][];

         int idx;
         byte[] rowCache;
         for(idx = 0; idx < chars.length; ++idx) {
            char ch;
            int hi = (ch = chars[idx]) >> 8;
            int lo = ch & 255;
            if((rowCache = widthCache[hi]) == null) {
               widthCache[hi] = rowCache = new byte[256];
            }

            // A zero entry means not yet measured, so a character whose width really is 0 is
            // measured again each time it appears.
            if(rowCache[lo] == 0) {
               rowCache[lo] = (byte)BitmapFont.charWidth(ch, fontId);
            }

            widths[idx] = rowCache[lo];
         }

         while(pos < chars.length) {
            char ch;
            // A newline ends the line at once, and the next line begins after it with zero width.
            if((ch = chars[pos]) == '\n') {
               lines.addElement(new String(chars, lineStart, pos - lineStart));
               lastSpace = ++pos;
               lineStart = pos;
               lineWidth = 0;
            } else {
               if(ch == ' ') {
                  lastSpace = pos;
               }

               // The line is at or over maxWidth once this character is added.
               if((lineWidth += widths[pos]) >= maxWidth) {
                  // A space was seen on this line, so the line is cut there. The next line starts
                  // after the space, and its width is recounted below.
                  if(lastSpace != lineStart) {
                     lines.addElement(new String(chars, lineStart, lastSpace - lineStart));
                     lastSpace = lineStart = lastSpace + 1;
                  } else {
                     // With no space to break at, trailing punctuation is kept on the line even
                     // though it overflows (except as the last character of the text). pos moves
                     // on without a break, and the first other character then forces the hard
                     // break.
                     if(pos + 1 < chars.length) {
                        if(chars[pos] == '.') {
                           ++pos;
                           continue;
                        }

                        if(chars[pos] == ',') {
                           ++pos;
                           continue;
                        }

                        if(chars[pos] == '!') {
                           ++pos;
                           continue;
                        }

                        if(chars[pos] == '?') {
                           ++pos;
                           continue;
                        }

                        if(chars[pos] == ')') {
                           ++pos;
                           continue;
                        }

                        if(chars[pos] == ';') {
                           ++pos;
                           continue;
                        }

                        if(chars[pos] == ':') {
                           ++pos;
                           continue;
                        }
                     }

                     // Hard break: the overflowing character starts the next line.
                     lines.addElement(new String(chars, lineStart, pos - lineStart));
                     lineStart = pos;
                     lastSpace = pos;
                  }

                  lineWidth = 0;

                  // Width of the new line so far, from its start up to and including the current
                  // character.
                  for(idx = lineStart; idx <= pos; ++idx) {
                     lineWidth += widths[idx];
                  }

                  ++pos;
               } else {
                  ++pos;
               }
            }
         }

         // Whatever follows the last break becomes the final line.
         if(lineStart < text.length()) {
            lines.addElement(new String(chars, lineStart, chars.length - lineStart));
         }

         String[] result = new String[lines.size()];

         for(idx = 0; idx < result.length; ++idx) {
            result[idx] = (String)lines.elementAt(idx);
         }

         lines.removeAllElements();
         return result;
      }
   }

   /**
    * Works out the key edges for this frame before drawing, so render code and the next update see
    * the same keysPressed.
    */
   public final void paint(Graphics graphics) {
      keysPressed = ~prevKeyState & keyState;
      keysReleased = prevKeyState & ~keyState;
      prevKeyState = keyState;
      if(graphics != null) {
         // Limits drawing to the 128x128 area that all layout here assumes.
         graphics.setClip(0, 0, 128, 128);
         graphics.clipRect(0, 0, 128, 128);
         if(!this.paused) {
            this.renderState(graphics);
         }
      }

      // Same deferred-release handling as run, done here on repainted frames.
      if(pendingRelease != 0) {
         keyState = 0;
      }

      pendingRelease = 0;
      // Asks for a collection after every paint, since scenes drop BitmapFont and image objects
      // often.
      Runtime.getRuntime().gc();
   }

   /**
    * The title becomes the left soft key and the text the right one; either may be null.
    */
   public static final void showMessage(String title, String text) {
      messageTitle = title;
      messageText = text;
      instance.setSoftKeys(messageTitle, messageText);
      repaintNeeded = true;
   }

   /**
    * Rebuilds the soft keys from scratch. The listener is removed first so no command can fire
    * while commands are being swapped.
    */
   public final void setSoftKeys(String left, String right) {
      this.setCommandListener(null);
      if(cmdLeft != null) {
         this.removeCommand(cmdLeft);
         cmdLeft = null;
      }

      if(cmdRight != null) {
         this.removeCommand(cmdRight);
         cmdRight = null;
      }

      if(cmdCenter != null) {
         this.removeCommand(cmdCenter);
         cmdCenter = null;
      }

      if(cmdAlt != null) {
         this.removeCommand(cmdAlt);
         cmdAlt = null;
      }

      if(left != null) {
         cmdLeft = new Command(left, 4, 1);
         this.addCommand(cmdLeft);
      } else {
         // A blank OK command takes the left slot when there is no left label. commandAction has
         // no case for it, so pressing it does nothing.
         cmdAlt = new Command("", 4, 1);
         this.addCommand(cmdAlt);
      }

      if(right != null) {
         cmdRight = new Command(right, 4, 1);
         this.addCommand(cmdRight);
      }

      // A blank BACK command is always added, and commandAction sends it as the same bit as the
      // right soft key (32).
      cmdCenter = new Command("", 2, 1);
      this.addCommand(cmdCenter);
      this.setCommandListener(this);
   }

   /**
    * Reads record 1 of the store (sound flag, then readState), and creates the store if it is
    * missing. It always ends with saveParams, so the record is rewritten with the current values.
    * Errors are only logged.
    */
   private static final void loadParams() {
      System.out.println("loadParams");

      try {
         RecordStore store;
         if((store = RecordStore.openRecordStore("appname4", true)).getNumRecords() > 0) {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            // The record has been copied into a byte array, so the store can be closed before
            // parsing.
            store.closeRecordStore();
            if(stream.readBoolean()) {
               SoundPlayer.unmute();
            } else {
               SoundPlayer.mute();
            }

            readState(stream);
            stream.close();
         } else {
            store.closeRecordStore();
         }

         saveParams();
      } catch (Exception ex) {
         System.out.println("E:" + "loadParams" + ex.getMessage());
      }

   }

   /**
    * Serialises the sound flag and writeState into bytes, then deletes and recreates the store so
    * it holds a single record. Errors are only logged.
    */
   public static final void saveParams() {
      System.out.println("saveParams");
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream stream = new DataOutputStream(bytes);

      try {
         stream.writeBoolean(SoundPlayer.isEnabled());
         writeState(stream);
         byte[] data = bytes.toByteArray();
         stream.close();

         try {
            // Deleting first means a new store normally gets the addRecord branch, so its record
            // has ID 1, which is what loadParams reads.
            RecordStore.deleteRecordStore("appname4");
         } catch (Exception ignored) {
            ;
         }

         RecordStore store;
         if((store = RecordStore.openRecordStore("appname4", true)) != null) {
            if(store.getNumRecords() > 0) {
               store.setRecord(1, data, 0, data.length);
            } else {
               store.addRecord(data, 0, data.length);
            }

            store.closeRecordStore();
         }
      } catch (Exception ex) {
         System.out.println("E:" + "saveParams" + ex.getMessage());
      }

   }

   /**
    * Fills the whole buffer from the start of the resource.
    */
   public static final boolean readResource(byte[] buffer, String resourceName) {
      return readResource(buffer, resourceName, 0);
   }

   public static final boolean readResource(byte[] buffer, String resourceName, int offset) {
      try {
         // The leading slash makes the name absolute from the JAR root. Any failure, including a
         // missing resource, returns false.
         InputStream stream = resourceName.getClass().getResourceAsStream("/" + resourceName);

         // skip may skip fewer bytes than asked, so it is repeated until the offset is used up.
         while(offset > 0) {
            offset = (int)(offset - stream.skip(offset));
         }

         int read;
         // Reads until the buffer is full or the stream ends. A short resource still returns true,
         // with the tail of the buffer left unfilled.
         for(int pos = 0; pos < buffer.length && (read = stream.read(buffer, pos, buffer.length - pos)) >= 0; pos += read) {
            ;
         }

         stream.close();
         return true;
      } catch (Exception ex) {
         return false;
      }
   }

   /**
    * Decodes an image from length bytes at offset inside the packed resource index. The resource
    * is read only when a different index is asked for, so call in groups by index and call
    * releaseImage afterwards.
    */
   public static final Image loadImage(int offset, int length, int index) {
      if(loadedImageIndex != index) {
         // The old buffer is dropped before the new one is allocated, so both are never held at
         // once.
         imageBytes = null;
         imageBytes = new byte[imageSizes[index]];
         readResource(imageBytes, "d" + index);
         loadedImageIndex = index;
      }

      try {
         return Image.createImage(imageBytes, offset, length);
      } catch (Exception ex) {
         System.out.println("E loadImage2: " + offset + "|" + length);
         return null;
      }
   }

   public static final void releaseImage() {
      imageBytes = null;
      loadedImageIndex = -1;
   }

   /**
    * Loads a whole image resource. Returns null and logs if it fails.
    */
   public static final Image loadImage(String path) {
      try {
         return Image.createImage("/" + path);
      } catch (Exception ex) {
         System.out.println("ERR loadImage:" + path + "|" + ex.getMessage());
         return null;
      }
   }

   /**
    * Only commands from this canvas count. Left maps to key bit 16, and right and the blank BACK
    * command both map to 32, so scenes treat them like hardware keys.
    */
   public final void commandAction(Command command, Displayable display) {
      if(display != null && display.equals(this)) {
         if(command != null) {
            if(command == cmdLeft) {
               this.keyPressed(22);
            } else if(command == cmdRight) {
               this.keyPressed(23);
            } else if(command == cmdCenter) {
               this.keyPressed(23);
            }

         }
      }
   }

   private final void initMenu() {
      stepCounter = 0;
      if(rowsPerPage < 1) {
         rowsPerPage = 1;
      }

      menuItems = new BitmapFont[menuIndexes.length];

      for(int idx = 0; idx < menuItems.length; ++idx) {
         menuItems[idx] = new BitmapFont(StringTable.strings[menuIndexes[idx]], 1);
      }

   }

   /**
    * Runs one frame of the current scene. Scenes 0 and 1 are handled inline, and the rest go to
    * their update methods, which take the frame's elapsed milliseconds.
    */
   private final void updateState(int elapsed) {
      repaintNeeded = false;
      switch(sceneState) {
      case 0:
         // First logo step: decode the logo from packed resource 0 and start the 1000 ms timer.
         if(stepCounter == 0) {
            splashImage = loadImage(150, 2377, 0);
            countdown = 1000;
            repaintNeeded = true;
            ++stepCounter;
            return;
         }

         countdown -= elapsed;
         ++countdownTicks;
         // Needs more than three ticks as well as the timer running out. At 75 ms frames the 1000
         // ms timer is the one that decides.
         if(countdownTicks > 3 && countdown <= 0) {
            elapsedTime = 0;
            stepCounter = 0;
            sceneState = 1;
            return;
         }

         repaintNeeded = true;
         return;
      case 1:
         if(stepCounter == 0) {
            splashImage = null;
            splashImage = loadImage("0");
            // The settings are loaded before SoundPlayer.create, so the saved sound flag is applied
            // first.
            loadParams();
            SoundPlayer.create();
            repaintNeeded = true;
            ++stepCounter;
            return;
         } else {
            if(stepCounter == 1) {
               // Second title step: slice the background and arrow from packed resource 0, load
               // the board tiles, then free the packed buffer.
               backgroundImage = loadImage(2527, 5020, 0);
               arrowImage = loadImage(0, 150, 0);
               GemBoardScreen.loadTiles();
               releaseImage();
               SoundPlayer.play(0);
               repaintNeeded = true;
               ++stepCounter;
               return;
            }

            elapsedTime += elapsed;
            // The press-a-key prompt appears after 3 s, and only from then on does any key open
            // the menu.
            if(elapsedTime > 3000) {
               repaintNeeded = true;
               if(keysPressed != 0) {
                  elapsedTime = 0;
                  sceneState = 2;
                  stepCounter = 0;
                  repaintNeeded = true;
                  elapsedTime = 0;
                  // Selects entry 0 when a save exists and entry 1 otherwise, matching minIndex in
                  // the menu.
                  if(hasSave) {
                     selectedIndex = 0;
                  } else {
                     selectedIndex = 1;
                  }

                  return;
               }
            }
            break;
         }
      case 2:
         this.updateMainMenu(elapsed);
         return;
      case 3:
         this.updateContinue(elapsed);
         return;
      case 4:
         this.updateNewGame(elapsed);
         return;
      case 5:
         this.updatePlay(elapsed);
         return;
      case 6:
         this.updateOptions(elapsed);
         return;
      case 7:
         this.updateTextPage(elapsed);
         return;
      case 8:
         this.updateTextPageAlt(elapsed);
         return;
      case 9:
         this.updateScores(elapsed);
         return;
      case 10:
         this.updateExit(elapsed);
      }
   }

   private final void renderState(Graphics graphics) {
      switch(sceneState) {
      case 0:
         // Logo screen: white background with the logo centred (anchor 3 is horizontal and
         // vertical centre).
         graphics.setColor(16777215);
         graphics.fillRect(0, 0, 128, 128);
         if(splashImage != null) {
            graphics.drawImage(splashImage, 64, 64, 3);
         }
         break;
      case 1:
         this.renderSplash(graphics);
         return;
      case 2:
         this.renderMenu(graphics);
         return;
      case 3:
         this.renderContinue(graphics);
         return;
      case 4:
         return;
      case 5:
         this.renderPlay(graphics);
         return;
      case 6:
         this.renderOptions(graphics);
         return;
      case 7:
         this.renderTextPage(graphics);
         return;
      case 8:
         this.renderTextPageAlt(graphics);
         return;
      case 9:
         this.renderScores(graphics);
         return;
      case 10:
         this.renderPrompt(graphics);
      }

   }

   public final void renderSplash(Graphics graphics) {
      if(splashImage != null) {
         graphics.drawImage(splashImage, 64, 64, 3);
      }

      if(elapsedTime > 3000) {
         // After 3 s a prompt string is drawn bottom-centred near the foot of the screen, and
         // freed again each frame.
         BitmapFont label;
         (label = new BitmapFont(StringTable.strings[0], 2)).draw(graphics, 64, 126, 33);
         label.clear();
      }

   }

   /**
    * Must read fields in exactly the order writeState writes them. The board snapshot follows only
    * when the saved flag is true, and the grid is read row by row into [column][row].
    */
   private static void readState(DataInputStream stream) throws IOException {
      boardMode = stream.readByte();
      maxLevel = stream.readByte();
      levelIndex = stream.readByte();

      for(int index = 0; index < highScores.length; ++index) {
         highScores[index] = stream.readInt();
      }

      hasSave = stream.readBoolean();
      if(hasSave) {
         startLevel = stream.readByte();
         difficulty = stream.readByte();
         lastScore = stream.readInt();
         movesLeft = stream.readInt();
         previousState = stream.readByte();
         gridWidth = stream.readInt();
         gridHeight = stream.readInt();
         // The grid is allocated only for positive sizes. Otherwise no cells are read.
         if(gridWidth > 0 && gridHeight > 0) {
            boardGrid = new byte[gridWidth][gridHeight];
         }

         if(boardGrid != null) {
            for(int row = 0; row < gridHeight; ++row) {
               for(int col = 0; col < gridWidth; ++col) {
                  boardGrid[col][row] = stream.readByte();
               }
            }
         }
      }

   }

   /**
    * Write order: mode, max level, level, ten score ints, save flag, and then, only when saved:
    * start level, difficulty, score, moves, previous state, width, height and the cells row by
    * row.
    */
   private static void writeState(DataOutputStream stream) throws IOException {
      stream.writeByte(boardMode);
      stream.writeByte(maxLevel);
      stream.writeByte(levelIndex);

      for(int index = 0; index < highScores.length; ++index) {
         stream.writeInt(highScores[index]);
      }

      stream.writeBoolean(hasSave);
      if(hasSave) {
         stream.writeByte(startLevel);
         stream.writeByte(difficulty);
         stream.writeInt(lastScore);
         stream.writeInt(movesLeft);
         stream.writeByte(previousState);
         stream.writeInt(gridWidth);
         stream.writeInt(gridHeight);
         if(boardGrid != null) {
            for(int row = 0; row < gridHeight; ++row) {
               for(int col = 0; col < gridWidth; ++col) {
                  stream.writeByte(boardGrid[col][row]);
               }
            }
         }
      }

   }

   /**
    * Inserts score into the descending table and drops the last entry. Returns its rank index, or
    * -1 if it is below the lowest. Example: inserting 800 into the defaults replaces 500 and
    * returns 9, and 30000 shifts every entry down and returns 0.
    */
   public static final int insertScore(int score) {
      if(score < highScores[highScores.length - 1]) {
         return -1;
      } else {
         int pos;
         // The strict comparison puts a score that ties an existing one below it.
         for(pos = highScores.length - 1; pos > 0 && highScores[pos - 1] < score; --pos) {
            highScores[pos] = highScores[pos - 1];
         }

         highScores[pos] = score;
         return pos;
      }
   }

   /**
    * Leaving play: with newGame false and a board present, the board is copied into the save
    * fields. Otherwise the board is released and those fields are cleared. Either way it returns
    * to the main menu.
    */
   public static final void startGame(boolean newGame) {
      hasSave = !newGame;
      boardGrid = null;
      if(gameBoard != null && hasSave) {
         // gridWidth takes GemBoardScreen.rows and gridHeight takes cols, and the copy below
         // indexes grid[col][row] over those bounds.
         gridWidth = GemBoardScreen.rows;
         gridHeight = GemBoardScreen.cols;
         previousState = gameBoard.previousState;
         boardGrid = new byte[gridWidth][gridHeight];

         for(int row = 0; row < gridHeight; ++row) {
            for(int col = 0; col < gridWidth; ++col) {
               if(gameBoard.grid[col][row] != null) {
                  boardGrid[col][row] = gameBoard.grid[col][row].type;
               } else {
                  // Empty board cells are kept as -1 in the snapshot.
                  boardGrid[col][row] = -1;
               }
            }
         }

         startLevel = gameBoard.level;
         difficulty = gameBoard.mode;
         lastScore = gameBoard.score;
         movesLeft = gameBoard.movesLeft;
      } else {
         if(gameBoard != null) {
            gameBoard.releaseBoard();
         }

         gameBoard = null;
         gridWidth = 0;
         gridHeight = 0;
         startLevel = 0;
         difficulty = 0;
         lastScore = 0;
         previousState = 0;
      }

      // The menu cursor goes to the continue entry only when something was saved.
      selectedIndex = hasSave?0:1;
      sceneState = 2;
      stepCounter = 0;
      repaintNeeded = true;
   }

   /**
    * Step 0 sets minIndex, the page count and the soft keys. Later steps move the cursor or open a
    * scene.
    */
   final void updateMainMenu(int elapsed) {
      if(stepCounter != 0) {
         // 4240 covers key bits 16, 128 and 4096.
         if((keysPressed & 4240) != 0) {
            stepCounter = 0;
            // Menu entry i opens scene i+4, so for example entry 2 opens scene 6. Entry 1 goes to
            // the continue prompt (scene 3) instead when a save exists.
            sceneState = selectedIndex + 4;
            if(sceneState == 5 && hasSave) {
               sceneState = 3;
            }

            repaintNeeded = true;
            return;
         }

         // 33283 covers both directions; 32770 is the down direction and anything else moves
         // up. Both wrap between minIndex and the last entry.
         if((keysPressed & 33283) != 0) {
            if((keysPressed & 32770) != 0) {
               ++selectedIndex;
               if(selectedIndex >= menuItems.length) {
                  selectedIndex = minIndex;
               }
            } else {
               --selectedIndex;
               if(selectedIndex < minIndex) {
                  selectedIndex = menuItems.length - 1;
               }
            }

            this.setCursorText(StringTable.strings[menuIndexes[selectedIndex]]);
            pageIndex = selectedIndex / itemsPerPage;
            repaintNeeded = true;
            return;
         }
      } else {
         // Entry 0 is hidden without a save, so the cursor is clamped up to 1.
         minIndex = hasSave?0:1;
         if(selectedIndex < minIndex) {
            selectedIndex = minIndex;
         }

         pageIndex = 0;
         pageCount = 0;
         // Paging applies only when the menu is longer than one page. For example, 7 entries at 3
         // per page gives 3 pages.
         if(menuItems.length > itemsPerPage) {
            pageCount = menuItems.length / itemsPerPage;
            if(menuItems.length % itemsPerPage != 0) {
               ++pageCount;
            }

            pageIndex = selectedIndex / itemsPerPage;
         }

         this.setCursorText(StringTable.strings[menuIndexes[selectedIndex]]);
         showMessage(StringTable.strings[3], null);
         repaintNeeded = true;
         ++stepCounter;
      }
   }

   /**
    * Scene 4: on its first step it restores a board from the saved level, difficulty and score if
    * none exists, or else drops the snapshot copy. It then marks the board for redraw and picks
    * soft keys from the board's state. The next frame moves to scene 5.
    */
   final void updateNewGame(int elapsed) {
      if(stepCounter != 0) {
         stepCounter = 0;
         sceneState = 5;
      } else {
         if(gameBoard == null) {
            gameBoard = new GemBoardScreen(startLevel, difficulty, lastScore);
         } else {
            boardGrid = null;
         }

         gameBoard.dirty = true;
         gameBoard.resetCursor();
         // Board state 5 gets a left soft key and resets GemBoardScreen.selectedOption; any other
         // state gets only a right soft key.
         if(gameBoard.state != 5) {
            showMessage(null, StringTable.strings[34]);
         } else {
            showMessage(StringTable.strings[3], null);
            GemBoardScreen.selectedOption = 0;
         }

         ++stepCounter;
      }
   }

   /**
    * Shared by scenes 7 and 8: step 0 wraps that scene's text into rows and counts pages; later
    * steps page up with 513, page down with 32770, or return to the menu with 32.
    */
   final void updateTextPage(int elapsed) {
      if(stepCounter != 0) {
         if((keysPressed & 32) != 0) {
            repaintNeeded = true;
            stepCounter = 0;
            sceneState = 2;
            this.clearItems();
         }

         if((keysPressed & 513) != 0) {
            if(pageIndex > 0) {
               --pageIndex;
            }

            repaintNeeded = true;
         }

         if((keysPressed & 32770) != 0) {
            if(pageIndex < pageCount - 1) {
               ++pageIndex;
            }

            repaintNeeded = true;
         }

      } else {
         int titleIndex = 0;
         if(sceneState == 7) {
            this.textLines = wrapText(StringTable.strings[14], 126, 1);
            titleIndex = 8;
         } else if(sceneState == 8) {
            this.textLines = wrapText(StringTable.strings[15], 126, 1);
            // Scene 8 adds GMidlet.version to its second wrapped line.
            if(this.textLines != null && this.textLines[1] != null) {
               this.textLines[1] = new StringBuffer().append(this.textLines[1]).append(GMidlet.version).toString();
            }

            titleIndex = 9;
         }

         this.setTitle(titleIndex);
         // Rows left from an earlier page are freed before new ones are built.
         if(rowItems != null) {
            for(int idx = 0; idx < rowItems.length; ++idx) {
               if(rowItems[idx] != null) {
                  rowItems[idx].clear();
               }

               rowItems[idx] = null;
            }

            rowItems = null;
         }

         rowItems = new BitmapFont[this.textLines.length];

         for(int idx = 0; idx < rowItems.length; ++idx) {
            rowItems[idx] = new BitmapFont(this.textLines[idx], 1);
         }

         // Pages are rounded up. For example, 11 rows at 4 per page gives 3 pages.
         pageCount = rowItems.length / rowsPerPage;
         if(rowItems.length % rowsPerPage != 0) {
            ++pageCount;
         }

         pageIndex = 0;
         showMessage(null, StringTable.strings[4]);
         repaintNeeded = true;
         ++stepCounter;
      }
   }

   /**
    * Three option rows: level, sound and board mode. 4240 changes the selected row, 513 and 32770
    * move between rows with wrap-around, and 32 returns to the menu.
    */
   final void updateOptions(int elapsed) {
      if(stepCounter != 0) {
         if((keysPressed & 4240) != 0) {
            switch(tabIndex) {
            case 0:
               // The level cycles from 0 to maxLevel and then back to 0; it is shown one-based.
               if(levelIndex < maxLevel) {
                  ++levelIndex;
               } else {
                  levelIndex = 0;
               }

               tabItems[0] = null;
               tabItems[0] = new BitmapFont(new StringBuffer().append(StringTable.strings[19]).append(": ").append(levelIndex + 1).toString(), 1);
               break;
            case 1:
               if(SoundPlayer.isEnabled()) {
                  SoundPlayer.mute();
               } else {
                  SoundPlayer.unmute();
               }

               tabItems[1] = null;
               if(SoundPlayer.isEnabled()) {
                  tabItems[1] = new BitmapFont(StringTable.strings[11], 1);
               } else {
                  tabItems[1] = new BitmapFont(StringTable.strings[12], 1);
               }
               break;
            case 2:
               if(boardMode == 0) {
                  boardMode = 1;
               } else {
                  boardMode = 0;
               }

               // Board mode toggles between 0 and 1, and the label uses string 31 for mode 0 and
               // string 30 for mode 1.
               tabItems[2] = new BitmapFont(new StringBuffer().append(StringTable.strings[32]).append(" ").append(StringTable.strings[boardMode == 0?31:30]).toString(), 1);
            }

            this.setCursorText(tabItems[tabIndex].toString());
            repaintNeeded = true;
         }

         if((keysPressed & 32) != 0) {
            repaintNeeded = true;
            stepCounter = 0;
            sceneState = 2;
         }

         if((keysPressed & 513) != 0) {
            if(tabIndex > 0) {
               --tabIndex;
            } else {
               tabIndex = tabItems.length - 1;
            }

            repaintNeeded = true;
            this.setCursorText(tabItems[tabIndex].toString());
         }

         if((keysPressed & 32770) != 0) {
            if(tabIndex < tabItems.length - 1) {
               ++tabIndex;
            } else {
               tabIndex = 0;
            }

            repaintNeeded = true;
            this.setCursorText(tabItems[tabIndex].toString());
         }

      } else {
         // Step 0 builds all three labels from the current level, sound and mode, then puts the
         // cursor on row 0.
         tabItems[0] = null;
         tabItems[0] = new BitmapFont(new StringBuffer().append(StringTable.strings[19]).append(": ").append(levelIndex + 1).toString(), 1);
         if(SoundPlayer.isEnabled()) {
            tabItems[1] = new BitmapFont(StringTable.strings[11], 1);
         } else {
            tabItems[1] = new BitmapFont(StringTable.strings[12], 1);
         }

         if(boardMode == 0) {
            tabItems[2] = new BitmapFont(new StringBuffer().append(StringTable.strings[32]).append(" ").append(StringTable.strings[31]).toString(), 1);
         } else {
            tabItems[2] = new BitmapFont(new StringBuffer().append(StringTable.strings[32]).append(" ").append(StringTable.strings[30]).toString(), 1);
         }

         tabIndex = 0;
         this.setCursorText(tabItems[tabIndex].toString());
         this.setTitle(10);
         showMessage(StringTable.strings[37], StringTable.strings[4]);
         repaintNeeded = true;
         ++stepCounter;
      }
   }

   /**
    * Lists the score table as rank and value pairs. Paging is enabled only when the ten scores
    * need more than one page.
    */
   final void updateScores(int elapsed) {
      if(stepCounter != 0) {
         if((keysPressed & 32) != 0) {
            this.clearItems();
            repaintNeeded = true;
            stepCounter = 0;
            sceneState = 2;
            return;
         }

         if((keysPressed & 513) != 0) {
            if(pageIndex > 0) {
               --pageIndex;
            }

            repaintNeeded = true;
            return;
         }

         if((keysPressed & 32770) != 0) {
            if(pageIndex < pageCount - 1) {
               ++pageIndex;
            }

            repaintNeeded = true;
            return;
         }
      } else {
         this.clearItems();
         rowItems = new BitmapFont[2 * highScores.length];

         for(int idx = 0; idx < highScores.length; ++idx) {
            // The second BitmapFont argument is 0 for the top three ranks and 1 for the rest.
            int align = idx >= 3?1:0;
            rowItems[2 * idx] = new BitmapFont(String.valueOf(idx + 1), align);
            rowItems[2 * idx + 1] = new BitmapFont(String.valueOf(highScores[idx]), align);
         }

         this.setTitle(38);
         pageIndex = 0;
         pageCount = 0;
         // pageCount stays 0 when all scores fit on one page, and renderArrows then draws nothing.
         if(highScores.length > rowsPerPage) {
            pageCount = highScores.length / rowsPerPage;
            if(highScores.length % rowsPerPage != 0) {
               ++pageCount;
            }
         }

         showMessage(null, StringTable.strings[4]);
         repaintNeeded = true;
         ++stepCounter;
      }
   }

   final void updateTextPageAlt(int elapsed) {
      this.updateTextPage(elapsed);
   }

   /**
    * Exit confirmation: bit 16 frees the tiles and sound and sets sceneState to -1, which ends run
    * (and so saves). Bit 32 returns to the menu.
    */
   final void updateExit(int elapsed) {
      if(stepCounter != 0) {
         if((keysPressed & 16) != 0) {
            this.clearItems();
            stepCounter = 0;
            GemBoardScreen.unloadTiles();
            SoundPlayer.pause();
            SoundPlayer.destroy();
            sceneState = -1;
            repaintNeeded = true;
         }

         if((keysPressed & 32) != 0) {
            this.clearItems();
            repaintNeeded = true;
            stepCounter = 0;
            sceneState = 2;
            return;
         }
      } else {
         this.textLines = wrapText(StringTable.strings[13], 126, 1);
         // Rows are built only when none exist; any rows already present are kept.
         if(rowItems == null) {
            rowItems = new BitmapFont[this.textLines.length];

            for(int idx = 0; idx < this.textLines.length; ++idx) {
               rowItems[idx] = new BitmapFont(this.textLines[idx], 1);
            }
         }

         this.setTitle(28);
         showMessage(StringTable.strings[5], StringTable.strings[6]);
         repaintNeeded = true;
         ++stepCounter;
      }
   }

   /**
    * Frees every row's BitmapFont and drops both row arrays.
    */
   final void clearItems() {
      if(this.rowItems != null) {
         for(int idx = 0; idx < this.rowItems.length; ++idx) {
            if(this.rowItems[idx] != null) {
               this.rowItems[idx].clear();
            }
         }
      }

      this.textLines = null;
      this.rowItems = null;
   }

   /**
    * Draws the visible menu entries spread evenly over 112 px. The selected entry is drawn with
    * cursorItem and flanked by tile images when those are loaded.
    */
   final void renderMenu(Graphics graphics) {
      if(stepCounter != 0) {
         this.renderFrame(graphics, false);
         int step;
         // The slot height divides 112 px by the number of visible entries, and drawing starts
         // half a slot down. For example, 7 entries gives 16 px slots starting at y 8, and 6
         // entries (no save) gives 18 px slots starting at y 9.
         int y = (step = 112 / Math.min(hasSave?menuItems.length:menuItems.length - 1, itemsPerPage)) / 2;
         int first;
         int last;
         if(menuItems.length < itemsPerPage) {
            first = hasSave?0:1;
            last = menuItems.length;
         } else {
            // The hidden continue entry is skipped only on the first page.
            if((first = pageIndex * itemsPerPage) == 0 && !hasSave) {
               first = 1;
            }

            last = (1 + pageIndex) * itemsPerPage > menuItems.length?menuItems.length:(1 + pageIndex) * itemsPerPage;
         }

         for(int idx = first; idx < last; ++idx) {
            if(idx == selectedIndex && this.cursorItem != null) {
               this.cursorItem.draw(graphics, 64 - this.cursorItem.getWidth() / 2, y, 20);
               if(GemBoardScreen.altTiles[0] != null) {
                  // The flanking tile is chosen by index mod 4 and placed 4 px outside the text,
                  // right-anchored on the left side and left-anchored on the right side.
                  graphics.drawImage(GemBoardScreen.altTiles[idx % 4], 64 - this.cursorItem.getWidth() / 2 - 4, y, 24);
                  graphics.drawImage(GemBoardScreen.altTiles[idx % 4], 64 + this.cursorItem.getWidth() / 2 + 4, y, 20);
               }
            } else {
               menuItems[idx].draw(graphics, 64 - menuItems[idx].getWidth() / 2, y, 20);
            }

            y += step;
         }

         if(menuItems.length >= itemsPerPage) {
            this.renderArrows(graphics);
         }

      }
   }

   /**
    * Draws the current page of rows from 3 px below listTop, each row's own height plus 3 px
    * apart.
    */
   final void renderTextPage(Graphics graphics) {
      if(this.rowItems != null && stepCounter != 0) {
         this.renderFrame(graphics, true);
         int y = listTop + 3;

         for(int idx = pageIndex * rowsPerPage; idx < ((1 + pageIndex) * rowsPerPage > this.rowItems.length?this.rowItems.length:(1 + pageIndex) * rowsPerPage); ++idx) {
            if(this.rowItems[idx] != null) {
               this.rowItems[idx].draw(graphics, 64 - this.rowItems[idx].getWidth() / 2, y, 20);
               y += 3 + this.rowItems[idx].lineHeight();
            }
         }
      }

      // Called unconditionally; renderArrows itself decides whether to draw by checking pageCount.
      this.renderArrows(graphics);
   }

   final void renderOptions(Graphics graphics) {
      if(tabItems != null && stepCounter != 0) {
         int length = tabItems.length;
         int gap;
         // Shares the space under listTop equally between length+1 gaps. For example, with listTop
         // 30, itemHeight 10 and 3 rows: (128-30-30)/4 = 17, so the first row sits at y 47.
         int y = (gap = (128 - listTop - itemHeight * length) / (length + 1)) + listTop;
         this.renderFrame(graphics, true);

         for(int idx = 0; idx < tabItems.length; ++idx) {
            if(tabItems[idx] != null) {
               if(idx == tabIndex && this.cursorItem != null) {
                  this.cursorItem.draw(graphics, 64 - this.cursorItem.getWidth() / 2, y, 20);
                  if(GemBoardScreen.altTiles[0] != null) {
                     graphics.drawImage(GemBoardScreen.altTiles[idx % 4], 64 - this.cursorItem.getWidth() / 2 - 4, y, 24);
                     graphics.drawImage(GemBoardScreen.altTiles[idx % 4], 64 + this.cursorItem.getWidth() / 2 + 4, y, 20);
                  }
               } else {
                  tabItems[idx].draw(graphics, 64 - tabItems[idx].getWidth() / 2, y, 20);
               }

               y = y + gap + tabItems[idx].lineHeight();
            }
         }

      }
   }

   final void renderScores(Graphics graphics) {
      if(this.rowItems != null && stepCounter != 0) {
         this.renderFrame(graphics, true);
         int rowStep = itemHeight + 3;
         int first = pageIndex * rowsPerPage;
         int y = listTop + 3;
         int shown = 0;

         // Starts at the first rank of the current page and stops after rowsPerPage rows or at the
         // last score.
         for(int idx = first; idx < highScores.length; ++idx) {
            this.rowItems[2 * idx].draw(graphics, 2, y, 20);
            // Ranks are left-aligned at x 2 and scores right-aligned at x 126 (anchor 24 is top
            // and right).
            this.rowItems[2 * idx + 1].draw(graphics, 126, y, 24);
            y += rowStep;
            ++shown;
            if(shown >= rowsPerPage) {
               break;
            }
         }

         if(highScores.length > rowsPerPage) {
            this.renderArrows(graphics);
         }

      }
   }

   final void renderTextPageAlt(Graphics graphics) {
      this.renderTextPage(graphics);
   }

   final void renderPrompt(Graphics graphics) {
      if(this.rowItems != null && stepCounter != 0) {
         this.renderFrame(graphics, true);
         // Centres the rows vertically between listTop and the footer, each row taking itemHeight
         // plus 3 px.
         int y = listTop + (128 - listTop - footerHeight - (itemHeight + 3) * this.rowItems.length) / 2;

         for(int idx = 0; idx < this.rowItems.length; ++idx) {
            if(this.rowItems[idx] != null) {
               this.rowItems[idx].draw(graphics, 64 - this.rowItems[idx].getWidth() / 2, y, 20);
               y += itemHeight + 3;
            }
         }

      }
   }

   /**
    * The arrow image is drawn at (58,111) through a clip. The first page shows only its lower 8
    * px, the last page only its upper 8 px, and middle pages the full 12x16 area. Nothing is drawn
    * for one page or fewer.
    */
   final void renderArrows(Graphics graphics) {
      if(arrowImage != null && pageCount > 1) {
         if(pageIndex == 0) {
            graphics.setClip(58, 119, 12, 8);
         } else if(pageIndex == pageCount - 1) {
            graphics.setClip(58, 111, 12, 8);
         } else {
            graphics.setClip(58, 111, 12, 16);
         }

         graphics.drawImage(arrowImage, 58, 111, 20);
      }
   }

   final void renderFrame(Graphics graphics, boolean withTitle) {
      // The clip is reset because renderArrows may have left it narrowed.
      graphics.setClip(0, 0, 128, 128);
      if(backgroundImage != null) {
         graphics.drawImage(backgroundImage, 64, 64, 3);
      }

      if(withTitle) {
         if(this.titleItem != null) {
            this.titleItem.draw(graphics, 64 - this.titleItem.getWidth() / 2, 6, 20);
         }

         graphics.setColor(16777215);
         // A 1 px white rule 3 px under the title separates it from the list.
         graphics.fillRect(0, 6 + titleHeight + 3, 128, 1);
      }

   }

   /**
    * Reuses the existing title object through set rather than making a new one each time.
    */
   final void setTitle(int index) {
      if(this.titleItem == null) {
         this.titleItem = new BitmapFont(StringTable.strings[index], 0);
      } else {
         this.titleItem.set(StringTable.strings[index], 0);
      }

   }

   final void setCursorText(String text) {
      if(this.cursorItem == null) {
         this.cursorItem = new BitmapFont(text, 0);
      } else {
         this.cursorItem.set(text, 0);
      }

   }

   /**
    * Continue prompt shown when starting play with a save present. Bit 32 returns to the menu. Bit
    * 16 discards the current board, so that scene 5 builds a fresh one.
    */
   final void updateContinue(int elapsed) {
      if(stepCounter == 0) {
         this.clearItems();
         this.textLines = wrapText(StringTable.strings[39], 126, 1);
         if(rowItems == null) {
            rowItems = new BitmapFont[this.textLines.length];

            for(int idx = 0; idx < this.textLines.length; ++idx) {
               rowItems[idx] = new BitmapFont(this.textLines[idx], 1);
            }
         }

         this.setTitle(7);
         showMessage(StringTable.strings[5], StringTable.strings[6]);
         ++stepCounter;
         repaintNeeded = true;
      } else {
         if((keysPressed & 32) != 0) {
            this.clearItems();
            stepCounter = 0;
            sceneState = 2;
            repaintNeeded = true;
            return;
         }

         // With gameBoard null, updatePlay's first step creates a new board from the options'
         // level and mode.
         if((keysPressed & 16) != 0) {
            if(gameBoard != null) {
               gameBoard.releaseBoard();
               gameBoard = null;
            }

            stepCounter = 0;
            sceneState = 5;
         }
      }

   }

   /**
    * Step 0 makes sure a board exists and sets the play soft keys. Each later frame repaints and
    * passes the held keys and this frame's edges to the board.
    */
   final void updatePlay(int elapsed) {
      if(stepCounter == 0) {
         if(gameBoard == null) {
            boardGrid = null;
            // A fresh board starts from the options' level and board mode, with -1 as the third
            // argument, and any saved snapshot is dropped first.
            gameBoard = new GemBoardScreen(levelIndex, boardMode, -1);
         }

         showMessage(null, StringTable.strings[34]);
         ++stepCounter;
         repaintNeeded = true;
      } else {
         repaintNeeded = true;
         gameBoard.handleInput(elapsed, keyState, keysPressed, keysReleased);
      }
   }

   final void renderContinue(Graphics graphics) {
      if(stepCounter > 0) {
         this.renderPrompt(graphics);
      }

   }

   final void renderPlay(Graphics graphics) {
      if(stepCounter != 0 && gameBoard != null) {
         gameBoard.paint(graphics);
      }

   }

   /**
    * Only the play scene has a board to refresh, so other scenes skip this.
    */
   private final void redrawBoard() {
      if(sceneState == 5 && gameBoard != null) {
         gameBoard.markDirty();
      }

   }

   private final void pauseBoard() {
      if(sceneState == 5 && gameBoard != null) {
         gameBoard.openMenu();
      }

   }
}
