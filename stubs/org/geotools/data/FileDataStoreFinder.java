/*
 * Stand-in for GeoTools' FileDataStoreFinder, which no registry here serves: opens a shapefile.
 */
package org.geotools.data;

import java.io.File;
import java.io.IOException;

public class FileDataStoreFinder {

    public static DataStore getDataStore(File file) throws IOException {
        // Never returns null, unlike GeoTools for unsupported files.
        return new DataStore(file);
    }
}
