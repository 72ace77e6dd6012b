public final class Effect {
    // =============================================
    //  Fields
    // =============================================

    /** position in 1/256 px */
    public int posX;

    public int posY;

    /** set once the effect is in the debris list */
    public boolean added;

    /** set when an animation played once has ended */
    public boolean dead;

    private Sprite sprite;

    private int anim;

    private int step;

    // =============================================
    //  Constructor
    // =============================================

    public Effect(Sprite sprite) {
        this.sprite = sprite;
    }

    // =============================================
    //  Animation
    // =============================================

    /** (re)starts animation anim */
    public final void init(int anim) {
        this.anim = anim;
        this.step = 0;
        this.dead = false;
    }

    public final void setPos(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    private int frame() {
        return this.sprite.anims[this.anim][this.step];
    }

    /** draws the current frame, then steps: loop -1 repeats, 0 plays once and holds the last frame */
    public final void update(int loop, int a, int b, boolean draw) {
        if (draw)
            this.sprite.draw(frame(), this.posX >> 8, this.posY >> 8, 0);
        if (this.step < this.sprite.anims[this.anim].length - 1)
            this.step++;
        else if (loop == -1)
            this.step = 0;
        else
            this.dead = true;
    }

    // =============================================
    //  Pixels
    // =============================================

    /** writes the current frame into a w x h 4444 buffer, the frame at (-x, -y) */
    public final void draw(short[] buf, int x, int y, int w, int h) {
        int f = frame();
        short[] src = this.sprite.pixels(f);
        int fw = this.sprite.frameW[f];
        int left = this.sprite.offX[f] - x;
        int top = this.sprite.offY[f] - y;
        for (int row = 0; row < this.sprite.frameH[f]; row++) {
            for (int col = 0; col < fw; col++) {
                short p = src[row * fw + col];
                if ((p & 0xF000) != 0 && left + col >= 0 && left + col < w
                        && top + row >= 0 && top + row < h)
                    buf[(top + row) * w + left + col] = p;
            }
        }
    }

    public final int width() {
        return this.sprite.frameW[frame()];
    }

    public final int height() {
        return this.sprite.frameH[frame()];
    }
}
