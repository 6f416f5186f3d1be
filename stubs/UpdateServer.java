// Stand-in for the update API, which can't be had here. JDK only: `java stubs/UpdateServer.java`
// serves /api/app.php on 127.0.0.1:8080, offering the release in stubs/release.properties.
import com.sun.net.httpserver.HttpServer;
import java.io.FileReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateServer {
  public static void main(String[] args) throws Exception {
    Properties r = new Properties();
    r.load(new FileReader("stubs/release.properties", StandardCharsets.UTF_8));
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
    server.createContext("/api/app.php", ex -> {
      String q = "&" + ex.getRequestURI().getQuery() + "&";
      Matcher m = Pattern.compile("&version_code=(-?\\d{1,9})&").matcher(q);
      String body = "{\"ok\":false}";
      if (q.contains("&action=check_update&") && m.find()) {
        int v = Integer.parseInt(m.group(1));
        body = String.format("{\"ok\":true,\"update_available\":%b,\"force\":%b,\"config\":{"
            + "\"apk_url\":\"%s\",\"latest_version_name\":\"%s\",\"message\":\"%s\"}}",
            v < Integer.parseInt(r.getProperty("latest_version_code")),
            v < Integer.parseInt(r.getProperty("min_version_code")), r.getProperty("apk_url"),
            r.getProperty("latest_version_name"), r.getProperty("message"));
      }
      byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
      ex.sendResponseHeaders(200, bytes.length);
      ex.getResponseBody().write(bytes);
      ex.close();
    });
    server.start();
  }
}
