/*
 * Turns a study-area geometry into a shapefile fetched from a web service. getDataFile drives the
 * sequence: it creates a temp directory and zip file, converts the geometry's bounds to WGS84
 * degrees with getWGS84Extents, and fetches the service base address with downloadUrlBase. It then
 * builds a bbox export request, streams the reply into the zip with downloadNSIFile, and extracts
 * it with unzipNSIFile, returning the .shp. Each stage wraps its failure in an IOException whose
 * message names the stage. Progress goes to an optional ProgressPublisher as well as the console.
 */
package hec.nsi.datasource.web;

import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;

import hec.nsi.datasource.DataProvider;
import hec.nsi.model.ProgressPublisher;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.geotools.geometry.jts.JTS;
import org.geotools.referencing.CRS;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.operation.MathTransform;

public class NsiWebServiceDataProvider implements DataProvider {

    private String mStudyAreaCrsWkt;
    private Geometry mStudyAreaBounds;

    static {

        // Set once at class load and JVM-wide, so they apply to every later TLS connection in the
        // process, not only these downloads.
        System.setProperty("jsse.enableSNIExtension", "false");
        System.setProperty("com.sun.net.ssl.enableECC", "false");
    }

    /**
     * Transforms the geometry itself rather than its envelope, then takes the envelope of the
     * result, so every vertex is projected. Failures from WKT parsing or the transform are
     * collected and rethrown as one IOException.
     */
    public Envelope getWGS84Extents(Geometry studyAreaBounds, String studyAreaCrsWkt) throws IOException {

        StringBuilder errorBuilder = new StringBuilder();

        // need to convert to unprojected (WGS84) decimal degrees.
        try {
            Envelope projectBoundBox = studyAreaBounds.getEnvelopeInternal();

            System.out.println(String.format("  . . . projected extents are ll=(%f,%f) and ur=(%f, %f)",
                    projectBoundBox.getMinX(), projectBoundBox.getMinY(), projectBoundBox.getMaxX(), projectBoundBox.getMaxY()));

            CoordinateReferenceSystem projcrs = CRS.parseWKT(studyAreaCrsWkt);
            // The target is a geographic WGS84 system in degrees, written inline as WKT.
            CoordinateReferenceSystem unprojcrs = CRS.parseWKT("GEOGCS[\"GCS_WGS_1984\",DATUM[\"D_WGS_1984\",SPHEROID"
                    + "[\"WGS_1984\",6378137,298.257223563]],PRIMEM[\"Greenwich\",0],UNIT[\"Degree\",0.017453292519943295]]");

            if (projcrs.toWKT() == null) {
                errorBuilder.append(String.format(" Unrecognized WellKnownText: %s", studyAreaCrsWkt));
            } else if (unprojcrs.toWKT() == null) {
                errorBuilder.append(String.format(" Unrecognized WellKnownText: %s",
                        "GEOGCS[\"GCS_WGS_1984\",DATUM[\"D_WGS_1984\",SPHEROID"
                        + "[\"WGS_1984\",6378137,298.257223563]],PRIMEM[\"Greenwich\",0],UNIT[\"Degree\",0.017453292519943295]]"));
            } else {
                // lenient=true lets GeoTools build a transform even when datum-shift parameters
                // are missing, trading some accuracy for not throwing.
                MathTransform transform = CRS.findMathTransform(projcrs, unprojcrs, true);

                Geometry wgs84Geometry = JTS.transform(studyAreaBounds, transform);
                Envelope unprojectBoundBox = wgs84Geometry.getEnvelopeInternal();

                //  now we have what we need
                System.out.println(String.format("  . . . unprojected extents are ll=(%f,%f) and ur=(%f, %f)",
                        unprojectBoundBox.getMinX(), unprojectBoundBox.getMinY(), unprojectBoundBox.getMaxX(), unprojectBoundBox.getMaxY()));

                return unprojectBoundBox;

            }
        } catch (Exception ex) {
            errorBuilder.append(ex.getMessage());
        }

        // Any collected error text ends the method here as an IOException; the null return below
        // is reached only if nothing was appended.
        if (errorBuilder.length() > 0) {
            System.out.println(errorBuilder.toString());
            throw new IOException(errorBuilder.toString());
        }

        return null;

    }

