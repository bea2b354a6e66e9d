/*
 * Checks the licence check through the MIDlet's own LicenseStatusChecker class. check() starts the
 * game, replaces the emulator host with a dynamic proxy that answers three licence properties,
 * builds a checker and calls fetchStatus. Tests then read its private status and requestUrl and
 * its response. One test uses the server process from DownloadTest, and the other uses a JDK
 * HttpServer whose answer each step sets.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

import com.sun.net.httpserver.HttpServer;

public class LicenseTest {
   /**
    * Runs the check in a started MIDlet with the licence properties (null leaves one out). The
    * emulator's JAD parser refuses names with dots, so the host's property lookup supplies them.
    */
   static Object check(int port, String owner, String instance) throws Exception {
      MIDlet midlet = Game.start().midlet;
      Map<String, String> properties = new HashMap<>();
      properties.put("sony.motricity.url", "http://127.0.0.1:" + port + "/licence");
      properties.put("CarrierDeviceId", owner);
      properties.put("sony.motricity.instanceIdentifier", instance);
      MicroEmulator host = MIDletBridge.getMicroEmulator();
      // Every other call is forwarded to the real host. A key put with null is still in the map,
      // so that property is answered with null instead of being looked up.
      MIDletBridge.setMicroEmulator((MicroEmulator)Proxy.newProxyInstance(host.getClass().getClassLoader(), new Class<?>[] {MicroEmulator.class},
            (proxy, method, args) -> method.getName().equals("getAppProperty") && properties.containsKey(args[0])
                  ? properties.get(args[0]) : method.invoke(host, args)));
      // The class is loaded through the MIDlet's loader because each start has a class loader of
      // its own; the test's loader would give a different class.
      Object checker = midlet.getClass().getClassLoader().loadClass("LicenseStatusChecker").getConstructor(MIDlet.class).newInstance(midlet);
      checker.getClass().getMethod("fetchStatus").invoke(checker);
      return checker;
   }

   static Object get(Object checker, String name) throws Exception {
      Field f = checker.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return f.get(checker);
   }

   static String response(Object checker) throws Exception {
      return (String)checker.getClass().getMethod("getResponse").invoke(checker);
   }

   @Test
   public void theStandInRefusesWithTheCodeThatFits() throws Exception {
      int port = DownloadTest.freePort();
      Process server = DownloadTest.server(port);
      try {
         Object checker = check(port, "owner 1", "instance/1");
         assertFalse((Boolean)checker.getClass().getMethod("isSuccess").invoke(checker));
         assertEquals((byte)5, get(checker, "status"));
         assertEquals("FAILURE:EXPIRED:The licence is not valid.", response(checker));
         // The URL carries instanceIdentifier, then ownerIdentifier, with spaces as '+' and '/' as
         // lowercase %2f.
         assertEquals("http://127.0.0.1:" + port + "/licence?instanceIdentifier=instance%2f1&ownerIdentifier=owner+1", get(checker, "requestUrl"));
         // Leaving out the owner, the instance, or both gives three different statuses.
         assertEquals((byte)9, get(check(port, null, "i"), "status"));
         assertEquals((byte)10, get(check(port, "o", null), "status"));
         assertEquals((byte)8, get(check(port, null, null), "status"));
      } finally {
         server.destroy();
      }
      // Nothing listens on the port now, so the request fails, with status 3 and an empty
      // response.
      Object checker = check(port, "o", "i");
      assertEquals("no server", (byte)3, get(checker, "status"));
      assertEquals("", response(checker));
   }

   @Test
   public void unknownWordsAndCodes() throws Exception {
      // Port 0 picks a free port. answer[0] is read on each request, so each step can change the
      // reply.
      HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      String[] answer = new String[1];
      server.createContext("/", exchange -> {
         // The length sent is the string's char count, which equals its byte count for these ASCII
         // answers.
         exchange.sendResponseHeaders(200, answer[0].length());
         exchange.getResponseBody().write(answer[0].getBytes());
         exchange.close();
      });
      server.start();
      try {
         int port = server.getAddress().getPort();
         answer[0] = "MAYBE:EXPIRED:";
         // A first word other than SUCCESS or FAILURE gives 1; FAILURE with an unknown code gives
         // 11.
         assertEquals("an unknown first word", (byte)1, get(check(port, "o", "i"), "status"));
         answer[0] = "FAILURE:LATE:x";
         assertEquals("an unknown code", (byte)11, get(check(port, "o", "i"), "status"));
         answer[0] = "SUCCESS:ok";
         Object checker = check(port, "o", "i");
         assertTrue((Boolean)checker.getClass().getMethod("isSuccess").invoke(checker));
      } finally {
         server.stop(0);
      }
      // urlEncode is private and static, so it is made accessible and invoked with no target. The
      // é comes out as the single escape %e9, while -, _ and . pass unchanged.
      Method encode = Game.start().midlet.getClass().getClassLoader().loadClass("LicenseStatusChecker").getDeclaredMethod("urlEncode", String.class);
      encode.setAccessible(true);
      assertEquals("a+b%2fc%0a%26-_.%e9", encode.invoke(null, "a b/c\n&-_.\u00e9"));
   }
}
