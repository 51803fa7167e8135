/*
 * Runs the game screen: a Canvas whose thread, for as long as it is still GloftMDPL.game, calls
 * tick about every 50 ms and then paints by copying a 240x320 back buffer. tick reads the key bits
 * gathered by keyPressed, steps the sprites, runs the shot guide while aiming, draws the cloth and
 * balls, and then draws the sprite lists. Aim, shot power, the pause menu row, palettes and the
 * guide's points live in static fields that Sprite and Ball read and write. Resources are kept by
 * id in one Hashtable, as raw bytes at first, with each image replaced in place by its decoded
 * Image the first time it is asked for.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game screen: a full-screen Canvas whose thread ticks the sprites, draws each frame into a
 * 240x320 back buffer and shows it. It holds the state, maths, resources and drawing helpers that
 * Sprite uses. The table screen shows the racked balls, the HUD and the shot guide; a key with no
 * game action brings up the pause screen over it.
 */
public class Game extends Canvas implements Runnable
{

    /**
     * Order matters here: the balls exist before ballMarker points at the cue ball, and add
     * registers every sprite it builds, so the pause screen sprites are registered here and then
     * taken off again by setPaused(false), which also asks for a full redraw on the first tick.
     */
    public Game()
    {
        screenImage = Image.createImage(240, 320);
        screenGraphics = screenImage.getGraphics();
        Ball.balls = new Ball[16];
        // The cue ball stands on the centre line, 50 pixels above the bottom cushion; the rack
        // then puts place k of row r at x = 66 + (2k - r) * 6, y = 140 + 11r, so neighbours in a
        // row sit one diameter apart, and row 2, place 1 is RACK[4], ball 8, at 66, 162.
        Ball.balls[0] = new Ball(Ball.WIDTH / 2, 50);
        // The rack: five rows from the apex up, the black in the middle of the third row.
        for(int i = 0, row = 0; row < 5; row++)
            for(int k = 0; k <= row; k++)
                Ball.balls[RACK[i++]] = new Ball(Ball.WIDTH / 2 + (2 * k - row) * Ball.RADIUS, 140 + 11 * row);

        // tick and drawSelectionCircle read the cue ball's position through this marker.
        ballMarker.ball = Ball.balls[0];
        // Aim starts straight up the table: x 0, y 16384, a unit vector in 2^14 fixed point as
        // Ball.step expects.
        setVector(aimDirection, 0, 16384);
        // Strings 200 to 207 fill textLines, each loaded and cached through getString.
        for(int i = 0; i < textLines.length; i++)
            textLines[i] = getString(200 + i);

        // loadColorSet keeps a set once it is built, as AnimationSetTest checks.
        for(int i = 0; i < playerPalettes.length; i++)
            Sprite.loadColorSet(playerPalettes[i]);

        creditsScene = new Sprite(101, 111);
        // The table screen: pinned HUD in the top bar, the rest drawn each frame.
        add(78, 0, 0, 0, 0, 0, 0, 0, true);
        // The arguments of add are type, x, y, frame, sequence, next sequence, depth, list and
        // pinned; pinned sprites in list 0 draw only on a full redraw or when dirty.
        add(60, 4, 4, 232, 44, 0, 1, 0, true);
        add(40, 40, 20, 0, 0, 0, 2, 0, true);
        add(40, 150, 20, 0, 1, 0, 2, 0, true);
        // playerBoxes is indexed by player number; handleKeys turns the active player's box
        // between looping and not as shotState flips.
        playerBoxes[0] = add(61, 12, 16, 0, 0, 0, 3, 0, true);
        playerBoxes[1] = add(61, 208, 16, 1, 0, 0, 3, 0, true);
        playerBoxes[1].setLooping(false);
        playerBoxes[0].setLooping(false);
        add(43, 8, 52, 0, 0, 0, 0, 1, false);
        // cueLine is kept so tick can move it onto the cue ball each frame and have it update the
        // guide.
        cueLine = add(24, 0, 0, 0, 0, 0, 1, 1, false);
        add(89, 0, 0, 18, 0, 0, 1, 1, false);
        add(27, 214, 91, 0, 0, 0, 1, 1, false);
        add(55, 0, 272, 240, 44, 0, 0, 1, false);
        add(39, 120, 278, 17, 2, 1, 1, 1, false);
        // This sprite is made with the two-argument constructor and registered by hand rather than
        // through add.
        Sprite animated = new Sprite(100, 110);
        animated.configure(-99, 206, 250, -99, 0, -99, 1, 1, false);
        animated.register();
        // The pause screen, registered while paused.
        pauseScreen[0] = add(92, 0, 0, 0, 0, 0, 0, 2, false);
        pauseScreen[1] = add(82, 0, 0, 0, 0, 0, 1, 2, false);
        pauseScreen[2] = add(77, 0, 0, 0, 0, 0, 1, 2, false);
        pauseScreen[3] = add(79, 16, 80, 208, 3, 50, 2, 2, false);
        // band, option and colorBox are kept in their own fields so updateMenu can move the
        // highlight and change the two rows' contents.
        pauseScreen[4] = band = add(41, 0, 0, 0, 0, 0, 2, 2, false);
        pauseScreen[5] = add(40, 40, ROW_Y[0] + 1, 0, 4, 0, 3, 2, false);
        pauseScreen[6] = add(40, 40, ROW_Y[1] + 1, 0, 5, 0, 3, 2, false);
        pauseScreen[7] = option = add(90, 180, ROW_Y[0], 17, 6, 0, 3, 2, false);
        pauseScreen[8] = colorBox = add(81, 173, ROW_Y[1], 0, 0, 0, 3, 2, false);
        colorBox.setLooping(false);
        setPaused(false);
    }

