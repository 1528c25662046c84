/*
 * Stand-in for the show lookup service: the outside web service that, given a band and the date
 * of a live show, tells what it knows of that show (its setlist and, for some shows, a picture
 * and a page about it). That service cannot be had, so this is a small working replacement,
 * written from what xmlparser.LiveMusicAutoPopulator expects of it. It answers from a data file
 * of shows (stubs/shows.txt, one show a line: band|YYYY-MM-DD|setlist|image|link, the last two
 * optional, image and link naming files in the data file's folder).
 *
 * Run:    java stubs/ShowLookupServer.java <port> [shows file]
 *         (listens on 127.0.0.1 only; port 0 takes a free port; the port is printed;
 *         the shows file defaults to stubs/shows.txt)
 * Setting: mShowLookupServer=127.0.0.1:<port> in the program's settings file.
 *
 * Requests (HTTP GET):
 *   /show?band=BAND&date=MMDDYYYY   the show, as the program's attribute XML:
 *       <k><l><m>Band Name</m><n>..</n></l><l><m>Date</m><n>MMDDYYYY</n></l>
 *          <l><m>Setlist</m><n>..</n></l>[<l><m>Image</m><n>URL</n></l><l><m>Link</m><n>URL</n></l>]</k>
 *     or <k></k> when no show matches. Bands match without regard to case, spaces or punctuation.
 *   /files/NAME   a file of the data file's folder (the images and pages the shows name).
 * The data file is read again for every request, so edits take effect at once.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class ShowLookupServer {
  private final File showsFile;

  public ShowLookupServer(File showsFile) {
    this.showsFile = showsFile;
  }

  public static void main(String[] args) throws IOException {
    if (args.length < 1 || args.length > 2) {
      System.err.println("usage: java stubs/ShowLookupServer.java <port> [shows file]");
      System.exit(1);
    }
    File showsFile = new File(args.length == 2 ? args[1] : "stubs/shows.txt").getAbsoluteFile();
    if (!showsFile.isFile()) {
      System.err.println("no shows file " + showsFile);
      System.exit(1);
    }
    ShowLookupServer lookup = new ShowLookupServer(showsFile);

    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    server.createContext("/show", lookup::answerShow);
    server.createContext("/files/", lookup::answerFile);
    server.start();
    System.out.println("Show lookup service listening on 127.0.0.1:" + server.getAddress().getPort()
        + ", shows from " + showsFile);
  }

  private void answerShow(HttpExchange ex) throws IOException {
    Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
    String band = query.getOrDefault("band", "");
    String date = query.getOrDefault("date", "");
    String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/files/";

    StringBuilder xml = new StringBuilder("<k>");
    for (String line : Files.readAllLines(showsFile.toPath(), StandardCharsets.UTF_8)) {
      if (line.trim().length() == 0 || line.startsWith("#")) {
        continue;
      }
      String[] show = line.split("\\|", -1);
      if (show.length < 3 || !bandKey(show[0]).equals(bandKey(band)) || !programDate(show[1]).equals(date)) {
        continue;
      }
      item(xml, "Band Name", show[0]);
      item(xml, "Date", programDate(show[1]));
      item(xml, "Setlist", show[2]);
      if (show.length >= 5 && show[3].length() > 0 && show[4].length() > 0) {
        item(xml, "Image", base + show[3]);
        item(xml, "Link", base + show[4]);
      }
      break;
    }
    xml.append("</k>");
    System.out.println("show " + band + " " + date + ": " + xml);
    send(ex, 200, "text/xml; charset=UTF-8", xml.toString().getBytes(StandardCharsets.UTF_8));
  }

  private void answerFile(HttpExchange ex) throws IOException {
    String name = ex.getRequestURI().getPath().substring("/files/".length());
    File file = new File(showsFile.getParentFile(), name);
    if (name.contains("..") || !file.isFile()) {
      send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
      return;
    }
    String type = Files.probeContentType(file.toPath());
    send(ex, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file.toPath()));
  }

  /** The attribute item form the program reads; like the program's own encoding it escapes nothing. */
  private static void item(StringBuilder xml, String name, String value) {
    xml.append("<l><m>").append(name).append("</m><n>").append(value).append("</n></l>");
  }

  /** The band as it is matched: lower case letters and digits only. */
  private static String bandKey(String band) {
    return band.toLowerCase().replaceAll("[^a-z0-9]", "");
  }

  /** YYYY-MM-DD of the data file as the program keeps dates: MMDDYYYY. */
  private static String programDate(String date) {
    String d = date.trim();
    return d.length() == 10 ? d.substring(5, 7) + d.substring(8, 10) + d.substring(0, 4) : d;
  }

  private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(status, body.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(body);
    }
  }

  private static Map<String, String> parseQuery(String rawQuery) {
    Map<String, String> query = new HashMap<>();
    if (rawQuery == null) {
      return query;
    }
    for (String pair : rawQuery.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
    }
    return query;
  }
}
