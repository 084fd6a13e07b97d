/*
 * Shows a street-view panorama for a POI passed in the intent. initData reads the POI, converts
 * its coordinates with the Baidu map SDK (falling back to the app's cached location) and, when a
 * network is up, loadStreetData queries a street-view endpoint on a background thread. The reply
 * reaches getBaiduLocationData on the main thread through EventBus, which pulls the first panorama
 * ID and has loadStreetByUrl build the AgentWeb view on the panorama page. Its web client injects
 * element-hiding JavaScript at page start and finish, blocks listed URL prefixes and swallows
 * baidumap links; onDestroy destroys the WebView and unregisters from EventBus.
 */
package com.briveria.ej3ing197.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import common.library.app.utils.CoordinateUtils;
import common.library.app.utils.NetworkUtils;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.duoxuecaige.jiejingdituoerrth.R;
import com.just.agentweb.AbsAgentWebSettings;
import com.just.agentweb.AgentWeb;
import com.just.agentweb.WebViewClient;
import com.briveria.ej3ing197.MyApplication;
import com.briveria.ej3ing197.databinding.ActivityPanoramaBinding;
import com.briveria.ej3ing197.entity.BaiduLocationEvent;
import com.briveria.ej3ing197.entity.PoiBean;
import com.briveria.ej3ing197.net.util.HttpUtil;
import com.briveria.ej3ing197.net.util.SharePreferenceUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PanoramaActivity extends BaseActivity<ActivityPanoramaBinding>{

    /**
     * Null until the first lookup result arrives. The hide helpers run only from this object's own
     * web client callbacks, so they find it set. onDestroy must null-check it because the activity
     * can close before any result.
     */
    private AgentWeb mAgentWeb;
    @Override
    public int initContentView(Bundle savedInstanceState) {
        return R.layout.activity_panorama;
    }

    @Override
    public boolean isUserEvent() {
        return true;
    }

    @Override
    public void init() {
        getCustomTitle("");
        initData();
    }

    /**
     * 隐藏右边按钮
     */
    private void hideRight() {
        // Each hide helper needs two loads: the first javascript: URL only defines a global
        // function, and the second calls it. The function changes just the first element with that
        // class; if none matches, indexing [0] gives undefined, the script stops with a page error
        // and nothing is hidden.
        mAgentWeb.getUrlLoader().loadUrl("javascript:function hideRight() {var btnRight = document.getElementsByClassName('RightBtnContainer_container_2TnlAa');btnRight[0].style.display = 'none'}");
        mAgentWeb.getUrlLoader().loadUrl("javascript:hideRight()");
    }

    /**
     * 隐藏底部
     */
    private void hideBottom() {
        mAgentWeb.getUrlLoader().loadUrl("javascript:function hideBottom() {var btnRight = document.getElementsByClassName('Theme1_component_k85rpQ');btnRight[0].style.display='none'}");
        mAgentWeb.getUrlLoader().loadUrl("javascript:hideBottom()");
    }

    /**
     * 隐藏logo
     */
    private void hideLogo() {
        mAgentWeb.getUrlLoader().loadUrl("javascript:function hideLogo() {var btnRight = document.getElementsByClassName('TitleContainer_title_3n-dyo');btnRight[0].style.display='none'}");
        mAgentWeb.getUrlLoader().loadUrl("javascript:hideLogo()");
    }

    /**
     * 隐藏广告
     */
    private void hideAd() {
        mAgentWeb.getUrlLoader().loadUrl("javascript:function hideAd() {var adDiv = document.getElementsByClassName('Ads_ads_2vcYaB');adDiv[0].style.display='none'}");
        mAgentWeb.getUrlLoader().loadUrl("javascript:hideAd()");
    }

    /**
     * 关闭音乐播放
     */
    private void closeMusic() {
        // Clicks the second element with this class (index 1) instead of hiding it, so the page
        // needs at least two such icons for the click to happen.
        mAgentWeb.getUrlLoader().loadUrl("javascript:function closeMusic() {var btnRight = document.getElementsByClassName('icon_icon_2qVimu');btnRight[1].click()}");
        mAgentWeb.getUrlLoader().loadUrl("javascript:closeMusic()");
    }

    /**
     * 隐藏百度头部导航条
     */
    private void hideTop() {
        // Loops over every match, so unlike the other helpers it hides all matching elements and
        // does nothing, without error, when there are none.
        mAgentWeb.getUrlLoader().loadUrl("javascript:function hideTop() {var btnRight = document.getElementsByClassName('TitleContainer_author_3Po4nX');for(var index = 0; index < btnRight.length; index++) {btnRight[index].style.display = 'none';}}");
        mAgentWeb.getUrlLoader().loadUrl("javascript:hideTop()");
    }

    /**
     * Runs from both onPageStarted and onPageFinished, so it is the single entry point for all
     * page clean-up, and every navigation sends all these scripts again.
     */
    private void hideVRLogo() {
        // Every javascript: load here redefines the same global hideLogo, so the call below runs
        // the definition from the fourth load, which hides the first pano-logo element; the
        // hideLogo() call further down then redefines it once more for the title element.
        mAgentWeb.getWebCreator().getWebView().loadUrl("javascript:function hideLogo() {var adDiv = document.getElementsByClassName('pano-logo inner');adDiv[0].style.display='none'}");
        mAgentWeb.getWebCreator().getWebView().loadUrl("javascript:function hideLogo() {var adDiv = document.getElementsByClassName('pano-logo street');adDiv[0].style.display='none'}");
        mAgentWeb.getWebCreator().getWebView().loadUrl("javascript:function hideLogo() {var adDiv = document.getElementsByClassName('pano-logo street up');adDiv[0].style.display='none'}");
        mAgentWeb.getUrlLoader().loadUrl("javascript:function hideLogo() {var btnRight = document.getElementsByClassName('pano-logo');btnRight[0].style.display='none'}");
        mAgentWeb.getUrlLoader().loadUrl("javascript:hideLogo()");
        hideAd();
        hideBottom();
        hideLogo();
        hideTop();
    }

    /**
     * 处理Intent过来的数据
     */
    private void initData() {
        // Any missing link in the chain (no intent, no extras, no "poi" parcelable) finishes the
        // activity before any conversion or network work starts.
        PoiBean poiBean = null;
        Bundle extras = null;
        if (getIntent()!=null){
            extras = getIntent().getExtras();
        }
        if (extras!=null){
            poiBean = extras.getParcelable("poi");
        }
        if (poiBean==null){
            finish();
            return;
        }
        double longitude;
        double latitude;


        //坐标转换(传进来的是火星坐标系，需要转成百度坐标系)
        CoordinateConverter converter  = new CoordinateConverter();
        converter.from(CoordinateConverter.CoordType.COMMON);

        // LatLng takes latitude first, so the POI's fields go in that order; swapping them would
        // convert the wrong point.
        converter.coord(new LatLng(poiBean.getLatitude(), poiBean.getLongitude()));

        // 执行转换操作
        LatLng desLatLng = converter.convert();

        longitude = desLatLng.longitude;
        latitude = desLatLng.latitude;
        //坐标为0时，使用当前定位的坐标
        if (latitude == 0 || longitude == 0){
            // Either component being exactly zero triggers the fallback, e.g. a converted (0.0,
            // 116.4) is replaced entirely by the cached location, which
            // RadNsFragment.processLocation stores on each successful fix.
            latitude = MyApplication.getInstance().getLocation().getLatitude();
            longitude = MyApplication.getInstance().getLocation().getLongitude();
        }

        // The tip stays visible until getBaiduLocationData hides it; when offline it keeps showing
        // the offline text instead.
        viewBinding.tvTips.setVisibility(View.VISIBLE);
        if (NetworkUtils.isWifiConnected(this) || NetworkUtils.isMobileConnected(this)) {
            loadStreetData(latitude, longitude);
        } else {
            viewBinding.tvTips.setText("网络未连接");
        }

    }

    /**
     * Returns true, meaning the WebView must not navigate, for a null URL or one that contains any
     * listed prefix anywhere in it. Because the match uses contains rather than startsWith, a URL
     * that embeds one of these, e.g. in a query parameter, is blocked too. The list is rebuilt on
     * every call.
     */
    private boolean interceptUrl(String url) {
        if (url == null) return true;

        List<String> interceptList = new ArrayList<>();
        interceptList.add("https://map.baidu.com/zt/client/index");
        interceptList.add("http://map.baidu.com/zt/client/index");
        interceptList.add("https://itunes.apple.com/cn/app");
        interceptList.add("http://itunes.apple.com/cn/app");
        interceptList.add("https://itunes.apple.com/cn/app/apple-store");
        interceptList.add("http://itunes.apple.com/cn/app/apple-store");
        interceptList.add("https://scenes.map.baidu.com/static/h5-project/map-unauth");
        interceptList.add("https://clientmap.baidu.com/map/maplink.php");
        interceptList.add("http://clientmap.baidu.com/map/maplink.php");

        for (String filter: interceptList) {
            if (url.contains(filter)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Each call attaches a fresh AgentWeb to web_layout; the url parameter is also captured by the
     * web client below for the baidumap reload.
     */
    private void loadStreetByUrl(String url) {
        LinearLayout linearLayout = findViewById(R.id.web_layout);
        // Built only when a panorama result arrives, because the target URL depends on the fetched
        // id.
        mAgentWeb = AgentWeb.with(this)
                .setAgentWebParent(linearLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
                .useDefaultIndicator()
                .setWebViewClient(
                        new WebViewClient(){

                            @Override
                            public void onPageFinished(WebView webView, String s) {
                                super.onPageFinished(webView, s);
                                // Running the scripts at both start and finish covers elements
                                // that exist only after the page has loaded.
                                hideVRLogo();
                            }

                            @Override
                            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
                                // Checks run in order: the blocklist first, then the baidumap
                                // scheme, and only other URLs reach the default handling.
                                // Returning true stops the WebView from loading the URL.
                                String hitUrl = webResourceRequest.getUrl().toString();
                                if (interceptUrl(hitUrl)) {
                                    return true;
                                }

                                if (!TextUtils.isEmpty(hitUrl) && hitUrl.startsWith("baidumap")) {
                                    // isFirstLoad persists in shared preferences and defaults to
                                    // true, so only the first baidumap link the app ever sees
                                    // reloads the panorama url. After that the flag is false and
                                    // such links are just swallowed, in this and every later
                                    // activity instance.
                                    Boolean isFirstLoad = (Boolean) SharePreferenceUtils.get("isFirstLoad", true);
                                    if (isFirstLoad) {
                                        mAgentWeb.getUrlLoader().loadUrl(url);
                                        SharePreferenceUtils.put("isFirstLoad", false);
                                    }
                                    return true;
                                }

                                return super.shouldOverrideUrlLoading(webView, webResourceRequest);
                            }

                            @Override
                            public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
                                super.onPageStarted(webView, s, bitmap);
                                hideVRLogo();
                            }
                        }
                )
                .setSecurityType(AgentWeb.SecurityType.STRICT_CHECK)
                .setAgentWebWebSettings(new AbsAgentWebSettings() {
                    @Override
                    public void bindAgentWebSupport(AgentWeb agentWeb) {
                        // toSetting applies the library's default settings first; the calls below
                        // then override them on the same WebSettings object.
                        WebSettings webSettings = super.toSetting(agentWeb.getWebCreator().getWebView()).getWebSettings();
                        webSettings.setJavaScriptEnabled(true);
                        webSettings.setDomStorageEnabled(true);
                        webSettings.setLoadsImagesAutomatically(true);
                        webSettings.setBlockNetworkImage(false);
                        webSettings.setUseWideViewPort(true);
                        webSettings.setLoadWithOverviewMode(true);
                        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
                        // Pages receive this iPhone Safari user agent string instead of the
                        // WebView default.
                        webSettings.setUserAgentString("Mozilla/5.0 (iPhone; CPU iPhone OS 13_2_3 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/13.0.3 Mobile/15E148 Safari/604.1 Edg/96.0.4664.110");
                    }
                })
                .createAgentWeb()
                .ready()
                .go(url);
    }


    /**
     * The request runs on a plain thread because Android forbids network calls on the main thread.
     * The result reaches getBaiduLocationData through EventBus. On IOException no event is posted
     * and the tip shows the offline text.
     */
    private void loadStreetData(double latitude, double longitude) {
        // CoordinateUtils returns doubles under the keys x and y, which intValue truncates, e.g.
        // 12958162.7 becomes 12958162. Longitude is passed first here.
        Map<String, Double> map = CoordinateUtils.lngLatToXY(longitude, latitude);
        int x = map.get("x").intValue();
        int y = map.get("y").intValue();

        String url = String.format("http://sv.map.baidu.com/?qt=qsdata&x=%s&y=%s&action=1", x, y);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String ret = HttpUtil.getJson(url);
                    EventBus.getDefault().post(new BaiduLocationEvent().setResult(ret));
                } catch (IOException e) {
                    e.printStackTrace();
                    runOnUiThread(() -> viewBinding.tvTips.setText("网络未连接"));
                }
            }
        }).start();
    }

    /**
     * Returns the ID of the first entry of the content array, e.g. {"content":[{"ID":"abc"}]}
     * gives abc. Malformed JSON, a missing or empty array, or a non-object first entry all give an
     * empty string, and so does a first entry without ID, since optString defaults to empty.
     */
    private String getBaiduStreetId(String json) {
        try{
            JSONObject jo = new JSONObject(json);
            JSONArray contentArray=jo.optJSONArray("content");
            if (contentArray != null && contentArray.length() > 0) {
                JSONObject vo=contentArray.optJSONObject(0);
                if (vo != null) {
                    return vo.optString("ID");
                }
            }
        }catch(JSONException ex){
            return "";
        }

        return "";
    }

    /**
     * Runs on the main thread because it changes views and builds the WebView. An empty ID is not
     * rejected: the URL then ends in pid= and still loads. Each event creates another AgentWeb.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getBaiduLocationData(BaiduLocationEvent event){
        viewBinding.tvTips.setVisibility(View.GONE);
        String streetId = getBaiduStreetId(event.getResult());
        String baiduUrl ="https://map.baidu.com/mobile/webapp/index/streetview/ss_heading=772.1054172772455&ss_pitch=-16.529575445825927&ss_panoType=street&third_party=uriapi&hidenav=1&pid=";
        loadStreetByUrl(baiduUrl + streetId);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        if (mAgentWeb != null) {
            mAgentWeb.getWebCreator().getWebView().destroy();
        }
        //反注册EventBus
        if (EventBus.getDefault().isRegistered(this)) {
            // The isRegistered guard means unregister is called only when a subscription actually
            // exists.
            EventBus.getDefault().unregister(this);
        }
    }
}
