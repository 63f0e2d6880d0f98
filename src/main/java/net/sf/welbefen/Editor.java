/*
 * Lets a user build a level by walking a trail over an empty grid and appends the result to a
 * level file. Key presses go through handleKeyCode. Before B the cursor moves freely. After B each
 * arrow key calls the inherited go method and records its letter in solution when that method
 * returns true, while updateField raises a cell from empty through one, two and three to static.
 * Letter and digit keys put flags on plain cells, T opens a mode where the arrows choose a
 * teleport target, and S runs saveLevel. saveLevel writes the grid, start cell and teleports in
 * hex, appends the compacted moves to a solution file, then resets.
 */
package net.sf.welbefen;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.Timer;

/**
 * Level-Editor for Step By Step
 *
 */
public class Editor extends Playfield
{
	static final long serialVersionUID = 1L;
  /** true if a new trail is started */
  protected boolean trailStarted;
  /** true, if cursor still is on starting cell*/
  protected boolean isStartCell;
  
  /** true if teleport-editing is started */
  protected boolean teleportStarted;
  /** Number of the teleport to edit next */
  protected int teleportNr;
  
  /** dialog for saving level */
  private JFileChooser fc;

  /**
   * Moves made after B, one letter U, D, L or R per successful step, in order; compacted by
   * compactSolution when the level is saved.
   */
  protected String solution;
  protected String compactSolution;
  
  public Editor() {
    System.out.println("Constructor Editor");
    
    // Create a file chooser
    fc = new JFileChooser();

    fc.addChoosableFileFilter(new LevelFileFilter());
    fc.setAcceptAllFileFilterUsed(false);
    
    // One millisecond delay, with this editor as the action listener.
    moveTimer = new Timer(1, this);
  }

  /** {@inheritDoc} */
  @Override
  protected void resetField() {
    // Puts the editor back into its pre-trail state: every cell F_EMPTY, no numbers, teleports or
    // recorded moves, and level entry 0 in use.
    trailStarted = false;
    isStartCell = true;
    lastMove = 0;
    // 8 + 8 = 16 lies inside the 4..27 band that isCellAccessible allows, so the starting cursor
    // cell is always reachable.
    startX = 8;
    startY = 8;
    // Set Field: all cells are free
    for (int y = 0; y < F_SIZE_Y; y++)
      for (int x = 0; x < F_SIZE_X; x++)
        actualField[y][x] = F_EMPTY;
    
    posX = startX;
    posY = startY;
    nextNr = 0;
    levelNr = 0;
    showLevelNr = levelNr;
    level[0].nrTeleports = 0;
    for (int i=0; i<MAX_TELEPORTS; i++)
      showTeleport[i] = false;
    cellsLeft = Integer.MAX_VALUE;
    teleportStarted = false;
    teleportNr = 0;
    solution="";
  }

  /** {@inheritDoc} */
  @Override
  protected void loadImages() {
    super.loadImages();

    try {
      // Replaces the inherited picture for empty cells with an editor one; if it can't be read,
      // the slot is set to null.
      bImg[F_EMPTY] = ImageIO.read(new File("gfx", "editor-empty.gif"));
    }
    catch (Exception e) {
      bImg[F_EMPTY] = null;
    }
  }

  /** {@inheritDoc} */
  @Override
  protected void loadLevels() {
    // Nothing is read from disk; the editor works on level entry 0 only.
    ;
  }

  /** {@inheritDoc} */
  @Override
  public void keyPressed(KeyEvent e) {
    handleKeyCode(e.getKeyCode());
  }