    /**
     * Reads the whole response body from a fixed redirect address and returns it as text.
     * getDataFile uses it verbatim as the prefix before "export?bbox=...", so the body must end
     * with the path separator and carry no trailing newline.
     */
    private String downloadUrlBase() throws IOException {
        String redirectUrlStr = "http://www.fwlink.example/fwlink/?linkid=1&type=string";

        //  need to get the downloadUrl base from the redirect url:
        URL redirectUrl = new URL(redirectUrlStr);
        URLConnection conn = redirectUrl.openConnection();

        InputStream inputStream = conn.getInputStream();

        // Uses the platform default charset; the loop stops when read returns -1 and appends only
        // the chars actually read each pass.
        Reader r = new InputStreamReader(inputStream);
        StringBuilder sb = new StringBuilder();
        char[] buff = new char[250];
        int bytesRead = 0;
        while ((bytesRead = r.read(buff)) >= 0) {
            sb.append(buff, 0, bytesRead);
        }
        r.close();

        return sb.toString();
    }

    @Override
    public File getDataFile(ProgressPublisher progress, Geometry studyAreaBounds, String studyAreaCrsWkt) throws IOException {

        mStudyAreaBounds = studyAreaBounds;
        mStudyAreaCrsWkt = studyAreaCrsWkt;

        StringBuilder errorBuilder = new StringBuilder();

        //  establish a tempdir for the extraction:
        Path tmpdir;
        File dlFile;

        try {
            // The zip and every file extracted from it live in one fresh temp directory, so
            // whatever the zip holds sits beside the returned .shp.
            tmpdir = Files.createTempDirectory("NSI");
            dlFile = File.createTempFile("NSI" + System.currentTimeMillis(), ".zip", tmpdir.toFile());
        } catch (IOException ex) {
            errorBuilder.append("Unable to create temporary directory for downloading NSI data.");
            errorBuilder.append(ex.getMessage());
            throw new IOException(errorBuilder.toString());
        }

        System.out.println(String.format("Established working directory and file for NSI download as %s  . . .", dlFile.toString()));

        // progress may be null, so every report is guarded. Reported values run 0, 1 and 2 here,
        // then come from downloadNSIFile, then 60 once the shapefile is found.
        if (progress != null) {
            progress.setProgress(0, String.format("Established working directory for NSI download as %s  . . .", tmpdir.toString()));
        }

        //  need envelope of studyarea in decimal degree (not projected), and 
        //  format the phrase for the restful request:
        if (progress != null) {
            progress.setProgress(1, "Determining study area extents in GCS_WGS_1984 . . .");
        }

        System.out.println(String.format("  . . . clipping shape has %d vertices and uses CoordinateReferenceSystem ==>%s<==",
                studyAreaBounds.getNumPoints(), studyAreaCrsWkt));

        Envelope studyAreaWGS84Extent;

        try {
            // Each failure is rethrown with a prefix naming the stage, so the final message shows
            // where the work stopped.
            studyAreaWGS84Extent = getWGS84Extents(studyAreaBounds, studyAreaCrsWkt);
        } catch (IOException ex) {
            errorBuilder.append("  . . . unable to determine lat-long extents in WGS84 ");
            errorBuilder.append(ex.getMessage());
            throw new IOException(errorBuilder.toString());
        }

        if (studyAreaWGS84Extent == null) {
            System.out.println("  . . . wait - how can this happen?");
            throw new IOException("Unknown problem determining extents for NSI download.");
        }

        // These strings are only compared. Extents closer than five decimals collapse to equal
        // strings, e.g. minX -90.123451 and maxX -90.123453 both give -90.12345, and the request
        // is refused.
        String x1 = String.format("%4.5f", studyAreaWGS84Extent.getMinX());
        String x2 = String.format("%4.5f", studyAreaWGS84Extent.getMaxX());
        String y1 = String.format("%4.5f", studyAreaWGS84Extent.getMinY());
        String y2 = String.format("%4.5f", studyAreaWGS84Extent.getMaxY());

        if (x1.equals(x2) || y1.equals(y2)) {
            System.out.println("  . . . bogus extent in shape specified for NSI request.");
            throw new IOException("The extent of the shapefile specified for NSI download is too narrow - try again with something larger.");
        }
        // the bbox is sent as a closed ring of WGS84 corner coordinates:
        // (minx, maxy), (minx, miny), (maxx, miny), (maxx, maxy), (minx, maxy)

        String urlBase = downloadUrlBase();

        // Locale.ROOT keeps '.' as the decimal separator, because a comma locale would write
        // -90,50000 and break the comma-separated bbox. Example: minX -90.5, maxX -90.1, minY 30.2
        // and maxY 30.6 give
        // bbox=-90.50000,30.60000,-90.50000,30.20000,-90.10000,30.20000,-90.10000,30.60000,-90.50000,30.60000.
        String urlstub = String.format(Locale.ROOT, urlBase + "export?bbox=%4.5f,%4.5f,%4.5f,%4.5f,%4.5f,%4.5f,%4.5f,%4.5f,%4.5f,%4.5f&OUTPUTFORMAT=SHAPEZIP",
                studyAreaWGS84Extent.getMinX(), studyAreaWGS84Extent.getMaxY(),
                studyAreaWGS84Extent.getMinX(), studyAreaWGS84Extent.getMinY(),
                studyAreaWGS84Extent.getMaxX(), studyAreaWGS84Extent.getMinY(),
                studyAreaWGS84Extent.getMaxX(), studyAreaWGS84Extent.getMaxY(),
                studyAreaWGS84Extent.getMinX(), studyAreaWGS84Extent.getMaxY());

        URL nsiUrl;

        try {
            nsiUrl = new URL(urlstub);
        } catch (MalformedURLException ex) {
            errorBuilder.append(String.format("  . . . unable to construct URL to NSI server from string ==>%s<==", urlstub));
            errorBuilder.append(ex.getMessage());
            throw new IOException(errorBuilder.toString());
        }

        if (progress != null) {
            progress.setProgress(2, String.format("contacting NSI server at %s . . .", nsiUrl.toString()));
        }

        System.out.println(String.format("contacting NSI server at %s . . .", nsiUrl.toString()));

        try {
            downloadNSIFile(progress, nsiUrl, dlFile);
        } catch (IOException ex) {
            errorBuilder.append("  . . . problem downloading from NSI server: ");
            errorBuilder.append(ex.getMessage());
            throw new IOException(errorBuilder.toString());
        }

        //if download was successful, we'll have to unzip.
        File shpFile;

        try {
            // Extracts into the same temp directory as the zip and returns the .shp found there.
            shpFile = unzipNSIFile(dlFile, tmpdir.toString());
        } catch (Exception ex) {
            errorBuilder.append("  . . . problem downloading from NSI server: ");
            errorBuilder.append(ex.getMessage());
            throw new IOException(errorBuilder.toString());
        }

        String msg = String.format("Successfully downloaded %s", shpFile.getAbsolutePath());

        if (progress != null) {
            progress.setProgress(60, msg);
        }
        System.out.println(msg);

        return shpFile;
    }

