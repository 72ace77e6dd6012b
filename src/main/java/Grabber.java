/*
 * Controls the player's paddle in fixed-point coordinates, 256 units per pixel: it accelerates, is
 * held between walls at 2304 and 30464, carries a grabbed ball, fires lasers that alternate sides
 * and starts a magnet pulse. Each frame update() moves the paddle and advances the laser slots and
 * magnet timer, which live in static fields shared with GameCanvas. Ball state is read and written
 * through GameCanvas arrays indexed by ball number. setFlags() ORs in power-up bits and picks the
 * sprite frame. render() draws the paddle as two sprite halves, the second mirrored, and then the
 * lasers.
 */
import javax.microedition.lcdui.Graphics;

public final class Grabber {
    // =============================================
    //  Fields
    // =============================================

    public int velocity;

    /**
     * Advanced only by render while bit 1024 blinks the paddle in screen state 5.
     */
    public int frameCounter;

    /**
     * Index into the GameCanvas ball arrays of the ball held on the paddle, or -1 when none is
     * held.
     */
    public int grabbedIndex;

    /**
     * Cycles through 0..5 to throttle move().
     */
    public int stateCounter;

    /** index into GameCanvas.paddleWidths */
    public int level = 2;

    /** set when a laser is fired; starts the recoil offset on the next render */
    public boolean recoilStarted;

    /**
     * Pixel offset, shifted to fixed point and subtracted from y on each render; fireLaser sets it
     * to -3 and each render adds recoilStep.
     */
    public int recoilOffset;

    public int recoilStep;

    /**
     * Four laser slots per side in fixed point; a Y of -1 marks a free slot and a positive Y a
     * beam in flight.
     */
    public static int[] leftLaserX = new int[4];

    public static int[] leftLaserY = new int[4];

    public static int[] rightLaserX = new int[4];

    public static int[] rightLaserY = new int[4];

    /**
     * Set to 10 by fireLaser and counted down by updateLasers; balls are steered only on the
     * update where it equals 10.
     */
    public static int magnetTimer;

    /**
     * Toggled on every shot so that successive beams leave from alternate sides.
     */
    public static boolean lastShotLeft = false;

    /**
     * Time in milliseconds of the last shot; a new shot needs more than 200 ms after it.
     */
    public static long lastLaserShot = 0L;

    public static boolean magnetOn;

    public static boolean magnetFired;

    /**
     * Centre of the paddle in fixed point, as getLeft and getRight show.
     */
    public int x;

    public int y;

    /**
     * Width in fixed point, recomputed from the level in update and setFlags.
     */
    public int w;

    /**
     * Bit 2 raises the sprite frame by 10 and lifts a held ball 3 px, bit 8 enables lasers, bit 16
     * enables the magnet and bit 1024 makes the paddle blink.
     */
    public int flags;

    public int frame;

    /** sprite animation frames indexed by type+level */
    public static Sprite sprite;

    // =============================================
    //  Constructor
    // =============================================

    public Grabber() {
        // Starts at pixel (64, 116) with no velocity and no held ball.
        this.x = 16384;
        this.y = 29696;
        this.frame = 2;
        this.w = GameCanvas.paddleWidths[this.level] << 8;
        this.frameCounter = 0;
        this.grabbedIndex = -1;
    }

    // =============================================
    //  Movement
    // =============================================

    public final void move(boolean dir) {
        // skip two calls after every three moves
        if (this.stateCounter >= 3 && this.stateCounter < 5) {
            this.stateCounter++;
            return;
        }
        // The reset happens on a call that goes on to move, so from then on each cycle is three
        // moves followed by two skipped calls.
        if (this.stateCounter == 5)
            this.stateCounter = 0;

        // Wider paddles get a lower top speed; a width of 32 gives 2304 - 320 = 1984 units, about
        // 7.75 px per call.
        int maxSpeed = 2304 - GameCanvas.paddleWidths[this.level] * 10;
        if (dir) {
            // Speed is added to the magnitude, so reversing keeps the built-up speed: a velocity
            // of -1000 becomes +1640.
            this.velocity = (this.velocity < 0 ? -this.velocity : this.velocity) + 640;
            if (this.velocity > maxSpeed)
                this.velocity = maxSpeed;
        } else {
            this.velocity = -((this.velocity > 0 ? this.velocity : -this.velocity) + 640);
            if (this.velocity < -maxSpeed)
                this.velocity = -maxSpeed;
        }

        this.stateCounter++;
    }

