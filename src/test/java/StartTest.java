/*
 * Checks what a start shows and stores: the sound question, moving over the main menu, wrapping
 * and scrolling of the help and about text, and storing the sound choice. It also checks exit, a
 * record store that cannot be written, and writing and reading blocks. Each test clears the stores
 * first, so every start is a first one.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {
   @Before
   public void fresh() {
      Game.clearStores();
   }

   @Test
   public void startShowsTheSoundQuestionThenTheMainMenu() throws Exception {
      Game game = Game.start();
      assertEquals(16, game.sector());
      // CLEAR is ignored on the sound question. SOFT_LEFT answers it and opens the main menu, with
      // soft labels 1 and 5.
      game.press(Game.CLEAR);
      assertEquals("back does nothing on the sound question", 16, game.sector());
      game.press(Game.SOFT_LEFT);
      assertEquals(0, game.sector());
      assertEquals(1, game.get("leftSoftLabel"));
      assertEquals(5, game.get("rightSoftLabel"));
      assertFalse(((Boolean)game.get("saveError")));
   }

   @Test
   public void menusMoveOverTheEntriesAndStopAtTheEnds() throws Exception {
      Game game = Game.start().sound(true);
      // UP on the first entry keeps 0. Seven DOWNs stop at 5, the last of six entries, Exit.
      game.press(Game.UP);
      assertEquals(0, game.get("sectorStart"));
      game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN);
      assertEquals("the selection stops on Exit", 5, game.get("sectorStart"));
      // Two UPs from Exit reach entry 3, Help, which is shown in sector 8.
      game.press(Game.UP, Game.UP, Game.FIRE);
      assertEquals("Help", 8, game.sector());
      game.press(Game.CLEAR);
      assertEquals(0, game.sector());
      game.press(Game.FIRE);
      assertEquals("the note before a first game", 25, game.sector());
      game.press(Game.FIRE, Game.FIRE);
      assertEquals("Vs computer", 2, game.sector());
      game.press(Game.SOFT_RIGHT, Game.CLEAR);
      assertEquals(0, game.sector());
   }

   @Test
   public void helpAndAboutWrapAndScroll() throws Exception {
      Game game = Game.start().sound(true);
      // Entry 4 opens About, whose first two lines are fixed strings.
      game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
      String[] about = (String[])game.get("messages");
      assertEquals("Wheel Game", about[0]);
      assertEquals("Version 1.0.0", about[1]);
      game.press(Game.CLEAR, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
      String[] help = (String[])game.get("messages");
      int lines = (Integer)game.get("lineCount");
      // Each wrapped help line, measured with the game's own charWidth, must fit within
      // panelTextWidth less 5.
      int width = (Integer)game.get("panelTextWidth") - 5;
      StringBuilder all = new StringBuilder();
      for (int i = 0; i < lines; i++) {
         int w = 0;
         for (char c : help[i].toCharArray()) {
            w += (Integer)game.call("charWidth", c);
         }
         assertTrue(help[i], w <= width);
         all.append(help[i]).append(' ');
      }
      assertTrue(all.toString().contains("the left soft key") && !all.toString().contains("LSK"));
      assertTrue(lines > 10);
      assertTrue("the text overflows", (Boolean)game.get("canScroll"));
      game.press(Game.DOWN, Game.DOWN);
      // Two DOWNs scroll by 2, and three UPs stop at 0.
      assertEquals(2, game.get("scrollOffset"));
      game.press(Game.UP, Game.UP, Game.UP);
      assertEquals(0, game.get("scrollOffset"));
   }

   @Test
   public void soundChoiceIsStoredAndKeptAfterARestart() throws Exception {
      Game game = Game.start().sound(false);
      assertEquals(0, game.sector());
      assertFalse((Boolean)game.get("soundOn"));
      // Block 0 holds the settings, and its byte 0 is 0 with sound off. Entry 2 toggles sound on
      // each FIRE.
      assertEquals(0, ((byte[])game.call("readBlock", 0))[0]);
      game.press(Game.DOWN, Game.DOWN, Game.FIRE);
      assertTrue("the Sound entry turns it on", (Boolean)game.get("soundOn"));
      game.press(Game.FIRE);
      assertFalse((Boolean)game.get("soundOn"));
      game = Game.start();
      // A restart asks again (sector 16), but soundOn has already been read from block 0.
      assertEquals(16, game.sector());
      assertFalse("read back from the settings block", (Boolean)game.get("soundOn"));
   }

   @Test
   public void exitStoresTheSaveAndEndsTheMidlet() throws Exception {
      Game game = Game.start().sound(true);
      game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
      // Exit gets 200 ms to end the loop, after which saveData must equal block 1. destroyApp from
      // the host ends the loop as well.
      Thread.sleep(200);
      assertFalse((Boolean)game.get("alive"));
      assertTrue(Arrays.equals((byte[])game.get("saveData"), (byte[])game.call("readBlock", 1)));
      game = Game.start().sound(true);
      MIDletBridge.getMIDletAccess(game.midlet).destroyApp(true);
      Thread.sleep(200);
      assertFalse("closing the host's window ends the loop", (Boolean)game.get("alive"));
   }

   @Test
   public void anUnwritableRecordStoreShowsSector20AndTheGameStillPlays() throws Exception {
      File stores = new File(Game.HOME, ".microemulator");
      // An empty file at the stores directory's path makes writing fail: saveError is set and
      // sector 20 is shown, yet three FIREs still reach sector 1.
      new FileWriter(stores).close();
      Game game = Game.start().sound(true);
      assertTrue((Boolean)game.get("saveError"));
      assertEquals(20, game.sector());
      game.press(Game.FIRE, Game.FIRE, Game.FIRE);
      assertEquals(1, game.sector());
   }

   @Test
   public void blocksAreStoredAndReadBack() throws Exception {
      Game game = Game.start();
      byte[] data = {1, 2, 3};
      // verifyBlock stores the bytes and returns true, and readBlock returns an equal array. Block
      // 3, not written since the clear, reads as null.
      assertTrue((Boolean)game.call("verifyBlock", 2, data));
      assertTrue(Arrays.equals(data, (byte[])game.call("readBlock", 2)));
      assertNull(game.call("readBlock", 3));
   }
}
