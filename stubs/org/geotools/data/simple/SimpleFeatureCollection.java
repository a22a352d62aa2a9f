/*
 * Stand-in for GeoTools' SimpleFeatureCollection, which no registry here serves: the features
 * read from a shapefile.
 */
package org.geotools.data.simple;

import java.util.List;

import org.opengis.feature.simple.SimpleFeature;

public class SimpleFeatureCollection {

    private final List<SimpleFeature> mFeatures;

    public SimpleFeatureCollection(List<SimpleFeature> features) {
        mFeatures = features;
    }

    public int size() {
        return mFeatures.size();
    }

    public SimpleFeatureIterator features() {
        return new SimpleFeatureIterator(mFeatures.iterator());
    }
}
