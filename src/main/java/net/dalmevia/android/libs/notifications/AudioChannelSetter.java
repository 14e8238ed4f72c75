package net.dalmevia.android.libs.notifications;

import android.annotation.TargetApi;
import android.app.Notification;
import android.media.AudioAttributes;
import android.os.Build;

/**
 * Class that helps setting the playback audio channel for a notification sound effect
 *
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public abstract class AudioChannelSetter {


    // ========================================================================
    // a not very nice compromize to deal with the odd audio channel for API 21
    // but that's all we have to help pick the right setting version.
    //
    public static AudioChannelSetter getAudioChannelSetter () {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new AudioChannelSetterAPI21() : new AudioChannelSetterAPIsub21();
    }


    // ========================================================================
    //
    /**
     * Implemented differently depending on the API level in use
     * @param notif the Notification to establish the audio channel on
     * @param streamID the ID of the audio stream that this goes to
     */
    public abstract void setAudioChannel(Notification notif, int streamID);


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static class AudioChannelSetterAPI21 extends AudioChannelSetter {
        @Override
        public void setAudioChannel(Notification notif, int streamID) {
            AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
            attrBuilder.setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT);
            attrBuilder.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);
            @SuppressWarnings("deprecation")
            AudioAttributes attributes = attrBuilder.setLegacyStreamType(streamID).build();
            notif.audioAttributes = attributes;
        }
    }


    // ========================================================================
    //
    public static class AudioChannelSetterAPIsub21 extends AudioChannelSetter {
        @Override
        public void setAudioChannel(Notification notif, int streamID) {
            notif.audioStreamType = streamID;
        }
    }

} // class AudioChannelSetter
