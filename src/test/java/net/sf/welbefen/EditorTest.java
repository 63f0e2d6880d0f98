/*
 * Tests the Editor by sending it key events through Drive on the event thread and then reading its
 * board, cursor, trail and teleport state. Each test gets a fresh editor, sized 800x600, from the
 * field initializer. saveAs puts a chooser into the editor's private fc field that approves a
 * given file without showing a dialog, so it has to be called before S is pressed. The hiscore
 * file in the working directory is deleted before and after each test, and saved levels go to a
 * JUnit temporary folder.
 */
package net.sf.welbefen;

import static java.awt.event.KeyEvent.*;
import static net.sf.welbefen.Drive.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JFileChooser;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The editor's jobs, with a file chooser that approves a file in a temporary folder. */
class EditorTest {
  @TempDir
  Path dir;

  /**
   * JUnit creates one test instance per method by default, so each test gets its own editor built
   * on the event thread.
   */
  Editor editor = open(Editor::new);

  /**
   * Keeps the last chooser installed by saveAs, so a test can check the filters the editor put on
   * it during the save.
   */
  JFileChooser chooser;

  @BeforeEach
  @AfterEach
  void noHiscore() throws Exception {
    Files.deleteIfExists(HISCORE);
  }

  /** makes the editor's save dialog approve the given file at once */
  void saveAs(File file) throws Exception {
    chooser = new JFileChooser() {
      @Override
      public int showSaveDialog(Component parent) {
        return APPROVE_OPTION;
      }

      @Override
      public File getSelectedFile() {
        return file;
      }
    };
    // getDeclaredField throws NoSuchFieldException if the editor's field is renamed, which makes
    // every saving test fail.
    Field fc = Editor.class.getDeclaredField("fc");
    fc.setAccessible(true);
    fc.set(editor, chooser);
  }

  int cell(int x, int y) {
    // actualField is indexed row first, so y comes before x.
    return on(() -> (int) editor.actualField[y][x]);
  }

  @Test
  void startsOnAnEmptyBoardWithCutCornersAndTheKeyList() {
    for (int y = 0; y < 17; y++)
      for (int x = 0; x < 17; x++)
        assertEquals(0x40, cell(x, y));
    assertEquals(8, editor.posX);
    assertEquals(8, editor.posY);
    // Rows 0 to 3 of column 0 and rows 12 and up of column 16 lie outside the playable shape.
    assertFalse(editor.isCellAccessible(0, 3));
    assertTrue(editor.isCellAccessible(0, 4));
    assertTrue(editor.isCellAccessible(16, 11));
    assertFalse(editor.isCellAccessible(16, 12));
    BufferedImage img = new BufferedImage(800, 600, BufferedImage.TYPE_INT_ARGB);
    run(() -> editor.paint(img.createGraphics()));
    boolean keyText = false;
    // Row 12 is scanned from x 4 to 99 for a pure white pixel, as a sign that text was drawn
    // there.
    for (int x = 4; x < 100; x++)
      keyText |= img.getRGB(x, 12) == 0xffffffff;
    assertTrue(keyText, "key list at the upper left");
  }

  @Test
  void trailRaisesEachVisitedCellOneStep() {
    // In the editor UP raises posX by one, and below RIGHT raises posY.
    press(editor, VK_UP);
    assertEquals(9, editor.posX, "before B the cursor moves");
    assertEquals(0x40, cell(9, 8));
    press(editor, VK_B);
    assertEquals(0x00, cell(9, 8));
    assertEquals(9, editor.startX);
    // Each UP, DOWN pair leaves (9,8) and comes back to it, raising the cell from 0x00 to 0x10,
    // 0x20 and 0x30. The fourth visit leaves it at 0x30. Eight moves give eight letters in the
    // solution.
    int[] steps = {0x10, 0x20, 0x30, 0x30};
    for (int step : steps) {
      press(editor, VK_UP, VK_DOWN);
      assertEquals(step, cell(9, 8));
    }
    assertEquals(0x30, cell(10, 8));
    assertEquals("UDUDUDUD", editor.solution);
  }

  @Test
  void flagsGoOnPlainCellsOffTheStartOnly() {
    press(editor, VK_B, VK_1);
    assertEquals(0x00, cell(8, 8), "no flag on the start");
    press(editor, VK_UP, VK_2, VK_1);
    assertEquals(0x01, cell(9, 8), "2 before 1 is ignored");
    // At (10,8), 3 comes before 2 and is ignored, 2 is then set, and U on a numbered cell places
    // no arrow, so the cursor stays at x 10.
    press(editor, VK_UP, VK_3, VK_2, VK_U);
    assertEquals(0x02, cell(10, 8), "3 before 2 is ignored, no arrow on a number");
    assertEquals(10, editor.posX);
    press(editor, VK_UP, VK_P, VK_I);
    assertEquals(0x30, cell(11, 8), "P makes it static, no ice on a static cell");
    press(editor, VK_RIGHT, VK_I);
    assertEquals(0x0e, cell(11, 9), "ice");
    assertEquals(10, editor.posY, "slides on to the right");
    // U on (11,10) sets arrow 0x0a and sends the cursor on to (12,10). NUMPAD6 sets 0x0d there and
    // moves it to (12,11). Only the four arrow-key steps are recorded.
    press(editor, VK_U, VK_NUMPAD6);
    assertEquals(0x0a, cell(11, 10));
    assertEquals(0x0d, cell(12, 10));
    assertEquals(12, editor.posX);
    assertEquals(11, editor.posY);
    assertEquals("UUUR", editor.solution, "forced moves are not in the solution");
  }

