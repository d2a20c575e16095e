/*
 * Turns raw touches into swipe directions and double taps. The owner forwards each MotionEvent to
 * onTouchEvent, and the GestureDetector calls back onFling or onDoubleTap on this same object.
 * Those methods then report to the listener.
 */
package br.com.ixderel.funcoes;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Reconhece deslizes e toques duplos na tela e os repassa ao ouvinte.
 */
public class SimpleGestureFilter extends GestureDetector.SimpleOnGestureListener {

	public static final int SWIPE_UP = 1;
	public static final int SWIPE_DOWN = 2;
	public static final int SWIPE_LEFT = 3;
	public static final int SWIPE_RIGHT = 4;

	private static final int DISTANCIA_MINIMA = 100;
	private static final int VELOCIDADE_MINIMA = 100;

	private final GestureDetector detector;
	private final SimpleGestureListener listener;

	public SimpleGestureFilter(Activity context, SimpleGestureListener listener) {
		this.detector = new GestureDetector(context, this);
		this.listener = listener;
	}

	public void onTouchEvent(MotionEvent event) {
		detector.onTouchEvent(event);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// The detector can pass a null first event; no swipe is reported then.
		if (e1 == null) {
			return false;
		}
		float dx = e2.getX() - e1.getX();
		float dy = e2.getY() - e1.getY();
		// The longer axis decides the direction. A move of 150 px right and 40 px down is
		// horizontal, and it is reported as SWIPE_RIGHT only if the x velocity is at least 100.
		if (Math.abs(dx) >= Math.abs(dy)) {
			if (Math.abs(dx) < DISTANCIA_MINIMA || Math.abs(velocityX) < VELOCIDADE_MINIMA) {
				return false;
			}
			listener.onSwipe(dx < 0 ? SWIPE_LEFT : SWIPE_RIGHT);
		} else {
			if (Math.abs(dy) < DISTANCIA_MINIMA || Math.abs(velocityY) < VELOCIDADE_MINIMA) {
				return false;
			}
			listener.onSwipe(dy < 0 ? SWIPE_UP : SWIPE_DOWN);
		}
		return true;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		listener.onDoubleTap();
		return true;
	}

	public interface SimpleGestureListener {
		void onSwipe(int direction);

		void onDoubleTap();
	}
}
