/*
 * Hosts the game as a MIDlet. The first start makes the display and one canvas, each start shows
 * it and starts its loop, and pause or destroy stops that loop.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts: it shows the game's canvas and runs its loop.
 */
public final class GameMain extends MIDlet
{
    static Display display;
    static int frameTick;
    static int cameraX;
    static int cameraY;

    private GameCanvas canvas;

    protected void startApp()
    {
        // Built once, so resuming keeps the same canvas and game state.
        if(this.canvas == null)
        {
            display = Display.getDisplay(this);
            this.canvas = new GameCanvas();
        }
        display.setCurrent(this.canvas);
        this.canvas.start();
    }

    protected void pauseApp()
    {
        this.canvas.stop();
    }

    protected void destroyApp(boolean unconditional)
    {
        this.canvas.stop();
    }
}
