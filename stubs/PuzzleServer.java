// Stand-in for the game's puzzle server and for the licence server that LicenseStatusChecker asks;
// neither can be had. A plain JDK HTTP server on this machine, started with
//    java stubs/PuzzleServer.java [port]     (port 8080 unless given)
// The game reaches it through the JVM's proxy setting (-Dhttp.proxyHost/-Dhttp.proxyPort), so the
// puzzle server's URL in the code stays as it is.
//   Wheel2008.php?SN=..&BKT=10       a pack of 10 puzzles, the next one of puzzles.txt each time
//   Wheel2008.php?SN=..&BKT=0&GOTD=1 the puzzle of the day, with the day's serial number
//   any other path (the licence URL) always refuses: FAILURE:<code>: and a short text
// An answer is the serial number (0 for a pack), a message line (may be empty), then a puzzle a
// line as CATEGORY|PHRASE.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

public class PuzzleServer {
   static final List<String> packs = new ArrayList<>();
   static final List<String[]> days = new ArrayList<>();
   static int nextPack = 0;

   public static void main(String[] args) throws Exception {
      File data = new File("stubs", "puzzles.txt");
      for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)) {
         String[] fields = line.split("\\|", -1);
         if (fields[0].equals("pack")) {
            packs.add(fields[1] + "|" + fields[2]);
         } else if (fields[0].equals("day")) {
            days.add(fields);
         }
      }
      int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
      HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
      server.createContext("/", PuzzleServer::answer);
      server.start();
      System.out.println("listening on 127.0.0.1:" + port);
   }

   static String param(String query, String name) {
      for (String pair : (query == null ? "" : query).split("&")) {
         if (pair.startsWith(name + "=")) {
            return pair.substring(name.length() + 1);
         }
      }
      return null;
   }

   static synchronized void answer(HttpExchange exchange) throws java.io.IOException {
      String path = exchange.getRequestURI().getPath();
      String query = exchange.getRequestURI().getRawQuery();
      StringBuilder body = new StringBuilder();
      if (path.endsWith("/Wheel2008.php") && "1".equals(param(query, "GOTD"))) {
         long serial = LocalDate.now().toEpochDay();
         String[] day = days.get((int)(serial % days.size()));
         body.append(serial).append('\n').append(day.length > 3 ? day[3] : "").append('\n');
         body.append(day[1]).append('|').append(day[2]).append('\n');
      } else if (path.endsWith("/Wheel2008.php")) {
         int count = Integer.parseInt(param(query, "BKT"));
         body.append("0\n\n");
         for (int i = 0; i < count; i++) {
            body.append(packs.get(nextPack++ % packs.size())).append('\n');
         }
      } else {
         boolean instance = known(param(query, "instanceIdentifier"));
         boolean owner = known(param(query, "ownerIdentifier"));
         String code = !instance && !owner ? "NO_INSTANCEIDENTIFIER_OWNERIDENTIFIER"
               : !instance ? "NO_INSTANCEIDENTIFIER" : !owner ? "NO_OWNERIDENTIFIER" : "EXPIRED";
         body.append("FAILURE:").append(code).append(":The licence is not valid.");
      }
      byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, bytes.length);
      try (OutputStream out = exchange.getResponseBody()) {
         out.write(bytes);
      }
   }

   static boolean known(String identifier) {
      return identifier != null && !identifier.isEmpty() && !identifier.equals("null");
   }
}
