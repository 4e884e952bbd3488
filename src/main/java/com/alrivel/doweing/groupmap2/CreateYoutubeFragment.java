/*
 * Lets the user enter a video link, preview it in an embedded web page and return it to the
 * opening fragment. Typing updates url and the save state through updateConfirmButton, which
 * relies on toEmbedUrl to decide whether the link is usable. The preview in the WebView reloads
 * through loadPreview when the view is built and when the in-page confirm view is tapped. Saving
 * puts the raw url, not the embed form, into the result, which finishWithResult delivers as
 * RESULT_OK before popping back to the target.
 */
package com.alrivel.doweing.groupmap2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Path;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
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
import com.alrivel.doweing.widget.FNCropRelativeLayout;

import java.util.Objects;

public class CreateYoutubeFragment extends BaseFragment
{
	private AutoScaler             screenScaler;
	private EditText               urlInput;
	private TextView               confirmView;
	private FNCropRelativeLayout   previewLayout;
	private WebView                webView;
	private Intent                 resultIntent;
	private String                 url;

	public static void show(
			String url, BaseFragment source, int requestCode) {
		CreateYoutubeFragment fragment = new CreateYoutubeFragment();
		fragment.setTargetFragment(source, requestCode);
		fragment.url = url;
		FragmentNavigator.getInstance().add(fragment, false, 2);
	}

	private static String toEmbedUrl(String raw) {
		if (raw == null) {
			return null;
		}

		String videoId;

		int startIdx = raw.indexOf("youtu.be/");

		if (startIdx == -1) {
			if (raw.contains("youtube") && (startIdx = raw.indexOf("v=")) != -1) {
				videoId = raw.substring(startIdx + "v=".length());
			}
			else if (raw.contains("youtube")) {
				startIdx = raw.indexOf("embed/");

				if (startIdx != -1) {
					videoId = raw.substring(startIdx + "embed/".length());
				}
				else {
					videoId = null;
				}
			}
			else {
				videoId = null;
			}
		}
		else {
			videoId = raw.substring(startIdx + "youtu.be/".length());
		}

		if (videoId != null) {
			int additionalParamIdx = videoId.indexOf("&");
			if (additionalParamIdx != -1) {
				videoId = videoId.substring(0, additionalParamIdx);
			}
		}

		if (videoId != null) {
			int queryIdx = videoId.indexOf("#");
			if (queryIdx != -1) {
				videoId = videoId.substring(0, queryIdx);
			}
		}

		return videoId != null ? "https://www.youtube.com/embed/" + videoId : null;
	}

	private void loadPreview(String newUrl) {
		confirmView.setEnabled(false);
		confirmView.setSelected(false);

		// The selected state follows whether the previewed link differs from the stored url,
		// overriding what updateConfirmButton set.
		boolean urlChanged = !Objects.equals(url, newUrl);
		confirmView.setSelected(urlChanged);

		String embedUrl = toEmbedUrl(newUrl);
		if (embedUrl != null) {
			webView.setVisibility(View.VISIBLE);
			webView.loadUrl(embedUrl);
		}
		else {
			// INVISIBLE hides the page for an unusable link while keeping the view's space in the
			// layout.
			webView.setVisibility(View.INVISIBLE);
		}
	}

	private void updateConfirmButton() {
		FNActionBar actionBar = getActionBar();

		// A link counts as savable only when toEmbedUrl finds an ID in it.
		String embedUrl = toEmbedUrl(url);

		if (embedUrl != null) {
			actionBar.setRightText(getString(R.string.confirm_save),
			                   getResources().getColor(R.color.dw_primary),
			                   new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ThreadChecker.check();
					if (url == null || url.isEmpty()) {
						return;
					}
					resultIntent = new Intent();
					// The raw url is returned under the EXTRA_CREATE_TEXT key.
					resultIntent.putExtra("EXTRA_CREATE_TEXT", url);
					finishWithResult();
				}
			});
			confirmView.setEnabled(true);
			confirmView.setSelected(true);
		}
		else {
			actionBar.setRightText(getString(R.string.confirm_save),
			                   getResources().getColor(R.color.dw_gray5), null);

			confirmView.setEnabled(false);
			confirmView.setSelected(false);
		}
	}

	@Override
	public void finishWithResult() {
		// Only a confirmed link with a BaseFragment target delivers RESULT_OK and pops back to the
		// target's class; otherwise the default close runs.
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
		screenScaler = new AutoScaler(requireContext(), 1080, 1920, 0);
	}

	@SuppressLint("SetJavaScriptEnabled")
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

		actionBar.setTitleText("Video link", Gravity
				.CENTER, null);


		actionBar.refresh();

		View root = inflater.inflate(R.layout.fragment_create_youtube, container, false);

		urlInput = root.findViewById(R.id.et_content);
		confirmView = root.findViewById(R.id.txt_confirm);
		previewLayout = root.findViewById(R.id.rl_preview);
		webView = root.findViewById(R.id.web_main);

		// Set before the watcher is attached, so the initial text causes no callback, and the
		// button and preview are set up explicitly below.
		urlInput.setText(url);
		previewLayout.setCropArea(0, 0, 1, 1, 0.0273f, 0.049f, Path.Direction.CW);

		WebSettings webSettings = webView.getSettings();
		// These settings are applied before the first loadUrl call in loadPreview, so the first
		// page load already uses them.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		// Allow zooming.
		webSettings.setSupportZoom(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setDomStorageEnabled(true);

		WebChromeClient webChromeClient = new WebChromeClient();
		webView.setWebChromeClient(webChromeClient);

		// The button state is set first; loadPreview then disables the confirm view until a later
		// edit re-enables it through updateConfirmButton.
		updateConfirmButton();
		loadPreview(url);

		urlInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Edits update url and the save state but do not reload the preview.
				url = s.toString();
				updateConfirmButton();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});


		confirmView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping reloads the preview for the current url and disables the confirm view
				// again until the next edit.
				loadPreview(url);
			}
		});

		screenScaler.scaleView(root);
		return root;
	}
}
