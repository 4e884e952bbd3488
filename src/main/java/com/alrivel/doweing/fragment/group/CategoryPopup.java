/*
 * Shows a full-screen popup that lists group members as selectable categories and reports the
 * tapped one to an OnCategorySelectListener. showPopup builds the views and the adapter around the
 * shared categories list, then starts loadCategories. loadCategories fetches members from
 * GroupRepository behind a loading dialog and rebuilds that list. A row click goes through
 * adapterListener, which notifies the caller and closes the popup. The close button closes it
 * without a selection.
 */
package com.alrivel.doweing.fragment.group;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alrivel.doweing.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.challenge.GroupRepository;
import com.alrivel.doweing.challenge.MemberProfile;
import com.alrivel.doweing.challenge.callback.OnGroupLoadedCallback;
import com.alrivel.doweing.fragment.group.item.CategoryAdapter;
import com.alrivel.doweing.fragment.group.item.CategoryItem;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.widget.AutoScaler;
import com.alrivel.doweing.widget.ProgressDialogHelper;

import java.util.ArrayList;
import java.util.Objects;

public class CategoryPopup {

	private PopupWindow popupWindow;
	private RecyclerView categoryList;
	private CategoryAdapter categoryAdapter;
	private ImageView closeButton;

	/**
	 * The adapter is given this same list instance, and each successful load clears it and refills
	 * it in place.
	 */
	private ArrayList<CategoryItem> categories = new ArrayList<>();

	private Context context;
	private OnCategorySelectListener selectListener;
	private AutoScaler themeApplier;
	private ProgressDialogHelper loadingDialog;

	/**
	 * Set by showPopup; the member it wraps is the one marked as selected when the list is
	 * rebuilt.
	 */
	private CategoryItem selectedCategory = null;

	public interface OnCategorySelectListener {
		void onCategorySelected(CategoryItem item);
	}

	public CategoryPopup(Context context, AutoScaler themeApplier, OnCategorySelectListener listener) {

		this.context = context;
		this.themeApplier = themeApplier;
		this.selectListener = listener;

	}

	/**
	 * Notifies the caller before dismissing, so selectListener must be non-null when a row is
	 * tapped.
	 */
	private CategoryAdapter.CategoryClickListener adapterListener = new CategoryAdapter.CategoryClickListener() {
		@Override
		public void onCategoryClick(CategoryItem item) {
			selectListener.onCategorySelected(item);
			dismissPopup();
		}
	};

	private void loadCategories() {

		showLoading();

		// On an error the existing list is left unchanged. The loading dialog is hidden in both
		// the error and success cases.
		GroupRepository.loadMembers(new OnGroupLoadedCallback() {
			@Override
			public void onGroupLoaded(ApiError error, ArrayList<MemberProfile> members) {
				ThreadChecker.check();
				if (error == null) {
					// On success this vertical LinearLayoutManager replaces the one-column grid
					// manager that showPopup set.
					LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
					categoryList.setLayoutManager(layoutManager);

					categories.clear();
					MemberProfile selected = (selectedCategory != null) ? selectedCategory.getMember() : null;
					for (MemberProfile member : members) {

						// Objects.equals accepts a null selected. With no selection, no non-null
						// member matches, so no row is marked.
						boolean isSelected = Objects.equals(member, selected);

						categories.add(new CategoryItem(member,
								member.getName(),
								member.getAvatarUrl(),
								isSelected));
					}

					categoryAdapter.setItems(categories);
				}

				hideLoading();
			}
		});

	}

	private void showLoading() {
		ThreadChecker.check();
		// Only one dialog exists at a time. A repeated call does nothing until hideLoading clears
		// the field.
		if (loadingDialog == null) {
			ProgressDialogHelper helper = new ProgressDialogHelper(context);
			helper.show();
			this.loadingDialog = helper;
		}
	}

	private void hideLoading() {
		ThreadChecker.check();
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}

	public void dismissPopup() {
		ThreadChecker.check();

		// popupWindow stays null until showPopup has run, so dismissing before that only runs the
		// check.
		if (popupWindow != null) {
			popupWindow.dismiss();
		}

	}

	public void showPopup(View anchor, CategoryItem category) {
		ThreadChecker.check();

		// Stored before loadCategories runs so its callback can compare each member against this
		// selection.
		selectedCategory = category;

		LayoutInflater inflater = LayoutInflater.from(context);
		View popupView = inflater.inflate(R.layout.view_group_category_list, null);
		themeApplier.scaleView(popupView);

		popupView.findViewById(R.id.rl_label);

		categoryList = popupView.findViewById(R.id.rv_info);
		closeButton = popupView.findViewById(R.id.img_close);

		categoryAdapter = new CategoryAdapter(categories, themeApplier, adapterListener);
		categoryList.setAdapter(categoryAdapter);

		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismissPopup();
			}
		});

		// A single column in which every item spans 1, so rows stack one per line.
		final GridLayoutManager layoutManager = new GridLayoutManager(context, 1);
		layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				return 1;
			}
		});
		categoryList.setLayoutManager(layoutManager);

		// Loading starts before the PopupWindow is built. The callback uses categoryList and
		// categoryAdapter, which are already assigned at this point.
		loadCategories();

		popupView.setSoundEffectsEnabled(false);
		popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, true);
		popupWindow.setAnimationStyle(R.style.popup_animation);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.showAtLocation(anchor, Gravity.CENTER, 0, 0);
	}


}