  /**
   * Function to handle the Key-Events 
   * @param keyCode keycode to process
   */
  protected void handleKeyCode(int keyCode){
    System.out.printf("Keycode:%d\n", keyCode);
    if (keyCode == KeyEvent.VK_N)
      System.out.println("Key N");
    
    // N resets even when no input is awaited, because this check comes before the waitForInput
    // return.
    if (isKeyReleased && (keyCode == KeyEvent.VK_N)) {
      resetLevel();
      repaint();
    }
    
    // the cursor-keys cause the movement
    if (!waitForInput)
      return;
    
    // isKeyReleased allows one action per press: it is cleared at the end of this block, so
    // further presses are ignored until it is set true again.
    if (isKeyReleased && !gameStoped) {
      
      // Flag and type of the cursor cell are taken before any move, and every branch below tests
      // these values.
      int flag  = actualField[posY][posX] & F_FLAG_MASK;
      int type = actualField[posY][posX] & F_TYPE_MASK;
      
      // In teleport mode the arrows move only the cursor and the target coordinates; the field is
      // left alone until T is pressed again.
      if (teleportStarted) {
        // if currently editing a teleport
        
        if (keyCode==KeyEvent.VK_T) {
          // done teleport editing
          
          Teleport t = level[0].teleport[teleportNr];
          // The teleport is dropped if the target is its own source or the target cell already has
          // a flag; e.g. from (5,9) with no arrow pressed, the target stays (5,9), the cursor
          // returns there and that cell's flags are cleared.
          if (((t.fromX==t.toX) && (t.fromY==t.toY)) || (flag != 0x0)) {
            // no teleport created
            showTeleport[teleportNr] = false;
            // revert field
            posX = level[0].teleport[teleportNr].fromX;
            posY = level[0].teleport[teleportNr].fromY;
            actualField[posY][posX] &= F_TYPE_MASK;
            
            // revert nrTeleports
            level[0].nrTeleports--;
          }
          else {
            // make it a permanent teleport
            teleportNr++;
            // teleportStarted is still true, so updateField raises the target cell itself rather
            // than a neighbour; the target then gets the teleport flag as well.
            updateField();
            actualField[posY][posX] = (byte) ((actualField[posY][posX] & F_TYPE_MASK) | F_TELEPORT);
          }
          teleportStarted = false;
        }
        else if ((keyCode==KeyEvent.VK_UP)&&isCellAccessible(posX+1, posY)) {
          posX++;
          level[0].teleport[teleportNr].toX = posX;
        }
        else if ((keyCode==KeyEvent.VK_DOWN)&&isCellAccessible(posX-1, posY)) {
          posX--;
          level[0].teleport[teleportNr].toX = posX;
        }
        else if ((keyCode==KeyEvent.VK_RIGHT)&&isCellAccessible(posX, posY+1)) {
          posY++;
          level[0].teleport[teleportNr].toY = posY;
        }
        else if ((keyCode==KeyEvent.VK_LEFT)&&isCellAccessible(posX, posY-1)) {
          posY--;
          level[0].teleport[teleportNr].toY = posY;
        }
        repaint();
        return;
      }
      
      // user wants to start a new trail
      if ((keyCode == KeyEvent.VK_B) && !trailStarted) {
        // B works once per trail; lastMove 0 makes updateField raise the cursor cell itself, and
        // that cell becomes the saved start.
        trailStarted = true;
        lastMove = 0;
        updateField();
        startX = posX;
        startY = posY;
        repaint();
      } else
      // Arrow UP
      if (keyCode == KeyEvent.VK_UP) {
        if (trailStarted) {
          // if a trail is drawn
          isStartCell = false;
          // A refused step adds no letter, so solution matches the moves actually made.
          if (goUp(false))
            solution += "U";
        }
        else {
          // at start, no trail
          if (isCellAccessible(posX+1, posY)) {
            posX++;
            repaint();
          }
        }
      } else
      // key KEY_DOWN
      if (keyCode == KeyEvent.VK_DOWN) {
        if (trailStarted){
          isStartCell = false;
          if (goDown(false))
            solution += "D";
        }
        else {
          if (isCellAccessible(posX-1, posY)) {
            posX--;
            repaint();
          }
        }
      } else
      // key KEY_LEFT
      if (keyCode == KeyEvent.VK_LEFT) {
        if (trailStarted) {
          isStartCell = false;
          if (goLeft(false))
            solution += "L";
        }
        else {
          if (isCellAccessible(posX, posY-1)) {
            posY--;
            repaint();
          }
        }
      } else
      // key KEY_RIGHT
      if (keyCode == KeyEvent.VK_RIGHT) {
        if (trailStarted) {
          isStartCell = false;
          if (goRight(false))
            solution += "R";
        }
        else {
          if (isCellAccessible(posX, posY+1)) {
            posY++;
            repaint();
          }
        }
      } else
      // key KEY_P
      if ((keyCode == KeyEvent.VK_P) && (trailStarted)) {
        // Makes the cursor cell static while keeping its flag.
        actualField[posY][posX] = (byte) (F_STATIC | flag);
        repaint();
      } else
      // key 'S' ?
      if ((keyCode == KeyEvent.VK_S) && !gameStoped) {
        // Save the Level; the key's release went to the dialog, so the next key must work
        saveLevel();
        return;
      } else
      // flags can only be set on plain cells
      if ((type == F_ONE) && (flag == 0x00) && !isStartCell) {
        // no objects on this cell
        
        // key numbers?
        if ((keyCode >= KeyEvent.VK_1) && (keyCode <= KeyEvent.VK_9)) {
          int nr=keyCode-KeyEvent.VK_0;
          if ((nr<1)||(nr>9))
            nr=keyCode-KeyEvent.VK_NUMPAD0;
          System.out.printf("Number:%d NextNr:%d\n",nr, nextNr);
          
          // Numbers go in order: pressing nextNr+1 advances, pressing nextNr again repeats it, and
          // anything else does nothing. E.g. with nextNr 2, pressing 3 places 3, then 2 is
          // ignored, and 3 places another 3.
          if (nr == nextNr+1)
            nextNr++;
          if ((nr == nextNr) && (nr >= 1) && (nr <= 9)) {
            actualField[posY][posX] = (byte) (type | (F_NUMBER + nextNr));
            repaint();
          }
        }
        else if ((keyCode==KeyEvent.VK_T) && (teleportNr<MAX_TELEPORTS)) {
          // Enter teleport-editing mode / make teleport
          teleportStarted = true;
          // Teleport mode opens with the target equal to the source, and the teleport is counted
          // at once so it is drawn and written while being edited; the next T keeps or drops it.
          showTeleport[teleportNr] = true;
          level[0].teleport[teleportNr].fromX = posX;
          level[0].teleport[teleportNr].fromY = posY;
          level[0].teleport[teleportNr].toX = posX;
          level[0].teleport[teleportNr].toY = posY;
          level[0].nrTeleports = teleportNr + 1;
          // teleport-flag on
          actualField[posY][posX] = (byte) (type | F_TELEPORT);
        }
        else if ((keyCode == KeyEvent.VK_I)) {
          // Iceflag on
          if  ((lastMove == F_DIR_UP) && isCellAccessible(posX+1, posY)) {
            // Ice is set only when the next cell in the last move's direction is allowed; the
            // trail then continues one step that way.
            actualField[posY][posX] = (byte) (type | F_ICE);
            goUp(false);
          }
          else if ((lastMove == F_DIR_DOWN) && isCellAccessible(posX-1, posY)) {
            actualField[posY][posX] = (byte) (type | F_ICE);
            goDown(false);
          }
          else if ((lastMove == F_DIR_LEFT) && isCellAccessible(posX, posY-1)) {
            actualField[posY][posX] = (byte) (type | F_ICE);
            goLeft(false);
          }
          else if ((lastMove == F_DIR_RIGHT) && isCellAccessible(posX, posY+1)) {
            actualField[posY][posX] = (byte) (type | F_ICE);
            goRight(false);
          }
        }
        else
        // forced direction up
        if ((keyCode == KeyEvent.VK_U) || (keyCode == KeyEvent.VK_NUMPAD8)) {
          // Sets the direction flag and steps that way. The key does nothing when the next cell's
          // whole value equals the opposite direction, and that early return leaves isKeyReleased
          // set.
          if (isCellAccessible(posX+1, posY)){
            // next cell must not point back
            if (actualField[posY][posX+1] == F_DIR_DOWN)
              return;
            actualField[posY][posX] = (byte) (type | F_DIR_UP);
            goUp(false);
          }
        }  else
        // forced direction down
        if ((keyCode == KeyEvent.VK_D) || (keyCode == KeyEvent.VK_NUMPAD2) || (keyCode == KeyEvent.VK_NUMPAD5)) {
          if (isCellAccessible(posX-1, posY)) {
            if (actualField[posY][posX-1] == F_DIR_UP)
              return;
            actualField[posY][posX] = (byte) (type | F_DIR_DOWN);
            goDown(false);
          }
        }  else
        // forced direction left
        if ((keyCode == KeyEvent.VK_L) || (keyCode == KeyEvent.VK_NUMPAD4)){
          if (isCellAccessible(posX, posY-1)) {
            if (actualField[posY-1][posX] == F_DIR_RIGHT)
              return;
            actualField[posY][posX] = (byte) (type | F_DIR_LEFT);
            goLeft(false);
          }
        }  else
        // forced direction right
        if ((keyCode == KeyEvent.VK_R) || (keyCode == KeyEvent.VK_NUMPAD6)) {
          if (isCellAccessible(posX, posY+1)) {
            if (actualField[posY+1][posX] == F_DIR_LEFT)
              return;
            actualField[posY][posX] = (byte) (type | F_DIR_RIGHT);
            goRight(false);
          }
        }
      }

      isKeyReleased = false;
    }
  }

