/*
 * Keeps one shared instance that turns resource files into realized media players and plays or
 * stops them by slot id. The players sit in twelve slots that are reused in turn. loadSound picks
 * a content type from the file extension and checks it against the types the platform reported
 * when the instance was built. It then reads the bytes through the resource loader and realizes
 * the player before storing it with loop count 1 and the set volume. The slot array and the last
 * slot id are static, so every caller sees the same slots.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Audio playback manager.
 * Holds up to 12 concurrent players in a ring buffer;
 * probes supported content types at construction.
 */
public final class SoundManager {
    private static SoundManager instance;

    private String[] supportedTypes;
    private static Player[] players;
    private static byte lastPlayerId;
    private boolean enabled;
    private byte volume;

    private SoundManager() {
        players = new Player[12];
        // Passing null asks the media Manager for the content types of every supported protocol;
        // loadSound accepts only types found here.
        supportedTypes = Manager.getSupportedContentTypes(null);
        lastPlayerId = -1;
        this.enabled = true;
        this.volume = 90;
    }

    public static SoundManager getInstance() {
        if (instance == null) instance = new SoundManager();
        return instance;
    }

    public final byte loadSound(String fileName) {
        byte result = -1;
        if (fileName != null) {
            int dot = fileName.lastIndexOf('.');
            // A name without a dot has no extension.
            String ext = dot < 0 ? "" : fileName.substring(dot).toLowerCase();
            String mediaType = null;
            if (ext.equals(".mid")) mediaType = "audio/midi";
            else if (ext.equals(".wav")) mediaType = "audio/wav";
            else if (ext.equals(".amr")) mediaType = "audio/amr";
            else if (ext.equals(".mp3")) mediaType = "audio/mp3";
            else if (ext.equals(".mp4")) mediaType = "audio/mp4";

            if (mediaType != null) {
                boolean supported = false;
                // Exact string comparison, so the platform must list the type under the same name.
                for (int i = 0, n = supportedTypes.length; i < n; i++) {
                    if (mediaType.equals(supportedTypes[i])) { supported = true; break; }
                }
                if (supported) {
                    Player player = createPlayer(fileName, mediaType);
                    if (player != null) {
                        // Starts from -1, so the first load takes slot 0. After ids 0 to 11, the
                        // thirteenth load raises it to 12 and takes the else branch.
                        lastPlayerId++;
                        // After slot 11 the next load goes back to slot 0 and closes the
                        // player held there before replacing it.
                        if (lastPlayerId < 12) {
                            // Closing frees the previous occupant of the slot, so an id handed out
                            // earlier now refers to the new sound.
                            if (players[lastPlayerId] != null) players[lastPlayerId].close();
                            players[lastPlayerId] = player;
                            players[lastPlayerId].setLoopCount(1);
                            applyVolume(player);
                            result = lastPlayerId;
                        } else {
                            // ring buffer wrap
                            lastPlayerId = 0;
                            if (players[lastPlayerId] != null) players[lastPlayerId].close();
                            players[lastPlayerId] = player;
                            players[lastPlayerId].setLoopCount(1);
                            applyVolume(player);
                            result = lastPlayerId;
                        }
                    }
                }
            }
        }
        return result;
    }

    private static Player createPlayer(String fileName, String mediaType) {
        Player player = null;
        try {
            byte[] data = ResourceLoader.getInstance().readResource(fileName);
            ByteArrayInputStream is = new ByteArrayInputStream(data);
            player = Manager.createPlayer(is, mediaType);
            // Loading work happens here, at load time rather than at play time. On any exception a
            // created player is closed and null is returned, and loadSound then leaves the slot
            // counter unchanged.
            player.realize();
        } catch (Exception e) {
            if (player != null) {
                player.close();
                player = null;
            }
        }
        return player;
    }

    /**
     * A negative id, such as the -1 from a failed load, plays nothing.
     */
    public final void play(byte playerId) {
        System.out.println(new StringBuffer().append("playerId").append(playerId).toString());
        // Playback switched off, a negative id or an empty slot all make this do nothing.
        if (this.enabled && playerId >= 0) {
            Player player = players[playerId];
            if (player != null) {
                try {
                    // A player that is UNREALIZED or REALIZED is brought up to PREFETCHED before
                    // start.
                    switch (player.getState()) {
                        case Player.UNREALIZED:
                            player.realize();
                            player.prefetch();
                            break;
                        case Player.REALIZED:
                            player.prefetch();
                            break;
                    }
                    // Exceptions from the state changes or from start are swallowed, so a sound
                    // that fails stays silent.
                    player.start();
                } catch (Exception e) {
                }
            }
        }
    }

    public final void stopAll() {
        for (byte i = 0; i < 12; i++) {
            if (players[i] != null) {
                // Stop is called again while the player still reports STARTED, unless stop
                // fails.
                while (players[i].getState() == Player.STARTED) {
                    try {
                        players[i].stop();
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                }
            }
        }
    }

    private void applyVolume(Player player) {
        if (player != null) {
            try {
                // getControl returns null when a player has no volume control; the exception from
                // calling setLevel on it is caught below. Levels run from 0 to 100, so 90 is close
                // to full.
                VolumeControl vc = (VolumeControl) player.getControl(
                        "javax.microedition.media.control.VolumeControl");
                vc.setLevel(this.volume);
            } catch (Exception e) {
                // control unavailable
            }
        }
    }
}
