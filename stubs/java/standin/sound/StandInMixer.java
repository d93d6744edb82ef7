/*
 * A javax.sound.sampled mixer that offers any number of signed 8-bit and 16-bit PCM output lines,
 * each a new StandInLine.
 */
package standin.sound;

// Stand-in for a sound card (none here): a javax.sound.sampled mixer whose lines play at real-time pace.
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

/** A mixer with any number of 16-bit (and 8-bit) PCM output lines; see {@link StandInLine}. */
public final class StandInMixer implements Mixer {
    public static final Mixer.Info INFO = new Mixer.Info("Lunify Stand-in Output", "Lunify",
            "Plays PCM at real-time pace into nothing, or into a WAV file", "1.0") {};
    static final StandInMixer INSTANCE = new StandInMixer();

    private static final DataLine.Info SOURCE = new DataLine.Info(SourceDataLine.class, new AudioFormat[]{
            new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16, AudioSystem.NOT_SPECIFIED,
                    AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false),
            new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16, AudioSystem.NOT_SPECIFIED,
                    AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, true),
            new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 8, AudioSystem.NOT_SPECIFIED,
                    AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false),
    }, 32, AudioSystem.NOT_SPECIFIED);

    private StandInMixer() {}

    @Override public Mixer.Info getMixerInfo() { return INFO; }
    @Override public Line.Info[] getSourceLineInfo() { return new Line.Info[]{SOURCE}; }
    @Override public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }

    @Override
    public Line.Info[] getSourceLineInfo(Line.Info info) {
        return isLineSupported(info) ? new Line.Info[]{SOURCE} : new Line.Info[0];
    }

    @Override public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
    @Override public boolean isLineSupported(Line.Info info) { return info != null && info.matches(SOURCE); }

    @Override
    public Line getLine(Line.Info info) {
        if (!isLineSupported(info)) throw new IllegalArgumentException("unsupported line " + info);
        return new StandInLine(SOURCE);
    }

    @Override public int getMaxLines(Line.Info info) { return AudioSystem.NOT_SPECIFIED; }
    /**
     * Open lines are not tracked, so this stays empty, and open, close and isOpen do nothing.
     * Under Mixer's contract, getSourceLines lists the lines currently open.
     */
    @Override public Line[] getSourceLines() { return new Line[0]; }
    @Override public Line[] getTargetLines() { return new Line[0]; }
    @Override public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException(); }
    @Override public void unsynchronize(Line[] lines) { }
    @Override public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
    @Override public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
    @Override public void open() { }
    @Override public void close() { }
    @Override public boolean isOpen() { return true; }
    @Override public Control[] getControls() { return new Control[0]; }
    @Override public boolean isControlSupported(Control.Type control) { return false; }
    @Override public Control getControl(Control.Type control) { throw new IllegalArgumentException("no controls"); }
    @Override public void addLineListener(LineListener listener) { }
    @Override public void removeLineListener(LineListener listener) { }
}
