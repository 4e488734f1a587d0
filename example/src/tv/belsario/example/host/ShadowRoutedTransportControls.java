/*
 * Extends Robolectric's transport controls shadow. After running the parent shadow, play, pause,
 * stop, seekTo, skipToNext and skipToPrevious each call the matching hidden dispatch method of the
 * session recorded under the controller's token. The command thereby reaches that session's
 * callback.
 */
package tv.belsario.example.host;

import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTransportControls;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Stand-in for the TV's media session service, which Robolectric does not run: a controller's
 * transport controls reach the callback of the session whose token the controller holds, as they
 * do on the device.
 */
@Implements(MediaController.TransportControls.class)
public class ShadowRoutedTransportControls extends ShadowTransportControls {

    @RealObject
    private MediaController.TransportControls controls;

    @Override
    @Implementation
    protected void play() {
        super.play();
        dispatch("dispatchPlay");
    }

    @Override
    @Implementation
    protected void pause() {
        super.pause();
        dispatch("dispatchPause");
    }

    @Override
    @Implementation
    protected void stop() {
        super.stop();
        dispatch("dispatchStop");
    }

    @Override
    @Implementation
    protected void seekTo(long position) {
        super.seekTo(position);
        dispatch("dispatchSeekTo", position);
    }

    @Override
    @Implementation
    protected void skipToNext() {
        super.skipToNext();
        dispatch("dispatchNext");
    }

    @Override
    @Implementation
    protected void skipToPrevious() {
        super.skipToPrevious();
        dispatch("dispatchPrevious");
    }

    private void dispatch(String command, Object... arguments) {
        try {
            // TransportControls is an inner class of MediaController, so its enclosing controller
            // sits in the synthetic field this$0, which is read by reflection.
            Field outer = MediaController.TransportControls.class.getDeclaredField("this$0");
            outer.setAccessible(true);
            MediaController controller = (MediaController) outer.get(controls);
            MediaSession session = ShadowRoutedMediaSession.SESSIONS.get(controller.getSessionToken());
            // A controller whose session was not recorded gets no dispatch, though the parent
            // shadow's behaviour has already run.
            if (session == null) {
                return;
            }
            Object[] callArguments = new Object[arguments.length + 1];
            // Each dispatch method takes the caller's RemoteUserInfo first; it is built from the
            // controller's package with pid and uid 0.
            callArguments[0] = new MediaSessionManager.RemoteUserInfo(controller.getPackageName(), 0, 0);
            System.arraycopy(arguments, 0, callArguments, 1, arguments.length);
            // Only seekTo passes an argument, a long position, so zero or one argument selects one
            // of two signatures: seekTo(5000) looks up dispatchSeekTo(RemoteUserInfo, long).
            Class<?>[] types = arguments.length == 0
                    ? new Class<?>[]{MediaSessionManager.RemoteUserInfo.class}
                    : new Class<?>[]{MediaSessionManager.RemoteUserInfo.class, long.class};
            Method dispatch = MediaSession.class.getDeclaredMethod(command, types);
            dispatch.setAccessible(true);
            dispatch.invoke(session, callArguments);
        } catch (ReflectiveOperationException e) {
            // Any reflective failure, such as a missing field or method, surfaces as an unchecked
            // exception from the transport call.
            throw new IllegalStateException("Could not route " + command, e);
        }
    }
}
