package tv.belsario.utils.Async;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs work on the UI thread or on a shared pool of background threads.
 */
public class AsyncManager {

    /**
     * Idle threads are reused and new ones are made as needed. Daemon threads do not keep the
     * process alive.
     */
    private static final ExecutorService background = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "VZBSDK_Background");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Posts the runnable to the main looper; it runs after the caller returns, even on the UI
     * thread.
     */
    public static void runOnUI(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * An exception thrown by the runnable is held in the Future and is not rethrown here.
     */
    public static Future<?> runInBackground(Runnable runnable) {
        return background.submit(runnable);
    }
}
