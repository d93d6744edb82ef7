package standin.sound;

// Stand-in for a sound card (none here): a javax.sound.sampled mixer whose lines play at real-time pace.
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/** Offers the stand-in mixer to {@code AudioSystem} (registered in META-INF/services). */
public final class StandInMixerProvider extends MixerProvider {
    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[]{StandInMixer.INFO};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info != null && !info.equals(StandInMixer.INFO)) throw new IllegalArgumentException("unknown mixer " + info);
        return StandInMixer.INSTANCE;
    }
}
