/*
 * Builds the screen that creates or edits a map pin of type NORMAL, CHECK_IN, AUDIO_GUIDE or
 * SPEED_CAM, and the camera target it keeps becomes the pin's position. One of the static factory
 * methods sets the group, pin and camera fields before navigation. onCreate then copies the pin's
 * stored values into fields through loadPinFields, and refreshListView turns those fields into the
 * PinListItem rows of the RecyclerView, whose listener writes user edits back into the same
 * fields. Voice recording and playback go through the shared CacheManager and report to the two
 * audio listeners, which update the MapPinFactory held in editState. Saving runs as a chain of
 * callbacks: validation, a connection check, file transfer in uploadMediaFiles, create or update
 * in submitPin, then attaching each media item in uploadMediaItems before a success dialog closes
 * the screen.
 */
package com.alrivel.doweing.pin.create;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlavik.fnmapkit.CameraUpdateFactory;
import com.zenlavik.fnmapkit.FNMapView;
import com.zenlavik.fnmapkit.MapController;
import com.zenlavik.fnmapkit.MapSettings;
import com.zenlavik.fnmapkit.OnMapReadyCallback;
import com.zenlavik.fnmapkit.model.BitmapDescriptor;
import com.zenlavik.fnmapkit.model.CameraPosition;
import com.zenlavik.fnmapkit.model.GeoPoint;
import com.zenlavik.fnmapkit.model.ImageOverlayOptions;
import com.zenlavik.fnmapkit.model.MapMarker;
import com.zenlavik.fnmapkit.model.MapOverlay;
import com.zenlavik.fnmapkit.model.MarkerOptions;
import com.alrivel.doweing.MyApplication;
import com.alrivel.doweing.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.audio.AudioPlayListener;
import com.alrivel.doweing.audio.AudioRecordListener;
import com.alrivel.doweing.audio.CacheManager;
import com.alrivel.doweing.challenge.AudioCache;
import com.alrivel.doweing.challenge.AudioGuidePin;
import com.alrivel.doweing.challenge.Certificate;
import com.alrivel.doweing.challenge.CheckInPin;
import com.alrivel.doweing.challenge.DataModel;
import com.alrivel.doweing.challenge.DrawingExporter;
import com.alrivel.doweing.challenge.Group3;
import com.alrivel.doweing.challenge.GroupApi;
import com.alrivel.doweing.challenge.GroupMedia;
import com.alrivel.doweing.challenge.GroupMember;
import com.alrivel.doweing.challenge.Pin;
import com.alrivel.doweing.challenge.PointShareApi;
import com.alrivel.doweing.challenge.SectorPin;
import com.alrivel.doweing.challenge.callback.FileCallback;
import com.alrivel.doweing.challenge.callback.GroupCallback;
import com.alrivel.doweing.challenge.callback.ItemCallback;
import com.alrivel.doweing.challenge.callback.PinCreateCallback;
import com.alrivel.doweing.challenge.callback.PinEditCallback;
import com.alrivel.doweing.challenge.callback.PinMediaCallback;
import com.alrivel.doweing.challenge.callback.PinMediaEditCallback;
import com.alrivel.doweing.challenge.callback.PinVideoCallback;
import com.alrivel.doweing.challenge.callback.PointShareCallback;
import com.alrivel.doweing.challenge.callback.VoiceMediaCallback;
import com.alrivel.doweing.challenge.GroupType;
import com.alrivel.doweing.challenge.PinType;
import com.alrivel.doweing.data.AppDataStore;
import com.alrivel.doweing.fragment.group.GroupLocationSearchView;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.ui.BaseFragment;
import com.alrivel.doweing.ui.FragmentNavigator;
import com.alrivel.doweing.gallery.GalleryFragment;
import com.alrivel.doweing.ui.pin.item.ActionItem;
import com.alrivel.doweing.ui.pin.item.DateRangeItem;
import com.alrivel.doweing.page.pin.create.MapPinFactory;
import com.alrivel.doweing.ui.pin.item.SpinnerItem;
import com.alrivel.doweing.ui.pin.item.TextInputItem;
import com.alrivel.doweing.ui.pin.item.TitleItem;
import com.alrivel.doweing.ui.pin.list.PinListAdapter;
import com.alrivel.doweing.ui.pin.list.PinListItem;
import com.alrivel.doweing.util.ConnectionReceiver;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.util.TimeUtils;
import com.alrivel.doweing.widget.AutoScaler;
import com.alrivel.doweing.widget.DialogHelper;
import com.alrivel.doweing.widget.FNActionBar;
import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;
import com.alrivel.doweing.widget.FNCropImageView;
import com.alrivel.doweing.widget.PieProgressDialog;
import com.alrivel.doweing.widget.ProgressDialogHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * The screen has two modes on one layout: the form mode shows the RecyclerView of inputs, and
 * pin-here mode hides it so the user can pan the map to a spot. isPinHereMode reads the list's
 * visibility rather than a flag, so the view state is the mode, and setPinHereMode is the one
 * place that switches every dependent view together.
 */
public class CreatePinFragment extends BaseFragment {

    private static final String TAG = CreatePinFragment.class.getSimpleName();
    /**
     * Static and public, so its value is shared across instances rather than held per fragment.
     * loadPinFields fills it with "none" or with the text from a SectorPin's getAngle(), and
     * drawCircleOverlay hands it to SectorPin.getSectorAngles. Any value other than "none" must
     * parse as an integer, because onActionClick passes it to Integer.parseInt.
     */
    public static String speedLimit = "none";
    /**
     * Null until onMapReady runs; drawCircleOverlay, onBackPressed and the search listener test
     * for null before using it, and showCurrentLocation is only called from inside onMapReady.
     */
    private MapController map;
    private FNMapView mapView;
    private View pinMainView;
    /**
     * Singleton instances shared with the rest of the app: CacheManager records and plays the
     * voice clip, GpsManager supplies the last known location, and AppDataStore runs the download
     * whose progress is shown on the TTS input row.
     */
    private CacheManager audioRecorder = CacheManager.getInstance();
    private GpsManager gpsTracker = GpsManager.getInstance();
    private AppDataStore downloadManager = AppDataStore.getInstance();
    /**
     * Non-null only while its dialog is showing; showLoadingDialog creates one only when this is
     * null, so repeated taps do not stack dialogs, and dismissLoadingDialog clears it again.
     */
    private ProgressDialogHelper progressDialog;
    /**
     * Created by showUploadDialog when saving starts and set back to null by dismissUploadDialog;
     * setUploadProgress does nothing while it is null.
     */
    private PieProgressDialog uploadDialog;

    /**
     * Built in onCreate with a 1080 by 1920 reference size; it scales the inflated layout and the
     * current-location marker view, and the adapter receives the same instance.
     */
    private AutoScaler previewDialog;
    private hani.momanii.supernova_emoji_library.Helper.EmojiconsPopup emojiPopup;
    private EditText emojiInput;
    private ImageView emojiDefaultImage;
    private RelativeLayout speedPinLayout;
    private RecyclerView infoList;
    private TextView msgText;
    private TextView pinHereText;

    private GroupLocationSearchView searchView;
    private FrameLayout searchLocButton;
    private FrameLayout positionButton;

    private PinListAdapter adapter;

    /**
     * Media picked during this visit and not yet on the server; savePin queues every entry for
     * transfer, and onFragmentResult replaces the entries of one kind each time the picker
     * returns.
     */
    private ArrayList<GroupMedia> mediaItems = new ArrayList<>();
    /**
     * Media already attached to the edited pin, filled by newEditInstance and loadPinFields.
     * submitPin checks server attachments against it to tell old ones from new, and
     * onAddMediaClick counts it against the 20-item cap.
     */
    private ArrayList<GroupMedia> existingItems = new ArrayList<>();
    /**
     * Backing list of the adapter. refreshListView clears and rebuilds it; updateAudioRows and
     * updateSpeedLimitIndex patch single rows in place, so both must find rows by equality rather
     * than by a fixed position.
     */
    private ArrayList<PinListItem> listItems = new ArrayList<>();

    /**
     * Row data objects that refreshListView creates again from the fields on every rebuild. The
     * adapter listener compares incoming items to these fields with equals, so an edit only lands
     * when it comes from the current instance.
     */
    private TextInputItem titleItem;
    private TextInputItem descriptionItem;
    private TextInputItem ttsInputItem;
    private ActionItem directionItem;
    private ActionItem chooseFileItem;
    private ActionItem audioFileItem;
    /**
     * Which spinners exist depends on pinType: CHECK_IN builds only primarySpinner, AUDIO_GUIDE
     * adds secondarySpinner, and SPEED_CAM builds primarySpinner, directionSpinner, speedSpinner
     * and speedTypeSpinner. The others stay null for the life of the fragment.
     */
    private SpinnerItem primarySpinner;
    private SpinnerItem secondarySpinner;
    private SpinnerItem directionSpinner;
    private SpinnerItem speedSpinner;
    private SpinnerItem speedTypeSpinner;
    private DateRangeItem dateRangeItem;

