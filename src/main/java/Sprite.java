/*
 * Animated sprites and short dot-ring effects. A non-negative sequence selects a row of
 * frameSequences whose values index the static images array, and frameModes decides how advance
 * ends each cycle. Negative sequences are effects whose frames advance counts and paintAt draws as
 * rings of dots. The shared statics images, specialImages and canvas must be set before paint or
 * advance use them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite
{
    /**
     * One mode per sequence: 0 loops, 1 plays once then hides, 2 holds the last frame, and 3 stays
     * on frame 0.
     */
    private static final byte[] frameModes = new byte[] { 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 0, 0, 1, 3, 2, 2, 2, 0, 3, 3, 2, 2, 2, 2, 1, 1 };
    /**
     * Each value indexes images, so sequence 2 shows 6, 7, 8, 7 and then loops.
     */
    private static final byte[][] frameSequences = new byte[][] {
        new byte[] { 0, 1, 2 },
        new byte[] { 3, 4, 5 },
        new byte[] { 6, 7, 8, 7 },
        new byte[] { 9, 10, 11 },
        new byte[] { 12, 13, 14, 13 },
        new byte[] { 27, 28, 29 },
        new byte[] { 59, 60, 61 },
        new byte[] { 15, 16, 17, 18 },
        new byte[] { 19, 20, 21, 22 },
        new byte[] { 56, 57, 58 },
        new byte[] { 23, 24 },
        new byte[] { 25, 26 },
        new byte[] { 30, 31 },
        new byte[] { 32 },
        new byte[] { 41, 33, 34 },
        new byte[] { 41, 35, 36 },
        new byte[] { 37, 37, 38 },
        new byte[] { 39, 40 },
        new byte[] { 40 },
        new byte[] { 41 },
        new byte[] { 34, 41, 35, 35, 36 },
        new byte[] { 35, 41, 33, 33, 34 },
        new byte[] { 33, 41 },
        new byte[] { 35, 41 },
        new byte[] { 42, 43, 44, 45, 46, 47, 48 },
        new byte[] { 49, 50, 51, 52, 53, 54, 55 },
    };
    
    public int sequence;
    public int frame;
    
    public int x;
    public int y;
	
    public boolean visible;
    
    private int mode;
    private int anchor;
    
    public static Image[] images;
    public static Image[] specialImages;
    public static GameScreen canvas;
    /**
     * One-shot switch: the next paintAt of a sprite in sequences 12 to 23 draws from
     * specialImages. Any paintAt with a non-negative sequence clears it.
     */
    public static boolean drawSpecial;
    
    public Sprite()
    {
    	visible = false;
    }
    
    public Sprite(int sequence, int x, int y)
    {
        this(sequence, x, y, Graphics.HCENTER | Graphics.VCENTER);
    }

    public Sprite(int sequence, int x, int y, int anchor)
    {
        this.anchor = anchor;
        this.x = x;
        this.y = y;
        
        visible = true;
        
        setSequence(sequence);
    }

    public void setSequence(int sequence)
    {
        this.sequence = sequence;
        frame = 0;

        // Negative sequences have no frameModes entry, so advance handles them by value instead.
        if (this.sequence > -1)
            mode = frameModes[this.sequence];
        else mode = 0;
    }

    public void advance()
    {
        frame++;
        
        // Effect lengths: -2 stops at frame 4 and hides, -3 at frame 2, -4 steps 0 to 3 and -5
        // steps 0 to 2. When -4 reaches 4, it drops back to 3 and hides.
        if (sequence < 0)
        {
            if (sequence == -2)
            {
                if (frame > 4)
                {
                	frame = 4;
                	visible = false;
                }
            }
            else if (sequence == -3)
            {
                if (frame > 2)
                {
                	frame = 2;
                	visible = false;
                }
            }
            else if (sequence == -4)
            {
                if (frame > 3)
                {
                	frame--;
                	visible = false;
                }
            }
            else if (sequence == -5)
            {
                if (frame > 2)
                {
                	frame--;
                	visible = false;
                }
            }
        }
        else
        {
            if (mode == 3)
                frame = 0;
            else if (mode == 1)
            {
                // Sequence 7 has four frames. Advancing past frame 3 sets 4, steps back to 3 and
                // hides the sprite, so frame stays a valid index for paint.
                if (frame >= frameSequences[sequence].length)
                {
                    frame--;
                	visible = false;
                }
            }
            else if (mode == 0)
            {
                if (frame >= frameSequences[sequence].length)
                    frame = 0;
            }
            else if (mode == 2)
            {
                if (frame >= frameSequences[sequence].length)
                    frame--;
            }

            // Sequences 24 and 8 are both mode 1, so frame 1 is reached once per play and the
            // effect spawns once at the sprite's position.
            if (sequence == 24 && frame == 1)
            {
                canvas.spawnEffect(-4, x, y);
            }
            else if (sequence == 8 && frame == 1)
            {
                canvas.spawnEffect(-5, x, y);
            }
        }
    }

    public void paint(Graphics g)
    {
        paintAt(g, x, y);
    }
    
    public void paintAt(Graphics g, int x, int y)
    {
    	if (!visible) return;
    	
    	if (sequence >= 0)
    	{
    		// Sequence 14 at frame 1 holds 33, which gives specialImages[3]. Its frame 0 holds 41,
    		// which gives index 11 and is drawn only if specialImages has more than 11 entries.
    		if (drawSpecial)
    		{
    			try {
					if (sequence >= 12 && sequence <= 23)
					{
						int index = frameSequences[sequence][frame];
						index -= 30; // special images start at frame 30
						if (index > -1 && index < specialImages.length)
							g.drawImage(specialImages[index], x, y, anchor);
					}
					drawSpecial = false;
				} catch (Exception e) {
					// Any failure, such as specialImages being null, still clears the flag, so the
					// next paint uses the normal images.
					drawSpecial = false;
				}
    		}
    		else
    		{
    			g.drawImage(images[frameSequences[sequence][frame]], x, y, anchor);
    		}
    	}
    	else
        {
            if (sequence == -4)
            {
                if (frame == 0) drawDots(g, x, y, 0, 27, 2, 2, 34, 0xffffff);
                else if (frame == 1) drawDots(g, x, y, 27, 27, 2, 2, 36, 0xffc1c1);
                else if (frame == 2) drawDots(g, x, y, 0, 27, 2, 2, 38, 0xff9191);
                else if (frame == 3) drawDots(g, x, y, 27, 27, 2, 2, 40, 0xff5151);
            }
            else if (sequence == -5)
            {
                if (frame == 0) drawDots(g, x, y, 0, 30, 2, 2, 16, 0xff9900);
                else if (frame == 1) drawDots(g, x, y, 15, 50, 2, 2, 17, 0xffcd03);
                else if (frame == 2) drawDots(g, x, y, 25, 70, 1, 1, 18, 0xffff00);
            }
        }
    }

    private void drawDots(Graphics g, int x, int y, int startAngle, int step, int w, int h, int radius, int color)
    {
        // Starting one past startAngle lets the loop test pass, and with a positive step only the
        // break ends the loop. Start 0 with step 27 gives angles 1, 28, ..., 352, which is
        // fourteen dots, before 379 exceeds 360.
        int angle = (startAngle + 1);
        g.setColor(color);

        while (angle > startAngle)
        {
            // The shift by 7 divides the product by 128, rounding toward negative infinity.
            int xx = x + ((Enemies.cos(angle) * radius) >> 7);
            int yy = y + ((Enemies.sin(angle) * radius) >> 7);
            g.fillRect(xx, yy, w, h);

            angle += step;
            if (angle > 360) break;
        }
    }
}
