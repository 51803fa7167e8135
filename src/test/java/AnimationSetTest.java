/*
 * Checks, on the game built by Host.game, how sprite 100 steps through and draws its frames, and
 * how colour sets are built once and then kept.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class AnimationSetTest
{

    @Test
    public void framesStepByTheirDurationsAndSequencesSwitchOnTheNextTick() throws Exception
    {
        Host.game();
        Sprite sprite = Host.find(100);
        sprite.setSequence(0);
        String frames = "";
        for(int i = 0; i < 9; i++)
        {
            Sprite.processAll(null, false);
            frames += sprite.frame;
        }

        // The frame after each of nine ticks: 1 for five ticks, 2 for three, then 0 as sequence 0
        // loops.
        assertEquals("111112220", frames);
        sprite.setLooping(false);
        for(int i = 0; i < 20; i++)
            Sprite.processAll(null, false);

        assertEquals(2, sprite.frame);
        // Without looping the sprite stays on its last frame however many ticks pass.
        assertTrue(sprite.isLastFrame());
        sprite.nextSequence = 1;
        // The new sequence takes over on the next tick, starting at frame 0.
        Sprite.processAll(null, false);
        assertEquals(1, sprite.sequenceIndex);
        assertEquals(0, sprite.frame);
        sprite.setSequence(0);
    }

    @Test
    public void frameIsDrawnModuleByModuleWithItsMirrors() throws Exception
    {
        Host.game();
        Sprite sprite = Host.find(100);
        Host g = new Host();
        sprite.paint(2, g);
        assertEquals("region 0 0 8 8 0 206 238\nregion 8 0 8 8 1 214 238\n", g.log.toString());
        sprite.flags = 1;
        g = new Host();
        sprite.paint(2, g);
        sprite.flags = 0;
        // The fifth number is the MIDP transform: flags 1 mirrors each module horizontally, 0
        // becoming 2 and 1 becoming 3, and x flips about 206, so 206 and 214 become 198 and 190.
        assertEquals("region 0 0 8 8 2 198 238\nregion 8 0 8 8 3 190 238\n", g.log.toString());
    }

    @Test
    public void colourSetsAreBuiltFromResource129AndKept() throws Exception
    {
        Host.game();
        Sprite.primaryColors[3] = null;
        Sprite.loadColorSet(3);
        assertEquals(0x33ff66, Sprite.primaryColors[3][3]);
        assertEquals(0x23b247, Sprite.primaryColors[3][7]);
        // Each channel here is half of 0x33ff66.
        assertEquals(0x197f33, Sprite.secondaryColors[3][3]);
        Sprite.primaryColors[3][3] = 1;
        Sprite.loadColorSet(3);
        assertEquals(1, Sprite.primaryColors[3][3]);
        Sprite.primaryColors[3][3] = 0x33ff66;
        Game.playerPalettes[0] = 3;
        Host g = new Host();
        Host.find(24).paint(0, g);
        Game.playerPalettes[0] = 0;
        assertTrue(g.log.toString().contains("color 33ff66\nline"));
    }

}
