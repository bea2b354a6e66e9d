import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The engine: the game loop on its own thread, key input, resources, text, animation slots,
 * record-store blocks and downloads.
 */
public abstract class DownloadTask extends Canvas implements Runnable {
   public static boolean useViewOffset;
   public static int viewOffsetY;
   public MIDlet midlet;
   public SoundManager soundManager;
   public boolean soundOn = true;
   public boolean extendedFormat;
   public boolean bonusMode;
   public boolean sectorSpecial;
   public boolean isVisible;
   public String errorText;
   public int tickRate = 15;
   public int tickLimit = 200;
   public int elapsedTime;
   // The MIME type of each resource, by id & 1023: every one ships as MIDI (0).
   public byte[] resourceTypes = new byte[1024];
   private Thread loop;
   /**
    * Set to false by shutdown on another thread and read by the loop on every pass; volatile, so
    * the loop sees the change and stops.
    */
   private volatile boolean alive;
   /**
    * Bits of keys held now; keysPending collects presses until pollInput, and keysPressed is the
    * snapshot one frame reads.
    */
   private int keysHeld;
   private int keysPending;
   private int keysPressed;
   private Font font;
   private String[] texts;
   private Hashtable tables = new Hashtable();
   private short[][] slotAnims = new short[5][];
   private int[] slotFrames = new int[5];
   private int[] slotTimes = new int[5];
   private boolean downloadDone;
   private int downloadStatus;
   private byte[] downloadData;

   public DownloadTask(MIDlet midlet) {
      this.midlet = midlet;
      setFullScreenMode(true);
   }

   public abstract void updateFrame();

   public abstract void paintState(Graphics g);

   public abstract void onDataLoaded(int status, byte[] data);

   /**
    * false loads soundOn from the stored settings, true stores it.
    */
   public abstract void syncSettings(boolean store);

   /**
    * 0 at start before the first frame, 1 when hidden, 5 when shown again, and the shutdown mode.
    */
   public void onModeChanged(int mode) {
      if (mode == 1) {
         soundManager.stopPlayback();
      }
   }

   public void showNotify() {
      isVisible = true;
      // loop is never cleared, so the thread starts only on the first show; later shows report
      // mode 5 instead.
      if (loop == null) {
         alive = true;
         loop = new Thread(this);
         loop.start();
      } else {
         onModeChanged(5);
      }
   }

   public void hideNotify() {
      isVisible = false;
      onModeChanged(1);
   }

   /**
    * Stops the game loop and the sound; mode 3 is the host destroying the MIDlet, any other mode
    * ends it from the game.
    */
   public final void shutdown(int mode) {
      alive = false;
      onModeChanged(mode);
      soundManager.dispose();
      if (mode != 3) {
         midlet.notifyDestroyed();
      }
   }

   public final void run() {
      // Runs on the loop thread before the first frame.
      onModeChanged(0);
      long last = System.currentTimeMillis();
      while(alive) {
         long now = System.currentTimeMillis();
         // Clamped to tickLimit, so a long stall, such as while hidden, advances the game by at
         // most 200 ms in one frame.
         elapsedTime = (int)Math.min(now - last, tickLimit);
         last = now;
         // paint takes the same lock, so a paint never sees a download handed over or a frame half
         // updated.
         synchronized(this) {
            // The download thread sets this; onDataLoaded therefore always runs on the loop
            // thread, between frames.
            if (downloadDone) {
               downloadDone = false;
               onDataLoaded(downloadStatus, downloadData);
            }

            updateFrame();
         }

         // Requested and serviced outside the lock, since paint needs that lock.
         repaint();
         serviceRepaints();
         soundManager.run();
         // The rest of the frame's budget: at tickRate 15 that is 66 ms less the time the frame
         // took, and never under 1 ms, so other threads get to run.
         long wait = 1000 / tickRate - (System.currentTimeMillis() - now);
         try {
            Thread.sleep(Math.max(wait, 1L));
         } catch (InterruptedException e) {
         }
      }
   }

   public final synchronized void paint(Graphics g) {
      paintState(g);
   }

   // INPUT: a key's bit in a 32-bit mask; game actions keep their numbers.
   private int keyBit(int keyCode) {
      // Game action numbers run 1..12 (0 for a key without one), so bits 4, 27 and 29 cannot clash
      // with them.
      if (keyCode == -6) {
         return 27;
      } else if (keyCode == -7) {
         return 29;
      } else if (keyCode == -8) {
         return 4;
      }

      try {
         // getGameAction throws for a code that is no key; that key then maps to bit 0.
         return getGameAction(keyCode);
      } catch (IllegalArgumentException e) {
         return 0;
      }
   }

   public void keyPressed(int keyCode) {
      // Pending is only ORed here, so a press released within the same frame still reaches the
      // next pollInput.
      int bit = 1 << keyBit(keyCode);
      keysHeld |= bit;
      keysPending |= bit;
   }