    /**
     * Audio-guide rows built once by initAudioGuideItems and kept across list rebuilds, so
     * updateAudioRows can find whichever pair is on screen by equality and swap it for another.
     */
    private PinListItem audioTitleRow;
    private PinListItem chooseFileRow;
    private PinListItem audioFileRow;
    private PinListItem voiceTitleRow;
    private PinListItem guideRow;
    private PinListItem ttsTitleRow;
    private PinListItem ttsRow;
    private TextView speedLimitText;
    private Intent resultIntent;
    private Date startDate;
    private Date endDate;
    /**
     * Null means no emoji is chosen; refreshInputs then shows the default image, and submitPin
     * sends a fixed default string in its place.
     */
    private String emojiText = null;
    /**
     * Decides which branch almost every method takes; it is set only by the factory methods and
     * never changes while the fragment lives.
     */
    private PinType pinType = PinType.NORMAL;
    /**
     * Index into the option array of the current type: CheckInPin.CHECK_IN_TYPES for CHECK_IN,
     * AudioGuidePin.GUIDE_TYPES for AUDIO_GUIDE and SectorPin.RANGES for SPEED_CAM.
     * drawCircleOverlay and submitPin read the array with it, so it must stay inside that array's
     * bounds.
     */
    private int primarySelection = 0;
    /**
     * Index into AudioGuidePin.GUIDE_RESOURCE_TYPES; updateAudioRows, savePin and submitPin handle
     * the values 0, 1 and 2 as chosen file, recorded voice and TTS text.
     */
    private int audioGuideType = 0;
    private int directionIndex = 0;
    /**
     * Index into SectorPin.SPEED_LIMITS; 8 matches the fallback loadPinFields uses when a stored
     * speed limit is not found in the array.
     */
    private int speedLimitIndex = 8;
    private int speedTypeIndex = 0;
    /**
     * Stays -1 until createPin succeeds; showPinSaved passes it to returnPinId for a target
     * fragment.
     */
    private long pinId = -1L;
    private Group3 group;
    /**
     * Null selects create mode; the confirm button text, the failure titles and the choice between
     * createPin and updatePin all read this.
     */
    private Pin pinData;
    private GroupMedia voiceMedia;                      // 語音留言多媒體
    private GroupMedia guideMedia;                      // 語音導覽多媒體
    private String pinTitle;
    private String pinDescription;
    /**
     * The position the pin is saved at, since submitPin sends its target. It changes only when the
     * user confirms with the pin-here text, taps the position button, or setupMap fills it from
     * GPS; plain panning leaves it alone, which is what lets Back in pin-here mode restore it.
     */
    private CameraPosition cameraPosition;
    /**
     * The overlay currently on the map, or null; removeCircleOverlay clears it before every redraw
     * so only one circle or sector is shown.
     */
    private MapOverlay circleOverlay;
    private String ttsText;
    /**
     * Recorder and player state (recording, playing, cancelled, both progress values and
     * currentMedia) that the voice row renders. The same object is added to listItems as a row, so
     * a change shows once refreshInputs calls notifyDataSetChanged. onCreate builds it after
     * loadPinFields, so it sees any voiceMedia loaded there.
     */
    private MapPinFactory editState;
    /**
     * Receives every edit from the list rows and writes it back into this fragment's fields.
     * refreshListView rebuilds the rows from those fields, so anything not stored here is gone
     * after the next rebuild.
     */
    private PinListAdapter.PinListListener adapterListener = new PinListAdapter.PinListListener() {
        @Override
        public void onAudioPlayClick() {
            // One button drives four actions chosen by state: with no voiceMedia it starts or
            // stops recording, with voiceMedia it starts or stops playback. The loading dialog
            // shown first is dismissed by the matching listener callback.
            showLoadingDialog();
            if (voiceMedia == null) {
                if (editState.recording) {
                    // onStarted set editState.cancelled to true, and this stop does not clear it,
                    // so onStopped drops the take; onAudioRecordClick is the path that keeps the
                    // recording.
                    audioRecorder.stopRecording();
                } else {
                    File mediaFileDir = new File(MyApplication.storagePath);
                    audioRecorder.startRecording(mediaFileDir.getAbsolutePath(), audioPlayListener);
                }
            } else {
                if (editState.playing) {
                    audioRecorder.stopPlayback();
                } else {
                    // Plays the local file while it still exists on disk and falls back to the
                    // remote URL otherwise, so a freshly recorded clip plays before it has ever
                    // been uploaded.
                    audioRecorder.startPlayback(voiceMedia.getLocalFile().exists() ? voiceMedia.getLocalFile().getAbsolutePath() : voiceMedia.getRemoteUrl(), audioRecordListener);
                }
            }
        }

        @Override
        public void onAudioRecordClick() {
            showLoadingDialog();
            // Clearing cancelled before stopping makes onStopped move and import the recorded
            // file, which then becomes voiceMedia.
            editState.cancelled = false;
            audioRecorder.stopRecording();
        }

        @Override
        public void onAudioStop() {
            ThreadChecker.assertMainThread();
        }

        @Override
        public void onVoiceRemoved() {
            if (voiceMedia != null) {
                // The removed clip leaves existingItems as well, so submitPin no longer counts it
                // among the pin's current attachments.
                existingItems.remove(voiceMedia);
                voiceMedia = null;
                editState.currentMedia = voiceMedia;
            }
            // Resetting the progress and refreshing makes the voice row draw as empty and ready to
            // record again.
            editState.recordProgress = 0;
            refreshInputs();
        }

        @Override
        public boolean onCheckPermissions() {
            // Returns false and asks for the missing permissions with request code 0; the answer
            // arrives in onRequestPermissionsResult, and the row's action does not continue by
            // itself after a grant.
            String[] missingPermission = missingPermissions(requireContext());
            if (missingPermission.length > 0) {
                ActivityCompat.requestPermissions(requireActivity(), missingPermission, 0);
                return false;
            }
            return true;
        }

        @Override
        public void onDateChanged(DateRangeItem item, int position, Date date) {
            if (item.equals(dateRangeItem)) {
                // Position 0 of the date range is the start and 1 is the end; any other position
                // is ignored, and the dates are checked against each other only in savePin.
                if (position == 0) {
                    startDate = date;
                } else if (position == 1) {
                    endDate = date;
                }
            }
        }

        @Override
        public void onSpinnerSelected(SpinnerItem item, int position) {
            if (item.equals(primarySpinner)) {
                // A range change redraws the overlay at once because its size comes from
                // primarySelection.
                primarySelection = position;
                drawCircleOverlay();
            } else if (item.equals(secondarySpinner)) {
                audioGuideType = position;
                // Switching the audio resource type swaps the two audio rows in place without
                // rebuilding the whole list.
                updateAudioRows(false);
            } else if (item.equals(directionSpinner)) {
                directionIndex = position;
            } else if (item.equals(speedSpinner)) {
                // A new speed limit also picks a matching default range through
                // updateSpeedLimitIndex, and updateTypeViews refreshes the number on the speed
                // badge over the map.
                speedLimitIndex = position;
                updateSpeedLimitIndex();
                updateTypeViews(PinType.SPEED_CAM);
            } else if (item.equals(speedTypeSpinner)) {
                speedTypeIndex = position;
            }
        }

        @Override
        public void onActionClick(ActionItem item) {
            if (item.equals(directionItem)) {
                // Opens the direction picker with the current camera and the selected speed limit.
                // The last argument is the integer value of speedLimit, for example "45" gives 45,
                // while "none" gives null.
                SpeedCamDirectionFragment.open(false, cameraPosition, SectorPin.SPEED_LIMITS[speedLimitIndex],
                        speedLimit.equals("none") ? null : Integer.valueOf(Integer.parseInt(speedLimit)));
            } else if (item.equals(chooseFileItem) || item.equals(audioFileItem)) {
                // The picker result comes back through onFragmentResult with request code 3, which
                // imports a single file as guideMedia.
                GalleryFragment.launch(CreatePinFragment.this, 3, 8, GalleryFragment.LayoutMode.LINEAR);
            }
        }

        @Override
        public void onActionRemoved(ActionItem item) {
            if (item.equals(chooseFileItem)) {
                // The remove action on the choose-file row reopens the picker instead of removing
                // anything, since no file is attached yet.
                GalleryFragment.launch(CreatePinFragment.this, 3, 8, GalleryFragment.LayoutMode.LINEAR);
            } else if (item.equals(audioFileItem)) {
                // Dropping guideMedia makes updateAudioRows show chooseFileRow again, because it
                // picks audioFileRow only while guideMedia is set.
                existingItems.remove(guideMedia);
                guideMedia = null;
                updateAudioRows(false);
            }
        }

        @Override
        public void onTextChanged(TextInputItem item, String text) {
            ThreadChecker.assertMainThread();
            // Any typing while a download runs cancels it and clears the loading flag on the TTS
            // row; otherwise the text goes to AppDataStore.showMessage. The row is found by
            // scanning because its position depends on pinType and on the audio rows currently
            // shown.
            if (downloadManager.isDownloading()) {
                downloadManager.cancelDownload();
                int audioIndex = -1;
                for (int i = 0; i < listItems.size(); i++) {
                    if (listItems.get(i).data.equals(ttsInputItem)) {
                        ttsInputItem.loading = false;
                        audioIndex = i;
                        break;
                    }
                }
                if (audioIndex > -1) {
                    // Redraws only the TTS row instead of the whole list.
                    adapter.notifyItemChanged(audioIndex);
                }
                return;
            }
            downloadManager.showMessage(AppDataStore.Mode.NORMAL, AppDataStore.getErrorMessage(getContext(), text), 0);
        }

        @Override
        public void onTextSaved(TextInputItem item, String text) {
            if (item.equals(titleItem)) {
                pinTitle = text;
            } else if (item.equals(descriptionItem)) {
                // An empty description is stored as null, the same as having none; title and TTS
                // text are kept exactly as typed.
                pinDescription = text != null && text.isEmpty() ? null : text;
            } else if (item.equals(ttsInputItem)) {
                ttsText = text;
            }
        }

        @Override
        public void onAddMediaClick() {
            ThreadChecker.assertMainThread();
            // Preselects the Certificate items already picked, the type pin.getPhotos() returns,
            // so the picker reopens with them ticked and onFragmentResult case 2 can replace them
            // wholesale.
            ArrayList<String> selectedFile = new ArrayList<>();
            for (GroupMedia item : mediaItems) {
                if (item instanceof Certificate) {
                    selectedFile.add(item.getLocalFile().getAbsolutePath());
                }
            }

            // CHANNEL groups get a cap of 9999; other groups get 20 minus the attachments already
            // on the pin. For example, an edited pin with one voice clip and two photos has three
            // existing items and leaves 17.
            int limit = group.getGroupType() == GroupType.CHANNEL ?
                    9999 : 20 - existingItems.size();
            GalleryFragment.launchWithSelection(CreatePinFragment.this,
                    2, 82,
                    GalleryFragment.LayoutMode.GRID, limit, selectedFile.toArray(new String[0]));
        }

        @Override
        public void onAddPhotoClick() {
            ThreadChecker.assertMainThread();
            // Preselects the GroupMember items already picked, the type pin.getVideos() returns;
            // the selection is capped at one, and onFragmentResult case 1 replaces the previous
            // pick.
            ArrayList<String> selectedFile = new ArrayList<>();
            for (GroupMedia item : mediaItems) {
                if (item instanceof GroupMember) {
                    selectedFile.add(item.getLocalFile().getAbsolutePath());
                }
            }
            GalleryFragment.launchWithSelection(CreatePinFragment.this,
                    1, 84,
                    GalleryFragment.LayoutMode.GRID, 1,
                    selectedFile.toArray(new String[0]));
        }

        @Override
        public void onMediaDeleted(GroupMedia item) {
            ThreadChecker.assertMainThread();
            // The item may be newly picked or already attached, so it is removed from both lists,
            // and the rows are rebuilt from them.
            mediaItems.remove(item);
            existingItems.remove(item);
            refreshListView();
        }

        @Override
        public void onMediaClick(GroupMedia item) {
            ThreadChecker.assertMainThread();
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ThreadChecker.assertMainThread();
            int id = v.getId();
            if (id == R.id.fl_position) {
                // Recentres on the last GPS fix at zoom 17 and makes that the confirmed
                // cameraPosition; with no fix the tap does nothing.
                Location currentLocation = gpsTracker.getLastKnownLocation();
                if (currentLocation != null) {
                    CameraPosition.CameraPositionBuilder builder = new CameraPosition.CameraPositionBuilder();
                    GeoPoint gp = new GeoPoint(currentLocation.getLatitude(), currentLocation.getLongitude());
                    builder.target(gp);
                    builder.zoom(17);
                    cameraPosition = builder.build();
                    map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                }
            } else if (id == R.id.fl_search_loc) {
                // Shows the search view over the map; choosing a result only moves the camera, and
                // the user still confirms the spot with the pin-here text.
                getActionBar().setCoverMode(false);
                getActionBar().clearHint();
                searchView.setVisibility(View.VISIBLE);
            } else if (id == R.id.txt_pin_here) {
                // Confirms the spot: the current map centre becomes cameraPosition and the form
                // returns.
                cameraPosition = map.getCameraPosition();
                setPinHereMode(false);
            }
        }
    };

    /**
     * Passed to startRecording in onAudioPlayClick, so its callbacks report the recorder's events
     * and fill voiceMedia.
     */
    private AudioPlayListener audioPlayListener = new AudioPlayListener() {
        @Override
        public void onStarted(final CacheManager cacheManager) {
            ThreadChecker.assertMainThread();
            // cancelled starts as true on every recording, so only a stop through
            // onAudioRecordClick, which clears it first, keeps the take.
            editState.recording = true;
            editState.cancelled = true;
            refreshInputs();
            dismissLoadingDialog();
        }

        @Override
        public void onSaved(final CacheManager cacheManager, final String filePath) {
            ThreadChecker.assertMainThread();
            // Moves the finished recording to voice/tempAudio.wav under the storage path, deleting
            // an earlier file of that name first. If any step fails, the file stays at its
            // original path and that path is imported instead.
            File mediaFile = new File(filePath);
            File targetAudio = new File(MyApplication.storagePath + "voice/", "tempAudio.wav");
            // True when the voice directory exists or could be created; in the next branch a
            // failed delete short-circuits the rename through the && chain.
            boolean success = targetAudio.getParentFile().exists() || targetAudio.getParentFile().mkdirs();
            if (success && targetAudio.exists()) {
                success = targetAudio.delete();
                success = success && mediaFile.renameTo(targetAudio);
            } else if (success) {
                success = mediaFile.renameTo(targetAudio);
            }
            if (success) {
                mediaFile = targetAudio;
            }
            editState.recording = false;
            editState.playProgress = 0;

            File audioFile = mediaFile;
            // One file is passed in, so the first imported result becomes voiceMedia and
            // editState.currentMedia.
            DrawingExporter.importMedia(new File[]{audioFile}, new GroupCallback() {
                @Override
                public void onResult(ApiError apiError, ArrayList<GroupMedia> groupList) {
                    if (apiError != null)
                        return;

                    voiceMedia = groupList.get(0);
                    editState.currentMedia = voiceMedia;
                    refreshInputs();
                    dismissLoadingDialog();
                }
            });
        }

        @Override
        public void onStopped(final CacheManager cacheManager, final String filePath) {
            ThreadChecker.assertMainThread();
            File mediaFile = null;
            // Keeps the file only when cancelled is false; a cancelled take just resets
            // recordProgress, refreshes and dismisses the loading dialog.
            if (!editState.cancelled) {
                mediaFile = new File(filePath);
                File targetAudio = new File(MyApplication.storagePath + "voice/", "tempAudio.wav");
                boolean success = targetAudio.getParentFile().exists() || targetAudio.getParentFile().mkdirs();
                if (success && targetAudio.exists()) {
                    success = targetAudio.delete();
                    success = success && mediaFile.renameTo(targetAudio);
                } else if (success) {
                    success = mediaFile.renameTo(targetAudio);
                }
                if (success) {
                    mediaFile = targetAudio;
                }
            } else {
                editState.recordProgress = 0;
            }
            editState.recording = false;
            editState.playProgress = 0;
            if (mediaFile != null) {
                DrawingExporter.importMedia(new File[]{mediaFile}, new GroupCallback() {
                    @Override
                    public void onResult(ApiError apiError, ArrayList<GroupMedia> groupList) {
                        if (apiError != null)
                            return;

                        voiceMedia = groupList.get(0);
                        editState.currentMedia = voiceMedia;
                        refreshInputs();
                        dismissLoadingDialog();
                    }
                });
            } else {
                refreshInputs();
                dismissLoadingDialog();
            }
        }

        @Override
        public void onCancelled(final CacheManager cacheManager) {
            ThreadChecker.assertMainThread();
            editState.recording = false;
            editState.playProgress = 0;
            refreshInputs();
            dismissLoadingDialog();
        }

        @Override
        public void onProgress(final int progress) {
            ThreadChecker.assertMainThread();
            // Recording progress is written to both progress values, so the voice row shows the
            // same number whichever one it reads.
            editState.recordProgress = progress;
            editState.playProgress = progress;
            refreshInputs();
        }
    };

