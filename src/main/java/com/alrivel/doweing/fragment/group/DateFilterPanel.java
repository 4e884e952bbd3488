/*
 * Shows a full-screen popup where the user picks a since date and a to date, then reports both as
 * milliseconds to a DateRangeListener. show inflates and scales the layout, binds every view field
 * and opens the popup, so it must run before any click handler or showDatePicker touches those
 * fields. Tapping a date field opens the shared DatePicker, which writes yyyy-MM-dd text straight
 * into that field. Done parses the two texts back with the same pattern, passes them to the
 * listener if one is set, and closes the popup.
 */
package com.alrivel.doweing.fragment.group;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alrivel.doweing.R;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.util.TimeUtils;
import com.alrivel.doweing.widget.AutoScaler;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DateFilterPanel implements View.OnClickListener
{
	/**
	 * Receives the chosen range when Done is tapped; both values come from parsing the yyyy-MM-dd
	 * texts of the two date fields, since first.
	 */
	public interface DateRangeListener
	{
		void onDateRangeSelected(long since, long to);
	}

	private Context context;
	private AutoScaler scaler;
	/**
	 * May be null, in which case Done only closes the popup.
	 */
	private DateRangeListener rangeListener;

	// Popup Window
	private PopupWindow popupWindow;

	// View components
	private TextView txtDone;
	private ImageView imgClose;
	private TextView txtSinceDate;
	private TextView txtSinceClear;
	private TextView txtToDate;
	private TextView txtToClear;
	private TextView txtOneYear;
	private TextView txtHalfYear;
	private TextView txtThreeMonths;
	private TextView txtTwoWeeks;
	private TextView txtOneWeek;
	private TextView txtOneMonth;
	private TextView txtPickerDone;
	private DatePicker datePicker;
	private LinearLayout datePickerLayout;

	public DateFilterPanel(Context context, AutoScaler scaler, DateRangeListener rangeListener)
	{
		this.context = context;
		this.scaler = scaler;
		this.rangeListener = rangeListener;
	}

	/**
	 * One DatePicker serves both fields, so each call re-aims it at the given text view by
	 * installing a new change listener. The picker and the text always start at today's date,
	 * whatever the field held before.
	 */
	private void showDatePicker(final TextView textView)
	{
		// Set the format
		final Calendar c = Calendar.getInstance();
		final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");

		// Find the years, months, days
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);

		// Update the view
		datePickerLayout.setVisibility(View.VISIBLE);
		datePicker.setVisibility(View.VISIBLE);
		textView.setText(dateFormatter.format(c.getTime()));

		// DatePicker months are zero-based like Calendar's, so the callback values go into set
		// unchanged: month 2 and day 5 format as -03-05.
		datePicker.init(year, month, day, new DatePicker.OnDateChangedListener()
		{
			@Override
			public void onDateChanged(DatePicker dPicker, int yyyy, int mm, int dd)
			{
				final Calendar c2 = Calendar.getInstance();
				// Only the date fields are set; the time of day stays at the current time, which
				// the yyyy-MM-dd format drops.
				c2.set(yyyy, mm, dd);
				textView.setText(dateFormatter.format(c2.getTime()));
			}
		});
	}

	public void dismiss()
	{
		ThreadChecker.check();
		// popupWindow is null until the first show, so dismiss before that does nothing.
		if(popupWindow != null)
			popupWindow.dismiss();
	}

	/**
	 * Each call builds a new view tree and a new PopupWindow and rebinds all view fields to it,
	 * replacing the earlier popup reference.
	 */
	public void show(final View parent)
	{
		ThreadChecker.check();

		// Create layout
		final LayoutInflater layoutInflater = LayoutInflater.from(context);
		final View popupWindowView = layoutInflater.inflate(R.layout.view_group_date_filter, null);

		// Scale the view
		scaler.scaleView(popupWindowView);

		// Find the views
		txtDone = ((TextView) popupWindowView.findViewById(R.id.txt_done));
		imgClose = ((ImageView) popupWindowView.findViewById(R.id.img_close));
		txtSinceDate = ((TextView) popupWindowView.findViewById(R.id.txt_since_date));
		txtSinceClear = ((TextView) popupWindowView.findViewById(R.id.txt_since_clear));
		txtToDate = ((TextView) popupWindowView.findViewById(R.id.txt_to_date));
		txtToClear = ((TextView) popupWindowView.findViewById(R.id.txt_to_clear));
		txtOneYear = ((TextView) popupWindowView.findViewById(R.id.txt_one_year));
		txtHalfYear = ((TextView) popupWindowView.findViewById(R.id.txt_half_year));
		txtThreeMonths = ((TextView) popupWindowView.findViewById(R.id.txt_three_months));
		txtTwoWeeks = ((TextView) popupWindowView.findViewById(R.id.txt_two_weeks));
		txtOneWeek = ((TextView) popupWindowView.findViewById(R.id.txt_one_week));
		txtOneMonth = ((TextView) popupWindowView.findViewById(R.id.txt_one_month));
		txtPickerDone = ((TextView) popupWindowView.findViewById(R.id.txt_picker_done));
		datePicker = ((DatePicker) popupWindowView.findViewById(R.id.dpPicker));
		datePickerLayout = ((LinearLayout) popupWindowView.findViewById(R.id.ll_date_picker));

		// Hide the date picker layout for first setup
		datePickerLayout.setVisibility(View.GONE);

		// Hide the preset range options
		txtOneYear.setVisibility(View.GONE);
		txtHalfYear.setVisibility(View.GONE);
		txtThreeMonths.setVisibility(View.GONE);
		txtTwoWeeks.setVisibility(View.GONE);
		txtOneWeek.setVisibility(View.GONE);
		txtOneMonth.setVisibility(View.GONE);

		// Add the click events
		imgClose.setOnClickListener(this);
		txtSinceDate.setOnClickListener(this);
		txtSinceClear.setOnClickListener(this);
		txtToDate.setOnClickListener(this);
		txtToClear.setOnClickListener(this);
		txtOneYear.setOnClickListener(this);
		txtHalfYear.setOnClickListener(this);
		txtThreeMonths.setOnClickListener(this);
		txtTwoWeeks.setOnClickListener(this);
		txtOneWeek.setOnClickListener(this);
		txtOneMonth.setOnClickListener(this);
		txtPickerDone.setOnClickListener(this);
		txtDone.setOnClickListener(this);

		// Turn off sounds
		popupWindowView.setSoundEffectsEnabled(false);

		// Create the popup window
		popupWindow = new PopupWindow(popupWindowView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		// The popup created just above fills the screen and takes focus; a background drawable is
		// set so touches outside it and the back key can dismiss it.
		popupWindow.setAnimationStyle(R.style.popup_animation);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		// Gravity.CENTER with zero offsets places it in the middle of the parent's window; parent
		// serves only as the anchor for that window.
		popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
	}

	// region View Listeners
	@Override
	public void onClick(View view)
	{
		// Close pane
		if(view.getId() == R.id.img_close)
			dismiss();

			// Since date
		else if(view.getId() == R.id.txt_since_date)
			showDatePicker(txtSinceDate);

			// Clear since date
		else if(view.getId() == R.id.txt_since_clear)
			txtSinceDate.setText("");

			// To date
		else if(view.getId() == R.id.txt_to_date)
			showDatePicker(txtToDate);

			// Clear to date
		else if(view.getId() == R.id.txt_to_clear)
			txtToDate.setText("");

			// Picker done
		else if(view.getId() == R.id.txt_picker_done)
		{
			// Hides the picker but keeps its space in the layout; the text already written by the
			// change listener stays as the chosen date.
			datePicker.setVisibility(View.INVISIBLE);
			datePickerLayout.setVisibility(View.INVISIBLE);
		}

		// Done
		else if(view.getId() == R.id.txt_done)
		{
			// Notify the range listener
			if(rangeListener != null)
			{
				// Both fields hold text in the pattern showDatePicker writes, so parsing with the
				// same pattern turns each back into a millisecond value.
				long since = TimeUtils.parseToMillis(txtSinceDate.getText().toString(), "yyyy-MM-dd");
				long to = TimeUtils.parseToMillis(txtToDate.getText().toString(), "yyyy-MM-dd");

				rangeListener.onDateRangeSelected(since, to);
			}

			// Runs whether or not a listener is set, so Done always closes the panel.
			dismiss();
		}
	}
	// endregion
}