  /** {@inheritDoc} */
  @Override
  protected boolean isCellAccessible(int x, int y) {
    // Accepts grid cells whose x + y lies between 4 and 27, a diagonal band; e.g. (1,2) with sum 3
    // is refused and (2,2) with sum 4 is allowed.
    if ((x >= 0) && (y >= 0) && (x < F_SIZE_X) && (y < F_SIZE_Y) && ((x + y >= 4) && (x + y <= 27)))
      return true;
    else
      return false;
  }
  
  /** {@inheritDoc} */
  @Override
  protected void updateField() {
    // Chooses the cell one step from the cursor in lastMove's direction, or the cursor cell itself
    // during teleports or when lastMove is 0, then raises its level by one.
    int x = posX;
    int y = posY;
    
    // first find locations to update
    if (!teleportStarted && !waitForTeleport) {
      // The direction offsets match the arrow keys in handleKeyCode: up adds to x, down subtracts
      // from x, left subtracts from y and right adds to y.
      switch (lastMove) {
      case F_DIR_UP:
        x++;
        break;
      case F_DIR_DOWN:
        x--;
        break;
      case F_DIR_LEFT:
        y--;
        break;

      case F_DIR_RIGHT:
        y++;
        break;
      }
    }
    
    // then process them
    if (isCellAccessible(x, y)) {
      int type = actualField[y][x] & F_TYPE_MASK;
      int flag = actualField[y][x] & F_FLAG_MASK;
     
      if (type == F_EMPTY) {
        // empty editor cell becomes a plain cell
        actualField[y][x] = F_ONE;
      } else if (type == F_ONE) {
        // Raising keeps the cell's flag; only an empty cell becomes plain F_ONE with no flag.
        actualField[y][x] = (byte) (F_TWO | flag);
      } else if (type == F_TWO) {
        actualField[y][x] = (byte) (F_THREE | flag);
      } else if (type == F_THREE) {
        actualField[y][x] = (byte) (F_STATIC | flag);
      }
    }
    else {
      // Reached when the chosen cell is outside the allowed band.
      gameOver();
    }
  }

