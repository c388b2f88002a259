package it.alnotec.brokenworld;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.view.SurfaceView;

public class MainGameThread extends Thread {
	static final long FPS = 24;
	
	// volatile, so the loop sees setRunning(false) from the UI thread.
	private volatile boolean running = false;
	private SurfaceView myView;
	
	public MainGameThread(SurfaceView view) {
		myView = view;
	}
	
	public void setRunning(boolean run) {
		running = run;
	}
	
	public boolean isRunning() {
		return running;
	}
	@SuppressLint("WrongCall")
	@Override
	public void run() {
		Canvas c;
		long ticksPS = 1000 / FPS;
		long startTime;
		long sleepTime;
		while (running) {
			c = null;
			startTime = System.currentTimeMillis();
			try {
				c = myView.getHolder().lockCanvas();
				synchronized (myView.getHolder()) {
					((MainGameView)myView).onDraw(c);
				}
			} catch(Exception e){
				e.printStackTrace();
			} finally {
				// do this in a finally so that if an exception is thrown
				// during the above, we don't leave the Surface in an
				// inconsistent state
				if (c != null) {
					myView.getHolder().unlockCanvasAndPost(c);
				}
			}
			sleepTime = ticksPS-(System.currentTimeMillis() - startTime);
			try {
				if (sleepTime > 0)
					sleep(sleepTime);
				else
					sleep(1);
			} catch (Exception e) {}
		}
	}
}
