/*
 * Plays one sound resource as an alarm after raising the music stream to its full volume, and
 * frees the player when stopped. Calls go init, then playAtMaxVolume, then stop; after stop the
 * player is null, so playing again needs a fresh init.
 */
package app.antitheft;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

public class AlarmPlayer {

    Context context;
    private MediaPlayer mediaPlayer;
    private AudioManager audioManager;

    public void init(Context context,int resId)
    {
        this.context = context;
        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        mediaPlayer = MediaPlayer.create(context, resId);
    }

    public void stop() {
        // Stops playback if it is in progress and always releases the player.
        if(mediaPlayer != null){
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public void playAtMaxVolume(){
        if(mediaPlayer != null && audioManager != null) {
            mediaPlayer.start();
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Flag 0 changes the volume without showing the system volume panel.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
            mediaPlayer.setLooping(false);
        }
    }
}
