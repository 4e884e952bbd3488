/*
 * Lets the user pick MediaStore images, videos or audio and hands absolute file paths back to a
 * target fragment. launch or launchWithSelection decode the flags and show it. onResume registers
 * media observers and runs loadMedia, which refills the items list given to GalleryAdapter with
 * camera tiles first, then the newest media. In single mode a tap copies the item's content to its
 * local file on a worker thread, then returns that path, optionally after CropFragment. In multi
 * mode taps toggle selectedPaths, and the confirm button imports and returns them all. Every exit
 * ends in finishWithResult.
 */
package com.alrivel.doweing.gallery;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alrivel.doweing.R;
import com.alrivel.doweing.audio.AudioRecordListener;
import com.alrivel.doweing.audio.CacheManager;
import com.alrivel.doweing.challenge.GroupMedia;
import com.alrivel.doweing.fragment.cropping.CropFragment;
import com.alrivel.doweing.ui.BaseFragment;
import com.alrivel.doweing.ui.FragmentNavigator;
import com.alrivel.doweing.gallery2.GalleryAdapter;
import com.alrivel.doweing.gallery2.GalleryItem;
import com.alrivel.doweing.action.dialog.PreviewFragment;
import com.alrivel.doweing.action.dialog.PreviewItem;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.widget.AutoScaler;
import com.alrivel.doweing.widget.FNActionBar;
import com.alrivel.doweing.widget.ProgressDialogHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * Lists the device's images, videos or audio files and returns the chosen paths to the target fragment,
 * under "EXTRA_MEDIA_PATH" for a single selection or under "EXTRA_MULTI_MEDIA_PATH" for a multiple selection.
 */
public class GalleryFragment extends PageFragment {
    /**
     * Set FLAG_ENABLE_IMAGE to enable image media type selection.
     */
    private static final int FLAG_ENABLE_IMAGE = 0x00000002;

    /**
     * Set FLAG_ENABLE_VIDEO to enable video media type selection.
     */
    private static final int FLAG_ENABLE_VIDEO = 0x00000004;

    /**
     * Set FLAG_ENABLE_AUDIO to enable audio media type selection.
     */
    private static final int FLAG_ENABLE_AUDIO = 0x00000008;

    /**
     * Set FLAG_ENABLE_PHOTO_CAMERA to show camera button for image media type.
     */
    private static final int FLAG_ENABLE_PHOTO_CAMERA = 0x00000012;

    /**
     * Set FLAG_ENABLE_VIDEO_CAMERA to show camera button for video media type.
     */
    private static final int FLAG_ENABLE_VIDEO_CAMERA = 0x00000014;

    /**
     * Set FLAG_ENABLE_CROP to crop the result on image media type.
     */
    private static final int FLAG_ENABLE_CROP = 0x00000020;

    private static final String TAG = GalleryFragment.class.getSimpleName();

    /**
     * The two camera codes go to startActivityForResult and come back through onActivityResult.
     * REQUEST_CROP and REQUEST_PREVIEW are passed to CropFragment and PreviewFragment and come
     * back through handleResult.
     */
    private static final int REQUEST_PHOTO_CAMERA = 2;
    private static final int REQUEST_VIDEO_CAMERA = 3;
    private static final int REQUEST_CROP = 6;
    private static final int REQUEST_PREVIEW = 7;

    /**
     * GRID is a three-column grid with horizontal and vertical dividers, and LINEAR is a single
     * column with vertical dividers. The same value is also passed to GalleryAdapter.
     */
    public static enum LayoutMode {GRID, LINEAR}

    /**
     * Player for audio rows. onItemPlayClick starts and stops it, and playerListener clears the
     * row's playing flag when playback completes or stops.
     */
    private CacheManager playerManager = CacheManager.getInstance();
    /**
     * Non-null only while a progress dialog is showing. showProgress and hideProgress check it so
     * that dialogs never stack.
     */
    private ProgressDialogHelper progressDialog;

    /**
     * The launchers set these from the flags before the fragment is shown. onCreateView uses them
     * for the title and loadMedia uses them for the query, and only exactly one enabled type among
     * the three narrows both.
     */
    private boolean imagesEnabled;
    private boolean videosEnabled;
    private boolean audiosEnabled;
    private boolean photoCameraEnabled;
    private boolean videoCameraEnabled;
    private boolean cropEnabled;

    /**
     * Chooses between returning one path on the first tap and collecting paths until the confirm
     * button is pressed.
     */
    private boolean multiSelect;
    /**
     * -1 means unlimited. In single mode it stays 0, and every read of it sits behind a
     * multiSelect check or inside updateConfirmButton, which runs only in multi mode.
     */
    private int maxSelection;
    /**
     * Keys are absolute local paths in selection order. Values are the items to import on confirm,
     * or null for paths preselected by launchWithSelection. The map stays null in single mode,
     * which is why each access is guarded by multiSelect.
     */
    private LinkedHashMap<String, GalleryItem> selectedPaths;

    private LayoutMode viewMode;
    private GalleryAdapter mediaAdapter;

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private TextView messageView;

    /**
     * Rebuilt in place by loadMedia. Adapter positions, selectedIndex and the positions passed to
     * itemListener all index into it.
     */
    private ArrayList<GalleryItem> items = new ArrayList<>();

    /**
     * Destination created before each capture and kept in its original form, a file or content
     * Uri, so onActivityResult can inspect what the camera wrote. The camera app itself receives
     * the shareable form.
     */
    private Uri cameraPhotoUri;
    private Uri cameraVideoUri;
    /**
     * -2 tells loadMedia to look for the first selected row, a value of 0 or more is that pending
     * scroll target, and -1 means the one-time scroll has happened. Example: a preselected row
     * found at index 7 sets 7, loadMedia scrolls there and stores -1, so later reloads keep the
     * user's place.
     */
    private int pendingScrollPosition = -2;

