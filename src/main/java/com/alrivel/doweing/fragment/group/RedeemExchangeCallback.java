/*
 * Second step of a two-step redemption. Once the receive call succeeds, it passes the returned
 * challenge and achievement to performExchange with the same progress dialog. On an error it
 * dismisses that dialog and shows the resolved error, so performExchange is never reached.
 */
package com.alrivel.doweing.fragment.group;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.challenge.AchievementCache;
import com.alrivel.doweing.challenge.Challenge;
import com.alrivel.doweing.challenge.callback.AwardCallback;
import com.alrivel.doweing.widget.DialogHelper;

class RedeemExchangeCallback implements AwardCallback<Challenge, AchievementCache> {
    final RedeemConnectionListener listener;

    RedeemExchangeCallback(RedeemConnectionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onExchangeResult(ApiError error, Challenge challenge, AchievementCache achievement) {
        if (error != null) {
            listener.progressDialog.dismiss();
            DialogHelper.showResolvedDialog(listener.dialog.getContext(),
                    "兌換失敗", error);
            return;
        }

        listener.dialog.performExchange(challenge, achievement, listener.progressDialog);
    }
}