    /**
     * Builds, configures and registers a sprite in one call; the returned sprite lets the caller
     * change it later.
     */
    private static Sprite add(int type, int x, int y, int frame, int sequence, int nextSequence, int depth, int list, boolean pinned)
    {
        Sprite sprite = new Sprite();
        sprite.configure(type, x, y, frame, sequence, nextSequence, depth, list, pinned);
        sprite.register();
        return sprite;
    }

    /**
     * The loop ends once destroyApp clears GloftMDPL.game, since it then no longer equals this.
     */
    public void run()
    {
        while(GloftMDPL.game == this)
        {
            long start = System.currentTimeMillis();
            tick();
            repaint();
            // serviceRepaints waits until paint has copied the buffer, so the next tick does not
            // draw into it while it is being shown.
            serviceRepaints();
            try
            {
                // Aims at 50 ms a frame: a 30 ms tick sleeps 20 ms, and one of 70 ms still sleeps
                // 1 ms.
                Thread.sleep(Math.max(1, 50 - (System.currentTimeMillis() - start)));
            }
            catch(InterruptedException ignored) { }
        }
    }

    // One frame: the keys, the animation, the shot guide while aiming, then the drawing.
    void tick()
    {
        // Keys are handled first, so a press changes aim, power or the menu in the same frame that
        // draws it.
        handleKeys();
        tickCount++;
        // With null Graphics both lists are processed without drawing; AnimationSetTest shows such
        // a pass advancing frames.
        Sprite.processAll(null, false);
        Sprite.processAll(null, true);
        Ball cueBall = ballMarker.ball;
        // World y points up and screen y down, so y is negated: the cue ball's rest point 66, 50
        // lands on screen at 82, 210.
        cueLine.setPosition(screenX(cueBall.posX), screenY(-cueBall.posY));
        // The guide runs only while aiming: not during a shot, when isHudVisible is false, and not
        // under the pause screen.
        if(isHudVisible() && !paused)
        {
            cueLine.updateGuide(screenGraphics);
            // The guide moved the real cue ball: it goes back before it is drawn.
            Ball.resetAll();
        }
        Graphics g = screenGraphics;
        // The cloth spans screen x 16 to 147 and y 60 to 259: screenX(0) is 16, and screenY of the
        // negated height 200 is 60.
        Sprite.clearMargins();
        g.setColor(0x0b6623);
        g.fillRect(screenX(0), screenY(-Ball.HEIGHT << 14), Ball.WIDTH, Ball.HEIGHT);
        // Ball index i picks the colour in drawRing; the box starts at the ball's centre less its
        // radius and is 12 pixels across.
        for(int i = 0; i < Ball.balls.length; i++)
            Sprite.drawRing(g, i, screenX(Ball.balls[i].posX) - Ball.RADIUS, screenY(-Ball.balls[i].posY) - Ball.RADIUS, 2 * Ball.RADIUS);

        // drawRing leaves its own clips behind (GameTest's log shows them), so the full screen is
        // restored before the guide lines.
        g.setClip(0, 0, 240, 320);
        // cueX, cueY, guideX, guideY, targetX and targetY go to screenY without negation, so they
        // hold world y already negated, unlike targetBall.posY; lines run from the cue ball to the
        // circle at cueX, cueY, on to guideX, guideY, and from the target ball to targetX,
        // targetY.
        if(isGuideOn && isHudVisible())
        {
            g.setColor(0xffffff);
            g.drawLine(cueLine.x, cueLine.y, screenX(cueX), screenY(cueY));
            g.drawArc(screenX(cueX) - Ball.RADIUS, screenY(cueY) - Ball.RADIUS, 2 * Ball.RADIUS, 2 * Ball.RADIUS, 0, 360);
            g.drawLine(screenX(cueX), screenY(cueY), screenX(guideX), screenY(guideY));
            if(targetBall != null)
                g.drawLine(screenX(targetBall.posX), screenY(-targetBall.posY), screenX(targetX), screenY(targetY));
        }
        // The pinned pass draws first and the other lists over it; redrawAll is then cleared, so a
        // full redraw of pinned sprites lasts one frame.
        Sprite.processAll(g, true);
        Sprite.processAll(g, false);
        redrawAll = false;
    }

