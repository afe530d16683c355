/*
 * Swing file-chooser filter that lists directories, so the user can browse into them, plus files
 * ending in .ppml or .zip.
 */
package net.dalvebex.gui.checkPPML;

import java.io.File;

import javax.swing.filechooser.FileFilter;

class PPMLFileFilter extends FileFilter {
    @Override
    public String getDescription() {
        return "PPML files (*.ppml, *.zip)";
    }
    @Override
    public boolean accept(File f) {
        // The suffix match is case-sensitive, so a name like REPORT.PPML is hidden.
        if (!f.getName().endsWith(".ppml") 
            && !f.getName().endsWith(".zip")
            && !f.isDirectory()) {
            return false;
        } else {
            return true;
        }
    }
}
