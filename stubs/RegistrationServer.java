/*
 * Stand-in for the nickname registration server: the outside server with which the program
 * registers the user's chat nickname and which hands back the key needed to change it later.
 * That server cannot be had, so this is a small working replacement, written from what
 * xmlparser.RegistrationManager and furi.PcpSettingsDialog expect of it.
 *
 * Run:    java stubs/RegistrationServer.java <port>
 *         (listens on 127.0.0.1 only; port 0 takes a free port; the port is printed)
 * Setting: mRegistrationServer=127.0.0.1:<port> in the program's settings file.
 *
 * Requests (HTTP GET):
 *   /register?nick=NICK         registers a nickname nobody holds and returns a new key
 *   /change?nick=NICK&key=KEY   gives the holder of KEY the nickname NICK instead of the old one
 * Answer (HTTP 200, XML):
 *   <registration><result>R</result><message>M</message><key>K</key></registration>
 *   R is success, notfound (KEY is not known) or taken (NICK is held by another key); K only on
 *   success.
 * Like the program's own XML, the answer escapes nothing. Nicknames are compared without regard
 * to case. The registered keys and nicknames are kept in registrations.properties in the working
 * folder (one key=nickname a line).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class RegistrationServer {
  private static final File DATA_FILE = new File("registrations.properties");

  private final Properties nicksByKey = new Properties();
  private final SecureRandom random = new SecureRandom();

  public static void main(String[] args) throws IOException {
    if (args.length != 1) {
      System.err.println("usage: java stubs/RegistrationServer.java <port>");
      System.exit(1);
    }
    RegistrationServer registry = new RegistrationServer();
    registry.load();

    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    server.createContext("/register", ex -> registry.answer(ex, false));
    server.createContext("/change", ex -> registry.answer(ex, true));
    server.start();
    System.out.println("Registration server listening on 127.0.0.1:" + server.getAddress().getPort());
  }

  private void load() throws IOException {
    if (DATA_FILE.exists()) {
      try (InputStream in = new FileInputStream(DATA_FILE)) {
        nicksByKey.load(in);
      }
    }
  }

  private void save() throws IOException {
    try (OutputStream out = new FileOutputStream(DATA_FILE)) {
      nicksByKey.store(out, "registered nicknames: key=nickname");
    }
  }

  private synchronized void answer(HttpExchange ex, boolean change) throws IOException {
    Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
    String nick = query.get("nick");
    String key = query.get("key");
    String xml;
    String holder = (nick == null) ? null : holderOf(nick);

    if (nick == null || nick.trim().length() == 0) {
      xml = reply("error", "No nickname was given.", null);
    } else if (change && (key == null || !nicksByKey.containsKey(key))) {
      xml = reply("notfound", "Your registration key is not known to the server.  Your nickname will be registered anew.", null);
    } else if (holder != null && !holder.equals(key)) {
      xml = reply("taken", "The nickname " + nick + " is already registered by another user.  Please choose another one.", null);
    } else if (change) {
      nicksByKey.setProperty(key, nick);
      save();
      xml = reply("success", "Your nickname has been changed to " + nick + ".", key);
    } else {
      key = newKey();
      nicksByKey.setProperty(key, nick);
      save();
      xml = reply("success", "The nickname " + nick + " has been registered to you.", key);
    }
    System.out.println(ex.getRequestURI().getPath() + " " + nick + ": " + xml);

    byte[] body = xml.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
    ex.sendResponseHeaders(200, body.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(body);
    }
  }

  /** The key that holds this nickname, or null when nobody holds it. */
  private String holderOf(String nick) {
    for (String key : nicksByKey.stringPropertyNames()) {
      if (nicksByKey.getProperty(key).equalsIgnoreCase(nick)) {
        return key;
      }
    }
    return null;
  }

  private String newKey() {
    String key;
    do {
      key = String.format("%016x", random.nextLong());
    } while (nicksByKey.containsKey(key));
    return key;
  }

  private static String reply(String result, String message, String key) {
    StringBuilder xml = new StringBuilder("<registration>");
    xml.append("<result>").append(result).append("</result>");
    xml.append("<message>").append(message).append("</message>");
    if (key != null) {
      xml.append("<key>").append(key).append("</key>");
    }
    return xml.append("</registration>").toString();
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