    // Screen x of a fixed point world x, and screen y of a fixed point world y already negated.
    static int screenX(int x)
    {
        // One pixel is 2^14 units and the cloth's left edge is at screen x 16, so 66 << 14 maps to
        // 82.
        return 16 + (x >> 14);
    }

    static int screenY(int y)
    {
        // Takes -y: world y 0 maps to 260, the bottom of the cloth, and 200 maps to 60, its top.
        return 60 + Ball.HEIGHT + (y >> 14);
    }

    protected void paint(Graphics g)
    {
        g.drawImage(screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void keyPressed(int keyCode)
    {
        // Sets the bit numbered by the game action, such as bit 2 for LEFT and bit 8 for FIRE; a
        // key with no game action gives 0 and sets bit 0, the pause toggle. Bits gather until
        // handleKeys clears them.
        keys |= 1 << getGameAction(keyCode);
    }

    protected void keyRepeated(int keyCode)
    {
        // A held key sets its bit again on every repeat, so aim and power keep moving one step a
        // tick.
        keyPressed(keyCode);
    }

    public static void clearKeys(int mask)
    {
        keys &= ~mask;
    }

    private void handleKeys()
    {
        // turn is 1 for LEFT, -1 for RIGHT and 0 for both or neither; step is likewise 1 for UP
        // and -1 for DOWN.
        int turn = (keys >> LEFT & 1) - (keys >> RIGHT & 1);
        int step = (keys >> UP & 1) - (keys >> DOWN & 1);
        // The pause toggle wins: any other key pressed in the same tick is dropped when clearKeys
        // runs.
        if((keys & 1) != 0)
            setPaused(!paused);
        else
        if(paused)
        {
            // UP/DOWN choose the row, LEFT/RIGHT change it.
            if(step != 0)
                row = 1 - row;
            // The row switch is handled before these, so DOWN with RIGHT in one tick changes the
            // colour row, as GameTest relies on.
            if(turn != 0 && row == 0)
                isGuideOn = !isGuideOn;
            if(turn != 0 && row == 1)
            {
                // Adding 10 keeps the value non-negative before %: from 0, LEFT gives 9 and RIGHT
                // gives 1.
                playerPalettes[activePlayer] = (playerPalettes[activePlayer] + 10 - turn) % 10;
                Sprite.loadColorSet(playerPalettes[activePlayer]);
            }
            updateMenu();
        } else
        {
            if(turn != 0)
            {
                // The aim snaps to the nearest of 256 steps and moves one step; with x as cos and
                // y as sin, LEFT raises the angle and turns the aim anticlockwise on the table.
                int angle = angleOf(aimDirection[1], aimDirection[0]) + turn;
                setVector(aimDirection, cosFixed(angle), sinFixed(angle));
                aimChanged = true;
            }
            // Power moves 1024 a tick and is clamped to 0..16384, so 16 ticks of UP go from empty
            // to full.
            shotPower = Math.max(0, Math.min(16384, shotPower + step * 1024));
            if((keys >> FIRE & 1) != 0)
            {
                // FIRE flips shotState, which hides the HUD and guide; the active box is marked
                // dirty so its pinned sprite redraws.
                shotState = !shotState;
                playerBoxes[activePlayer].setLooping(shotState);
                playerBoxes[activePlayer].dirty = true;
            }
        }
        // All bits are cleared, so each press acts on one tick only.
        clearKeys(-1);
    }

    private void setPaused(boolean on)
    {
        // Pausing registers the pause sprites into their list and resuming takes them out;
        // redrawAll makes the next tick repaint the pinned HUD.
        paused = on;
        for(int i = 0; i < pauseScreen.length; i++)
            if(on)
                pauseScreen[i].register();
            else
                pauseScreen[i].unregister();

        updateMenu();
        redrawAll = true;
    }

    private void updateMenu()
    {
        // The highlight band moves to the chosen row, 134 or 152; option loops only while the
        // guide row is chosen and shows sequence 6 or 7 for guide on or off, and colorBox takes
        // the row as its frame and the active palette's fourth primary colour in nextSequence.
        band.y = ROW_Y[row];
        option.looping = row == 0;
        option.sequenceIndex = isGuideOn ? 6 : 7;
        colorBox.frame = (short)row;
        colorBox.nextSequence = Sprite.primaryColors[playerPalettes[activePlayer]][3];
    }

    public static boolean isShotState()
    {
        return shotState;
    }

    /**
     * The HUD and shot guide show only while no shot is under way.
     */
    public static boolean isHudVisible()
    {
        return !shotState;
    }

    public static void launchBall(Ball ball, boolean aimed)
    {
        // The ball takes the aim vector as it is; speed runs from 16384 at power 0 to 16384 +
        // 16384 * 74 = 1228800 at full, and at power 0 the first step decays it to 16320, under
        // Ball.step's cutoff, so the ball moves once and stops.
        setVector(ball.direction, aimDirection[0], aimDirection[1]);
        ball.speed = 16384 + shotPower * 74;
    }

    public static void setVector(int v[], int x, int y)
    {
        v[0] = x;
        v[1] = y;
    }

    // 256 steps a turn, results scaled by 2^14.
    public static int cosFixed(int angle)
    {
        // angle & 0xff wraps any int, so -1 is step 255; cosFixed(0) is 16384 and cosFixed(128) is
        // -16384.
        return (int)(Math.cos((angle & 0xff) * Math.PI / 128) * 16384);
    }

    public static int sinFixed(int angle)
    {
        // A quarter turn is 64 steps, so shifting back by it turns cos into sin: sinFixed(64) is
        // cosFixed(0), 16384.
        return cosFixed(angle - 64);
    }

    // The step of the turn whose direction lies closest to x, y.
    public static int angleOf(int y, int x)
    {
        // Tries all 256 steps and keeps the one with the largest dot product with x, y; ties keep
        // the lowest step, a zero vector gives 0, and x 0, y 16384 gives 64.
        int best = 0;
        long bestDot = Long.MIN_VALUE;
        for(int angle = 0; angle < 256; angle++)
        {
            long dot = (long)x * cosFixed(angle) + (long)y * sinFixed(angle);
            if(dot > bestDot)
            {
                bestDot = dot;
                best = angle;
            }
        }

        return best;
    }

    public static int dimColor(int color, int alpha)
    {
        // Each channel is scaled by alpha / 255 on its own: 0xff8000 at alpha 128 gives 0x804000.
        return ((color >> 16 & 0xff) * alpha / 255) << 16 | ((color >> 8 & 0xff) * alpha / 255) << 8 | (color & 0xff) * alpha / 255;
    }

    public static int readInt(byte data[], int offset)
    {
        // Big-endian; the first byte keeps its sign, which lands in bit 31 as the int's own sign.
        return data[offset] << 24 | (0xff & data[offset + 1]) << 16 | (0xff & data[offset + 2]) << 8 | 0xff & data[offset + 3];
    }

    // Resource id is the file of that name at the top of the jar.
    public static void markLoaded(int id)
    {
        // A cached id returns at once, whether it holds bytes or a decoded Image; otherwise the
        // stream is read byte by byte, and any exception, a missing file included, stores nothing,
        // so getBytes then returns null.
        Integer key = new Integer(id);
        if(resources.get(key) != null)
            return;
        try
        {
            InputStream in = Game.class.getResourceAsStream("/" + id);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for(int b = in.read(); b != -1; b = in.read())
                out.write(b);

            in.close();
            resources.put(key, out.toByteArray());
        }
        catch(Exception ignored) { }
    }

    public static byte[] getBytes(int id)
    {
        // Returns only what markLoaded stored; it does not load.
        return (byte[])resources.get(new Integer(id));
    }

    public static Image getImage(int id)
    {
        // The first call decodes the bytes and replaces them in the table with the Image, so later
        // calls reuse it.
        markLoaded(id);
        Object item = resources.get(new Integer(id));
        if(item instanceof byte[])
        {
            item = Image.createImage((byte[])item, 0, ((byte[])item).length);
            resources.put(new Integer(id), item);
        }
        return (Image)item;
    }

    public static void releaseItem(int id)
    {
        // Drops bytes or Image alike; a later load reads the resource again.
        resources.remove(new Integer(id));
    }

    public static String getString(int id)
    {
        markLoaded(id);
        // The bytes decode with the platform's default charset.
        return new String(getBytes(id));
    }

    public static void drawTextCentered(Graphics g, String s, int x, int y, int style)
    {
        drawString(g, s, x, y, Graphics.HCENTER | Graphics.TOP, style);
    }

    public static void drawUpperText(Graphics g, String s, int x, int y, int style)
    {
        drawString(g, s.toUpperCase(), x, y, 0, style);
    }

    public static void drawFormattedText(Graphics g, String s, int x, int y, int anchor)
    {
        drawString(g, s, x, y, anchor, Font.STYLE_PLAIN);
    }

    public static void drawLines(Graphics g, String s, int x, int y, int anchor)
    {
        // Splits at each newline and moves down one font height a line; start may equal the
        // length, so a trailing newline draws one empty line: "a\n" draws "a" and then "".
        for(int start = 0, end; start <= s.length(); start = end + 1, y += FONT.getHeight())
        {
            end = s.indexOf('\n', start);
            if(end < 0)
                end = s.length();
            drawFormattedText(g, s.substring(start, end), x, y, anchor);
        }

    }

    private static void drawString(Graphics g, String s, int x, int y, int anchor, int style)
    {
        setTextStyle(g, style);
        g.drawString(s, x, y, anchor);
    }

    // Text is white in the small system font, over the whole screen.
    private static void setTextStyle(Graphics g, int style)
    {
        // Resets the clip on every call, so any clip a caller set is lost.
        g.setClip(0, 0, 240, 320);
        g.setColor(0xffffff);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, style, Font.SIZE_SMALL));
    }

