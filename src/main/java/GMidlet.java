/*
 * Entry point that loads the string table and app version when constructed. The first startApp
 * creates the game canvas, shows it and runs it on its own thread, and later startApp calls show
 * the same canvas again and resume it. pauseApp pauses the canvas only if it is not already
 * paused, and destroyApp cancels repaints and clears the statics.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GMidlet extends MIDlet {
    static GMidlet instance = null;
    static GameCanvas canvas = null;
    
    public static String version = "0.0.0";
    
    
    public GMidlet() {
        try {
            // A load failure is only printed, leaving the strings as they were.
            StringTable.load("/lng");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        
        version = getAppProperty("MIDlet-Version");
        if (version == null) {
            version = "1.0.0";
        }
    }
    
    public final void startApp() {
        if (instance == null) {
            instance = this;
            canvas = new GameCanvas();
            
            Display.getDisplay(this).setCurrent(canvas);
            
            new Thread(canvas).start();
        }
        else {
            Display.getDisplay(this).setCurrent(canvas);
            
            canvas.resume();
        }
    }
    
    public final void pauseApp() {
        if (!canvas.paused) {
            canvas.pause();
        }
    }
    
    public final void destroyApp(boolean unconditional) {
        canvas.cancelRepaint();

        instance = null;
        canvas = null;
        
        notifyDestroyed();
    }

}
