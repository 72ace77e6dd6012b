// Stand-in for the Nokia Sound API, which no registry serves: this machine has no
// speaker, so a Sound keeps its data, gain and state (0 playing, 1 stopped) and is silent.
package com.nokia.mid.sound;

public class Sound {
    private byte[] data;
    private int state = 1;
    private int gain = 255;

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    public void play(int loop) {
        state = 0;
    }

    public void stop() {
        state = 1;
    }

    public int getState() {
        return state;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }
}
