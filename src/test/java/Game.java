import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the suite in MicroEmulator's headless mode, each start in a class loader of its own (as a
 * phone starts it afresh), and reads and drives the canvas that the MIDlet creates.
 */
public class Game {
   public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, CLEAR = -8, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
   /**
    * With "--rms file" the record stores live under HOME/.microemulator, which clearStores
    * deletes.
    */
   public static final File HOME = new File("target/emulator-home");
   public final MIDlet midlet;
   public final Object canvas;

   static {
      // Set before any start, so the emulator takes its home from here.
      System.setProperty("user.home", HOME.getAbsolutePath());
   }

   private Game(MIDlet midlet, Object canvas) {
      this.midlet = midlet;
      this.canvas = canvas;
   }

   /** Forgets every record store, so that the next start is a first one. */
   public static void clearStores() {
      delete(new File(HOME, ".microemulator"));
   }

   private static void delete(File file) {
      // listFiles gives null for a plain file or a missing path, so such a file is deleted too.
      File[] files = file.listFiles();
      for (int i = 0; files != null && i < files.length; i++) {
         delete(files[i]);
      }
      file.delete();
   }

   /** Starts the MIDlet and waits for the menus (screen 3). */
   public static Game start() throws Exception {
      return start("target/wheelgame.jad");
   }

   /** Starts the MIDlet with the properties of the given JAD. */
   public static Game start(String jad) throws Exception {
      // The running MIDlet is ended first and remembered, so the loop below does not take it for
      // the new one.
      MIDlet previous = MIDletBridge.getCurrentMIDlet();
      if (previous != null) {
         MIDletBridge.getMIDletAccess(previous).destroyApp(true);
      }
      // Runs on its own thread so that this one can poll for the canvas.
      new Thread(() -> Headless.main(new String[] {"--rms", "file", "--resizableDevice", "240", "320",
            "--propertiesjad", jad, "WheelOfFortuneMIDlet"})).start();
      // Polls for 1200 × 50 ms = 60 s at most.
      for (int i = 0; i < 1200; i++) {
         MIDlet midlet = MIDletBridge.getCurrentMIDlet();
         // Display.getDisplay would race the MIDlet's own first call and could leave it a display of its own.
         DisplayAccess display = midlet == null || midlet == previous ? null : MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
         Object current = display == null ? null : display.getCurrent();
         // Compared by name, because the canvas class comes from the MIDlet's own loader and a
         // class literal here would not match it.
         if (current != null && current.getClass().getName().equals("WheelGameCanvas")) {
            Game game = new Game(midlet, current);
            game.waitFor("screenState", 3);
            return game;
         }
         Thread.sleep(50);
      }
      throw new AssertionError("the MIDlet did not start");
   }

   /** A field of the canvas or of a class above it, static or not. */
   public Object get(String name) throws Exception {
      return field(name).get(canvas);
   }

   public void set(String name, Object value) throws Exception {
      field(name).set(canvas, value);
   }

   private Field field(String name) throws Exception {
      // Walks up to Object; only there is NoSuchFieldException rethrown.
      for (Class<?> k = canvas.getClass(); ; k = k.getSuperclass()) {
         try {
            Field f = k.getDeclaredField(name);
            f.setAccessible(true);
            return f;
         } catch (NoSuchFieldException e) {
            if (k.getSuperclass() == null) {
               throw e;
            }
         }
      }
   }

   /** Calls a public method of the canvas; int arguments are passed as ints. */
   public Object call(String name, Object... args) throws Exception {
      // Only public methods are searched, inherited ones too. The first with that name and
      // argument count is called, and Integer arguments are unboxed for int parameters.
      for (Method m : canvas.getClass().getMethods()) {
         if (m.getName().equals(name) && m.getParameterCount() == args.length) {
            // Holds the canvas's monitor, the same lock spinOnto takes around several writes.
            synchronized (canvas) {
               return m.invoke(canvas, args);
            }
         }
      }
      throw new NoSuchMethodException(name);
   }

   /** Presses and releases keys, each seen by the game's next frames. */
   public void press(int... keyCodes) throws Exception {
      for (int code : keyCodes) {
         call("keyPressed", code);
         // Each state is held 90 ms so the game's frames see both the press and the release.
         Thread.sleep(90);
         call("keyReleased", code);
         Thread.sleep(90);
      }
   }

   public void waitFor(String name, Object value) throws Exception {
      // Waits up to 150 × 40 ms = 6 s. equals needs the same boxed type, so an int field must be
      // matched with an Integer.
      for (int i = 0; i < 150 && !value.equals(get(name)); i++) {
         Thread.sleep(40);
      }
      if (!value.equals(get(name))) {
         throw new AssertionError(name + " is " + get(name) + ", not " + value);
      }
   }

   /** Answers the sound question and waits for the main menu (or sector 20). */
   public Game sound(boolean on) throws Exception {
      // Sector 16 is the sound question.
      waitFor("currentIndex", 16);
      press(on ? SOFT_LEFT : SOFT_RIGHT);
      return this;
   }

   /** Play -> note -> new game -> entry of sector 1. */
   public static Game newGame(int entry) throws Exception {
      Game game = start().sound(true);
      game.press(FIRE, FIRE);
      for (int i = 0; i < entry; i++) {
         game.press(DOWN);
      }
      return game;
   }

   public int sector() throws Exception {
      return (Integer)get("currentIndex");
   }

   public String text(int id) throws Exception {
      return (String)call("getText", id);
   }
}
