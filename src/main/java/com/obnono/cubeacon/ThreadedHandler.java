/*
 * Runs posted Runnables in order on its own named HandlerThread, which the constructor starts.
 * After quit, post silently drops any new work, while removeCallbacks still acts on the queue.
 */
package com.obnono.cubeacon;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

class ThreadedHandler {
    private final HandlerThread handlerThread;
    private final Handler handler;
    private boolean didQuit;

    ThreadedHandler(String name, int priority) {
        handlerThread = new HandlerThread(name, priority);
        handlerThread.start();
        // HandlerThread.getLooper waits until the started thread has prepared its Looper, so the
        // Handler is always bound to that thread.
        handler = new Handler(getLooper());
        didQuit = false;
    }

    void quit() {
        // The looper quits without running messages still pending, and didQuit makes later posts
        // no-ops.
        handlerThread.quit();
        didQuit = true;
    }

    void post(Runnable action) {
        if(!didQuit) {
            handler.post(action);
        }
    }

    Looper getLooper() {
        return this.handlerThread.getLooper();
    }

    void removeCallbacks(Runnable runnable) {
        handler.removeCallbacks(runnable);
    }
}
