/*
 * Plays Playfield through key events, either on the shipped default.level or on small files built
 * with Drive.level, and checks moves, tile wear, forced moves, teleports, best times and level
 * selection. game(int) opens the shipped file at a zero-based level. game(String) writes the text
 * to the temporary folder, loads it and starts at level 0. Both helpers set the game field that
 * paint and the assertions read. The hiscore file is deleted before and after each test. It holds
 * one long per level, with -1 meaning unsolved, and one test writes it directly to choose which
 * level opens first.
 */
package net.sf.welbefen;

import static java.awt.event.KeyEvent.*;
import static net.sf.welbefen.Drive.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The game's jobs on the shipped default.level (levels 1 to 3) and on small level files. */
class GameTest {
  @TempDir
  Path dir;

  /**
   * Replaced by each call to a game helper; paint and the assertions always read the one opened
   * last.
   */
  Playfield game;

  @BeforeEach
  @AfterEach
  void noHiscore() throws Exception {
    Files.deleteIfExists(HISCORE);
  }

  Playfield game(int levelNr) {
    game = open(Playfield::new);
    // resetLevel has to follow the change of levelNr so that the board and cell count of the
    // chosen level are loaded.
    run(() -> { game.levelNr = levelNr; game.resetLevel(); });
    return game;
  }

  Playfield game(String levels) throws Exception {
    Path file = write(dir, levels);
    game = open(Playfield::new);
    run(() -> { game.loadLevels(file.toString()); game.levelNr = 0; game.resetLevel(); });
    return game;
  }

  BufferedImage paint() {
    BufferedImage img = new BufferedImage(800, 600, BufferedImage.TYPE_INT_ARGB);
    run(() -> game.paint(img.createGraphics()));
    return img;
  }

  /**
   * Reads three big-endian longs, one per level of default.level, in level order.
   */
  long[] hiscoreFile() throws Exception {
    try (DataInputStream in = new DataInputStream(Files.newInputStream(HISCORE))) {
      return new long[] {in.readLong(), in.readLong(), in.readLong()};
    }
  }

