/*
 * Runs the canvas under MicroEmulator without a window. start sets up the emulated device, a
 * MIDlet and a 176x220 offscreen image once per JVM, then returns a fresh canvas, whose
 * constructor starts a level, with no keys held. step calls tick and paint by hand in place of the
 * canvas's thread. clear, place and put arrange the sprites and the player on the 16-pixel grid in
 * 8.8 fixed point.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Sets up MicroEmulator's device once, without a window, and starts a fresh level. */
final class Device
{
    /**
     * Static, so the emulator setup is shared by every case in the same JVM.
     */
    private static boolean ready;
    private static Image screen;

    static GameCanvas start()
    {
        if(!ready)
        {
            // Supplies a no-UI display with J2SE input, display and fonts. Resources load from the
            // classpath, and platform requests are refused.
            EmulatorContext context = new EmulatorContext()
            {
                private final DisplayComponent displayComponent = new NoUiDisplayComponent();
                private final InputMethod inputMethod = new J2SEInputMethod();
                private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                private final FontManager fontManager = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() { return displayComponent; }
                public InputMethod getDeviceInputMethod() { return inputMethod; }
                public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
                public FontManager getDeviceFontManager() { return fontManager; }
                public InputStream getResourceAsStream(String name) { return getClass().getResourceAsStream(name); }
                public boolean platformRequest(String url) { return false; }
            };
            J2SEDevice device = new J2SEDevice();
            device.init(context);
            DeviceFactory.setDevice(device);
            // The MIDlet is registered so getDisplay has a current MIDlet. GameMain.display is set
            // by hand because startApp is never called here.
            MIDletBridge.setCurrentMIDlet(new GameMain());
            GameMain.display = javax.microedition.lcdui.Display.getDisplay(MIDletBridge.getCurrentMIDlet());
            screen = Image.createImage(176, 220);
            ready = true;
        }
        // keysDown is static and would carry held keys from one case into the next.
        Game.keysDown = 0;
        return new GameCanvas();
    }

    // One loop step and its frame, as the running game does them.
    static void step(GameCanvas canvas, int ticks)
    {
        Graphics graphics = screen.getGraphics();
        for(int tick = 0; tick < ticks; ++tick)
        {
            canvas.tick();
            // Painting each tick keeps paint-side effects, such as consuming the HUD flag, in step
            // with the running game.
            canvas.paint(graphics);
        }
    }

    // Empties the sprite pool but the player, so a test meets only what it places.
    static void clear()
    {
        for(int slot = 2; slot < Game.sprites.length; ++slot)
        {
            // Slots from 2 up are reset, and slots 0 and 1 are left as they are.
            Game.sprites[slot].reset();
        }
    }

    static Monster place(int column, int row, int category, int type)
    {
        // The centre of the cell: column 3 gives 56 << 8 = 14336. spawnSprite's result is used as
        // the slot index.
        return (Monster)Game.sprites[Game.spawnSprite(column * 16 + 8 << 8, row * 16 + 8 << 8, category, type, -1, 0, 0)];
    }

    static void put(int column, int row)
    {
        // The same cell-centre formula as place, so the player and a placed monster line up
        // exactly.
        Game.player.posX = column * 16 + 8 << 8;
        Game.player.posY = row * 16 + 8 << 8;
    }
}
