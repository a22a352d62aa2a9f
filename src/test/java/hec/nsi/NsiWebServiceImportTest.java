/*
 * Runs the web data source against a local server started from NsiWebServiceStandIn, which the
 * JVM's HTTP proxy properties point at for the whole class. It checks a full import from a
 * download, an error for a study area with no width, a valid bbox under a comma-decimal locale,
 * and the refusal of a download that holds no shapefile.
 */
package hec.nsi;

import com.sun.net.httpserver.HttpServer;

import hec.nsi.datasource.DataProvider;
import hec.nsi.datasource.web.NsiWebServiceDataDataController;
import hec.nsi.datasource.web.NsiWebServiceDataProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import nsi.NsiWebServiceStandIn;

import org.junit.AfterClass;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The web data source against the NSI web service stand-in, reached through the proxy setting.
 */
public class NsiWebServiceImportTest {

    private static HttpServer server;

    @BeforeClass
    public static void startStandIn() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the proxy setting.
        server = NsiWebServiceStandIn.start(0, new File("stubs/nsi/structures.csv"));
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
    }

    @AfterClass
    public static void stopStandIn() {
        // Cleared so that later test classes in the same JVM make direct connections.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    private static DataProvider webProvider() {
        return new NsiWebServiceDataDataController(Collections.singletonList(ImportHost.STUDY_AREA)).getDataProvider();
    }

    @Test
    public void importsTheDownloadedStructuresInsideTheStudyArea() throws Exception {
        // Captured before the import so that the check after it can compare identity.
        HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
        ImportHost host = new ImportHost().runInStudyArea(webProvider());

        // the download leaves the process's host name checks as they were
        assertSame(verifier, HttpsURLConnection.getDefaultHostnameVerifier());

        assertEquals("finished", host.outcome);
        assertEquals(Arrays.asList("fd01", "fd02", "fd03", "fd04", "fd06", "fd07"), Arrays.asList(host.points.keySet().toArray()));
        assertEquals(493294.876, host.points.get("fd01").getCoordinate().x, 0.01);
        assertEquals(ImportHost.fd01(), host.values.get("fd01"));
    }

    @Test
    public void aStudyAreaTooNarrowEndsInError() throws Exception {
        // A centroid is a single point, so its envelope has zero width and height.
        ImportHost host = new ImportHost().run(webProvider(), ImportHost.studyAreaGeometry().getCentroid(), null, ImportHost.studyAreaWkt());
        assertTrue(host.outcome, host.outcome.startsWith("error: ") && host.outcome.contains("too narrow"));
    }

    @Test
    public void aCommaDecimalLocaleStillSendsAValidBbox() throws Exception {
        Locale locale = Locale.getDefault();
        // Germany writes decimals with a comma, so a bbox formatted with the default locale would
        // split into more than 10 parts, and the server answers 400.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("finished", new ImportHost().runInStudyArea(webProvider()).outcome);
        } finally {
            // Restores the default locale for the tests that run after this one.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void aDownloadHoldingNoShapefileIsRefused() throws Exception {
        File dir = Files.createTempDirectory("nsi").toFile();
        File corrupt = new File(dir, "corrupt.zip");
        // Bytes that are no zip at all, then a valid zip with no entries; both must raise
        // IOException.
        Files.write(corrupt.toPath(), "not a zip".getBytes());
        File empty = new File(dir, "empty.zip");
        new ZipOutputStream(new FileOutputStream(empty)).close();
        for (File download : new File[]{corrupt, empty}) {
            try {
                new NsiWebServiceDataProvider().unzipNSIFile(download, dir.toString());
                fail(download.getName());
            } catch (IOException expected) {
            }
        }
    }
}