  @Test
  void startsOnFirstUnsolvedLevelAndDrawsPlateKeysAndCursorPicture() throws Exception {
    try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(HISCORE))) {
      // Level 1 solved in 7 and the other two unsolved, so the game should open on index 1, the
      // first unsolved level.
      out.writeLong(7); out.writeLong(-1); out.writeLong(-1);
    }
    game = open(Playfield::new);
    assertEquals(3, game.nrLevels);
    assertEquals(1, game.levelNr);
    assertEquals(8, game.cellsLeft);
    assertEquals(7, game.hiscore[0]);
    BufferedImage img = paint();
    assertEquals(game.imgPlate.getRGB(195, 5), img.getRGB(195, 5));
    // The cursor picture's pixel (5,5) is expected at x 800 - 10 - width + 5 and y 25, so the
    // picture sits 10 pixels from the right edge with its top at y 20.
    assertEquals(game.imgCursorLayout.getRGB(5, 5), img.getRGB(800 - 10 - game.imgCursorLayout.getWidth() + 5, 25));
    boolean keyText = false;
    for (int x = 5; x < 150; x++)
      keyText |= img.getRGB(x, 594) == 0xffffffff;
    assertTrue(keyText, "key list at the lower left");

    try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(HISCORE))) {
      out.writeLong(7); out.writeLong(4); out.writeLong(2);
    }
    // When every level has a time, the game goes back to the first one.
    assertEquals(0, open(Playfield::new).levelNr, "level 1 when all are solved");
  }

  @Test
  void walkWearsTheLeftTileAndRefusesEmptyCells() {
    game(0);
    // LEFT from the start of level 1 leads onto an empty cell, so posY stays 8 and the blocked
    // pose is set.
    press(game, VK_LEFT);
    assertEquals(8, game.posY, "onto an empty cell is refused");
    assertTrue(game.impossible_move, "blocked pose");
    press(game, VK_UP);
    assertEquals(9, game.posX);
    assertEquals(Playfield.F_EMPTY, game.actualField[8][8]);
    assertEquals(4, game.cellsLeft);
    // The tile at (9,8) starts at 0x10. The figure leaves it once, so it drops only to 0x00, while
    // the one-step tile at (10,8) becomes empty.
    press(game, VK_UP, VK_DOWN);
    assertEquals(9, game.posX);
    assertEquals(0x00, game.actualField[8][9], "the two-step tile is worn once per visit");
    assertEquals(Playfield.F_EMPTY, game.actualField[8][10]);
  }

  @Test
  void refusesMovesOffTheBoard() throws Exception {
    game(level(16, 8, 16, 8, 0x00, 15, 8, 0x30));
    press(game, VK_UP);
    assertEquals(16, game.posX);
    assertFalse(game.gameStoped);
    assertTrue(game.impossible_move);
  }

  @Test
  void tilesWearDownOneStepAndLoseTheirNumberOnly() {
    game(0);
    // Each pair is the value before and after updateField on (8,8). For example, 0x13 loses one
    // step and its low digit and becomes 0x00, while 0x2b keeps its low digit and becomes 0x1b.
    int[][] wear = {{0x00, 0x40}, {0x13, 0x00}, {0x2b, 0x1b}, {0x3e, 0x3e}, {0x35, 0x30}, {0x1f, 0x0f}};
    for (int[] w : wear) {
      run(() -> { game.actualField[8][8] = (byte) w[0]; game.updateField(); });
      assertEquals(w[1], game.actualField[8][8], Integer.toHexString(w[0]));
    }
    // Level 1 starts with 5 cells left, and only the 0x00 to 0x40 case takes one off.
    assertEquals(4, game.cellsLeft, "only the one-step tile that empties counts");
  }

  @Test
  void numbersAreSteppedOnInOrderAndTheNextIsHighlighted() throws Exception {
    // Start (8,8), number 2 at (9,8), number 1 at (8,9), a plain cell at (9,9) and a 0x30 cell at
    // (10,8).
    game(level(8, 8, 8, 8, 0x00, 9, 8, 0x02, 8, 9, 0x01, 9, 9, 0x00, 10, 8, 0x30));
    press(game, VK_UP);
    assertEquals(8, game.posX, "2 before 1 is refused");
    press(game, VK_RIGHT);
    assertEquals(9, game.posY);
    assertEquals(2, game.nextNr);
    // Once 1 is taken, the picture in slot 2 should be the highlighted version of number 2,
    // compared at pixel (32,16).
    assertEquals(game.numberImg[2][Playfield.NR_HILIGHT].getRGB(32, 16), game.bImg[2].getRGB(32, 16));
    press(game, VK_UP, VK_LEFT, VK_UP);
    assertEquals(3, game.nextNr);
    assertEquals(0, game.cellsLeft);
  }

  @Test
  void arrowSendsOnAndIceSlides() {
    game(1);
    press(game, VK_UP, VK_UP, VK_RIGHT);
    assertEquals(11, game.posX, "the arrow sends the figure up");
    assertEquals(9, game.posY);
    press(game, VK_RIGHT, VK_RIGHT);
    assertEquals(12, game.posY, "the ice slides it on");
    assertEquals(11, game.posX);
    assertFalse(game.gameStoped);
  }

  @Test
  void forcedMoveOntoBlockedCellOrOffTheBoardEndsTheGame() throws Exception {
    // (9,8) holds arrow 0x0a, which pushes the figure on to (10,8), an empty 0x40 cell, so it
    // falls there.
    game(level(8, 8, 8, 8, 0x00, 9, 8, 0x0a, 9, 9, 0x00));
    press(game, VK_UP);
    until(() -> game.waitForAnyInput);
    assertEquals(10, game.posX, "the step is made");
    assertTrue(game.falling);
    assertSame(game.imgGameOver, game.imgGameEnded);

    // The arrow on the bottom row pushes the figure to row 17, off the board, and the paint call
    // draws that state.
    game(level(8, 15, 8, 15, 0x00, 8, 16, 0x0d, 9, 16, 0x00));
    press(game, VK_RIGHT);
    until(() -> game.waitForAnyInput);
    assertEquals(17, game.posY);
    assertTrue(game.falling);
    paint();
  }

  @Test
  void teleportJumpsAfterATickAndHidesItsMarkers() {
    game(2);
    // keyPressed is called directly, because press would wait until the timer stops and the
    // teleport state could not be seen.
    run(() -> game.keyPressed(new java.awt.event.KeyEvent(game, KEY_PRESSED, 0, 0, VK_UP, CHAR_UNDEFINED)));
    until(() -> game.waitForTeleport);
    assertEquals(8, on(() -> game.posY), "still on the start (9,8) until the tick");
    assertTrue(game.showTeleport[0]);
    until(() -> !game.moveTimer.isRunning());
    assertEquals(11, game.posY, "jumped to (9,11)");
    assertEquals(Playfield.F_EMPTY, game.actualField[8][9]);
    assertFalse(game.showTeleport[0], "markers go with the used-up start");
  }

  @Test
  void solvingWritesTheBestTimeAndAnyKeyStartsTheNextLevel() throws Exception {
    game(0);
    press(game, VK_UP, VK_UP, VK_RIGHT, VK_DOWN, VK_LEFT, VK_LEFT);
    assertTrue(game.gameStoped);
    assertSame(game.imgLevelSolved, game.imgGameEnded);
    assertTrue(game.hiscore[0] >= 0);
    assertArrayEquals(new long[] {game.hiscore[0], -1, -1}, hiscoreFile());
    // SPACE is only sent once the game waits for any key, so it is not taken as part of the
    // ending.
    until(() -> game.waitForAnyInput);
    paint();
    press(game, VK_SPACE);
    assertEquals(1, game.levelNr);
    assertFalse(game.gameStoped);
    assertEquals(8, game.cellsLeft);
  }

  @Test
  void bestTimeIsKeptUnlessStrictlySmaller() throws Exception {
    game(2);
    // No measured time can be below 0, so this best time is never beaten and the file is not
    // written.
    run(() -> game.hiscore[2] = 0);
    press(game, VK_UP, VK_UP, VK_UP);
    assertTrue(game.gameStoped);
    assertFalse(Files.exists(HISCORE), "an equal time is not written");

    game(2);
    run(() -> game.hiscore[2] = 100);
    press(game, VK_UP, VK_UP, VK_UP);
    assertTrue(game.hiscore[2] < 100);
    assertEquals(game.hiscore[2], hiscoreFile()[2]);
    until(() -> game.waitForAnyInput);
    press(game, VK_SPACE);
    assertEquals(2, game.levelNr, "after the last level the last is replayed");
  }

  @Test
  void noMoveLeftEndsTheGameAndAnyKeyRestarts() {
    game(0);
    press(game, VK_UP, VK_UP, VK_DOWN, VK_LEFT);
    assertTrue(game.gameStoped);
    assertSame(game.imgGameOver, game.imgGameEnded);
    until(() -> game.waitForAnyInput);
    // The restarting key is used up and does not move the figure: it stays at x 8 with 5 cells
    // left.
    press(game, VK_UP);
    assertFalse(game.gameStoped);
    assertEquals(8, game.posX);
    assertEquals(5, game.cellsLeft);
  }

  @Test
  void rRestartsTheLevel() {
    game(0);
    press(game, VK_UP, VK_UP, VK_R);
    assertEquals(8, game.posX);
    assertEquals(0x10, game.actualField[8][9]);
    assertEquals(5, game.cellsLeft);
  }

  @Test
  void levelSelectionStaysWithinTheLoadedLevels() {
    game(2);
    // levelSelect counts from one, so index 2 shows as 3. RIGHT is refused at 3 and LEFT stops at
    // 1.
    press(game, VK_L);
    assertTrue(game.levelSelectMode);
    assertEquals(3, game.levelSelect);
    paint();
    press(game, VK_RIGHT, VK_DOWN, VK_UP);
    assertEquals(3, game.levelSelect);
    press(game, VK_LEFT, VK_LEFT, VK_LEFT);
    assertEquals(1, game.levelSelect);
    // Choosing 2 loads index 1, which has 8 cells.
    press(game, VK_RIGHT, VK_ENTER);
    assertFalse(game.levelSelectMode);
    assertEquals(1, game.levelNr);
    assertEquals(8, game.cellsLeft);
  }

  @Test
  void helpTimeIsLeftOffTheClock() {
    game(0);
    long start = game.startTime;
    press(game, VK_H);
    assertTrue(game.helpShowMode);
    paint();
    sleep(300);
    press(game, VK_UP);
    assertFalse(game.helpShowMode);
    assertEquals(8, game.posX, "the closing key does not move");
    // startTime is moved forward by at least the 300 ms spent in help, so that time does not
    // count.
    assertTrue(game.startTime - start >= 300);
  }

  @Test
  void loadingStopsAtTheLastCompleteLevel() throws Exception {
    String good = level(8, 8, 8, 8, 0x00, 9, 8, 0x30);
    // Replacing "30" with "3" and cutting to 400 of the 882 characters leaves the second level
    // incomplete. Loading stops there, so the third level is dropped as well.
    game(good + good.replace("30", "3").substring(0, 400) + good);
    assertEquals(1, game.nrLevels);

    // One teleport from (9,8) to (9,9). The target is written as 0x00 on the board, but loading
    // should give it flag 0x0f.
    String teleport = level(8, 8, 8, 8, 0x00, 9, 8, 0x00, 9, 9, 0x00).replace("\n00\n", "\n01\n09 08 09 09\n");
    game(good + teleport);
    assertEquals(2, game.nrLevels);
    assertEquals(0x0f, game.level[1].field[9][9], "the target gets the teleport flag");
    assertEquals(9, game.level[1].teleport[0].toY);
  }
}
