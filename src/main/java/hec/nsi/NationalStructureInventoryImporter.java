/*
 * Runs a structure import on a Swing background thread: a DataProvider first produces a shapefile
 * for the study area, whose features are then read through GeoTools, optionally reprojected to an
 * output CRS, turned into column-to-string maps, checked against every Filter and handed to a
 * DataWriter. The background result text is "Success", "canceled" or an error message, and done()
 * routes it, ignoring case, to each Finished listener on the event thread. One ProgressPublisher
 * is shared and split into segments: 0 to 25 for getting the file, 25 to 90 for reading features,
 * then 100 at the end.
 */
package hec.nsi;

import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;

import hec.nsi.datasource.DataProvider;
import hec.nsi.model.DatabaseColumns;
import hec.nsi.model.Filter;
import hec.nsi.model.ProgressPublisher;
import hec.nsi.model.SegmentProgressPublisher;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import org.geotools.data.DataStore;
import org.geotools.data.DataStoreFinder;
import org.geotools.data.Query;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureIterator;
import org.geotools.data.simple.SimpleFeatureSource;
import org.geotools.referencing.CRS;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.referencing.FactoryException;

public class NationalStructureInventoryImporter extends SwingWorker<String, NationalStructureInventoryImporter.Data> {

    private final DataProvider mDataProvider;
    private final DataWriter mWriter;
    private final List<Finished> mFinishedListeners;
    private final List<Filter> mFilters;
    private final String mOutputCrsWkt;
    private final ProgressPublisher mProgress;
    private final String mStudyAreaCrs;
    private final Geometry mStudyAreaBounds;

    public NationalStructureInventoryImporter(DataProvider dataProvider, Geometry studyAreaBounds, String studyAreaCrs, List<Filter> filters, List<Finished> finishedListeners,  ProgressPublisher progress, DataWriter writer, String outputCrsWkt) {
        mDataProvider = dataProvider;
        // Null filters or listeners become empty lists so the later loops need no null checks; a
        // list that is given is kept by reference, not copied.
        mFilters = filters != null ? filters : Collections.EMPTY_LIST;
        mFinishedListeners = finishedListeners != null ? finishedListeners : Collections.EMPTY_LIST;
        mWriter = writer;
        // A null WKT keeps features in the source file's coordinate system; otherwise runImport
        // asks the store to reproject them.
        mOutputCrsWkt = outputCrsWkt;
        mProgress = progress;
        mStudyAreaBounds = studyAreaBounds;
        mStudyAreaCrs = studyAreaCrs;
    }

    /**
     * A null value is stored as an empty string, so each column passed in always has an entry in
     * the map.
     */
    private void putValue(DatabaseColumns columnName, Map<DatabaseColumns, String> attributes, Object value) {
        attributes.put(columnName, value != null ? value.toString() : "");
    }