    // =============================================
    //  Release ball
    // =============================================

    public final void release() {
        // Must only run while a ball is held; with -1 the array access throws
        // ArrayIndexOutOfBoundsException.
        GameCanvas.ballVelY[this.grabbedIndex] = GameCanvas.ballSpeed[this.grabbedIndex];
        // Horizontal speed grows with the hit offset: an offset of 2048 on a 8192-wide paddle at
        // speed 1000 gives 2*2048*1000/8192 = 500.
        GameCanvas.reflectBall(this.grabbedIndex,
                (GameCanvas.ballPosX[this.grabbedIndex] - this.x) * 2 * GameCanvas.ballSpeed[this.grabbedIndex]
                        / this.w,
                true);
        this.grabbedIndex = -1;
        GameCanvas.playSound(-1, 1);
    }

    // =============================================
    //  Update
    // =============================================

    public final void update() {
        // hold grabbed ball in place
        if (this.grabbedIndex >= 0) {
            // While held, ballVelX stores the ball's offset from the paddle centre, not a
            // velocity; these two checks keep the ball inside the walls.
            if (this.x + GameCanvas.ballVelX[this.grabbedIndex] + GameCanvas.ballHalf[this.grabbedIndex]
                    >= 30464)
                GameCanvas.ballVelX[this.grabbedIndex] = 30464 - this.x
                        - GameCanvas.ballHalf[this.grabbedIndex] - 256;
            if (this.x + GameCanvas.ballVelX[this.grabbedIndex] - GameCanvas.ballHalf[this.grabbedIndex]
                    < 2304)
                GameCanvas.ballVelX[this.grabbedIndex] = 2304 - this.x
                        + GameCanvas.ballHalf[this.grabbedIndex];

            GameCanvas.ballPosX[this.grabbedIndex] = this.x + GameCanvas.ballVelX[this.grabbedIndex];
            // Rests the ball on top of the paddle, 2 px below its top edge minus its half size.
            GameCanvas.ballPosY[this.grabbedIndex] = this.y - GameCanvas.ballHalf[this.grabbedIndex] + 512;
            if ((this.flags & 2) != 0)
                GameCanvas.ballPosY[this.grabbedIndex] -= 768;
        }

        this.w = GameCanvas.paddleWidths[this.level] << 8;
        this.x += this.velocity;

        clampToWalls();

        // Without a held key the paddle stops dead, so move() only builds speed while keys are
        // down.
        if (GameCanvas.heldKeys == 0 && this.velocity != 0)
            this.velocity = 0;

        updateLasers();
    }

    public final void clampToWalls() {
        // Touching a wall puts the paddle 1 px (256 units) back inside and kills its speed.
        if (this.x - this.w / 2 <= 2304) {
            this.x = this.w / 2 + 2304 + 256;
            this.velocity = 0;
        }
        if (this.x + this.w / 2 >= 30464) {
            this.x = 30464 - this.w / 2 - 256;
            this.velocity = 0;
        }
    }

    private static void updateLasers() {
        // when the timer has just been started, aim every active ball at the paddle
        if (magnetTimer == 10) {
            // Each active ball keeps its speed but is turned toward the paddle; with exact roots,
            // dx=3000, dy=4000 and speed 1000 give a velocity of (600, 800).
            for (int i = 0; i < 6; i++) {
                if (GameCanvas.ballActive[i]) {
                    int dx = GameCanvas.paddle.x - GameCanvas.ballPosX[i];
                    int dy = GameCanvas.paddle.y - GameCanvas.ballPosY[i];
                    int dist1 = GameCanvas.sqrtApprox(dx * dx + dy * dy);
                    int dist2 = GameCanvas.sqrtApprox(
                            GameCanvas.ballVelX[i] * GameCanvas.ballVelX[i]
                          + GameCanvas.ballVelY[i] * GameCanvas.ballVelY[i]);
                    // A ball exactly at the paddle centre has no direction and would divide by
                    // zero.
                    if (dist1 == 0)
                        continue;
                    GameCanvas.ballVelX[i] = dx * dist2 / dist1;
                    GameCanvas.ballVelY[i] = dy * dist2 / dist1;
                }
            }
        }
        if (magnetTimer > 0)
            magnetTimer--;
        for (int i = 0; i < 4; i++) {
            // left laser
            updateLaser(leftLaserX, leftLaserY, i);
            // right laser
            updateLaser(rightLaserX, rightLaserY, i);
        }
    }

