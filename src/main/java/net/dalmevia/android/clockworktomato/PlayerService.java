package net.dalmevia.android.clockworktomato;

import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import net.dalmevia.android.clockworktomato.profiles.ProfilePrefs;
import net.dalmevia.android.libs.logging.Logger2;

/**
 * Plays a timer sound as a foreground service, using SoundPool or MediaPlayer depending on the
 * profile setting.
 */
public class PlayerService extends Service {

    private int soundId;
    private float volume;
    private boolean loop;
    private int loadedSoundId;
    private int streamId;

    private boolean useSoundPool = true;
    private SoundPool soundPool = null;
    private MediaPlayer mediaPlayer = null;

    private final Handler handler = new Handler();
    final Runnable playRunnable = new Runnable() {
        @Override
        public final void run() {
            // Same volume on both channels, at normal rate. A loop count of 9999 repeats the sound
            // that many extra times, and 0 plays it once.
            streamId = soundPool.play(loadedSoundId, volume, volume, 0xFFFF, loop? 9999 : 0, 1);
            Logger2.debug("play streamID: " + streamId);
            // a zero stream id means playback didn't start: retry shortly
            if (streamId == 0) handler.postDelayed(this, 250);
        }
    };

    /**
     * Can be called with no player. It always leaves the foreground and removes the notification.
     */
    final void stopSound() {
        Logger2.debug("stop sound (mediaplayer)");
        if (mediaPlayer!= null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        stopForeground(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // The setting may have changed between start commands, so both players are cleaned up.
        if (useSoundPool || soundPool != null) {
            Logger2.debug("stop sound (soundpool)");
            releaseSoundPool();
            stopForeground(true);
        }
        stopSound();
    }

    /** Cancels a pending play, then stops and releases the sound pool, if there is one. */
    private void releaseSoundPool() {
        // Remove pending play runnable when service gets turned off
        try { handler.removeCallbacks(playRunnable); } catch (Exception ignore) {}

        if (soundPool != null) {
            if (streamId != 0) soundPool.stop(streamId); //Stop streamId, if it was ever started
            // A zero id means no sample was loaded.
            if (loadedSoundId != 0) soundPool.unload(loadedSoundId);
            soundPool.release();
            soundPool = null;
            streamId = 0;
        }
    }

    @Override
    public int onStartCommand(Intent commandIntent, int flags, int startId) {
        Logger2.debug("onStartCommand");

        // the intent may be null, when the service is restarted by the system, i.e. we won't do anything here
        if (commandIntent != null) {

            // Read on every command, so a profile change applies from the next sound.
            useSoundPool = !(ProfilePrefs.BoolPref.mAlternateSoundPlayer.value);

            soundId = commandIntent.getIntExtra("EXTRA_SOUNDID", 0);
            // Without this extra the volume is 0.0, i.e. silent.
            volume = commandIntent.getFloatExtra("EXTRA_VOLUME", 0.0f);
            loop = commandIntent.getBooleanExtra("EXTRA_LOOP", false);
            boolean notificationMutesSound = commandIntent.getBooleanExtra("EXTRA_NOTIFMUTESOUND", false);
            boolean notificationMutesVibration = commandIntent.getBooleanExtra("EXTRA_NOTIFMUTEVIBER", false);

            //Move Player Service to foreground
            Logger2.debugIndented(1, "Player service in foreground");
            int NOTIF_FOREGROUND_ID = 17;

            TomatoTimer engine = AppData.getEngine();
            // The service goes foreground before any playback starts.
            startForeground(NOTIF_FOREGROUND_ID, engine.buildNotification(notificationMutesSound, notificationMutesVibration).build());

            Logger2.outdent();

            if (useSoundPool) {
                Logger2.debug("play sound (soundpool)");
                releaseSoundPool();
                soundPool = (
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                                ? // New SoundPool(maxStreams, streamType, srcQuality) deprecated in API level 21.
                                    // The AudioAttributes class encapsulates the ways of using audio.
                                    new SoundPool.Builder()
                                            .setAudioAttributes(
                                                    new AudioAttributes.Builder()
                                                            .setUsage(AudioAttributes.USAGE_MEDIA)
                                                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                                            .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                                                            .build()
                                            ).setMaxStreams(1)
                                            .build()
                                :
                                // on older devices, stream type will suffice
                                    new SoundPool(1, AudioManager.STREAM_MUSIC, 0)
                );

                soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                    @Override
                    public final void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                        // Runs the shared runnable so that its retry on a zero stream id also
                        // applies here.
                        if (status == 0) playRunnable.run();
                    }
                });
                // playback starts once loading has completed
                loadedSoundId = soundPool.load(this, soundId, 1);

                return Service.START_REDELIVER_INTENT;
            } else {
                Logger2.debugIndented(1, "play sound (mediaplayer)");

                // A player left from an earlier command is reset and released before a new one
                // replaces it.
                if (mediaPlayer != null) {
                    Logger2.debug("MediaPlayer exists, ask for reset");
                    mediaPlayer.reset();
                    mediaPlayer.release();
                }

                Logger2.debug("Sound volume: " + volume);
                mediaPlayer = MediaPlayer.create(this, soundId);
                mediaPlayer.setVolume(volume, volume);
                mediaPlayer.setLooping(loop);
                // A looping sound stops only when the service is destroyed. A one-shot stops and
                // leaves the foreground on completion.
                if (!loop) {
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            stopSound();
                        }
                    });
                }
                // keep the CPU awake while playing
                mediaPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
                mediaPlayer.start();

                Logger2.outdent();
            }
        } // (intent != null)

        // redeliver the last intent if the service gets killed
        return Service.START_REDELIVER_INTENT;
    }
}
