/*
 * Sprites hold animation state (set, sequence, frame and frame timer) read from AnimationSet byte
 * tables, and sit in one of three singly linked draw lists kept sorted by depth. processAll walks
 * those lists: with a null Graphics it steps each sprite's animation, and with a Graphics it
 * derives a per-type action value and calls paint. paint dispatches on type either to a special
 * drawing routine or to drawParts, which draws the parts of an animation frame. Pinned sprites are
 * handled in a separate pass and are repainted only when dirty or when Game.redrawAll is set.
 * Static helpers draw interface pieces, build per-palette color tables and run the shot simulation
 * for the aiming guide.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite
{

    /**
     * Default state: no pending sequence, one-tick frames and looping on; animSet stays null, so
     * resetFrame yields a zero duration until load runs.
     */
    public Sprite()
    {
        nextSequence = -1;
        frameDuration = 1;
        looping = true;
    }

    public Sprite(int animSet, int image, int image2, int image3, boolean reload, int animIds)
    {
        nextSequence = -1;
        frameDuration = 1;
        looping = true;
        load(animSet, image, image2, image3, reload, animIds);
    }

    /**
     * Loads with no second image and with reload on, so the loaded items are released once the
     * sprite has taken what it needs.
     */
    public Sprite(int animSet, int image)
    {
        nextSequence = -1;
        frameDuration = 1;
        looping = true;
        load(animSet, image, -1, 0, true, 0);
    }

    /**
     * Table layout used here: sequences[s][0] is the frame count and sequences[s][1 + f] the frame
     * index, and frames[2 * index] holds the duration in its low 7 bits. Example: a 3-frame
     * sequence on frame 2 whose timer reaches the duration goes to frame 3, which is at least 3,
     * so it wraps to 0 when looping or falls back to 2 otherwise.
     */
    private void advanceFrame()
    {
        // The timer is raised before the check, so with a duration of 1 the frame advances on
        // every call.
        frameTimer++;
        // A pending sequence takes effect on this call without waiting for the timer, and it
        // restarts at frame 0.
        if(nextSequence != -1)
        {
            sequenceIndex = nextSequence;
            frame = 0;
            frameTimer = 0;
            nextSequence = -1;
        } else
        if(frameTimer >= frameDuration)
        {
            frameTimer = 0;
            frame++;
            if(frame >= (0xff & AnimationSet.sets[animSet.id].sequences[sequenceIndex][0]))
                if(looping)
                    frame = 0;
                else
                    frame--;
        }
        // The duration is reread from the table on every call, even when the frame did not change.
        frameDuration = (byte)(0x7f & AnimationSet.sets[animSet.id].frames[(0xff & AnimationSet.sets[animSet.id].sequences[sequenceIndex][1 + frame]) << 1]);
    }

    /**
     * Cancels any pending switch and forces looping back on, so an earlier setLooping(false) is
     * lost.
     */
    public void setSequence(int index)
    {
        sequenceIndex = (short)index;
        nextSequence = -1;
        resetFrame();
        looping = true;
    }

    public void setLooping(boolean looping)
    {
        this.looping = looping;
    }

    public void setPosition(int x, int y)
    {
        this.x = (short)x;
        this.y = (short)y;
    }

    public Image getImage()
    {
        return image;
    }

    public void setImage(Image image)
    {
        this.image = image;
    }

    public boolean isRegistered()
    {
        // Searches the list chosen by the current slot, so a sprite linked into another list
        // reports false.
        return containsInList(this, slot);
    }

    public void register()
    {
        addToList(this, slot);
    }

    public void unregister()
    {
        // removeFromList looks in the list of the current slot, so slot must not change while the
        // sprite is linked; setOrder keeps to that rule.
        removeFromList(this);
    }

    /**
     * In drawParts, bit 1 of flags mirrors the sprite horizontally and bit 2 mirrors it
     * vertically.
     */
    public void setFlag(boolean on, byte mask)
    {
        if(on)
            flags |= mask;
        else
            flags &= ~mask;
    }

    public void setOrder(int depth, int slot)
    {
        // The sprite is unlinked before depth or slot changes, because removal uses the old slot
        // and insertion positions by the new depth; it is relinked afterwards only if it was
        // linked before. Negative arguments keep the current values.
        boolean registered = isRegistered();
        if(registered)
            unregister();
        if(depth >= 0)
            this.depth = depth;
        if(slot >= 0)
            this.slot = slot;
        if(registered)
            register();
    }

    public boolean isLastFrame()
    {
        // Example: a 4-frame sequence is on its last frame at frame 3; a count of 0 gives -1,
        // which never matches.
        return frame == (0xff & AnimationSet.sets[animSet.id].sequences[sequenceIndex][0]) - 1;
    }

    public void resetFrame()
    {
        frame = 0;
        // With no animation set loaded the duration is 0.
        frameDuration = animSet != null ? (byte)(0x7f & AnimationSet.sets[animSet.id].frames[(0xff & AnimationSet.sets[animSet.id].sequences[sequenceIndex][1 + frame]) << 1]) : 0;
        // Setting the timer equal to the duration makes the next advanceFrame step past frame 0 at
        // once.
        frameTimer = frameDuration;
    }

    public static void drawRing(Graphics graphics, int colorIndex, int x, int y, int diameter)
    {
        try
        {
            graphics.setClip(x, y, diameter, diameter + 5);
            // r is the colour's complement. ringColor is each channel of r shifted right by 2
            // (indices above 8) or by 3. Adding it, or twice it, to the base colour never carries
            // between channels. Example channel 0x40: complement 0xBF, shift 2 gives 0x2F, so the
            // two inner disks get 0x6F and 0x9E.
            int r = 16777215 - Game.colors[colorIndex];
            int ringColor;
            if(colorIndex > 8)
                ringColor = (0xff0000 & (0xff0000 & r) >> 2) | (0xff00 & (0xff00 & r) >> 2) | (0xff & (0xff & r) >> 2);
            else
                ringColor = (0xff0000 & (0xff0000 & r) >> 3) | (0xff00 & (0xff00 & r) >> 3) | (0xff & (0xff & r) >> 3);
            // Indices above 8 fill the disk with colour 0 and then draw a 7-pixel band in their
            // own colour across its middle.
            if(colorIndex > 8)
                graphics.setColor(Game.colors[0]);
            else
                graphics.setColor(Game.colors[colorIndex]);
            graphics.fillArc(x, y, diameter, diameter, 0, 360);
            if(colorIndex > 8)
            {
                graphics.setClip(x, (y + (diameter >> 1)) - 3, diameter, 7);
                graphics.setColor(Game.colors[colorIndex]);
                graphics.fillArc(x, y, diameter, diameter, 0, 360);
            }
            // Two smaller, lighter disks offset toward the top left shade the ring; any exception,
            // such as a bad colour index, stops drawing silently.
            graphics.setColor(Game.colors[colorIndex] + ringColor);
            graphics.fillArc(x + 1, y + 1, diameter - 6, diameter - 6, 0, 360);
            graphics.setColor(Game.colors[colorIndex] + (ringColor << 1));
            graphics.fillArc(x + 2, y + 2, diameter - 10, diameter - 10, 0, 360);
        }
        catch(Exception ignored) { }
    }

    public void drawCounter(int type, int x, int y, Graphics graphics)
    {
        // looping acts as a mode flag here: on draws a pulsing ring with frame as a number, off
        // draws the picture that frame selects in Game.pictureIds.
        graphics.setClip(x, y, 20, 20);
        if(looping)
        {
            // Marking the sprite dirty makes the pinned pass of processAll repaint it every time,
            // which keeps the pulse moving.
            dirty = true;
            // The low 4 bits of the tick count set the fade: 0 gives alpha 255 and 15 gives alpha
            // 15, so the red ring pulses.
            int alpha = 255 - (Game.tickCount & 0xf) * 16;
            int color = Game.dimColor(0xff0000, alpha);
            // The clip is widened to the full 240x320 screen because the ring reaches one pixel
            // outside the 20x20 box.
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(color);
            graphics.drawArc(x - 1, y - 1, 21, 21, 0, 360);
            Game.drawTextCentered(graphics, Integer.toString(frame), x + 10, y + 2, 0);
        } else
        {
            graphics.drawImage(Game.getImage(Game.pictureIds[frame]), x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void clearBorders(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.setClip(0, 0, 240, 320);
        // Two black bars 52 pixels high cover the top and bottom of the screen, leaving rows 52 to
        // 267 uncovered.
        graphics.fillRect(0, 0, 240, 52);
        graphics.fillRect(0, 268, 240, 52);
    }

    public void drawHeader(int type, int x, int y, Graphics graphics)
    {
        // The y argument is ignored, and the panel is always placed at row 172; the text is
        // centred at x + 120, the middle of the 240-pixel panel.
        y = 172;
        byte panelHeight = 58;
        graphics.setClip(0, 0, 240, 320);
        Game.drawPanel(graphics, x, y, 240, panelHeight, 0);
        Game.drawTextCentered(graphics, Game.getString(6488116), x + 120, y + 25, 0);
    }

    public void drawPointer(int type, int x, int y, Graphics graphics)
    {
        if(Game.isShotState())
        {
            graphics.setClip(0, 0, 240, 320);
            graphics.drawImage(Game.getImage(43), x - 3, y - 3, Graphics.TOP | Graphics.LEFT);
        }
        // type is shot power scaled to 0..138, and the clip shows only the bottom type rows of
        // image 42. Example: type 46 clips from y + 92 with height 46.
        int remaining = 138 - type;
        graphics.setClip(x, y + remaining, 6, 138 - remaining);
        graphics.drawImage(Game.getImage(42), x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Angles use 256 units per turn, as the 128 half-turn offset shows. Each bucket picks
     * one-pixel offsets for extra copies of the line to thicken it, and diagonal buckets add a
     * second copy. Example: angle 30 draws copies offset by (1,1) and (1,0) plus the centre line.
     */
    public void drawRadial(int angle, int cx, int cy, Graphics graphics)
    {
        int dualStroke = 0;
        int stroke1x = 0;
        int stroke1y = 0;
        int stroke2x = 0;
        int stroke2y = 0;
        if(angle < 10 || angle > 245)
        {
            stroke1y = 1;
        } else
        if(angle < 52)
        {
            stroke1x = 1;
            stroke1y = 1;
            stroke2x = 1;
            dualStroke = 1;
        } else
        if(angle < 74)
        {
            stroke1x = 1;
        } else
        if(angle < 117)
        {
            stroke1x = 1;
            stroke1y = -1;
            stroke2y = -1;
            dualStroke = 1;
        } else
        if(angle < 138)
        {
            stroke1y = -1;
        } else
        if(angle < 181)
        {
            stroke1x = -1;
            stroke1y = -1;
            stroke2x = -1;
            dualStroke = 1;
        } else
        if(angle < 202)
        {
            stroke1x = -1;
        } else
        {
            stroke1x = -1;
            stroke1y = 1;
            stroke2y = 1;
            dualStroke = 1;
        }
        // cosFixed and sinFixed return values scaled by 2^14, so shifting by 14 gives a
        // 175 pixel line. Adding 128 points the line half a turn away from angle, and y is
        // subtracted because screen y grows downward.
        int endX = cx + (Game.cosFixed(angle + 128) * 175 >> 14);
        int endY = cy - (Game.sinFixed(angle + 128) * 175 >> 14);
        graphics.setClip(0, 0, 240, 320);
        // Reads entry 3 of the active player's primary table, which loadColorSet fills from the
        // set's first value, so that palette must be loaded first.
        graphics.setColor(primaryColors[Game.playerPalettes[Game.activePlayer]][3]);
        graphics.drawLine(cx + stroke1x, cy + stroke1y, endX + stroke1x, endY + stroke1y);
        if(dualStroke != 0)
            graphics.drawLine(cx + stroke2x, cy + stroke2y, endX + stroke2x, endY + stroke2y);
        graphics.drawLine(cx, cy, endX, endY);
    }

    public void drawText(int type, int x, int y, Graphics graphics)
    {
        // sequenceIndex is reused as an index into Game.textLines; a null or empty line draws
        // nothing.
        if(Game.textLines[sequenceIndex] != null && Game.textLines[sequenceIndex].length() > 0)
        {
            String text = Game.textLines[sequenceIndex];
            // nextSequence == 1 selects drawLines, and any other value selects drawFormattedText;
            // frame is passed through to both.
            if(nextSequence == 1)
                Game.drawLines(graphics, text, x, y, frame);
            else
                Game.drawFormattedText(graphics, text, x, y, frame);
        }
    }

    public void drawLabel(int type, int x, int y, Graphics graphics)
    {
        if(Game.textLines[sequenceIndex] != null && Game.textLines[sequenceIndex].length() > 0)
            Game.drawUpperText(graphics, Game.textLines[sequenceIndex], x, y, 0);
    }

    public void drawWrappedText(int type, int x, int y, Graphics graphics)
    {
        if(Game.textLines[sequenceIndex] != null && Game.textLines[sequenceIndex].length() > 0)
            Game.drawWrappedText(graphics, Game.textLines[sequenceIndex], x, y, frame, nextSequence, 4);
    }

    public static void drawFrame(int type, int x, int y, Graphics graphics)
    {
        graphics.setClip(0, 0, 240, 320);
        Game.drawFrame(graphics, x, y);
    }

    public void drawClipped(int type, int x, int y, Graphics graphics)
    {
        // frame serves as the width and sequenceIndex as the height of both the clip and the
        // panel.
        graphics.setClip(x, y, frame, sequenceIndex);
        Game.drawPanel(graphics, x, y, frame, sequenceIndex, 0);
    }

    public void drawStrip(int type, int x, int y, Graphics graphics)
    {
        // A full-width panel is drawn, but the clip reveals only the frame-wide slice that starts
        // at x.
        graphics.setClip(x, y, frame, sequenceIndex);
        Game.drawPanel(graphics, 0, y, 240, sequenceIndex, 0);
    }

    public void drawColorBox(Graphics graphics)
    {
        int px = x;
        // The 14x10 box sits 2 pixels below y, and nextSequence holds its fill colour.
        int py = y - 1 + 3;
        graphics.setClip(px, py, 15, 11);
        graphics.setColor(nextSequence);
        graphics.fillRect(px, py, 14, 10);
        graphics.setColor(0x333399);
        graphics.drawRect(px, py, 14, 10);
        // When frame is 1, the arrows alternate between red and blue on each tick; otherwise they
        // keep the border colour set above.
        if(frame == 1)
            graphics.setColor((Game.tickCount & 1) == 0 ? 0xff0000 : 0x333399);
        drawArrows(graphics, px, py);
        if(looping)
        {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0xffffff);
            graphics.fillRect(x + 4, y + 4 + 3, 7, 4);
            graphics.drawArc(x + 5, y + 1 + 3, 4, 3, 0, 360);
        }
    }

    // Draws small arrow heads to the left and right of a 14 pixel wide box.
    public void drawArrows(Graphics graphics, int x, int y)
    {
        // Each side is a 3x5 clip holding three vertical lines of heights 5, 3 and 1 that step
        // outward, giving triangles at x-5..x-7 and x+19..x+21 that point away from the box.
        graphics.setClip(x - 5 - 2, y + 5 - 2, 3, 5);
        graphics.drawLine(x - 5, y + 5 - 2, x - 5, y + 5 + 2);
        graphics.drawLine(x - 5 - 1, y + 5 - 1, x - 6, y + 5 + 1);
        graphics.drawLine(x - 5 - 2, y + 5, x - 7, y + 5);
        graphics.setClip(x + 14 + 5, y + 5 - 2, 3, 5);
        graphics.drawLine(x + 14 + 5, y + 5 - 2, x + 14 + 5, y + 5 + 2);
        graphics.drawLine(x + 14 + 6, y + 5 - 1, x + 14 + 6, y + 5 + 1);
        graphics.drawLine(x + 14 + 7, y + 5, x + 14 + 7, y + 5);
    }

    public void updateGuide(Graphics graphics)
    {
        if(Game.isGuideOn)
        {
            // All balls are reset and the marked ball is launched before the simulation, so the
            // guide starts from a fresh table state.
            Ball.resetAll();
            Game.launchBall(Game.ballMarker.ball, true);
            sequenceIndex = 1;
            simulateGuide(graphics, looping);
        }
    }

    public void drawBand(Graphics graphics, int color1, int color2)
    {
        int px = 0;
        // The band fills rows y to y+15 across the whole width, with lines in color2 on its first
        // and last rows.
        int py = y - 1;
        graphics.setClip(px, py, 240, 17);
        graphics.setColor(color1);
        graphics.fillRect(px, py + 1, 240, 16);
        graphics.setColor(color2);
        graphics.drawLine(px, py + 1, 240, py + 1);
        graphics.drawLine(px, py + 16, 240, py + 16);
    }

    public static void drawCheckerboard(Graphics graphics, int color)
    {
        // limit is 320. The first loop draws anti-diagonal lines from (0,i) to (i,0), and the
        // second draws them from (320,i) to (i,320), spaced 2 pixels apart; the screen clip trims
        // whatever falls outside.
        int limit = Math.max(240, 320);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(color);
        for(int i = 0; i <= limit; i += 2)
            graphics.drawLine(0, i, i, 0);

        for(int i = limit; i >= 0; i -= 2)
            graphics.drawLine(limit, i, i, limit);

    }

    public void drawNamedArrow(Graphics graphics, int type)
    {
        // Text comes from drawText at the sprite's position; the arrows frame a box starting 7
        // pixels left of x and blink only while looping is set.
        drawText(type, x, y, graphics);
        if(looping)
            graphics.setColor((Game.tickCount & 1) != 0 ? 0x333399 : 0xff0000);
        else
            graphics.setColor(0x333399);
        int px = x - 7;
        int py = y - 1 + 3;
        drawArrows(graphics, px, py);
    }

    public void drawParts(int frame, int x, int y, Graphics graphics)
    {
        // frame is an index into the frames table, not a position in a sequence. The part count
        // sits at frames[2 * frame + 1], and frameParts[frame] holds 4 bytes per part: a signed x
        // offset, a signed y offset, a module id and flip bits.
        int frameOffset = frame << 1;
        int partCount = 0xff & AnimationSet.sets[animSet.id].frames[1 + frameOffset];
        for(int i = 0; i < partCount; i++)
        {
            byte offsetX = AnimationSet.sets[animSet.id].frameParts[frame][0 + (i << 2)];
            byte offsetY = AnimationSet.sets[animSet.id].frameParts[frame][1 + (i << 2)];
            int partId = 0xff & AnimationSet.sets[animSet.id].frameParts[frame][2 + (i << 2)];
            byte partFlags = AnimationSet.sets[animSet.id].frameParts[frame][3 + (i << 2)];
            int px = 0;
            int py = 0;
            int transform = 0;
            // When mirroring, the part is reflected about x using the module width at modules[3 *
            // id + 1], and its own flip bit is inverted. Example: offset 5, width 10, x 100 puts
            // the part at 105 normally and at 85 when mirrored.
            if((flags & 1) != 0)
            {
                px = (x - offsetX) - (0xff & AnimationSet.sets[animSet.id].modules[1 + (partId * 3)]);
                if((partFlags & 1) == 0)
                    transform |= 1;
            } else
            {
                px = x + offsetX;
                if((partFlags & 1) != 0)
                    transform |= 1;
            }
            // The vertical case works the same way, using the module height at modules[3 * id + 2]
            // and flip bit 2.
            if((flags & 2) != 0)
            {
                py = (y - offsetY) - (0xff & AnimationSet.sets[animSet.id].modules[2 + (partId * 3)]);
                if((partFlags & 2) == 0)
                    transform |= 2;
            } else
            {
                py = y + offsetY;
                if((partFlags & 2) != 0)
                    transform |= 2;
            }
            animSet.drawModule(this, partId, px, py, transform, graphics);
        }
    }

    // Draws the given frame of this sprite's set at x, y, as drawParts does for the current one.
    public void paintFrame(Graphics graphics, int frame, int x, int y, int flags, int hx, int hy)
    {
        drawParts(frame, x, y, graphics);
    }

    /**
     * type comes from the animation set id in load, or from configure. action means an aim angle
     * for 24, a scaled shot power for 27, a header offset for 77 and a frame index for the default
     * case.
     */
    public void paint(int action, Graphics graphics)
    {
        switch(type)
        {
        case -1:
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 66:
        case 83:
            break;

        case 24:
        {
            // The aim line is hidden while a shot is in progress.
            if(!Game.shotState)
                drawRadial(action, x, y, graphics);
            break;
        }

        case 27:
            drawPointer(action, x, y, graphics);
            break;

        case 39:
            drawText(action, x, y, graphics);
            break;

        case 40:
            drawLabel(action, x, y, graphics);
            break;

        case 41:
            drawBand(graphics, 0x444466, 0x9999cc);
            break;

        case 43:
            drawFrame(action, x, y, graphics);
            break;

        case 55:
            drawStrip(action, x, y, graphics);
            break;

        case 60:
            drawClipped(action, x, y, graphics);
            break;

        case 61:
            // Only the active player's box sprite draws this framed box.
            if(this != Game.playerBoxes[Game.activePlayer])
                break;
            // A 24-pixel black square with dark outer and inner frames and a light middle frame
            // surrounds the 20x20 counter.
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(x - 2, y - 2, 24, 24);
            graphics.setColor(0x444466);
            graphics.drawRect(x - 2, y - 2, 23, 23);
            graphics.drawRect(x - 0, y - 0, 19, 19);
            graphics.setColor(0x9999cc);
            graphics.drawRect(x - 1, y - 1, 21, 21);
            drawCounter(action, x, y, graphics);
            break;

        case 77:
            drawHeader(action, x, y, graphics);
            break;

        case 78:
            clearBorders(graphics);
            break;

        case 79:
            drawWrappedText(action, x, y, graphics);
            break;

        case 81:
            drawColorBox(graphics);
            break;

        case 82:
        {
            // The same credits frame is painted twice, clipped to 30-pixel strips just above and
            // just below Game.clipRect (x, y, width, height); edition 0 uses frame 0, and any
            // other edition uses frame 1.
            graphics.setClip(Game.clipRect[0], Game.clipRect[1] - 30, Game.clipRect[2], 30);
            int frameIndex = 1;
            if(Game.edition == 0)
                frameIndex = 0;
            Game.creditsScene.paintFrame(graphics, frameIndex, 120, 120, 0, 0, 0);
            graphics.setClip(Game.clipRect[0], Game.clipRect[1] + Game.clipRect[3], Game.clipRect[2], 30);
            frameIndex = 1;
            if(Game.edition == 0)
                frameIndex = 0;
            Game.creditsScene.paintFrame(graphics, frameIndex, 120, 120, 0, 0, 0);
            break;
        }

        case 89:
        {
            if(!Game.isHudVisible())
                Game.drawSelectionCircle(graphics, frame);
            break;
        }

        case 90:
            drawNamedArrow(graphics, action);
            break;

        case 92:
            drawCheckerboard(graphics, 0x404040);
            break;

        default:
            // Sprites of any type not listed above draw their current frame through drawParts.
            drawParts(action, x, y, graphics);
            break;
        }
    }

    public static boolean containsInList(Sprite target, int listIndex)
    {
        if(target == null)
            return false;
        for(Sprite node = drawLists[listIndex]; node != null; node = node.next)
            if(target == node)
                return true;

        return false;
    }

    // Inserts the sprite into the list, keeping the list sorted by ascending depth.
    public static void addToList(Sprite target, int listIndex)
    {
        if(target == null)
            return;
        // A sprite already in the list is left where it is, so registering twice has no effect.
        for(Sprite node = drawLists[listIndex]; node != null; node = node.next)
            if(target == node)
                return;

        // Pinned sprites are marked dirty so that the pinned pass paints them after they are
        // inserted.
        if(target.pinned)
            target.dirty = true;
        if(drawLists[listIndex] == null)
        {
            target.next = null;
            drawLists[listIndex] = target;
        } else
        if(drawLists[listIndex].next == null)
        {
            // The list is painted from the head, so lower depths are drawn first and higher depths
            // end up on top. On a tie the new sprite goes before the equal nodes and is drawn
            // beneath them.
            if(target.depth <= drawLists[listIndex].depth)
            {
                target.next = drawLists[listIndex];
                drawLists[listIndex] = target;
            } else
            {
                drawLists[listIndex].next = target;
                target.next = null;
            }
        } else
        if(target.depth <= drawLists[listIndex].depth)
        {
            target.next = drawLists[listIndex];
            drawLists[listIndex] = target;
        } else
        {
            Sprite previous = drawLists[listIndex];
            Sprite node;
            for(node = drawLists[listIndex].next; node != null; node = node.next)
            {
                if(target.depth <= node.depth)
                {
                    previous.next = target;
                    target.next = node;
                    return;
                }
                previous = node;
            }

            // The walk reached the end without finding a deeper node, so the sprite is appended;
            // node is null at this point.
            previous.next = target;
            target.next = node;
        }
    }

    public static void removeFromList(Sprite target)
    {
        // Only the list of the current slot is searched; if the sprite is not in it, nothing
        // changes.
        int listIndex = target.slot;
        Sprite current = drawLists[listIndex];
        if(current == target)
        {
            drawLists[listIndex] = target.next;
            target.next = null;
            return;
        }
        for(; current != null; current = current.next)
            if(current.next == target)
            {
                current.next = target.next;
                target.next = null;
                break;
            }

    }

    // With a null graphics the registered sprites are animated, otherwise they are painted.
    public static void processAll(Graphics graphics, boolean pinnedOnly)
    {
        // Lists are processed in index order, so sprites in list 2 are painted over those in 1 and
        // 0. pinnedOnly true handles only pinned sprites, and false handles only unpinned ones.
        for(int i = 0; i < 3; i++)
        {
            for(Sprite node = drawLists[i]; node != null; node = node.next)
            {
                int active = 1;
                if(pinnedOnly)
                {
                    if(node.pinned)
                    {
                        if(graphics != null)
                            if(!Game.redrawAll && !node.dirty)
                                active = 0;
                            else
                                node.dirty = false;
                    } else
                    {
                        active = 0;
                    }
                } else
                if(node.pinned)
                    active = 0;
                if(active != 0)
                    if(graphics == null)
                    {
                        // The listed types have no animation step.
                        switch(node.type)
                        {
                        case -1: 
                        case 16:
                        case 24:
                        case 39:
                        case 40:
                        case 41:
                        case 43:
                        case 55:
                        case 60:
                        case 61:
                        case 77:
                        case 78:
                        case 79:
                        case 81:
                        case 82:
                        case 83:
                        case 84:
                        case 89:
                        case 90:
                        case 92:
                            break;

                        case 27:
                            // The pointer's frame follows shot power scaled to 0..138, as
                            // shotPower runs up to 2^14.
                            node.frame = (short)(Game.shotPower * 138 >> 14);
                            break;

                        default:
                            // While the game is paused, animated sprites keep their frame and
                            // timer.
                            if(!Game.paused)
                                node.advanceFrame();
                            break;
                        }
                    } else
                    {
                        int action = 0;
                        switch(node.type)
                        {
                        case -1: 
                        case 16:
                        case 39:
                        case 40:
                        case 41:
                        case 43:
                        case 55:
                        case 60:
                        case 61:
                        case 78:
                        case 79:
                        case 81:
                        case 82:
                        case 83:
                        case 84:
                        case 89:
                        case 90:
                        case 92:
                            break;

                        case 24:
                            // For type 24 the action is the aim angle computed from the aim
                            // direction, with its y component passed first.
                            action = Game.angleOf(Game.aimDirection[1], Game.aimDirection[0]);
                            break;

                        case 27:
                            action = Game.shotPower * 138 >> 14;
                            break;

                        case 77:
                            action = Game.headerOffset;
                            break;

                        default:
                            // The current sequence entry gives the frame-table index that
                            // drawParts expects.
                            action = 0xff & AnimationSet.sets[node.animSet.id].sequences[node.sequenceIndex][1 + node.frame];
                            break;
                        }
                        node.paint(action, graphics);
                    }
            }

        }

    }

    public static void clearMargins()
    {
        // Drawing goes to Game.screenGraphics with a full-screen clip, so no earlier clip cuts the
        // black fill.
        Game.screenGraphics.setClip(0, 0, 240, 320);
        Game.screenGraphics.setColor(0);
        Game.screenGraphics.fillRect(Game.viewX, Game.viewY, 240 - Game.viewX, 320 - Game.viewY);
        Game.screenGraphics.fillRect(Game.viewX + 148, Game.viewY, 240 - (Game.viewX + 148), 320 - Game.viewY);
    }

    public static void resetCueBall()
    {
        // The marked ball's counters, velocity and spin are cleared before a guide simulation; its
        // speed is reset only if it is already non-zero.
        Game.simulationStep = 0;
        Game.ballMarker.ball.hitCount = 0;
        Game.ballMarker.ball.bounceCount = 0;
        Game.setVector(Game.ballMarker.ball.velocity, 0, 0);
        Game.ballMarker.ball.spin = 0;
        if(Game.ballMarker.ball.speed != 0)
            Game.ballMarker.ball.speed = 1228800;
    }

    // Simulates the pending shot to find the guide line end points.
    public static void simulateGuide(Graphics graphics, boolean redraw)
    {
        // Work is done only when the aim has changed; otherwise only the speed reset at the end
        // happens.
        if(Game.aimChanged)
        {
            int passes = 0;
            int budget = 1000;
            Game.guideBounce = false;
            resetCueBall();
            Ball.pending = 1;
            // Each simulate call gets a budget of 1000. A negative return means the budget ran
            // out, so the budget is refilled and the loop continues while balls remain pending.
            // Any successful call ends the loop, because passes reaches at least 1.
            while(Ball.pending != 0 && passes < 1)
            {
                Ball.pending = 0;
                budget = Ball.simulate(Ball.balls, budget, true);
                if(budget >= 0)
                {
                    // Contact type 1 records the hit ball and a point 27 units along its
                    // direction, with y negated for the screen.
                    if(Ball.contact.type == 1)
                    {
                        Game.targetBall = Ball.hitBall;
                        Game.targetX = Game.targetBall.posX + Game.targetBall.direction[0] * 27;
                        Game.targetY = -(Game.targetBall.posY + Game.targetBall.direction[1] * 27);
                    } else
                    {
                        Game.targetBall = null;
                    }
                    // Contact types 1, 8 and 16 set guideBounce; the assignment to passes only
                    // matters for the loop exit.
                    if(Ball.contact.type != 1 && Ball.contact.type != 8 && Ball.contact.type != 16)
                        passes = 1;
                    else
                        Game.guideBounce = true;
                    passes++;
                } else
                {
                    budget = 1000;
                }
            }
            Game.aimChanged = false;
            Game.cueX = Game.ballMarker.ball.posX;
            Game.cueY = -Game.ballMarker.ball.posY;
            Ball cueBall = Game.ballMarker.ball;
            // The guide end is placed 27 units along the cue direction only when speed exceeds
            // 16384; otherwise it collapses onto the cue position.
            if(cueBall.speed > 16384)
            {
                Game.guideX = cueBall.posX + cueBall.direction[0] * 27;
                Game.guideY = -(cueBall.posY + cueBall.direction[1] * 27);
            } else
            {
                Game.guideX = Game.cueX;
                Game.guideY = Game.cueY;
            }
        }
        // The speed is zeroed on every call, including calls where the aim did not change.
        Game.ballMarker.ball.speed = 0;
    }

    // Builds the two color tables of a set from six values of resource 129.
    public static void loadColorSet(int index)
    {
        // Each palette index is built once and then cached; the colour bytes are read once and
        // shared by all sets.
        if(primaryColors[index] != null && secondaryColors[index] != null)
            return;
        if(Game.colorData == null)
        {
            Game.markLoaded(129);
            Game.clearKeys(-1);
            Game.colorData = Game.getBytes(129);
        }
        // Each set takes 24 bytes, six 4-byte values. The primary table takes the even values and
        // the secondary table the odd ones, laid out as [2, v4/v5, 100, v0/v1, 2, v4/v5, 70,
        // v2/v3, 2, v4/v5].
        int offset = index * 24;
        int values[] = new int[6];
        for(int i = 0; i < 6; i++)
        {
            values[i] = Game.readInt(Game.colorData, offset);
            offset += 4;
        }

        primaryColors[index] = new int[10];
        secondaryColors[index] = new int[10];
        primaryColors[index][0] = 2;
        secondaryColors[index][0] = 2;
        primaryColors[index][1] = values[4];
        secondaryColors[index][1] = values[5];
        primaryColors[index][2] = 100;
        secondaryColors[index][2] = 100;
        primaryColors[index][3] = values[0];
        secondaryColors[index][3] = values[1];
        primaryColors[index][4] = 2;
        secondaryColors[index][4] = 2;
        primaryColors[index][5] = values[4];
        secondaryColors[index][5] = values[5];
        primaryColors[index][6] = 70;
        secondaryColors[index][6] = 70;
        primaryColors[index][7] = values[2];
        secondaryColors[index][7] = values[3];
        primaryColors[index][8] = 2;
        secondaryColors[index][8] = 2;
        primaryColors[index][9] = values[4];
        secondaryColors[index][9] = values[5];
        values = null;
    }

    public void load(int animSet, int image, int image2, int image3, boolean reload, int extraImage)
    {
        // Items are marked before clearKeys and getImage so they are available while the set and
        // image are built.
        if(animSet != -1)
            Game.markLoaded(animSet);
        if(image != -1)
            Game.markLoaded(image);
        if(image2 != -1)
            Game.markLoaded(image2);
        Game.clearKeys(-1);
        this.animSet = AnimationSet.load(Game.getBytes(animSet));
        // type starts as the animation set id, so paint's dispatch follows the loaded set unless
        // configure overrides it.
        type = this.animSet.id;
        if(image != -1)
            this.image = Game.getImage(image);
        // With reload on, the items are released after this sprite has built its set and fetched
        // its image.
        if(reload)
        {
            if(image2 != -1)
                Game.releaseItem(image2);
            if(image != -1)
                Game.releaseItem(image);
            if(animSet != -1)
                Game.releaseItem(animSet);
            Game.clearKeys(-1);
        }
    }

    /**
     * -99 leaves type, frame, sequence or nextSequence unchanged, while x and y are always set.
     * Depth and listIndex go through setOrder, so a negative value keeps the current one, and
     * relinking happens only if the sprite was already linked. pinned is set after any relinking,
     * so addToList's dirty marking sees the previous pinned value.
     */
    public void configure(int spriteType, int x, int y, int frameValue, int sequenceValue, int nextSequenceValue, int depth, int listIndex, boolean stationary)
    {
        if(spriteType != -99)
            type = (short)spriteType;
        this.x = x;
        this.y = y;
        if(frameValue != -99)
            frame = (short)frameValue;
        if(sequenceValue != -99)
            sequenceIndex = sequenceValue;
        if(nextSequenceValue != -99)
            nextSequence = nextSequenceValue;
        setOrder(depth, listIndex);
        pinned = stationary;
    }

    /**
     * Link to the next sprite in the same draw list, or null at the tail.
     */
    private Sprite next;
    /**
     * Sort key for the draw list; lower values are painted first.
     */
    private int depth;
    /**
     * Which of the three drawLists the sprite belongs to.
     */
    private int slot;
    public AnimationSet animSet;
    /**
     * Selects the drawing routine in paint and the animation handling in processAll.
     */
    public int type;
    public int x;
    public int y;
    public Image image;
    /**
     * Position in the current sequence for animated types; other types reuse it as a width, count,
     * picture index or mode value.
     */
    public short frame;
    /**
     * Row of the sequences table; text and panel types reuse it as a text index or a height.
     */
    public int sequenceIndex;
    /**
     * Sequence waiting to start on the next advanceFrame, or -1; some types reuse it as a mode
     * value or a fill colour.
     */
    public int nextSequence;
    public byte frameTimer;
    public byte frameDuration;
    /**
     * Mirroring bits read by drawParts: 1 is horizontal and 2 is vertical.
     */
    public byte flags;
    /**
     * Wrap-around switch for animation; several drawing types also read it as an on/off mode.
     */
    public boolean looping;
    /**
     * Pinned sprites are skipped by the normal pass and painted by the pinned pass only when
     * dirty.
     */
    public boolean pinned;
    public boolean dirty;
    /**
     * Ten-entry colour tables per palette index, filled lazily by loadColorSet.
     */
    public static int secondaryColors[][] = new int[10][];
    public static int primaryColors[][] = new int[10][];
    public static int alphaMask = 255;
    /**
     * Heads of the three depth-sorted draw lists, indexed by slot.
     */
    public static Sprite drawLists[] = new Sprite[3];

}
