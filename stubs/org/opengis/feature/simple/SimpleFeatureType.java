/*
 * Stand-in for GeoTools' SimpleFeatureType, which no registry here serves: a shapefile's column
 * names.
 */
package org.opengis.feature.simple;

import java.util.List;

public class SimpleFeatureType {

    private final List<String> mNames;

    public SimpleFeatureType(List<String> names) {
        mNames = names;
    }

    /**
     * The column's name, or null when the shapefile has no such column.
     */
    public String getDescriptor(String name) {
        return mNames.contains(name) ? name : null;
    }
}
