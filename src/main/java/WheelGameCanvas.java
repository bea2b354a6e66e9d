/*
 * Runs a phrase-guessing round on a 24-wedge wheel for one to three players, and supplies the
 * loading steps, menu hooks and download decoding that the WheelGame base calls. isReady loads one
 * step per frame. canAdvance then loads a "CATEGORY|PHRASE" puzzle through loadPuzzle. onPause
 * drives the round as a state machine on phase (0 pick an action, 1 spinning, 2 consonant, 3
 * vowel, 4 solving, 5 message, 6 solved), and drawOverlay paints the board, scores and wheel from
 * the same fields. calledLetters is a letter bitmask shared by the board, the scoring and the
 * computer players; onHide writes the round into saveData, and loadPuzzle reads it back when
 * saveData[8] is positive.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class WheelGameCanvas extends WheelGame {
   // The wheel turns this many degrees a frame; 0 while it stands.
   public static int spinSpeed = 0;
   /**
    * Degrees 0..359; onPause adds spinSpeed modulo 360 and wedgeAt turns it into the wedge under
    * the pointer.
    */
   public static int wheelAngle = 0;
   // The wheel's 24 wedges: cash values, 0 for LOSE A TURN and -1 for BANKRUPT.
   public static final int[] wedges = {500, 300, 900, -1, 600, 400, 700, 0, 350, 800, 450, 1000, 550, 300, -1, 650, 400, 750, 0, 500, 850, 300, 600, 2500};
   // The save byte that each editor kind (15..22) shows.
   public static final int[] editorBytes = {0, 5, 3, 1, 2, 4, 6};
   public static final String vowels = "AEIOU";
   public String category;
   public String phrase;
   /**
    * A copy of phrase whose hidden positions the player overwrites while solving; shown letters
    * keep the phrase's characters.
    */
   public char[] guess;
   /**
    * Bit n stands for letter 'A' + n; solved sets it to -1 so every letter counts as called and
    * the whole board shows.
    */
   public int calledLetters;
   /**
    * The player whose turn it is, 0..lastSectorLimit-1; only turn 0 reads keys, higher turns are
    * played by playComputer.
    */
   public int turn;
   public int[] totals = new int[3];
   public int[] roundCash = new int[3];
   /**
    * 0 action menu, 1 wheel spinning, 2 pick a consonant, 3 pick a vowel, 4 type the solution, 5
    * message shown, 6 puzzle solved.
    */
   public int phase;
   /**
    * In phase 0 the action index 0..2; in phases 2..4 the character code of the letter under the
    * cursor.
    */
   public int choice;
   /**
    * Counts down ms before a message clears or a computer acts; in phase 1 it counts up to pace
    * the wheel's slowing.
    */
   public int phaseTimer;
   /**
    * Index in phrase of the next hidden letter to fill in phase 4.
    */
   public int guessPos;
   public String message;

   public WheelGameCanvas(MIDlet midlet) {
      super(midlet);
   }

   /**
    * Only a positive speed starts sound 1; zero or less does nothing.
    */
   public static void playMusic(int speed) {
      if (speed > 0) {
         playSound(1);
      }
   }

   /**
    * A mutable image filled with one colour.
    */
   public static Image blankImage(int width, int height, int color) {
      Image image = Image.createImage(width, height);
      Graphics g = image.getGraphics();
      g.setColor(color);
      g.fillRect(0, 0, width, height);
      return image;
   }

   // LOADING: a step a frame.
   public boolean isReady() {
      // pageAnim counts the steps: each call runs one case, then increments it and reports true
      // once it equals animSpeed. Values from 5 up run updateSectors, so an animSpeed of 7 gives
      // two such calls.
      switch(pageAnim) {
      case 0:
         getText(0);
         loadLevel(0);
         splashLeft = blankImage(60, 60, 16768256);
         splashRight = blankImage(60, 60, 3355596);
         tileImage = blankImage(240, 17, 1118515);
         break;
      case 1:
         byte[] shapes = loadData(1027);
         cellShapes = new short[5][3];
         wheelPositions = new short[24][5];
         // The inner call reads the 5x3 grid from offset 0, and its result is passed as the start
         // of the 24x5 grid, so resource 1027 holds them back to back in that order.
         readShortGrid(wheelPositions, 24, 5, shapes, readShortGrid(cellShapes, 5, 3, shapes, 0));
         saveHeader = readBlock(0);
         if (saveHeader == null) {
            // With no stored header, a one-byte header of 1 makes syncSettings read sound as on.
            saveHeader = new byte[]{1};
         }
         saveData = readBlock(1);
         downloadedData = readBlock(2);
         downloadedDayData = readBlock(3);
         // Without a saved game the counters come from resetGame; otherwise from ints at offsets
         // 14 and 18, and hintTimer from offset 10 minus puzzlesPlayed.
         if (saveData == null) {
            resetGame(false);
         } else {
            puzzlesPlayed = readIntAt(saveData, 14);
            puzzlesSolved = readIntAt(saveData, 18);
            hintTimer = readIntAt(saveData, 10) - puzzlesPlayed;
         }
         break;
      case 2:
         prepareSprites(backSprites);
         titleSprites = loadSpriteSet(4156);
         setSectorBits(4, 1026, 0);
         break;
      case 3:
         refreshWheel();
         break;
      case 4:
         // Slots 0..3 and 8 get resources 200..204, the ids later passed to playSound.
         sound.loadResource(0, 200, 1, 2);
         sound.loadResource(1, 201, 1, 1);
         sound.loadResource(2, 202, 1, 1);
         sound.loadResource(3, 203, 1, 1);
         sound.loadResource(8, 204, 1, 3);
         break;
      default:
         updateSectors();
      }

      ++pageAnim;
      return pageAnim == animSpeed;
   }

   /**
    * A progress bar inset by x on both sides, filled by step/steps; width 240, x 20, step 3 of 6
    * gives a 200-pixel outline and a 100-pixel fill.
    */
   public void paintSpriteAlpha(Graphics g, int x, int y, int width, int step, int steps) {
      g.setColor(16777215);
      g.drawRect(x, y, width - 2 * x - 1, 8);
      g.fillRect(x, y, (width - 2 * x) * step / steps, 8);
   }

   public void onIntroFinished() {
      playSound(0);
   }

   public void syncSettings(boolean store) {
      // Does nothing until isReady has set the header.
      if (saveHeader == null) {
         return;
      }

      if (store) {
         saveHeader[0] = (byte)(soundOn ? 1 : 0);
         // Once a write fails saveError stays true and later stores skip the write.
         if (!saveError) {
            saveError |= !verifyBlock(0, saveHeader);
         }
      } else {
         soundOn = saveHeader[0] != 0;
      }
   }

   public void onUpdated() {
      // Clears both counters and sets hintTimer to 20.
      puzzlesPlayed = 0;
      puzzlesSolved = 0;
      hintTimer = 20;
   }

   public int getSectorCount() {
      return 9;
   }

   // MENUS
   public void onSectorChanged() {
      urlReady = false;
      if (currentIndex == 19) {
         baseText = getText(51) + hintTimer;
      }

      if (currentIndex == 2) {
         buildOpponents();
      }

      // sectorData holds four values an entry; for list types 0, 3 and 7 a start entry without bit
      // 2 of its fourth value moves on to the next entry that has it. Other types except 9 wrap
      // their text to 40.
      if (sectorType == 0 || sectorType == 3 || sectorType == 7) {
         if ((sectorData[sectorStart * 4 + 3] & 2) == 0) {
            sectorStart = nextSectorFrom(sectorStart, 2);
         }
      } else if (sectorType != 9) {
         messages = wrapText(sectorFirst, sectorLast, 40);
      }
   }

   /**
    * Rolls the two computer players' looks, distinct from the player's.
    */
   public final void buildOpponents() {
      // Copies the player's look from save bytes 1, 3 and 2 into wheel 0 before the two other
      // wheels are built.
      wheelState[0][3] = saveData[1];
      wheelState[0][4] = saveData[3];
      wheelState[0][6] = saveData[2];
      wheelSprites[1] = buildWheel(1);
      wheelSprites[2] = buildWheel(2);
   }

   public void onFrame() {
      advanceSectors();
   }

   public boolean onNavigate(boolean up, boolean down, boolean left, boolean right) {
      // Bit 4 is the one keyBit gives key code -8; on screen 5 while a game runs, it or the right
      // soft key resumes.
      if (running && currentIndex == 5 && (isRightSoftPressed() || wasPressed((byte)4))) {
         resumeGame();
         return true;
      }

      if (sectorType == 0 || sectorType == 3 || sectorType == 7) {
         if (up) {
            sectorStart = prevSectorFrom(sectorStart, 2);
         }

         if (down) {
            sectorStart = nextSectorFrom(sectorStart, 2);
         }

         if ((left || right) && currentIndex == 3) {
            // On screen 3, left or right passes -1 or +1 with the entry's second value to
            // handleAction.
            handleAction(sectorData[sectorStart * 4 + 1], left ? -1 : 1);
         }
      }

      return false;
   }

   public boolean isInputEnabled() {
      return true;
   }

   public boolean canSelect() {
      // Only entries with bit 2 of their fourth value may be chosen.
      return (sectorData[sectorStart * 4 + 3] & 2) != 0;
   }

   public void onExit() {
      running = false;
      spinSpeed = 0;
      transitionTimer = 0;
      // Ends the game: stops the wheel and starts a fresh totals array for the next one.
      totals = new int[3];
   }

   public void setSoundState(boolean on, boolean confirm) {
      sound.setEnabled(on);
      if (confirm) {
         playSound(8);
      }
   }

   public void onReset() {
      verifySaveSlot();
      // Mode 2 is not 3, so shutdown also destroys the MIDlet.
      shutdown(2);
   }

   public void drawPlay(Graphics g, boolean full) {
      if (full) {
         g.setColor(1118515);
         g.fillRect(0, 0, 240, 303);
         // A full repaint clears the panel and draws one avatar for type 7, or all three on screen
         // 2.
         if (sectorType == 7) {
            drawSpriteFrame(g, wheelSprites[0], 0, 180, 290, 0);
         } else if (currentIndex == 2) {
            for(int i = 0; i < 3; ++i) {
               drawSpriteFrame(g, wheelSprites[i], i, 40 + 80 * i, 180, 0);
            }
         }
      }

      prepareSprites(backSprites);
      // Type 9 shows one text only and sets urlReady.
      if (sectorType == 9) {
         drawText(g, getText(sectorFirst), 120, 150, topCenterAnchor);
         urlReady = true;
         return;
      }

      g.setColor(2236996);
      g.fillRect(panelX - 4, panelY - 2, panelTextWidth + 8, panelHeight + 4);
      if (sectorTitle > 0) {
         drawText(g, getText(sectorTitle), panelX + panelTextWidth / 2, panelY - 20, topCenterAnchor);
      }

      if (sectorType == 0 || sectorType == 3 || sectorType == 7) {
         paintSectors(g);
      } else {
         paintList(g);
      }
   }

   public void paintSprite(Graphics g, int y, int value, int kind, int index) {
      String text = getText(value);
      if (kind == 1) {
         text = text + ": " + getText(sound.isEnabled() ? 39 : 40);
      } else if (kind >= 15 && kind <= 21) {
         // Kinds 15..21 append a saved byte plus one: kind 17 shows saveData[editorBytes[2]], that
         // is saveData[3], plus one.
         text = text + " " + (saveData[editorBytes[kind - 15]] + 1);
      }

      if (index == sectorStart) {
         g.setColor(4474111);
         g.fillRect(panelX, y, panelTextWidth, getLineHeight());
      }

      drawText(g, text, panelX + panelTextWidth / 2, y, topCenterAnchor);
   }

   // A ROUND
   public static boolean isVowel(char letter) {
      return vowels.indexOf(letter) >= 0;
   }

   public final boolean isCalled(char letter) {
      // letter must be 'A'..'Z', giving a shift of 0..25.
      return (calledLetters & 1 << letter - 'A') != 0;
   }

   public final boolean isHidden(char letter) {
      // Spaces and punctuation never count as hidden, so the board shows them and solving skips
      // them.
      return letter >= 'A' && letter <= 'Z' && !isCalled(letter);
   }

   public final int countLetter(char letter) {
      int count = 0;
      for(int i = 0; i < phrase.length(); ++i) {
         if (phrase.charAt(i) == letter) {
            ++count;
         }
      }

      return count;
   }

   public final int hiddenCount() {
      int count = 0;
      for(int i = 0; i < phrase.length(); ++i) {
         if (isHidden(phrase.charAt(i))) {
            ++count;
         }
      }

      return count;
   }

   /**
    * The wedge under the pointer at the top of the wheel, where the angle is 270.
    */
   public static int wedgeAt(int angle) {
      // Adding 360 lifts Java's negative remainders: angle 0 gives 270/15 = 18, LOSE A TURN; angle
      // 300 gives (-30 + 360) % 360 = 330, so wedge 22, worth 300.
      return ((270 - angle) % 360 + 360) % 360 / 15;
   }

   /**
    * Line n of a pack: "CATEGORY|PHRASE".
    */
   public static String packLine(byte[] pack, int n) {
      // Lines are counted by '\n' in the platform's default charset.
      String text = new String(pack);
      int start = 0;
      for(; n > 0; --n) {
         start = text.indexOf('\n', start) + 1;
      }

      int end = text.indexOf('\n', start);
      return text.substring(start, end < 0 ? text.length() : end);
   }

   public boolean canAdvance(boolean flag) {
      // The first call of a transition loads the puzzle; then it stays true for 1500 ms of
      // frameDelta.
      if (transitionTimer == 0) {
         loadPuzzle();
      }

      transitionTimer += frameDelta;
      return transitionTimer < 1500;
   }

   public final void loadPuzzle() {
      // A positive saveData[8] marks a kept round; clearing it means it is restored just once,
      // from the offsets onHide writes.
      if (saveData[8] > 0) {
         saveData[8] = 0;
         calledLetters = readIntAt(saveData, 26);
         turn = saveData[30];
         hintIndex = saveData[31];
         lastSectorLimit = saveData[32];
         gameMode = saveData[33];
         readInts(saveData, totals, 34);
         readInts(saveData, roundCash, 46);
      } else {
         // A new puzzle keeps totals and clears only the round's cash.
         calledLetters = 0;
         turn = 0;
         roundCash = new int[3];
      }

      String line;
      if (gameMode == 2) {
         line = packLine(downloadedDayData, 0);
      } else {
         line = packLine(saveData[9] == 1 ? getResourceData(1028) : downloadedData, puzzlesPlayed);
      }

      // The line needs a '|'; decodeImage checks the same for downloaded packs.
      category = line.substring(0, line.indexOf('|'));
      phrase = line.substring(line.indexOf('|') + 1);
      // Opponents are built only with more than one player and only if not built yet.
      if (lastSectorLimit > 1 && wheelSprites[1] == null) {
         buildOpponents();
      }
   }

   public void paintHelp(Graphics g) {
      g.setColor(1118515);
      g.fillRect(0, 0, 240, 303);
      prepareSprites(backSprites);
      if (transitionTimer > 0) {
         // Mode 2 shows no puzzle number; otherwise it is puzzlesPlayed + 1.
         drawText(g, getText(68) + (gameMode == 2 ? "" : " " + (puzzlesPlayed + 1)), 120, 130, topCenterAnchor);
         drawText(g, category, 120, 150, topCenterAnchor);
      }
   }

   /**
    * Resets the round's state so each show starts at the action menu.
    */
   public void onShow() {
      setLabels(-1, 7);
      setAllSectorsPending();
      phase = 0;
      choice = 0;
      phaseTimer = 0;
      message = null;
      transitionTimer = 0;
   }

   /**
    * Keeps the round in the save, so that "continue" restores it.
    */
   public void onHide() {
      // Offsets 26, 30..33, 34..45 and 46..57 match what loadPuzzle reads back.
      writeInt(saveData, 26, calledLetters);
      saveData[30] = (byte)turn;
      saveData[31] = (byte)hintIndex;
      saveData[32] = (byte)lastSectorLimit;
      saveData[33] = (byte)gameMode;
      for(int i = 0; i < 3; ++i) {
         writeInt(saveData, 34 + i * 4, totals[i]);
         writeInt(saveData, 46 + i * 4, roundCash[i]);
      }
   }

   public final void showMessage(String text) {
      message = text;
      phase = 5;
      phaseTimer = 1200;
   }

   public final void nextTurn(String text) {
      // With three players turn 2 goes to 0; with one player the turn stays 0.
      turn = (turn + 1) % lastSectorLimit;
      showMessage(text);
   }

   /**
    * A letter that is in the phrase and not yet called pays (consonants the wedge's cash a
    * letter) and keeps the turn; any other passes it.
    */
   public final void callLetter(char letter) {
      int count = countLetter(letter);
      // Checked before the bit is set, so calling a letter a second time passes the turn even if
      // it is in the phrase.
      boolean fresh = !isCalled(letter);
      calledLetters |= 1 << letter - 'A';
      if (count > 0 && fresh) {
         if (!isVowel(letter)) {
            // The wedge under the pointer pays per letter: a 500 wedge and three Ts give 1500;
            // vowels were already paid for in choose.
            roundCash[turn] += wedges[wedgeAt(wheelAngle)] * count;
         }

         playSound(2);
         setSectorType(turn, (short)8);
         // Revealing the last hidden letter solves the puzzle.
         if (hiddenCount() == 0) {
            solved();
         } else {
            showMessage(count + " x " + letter);
         }
      } else {
         playSound(3);
         setSectorType(turn, (short)14);
         nextTurn(getText(66) + letter);
      }
   }

   /**
    * Banks the round's cash of the one who solved and goes on with the pack's next puzzle.
    */
   public final void solved() {
      calledLetters = -1;
      totals[turn] += roundCash[turn];
      playSound(0);
      setSectorType(turn, (short)15);
      if (gameMode != 2) {
         // Outside mode 2 the played count is saved at offset 14 and hintTimer drops; offset 18
         // counts only the human's solves.
         writeInt(saveData, 14, ++puzzlesPlayed);
         --hintTimer;
         if (turn == 0) {
            writeInt(saveData, 18, ++puzzlesSolved);
         }
      }

      verifySaveSlot();
      showMessage(getText(65));
      // Set after showMessage, which sets phase 5, so the round ends instead of going on.
      phase = 6;
   }

   /**
    * A letter for a computer player: one in the phrase when its skill says so, else any not yet
    * called; 0 when none is left.
    */
   public final char pickLetter(boolean vowel, boolean smart) {
      // Scans all 26 letters cyclically from a random start; smart keeps only letters in the
      // phrase, and a smart miss retries without that rule.
      int start = randomInt(26);
      for(int i = 0; i < 26; ++i) {
         char letter = (char)('A' + (start + i) % 26);
         if (isVowel(letter) == vowel && !isCalled(letter) && (!smart || countLetter(letter) > 0)) {
            return letter;
         }
      }

      return smart ? pickLetter(vowel, false) : 0;
   }

   public final char cycleLetter(char letter, int delta, boolean vowel) {
      do {
         // Outside phase 4 it skips letters of the wrong kind: from 'D' +1 as a consonant it
         // passes 'E' and stops on 'F'. With delta 0 the letter must already be of the right kind,
         // or the loop does not end.
         letter = (char)('A' + (letter - 'A' + delta + 26) % 26);
      } while(phase != 4 && isVowel(letter) != vowel);

      return letter;
   }

   public void onPause() {
      advanceSectors();
      if (phase == 1) {
         // Each frame turns the wheel by spinSpeed degrees, and speed drops by one each time more
         // than 120 ms have gathered, so a speed of 20 needs at least 20 such steps.
         wheelAngle = (wheelAngle + spinSpeed) % 360;
         if ((phaseTimer += frameDelta) > 120) {
            phaseTimer = 0;
            --spinSpeed;
         }

         if (spinSpeed <= 0) {
            spinSpeed = 0;
            int value = wedges[wedgeAt(wheelAngle)];
            // BANKRUPT wipes the round's cash, LOSE A TURN only passes, and a cash wedge moves to
            // picking a consonant, starting at 'B'.
            if (value < 0) {
               roundCash[turn] = 0;
               setSectorType(turn, (short)14);
               nextTurn(getText(61));
            } else if (value == 0) {
               nextTurn(getText(64));
            } else {
               phase = 2;
               choice = 'B';
               phaseTimer = 800;
            }
         }
         return;
      }

      // Messages and computer turns wait out phaseTimer; after a message clears, a computer acts
      // 800 ms later.
      if (phase >= 5 || turn > 0) {
         phaseTimer -= frameDelta;
         if (phaseTimer > 0) {
            return;
         }

         if (phase == 6) {
            transitionTimer = 0;
            // Outside mode 2, with hintTimer left, play goes on to screen 4; otherwise the kept
            // round is dropped and screen 6 follows.
            if (gameMode != 2 && hintTimer > 0) {
               setScreen(4);
            } else {
               saveData[8] = 0;
               lastMode = 0;
               setScreen(6);
            }
            return;
         }

         if (phase == 5) {
            phase = 0;
            choice = 0;
            message = null;
            phaseTimer = 800;
            return;
         }

         playComputer();
         return;
      }

      boolean fire = wasPressed((byte)FIRE);
      // Right or down gives +1, left or up -1; right wins if both are pressed.
      int delta = wasPressed((byte)RIGHT) || wasPressed((byte)DOWN) ? 1 : (wasPressed((byte)LEFT) || wasPressed((byte)UP) ? -1 : 0);
      if (phase == 0) {
         choice = wrapIndex(choice + delta, 3);
         if (fire) {
            choose(choice);
         }
      } else if (phase == 4) {
         choice = cycleLetter((char)choice, delta, false);
         if (fire) {
            guess[guessPos] = (char)choice;
            // Advances to the next hidden position; past the end the whole guess is compared, and
            // only typed letters can differ from the phrase.
            while(++guessPos < phrase.length() && !isHidden(phrase.charAt(guessPos))) {
            }

            if (guessPos >= phrase.length()) {
               if (new String(guess).equals(phrase)) {
                  solved();
               } else {
                  playSound(3);
                  nextTurn(getText(67));
               }
            }
         }
      } else {
         choice = cycleLetter((char)choice, delta, phase == 3);
         if (fire) {
            callLetter((char)choice);
         }
      }
   }

   /**
    * 0 spins the wheel, 1 buys a vowel for 250 (refused below that), 2 starts solving.
    */
   public final void choose(int action) {
      // Spinning starts at 20 plus randomInt(15) degrees a frame; a vowel costs 250 before it is
      // picked.
      if (action == 0) {
         phase = 1;
         phaseTimer = 0;
         spinSpeed = 20 + randomInt(15);
         playSound(1);
      } else if (action == 1) {
         if (roundCash[turn] < 250) {
            showMessage(getText(69));
            return;
         }

         roundCash[turn] -= 250;
         phase = 3;
         choice = 'A';
         phaseTimer = 800;
      } else {
         phase = 4;
         choice = 'A';
         guess = phrase.toCharArray();
         // Needs at least one hidden letter, or charAt runs past the end.
         for(guessPos = 0; !isHidden(phrase.charAt(guessPos)); ++guessPos) {
         }
      }
   }

   /**
    * A computer player's step, by its skill (hintIndex 0..2): it solves once few letters are
    * left, buys a vowel now and then, or spins; its letters are right more often the higher
    * its skill.
    */
   public final void playComputer() {
      // smart comes true more often as hintIndex rises. It solves once at most 2 + hintIndex
      // letters remain, so skill 1 solves at three. It buys a vowel on one roll in three if it has
      // 250 and an uncalled vowel exists, otherwise it spins.
      boolean smart = randomInt(4) <= hintIndex;
      if (phase == 2 || phase == 3) {
         callLetter(pickLetter(phase == 3, smart));
      } else if (hiddenCount() <= 2 + hintIndex) {
         solved();
      } else if (roundCash[turn] >= 250 && randomInt(3) == 0 && pickLetter(true, false) != 0) {
         roundCash[turn] -= 250;
         phase = 3;
         phaseTimer = 800;
      } else {
         choose(0);
      }
   }

   public void drawOverlay(Graphics g) {
      g.setColor(1118515);
      g.fillRect(0, 0, 240, 303);
      prepareSprites(backSprites);
      drawText(g, category, 120, 2, topCenterAnchor);
      // the board: lines of at most 14 letters, broken at spaces
      int y = 20;
      for(int start = 0; start < phrase.length(); y += 20) {
         int end = Math.min(start + 14, phrase.length());
         // lastIndexOf checks from end backwards: "WHEEL OF FORTUNE GAME" breaks at index 8 into
         // "WHEEL OF" and "FORTUNE GAME".
         if (end < phrase.length() && phrase.lastIndexOf(' ', end) > start) {
            end = phrase.lastIndexOf(' ', end);
         }

         // Cells are 16 pixels apart and centred on x 120.
         int x = 120 - (end - start) * 8;
         for(int i = start; i < end; ++i, x += 16) {
            // While solving, typed letters before guessPos come from guess.
            char letter = phase == 4 && i < guessPos ? guess[i] : phrase.charAt(i);
            if (letter != ' ') {
               g.setColor(16777215);
               g.fillRect(x, y, 15, 18);
               if (!isHidden(letter) || phase == 4 && i < guessPos) {
                  g.setColor(0);
                  g.drawChar(letter, x + 8, y + 2, topCenterAnchor);
               }
            }
         }

         start = end + 1;
      }

      // the scores
      for(int i = 0; i < lastSectorLimit; ++i) {
         // Players sit in columns at x 40, 120 and 200.
         int x = 40 + 80 * i;
         if (i == turn) {
            g.setColor(4474111);
            g.fillRect(x - 39, 80, 78, 32);
         }

         drawText(g, getSectorLabel(i) + " " + formatNumber(totals[i]), x, 80, topCenterAnchor);
         drawText(g, formatNumber(roundCash[i]), x, 96, topCenterAnchor);
      }

      // the wheel, turned by wheelAngle, with the pointer at the top
      for(int k = 0; k < 24; ++k) {
         // Wedge k spans 15 degrees from wheelAngle + 15k, drawn as a triangle of radius 50 around
         // (70, 170).
         int a = (wheelAngle + 15 * k) % 360;
         int b = (a + 15) % 360;
         // Black for BANKRUPT, white for LOSE A TURN, then two alternating colours.
         g.setColor(wedges[k] < 0 ? 0 : (wedges[k] == 0 ? 16777215 : (k % 2 == 0 ? 14492194 : 2245836)));
         g.fillTriangle(70, 170, 70 + 50 * cosDegrees(a) / 256, 170 + 50 * sinFixed(a) / 256, 70 + 50 * cosDegrees(b) / 256, 170 + 50 * sinFixed(b) / 256);
      }

      g.setColor(16776960);
      // The pointer sits straight above the centre, at 270 degrees with y growing downwards, the
      // angle wedgeAt reads.
      g.fillTriangle(64, 114, 76, 114, 70, 126);
      int value = wedges[wedgeAt(wheelAngle)];
      drawText(g, value < 0 ? getText(61) : (value == 0 ? getText(64) : formatNumber(value)), 185, 200, topCenterAnchor);
      for(int i = 0; i < lastSectorLimit; ++i) {
         drawSpriteFrame(g, wheelSprites[i], i, 40 + 80 * i, 300, 0);
      }

      // what the player may do
      String text = message;
      // The human sees the action menu in phase 0 and the letter between arrows in phases 2..4,
      // instead of the message.
      if (phase == 0 && turn == 0) {
         for(int i = 0; i < 3; ++i) {
            if (i == choice) {
               g.setColor(4474111);
               g.fillRect(135, 130 + 20 * i, 100, 18);
            }

            drawText(g, getText(58 + i), 185, 130 + 20 * i, topCenterAnchor);
         }
      } else if (phase >= 2 && phase <= 4 && turn == 0) {
         text = "< " + (char)choice + " >";
      }

      // Nothing is written while the wheel spins.
      if (text != null && phase != 1) {
         drawText(g, text, 185, 150, topCenterAnchor);
      }
   }

   public void drawPause(Graphics g) {
      g.setColor(1118515);
      g.fillRect(0, 0, 240, 303);
      prepareSprites(backSprites);
      for(int i = 0; i < lastSectorLimit; ++i) {
         drawText(g, getSectorLabel(i) + " " + formatNumber(totals[i]), 120, 120 + 20 * i, topCenterAnchor);
      }
   }

   public boolean canGoBack(boolean flag) {
      // True for 2000 ms of frameDelta.
      transitionTimer += frameDelta;
      return transitionTimer < 2000;
   }

   // DOWNLOADS
   /**
    * The puzzle server's answer: a serial number line, a message line (may be empty), then a
    * puzzle a line as "CATEGORY|PHRASE". Returns the puzzle lines, or null if it cannot be read.
    */
   public byte[] decodeImage(byte[] value) {
      try {
         String text = new String(value, "UTF-8");
         int first = text.indexOf('\n');
         int second = text.indexOf('\n', first + 1);
         int serial = Integer.parseInt(text.substring(0, first).trim());
         String puzzles = text.substring(second + 1).trim();
         for(int start = 0, end = 0; end >= 0; start = end + 1) {
            end = puzzles.indexOf('\n', start);
            if (puzzles.substring(start, end < 0 ? puzzles.length() : end).indexOf('|') <= 0) {
               return null;
            }
         }

         pendingLength = serial;
         urlInfo = text.substring(first + 1, second).trim();
         byte[] data = puzzles.getBytes("UTF-8");
         downloadLength = data.length;
         return data;
      } catch (Exception e) {
         return null;
      }
   }
}
