/*
 * Looks up the panorama layout's tip text view by id once and keeps it; ViewHelper reaches this
 * class only through its static bind(View), called by reflection.
 */
package com.briveria.ej3ing197.databinding;

import android.view.View;
import android.widget.TextView;

import com.duoxuecaige.jiejingdituoerrth.R;

/** The views of activity_panorama that PanoramaActivity uses. */
public final class ActivityPanoramaBinding {

    public final TextView tvTips;

    private ActivityPanoramaBinding(View rootView) {
        tvTips = rootView.findViewById(R.id.tv_tips);
    }

    public static ActivityPanoramaBinding bind(View rootView) {
        return new ActivityPanoramaBinding(rootView);
    }
}
