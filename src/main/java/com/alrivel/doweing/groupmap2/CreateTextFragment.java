/*
 * Edits one text value, a title or a body, and returns it to the opening fragment. show() passes
 * the field type, the starting text and the target. onCreateView fills the input, and a text
 * watcher keeps the text field, the save button and the length label in step on each edit. Saving
 * builds a result intent that finishWithResult delivers as RESULT_OK before popping back to the
 * target; the back arrow leaves without a result.
 */
package com.alrivel.doweing.groupmap2;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;

import com.alrivel.doweing.R;
import com.alrivel.doweing.ui.BaseFragment;
import com.alrivel.doweing.ui.FragmentNavigator;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.widget.AutoScaler;
import com.alrivel.doweing.widget.FNActionBar;

import java.util.Locale;

public class CreateTextFragment extends BaseFragment
{
	public enum TextFieldType
	{
		TITLE, BODY
	}
	
	private AutoScaler    screenScaler;
	private EditText      textInput;
	/**
	 * Sets the title text and the length limit; it must be set before onCreateView because both
	 * switches read it.
	 */
	private TextFieldType textFieldType;
	private String        text;
	private TextView      lengthLabel;
	private Intent        resultIntent;

	public static void show(
			TextFieldType type, String text, BaseFragment source, int requestCode) {
		CreateTextFragment fragment = new CreateTextFragment();
		fragment.setTargetFragment(source, requestCode);
		fragment.textFieldType = type;
		fragment.text = text;
		FragmentNavigator.getInstance().add(fragment, false, 2);
	}

	/**
	 * Null or empty text shows the save label in gray with no listener, so taps do nothing;
	 * otherwise the label turns the primary color and gets a listener. The label text is the same
	 * in both cases.
	 */
	private void updateConfirmButton() {
		FNActionBar actionBar = getActionBar();
		String btnTitle;
		int textColor;
		View.OnClickListener clickListener;

		if (text == null || text.isEmpty()) {
			btnTitle = getString(R.string.confirm_save);
			textColor = getResources().getColor(R.color.dw_gray5);
			clickListener = null;

		}
		else {
			btnTitle = getString(R.string.confirm_save);
			textColor = getResources().getColor(R.color.dw_primary);
			clickListener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ThreadChecker.check();
					// Checked again because the listener reads the field at tap time, not the
					// value it had when the listener was attached.
					if (text == null || text.isEmpty()) {
						return;
					}
					resultIntent = new Intent();
					resultIntent.putExtra("EXTRA_CREATE_TEXT", text);
					finishWithResult();
				}
			};
		}
		actionBar.setRightText(btnTitle,
		                   textColor,
		                   clickListener);
	}

	private void updateLengthCounter() {
		// Shows the count against the field's limit: 12 characters in a title read 12/200, while a
		// body is counted against 5000.
		int textCount = text == null || text.isEmpty() ? 0 : text.length();
		int maxCount = 0;

		switch (textFieldType) {
			case TITLE:
				maxCount = 200;
				break;
			case BODY:
				maxCount = 5000;
				break;
		}

		lengthLabel.setText(String.format(Locale.getDefault(), "%d/%d", textCount, maxCount));
	}

	@Override
	public void finishWithResult() {
		// Only a confirmed edit with a BaseFragment target delivers RESULT_OK and pops back to the
		// target's class; any other case closes through the default path.
		if (resultIntent != null && getTargetFragment() instanceof BaseFragment) {
			BaseFragment target = (BaseFragment) getTargetFragment();
			target.deliverResult(getTargetRequestCode(), Activity.RESULT_OK, resultIntent);
			popBackTo(target.getClass());
		}
		else {
			super.finishWithResult();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The type is read back from the state saved below only when it is still unset, as after
		// recreation.
		if (savedInstanceState != null && textFieldType == null) {
			textFieldType = (TextFieldType) savedInstanceState.getSerializable("textFieldType");
		}
		screenScaler = new AutoScaler(requireContext(), 1080, 1920, 0);
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("textFieldType", textFieldType);
	}

	@Nullable
	@Override
	public View onCreateView(
			@NonNull LayoutInflater inflater,
			@Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		if (requireActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		DrawerLayout drawer = getDrawer();
		drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		FNActionBar actionBar = getActionBar();
		actionBar.clear();
		actionBar.setCoverMode(false);
		actionBar.setAllowIndicatorShown(false);

		actionBar.setLeftButton(R.drawable.btn_nav_arrow_left_back, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ThreadChecker.check();
				finishWithResult();
			}
		});

		switch (textFieldType) {
			case TITLE:
				actionBar.setTitleText(getString(R.string.basic_title), Gravity
						.CENTER, null);
				break;
			case BODY:
				actionBar.setTitleText(getString(R.string.basic_body), Gravity
						.CENTER, null);
				break;
		}

		actionBar.refresh();

		View root = inflater.inflate(R.layout.fragment_create_text, container, false);

		textInput = root.findViewById(R.id.et_content);
		lengthLabel = root.findViewById(R.id.tv_length);

		// The starting text is set before the watcher is added, so the button and counter are
		// refreshed by hand right after.
		textInput.setText(text);
		updateConfirmButton();
		updateLengthCounter();

		textInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each change copies the text first, because both refresh methods read the field
				// rather than the editor.
				text = s.toString();
				updateConfirmButton();
				updateLengthCounter();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		screenScaler.scaleView(root);
		return root;
	}
}