  /** {@inheritDoc} */
  @Override
  protected void doTeleport() {
    // Jumps the cursor to the target of the first teleport whose source is the cursor, then raises
    // that target cell; teleportStarted is set around updateField so the target itself is
    // processed, not a neighbour.
    boolean teleportFound = false;
    System.out.println("Teleport");
    // Searches level[levelNr]; resetField sets levelNr to 0, the same entry that handleKeyCode
    // fills.
    for (int i=0; i<level[levelNr].nrTeleports; i++) {
      System.out.println(level[levelNr].teleport[i].fromX + " " + level[levelNr].teleport[i].fromY + " " +     
          level[levelNr].teleport[i].toX + " " + level[levelNr].teleport[i].toY + " ");

      if ((posX==level[levelNr].teleport[i].fromX) && (posY==level[levelNr].teleport[i].fromY)) {
        // teleport
        posX = level[levelNr].teleport[i].toX;
        posY = level[levelNr].teleport[i].toY;
        teleportFound = true;
        System.out.println("teleport found");
        break;
      }
    }
    
    if (teleportFound) {
      // process the target cell
      teleportStarted = true;
      updateField();
      teleportStarted = false;
    }
    
    repaint();
  }
  
  /**
   * save level entered in editor to disk
   */
  protected void saveLevel() {

    // The filter is installed again on each save, so the dialog lists only level files and
    // folders.
    fc.resetChoosableFileFilters();
    fc.addChoosableFileFilter(new LevelFileFilter());
    fc.setAcceptAllFileFilterUsed(false);
    
    int returnVal = fc.showSaveDialog(this);

    if (returnVal == JFileChooser.APPROVE_OPTION) {
      File file = fc.getSelectedFile();
      // Save to file
      String fileName = file.getPath();
      // E.g. "maze" becomes "maze.level", while "Maze.LEVEL" is kept as typed.
      if (!fileName.toLowerCase().endsWith(".level")) {
        fileName += ".level";
      }
      System.out.print("File-Name: " + fileName + "\n");
      // The cell where the cursor ends becomes static, keeping its flag, before the grid is
      // written.
      actualField[posY][posX] = (byte) ((actualField[posY][posX] & F_FLAG_MASK) | F_STATIC);
      
      RandomAccessFile raFile = null;
      // where the new level starts in the level file, while it is being appended
      long levelStart = -1;
      try {
        int x;
        raFile = new RandomAccessFile(fileName, "rw");
        
        // Counts the existing lines that begin with "Level"; starting at 1, an empty file gives
        // Level 1 and a file with two levels gives Level 3.
        int nextLevel = 1;
        // read (and count) levels to get next number
        while (raFile.getFilePointer() < raFile.length()) {
          String s = raFile.readLine();
          if (s != null) {
            if (s.length() >= 5)
              s = s.substring(0, 5);
            if ("Level".equals(s)) {
              nextLevel++;
            }
          }
        }
        // go to end
        levelStart = raFile.length();
        raFile.seek(levelStart);
        
        // title
        raFile.writeBytes("Level " + Integer.toString(nextLevel) + "\n");
        
        // write startposition
        raFile.writeBytes(toHexString(startX, " "));
        // E.g. a start at (8,8) writes the line "08 08".
        raFile.writeBytes(toHexString(startY, "\n"));

        // write field
        for (int y=0; y<F_SIZE_Y; y++) {
          // x is declared outside the loop, so afterwards it indexes the last column, which is
          // written with a newline instead of a space.
          for (x=0; x<F_SIZE_X-1; x++){
            raFile.writeBytes(toHexString(actualField[y][x], " "));
          }
          raFile.writeBytes(toHexString(actualField[y][x], "\n"));
        }

        // write Teleports
        raFile.writeBytes(toHexString(level[0].nrTeleports, "\n"));
        // After the count line comes one line per teleport: source x, source y, target x, target
        // y.
        for (int i=0; i<level[0].nrTeleports; i++) {
          raFile.writeBytes(toHexString(level[0].teleport[i].fromX, " "));
          raFile.writeBytes(toHexString(level[0].teleport[i].fromY, " "));
          raFile.writeBytes(toHexString(level[0].teleport[i].toX, " "));
          raFile.writeBytes(toHexString(level[0].teleport[i].toY, "\n"));
        }
        // The level is complete here, so a later failure on the solution file does not cut it off.
        levelStart = -1;
        raFile.close();
        
        // append solution
        fileName = fileName + ".solution.txt";
        raFile = new RandomAccessFile(fileName, "rw");
        raFile.seek(raFile.length());
        raFile.writeBytes("Level " + Integer.toString(nextLevel) + "\r\n");
        raFile.writeBytes(compactSolution(solution));
        raFile.writeBytes("\r\n------------------------------\r\n");
        raFile.close();
      }
      catch(IOException ioe){
        System.out.printf("Error Writing File\n");
        try {
          // a level written only in part is cut off again, so the file keeps whole levels
          if (levelStart >= 0) raFile.setLength(levelStart);
        } catch (IOException e) {}
        JOptionPane.showMessageDialog(this, "Error Writing File: " + ioe.getMessage(),
            "Save Level", JOptionPane.ERROR_MESSAGE);
        // On failure the editor is not reset, so the same level can be saved again.
        return;
      }
      finally {
        try {
          // Closes whichever file is still open; closing an already closed RandomAccessFile does
          // nothing.
          if (raFile != null) raFile.close();
        } catch (IOException e) {}
      }
    }
    // Runs after a save or a cancelled dialog, clearing the grid for the next level.
    isKeyReleased = true;
    resetLevel();
  }

