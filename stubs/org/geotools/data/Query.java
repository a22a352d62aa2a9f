/*
 * Stand-in for GeoTools' Query, which no registry here serves: names the CRS that features are
 * reprojected into.
 */
package org.geotools.data;

import org.opengis.referencing.crs.CoordinateReferenceSystem;

public class Query {

    private CoordinateReferenceSystem mReproject;

    public Query() {
    }

    /**
     * The type name is ignored here, unlike GeoTools' Query.
     */
    public Query(String typeName) {
    }

    public void setCoordinateSystemReproject(CoordinateReferenceSystem crs) {
        mReproject = crs;
    }

    public CoordinateReferenceSystem getCoordinateSystemReproject() {
        return mReproject;
    }
}
