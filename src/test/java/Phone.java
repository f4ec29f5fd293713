import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: the phone. Starts GameMIDlet once in MicroEmulator's headless mode, and drives
 * games frame by frame as SantaGame.run does, without waiting out the 100 ms frames.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    private static GameMIDlet midlet;
    private static Graphics screen;
    private static final Vector games = new Vector();

    static synchronized GameMIDlet midlet() throws Exception {
        if (midlet == null) {
            Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "GameMIDlet"});
            midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
            screen = Image.createImage(128, 128).getGraphics();
        }
        return midlet;
    }

    /**
     * Leaves in the record store "WMS2004" a save of this version with the sound off and no
     * scores; the game takes any version other than 13 for no save.
     */
    static void save(int version) throws Exception {
        midlet();
        SaveData data = new SaveData("WMS2004");
        data.openForWrite();
        data.writeByte((byte) version);
        data.writeByte((byte) 0);
        data.writeInt(0);
        data.save();
    }

    /** A game of its own on the started MIDlet, run from its first frame to the title. */
    static SantaGame game() throws Exception {
        SantaGame game = new SantaGame(midlet());
        step(game, 3);
        games.addElement(game);
        return game;
    }

    /** Closes the MIDI players of the games made so far, each of which holds a synthesizer. */
    static void closeSounds() {
        for (int i = 0; i < games.size(); i++) {
            Vector players = ((SantaGame) games.elementAt(i)).sound.players;
            for (int p = 0; p < players.size(); p++) {
                ((Player) players.elementAt(p)).close();
            }
        }
        games.removeAllElements();
    }

    /** One frame of SantaGame.run: the game step, then the paint. */
    static void step(SantaGame game, int frames) throws Exception {
        Method update = SantaGame.class.getDeclaredMethod("update");
        update.setAccessible(true);
        for (int i = 0; i < frames; i++) {
            update.invoke(game);
            game.paint(screen);
        }
    }

    /** Presses and releases a key, a frame after each. */
    static void press(SantaGame game, int... keys) throws Exception {
        for (int key : keys) {
            game.keyPressed(key);
            step(game, 1);
            game.keyReleased(key);
            step(game, 1);
        }
    }

    static int number(Object owner, String field) throws Exception {
        return ((Number) get(owner, field)).intValue();
    }

    static Object get(Object owner, String field) throws Exception {
        Field f = owner.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(owner);
    }
}
