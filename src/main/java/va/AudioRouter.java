/*
 * Sets the system microphone mute flag through AudioManager, fetched from the application on each
 * call, and one lazily created instance is shared; without an audio service, mute and unmute do
 * nothing and isMuted reports false.
 */
package va;

import android.content.Context;
import android.media.AudioManager;

import com.zenrenix.taxophone.TaxophoneApplication;

/**
 * Mutes and unmutes the microphone during a call with the driver.
 */
public class AudioRouter {

    private static AudioRouter instance;

    /**
     * Synchronized, so concurrent first calls cannot create two instances.
     */
    public static synchronized AudioRouter getInstance() {
        if (instance == null) {
            instance = new AudioRouter();
        }
        return instance;
    }

    /**
     * Looked up anew on every call, so no manager or Context is kept.
     */
    private AudioManager audioManager() {
        return (AudioManager) TaxophoneApplication.instance().getSystemService(Context.AUDIO_SERVICE);
    }

    public boolean isMuted() {
        AudioManager manager = audioManager();
        return manager != null && manager.isMicrophoneMute();
    }

    public void mute() {
        AudioManager manager = audioManager();
        if (manager != null) manager.setMicrophoneMute(true);
    }

    public void unmute() {
        AudioManager manager = audioManager();
        if (manager != null) manager.setMicrophoneMute(false);
    }
}
