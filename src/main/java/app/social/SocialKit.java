/*
 * Keeps one process-wide instance that registers, updates and logs out this device with the API,
 * mirroring the device record in DeviceStore. initSocialKit must run first: it initialises
 * DeviceStore, creates the instance from the application context, which reads the client id from
 * manifest meta-data, and calls SocialKit2.init. Until then getInstance throws. updateDevice and
 * logout2 run their private workers in AsyncTask2 tasks. The workers read the device record
 * through getDeviceInfo, call ApiClient and write changes back through saveDeviceInfo; both of
 * those methods lock on the deviceInfo field.
 */
package app.social;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import org.json.JSONException;

import api.DeviceStore;
import app.client.core.api.ApiClient;
import app.sdk.core.api.data.ApiResult;
import app.api.model.DeviceInfo;
import app.core.sdk.api.result.Result;
import app.api.model.ApiError;
import app.api.model.Labeled;
import app.sdk.core.util.AsyncTask2;
import app.sdk.core.util.Logger;

public class SocialKit {
    private static final String TAG = "c";
    /**
     * Public and mutable, but initInstance and getInstance only read or set it while holding the
     * class lock.
     */
    public static SocialKit instance;

    /**
     * Logs out the current device in the background and reports the result to the listener.
     */
    public void logout2(final LogoutListener listener, final Labeled labeled) {
        AsyncTask2<Result, Void> task = new AsyncTask2<>(
                new AsyncTask2.Task<Result, Void>() {
                    @Override
                    public void run(AsyncTask2.TaskContext<Result> context, Void... values) {
                        // A null Labeled gives a null token, which logoutDevice rejects before
                        // touching the device record.
                        String token = labeled != null ? labeled.getLabel() : null;
                        Result result = logoutDevice(token);
                        context.publish(result);
                    }
                },
                new AsyncTask2.TaskCallback<Result>() {
                    @Override
                    public void onComplete(Result result) {
                        // With no listener the logout still runs and its result is discarded.
                        if (listener != null)
                            listener.onResult(result.success, result.error);
                    }
                });
        task.execute();
    }

    /**
     * Update or create a device.
     * If userId is changed, SDK will logout previous device and create a new one.
     */
    public void updateDevice(
            final String userId,
            final String pushToken,
            final UpdateListener listener,
            final Labeled labeled) {
        AsyncTask2<Result, Void> task = new AsyncTask2<>(
                new AsyncTask2.Task<Result, Void>() {
                    @Override
                    public void run(AsyncTask2.TaskContext<Result> context, Void... values) {
                        String token = labeled != null ? labeled.getLabel() : null;
                        Result result = updateDeviceInfo2(userId, pushToken, token);
                        context.publish(result);
                    }
                },
                new AsyncTask2.TaskCallback<Result>() {
                    @Override
                    public void onComplete(Result result) {
                        if (listener != null)
                            listener.onResult(result.success, result.error);
                    }
                });
        task.execute();
    }

    /**
     * Cached device record; it also serves as the lock for loading and saving, and it changes only
     * in saveDeviceInfo after a successful save.
     */
    private final DeviceInfo deviceInfo = new DeviceInfo();

    private DeviceInfo getDeviceInfo() {
        // When the cache is not loaded, a new DeviceInfo is filled from DeviceStore and returned,
        // and the cached field itself stays as it was.
        synchronized (deviceInfo) {
            if (!deviceInfo.isLoaded()) {
                DeviceInfo info = new DeviceInfo();
                DeviceStore.getInstance().load(info);
                return info;
            }
            // Otherwise a new DeviceInfo is built from the cache, so the caller never works on the
            // field itself.
            return new DeviceInfo(deviceInfo);
        }
    }

    private boolean saveDeviceInfo(DeviceInfo info) {
        synchronized (deviceInfo) {
            // The cache is updated only when the store reports success, so a failed write leaves
            // the cached values unchanged.
            boolean success = DeviceStore.getInstance().save(info);
            if (success)
                deviceInfo.set(
                        info.getUserId(),
                        info.getDeviceId(),
                        info.getManufacturer(),
                        info.getModel(),
                        info.getPlatform(),
                        info.getOsVersion(),
                        info.getPushToken()
                );
            return success;
        }
    }

    private String clientId;

    private SocialKit(Context context) {
        try {
            ApplicationInfo ai = context
                    .getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            // Any failure here, including absent meta-data, leaves clientId null and is logged;
            // registerDevice later receives that null.
            clientId = ai.metaData.getString("com.alrivel.sdk.social.CLIENT_ID");
        } catch (Exception e) {
            clientId = null;
            Log.e(TAG, "Can not find com.alrivel.sdk.social.CLIENT_ID in AndroidManifest.xml");
        }
    }

    private Result logoutDevice(String token) {
        Result result;
        // The token is checked before reading the device record or calling the API.
        if (token == null) {
            result = new Result(false, ApiError.ofMessage("token == null"));
            return result;
        }

        DeviceInfo info = getDeviceInfo();

        // The delete result is only logged: a failed delete still goes on to clear the local
        // record and can end in success.
        ApiResult<String> r = ApiClient.deleteDevice(token, info.getDeviceId());
        if (!r.success) {
            Logger.error(TAG, "logout() - delete_device: " + r);
        }

        // Only a registered record is cleared and saved; for a new record, logout succeeds without
        // writing to the store.
        if (!info.isNew()) {
            info.clear();
            if (!saveDeviceInfo(info)) {
                result = new Result(false, ApiError
                        .ofMessage("DeviceInfo could not be written to the database."));
                Logger.error(TAG, "logout() - saveDeviceInfo: " + result);
                return result;
            }
        }

        result = new Result(true, null);
        return result;
    }

