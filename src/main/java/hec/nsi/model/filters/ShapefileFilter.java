package hec.nsi.model.filters;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryCollection;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.prep.PreparedGeometry;
import com.vividsolutions.jts.geom.prep.PreparedGeometryFactory;

import hec.nsi.model.DatabaseColumns;
import hec.nsi.model.Filter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.geotools.data.DataStore;
import org.geotools.data.FileDataStoreFinder;
import org.geotools.data.Query;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureIterator;
import org.geotools.data.simple.SimpleFeatureSource;
import org.geotools.referencing.CRS;
import org.opengis.referencing.FactoryException;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

/**
 * A spatial filter that uses a Shapefile to determine if a point is within
 * a polygon.
 *
 */
public class ShapefileFilter implements Filter {

    PreparedGeometry mBoundingPolygon = null;

    /**
     * constructor for loading the study area polygon
     *
     * @param shapefile a polygon feature shapefile used to bound the area to
     * capture data from
     * @param outputWkt The WKT projection of the final coordinate system.
     * @throws IOException
     */
    public ShapefileFilter(File shapefile, String outputWkt) throws IOException {

        DataStore data = FileDataStoreFinder.getDataStore(shapefile);
        // Only the first feature type in the store is read.
        SimpleFeatureSource featureSource = data.getFeatureSource(data.getTypeNames()[0]);
        Query query = new Query();
        // Without a WKT the query does no reprojection, and geometries stay in the shapefile's
        // own coordinate system.
        if (outputWkt != null && !outputWkt.isEmpty()) {
            CoordinateReferenceSystem parseWKT = null;
            try {
                parseWKT = CRS.parseWKT(outputWkt);
            } catch (FactoryException ex) {
                // A WKT that fails to parse is logged and refused, as the polygon could not be
                // compared with points in the output system.
                Logger.getLogger(ShapefileFilter.class.getName()).log(Level.SEVERE, null, ex);
                data.dispose();
                throw new IOException(ex.getMessage(), ex);
            }
            if (parseWKT != null) {
                query = new Query();
                query.setCoordinateSystemReproject(parseWKT);
            }
        }
        // query is never null at this point, so the Query branch is the one that runs.
        SimpleFeatureCollection features = (query != null) ? featureSource.getFeatures(query) : featureSource.getFeatures();
        SimpleFeatureIterator featureIterator = features.features();

        List<Geometry> geometries = new ArrayList<Geometry>();
        while (featureIterator.hasNext()) {
            geometries.add(
                    (Geometry) featureIterator.next().getDefaultGeometry());
        }
        // The iterator and store are released once all geometries are copied into the list.
        // Nothing below reads from the store.
        featureIterator.close();
        data.dispose();
        // buffer(0) unions every feature into one geometry, so overlapping or adjacent polygons
        // act as a single study area.
        Geometry g = new GeometryCollection(geometries.toArray(new Geometry[0]), new GeometryFactory()).buffer(0);
        // Preparing the geometry speeds up the many contains checks made against this same
        // polygon.
        mBoundingPolygon = new PreparedGeometryFactory().create(g);

    }

    /**
     * If the bounding polygon was set this function will return true if the
     * point is within the bounding polygon otherwise it will return false
     *
     * @param pt The Feature to evaluate
     * @param attributes a Map of database columns and their associated values
     * for the feature
     * @return true if the polygon was set and this point is within the bounding
     * polygon
     */
    @Override
    public boolean accept(Geometry pt, Map<DatabaseColumns, String> attributes
    ) {

        // Attributes are ignored. Points lying exactly on the boundary are not contained and are
        // rejected.
        return (mBoundingPolygon != null) ? mBoundingPolygon.contains(pt) : false;
    }

}
