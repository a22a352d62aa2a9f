/*
 * Stand-in for the NSI web service and for the link that names its base URL, neither of which can
 * be reached here. It answers the link (/fwlink/) with its own base URL as plain text, and
 * <base>export?bbox=x1,y1,...,x5,y5&OUTPUTFORMAT=SHAPEZIP with a zipped WGS84 point shapefile of
 * the structures of a CSV (longitude, latitude, then the NSI columns) inside the bbox; a request
 * without a well-formed bbox gets 400. The project reaches the link through the JVM's proxy
 * setting: -Dhttp.proxyHost=localhost -Dhttp.proxyPort=<port>.
 */
package nsi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Reads the CSV once at construction, keeping its rows and, for each column from the third on,
 * whether it is numeric, its widest value and its most decimals; these sizes fix the .dbf field
 * widths for every later request. start binds the server and wires the two paths; export reduces
 * the bbox's ten numbers to a min/max box (even positions longitudes, odd latitudes), keeps the
 * rows whose first two columns fall inside, and builds the .shp and .shx with shapes, the .dbf
 * with dbf, and the .prj from WGS84. It zips them in memory before sending.
 */
public class NsiWebServiceStandIn {

    private static final String WGS84 = "GEOGCS[\"GCS_WGS_1984\",DATUM[\"D_WGS_1984\",SPHEROID[\"WGS_1984\",6378137.0,298.257223563]],"
            + "PRIMEM[\"Greenwich\",0.0],UNIT[\"Degree\",0.0174532925199433]]";

    private final String[] mHeader;
    private final List<String[]> mRows = new ArrayList<>();
    private final boolean[] mNumeric;
    private final int[] mLengths;
    private final int[] mDecimals;

    /**
     * Reads the CSV; a column whose values are all numbers becomes a numeric .dbf column.
     */
    private NsiWebServiceStandIn(File csv) throws IOException {
        List<String> lines = Files.readAllLines(csv.toPath());
        mHeader = lines.get(0).split(",");
        for (String line : lines.subList(1, lines.size())) {
            mRows.add(line.split(",", -1));
        }
        mNumeric = new boolean[mHeader.length];
        mLengths = new int[mHeader.length];
        mDecimals = new int[mHeader.length];
        for (int c = 2; c < mHeader.length; c++) {
            mNumeric[c] = true;
            mLengths[c] = 1;
            for (String[] row : mRows) {
                mNumeric[c] &= row[c].matches("-?\\d+(\\.\\d+)?");
                mLengths[c] = Math.max(mLengths[c], row[c].length());
                mDecimals[c] = Math.max(mDecimals[c], row[c].indexOf('.') < 0 ? 0 : row[c].length() - row[c].indexOf('.') - 1);
            }
        }
    }