    /**
     * Visible range recorded in onPause, so handleResult can tell whether a position returned from
     * the preview was on screen when the gallery was left. RecyclerView reports -1 when nothing is
     * visible.
     */
    private int savedFirstPosition = -1;
    private int savedLastPosition = -1;
    private AutoScaler imageLoader;
    /**
     * Set only by finishWithPath and finishWithPaths. While it is null, finishWithResult reports
     * RESULT_CANCELED.
     */
    private Intent resultIntent;

    /**
     * Opens the gallery for a single selection.
     *
     * @param targetFragment
     * @param requestCode
     * @param flags
     * @param viewMode
     */
    public static void launch(BaseFragment targetFragment, int requestCode, int flags, LayoutMode viewMode) {
        GalleryFragment fragment = new GalleryFragment();

        fragment.setTargetFragment(targetFragment, requestCode);
        // Each flag is tested as a whole mask, so a constant with several bits needs all of them.
        // FLAG_ENABLE_PHOTO_CAMERA is 0x12, which contains the 0x02 of FLAG_ENABLE_IMAGE, so
        // passing it sets both imagesEnabled and photoCameraEnabled, while 0x10 alone sets
        // neither.
        fragment.imagesEnabled = (flags & FLAG_ENABLE_IMAGE) == FLAG_ENABLE_IMAGE;
        fragment.videosEnabled = (flags & FLAG_ENABLE_VIDEO) == FLAG_ENABLE_VIDEO;
        fragment.audiosEnabled = (flags & FLAG_ENABLE_AUDIO) == FLAG_ENABLE_AUDIO;
        fragment.photoCameraEnabled = (flags & FLAG_ENABLE_PHOTO_CAMERA) == FLAG_ENABLE_PHOTO_CAMERA;
        fragment.videoCameraEnabled = (flags & FLAG_ENABLE_VIDEO_CAMERA) == FLAG_ENABLE_VIDEO_CAMERA;
        fragment.cropEnabled = (flags & FLAG_ENABLE_CROP) == FLAG_ENABLE_CROP;
        fragment.viewMode = viewMode;

        // With multiSelect false, a tap on a media row finishes the fragment with that row instead
        // of toggling a selection.
        fragment.multiSelect = false;

        // All fields are assigned before show, so they are in place when the lifecycle callbacks
        // read them.
        FragmentNavigator.getInstance().show(fragment, false);
    }

    /**
     * Opens the gallery for a multiple selection, with the given paths already selected.
     * A maxSelection of -1 means no limit.
     *
     * @param targetFragment
     * @param requestCode
     * @param flags
     * @param viewMode
     * @param maxSelection
     * @param paths
     */
    public static void launchWithSelection(BaseFragment targetFragment, int requestCode, int flags, LayoutMode viewMode,
                                           int maxSelection, String... paths) {
        GalleryFragment fragment = new GalleryFragment();

        fragment.setTargetFragment(targetFragment, requestCode);
        fragment.imagesEnabled = (flags & FLAG_ENABLE_IMAGE) == FLAG_ENABLE_IMAGE;
        fragment.videosEnabled = (flags & FLAG_ENABLE_VIDEO) == FLAG_ENABLE_VIDEO;
        fragment.audiosEnabled = (flags & FLAG_ENABLE_AUDIO) == FLAG_ENABLE_AUDIO;
        fragment.photoCameraEnabled = (flags & FLAG_ENABLE_PHOTO_CAMERA) == FLAG_ENABLE_PHOTO_CAMERA;
        fragment.videoCameraEnabled = (flags & FLAG_ENABLE_VIDEO_CAMERA) == FLAG_ENABLE_VIDEO_CAMERA;
        fragment.cropEnabled = (flags & FLAG_ENABLE_CROP) == FLAG_ENABLE_CROP;
        fragment.viewMode = viewMode;
        // -1 lifts the limit. A value of 0 would make updateConfirmButton disable every unselected
        // row, because 0 < 0 fails.
        fragment.maxSelection = maxSelection;

        // Preselected paths map to null items. loadMedia marks matching rows as selected without
        // replacing the null, and importItems skips nulls, so these paths are returned on confirm
        // without another copy. Repeated paths collapse into one key.
        fragment.selectedPaths = new LinkedHashMap<>(paths.length);
        for (String path : paths) {
            fragment.selectedPaths.put(path, null);
        }

        fragment.multiSelect = true;

        FragmentNavigator.getInstance().show(fragment, false);
    }

