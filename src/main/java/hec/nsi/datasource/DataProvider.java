/*
 * Supplies the shapefile an import reads, given a progress sink and the study area with its CRS.
 */
package hec.nsi.datasource;

import com.vividsolutions.jts.geom.Geometry;

import hec.nsi.model.ProgressPublisher;

import java.io.File;
import java.io.IOException;

public interface  DataProvider {
    public File getDataFile(ProgressPublisher progressPublisher, Geometry studyAreaBounds, String studyAreaCrs) throws IOException;
}
