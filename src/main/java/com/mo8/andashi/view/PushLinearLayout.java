/*
 * Turns this layout into a host for a top sliding drawer. When inflation finishes, its first two
 * children are removed and handed to a SlidingDrawer as the menu panel and the content, and the
 * drawer starts open. A listener resizes the content so it fills the space below the panel while
 * the drawer is open and the whole drawer once it closes. The drawer and bezel size are static, so
 * closeTopMenu acts on the most recently inflated instance.
 */
package com.mo8.andashi.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.mo8.appremove.R;

import net.simonvt.menudrawer.MenuDrawer;
import net.simonvt.menudrawer.Position;
import net.simonvt.menudrawer.SlidingDrawer;

public class PushLinearLayout extends LinearLayout{

	/**
	 * This is half the display height, so 1920 px gives 960. It is static and is written by each
	 * instance built with attributes.
	 */
	private static int touchBezelSize;
	/**
	 * This holds the drawer of the most recently inflated instance.
	 */
	private static MenuDrawer menuDrawer;

	public PushLinearLayout(Context context) {
		super(context);
	}

	public PushLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		WindowManager windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		touchBezelSize = (int) (display.getHeight() / 2.0F);
	}

	public PushLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
		WindowManager windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		touchBezelSize = (int) (display.getHeight() / 2.0F);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		final View topView = getChildAt(0);
		final View contentView = getChildAt(1);
		final int menuHeight = this.getResources().getDimensionPixelSize(R.dimen.top_panel_height);
			
		// A drawer at the top, made in this layout as MenuDrawer.attach makes one in an Activity.
		menuDrawer = new SlidingDrawer(getContext()) {{ mPosition = Position.TOP; }};
		// The children were read before this call. After it the drawer is the only child of this
		// layout.
		removeAllViews();
		addView(menuDrawer, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		menuDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_BEZEL);
		menuDrawer.setDropShadowEnabled(false);
		menuDrawer.setMenuSize(menuHeight);
		menuDrawer.openMenu();
		menuDrawer.setMenuView(topView);
		menuDrawer.setContentView(contentView);
		menuDrawer.setTouchBezelSize(touchBezelSize);
		menuDrawer.setOnDrawerStateChangeListener(new MenuDrawer.OnDrawerStateChangeListener() {
			
			@Override
			public void onDrawerStateChange(int oldState, int newState) {
				
				// When the drawer closes, the content fills the whole drawer again.
				if (newState == MenuDrawer.STATE_CLOSED) {
					ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
					layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
					contentView.setLayoutParams(layoutParams);
				}else if (newState == MenuDrawer.STATE_OPEN) {
					int contentHeight = menuDrawer.getMeasuredHeight();
					ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
					// The content fits below the open panel, so a 1000 px drawer with a 200 px
					// panel leaves 800 px.
					layoutParams.height = contentHeight - menuHeight;
					contentView.setLayoutParams(layoutParams);
				}
			}
			
			@Override
			public void onDrawerSlide(float openRatio, int offsetPixels) {
			}
		});
		
		
	}
	
	/**
	 * This closes the drawer of the most recently inflated instance and does nothing before any
	 * has been inflated.
	 */
	public static void closeTopMenu(){
		if(menuDrawer != null){
			menuDrawer.closeMenu();
		}
	}

}
