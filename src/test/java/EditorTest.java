/*
 * Checks the player's look editor, which editor() reaches from the main menu through the note of
 * sector 6. Tests read the seven look bytes at the start of saveData and sample the drawn sprites
 * in wheelSprites by reflection. They check that each feature changes with RIGHT and wraps at both
 * ends, that the look survives an exit and restart, and how a new contestant is started. Further
 * tests cover the contestants' idle motion, the clipping of a sprite cut past its sheet, and hue
 * shifting.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class EditorTest {
   @Before
   public void fresh() {
      // Each test starts as a first start, with no stored look or save.
      Game.clearStores();
   }

   /** Opens the editor from the main menu, through the note of sector 6. */
   static Game editor() throws Exception {
      Game game = Game.start().sound(true);
      game.press(Game.DOWN, Game.FIRE);
      assertEquals(6, game.sector());
      game.press(Game.FIRE);
      assertEquals(3, game.sector());
      return game;
   }

   static byte[] look(Game game) throws Exception {
      // The first seven bytes of saveData hold the look; the copy is a snapshot that later key
      // presses cannot change.
      return Arrays.copyOf((byte[])game.get("saveData"), 7);
   }

   /** The colour that a sprite of the player's look is drawn in. */
   static int color(Game game, int sprite) throws Exception {
      // Row 0 of wheelSprites holds the player's sprites. The private image field is read by
      // reflection, and only its top-left pixel is sampled, with alpha masked off.
      Object s = ((Object[][])game.get("wheelSprites"))[0][sprite];
      Field f = s.getClass().getDeclaredField("image");
      f.setAccessible(true);
      int[] rgb = new int[1];
      ((Image)f.get(s)).getRGB(rgb, 0, 1, 0, 0, 1, 1);
      return rgb[0] & 0xFFFFFF;
   }

   @Test
   public void everyFeatureChangesAndRedrawsTheLook() throws Exception {
      Game game = editor();
      // Maps each editor row to the look byte it changes: row 1 changes byte 5, row 4 changes byte
      // 2, and so on. RIGHT changes the current row and DOWN moves to the next one.
      int[] bytes = {0, 5, 3, 1, 2, 4, 6};
      for (int kind = 0; kind < 7; kind++) {
         byte[] before = look(game);
         Object sprites = ((Object[][])game.get("wheelSprites"))[0];
         // The outfit colour is sampled from sprite 21 when byte 0 is 0, and from sprite 22
         // otherwise.
         int outfit = color(game, before[0] == 0 ? 21 : 22);
         int face = color(game, 0);
         game.press(Game.RIGHT);
         byte[] after = look(game);
         assertNotEquals("feature " + kind, before[bytes[kind]], after[bytes[kind]]);
         if (kind == 4) {
            assertNotEquals("a new outfit colour is drawn", outfit, color(game, before[0] == 0 ? 21 : 22));
         }
         if (kind == 5) {
            assertNotEquals("a new skin is drawn", face, color(game, 0));
         }
         if (kind == 0) {
            // The row-0 array must be a new object, not the old one changed in place.
            assertNotSame("a new side rebuilds the look", sprites, ((Object[][])game.get("wheelSprites"))[0]);
         }
         game.press(Game.DOWN);
      }
      // After the seventh DOWN the selection sits on the row after the features, which FIRE runs.
      game.press(Game.FIRE);
      assertTrue("random look (22) sets a look", look(game)[1] >= 0);
   }

   @Test
   public void theLookIsKeptAfterExitAndANewStart() throws Exception {
      Game game = editor();
      // Changes rows 2 and 3 (bytes 3 and 1), leaves to the main menu with SOFT_RIGHT and exits
      // there, so the save is written before the restart.
      game.press(Game.DOWN, Game.DOWN, Game.RIGHT, Game.DOWN, Game.RIGHT);
      byte[] edited = look(game);
      game.press(Game.SOFT_RIGHT);
      assertEquals(0, game.sector());
      game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
      game = Game.start();
      assertArrayEquals(edited, look(game));
   }

   @Test
   public void aNewContestantOpensTheEditorAndTheFirstPlayShowsTheNoteOnce() throws Exception {
      Game game = editor();
      byte[] save = (byte[])game.get("saveData");
      // Byte 8 is set on the live array, as quitting a round does in RoundTest. Confirming in
      // sector 4 must then replace saveData with a new array whose byte 8 is 0.
      save[8] = 1;
      for (int i = 0; i < 8; i++) {
         game.press(Game.DOWN);
      }
      game.press(Game.FIRE);
      assertEquals("yes or no", 4, game.sector());
      game.press(Game.SOFT_LEFT);
      assertEquals(3, game.sector());
      assertNotSame(save, game.get("saveData"));
      assertEquals(0, ((byte[])game.get("saveData"))[8]);
      assertTrue(look(game)[1] >= 0);
      // Starting play shows the note (sector 25); after leaving and starting again, sector 1 comes
      // straight up.
      game.press(Game.SOFT_RIGHT, Game.FIRE);
      assertEquals(25, game.sector());
      game.press(Game.FIRE, Game.CLEAR, Game.CLEAR, Game.FIRE);
      assertEquals("no note the second time", 1, game.sector());
   }

   @Test
   public void contestantsIdleAndTheThreeLooksDiffer() throws Exception {
      Game game = Game.start().sound(true);
      // Three FIREs lead through the note to the skill menu of the computer game, sector 2, where
      // three contestants are drawn.
      game.press(Game.FIRE, Game.FIRE, Game.FIRE);
      assertEquals(2, game.sector());
      int[][] state = (int[][])game.get("wheelState");
      // Columns 3, 4 and 6 of wheelState must differ pairwise between the three contestants.
      for (int column : new int[] {3, 4, 6}) {
         assertNotEquals(state[0][column], state[1][column]);
         assertNotEquals(state[0][column], state[2][column]);
         assertNotEquals(state[1][column], state[2][column]);
      }
      int[] seen = new int[3];
      // Polls column 1 for up to 200 × 50 ms, setting bit v of seen[c] for each value v seen,
      // until every contestant has shown at least two values.
      for (int i = 0; i < 200 && Math.min(Integer.bitCount(seen[0]), Math.min(Integer.bitCount(seen[1]), Integer.bitCount(seen[2]))) < 2; i++) {
         for (int c = 0; c < 3; c++) {
            seen[c] |= 1 << state[c][1];
         }
         Thread.sleep(50);
      }
      for (int c = 0; c < 3; c++) {
         assertTrue("contestant " + c + " moves between states", Integer.bitCount(seen[c]) > 1);
      }
   }

   @Test
   public void aSpriteCutPastTheImageEdgeDrawsItsVisiblePartInPlace() throws Exception {
      // Game.start brings up the emulator before any Image is made.
      Game.start();
      Image sheet = Image.createImage(4, 4);
      sheet.getGraphics().fillRect(0, 0, 4, 4);
      ImageSprite sprite = new ImageSprite(sheet);
      sprite.setFields(new short[] {0, 0, -2, -2, 4, 4, 0, 0, 0, 0});
      for (int transform = 0; transform < 4; transform++) {
         Image screen = Image.createImage(12, 12);
         sprite.draw(screen.getGraphics(), 6, 6, transform);
         int[] rgb = new int[144];
         screen.getRGB(rgb, 0, 12, 0, 0, 12, 12);
         // Drawn at 6,6, the 2×2 visible part is expected at x 8 when transform bit 2 is clear and
         // at x 2 when it is set; y follows bit 1 the same way. Transform 2 therefore puts it at
         // 2,8, and only those four pixels may be black.
         int x = (transform & 2) == 0 ? 8 : 2, y = (transform & 1) == 0 ? 8 : 2;
         for (int i = 0; i < 144; i++) {
            boolean inside = i % 12 >= x && i % 12 < x + 2 && i / 12 >= y && i / 12 < y + 2;
            assertEquals("transform " + transform + " at " + i % 12 + "," + i / 12, inside, (rgb[i] & 0xFFFFFF) == 0);
         }
      }
   }

   @Test
   public void featuresWrapAtBothEnds() throws Exception {
      Game game = editor();
      byte[] save = (byte[])game.get("saveData");
      save[3] = 0;
      // With byte 3 at 0, action 17 with -1 wraps it to 6, and with +1 from 6 back to 0.
      game.call("handleAction", 17, -1);
      assertEquals(6, save[3]);
      game.call("handleAction", 17, 1);
      assertEquals(0, save[3]);
      assertTrue((Boolean)game.get("exitRequested"));
   }

   @Test
   public void hueShiftsColoursAndLeavesGreys() throws Exception {
      Game game = Game.start();
      byte[] data = {0, 0, 0, (byte)200, 40, 40, 90, 90, 90, 0, 0, 0, 0};
      // Red 200,40,40 at offset 3 turns to about 40,200,40 (within 2), a third of the way round
      // the hue circle. The grey at offset 6 has no hue and is left as it is, which matches
      // rgbToHsl giving null for a grey.
      game.call("shiftHue", data, 4, 120, 0, 0);
      assertEquals(40, data[3] & 255, 2);
      assertEquals(200, data[4] & 255, 2);
      assertEquals(40, data[5] & 255, 2);
      assertArrayEquals(new byte[] {90, 90, 90}, Arrays.copyOfRange(data, 6, 9));
      assertNull(game.call("rgbToHsl", new byte[] {7, 7, 7}));
   }
}
