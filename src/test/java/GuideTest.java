/*
 * These tests drive the aiming guide and the ball simulation through state that Game and Ball keep
 * in static fields, on the one Game that Host builds for every test. Each guide test sets the aim,
 * runs the guide, then reads the contact, target ball and guide point left behind. Ball.resetAll
 * closes the ball tests so later tests start from the rack.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class GuideTest
{

    // Aims at angle and runs the guide as the game does, through a Sprite's updateGuide.
    private static Ball aim(int angle)
    {
        Host.game();
        Game.setVector(Game.aimDirection, Game.cosFixed(angle), Game.sinFixed(angle));
        Game.aimChanged = true;
        new Sprite().updateGuide(new Host());
        return Game.ballMarker.ball;
    }

    @Test
    public void guideStopsAtTheFirstBallAndSendsItAlongTheLineOfCentres()
    {
        Ball cue = aim(63);
        assertEquals(1, Ball.contact.type);
        assertSame(Ball.balls[1], Game.targetBall);
        Ball hit = Game.targetBall;
        // The ball's posY is negated here and below, putting it on the same vertical axis as
        // targetY and cueY.
        long ax = Game.targetX - hit.posX;
        long ay = Game.targetY + hit.posY;
        long bx = hit.posX - Game.cueX;
        long by = -hit.posY - Game.cueY;
        // Cross product under a hundredth of the dot product means the two vectors are nearly
        // parallel, and the dot product must be positive, so they also point the same way.
        assertTrue(Math.abs(ax * by - ay * bx) < (ax * bx + ay * by) / 100);
        assertTrue(Game.guideX > Game.cueX);
        assertEquals(0, cue.speed);
        assertEquals(Game.cueX, cue.posX);
        Ball.resetAll();
        // Positions are fixed point with 14 fraction bits, so the cue ball returns to 66, 50.
        assertEquals(66 << 14, cue.posX);
        assertEquals(50 << 14, cue.posY);
    }

    @Test
    public void guideBouncesAtACushionWithNothingInTheWay()
    {
        aim(0);
        assertEquals(8, Ball.contact.type);
        assertTrue(Game.guideBounce);
        assertNull(Game.targetBall);
        // Subtraction binds tighter than the shift, so this is (WIDTH - RADIUS) << 14: the cue
        // stops one radius short of the cushion.
        assertEquals(Ball.WIDTH - Ball.RADIUS << 14, Game.cueX);
        assertTrue(Game.guideX < Game.cueX);
        Ball.resetAll();
    }

    @Test
    public void budgetThatRunsOutLeavesTheShotPending()
    {
        Host.game();
        Game.launchBall(Game.ballMarker.ball, true);
        Sprite.resetCueBall();
        // Cleared first so the check below sees only what this simulate call leaves.
        Ball.pending = 0;
        assertEquals(-1, Ball.simulate(Ball.balls, 5, true));
        assertEquals(1, Ball.pending);
        Ball.resetAll();
    }

    @Test
    public void angleOfInvertsCosAndSin()
    {
        for(int angle = 0; angle < 256; angle++)
            assertEquals(angle, Game.angleOf(Game.sinFixed(angle), Game.cosFixed(angle)));
    }

}