  @Test
  void teleportIsConfirmedOrDropped() {
    // B at (8,8), UP to (9,8), T marks the teleport start, two RIGHT steps reach (9,10), and the
    // second T confirms the target there.
    press(editor, VK_B, VK_UP, VK_T, VK_RIGHT, VK_RIGHT, VK_T);
    assertEquals(1, editor.level[0].nrTeleports);
    assertEquals(0x0f, cell(9, 8));
    assertEquals(0x0f, cell(9, 10), "the confirmed target");
    assertEquals(10, editor.level[0].teleport[0].toY);

    // A target on the teleport's own start cell is dropped. So is one on (9,10), which already
    // carries the flag; after that drop the cursor goes back to the start at x 10.
    press(editor, VK_UP, VK_T, VK_T);
    assertEquals(1, editor.level[0].nrTeleports, "target on its own start");
    assertEquals(0x00, cell(10, 10));
    press(editor, VK_T, VK_DOWN, VK_T);
    assertEquals(1, editor.level[0].nrTeleports, "target with a flag");
    assertEquals(10, editor.posX, "back on the start");
    assertEquals(0x00, cell(10, 10));

    run(() -> editor.teleportNr = 5);
    press(editor, VK_T);
    assertFalse(editor.teleportStarted, "at most 5");
  }

  @Test
  void saveAppendsTheNumberedLevelAndItsSolution() throws Exception {
    // The file has no extension, so the test expects the level in x.level and the solution in
    // x.level.solution.txt.
    saveAs(dir.resolve("x").toFile());
    press(editor, VK_B, VK_UP, VK_UP, VK_RIGHT, VK_RIGHT);
    // S is pressed without its release, so the test can check that B still works on the fresh
    // level afterwards.
    down(editor, VK_S);
    JFileChooser fc = chooser;
    assertEquals(1, fc.getChoosableFileFilters().length);
    assertTrue(fc.getChoosableFileFilters()[0] instanceof LevelFileFilter);
    assertFalse(fc.isAcceptAllFileFilterUsed());
    assertEquals(0x40, cell(10, 10), "a new empty level begins");
    assertFalse(editor.trailStarted);
    press(editor, VK_B);
    assertTrue(editor.trailStarted, "the key after the save works");
    press(editor, VK_UP, VK_S);

    // Each level takes 20 lines: a title, the start, 17 rows and a teleport count. So lines[2 + y]
    // is row y, lines[10] is row 8, and two levels make 40 lines.
    String[] lines = Files.readString(dir.resolve("x.level")).split("\n");
    assertEquals("Level 1", lines[0]);
    assertEquals("08 08", lines[1]);
    assertEquals("40 40 40 40 40 40 40 40 00 00 00 40 40 40 40 40 40", lines[10]);
    assertEquals("40 40 40 40 40 40 40 40 40 40 30 40 40 40 40 40 40", lines[12]);
    assertEquals("00", lines[19]);
    assertEquals("Level 2", lines[20]);
    assertEquals("40 40 40 40 40 40 40 40 00 30 40 40 40 40 40 40 40", lines[30]);
    assertEquals(40, lines.length);
    // Runs of the same move are written with a count, so UP UP RIGHT RIGHT becomes "2U 2R". Lines
    // end in CRLF and levels are separated by 30 dashes.
    assertEquals("Level 1\r\n2U 2R\r\n\r\n------------------------------\r\n"
        + "Level 2\r\nU\r\n------------------------------\r\n",
        Files.readString(dir.resolve("x.level.solution.txt")));
  }

  @Test
  void nBeginsANewEmptyLevel() {
    press(editor, VK_B, VK_UP, VK_N);
    assertEquals(0x40, cell(8, 8));
    assertEquals(0x40, cell(9, 8));
    assertFalse(editor.trailStarted);
    assertEquals("", editor.solution);
  }

  @Test
  void savedLevelIsPlayedToSolved() throws Exception {
    // Works on a copy of the shipped three-level file, so the saved level is appended as Level 4.
    Path levels = Files.copy(Path.of("default.level"), dir.resolve("copy.level"));
    saveAs(levels.toFile());
    press(editor, VK_B, VK_UP, VK_1, VK_UP, VK_T, VK_RIGHT, VK_RIGHT, VK_T, VK_UP, VK_U, VK_RIGHT, VK_S);
    assertTrue(Files.readString(dir.resolve("copy.level.solution.txt")).startsWith("Level 4\r\n3U R\r\n"));

    Playfield game = open(Playfield::new);
    // levelNr counts from zero, so 3 selects the appended fourth level.
    run(() -> { game.loadLevels(levels.toString()); game.levelNr = 3; game.resetLevel(); });
    assertEquals(4, game.nrLevels);
    press(game, VK_UP, VK_UP, VK_UP, VK_RIGHT);
    assertTrue(game.gameStoped);
    assertSame(game.imgLevelSolved, game.imgGameEnded);
  }

  @Test
  void fileFilterTakesLevelFilesAndFolders() {
    LevelFileFilter filter = new LevelFileFilter();
    // The filter takes the .level extension in any case and also any folder.
    assertTrue(filter.accept(new File("a.level")));
    assertTrue(filter.accept(new File("B.LEVEL")));
    assertTrue(filter.accept(dir.toFile()));
    assertFalse(filter.accept(new File("a.level.solution.txt")));
  }
}
