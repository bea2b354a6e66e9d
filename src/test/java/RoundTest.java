/*
 * Checks play inside a round. round() goes from the menus to a round on the given entry of sector
 * 1, passing through the skill menu for the computer game. The helpers set the wheel's fields
 * directly under the canvas lock so that a spin stops on a chosen wedge, and they fill in the
 * letters of a solve. Tests check cash, turns, vowels, the special wedges, banking, the order of
 * the pack, the pause menu, and quitting with a later continue.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class RoundTest {
   /** The computer players' looks as the skill menu (sector 2) showed them. */
   static Object[] skillLooks;

   @Before
   public void fresh() {
      Game.clearStores();
   }

   /** Play -> note -> new game -> an entry of sector 1 (0 vs computer, 2 practice) ... -> a round. */
   static Game round(int entry) throws Exception {
      Game game = Game.newGame(entry);
      assertEquals(1, game.sector());
      game.press(Game.FIRE);
      if (entry == 0) {
         assertEquals(2, game.sector());
         // A shallow clone keeps the sprite objects themselves, so assertSkillLooks can check by
         // identity that the round reuses them.
         skillLooks = ((Object[])game.get("wheelSprites")).clone();
         // Takes the third skill entry. Sector 19 follows, and its FIRE starts the round.
         game.press(Game.DOWN, Game.DOWN, Game.FIRE);
      }
      assertEquals(19, game.sector());
      game.press(Game.FIRE);
      game.waitFor("screenState", 5);
      return game;
   }

   static void assertSkillLooks(Game game) throws Exception {
      Object[] looks = (Object[])game.get("wheelSprites");
      assertSame("the looks of the skill menu", skillLooks[1], looks[1]);
      assertSame(skillLooks[2], looks[2]);
   }

   static String phrase(Game game) throws Exception {
      return (String)game.get("phrase");
   }

   /** Turns the wheel onto a wedge of the given value and lets it stop. */
   static void spinOnto(Game game, int value) throws Exception {
      // The value must be on the wheel, since the search has no bound.
      int[] wedges = (int[])game.get("wedges");
      int k = 0;
      while (wedges[k] != value) {
         k++;
      }
      synchronized (game.canvas) {
         // Wedges are 15 degrees wide, and this angle is 7 degrees into wedge k, the inverse of
         // wedgeAt. For k = 2: (270 - 30 - 7 + 360) % 360 = 233, and wedgeAt gives (270 - 233) /
         // 15 = 2. The fields are set under the canvas lock, which call() also takes, so no call
         // sees them half set.
         game.set("wheelAngle", (270 - 15 * k - 7 + 360) % 360);
         game.set("spinSpeed", 1);
         game.set("phaseTimer", 0);
         game.set("phase", 1);
      }
      // Gives the wheel time to stop and the phase time to move on.
      Thread.sleep(300);
   }

   /** Spins onto a wedge of the given value and calls a letter. */
   static void callOnto(Game game, int value, char letter) throws Exception {
      spinOnto(game, value);
      game.set("choice", (int)letter);
      game.press(Game.FIRE);
   }

   /** Fills the hidden letters, right or wrong, one fire each. */
   static void solve(Game game, boolean right) throws Exception {
      // The third action opens the solve (phase 4). Each FIRE fills the letter at guessPos, using
      // the next letter when wrong (Z becomes Y), until the phase changes.
      game.press(Game.RIGHT, Game.RIGHT, Game.FIRE);
      assertEquals(4, game.get("phase"));
      String phrase = phrase(game);
      while ((Integer)game.get("phase") == 4) {
         char letter = phrase.charAt((Integer)game.get("guessPos"));
         game.set("choice", (int)(right ? letter : letter == 'Z' ? 'Y' : letter + 1));
         game.press(Game.FIRE);
      }
   }

   @Test
   public void aGameAgainstTheComputer() throws Exception {
      Game game = round(0);
      assertEquals(3, game.get("lastSectorLimit"));
      assertEquals(2, game.get("hintIndex"));
      assertEquals(7, game.get("rightSoftLabel"));
      assertEquals("PHRASE", game.get("category"));
      assertEquals("A PIECE OF CAKE", phrase(game));
      assertSkillLooks(game);
      // FIRE starts a spin, which spinOnto then replaces with one onto a 900 wedge.
      game.press(Game.FIRE);
      assertEquals("the wheel turns", 1, game.get("phase"));
      spinOnto(game, 900);
      assertEquals(2, game.get("phase"));
      game.set("choice", (int)'C');
      game.press(Game.FIRE);
      // C occurs twice in A PIECE OF CAKE, so 2 × 900 = 1800, and the turn stays with the player.
      assertEquals(1800, ((int[])game.get("roundCash"))[0]);
      assertEquals(0, game.get("turn"));
      game.waitFor("phase", 0);
      callOnto(game, 900, 'Z');
      assertEquals("a letter not in the phrase passes the turn", 1, game.get("turn"));
      // Waits up to 1800 × 50 ms for the computer players to hand the turn back.
      for (int i = 0; i < 1800 && (Integer)game.get("turn") != 0; i++) {
         Thread.sleep(50);
      }
      assertEquals("the computer players played their turns", 0, game.get("turn"));
      game.waitFor("phase", 0);
      solve(game, true);
      // The game passes through screenState 4 before the next round reaches 5.
      game.waitFor("screenState", 4);
      game.waitFor("screenState", 5);
      assertSkillLooks(game);
   }

   @Test
   public void wedgesVowelsAndTurns() throws Exception {
      Game game = round(2);
      assertEquals(3, game.get("hintIndex"));
      assertEquals(1, game.get("lastSectorLimit"));
      // RIGHT then FIRE buys a vowel; with no cash the purchase is refused.
      game.press(Game.RIGHT, Game.FIRE);
      assertEquals("a vowel is refused below 250", 5, game.get("phase"));
      game.waitFor("phase", 0);
      callOnto(game, 900, 'P');
      game.waitFor("phase", 0);
      callOnto(game, 900, 'P');
      // The first P paid 900, and calling P again adds nothing.
      assertEquals("a letter called again pays nothing", 900, ((int[])game.get("roundCash"))[0]);
      game.waitFor("phase", 0);
      game.press(Game.RIGHT, Game.FIRE);
      assertEquals(3, game.get("phase"));
      // Buying the vowel costs 250, so 900 - 250 = 650.
      assertEquals(650, ((int[])game.get("roundCash"))[0]);
      game.set("choice", (int)'E');
      game.press(Game.FIRE);
      assertEquals("a vowel reveals without pay", 650, ((int[])game.get("roundCash"))[0]);
      assertFalse((Boolean)game.call("isHidden", 'E'));
      game.waitFor("phase", 0);
      // The wedge of value 0 costs the turn and keeps the cash; value -1 clears the cash.
      spinOnto(game, 0);
      assertEquals("LOSE A TURN", game.get("message"));
      assertEquals(650, ((int[])game.get("roundCash"))[0]);
      game.waitFor("phase", 0);
      spinOnto(game, -1);
      assertEquals("BANKRUPT", game.get("message"));
      assertEquals(0, ((int[])game.get("roundCash"))[0]);
      for (int angle = 0; angle < 360; angle += 15) {
         // For each angle a one degree past a wedge edge, wedgeAt must give (270 - a) mod 360 /
         // 15. For example, a = 1 gives 269 / 15 = 17.
         assertEquals(((270 - angle - 1) % 360 + 360) % 360 / 15, game.call("wedgeAt", angle + 1));
      }
   }

   @Test
   public void solvingBanksTheCashAndGoesOnUntilThePackIsUsedUp() throws Exception {
      Game game = round(1);
      callOnto(game, 900, 'C');
      game.waitFor("phase", 0);
      // A wrong solve keeps the round's 1800 when playing alone; the right solve that follows
      // banks it into totals[0].
      solve(game, false);
      assertEquals("a wrong solve costs nothing alone", 1800, ((int[])game.get("roundCash"))[0]);
      game.waitFor("phase", 0);
      solve(game, true);
      assertEquals(1800, ((int[])game.get("totals"))[0]);
      game.waitFor("screenState", 4);
      game.waitFor("screenState", 5);
      assertEquals("GRAND PIANO", phrase(game));
      // After the first puzzle, hintTimer is 19 and byte 17 of saveData is 1. The pack starts at
      // 20, so setting hintTimer to 1 makes the next solve use up the pack (screenState 6, then
      // the menus).
      assertEquals(19, game.get("hintTimer"));
      assertEquals(1, ((byte[])game.get("saveData"))[17]);
      game.set("hintTimer", 1);
      solve(game, true);
      game.waitFor("screenState", 6);
      game.waitFor("screenState", 3);
      // Starting the same entry again leads to sector 21, where SOFT_LEFT restarts the pack from
      // its first puzzle.
      game.press(Game.FIRE, Game.FIRE, Game.DOWN, Game.FIRE);
      assertEquals(21, game.sector());
      game.press(Game.SOFT_LEFT);
      game.waitFor("screenState", 5);
      assertEquals("the pack starts again", 20, game.get("hintTimer"));
      // readIntAt reads the pack size, 20, at offset 10 of saveData.
      assertEquals("the pack's size is stored whole", 20, game.call("readIntAt", game.get("saveData"), 10));
      assertEquals("A PIECE OF CAKE", phrase(game));
   }

   @Test
   public void pauseResumeHelpAndSoundFromThePauseMenu() throws Exception {
      Game game = round(2);
      // The pause menu is sector 5, and running is true while it shows. DOWN then FIRE opens help
      // (11), and CLEAR returns.
      game.press(Game.SOFT_RIGHT);
      assertEquals(5, game.sector());
      assertTrue((Boolean)game.get("running"));
      game.press(Game.DOWN, Game.FIRE);
      assertEquals(11, game.sector());
      game.press(Game.CLEAR);
      assertEquals(5, game.sector());
      game.press(Game.FIRE);
      assertFalse("sound off from the pause menu", (Boolean)game.get("soundOn"));
      // SOFT_RIGHT resumes and clears running; hiding the MIDlet through pauseApp sets it again.
      game.press(Game.SOFT_RIGHT);
      assertFalse((Boolean)game.get("running"));
      assertEquals(7, game.get("rightSoftLabel"));
      MIDletBridge.getMIDletAccess(game.midlet).pauseApp();
      assertTrue("hiding the MIDlet pauses the round", (Boolean)game.get("running"));
   }

   @Test
   public void quitSavesTheGameAndContinueRestoresIt() throws Exception {
      Game game = round(2);
      callOnto(game, 900, 'C');
      game.waitFor("phase", 0);
      // Quit asks in sector 10. SOFT_LEFT confirms, and byte 8 of saveData then marks the saved
      // game.
      game.press(Game.SOFT_RIGHT, Game.DOWN, Game.DOWN, Game.FIRE);
      assertEquals(10, game.sector());
      game.press(Game.SOFT_LEFT);
      game.waitFor("screenState", 3);
      assertEquals(1, ((byte[])game.get("saveData"))[8]);
      game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
      // After Exit and a new start, FIRE on Play asks whether to continue (sector 7). FIRE
      // restores the cash, the revealed C and lastSectorLimit.
      game = Game.start().sound(true);
      game.press(Game.FIRE);
      assertEquals("continue?", 7, game.sector());
      game.press(Game.FIRE);
      game.waitFor("screenState", 5);
      assertEquals(1800, ((int[])game.get("roundCash"))[0]);
      assertFalse((Boolean)game.call("isHidden", 'C'));
      assertEquals(1, game.get("lastSectorLimit"));
      game.press(Game.SOFT_RIGHT, Game.DOWN, Game.DOWN, Game.FIRE, Game.SOFT_LEFT);
      game.waitFor("screenState", 3);
      // Answering no with SOFT_RIGHT goes to sector 1 and clears byte 8.
      game.press(Game.FIRE, Game.SOFT_RIGHT);
      assertEquals("no: a new game drops the saved one", 1, game.sector());
      assertEquals(0, ((byte[])game.get("saveData"))[8]);
   }
}