    // =============================================
    //  Draw
    // =============================================

    private void drawLasers(Graphics g) {
        if ((this.flags & 8) != 0) {
            for (int i = 0; i < 4; i++) {
                // Beams are drawn only below 12 px, each as a 3 px wide, 6 px tall bar with a
                // yellow core and red edges.
                if (leftLaserY[i] > 0 && leftLaserY[i] >> 8 > 12) {
                    g.setColor(255, 255, 0);
                    g.drawLine(leftLaserX[i] >> 8, leftLaserY[i] >> 8, leftLaserX[i] >> 8,
                            (leftLaserY[i] >> 8) + 5);
                    g.setColor(255, 0, 0);
                    g.drawLine(1 + (leftLaserX[i] >> 8), leftLaserY[i] >> 8, 1 + (leftLaserX[i] >> 8),
                            (leftLaserY[i] >> 8) + 5);
                    g.drawLine(-1 + (leftLaserX[i] >> 8), leftLaserY[i] >> 8, -1 + (leftLaserX[i] >> 8),
                            (leftLaserY[i] >> 8) + 5);
                }
                if (rightLaserY[i] > 0 && rightLaserY[i] >> 8 > 12) {
                    g.setColor(255, 255, 0);
                    g.drawLine(rightLaserX[i] >> 8, rightLaserY[i] >> 8, rightLaserX[i] >> 8,
                            (rightLaserY[i] >> 8) + 5);
                    g.setColor(255, 0, 0);
                    g.drawLine(1 + (rightLaserX[i] >> 8), rightLaserY[i] >> 8, 1 + (rightLaserX[i] >> 8),
                            (rightLaserY[i] >> 8) + 5);
                    g.drawLine(-1 + (rightLaserX[i] >> 8), rightLaserY[i] >> 8, -1 + (rightLaserX[i] >> 8),
                            (rightLaserY[i] >> 8) + 5);
                }
            }
        }
    }

    // =============================================
    //  Laser
    // =============================================

    public final void fireLaser() {
        if ((this.flags & 8) != 0) {
            for (int i = 0; i < 4; i++) {
                // A slot is free only when both sides are -1; each shot launches one side, and the
                // loop returns after the first free slot.
                if (leftLaserY[i] == -1 && rightLaserY[i] == -1
                        && System.currentTimeMillis() - lastLaserShot > 200L) {
                    GameCanvas.playSound(-1, 1);
                    lastLaserShot = System.currentTimeMillis();
                    int left = (this.x >> 8) - GameCanvas.paddleWidths[this.level] / 2;
                    int right = (this.x >> 8) + GameCanvas.paddleWidths[this.level] / 2;
                    // The addition binds before the shift, so this stores (left + 5) << 8: the
                    // left beam is 5 px inside the left edge and the right beam 7 px inside the
                    // right edge.
                    leftLaserX[i] = left + 5 << 8;
                    rightLaserX[i] = right - 7 << 8;
                    lastShotLeft = !lastShotLeft;
                    leftLaserY[i] = -1;
                    rightLaserY[i] = -1;
                    // The beam starts 6 px above the paddle's y.
                    if (lastShotLeft)
                        leftLaserY[i] = this.y - 1536;
                    else
                        rightLaserY[i] = this.y - 1536;
                    this.recoilStarted = true;
                    this.recoilOffset = -3;
                    return;
                }
            }
        }
        // Reached when no laser fired, whether bit 8 is clear, every slot is busy or the 200 ms
        // cooldown is running; the magnet only restarts after its timer reaches 0.
        if ((this.flags & 16) != 0 && magnetTimer == 0) {
            if ((this.flags & 2) != 0 && this.grabbedIndex >= 0)
                return;
            magnetTimer = 10;
        }
    }

    // =============================================
    //  Setup
    // =============================================

