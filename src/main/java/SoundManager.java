import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The music: one looping MIDI player per track, from /0.mid and /1.mid. Where the machine has no
 * sound device the players fail and the game goes on silent.
 */
public class SoundManager {

    Player[] players = new Player[2];

    // Called every frame: starts the track unless it already plays, and stops the other one.
    public void play(int track) {
        stop(1 - track);
        try {
            if (players[track] == null) {
                players[track] = Manager.createPlayer(getClass().getResourceAsStream("/" + track + ".mid"), "audio/midi");
                players[track].setLoopCount(-1);
            }
            if (players[track].getState() != Player.STARTED) {
                players[track].start();
            }
        } catch (Exception e) {
        }
    }

    public void stop(int track) {
        try {
            if (players[track] != null && players[track].getState() == Player.STARTED) {
                players[track].stop();
            }
        } catch (Exception e) {
        }
    }

    public void close() {
        for (int track = 0; track < players.length; ++track) {
            if (players[track] != null) {
                players[track].close();
                players[track] = null;
            }
        }
    }
}
