/*
 * Finds the radar layout's four views by id once, at bind time, and keeps them in final fields for
 * RadNsFragment. ViewHelper reaches this class only through its static bind(View), by reflection,
 * so that method's name and signature must stay as they are.
 */
package com.briveria.ej3ing197.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duoxuecaige.jiejingdituoerrth.R;
import com.kevin.viewtools.RadarView;

/** The views of fragment_radar that RadNsFragment uses. */
public final class FragmentRadarBinding {

    public final LinearLayout container;
    public final TextView tvDirection;
    public final LinearLayout layoutSatellite;
    public final RadarView radarView;

    /**
     * A field is null when the inflated layout has no view with that id, because findViewById
     * returns null then.
     */
    private FragmentRadarBinding(View rootView) {
        container = rootView.findViewById(R.id.container);
        tvDirection = rootView.findViewById(R.id.tv_direction);
        layoutSatellite = rootView.findViewById(R.id.layout_satellite);
        radarView = rootView.findViewById(R.id.radar_view);
    }

    public static FragmentRadarBinding bind(View rootView) {
        return new FragmentRadarBinding(rootView);
    }
}
