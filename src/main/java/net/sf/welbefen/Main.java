package net.sf.welbefen;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Starts the game, or the level editor when the first argument is "editor".
 */
public class Main {
  public static void main(String[] args) {
    SwingUtilities.invokeLater(() -> {
      JComponent field = (args.length > 0 && args[0].equals("editor")) ? new Editor() : new Playfield();
      // the board, its corners and the end pictures are laid out for 800x600
      field.setPreferredSize(new Dimension(800, 600));
      field.setFocusable(true);

      JFrame frame = new JFrame();
      frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      frame.add(field);
      frame.pack();
      frame.setVisible(true);
      field.requestFocusInWindow();
    });
  }
}
