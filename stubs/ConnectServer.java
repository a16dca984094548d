// Stand-in for the app's Connect web service, which cannot be had: a small working replacement (JDK only).
// Run: java stubs/ConnectServer.java [port] [dataDir]   (defaults 8080 and stubs/data); serves POST on any path.
// Request body (UTF-8 lines): user, pass, type (0 upload, 1 plans and limits, 2 My Foods), app version, records.
// Response 200: "OK" or "ERR <message>", then the records of <dataDir>/<user>/plans.txt + limits.txt (type 1)
// or myfoods.txt (type 2). An upload replaces <dataDir>/<user>/upload.txt. Users: <dataDir>/users.txt, user|password.
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class ConnectServer {
   public static void main(String[] args) throws IOException {
      int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
      File dir = new File(args.length > 1 ? args[1] : "stubs/data");
      start(port, dir);
      System.out.println("ConnectServer: http://localhost:" + port + "/connect, data in " + dir.getAbsolutePath());
   }

   // Starts the server on localhost (port 0 = any free port, see getAddress().getPort()); stop() ends it.
   public static HttpServer start(int port, File dataDir) throws IOException {
      HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
      server.createContext("/", exchange -> {
         try {
            if (!"POST".equals(exchange.getRequestMethod())) {
               exchange.sendResponseHeaders(HttpURLConnection.HTTP_BAD_METHOD, -1);
               return;
            }
            String response;
            try {
               ByteArrayOutputStream req = new ByteArrayOutputStream();
               byte[] buf = new byte[4096];
               for (int n; (n = exchange.getRequestBody().read(buf)) > 0; ) {
                  req.write(buf, 0, n);
               }
               response = handle(new String(req.toByteArray(), StandardCharsets.UTF_8), dataDir.toPath());
            } catch (IOException | RuntimeException e) {
               response = "ERR Server failure";
            }
            byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, bytes.length);
            exchange.getResponseBody().write(bytes);
         } finally {
            exchange.close();
         }
      });
      server.start();
      return server;
   }

   static synchronized String handle(String body, Path dir) throws IOException {
      List<String> lines = Arrays.asList(body.split("\r?\n", -1));
      if (lines.size() < 4) {
         return "ERR Bad request";
      }
      Path users = dir.resolve("users.txt");
      if (lines.get(0).isEmpty() || !Files.exists(users) || !Files.readAllLines(users).contains(lines.get(0) + "|" + lines.get(1))) {
         return "ERR Wrong username or password";
      }
      Path home = dir.resolve(lines.get(0));
      StringBuilder response = new StringBuilder("OK\n");
      switch (lines.get(2)) {
         case "0":
            Files.createDirectories(home);
            Files.write(home.resolve("upload.txt"), lines.subList(4, lines.size()).stream().filter(line -> !line.isEmpty()).collect(Collectors.toList()));
            break;
         case "1":
            append(response, home.resolve("plans.txt"));
            append(response, home.resolve("limits.txt"));
            break;
         case "2":
            append(response, home.resolve("myfoods.txt"));
            break;
         default:
            return "ERR Unknown request type";
      }
      return response.toString();
   }

   // Copies the non-empty lines of a user's file, if there is one.
   private static void append(StringBuilder response, Path file) throws IOException {
      if (Files.exists(file)) {
         Files.readAllLines(file).stream().filter(line -> !line.isEmpty()).forEach(line -> response.append(line).append('\n'));
      }
   }
}