    /**
     * Streams the response straight into dlFile. Any failure, including the SSL setup exceptions,
     * reaches the caller as an IOException with the original exception as its cause.
     */
    public void downloadNSIFile(ProgressPublisher pm, URL nsiUrl, File dlFile) throws IOException {
        InputStream inputStream = null;
        OutputStream os = null;

        try {

            SSLContext sc = SSLContext.getInstance("SSL");

            // null trust managers: the JVM's own, so server certificates are checked.
            sc.init(null, null, new SecureRandom());

            // Replaces the default socket factory for every HttpsURLConnection in the JVM, not
            // only this one.
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

            HttpURLConnection con = (HttpURLConnection) nsiUrl.openConnection();
            String msg = "Connection : " + con.toString();
            if (pm != null) {
                pm.setProgress(2, msg);
            }
            System.out.println(msg);

            // getResponseCode sends the request; any code other than 200 aborts before the output
            // stream is opened, leaving dlFile as the empty temp file.
            int responseCode = con.getResponseCode();

            if (responseCode != HttpURLConnection.HTTP_OK) {
                String emess = String.format("Problem connecting to NSI server - was expecting initial response code %d but got %d.",
                        HttpURLConnection.HTTP_OK, responseCode);
                System.out.println(emess);

                throw new IOException(emess);
            }

            String fileName = "";
            // These headers are only logged; getContentLength gives -1 when the server does not
            // state a length.
            String disposition = con.getHeaderField("Content-Disposition");
            String contentType = con.getContentType();
            int contentLength = con.getContentLength();

            System.out.println("Content-Type = " + contentType);
            System.out.println("Content-Disposition = " + disposition);
            System.out.println("Content-Length = " + contentLength);

            // opens input stream from the HTTP connection
            inputStream = con.getInputStream();
            // opens an output stream to save into file
            os = new FileOutputStream(dlFile);

            int bytesRead;
            byte[] byteData = new byte[20048];
            int totalBytes = 0;
            int numReadAttempts = 0;
            while ((bytesRead = inputStream.read(byteData)) >= 0) {
                os.write(byteData, 0, bytesRead);
                totalBytes += bytesRead;
                numReadAttempts++;
                // Reports every 500 reads. A read can return fewer than 20048 bytes, so the byte
                // total is shown rather than derived from the count. The progress value is 10 plus
                // the read count, e.g. 510 after 500 reads.
                if (numReadAttempts % 500 == 0) {
                    msg = String.format("Bytes Downloaded so far: %s\n", Integer.toString(totalBytes));
                    System.out.println(msg);
                    if (pm != null) {
                        pm.setProgress(10 + numReadAttempts, msg);
                    }
                }
            }
            String totalMsg = String.format("Total Number of Bytes Downloaded: %s", Integer.toString(totalBytes));
            System.out.println(totalMsg);
            if (pm != null) {
                pm.setProgress(50, totalMsg);
            }
            os.close();
            inputStream.close();

        } catch (IOException ioex) {
            System.out.println(ioex.toString());
            throw new IOException(ioex.getMessage(), ioex);
        } catch (NoSuchAlgorithmException nsaex) {
            System.out.println(nsaex.toString());
            throw new IOException(nsaex.getMessage(), nsaex);
        } catch (KeyManagementException kmex) {
            System.out.println(kmex.toString());
            throw new IOException(kmex.getMessage(), kmex);
        } finally {

            // The null checks cover failures that happen before either stream was opened.
            if (os != null) {
                os.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }

        }

    }