    // Breaks s at spaces into lines no wider than width, and draws those that fit in height.
    public static void drawWrappedText(Graphics g, String s, int x, int y, int width, int height, int spacing)
    {
        setTextStyle(g, Font.STYLE_PLAIN);
        // Each pass draws one line; the loop stops when the text runs out or the next line's
        // bottom would pass y + height.
        for(int start = 0, top = y; start < s.length() && top + FONT.getHeight() <= y + height; top += FONT.getHeight() + spacing)
        {
            int end = start;
            while(end < s.length())
            {
                // Greedy: the line grows a word at a time while it fits the width, and its first
                // word is always taken, even one wider than width.
                int next = s.indexOf(' ', end + 1);
                if(next < 0)
                    next = s.length();
                if(end > start && FONT.substringWidth(s, start, next - start) > width)
                    break;
                end = next;
            }
            g.drawSubstring(s, start, end - start, x, top, Graphics.TOP | Graphics.LEFT);
            // Skips the space the line broke at.
            start = end + 1;
        }

    }

    public static void drawPanel(Graphics g, int x, int y, int width, int height, int style)
    {
        g.setColor(0x444466);
        g.fillRect(x, y, width, height);
        g.setColor(0x9999cc);
        // The border uses width - 1 and height - 1 so it lies on the fill's outer pixels.
        g.drawRect(x, y, width - 1, height - 1);
    }

