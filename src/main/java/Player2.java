/*
 * Runs the player's ship: key events become held, pressed and released flags, and update() turns
 * them once per frame into stepped movement, shooting through game.addShot, pickup checks and
 * enemy contact. A four-value state drives the ship's life cycle, with stateUntil holding the
 * deadlines. Two special effects share the object: a spinning spoke wheel (mode 2) and a mirrored
 * two-arm sweep (mode 4). For each, an update method rebuilds short coordinate arrays, a hit test
 * checks them against game.enemies, and paint() draws them as lines. The position is a 25 by 25
 * box whose right, bottom and centre are derived in move() and setPosition(). containsPoint reads
 * the static collisionMask, which loadData() fills.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class Player2 {
    /**
     * Top-left corner of the ship's box in screen pixels; the edge and centre fields below are
     * recomputed from it by move and setPosition.
     */
    public int left;
    public int top;
    public int right;
    public int bottom;
    public int centerX;
    public int centerY;
    /**
     * Destination for moveToTarget, compared with left and top rather than the centre.
     */
    public int targetX;
    public int targetY;
    /**
     * Read by update and paint; setState copies the old value into previousState only when the
     * value changes.
     */
    public int state;
    public int previousState;
    /**
     * Shot pattern read by shoot: 0 fires three shots, 3 fires two, and 1 fires one randomly
     * offset shot.
     */
    public int weapon;
    /**
     * Active special effect: 2 is the wheel, 4 the arm sweep, and -1 none; each effect sets it
     * back to -1 when it ends.
     */
    public int mode;
    public int halfWidth;
    public int savedWeapon;
    public boolean upHeld;
    public boolean downHeld;
    public boolean leftHeld;
    public boolean rightHeld;
    public boolean fireHeld;
    /**
     * While true, onKeyDown and onKeyUp return at once.
     */
    public boolean paused;
    /**
     * Armed when the wheel's spin reaches full speed in either direction; while armed, the next
     * wheel hit that crosses zero keeps the reversed spin.
     */
    public boolean wheelFlip;
    /**
     * Set by a hit on the ship and cleared by the next paint, which draws that frame with
     * Sprite.drawSpecial.
     */
    public boolean hitFlash;
    /**
     * While true, shoot returns without firing and update skips its firing step.
     */
    public boolean locked;
    /**
     * Set by wheel damage; paintWheel draws one lighter frame and clears it.
     */
    public boolean flashing;
    private int halfHeight;
    private int width;
    /**
     * Selects the digit layout used by the key handlers: 1 means 1/4/8/9, any other value 2/3/6/7.
     */
    public int numpadMode;
    /**
     * Time in ms after which holding up switches the marker to sequence 17; -1 once the switch has
     * been made.
     */
    public long markerSwitchAt;
    /**
     * Frames left before the next shot; update counts it down and shoot fires only below 0.
     */
    public int cooldown;
    /**
     * Per-frame step on each axis; under held keys it climbs the ladder 3, 9, 12, 14, and 14 is
     * maxSpeed.
     */
    public int velocityX;
    public int velocityY;
    public int maxSpeed;
    /**
     * Index of the probe point in hitDx/hitDy that made the last contact.
     */
    public int hitIndex;
    public int height;
    /**
     * Blink counter for state 1: it cycles 3, 2, 1, 0, and paint draws the ship only on 1 and 0.
     */
    public int counter;
    /**
     * Offsets of 13 probe points from (left, top), filled by initHitOffsets and shared by the box
     * and enemy contact tests.
     */
    private byte[] hitDx;
    private byte[] hitDy;
    /**
     * Deadline in ms that ends state 3 or state 1; -1 before the first use.
     */
    public long stateUntil;
    /**
     * One-frame edge flags set by the key handlers; update handles and clears one pressed and one
     * released edge per frame.
     */
    public boolean upPressed;
    public boolean downPressed;
    public boolean leftPressed;
    public boolean rightPressed;
    public boolean upReleased;
    public boolean downReleased;
    public boolean leftReleased;
    public boolean rightReleased;
    /**
     * Twelve spokes: X1/Y1 is the outer end and X2/Y2 the inner end; X3/Y3 and X4/Y4 are those
     * ends reflected through the centre.
     */
    public short[] wheelX1;
    public short[] wheelY1;
    public short[] wheelX2;
    public short[] wheelY2;
    public short[] wheelX3;
    public short[] wheelY3;
    public short[] wheelX4;
    public short[] wheelY4;
    /**
     * Wheel rotation in degrees kept in 0..359; spinSpeed is added to it each frame and may be
     * negative.
     */
    private int spinAngle;
    private int spinSpeed;
    private int maxWheelRadius;
    /**
     * Wheel size in percent, 100 at start; shot hits take 3 and enemy contacts 6, and below 15 the
     * wheel ends.
     */
    private int radiusScale;
    /**
     * Distance from the centre to the inner end of the longest spoke.
     */
    private int baseRadius;
    /**
     * Eleven points per series: index 0 holds the two arms' endpoints and indices 1 to 10 the
     * cross lines built along them.
     */
    public short[] trailX1;
    public short[] trailX2;
    public short[] trailX3;
    public short[] trailX4;
    /**
     * The trail points reflected across the vertical line through centerX.
     */
    public short[] mirrorX1;
    public short[] mirrorX2;
    public short[] mirrorX3;
    public short[] mirrorX4;
    public short[] trailY1;
    public short[] trailY2;
    public short[] trailY3;
    public short[] trailY4;
    public short[] mirrorY1;
    public short[] mirrorY2;
    public short[] mirrorY3;
    public short[] mirrorY4;
    /**
     * Midpoints of the two arms (0 and 1) and their mirror images (2 and 3), used only by
     * hitTestSpin.
     */
    public short[] tipX;
    public short[] tipY;
    /**
     * Direction in degrees of the first arm, kept within 32..170 by updateSpin.
     */
    public int angle;
    /**
     * Direction in degrees of the second arm, which starts at the first arm's end and wraps
     * through 0..360.
     */
    public int angle2;
    public int angleStep;
    public int angleStep2;
    /**
     * True while the arms are opening, and false after the first arm hits its 170 degree limit.
     */
    public boolean arcUp;
    /**
     * Trail colour: it rises from red toward white while opening, snaps to white at the turn, then
     * fades back toward red.
     */
    private int colorR;
    private int colorG;
    private int colorB;
    /**
     * How many trail segments paintTrail draws while the sweep grows: -1 before the first update,
     * then one more each frame up to 11.
     */
    private int activeSegment;
    /**
     * updateWheel reads radiiOuter as each spoke's length and radiiInner as its angle offset in
     * degrees from spinAngle.
     */
    private short[] radiiOuter;
    private short[] radiiInner;
    /**
     * Slot chosen in state 2; targetX2 and targetY2 are the screen point the ship's centre moves
     * toward.
     */
    public int targetIndex;
    public int targetX2;
    public int targetY2;
    public Sprite ship;
    public Sprite marker;
    private GameScreen game;
    /**
     * Row-major flags, width pixels per row, read by isSolidAt; filled by loadData.
     */
    public static boolean[] collisionMask;
    /**
     * Next time in ms at which updateWheel plays sound 3, repeating every 1200 ms while the wheel
     * is active.
     */
    private long nextTickTime;

    /**
     * The ship starts in state 2 with weapon 3 and no special effect; its position stays at 0,0
     * until setPosition or centerOnScreen is called.
     */
    public Player2(GameScreen game) {
        this.game = game;
        initDefaults();
    }

    private void initDefaults() {
        // Written directly, so previousState is set to the same value instead of going through
        // setState.
        state = 2;
        previousState = state;
        maxSpeed = 14;
        velocityX = 0;
        velocityY = 0;
        left = 0;
        top = 0;
        hitIndex = -1;
        stateUntil = -1L;
        // mode is set to -1 first, so setMode(3) only sets weapon to 3 and cooldown to 1 and
        // starts no effect.
        mode = -1;
        setMode(3);
        savedWeapon = 3;
        resetInput();
        paused = false;
        wheelX1 = new short[12];
        wheelY1 = new short[12];
        wheelX3 = new short[12];
        wheelY3 = new short[12];
        wheelX2 = new short[12];
        wheelY2 = new short[12];
        wheelX4 = new short[12];
        wheelY4 = new short[12];
        // These must exist before initWheel, which fills them.
        radiiOuter = new short[12];
        radiiInner = new short[12];
        flashing = false;
        initWheel();
        trailX1 = new short[11];
        trailX2 = new short[11];
        trailX3 = new short[11];
        trailX4 = new short[11];
        mirrorX1 = new short[11];
        mirrorX2 = new short[11];
        mirrorX3 = new short[11];
        mirrorX4 = new short[11];
        trailY1 = new short[11];
        trailY2 = new short[11];
        trailY3 = new short[11];
        trailY4 = new short[11];
        mirrorY1 = new short[11];
        mirrorY2 = new short[11];
        mirrorY3 = new short[11];
        mirrorY4 = new short[11];
        tipX = new short[4];
        tipY = new short[4];
        initSpin();
        initHitOffsets();
        // Built from centerX and top while both are still 0; paint sets the sprite's x and y from
        // the ship each frame.
        ship = new Sprite(19, centerX, top, 17);
        marker = new Sprite(16, 2, 10, 20);
        // The key layout follows GameScreen.isNokia3650: 2/3/6/7 on that phone, 1/4/8/9 on others.
        if (!GameScreen.isNokia3650) {
            numpadMode = 1;
        } else {
            numpadMode = 0;
        }
    }

    /**
     * Clears only the held flags and hitFlash; pending pressed or released edges survive and are
     * handled by the next update.
     */
    public void resetInput() {
        upHeld = false;
        downHeld = false;
        leftHeld = false;
        rightHeld = false;
        fireHeld = false;
        hitFlash = false;
    }

    /**
     * Entering state 2 also resets the animation and clears held keys, so a key held before the
     * change does not move the slot cursor.
     */
    public void setState(int newState) {
        if (state != newState) {
            previousState = state;
        }
        state = newState;
        if (state == 2) {
            setAnimation(19);
            resetInput();
        }
    }

    /**
     * Clearing input on pause matters because the key handlers ignore key-up events while paused,
     * so a held flag would otherwise stick.
     */
    public void setPaused(boolean paused) {
        if (paused) {
            setAnimation(19);
            resetInput();
        }
        this.paused = paused;
    }

    /**
     * Resets the wheel to full size and full forward spin with wheelFlip armed. Spoke lengths fall
     * from 40 to 3 while angle offsets fall from 90 to 1, so the twelve spokes fan out over about
     * 90 degrees.
     */
    private void initWheel() {
        radiusScale = 100;
        spinAngle = 0;
        spinSpeed = 40;
        baseRadius = 19;
        wheelFlip = true;
        flashing = false;
        radiiOuter[0] = 40;
        radiiInner[0] = 90;
        radiiOuter[1] = 36;
        radiiInner[1] = 81;
        radiiOuter[2] = 32;
        radiiInner[2] = 73;
        radiiOuter[3] = 28;
        radiiInner[3] = 64;
        radiiOuter[4] = 24;
        radiiInner[4] = 55;
        radiiOuter[5] = 20;
        radiiInner[5] = 46;
        radiiOuter[6] = 18;
        radiiInner[6] = 38;
        radiiOuter[7] = 15;
        radiiInner[7] = 29;
        radiiOuter[8] = 12;
        radiiInner[8] = 20;
        radiiOuter[9] = 9;
        radiiInner[9] = 13;
        radiiOuter[10] = 6;
        radiiInner[10] = 5;
        radiiOuter[11] = 3;
        radiiInner[11] = 1;
        // Setting this to now makes the first updateWheel on a later millisecond play the sound at
        // once.
        nextTickTime = System.currentTimeMillis();
    }

    /**
     * Opening values for the sweep: first arm at 32 degrees, second at 325, pure red, nothing
     * drawn yet.
     */
    private void initSpin() {
        angle = 32;
        angle2 = 325;
        arcUp = true;
        angleStep2 = 3;
        angleStep = 4;
        colorR = 255;
        colorG = 0;
        colorB = 0;
        activeSegment = -1;
    }

    /**
     * Advances the arm sweep one frame and rebuilds every trail, tip and mirror point from the
     * centre. While opening, the first arm's step grows by 1 per frame: from 32 it reaches 36, 41,
     * 47, ..., 162, then 179 on the 14th frame. That clamps to 170 and reverses. The sweep ends on
     * a closing frame when angle2 falls strictly between 270 and 325.
     */
    private void updateSpin() {
        int angleA;
        int stepLen;
        int segLen;
        int stepInc;
        short baseX;
        short baseY;
        int angleB;
        int seg;
        int segX;
        int segY;
        int offX;
        int offY;
        int angle2B;
        int stepLen2;
        int segLen2;
        int stepInc2;
        short baseX2;
        short baseY2;
        int offX2;
        int offY2;
        int segX2;
        int segY2;
        // The first call moves -1 to 0, and the step below makes it 1, so the first frame shows
        // segments 1 and 0.
        if (activeSegment == -1) {
            activeSegment = 0;
        }
        if (activeSegment > -1 && activeSegment < trailX1.length) {
            activeSegment++;
            // Sound 2 plays when the fourth segment appears, and again at the turn.
            if (activeSegment == 4) {
                game.playMusic(2);
            }
        }
        this.angle += angleStep;
        this.angle2 += angleStep2;
        if (this.arcUp) {
            angleStep++;
            this.angleStep2 += 2;
            this.colorG += 18;
            this.colorB += 18;
            if (this.colorG > 255) {
                this.colorG = 255;
            }
            if (this.colorB > 255) {
                this.colorB = 255;
            }
        } else {
            angleStep--;
            this.angleStep2 -= 4;
            this.colorG -= 25;
            this.colorB -= 25;
            if (this.colorG < 0) {
                this.colorG = 0;
            }
            if (this.colorB < 0) {
                this.colorB = 0;
            }
        }
        if (this.angle > 170) {
            this.angle = 170;
            // At the turn the steps flip sign. In the trace above angleStep is 18 at that moment
            // and becomes -((18 >> 1) + 4) = -13. angleStep2 has grown from 3 to 31 and becomes
            // -((31 >> 2) - 6) = -1, after which it drops by 4 per frame.
            this.angleStep2 = -((this.angleStep2 >> 2) - 6);
            angleStep = -((angleStep >> 1) + 4);
            this.arcUp = false;
            game.playMusic(2);
            this.colorR = 255;
            this.colorG = 255;
            this.colorB = 255;
        }
        if (!this.arcUp && this.angle < 32) {
            this.angle = 32;
        }
        if (this.angle2 > 360) {
            this.angle2 -= 360;
        } else if (this.angle2 < 0) {
            this.angle2 += 360;
        }
        // Returning here leaves the arrays as they were on the previous frame; mode -1 stops
        // further updates and drawing.
        if (!this.arcUp && this.angle2 > 270 && this.angle2 < 325) {
            this.mode = -1;
            this.activeSegment = -1;
            return;
        }
        // Index 0 gets the arm lines: centre to joint for the first arm (trail1 to trail2), and
        // joint to end for the second (trail3 to trail4). Each is 60 px long, and the tips sit 30
        // px along. The shift by 7 divides the table product by 128.
        this.trailX1[0] = (short) this.centerX;
        this.trailY1[0] = (short) this.centerY;
        this.tipX[0] = (short) (this.centerX - (Enemies.cos(this.angle) * 30 >> 7));
        this.tipY[0] = (short) (this.centerY - (Enemies.sin(this.angle) * 30 >> 7));
        this.trailX2[0] = (short) (this.centerX - (Enemies.cos(this.angle) * 60 >> 7));
        this.trailY2[0] = (short) (this.centerY - (Enemies.sin(this.angle) * 60 >> 7));
        this.trailX3[0] = this.trailX2[0];
        this.trailY3[0] = this.trailY2[0];
        this.tipX[1] = (short) (this.trailX3[0] - (Enemies.cos(this.angle2) * 30 >> 7));
        this.tipY[1] = (short) (this.trailY3[0] - (Enemies.sin(this.angle2) * 30 >> 7));
        this.trailX4[0] = (short) (this.trailX3[0] - (Enemies.cos(this.angle2) * 60 >> 7));
        this.trailY4[0] = (short) (this.trailY3[0] - (Enemies.sin(this.angle2) * 60 >> 7));
        stepLen = 2;
        segLen = 54;
        stepInc = 1;
        baseX = this.trailX2[0];
        baseY = this.trailY2[0];
        // angleA points opposite the first arm, so each cross line runs back from its base point
        // toward the ship; angleB is perpendicular to the arm.
        angleA = this.angle - 180;
        if (angleA < 0) {
            angleA += 360;
        }
        angleB = this.angle - 90;
        if (angleB < 0) {
            angleB += 360;
        }
        // Segments 1 to 10 start at the joint pushed sideways by 2, 3, 5, 8, 12, 17, 23, 30, 37
        // and 44 px (the increment is capped at 7). Their lengths run 54, 48, ..., 0, so the last
        // one is a single point.
        for (seg = 1; seg != this.trailX1.length; seg++) {
            offX = -(Enemies.cos(angleB) * stepLen >> 7);
            offY = -(Enemies.sin(angleB) * stepLen >> 7);
            this.trailX2[seg] = (short) (baseX + offX);
            this.trailY2[seg] = (short) (baseY + offY);
            segX = -(Enemies.cos(angleA) * segLen >> 7);
            segY = -(Enemies.sin(angleA) * segLen >> 7);
            this.trailX1[seg] = (short) (this.trailX2[seg] + segX);
            this.trailY1[seg] = (short) (this.trailY2[seg] + segY);
            stepLen += stepInc;
            stepInc++;
            if (stepInc > 7) {
                stepInc = 7;
            }
            segLen -= 6;
        }
        stepLen2 = 2;
        segLen2 = 54;
        stepInc2 = 1;
        baseX2 = this.trailX3[0];
        baseY2 = this.trailY3[0];
        angle2B = this.angle2 - 90;
        if (angle2B < 0) {
            angle2B += 360;
        }
        // Same ladder for the second arm, except that the cross lines extend along angle2 itself,
        // outward from the joint.
        for (seg = 1; seg != this.trailX3.length; seg++) {
            offX2 = -(Enemies.cos(angle2B) * stepLen2 >> 7);
            offY2 = -(Enemies.sin(angle2B) * stepLen2 >> 7);
            this.trailX3[seg] = (short) (baseX2 + offX2);
            this.trailY3[seg] = (short) (baseY2 + offY2);
            segX2 = -(Enemies.cos(this.angle2) * segLen2 >> 7);
            segY2 = -(Enemies.sin(this.angle2) * segLen2 >> 7);
            this.trailX4[seg] = (short) (this.trailX3[seg] + segX2);
            this.trailY4[seg] = (short) (this.trailY3[seg] + segY2);
            stepLen2 += stepInc2;
            stepInc2++;
            if (stepInc2 > 7) {
                stepInc2 = 7;
            }
            segLen2 -= 6;
        }
        // Mirror x is 2 * centerX - x with the same y; for example centerX 60 and x 40 give 80.
        this.tipX[2] = (short) (this.centerX + (this.centerX - this.tipX[0]));
        this.tipY[2] = this.tipY[0];
        this.tipX[3] = (short) (this.centerX + (this.centerX - this.tipX[1]));
        this.tipY[3] = this.tipY[1];
        seg = this.trailX1.length - 1;
        while (seg > -1) {
            this.mirrorX1[seg] = (short) (this.centerX + (this.centerX - this.trailX1[seg]));
            this.mirrorY1[seg] = this.trailY1[seg];
            this.mirrorX2[seg] = (short) (this.centerX + (this.centerX - this.trailX2[seg]));
            this.mirrorY2[seg] = this.trailY2[seg];
            this.mirrorX3[seg] = (short) (this.centerX + (this.centerX - this.trailX3[seg]));
            this.mirrorY3[seg] = this.trailY3[seg];
            this.mirrorX4[seg] = (short) (this.centerX + (this.centerX - this.trailX4[seg]));
            this.mirrorY4[seg] = this.trailY4[seg];
            seg--;
        }
    }

    /**
     * Advances the wheel one frame and rebuilds all spoke endpoints. The spin wraps once per call,
     * so its magnitude must stay below 360. Each spoke keeps its angle offset from the rotating
     * base, and its length scales with radiusScale.
     */
    private void updateWheel() {
        int ang;
        int radius;
        int span;
        int firstSpan = 0;
        long now = System.currentTimeMillis();
        if (nextTickTime < now) {
            game.playMusic(3);
            nextTickTime = now + 1200L;
        }
        spinAngle += spinSpeed;
        if (spinAngle >= 360) {
            spinAngle -= 360;
        } else if (spinAngle < 0) {
            spinAngle += 360;
        }
        maxWheelRadius = 0;
        for (int seg = 0; seg != 12; seg++) {
            ang = spinAngle + radiiInner[seg];
            if (ang >= 360) {
                ang -= 360;
            } else if (ang < 0) {
                ang += 360;
            }
            radius = baseRadius;
            // Shorter spokes start further out by half the length difference, so every spoke is
            // centred on the same circle. At scale 100, spoke 0 runs 19..59 and spoke 5 (length
            // 20) runs 29..49, both centred at 39.
            span = radiiOuter[seg] * radiusScale / 100;
            if (seg == 0) {
                firstSpan = span;
            } else {
                radius += (firstSpan - span) >> 1;
            }
            wheelX2[seg] = (short) (centerX - (Enemies.cos(ang) * radius >> 7));
            wheelY2[seg] = (short) (centerY - (Enemies.sin(ang) * radius >> 7));
            wheelX1[seg] = (short) (centerX - (Enemies.cos(ang) * (radius + span) >> 7));
            wheelY1[seg] = (short) (centerY - (Enemies.sin(ang) * (radius + span) >> 7));
            // Point reflection through the centre, with y shifted 2 px down; this gives the
            // second, opposite fan of spokes.
            wheelX4[seg] = (short) (centerX - (wheelX2[seg] - centerX));
            wheelY4[seg] = (short) (centerY + (centerY - (wheelY2[seg] - 2)));
            wheelX3[seg] = (short) (centerX - (wheelX1[seg] - centerX));
            wheelY3[seg] = (short) (centerY + (centerY - (wheelY1[seg] - 2)));
            if (baseRadius > maxWheelRadius) {
                maxWheelRadius = baseRadius;
            }
        }
        // After hits change the spin, it speeds up by 2 per frame in its current direction until
        // it reaches 40 or -40, which arms wheelFlip again. A speed of 0 counts as forward.
        if (spinSpeed < 0) {
            if (spinSpeed > -40) {
                spinSpeed -= 2;
                if (spinSpeed <= -40) {
                    spinSpeed = -40;
                    wheelFlip = true;
                }
            }
        } else if (spinSpeed < 40) {
            spinSpeed += 2;
            if (spinSpeed >= 40) {
                spinSpeed = 40;
                wheelFlip = true;
            }
        }
    }

    /**
     * Sets the 25 by 25 box (half sizes 12, by integer division) and the 13 probe offsets, which
     * lie within x 0..24 and y 0..22 of the corner.
     */
    public void initHitOffsets() {
        height = 25;
        width = 25;
        halfHeight = height / 2;
        halfWidth = width / 2;
        hitDx = new byte[13];
        hitDy = new byte[13];
        hitDx[12] = 12;
        hitDy[12] = 0;
        hitDx[0] = 9;
        hitDy[0] = 2;
        hitDx[1] = 6;
        hitDy[1] = 8;
        hitDx[2] = 1;
        hitDy[2] = 13;
        hitDx[3] = 0;
        hitDy[3] = 17;
        hitDx[4] = 5;
        hitDy[4] = 21;
        hitDx[5] = 10;
        hitDy[5] = 22;
        hitDx[6] = 15;
        hitDy[6] = 2;
        hitDx[7] = 18;
        hitDy[7] = 8;
        hitDx[8] = 23;
        hitDy[8] = 13;
        hitDx[9] = 24;
        hitDy[9] = 17;
        hitDx[10] = 19;
        hitDy[10] = 21;
        hitDx[11] = 14;
        hitDy[11] = 22;
    }

    /**
     * True when enemy contact should be ignored: during the states 3 and 1, in screenState 0 once
     * gameMode is 7 or more, and in any screenState of 15 or above.
     */
    public boolean isIdle() {
        if (state == 3 || state == 1) {
            return true;
        }
        if (game.screenState == 0 && game.gameMode >= 7) {
            return true;
        }
        if (game.screenState < 15) {
            return false;
        }
        return true;
    }

    /**
     * With the wheel active, an enemy shot shrinks the wheel by 3 percent instead of damaging the
     * ship. Otherwise the ship loses 10, and it explodes if damageShip returns true; if not, it
     * flashes and game.pulseTime is set 1750 ms ahead.
     */
    public void onShotHit(int slot) {
        if (mode == 2) {
            radiusScale -= 3;
            onWheelDamage();
        } else if (game.damageShip(10)) {
            explode();
        } else {
            game.pulseTime = System.currentTimeMillis() + 1750;
            hitFlash = true;
        }
    }

    /**
     * Tests the four tips and the even trail segments 10, 8, ..., 0, giving six passes over the
     * enemies, so the tips are checked in every pass. Any enemy touched is destroyed and scores
     * ten times its table value.
     */
    private void hitTestSpin() {
        for (int seg = 10; seg > -1; seg -= 2) {
            int visited = 0;
            int count = game.playerCount;
            int enemyIdx = game.enemies.length - 1;
            // The walk runs down from the last slot and stops after game.playerCount active
            // enemies, so that count must match the number of active slots.
            while (visited != count) {
                Enemies enemy = game.enemies[enemyIdx];
                if (enemy.active) {
                    visited++;
                    if (enemy.contains(this.tipX[0], this.tipY[0]) || enemy.contains(this.tipX[1], this.tipY[1]) || enemy.contains(this.tipX[2], this.tipY[2]) || enemy.contains(this.tipX[3], this.tipY[3]) || enemy.contains(this.trailX1[seg], this.trailY1[seg]) || enemy.contains(this.trailX2[seg], this.trailY2[seg]) || enemy.contains(this.trailX3[seg], this.trailY3[seg]) || enemy.contains(this.trailX4[seg], this.trailY4[seg]) || enemy.contains(this.mirrorX1[seg], this.mirrorY1[seg]) || enemy.contains(this.mirrorX2[seg], this.mirrorY2[seg]) || enemy.contains(this.mirrorX3[seg], this.mirrorY3[seg]) || enemy.contains(this.mirrorX4[seg], this.mirrorY4[seg])) {
                        enemy.destroy(true, 4);
                        game.score += Enemies.scoreValues[enemy.type] * 10;
                    }
                }
                enemyIdx--;
            }
        }
    }

    /**
     * Tests spokes 0 to 7 against each active enemy, using the same counted walk as hitTestSpin.
     * The first spoke that touches an enemy damages it once per frame, slows or reverses the spin,
     * and shrinks the wheel.
     */
    private void hitTestWheel() {
        int reach = radiiOuter[0] * radiusScale / 100;
        int minY = centerY - reach;
        int maxY = centerY + reach;
        int minX = centerX - reach;
        int maxX = centerX + reach;
        int visited = 0;
        int count = game.playerCount;
        int enemyIdx = game.enemies.length - 1;
        while (visited != count) {
            Enemies enemy = game.enemies[enemyIdx];
            if (enemy.active) {
                visited++;
                int hit = 0;
                int seg = 0;
                while (seg != 8) {
                    if (enemy.contains(this.wheelX1[seg], this.wheelY1[seg])) {
                        hit = 1;
                    } else if (enemy.contains(this.wheelX3[seg], this.wheelY3[seg])) {
                        hit = 1;
                    } else if (enemy.contains(this.wheelX4[seg], this.wheelY4[seg])) {
                        hit = 1;
                    } else if (enemy.contains(this.wheelX2[seg], this.wheelY2[seg])) {
                        hit = 1;
                    }
                    // Each hit moves the spin 15 toward zero; hit now records whether the spin was
                    // forward before. From 40, hits give 25, then 10, then -5. Crossing zero with
                    // wheelFlip armed keeps the reversal at least 5 fast and disarms the flag.
                    if (hit != 0) {
                        enemy.takeHit();
                        if (!enemy.active) {
                            game.score += Enemies.scoreValues[enemy.type] * 10;
                        }
                        hit = 1;
                        if (this.spinSpeed < 0) {
                            hit = 0;
                            this.spinSpeed += 15;
                        } else {
                            this.spinSpeed -= 15;
                        }
                        if (this.spinSpeed < 0) {
                            if (hit != 0) {
                                if (this.wheelFlip) {
                                    if (this.spinSpeed > -5) {
                                        this.spinSpeed = -5;
                                    }
                                    this.wheelFlip = false;
                                } else {
                                    this.spinSpeed = 5;
                                }
                            }
                        } else if (hit == 0) {
                            if (this.wheelFlip) {
                                if (this.spinSpeed < 5) {
                                    this.spinSpeed = 5;
                                }
                                this.wheelFlip = false;
                            } else {
                                this.spinSpeed = -5;
                            }
                        }
                        this.radiusScale -= 6;
                        onWheelDamage();
                        break;
                    }
                    seg++;
                }
            }
            enemyIdx--;
        }
    }

    /**
     * A wheel hit takes 6 from 100, so the fifteenth hit leaves 10, which is below 15, and the
     * wheel ends there; shot hits take 3 each.
     */
    private void onWheelDamage() {
        flashing = true;
        if (radiusScale < 15) {
            mode = -1;
        }
    }

    /**
     * Modes 2 and 4 start the wheel or the arm effect and are the only values stored in mode. Any
     * other value becomes the shot pattern in weapon, with cooldown 1 so the next shot waits
     * one frame.
     */
    public void setMode(int newMode) {
        if (newMode == 2) {
            initWheel();
            mode = newMode;
        } else if (newMode == 4) {
            initSpin();
            mode = newMode;
        } else if (newMode == 1) {
            cooldown = 1;
            weapon = newMode;
        } else {
            cooldown = 1;
            weapon = newMode;
        }
    }

    /**
     * Returns the selected slot only after the ship's centre x has reached the slot's x; before
     * that it returns -1.
     */
    public int getTargetIndex() {
        if (centerX == targetX2) {
            return targetIndex;
        }
        return -1;
    }

    /**
     * One frame of ship logic. State 0 is normal play. State 1 is a timed return after state 3,
     * with healing and blinking. State 2 steps targetIndex among game.itemCount slots. State 3 is
     * the wait that explode() starts.
     */
    public void update() {
        int enemyIdx;
        int hit;
        boolean moved = false;
        // Only one pressed edge is handled per frame, in up, down, left, right order; the other
        // flags stay set until a later frame handles them.
        if (upPressed) {
            upPressed = false;
            marker.setSequence(16);
            // Holding up for 300 ms switches the marker to sequence 17; see the up-held step
            // below.
            markerSwitchAt = System.currentTimeMillis() + 300;
            if (velocityX == 0) {
                setAnimation(19);
            }
        } else if (downPressed) {
            downPressed = false;
            if (velocityX == 0) {
                setAnimation(13);
            }
        } else if (leftPressed) {
            leftPressed = false;
            if (!rightHeld) {
                setAnimation(14);
            }
        } else if (rightPressed) {
            rightPressed = false;
            if (!leftHeld) {
                setAnimation(15);
            }
        }
        if (upReleased) {
            upReleased = false;
            if (velocityX == 0) {
                setAnimation(19);
            }
        } else if (downReleased) {
            downReleased = false;
            if (velocityX == 0) {
                setAnimation(19);
            }
        } else if (leftReleased) {
            leftReleased = false;
            if (rightHeld) {
                setAnimation(20);
            } else {
                setAnimation(22);
            }
        } else if (rightReleased) {
            rightReleased = false;
            if (leftHeld) {
                setAnimation(21);
            } else {
                setAnimation(23);
            }
        }
        // In state 2, holding fire shoots only when the ship is centred on its slot, and returns
        // before any movement. Vertical keys do nothing in this state, so they are cleared.
        if (state == 2) {
            if (fireHeld) {
                if (centerX == targetX2) {
                    shoot();
                }
                return;
            }
            this.upHeld = false;
            this.downHeld = false;
        }
        if (state == 3) {
            resetInput();
            setAnimation(19);
        }
        if (leftHeld) {
            if (state == 2) {
                // Each press moves the slot cursor one step, because leftHeld is cleared right
                // away; at slot 0 the cursor stays.
                targetIndex--;
                if (targetIndex < 0) {
                    leftHeld = false;
                    targetIndex++;
                } else {
                    targetX2 = game.findSlotX(targetIndex);
                }
                leftHeld = false;
            } else {
                // Held left climbs -3, -9, -12, -14, so four frames cover 3 + 9 + 12 + 14 = 38 px.
                // A value outside that ladder restarts at -3.
                if (velocityX >= 0) {
                    velocityX = -3;
                } else if (!(velocityX == -3 || velocityX == -9 || velocityX == -12 || velocityX == -14)) {
                    velocityX = -3;
                } else if (velocityX != (-maxSpeed)) {
                    if (velocityX == -3) {
                        velocityX -= 6;
                    } else if (velocityX == -9) {
                        velocityX -= 3;
                    } else if (velocityX == -12) {
                        velocityX -= 2;
                    }
                }
                move(velocityX, 0);
                moved = true;
            }
        }
        if (rightHeld) {
            if (state == 2) {
                // Stops at the last slot, game.itemCount - 1.
                targetIndex++;
                if (targetIndex == game.itemCount) {
                    rightHeld = false;
                    targetIndex--;
                } else {
                    targetX2 = game.findSlotX(targetIndex);
                }
                rightHeld = false;
            } else {
                if (velocityX <= 0) {
                    velocityX = 3;
                } else if (!(velocityX == 3 || velocityX == 9 || velocityX == 12 || velocityX == 14)) {
                    velocityX = 3;
                } else if (velocityX != maxSpeed) {
                    if (velocityX == 3) {
                        velocityX += 6;
                    } else if (velocityX == 9) {
                        velocityX += 3;
                    } else if (velocityX == 12) {
                        velocityX += 2;
                    }
                }
                move(velocityX, 0);
                moved = true;
            }
        }
        if (upHeld) {
            // This ladder has no restart check, so a value outside it, such as -7 left by the
            // decay, is kept while up is held.
            if (velocityY >= 0) {
                velocityY = -3;
            } else if (velocityY != (-maxSpeed)) {
                if (velocityY == -3) {
                    velocityY -= 6;
                } else if (velocityY == -9) {
                    velocityY -= 3;
                } else if (velocityY == -12) {
                    velocityY -= 2;
                }
            }
            move(0, velocityY);
            moved = true;
            if (markerSwitchAt != -1 && markerSwitchAt < System.currentTimeMillis()) {
                marker.setSequence(17);
                markerSwitchAt = -1;
            }
        }
        if (downHeld) {
            if (velocityY <= 0) {
                velocityY = 3;
            } else if (velocityY != maxSpeed) {
                if (velocityY == 3) {
                    velocityY += 6;
                } else if (velocityY == 9) {
                    velocityY += 3;
                } else if (velocityY == 12) {
                    velocityY += 2;
                }
            }
            move(0, velocityY);
            moved = true;
            if (velocityX == 0 && ship.sequence != 13) {
                setAnimation(13);
            }
        }
        // With neither horizontal key held, speed drops by maxSpeed >> 1 = 7 per frame: 14 becomes
        // 7, moving 7 px that frame, then 0.
        if (!leftHeld && !rightHeld && velocityX != 0) {
            if (velocityX > 0) {
                velocityX -= (maxSpeed >> 1);
                if (velocityX < 0) {
                    velocityX = 0;
                }
            } else {
                velocityX += (maxSpeed >> 1);
                if (velocityX > 0) {
                    velocityX = 0;
                }
            }
            if (velocityX != 0) {
                move(velocityX, 0);
            }
        }
        if (!upHeld && !downHeld && velocityY != 0) {
            if (velocityY > 0) {
                velocityY -= (maxSpeed >> 1);
                if (velocityY < 0) {
                    velocityY = 0;
                }
            } else {
                velocityY += (maxSpeed >> 1);
                if (velocityY > 0) {
                    velocityY = 0;
                }
            }
            if (velocityY != 0) {
                move(0, velocityY);
            }
        }
        // Counts down before shooting, so a cooldown of n allows a shot on frame n + 1; see shoot.
        if (cooldown >= 0) {
            cooldown--;
        }
        // Firing rule: with controlMode 0 the ship fires on every frame the cooldown allows; with 1,
        // only on frames with key movement; with anything else, only while fire is held.
        if (!locked && state != 2 && state != 3) {
            if (game.controlMode == 0) {
                shoot();
            } else if (game.controlMode == 1) {
                if (moved) {
                    shoot();
                }
            } else if (this.fireHeld) {
                shoot();
            }
        }
        // Normal play: first pickups, then the active effect's hit test and update, then enemy
        // contact. In screenState 0 the simpler full-array scan is used.
        if (this.state == 0) {
            checkCollisions();
            if (this.mode == 4) {
                hitTestSpin();
                updateSpin();
            } else if (this.mode == 2) {
                hitTestWheel();
                updateWheel();
            }
            if (game.screenState == 0) {
                hit = findHitEnemyCheap();
            } else {
                hit = findHitEnemy();
            }
            if (hit != -1) {
                if (game.screenState == 0) {
                    // Once allEnemiesDone is set, only the enemy at bossIndex counts. Hitting it
                    // lowers bossHealth by 3 and sets hitFlag on every enemy marked done.
                    if (game.allEnemiesDone) {
                        if (hit == game.bossIndex) {
                            game.bossHealth -= 3;
                            int idx = 0;
                            while (idx != game.enemyTypes.length) {
                                if (game.enemyDone[idx]) {
                                    game.enemies[idx].hitFlag = true;
                                }
                                idx++;
                            }
                        }
                    } else if (!game.enemyDone[hit]) {
                        game.enemies[hit].takeHit();
                        if (game.enemies[hit].health < 1) {
                            game.spawnEffect(24, game.enemies[hit].posX, game.enemies[hit].baseY);
                            enemyIdx = 0;
                            while (enemyIdx != game.enemyMoves.length) {
                                game.enemyMoves[enemyIdx][hit] = -1;
                                enemyIdx++;
                            }
                        }
                        game.enemies[hit].health = 100;
                    }
                    // Contact also damages the ship; if damageShip returns true, explode() sends it
                    // to state 3.
                    if (game.damageShip(15)) {
                        explode();
                    }
                } else {
                    // In other screen states the enemy takes a hit, and the ship loses 20 against
                    // a big enemy or 10 otherwise.
                    game.enemies[hit].takeHit();
                    if (game.enemies[hit].isBig()) {
                        if (game.damageShip(20)) {
                            explode();
                        }
                    } else if (game.damageShip(10)) {
                        explode();
                    }
                }
            }
        }
        if (this.state == 3) {
            // While screenState is 7 the wait does not end.
            if (game.screenState == 7) {
                return;
            }
            // After the wait set in explode(), the ship returns centred, in state 1 for 4000 ms with
            // counter 4.
            if (System.currentTimeMillis() > this.stateUntil) {
                setState(1);
                this.counter = 4;
                this.stateUntil = System.currentTimeMillis() + 4000;
                game.loseLife();
                centerOnScreen();
            }
        }
        // The state 1 return heals 6 per frame up to 100. Only pickups are checked, not enemy
        // contact, and any effect keeps running until stateUntil passes.
        if (this.state == 1) {
            checkCollisions();
            game.shipHealth += 6;
            if (game.shipHealth > 100) {
                game.shipHealth = 100;
            }
            this.counter--;
            if (this.counter < 0) {
                this.counter = 3;
            }
            if (System.currentTimeMillis() > this.stateUntil) {
                setState(0);
            } else if (this.mode == 4) {
                hitTestSpin();
                updateSpin();
            } else if (this.mode == 2) {
                hitTestWheel();
                updateWheel();
            }
        }
        // Slot selection moves the centre toward targetX2 and targetY2 by at most maxSpeed per
        // axis; for example, 30 px away takes steps of 14, 14 and 2.
        if (this.state == 2) {
            int dist;
            if (this.targetX2 > this.centerX) {
                dist = this.targetX2 - this.centerX;
                if (dist < this.maxSpeed) {
                    move(dist, 0);
                } else {
                    move(this.maxSpeed, 0);
                }
            } else if (this.targetX2 < this.centerX) {
                dist = this.targetX2 - this.centerX;
                if (dist > (-this.maxSpeed)) {
                    move(dist, 0);
                } else {
                    move(-this.maxSpeed, 0);
                }
            }
            if (this.targetY2 > this.centerY) {
                dist = this.targetY2 - this.centerY;
                if (dist < this.maxSpeed) {
                    move(0, dist);
                } else {
                    move(0, this.maxSpeed);
                }
            } else if (this.targetY2 < this.centerY) {
                dist = this.targetY2 - this.centerY;
                if (dist > (-this.maxSpeed)) {
                    move(0, dist);
                } else {
                    move(0, -this.maxSpeed);
                }
            }
        }
    }

    /**
     * setMode(3) puts the weapon back to 3, and mode is then forced to -1 to end any effect.
     * setState(3) comes last, and update moves to state 1 once the 2000 ms wait has passed.
     */
    public void explode() {
        game.spawnEffect(24, this.centerX, this.centerY);
        this.stateUntil = System.currentTimeMillis() + 2000;
        setMode(3);
        this.mode = -1;
        game.playMusic(1);
        setState(3);
    }

    /**
     * Applies pickups whose box touches one of the ship's probe points, and removes them. The walk
     * runs from the end and stops after pickupCount active slots, so pickupCount must match the
     * active slots. pickupHalfWidths and pickupHalfHeights are half sizes indexed by the type
     * byte.
     */
    private void checkCollisions() {
        if (game.pickupCount > 0) {
            int remaining = game.pickupCount;
            int i = game.pickupTypes.length - 1;
            while (i > -1) {
                if (game.pickupTypes[i] != -1) {
                    byte t = game.pickupTypes[i];
                    int x1 = game.pickupX[i] - game.pickupHalfWidths[t];
                    int x2 = game.pickupX[i] + game.pickupHalfWidths[t];
                    if (overlapsBox(x1, game.pickupY[i] - game.pickupHalfHeights[t], x2, game.pickupY[i] + game.pickupHalfHeights[t])) {
                        // Pickup types 1 and 2 start the wheel and the sweep. Type 4 heals 40
                        // through a negative damageShip. Types 5, 0 and 3 select weapons 1, 3 and
                        // 0.
                        if (t == 1) {
                            setMode(2);
                        } else if (t == 2) {
                            setMode(4);
                        } else if (t == 4) {
                            game.damageShip(-40);
                            game.pulseTime = System.currentTimeMillis() + 1750;
                        } else if (t == 5) {
                            setMode(1);
                        } else if (t == 0) {
                            setMode(3);
                        } else if (t == 3) {
                            setMode(0);
                        }
                        game.pickupTypes[i] = -1;
                        game.pickupCount--;
                    }
                    // remaining counts visited active slots, collected or not, so the loop ends
                    // after the last active slot instead of scanning the whole array.
                    remaining--;
                    if (remaining < 1) {
                        return;
                    }
                }
                i--;
            }
        }
    }

    /**
     * True as soon as one probe point lies inside the inclusive box, testing from probe 12 down;
     * hitIndex records that probe.
     */
    public boolean overlapsBox(int x1, int y1, int x2, int y2) {
        for (int idx = hitDx.length - 1; idx > -1; idx--) {
            int y = top + hitDy[idx];
            if (y >= y1 && y <= y2) {
                int x = left + hitDx[idx];
                if (x >= x1 && x <= x2) {
                    hitIndex = idx;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Cheap bounding-box rejection first, then the collisionMask lookup for points inside the box.
     */
    public boolean containsPoint(int x, int y) {
        if (y < top || y > bottom || x < left || x > right) {
            return false;
        }
        return isSolidAt(x, y);
    }

    /**
     * Returns the index of the first alive enemy containing a probe point, or -1. A hit sets
     * hitFlash for one paint and sets game.pulseTime 1750 ms ahead.
     */
    public int findHitEnemy() {
        if (!isIdle()) {
            int idx = hitDx.length - 1;
            // Probes form the outer loop and enemies the inner one, so the result is the first
            // probe from 12 down that touches any active enemy. Among enemies, the highest index
            // wins.
            while (idx > -1) {
                byte dx = hitDx[idx];
                byte dy = hitDy[idx];
                int count = 0;
                int playerCount = game.playerCount;
                int enemyIdx = game.enemies.length - 1;
                while (enemyIdx > -1 && count != playerCount) {
                    Enemies enemy = game.enemies[enemyIdx];
                    if (enemy.active) {
                        count++;
                        if (enemy.contains(this.left + dx, this.top + dy)) {
                            hitIndex = idx;
                            hitFlash = true;
                            game.pulseTime = System.currentTimeMillis() + 1750;
                            return enemyIdx;
                        }
                    }
                    enemyIdx--;
                }
                idx--;
            }
        }
        return -1;
    }

    /**
     * Like findHitEnemy, but it scans every slot from 0 to enemyTypes.length - 1 with no active
     * check, so the lowest touching index is returned.
     */
    public int findHitEnemyCheap() {
        if (!isIdle()) {
            int idx = hitDx.length - 1;
            while (idx > -1) {
                byte dx = hitDx[idx];
                byte dy = hitDy[idx];
                int enemyIdx = 0;
                while (enemyIdx != game.enemyTypes.length) {
                    if (game.enemies[enemyIdx].contains(this.left + dx, this.top + dy)) {
                        hitIndex = idx;
                        hitFlash = true;
                        game.pulseTime = System.currentTimeMillis() + 1750;
                        return enemyIdx;
                    }
                    enemyIdx++;
                }
                idx--;
            }
        }
        return -1;
    }

    /**
     * Emits the pattern for weapon once the cooldown has run out. update decrements cooldown
     * before calling here, and a shot needs it below 0. A cooldown of n therefore gives one shot
     * every n + 1 frames: 2 means every third frame, 0 every frame. Holding up slows the rate;
     * holding down raises it.
     */
    private void shoot() {
        // The centre x is taken before the early return; the shots are placed relative to it and
        // to top.
        int cx = this.centerX;
        if (cooldown >= 0 || locked) {
            return;
        }
        // Weapon 0 fires at a normal cooldown of 2 (every third frame), 4 with up held (every
        // fifth) and 1 with down held (every second).
        if (this.weapon == 0) {
            game.addShot(5, cx - 5, this.top + 19);
            game.addShot(6, cx, this.top + 8);
            game.addShot(7, cx + 5, this.top + 19);
            if (upHeld) {
                this.cooldown = 4;
            } else if (downHeld) {
                this.cooldown = 1;
            } else {
                this.cooldown = 2;
            }
        } else if (this.weapon == 3) {
            game.addShot(8, cx - 5, this.top + 18);
            game.addShot(8, cx + 5, this.top + 18);
            if (upHeld) {
                this.cooldown = 3;
            } else if (downHeld) {
                this.cooldown = 0;
            } else {
                this.cooldown = 1;
            }
        } else if (this.weapon == 1) {
            // The branches split the values 0 to 12 into five shots offset -2 to +2 px. The centre
            // shot takes five of the thirteen values, the ±1 shots three each and the outer ones
            // one each.
            int bullet = GameScreen.randomInt(13);
            if (bullet == 0) {
                game.addShot(0, cx - 2, this.top - 6);
            } else if (bullet > 0 && bullet < 4) {
                game.addShot(1, cx - 1, this.top - 6);
            } else if (bullet > 3 && bullet < 9) {
                game.addShot(2, cx, this.top - 6);
            } else if (bullet > 8 && bullet < 12) {
                game.addShot(3, cx + 1, this.top - 6);
            } else if (bullet == 12) {
                game.addShot(4, cx + 2, this.top - 6);
            }
            if (upHeld) {
                this.cooldown = 2;
            } else if (downHeld) {
                this.cooldown = 0;
            } else {
                this.cooldown = 1;
            }
        }
    }

    /**
     * Advances the ship animation, and the marker's only while up is held, matching when paintHud
     * draws it.
     */
    public void refresh() {
        ship.advance();
        if (upHeld) {
            marker.advance();
        }
    }

    /**
     * (x, y) is the desired centre; for example, x 60 gives left 48, right 73 and centerX 60,
     * since halfWidth is 12 and width 25.
     */
    public void setPosition(int x, int y) {
        this.left = x - this.halfWidth;
        this.top = y - this.halfHeight;
        this.right = this.left + this.width;
        this.bottom = this.top + this.height;
        this.centerX = this.left + this.halfWidth;
        this.centerY = this.top + this.halfHeight;
    }

    /**
     * Only the axis and side being moved toward are clamped. Vertically, top stays at 0 or more
     * and the bottom stays 18 px above the screen's bottom edge. Horizontally, the box is allowed
     * about 2 px past either side. Hitting a limit zeroes that axis's velocity, and hitting the
     * bottom also releases downHeld.
     */
    public void move(int dx, int dy) {
        if (dx != 0 || dy != 0) {
            this.left += dx;
            this.top += dy;
            if (dy > 0) {
                if (this.top + this.height > game.screenHeight - 18) {
                    this.top = (game.screenHeight - 18) - this.height;
                    this.velocityY = 0;
                    this.downHeld = false;
                }
            } else if (dy < 0 && this.top < 0) {
                this.top = 0;
                this.velocityY = 0;
            }
            if (dx > 0) {
                if (this.left + this.width + 2 > game.screenWidth) {
                    this.left = (game.screenWidth + 2) - this.width;
                    this.velocityX = 0;
                }
            } else if (dx < 0 && this.left + 2 < 0) {
                this.left = -2;
                this.velocityX = 0;
            }
            // Derived edges and centre are refreshed only when something moved.
            this.right = this.left + this.width;
            this.bottom = this.top + this.height;
            this.centerX = this.left + this.halfWidth;
            this.centerY = this.top + this.halfHeight;
        }
    }

    public boolean moveToTarget() {
        return moveTowards(this.targetX, this.targetY);
    }

    /**
     * Steps left and top toward (x, y) by at most maxSpeed per axis. It returns true only when
     * already there on entry, so arrival is reported on the call after the last step: from 0 to 30
     * the calls step 14, 14 and 2, and the fourth returns true.
     */
    public boolean moveTowards(int x, int y) {
        int stepX = 0;
        int stepY = 0;
        if (this.top == y && this.left == x) {
            return true;
        }
        int diffY = y - this.top;
        if (diffY > 0) {
            if (diffY > this.maxSpeed) {
                stepY = this.maxSpeed;
            } else {
                stepY = diffY;
            }
        } else if (diffY < 0) {
            if (diffY < (-this.maxSpeed)) {
                stepY = -this.maxSpeed;
            } else {
                stepY = diffY;
            }
        }
        int diffX = x - this.left;
        if (diffX > 0) {
            if (diffX > this.maxSpeed) {
                stepX = this.maxSpeed;
            } else {
                stepX = diffX;
            }
        } else if (diffX < 0) {
            if (diffX < (-this.maxSpeed)) {
                stepX = -this.maxSpeed;
            } else {
                stepX = diffX;
            }
        }
        move(stepX, stepY);
        return false;
    }

    /**
     * Centre at half the width and five sevenths of the height; for example, 176 by 208 gives (88,
     * 148) after integer division.
     */
    public void centerOnScreen() {
        setPosition(game.screenWidth / 2, (game.screenHeight * 5) / 7);
    }

    /**
     * The slot's y is fixed 36 px above the screen's bottom edge; x comes from game.findSlotX.
     */
    public void setTarget(int index) {
        this.targetX2 = game.findSlotX(index);
        this.targetY2 = game.screenHeight - 36;
        this.targetIndex = index;
    }

    /**
     * Keys 5, pound, star and code -5 set fire. Other digits outside the active layout are
     * ignored, and any other key goes through game.getGameAction. One key sets at most one
     * direction, both as held and as a pressed edge.
     */
    public void onKeyDown(int key) {
        if (paused) return;
        if (key == Canvas.KEY_NUM5 || key == Canvas.KEY_POUND ||
                key == Canvas.KEY_STAR || key == -5) {
            fireHeld = true;
            return;
        }

        boolean up = false;
        boolean down = false;
        boolean left = false;
        boolean right = false;
        boolean tryGa = false;

        // Earlier unhandled pressed edges are dropped, so only the latest press is seen by update.
        upPressed = false;
        downPressed = false;
        leftPressed = false;
        rightPressed = false;

        if (numpadMode == 1) {
            // Alternative layout: 1/4/8/9
            if (key == Canvas.KEY_NUM1) {
                up = true;
            } else if (key == Canvas.KEY_NUM4) {
                down = true;
            } else if (key == Canvas.KEY_NUM8) {
                left = true;
            } else if (key == Canvas.KEY_NUM9) {
                right = true;
            } else if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
                return;
            } else {
                tryGa = true;
            }
        } else {
            // Default layout: 2/3/6/7
            if (key == Canvas.KEY_NUM2) {
                up = true;
            } else if (key == Canvas.KEY_NUM3) {
                down = true;
            } else if (key == Canvas.KEY_NUM6) {
                left = true;
            } else if (key == Canvas.KEY_NUM7) {
                right = true;
            } else if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
                return;
            } else {
                tryGa = true;
            }
        }

        if (tryGa) {
            int ga = game.getGameAction(key);
            if (ga == Canvas.UP) {
                up = true;
            } else if (ga == Canvas.DOWN) {
                down = true;
            } else if (ga == Canvas.LEFT) {
                left = true;
            } else if (ga == Canvas.RIGHT) {
                right = true;
            } else {
                return;
            }
        }

        if (up) {
            upHeld = true;
            upPressed = true;
        } else if (down) {
            downHeld = true;
            downPressed = true;
        } else if (left) {
            leftHeld = true;
            leftPressed = true;
        } else if (right) {
            rightHeld = true;
            rightPressed = true;
        }
    }

    /**
     * Mirrors onKeyDown with the same key mapping: it clears the held flag and sets a released
     * edge, which update uses to pick the settling animation.
     */
    public void onKeyUp(int key) {
        if (paused) return;
        if (key == Canvas.KEY_NUM5 || key == Canvas.KEY_POUND ||
                key == Canvas.KEY_STAR || key == -5) {
            fireHeld = false;
            return;
        }

        boolean up = false;
        boolean down = false;
        boolean left = false;
        boolean right = false;
        boolean tryGa = false;

        upReleased = false;
        downReleased = false;
        leftReleased = false;
        rightReleased = false;

        if (numpadMode == 1) {
            // Alternative layout: 1/4/8/9
            if (key == Canvas.KEY_NUM1) {
                up = true;
            } else if (key == Canvas.KEY_NUM4) {
                down = true;
            } else if (key == Canvas.KEY_NUM8) {
                left = true;
            } else if (key == Canvas.KEY_NUM9) {
                right = true;
            } else if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
                return;
            } else {
                tryGa = true;
            }
        } else {
            // Default layout: 2/3/6/7
            if (key == Canvas.KEY_NUM2) {
                up = true;
            } else if (key == Canvas.KEY_NUM3) {
                down = true;
            } else if (key == Canvas.KEY_NUM6) {
                left = true;
            } else if (key == Canvas.KEY_NUM7) {
                right = true;
            } else if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
                return;
            } else {
                tryGa = true;
            }
        }

        if (tryGa) {
            int ga = game.getGameAction(key);
            if (ga == Canvas.UP) {
                up = true;
            } else if (ga == Canvas.DOWN) {
                down = true;
            } else if (ga == Canvas.LEFT) {
                left = true;
            } else if (ga == Canvas.RIGHT) {
                right = true;
            } else {
                return;
            }
        }

        if (up) {
            upHeld = false;
            upReleased = true;
        } else if (down) {
            downHeld = false;
            downReleased = true;
        } else if (left) {
            leftHeld = false;
            leftReleased = true;
        } else if (right) {
            rightHeld = false;
            rightReleased = true;
        }
    }

    public void setAnimation(int seq) {
        ship.setSequence(seq);
    }

    /**
     * State 3 draws nothing. State 1 draws the ship on two of every four frames, without the
     * marker, plus any active effect. Other states draw the ship and marker, and outside state 2
     * also the effect. In those states the sweep is drawn only after its first update.
     */
    public void paint(Graphics g) {
        ship.x = this.centerX;
        ship.y = this.top;
        if (this.state == 1) {
            if (this.counter < 2) {
                ship.paint(g);
            }
            if (this.mode == 2) {
                paintWheel(g);
                return;
            } else if (this.mode == 4) {
                paintTrail(g);
                return;
            }
        } else if (this.state != 3) {
            // hitFlash lasts one paint: the ship is drawn once with Sprite.drawSpecial, then
            // the flag is cleared.
            if (this.hitFlash) {
                Sprite.drawSpecial = true;
                paintHud(g);
                Sprite.drawSpecial = false;
                this.hitFlash = false;
            } else {
                paintHud(g);
            }
            if (this.state != 2) {
                if (this.mode == 2) {
                    paintWheel(g);
                } else if (this.mode == 4 && this.activeSegment != -1) {
                    paintTrail(g);
                }
            }
        }
    }

    /**
     * The marker is drawn only while up is held, at a fixed offset from the ship's corner.
     */
    private void paintHud(Graphics g) {
        ship.paint(g);
        if (upHeld) marker.paintAt(g, this.left + 2, this.top + 10);
    }

    /**
     * Each spoke is drawn twice: once as itself and once as its reflection through the centre.
     */
    private void paintWheel(Graphics g) {
        g.setColor(255, 255, 0);
        if (this.flashing) {
            this.flashing = false;
            g.setColor(255, 255, 200);
        }
        for (int i = 0; i != this.wheelX2.length; i++) {
            g.drawLine(this.wheelX2[i], this.wheelY2[i], this.wheelX1[i], this.wheelY1[i]);
            g.drawLine(this.wheelX4[i], this.wheelY4[i], this.wheelX3[i], this.wheelY3[i]);
        }
    }

    /**
     * While the sweep grows, only segments activeSegment down to 0 are drawn; after that all
     * eleven are. Each segment is drawn as four lines: two trails and their mirrors.
     */
    private void paintTrail(Graphics g) {
        g.setColor(this.colorR, this.colorG, this.colorB);
        int segment = this.trailX1.length - 1;
        if (this.activeSegment > -1 && this.activeSegment < this.trailX1.length) {
            segment = this.activeSegment;
        }
        for (int seg = segment; seg > -1; seg--) {
            g.drawLine(this.trailX1[seg], this.trailY1[seg], this.trailX2[seg], this.trailY2[seg]);
            g.drawLine(this.trailX3[seg], this.trailY3[seg], this.trailX4[seg], this.trailY4[seg]);
            g.drawLine(this.mirrorX1[seg], this.mirrorY1[seg], this.mirrorX2[seg], this.mirrorY2[seg]);
            g.drawLine(this.mirrorX3[seg], this.mirrorY3[seg], this.mirrorX4[seg], this.mirrorY4[seg]);
        }
    }

    /**
     * Keeps only the first grid from the file; the gc calls around the read try to free heap
     * before and after loading.
     */
    public static void loadData() {
        System.gc();
        collisionMask = GameScreen.readBooleanGrid("data_player.cpd")[0];
        System.gc();
    }

    // Looks up the point in the player's collision mask
    private boolean isSolidAt(int x, int y) {
        // For y one below top and x at left plus 2, row is 0 and the index is 2. For y three below
        // top, row is 2 and the index is 2 * 25 - 1 + 2 = 51. Indexes outside the mask count as
        // empty.
        int row = (y - this.top) - 1;
        if (row < 0) row = 0;
        int col = x - this.left;
        int index = (row * this.width);
        if (index > 0) {
            index--;
        }
        index += col;
        if (index < 0 || index >= collisionMask.length) {
            return false;
        }
        if (collisionMask[index]) {
            return true;
        }
        return false;
    }

}
