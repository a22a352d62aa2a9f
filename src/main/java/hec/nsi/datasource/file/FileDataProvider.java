/*
 * Returns the file fixed at construction and ignores the bounds and CRS; it reports full progress
 * at once, naming the path or NULL.
 */
package hec.nsi.datasource.file;

import com.vividsolutions.jts.geom.Geometry;

import hec.nsi.datasource.DataProvider;
import hec.nsi.model.ProgressPublisher;

import java.io.File;
import java.io.IOException;

public class FileDataProvider implements DataProvider {

    private final File mFileDataSource;
    
    public FileDataProvider(File fileDataSource) {
     mFileDataSource = fileDataSource;   
    }
    
    @Override
    public File getDataFile(ProgressPublisher progress, Geometry bounds, String crs) throws IOException {
        if (progress != null) {
            // A null file is reported as "NULL" and then returned as is.
            progress.setProgress(100, "Returning File: " + (mFileDataSource != null ? mFileDataSource.getAbsolutePath() : "NULL"));
        }
        return mFileDataSource;
    }
}
