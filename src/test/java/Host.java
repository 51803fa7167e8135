/*
 * Builds, once, a windowless MicroEmulator device and then the Game, which every test reuses along
 * with its static state. The device must be installed through DeviceFactory before Game is
 * constructed. The Graphics subclass turns each drawing call into one text line in log, so a test
 * can compare what was painted as plain text. The list and find helpers walk the sprite draw lists
 * by reading Sprite's private next links through reflection.
 */
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

// MicroEmulator's device with no window, the one Game all tests share, and a Graphics that logs.
class Host extends Graphics
{
    static Game game()
    {
        if(game == null)
        {
            EmulatorContext context = new EmulatorContext()
            {
                InputMethod input = new J2SEInputMethod();
                DeviceDisplay display = new J2SEDeviceDisplay(this);
                FontManager fonts = new J2SEFontManager();
                DisplayComponent component = new NoUiDisplayComponent();
                public DisplayComponent getDisplayComponent() { return component; }
                public InputMethod getDeviceInputMethod() { return input; }
                public DeviceDisplay getDeviceDisplay() { return display; }
                public FontManager getDeviceFontManager() { return fonts; }
                // Host sits in the default package, so resource names resolve from the root of the
                // test classpath.
                public InputStream getResourceAsStream(String name) { return Host.class.getResourceAsStream(name); }
                // Returns false, reporting that the platform request was not handled.
                public boolean platformRequest(String url) { return false; }
            };
            J2SEDevice device = new J2SEDevice();
            // The device has to be initialised with the context and set as current before new Game
            // runs.
            device.init(context);
            DeviceFactory.setDevice(device);
            game = new Game();
        }
        return game;
    }

    // The sprites of a draw list, in the order it is painted.
    static List<Sprite> list(int index) throws Exception
    {
        Field next = Sprite.class.getDeclaredField("next");
        // The field is private, so access must be forced before next.get can read it.
        next.setAccessible(true);
        List<Sprite> sprites = new ArrayList<Sprite>();
        for(Sprite node = Sprite.drawLists[index]; node != null; node = (Sprite)next.get(node))
            sprites.add(node);
        return sprites;
    }

    static Sprite find(int type) throws Exception
    {
        // Searches draw lists 0, 1 and 2 in order and returns the first sprite whose type matches,
        // or null if none does.
        for(int i = 0; i < 3; i++)
            for(Sprite sprite : list(i))
                if(sprite.type == type)
                    return sprite;
        return null;
    }

    private static Game game;
    final StringBuffer log = new StringBuffer();

    /**
     * Writes the call name followed by each argument, separated by spaces, one call per line, for
     * example "rect 1 2 3 4".
     */
    private void log(String call, int... args)
    {
        log.append(call);
        for(int i = 0; i < args.length; i++)
            log.append(' ').append(args[i]);
        log.append('\n');
    }

    /**
     * The colour is written in hex with no leading zeros.
     */
    public void setColor(int color) { log.append("color ").append(Integer.toHexString(color)).append('\n'); }
    public void setClip(int x, int y, int w, int h) { log("clip", x, y, w, h); }
    /**
     * Arc angles are left out of the log; only the bounding box is recorded.
     */
    public void fillArc(int x, int y, int w, int h, int a, int b) { log("fillArc", x, y, w, h); }
    public void fillRect(int x, int y, int w, int h) { log("fillRect", x, y, w, h); }
    public void drawRect(int x, int y, int w, int h) { log("rect", x, y, w, h); }
    public void drawArc(int x, int y, int w, int h, int a, int b) { log("arc", x, y, w, h); }
    /**
     * Only the text is logged, not its position or anchor.
     */
    public void drawString(String s, int x, int y, int anchor) { log.append("string ").append(s).append('\n'); }
    /**
     * Fonts are ignored, so nothing is logged for them.
     */
    public void setFont(Font font) { }
    public void drawLine(int x, int y, int x2, int y2) { log("line", x, y, x2, y2); }
    /**
     * Images are told apart only by their width and height.
     */
    public void drawImage(Image image, int x, int y, int anchor) { log("image", image.getWidth(), image.getHeight(), x, y); }
    public void drawRegion(Image image, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) { log("region", sx, sy, w, h, transform, x, y); }
    /**
     * Only the drawn part of the string and its y position are logged.
     */
    public void drawSubstring(String s, int offset, int length, int x, int y, int anchor) { log.append("text ").append(s.substring(offset, offset + length)).append(" @ " + y + '\n'); }
}
