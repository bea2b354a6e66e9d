import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class WheelOfFortuneMIDlet extends MIDlet {
    private DownloadTask canvas;
    
    // called on startup and again on resume
    public void startApp() {
        // The canvas is built only on the first start; a later startApp is a resume and just
        // re-notifies the existing canvas.
        if (canvas == null) {
            canvas = new WheelGameCanvas(this);
            // start the game
            Display.getDisplay(this).setCurrent(canvas);
        }
        else canvas.showNotify();
    }

    // called one time on shutdown
    public void destroyApp(boolean unconditional) { canvas.shutdown(3); }
    
    // calls on app move to background
    public void pauseApp() { canvas.hideNotify(); }
}
