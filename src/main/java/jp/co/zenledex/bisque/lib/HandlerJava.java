/*
 * Keeps the activity, UI-thread Handler and GL surface passed to initialize in one static
 * instance, and lets other classes run work on the UI thread or the GL thread. getInstance returns
 * null until initialize runs. The enable checks tell callers whether the matching handler or
 * surface was supplied.
 */
package jp.co.zenledex.bisque.lib;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Handler;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class HandlerJava {
    private static HandlerJava m_instance;
    private Activity m_activity = null;
    private Handler m_handler = null;
    private GLSurfaceView m_surfaceview = null;

    public static void initialize(Activity activity, Handler handler, final GLSurfaceView surfaceview) {
        m_instance = new HandlerJava();
        m_instance.m_handler = handler;
        m_instance.m_activity = activity;
        m_instance.m_surfaceview = surfaceview;
    }

    public static HandlerJava getInstance() {
        return m_instance;
    }
    public boolean enableRunOnGLThread(){
    	return m_surfaceview != null;
    }
    public void runOnGLThread(Runnable runnable){
    	m_surfaceview.queueEvent(runnable);
    }
    public boolean enableRunOnUIThread(){
    	return m_handler != null;
    }
    public void runOnUIThread(Runnable runnable) {
        m_handler.post(runnable);
    }

    /**
     * Waits up to timeout milliseconds and returns true only if the runnable finished in that
     * time. If this is called on the handler's own thread, the posted work can't start until this
     * returns, so it waits the full timeout and returns false.
     */
    public boolean invokeAndWaitOnUIThread(Runnable runnable, int timeout) {
        AwaitInvoker invoker = new AwaitInvoker();
        return invoker.invokeAndWait(m_handler, runnable, timeout);
    }

    public Activity getActivity() {
        return m_activity;
    }
    public GLSurfaceView getGLSurfaceView(){
    	return m_surfaceview;
    }

    private final class AwaitInvoker implements Runnable {
        private Runnable m_runnable = null;
        private CountDownLatch m_signal = null;

        @Override
        public void run() {
            // Counting down in finally releases the waiting caller even when the runnable throws.
            try {
                m_runnable.run();
            } finally {
                m_signal.countDown();
            }
        }

        public boolean invokeAndWait(Handler handler, Runnable runnable, int timeout) {
            boolean await = false;

            m_runnable = runnable;
            m_signal = new CountDownLatch(1);
            handler.post(this);

            try {
                // On timeout or interruption this returns false, but the posted runnable stays
                // queued and may still run later.
                await = m_signal.await(timeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
            }

            return await;
        }
    }
}
