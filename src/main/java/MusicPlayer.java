/*
 * Wraps one MIDI Player that the constructor loads from a class-path resource and realizes. play
 * sets the loop count and then starts the player. setVolume stores the 0..5 level in a static
 * shared by all instances and scales it by 20 onto the VolumeControl level. play, stop and the
 * constructor catch and print any exception.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer { // 背景音乐
    static int volume = 5; // 音量 0..5
    Player player;

    public MusicPlayer(String path) {
        try {
            player = Manager.createPlayer("".getClass().getResourceAsStream(path), "audio/midi");
            player.realize();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void play(int loopCount) {
        try {
            player.setLoopCount(loopCount);
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void stop() {
        try {
            player.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void setVolume(int level) {
        volume = level;
        VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
        if (control != null) {
            control.setLevel(level * 20);
        }
    }
}