    /**
     * Passed to startPlayback in onAudioPlayClick, so its callbacks report playback of the
     * existing voiceMedia.
     */
    private AudioRecordListener audioRecordListener = new AudioRecordListener() {
        @Override
        public void onStarted(final CacheManager cacheManager) {
            ThreadChecker.assertMainThread();
            // The playing flag also makes updateActionBar hide the confirm button until playback
            // ends.
            editState.playing = true;
            refreshInputs();
            dismissLoadingDialog();
        }

        @Override
        public void onStopped(CacheManager cacheManager) {
            ThreadChecker.assertMainThread();
            // Every end of playback, whether stopped, cancelled or failed, clears playing and
            // resets the progress so the row returns to its idle state.
            editState.playing = false;
            editState.playProgress = 0;
            refreshInputs();
            dismissLoadingDialog();
        }

        @Override
        public void onCancelled(CacheManager cacheManager) {
            ThreadChecker.assertMainThread();
            editState.playing = false;
            editState.playProgress = 0;
            refreshInputs();
            dismissLoadingDialog();
        }

        @Override
        public void onProgress(final int progress) {
            ThreadChecker.assertMainThread();
            editState.playProgress = progress;
            refreshInputs();
        }

        @Override
        public void onError(CacheManager cacheManager) {
            ThreadChecker.assertMainThread();
            editState.playing = false;
            editState.playProgress = 0;
            refreshInputs();
            dismissLoadingDialog();
        }
    };

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // Runs each time a drag begins and passes false to adapter.setScrolling, the same
            // value onDestroyView passes.
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                adapter.setScrolling(false);
            }
        }
    };

    /**
     * Registered with AppDataStore in onCreateView and removed in onDestroyView; progress clears
     * the TTS row's loading flag and finish sets it, each redrawing only that row.
     */
    private AppDataStore.DownloadProgressListener downloadProgressListener = new AppDataStore.DownloadProgressListener() {
        @Override
        public void onStart(int audioLength) {
        }

        @Override
        public void onProgress(int progress) {
            ThreadChecker.assertMainThread();
            int audioIndex = -1;
            for (int i = 0; i < listItems.size(); i++) {
                if (listItems.get(i).data.equals(ttsInputItem)) {
                    ttsInputItem.loading = false;
                    audioIndex = i;
                    break;
                }
            }
            if (audioIndex > -1) {
                adapter.notifyItemChanged(audioIndex);
            }
        }

        @Override
        public void onFinish(int audioLength) {
            ThreadChecker.assertMainThread();
            int audioIndex = -1;
            for (int i = 0; i < listItems.size(); i++) {
                if (listItems.get(i).data.equals(ttsInputItem)) {
                    ttsInputItem.loading = true;
                    audioIndex = i;
                    break;
                }
            }
            if (audioIndex > -1) {
                adapter.notifyItemChanged(audioIndex);
            }
        }

        @Override
        public void onCancel(int audioLength) {
        }
    };

    /**
     * Sets fields directly on the new instance before navigating, rather than through arguments; a
     * null pinData selects create mode.
     */
    public static void newCreateInstance(Group3 group, CameraPosition camera, PinType type) {
        CreatePinFragment fragment = new CreatePinFragment();
        fragment.group = group;
        fragment.pinData = null;
        fragment.cameraPosition = camera;
        fragment.pinType = type;
        FragmentNavigator.getInstance().navigateTo(fragment, false);
    }

    public static void newEditInstance(Group3 group, Pin pin, CameraPosition camera) {
        CreatePinFragment fragment = new CreatePinFragment();
        fragment.group = group;
        fragment.pinData = pin;
        fragment.cameraPosition = camera;

        fragment.pinType = pin.getPinType();
        // For pins other than AUDIO_GUIDE the first audio becomes voiceMedia here; audio-guide
        // audio is sorted later by loadPinFields into guideMedia or voiceMedia according to its
        // resource type.
        if (fragment.pinType != PinType.AUDIO_GUIDE) {
            ArrayList<AudioCache> attachments = pin.getAudios();
            if (attachments.size() > 0) {
                fragment.voiceMedia = attachments.get(0);
                fragment.existingItems.add(fragment.voiceMedia);
            }
        }

        // Videos and photos go to existingItems so they appear as attached tiles and are not
        // queued for transfer, which covers only mediaItems.
        fragment.existingItems.addAll(pin.getVideos());
        fragment.existingItems.addAll(pin.getPhotos());
        fragment.emojiText = pin.getEmoji();
        FragmentNavigator.getInstance().navigateTo(fragment, false);
    }

    /**
     * Sets a target fragment and request code so showPinSaved hands the pin id back through
     * returnPinId; unlike newEditInstance it does not preload the pin's media or emoji.
     */
    public static void newTargetInstance(Group3 group, Pin pin, PinType type, CameraPosition camera, BaseFragment target, int requestCode) {
        CreatePinFragment fragment = new CreatePinFragment();
        fragment.setTargetFragment(target, requestCode);
        fragment.group = group;
        fragment.pinData = pin;
        fragment.cameraPosition = camera;
        fragment.pinType = type;

        FragmentNavigator.getInstance().navigateTo(fragment, false);
    }

    /**
     * Maps a stored value back to its index in one option array chosen by type: 0 directions, 1
     * speed limits, 2 check-in types, 3 guide types, 4 guide resource types, 5 ranges, 6 speed
     * types. Numeric arrays are compared through String.valueOf, so "60" matches an element 60. An
     * unknown type or value gives -1, for which callers substitute a default, and name must not be
     * null because equals is called on it.
     */
    public static int findOptionIndex(int type, String name) {
        int index = -1;
        switch (type) {
            case 0:
                for (int i = 0; i < SectorPin.DIRECTIONS.length; i++) {
                    if (name.equals(SectorPin.DIRECTIONS[i])) {
                        index = i;
                        break;
                    }
                }
                break;

            case 1:
                for (int i = 0; i < SectorPin.SPEED_LIMITS.length; i++) {
                    if (name.equals(String.valueOf(SectorPin.SPEED_LIMITS[i]))) {
                        index = i;
                        break;
                    }
                }
                break;

            case 2:
                for (int i = 0; i < CheckInPin.CHECK_IN_TYPES.length; i++) {
                    if (name.equals(String.valueOf(CheckInPin.CHECK_IN_TYPES[i]))) {
                        index = i;
                        break;
                    }
                }
                break;

            case 3:
                for (int i = 0; i < AudioGuidePin.GUIDE_TYPES.length; i++) {
                    if (name.equals(String.valueOf(AudioGuidePin.GUIDE_TYPES[i]))) {
                        index = i;
                        break;
                    }
                }
                break;

            case 4:
                for (int i = 0; i < AudioGuidePin.GUIDE_RESOURCE_TYPES.length; i++) {
                    if (name.equals(String.valueOf(AudioGuidePin.GUIDE_RESOURCE_TYPES[i]))) {
                        index = i;
                        break;
                    }
                }
                break;

            case 5:
                for (int i = 0; i < SectorPin.RANGES.length; i++) {
                    if (name.equals(String.valueOf(SectorPin.RANGES[i]))) {
                        index = i;
                        break;
                    }
                }
                break;

            case 6:
                for (int i = 0; i < SectorPin.SPEED_TYPES.length; i++) {
                    if (name.equals(SectorPin.SPEED_TYPES[i])) {
                        index = i;
                        break;
                    }
                }
                break;
        }
        return index;
    }

    /**
     * Builds the row spacing for PinListItem.of in left, top, right, bottom order.
     */
    private PrintAttributes.Margins margins(int l, int t, int r, int b) {
        return new PrintAttributes.Margins(l, t, r, b);
    }

    /**
     * Joins the parts with "/", for example {"a", "b", "c"} gives "a/b/c" and a single element
     * comes back unchanged. paths[0] is read in both branches, so an empty array throws
     * ArrayIndexOutOfBoundsException.
     */
    private String joinPath(String[] paths) {
        StringBuilder builder;
        if (paths.length > 1) {
            builder = new StringBuilder(paths[0]);
            for (int i = 1; i < paths.length; i++) {
                builder.append("/").append(paths[i]);
            }
        } else {
            builder = new StringBuilder(paths[0]);
        }
        return builder.toString();
    }

    /**
     * Stores the id in the activity's intent under EXTRA_CREATE_PIN or EXTRA_EDIT_PIN by mode,
     * then calls onBackPressed, whose resultIntent branch delivers it to the target fragment and
     * pops back to that target's class.
     */
    private void returnPinId(long pinId) {
        if (getTargetFragment() instanceof BaseFragment) {
            resultIntent = requireActivity().getIntent();
            if (pinData == null) {
                resultIntent.putExtra("EXTRA_CREATE_PIN", pinId);
            } else {
                resultIntent.putExtra("EXTRA_EDIT_PIN", pinId);
            }
        }
        onBackPressed();
    }

    /**
     * Hides the map's own zoom, compass and location controls, falls back to the last GPS fix at
     * zoom 17 when no camera was passed in, and wires the gestures that enter pin-here mode.
     */
    private void setupMap(MapController controller) {
        MapSettings settings = controller.getSettings();
        settings.setZoomControlsEnabled(false);
        settings.setCompassEnabled(false);
        settings.setMyLocationButtonEnabled(false);
        if (cameraPosition == null) {
            Location currentLocation = gpsTracker.getLastKnownLocation();
            if (currentLocation != null) {
                CameraPosition.CameraPositionBuilder builder = new CameraPosition.CameraPositionBuilder();
                GeoPoint gp = new GeoPoint(currentLocation.getLatitude(), currentLocation.getLongitude());
                builder.target(gp);
                builder.zoom(17);
                cameraPosition = builder.build();
            }
        }

        if (cameraPosition != null) {
            controller.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }

        /*** setupMap ***/
        controller.setOnMapTapListener(new MapController.OnMapTapListener() {
            @Override
            public boolean onTap(MapMarker mapMarker) {
                // Returns true for every marker tap.
                return true;
            }
        });
        controller.setOnMapClickListener(new MapController.OnMapClickListener() {
            @Override
            public void onMapClick(GeoPoint point) {
                // Any tap on the map switches to pin-here mode, and the overlay is redrawn around
                // the centre.
                if (!isPinHereMode()) {
                    setPinHereMode(true);
                }
                drawCircleOverlay();
            }
        });
        controller.setOnCameraMoveStartedListener(new MapController.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int reason) {
                // reason 1: the move was started by a user gesture
                if (reason == 1 && !isPinHereMode()) {
                    setPinHereMode(true);
                }
                // Moves started by code, such as animateCamera from the position button, do not
                // switch the mode; only the gesture reason does.
                drawCircleOverlay();
            }
        });
        controller.setOnCameraMoveListener(new MapController.OnCameraMoveListener() {
            @Override
            public void onCameraMove() {
                // The overlay is fixed to the camera target as it was when drawn, so it is removed
                // while the camera moves and drawn again once the camera is idle.
                removeCircleOverlay();
            }
        });
        controller.setOnCameraIdleListener(new MapController.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                // 移動完成
                drawCircleOverlay();
            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter needs previewDialog, and editState is built after loadPinFields so it
        // receives any voiceMedia that loadPinFields set for an audio-guide pin.
        previewDialog = new AutoScaler(requireContext(), 1080, 1920, 0);
        adapter = new PinListAdapter(requireContext(), listItems, previewDialog, adapterListener);
        loadPinFields();
        editState = new MapPinFactory(voiceMedia);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // group and pinData get prepare() before any view is built from their values.
        group.prepare();
        DataModel pinModel = pinData;
        if (pinModel != null) {
            pinModel.prepare();
        }
        // Forces portrait, because the layout is scaled against a fixed portrait reference size.
        if (requireActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Registered here and cleared in onDestroyView, so download callbacks reach the TTS row
        // only while the views exist.
        downloadManager.setProgressListener(downloadProgressListener);

        // Locks the navigation drawer closed so it cannot be swiped open over the form.
        getDrawer().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        FNActionBar actionBar = getActionBar();
        actionBar.show();
        actionBar.setAllowIndicatorShown(false);
        actionBar.reset();

        View rootView = inflater.inflate(R.layout.fragment_create_pin, container, false);
        previewDialog.scaleView(rootView);
        mapView = rootView.findViewById(R.id.map);
        emojiInput = rootView.findViewById(R.id.et_pin_emoji);
        msgText = rootView.findViewById(R.id.txt_pin_msg);
        pinHereText = rootView.findViewById(R.id.txt_pin_here);
        speedLimitText = rootView.findViewById(R.id.txt_speed_limit);
        emojiDefaultImage = rootView.findViewById(R.id.img_pin_emoji_default);
        infoList = rootView.findViewById(R.id.rv_info);
        speedPinLayout = rootView.findViewById(R.id.rl_speed_pin);
        pinMainView = rootView.findViewById(R.id.view_pin_main);

        searchView = rootView.findViewById(R.id.searchview_search_location);
        searchLocButton = rootView.findViewById(R.id.fl_search_loc);
        positionButton = rootView.findViewById(R.id.fl_position);
        searchView.setListener(searchListener);

        // Needs the views found above, as it sets their visibility and images for the pin type.
        updateTypeViews(pinType);
        emojiPopup = new hani.momanii.supernova_emoji_library.Helper.EmojiconsPopup(rootView, requireContext(), true);
        mapView.onCreate(savedInstanceState);
        // map is assigned first because drawCircleOverlay, setupMap and showCurrentLocation all
        // read it.
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(MapController controller) {
                /*** onMapReady ***/
                map = controller;
                drawCircleOverlay();
                setupMap(controller);
                showCurrentLocation();
            }
        });

        // Three columns: title, input, dropdown, voice and date rows span all three, while other
        // rows take one span, so media tiles sit three to a line.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(requireContext(), 3);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                PinListItem.ItemType type = listItems.get(position).type;
                if (type == PinListItem.ItemType.TYPE_TITLE
                        || type == PinListItem.ItemType.TYPE_INPUT
                        || type == PinListItem.ItemType.TYPE_CLICKED_INPUT
                        || type == PinListItem.ItemType.TYPE_DROPDOWN
                        || type == PinListItem.ItemType.TYPE_VOICE
                        || type == PinListItem.ItemType.TYPE_DATE) {
                    return 3;
                }
                return 1;
            }
        });
        infoList.setLayoutManager(gridLayoutManager);
        infoList.setAdapter(adapter);
        infoList.addOnScrollListener(scrollListener);

        ((ViewGroup) emojiInput.getParent()).setFocusableInTouchMode(true);
        // TYPE_NULL keeps the soft keyboard from opening, so the emoji popup is the only way to
        // enter this field, and the popup opens on focus only for NORMAL pins.
        emojiInput.setInputType(InputType.TYPE_NULL);
        emojiInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && pinType == PinType.NORMAL) {
                    emojiPopup.showAtBottom();
                } else {
                    emojiPopup.dismiss();
                }
            }
        });
        pinHereText.setOnClickListener(clickListener);
        positionButton.setOnClickListener(clickListener);
        searchLocButton.setOnClickListener(clickListener);

        /*** Emoji Keyboard Settings ***/
        emojiPopup.setSize(-1, 800);

        // Stores the chosen emoji in emojiText, which refreshInputs uses to redraw the field
        // later.
        emojiPopup.setOnEmojiconClickedListener(new hani.momanii.supernova_emoji_library.Helper.EmojiconGridView.OnEmojiconClickedListener() {
            @Override
            public void onEmojiconClicked(hani.momanii.supernova_emoji_library.emoji.Emojicon emoji) {
                final String text = emoji.getEmoji();
                emojiText = text;
                emojiInput.setText(text);
                emojiDefaultImage.setVisibility(View.GONE);
            }
        });

        // Backspace clears the whole emoji rather than one character, since the field holds a
        // single emoji.
        emojiPopup.setOnEmojiconBackspaceClickedListener(new hani.momanii.supernova_emoji_library.Helper.EmojiconsPopup.OnEmojiconBackspaceClickedListener() {
            @Override
            public void onEmojiconBackspaceClicked(View view) {
                emojiText = null;
                emojiInput.setText("");
                emojiDefaultImage.setVisibility(View.VISIBLE);
            }
        });

        // Starts in form mode, then fills the emoji field and builds the rows from the fields
        // loaded in onCreate.
        setPinHereMode(false);
        refreshInputs();
        refreshListView();

        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Checks the actual permission state again instead of reading grantResults; if anything is
        // still missing, the dialog offers to open this app's settings page.
        String[] missingPermission = missingPermissions(requireContext());
        if (missingPermission.length != 0) {
            FNAlertDialog dialog = new FNAlertDialog(requireContext());
            dialog.setTitleText(getString(R.string.dialog_title_permission_denied));
            dialog.setContentText(getString(R.string.dialog_msg_permission_denied));
            dialog.setCancelable(false);
            dialog.setConfirmText(getString(R.string.confirm_confirm));
            dialog.setConfirmClickListener(new FNAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(FNAlertDialog dialog) {
                    dialog.dismiss();
                    Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", requireContext().getPackageName(), null));
                    requireActivity().startActivity(settingsIntent);
                }
            });
            dialog.setCancelText(getString(R.string.confirm_cancel));
            dialog.show();
        }
    }

    @Override
    public void onDestroyView() {
        // Cancels any running TTS download and detaches the listeners so no later callback redraws
        // rows whose views are gone.
        adapter.setScrolling(false);
        mapView.onDestroy();
        infoList.removeOnScrollListener(scrollListener);
        downloadManager.setProgressListener(null);
        if (downloadManager.isDownloading()) {
            downloadManager.cancelDownload();
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        // data is read without a null check below, so every handled request must return an intent
        // on RESULT_OK.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case 2:
                // Stepping i back after each removal keeps the element that slides into position i
                // from being skipped. The previous photo picks are dropped because the picker was
                // opened with them preselected and returns the full new selection.
                for (int i = 0; i < mediaItems.size(); i++) {
                    if (mediaItems.get(i) instanceof Certificate) {
                        mediaItems.remove(i);
                        i--;
                    }
                }

                String[] mediaArray = data.getStringArrayExtra("EXTRA_MULTI_MEDIA_PATH");
                ArrayList<File> fileList = new ArrayList<>();
                for (String mediaPath : mediaArray) {
                    fileList.add(new File(mediaPath));
                }
                // Importing is asynchronous, so the new items and the list rebuild happen in the
                // callback; an ApiError leaves mediaItems without this type's entries.
                DrawingExporter.importMedia(fileList.toArray(new File[0]), new GroupCallback() {
                    @Override
                    public void onResult(ApiError apiError, ArrayList<GroupMedia> groupList) {
                        if (apiError != null)
                            return;

                        for (GroupMedia item : groupList) {
                            if (item instanceof Certificate) {
                                mediaItems.add(item);
                            }
                        }
                        refreshListView();
                    }
                });
                break;
            case 1:
                for (int i = 0; i < mediaItems.size(); i++) {
                    if (mediaItems.get(i) instanceof GroupMember) {
                        mediaItems.remove(i);
                        i--;
                    }
                }
                mediaArray = data.getStringArrayExtra("EXTRA_MULTI_MEDIA_PATH");
                fileList = new ArrayList<File>();
                for (String mediaPath : mediaArray) {
                    fileList.add(new File(mediaPath));
                }
                DrawingExporter.importMedia(fileList.toArray(new File[0]), new GroupCallback() {
                    @Override
                    public void onResult(ApiError apiError, ArrayList<GroupMedia> groupList) {
                        if (apiError != null)
                            return;

                        for (GroupMedia item : groupList) {
                            if (item instanceof GroupMember) {
                                mediaItems.add(item);
                            }
                        }
                        refreshListView();
                    }
                });
                break;
            case 3:
                String path = data.getStringExtra("EXTRA_MEDIA_PATH");
                ArrayList<File> audioFileList = new ArrayList<>();
                audioFileList.add(new File(path));
                // A single file is imported and accepted only as AudioCache; its row label is the
                // media name, or "unknown" when the local file is missing.
                DrawingExporter.importMedia(audioFileList.toArray(new File[0]), new GroupCallback() {
                    @Override
                    public void onResult(ApiError apiError, ArrayList<GroupMedia> groupList) {
                        if (apiError != null)
                            return;

                        GroupMedia media = groupList.get(0);
                        if (media instanceof AudioCache) {
                            guideMedia = media;
                            audioFileItem.label = media.getLocalFile().exists() ? media.getName() : "unknown";
                        }
                        updateAudioRows(false);
                    }
                });
                break;
        }
    }

    @Override
    public void onHide() {
        super.onHide();
        emojiPopup.dismiss();
    }

    @Override
    public void onBackPressed() {
        // Back is consumed by the first layer that handles it, in this order: search view, pending
        // result for a target, emoji popup, active audio, pin-here mode; only then does the base
        // class leave the screen.
        if (searchView.handleBackPressed()) {
            return;
        }
        // resultIntent is set only by returnPinId, so this branch runs only after a successful
        // save for a target fragment.
        if (resultIntent != null) {
            BaseFragment targetFragment = (BaseFragment) getTargetFragment();
            if (targetFragment != null) {
                targetFragment.deliverResult(getTargetRequestCode(), Activity.RESULT_OK, resultIntent);
                popToFragment(targetFragment.getClass());
                return;
            }
        }
        if (emojiPopup.isShowing()) {
            emojiPopup.dismiss();
            return;
        }

        if (stopAudio()) {
            return;
        }

        if (isPinHereMode()) {
            // Leaving pin-here mode with Back drops the unconfirmed pan and returns the map to the
            // last confirmed cameraPosition.
            if (map != null) {
                map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
            setPinHereMode(false);
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        // Stops any recording or playback so it does not keep running in the background.
        stopAudio();
        mapView.onPause();
        super.onPause();
    }

    private void updateTypeViews(PinType type) {
        // Types without a case here, such as POST_PHOTO, leave the marker views as they are.
        switch (type) {
            case NORMAL:
                emojiDefaultImage.setVisibility(View.VISIBLE);
                speedPinLayout.setVisibility(View.GONE);
                emojiDefaultImage.setImageResource(R.drawable.icon_pininfor_emoji);
                pinMainView.setBackgroundResource(R.drawable.icon_pin_30_unread_s);
                break;
            case CHECK_IN:
                emojiDefaultImage.setVisibility(View.VISIBLE);
                speedPinLayout.setVisibility(View.GONE);
                emojiDefaultImage.setImageResource(R.drawable.icon_img_auto_checkin_1);
                pinMainView.setBackgroundResource(R.drawable.icon_pininfor_pin_60);
                break;
            case AUDIO_GUIDE:
                emojiDefaultImage.setVisibility(View.VISIBLE);
                speedPinLayout.setVisibility(View.GONE);
                emojiDefaultImage.setImageResource(R.drawable.ic_pin_avg_point_normal);
                pinMainView.setBackgroundResource(R.drawable.icon_pininfor_pin_60);
                break;
            case SPEED_CAM:
                emojiDefaultImage.setVisibility(View.GONE);
                speedPinLayout.setVisibility(View.VISIBLE);
                // The speed badge shows the limit at speedLimitIndex, for example the value at
                // index 8 by default.
                speedLimitText.setText(String.valueOf(SectorPin.SPEED_LIMITS[speedLimitIndex]));
                pinMainView.setBackgroundResource(R.drawable.icon_pininfor_pin_60);
                break;
            default:
                break;
        }
    }

    // Picks the default range index that belongs to the selected speed limit index.
    private void updateSpeedLimitIndex() {
        int primarySelection;
        // Bands of speed-limit indexes map to range indexes: 0 to 1 gives 0, 2 to 4 gives 2, 5 to
        // 7 gives 7, and 8 or higher gives 12; for example index 3 selects range index 2. The
        // field is updated only when the range spinner row is found in listItems.
        if ((speedLimitIndex >= 0) && (speedLimitIndex <= 1)) {
            primarySelection = 0;
        } else if ((speedLimitIndex >= 2) && (speedLimitIndex <= 4)) {
            primarySelection = 2;
        } else if ((speedLimitIndex >= 5) && (speedLimitIndex <= 7)) {
            primarySelection = 7;
        } else {
            primarySelection = 12;
        }

        for (int i = 0; i < listItems.size(); i++) {
            if (listItems.get(i).data.equals(primarySpinner)) {
                this.primarySelection = primarySelection;
                primarySpinner.selectedIndex = this.primarySelection;
                // Passing a payload redraws just the range spinner row instead of rebinding the
                // whole list.
                adapter.notifyItemChanged(i, 0);
                break;
            }
        }
    }

    private void removeCircleOverlay() {
        if (circleOverlay != null) {
            circleOverlay.remove();
            circleOverlay = null;
        }
    }

    private void initAudioGuideItems() {
        // Runs once per fragment: the rows must stay the same objects across rebuilds so
        // updateAudioRows can find them by equality.
        if (audioTitleRow != null)
            return;

        // An audio-guide pin loaded with a guide file starts with the label "audio.wav" until a
        // new file is picked.
        String audioFileTitle = guideMedia != null ? "audio.wav" : null;
        chooseFileItem = new ActionItem(getString(R.string.btn_choose_file), R.drawable.ic_basic_arrow_right_normal);
        audioFileItem = new ActionItem(audioFileTitle, R.drawable.ic_basic_close_normal);
        ttsInputItem = new TextInputItem(ttsText, getString(R.string.bulletin_input_tip), 2000, true, true);
        audioTitleRow = PinListItem.of(new TitleItem(getString(R.string.point_audio_title), null), margins(52, 59, 81, 0));
        chooseFileRow = PinListItem.of(chooseFileItem, margins(29, 29, 29, 0));
        audioFileRow = PinListItem.of(audioFileItem, margins(29, 29, 29, 0));
        voiceTitleRow = PinListItem.of(new TitleItem(getString(R.string.point_voice_message), getString(R.string.point_voice_hint)), margins(52, 59, 81, 0));
        guideRow = PinListItem.of(editState, margins(29, 29, 29, 0));
        ttsTitleRow = PinListItem.of(new TitleItem(getString(R.string.point_audio_guide_input_tts_text), null), margins(52, 59, 81, 0));
        ttsRow = PinListItem.of(ttsInputItem, margins(29, 29, 29, 0));
    }

    /**
     * Draws a 500 by 500 bitmap and stretches it over an image overlay twice the radius wide,
     * centred on the camera target, so bitmap pixels are not map units. SPEED_CAM draws a sector
     * while CHECK_IN and AUDIO_GUIDE draw a full circle; other types leave radius at 0 and draw
     * nothing.
     */
    private void drawCircleOverlay() {
        if (map == null)
            return;

        removeCircleOverlay();

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        int color = getResources().getColor(R.color.dw_primary);
        paint.setColor(color);

        Bitmap bitmap = Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        int radius = 0;
        if (pinType == PinType.SPEED_CAM) {
            // The sector's start and sweep come from speedLimit, while its radius comes from the
            // selected range.
            radius = SectorPin.RANGES[primarySelection];
            float[] angles = SectorPin.getSectorAngles(speedLimit);
            // Shifts the start angle back by 90 degrees and wraps it into 0 to 360: a start of 120
            // gives 30, and a start of 30 gives -60, which wraps to 300.
            float offset = angles[0] - 90.0f < 0.0f ? angles[0] + 270.0f : angles[0] - 90.0f;
            float sweep = angles[1];

            // Alpha 102 out of 255 makes the sector about 40 percent opaque; the circles below use
            // 51, about 20 percent.
            paint.setAlpha(102);
            // Moves the origin to the bitmap centre so the oval from -250 to 250 fills the whole
            // 500 by 500 bitmap.
            canvas.translate(250, 250);
            canvas.drawArc(new RectF(-250.0f, -250.0f, 250.0f, 250.0f),
                    offset, sweep, true, paint);
        } else if (pinType == PinType.CHECK_IN) {
            radius = CheckInPin.CHECK_IN_TYPES[primarySelection];
            paint.setAlpha(51);
            canvas.drawCircle(250, 250, 250, paint);
        } else if (pinType == PinType.AUDIO_GUIDE) {
            radius = AudioGuidePin.GUIDE_TYPES[primarySelection];
            paint.setAlpha(51);
            canvas.drawCircle(250, 250, 250, paint);
        }

        // Nothing is drawn when there is no positive radius, so the bitmap is recycled at once.
        if (radius <= 0) {
            bitmap.recycle();
            return;
        }

        /*** Base Overlay ***/
        MapController overlayController = map;
        ImageOverlayOptions options = new ImageOverlayOptions();
        options.anchor(0.5f, 0.5f);
        GeoPoint gp = map.getCameraPosition().target;
        // Width and height are both twice the radius, for example radius 300 gives 600 by 600 in
        // the units ImageOverlayOptions.position takes.
        options.position(gp, radius * 2, radius * 2);
        options.image(BitmapDescriptor.fromBitmap(bitmap));
        circleOverlay = overlayController.addImageOverlay(options);
    }

    /**
     * Runs in onCreate before any view exists and copies the edited pin's stored values into the
     * fields for the current type. When a value is not found in its option array, or there is no
     * pin, it falls back to defaults: check-in type 3, guide type 4, range 12, direction 0, speed
     * limit 8 and speed type 0.
     */
    private void loadPinFields() {
        Date checkInStartDate;
        Date checkInEndDate;
        switch (pinType) {
            case NORMAL:
            case POST_PHOTO:
                pinTitle = pinData != null && pinData.getTitle() != null ? pinData.getTitle() : "";
                pinDescription = pinData != null ? pinData.getDescription() : null;
                break;
            case CHECK_IN:
                pinTitle = pinData != null && pinData.getTitle() != null ? pinData.getTitle() : "";
                pinDescription = pinData != null ? pinData.getDescription() : null;
                if (pinData instanceof CheckInPin) {
                    CheckInPin checkInPinData = (CheckInPin) pinData;
                    int checkInTypeIndex = findOptionIndex(2, String.valueOf(checkInPinData.getCheckInType()));
                    // Note: 無結束時間 = 空字串 = null
                    checkInStartDate = !checkInPinData.getStartTime().equals("") ? TimeUtils.parseDateUtc(checkInPinData.getStartTime(), "yyyy-MM-dd HH:mm:ss") : null;
                    // An empty stored time means no time at all, so it becomes null rather than a
                    // parsed date.
                    checkInEndDate = !checkInPinData.getEndTime().equals("") ? TimeUtils.parseDateUtc(checkInPinData.getEndTime(), "yyyy-MM-dd HH:mm:ss") : null;
                    primarySelection = checkInTypeIndex > -1 ? checkInTypeIndex : 3;
                    startDate = checkInStartDate;
                    endDate = checkInEndDate;
                } else {
                    primarySelection = 3;
                }
                break;
            case AUDIO_GUIDE:
                pinTitle = pinData != null && pinData.getTitle() != null ? pinData.getTitle() : "";
                pinDescription = pinData != null ? pinData.getDescription() : null;
                if (pinData instanceof AudioGuidePin) {
                    AudioGuidePin audioGuidePinData = (AudioGuidePin) pinData;
                    int guideTypeIndex = findOptionIndex(3, String.valueOf(audioGuidePinData.getGuideType()));
                    int guideResourceTypeIndex = findOptionIndex(4, audioGuidePinData.getResourceType());
                    primarySelection = guideTypeIndex > -1 ? guideTypeIndex : 4;
                    audioGuideType = guideResourceTypeIndex > -1 ? guideResourceTypeIndex : 0;
                    ArrayList<AudioCache> attachments = audioGuidePinData.getAudios();
                    AudioCache audioMedia = (attachments.size() > 0) ? attachments.get(0) : null;
                    // The resource type decides where the pin's first audio goes: type 0 stores it
                    // as guideMedia, type 1 as voiceMedia, and type 2 uses the TTS text instead.
                    switch (audioGuideType) {
                        case 0:
                            if (audioMedia == null)
                                break;
                            guideMedia = audioMedia;
                            existingItems.add(audioMedia);
                            break;
                        case 1:
                            if (audioMedia == null)
                                break;
                            voiceMedia = audioMedia;
                            existingItems.add(audioMedia);
                            break;
                        case 2:
                            ttsText = audioGuidePinData.getTtsText();
                            break;
                    }
                } else {
                    primarySelection = 4;
                }
                break;
            case SPEED_CAM:
                // A speed camera always takes its title from the string resource, whatever title
                // the pin has stored.
                pinTitle = getString(R.string.pin_type_speed_cam);
                pinDescription = pinData != null ? pinData.getDescription() : null;
                if (pinData instanceof SectorPin) {
                    SectorPin speedCamPinData = (SectorPin) pinData;
                    int rangeIndex = findOptionIndex(5, String.valueOf(speedCamPinData.getRange()));
                    int directionIndex = findOptionIndex(0, speedCamPinData.getDirection());
                    int speedLimitIndex = findOptionIndex(1, String.valueOf(speedCamPinData.getSpeedLimit()));
                    int speedTypeIndex = findOptionIndex(6, speedCamPinData.getSpeedType());
                    primarySelection = rangeIndex > -1 ? rangeIndex : 12;
                    this.directionIndex = directionIndex > -1 ? directionIndex : 0;
                    this.speedLimitIndex = speedLimitIndex > -1 ? speedLimitIndex : 8;
                    this.speedTypeIndex = speedTypeIndex > -1 ? speedTypeIndex : 0;
                    // Loads the stored angle into the shared static field that drawCircleOverlay
                    // and submitPin read.
                    speedLimit = speedCamPinData.getAngle();
                } else {
                    speedLimit = "none";
                    primarySelection = 12;
                }
                break;
            default:
                break;
        }
    }

    private boolean isPinHereMode() {
        return infoList.getVisibility() == View.GONE;
    }

    private void setPinHereMode(boolean setHereMode) {
        // Pin-here mode hides the form and message and shows the confirm text and the position and
        // search buttons; the action bar depends on the mode, so it is updated afterwards.
        if (setHereMode) {
            infoList.setVisibility(View.GONE);
            pinHereText.setVisibility(View.VISIBLE);
            msgText.setVisibility(View.GONE);
            positionButton.setVisibility(View.VISIBLE);
            searchLocButton.setVisibility(View.VISIBLE);
        } else {
            infoList.setVisibility(View.VISIBLE);
            pinHereText.setVisibility(View.GONE);
            msgText.setVisibility(View.VISIBLE);
            positionButton.setVisibility(View.GONE);
            searchLocButton.setVisibility(View.GONE);
        }
        updateActionBar();
    }

    private void updateActionBar() {
        FNActionBar actionBar = getActionBar();
        // While recording, playing or picking a spot, only a back arrow is offered; otherwise a
        // close button plus the Create or Edit button, which stops any audio before saving.
        if (editState.recording
                || editState.playing
                || isPinHereMode()) {
            actionBar.setLeftButton(R.drawable.btn_nav_arrow_left_back, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ThreadChecker.assertMainThread();
                    onBackPressed();
                }
            });
            actionBar.hideRightButton();
        } else {
            actionBar.setLeftButton(R.drawable.btn_nav_x_close_black, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ThreadChecker.assertMainThread();
                    onBackPressed();
                }
            });
            actionBar.setRightButton((pinData == null) ? getString(R.string.confirm_create) : getString(R.string.confirm_edit),
                    getResources().getColor(R.color.dw_primary),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ThreadChecker.assertMainThread();
                            stopAudio();
                            savePin();
                        }
                    });
        }

        actionBar.update();
        if (isPinHereMode()) {
            // Pin-here mode puts the action bar in cover mode with a hint telling the user to pick
            // a position.
            actionBar.setCoverMode(true);
            actionBar.setTitle(getString(R.string.title_pin_place), Gravity.CENTER, null);
            actionBar.setHint(getString(R.string.point_pick_position_message));
        } else {
            actionBar.setCoverMode(false);
            String title;
            switch (pinType) {
                case NORMAL:
                    title = getString(R.string.title_chat_tool_box_pin);
                    break;
                case CHECK_IN:
                    title = getString(R.string.title_check_in);
                    break;
                case AUDIO_GUIDE:
                    title = getString(R.string.pin_type_audio_guide);
                    break;
                case SPEED_CAM:
                    title = getString(R.string.pin_type_speed_cam);
                    break;
                default:
                    title = "";
                    break;
            }
            actionBar.setTitle(title, Gravity.CENTER, null);
            actionBar.clearHint();
        }
    }

    private void refreshInputs() {
        ThreadChecker.assertMainThread();
        // The emoji is shown only on NORMAL pins; other types always show their default image.
        // notifyDataSetChanged also redraws the voice row from editState.
        if (pinType == PinType.NORMAL && emojiText != null) {
            emojiInput.setText(emojiText);
            emojiDefaultImage.setVisibility(View.GONE);
        } else {
            /*** Default Emoji ***/
            emojiInput.setText("");
            emojiDefaultImage.setVisibility(View.VISIBLE);
        }
        adapter.notifyDataSetChanged();

        updateActionBar();
    }

    private void refreshListView() {
        // Rebuilds every row from the fields: the type-specific inputs first, then a media title,
        // a divider, the attached photo and video tiles and the newly picked items.
        ThreadChecker.assertMainThread();

        new ArrayList<String>().toArray(new String[0]);

        ThreadChecker.Logger logger = ThreadChecker.getLogger();
        listItems.clear();
        switch (pinType) {
            case NORMAL:
                titleItem = new TextInputItem(pinTitle, getString(R.string.basic_title), -1, false, false);
                descriptionItem = new TextInputItem(pinDescription, getString(R.string.bulletin_input_tip), 2000, true, false);
                /*** Basics Info ***/
                listItems.add(PinListItem.of(new TitleItem(getString(R.string.point_voice_message), getString(R.string.point_voice_hint)), margins(52, 59, 81, 0)));
                listItems.add(PinListItem.of(editState, margins(29, 29, 29, 0)));
                // Fills the ${NUM} placeholder in the title hint with 30.
                listItems.add(PinListItem.of(new TitleItem(getString(R.string.basic_title), getString(R.string.bulletin_title_hint).replace("${NUM}", String.valueOf(30))), margins(52, 59, 81, 0)));
                listItems.add(PinListItem.of(titleItem, margins(29, 29, 29, 0)));
                listItems.add(PinListItem.of(new TitleItem(getString(R.string.basic_description), null), margins(52, 59, 81, 0)));
                listItems.add(PinListItem.of(descriptionItem, margins(29, 29, 29, 0)));
                break;
            case CHECK_IN:
                titleItem = new TextInputItem(pinTitle, getString(R.string.basic_title), -1, false, false);
                descriptionItem = new TextInputItem(pinDescription, getString(R.string.bulletin_input_tip), 2000, true, false);
                primarySpinner = new SpinnerItem(new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_dropdown_item, intArrayToStrings(CheckInPin.CHECK_IN_TYPES)), primarySelection);
                dateRangeItem = new DateRangeItem(startDate, endDate);
                /*** Basics Info ***/
                listItems.add(PinListItem.of(new TitleItem(getString(R.string.point_voice_message), getString(R.string.point_voice_hint)), margins(52, 59, 81, 0)));
                listItems.add(PinListItem.of(editState, margins(29, 29, 29, 0)));
                listItems.add(PinListItem.of(new TitleItem(getString(R.string.basic_title), getString(R.string.bulletin_title_hint).replace("${NUM}", String.valueOf(30))), margins(52, 59, 81, 0)));
                listItems.add(PinListItem.of(titleItem, margins(29, 29, 29, 0)));
                listItems.add(PinListItem.of(new TitleItem(getString(R.string.basic_description), null), margins(52, 59, 81, 0)));
                listItems.add(PinListItem.of(descriptionItem, margins(29, 29, 29, 0)));
                listItems.add(PinListItem.of(new TitleItem(getString(R.string.point_range_title), getString(R.string.point_range_hint)), margins(52, 59, 81, 0)));
                listItems.add(PinListItem.of(primarySpinner, margins(29, 29, 29, 0)));
                listItems.add(PinListItem.of(new TitleItem(getString(R.string.point_checkin_title), getString(R.string.point_checkin_hint)), margins(52, 59, 81, 0)));
                listItems.add(PinListItem.of(dateRangeItem, margins(29, 29, 29, 0)));
                break;
            case AUDIO_GUIDE:
                titleItem = new TextInputItem(pinTitle, getString(R.string.basic_title), -1, false, false);
                descriptionItem = new TextInputItem(pinDescription, getString(R.string.bulletin_input_tip), 2000, true, false);
                primarySpinner = new SpinnerItem(new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_dropdown_item, intArrayToStrings(AudioGuidePin.GUIDE_TYPES)), primarySelection);
                secondarySpinner = new SpinnerItem(new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_dropdown_item, localizeNames(AudioGuidePin.GUIDE_RESOURCE_TYPES)), audioGuideType);
                /*** Basics Info ***/
                listItems.add(PinListItem.of(new TitleItem(getString(R.string.basic_title), getString(R.string.bulletin_title_hint).replace("${NUM}", String.valueOf(30))), margins(52, 59, 81, 0)));
                listItems.add(PinListItem.of(titleItem, margins(29, 29, 29, 0)));
                listItems.add(PinListItem.of(new TitleItem(getString(R.string.basic_description), null), margins(52, 59, 81, 0)));
                listItems.add(PinListItem.of(descriptionItem, margins(29, 29, 29, 0)));
                listItems.add(PinListItem.of(new TitleItem(getString(R.string.point_range_title), getString(R.string.point_range_hint)), margins(52, 59, 81, 0)));
                listItems.add(PinListItem.of(primarySpinner, margins(29, 29, 29, 0)));
                listItems.add(PinListItem.of(new TitleItem(getString(R.string.point_audio_guide_resource_type_title), null), margins(52, 59, 81, 0)));
                listItems.add(PinListItem.of(secondarySpinner, margins(29, 29, 29, 0)));
                // The audio rows are appended right after the resource-type spinner; force skips
                // the search for old rows because the list was just cleared.
                initAudioGuideItems();
                updateAudioRows(true);
                break;
            case SPEED_CAM:
                boolean isSpeedSelected = !speedLimit.equals("none");
                descriptionItem = new TextInputItem(pinDescription, getString(R.string.bulletin_input_tip), 2000, true, false);
                primarySpinner = new SpinnerItem(new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_dropdown_item, intArrayToStrings(SectorPin.RANGES)), primarySelection);
                directionSpinner = new SpinnerItem(new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_dropdown_item, localizeNames(SectorPin.DIRECTIONS)), directionIndex);
                // Shows speedLimit followed by a degree sign once it is set, for example "45°",
                // with the selected label and colour; otherwise it shows "none" in the unselected
                // style.
                directionItem = new ActionItem(speedLimit + (isSpeedSelected ? "\u00b0" : ""),
                        getString(isSpeedSelected ? R.string.basic_selected : R.string.point_unselected_item),
                        getResources().getColor(isSpeedSelected ? R.color.dw_safe : R.color.dw_gray4));
                speedSpinner = new SpinnerItem(new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_dropdown_item, intArrayToStrings(SectorPin.SPEED_LIMITS)), speedLimitIndex);
                speedTypeSpinner = new SpinnerItem(new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_dropdown_item, localizeNames(SectorPin.SPEED_TYPES)), speedTypeIndex);
                /*** Basics Info ***/
                listItems.add(PinListItem.of(new TitleItem(getString(R.string.point_voice_message), getString(R.string.point_voice_hint)), margins(52, 59, 81, 0)));
                listItems.add(PinListItem.of(editState, margins(29, 29, 29, 0)));
                // Fills the ${NUM} placeholder in the speed unit hint with the text "40-180".
                listItems.add(PinListItem.of(new TitleItem(getString(R.string.point_speed_cam_speed_limit_title), getString(R.string.unit_speed).replace("${NUM}", "40-180")), margins(52, 59, 81, 0)));
                listItems.add(PinListItem.of(speedSpinner, margins(29, 29, 29, 0)));
                listItems.add(PinListItem.of(new TitleItem(getString(R.string.point_speed_cam_direction_title), getString(R.string.point_speed_cam_direction_hint)), margins(52, 59, 81, 0)));
                listItems.add(PinListItem.of(directionItem, margins(29, 29, 29, 0)));
                listItems.add(PinListItem.of(new TitleItem(getString(R.string.point_speed_cam_range_title), getString(R.string.point_speed_cam_range_hint).replace("${DISTANCE}", "300")), margins(52, 59, 81, 0)));
                listItems.add(PinListItem.of(primarySpinner, margins(29, 29, 29, 0)));
                // The hint lists the altitude options joined with "/" by joinPath.
                listItems.add(PinListItem.of(new TitleItem(getString(R.string.point_speed_cam_altitude_title), joinPath(getResources().getStringArray(R.array.speed_cam_altitude))), margins(52, 59, 81, 0)));
                listItems.add(PinListItem.of(speedTypeSpinner, margins(29, 29, 29, 0)));
                listItems.add(PinListItem.of(new TitleItem(getString(R.string.point_speed_cam_type_title), joinPath(getResources().getStringArray(R.array.speed_cam_type))), margins(52, 59, 81, 0)));
                listItems.add(PinListItem.of(directionSpinner, margins(29, 29, 29, 0)));
                listItems.add(PinListItem.of(new TitleItem(getString(R.string.basic_description), null), margins(52, 59, 81, 0)));
                listItems.add(PinListItem.of(descriptionItem, margins(29, 29, 29, 0)));
                break;
            default:
                break;
        }

        listItems.add(PinListItem.of(new TitleItem(getString(R.string.point_media_title), null), margins(52, 59, 81, 29)));
        listItems.add(PinListItem.divider());

        for (GroupMedia item : existingItems) {
            // Only photos and videos from the pin become tiles; attached audio is not tiled, since
            // it has its own voice or guide row.
            if (!(item instanceof GroupMember
                    || item instanceof Certificate))
                continue;
            listItems.add(PinListItem.ofMedia(item));
        }

        for (GroupMedia item : mediaItems) {
            listItems.add(PinListItem.ofMedia(item));
        }
        adapter.notifyDataSetChanged();

        logger.log(TAG, "refreshListView: mediaSize(): " + listItems.size());
    }

    private void savePin() {
        ThreadChecker.assertMainThread();
        // Checks run in order and stop at the first failure: check-in start after end, the audio
        // content the chosen resource type needs, and an empty title.
        if (pinType == PinType.CHECK_IN
                && dateRangeItem != null
                && dateRangeItem.startDate != null
                && dateRangeItem.endDate != null
                && dateRangeItem.startDate.after(dateRangeItem.endDate)) {
            DialogHelper.showMessageDialog(getContext(),
                    getString(R.string.title_date_setting_error),
                    getString(R.string.msg_date_setting_error));
            return;
        } else if (pinType == PinType.AUDIO_GUIDE
                && audioGuideType > -1) {
            String alertMsg = null;
            if (audioGuideType == 0
                    && guideMedia == null) {
                alertMsg = getString(R.string.point_audio_guide_warning_message1);
            } else if (audioGuideType == 1
                    && voiceMedia == null) {
                alertMsg = getString(R.string.point_audio_guide_warning_message2);
            } else if (audioGuideType == 2
                    && (ttsText == null || ttsText.isEmpty())) {
                alertMsg = getString(R.string.point_audio_guide_warning_message3);
            }

            if (alertMsg != null) {
                Context alertContext = requireContext();
                String alertTitle = (pinData == null) ?
                        getString(R.string.msg_create_group_pin_failed) :
                        getString(R.string.msg_edit_group_pin_failed);

                DialogHelper.showMessageDialog(alertContext, alertTitle, alertMsg);
                return;
            }
        }

        // SPEED_CAM never builds titleItem, so this check is skipped there and the fixed title
        // from loadPinFields is sent.
        if (titleItem != null && titleItem.text.length() == 0) {
            Context alertContext = requireContext();
            String alertTitle = (pinData == null) ?
                    getString(R.string.msg_create_group_pin_failed) :
                    getString(R.string.msg_edit_group_pin_failed);

            DialogHelper.showMessageDialog(alertContext, alertTitle,
                    getString(R.string.msg_create_group_pin_title_required));
            return;
        }
        // The upload dialog opens before the connection check, so each branch of the callback must
        // close it or continue the chain.
        showUploadDialog();

        ConnectionReceiver.checkConnection(requireContext(), new ConnectionReceiver.ConnectionListener() {
            @Override
            public void onConnectionChanged(boolean isConnected) {
                if (isConnected) {
                    // Queues the voice clip, or for AUDIO_GUIDE the file or clip its resource type
                    // needs, only when it exists only on the device, plus every newly picked photo
                    // and video. All of them are flagged uploaded, so each later goes through an
                    // edit call with its transferred name.
                    ArrayList<MediaEntry> mediaEntries = new ArrayList<>();
                    if (pinType == PinType.AUDIO_GUIDE) {
                        switch (audioGuideType) {
                            case 0:
                                if (guideMedia != null) {
                                    if (guideMedia.isLocalOnly()) {
                                        mediaEntries.add(new MediaEntry(true, guideMedia));
                                    }
                                }
                                break;
                            case 1:
                                if (voiceMedia != null) {
                                    if (voiceMedia.isLocalOnly()) {
                                        mediaEntries.add(new MediaEntry(true, voiceMedia));
                                    }
                                }
                                break;
                        }
                    } else if (voiceMedia != null) {
                        if (voiceMedia.isLocalOnly()) {
                            mediaEntries.add(new MediaEntry(true, voiceMedia));
                        }
                    }
                    for (GroupMedia item : mediaItems) {
                        if (item instanceof GroupMember) {
                            mediaEntries.add(new MediaEntry(true, item));
                        } else if (item instanceof Certificate) {
                            mediaEntries.add(new MediaEntry(true, item));
                        }
                    }
                    // Each file gets a 100-unit share of the total, so two files give 200.
                    uploadMediaFiles(mediaEntries, 0, 0, mediaEntries.size() * 100);
                } else {
                    dismissUploadDialog();
                    Context alertContext = requireContext();
                    String alertTitle = (pinData == null) ?
                            getString(R.string.msg_create_group_pin_failed) :
                            getString(R.string.msg_edit_group_pin_failed);
                    DialogHelper.showMessageDialog(alertContext, alertTitle,
                            getString(R.string.msg_no_network));
                }
            }
        });
    }

    /**
     * Transfers the queued files one at a time, each call starting the next from its success
     * callback, and maps progress onto 0 to 90 percent. For example, with two files and the second
     * at 50: (100 + 50) * 90 / 200 = 67. An empty list goes straight to submitPin.
     */
    private void uploadMediaFiles(ArrayList<MediaEntry> mediaEntries, int mediaIndex, int completedCount, int totalCount) {
        ThreadChecker.assertMainThread();
        if (mediaEntries.size() == 0) {
            submitPin(mediaEntries);
            return;
        }
        MediaEntry entry = mediaEntries.get(mediaIndex);
        // The callback returns the stored media, whose name becomes filePath for the edit call in
        // uploadMediaItems.
        DrawingExporter.downloadFile(requireContext(), entry.media.getLocalFile(), new FileCallback() {
            @Override
            public void onProgress(int progress) {
                ThreadChecker.assertMainThread();
                int progressValue = (completedCount + progress) * 90 / totalCount;
                setUploadProgress(progressValue);
            }

            @Override
            public void onResult(ApiError apiError, File file, GroupMedia groupMedia) {
                ThreadChecker.assertMainThread();
                // The user may have left the screen while the transfer ran; the chain stops so it
                // does not touch a detached fragment.
                if (!isAdded()) {
                    return;
                }

                if (apiError == null) {
                    entry.filePath = groupMedia.getName();
                    // The last file goes on to submitPin; any earlier one starts the next transfer
                    // with another 100 added to completedCount.
                    if (mediaIndex < mediaEntries.size() - 1) {
                        uploadMediaFiles(mediaEntries, mediaIndex + 1, completedCount + 100, totalCount);
                    } else {
                        submitPin(mediaEntries);
                    }
                } else {
                    dismissUploadDialog();
                    Context alertContext = requireContext();
                    String alertTitle = (pinData == null) ?
                            getString(R.string.msg_create_group_pin_failed) :
                            getString(R.string.msg_edit_group_pin_failed);
                    DialogHelper.showErrorDialog(alertContext, alertTitle, apiError);
                }
            }
        });
    }

    /**
     * Builds the emoji text and the type-specific label, then creates or updates the pin; both
     * paths end in uploadMediaItems with the same entry list.
     */
    private void submitPin(ArrayList<MediaEntry> mediaEntries) {
        ThreadChecker.assertMainThread();
        String text = emojiInput.getText().toString();
        if (text.length() == 0) {
            // With no emoji chosen, a fixed default string is sent instead.
            text = "\ud83d\udccd";
        }

        String positionText = null;
        switch (pinType) {
            case SPEED_CAM:
                // Combines the direction, range, speed type, speedLimit and speed limit chosen by
                // the index fields into one label.
                positionText = SectorPin.buildLabel(
                        SectorPin.DIRECTIONS[directionIndex],
                        SectorPin.RANGES[primarySelection],
                        SectorPin.SPEED_TYPES[speedTypeIndex],
                        speedLimit, SectorPin.SPEED_LIMITS[speedLimitIndex]);
                break;
            case CHECK_IN:
                // A missing date is sent as an empty string, the same form loadPinFields reads
                // back as no time.
                String checkInStartDate = startDate != null ? TimeUtils.formatTimestampUtc(startDate.getTime(), "yyyy-MM-dd HH:mm:ss") : "";
                String checkInEndDate = endDate != null ? TimeUtils.formatTimestampUtc(endDate.getTime(), "yyyy-MM-dd HH:mm:ss") : "";
                positionText = CheckInPin.buildLabel(
                        CheckInPin.CHECK_IN_TYPES[primarySelection],
                        checkInStartDate,
                        checkInEndDate);
                break;
            case AUDIO_GUIDE:
                // The TTS text is sent only for resource type 2 and is null otherwise.
                String audioTTSText = audioGuideType == 2 ? ttsText : null;
                positionText = AudioGuidePin.buildLabel(
                        AudioGuidePin.GUIDE_TYPES[primarySelection],
                        AudioGuidePin.GUIDE_RESOURCE_TYPES[audioGuideType],
                        audioTTSText);
                break;
            default:
                break;
        }

        if (pinData == null) {
            // Sends cameraPosition.target as the pin's location, so a camera position must exist
            // by the time the user saves.
            GroupApi.createPin(group, pinType, pinTitle, pinDescription, text, cameraPosition.target, positionText, new PointShareCallback<Group3>() {
                @Override
                public void onResult(ApiError apiError, Group3 group, Pin pin) {
                    ThreadChecker.assertMainThread();
                    if (!isAdded()) {
                        return;
                    }

                    if (apiError == null) {
                        // Kept so showPinSaved can return the new id to a target fragment.
                        pinId = pin.getId();
                        uploadMediaItems(pin, mediaEntries, 0, 0, mediaEntries.size());
                    } else {
                        dismissUploadDialog();
                        DialogHelper.showErrorDialog(requireContext(), getString(R.string.msg_create_group_pin_failed), apiError);
                    }
                }
            });
        } else {
            PointShareApi.updatePin(pinData, pinType, pinTitle, pinDescription, text, cameraPosition.target, positionText, new PinEditCallback<Pin>() {
                @Override
                public void onResult(ApiError apiError, Pin pin) {
                    ThreadChecker.assertMainThread();
                    if (!isAdded()) {
                        return;
                    }
                    if (apiError == null) {
                        // Server attachments missing from existingItems are queued as entries not
                        // flagged uploaded, which uploadMediaItems sends through the add calls.
                        // For type 0 an audio equal to voiceMedia is queued too, for type 1 one
                        // equal to guideMedia, and for type 2 every audio. Each is inserted at
                        // index 0, ahead of the transferred files and in reverse order.
                        if (pinType == PinType.AUDIO_GUIDE) {
                            switch (audioGuideType) {
                                case 0:
                                    for (GroupMedia item : pin.getAudios()) {
                                        if (item.equals(voiceMedia) || !existingItems.contains(item)) {
                                            mediaEntries.add(0, new MediaEntry(false, item));
                                        }
                                    }
                                    break;
                                case 1:
                                    for (GroupMedia item : pin.getAudios()) {
                                        if (item.equals(guideMedia) || !existingItems.contains(item)) {
                                            mediaEntries.add(0, new MediaEntry(false, item));
                                        }
                                    }
                                    break;
                                case 2:
                                    for (GroupMedia item : pin.getAudios()) {
                                        mediaEntries.add(0, new MediaEntry(false, item));
                                    }
                                    break;
                            }
                        } else {
                            for (GroupMedia item : pin.getAudios()) {
                                if (!existingItems.contains(item)) {
                                    mediaEntries.add(0, new MediaEntry(false, item));
                                }
                            }
                        }

                        for (GroupMember item : pin.getVideos()) {
                            if (!existingItems.contains(item)) {
                                mediaEntries.add(0, new MediaEntry(false, item));
                            }
                        }

                        for (Certificate item : pin.getPhotos()) {
                            if (!existingItems.contains(item)) {
                                mediaEntries.add(0, new MediaEntry(false, item));
                            }
                        }

                        // totalCount here counts entries, not 100-unit shares, because this stage
                        // maps each finished entry onto the last 10 percent.
                        uploadMediaItems(pin, mediaEntries, 0, 0, mediaEntries.size());
                    } else {
                        dismissUploadDialog();
                        DialogHelper.showErrorDialog(requireContext(), getString(R.string.msg_edit_group_pin_failed), apiError);
                    }
                }
            });
        }
    }

    /**
     * Attaches the queued entries to the pin one by one, chaining through each success callback.
     * An entry flagged uploaded goes through an edit call with its filePath, and an unflagged one
     * through an add call with the media object. Progress runs from 90 to 100: with four entries,
     * finishing the first gives (0 + 1) / 4 * 10 + 90 = 92.5, shown as 92. The last entry goes
     * straight to showPinSaved.
     */
    private void uploadMediaItems(final Pin pin, final ArrayList<MediaEntry> mediaEntries, final int index, final int completedCount, final int totalCount) {
        ThreadChecker.assertMainThread();
        if (mediaEntries.size() == 0) {
            showPinSaved(pin);
            return;
        }
        MediaEntry entry = mediaEntries.get(index);
        GroupMedia media = entry.media;
        // Certificate is the type pin.getPhotos() returns, so this branch uses the photo calls.
        if (media instanceof Certificate) {
            Certificate certificate = (Certificate) media;
            if (entry.uploaded) {
                PointShareApi.editPinMedia(pin, entry.filePath, new PinMediaEditCallback<Pin>() {
                    @Override
                    public void onResult(ApiError apiError, Pin pin, Certificate certificate) {
                        ThreadChecker.assertMainThread();
                        if (!isAdded()) {
                            return;
                        }

                        if (apiError == null) {
                            if (index < mediaEntries.size() - 1) {
                                int progressValue = (int) ((completedCount + 1.0f) / totalCount * 10.0f + 90.0f);
                                setUploadProgress(progressValue);
                                uploadMediaItems(pin, mediaEntries, index + 1, completedCount + 1, totalCount);
                            } else {
                                showPinSaved(pin);
                            }
                        } else {
                            dismissUploadDialog();
                            Context alertContext = requireContext();
                            String alertTitle = (pinData == null) ?
                                    getString(R.string.msg_create_group_pin_failed) :
                                    getString(R.string.msg_edit_group_pin_failed);
                            DialogHelper.showErrorDialog(alertContext, alertTitle, apiError);
                        }
                    }
                });
            } else {
                PointShareApi.addPinMedia(pin, certificate, new PinCreateCallback<Pin, Certificate>() {
                    @Override
                    public void onResult(ApiError apiError, Pin pin, Certificate certificate) {
                        ThreadChecker.assertMainThread();
                        if (!isAdded()) {
                            return;
                        }

                        if (apiError == null) {
                            if (index < mediaEntries.size() - 1) {
                                int progressValue = (int) ((completedCount + 1.0f) / totalCount * 10.0f + 90.0f);
                                setUploadProgress(progressValue);
                                uploadMediaItems(pin, mediaEntries, index + 1, completedCount + 1, totalCount);
                            } else {
                                showPinSaved(pin);
                            }
                        } else {
                            dismissUploadDialog();
                            Context alertContext = requireContext();
                            String alertTitle = (pinData == null) ?
                                    getString(R.string.msg_create_group_pin_failed) :
                                    getString(R.string.msg_edit_group_pin_failed);
                            DialogHelper.showErrorDialog(alertContext, alertTitle, apiError);
                        }
                    }
                });
            }
        } else if (media instanceof AudioCache) {
            // The local variable shadows the voiceMedia field; only the entry's own media is used
            // here.
            AudioCache voiceMedia = (AudioCache) media;
            if (entry.uploaded) {
                PointShareApi.editPinVoice(pin, entry.filePath, new ItemCallback<Pin>() {
                    @Override
                    public void onResult(ApiError apiError, Pin pin, AudioCache audioCache) {
                        ThreadChecker.assertMainThread();
                        if (!isAdded()) {
                            return;
                        }

                        if (apiError == null) {
                            if (index < mediaEntries.size() - 1) {
                                int progressValue = (int) ((completedCount + 1.0f) / totalCount * 10.0f + 90.0f);
                                setUploadProgress(progressValue);
                                uploadMediaItems(pin, mediaEntries, index + 1, completedCount + 1, totalCount);
                            } else {
                                showPinSaved(pin);
                            }
                        } else {
                            dismissUploadDialog();
                            Context alertContext = requireContext();
                            String alertTitle = (pinData == null) ?
                                    getString(R.string.msg_create_group_pin_failed) :
                                    getString(R.string.msg_edit_group_pin_failed);
                            DialogHelper.showErrorDialog(alertContext, alertTitle, apiError);
                        }
                    }
                });
            } else {
                PointShareApi.addPinVoice(pin, voiceMedia, new VoiceMediaCallback() {
                    @Override
                    public void onResult(ApiError apiError, Pin pin, AudioCache audioCache) {
                        ThreadChecker.assertMainThread();
                        if (!isAdded()) {
                            return;
                        }

                        if (apiError == null) {
                            if (index < mediaEntries.size() - 1) {
                                int progressValue = (int) ((completedCount + 1.0f) / totalCount * 10.0f + 90.0f);
                                setUploadProgress(progressValue);
                                uploadMediaItems(pin, mediaEntries, index + 1, completedCount + 1, totalCount);
                            } else {
                                showPinSaved(pin);
                            }
                        } else {
                            dismissUploadDialog();
                            Context alertContext = requireContext();
                            String alertTitle = (pinData == null) ?
                                    getString(R.string.msg_create_group_pin_failed) :
                                    getString(R.string.msg_edit_group_pin_failed);
                            DialogHelper.showErrorDialog(alertContext, alertTitle, apiError);
                        }
                    }
                });
            }
        } else if (media instanceof GroupMember) {
            // GroupMember is the type pin.getVideos() returns, so this branch uses the video
            // calls.
            GroupMember photo = (GroupMember) media;
            if (entry.uploaded) {
                PointShareApi.editPinVideo(pin, entry.filePath, new PinVideoCallback<Pin>() {
                    @Override
                    public void onResult(ApiError apiError, Pin pin, GroupMember groupMember) {
                        ThreadChecker.assertMainThread();
                        if (!isAdded()) {
                            return;
                        }

                        if (apiError == null) {
                            if (index < mediaEntries.size() - 1) {
                                int progressValue = (int) ((completedCount + 1.0f) / totalCount * 10.0f + 90.0f);
                                setUploadProgress(progressValue);
                                uploadMediaItems(pin, mediaEntries, index + 1, completedCount + 1, totalCount);
                            } else {
                                showPinSaved(pin);
                            }
                        } else {
                            dismissUploadDialog();
                            Context alertContext = requireContext();
                            String alertTitle = (pinData == null) ?
                                    getString(R.string.msg_create_group_pin_failed) :
                                    getString(R.string.msg_edit_group_pin_failed);
                            DialogHelper.showErrorDialog(alertContext, alertTitle, apiError);
                        }
                    }
                });
            } else {
                PointShareApi.addPinVideo(pin, photo, new PinMediaCallback<Pin, GroupMember>() {
                    @Override
                    public void onResult(ApiError apiError, Pin pin, GroupMember groupMember) {
                        ThreadChecker.assertMainThread();
                        if (!isAdded()) {
                            return;
                        }

                        if (apiError == null) {
                            if (index < mediaEntries.size() - 1) {
                                int progressValue = (int) ((completedCount + 1.0f) / totalCount * 10.0f + 90.0f);
                                setUploadProgress(progressValue);
                                uploadMediaItems(pin, mediaEntries, index + 1, completedCount + 1, totalCount);
                            } else {
                                showPinSaved(pin);
                            }
                        } else {
                            dismissUploadDialog();
                            Context alertContext = requireContext();
                            String alertTitle = (pinData == null) ?
                                    getString(R.string.msg_create_group_pin_failed) :
                                    getString(R.string.msg_edit_group_pin_failed);
                            DialogHelper.showErrorDialog(alertContext, alertTitle, apiError);
                        }
                    }
                });
            }
        }
    }

    /**
     * Closes the upload dialog and shows the success message; when that message is dismissed the
     * screen either returns the pin id to a target fragment or simply goes back.
     */
    private void showPinSaved(Pin pin) {
        ThreadChecker.assertMainThread();
        dismissUploadDialog();
        DialogHelper.showDismissDialog(requireContext(), getString(R.string.title_chat_tool_box_pin),
                (pinData == null) ? getString(R.string.msg_create_group_pin_successfully)
                        : getString(R.string.msg_edit_group_pin_successfully),
                null, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (getTargetFragment() != null) {
                            returnPinId(pinId);
                        } else {
                            onBackPressed();
                        }
                    }
                });
    }

    /**
     * Chooses the two rows for the current resource type and either appends them (force, right
     * after a rebuild) or swaps them in at the position of the audio block's current title row.
     * For example, switching from 0 to 2 with no guide file removes audioTitleRow and
     * chooseFileRow and inserts ttsTitleRow and ttsRow at the same index. A type outside 0 to 2
     * gives no rows and leaves the list unchanged.
     */
    private void updateAudioRows(boolean force) {
        ArrayList<PinListItem> audioRows = new ArrayList<>();
        switch (audioGuideType) {
            case 0:
                audioRows.add(audioTitleRow);
                audioRows.add((guideMedia != null) ? audioFileRow : chooseFileRow);
                break;
            case 1:
                audioRows.add(voiceTitleRow);
                audioRows.add(guideRow);
                break;
            case 2:
                audioRows.add(ttsTitleRow);
                audioRows.add(ttsRow);
                break;
        }

        if (force) {
            listItems.addAll(audioRows);
        } else {
            ArrayList<PinListItem> existingRows = new ArrayList<>();
            int audioIndex = -1;
            for (int i = 0; i < listItems.size(); i++) {
                PinListItem item = listItems.get(i);
                if (item.equals(audioTitleRow)) {
                    audioIndex = i;
                    existingRows.add(item);
                } else if (item.equals(voiceTitleRow)) {
                    audioIndex = i;
                    existingRows.add(item);
                } else if (item.equals(ttsTitleRow)) {
                    audioIndex = i;
                    existingRows.add(item);
                } else if (item.equals(chooseFileRow)) {
                    existingRows.add(item);
                } else if (item.equals(audioFileRow)) {
                    existingRows.add(item);
                } else if (item.equals(guideRow)) {
                    existingRows.add(item);
                } else if (item.equals(ttsRow)) {
                    existingRows.add(item);
                }
            }

            // The title row comes first in its block, so removing the block leaves audioIndex
            // pointing at the slot where the new pair belongs.
            if (audioIndex > -1 && audioRows.size() > 0) {
                listItems.removeAll(existingRows);
                listItems.addAll(audioIndex, audioRows);
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Returns true when something was stopped, which lets onBackPressed consume that press instead
     * of leaving the screen.
     */
    private boolean stopAudio() {
        boolean flag = false;
        if (editState.recording) {
            audioRecorder.stopRecording();
            flag = true;
        }

        if (editState.playing) {
            audioRecorder.stopPlayback();
            flag = true;
        }
        return flag;
    }

    /**
     * Localizes only for AUDIO_GUIDE and SPEED_CAM; for other pin types every slot of the result
     * stays null.
     */
    private String[] localizeNames(String[] names) {
        String[] localNames = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            switch (pinType) {
                case AUDIO_GUIDE:
                    localNames[i] = AudioGuidePin.localize(requireContext(), names[i]);
                    break;
                case SPEED_CAM:
                    localNames[i] = SectorPin.localize(requireContext(), names[i]);
                    break;
                default:
                    break;
            }
        }
        return localNames;
    }

    /**
     * Returns the audio and storage permissions not yet granted, an empty array when both are
     * held; the voice row needs both.
     */
    private String[] missingPermissions(Context context) {
        ArrayList<String> permissions = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.RECORD_AUDIO);
        }

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        return permissions.toArray(new String[0]);
    }

    private String[] intArrayToStrings(int[] array) {
        // Arrays.toString gives "[10, 20, 30]"; splitting on the brackets leaves "10, 20, 30" as
        // element 1, and splitting that on ", " gives {"10", "20", "30"}. An empty array leaves no
        // element 1, so it throws ArrayIndexOutOfBoundsException.
        String[] strings = Arrays.toString(array).split("[\\[\\]]")[1].split(", ");
        return strings;
    }

    private void setUploadProgress(int progress) {
        ThreadChecker.assertMainThread();
        // Does nothing when no upload dialog is open, for example after an error has already
        // closed it.
        PieProgressDialog dialog = uploadDialog;
        if (dialog != null) {
            dialog.setProgress(progress);
        }
    }

    private void showLoadingDialog() {
        ThreadChecker.assertMainThread();
        // Only one loading dialog can be open; the audio callbacks close it.
        if (progressDialog == null) {
            ProgressDialogHelper dialog = new ProgressDialogHelper(requireContext());
            dialog.show();
            progressDialog = dialog;
        }
    }

    private void dismissLoadingDialog() {
        ThreadChecker.assertMainThread();
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void showUploadDialog() {
        ThreadChecker.assertMainThread();
        // Reuses the open dialog if there is one rather than creating a second.
        if (uploadDialog == null) {
            PieProgressDialog dialog = new PieProgressDialog(requireContext());
            dialog.show();
            uploadDialog = dialog;
        } else {
            uploadDialog.show();
        }
    }

    private void dismissUploadDialog() {
        ThreadChecker.assertMainThread();
        if (uploadDialog != null) {
            // Resets the progress before dismissing, and the field is cleared so the next save
            // builds a fresh dialog.
            uploadDialog.reset();
            uploadDialog.dismiss();
            uploadDialog = null;
        }
    }

    /**
     * Draws the last GPS fix as a 50 by 50 circular image marker, scaled like the layout and
     * anchored at its bottom centre. It clears the map first, and without a fix it draws nothing.
     */
    private void showCurrentLocation() {
        Location currentLocation = gpsTracker.getLastKnownLocation();
        if (currentLocation == null) {
            return;
        }
        FrameLayout rootView = new FrameLayout(requireContext());
        FNCropImageView cropImageView = new FNCropImageView(requireContext());
        FrameLayout.LayoutParams dotParams = new FrameLayout.LayoutParams(50, 50, Gravity.CENTER);
        cropImageView.setLayoutParams(dotParams);
        cropImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        cropImageView.setClipCircle(0.5f, 0.5f, 0.5f, Path.Direction.CW);
        cropImageView.setImageResource(R.drawable.circle_current_location);
        rootView.addView(cropImageView);
        previewDialog.scaleView(rootView);

        map.clear();
        MapController overlayController = map;
        MarkerOptions options = new MarkerOptions();
        options.icon(BitmapDescriptor.fromView(rootView));
        options.anchor(0.5f, 1.0f);
        options.position(new GeoPoint(currentLocation.getLatitude(), currentLocation.getLongitude()));
        overlayController.addMarker(options);
    }

    /**
     * Moves the camera to the chosen result at zoom 17 but leaves cameraPosition alone, so the
     * spot still has to be confirmed with the pin-here text.
     */
    private GroupLocationSearchView.OnLocationSelectedListener searchListener = new GroupLocationSearchView.OnLocationSelectedListener() {

        @Override
        public void onLocationSelected(String address, GeoPoint gp) {
            ThreadChecker.assertMainThread();

            // The search can answer after the fragment is gone, so the result is ignored then.
            if (!isAdded())
                return;

            if (map != null) {
                CameraPosition.CameraPositionBuilder builder = new CameraPosition.CameraPositionBuilder();
                builder.target(gp);
                builder.zoom(17);
                CameraPosition position = builder.build();
                map.moveCamera(CameraUpdateFactory.newCameraPosition(position));
            }
        }

        @Override
        public void onDismiss() {

        }
    };


    // A media item to attach to the pin; filePath is set once its file has been uploaded.
    private class MediaEntry {
        /**
         * True for files sent by uploadMediaFiles, which uploadMediaItems attaches with the edit
         * calls and filePath; false for server attachments queued by submitPin, which go through
         * the add calls with the media object.
         */
        final boolean uploaded;
        final GroupMedia media;
        String filePath;

        MediaEntry(boolean uploaded, GroupMedia media) {
            this.uploaded = uploaded;
            this.media = media;
        }
    }
}
