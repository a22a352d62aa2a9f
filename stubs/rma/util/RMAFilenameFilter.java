/*
 * Stand-in for the maker's own file filter (rma.util.RMAFilenameFilter), which no registry
 * serves: accepts folders and the files with one extension.
 */
package rma.util;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class RMAFilenameFilter extends FileFilter {

    private final String mExtension;
    private final String mDescription;

    public RMAFilenameFilter(String extension, String description) {
        mExtension = extension;
        mDescription = description;
    }

    @Override
    public boolean accept(File f) {
        return f.isDirectory() || f.getName().toLowerCase().endsWith("." + mExtension.toLowerCase());
    }

    @Override
    public String getDescription() {
        return mDescription;
    }
}
