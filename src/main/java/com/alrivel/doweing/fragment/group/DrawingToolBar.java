/*
 * Shows a bottom popup bar with five colour swatches plus undo and redo buttons, and forwards taps
 * to a DrawingToolCallback. show inflates and scales the bar, binds the image fields and opens it
 * without taking focus, so touches elsewhere still reach the window beneath. A single click
 * listener picks the branch by view id, marks the chosen swatch by showing only its focus image,
 * and passes the swatch index or the undo or redo event to the callback. setUndoEnabled and
 * setRedoEnabled only swap icons and rely on show having bound the buttons.
 */
package com.alrivel.doweing.fragment.group;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.alrivel.doweing.R;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.widget.AutoScaler;

public class DrawingToolBar
{
	/**
	 * Color values are swatch indices 0 to 4, not colour ints; undo and redo carry no data.
	 */
	public interface DrawingToolCallback
	{
		void onColorSelected(int color);
		void onUndo();
		void onRedo();
	}

	private Context context;
	private AutoScaler overlayHost;

	/**
	 * Null until show; replaced by each show.
	 */
	private PopupWindow popupWindow;

	// Callbacks
	private DrawingToolCallback callback;

	// Images
	private ImageView undoButton;
	private ImageView redoButton;

	// Color Buttons
	private ImageView color1Button;
	private ImageView color2Button;
	private ImageView color3Button;
	private ImageView color4Button;
	private ImageView color5Button;

	// Color Focuses
	private ImageView color1Focus;
	private ImageView color2Focus;
	private ImageView color3Focus;
	private ImageView color4Focus;
	private ImageView color5Focus;

	/**
	 * The callback is set separately through setCallback, and taps before that only move the focus
	 * marker.
	 */
	public DrawingToolBar(Context context, AutoScaler overlayHost)
	{
		this.context = context;
		this.overlayHost = overlayHost;
	}

	public void dismiss()
	{
		ThreadChecker.check();

		if(popupWindow != null)
			popupWindow.dismiss();
	}

	/**
	 * Same effect as dismiss, including doing nothing before the first show.
	 */
	public void close()
	{
		dismiss();
	}

