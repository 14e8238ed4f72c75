/*
 * Attaches an audio stream type to an already built Notification, with one implementation per API
 * range. The legacy variant writes the audioStreamType field, while the other wraps the stream in
 * AudioAttributes marked as a notification event. NotificationBuilder picks the variant by SDK
 * level after build().
 */
package net.dalmevia.android.libs.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.media.AudioAttributes;
import android.os.Build;

public abstract class StreamTypeSetter
{

    public abstract void applyStreamType(final Notification notif, final int streamType);

    public static final class LegacyStreamSetter
        extends StreamTypeSetter
    {
        @Override
        public final void applyStreamType(final Notification notif, final int streamType)
        {
            notif.audioStreamType = streamType;
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static final class AudioAttributesStreamSetter
        extends StreamTypeSetter
    {
        @Override
        public final void applyStreamType(Notification notif, final int streamType)
        {
            final AudioAttributes.Builder attrsBuilder = new AudioAttributes.Builder();
            attrsBuilder.setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT);
            attrsBuilder.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);
            attrsBuilder.setLegacyStreamType(streamType);
            // Replaces whatever audioAttributes the notification held.
            notif.audioAttributes = attrsBuilder.build();
        }
    }

}
