/*
 * Stand-in for the engine's GL view and its GL thread, which belong to the game (the host) and
 * need a renderer and GL, neither of which is here: a GLSurfaceView whose queueEvent runs each
 * event, in order, on its own thread named "GLThread". The host example passes it to the start as
 * a game passes its own view.
 */
package jp.co.zenledex.host;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.HandlerThread;

public class GLView extends GLSurfaceView {
    private final HandlerThread glThread = new HandlerThread("GLThread");
    private final Handler glHandler;

    public GLView(Context context) {
        super(context);
        glThread.start();
        glHandler = new Handler(glThread.getLooper());
    }

    @Override
    public void queueEvent(Runnable event) {
        glHandler.post(event);
    }
}
