import javax.microedition.midlet.MIDlet;

public final class GloftSBB extends MIDlet {
    // =============================================
    //  Fields
    // =============================================

    public static GloftSBB midlet;

    /** the one canvas; it runs the game thread */
    public static GameCanvas canvas;

    // =============================================
    //  Constructor
    // =============================================

    public GloftSBB() {
        midlet = this;
    }

    // =============================================
    //  Life cycle
    // =============================================

    public final void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas();
        } else {
            // back from pauseApp: as a hidden and shown canvas, without a setCurrent,
            // which MicroEmulator answers with a late hideNotify
            canvas.hideNotify();
            canvas.showNotify();
        }
    }

    public final void pauseApp() {
        GameCanvas.resumeGame();
    }

    public final void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
