import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Enemies
{
    /**
     * Per kind: the frame drawn (two frames alternate on the animation tick), starting health,
     * the aimed shot it fires (0 for none, else 9..12) and how rarely (one chance in fireRates per
     * frame). Kinds 3 and 4 are ground enemies and 7..9 the boss and its parts: those are the
     * ground kinds, which move with the terrain and are kept in the low enemy slots.
     */
    private static final byte[] kindFrames = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 6 };
    private static final byte[] kindFramesAlt = new byte[] { 1, 0, 2, 4, 3, 5, 6, 7, 8, 9, 10, 6 };
    private static final byte[] kindHealth = new byte[] { 3, 3, 6, 6, 8, 10, 14, 100, 16, 30, 60, 20 };
    private static final byte[] kindShots = new byte[] { 0, 9, 10, 11, 12, 10, 12, 0, 0, 0, 11, 0 };
    private static final byte[] fireRates = new byte[] { 1, 90, 50, 40, 60, 40, 30, 1, 1, 1, 12, 1 };

    /**
     * Paths, each a list of segments: frames, then the step in x and y for each of those frames.
     * An enemy that has run through its path keeps its last step (the boss's parts home in on
     * their target instead).
     */
    private static final byte[][] paths = new byte[][] {
        new byte[] { 100, 0, 3 },
        new byte[] { 12, 0, 3, 10, 1, 3, 60, 3, 2 },
        new byte[] { 12, 0, 3, 10, -1, 3, 60, -3, 2 },
        new byte[] { 10, 2, 3, 10, -2, 3, 10, 2, 3, 10, -2, 3, 10, 2, 3, 10, -2, 3, 40, 0, 3 },
        new byte[] { 20, 0, 4, 25, 0, 0, 60, 0, -3 },
        new byte[] { 120, 0, 1, 60, 0, 2 },
        new byte[] { 127, 0, 0 },
        new byte[] { 100, 2, 2 },
        new byte[] { 100, -2, 2 },
        new byte[] { 15, 0, 3, 15, 2, 2, 15, -2, 2, 60, 0, 3 },
        // 10: the boss's entry and 11: its death
        new byte[] { 40, 0, 2 },
        new byte[] { 30, 0, 1 },
        // 12..14: the boss's formations, each ending where it started
        new byte[] { 10, -2, 0, 20, 2, 0, 10, -2, 0 },
        new byte[] { 10, 0, 2, 10, 0, -2 },
        new byte[] { 20, 0, 0 },
        // 15..19: a part's attack, after which it flies back to its place
        new byte[] { 15, 0, 6, 10, 0, 0 },
        new byte[] { 12, -3, 5, 12, 0, 4 },
        new byte[] { 12, 3, 5, 12, 0, 4 },
        new byte[] { 20, -4, 2, 10, 0, 5 },
        new byte[] { 20, 4, 2, 10, 0, 5 },
        // 20: no path at all, the enemy homes in on its target at once
        new byte[] {},
    };

    private static final byte[] bossMoves = new byte[] { 12, 13, 14, 15, 16, 17, 18, 19, 15, 16 };

    /**
     * Per pattern, the path of each of its parts. Patterns 0..8 are groups, 9..14 single enemies
     * (13 the big enemy, part 1 of it the one that rams the ship), 15 the boss's entry (part =
     * level), 16 its death and 17 + level its moves (part = move).
     */
    public static final byte[][] patternPaths = new byte[][] {
        new byte[] { 0, 0, 0, 0, 0 },
        new byte[] { 1, 1, 1, 1 },
        new byte[] { 2, 2, 2, 2 },
        new byte[] { 3, 3, 3, 3, 3 },
        new byte[] { 4, 4, 4 },
        new byte[] { 7, 7, 7, 7 },
        new byte[] { 8, 8, 8, 8 },
        new byte[] { 9, 9, 9, 9, 9, 9 },
        new byte[] { 1, 2, 1, 2 },
        new byte[] { 0 },
        new byte[] { 4 },
        new byte[] { 6 },
        new byte[] { 9 },
        new byte[] { 5, 20 },
        new byte[] { 6 },
        new byte[] { 10, 10, 10, 10, 10 },
        new byte[] { 11 },
        bossMoves, bossMoves, bossMoves, bossMoves, bossMoves,
    };

    /** Score by pattern; the score added is ten times this. */
    public static final byte[] scoreValues = new byte[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 10, 10, 10, 10, 50, 10, 20, 20, 20, 20, 20, 20, 20 };

    public static GameScreen canvas;
    public static boolean[][] layout;
    public static Image[] frames;
    public static Image[] tintedFrames;
    public static Image[] funnyFaceImages;
    public static Image faceImage;
    public static Image iconFlagA;
    public static Image iconFlagB;
    public static Image[] digitImages;

    private static int[] cosTable;
    private static int tick;

    public boolean active;
    public boolean hitFlag;
    private int kind;
    public int type;
    public int formation;
    public int health;
    public int delay;
    public int dropItem;
    /** Damage dealt to the ship each frame a ramming enemy touches it. */
    public int ramDamage;
    /** The step in x and y while homing in on the target. */
    public int moveX;
    /** posX is the centre, posY the bottom, topY the top and baseY the middle. */
    public int posX;
    public int posY;
    public int topY;
    public int baseY;
    public int travel;
    public int travelLength;
    public int targetX;
    public int targetY;
    public int speedX;
    public int speedY;

    private boolean ground;
    private int path;
    private int frame;
    private int width;
    private int height;
    private int lastScroll;

    public static void loadData()
    {
        cosTable = new int[360];
        for (int i = 0; i != 360; i++)
            cosTable[i] = (int) Math.floor(Math.cos(Math.toRadians(i)) * 128 + 0.5);
    }

    public static void resetAll()
    {
        tick = 0;
        for (int i = 0; i != canvas.enemies.length; i++)
            canvas.enemies[i].active = false;
        canvas.playerCount = 0;
        canvas.enemyCount = 0;
    }

    public static void animateAll()
    {
        tick++;
    }

    /** Fractions of 128, for any angle in degrees. */
    public static int cos(int angle)
    {
        angle %= 360;
        if (angle < 0) angle += 360;
        return cosTable[angle];
    }

    public static int sin(int angle)
    {
        return cos(angle - 90);
    }

    /** The one of 24 directions (15 degrees apart) nearest to the way from (x1, y1) to (x2, y2). */
    public static int nearest(int x1, int y1, int x2, int y2)
    {
        int dx = x2 - x1;
        int dy = y2 - y1;
        int best = 0;
        int bestDot = Integer.MIN_VALUE;
        for (int d = 0; d != 24; d++)
        {
            int dot = dx * dirX(d) + dy * dirY(d);
            if (dot > bestDot)
            {
                bestDot = dot;
                best = d;
            }
        }
        return best;
    }

    public static int dirX(int direction)
    {
        return cos(direction * 15);
    }

    public static int dirY(int direction)
    {
        return sin(direction * 15);
    }

    public static boolean isGround(int kind)
    {
        return kind == 3 || kind == 4 || (kind >= 7 && kind <= 9);
    }

    /**
     * Starts the enemy at x, just above the screen, on the path of the pattern's part. An enemy
     * that is already active stays so and is counted once, on the side of its new kind.
     */
    public void spawn(int kind, int x, int pattern, int part)
    {
        if (active)
        {
            if (ground) canvas.enemyCount--;
            else canvas.playerCount--;
        }
        active = true;
        ground = isGround(kind);
        if (ground) canvas.enemyCount++;
        else canvas.playerCount++;
        this.kind = kind;
        type = pattern;
        formation = part;
        path = patternPaths[pattern][part];
        travel = 0;
        travelLength = -1;
        for (int i = 0; i < paths[path].length; i += 3)
            travelLength += paths[path][i];
        health = kindHealth[kind];
        delay = pattern < 15 ? part * 6 : 0;
        dropItem = -1;
        hitFlag = false;
        moveX = 4;
        ramDamage = 10;
        frame = kindFrames[kind];
        width = frames[frame].getWidth();
        height = frames[frame].getHeight();
        lastScroll = canvas.scrollPos;
        setPosition(x, 0);
    }

    public void setPosition(int x, int y)
    {
        posX = x;
        posY = y;
        topY = y - height;
        baseY = y - (height >> 1);
    }

    public void moveBy(int dx, int dy)
    {
        setPosition(posX + dx, posY + dy);
    }

    /**
     * One step along the path while travel <= travelLength; after it, a leader stays and the
     * others step toward (targetX, targetY) by at most moveX on each axis.
     */
    public void moveStep(boolean leader)
    {
        if (travel <= travelLength)
        {
            int i = 0;
            for (int steps = travel; steps >= paths[path][i]; i += 3)
                steps -= paths[path][i];
            speedX = paths[path][i + 1];
            speedY = paths[path][i + 2];
            travel++;
        }
        else if (leader)
        {
            speedX = 0;
            speedY = 0;
        }
        else
        {
            speedX = clamp(targetX - posX, moveX);
            speedY = clamp(targetY - posY, moveX);
        }
        moveBy(speedX, speedY);
    }

    private static int clamp(int value, int limit)
    {
        if (value > limit) return limit;
        if (value < -limit) return -limit;
        return value;
    }

    /** One frame of a level enemy. */
    public void update()
    {
        if (ground)
        {
            moveBy(0, lastScroll - canvas.scrollPos);
        }
        lastScroll = canvas.scrollPos;

        if (delay > 0)
        {
            delay--;
            return;
        }

        Player2 ship = canvas.controller;
        boolean rams = path == 20;
        if (rams)
        {
            targetX = ship.centerX;
            targetY = ship.centerY + (height >> 1);
            moveStep(false);
        }
        else if (travel <= travelLength)
            moveStep(false);
        else
            moveBy(speedX, speedY);

        if (rams && posX == targetX && posY == targetY && ship.state != 3)
        {
            if (canvas.damageShip(ramDamage))
            {
                ship.explode();
                die(true);
            }
            return;
        }

        if (kindShots[kind] != 0 && posY > 0 && posY < ship.top && GameScreen.randomInt(fireRates[kind]) == 0)
            canvas.addShot(kindShots[kind], posX, posY);

        if (topY > canvas.screenHeight || posY < -height - 8 || posX < -width || posX > canvas.screenWidth + width)
            die(false);
    }

    /** A player's shot at (x, y). */
    public void hit(int x, int y, int shotType)
    {
        canvas.spawnEffect(9, x, y);
        hitFlag = true;
        if (shotType <= 4) health -= 3;
        else if (shotType == 6) health -= 2;
        else health--;
        if (health < 1)
        {
            canvas.score += scoreValues[type] * 10;
            die(true);
        }
    }

    /** Contact with the ship or its wheel. */
    public void takeHit()
    {
        hitFlag = true;
        health -= 5;
        if (health < 1) die(true);
    }

    /** Killed outright, with n sparks around it. */
    public void destroy(boolean explode, int n)
    {
        for (int i = 0; i < n; i++)
            canvas.spawnEffect(9, posX - (width >> 1) + GameScreen.randomInt(width), topY + GameScreen.randomInt(height));
        die(explode);
    }

    private void die(boolean explode)
    {
        if (!active) return;
        if (explode)
        {
            canvas.spawnEffect(isBig() ? 24 : 8, posX, baseY);
            if (dropItem != -1) canvas.dropPickup(dropItem, posX, baseY);
            canvas.playMusic(1);
        }
        active = false;
        if (ground) canvas.enemyCount--;
        else canvas.playerCount--;
    }

    public boolean isBig()
    {
        return height > 24;
    }

    /** A point inside the enemy's collision mask. */
    public boolean contains(int x, int y)
    {
        if (!active) return false;
        int col = x - (posX - (width >> 1));
        int row = y - (posY - height);
        if (col < 0 || row < 0 || col >= width || row >= height) return false;
        return layout[frame][row * width + col];
    }

    public void paint(Graphics g)
    {
        if (!active) return;
        int f = (tick & 1) == 0 ? frame : kindFramesAlt[kind];
        g.drawImage(hitFlag ? tintedFrames[f] : frames[f], posX, posY, Graphics.BOTTOM | Graphics.HCENTER);
        hitFlag = false;
    }
}
