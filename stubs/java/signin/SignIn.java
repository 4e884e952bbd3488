/*
 * Stand-in for the sign-in service the app was built against, which is not rebuilt here. It hands
 * the app the account that the server stand-in (stubs/server) issued: whoever starts the app puts
 * that account's user id and bearer token into the system properties "signin.userId" and
 * "signin.token". signIn stores the token where the app's API layer reads it, reads the user from
 * the server through the app's own repository and makes it the current user.
 */
package signin;

import android.content.Context;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.challenge.ChannelRepository;
import com.alrivel.doweing.challenge.GroupInfo;
import com.alrivel.doweing.challenge.SettingsHelper;
import com.alrivel.doweing.challenge.callback.ChannelResultCallback;

public final class SignIn {

    public interface Callback {
        /** The signed-in user, or null when the account could not be read. */
        void onSignedIn(GroupInfo user);
    }

    private SignIn() {
    }

    public static boolean hasAccount() {
        return System.getProperty("signin.token") != null && Long.getLong("signin.userId") != null;
    }

    public static void signIn(Context context, final Callback callback) {
        final long userId = Long.getLong("signin.userId");
        context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE).edit()
                .putString("access_token", System.getProperty("signin.token")).commit();
        SettingsHelper.getInstance().setUserId(userId);
        ChannelRepository.refresh(GroupInfo.fromId(userId), new ChannelResultCallback<GroupInfo>() {
            @Override
            public void onResult(ApiError error, GroupInfo user) {
                GroupInfo stored = error == null ? GroupInfo.findById(userId) : null;
                if (stored != null) {
                    SettingsHelper.getInstance().setCurrentGroup(stored);
                }
                callback.onSignedIn(stored);
            }
        });
    }
}
