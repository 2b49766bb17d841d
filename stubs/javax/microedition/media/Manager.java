// Stand-in for the phone's media engine (JSR-135 javax.microedition.media.Manager), in place of MicroEmulator 2.0.4's,
// whose createPlayer(String) returns null and whose createPlayer(InputStream, type) needs a sound device. It comes first
// on the host's class path. Players are DevicePlayer: the camera for "capture://...", else the bytes of the locator
// (file:///, http://, read through Connector) or of the stream; what they hold is read from the bytes, not the type.
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.io.Connector;
import org.microemu.midp.media.audio.PCTone;

public final class Manager {
    public static final String TONE_DEVICE_LOCATOR = "device://tone";

    // The engine lists no protocol or content type, as the host's does: they only set the User-Agent's capability bits.
    public static String[] getSupportedContentTypes(String protocol) {
        return new String[0];
    }

    public static String[] getSupportedProtocols(String contentType) {
        return new String[0];
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator.startsWith("capture://")) return new DevicePlayer(null, locator);
        if (!locator.startsWith("file:///") && !locator.startsWith("http://")) throw new MediaException("no player for " + locator);
        InputStream in = Connector.openInputStream(locator);
        try {
            return new DevicePlayer(read(in), locator);
        } finally {
            in.close();
        }
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        return new DevicePlayer(read(stream), null);
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; ) all.write(chunk, 0, n);
        return all.toByteArray();
    }

    // MicroEmulator's PCTonePlayer calls it: handed on to the host's tone generator.
    public static void playTone(int note, int duration, int volume) throws MediaException {
        new PCTone().play(note, duration, volume);
    }
}
