/*
 * Plays all three host roles for NationalStructureInventoryImporter at once: data writer, progress
 * publisher and Finished callback. A test runs one import and then reads the results from public
 * fields. run starts the importer and blocks on a one-shot latch, which the first of finished,
 * canceled or error releases after recording the outcome string. Written structures are kept in
 * sorted maps keyed by their NAME attribute, and progress values are kept in a synchronized list.
 * The shapefile and .prj under src/test/resources give the default geometry and CRS.
 */
package hec.nsi;

import com.vividsolutions.jts.geom.Geometry;

import hec.nsi.datasource.DataProvider;
import hec.nsi.model.DatabaseColumns;
import hec.nsi.model.Filter;
import hec.nsi.model.ProgressPublisher;
import hec.nsi.model.filters.ShapefileFilter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.geotools.data.FileDataStoreFinder;

/**
 * The host's part in the tests: runs the importer as a host does and records what it receives.
 */
public class ImportHost implements NationalStructureInventoryImporter.DataWriter, NationalStructureInventoryImporter.Finished, ProgressPublisher {

    public static final File STUDY_AREA = new File("src/test/resources/studyarea.shp");

    /**
     * Synchronized because setProgress may be called from the importer's thread while the test
     * thread holds the list.
     */
    public final List<Integer> progress = Collections.synchronizedList(new ArrayList<>());
    /**
     * TreeMap keeps names sorted, so the tests can compare key order with a fixed list; a repeated
     * NAME overwrites the earlier entry.
     */
    public final Map<String, Geometry> points = new TreeMap<>();
    public final Map<String, Map<DatabaseColumns, String>> values = new TreeMap<>();
    /**
     * Volatile so that a flag set on the test thread is seen by the importer's thread.
     */
    public volatile boolean cancel;
    /**
     * Read after run returns; the latch's countDown and await order the write before the read.
     */
    public String outcome;
    private final CountDownLatch mDone = new CountDownLatch(1);

    /**
     * The 13 values of structure fd01, which lies inside the study area.
     */
    public static Map<DatabaseColumns, String> fd01() {
        Map<DatabaseColumns, String> expected = new EnumMap<>(DatabaseColumns.class);
        // Values are taken by ordinal, so this array must follow the declaration order of
        // DatabaseColumns; a fourteenth constant would index past its end.
        String[] values = {"fd01", "RES1-1SNB", "RES", "W", "125000.5", "62500.25", "3", "1", "0", "0", "1", "24000", "2"};
        for (DatabaseColumns column : DatabaseColumns.values()) {
            expected.put(column, values[column.ordinal()]);
        }
        return expected;
    }

    public static String studyAreaWkt() throws IOException {
        return new String(Files.readAllBytes(new File("src/test/resources/studyarea.prj").toPath()));
    }

    public static Geometry studyAreaGeometry() throws IOException {
        // Only the first feature's geometry is used.
        return (Geometry) FileDataStoreFinder.getDataStore(STUDY_AREA).getFeatures().features().next().getDefaultGeometry();
    }

    /**
     * Imports into the study area's CRS what the provider supplies inside the study area.
     */
    public ImportHost runInStudyArea(DataProvider provider) throws Exception {
        return run(provider, studyAreaGeometry(), Collections.singletonList(new ShapefileFilter(STUDY_AREA, studyAreaWkt())), studyAreaWkt());
    }

    public ImportHost run(DataProvider provider, Geometry studyArea, List<Filter> filters, String outputWkt) throws Exception {
        // The study area CRS is always the .prj of STUDY_AREA, whatever geometry is passed; this
        // object is the callback, the publisher and the writer.
        new NationalStructureInventoryImporter(provider, studyArea, studyAreaWkt(), filters, Collections.singletonList(this), this, this, outputWkt).execute();
        // After 60 seconds await returns false without throwing, and outcome stays null.
        mDone.await(60, TimeUnit.SECONDS);
        return this;
    }

    @Override
    public String getManagerName() {
        return "test inventory";
    }

    @Override
    public void writeData(Geometry geometry, Map<DatabaseColumns, String> attributes) {
        // With natural ordering, a structure without a NAME would make TreeMap throw
        // NullPointerException inside writeData.
        points.put(attributes.get(DatabaseColumns.NAME), geometry);
        values.put(attributes.get(DatabaseColumns.NAME), attributes);
    }

    @Override
    public void setProgress(int value, String message) {
        // Only the value is kept; the message is dropped.
        progress.add(value);
    }

    @Override
    public boolean isCanceled() {
        return cancel;
    }

    @Override
    public void finished() {
        end("finished");
    }

    @Override
    public void canceled() {
        end("canceled");
    }

    @Override
    public void error(String message) {
        end("error: " + message);
    }

    /**
     * Only the first call releases the latch; a later call still overwrites outcome.
     */
    private void end(String result) {
        outcome = result;
        mDone.countDown();
    }
}
