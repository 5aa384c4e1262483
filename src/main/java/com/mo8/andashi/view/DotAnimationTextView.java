/*
 * A text view whose text is advanced by a background thread. The thread posts an empty message
 * every half second, and the handler, running on the thread that built the view, grows or clears
 * the dots. Detaching the view interrupts the thread, which ends its loop.
 */
package com.mo8.andashi.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Cycles its text through "", ".", "..", "..." every 500 ms. Each constructor starts its own
 * thread, and that thread loops until the view leaves its window.
 */
public class DotAnimationTextView extends TextView {

    /**
     * This handler is made during construction, so it is bound to the constructing thread's looper
     * and the text changes run there rather than on the worker.
     */
    private final TextHandler mHandler = new TextHandler();
    private AnimationThread thread;

    public DotAnimationTextView(Context context) {
        super(context);

        thread = new AnimationThread();
        thread.start();
    }

    public DotAnimationTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        thread = new AnimationThread();
        thread.start();
    }

    public DotAnimationTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        thread = new AnimationThread();
        thread.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The interrupt breaks the worker's sleep, which makes run return.
        thread.interrupt();
    }

    private class AnimationThread extends Thread {
        public void run() {
            while (true) {
                mHandler.sendEmptyMessage(0);
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private class TextHandler extends Handler {
        public void handleMessage(Message msg) {
            CharSequence text = getText();

            // The text grows one dot per message, and text of three or more characters is cleared,
            // so after ".." comes "..." and then "".
            if (text.length() < 3) {
                setText(text + ".");
            } else {
                setText("");
            }
        }
    }
}
