/*
 * Lets the user build and reorder a list of media for a drawing, then hands the list back to the
 * fragment that opened it. show() stores the starting media and the caller as target, and onCreate
 * turns them into selectedItems with an add-button item first. onCreateView hands that same list
 * to the adapter of a three-column grid. The add action opens the gallery with request code 0, and
 * handleResult swaps in the returned local files after an asynchronous load. Dragging reorders
 * items through the adapter, and the confirm button or back arrow ends in finishWithResult, which
 * reports OK with the chosen media or CANCELED.
 */
package com.alrivel.doweing.groupmap2;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.alrivel.doweing.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.challenge.Certificate;
import com.alrivel.doweing.challenge.DrawingExporter;
import com.alrivel.doweing.challenge.GroupMedia;
import com.alrivel.doweing.challenge.callback.GroupCallback;
import com.alrivel.doweing.ui.BaseFragment;
import com.alrivel.doweing.ui.FragmentNavigator;
import com.alrivel.doweing.gallery.GalleryFragment;
import com.alrivel.doweing.drawing.item.DrawingMediaAdapter;
import com.alrivel.doweing.drawing.item.MediaItem;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.widget.AutoScaler;
import com.alrivel.doweing.widget.FNActionBar;

import java.io.File;
import java.util.ArrayList;

public class ChooseMediaFilesFragment extends BaseFragment
{
	private AutoScaler                 screenScaler;
	private RecyclerView               mediaRecycler;
	private DrawingMediaAdapter        mediaAdapter;
	private ArrayList<Certificate>     initialFiles;
	/**
	 * Shared with mediaAdapter by reference, so every change here must be followed by an adapter
	 * notify call for the grid to match.
	 */
	private ArrayList<MediaItem>       selectedItems = new ArrayList<>();
	/**
	 * Holder currently enlarged by a drag; it is kept so its scale can be reset when the drag
	 * ends.
	 */
	private RecyclerView.ViewHolder    draggedHolder;
	private GridLayoutManager          gridLayoutManager;
	/**
	 * Stays null until the confirm button is pressed; finishWithResult takes null to mean the
	 * selection was cancelled.
	 */
	private Intent                     resultIntent;

	private DrawingMediaAdapter.MediaActionListener adapterListener =
			new DrawingMediaAdapter.MediaActionListener() {
				@Override
				public void onAddClicked() {
					// Splits the current media into local files, whose paths go to the gallery as
					// the existing selection, and other media, which are only counted. The count
					// is subtracted from 20: with 3 non-local items the gallery receives 17.
					ArrayList<String> customMediaPathList = new ArrayList<>();
					int loadedCount = 0;
					for (MediaItem mediaItem : selectedItems) {
						Certificate    gm = mediaItem.media;
						if (gm != null) {
							if (gm.isLocalFile()) {
								customMediaPathList.add(mediaItem.media.getFile().getAbsolutePath());
							}
							else {
								loadedCount++;
							}
						}
					}
					GalleryFragment.launchWithSelection(ChooseMediaFilesFragment.this, 0,
					                                    82, GalleryFragment.LayoutMode.GRID, 20 - loadedCount,
					                                    customMediaPathList.toArray(new String[0]));
				}

				@Override
				public void onRemoveClicked(int index) {
					// The index comes from the adapter and applies to selectedItems directly,
					// because the adapter was built on this same list.
					selectedItems.remove(index);
					mediaAdapter.notifyItemRemoved(index);
				}
			};

	/**
	 * Drops items without media, such as the add-button item, so only real media reach the result,
	 * in their current order.
	 */
	private ArrayList<Certificate> extractMediaFiles(ArrayList<MediaItem> selectedItems) {
		ArrayList<Certificate> chosenMediaFiles = new ArrayList<>();
		for (MediaItem item : selectedItems) {
			if (item.media != null) {
				chosenMediaFiles.add(item.media);
			}
		}
		return chosenMediaFiles;
	}