  /**
   * returns a hexstring with at least two digits from given int
   * @param value a number
   * @param space a sting that is appended after the converted value
   * @return the hex-value with space
   */
  private String toHexString(int value, String space) {
    // Pads to two digits only; e.g. 10 gives "0a" and 300 gives "12c".
    String s = Integer.toHexString(value);
    if (s.length() < 2)
      s = "0" + s;
    return s + space;
  }
  
  /**
   * compresses runs of equal moves into count and move, e.g. "UUUL" to "3U L"
   */
  private String compactSolution(String s) {
    // Trace of "UUUL": the U run counts to 3, the change to L emits "3U ", and the final run adds
    // "L" with CRLF. Strings of zero or one letter come back unchanged, without CRLF.
    String result = "";
    if (s.length()<=1)
      return s;
    
    int count = 1;
    for (int i=1; i<s.length(); i++) {
      if (s.charAt(i-1) == s.charAt(i)) {
        count++;
      }
      else {
        if (count > 1)
          result += String.valueOf(count);
        result += s.charAt(i-1) + " ";
        count = 1;
      }
    }
    if (count > 1)
      result += String.valueOf(count);
    result += s.charAt(s.length()-1)+"\r\n";
    return result;
  }
  
  /** {@inheritDoc} */
  @Override
  protected void paintUpperLeftCorner(Graphics g) {
    String txt[] = {"Cursor-Keys: move figure",
                    "B: begin trail",
                    "P: permanent field",
                    "I: Iceflag",
                    "U/D/L/R, NUMPAD<8-2/5-4-6>: forced direction",
                    "1-9: number flag (not numpad)",
                    "T: make teleport",
                    "S: save level",
                    "N: new level" };

    g.setFont(new Font("Sans-serif", Font.PLAIN, 13));
    for (int i=0; i < txt.length; i++) {
      // Each line is drawn in dark gray one pixel right and down, then in white on top as a
      // shadow; lines are 15 pixels apart.
      g.setColor(Color.darkGray);
      g.drawString(txt[i], 5, 16+i*15);
      g.setColor(Color.white);
      g.drawString(txt[i], 4, 15+i*15);
    }
  }
  
  /** {@inheritDoc} */
  @Override
  protected void paintLowerLeftCorner(Graphics g) {
    // not used
  }
  
  /** {@inheritDoc} */
  @Override
  protected void updateNextNr(int cell) {
    // dummy - not used
  }
}
