/*
 * Stand-in for com.kevin.viewtools' RadarView, which no registry here serves: rings for the
 * elevations, and each satellite at its azimuth, turned by the heading, green when used in the fix.
 */
package com.kevin.viewtools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class RadarView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float heading;
    private List<SatelliteInfo> satellites = new ArrayList<>();

    public RadarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(float heading, List<SatelliteInfo> satellites) {
        this.heading = heading;
        this.satellites = new ArrayList<>(satellites);
        invalidate();
    }

    public float getHeading() {
        return heading;
    }

    public List<SatelliteInfo> getSatellites() {
        return satellites;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy) * 0.9f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.GRAY);
        for (int ring = 1; ring <= 3; ring++) {
            canvas.drawCircle(cx, cy, radius * ring / 3, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        for (SatelliteInfo satellite : satellites) {
            // The zenith is the centre and the horizon the outer ring; north is up when heading is 0.
            double angle = Math.toRadians(satellite.azimuth - heading);
            float distance = radius * (90 - satellite.elevation) / 90;
            paint.setColor(satellite.usedInFix ? Color.GREEN : Color.RED);
            canvas.drawCircle(cx + distance * (float) Math.sin(angle), cy - distance * (float) Math.cos(angle), radius / 20, paint);
        }
    }
}
