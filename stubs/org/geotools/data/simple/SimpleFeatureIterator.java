/*
 * Stand-in for GeoTools' SimpleFeatureIterator, which no registry here serves.
 */
package org.geotools.data.simple;

import java.util.Iterator;

import org.opengis.feature.simple.SimpleFeature;

public class SimpleFeatureIterator {

    private final Iterator<SimpleFeature> mIterator;

    public SimpleFeatureIterator(Iterator<SimpleFeature> iterator) {
        mIterator = iterator;
    }

    public boolean hasNext() {
        return mIterator.hasNext();
    }

    public SimpleFeature next() {
        return mIterator.next();
    }

    /**
     * Does nothing here, where GeoTools releases the underlying reader.
     */
    public void close() {
    }
}
