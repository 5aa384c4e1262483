/*
 * Shows a byte count as digit images: up to three integer digits, a dot and two fraction digits,
 * followed by an M or G unit image. setText draws a value at once. setTextAnimation replaces any
 * running AnimationThread, which counts from the last posted value toward the target and posts
 * each step to a handler. setTextViewText turns a size into a number string and a unit, and
 * parseStringToArray splits that string at the dot into the integer and fraction slots. The
 * volatile field last carries the animation's position from one thread to the next.
 */
package com.mo8.andashi.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mo8.appremove.R;

import java.text.DecimalFormat;

public class MemoryLinearLayout extends LinearLayout {

	/**
	 * This flag is static, so it is shared by all instances, and each animation thread clears it
	 * when it finishes or is stopped.
	 */
	public static boolean isSetting = true;
	private ImageView iv_1, iv_2, iv_3, iv_4, iv_5, iv_6;
	private ImageView imageView_units;
	private AnimationThread animationThread;
	/**
	 * This handler is bound to the looper of the thread that builds the layout, and it unboxes the
	 * Long that each animation step posts.
	 */
	private Handler myHandler = new Handler() {

		public void handleMessage(Message msg) {

			setTextViewText((Long) msg.obj);
		};
	};
	/**
	 * last is written by worker threads and read by the next AnimationThread's constructor, so it
	 * is volatile.
	 */
	private volatile long last = 0;

	private DecimalFormat fileSizeFormatOne = new DecimalFormat("#0");
	private DecimalFormat fileSizeFormatTwo = new DecimalFormat("#0.##");

	public MemoryLinearLayout(Context context) {
		super(context);
	}

	public MemoryLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater.from(context).inflate(R.layout.top_memory_layout, this,
				true);

		iv_1 = (ImageView) findViewById(R.id.imageView1);
		iv_2 = (ImageView) findViewById(R.id.imageView2);
		iv_3 = (ImageView) findViewById(R.id.imageView3);
		iv_4 = (ImageView) findViewById(R.id.imageView4);
		iv_5 = (ImageView) findViewById(R.id.imageView5);
		iv_6 = (ImageView) findViewById(R.id.imageView6);

