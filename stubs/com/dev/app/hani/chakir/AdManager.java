package com.dev.app.hani.chakir;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this app: it shows no ads and hides the space
 * kept for them.
 */
final class AdManager {

    private AdManager() {
    }

    static void loadBanner(Context context, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    static void onActivityRestart() {
    }
}