   public void keyReleased(int keyCode) {
      // Only the held bit is cleared; a press not yet polled stays pending.
      keysHeld &= ~(1 << keyBit(keyCode));
   }

   /**
    * Takes the presses since the last frame, so a press is seen by one frame.
    */
   public final void pollInput() {
      keysPressed = keysPending;
      keysPending = 0;
   }

   public final boolean wasPressed(byte key) {
      return (keysPressed & 1 << key) != 0;
   }

   public final boolean isHeld(byte key) {
      return (keysHeld & 1 << key) != 0;
   }

   public final void clearLayout() {
      // Drops this frame's presses, so nothing later in the frame acts on them.
      keysPressed = 0;
   }

   public final void refreshLayout() {
      repaint();
   }

   // RESOURCES
   public final byte[] getResourceData(int id) {
      return readResource("/res/" + id);
   }

   public final byte[] loadData(int id) {
      return getResourceData(id);
   }

   public final byte[] readLevelData(int index) {
      return readResource("/level" + index);
   }

   private byte[] readResource(String name) {
      try {
         // Any failure, a missing resource included, gives null.
         return readAll(getClass().getResourceAsStream(name));
      } catch (Exception e) {
         return null;
      }
   }

   private static byte[] readAll(InputStream in) throws Exception {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      int b;
      while((b = in.read()) != -1) {
         out.write(b);
      }

      in.close();
      return out.toByteArray();
   }

   /**
    * Texts are one UTF-8 resource, a text a line: line n holds text id n.
    */
   public final String getText(int id) {
      // Read once, on the first call.
      if (texts == null) {
         try {
            String all = new String(readResource("/texts.txt"), "UTF-8");
            // Room for ids 0..255; every line is cut at its '\n'.
            texts = new String[256];
            for(int i = 0, start = 0; start < all.length(); ++i) {
               int end = all.indexOf('\n', start);
               texts[i] = all.substring(start, end);
               start = end + 1;
            }
         } catch (Exception e) {
            return "";
         }
      }

      return texts[id];
   }

   /**
    * Resources ship unscrambled.
    */
   public final void unscrambleBytes(byte[] data) {
   }

   public final ImageSprite[] loadSpriteSet(int id) {
      return buildImageSprites(id, getResourceData(id));
   }

   /**
    * Cuts the image of resource id by its sprite table (a count, then ten shorts a sprite). The
    * image is a blank placeholder in the flat colour at bytes 3..5 of the palette data.
    */
   public final ImageSprite[] buildImageSprites(int id, byte[] palette) {
      byte[] table = getResourceData(id);
      // The count is the first 2 bytes; each sprite's ten shorts follow from byte 6.
      short[][] fields = new short[WheelGame.readInt(table, 0, 2)][10];
      int width = 1;
      int height = 1;
      for(int i = 0, offset = 6; i < fields.length; ++i) {
         for(int j = 0; j < 10; ++j, offset += 2) {
            fields[i][j] = (short)WheelGame.readInt(table, offset, 2);
         }

         // The image must reach field 2 + field 4 across and field 3 + field 5 down for every
         // sprite: fields 10, 0, 20, 8 need 30 x 8.
         width = Math.max(width, fields[i][2] + fields[i][4]);
         height = Math.max(height, fields[i][3] + fields[i][5]);
      }

      Image image = Image.createImage(width, height);
      Graphics g = image.getGraphics();
      g.setColor(WheelGame.readInt(palette, 3, 3));
      g.fillRect(0, 0, width, height);
      ImageSprite[] sprites = new ImageSprite[fields.length];
      for(int i = 0; i < fields.length; ++i) {
         // Every sprite of the set shares this one image.
         sprites[i] = new ImageSprite(image);
         sprites[i].setFields(fields[i]);
      }

      return sprites;
   }

   // TEXT: the system font stands in for the glyph art.
   public final void prepareSprites(ImageSprite[] sprites) {
      // The sprite set is not used; getLineHeight, charWidth and drawText need this font set
      // first.
      font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
   }

   public final int getLineHeight() {
      return font.getHeight();
   }

   public final int charWidth(char ch) {
      return font.charWidth(ch);
   }

   public final void drawText(Graphics g, String text, int x, int y, int anchor) {
      g.setFont(font);
      g.setColor(0xFFFFFF);
      g.drawString(text, x, y, anchor);
   }

   /**
    * Lifts the list's clip, so the bar may be drawn at the panel's edge.
    */
   public final void drawScrollBar(Graphics g) {
      g.setClip(0, 0, 240, 303);
   }

