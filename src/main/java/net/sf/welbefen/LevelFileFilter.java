/*
 * Lets the save dialog show folders and files ending in ".level" in any letter case, under the
 * description "Level Files".
 */
package net.sf.welbefen;

import java.io.File;

import javax.swing.filechooser.FileFilter;

class LevelFileFilter extends FileFilter {    
  @Override
  public boolean accept(File f) {
    String name = f.getName().toLowerCase();

    if ((name.endsWith(".level")) || (f.isDirectory())) {
        return true;
    }
    return false;
  }

  @Override
  public String getDescription() {
      return "Level Files";
  }
}