    public final void setFlags(int f) {
        // The value 512 empties every laser slot.
        if (f == 512) {
            for (int i = 0; i < 4; i++) {
                leftLaserY[i] = -1;
                rightLaserY[i] = -1;
            }
        }
        this.w = GameCanvas.paddleWidths[this.level] << 8;
        // Bits are only ever added here, never cleared.
        this.flags |= f;
        // Frame is 2, plus 10 for bit 2, plus 5 for bit 8, plus level minus 2; both bits at level
        // 3 give 18.
        this.frame = 2;
        if ((this.flags & 2) != 0)
            this.frame += 10;
        if ((this.flags & 8) != 0)
            this.frame += 5;
        this.frame += this.level - 2;
    }

    // =============================================
    //  Draw
    // =============================================

    public final void render(Graphics g, boolean boss) {
        // blink while flag 1024 is set
        if (GameCanvas.screenState == 5 && (this.flags & 1024) != 0) {
            this.frameCounter++;
            // The blink cycle is 104 renders: 0-11 flicker every 3 renders, 12-51 hidden, 52-63
            // flicker, 64-103 shown.
            if (this.frameCounter % 104 < 12) {
                if (this.frameCounter % 6 < 3)
                    return;
            } else if (this.frameCounter % 104 < 52) {
                return;
            } else if (this.frameCounter % 104 < 64) {
                if (this.frameCounter % 6 < 3)
                    return;
            }
        }

        // recoil offset after firing
        int offset = 0;
        // The offset moves by recoilStep on each render until recoilOffset returns to 0; because
        // it is subtracted from y, a negative offset draws the paddle lower.
        if (this.recoilStarted) {
            this.recoilStarted = false;
            this.recoilOffset += this.recoilStep;
            offset = this.recoilOffset << 8;
        } else if (this.recoilOffset != 0) {
            this.recoilOffset += this.recoilStep;
            offset = this.recoilOffset << 8;
        }

        // In boss mode the paddle sits near the top at 14 px.
        if (boss) {
            this.y = 3584 - offset;
            sprite.drawFlags = 16384;
        } else {
            sprite.drawFlags = 0;
            // In screen states 52 and 53 y is left as it is.
            if (GameCanvas.screenState != 53 && GameCanvas.screenState != 52)
                this.y = 29696 - offset;
        }

        // left half of paddle
        sprite.draw(this.frame, this.x >> 8, this.y >> 8, 0);
        // right half of paddle (mirrored)
        sprite.drawFlags |= 8192;
        // w >> 9 is half the width in pixels, so the mirrored half is drawn that far to the right.
        sprite.draw(this.frame, (this.x >> 8) + (this.w >> 9), this.y >> 8, 0);

        // The sprite is shared and static, so its flags are reset for later draws.
        sprite.drawFlags = 0;

        if (GameCanvas.screenState == 5)
            drawLasers(g);
    }

    // =============================================
    //  Hit area helpers
    // =============================================

    public final int getLeft() {
        return this.x - this.w / 2;
    }

    public final int getRight() {
        return this.x + this.w / 2;
    }

    public final int getBottom() {
        // The hit box extends 10 px below y.
        return this.y + 2560;
    }

    // =============================================
    //  Laser movement
    // =============================================

    private static void updateLaser(int[] laserX, int[] laserY, int i) {
        if (laserY[i] > 0) {
            // A beam rises 5 px per update.
            laserY[i] -= 1280;
            // Grid cells are 10 px wide and 5 px tall; laserX 12544 gives column (12544 - 2304) /
            // 2560 = 4.
            int cellX = (laserX[i] - 2304) / 2560;
            int cellY = (laserY[i] - 3078) / 1280;
            byte cell = GameCanvas.cellAt(cellX, cellY);
            // Any positive cell stops the beam, but cell 4 is hit with false as the third
            // argument; cells of 0 or less let the beam pass.
            if (cell > 0 && cell != 4) {
                GameCanvas.hitCell(cellX, cellY, true, 0, false);
                laserY[i] = -1;
            } else if (cell > 0 && cell == 4) {
                GameCanvas.hitCell(cellX, cellY, false, 0, false);
                laserY[i] = -1;
            }
        } else {
            // A beam whose y has reached 0 or below frees its slot on the next update.
            laserY[i] = -1;
        }
    }
}