    /**
     * Copies until read returns -1, then closes both streams itself, so callers hand over
     * ownership and must not use either stream afterwards.
     */
    public static final void writeFile(InputStream in, OutputStream out) throws IOException {
        // write the inputStream to a FileOutputStream
        byte[] buffer = new byte[1024];
        int len;

        while ((len = in.read(buffer)) >= 0) {
            out.write(buffer, 0, len);
        }

        in.close();
        out.close();
    }

    /**
     * Skips directories and writes every entry into directoryToExtractTo under its name after the
     * last slash, so data/x.shp becomes x.shp and entries with equal base names overwrite each
     * other. The last .shp entry seen is the one returned.
     */
    public File unzipNSIFile(File zipFileName, String directoryToExtractTo) throws IOException {
        File shpFile = null;
        try {
            ZipFile zipFile = new ZipFile(zipFileName);

            Enumeration<? extends ZipEntry> entriesEnum = zipFile.entries();

            while (entriesEnum.hasMoreElements()) {
                ZipEntry entry = entriesEnum.nextElement();

                if (entry.isDirectory()) {
                    continue;
                }

                String name = entry.getName();
                int index = entry.getName().lastIndexOf("/");
                if (index > 0 && index != name.length()) {
                    name = entry.getName().substring(index + 1);
                }

                System.out.println("Extracting file: " + name);
                writeFile(zipFile.getInputStream(entry),
                        new BufferedOutputStream(new FileOutputStream(new File(directoryToExtractTo, name))));

                if (name.toLowerCase().endsWith(".shp")) {
                    shpFile = new File(directoryToExtractTo, name);
                }

            }

            zipFile.close();

        } catch (IOException ioe) {
            System.out.println(String.format("Problem uzipping downloaded file %s in folder %s", zipFileName.toString(), directoryToExtractTo));
            throw ioe;
        }

        // A zip with no .shp entry fails here, so callers never receive null.
        if (shpFile == null) {
            throw new IOException(String.format("No shapefile in downloaded file %s", zipFileName.toString()));
        }

        return shpFile;

    }

}