    // The table's 8 pixel rim around the cloth.
    public static void drawFrame(Graphics g, int x, int y)
    {
        g.setColor(0x5a3214);
        // drawRect covers width + 1 pixels, so the outer ring spans Ball.WIDTH + 16 and the
        // innermost, at offset 7, leaves Ball.WIDTH pixels of cloth from x + 8.
        for(int i = 0; i < 8; i++)
            g.drawRect(x + i, y + i, Ball.WIDTH + 15 - 2 * i, Ball.HEIGHT + 15 - 2 * i);

    }

    // A circle of that diameter around the cue ball.
    public static void drawSelectionCircle(Graphics g, int diameter)
    {
        g.setClip(0, 0, 240, 320);
        g.setColor(0xffff00);
        g.drawArc(screenX(ballMarker.ball.posX) - diameter / 2, screenY(-ballMarker.ball.posY) - diameter / 2, diameter, diameter, 0, 360);
    }

    public static class Marker
    {
        public Ball ball;
    }

    /**
     * Ball index for each rack place, row by row from the apex as the constructor walks them; each
     * of 1 to 15 appears once.
     */
    private static final int RACK[] = { 1, 9, 2, 10, 8, 3, 11, 4, 12, 5, 13, 6, 14, 7, 15 };
    /**
     * Screen y of the two pause menu rows; their labels sit one pixel lower.
     */
    private static final int ROW_Y[] = { 134, 152 };
    private static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Resource id to its bytes, or to its Image once getImage has decoded it.
     */
    private static Hashtable resources = new Hashtable();
    /**
     * Game actions pressed since the last tick, one bit each.
     */
    private static int keys;
    /**
     * Pause menu row: 0 for the guide switch, 1 for the colour set.
     */
    private static int row;
    private static Sprite cueLine;
    private static Sprite band;
    private static Sprite option;
    private static Sprite colorBox;
    private static Sprite pauseScreen[] = new Sprite[9];
    Image screenImage;
    /**
     * One colour per ball index; 9 to 15 repeat 1 to 7, and GameTest shows ball 9's band drawn in
     * colors[9].
     */
    public static int colors[] = {
        0xffffff, 0xe8c000, 0x0033cc, 0xcc0000, 0x660099, 0xff6600, 0x007a33, 0x7a1010, 0x202020,
        0xe8c000, 0x0033cc, 0xcc0000, 0x660099, 0xff6600, 0x007a33, 0x7a1010
    };
    public static int tickCount;
    public static int pictureIds[] = { 44, 45 };
    public static boolean isGuideOn = true;
    public static Marker ballMarker = new Marker();
    public static int shotPower;
    public static boolean paused;
    public static boolean redrawAll;
    public static int aimDirection[] = new int[2];
    public static int headerOffset;
    public static boolean shotState;
    public static Sprite playerBoxes[] = new Sprite[2];
    public static int activePlayer;
    public static int clipRect[] = { 0, 72, 240, 168 };
    public static int edition;
    public static Sprite creditsScene;
    public static int playerPalettes[] = { 0, 1 };
    public static String textLines[] = new String[8];
    public static Graphics screenGraphics;
    public static int viewX;
    public static int viewY = 52;
    public static int simulationStep;
    public static boolean aimChanged = true;
    public static boolean guideBounce;
    public static Ball targetBall;
    public static int targetX;
    public static int targetY;
    public static int cueX;
    public static int cueY;
    public static int guideX;
    public static int guideY;
    public static byte colorData[];

}