	/**
	 * Dragging in all four directions lets items move across the three-column grid; the swipe
	 * flags are 0, so swiping never happens and onSwiped stays empty.
	 */
	private ItemTouchHelper touchHelper = new ItemTouchHelper(
			new ItemTouchHelper.SimpleCallback(
					ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.START | ItemTouchHelper.END,
					0) {
				@Override
				public int getMovementFlags(
						RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
					if (viewHolder instanceof DrawingMediaAdapter.RemoveMediaViewHolder) {
						// This holder cannot be dragged.
						return 0;
					}
					return super.getMovementFlags(recyclerView, viewHolder);
				}

				@Override
				public boolean onMove(
						RecyclerView recyclerView,
						RecyclerView.ViewHolder source,
						RecyclerView.ViewHolder target) {
					// Adapter positions are read at move time because earlier moves in the same
					// drag have already shifted them; the adapter decides whether the move took
					// place.
					int sourcePos = source.getAdapterPosition();
					int targetPos = target.getAdapterPosition();

					return mediaAdapter.moveItem(sourcePos, targetPos);
				}

				@Override
				public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
					super.onSelectedChanged(viewHolder, actionState);

					switch (actionState) {
						case ItemTouchHelper.ACTION_STATE_DRAG:
							// Only visible positions are scanned, since the dragged holder is on
							// screen; the matching holder is enlarged to 112% as drag feedback.
							int firstId = gridLayoutManager.findFirstVisibleItemPosition();
							int lastId = gridLayoutManager.findLastVisibleItemPosition();

							for (int i = firstId; i <= lastId; i++) {
								RecyclerView.ViewHolder holder =
										mediaRecycler.findViewHolderForAdapterPosition(i);

								if (holder != null && holder.equals(viewHolder)) {
									draggedHolder = viewHolder;
									draggedHolder.itemView.setScaleX(1.12f);
									draggedHolder.itemView.setScaleY(1.12f);
									break;
								}
							}
							break;
						case ItemTouchHelper.ACTION_STATE_IDLE:
							// An idle state can arrive without a matched drag, so a null holder
							// means there is nothing to restore.
							if (draggedHolder == null) { return; }
							draggedHolder.itemView.setScaleX(1);
							draggedHolder.itemView.setScaleY(1);
							break;
					}
				}

				@Override
				public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
				}
			}
	);

	/**
	 * The list must be non-null because onCreate iterates it; it is stored before the fragment is
	 * added so it is in place when onCreate runs.
	 */
	public static void show(
			BaseFragment source, int requestCode, ArrayList<Certificate> chosenMediaFiles) {
		ChooseMediaFilesFragment fragment = new ChooseMediaFilesFragment();
		fragment.setTargetFragment(source, requestCode);
		fragment.initialFiles = chosenMediaFiles;
		FragmentNavigator.getInstance().add(fragment, false, 2);
	}

	private void populateItems() {
		// The add button goes in first, so it sits at position 0 ahead of all media.
		MediaItem addButton = MediaItem.addButton();
		selectedItems.add(addButton);
		for (Certificate mediaFile : initialFiles) {
			selectedItems.add(MediaItem.mediaItem(mediaFile));
		}
	}

	@Override
	public void handleResult(int requestCode, int resultCode, Intent data) {
		// Only request code 0, the gallery launch from onAddClicked, is handled; cancelled results
		// leave the list untouched.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case 0:
					// The gallery returns the complete local selection, so earlier local items are
					// collected for removal and kept in previousFiles for the error path.
					String[] imagePaths = data.getStringArrayExtra("EXTRA_MULTI_MEDIA_PATH");
					// Replace the local files with the new selection.
					ArrayList<MediaItem> previousFiles = new ArrayList<>();
					for (MediaItem mediaItem : selectedItems) {
						if (mediaItem.media != null && mediaItem.media.isLocalFile()) {
							previousFiles.add(mediaItem);
						}
					}
					// Remove all previous image files.
					selectedItems.removeAll(previousFiles);
					for (int i = 0; i < selectedItems.size(); i++) {
						MediaItem mediaItem = selectedItems.get(i);
						if (mediaItem.media != null) {
							if (mediaItem.media.isLocalFile()) {
								previousFiles.remove(i);
								i--;
							}
						}
					}

					ArrayList<File> chosenFiles = new ArrayList<>();
					// Paths are wrapped as File objects for the exporter, in the order the gallery
					// returned them.
					for (String imagePath : imagePaths) {
						chosenFiles.add(new File(imagePath));
					}

					// Loading finishes in a callback. The new items are added at the end when there
					// is no error; otherwise the previous local items are put back. Either way the
					// full refresh shows the result.
					DrawingExporter.load(chosenFiles.toArray(new File[0]), new GroupCallback() {
						@Override
						public void onComplete(ApiError error, ArrayList<GroupMedia> medias) {
							if (error == null) {
								for (GroupMedia groupMedia : medias) {
									// Results that are not a Certificate are skipped, since each
									// MediaItem built here wraps a Certificate.
									if (groupMedia instanceof Certificate) {
										selectedItems.add(MediaItem.mediaItem((Certificate) groupMedia));
									}
								}
							}
							else {
								selectedItems.addAll(previousFiles);
							}
							mediaAdapter.notifyDataSetChanged();
						}
					});
					break;
			}
		}
	}

	@Override
	public void finishWithResult() {
		// A target that is not a BaseFragment receives nothing, but the fragment still closes
		// through super.
		if (getTargetFragment() instanceof BaseFragment) {
			if (resultIntent != null) {
				((BaseFragment) getTargetFragment())
						.deliverResult(getTargetRequestCode(), Activity.RESULT_OK, resultIntent);
			}
			else {
				((BaseFragment) getTargetFragment())
						.deliverResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
			}
		}
		super.finishWithResult();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		screenScaler = new AutoScaler(requireContext(), 1080, 1920, 0);
		populateItems();
	}

	@Nullable
	@Override
	public View onCreateView(
			@NonNull LayoutInflater inflater,
			@Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		// The screen is fixed to portrait and the drawer is locked shut while this fragment is
		// shown.
		if (requireActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		DrawerLayout drawer = getDrawer();
		drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

		FNActionBar actionBar = getActionBar();
		actionBar.clear();
		actionBar.setCoverMode(false);
		actionBar.setAllowIndicatorShown(false);

		actionBar.setTitleText(getString(R.string.point_media_title), Gravity.CENTER, null);
		actionBar.setLeftButton(R.drawable.btn_nav_arrow_left_back, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ThreadChecker.check();
				finishWithResult();
			}
		});
		actionBar.setRightText(getString(R.string.confirm_save),
		                   getResources().getColor(R.color.dw_primary), new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						ThreadChecker.check();
						// The result is written into the host activity's own intent, not a fresh
						// one, and stored so that finishWithResult reports RESULT_OK.
						Intent intent = requireActivity().getIntent();
						intent.putExtra("EXTRA_CHOOSE_MEDIA_FILES", extractMediaFiles(selectedItems));
						resultIntent = intent;
						finishWithResult();
					}
				});

		actionBar.refresh();

		View root = inflater.inflate(R.layout.fragment_choose_media_files, container, false);
		mediaRecycler = root.findViewById(R.id.rv_media_files);
		// The adapter gets selectedItems itself, which is why the listener and handleResult can
		// edit the list and then notify.
		mediaAdapter = new DrawingMediaAdapter(screenScaler, selectedItems);
		gridLayoutManager = new GridLayoutManager(requireContext(), 3);
		mediaRecycler.setAdapter(mediaAdapter);
		mediaRecycler.setLayoutManager(gridLayoutManager);
		mediaAdapter.setListener(adapterListener);
		// Attached only after the adapter and layout manager are set, because the touch callbacks
		// use gridLayoutManager and mediaAdapter.
		touchHelper.attachToRecyclerView(mediaRecycler);
		// Scaling runs last so it covers the whole inflated tree; the scaler was built in onCreate
		// against a 1080 by 1920 layout.
		screenScaler.scaleView(root);
		return root;
	}

	@Override
	public void onDestroyView() {
		// Dropping the holder reference keeps no view from the destroyed hierarchy alive in this
		// fragment.
		if (draggedHolder != null) {
			draggedHolder = null;
		}
		super.onDestroyView();
	}
}