    @Override
    protected void done() {
        try {
            // get() rethrows anything doInBackground threw as ExecutionException, handled below; a
            // normal return is "Success", "canceled" or an error message, and that text is also
            // shown at 100 percent.
            String outputResults = get();
            mProgress.setProgress(100, outputResults);
            for (int i = 0; i < mFinishedListeners.size(); i++) {
                Finished finished = mFinishedListeners.get(i);
                if (finished != null) {
                    // Ignoring case lets the lowercase "canceled" returned by runImport reach
                    // canceled(); any other text, such as an IOException message, is treated as an
                    // error.
                    if (outputResults.equalsIgnoreCase("Success")) {
                        finished.finished();
                    } else if (outputResults.equalsIgnoreCase("Canceled")) {
                        finished.canceled();
                    } else {
                        finished.error(outputResults);
                    }
                }
            }
        } catch (InterruptedException ex) {
            Logger.getLogger(NationalStructureInventoryImporter.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
        } catch (ExecutionException ex) {
            Logger.getLogger(NationalStructureInventoryImporter.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
            for (Finished finished : mFinishedListeners) {
                if (finished != null) {
                    // The cause is whatever doInBackground threw other than IOException, since
                    // IOExceptions are turned into result text there.
                    finished.error(ex.getCause().toString());
                }
            }
        }
    }

    @Override
    protected void process(List<Data> chunks) {
    }

    @Override
    protected String doInBackground() throws Exception {
        // get the shapefile from provider
        File dataFile = null;
        try {
            // The provider reports into the first quarter of the overall bar, from 0 to 25.
            dataFile = mDataProvider.getDataFile(new SegmentProgressPublisher(mProgress, 0, 25), mStudyAreaBounds, mStudyAreaCrs);
            return runImport(dataFile);
        } catch (IOException ioe) {
            // An IOException from getting the file or from runImport becomes the result text, so
            // done() hands its message to error() instead of going through the ExecutionException
            // path.
            return ioe.getMessage();
        }
    }

    /**
     * Writes each feature that passes all filters and returns "Success" or "canceled"; a bad
     * output CRS or a failed read is thrown as IOException. The data store is disposed before
     * every return.
     */
    public String runImport(File dataFile) throws IOException {
        Map params = new HashMap();
        // DataStoreFinder chooses a store from the "url" parameter; only the store's first type
        // name is read below.
        params.put("url", dataFile.toURI().toURL());
        DataStore dataStore = DataStoreFinder.getDataStore(params);
        SimpleFeatureSource featureSource = dataStore.getFeatureSource(dataStore.getTypeNames()[0]);
        SimpleFeatureCollection features = null;

        if (mOutputCrsWkt == null) {
            features = featureSource.getFeatures();
        } else {
            Query query = new Query(dataStore.getTypeNames()[0]);
            try {
                // The query makes the store reproject geometries into the parsed output CRS as
                // they are read.
                query.setCoordinateSystemReproject(CRS.parseWKT(mOutputCrsWkt));
            } catch (FactoryException ex) {
                Logger.getLogger(NationalStructureInventoryImporter.class.getName()).log(Level.SEVERE, null, ex);
                dataStore.dispose();
                // An unparseable WKT stops the import before any feature is read; the store is
                // disposed here because this exit comes before the try/finally below.
                throw new IOException(ex.getMessage(),ex);
            }
            features = featureSource.getFeatures(query);
        }

        // no features at all: report to the user and cancel
        if (features.size() == 0) {
            Envelope env = mStudyAreaBounds.getEnvelopeInternal();
            String emess = String.format("No structures to import into inventory \"%s\" based on envelope %f, %f, %f, %f;\n NSI shapefile seems legit but contains no structures: %s",
                    mWriter.getManagerName(),
                    env.getMinX(), env.getMinY(), env.getMaxX(), env.getMaxY(),
                    dataFile.toString()
            );
            Logger.getLogger(NationalStructureInventoryImporter.class.getName()).log(Level.INFO, emess);
            // The dialog is modal and is opened from the background thread, so the worker waits
            // here until the user closes it.
            JOptionPane.showMessageDialog(null, emess, "Error", JOptionPane.ERROR_MESSAGE);
            // done() will set 100 again with the returned "canceled" text, which it matches to
            // canceled() ignoring case.
            mProgress.setProgress(100, "Canceled");
            dataStore.dispose();
            return "canceled";
        }

        // do the import
        double size = features.size();
        // Starts at -1 so the first feature counts as 0. Progress is then published at features 0,
        // 1000, 2000 and so on. For example, with 4000 features, at feature 2000 the segment gets
        // 100*2000/4000 = 50, which it shows as 25 + 65*50/100 = 57.
        double cnt = -1;
        ProgressPublisher progressPublisher = new SegmentProgressPublisher(mProgress, 25, 90);
        long written = 0;
        // The iterator is closed and the store disposed in the finally block, also when the loop
        // returns on cancel or throws.
        SimpleFeatureIterator featureIterator = features.features();
        try {
            while (featureIterator.hasNext()) {
                // Cancel is checked once per feature before it is read; features already written
                // stay written.
                if (mProgress.isCanceled())
                    return "canceled";

                cnt++;
                if (cnt % 1000 == 0) {
                    int progress = (int) (100.0 * cnt / size);
                    progressPublisher.setProgress(progress, "Processed " + Integer.toString((int) cnt) + " of " + Integer.toString((int) size) + " structures.");
                }

                SimpleFeature next = featureIterator.next();
                Data data = new Data();
                // When an output CRS was given, this geometry is already reprojected by the query.
                data.geometry = (Geometry) next.getDefaultGeometry();
                Map<DatabaseColumns, String> attributes = new HashMap<DatabaseColumns, String>();
                // Each column is looked up by its shapefile field name and stored as text, with
                // null becoming an empty string.
                putValue(DatabaseColumns.CAR_VALUE, attributes, next.getAttribute(DatabaseColumns.CAR_VALUE.getName()));
                putValue(DatabaseColumns.CONSTRUCTION_TYPE, attributes, next.getAttribute(DatabaseColumns.CONSTRUCTION_TYPE.getName()));
                putValue(DatabaseColumns.CONTENT_VALUE, attributes, next.getAttribute(DatabaseColumns.CONTENT_VALUE.getName()));
                putValue(DatabaseColumns.DAMAGE_CATEGORY, attributes, next.getAttribute(DatabaseColumns.DAMAGE_CATEGORY.getName()));
                putValue(DatabaseColumns.DAMAGE_FUNCTION, attributes, next.getAttribute(DatabaseColumns.DAMAGE_FUNCTION.getName()));
                putValue(DatabaseColumns.NAME, attributes, next.getAttribute(DatabaseColumns.NAME.getName()));
                putValue(DatabaseColumns.NUMBER_OF_CARS, attributes, next.getAttribute(DatabaseColumns.NUMBER_OF_CARS.getName()));
                putValue(DatabaseColumns.NUMBER_STORIES, attributes, next.getAttribute(DatabaseColumns.NUMBER_STORIES.getName()));
                putValue(DatabaseColumns.POPULATION_DAY_OVER65, attributes, next.getAttribute(DatabaseColumns.POPULATION_DAY_OVER65.getName()));
                putValue(DatabaseColumns.POPULATION_DAY_UNDER65, attributes, next.getAttribute(DatabaseColumns.POPULATION_DAY_UNDER65.getName()));
                putValue(DatabaseColumns.POPULATION_NIGHT_OVER65, attributes, next.getAttribute(DatabaseColumns.POPULATION_NIGHT_OVER65.getName()));
                putValue(DatabaseColumns.POPULATION_NIGHT_UNDER65, attributes, next.getAttribute(DatabaseColumns.POPULATION_NIGHT_UNDER65.getName()));
                putValue(DatabaseColumns.STRUCTURE_VALUE, attributes, next.getAttribute(DatabaseColumns.STRUCTURE_VALUE.getName()));
                data.attributes = attributes;
                boolean filtered = false;
                // A feature is kept only if every filter accepts it; the first rejection stops the
                // checks, and with no filters every feature is written.
                for (Filter filter : mFilters) {
                    if (!filter.accept(data.geometry, data.attributes)) {
                        filtered = true;
                        break;
                    }
                }
                if (!filtered) {
                    mWriter.writeData(data.geometry, data.attributes);
                    written++;
                }
            }
        } catch (Exception e) {
            Logger.getLogger(NationalStructureInventoryImporter.class.getName()).log(Level.SEVERE, "Exception iterating features from: " + dataFile.getAbsolutePath(), e);
            // a partial import is an error, not a success
            throw new IOException("Exception iterating features from: " + dataFile.getAbsolutePath() + ": " + e, e);
        } finally {
            if (featureIterator != null) {
                featureIterator.close();
            }
            if (dataStore != null) {
                dataStore.dispose();
            }
        }
        // Every feature was rejected by the filters. This is reported as a cancel, not as success.
        if (written == 0) {
            // size is the count of all features read, so the message sets zero written against
            // that total.
            String emess = String.format("No structures to import into inventory \"%s\";\n target shape contains none of the %d structures described in: %s",
                    mWriter.getManagerName(),
                    Math.round(size),
                    dataFile.toString()
            );
            Logger.getLogger(NationalStructureInventoryImporter.class.getName()).log(Level.INFO, emess);
            JOptionPane.showMessageDialog(null, emess, "Error", JOptionPane.ERROR_MESSAGE);
            mProgress.setProgress(100, "Canceled");
            return "canceled";
        }
        // For example, 4000 features read and 1200 accepted logs "1200 of the 4000".
        Logger.getLogger(NationalStructureInventoryImporter.class.getName())
                .log(Level.INFO,
                String.format("Target shape contains %d of the %d total structures downloaded",
                        written, Math.round(size)));
        mProgress.setProgress(100, "Success");
        return "Success";
    }

    /**
     * Callbacks run from done() on the event thread, one call per non-null listener, chosen by the
     * result text.
     */
    public interface Finished {

        public void finished();

        public void canceled();

        public void error(String message);
    }

    /**
     * Holds one feature's geometry and attribute map between reading it and handing it to the
     * filters and writer.
     */
    public class Data {

        Geometry geometry;
        Map<DatabaseColumns, String> attributes;
    }

    /**
     * Receives accepted structures; getManagerName only names the target inventory in the
     * messages.
     */
    public interface DataWriter {

        public String getManagerName();

        /**
         * Called on the background thread once for each feature that passes all filters.
         */
        public void writeData(Geometry geometry, Map<DatabaseColumns, String> attributes);
    }
}
