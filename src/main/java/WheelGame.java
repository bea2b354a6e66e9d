/*
 * Runs a phone game's per-frame loop: updateFrame moves through numbered screen states and
 * paintState draws the matching view, while updateGame turns key presses into commands on the
 * current menu sector. Menu sectors come from level bytes that loadLevel splits into 9-byte
 * records and 4-byte entries; setSector, handleSelect and handleCommand read them, and the paint
 * methods draw them. Each contestant's wheel is one sprite array assembled from recolored image
 * data, and contestant 0's look is kept in the saveData bytes so refreshWheel can rebuild it.
 * Fixed-point trig and colour helpers, big-endian byte readers and a text wrapper support these
 * paths, and much of the shared state lives in static fields.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public abstract class WheelGame extends DownloadTask {
   public static int topCenterAnchor = Graphics.TOP | Graphics.HCENTER;
   public static int topLeftAnchor = Graphics.TOP | Graphics.LEFT;
   public static int topRightAnchor = Graphics.TOP | Graphics.RIGHT;
   /**
    * Length of the save record. Bytes 0..6 hold contestant 0's wheel look, 7 is 1 when no save
    * error existed at reset, 8 is the flag writeSave stores, 10..13, 14..17 and 18..21 hold
    * big-endian ints, 22..25 the last accepted download length, and 82..113 the 32 characters
    * openUrl sends.
    */
   public static int saveLength = 114;
   /**
    * Side value treated as the player's; sprite counts, image ids and the 1025 or 1024 choice all
    * switch on equality with it.
    */
   public static int playerSide = 0;
   public static short[][] cellShapes;
   public static short[][] wheelPositions;
   /**
    * Starts at 0; updateFrame moves 0 to 1, 1 to 2 once isReady holds, 2 to 3 after 2000 ms, 4 to
    * 5 and 6 to 3 when the subclass checks return false.
    */
   public static int screenState = 0;
   public static int pauseCounter;
   public static int gameMode;
   public static int hintIndex = 0;
   public static int keyLastMask;
   public static int frameTimer;
   public static boolean pendingSync = false;
   public static int idleTime;
   public static int pageAnim = 0;
   public static int counter = 0;
   public static int lastState = 0;
   public static int animSpeed = 6;
   public byte[] saveHeader = null;
   public byte[] saveData = null;
   public static boolean saveError;
   public static boolean exitRequested;
   public static boolean started;
   public static SoundManager sound;
   public static Image splashLeft;
   public static Image splashRight;
   public static ImageSprite[] titleSprites;
   public static Image tileImage;
   public static ImageSprite[] backSprites;
   public static ImageSprite[] borderSprites;
   public static ImageSprite[] frameSprites;
   /**
    * One sprite array per contestant. Slot 0 is rebuilt whole when its side changes, because the
    * side decides the array length (48 or 51).
    */
   public static ImageSprite[][] wheelSprites = new ImageSprite[3][];
   public static ImageSprite[] auxSprites;
   public static ImageSprite[] extraSprites;
   /**
    * One row per contestant with at least 9 columns: 1 animation type, 2 side, 3 bottom index, 4
    * frame, 5 top index, 6 bottom type, 7 frame type, 8 top enable.
    */
   public static int[][] wheelState;
   public static int auxCount;
   public static int lastSectorLimit;
   public static int lastMode;
   public static boolean redrawNeeded;
   public static int keyHeldMask = 0;
   /**
    * Tested by isKeyDown; on screen 5 it is loaded from keyNextMask in updateFrame and ORed with
    * it in paintState.
    */
   public static int keyPressedMask;
   public static int keyNextMask;
   public static boolean visible;
   public static int frameDelta;
   public static int transitionTimer;
   public static int introTimer;
   public static int auxValue;
   public static int auxOffset = 0;
   /**
    * paintBackground draws a label only when its value is above 0, so -1 and 0 both leave the
    * corner blank.
    */
   public static int rightSoftLabel = -1;
   public static int leftSoftLabel = -1;
   public static int savedLeftLabel = 0;
   public static int savedRightLabel = 0;
   public static Random random;
   public byte[] auxBuffer;
   public byte[] downloadedData;
   public byte[] downloadedDayData;
   public boolean dataReady;
   public int puzzlesPlayed;
   public static int auxLevel;
   public int auxIndex;
   public int puzzlesSolved;
   public int hintTimer;
   public static String[] messages;
   public static int lineCount;
   public static int scrollOffset;
   public static boolean canScroll;
   public static String baseText;
   public static String[] secondaryTexts;
   public static byte[] sectorRecords;
   public static byte[] sectorData;
   public static int panelX;
   public static int panelY;
   public static int panelTextWidth;
   public static int panelHeight;
   public static int panelExtraX;
   public static int panelExtraY;
   public static int sectorTitle;
   public static int currentIndex;
   public static int sectorStart;
   public static int sectorType = -1;
   public static int sectorFirst;
   public static int sectorLast;
   public static int leftSoftAction;
   public static int rightSoftAction;
   public static int clearAction;
   public static int fireAction;
   public static boolean scrollMode = false;
   public static String urlInfo;
   public static int pendingLength;
   public static int downloadLength;
   public static boolean urlReady;
   /**
    * -1 means no request waits; on a type 9 sector with urlReady set, updateGame calls openUrl
    * once and puts -1 back. urlModeCopy keeps the last mode so command 111 can send it again.
    */
   public static int urlMode = -1;
   public static int urlModeCopy = -1;
   public static boolean running;
   /**
    * Count of advanceSectors steps per contestant since its last setSectorType; above 5 the
    * animation draws from wider random ranges.
    */
   public int[] spinCounters = new int[3];

   /**
    * Polled with true each frame on screen 6; false returns to screen 3 at the sector held in
    * lastMode.
    */
   public abstract boolean canGoBack(boolean flag);

   /**
    * Polled with true each frame on screen 4; false moves to screen 5.
    */
   public abstract boolean canAdvance(boolean flag);

   /**
    * Polled each frame on screen 1; true moves to screen 2 and drops both splash images.
    */
   public abstract boolean isReady();

   public abstract void onUpdated();

   public abstract int getSectorCount();

   public abstract void onSectorChanged();

   public abstract void onFrame();

   /**
    * Receives the direction flags computed by updateGame; returning true ends that frame's key
    * handling before any soft key, clear or fire command.
    */
   public abstract boolean onNavigate(boolean up, boolean down, boolean left, boolean right);

   public abstract boolean isInputEnabled();

   /**
    * Gate for handleSelect; while it returns false, selecting does nothing.
    */
   public abstract boolean canSelect();

   public abstract void onExit();

   public abstract void onIntroFinished();

   public abstract void drawPlay(Graphics g, boolean full);

   public abstract void paintSprite(Graphics g, int y, int value, int kind, int index);

   public abstract void paintSpriteAlpha(Graphics g, int x, int y, int width, int step, int steps);

   public abstract void paintHelp(Graphics g);

   public abstract void drawPause(Graphics g);

   public abstract void onPause();

   public abstract void onShow();

   public abstract void onHide();

   public abstract void onReset();

   public abstract void setSoundState(boolean on, boolean confirm);

   /**
    * A null result makes onDataLoaded treat the download as failed and show sector 23.
    */
   public abstract byte[] decodeImage(byte[] value);

   public abstract void drawOverlay(Graphics g);

   public WheelGame(MIDlet midlet) {
      super(midlet);
   }

   /**
    * The remainder of a signed random int lies in -(bound-1)..bound-1, so abs gives 0..bound-1; a
    * bound of 0 throws ArithmeticException.
    */
   public static int randomInt(int bound) {
      return Math.abs(random.nextInt() % bound);
   }

   /**
    * The switch acts on the screen being entered, before clearLayout and refreshLayout run around
    * the state change. In gameMode 2, entering screen 4 stores pendingLength at save byte 22, the
    * value onDataLoaded compares later downloads against.
    */
   public final void setScreen(int screen) {
      switch(screen) {
      case 3:
         updateSectors();
         setSector(0);
         onExit();
         break;
      case 4:
         if (gameMode == 2) {
            writeInt(saveData, 22, pendingLength);
         }

         setLabels(-1, -1);
         break;
      case 5:
         onShow();
         break;
      case 6:
         setLabels(-1, -1);
      }

      clearLayout();
      screenState = screen;
      refreshLayout();
   }

   /**
    * Wraps: count goes to 0 and -1 goes to count-1. Any other out-of-range
    * value is returned unchanged.
    */
   public static int wrapIndex(int index, int count) {
      if (index >= count) {
         index = 0;
      }

      if (index < 0) {
         index = count - 1;
      }

      return index;
   }

   /**
    * Every layout in this class assumes a 240 by 320 screen.
    */
   public static void clearScreen(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 320);
   }

   /**
    * Adds 270 and removes whole turns while the angle is above 360, so sinFixed receives a value
    * in its expected 0..360 range for inputs from 0 up.
    */
   public static int cosDegrees(int degrees) {
      degrees += 270;

      for(; degrees > 360; degrees -= 360) {
      }

      return sinFixed(degrees);
   }

   /**
    * Folds the angle into 0..90 by symmetry; angles up to 180 keep a positive sign, larger ones a
    * negative one.
    */
   public static int sinFixed(int degrees) {
      boolean pos = degrees <= 180;
      if (degrees > 90) {
         if (degrees < 270) {
            if (degrees < 180) {
               degrees = 180 - degrees;
            } else {
               degrees -= 180;
            }
         } else {
            degrees = 360 - degrees;
         }
      }

      // Taylor series on a fixed-point angle in radians
      int x = degrees * 804 / 180;
      // x is radians scaled by 256, and each term is rescaled back to that scale. For 90 degrees:
      // x = 402, x3 = 991, x*x>>8 = 631, so 402 - 165 + 20 = 257, meaning a full sine is about
      // 256.
      int x3 = x * x * x >> 16;
      int result = x + (-x3 / 6 + (x3 * (x * x >> 8) / 120 >> 8));
      return pos ? result : -result;
   }

   /**
    * Both helpers use 16.16 fixed point: the product drops 16 fraction bits afterwards, and
    * divFixed shifts the dividend up first so the quotient keeps them; a zero divisor throws
    * ArithmeticException.
    */
   public static long mulFixed(long a, long b) {
      return a * b >> 16;
   }

   public static long divFixed(long a, long b) {
      return (a << 16) / b;
   }

   public final int[] interpolate(int[] a, int[] b, int percent) {
      return interpolatePoint(a[0], a[1], b[0], b[1], percent);
   }

   public static int[] interpolatePoint(int x1, int y1, int x2, int y2, int percent) {
      // Percent 0 gives the first point and 100 the second; division truncates toward zero, so
      // (0,0) to (10,-10) at 25 gives (2,-2).
      return new int[]{x1 + percent * (x2 - x1) / 100, y1 + percent * (y2 - y1) / 100};
   }

   /**
    * Reads x at points[start] and y at points[start + 2], writing the moved pair back to the same
    * two cells.
    */
   public final void interpolateInPlace(int[] points, int start, int[] target, int percent) {
      int[] result = interpolatePoint(points[start], points[start + 2], target[0], target[1], percent);
      points[start] = result[0];
      points[start + 2] = result[1];
   }

   /**
    * Weights c1 by percent and c2 by 256 - percent per channel, then drops 8 bits. Blending
    * 0xFF0000 with 0 at 128 gives a red sum of 32640, which ends as 0x7F0000.
    */
   public static int blendColor(int c1, int c2, int percent) {
      int inverse = 256 - percent;
      int r = 0xff0000 & percent * ((c1 & 0xff0000) >> 16) + inverse * ((c2 & 0xff0000) >> 16) << 8;
      int g = 0xff00 & percent * ((c1 & 0xff00) >> 8) + inverse * ((c2 & 0xff00) >> 8);
      int b = percent * (c1 & 255) + inverse * (c2 & 255) >> 8;
      return r + g + b;
   }

   public static int averageColor(int c1, int c2) {
      // Halving each channel before masking with 0x7F7F7F stops bits crossing into the next
      // channel; odd low bits are lost, so 0x010101 with itself gives 0.
      return (c1 >> 1 & 8355711) + (c2 >> 1 & 8355711);
   }

   /**
    * For 1234567: length 7, a comma goes in at 4 giving 1,234 style 1234,567, then i becomes 7,
    * which is under the new length 8, so another goes in at 1, giving 1,234,567.
    */
   public static String formatNumber(int n) {
      StringBuffer buffer = new StringBuffer(Integer.toString(n));
      int i = 3;

      // each inserted comma lengthens the buffer by one
      while(i < buffer.length()) {
         buffer.insert(buffer.length() - i, ',');
         i += 4;
      }

      return buffer.toString();
   }

   /**
    * Bounds are inclusive and all sprites share one position and transform.
    */
   public static void paintSpriteRange(Graphics graphics, ImageSprite[] sprites, int from, int to, int x, int y, int transform) {
      for(int i = from; i <= to; ++i) {
         sprites[i].draw(graphics, x, y, transform);
      }

   }

   /**
    * Big-endian: the lowest byte lands at offset + 3, so 20 becomes 0, 0, 0, 20.
    */
   public static void writeInt(byte[] bytes, int offset, int value) {
      for(int i = 3; i >= 0; --i) {
         bytes[offset + i] = (byte)(value & 255);
         value >>= 8;
      }

   }

   /**
    * Big-endian over length bytes, each masked with 255 so a negative byte adds only its 8 bits;
    * 0x01, 0x2C with length 2 read as 300, and a 4-byte read with a high first byte is negative.
    */
   public static int readInt(byte[] bytes, int offset, int length) {
      int result = 0;

      for(int i = 0; i < length; ++i) {
         result <<= 8;
         result |= bytes[offset + i] & 255;
      }

      return result;
   }

   public final int readIntAt(byte[] bytes, int offset) {
      return readInt(bytes, offset, 4);
   }

   /**
    * The cast keeps the sign, so bytes 0xFF, 0xFE read as -2.
    */
   public final short readShortAt(byte[] bytes, int offset) {
      return (short)readInt(bytes, offset, 2);
   }

   public static void playSound(int index) {
      sound.queuePlayer(index);
   }

   /**
    * Row-major; each row must already hold at least cols entries. Returns the offset after 2 *
    * rows * cols bytes so reads can be chained.
    */
   public final int readShortGrid(short[][] grid, int rows, int cols, byte[] bytes, int offset) {
      for(int r = 0; r < rows; ++r) {
         for(int c = 0; c < cols; ++c) {
            grid[r][c] = readShortAt(bytes, offset);
            offset += 2;
         }
      }

      return offset;
   }

   /**
    * Fills the whole of target from source starting at offset and returns the next unread offset.
    */
   public static int copyBytes(byte[] source, byte[] target, int offset) {
      for(int i = 0; i < target.length; ++i) {
         target[i] = source[offset];
         ++offset;
      }

      return offset;
   }

   /**
    * Fills the whole array, two bytes per value, returning the next unread offset.
    */
   public final int readShorts(byte[] bytes, short[] values, int offset) {
      for(int i = 0; i < values.length; ++i) {
         values[i] = readShortAt(bytes, offset);
         offset += 2;
      }

      return offset;
   }

   /**
    * Fills the whole array, four bytes per value, returning the next unread offset.
    */
   public final int readInts(byte[] bytes, int[] values, int offset) {
      for(int i = 0; i < values.length; ++i) {
         values[i] = readIntAt(bytes, offset);
         offset += 4;
      }

      return offset;
   }

   /**
    * The block 1 check runs only while no earlier failure is recorded.
    */
   public final void verifySaveSlot() {
      if (!saveError) {
         saveError |= !verifyBlock(1, saveData);
      }

   }

   /**
    * Verifies the header block, then stores the flag at save byte 8 (0 when dropGame is true).
    * The save slot is re-verified only when that byte actually changes and store asks for it.
    * saveError is sticky once set.
    */
   public final void writeSave(boolean dropGame, boolean store) {
      if (!saveError) {
         saveError |= !verifyBlock(0, saveHeader);
      }

      if (saveData != null) {
         byte previous = saveData[8];
         byte current = (byte)(dropGame ? 0 : 1);
         saveData[8] = current;
         if (previous != current && store) {
            verifySaveSlot();
         }
      }

   }

   /**
    * Runs onUpdated, then writeSave(true, false) on the old record, which zeroes its byte 8
    * without re-verifying. The new record has byte 1 at -1, so refreshWheel rolls a fresh look
    * through buildWheel; byte 9 is 1 and the int at 10 is 20. With reload true, the wheel and
    * sector entry 0 are rebuilt at once.
    */
   public final void resetGame(boolean reload) {
      onUpdated();
      writeSave(true, false);
      saveData = new byte[saveLength];

      for(int i = 0; i < saveLength; ++i) {
         saveData[i] = 0;
      }

      saveData[1] = -1;
      saveData[9] = 1;
      started = true;
      writeInt(saveData, 10, 20);
      saveData[7] = (byte)(saveError ? 0 : 1);
      if (!saveError) {
         verifySaveSlot();
      }

      if (reload) {
         refreshWheel();
         updateSectors();
      }

   }

   public static void requestExit() {
      exitRequested = true;
   }

   /**
    * A negative byte 1 means no stored look. The stored path fills wheelSprites[0] but not
    * wheelState[0], which is why setSectorType and advanceSectors read contestant 0's side from
    * save byte 0.
    */
   public final void refreshWheel() {
      if (saveData[1] >= 0) {
         wheelSprites[0] = buildSprites(saveData[0], saveData[3], saveData[1], saveData[5], saveData[4], saveData[2], saveData[6] == 1);
         setSectorBits(0, saveData[0] == playerSide ? 1025 : 1024, 0);
      } else {
         wheelSprites[0] = buildWheel(0);
      }

   }

   /**
    * Channels are scaled to 0..65280 and hue runs 0..65536 per turn, with 21845 and 43690 a third
    * and two thirds. Grey gives null. Pure red: max equals r and g equals b, so h = 0, l = 32640,
    * s = divFixed(65280, 65280) = 65536.
    */
   public static long[] rgbToHsl(byte[] bytes) {
      long r = (bytes[0] & 255) << 8;
      long g = (bytes[1] & 255) << 8;
      long b = (bytes[2] & 255) << 8;
      long max = Math.max(r, Math.max(g, b));
      long min = Math.min(r, Math.min(g, b));
      if (max == min) {
         return null;
      } else {
         long h;
         if (max == r) {
            if (g >= b) {
               h = 10922L * (g - b) / (max - min);
            } else {
               h = 10922L * (g - b) / (max - min) + 65536L;
            }
         } else if (max == g) {
            h = 10922L * (b - r) / (max - min) + 21845L;
         } else {
            h = 10922L * (r - g) / (max - min) + 43690L;
         }

         long l = max + min >> 1;
         long s;
         if (l <= 32768L) {
            s = divFixed(max - min, l << 1);
         } else {
            s = divFixed(max - min, 131072L - (l << 1));
         }

         return new long[]{h, s, l};
      }
   }

   /**
    * q and p are the high and low channel levels; each channel's hue is offset by a third of a
    * turn and wrapped into 0..65536, then rises over the first sixth (393216 is 6 in 16.16), stays
    * at q to one half, falls to two thirds and stays at p after. For (0, 65536, 32640): q = 65280,
    * p = 0, giving bytes 255, 0, 0.
    */
   public static byte[] hslToRgb(long h, long s, long l) {
      long q;
      if (l < 32768L) {
         q = mulFixed(l, 65536L + s);
      } else {
         q = l + s - mulFixed(l, s);
      }

      long p = mulFixed(131072L, l) - q;
      long[] color = new long[]{h + 21845L, h, h - 21845L};

      for(int i = 0; i < 3; ++i) {
         if (color[i] < 0L) {
            color[i] += 65536L;
         } else if (color[i] > 65536L) {
            color[i] -= 65536L;
         }
      }

      byte[] bytes = new byte[3];

      for(int i = 0; i < 3; ++i) {
         if (color[i] < 10922L) {
            color[i] = p + mulFixed(q - p, mulFixed(393216L, color[i]));
         } else if (color[i] < 32768L) {
            color[i] = q;
         } else if (color[i] < 43690L) {
            color[i] = p + mulFixed(q - p, mulFixed(43690L - color[i], 393216L));
         } else {
            color[i] = p;
         }

         bytes[i] = (byte)(color[i] >> 8);
      }

      return bytes;
   }

   /**
    * Walks RGB triples from index 3 while i <= length - start, leaving grey triples as they are. A
    * hue shift of 90 degrees adds 16384. Negative saturation or lightness shifts scale toward 0;
    * positive ones move that percent of the way to 65536, so s 32768 with +50 becomes 49152.
    */
   public final void shiftHue(byte[] bytes, int start, int hueShift, int satShift, int lightShift) {
      for(int i = 3; i <= bytes.length - start; i += 3) {
         byte[] pixel = new byte[]{bytes[i], bytes[i + 1], bytes[i + 2]};
         long[] hsl = rgbToHsl(pixel);
         if (hsl != null) {
            hsl[0] += hueShift * 65536 / 360;
            if (hsl[0] < 0L) {
               hsl[0] += 65536L;
            } else if (hsl[0] > 65536L) {
               hsl[0] -= 65536L;
            }

            if (satShift < 0) {
               hsl[1] = hsl[1] * (100 + satShift) / 100L;
            } else {
               hsl[1] += (65536L - hsl[1]) * satShift / 100L;
            }

            if (lightShift < 0) {
               hsl[2] = hsl[2] * (100 + lightShift) / 100L;
            } else {
               hsl[2] += (65536L - hsl[2]) * lightShift / 100L;
            }

            byte[] converted = hslToRgb(hsl[0], hsl[1], hsl[2]);
            bytes[i] = converted[0];
            bytes[i + 1] = converted[1];
            bytes[i + 2] = converted[2];
         }
      }

   }

   /**
    * Stretches the byte values so low maps to 0 and high to 255; between them, with 50 and 200, a
    * 125 becomes 75 * 255 / 150 = 127. A span of 0 leaves the bytes untouched, so
    * loadFrameSprite's 0, 0 keeps the data as loaded.
    */
   public static void thresholdBytes(byte[] bytes, int start, int end, int low, int high, int range) {
      int span = high - low;
      if (span != 0) {
         for(int i = start; i < end; ++i) {
            int value = bytes[i] & 255;
            if (value <= low) {
               bytes[i] = 0;
            } else if (value >= high) {
               bytes[i] = -1;
            } else {
               bytes[i] = (byte)((value - low) * 255 / span);
            }
         }

      }
   }

   /**
    * Recolors and thresholds the bytes as loaded, then runs unscrambleBytes, then builds the
    * sprites; the data and image id bases differ by side.
    */
   public final ImageSprite[] buildSpriteSet(int side, int index, int hue, int sat, int light, int lowThreshold, int highThreshold, int range) {
      int code = side == playerSide ? 4119 : 4112;
      int base = side == playerSide ? 4149 : 4142;
      byte[] data = loadData(base + index);
      shiftHue(data, 4, hue, sat, light);
      thresholdBytes(data, 3, data.length - 4, lowThreshold, highThreshold, range);
      unscrambleBytes(data);
      return buildImageSprites(code + index, data);
   }

   /**
    * Same steps as buildSpriteSet, but the last 55 bytes are kept out of recoloring and
    * thresholding, and the ids come from another pair of bases.
    */
   public final ImageSprite[] buildAltSpriteSet(int side, int index, int hue, int sat, int light, int lowThreshold, int highThreshold, int range) {
      int code = side == playerSide ? 4131 : 4126;
      int imageId = side == playerSide ? 4101 : 4096;
      byte[] data = loadData(code + index);
      shiftHue(data, 55, hue, sat, light);
      thresholdBytes(data, 3, data.length - 55, lowThreshold, highThreshold, range);
      unscrambleBytes(data);
      return buildImageSprites(imageId + index, data);
   }

   /**
    * Redraws until the value differs from column in rows 0..count-1; after a redraw the scan still
    * finishes, then a full rescan follows. With count 0 the first draw is returned, and a free
    * value exists only while fewer than limit distinct values are taken.
    */
   public static int pickUniqueValue(int count, int column, int limit) {
      int value = randomInt(limit);
      boolean dup = true;

      while(dup) {
         dup = false;

         for(int i = 0; i < count; ++i) {
            if (wheelState[i][column] == value) {
               dup = true;
               value = randomInt(limit);
            }
         }
      }

      return value;
   }

   /**
    * Rolls a random wheel look for the contestant at index. The frame, the bottom index and the
    * bottom type are kept distinct from the lower-numbered contestants. Only contestant 0 is
    * written into the save bytes 0..6, which refreshWheel reads back.
    */
   public final ImageSprite[] buildWheel(int index) {
      // Frame (0..6), bottom index (0..4) and bottom type (0..11) are drawn unique against earlier
      // rows; side, top index, frame type and top enable are plain draws.
      int side = randomInt(2);
      int frame = pickUniqueValue(index, 4, 7);
      int bottomIndex = pickUniqueValue(index, 3, 5);
      int topIndex = randomInt(3);
      int frameType = randomInt(5);
      int bottomType = pickUniqueValue(index, 6, 12);
      int topEnable = randomInt(2);
      if (index == 0) {
         saveData[3] = (byte)frame;
         saveData[1] = (byte)bottomIndex;
         saveData[5] = (byte)topIndex;
         saveData[6] = (byte)topEnable;
         saveData[4] = (byte)frameType;
         saveData[2] = (byte)bottomType;
         saveData[0] = (byte)side;
      }

      wheelState[index][2] = side;
      wheelState[index][3] = bottomIndex;
      wheelState[index][4] = frame;
      wheelState[index][5] = topIndex;
      wheelState[index][7] = frameType;
      wheelState[index][6] = bottomType;
      wheelState[index][8] = topEnable;
      setSectorBits(0 + index, side == playerSide ? 1025 : 1024, 0);
      return buildSprites(side, frame, bottomIndex, topIndex, frameType, bottomType, topEnable != 0);
   }

   /**
    * The three loaders fill every slot: 0..1 frame, 2..3 the top pair, 4..20 or 4..21 the rest of
    * the top, and 21..47 or 22..50 the bottom.
    */
   public final ImageSprite[] buildSprites(int side, int frame, int bottomIndex, int topIndex, int frameType, int bottomType, boolean topEnable) {
      int count;
      if (side == playerSide) {
         count = 48;
      } else {
         count = 51;
      }

      ImageSprite[] sprites = new ImageSprite[count];
      loadTopSprites(sprites, side, topIndex, topEnable);
      loadFrameSprite(sprites, side, frame, frameType);
      loadBottomSprites(sprites, side, bottomIndex, bottomType);
      return sprites;
   }

   public static void copyArray(Object[] source, int srcStart, Object[] target, int dstStart, int dstEnd) {
      // dstEnd is inclusive, so copyArray(set, 3, sprites, 4, 20) moves 17 sprites.
      System.arraycopy(source, srcStart, target, dstStart, dstEnd - dstStart + 1);
   }

   /**
    * Slots 2 and 3 take the set's first two sprites when enabled; otherwise both hold set[2].
    */
   public final void loadTopSprites(ImageSprite[] sprites, int side, int index, boolean topEnable) {
      int srcId;
      int count;
      if (side == playerSide) {
         srcId = 4109;
         count = 20;
      } else {
         srcId = 4106;
         count = 21;
      }

      ImageSprite[] set = loadSpriteSet(srcId + index);
      copyArray(set, 3, sprites, 4, count);
      if (topEnable) {
         copyArray(set, 0, sprites, 2, 3);
      } else {
         for(int i = 2; i <= 3; ++i) {
            sprites[i] = set[2];
         }
      }

   }

   public final void loadFrameSprite(ImageSprite[] sprites, int side, int index, int type) {
      // The cellShapes row for type gives hue, saturation and lightness shifts; only the first two
      // built sprites are kept.
      short[] palette = cellShapes[type];
      ImageSprite[] src = buildSpriteSet(side, index, palette[0], palette[1], palette[2], 0, 0, 0);
      copyArray(src, 0, sprites, 0, 1);
   }

   public final void loadBottomSprites(ImageSprite[] sprites, int side, int index, int type) {
      int offset;
      int end;
      if (side == playerSide) {
         offset = 21;
         end = 47;
      } else {
         offset = 22;
         end = 50;
      }

      // Row side * 12 + type holds hue, saturation and lightness shifts plus the low and high
      // thresholds; side 1 with type 3 uses row 15.
      short[] palette = wheelPositions[side * 12 + type];
      ImageSprite[] src2 = buildAltSpriteSet(side, index, palette[0], palette[1], palette[2], palette[3], palette[4], 0);
      copyArray(src2, 0, sprites, offset, end);
   }

   /**
    * Level layout: raw[0] is the sector-record count, then 9 bytes per record, then the sector
    * table at 4 bytes per entry until the end. Only the first count*9 bytes of sectorRecords are
    * filled from raw.
    */
   public final void loadLevel(int index) {
      byte[] raw = readLevelData(index);
      int recordCount = raw[0];
      sectorRecords = new byte[recordCount * 9 * 9];

      for(int i = 1; i < recordCount * 9 + 1; ++i) {
         sectorRecords[i - 1] = raw[i];
      }

      int offset = recordCount * 9 + 1;
      sectorData = new byte[raw.length - 1 - recordCount * 9];

      for(int i = offset; i < raw.length; ++i) {
         sectorData[i - offset] = raw[i];
      }

      // Extended format puts a 4-byte entry at position 5 (bytes 20..23) and moves later entries
      // up by one, which setSector offsets and handleSelect checks for on sector 0. The entry has
      // kind 0 and argument 9, so selecting it opens sector 9, and its flags 3 include bit 1, so
      // it is drawn and navigable. The table needs at least 20 bytes.
      if (extendedFormat) {
         byte[] expanded = new byte[sectorData.length + 4];

         for(int i = 0; i < 20; ++i) {
            expanded[i] = sectorData[i];
         }

         expanded[20] = -84;
         expanded[21] = 0;
         expanded[22] = 9;
         expanded[23] = 3;

         for(int i = 24; i < sectorData.length + 4; ++i) {
            expanded[i] = sectorData[i - 4];
         }

         sectorData = expanded;
      }

   }

   /**
    * Layouts 1, 5, 6 and 7 drop by 18 when the current record's title byte is above 0, e.g. y 138
    * becomes 156 and height 145 becomes 127; currentIndex must already be set.
    */
   public static void setPanelLayout(int type) {
      switch(type) {
      case 0:
      case 2:
         panelX = 22;
         panelY = 213;
         panelTextWidth = 198;
         panelHeight = 54;
         break;
      case 1:
      case 5:
      case 6:
      case 7:
         panelX = 22;
         panelY = 138;
         panelTextWidth = 196;
         panelHeight = 145;
         panelExtraX = 120;
         panelExtraY = 134;
         if (sectorRecords[currentIndex * 9 + 0] > 0) {
            panelY += 18;
            panelHeight -= 18;
         }

         if (type == 7) {
            panelTextWidth = 106;
         }
         break;
      case 3:
      case 4:
         panelX = 42;
         panelY = 129;
         panelTextWidth = 157;
         panelHeight = 64;
         panelExtraX = 120;
         panelExtraY = 132;
      }

   }

   /**
    * Reads the 9-byte sector record at index*9. Byte 0 is the title, 1 the type, 2 and 3 the first
    * and last sector entries, 4 the packed soft-key labels, and 5..8 the command numbers of the
    * left soft key, the right soft key, the clear key and fire.
    */
   public final void setSector(int index) {
      if (index != 29) {
         bonusMode = false;
      }

      refreshLayout();
      frameTimer = 0;
      int offset = index * 9;
      currentIndex = index;
      sectorTitle = sectorRecords[offset];
      // In extended format, records whose type is not 1, 2 or 4 move their bounds by one to step
      // over the inserted entry. Record 0 keeps its first entry and only extends its last, so
      // first 0 and last 6 cover entries 0..7 including the insert.
      if (extendedFormat && sectorRecords[offset + 1] != 2 && sectorRecords[offset + 1] != 1 && sectorRecords[offset + 1] != 4) {
         if (index == 0) {
            sectorFirst = sectorRecords[offset + 2];
         } else {
            sectorFirst = sectorRecords[offset + 2] + 1;
         }
      } else {
         sectorFirst = sectorRecords[offset + 2];
      }

      sectorStart = sectorFirst;
      if (extendedFormat && sectorRecords[offset + 1] != 2 && sectorRecords[offset + 1] != 1 && sectorRecords[offset + 1] != 4) {
         sectorLast = sectorRecords[offset + 3] + 1;
      } else {
         sectorLast = sectorRecords[offset + 3];
      }

      sectorType = sectorRecords[offset + 1];
      leftSoftAction = sectorRecords[offset + 5];
      // In bonus mode, the left soft key's action is forced to 100. handleCommand does not treat
      // 100 as a sector and has no case for it, so nothing happens.
      if (bonusMode) {
         leftSoftAction = 100;
      }

      rightSoftAction = sectorRecords[offset + 6];
      clearAction = sectorRecords[offset + 7];
      fireAction = sectorRecords[offset + 8];
      // Panel sizes must be set before onSectorChanged, which may lay out text against them.
      setPanelLayout(sectorType);
      int info = sectorRecords[offset + 4];
      int leftLabel = (info & 240) >> 4;
      int rightLabel = info & 15;
      if (bonusMode) {
         setLabels(-1, rightLabel);
      } else {
         setLabels(leftLabel, rightLabel);
      }

      onSectorChanged();
      if (sectorType == 7) {
         lastSectorLimit = 1;
      }

      // Entering sector 1 clears save byte 8, and updateSectors then turns entry 0 back into kind
      // 2.
      if (index == 1) {
         saveData[8] = 0;
         updateSectors();
      }

      scrollMode = sectorType == 1 || sectorType == 4 || sectorType == 5 || sectorType == 6 || sectorType == 2;
   }

   /**
    * Returns the next entry after start up to sectorLast whose flags byte shares a bit with mask,
    * or start itself when none does; with bit 1 set on entry 4 but not 3, a call from 2 returns 4.
    */
   public static int nextSectorFrom(int start, int mask) {
      int result = start;

      do {
         ++start;
         if (start > sectorLast) {
            return result;
         }
      } while((sectorData[start * 4 + 3] & mask) == 0);

      return start;
   }

   /**
    * Mirror of nextSectorFrom, scanning down to sectorFirst.
    */
   public static int prevSectorFrom(int start, int mask) {
      int result = start;

      do {
         --start;
         if (start < sectorFirst) {
            return result;
         }
      } while((sectorData[start * 4 + 3] & mask) == 0);

      return start;
   }

   public final void handleCommand(int action, boolean backPressed, boolean toggleHeld) {
      // Actions below 100 only change the sector, since no case of the switch matches them.
      if (action < 100) {
         setSector(action);
      }

      switch(action) {
      case 101:
         handleSelect();
         break;
      case 102:
         // On screen 5 this stores save byte 8 as 1 and re-verifies if it changed; the
         // updateSectors inside setScreen(3) then points entry 0 at sector 7.
         if (screenState == 5) {
            writeSave(false, true);
         }

         setScreen(3);
         break;
      case 103:
         resetGame(true);
         setSector(3);
         break;
      case 104:
         onReset();
         break;
      case 105:
      case 106:
         // When the action came from a held toggle key (toggleHeld is true), the sound choice is
         // ignored.
         if (toggleHeld) {
            return;
         }

         sound.setEnabled(action == 105);
         playSound(8);
         if (saveError) {
            setSector(20);
         } else {
            setSector(0);
         }
         break;
      case 107:
         if (exitRequested) {
            verifySaveSlot();
         }

         exitRequested = false;
         // The clear key or a held toggle returns to the main or options sector instead of resuming
         // the previous mode, and leaves started set.
         if (backPressed || toggleHeld) {
            if (lastMode == 3) {
               setSector(3);
            } else {
               setSector(0);
            }

            return;
         }

         started = false;
         setSector(lastMode);
         break;
      case 108:
         showResult();
         break;
      case 109:
         setSector(22);
         urlMode = 0;
         urlModeCopy = urlMode;
         break;
      case 111:
         setSector(22);
         urlMode = urlModeCopy;
         break;
      case 112:
         setSoundState(true, false);
         break;
      case 113:
         // Restores the counters to their fresh-game values and falls into 114, which opens screen
         // 4.
         saveData[9] = 1;
         writeInt(saveData, 10, 20);
         writeInt(saveData, 14, 0);
         writeInt(saveData, 18, 0);
         puzzlesPlayed = 0;
         puzzlesSolved = 0;
         saveData[18] = 0;
         hintTimer = 20;
         saveData[8] = 0;
         verifySaveSlot();
      case 114:
         setScreen(4);
      }

   }

   /**
    * Actions 15..22 edit one save byte and reload only the sprite part it affects; wrapIndex makes
    * frame 6 plus 1 go to 0 and 0 minus 1 go to 6. Any edit calls requestExit, and action 15
    * rebuilds the whole array because the side sets its length.
    */
   public final void handleAction(int action, int delta) {
      boolean changed = true;
      switch(action) {
      case 15:
         saveData[0] = (byte)(1 - saveData[0]);
         refreshWheel();
         break;
      case 16:
         saveData[5] = (byte)wrapIndex(saveData[5] + delta, 3);
         loadTopSprites(wheelSprites[0], saveData[0], saveData[5], saveData[6] != 0);
         break;
      case 17:
         saveData[3] = (byte)wrapIndex(saveData[3] + delta, 7);
         loadFrameSprite(wheelSprites[0], saveData[0], saveData[3], saveData[4]);
         break;
      case 18:
         saveData[1] = (byte)wrapIndex(saveData[1] + delta, 5);
         loadBottomSprites(wheelSprites[0], saveData[0], saveData[1], saveData[2]);
         break;
      case 19:
         saveData[2] = (byte)wrapIndex(saveData[2] + delta, 12);
         loadBottomSprites(wheelSprites[0], saveData[0], saveData[1], saveData[2]);
         break;
      case 20:
         saveData[4] = (byte)wrapIndex(saveData[4] + delta, 5);
         loadFrameSprite(wheelSprites[0], saveData[0], saveData[3], saveData[4]);
         break;
      case 21:
         saveData[6] = (byte)(1 - saveData[6]);
         loadTopSprites(wheelSprites[0], saveData[0], saveData[5], saveData[6] != 0);
         break;
      case 22:
         wheelSprites[0] = buildWheel(0);
         break;
      default:
         changed = false;
      }

      if (changed) {
         requestExit();
      }

   }

   public final void handleSelect() {
      if (canSelect()) {
         // Each entry is value, kind, argument and flags; the kind chooses the reaction and the
         // argument is a sector number for kind 0.
         int offset = sectorStart * 4;
         byte kind = sectorData[offset + 1];
         byte arg = sectorData[offset + 2];
         if (currentIndex == 0 && sectorStart == 5 && extendedFormat) {
            sectorSpecial = true;
         } else {
            sectorSpecial = false;
         }

         switch(kind) {
         case 0:
            setSector(arg);
            break;
         case 1:
            sound.setEnabled(!sound.isEnabled());
            break;
         case 2:
            // While started, the sector 25 route records lastMode 1 and exitRequested, which
            // command 107 later reads.
            if (started) {
               setSector(25);
               lastMode = 1;
               exitRequested = true;
            } else if (saveData[8] > 0) {
               setSector(26);
            } else {
               setSector(1);
            }
            break;
         case 3:
            gameMode = 0;
            lastSectorLimit = 3;
            setSector(2);
            break;
         case 4:
            saveData[8] = 0;
            gameMode = 2;
            lastSectorLimit = 1;
            setSector(22);
            urlMode = 1;
            urlModeCopy = urlMode;
            break;
         case 5:
            saveData[8] = 0;
            gameMode = 3;
            lastSectorLimit = 1;
            showResult();
            break;
         // Kind 10 falls into 7..9, so hintIndex becomes 3 after gameMode and lastSectorLimit are
         // set.
         case 10:
            gameMode = 0;
            lastSectorLimit = 1;
         case 7:
         case 8:
         case 9:
            saveData[8] = 0;
            hintIndex = kind - 7;
            showResult();
            break;
         case 11:
            setSector(6);
            if (started) {
               requestExit();
            }

            lastMode = 3;
            break;
         case 12:
            onReset();
            break;
         case 15:
         case 16:
         case 17:
         case 18:
         case 19:
         case 20:
         case 21:
         case 22:
            // Kinds 15..22 go to handleAction with a step of 1.
            this.handleAction(kind, 1);
         default:
            break;
         }

      }
   }

   public final void showResult() {
      if (hintTimer > 0) {
         setSector(19);
      } else {
         setSector(21);
      }

   }

   /**
    * The 32 bytes from 82 become the query string through the platform default charset; a zero
    * first byte sends the literal NULL instead. Only urlMode 0 and 1 send a request.
    */
   public final void openUrl() {
      urlInfo = null;
      String hexDigits = null;
      if (saveData[82] == 0) {
         hexDigits = "NULL";
      } else {
         hexDigits = new String(saveData, 82, 32);
      }

      if (urlMode == 0) {
         this.downloadUrl("http://puzzle-server.example/PuzzleServer/Wheel2008.php?SN=" + hexDigits + "&BKT=" + 10, null);
      } else if (urlMode == 1) {
         this.downloadUrl("http://puzzle-server.example/PuzzleServer/Wheel2008.php?SN=" + hexDigits + "&BKT=" + 0 + "&GOTD=" + 1, null);
      }

   }

   /**
    * Up, down, left and right fire on a press, or auto-repeat once held longer than the threshold
    * in milliseconds of idleTime. Any firing resets idleTime, so repeats come every threshold ms.
    */
   public final void updateGame() {
      // With threshold 400 and 50 ms frames, idleTime is tested before it grows, so a held key
      // first repeats at 450 ms, then every 450 ms.
      int threshold;
      if (scrollMode) {
         threshold = 150;
      } else {
         threshold = 400;
      }

      frameTimer += frameDelta;
      boolean up = wasPressed((byte)UP) || isHeld((byte)UP) && idleTime > threshold;
      boolean down = wasPressed((byte)DOWN) || isHeld((byte)DOWN) && idleTime > threshold;
      boolean left = wasPressed((byte)LEFT) || isHeld((byte)LEFT) && idleTime > threshold;
      boolean right = wasPressed((byte)RIGHT) || isHeld((byte)RIGHT) && idleTime > threshold;
      idleTime += frameDelta;
      if (up || down || right || left) {
         idleTime = 0;
      }

      if (sectorType == 9 && urlReady && urlMode >= 0) {
         openUrl();
         urlMode = -1;
      }

      if (onNavigate(up, down, left, right)) {
         return;
      }

      if (!isInputEnabled()) {
         return;
      }

      // Key 15 held is passed only to right soft key commands, where it blocks the sound choice
      // and turns 107 into a return.
      boolean toggleHeld = isHeld((byte)15);
      if (wasPressed((byte)4)) {
         // On sector 16 the clear key ends the frame's input, skipping soft keys, fire and
         // scrolling.
         if (currentIndex == 16) {
            return;
         }

         this.handleCommand(clearAction, true, false);
      }

      if (isLeftSoftPressed(false)) {
         this.handleCommand(leftSoftAction, false, false);
      } else if (isRightSoftPressed()) {
         this.handleCommand(rightSoftAction, false, toggleHeld);
      } else if (wasPressed((byte)FIRE) && fireAction != 100) {
         this.handleCommand(fireAction, false, false);
      } else if (wasPressed((byte)FIRE) && !scrollMode) {
         this.handleSelect();
      }

      if (scrollMode) {
         if (up) {
            scrollList(true);
            return;
         }

         if (down) {
            scrollList(false);
         }
      }

   }

   /**
    * Rewrites entry 0's kind and argument: with save byte 8 above 0 it becomes kind 0 pointing at
    * sector 7, otherwise kind 2, which handleSelect routes by started and byte 8.
    */
   public final void updateSectors() {
      if (saveData[8] > 0) {
         sectorData[1] = 0;
         sectorData[2] = 7;
      } else {
         sectorData[1] = 2;
      }

   }

   /**
    * Rescans from the start after each replacement, so "LSK or LSK" with "Menu" gives "Menu or
    * Menu".
    */
   public static final String replaceAll(String text, String target, String replacement) {
      int index;
      for(; (index = text.indexOf(target)) != -1; text = (new StringBuffer()).append(text.substring(0, index)).append(replacement).append(text.substring(index + target.length())).toString()) {
         ;
      }

      return text;
   }

   /**
    * Index -1, 62 and 63 take baseText, urlInfo and a built about text; others come from getText.
    * Width is panelTextWidth minus 5, and 3 less for index 74, so 198 gives 193. The result must
    * have room for every line, and secondaryTexts is cleared so paintListItems centres the lines.
    */
   public final String[] wrapText(int startIndex, int endIndex, int lines) {
      secondaryTexts = null;
      String[] result = new String[lines];
      int count = 0;

      for(int index = startIndex; index <= endIndex; ++index) {
         String text;
         if (index == -1) {
            text = baseText;
         } else if (index == 63) {
            text = (new StringBuffer()).append(getText(103)).append("\n").append(getText(44)).append(" ").append(midlet.getAppProperty("MIDlet-Version")).toString();
         } else if (index == 62) {
            text = urlInfo;
         } else {
            text = getText(index);
         }

         if (index == 75) {
            text = replaceAll(text, "LSK", getText(83));
            text = replaceAll(text, "RSK", getText(84));
         }

         int length = text.length();
         int pos = 0;
         int end = 0;
         int extra = 0;
         if (index == 74) {
            extra = 3;
         }

         int maxWidth = panelTextWidth - 1 - 4 - extra;

         while(pos < length) {
            boolean newline = false;

            int width;
            char ch;
            // Adds widths until the sum passes the limit, leaving end just past the overflowing
            // character, or stops on a newline.
            for(width = 0; width <= maxWidth && end < length; ++end) {
               ch = text.charAt(end);
               if (ch == '\n') {
                  newline = true;
                  break;
               }

               width += charWidth(ch);
            }

            if (end < length && text.charAt(end) == ' ' && end > 0) {
               --end;
            }

            int breakAt;
            if (newline) {
               breakAt = end;
            } else if (end == length) {
               breakAt = length - 1;
            } else {
               // Prefers the last space at or before end, or a period before end so it stays on
               // the line; no candidate breaks at end, and a candidate before pos breaks just
               // before end.
               breakAt = Math.max(text.lastIndexOf(32, end), text.lastIndexOf(46, end - 1));
               if (breakAt == -1) {
                  breakAt = Math.min(end, length - 1);
               } else if (breakAt < pos) {
                  breakAt = end - 1;
               }
            }

            // A newline break includes the newline in the substring for trim to remove, and the
            // next line starts after it.
            result[count] = text.substring(pos, breakAt + 1).trim();
            end = breakAt + 1;
            pos = end;
            ++count;
         }
      }

      lineCount = count;
      scrollOffset = 0;
      canScroll = false;
      return result;
   }

   /**
    * Scrolling down needs canScroll, which paintListItems sets only when the remaining lines
    * overflow the panel.
    */
   public static void scrollList(boolean up) {
      if (up) {
         if (scrollOffset > 0) {
            --scrollOffset;
         }
      } else if (scrollOffset < lineCount - 1 && canScroll) {
         ++scrollOffset;
      }

   }

   public final void paintList(Graphics graphics) {
      paintListItems(graphics, messages);
   }

   /**
    * Content taller than the panel is top-aligned and nudged 2 pixels left with a scroll bar;
    * shorter content is centred vertically. With secondary texts the left column is left-anchored
    * and the right one right-anchored at the panel's right edge.
    */
   public final void paintListItems(Graphics graphics, String[] items) {
      graphics.setClip(0, panelY, 240, panelHeight);
      int lineHeight = 0;
      int barX = 0;
      prepareSprites(backSprites);
      lineHeight = getLineHeight();
      int totalHeight = lineCount * lineHeight;
      int offset = panelHeight - totalHeight;
      int y = panelY;
      if (offset < 0) {
         barX = -2;
      } else {
         y = y + (offset >> 1);
      }

      int anchor = topCenterAnchor;
      int index = scrollOffset;

      for(int xOffset = 0; index < lineCount && y < panelY + panelHeight; ++index) {
         if (items[index] != null) {
            anchor = topCenterAnchor;
            if (secondaryTexts != null) {
               anchor = topLeftAnchor;
            }

            xOffset = 0;
            if (secondaryTexts == null) {
               xOffset = (panelTextWidth - 4) / 2 + 1;
            }

            drawText(graphics, items[index], panelX + barX + xOffset, y, anchor);
            if (secondaryTexts != null && secondaryTexts[index] != null) {
               anchor = topRightAnchor;
               drawText(graphics, secondaryTexts[index], panelX + barX + panelTextWidth, y, anchor);
            }
         }

         y += lineHeight;
      }

      canScroll = (lineCount - scrollOffset) * lineHeight > panelHeight;
      if (canScroll) {
         --index;
      }

      drawScrollBar(graphics);
      if (offset < 0) {
         int trackHeight = panelHeight - 1;
         int top = panelY + scrollOffset * trackHeight / lineCount;
         int bottom = panelY + index * trackHeight / lineCount;
         graphics.setColor(4474111);
         graphics.fillRect(panelX + panelTextWidth - 4, top, 3, bottom - top);
         graphics.setColor(11184810);
         graphics.drawRect(panelX + panelTextWidth - 4 - 1, panelY, 4, trackHeight);
      }

   }

   public static boolean isKeyDown(int mask) {
      return (keyPressedMask & mask) != 0;
   }

   public static boolean isKeyHeld(int mask) {
      return (keyHeldMask & mask) != 0;
   }

   /**
    * Guarded by running, so a second call does nothing; labels are saved before sector 5 replaces
    * them.
    */
   public final void pauseGame() {
      if (!running) {
         sound.stopPlayback();
         running = true;
         visible = true;
         saveLabels();
         setSector(5);
         onHide();
      }

   }

   public final void resumeGame() {
      if (running) {
         running = false;
         restoreLabels();
         // Setting bit 1 makes the next screen 5 paint see isKeyDown(1) with running false and
         // force a background redraw.
         keyPressedMask |= 1;
         WheelGameCanvas.playMusic(WheelGameCanvas.spinSpeed);
      }

   }

   public final String getSectorLabel(int index) {
      // Index 0 uses text 139; index 2 gives text 140 followed by 3.
      return index == 0 ? getText(139) : (new StringBuffer()).append(getText(140)).append(index + 1).toString();
   }

   /**
    * Resets the spin counter and stores the type. Types 0, 8, 10, 11, 12, 14 and 15 also set a
    * frame, and other types leave the current frame as it is.
    */
   public final void setSectorType(int index, short type) {
      spinCounters[index] = 0;
      wheelState[index][1] = type;
      int slot = 0 + index;
      int tab;
      if (index > 0) {
         if (wheelState[index][2] == playerSide) {
            tab = 1025;
         } else {
            tab = 1024;
         }
      } else {
         if (saveData[0] == playerSide) {
            tab = 1025;
         } else {
            tab = 1024;
         }
      }

      switch(type) {
      case 0:
         setSectorBits(slot, tab, 1 + randomInt(2));
         break;
      case 8:
         setSectorBits(slot, tab, 31);
         return;
      case 10:
         setSectorBits(slot, tab, 0);
         return;
      case 11:
         setSectorBits(slot, tab, 32);
         return;
      case 12:
         setSectorBits(slot, tab, 36);
         return;
      case 14:
         setSectorBits(slot, tab, 35);
         return;
      case 15:
         setSectorBits(slot, tab, 33 + randomInt(2));
         return;
      default:
         break;
      }

   }

   public final void resetSector(int index) {
      setSectorType(index, (short)0);
   }

   public final void resetAllSectors() {
      for(int i = 0; i < lastSectorLimit; ++i) {
         resetSector(i);
      }

   }

   public final void setAllSectorsPending() {
      for(int i = 0; i < lastSectorLimit; ++i) {
         setSectorType(i, (short)10);
      }

   }

   /**
    * Steps a contestant only when tickTimer returns false. Types 0 and 10 let at most one
    * contestant change per call. Without the fast flag the ranges are smaller, so type 1 then
    * stays in frames 1..4 and its switches to types 5, 2 or 3 need more than 5 steps. Types 8 and
    * 13 go to 10 and unknown types reset to 0.
    */
   public final void advanceSectors() {
      int changedA = 0;
      int changedB = 0;

      for(int i = 0; i < lastSectorLimit; ++i) {
         boolean waiting = !tickTimer(0 + i, frameDelta);
         int sector = 0;
         if (i == 0) {
            sector = saveData[0];
         } else {
            sector = wheelState[i][2];
         }

         int slot = 0 + i;
         int tab = 0;
         if (sector == playerSide) {
            tab = 1025;
         } else {
            tab = 1024;
         }

         boolean fast = spinCounters[i] > 5;
         if (waiting) {
            animate: {
               switch(wheelState[i][1]) {
               case 0:
                  if (changedB == 0) {
                     changedB = 1;
                     setSectorType(i, (short)(1 + randomInt(3)));
                  }
                  break animate;
               case 1: {
                  int base = fast ? randomInt(7) : randomInt(4);
                  setSectorBits(slot, tab, 1 + base);
                  if (base == 4) {
                     setSectorType(i, (short)5);
                  }

                  if (base == 5) {
                     setSectorType(i, (short)2);
                  }

                  if (base == 6) {
                     setSectorType(i, (short)3);
                  }
                  break animate;
               }
               case 2: {
                  int base = fast ? randomInt(4) : randomInt(2);
                  setSectorBits(slot, tab, 8 + base);
                  if (base == 2) {
                     setSectorType(i, (short)4);
                     break animate;
                  }

                  if (base == 3) {
                     setSectorType(i, (short)1);
                  }
                  break animate;
               }
               case 3: {
                  int base = fast ? randomInt(6) : randomInt(4);
                  setSectorBits(slot, tab, 12 + base);
                  if (base == 4) {
                     setSectorType(i, (short)1);
                     break animate;
                  }

                  if (base == 5) {
                     setSectorType(i, (short)7);
                  }
                  break animate;
               }
               case 4: {
                  int base = fast ? randomInt(4) : randomInt(3);
                  setSectorBits(slot, tab, 18 + base);
                  if (base == 3) {
                     setSectorType(i, (short)2);
                  }
                  break animate;
               }
               case 5:
                  // A plain break, used by type 5, leaves the switch but stays inside the
                  // labeled block, so the shared frames 22..26 below run. "break animate" skips
                  // them.
                  break;
               case 7: {
                  int base = fast ? randomInt(4) : randomInt(3);
                  setSectorBits(slot, tab, 27 + base);
                  if (base == 3) {
                     setSectorType(i, (short)3);
                  }
                  break animate;
               }
               case 8:
               case 13:
                  setSectorType(i, (short)10);
                  break animate;
               case 10:
                  if (changedA == 0 && randomInt(3) == 0) {
                     changedA = 1;
                     setSectorType(i, (short)(11 + randomInt(2)));
                  }
                  break animate;
               default:
                  resetSector(i);
                  break animate;
               }

               // type 5 continues here
               int base = fast ? randomInt(5) : randomInt(4);
               setSectorBits(slot, tab, 22 + base);
               if (base == 4) {
                  setSectorType(i, (short)1);
               }
            }

            // setSectorType zeroes the counter first, so a contestant that just changed type ends
            // this step at 1.
            spinCounters[i]++;
         }
      }

   }

   /**
    * Draws entries with flags bit 1 from sectorFirst until nextSectorFrom returns the same index.
    * Vertical centring counts every entry in the range, visible or not.
    */
   public final void paintSectors(Graphics graphics) {
      int lineHeight = 0;
      int previous = 0;
      int y = panelY;
      prepareSprites(backSprites);
      lineHeight = getLineHeight();
      int totalHeight = (sectorLast - sectorFirst + 1) * lineHeight;
      if (totalHeight < panelHeight) {
         y += panelHeight - totalHeight >> 1;
      }

      int index = sectorFirst;

      do {
         previous = index;
         int offset = index * 4;
         int kind = sectorData[offset + 1];
         int flags = sectorData[offset + 3];
         int value = sectorData[offset];
         if ((flags & 1) != 0) {
            paintSprite(graphics, y, value, kind, index);
            y += lineHeight;
         }

         index = nextSectorFrom(index, 1);
      } while(previous != index);

   }

   public static void clipToFrame(Graphics graphics) {
      graphics.setClip(0, 0, 240, 303);
   }

   /**
    * Tiles the strip from y 303 across the width, the area clipToFrame keeps out of the play view,
    * then draws the soft key labels in the two corners.
    */
   public final void paintBackground(Graphics graphics) {
      graphics.setClip(0, 0, 240, 320);
      int tileWidth = tileImage.getWidth();

      for(int x = 0; x < 240; x += tileWidth) {
         graphics.drawImage(tileImage, x, 303, topLeftAnchor);
      }

      prepareSprites(borderSprites);
      int leftLabel = leftSoftLabel;
      int rightLabel = rightSoftLabel;
      if (leftLabel > 0) {
         drawText(graphics, getText(leftLabel), 3, 305, topLeftAnchor);
      }

      if (rightLabel > 0) {
         drawText(graphics, getText(rightLabel), 237, 305, topRightAnchor);
      }

      redrawNeeded = false;
   }

   /**
    * Each label change sets redrawNeeded so the next paintState redraws the strip.
    */
   public static void setLabels(int left, int right) {
      redrawNeeded = true;
      rightSoftLabel = right;
      leftSoftLabel = left;
   }

   public static void saveLabels() {
      savedLeftLabel = leftSoftLabel;
      savedRightLabel = rightSoftLabel;
   }

   public static void restoreLabels() {
      leftSoftLabel = savedLeftLabel;
      rightSoftLabel = savedRightLabel;
      redrawNeeded = true;
   }

   public final boolean isLeftSoftPressed(boolean orFire) {
      return wasPressed((byte)27) || orFire && wasPressed((byte)FIRE);
   }

   public final boolean isRightSoftPressed() {
      return wasPressed((byte)29) || wasPressed((byte)15);
   }

   public final boolean isButtonActive(byte button, boolean orHeld) {
      return wasPressed(button) || orHeld && isHeld(button);
   }

   /**
    * Screen 2 has no return, so the frame that reaches 2000 ms also runs screen 3's onFrame and
    * updateGame. On screen 5 the key state is copied from keyNextMask first; with running set,
    * only updateGame runs.
    */
   public final void updateFrame() {
      frameDelta = super.elapsedTime;
      pollInput();
      if (screenState <= 0) {
         setScreen(1);
         return;
      }

      if (screenState == 1) {
         if (isReady()) {
            setScreen(2);
            splashLeft = null;
            splashRight = null;
         }

         return;
      }

      if (screenState == 4) {
         if (!canAdvance(true)) {
            setScreen(5);
         }

         return;
      }

      if (screenState == 6) {
         if (!canGoBack(true)) {
            setScreen(3);
            setSector(lastMode);
         }

         return;
      }

      if (screenState == 2) {
         introTimer += frameDelta;
         tickTimer(4, frameDelta);
         if (introTimer >= 2000) {
            setScreen(3);
            setSector(16);
            onIntroFinished();
            titleSprites = null;
         }
      }

      if (screenState == 3) {
         onFrame();
         updateGame();
         return;
      }

      if (screenState == 5) {
         keyPressedMask = keyNextMask;
         if (running) {
            updateGame();
            return;
         }

         // Label 7 on the right soft key marks an overlay that the right soft or clear key can
         // pause.
         if (rightSoftLabel == 7 && (isRightSoftPressed() || wasPressed((byte)4))) {
            pauseGame();
            return;
         }

         onPause();
      }
   }

   /**
    * Screens 1 and 2 return before the strip is drawn. Screen 1 waits until pageAnim is positive,
    * then centres the two splash halves side by side.
    */
   public final void paintState(Graphics graphics) {
      visible = super.isVisible;
      if (screenState <= 0) {
         return;
      }

      if (screenState == 1) {
         if (pageAnim <= 0) {
            return;
         }

         clearScreen(graphics);
         int x = 240 - splashLeft.getWidth() >> 1;
         int y = 320 - splashLeft.getHeight() >> 1;
         graphics.drawImage(splashLeft, x, y, topLeftAnchor);
         graphics.drawImage(splashRight, x + splashLeft.getWidth(), y, topLeftAnchor);
         paintSpriteAlpha(graphics, 3, 120, 240, pageAnim - 1, animSpeed - 1);
         return;
      }

      if (screenState == 2) {
         clearScreen(graphics);
         drawSpriteFrame(graphics, titleSprites, 4, 120, 160, 0);
         return;
      }

      clipToFrame(graphics);
      if (screenState == 4) {
         paintHelp(graphics);
      } else if (screenState == 6) {
         drawPause(graphics);
      } else if (screenState == 3) {
         drawPlay(graphics, true);
      } else if (screenState == 5) {
         keyPressedMask |= keyNextMask;
         if (isKeyDown(1) && !running) {
            visible = true;
         }

         drawOverlay(graphics);
         if (running) {
            drawPlay(graphics, false);
         }
      }

      if (redrawNeeded || visible) {
         paintBackground(graphics);
      }

   }

   /**
    * The first downloadLength bytes of the decoded payload are copied and verified as block 3
    * (gameMode 2) or block 2. A length not above the value already saved at byte 22 is turned away
    * before anything is stored.
    */
   public final void onDataLoaded(int status, byte[] data) {
      // With errorText set in bonus mode, the text goes to urlInfo and sector 29 shows it. Both
      // copies read downloadLength bytes, so the decoded data must be at least that long.
      if (errorText != null && bonusMode) {
         urlInfo = errorText;
         setSector(29);
      } else {
         byte[] decoded = null;
         if (status >= 0 && data != null) {
            decoded = decodeImage(data);
         }

         if (decoded == null) {
            setSector(23);
            return;
         }

         if (gameMode == 2) {
            if (pendingLength > 0 && pendingLength <= readIntAt(saveData, 22)) {
               setSector(27);
               return;
            }

            downloadedDayData = new byte[downloadLength];

            for(int i = 0; i < downloadLength; ++i) {
               downloadedDayData[i] = decoded[i];
            }

            if (!verifyBlock(3, downloadedDayData)) {
               pendingLength = 0;
               setSector(24);
               return;
            }

            if (urlInfo != null && urlInfo.length() > 0) {
               setSector(29);
               return;
            }

            // Because gameMode is 2, setScreen(4) saves pendingLength at byte 22, so the same
            // length is turned away next time.
            setScreen(4);
         } else {
            downloadedData = new byte[downloadLength];

            for(int i = 0; i < downloadLength; ++i) {
               downloadedData[i] = decoded[i];
            }

            if (!verifyBlock(2, downloadedData)) {
               setSector(24);
               return;
            }

            // A normal download resets progress like command 113, but with 10 in the int at 10,
            // byte 9 at 0 and hintTimer 10.
            writeInt(saveData, 10, 10);
            saveData[9] = 0;
            writeInt(saveData, 14, 0);
            writeInt(saveData, 18, 0);
            saveData[8] = 0;
            verifySaveSlot();
            hintTimer = 10;
            puzzlesPlayed = 0;
            puzzlesSolved = 0;
            dataReady = false;
            setScreen(4);
         }
      }
   }

   /**
    * Mode 0 sets up sound, three wheelState rows and the random source; mode 1 pauses an open
    * overlay; mode 5 replays the current sound on sector 0 when a stop was requested and
    * pauseCounter is 0. The superclass is told in every case.
    */
   public final void onModeChanged(int mode) {
      if (mode == 0) {
         sound = new SoundManager(this, 10);
         wheelState = new int[3][getSectorCount()];
         super.tickRate = 15;
         super.tickLimit = 200;
         random = new Random();
      } else if (mode == 1) {
         if (screenState == 5 && rightSoftLabel == 7) {
            pauseGame();
         }
      } else if (mode != 2 && mode == 5 && pauseCounter == 0 && currentIndex == 0 && sound.stopRequested) {
         sound.queuePlayer(sound.playingIndex);
      }

      super.onModeChanged(mode);
   }
}
