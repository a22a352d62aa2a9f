/*
 * Stand-in for GeoTools' DataStoreFinder, which no registry here serves: opens the shapefile
 * named by the "url" parameter.
 */
package org.geotools.data;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;

public class DataStoreFinder {

    public static DataStore getDataStore(Map params) throws IOException {
        try {
            // Always opens the url as a shapefile, where GeoTools may return null.
            return new DataStore(new File(((URL) params.get("url")).toURI()));
        } catch (URISyntaxException ex) {
            throw new IOException(ex.getMessage(), ex);
        }
    }
}