    private Result updateDeviceInfo2(String userId, String pushToken, String token) {
        Result result;
        if (token == null) {
            result = new Result(false, ApiError.ofMessage("token == null"));
            return result;
        }

        // Build fields may be null, so each is replaced by an empty string before being sent.
        String manufacturer = Build.MANUFACTURER;
        if (manufacturer == null)
            manufacturer = "";

        String model = Build.MODEL;
        if (model == null)
            model = "";

        String platform = "android";

        String osVersion = Build.VERSION.RELEASE;
        if (osVersion == null)
            osVersion = "";

        // An empty push token counts as none, so it is not sent and, for an existing device, never
        // registers as a change.
        if (pushToken != null && pushToken.length() == 0) {
            pushToken = null;
        }

        DeviceInfo info = getDeviceInfo();

        ApiResult<String> apiResult;
        boolean isCreatingDevice;

        // Three cases follow. A new record registers a device; a record owned by another user is
        // logged out and the method re-run; a record owned by the same user is updated with
        // changed fields only.
        if (info.isNew()) {
            isCreatingDevice = true;
            apiResult = ApiClient.registerDevice(
                    token, manufacturer, model, platform, osVersion, pushToken, clientId);
        } else if (!info.getUserId().equals(userId)) {
            // A failed logout is returned as is. The retry relies on logout clearing the stored info so
            // that isNew() is true and a device is registered for the new user.
            Result logoutResult = logoutDevice(token);
            if (!logoutResult.success)
                return logoutResult;
            return updateDeviceInfo2(userId, pushToken, token);
        } else {
            isCreatingDevice = false;

            String updatedOsVersion = null;
            // Only changed values are sent and unchanged ones stay null. For example, a stored
            // osVersion of "13" against a current "14", with the same push token, sends only
            // osVersion.
            if (!info.getOsVersion().equals(osVersion))
                updatedOsVersion = osVersion;

            String updatedPushToken = null;
            if (pushToken != null && !pushToken.equals(info.getPushToken()))
                updatedPushToken = pushToken;

            // If nothing changed, there is no API call and no save, and the result is success.
            if (updatedOsVersion == null && updatedPushToken == null) {
                result = new Result(true, null);
                return result;
            }

            apiResult = ApiClient.updateDevice(
                    token, info.getDeviceId(), updatedOsVersion, updatedPushToken);
        }

        // A failed create or update leaves the stored record untouched and hands on ApiClient's
        // error; the log line names which call failed.
        if (!apiResult.success) {
            if (isCreatingDevice) {
                Logger.error(TAG, "updateDeviceInfo() - create_device: " + apiResult);
            } else {
                Logger.error(TAG, "updateDeviceInfo() - update_device: " + apiResult);
            }
            result = new Result(false, apiResult.error);
            return result;
        }

        try {
            // setIds receives userId and the response body. If it throws JSONException, the catch
            // below runs and nothing is saved.
            info.setIds(userId, apiResult.data);
            // Even after a successful API call, a failed store write is reported as a failure.
            if (saveDeviceInfo(info)) {
                result = new Result(true, null);
            } else {
                result = new Result(false, ApiError
                        .ofMessage("DeviceInfo could not be written to the database."));
                Logger.error(TAG, "updateDeviceInfo() - saveDeviceInfo: " + result);
            }
        } catch (JSONException e) {
            if (isCreatingDevice) {
                result = new Result(
                        false, ApiError.ofMessage("Devices create_device api result can not be parsed.")
                );
                Logger.error(TAG, "updateDeviceInfo() - create_device: " + result, e);
            } else {
                result = new Result(
                        false, ApiError.ofMessage("Devices update_device api result can not be parsed.")
                );
                Logger.error(TAG, "updateDeviceInfo() - update_device: " + result, e);
            }
        }
        return result;
    }

    private static void initInstance(Context context) {
        synchronized (SocialKit.class) {
            if (instance == null) {
                // Holds the application context rather than the given one; later calls keep the
                // first instance.
                instance = new SocialKit(context.getApplicationContext());
            }
        }
    }

    public static SocialKit getInstance() {
        synchronized (SocialKit.class) {
            if (instance == null) {
                // Thrown for any access before initSocialKit has run.
                throw new IllegalStateException("please call Authorization.initSocialKit() first.");
            }
            return instance;
        }
    }

    public static void initSocialKit(Context context) {
        synchronized (SocialKit.class) {
            // DeviceStore is initialised first, since every load and save goes through
            // DeviceStore.getInstance(). The class lock is reentrant, so the nested lock in
            // initInstance does not block.
            DeviceStore.init(context);
            initInstance(context);
            SocialKit2.init();
        }
    }

    public interface UpdateListener {
        /**
         * No data is delivered, and error is null on success.
         */
        void onResult(boolean success, ApiError error);
    }

    public interface LogoutListener {
        void onResult(boolean success, ApiError error);
    }
}
