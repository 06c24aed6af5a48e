import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;

import javax.microedition.midlet.MIDlet;

/**
 * Loads and plays sound effects.
 * 
 * Sounds are packed in a single resource file as length-prefixed blocks:
 *   [short] count
 *   repeated count times:
 *     [short] length
 *     [byte × length] audio data
 */
public class SoundPlayer {

    static Sound[] sounds;
    static final int OFF = 0;
    static final int ON = 1;

    /**
     * Element 0 holds ON or OFF, and playSound plays only when it equals ON.
     */
    static byte[] soundEnabled = new byte[] { 1 };

    /**
     * Loads a set of sounds from a resource file.
     */
    static Sound[] loadSounds(MIDlet app, String dataSource) {
        Sound[] result = null;

        try {
            DataInputStream stream = new DataInputStream(
                    app.getClass().getResourceAsStream(dataSource));

            // Count and lengths are signed shorts, so at most 32767. Any read failure is caught
            // below, and the sounds loaded so far are returned.
            int count = stream.readShort();
            result = new Sound[count];

            for (int i = 0; i < count; i++) {
                int length = stream.readShort();
                byte[] rawAudio = new byte[length];
                stream.readFully(rawAudio, 0, length);
                result[i] = new Sound(rawAudio, 1);
                result[i].setGain(200);
                rawAudio = null;
                System.gc();
                // A nonzero MathUtil.halt stops loading early. The remaining entries stay null,
                // and playing them is silently ignored.
                if (MathUtil.halt != 0) {
                    break;
                }
            }

            stream.close();
            stream = null;
            System.gc();

            // Give the GC a moment to run
            try {
                Thread.sleep(50);
            } catch (Exception ignore) {
            }

            System.gc();
        } catch (Exception error) {
            System.out.println("SER:" + error.toString());
        }

        // Null if the count could not be read, otherwise possibly only partly filled.
        return result;
    }

    /**
     * Loads the default sound effect library.
     */
    public static void loadDefaultSounds(MIDlet app) {
        sounds = loadSounds(app, "/fx");
    }

    /**
     * Plays a sound by index.
     * @param soundIndex index into the loaded sounds array
     * @param loop if true the sound loops endlessly, otherwise it plays once
     */
    public static void playSound(int soundIndex, boolean loop) {
        if (soundEnabled[0] == ON) {
            try {
                // Play count 0 loops and 1 plays once. Any exception, such as a bad index or an
                // unloaded sound, is swallowed.
                sounds[soundIndex].play(loop ? 0 : 1);
            } catch (Exception ignore) {
            }
        }
    }
}
