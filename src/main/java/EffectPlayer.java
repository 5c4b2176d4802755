import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * One player for music (setTrack) or for one effect (load, then play it). The sound bytes are
 * read once for all players: loadMusic() the music tracks /bgm0.wav and /bgm1.wav, loadEffects()
 * the effects /snd0.wav to /snd4.wav. A machine without a sound device plays nothing and the
 * game goes on.
 */
public final class EffectPlayer {
    private static byte[][] tracks = null;
    private static byte[][] effects = null;
    /**
     * Music level 0..100.
     */
    public int volume;
    /**
     * True while music is on, whether or not a device sounds it.
     */
    public boolean playing;
    public int track;
    private Player player = null;

    public static void loadMusic() {
        if (tracks == null) {
            tracks = readSounds("/bgm", 2);
        }
    }

    public static void loadEffects() {
        if (effects == null) {
            effects = readSounds("/snd", 5);
        }
    }

    private static byte[][] readSounds(String prefix, int count) {
        byte[][] sounds = new byte[count][];
        for (int i = 0; i < count; i++) {
            try {
                InputStream is = "".getClass().getResourceAsStream(prefix + i + ".wav");
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int n;
                while ((n = is.read(buffer)) != -1) {
                    bos.write(buffer, 0, n);
                }
                is.close();
                sounds[i] = bos.toByteArray();
            } catch (Exception e) {
                System.out.println("LoadSound Err:" + prefix + i);
            }
        }
        return sounds;
    }

    /**
     * A prefetched player, or null where the sound cannot be played. Besides MediaException and
     * IOException, a machine without an audio line throws IllegalArgumentException here.
     */
    private static Player createPlayer(byte[] data) {
        try {
            Player p = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
            p.prefetch();
            return p;
        } catch (Exception e) {
            return null;
        }
    }

    private void setLevel(int level) {
        if (player != null) {
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(level);
            }
        }
    }

    private void playAt(int level) {
        setLevel(level);
        if (player != null) {
            try {
                player.start();
            } catch (MediaException e) {
                System.out.println("PlaySound Err");
            }
        }
    }

    /**
     * Plays music track n (0 title, 1 in game) in a loop at volume.
     */
    public void setTrack(int n) {
        release();
        track = n;
        playing = true;
        player = createPlayer(tracks[n]);
        if (player != null) {
            player.setLoopCount(-1);
        }
        playAt(volume);
    }

    public void applyVolume() {
        setLevel(volume);
    }

    public void release() {
        if (player != null) {
            player.close();
            player = null;
        }
        playing = false;
    }

    /**
     * Readies effect n: 0 start of play, 1 shot, 2 landing, 3 drop, 4 wall or ceiling.
     */
    public void load(int n) {
        release();
        player = createPlayer(effects[n]);
    }

    /**
     * Plays the readied effect from its beginning at BubbleGame.soundVolume.
     */
    public void play() {
        if (player == null) {
            return;
        }
        try {
            player.stop();
            player.setMediaTime(0);
        } catch (MediaException e) {
            System.out.println("StopSound Err");
        }
        playAt(BubbleGame.soundVolume);
    }
}
