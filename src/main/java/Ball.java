/**
 * A ball on the cloth, in 2^14 fixed point pixels from the cloth's bottom left corner with y
 * pointing up. A direction is 16384 long and speed is the distance in fixed point pixels that 64
 * steps would go at that speed.
 */
public class Ball
{

    public Ball(int x, int y)
    {
        // 66 pixels becomes 66 << 14 = 1081344.
        restX = posX = x << 14;
        restY = posY = y << 14;
    }

    // Puts every ball back at rest where it stood.
    public static void resetAll()
    {
        for(int i = 0; i < balls.length; i++)
        {
            balls[i].posX = balls[i].restX;
            balls[i].posY = balls[i].restY;
            balls[i].speed = 0;
        }
    }

    /**
     * Moves the moving balls step by step, one unit of budget a step, and returns what is left of
     * the budget. With stopAtFirstContact it ends at the first contact, whose type is 1 for a ball,
     * 8 for a side cushion and 16 for an end cushion; it is 0 when the balls stopped with none. A
     * budget that runs out with balls still moving sets pending and returns -1.
     */
    public static int simulate(Ball balls[], int budget, boolean stopAtFirstContact)
    {
        contact.type = 0;
        // Each pass moves every moving ball one step and uses one unit of budget.
        for(; budget > 0; budget--)
        {
            boolean moving = false;
            for(int i = 0; i < balls.length; i++)
                if(balls[i].speed != 0)
                {
                    moving = true;
                    balls[i].step(balls);
                    if(stopAtFirstContact && contact.type != 0)
                        return budget - 1;
                }

            if(!moving)
                return budget;
        }

        pending = 1;
        return -1;
    }

    private void step(Ball balls[])
    {
        // direction (2^14) times speed, shifted by 20, moves speed / 64 a step: a speed of 2^20
        // moves 2^14, one pixel.
        posX += (int)((long)direction[0] * speed >> 20);
        posY += (int)((long)direction[1] * speed >> 20);
        // Friction takes 1/256 of the speed each step.
        speed -= speed >> 8;
        // Below 256 the friction step is 0 and a ball would never stop, so a speed at or under
        // 16384 ends it.
        if(speed <= 16384)
            speed = 0;
        // Shift binds looser than minus: the limit is (WIDTH - RADIUS) << 14. The ball is clamped
        // back onto the cushion line before its direction flips.
        if(posX < RADIUS << 14 || posX > WIDTH - RADIUS << 14)
        {
            posX = posX < RADIUS << 14 ? RADIUS << 14 : WIDTH - RADIUS << 14;
            direction[0] = -direction[0];
            bounceCount++;
            contact.type = 8;
        }
        if(posY < RADIUS << 14 || posY > HEIGHT - RADIUS << 14)
        {
            posY = posY < RADIUS << 14 ? RADIUS << 14 : HEIGHT - RADIUS << 14;
            direction[1] = -direction[1];
            bounceCount++;
            // When a step touches both cushions, 16 wins because this test runs last.
            contact.type = 16;
        }
        for(int i = 0; i < balls.length; i++)
        {
            Ball ball = balls[i];
            long dx = ball.posX - posX;
            long dy = ball.posY - posY;
            // Skipped: the ball itself, balls two radii or more apart (RADIUS << 15 is 2 * RADIUS
            // in fixed point), and balls this one is moving away from, so touching balls that
            // separate are not hit again.
            if(ball == this || dx * dx + dy * dy >= (long)(RADIUS << 15) * (RADIUS << 15) || dx * direction[0] + dy * direction[1] <= 0)
                continue;
            // The hit ball is sent along the line of centres with the part of the speed that lies
            // along it; this ball goes on across that line with the rest.
            setDirection(ball.direction, (int)dx, (int)dy);
            // The cosine between the two directions, scaled by 2^14.
            int along = direction[0] * ball.direction[0] + direction[1] * ball.direction[1] >> 14;
            ball.speed = (int)((long)speed * along >> 14);
            // The left-over sideways part is normalised and its length scales the speed; a head-on
            // hit leaves length 0, so the direction stays and the speed becomes 0.
            speed = (int)((long)speed * setDirection(direction, direction[0] - (along * ball.direction[0] >> 14), direction[1] - (along * ball.direction[1] >> 14)) >> 14);
            hitBall = ball;
            hitCount++;
            contact.type = 1;
            // At most one ball is hit a step.
            return;
        }

    }

    // Sets v to x, y scaled to 16384 long and returns the length that x, y had.
    private static int setDirection(int v[], int x, int y)
    {
        // Squares are taken in double, since fixed point values squared overflow an int.
        int length = (int)Math.sqrt((double)x * x + (double)y * y);
        // A zero vector leaves v as it was.
        if(length != 0)
            Game.setVector(v, (int)(((long)x << 14) / length), (int)(((long)y << 14) / length));
        return length;
    }

    public static class Contact
    {
        public int type;
    }

    public static final int RADIUS = 6;
    public static final int WIDTH = 132;
    public static final int HEIGHT = 200;
    public static Ball balls[] = new Ball[0];
    public static int pending;
    public static Contact contact = new Contact();
    public static Ball hitBall;
    public int posX;
    public int posY;
    private int restX;
    private int restY;
    public int direction[] = new int[2];
    public int speed;
    public int velocity[] = new int[2];
    public int spin;
    public int hitCount;
    public int bounceCount;

}
