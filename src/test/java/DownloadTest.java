/*
 * Checks the download of puzzle packs against a local server process started from
 * stubs/PuzzleServer.java. Before each test the record stores are cleared, a free port is chosen,
 * and this JVM's http.proxyHost and http.proxyPort are pointed at that port. Game runs the
 * emulator in a thread of this same JVM, so the game's HTTP requests go to that process. Tests
 * drive the game with key presses and field waits, then check the stored blocks, the phrase and
 * hintTimer. The last test feeds answers to decodeImage directly.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DownloadTest {
   /**
    * The current server process. Tests may destroy it early or replace it, and stop() destroys
    * whichever one is held then.
    */
   Process server;

   /** Starts the puzzle server's stand-in on a free port and points the proxy at it. */
   static Process server(int port) throws Exception {
      Process p = new ProcessBuilder("java", "stubs/PuzzleServer.java", "" + port).redirectErrorStream(true).start();
      // Blocks until the process writes its first line or closes its output, so the caller goes on
      // only after the process has printed something.
      new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
      return p;
   }

   static int freePort() throws Exception {
      // Port 0 lets the system pick a free port. The socket is closed on return, so the port stays
      // free for the server only if nothing else takes it first.
      try (ServerSocket s = new ServerSocket(0)) {
         return s.getLocalPort();
      }
   }

   @Before
   public void fresh() throws Exception {
      Game.clearStores();
      int port = freePort();
      System.setProperty("http.proxyHost", "127.0.0.1");
      System.setProperty("http.proxyPort", "" + port);
      server = server(port);
   }

   @After
   public void stop() {
      server.destroy();
   }

   @Test
   public void aNewPackIsDownloadedStoredAndPlayed() throws Exception {
      Game game = Game.newGame(1);
      // Zeroing hintTimer first means that the 10 asserted later was set during this run.
      game.set("hintTimer", 0);
      game.press(Game.FIRE);
      assertEquals(21, game.sector());
      game.press(Game.FIRE);
      game.waitFor("screenState", 5);
      assertEquals(10, game.get("hintTimer"));
      assertEquals("FLYING SAUCER", game.get("phrase"));
      assertNotNull(game.call("readBlock", 2));
      // Pause, quit, confirm back to the menus, then choose Exit, which stores the save before the
      // server is killed.
      game.press(Game.SOFT_RIGHT, Game.DOWN, Game.DOWN, Game.FIRE, Game.SOFT_LEFT);
      game.waitFor("screenState", 3);
      game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
      server.destroy();
      // With the server gone no download can succeed, so the same phrase and hintTimer after a
      // fresh start must come from the pack stored in block 2.
      game = Game.start().sound(true);
      game.press(Game.FIRE, Game.FIRE);
      game.waitFor("screenState", 5);
      assertEquals("still the downloaded pack", "FLYING SAUCER", game.get("phrase"));
      assertEquals(10, game.get("hintTimer"));
   }

   @Test
   public void theGameOfTheDayIsPlayedOnce() throws Exception {
      Game game = Game.newGame(3);
      game.press(Game.FIRE);
      // Waits up to 100 × 50 ms for the game to leave sector 22.
      for (int i = 0; i < 100 && game.sector() == 22; i++) {
         Thread.sleep(50);
      }
      String message = (String)game.get("urlInfo");
      // A non-empty urlInfo means the server sent a message; it is shown in sector 29 and
      // dismissed with FIRE.
      if (message.length() > 0) {
         assertEquals("the server's message first", 29, game.sector());
         assertTrue(message.startsWith(((String[])game.get("messages"))[0]));
         game.press(Game.FIRE);
      }
      game.waitFor("screenState", 5);
      assertEquals(1, game.get("lastSectorLimit"));
      assertNotNull(game.call("readBlock", 3));
      int serial = (Integer)game.call("readIntAt", game.get("saveData"), 22);
      // The serial, read as an int at offset 22 of saveData, must be today's epoch day; the int
      // widens to long for the comparison.
      assertEquals(java.time.LocalDate.now().toEpochDay(), serial);
      game.press(Game.SOFT_RIGHT, Game.DOWN, Game.DOWN, Game.FIRE, Game.SOFT_LEFT);
      game.waitFor("screenState", 3);
      game.press(Game.FIRE, Game.SOFT_RIGHT, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
      game.waitFor("currentIndex", 27);
      game.press(Game.CLEAR, Game.FIRE, Game.DOWN, Game.DOWN, Game.FIRE, Game.FIRE);
      game.waitFor("screenState", 5);
      assertEquals("practice plays the pack", "A PIECE OF CAKE", game.get("phrase"));
   }

   @Test
   public void aFailedDownloadCanBeRetried() throws Exception {
      // The server is killed and awaited before the game starts, so the first download fails and
      // the game shows sector 23.
      server.destroy();
      server.waitFor();
      Game game = Game.newGame(1);
      game.set("hintTimer", 0);
      game.press(Game.FIRE, Game.FIRE);
      game.waitFor("currentIndex", 23);
      // A new server is started on the same port, read back from the proxy property; the next FIRE
      // retries and the round starts.
      server = server(Integer.parseInt(System.getProperty("http.proxyPort")));
      game.press(Game.FIRE);
      game.waitFor("screenState", 5);
      assertEquals(10, game.get("hintTimer"));
   }

   @Test
   public void aDownloadThatCannotBeStoredShowsSector24() throws Exception {
      Game game = Game.newGame(1);
      game.set("hintTimer", 0);
      game.press(Game.FIRE);
      // Between the two FIREs the stores directory is deleted and an empty file is put at its
      // path, so storing the downloaded pack fails and sector 24 is shown.
      File stores = new File(Game.HOME, ".microemulator");
      Game.clearStores();
      new FileWriter(stores).close();
      game.press(Game.FIRE);
      game.waitFor("currentIndex", 24);
   }

   @Test
   public void answersThatCannotBeReadAreTurnedAway() throws Exception {
      Game game = Game.start();
      // decodeImage takes a number line, a message line and CATEGORY|PHRASE lines. It returns the
      // entry lines without the last newline, sets downloadLength to their length, pendingLength
      // to the number and urlInfo to the message.
      byte[] good = (byte[])game.call("decodeImage", "7\nHello\nFOOD|APPLE PIE\nTHING|CLOCK\n".getBytes());
      assertEquals("FOOD|APPLE PIE\nTHING|CLOCK", new String(good));
      assertEquals(good.length, game.get("downloadLength"));
      assertEquals(7, game.get("pendingLength"));
      assertEquals("Hello", game.get("urlInfo"));
      // Null comes back for an answer with only the number line, a first line that is not a
      // number, or an entry line without '|'.
      assertNull("short", game.call("decodeImage", "7\n".getBytes()));
      assertNull("no serial", game.call("decodeImage", "x\n\nFOOD|PIE\n".getBytes()));
      assertNull("no category", game.call("decodeImage", "0\n\nFOOD|PIE\nCLOCK\n".getBytes()));
   }
}