    public static HttpServer start(int port, File csv) throws IOException {
        NsiWebServiceStandIn service = new NsiWebServiceStandIn(csv);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        String base = "http://localhost:" + server.getAddress().getPort() + "/nsi/";
        server.createContext("/fwlink/", exchange -> send(exchange, 200, base.getBytes(StandardCharsets.US_ASCII)));
        server.createContext("/nsi/export", service::export);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = start(port, new File(args.length > 1 ? args[1] : "stubs/nsi/structures.csv"));
        System.out.println("NSI web service stand-in on port " + server.getAddress().getPort()
                + "; reach it with -Dhttp.proxyHost=localhost -Dhttp.proxyPort=" + server.getAddress().getPort());
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void export(HttpExchange exchange) throws IOException {
        Matcher bbox = Pattern.compile("(?:^|&)bbox=([^&]*)").matcher(String.valueOf(exchange.getRequestURI().getRawQuery()));
        String[] corners = bbox.find() ? bbox.group(1).split(",") : new String[0];
        double[] box = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        try {
            for (int i = 0; i < corners.length; i++) {
                double value = Double.parseDouble(corners[i]);
                box[i % 2] = Math.min(box[i % 2], value);
                box[2 + i % 2] = Math.max(box[2 + i % 2], value);
            }
        } catch (NumberFormatException ex) {
            corners = new String[0];
        }
        if (corners.length != 10) {
            send(exchange, 400, "bbox must be 5 longitude,latitude corners".getBytes(StandardCharsets.US_ASCII));
            return;
        }
        List<String[]> inside = new ArrayList<>();
        for (String[] row : mRows) {
            double x = Double.parseDouble(row[0]);
            double y = Double.parseDouble(row[1]);
            if (x >= box[0] && y >= box[1] && x <= box[2] && y <= box[3]) {
                inside.add(row);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            entry(zip, "nsi.shp", shapes(inside, false));
            entry(zip, "nsi.shx", shapes(inside, true));
            entry(zip, "nsi.dbf", dbf(inside));
            entry(zip, "nsi.prj", WGS84.getBytes(StandardCharsets.US_ASCII));
        }
        exchange.getResponseHeaders().set("Content-Type", "application/zip");
        send(exchange, 200, bytes.toByteArray());
    }

    private static void entry(ZipOutputStream zip, String name, byte[] content) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(content);
        zip.closeEntry();
    }

    /**
     * The .shp of the points, or with index set its .shx; lengths and offsets in 16 bit words.
     */
    private static byte[] shapes(List<String[]> rows, boolean index) {
        int words = index ? 4 : 14;
        ByteBuffer b = ByteBuffer.allocate(100 + rows.size() * words * 2);
        b.order(ByteOrder.BIG_ENDIAN).putInt(0, 9994).putInt(24, 50 + rows.size() * words);
        b.order(ByteOrder.LITTLE_ENDIAN).putInt(28, 1000).putInt(32, 1);
        for (int i = 0; i < rows.size(); i++) {
            double x = Double.parseDouble(rows.get(i)[0]);
            double y = Double.parseDouble(rows.get(i)[1]);
            b.putDouble(36, i == 0 ? x : Math.min(x, b.getDouble(36))).putDouble(52, i == 0 ? x : Math.max(x, b.getDouble(52)));
            b.putDouble(44, i == 0 ? y : Math.min(y, b.getDouble(44))).putDouble(60, i == 0 ? y : Math.max(y, b.getDouble(60)));
            b.position(100 + i * words * 2).order(ByteOrder.BIG_ENDIAN).putInt(index ? 50 + i * 14 : i + 1).putInt(10);
            if (!index) {
                b.order(ByteOrder.LITTLE_ENDIAN).putInt(1).putDouble(x).putDouble(y);
            }
            b.order(ByteOrder.LITTLE_ENDIAN);
        }
        return b.array();
    }

    private byte[] dbf(List<String[]> rows) {
        int headerLength = 32 * (mHeader.length - 1) + 1;
        int recordLength = 1;
        for (int c = 2; c < mHeader.length; c++) {
            recordLength += mLengths[c];
        }
        ByteBuffer b = ByteBuffer.allocate(headerLength + rows.size() * recordLength + 1).order(ByteOrder.LITTLE_ENDIAN);
        b.put(0, (byte) 3).putInt(4, rows.size()).putShort(8, (short) headerLength).putShort(10, (short) recordLength);
        for (int c = 2; c < mHeader.length; c++) {
            b.position(32 * (c - 1)).put(mHeader[c].getBytes(StandardCharsets.US_ASCII));
            b.put(32 * (c - 1) + 11, (byte) (mNumeric[c] ? 'N' : 'C'));
            b.put(32 * (c - 1) + 16, (byte) mLengths[c]).put(32 * (c - 1) + 17, (byte) mDecimals[c]);
        }
        b.put(headerLength - 1, (byte) 0x0D).position(headerLength);
        for (String[] row : rows) {
            b.put((byte) ' ');
            for (int c = 2; c < mHeader.length; c++) {
                b.put(String.format((mNumeric[c] ? "%" : "%-") + mLengths[c] + "s", row[c]).getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return b.put((byte) 0x1A).array();
    }
}
