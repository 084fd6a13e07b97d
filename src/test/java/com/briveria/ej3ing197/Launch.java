package com.briveria.ej3ing197;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.briveria.ej3ing197.entity.PoiBean;
import com.briveria.ej3ing197.ui.MainActivity;
import com.briveria.ej3ing197.ui.PanoramaActivity;
import com.briveria.ej3ing197.ui.RadNsFragment;
import com.duoxuecaige.jiejingdituoerrth.R;

import common.library.app.utils.PermissionUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Robolectric hosts the app, and this does the host's part. `mvn -q test -Dtest=Launch`
 * starts MainActivity as the launcher would, grants location as a user would, gives the device's
 * readings and prints the radar screen. With -Dpoi=LAT,LNG (GCJ-02) it starts PanoramaActivity
 * with that place, as another screen would, and prints the tip and the page's URL.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void run() throws InterruptedException {
        String poi = System.getProperty("poi", "");
        if (poi.isEmpty()) {
            RadarTest.addSensors();
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtils.LOCATION_PERMISSIONS);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            RadarTest.sendSatellites();
            RadarTest.turnTo(200);
            RadNsFragment fragment = (RadNsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
            System.out.println("heading: " + ((TextView) activity.findViewById(R.id.tv_direction)).getText());
            System.out.println("satellites: " + fragment.satelliteCount + " in view, " + fragment.usedSatelliteCount
                    + " used in the fix, " + fragment.satellites.size() + " on the radar");
            return;
        }
        String[] latLng = poi.split(",");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PanoramaActivity.class)
                .putExtra("poi", new PoiBean(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1])));
        PanoramaActivity activity = Robolectric.buildActivity(PanoramaActivity.class, intent).setup().get();
        WebView webView = PanoramaTest.awaitPage(activity);
        TextView tips = activity.findViewById(R.id.tv_tips);
        System.out.println("tip: " + (tips.getVisibility() == View.VISIBLE ? tips.getText() : "(hidden)"));
        System.out.println("page: " + (webView == null ? "(none)" : shadowOf(webView).getLastLoadedUrl()));
    }
}
