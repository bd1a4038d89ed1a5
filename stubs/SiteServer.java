// Stand-in for the site's web server and its puzmon.pl script, which can't be had here: serves
// a folder's files on 127.0.0.1 and, for puzmon.pl, prints each line that it receives and answers OK.
// Start: java stubs/SiteServer.java FOLDER [PORT]   (port 0 takes a free one; it prints the URL)
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;

public class SiteServer {
  public static void main(String[] args) throws Exception {
    File root = new File(args[0]);
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", args.length > 1 ? Integer.parseInt(args[1]) : 8000), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      File file = new File(root, path);
      byte[] body;
      if (path.endsWith("/puzmon.pl")) {
        System.out.println("puzmon.pl: " + URLDecoder.decode(exchange.getRequestURI().getRawQuery(), "UTF-8"));
        body = "OK\n".getBytes();
        exchange.sendResponseHeaders(200, body.length);
      } else if (file.isFile()) {
        body = Files.readAllBytes(file.toPath());
        exchange.sendResponseHeaders(200, body.length);
      } else {
        body = "not found\n".getBytes();
        exchange.sendResponseHeaders(404, body.length);
      }
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    System.out.println("serving " + root + " at http://127.0.0.1:" + server.getAddress().getPort() + "/");
  }
}