		imageView_units = (ImageView) findViewById(R.id.imageView_units);

	}

	/**
	 * setText draws the value at once and does not update last, so a later animation still starts
	 * from the last animated value.
	 */
	public void setText(long size) {
		setTextViewText(size);
	}

	public void setTextAnimation(long size) {

		// A running animation stops, so only the newest target is shown last.
		if (animationThread != null) {
			animationThread.setStop(true);
		}
		animationThread = new AnimationThread(size);
		animationThread.start();

	}

	private void setTextViewText(long size) {

		String num = null;
		String units = null;

		// A size of zero or less shows 0.00 M. Below 1000 MiB the size is shown in whole MiB, so
		// 3145728 bytes gives "3" M. From 1000 MiB up to just under 1 GiB it shows 1 G. Above that
		// it shows GiB with up to two decimals, so 1.5 GiB gives "1.5" G.
		if (size <= 0) {
			num = "0.00";
			units = "M";
		}else if (size < 1024 * 1024) {
			num = fileSizeFormatOne.format((double) size / (1024*1024));

			units = "M";

		} else if (size < 1024 * 1000 * 1024){
			num = fileSizeFormatOne.format((double) size / (1024*1024));

			units = "M";
		} else if (size < 1024 * 1024 * 1024){
			num = "1";
			units = "G";
		}
		else {
			num = fileSizeFormatTwo.format((double) size
					/ (1024 * 1024 * 1024));
			units = "G";
		}

		parseStringToArray(num, units);

	}

	private void parseStringToArray(String num, String units) {
		// "0.00" splits into "0" and "00", while "3" gives one part and no fraction images.
		String[] split = num.split("[.]");
		if (1 == split.length) {
			setTextInt(split[0]);
		} else if (2 == split.length) {
			// The integer part must be drawn first, because setTextInt hides iv_4 to iv_6 and
			// setTextFloat then shows them again for the fraction.
			setTextInt(split[0]);
			setTextFloat(split[1]);
		} else {
			// Any other split count is drawn as 0.0.
			setTextInt("0");
			setTextFloat("0");
		}
		setUnits(units);
	}

	private void setUnits(String units) {
		if (units.equals("G")) {
			imageView_units.setImageResource(R.drawable.andashi_num_g);
		} else {
			imageView_units.setImageResource(R.drawable.andashi_num_m);

		}
	}

	private void setTextFloat(String string) {

		// iv_4 holds the dot and iv_5 and iv_6 hold the first two fraction digits; any further
		// digits are not drawn.
		switch (string.length()) {

		case 0:
			setBackground(iv_4, -1);
			setBackground(iv_5, -1);
			setBackground(iv_6, -1);
			break;
		case 1:

			setBackground(iv_4, '.');
			setBackground(iv_5, string.charAt(0));
			setBackground(iv_6, -1);
			break;
		default:
			setBackground(iv_4, '.');
			setBackground(iv_5, string.charAt(0));
			setBackground(iv_6, string.charAt(1));
			break;
		}

	}

	private void setTextInt(String string) {

		// This fills at most three integer slots from the left and hides the rest, so digits past
		// the third are not drawn.
		switch (string.length()) {

		case 0:
			setBackground(iv_1, -1);
			setBackground(iv_2, -1);
			setBackground(iv_3, -1);
			setBackground(iv_4, -1);
			setBackground(iv_5, -1);
			setBackground(iv_6, -1);
			break;
		case 1:
			setBackground(iv_1, string.charAt(0));

			setBackground(iv_2, -1);
			setBackground(iv_3, -1);
			setBackground(iv_4, -1);
			setBackground(iv_5, -1);
			setBackground(iv_6, -1);
			break;
		case 2:
			setBackground(iv_1, string.charAt(0));
			setBackground(iv_2, string.charAt(1));
			setBackground(iv_3, -1);
			setBackground(iv_4, -1);
			setBackground(iv_5, -1);
			setBackground(iv_6, -1);
			break;
		default:
			setBackground(iv_1, string.charAt(0));
			setBackground(iv_2, string.charAt(1));
			setBackground(iv_3, string.charAt(2));
			setBackground(iv_4, -1);
			setBackground(iv_5, -1);
			setBackground(iv_6, -1);
			break;
		}

	}

	private class AnimationThread extends Thread {

		private volatile boolean stop = false;
		private final long from;
		private final long to;

		public AnimationThread(long to) {
			// The start is taken from last when the thread is built, so a replacing animation
			// continues from the previous one's last posted step.
			this.from = last;
			this.to = to;
		}

		public void run() {

			long step;
			int sign = 1;
			// Starting from 0 takes 100 steps, otherwise 20. For example, 0 to 1000 steps by 10,
			// and 200 to 100 steps by -5. A step of 0 (under 100, or 20, to go) shows the target
			// at once.
			if (from == 0) {
				step = (to - from) / 100;
			} else {
				sign = to > from ? 1 : -1;
				step = Math.abs(to - from) / 20 * sign;
			}
			for (long i = from + step; !stop && step != 0
					&& ((sign == 1 && i < to) || (sign == -1 && i > to)); i += step) {
				try {

					if (stop) {
						isSetting = false;
						return;
					}
					// Each step waits 20 ms, so an animation from 0 runs about 2 s and any other
					// about 0.4 s.
					Thread.sleep(20);

					myHandler.obtainMessage(0, i).sendToTarget();

					last = i;
				} catch (Throwable e) {
					isSetting = false;
				}
			}
			// A stopped thread posts no final value and leaves the target to its replacement.
			// Otherwise the exact target is posted, because the stepped values stop short of it.
			if (stop) {
				isSetting = false;
			} else {
				last = to;
				myHandler.obtainMessage(0, to).sendToTarget();
				try {
					// isSetting is cleared only 100 ms after the final value is posted.
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} finally {
					isSetting = false;
				}
			}
		}

		public void setStop(boolean stop) {
			this.stop = stop;
		}
	}

	private void setBackground(ImageView imageView, int i) {

		// The value -1 hides the slot. A digit or '.' picks its image, and any other character
		// leaves the slot visible with its old image.
		if (i == -1) {
			imageView.setVisibility(View.GONE);
		} else {
			imageView.setVisibility(View.VISIBLE);
			switch (i) {
			case '0':
				imageView.setImageResource(R.drawable.andashi_num_0);
				imageView.setVisibility(View.VISIBLE);
				break;
			case '1':
				imageView.setImageResource(R.drawable.andashi_num_1);
				break;
			case '2':
				imageView.setImageResource(R.drawable.andashi_num_2);
				break;
			case '3':
				imageView.setImageResource(R.drawable.andashi_num_3);
				break;
			case '4':
				imageView.setImageResource(R.drawable.andashi_num_4);
				break;
			case '5':
				imageView.setImageResource(R.drawable.andashi_num_5);
				break;
			case '6':
				imageView.setImageResource(R.drawable.andashi_num_6);
				break;
			case '7':
				imageView.setImageResource(R.drawable.andashi_num_7);
				break;
			case '8':
				imageView.setImageResource(R.drawable.andashi_num_8);
				break;
			case '9':
				imageView.setImageResource(R.drawable.andashi_num_9);
				break;
			case '.':
				imageView.setImageResource(R.drawable.andashi_num_dot);
				break;
			}
		}

	}

	/**
	 * The value is formatted with two fixed decimals in the default locale, so 3.14159 gives
	 * "3.14".
	 */
	public static String formatDouble(double d) {
		return String.format("%1$.2f", d);
	}

}
