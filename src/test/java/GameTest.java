/*
 * Drives a Game built by Host.game through tick and key presses and checks its sprite lists, menu
 * state, drawing order and back buffer pixels, reading drawing calls from the log a Host records.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import org.junit.Test;

public class GameTest
{

    /**
     * Types of a list's sprites in the order the list holds them, each after a space.
     */
    private static String types(int list) throws Exception
    {
        String types = "";
        for(Sprite sprite : Host.list(list))
            types += " " + sprite.type;
        return types;
    }

    private static int pixel(Game game, int x, int y)
    {
        int rgb[] = new int[1];
        // Reads one pixel of the back buffer; the mask drops alpha.
        game.screenImage.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    @Test
    public void tableScreenTicksAndPaints() throws Exception
    {
        Game game = Host.game();
        // Within a list sprites come by depth and, at equal depth, newest first: list 1 was added
        // as 43, 24, 89, 27, 55, 39, 100, and depth 0 gives 55, 43 before depth 1 gives 100, 39,
        // 27, 89, 24.
        assertEquals(" 78 60 40 40 61 61", types(0));
        assertEquals(" 55 43 100 39 27 89 24", types(1));
        assertEquals("", types(2));
        Sprite animated = Host.find(100);
        animated.setSequence(0);
        int angle = Game.angleOf(Game.aimDirection[1], Game.aimDirection[0]);
        Game.shotPower = 16384;
        game.keyPressed(game.getKeyCode(Canvas.LEFT));
        // One tick with LEFT set turns the aim one step and steps the animation.
        game.tick();
        Game.shotPower = 0;
        assertEquals(1, animated.frame);
        assertEquals(138, Host.find(27).frame);
        assertEquals(angle + 1, Game.angleOf(Game.aimDirection[1], Game.aimDirection[0]));
        // The tick has consumed aimChanged.
        assertFalse(Game.aimChanged);
        assertEquals(0x0b6623, pixel(game, 20, 100));
        // 20, 100 lies inside the cloth, and 82, 210 is the centre of the cue ball at 66, 50.
        assertEquals(0xffffff, pixel(game, 82, 210));
        game.keyPressed(game.getKeyCode(Canvas.RIGHT));
        game.tick();
    }

    @Test
    public void pauseScreenRowsChangeTheirSettings() throws Exception
    {
        Game game = Host.game();
        // KEY_NUM0 has no game action, so it sets bit 0, the pause toggle.
        game.keyPressed(Canvas.KEY_NUM0);
        game.tick();
        assertTrue(Game.paused);
        // The pause sprites follow the same depth order, newest first within a depth.
        assertEquals(" 92 77 82 41 79 81 90 40 40", types(2));
        Sprite animated = Host.find(100);
        int frame = animated.frame;
        int timer = animated.frameTimer;
        game.tick();
        game.tick();
        // Two paused ticks leave the animated sprite's frame and timer unchanged.
        assertEquals(frame, animated.frame);
        assertEquals(timer, animated.frameTimer);
        game.keyPressed(game.getKeyCode(Canvas.RIGHT));
        game.tick();
        assertFalse(Game.isGuideOn);
        assertEquals(7, Host.find(90).sequenceIndex);
        // DOWN and RIGHT in one tick: the row changes first, so RIGHT moves the palette from 0 to
        // 1 and the band to 152.
        game.keyPressed(game.getKeyCode(Canvas.DOWN));
        game.keyPressed(game.getKeyCode(Canvas.RIGHT));
        game.tick();
        assertEquals(152, Host.find(41).y);
        assertEquals(1, Game.playerPalettes[0]);
        assertEquals(Sprite.primaryColors[1][3], Host.find(81).nextSequence);
        game.keyPressed(game.getKeyCode(Canvas.LEFT));
        game.tick();
        // LEFT took the palette back to 0; UP and RIGHT now return to row 0 and switch the guide
        // on again.
        game.keyPressed(game.getKeyCode(Canvas.UP));
        game.keyPressed(game.getKeyCode(Canvas.RIGHT));
        game.tick();
        game.keyPressed(Canvas.KEY_NUM0);
        game.tick();
        assertFalse(Game.paused);
        assertTrue(Game.isGuideOn);
        assertEquals(0, Game.playerPalettes[0]);
        assertEquals("", types(2));
    }

    @Test
    public void pinnedSpritesDrawOnFullRedrawOrWhenDirty() throws Exception
    {
        Host.game();
        // A fill drawn by sprite 78, the pinned sprite in list 0.
        String borders = "fillRect 0 0 240 52";
        Host g = new Host();
        Game.redrawAll = true;
        Sprite.processAll(g, true);
        Game.redrawAll = false;
        assertTrue(g.log.toString().contains(borders));
        g = new Host();
        Sprite.processAll(g, true);
        assertFalse(g.log.toString().contains(borders));
        // Marking the sprite dirty draws it again without a full redraw, and drawing clears the
        // mark.
        Host.find(78).dirty = true;
        Sprite.processAll(g, true);
        assertTrue(g.log.toString().contains(borders));
        assertFalse(Host.find(78).dirty);
    }

    @Test
    public void spritesPaintInDepthOrderAcrossTheLists()
    {
        Host.game();
        int lists[] = { 2, 0, 1, 0 };
        int depths[] = { 0, 5, 3, 1 };
        Sprite bands[] = new Sprite[4];
        for(int i = 0; i < 4; i++)
        {
            bands[i] = new Sprite();
            bands[i].configure(41, 0, 10 * (i + 1), 0, 0, 0, depths[i], lists[i], false);
            bands[i].register();
        }

        Host g = new Host();
        Sprite.processAll(g, false);
        for(int i = 0; i < 4; i++)
            bands[i].unregister();

        String log = g.log.toString();
        // Clip y is the band's y less 1: list 0 draws first, depth 1 before depth 5, then list 1,
        // then list 2, so depth orders sprites only within a list.
        assertTrue(log.indexOf("clip 0 39 240 17") < log.indexOf("clip 0 19 240 17"));
        assertTrue(log.indexOf("clip 0 19 240 17") < log.indexOf("clip 0 29 240 17"));
        assertTrue(log.indexOf("clip 0 29 240 17") < log.indexOf("clip 0 9 240 17"));
    }

    @Test
    public void playerBoxDrawsOnlyForTheActivePlayer()
    {
        Host.game();
        Host g = new Host();
        // Box 1 draws nothing while player 0 is active.
        Game.playerBoxes[1].paint(0, g);
        assertEquals("", g.log.toString());
        Game.activePlayer = 1;
        Game.playerBoxes[1].paint(0, g);
        Game.activePlayer = 0;
        assertTrue(g.log.toString().contains("image 20 20 208 16"));
    }

    @Test
    public void stripedBallIsColourZeroWithABandOfItsOwn()
    {
        Host.game();
        Host g = new Host();
        Sprite.drawRing(g, 9, 0, 0, 12);
        // Ball 9 is filled first in colour 0, white, at full size, then a band clipped to rows 3
        // to 9 is filled in colors[9].
        assertTrue(g.log.toString().startsWith("clip 0 0 12 17\ncolor ffffff\nfillArc 0 0 12 12\nclip 0 3 12 7\ncolor e8c000\nfillArc 0 0 12 12\n"));
    }

    @Test
    public void wrappedTextKeepsToItsWidthAndHeight()
    {
        Host.game();
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        String text = "one two three four five six seven eight nine ten";
        Host g = new Host();
        // A third line would end one pixel past the height.
        Game.drawWrappedText(g, text, 0, 0, 60, 3 * font.getHeight() + 7, 4);
        List<String> lines = new ArrayList<String>();
        for(String call : g.log.toString().split("\n"))
            if(call.startsWith("text "))
                lines.add(call.substring(5));

        assertEquals(2, lines.size());
        // The second line starts one font height plus the spacing of 4 below the first.
        assertTrue(lines.get(1).endsWith(" @ " + (font.getHeight() + 4)));
        String shown = "";
        for(String line : lines)
        {
            line = line.substring(0, line.indexOf(" @ "));
            assertTrue(font.stringWidth(line) <= 60);
            // Each line fits 60 pixels and would not fit with the next word, so lines are filled
            // greedily.
            assertTrue(font.stringWidth(line + " " + text.substring(shown.length() + line.length() + 1).split(" ")[0]) > 60);
            shown += line + " ";
        }

        // The lines shown, joined by spaces, begin the text, so no word is skipped or reordered.
        assertTrue(text.startsWith(shown));
    }

}
