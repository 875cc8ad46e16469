/*
 * Starts the app: the constructor stores the instance and builds the canvas, startApp shows it,
 * pauseApp tells it it is hidden, and quit stops the music before ending the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
    
    public static Display display;
    public static WineBarCanvas canvas;
    
    /**
     * Static so that quit() can reach the running MIDlet without being given a reference.
     */
    public  static GameMidlet instance;
    public GameMidlet() {
	instance = this;
        canvas = new WineBarCanvas();
        display = Display.getDisplay(this);
    }
    
    protected void startApp() {
        display.setCurrent(canvas);
    }
    
    protected void pauseApp() {
        if (canvas != null) {
            canvas.hideNotify();
        }
    }
    
    protected void destroyApp(boolean unconditional) {
        canvas.stopMusic();
    }
    public static void quit(){
        instance.destroyApp(true);
        instance.notifyDestroyed();
	instance = null;
    }
}
