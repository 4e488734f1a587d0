/*
 * Replaces the MediaSession constructor so that each new session, once the real constructor has
 * run, is recorded in SESSIONS under its token. ShadowRoutedTransportControls later finds the
 * session there from a controller's token.
 */
package tv.belsario.example.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.media.session.MediaSession;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Part of the stand-in for the TV's media session service (see ShadowRoutedTransportControls):
 * remembers each session by its token.
 */
@Implements(MediaSession.class)
public class ShadowRoutedMediaSession extends ShadowMediaSession {
    /**
     * Shared across threads: entries are added here and read by ShadowRoutedTransportControls.
     */
    static final Map<MediaSession.Token, MediaSession> SESSIONS = new ConcurrentHashMap<>();

    @RealObject
    private MediaSession session;

    @Implementation
    protected void __constructor__(Context context, String tag, Bundle sessionInfo) {
        // The @Direct reflector runs the real constructor rather than this shadow again, so the
        // session and its token exist before they are stored.
        reflector(SessionReflector.class, session).__constructor__(context, tag, sessionInfo);
        SESSIONS.put(session.getSessionToken(), session);
    }

    @ForType(MediaSession.class)
    interface SessionReflector {
        @Direct
        void __constructor__(Context context, String tag, Bundle sessionInfo);
    }
}
