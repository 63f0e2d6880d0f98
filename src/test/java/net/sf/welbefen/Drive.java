package net.sf.welbefen;

import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

/** Drives a Playfield or Editor on the event thread, as the key events and timers do. */
final class Drive {
  static final Path HISCORE = Path.of("default.level.hiscore");

  static <T> T on(Callable<T> c) {
    AtomicReference<T> r = new AtomicReference<>();
    try {
      SwingUtilities.invokeAndWait(() -> {
        try {
          r.set(c.call());
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      });
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    return r.get();
  }

  static void run(Runnable r) {
    on(() -> { r.run(); return null; });
  }

  static <T extends Playfield> T open(Callable<T> c) {
    T p = on(c);
    run(() -> p.setSize(800, 600));
    return p;
  }

  /** presses and releases each key, then waits until the figure stands still */
  static void press(Playfield p, int... keys) {
    for (int k : keys) {
      down(p, k);
      run(() -> p.keyReleased(new KeyEvent(p, KeyEvent.KEY_RELEASED, 0, 0, k, KeyEvent.CHAR_UNDEFINED)));
    }
  }

  /** presses a key without its release, then waits until the figure stands still */
  static void down(Playfield p, int k) {
    run(() -> p.keyPressed(new KeyEvent(p, KeyEvent.KEY_PRESSED, 0, 0, k, KeyEvent.CHAR_UNDEFINED)));
    until(() -> !p.moveTimer.isRunning());
  }

  static void until(Callable<Boolean> c) {
    long end = System.currentTimeMillis() + 5000;
    while (!on(c)) {
      if (System.currentTimeMillis() > end)
        throw new AssertionError("timed out");
      sleep(10);
    }
  }

  static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  /** a level in the editor's file format: start, then x,y,value triples on an empty board */
  static String level(int startX, int startY, int... cells) {
    byte[][] f = new byte[17][17];
    for (byte[] row : f)
      java.util.Arrays.fill(row, (byte) 0x40);
    for (int i = 0; i < cells.length; i += 3)
      f[cells[i + 1]][cells[i]] = (byte) cells[i + 2];
    StringBuilder s = new StringBuilder(String.format("Level\n%02x %02x\n", startX, startY));
    for (int y = 0; y < 17; y++)
      for (int x = 0; x < 17; x++)
        s.append(String.format("%02x", f[y][x])).append(x < 16 ? ' ' : '\n');
    return s.append("00\n").toString();
  }

  static Path write(Path dir, String text) throws Exception {
    return Files.writeString(dir.resolve("test.level"), text);
  }
}