   // ANIMATION SLOTS: a table is a count of animations, each a count of frames, each frame a
   // duration in ms and a count of parts (sprite, dx, dy).
   public final void setSectorBits(int slot, int table, int animation) {
      // Parsed tables are cached by resource id, so each is read only once.
      short[][] anims = (short[][])tables.get(new Integer(table));
      if (anims == null) {
         byte[] data = getResourceData(table);
         anims = new short[WheelGame.readInt(data, 0, 2)][];
         for(int a = 0, offset = 2; a < anims.length; ++a) {
            int start = offset;
            offset += 2;
            // Each frame takes 4 bytes, a duration and a part count, plus 6 bytes a part; frames
            // of 1 and 3 parts make 2 + 10 + 22 = 34 bytes.
            for(int f = WheelGame.readInt(data, start, 2); f > 0; --f) {
               offset += 4 + 6 * WheelGame.readInt(data, offset + 2, 2);
            }

            // Kept from the frame count on, so anim[0] is the frame count and frame 0 starts at
            // index 1.
            anims[a] = new short[(offset - start) / 2];
            for(int i = 0; i < anims[a].length; ++i) {
               anims[a][i] = (short)WheelGame.readInt(data, start + i * 2, 2);
            }
         }

         tables.put(new Integer(table), anims);
      }

      slotAnims[slot] = anims[animation];
      slotFrames[slot] = 0;
      slotTimes[slot] = 0;
   }

   private static int frameOffset(short[] anim, int frame) {
      // Frames differ in length, so frame n is found by walking: a frame is 2 shorts plus 3 a
      // part, and after a 3-part frame 0 the next frame starts at 12.
      int offset = 1;
      for(; frame > 0; --frame) {
         offset += 2 + 3 * anim[offset + 1];
      }

      return offset;
   }

   /**
    * Advances a slot's animation by ms; false once its last frame has run out.
    */
   public final boolean tickTimer(int slot, int ms) {
      // The slot must have been set by setSectorBits first.
      short[] anim = slotAnims[slot];
      slotTimes[slot] += ms;
      // Leftover time carries into the next frame, so several short frames can pass in one tick;
      // on the last frame the time stays and every later call returns false.
      while(slotTimes[slot] >= anim[frameOffset(anim, slotFrames[slot])]) {
         if (slotFrames[slot] + 1 >= anim[0]) {
            return false;
         }

         slotTimes[slot] -= anim[frameOffset(anim, slotFrames[slot])];
         ++slotFrames[slot];
      }

      return true;
   }

   public final void drawSpriteFrame(Graphics g, ImageSprite[] sprites, int slot, int x, int y, int transform) {
      short[] anim = slotAnims[slot];
      int offset = frameOffset(anim, slotFrames[slot]);
      for(int p = 0; p < anim[offset + 1]; ++p) {
         int part = offset + 2 + p * 3;
         // With transform bit 2 set, each part's dx is negated, so its offset is mirrored about x
         // too.
         sprites[anim[part]].draw(g, x + ((transform & 2) == 0 ? anim[part + 1] : -anim[part + 1]), y + anim[part + 2], transform);
      }
   }

   // SAVES: block n is the first record of the record store "block" + n.
   public final boolean verifyBlock(int block, byte[] data) {
      try {
         RecordStore store = RecordStore.openRecordStore("block" + block, true);
         // A new store gets the data as record 1, the first record id; an existing store has
         // record 1 overwritten. Any failure gives false.
         if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(1, data, 0, data.length);
         }

         store.closeRecordStore();
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Reads a stored block back; null when there is none.
    */
   public final byte[] readBlock(int block) {
      try {
         // false creates no store, so a block never written throws and gives null.
         RecordStore store = RecordStore.openRecordStore("block" + block, false);
         byte[] data = store.getRecord(1);
         store.closeRecordStore();
         return data;
      } catch (Exception e) {
         return null;
      }
   }

   // DOWNLOADS: the answer is handed to onDataLoaded on the game loop's next frame.
   public final void downloadUrl(final String url, final byte[] body) {
      // Cleared before the thread starts, so it holds only this request's error.
      errorText = null;
      // Network I/O blocks, so it runs off the loop thread.
      new Thread() {
         public void run() {
            int status = -1;
            byte[] data = null;
            try {
               HttpConnection connection = (HttpConnection)Connector.open(url);
               // A body makes a POST; without one the request stays a GET.
               if (body != null) {
                  connection.setRequestMethod(HttpConnection.POST);
                  OutputStream out = connection.openOutputStream();
                  out.write(body);
                  out.close();
               }

               status = connection.getResponseCode();
               data = readAll(connection.openInputStream());
               connection.close();
            } catch (Exception e) {
               // On any failure, status -1 and null data reach onDataLoaded, and the exception's
               // text stays in errorText.
               errorText = e.toString();
               status = -1;
               data = null;
            }

            downloadStatus = status;
            downloadData = data;
            // Set after status and data; the loop takes all three on its next frame.
            downloadDone = true;
         }
      }.start();
   }
}
