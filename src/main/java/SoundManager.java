/*
 * Plays sounds through MMAPI Players. loadSound realizes a Player for each resource and returns
 * its index. playSound stops every player and starts one. playerUpdate, registered as each
 * player's listener, keeps the playing flag that makes playSound ignore requests while a sound
 * runs.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

final class SoundManager implements PlayerListener {
    Vector players;
    boolean enabled;
    public boolean playing;
    public SoundManager(boolean enabled) {
        this.enabled = enabled;
        players = new Vector();
    }
    public final int loadSound(String name, String type) {
        // The index is the list size before adding, so indices follow load order; -1 marks a
        // missing resource or a failed load.
        int r = players.size();
        try {
            InputStream is = getClass().getResourceAsStream(name);
            if (is == null) {
                return -1;
            }
            Player p = Manager.createPlayer(is, type);
            p.addPlayerListener(this);
            p.realize();
            players.addElement(p);
            return r;
        } catch (Exception e) {
            System.out.println("SoundManager.loadSound()");
            e.printStackTrace();
            return -1;
        }
    }
    public final void playSound(int r, int count) {
        if (!enabled) {
            return;
        }
        if (r == -1) {
            return;
        }
        if (r >= players.size()) {
            return;
        }
        if (playing) {
            return;
        }
        // Stopping deallocates every player, so the chosen one is prefetched again before it
        // starts. count goes to setLoopCount, where -1 loops without end.
        stop();
        try {
            Player p = (Player)players.elementAt(r);
            if (p != null) {
                p.prefetch();
                p.setLoopCount(count);
                p.start();
            }
            return;
        } catch (Exception e) {
            System.out.println("SoundManager.playSound()");
            e.printStackTrace();
            return;
        }
    }
    public final void playerUpdate(Player player, String event, Object eventData) {
        if (event == STARTED) {
            playing = true;
        }
        // A STARTED event from any player sets playing, and its STOPPED or END_OF_MEDIA clears it;
        // stop itself does not touch the flag.
        if (event == STOPPED || event == END_OF_MEDIA) {
            playing = false;
        }
    }
    public final void stop() {
        for (int i = 0; i < players.size(); i++) {
            stopSound(i);
        }
    }
    public final void stopSound(int r) {
        // Indices of -1 or beyond the list are ignored.
        if (r == -1) {
            return;
        }
        if (r >= players.size()) {
            return;
        }
        try {
            Player p = (Player)players.elementAt(r);
            if (p != null) {
                p.stop();
                p.deallocate();
            }
            return;
        } catch (Exception e) {
            System.out.println("SoundManager.stopSound()");
            e.printStackTrace();
            return;
        }
    }
}
