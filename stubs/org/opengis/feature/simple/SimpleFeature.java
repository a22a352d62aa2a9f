/*
 * Stand-in for GeoTools' SimpleFeature, which no registry here serves: one shapefile record's
 * geometry and column values.
 */
package org.opengis.feature.simple;

import com.vividsolutions.jts.geom.Geometry;

import java.util.Map;

public class SimpleFeature {

    private final Geometry mGeometry;
    private final Map<String, Object> mAttributes;

    public SimpleFeature(Geometry geometry, Map<String, Object> attributes) {
        mGeometry = geometry;
        mAttributes = attributes;
    }

    public Object getDefaultGeometry() {
        return mGeometry;
    }

    public Object getAttribute(String name) {
        return mAttributes.get(name);
    }
}