    /**
     * Each observer reloads the whole list when the changed Uri falls under its own MediaStore
     * collection. The no-argument Handler binds callbacks to the looper of the thread that
     * constructs the fragment.
     */
    private ContentObserver imageObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);

            // This is a prefix match, so a single-item Uri such as the collection Uri followed by
            // /42 also triggers a reload.
            if (uri.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())) {
                loadMedia();
            }
        }
    };

    private ContentObserver videoObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);

            if (uri.toString().startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString())) {
                loadMedia();
            }
        }
    };

    private ContentObserver audioObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);

            if (uri.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString())) {
                loadMedia();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created once per fragment instance and reused by every later view, both to scale the
        // inflated layout and inside GalleryAdapter.
        this.imageLoader = new AutoScaler(requireContext(), 1080, 1920, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (requireActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The dialog opened here stays up until loadMedia, called from onResume, hides it at the
        // end of the first query.
        showProgress();

        // 1: locked closed
        getDrawerLayout().setDrawerLockMode(1);

        FNActionBar actionBar = getActionBar();
        actionBar.reset();
        actionBar.setCoverMode(false);
        actionBar.setAllowIndicatorShown(false);
        String galleryTitle;
        // The title names a single media type only when exactly one type flag is set. Any other
        // mix, including none, uses the all-files title.
        if (this.imagesEnabled && !this.videosEnabled && !this.audiosEnabled) {
            galleryTitle = this.getString(R.string.title_all_photos);
        } else if (!this.imagesEnabled && this.videosEnabled && !this.audiosEnabled) {
            galleryTitle = this.getString(R.string.actionbar_all_videos);
        } else if (!this.imagesEnabled && !this.videosEnabled && this.audiosEnabled) {
            galleryTitle = this.getString(R.string.actionbar_all_audios);
        } else {
            galleryTitle = this.getString(R.string.actionbar_all_files);
        }
        actionBar.setTitle(galleryTitle, Gravity.CENTER, null);
        actionBar.setLeftButton(R.drawable.btn_nav_x_close_black, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ThreadChecker.checkMainThread();

                // Closing without a choice: resultIntent is still null unless a path was stored
                // earlier, so the target receives RESULT_CANCELED.
                finishWithResult();
            }
        });
        actionBar.show();

        View view = inflater.inflate(R.layout.fragment_gallery, container, false);
        this.imageLoader.scaleView(view);

        recyclerView = view.findViewById(R.id.rv_gallery);
        messageView = view.findViewById(R.id.tv_message);

        // The adapter receives the list that loadMedia refills and the same loader that scaled the
        // layout.
        mediaAdapter = new GalleryAdapter(items, imageLoader, this.viewMode);

        if (viewMode == LayoutMode.LINEAR) {
            layoutManager = new LinearLayoutManager(requireContext());
            DividerItemDecoration linearItemDecoration = new DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL);

            linearItemDecoration.setDrawable(requireContext().getResources().getDrawable(R.drawable.shape_gallery_divider));

            recyclerView.addItemDecoration(linearItemDecoration);
        } else {
            // Three columns. The two dividers together draw lines between rows and between
            // columns.
            layoutManager = new GridLayoutManager(requireContext(), 3);
            DividerItemDecoration horizontalGridItemDecoration =
                new DividerItemDecoration(requireContext(), DividerItemDecoration.HORIZONTAL);
            DividerItemDecoration verticalGridItemDecoration = new DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL);

            horizontalGridItemDecoration.setDrawable(requireContext().getResources().getDrawable(R.drawable.shape_gallery_divider));
            verticalGridItemDecoration.setDrawable(requireContext().getResources().getDrawable(R.drawable.shape_gallery_divider));

            recyclerView.addItemDecoration(horizontalGridItemDecoration);
            recyclerView.addItemDecoration(verticalGridItemDecoration);
        }

        recyclerView.setAdapter(mediaAdapter);
        recyclerView.setLayoutManager(layoutManager);

        // Clicks, long clicks and play clicks on rows all go to itemListener.
        mediaAdapter.setOnItemClickListener(itemListener);

        return view;
    }

    @Override
    public void onDestroyView() {
        mediaAdapter.releaseImages();
        // selectedIndex is cleared before playback stops, so an onStopped callback that arrives
        // afterwards skips the row update.
        selectedIndex = -1;
        if (playerManager.isPlaying()) {
            playerManager.stop();
        }

        super.onDestroyView();
    }

    /**
     * Adapter position of the audio row that is playing or was last started, or -1 for none.
     * playerListener and onDestroyView reset it.
     */
    private int selectedIndex = -1;

    private AudioRecordListener playerListener = new AudioRecordListener() {
        @Override
        public void onPrepared(CacheManager player) {
        }

        @Override
        public void onStarted(CacheManager player) {
        }

        @Override
        public void onCompleted(CacheManager player) {
            // Clears the row's play state and redraws only that row. The -1 guard skips callbacks
            // that arrive after the index has already been reset.
            if (selectedIndex > -1) {
                mediaAdapter.getItem(selectedIndex).playing = false;
                mediaAdapter.notifyItemChanged(selectedIndex);
                selectedIndex = -1;
            }
        }

        @Override
        public void onStopped(CacheManager player) {
            if (selectedIndex > -1) {
                mediaAdapter.getItem(selectedIndex).playing = false;
                mediaAdapter.notifyItemChanged(selectedIndex);
                selectedIndex = -1;
            }
        }

        @Override
        public void onProgress(int seconds) {
        }
    };

    private GalleryAdapter.OnItemClickListener itemListener = new GalleryAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(View v, final int position) {
            ThreadChecker.checkMainThread();

            GalleryItem item = mediaAdapter.getItem(position);
            // Rows are disabled by updateConfirmButton once the multi-selection limit is reached
            // and the row is not selected, so taps on them do nothing.
            if (item.disabled) {
                return;
            }

            // Camera tiles and unlisted types return at once. Media rows either return after
            // starting an import (single mode) or break out so the confirm button and the list are
            // refreshed (multi mode).
            switch (item.type) {
                case TYPE_LOCAL_CAMERA_PHOTO:
                    captureImage();
                    return;
                case TYPE_LOCAL_CAMERA_VIDEO:
                    captureVideo();
                    return;
                case TYPE_REMOTE_CAMERA_PHOTO:
                    openRemoteCamera();
                    return;
                case TYPE_PHOTO:
                    // The toggle is keyed by the absolute local path, the same key loadMedia uses
                    // to mark preselected rows.
                    if (multiSelect) {
                        item.selected = !item.selected;
                        if (item.selected) {
                            selectedPaths.put(item.localFile.getAbsolutePath(), item);
                        } else {
                            selectedPaths.remove(item.localFile.getAbsolutePath());
                        }
                    } else {
                        // The Uri content is copied to item.localFile on a worker thread first.
                        // The callback, crop or return, runs after the copy attempt, whether or
                        // not it succeeded.
                        if (cropEnabled) {
                            importItems(new Runnable() {
                                @Override
                                public void run() {
                                    startCrop(item.localFile.getAbsolutePath());
                                }
                            }, item);
                        } else {
                            importItems(new Runnable() {
                                @Override
                                public void run() {
                                    finishWithPath(item.localFile.getAbsolutePath());
                                }
                            }, item);
                        }

                        return;
                    }
                    break;
                case TYPE_VIDEO:
                case TYPE_AUDIO:
                    // Videos and audio follow the same toggle rules as photos, but in single mode
                    // they are returned without a crop step.
                    if (multiSelect) {
                        item.selected = !item.selected;
                        if (item.selected) {
                            selectedPaths.put(item.localFile.getAbsolutePath(), item);
                        } else {
                            selectedPaths.remove(item.localFile.getAbsolutePath());
                        }
                    } else {
                        importItems(new Runnable() {
                            @Override
                            public void run() {
                                finishWithPath(item.localFile.getAbsolutePath());
                            }
                        }, item);

                        return;
                    }
                    break;
                default:
                    return;
            }

            // Reached only from multi-selection toggles. It recomputes which rows are disabled for
            // the new count, then redraws every row, since any row's disabled state may have
            // changed.
            updateConfirmButton();

            mediaAdapter.notifyDataSetChanged();
        }

        @Override
        public void onItemLongClick(View v, int position) {
            ThreadChecker.checkMainThread();

            ThreadChecker.Logger logger = ThreadChecker.logger();
            ArrayList<PreviewItem> previewItems = new ArrayList<>();
            // offsetCount counts the non-previewable rows (camera tiles, audio) before the pressed
            // position, turning adapter positions into preview-list indices. Example: rows [photo
            // tile, video tile, photo, photo, video] pressed at 3 push the offset to 2, the labels
            // read (1/3), (2/3), (3/3), and the preview opens at index 1, the pressed photo.
            int offsetCount = 0;
            for (int i = 0; i < mediaAdapter.getItemCount(); ++i) {
                PreviewItem previewItem = null;
                GalleryItem item = mediaAdapter.getItem(i);

                switch (item.type) {
                    case TYPE_PHOTO:
                        // Each preview item stores its adapter position i, while its label counts
                        // only previewable rows.
                        previewItem =
                            new PreviewItem(PreviewItem.MediaType.IMAGE, i, item.localFile.getName(),
                                "(" + (i + 1 - offsetCount) + "/" +
                                    (mediaAdapter.getItemCount() - offsetCount) + ")",
                                null, null,
                                item.uri, false);
                        break;
                    case TYPE_VIDEO:
                        previewItem =
                            new PreviewItem(PreviewItem.MediaType.VIDEO, i, item.localFile.getName(),
                                "(" + (i + 1 - offsetCount) + "/" +
                                    (mediaAdapter.getItemCount() - offsetCount) + ")",
                                null, null,
                                item.uri, false);
                        break;
                    default:
                        if (i < position) {
                            ++offsetCount;
                        }
                        break;
                }

                if (previewItem != null) {
                    previewItems.add(previewItem);
                }
            }

            // Shown with this fragment as target under REQUEST_PREVIEW, so the position it returns
            // is handled in handleResult.
            PreviewFragment.showForTarget(GalleryFragment.this, REQUEST_PREVIEW, position - offsetCount, true, previewItems.toArray(new PreviewItem[0]));
            logger.log(TAG, "onItemLongClick: itemSize: " + previewItems.size());
        }

        @Override
        public void onItemPlayClick(View v, int position) {
            // Negative positions are rejected before they are used to index the adapter.
            if (position < 0) {
                throw new IllegalArgumentException("position < 0");
            }

            GalleryItem recordItem = mediaAdapter.getItem(position);
            GalleryItem playingRecordItem = null;

            if (selectedIndex > -1) {
                playingRecordItem = mediaAdapter.getItem(selectedIndex);
            }

            // Tapping a different row stops current playback, clears the old row's flag and starts
            // the new file. Tapping the current row again toggles between stop and play.
            if (position != selectedIndex) {
                if (playerManager.isPlaying()) {
                    playerManager.stop();
                }

                if (playingRecordItem != null) {
                    playingRecordItem.playing = false;
                    mediaAdapter.notifyItemChanged(selectedIndex);
                }

                selectedIndex = position;
                // The player is given the item's local file path, not its content Uri.
                playerManager.play(recordItem.localFile.getAbsolutePath(), playerListener);
                recordItem.playing = true;
                mediaAdapter.notifyItemChanged(selectedIndex);
            } else {
                if (playerManager.isPlaying()) {
                    playerManager.stop();
                    recordItem.playing = false;
                } else {
                    playerManager.play(recordItem.localFile.getAbsolutePath(), playerListener);
                    recordItem.playing = true;
                }

                mediaAdapter.notifyItemChanged(position);
            }
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Codes 0 and 1 are the ones captureImage and openRemoteCamera, and captureVideo, pass to
        // checkPermissions. The recheck passes needRequest false, so a partial denial stops here
        // instead of asking again. A grant that answers openRemoteCamera's request continues with
        // captureImage.
        switch (requestCode) {
            case 0:
                if (checkPermissions(false, requestCode)) {
                    captureImage();
                }

                break;
            case 1:
                if (checkPermissions(false, requestCode)) {
                    captureVideo();
                }

                break;
        }
    }

    @Override
    public void handleResult(int requestCode, int resultCode, Intent data) {
        // Handles results for the codes given to CropFragment and PreviewFragment, plus request
        // codes 4 and 5. Camera activities report through onActivityResult instead.
        switch (requestCode) {
            case REQUEST_CROP:
                if (resultCode == Activity.RESULT_OK) {
                    // The cropped file's path is returned in place of the original.
                    finishWithPath(data.getStringExtra("EXTRA_MEDIA_PATH"));
                }

                break;
            case 4:
            case 5:
                if (resultCode == Activity.RESULT_OK) {
                    ArrayList<GalleryItem> pending = new ArrayList<>();
                    String[] paths = data.getStringArrayExtra("EXTRA_MULTI_MEDIA_PATH");
                    // Each returned file is moved into the local file of a new item whose content
                    // Uri was just created under the same name, then exportItems copies it into
                    // that Uri. Example: a path ending in clip.mp4 classified as VIDEO goes
                    // through createVideoUri("clip.mp4"). Files classified as neither picture nor
                    // video are skipped, as is any file that can't be moved.
                    for (String path : paths) {
                        GalleryItem item = null;
                        File src = new File(path);
                        String targetName = src.getName();
                        switch (GroupMedia.typeOf(targetName)) {
                            case PICTURE:
                                Uri photoUri = createImageUri(targetName);
                                item = new GalleryItem(GalleryItem.ItemType.TYPE_PHOTO, photoUri, targetName);
                                break;
                            case VIDEO:
                                Uri videoUri = createVideoUri(targetName);
                                item = new GalleryItem(GalleryItem.ItemType.TYPE_VIDEO, videoUri, targetName);
                                break;
                            default:
                                break;
                        }

                        if (item == null) {
                            continue;
                        }

                        File parent = src.getParentFile();

                        // An older file at the target path is removed first so the move lands on
                        // an empty path.
                        if (item.localFile.exists() && !item.localFile.delete()) {
                            Log.w(TAG, item.localFile.getAbsolutePath() + " delete() failed.");
                            continue;
                        }
                        if (parent == null || (!parent.exists() && !parent.mkdirs())) {
                            Log.w(TAG, src.getAbsolutePath() + " parent mkdirs() failed.");
                            continue;
                        }
                        // renameTo moves rather than copies, so after a successful move the source
                        // path no longer holds the file.
                        if (!src.renameTo(item.localFile)) {
                            Log.w(TAG, src.getAbsolutePath() + " renameTo() failed.");
                            continue;
                        }

                        pending.add(item);
                    }

                    // After the export, each moved item joins the selection while the limit
                    // allows. With maxSelection 2 and one path already selected, only the first of
                    // three returned items is added.
                    exportItems(new Runnable() {
                        @Override
                        public void run() {
                            for (GalleryItem it : pending) {
                                if (multiSelect &&
                                    (maxSelection == -1 || selectedPaths.size() < maxSelection)) {
                                    selectedPaths.put(it.localFile.getAbsolutePath(), it);
                                }
                            }
                        }
                    }, pending.toArray(new GalleryItem[0]));
                }

                // Runs for any result code, before the export finishes, so the next loadMedia
                // searches again for the first selected row to scroll to.
                onMediaResultHandled();
                break;
            case REQUEST_PREVIEW:
                if (resultCode == Activity.RESULT_OK) {
                    // The position is -1 when the extra is missing. The list scrolls only when the
                    // position lies outside the range visible at onPause: with rows 10 to 21
                    // visible, 30 scrolls and 15 doesn't. A saved last position of -1 turns off
                    // the upper check.
                    int position = data.getIntExtra("EXTRA_REQUEST_POSITION", -1);
                    if (position < savedFirstPosition || savedLastPosition != -1
                        && position > savedLastPosition) {
                        layoutManager.scrollToPosition(position);
                    }
                }
        }
    }

    @Override
    public void finishWithResult() {
        ThreadChecker.checkMainThread();

        // A target that isn't a BaseFragment gets no result, but the fragment still closes through
        // super.
        if (getTargetFragment() instanceof BaseFragment) {
            if (resultIntent != null) {
                ((BaseFragment) getTargetFragment()).deliverResult(getTargetRequestCode(),
                    Activity.RESULT_OK, resultIntent);
            } else {
                ((BaseFragment) getTargetFragment()).deliverResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
            }
        }

        super.finishWithResult();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_PHOTO_CAMERA: {
                if (cameraPhotoUri == null) {
                    return;
                }

                // File Uris, which createImageUri produces before Android 10, are opened as plain
                // files. Content Uris go through the resolver.
                final DocumentFile documentFile = ContentResolver.SCHEME_FILE.equals(cameraPhotoUri.getScheme())
                    ? DocumentFile.fromFile(new File(cameraPhotoUri.getPath()))
                    : DocumentFile.fromSingleUri(requireContext(), cameraPhotoUri);
                if (documentFile == null) {
                    return;
                }

                // The result code isn't consulted. A missing or empty file counts as no capture,
                // and the placeholder (an empty file or the inserted MediaStore row) is deleted so
                // it doesn't show up in the list.
                if (documentFile.length() <= 0) {
                    if (documentFile.exists() && !documentFile.delete()) {
                        Log.w(TAG, documentFile.getUri().toString() + " delete() failed.");
                    }

                    return;
                }

                final GalleryItem item = new GalleryItem(GalleryItem.ItemType.TYPE_PHOTO, cameraPhotoUri,
                    documentFile.getName());

                // In multi mode within the limit, the capture is only added to the selection and
                // is copied on confirm. With the selection full, control falls through to the
                // single-mode path below, which returns this capture alone.
                if (multiSelect && (maxSelection == -1 || selectedPaths.size() < maxSelection)) {
                    selectedPaths.put(item.localFile.getAbsolutePath(), item);
                    return;
                }

                if (cropEnabled) {
                    importItems(new Runnable() {
                        @Override
                        public void run() {
                            startCrop(item.localFile.getAbsolutePath());
                        }
                    }, item);
                } else {
                    importItems(new Runnable() {
                        @Override
                        public void run() {
                            finishWithPath(item.localFile.getAbsolutePath());
                        }
                    }, item);
                }

                break;
            }
            case REQUEST_VIDEO_CAMERA: {
                if (cameraVideoUri == null) {
                    return;
                }

                final DocumentFile documentFile = ContentResolver.SCHEME_FILE.equals(cameraVideoUri.getScheme())
                    ? DocumentFile.fromFile(new File(cameraVideoUri.getPath()))
                    : DocumentFile.fromSingleUri(requireContext(), cameraVideoUri);
                if (documentFile == null) {
                    return;
                }

                if (documentFile.length() <= 0) {
                    if (documentFile.exists() && !documentFile.delete()) {
                        Log.w(TAG, documentFile.getUri().toString() + " delete() failed.");
                    }

                    return;
                }

                final GalleryItem item = new GalleryItem(GalleryItem.ItemType.TYPE_VIDEO, cameraVideoUri,
                    documentFile.getName());

                // Videos have no crop step: a capture either joins the selection or is imported
                // and returned directly.
                if (multiSelect && (maxSelection == -1 || selectedPaths.size() < maxSelection)) {
                    selectedPaths.put(item.localFile.getAbsolutePath(), item);
                } else {
                    importItems(new Runnable() {
                        @Override
                        public void run() {
                            finishWithPath(item.localFile.getAbsolutePath());
                        }
                    }, item);
                }

                break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        ContentResolver resolver = requireContext().getContentResolver();
        // The observers are registered here and removed in onPause, so changes made while the
        // gallery is hidden are not delivered. The loadMedia call right after picks those changes
        // up.
        resolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, imageObserver);
        resolver.registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, false, videoObserver);
        resolver.registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, false, audioObserver);

        loadMedia();
    }

    @Override
    public void onPause() {
        // Read before unregistering, while the layout still shows what the user saw. handleResult
        // compares preview results against this range.
        savedFirstPosition = layoutManager.findFirstVisibleItemPosition();
        savedLastPosition = layoutManager.findLastVisibleItemPosition();

        ContentResolver resolver = requireContext().getContentResolver();
        resolver.unregisterContentObserver(imageObserver);
        resolver.unregisterContentObserver(videoObserver);
        resolver.unregisterContentObserver(audioObserver);

        super.onPause();
    }

    private void finishWithPath(String singlePath) {
        ThreadChecker.checkMainThread();

        // The activity's Intent object is reused as the result carrier, so the extra is also left
        // on it after this fragment closes.
        Intent intent = requireActivity().getIntent();
        intent.putExtra("EXTRA_MEDIA_PATH", singlePath);
        resultIntent = intent;

        finishWithResult();
    }

    private void finishWithPaths(String[] singlePaths) {
        ThreadChecker.checkMainThread();

        Intent intent = requireActivity().getIntent();
        intent.putExtra("EXTRA_MULTI_MEDIA_PATH", singlePaths);
        resultIntent = intent;

        finishWithResult();
    }

    private boolean checkPermissions(boolean needRequest, int requestCode) {
        ThreadChecker.checkMainThread();

        ArrayList<String> pendings = new ArrayList<>();
        // Every capture path asks for all four permissions together, RECORD_AUDIO included even
        // for photos. The method returns true only when none is missing, and it requests the
        // missing ones only when needRequest is set.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            pendings.add(Manifest.permission.CAMERA);
        }
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            pendings.add(Manifest.permission.RECORD_AUDIO);
        }
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            pendings.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            pendings.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (pendings.size() > 0) {
            if (needRequest) {
                ActivityCompat.requestPermissions(requireActivity(), pendings.toArray(new String[0]), requestCode);
            }

            return false;
        }

        return true;
    }

    /**
     * Copies each item's content Uri into its local file.
     */
    private void importItems(final Runnable callback, final GalleryItem... items) {
        showProgress();

        // The copy runs on a plain Thread so the UI isn't blocked. Each item is tried in turn, and
        // one failure skips only that item.
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (GalleryItem it : items) {
                    // Items without a Uri or a local file are skipped, such as camera tiles or the
                    // null values of preselected paths.
                    if (it == null || it.uri == null || it.localFile == null) {
                        continue;
                    }

                    File parent = it.localFile.getParentFile();
                    // A stale local file is deleted first. If deletion fails, the item is skipped
                    // and the old contents stay in place.
                    if (it.localFile.exists() && !it.localFile.delete()) {
                        continue;
                    }
                    if (parent == null || (!parent.exists() && !parent.mkdirs())) {
                        continue;
                    }

                    InputStream inputStream = null;
                    OutputStream outputStream;
                    try {
                        inputStream = requireContext().getContentResolver().openInputStream(it.uri);
                        if (inputStream == null) {
                            continue;
                        }

                        outputStream = new FileOutputStream(it.localFile);
                    } catch (IOException e) {
                        e.printStackTrace();
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                        }
                        continue;
                    }

                    // The data is streamed in 4096-byte chunks. An IOException mid-copy leaves a
                    // partial file, and both streams are closed in finally either way.
                    byte[] buffer = new byte[4096];
                    int len;
                    try {
                        while ((len = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, len);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                        }

                        try {
                            outputStream.close();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    }
                }

                // hideProgress and the callback touch views and fragment state, so they are posted
                // to the main looper once every item has been tried, successful or not.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();

                        callback.run();
                    }
                });
            }
        }).start();
    }

    /**
     * Copies each item's local file to its content Uri.
     */
    private void exportItems(final Runnable callback, final GalleryItem... items) {
        showProgress();

        new Thread(new Runnable() {
            @Override
            public void run() {
                for (GalleryItem it : items) {
                    // Only items whose local file exists are exported, and the local file is kept
                    // afterwards.
                    if (it == null || it.uri == null || it.localFile == null || !it.localFile.exists()) {
                        continue;
                    }

                    OutputStream outputStream = null;
                    InputStream inputStream;
                    try {
                        // For a Uri inserted by createImageUri or createVideoUri, writing here
                        // fills the new MediaStore entry.
                        outputStream =
                            requireContext().getContentResolver().openOutputStream(it.uri);
                        if (outputStream == null) {
                            continue;
                        }

                        inputStream = new FileInputStream(it.localFile);
                    } catch (IOException e) {
                        e.printStackTrace();
                        if (outputStream != null) {
                            try {
                                outputStream.close();
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                        }
                        continue;
                    }

                    byte[] buffer = new byte[4096];
                    int len;
                    try {
                        while ((len = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, len);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            inputStream.close();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }

                        if (outputStream != null) {
                            try {
                                outputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();

                        callback.run();
                    }
                });
            }
        }).start();
    }

    /**
     * Creates the destination of an image in DCIM/&lt;app name&gt;: a MediaStore entry on Android 10 and later,
     * a file Uri before. Returns null if the file cannot be prepared.
     *
     * @param fileName
     * @return
     */
    private Uri createImageUri(String fileName) {
        // A null name becomes a timestamp in the yyyyMMdd_HHmmss pattern plus .jpg, so two
        // captures started within the same second get the same name.
        if (fileName == null) {
            fileName =
                new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date()) +
                    ".jpg";
        }

        // From Android 10 the entry is inserted with display name, MIME type and relative path,
        // and the resolver returns its content Uri, which is null if the insert fails. Earlier
        // versions build a file path directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/" + getString(R.string.app_name));

            return requireContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
        } else {
            File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), getString(R.string.app_name));
            File file = new File(directory, fileName);

            // An existing file of that name is deleted so the caller starts from an empty
            // destination. Null is returned when deletion or directory creation fails.
            if (file.exists() && !file.delete()) {
                return null;
            }
            if (!directory.exists() && !directory.mkdirs()) {
                return null;
            }

            return Uri.fromFile(file);
        }
    }


    /**
     * Creates the destination of a video in DCIM/&lt;app name&gt;: a MediaStore entry on Android 10 and later,
     * a file Uri before. Returns null if the file cannot be prepared.
     *
     * @param fileName
     * @return
     */
    private Uri createVideoUri(String fileName) {
        if (fileName == null) {
            // Same naming rule as createImageUri, with .mp4 in place of .jpg.
            fileName = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date()) + ".mp4";
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/" + getString(R.string.app_name));

            return requireContext().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);
        } else {
            File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), getString(R.string.app_name));
            File file = new File(directory, fileName);

            if (file.exists() && !file.delete()) {
                return null;
            }
            if (!directory.exists() && !directory.mkdirs()) {
                return null;
            }

            return Uri.fromFile(file);
        }
    }

    /**
     * A file Uri (before Android 10) as the app's FileProvider hands it to the camera app: from
     * Android 7 on, a file Uri in an intent throws.
     */
    private Uri shareable(Uri uri) {
        // Only file Uris are converted; content Uris and null pass through unchanged. The
        // authority, the package name plus ".fileprovider", must match a FileProvider declared
        // with that authority.
        return uri != null && ContentResolver.SCHEME_FILE.equals(uri.getScheme())
                ? FileProvider.getUriForFile(requireContext(), requireContext().getPackageName() + ".fileprovider", new File(uri.getPath()))
                : uri;
    }

    private void captureImage() {
        ThreadChecker.checkMainThread();

        // Request code 0 ties the permission answer to onRequestPermissionsResult, which calls
        // captureImage again once everything is granted.
        if (!checkPermissions(true, 0)) {
            return;
        }

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Each capture gets a fresh destination. The field keeps the unconverted Uri for
        // onActivityResult, while the camera gets the shareable one with write permission. If
        // createImageUri returns null, onActivityResult ignores the result.
        cameraPhotoUri = createImageUri(null);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, shareable(cameraPhotoUri));
        cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        startActivityForResult(cameraIntent, REQUEST_PHOTO_CAMERA);
    }

    private void captureVideo() {
        ThreadChecker.checkMainThread();

        // Request code 1 makes onRequestPermissionsResult resume with captureVideo.
        if (!checkPermissions(true, 1)) {
            return;
        }

        Intent cameraIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        cameraVideoUri = createVideoUri(null);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, shareable(cameraVideoUri));
        cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        startActivityForResult(cameraIntent, REQUEST_VIDEO_CAMERA);
    }

    /**
     * The remote camera tile. The remote camera is another camera app (e.g. a dash cam's own app):
     * the chooser lets the user pick it, and its photo comes back like a local capture.
     */
    private void openRemoteCamera() {
        ThreadChecker.checkMainThread();

        if (!checkPermissions(true, 0)) {
            return;
        }

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraPhotoUri = createImageUri(null);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, shareable(cameraPhotoUri));
        cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        // Uses the same request code as a local capture, so onActivityResult handles the chooser's
        // result exactly like captureImage's.
        startActivityForResult(Intent.createChooser(cameraIntent, null), REQUEST_PHOTO_CAMERA);
    }

    /**
     * After media came back from a camera screen: the next load scrolls to the first selected
     * item again, which is where the newest files, just added to the selection, are listed.
     */
    private void onMediaResultHandled() {
        pendingScrollPosition = -2;
    }

    private void startCrop(String srcPath) {
        ThreadChecker.checkMainThread();

        // CropFragment reports through handleResult with REQUEST_CROP, and its EXTRA_MEDIA_PATH
        // becomes the returned path.
        CropFragment.start(srcPath, GalleryFragment.this, REQUEST_CROP);
    }

    private void updateConfirmButton() {
        ThreadChecker.checkMainThread();

        // Below the limit every row is enabled; at the limit only selected rows stay enabled.
        // Example: maxSelection 3 with three selected disables every other media row, and
        // deselecting one brings the count to 2 and re-enables them all.
        if (maxSelection == -1 || selectedPaths.size() < maxSelection) {
            for (GalleryItem item : items) {
                item.disabled = false;
            }
        } else {
            for (GalleryItem item : items) {
                // Skip no local file item such as "Take a photo"
                if (item.localFile == null) {
                    continue;
                }

                item.disabled = !selectedPaths.containsKey(item.localFile.getAbsolutePath());
            }
        }

        // The confirm label is in the primary color once anything is selected and gray otherwise.
        // The click listener is installed either way, so confirming an empty selection returns an
        // empty path array.
        int color = selectedPaths.size() > 0 ? getResources().getColor(R.color.dw_primary) : getResources().getColor(R.color.dw_gray5);
        getActionBar().setRightButton(getString(R.string.confirm_add), color,
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ThreadChecker.checkMainThread();

                    importItems(new Runnable() {
                        @Override
                        public void run() {
                            // Keys come out in insertion order: preselected paths first, then taps
                            // and captures in the order they were added.
                            finishWithPaths(selectedPaths.keySet().toArray(new String[0]));
                        }
                    }, selectedPaths.values().toArray(new GalleryItem[0]));
                }
            });
    }

    private void loadMedia() {
        ThreadChecker.checkMainThread();

        // The list is rebuilt from fresh items on every call, so each row's selected flag is
        // recomputed from selectedPaths.
        items.clear();

        // Camera tiles lead the list and count toward items.size(), so the empty message appears
        // only when no tile is enabled and no media matched.
        if (photoCameraEnabled) {
            items.add(new GalleryItem(GalleryItem.ItemType.TYPE_LOCAL_CAMERA_PHOTO, null, null));
        }
        if (videoCameraEnabled) {
            items.add(new GalleryItem(GalleryItem.ItemType.TYPE_LOCAL_CAMERA_VIDEO, null, null));
        }

        int mediaTypeColumnIndex;
        int idColumnIndex;
        int mediaTypeValue;
        int titleColumnIndex;
        String title;
        String extension;
        Uri uri;

        String[] specs = {"_id", "media_type", "_display_name"};
        String selection = "";
        // When exactly one type is enabled, the query filters on that media type. Any other
        // combination lists images and videos only, so audio rows appear only in audio-only mode.
        // Every branch also drops zero-byte files.
        if (imagesEnabled && !videosEnabled && !audiosEnabled) {
            selection =
                MediaStore.Files.FileColumns.MEDIA_TYPE + "=" +
                    MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " AND " +
                    MediaStore.MediaColumns.SIZE + ">0";
        } else if (!imagesEnabled && videosEnabled && !audiosEnabled) {
            selection =
                MediaStore.Files.FileColumns.MEDIA_TYPE + "=" +
                    MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + " AND " +
                    MediaStore.MediaColumns.SIZE + ">0";
        } else if (!imagesEnabled && !videosEnabled && audiosEnabled) {
            selection =
                MediaStore.Files.FileColumns.MEDIA_TYPE + "=" +
                    MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO + " AND " +
                    MediaStore.MediaColumns.SIZE + ">0";
        } else {
            selection =
                "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" +
                    MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " OR " +
                    MediaStore.Files.FileColumns.MEDIA_TYPE + "=" +
                    MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + ")" + " AND " +
                    MediaStore.MediaColumns.SIZE + ">0";
        }

        // The order 0 positions value is latest if it sorted by DESC.
        Uri videos = MediaStore.Files.getContentUri("external");

        // One query runs over the whole external Files collection, newest modification first, so
        // the first row after the tiles is the most recently changed file.
        Cursor cursor = requireContext().getContentResolver().query(videos, specs, selection, null, MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC");
        if (cursor != null && cursor.moveToFirst()) {
            idColumnIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns._ID);
            mediaTypeColumnIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE);

            titleColumnIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME);

            do {
                mediaTypeValue = cursor.getInt(mediaTypeColumnIndex);

                title = cursor.getString(titleColumnIndex);
                // Rows without a display name are skipped. A continue inside a do-while still
                // evaluates moveToNext, so the loop advances.
                if (title == null) {
                    continue;
                }
                // This is the text after the last dot, lowercased: "clip.WAV" gives "wav", and a
                // name without a dot yields the whole name.
                extension = title.substring(title.lastIndexOf(".") + 1).toLowerCase();
                GalleryItem item;
                if (mediaTypeValue == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
                    // Each row's item Uri is built from its Files _id under its own type's
                    // collection.
                    uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getString(idColumnIndex));
                    item = new GalleryItem(GalleryItem.ItemType.TYPE_PHOTO, uri, title);
                } else if (mediaTypeValue == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
                    uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cursor.getString(idColumnIndex));
                    item = new GalleryItem(GalleryItem.ItemType.TYPE_VIDEO, uri, title);
                } else if (mediaTypeValue == MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO) {
                    // Audio rows are kept only for .wav files: "memo.wav" stays and "song.mp3" is
                    // skipped.
                    if (!extension.equals("wav")) {
                        continue;
                    }

                    uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor.getString(idColumnIndex));
                    item = new GalleryItem(GalleryItem.ItemType.TYPE_AUDIO, uri, title);
                } else {
                    continue;
                }

                // Preselected rows are matched on the absolute local path. The first match, with
                // the tiles counted, becomes the scroll target while pendingScrollPosition still
                // holds -2. Example: with two tiles, the third media row is selected at
                // items.size() 4.
                if (multiSelect && selectedPaths.containsKey(item.localFile.getAbsolutePath())) {
                    if (pendingScrollPosition == -2) {
                        pendingScrollPosition = items.size();
                    }

                    item.selected = true;
                } else {
                    item.selected = false;
                }

                items.add(item);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }

        if (multiSelect) {
            updateConfirmButton();
        }

        mediaAdapter.notifyDataSetChanged();
        // Scroll once to the first preselected item.
        if (pendingScrollPosition != -2 && pendingScrollPosition != -1) {
            recyclerView.smoothScrollToPosition(pendingScrollPosition);
            pendingScrollPosition = -1;
        }

        // The list is shown when any row exists, the message otherwise.
        if (items.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            messageView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            messageView.setVisibility(View.VISIBLE);
        }

        // Closes the dialog opened by onCreateView or by an earlier import.
        hideProgress();
    }

    private void showProgress() {
        ThreadChecker.checkMainThread();

        // Only one dialog exists at a time: a call while one is showing does nothing, and
        // hideProgress clears the field so the next call builds a new dialog.
        if (progressDialog == null) {
            progressDialog = new ProgressDialogHelper(requireContext());
            progressDialog.setStyle(ProgressDialogHelper.DialogStyle.ICON_TEXT);
            progressDialog.show();

            progressDialog.setCloseVisible(true);
        }
    }

    private void hideProgress() {
        ThreadChecker.checkMainThread();

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
