import javax.microedition.lcdui.Graphics;

/**
 * The data of an animation set, read by load from a resource laid out as: id; module count and 3
 * bytes a module (x in the image, width, height); frame count and for each frame its 2 bytes
 * (duration, part count) followed by 4 bytes a part (x, y, module, flags); sequence count and for
 * each sequence its frame count followed by its frame indices.
 */
public class AnimationSet
{

    public static AnimationSet load(byte data[])
    {
        AnimationSet set = new AnimationSet();
        // The read position is one static field shared by load and take, so it restarts at 0 for
        // each resource and two loads must never run at once.
        offset = 0;
        set.id = 0xff & data[offset++];
        set.modules = take(data, 3 * (0xff & data[offset++]));
        int frameCount = 0xff & data[offset++];
        set.frames = new byte[frameCount << 1];
        set.frameParts = new byte[frameCount][];
        for(int i = 0; i < frameCount; i++)
        {
            // Two bytes a frame: duration at 2i, part count at 2i + 1.
            set.frames[i << 1] = data[offset++];
            set.frames[1 + (i << 1)] = data[offset++];
            // Four bytes a part, so a part count of 3 copies 12 bytes.
            set.frameParts[i] = take(data, (0xff & set.frames[1 + (i << 1)]) << 2);
        }

        set.sequences = new byte[0xff & data[offset++]][];
        for(int i = 0; i < set.sequences.length; i++)
            set.sequences[i] = take(data, 1 + (0xff & data[offset]));

        // A later set with the same id replaces the earlier one.
        sets[set.id] = set;
        return set;
    }

    private static byte[] take(byte data[], int length)
    {
        byte part[] = new byte[length];
        System.arraycopy(data, offset, part, 0, length);
        offset += length;
        return part;
    }

    // Transform bit 1 mirrors the module horizontally and bit 2 vertically.
    public void drawModule(Sprite sprite, int module, int x, int y, int transform, Graphics graphics)
    {
        int width = 0xff & modules[1 + module * 3];
        int height = 0xff & modules[2 + module * 3];
        // Modules lie side by side in one row of the image, so the source y is always 0.
        graphics.drawRegion(sprite.image, 0xff & modules[module * 3], 0, width, height, TRANSFORMS[transform & 3], x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Mirroring both ways is the same as a half turn, hence TRANS_ROT180 at index 3.
     */
    private static final int TRANSFORMS[] = {
        javax.microedition.lcdui.game.Sprite.TRANS_NONE, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR,
        javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180, javax.microedition.lcdui.game.Sprite.TRANS_ROT180
    };
    private static int offset;
    public static AnimationSet sets[] = new AnimationSet[256];
    public int id;
    public byte modules[];
    public byte frames[];
    public byte frameParts[][];
    public byte sequences[][];

}