	/**
	 * The popup spans the parent's width with a fixed height of 288, which PopupWindow takes in
	 * pixels and which is not passed through overlayHost.
	 */
	public void show(final View parent)
	{
		ThreadChecker.check();

		// Create layout
		final LayoutInflater layoutInflater = LayoutInflater.from(context);
		final View popupWindowView = layoutInflater.inflate(R.layout.view_drawing_tool_bar, null);

		// Scale the view
		overlayHost.scaleView(popupWindowView);

		// Find the views
		undoButton = (ImageView) popupWindowView.findViewById(R.id.img_undo);
		redoButton = (ImageView) popupWindowView.findViewById(R.id.img_redo);
		color1Button = (ImageView) popupWindowView.findViewById(R.id.img_color1);
		color2Button = (ImageView) popupWindowView.findViewById(R.id.img_color2);
		color3Button = (ImageView) popupWindowView.findViewById(R.id.img_color3);
		color4Button = (ImageView) popupWindowView.findViewById(R.id.img_color4);
		color5Button = (ImageView) popupWindowView.findViewById(R.id.img_color5);
		color1Focus = (ImageView) popupWindowView.findViewById(R.id.img_color1_focus);
		color2Focus = (ImageView) popupWindowView.findViewById(R.id.img_color2_focus);
		color3Focus = (ImageView) popupWindowView.findViewById(R.id.img_color3_focus);
		color4Focus = (ImageView) popupWindowView.findViewById(R.id.img_color4_focus);
		color5Focus = (ImageView) popupWindowView.findViewById(R.id.img_color5_focus);

		// Set the listeners
		undoButton.setOnClickListener(colorClickListener);
		// The undo and redo buttons share the colour listener; its id checks route them to their
		// own branches.
		redoButton.setOnClickListener(colorClickListener);
		color1Button.setOnClickListener(colorClickListener);
		color2Button.setOnClickListener(colorClickListener);
		color3Button.setOnClickListener(colorClickListener);
		color4Button.setOnClickListener(colorClickListener);
		color5Button.setOnClickListener(colorClickListener);

		// Turn off sounds
		popupWindowView.setSoundEffectsEnabled(false);

		// Consume clicks on the bar itself
		popupWindowView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Do nothing
			}
		});

		// Create the popup window
		popupWindow = new PopupWindow(popupWindowView, LayoutParams.MATCH_PARENT, 288, true);
		popupWindow.setAnimationStyle(R.style.popup_animation);
		// With focus and outside touches both off, touches outside the bar go to the window behind
		// it, and the bar stays open until dismiss is called.
		popupWindow.setFocusable(false);
		popupWindow.setOutsideTouchable(false);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
	}

	// region Public methods
	public void setCallback(DrawingToolCallback callback)
	{
		this.callback = callback;
	}

	/**
	 * Changes only the icon; a tap on the button still reaches onUndo. Calling before show throws,
	 * since undoButton is still null.
	 */
	public void setUndoEnabled(boolean isEnable)
	{
		undoButton.setImageResource(isEnable? R.drawable.icon_step_last_enable : R.drawable.icon_step_last_disable);
	}

	/**
	 * Same rules as setUndoEnabled, for the redo button and onRedo.
	 */
	public void setRedoEnabled(boolean isEnable)
	{
		redoButton.setImageResource(isEnable? R.drawable.icon_step_redo_enable : R.drawable.icon_step_redo_disable);
	}
	// endregion

	// region Click Event
	private View.OnClickListener colorClickListener = new View.OnClickListener()
	{
		// Each swatch branch shows its own focus image and hides the other four, so exactly one
		// marker is visible after any swatch tap.
		@Override
		public void onClick(View view)
		{
			ThreadChecker.check();

			// Color 1
			int id = view.getId();
			// For example, tapping img_color3 leaves only color3Focus visible and calls
			// onColorSelected(2).
			if(id == R.id.img_color1)
			{
				// Focus is updated before the callback check, so the marker moves even when no
				// callback is set.
				color1Focus.setVisibility(View.VISIBLE);
				color2Focus.setVisibility(View.GONE);
				color3Focus.setVisibility(View.GONE);
				color4Focus.setVisibility(View.GONE);
				color5Focus.setVisibility(View.GONE);

				// Update the callback
				if(callback == null) return;
				callback.onColorSelected(0);
			}

			// Color 2
			else if(id == R.id.img_color2)
			{
				color1Focus.setVisibility(View.GONE);
				color2Focus.setVisibility(View.VISIBLE);
				color3Focus.setVisibility(View.GONE);
				color4Focus.setVisibility(View.GONE);
				color5Focus.setVisibility(View.GONE);

				// Update the callback
				if(callback == null) return;
				callback.onColorSelected(1);
			}

			// Color 3
			else if(id == R.id.img_color3)
			{
				color1Focus.setVisibility(View.GONE);
				color2Focus.setVisibility(View.GONE);
				color3Focus.setVisibility(View.VISIBLE);
				color4Focus.setVisibility(View.GONE);
				color5Focus.setVisibility(View.GONE);

				// Update the callback
				if(callback == null) return;
				callback.onColorSelected(2);
			}

			// Color 4
			else if(id == R.id.img_color4)
			{
				color1Focus.setVisibility(View.GONE);
				color2Focus.setVisibility(View.GONE);
				color3Focus.setVisibility(View.GONE);
				color4Focus.setVisibility(View.VISIBLE);
				color5Focus.setVisibility(View.GONE);

				// Update the callback
				if(callback == null) return;
				callback.onColorSelected(3);
			}

			// Color 5
			else if(id == R.id.img_color5)
			{
				color1Focus.setVisibility(View.GONE);
				color2Focus.setVisibility(View.GONE);
				color3Focus.setVisibility(View.GONE);
				color4Focus.setVisibility(View.GONE);
				color5Focus.setVisibility(View.VISIBLE);

				// Update the callback
				if(callback == null) return;
				callback.onColorSelected(4);
			}

			// Undo
			else if(id == R.id.img_undo)
			{
				// Undo and redo leave the swatch focus markers untouched.
				if(callback != null)
					callback.onUndo();
			}

			// Redo
			else if(id == R.id.img_redo)
			{
				if(callback != null)
					callback.onRedo();
			}
		}
	};
	// endregion
}
