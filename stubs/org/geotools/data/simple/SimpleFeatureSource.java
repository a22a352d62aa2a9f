/*
 * Stand-in for GeoTools' SimpleFeatureSource, which no registry here serves.
 */
package org.geotools.data.simple;

import java.io.IOException;

import org.geotools.data.Query;

public interface SimpleFeatureSource {

    SimpleFeatureCollection getFeatures() throws IOException;

    SimpleFeatureCollection getFeatures(Query query) throws IOException;
}
