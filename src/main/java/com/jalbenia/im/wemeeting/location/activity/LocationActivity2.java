/*
 * Shows a map with the user's live position and heading and, when opened with a chat message
 * carrying coordinates, the other party's marker, address and a navigation chooser. onCreate reads
 * the message extra into otherLat, otherLon and otherAddress. initView then builds the map,
 * buttons and peer marker, and initData starts the shared location service. Location fixes arrive
 * through mListener and compass readings through onSensorChanged; both rebuild locData and push it
 * to mBaiduMap, so the position layer combines the latest fix with the latest heading.
 * showPopupWindow offers either forwarding the message or opening an installed map client with a
 * route from the current fix to the peer.
 */
package com.jalbenia.im.wemeeting.location.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.wemeeting.App;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.core.activity.BaseActivity;
import com.jalbenia.im.wemeeting.location.service.BaiduMapUtils;
import com.jalbenia.im.wemeeting.location.service.LocationService;
import com.jalbenia.im.wemeeting.ui.activity.ForwardMessageActivity;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.net.URISyntaxException;

/**
 * Implements SensorEventListener itself so that onResume can register this activity for
 * orientation updates and onPause can unregister it.
 */
public class LocationActivity2 extends BaseActivity implements SensorEventListener {

    private MapView mMapView = null; // 地图视图
    private Double lastX = 0.0;
    private int mCurrentDirection = 0;// 我的位置的方向
    /**
     * mCurrentLat and mCurrentLon stay 0.0 until the first fix; the my-location button treats the
     * 0.0/0.0 pair as not located yet.
     */
    double mCurrentLat = 0.0; // 我的位置纬度
    double mCurrentLon = 0.0; // 我的位置经度
    private Marker mMarker = null; // 对方位置marker
    /**
     * The pair 0.0/0.0 means no peer location; initView, initData and the peer button all test it,
     * so a real point at exactly 0,0 is treated as absent.
     */
    double otherLat = 0.0; // 对方位置的纬度
    double otherLon = 0.0; // 对方位置的经度
    float mCurrentAccracy; // 精度

    private TextView tvAdress; // 对方地址
    private ImageView myLocationButon; // 我的位置按钮
    private ImageView shareLocationButon; // 对方位置按钮
    private ImageView imgNavi; // 导航图标
    private BitmapDescriptor bdView; // marker上面的view
    private TextView inforWindowText; // infoWindow上的显示文字
    QBChatMessage qbChatMessage; // 消息对象（包含对方的信息）
    BaiduMap mBaiduMap;
    /**
     * Rebuilt by both the location listener and the sensor callback, and each push replaces the
     * whole data. A fix therefore drops the heading until the next sensor change of more than one
     * degree, and a sensor update reuses the last fix's position and accuracy.
     */
    MyLocationData locData;
    PopupWindow mPopupWindow;
    private View inforWindow; // infoWindow的View
    private LocationService locationService; // 位置服务
    private String otherAddress; // 对方位置的地址
    private GeoCoder mCoder; // 检索实例对象
    private SensorManager mSensorManager; // 传感器管理

    /**
     * Both flags are refreshed on each tap of the navigation icon, just before the popup reads
     * them.
     */
    boolean hasBiaduMap = false; // 是否安装了百度地图客户端
    boolean hasGaoDeMap = false; // 是否安装了高德地图客户端
    private float direction; // 当前方向（位置传感器）
    boolean isFirstLoc = true; // 是否首次定位

    private BDAbstractLocationListener mListener = new BDAbstractLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation bDLocation) {
            // Null results and server-error fixes are skipped, which leaves the previous position
            // and locData in place.
            if (bDLocation != null && bDLocation.getLocType() != BDLocation.TypeServerError) {
                mCurrentLat = bDLocation.getLatitude();
                mCurrentLon = bDLocation.getLongitude();
                mCurrentAccracy = bDLocation.getRadius();
                locData = new MyLocationData.Builder()
                        .accuracy(bDLocation.getRadius())
                        .latitude(bDLocation.getLatitude())
                        .longitude(bDLocation.getLongitude()).build();
                mBaiduMap.setMyLocationData(locData); // 设置定位数据
                // Recenters on the user only for the first fix and only when no peer location was
                // passed in. With a peer location, isFirstLoc stays true but the test keeps
                // failing, so fixes never move the map automatically.
                if (isFirstLoc && otherLat == 0.0 && otherLon == 0.0) {
                    isFirstLoc = false;
                    // 设置当前点为地图中心
                    BaiduMapUtils.moveToTarget(bDLocation.getLatitude(), bDLocation.getLongitude(), mBaiduMap);
                }
            }
        }
    };

    // 快速启动函数
    public static void start(Activity context) {
        Intent starter = new Intent(context, LocationActivity2.class);
        context.startActivity(starter);
    }

    // 快速启动函数，对方位置
    public static void start(Activity context, QBChatMessage qbChatMessage) {
        Intent starter = new Intent(context, LocationActivity2.class);
        starter.putExtra("QBChatMessage", qbChatMessage);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location2);
        qbChatMessage = (QBChatMessage) getIntent().getSerializableExtra("QBChatMessage");
        if (qbChatMessage != null) {
            // getLat and getLng return strings; a non-numeric value makes parseDouble throw
            // NumberFormatException out of onCreate.
            otherLat = Double.parseDouble(qbChatMessage.getExtra().getLat());
            otherLon = Double.parseDouble(qbChatMessage.getExtra().getLng());
            otherAddress = qbChatMessage.getBody();
        }

        // initView must run first because it sets mBaiduMap, which the location listener
        // registered in initData writes to.
        initView();
        initData();
    }

    /***
     * 弹出popupwindow
     *
     * @param more        是否显示转发
     * @param hasBaiduMap 是否安装了百度地图客户端
     * @param hasGaoDeMap 是否安装了高德地图客户端
     */
    final void showPopupWindow(final boolean more, final boolean hasBaiduMap, final boolean hasGaoDeMap) {
        View view = View.inflate(this, R.layout.popup_location, null);
        TextView tv1 = (TextView) view.findViewById(R.id.tv1); // 第一个text
        TextView tv2 = (TextView) view.findViewById(R.id.tv2); // 第二个text
        TextView tvCancel = (TextView) view.findViewById(R.id.cancel); // 取消按钮
        LinearLayout ll = (LinearLayout) view.findViewById(R.id.popup);

        // With more set, only the forward row is shown and the navigation branch is skipped, so
        // the two client flags are ignored.
        if (more) {
            tv2.setVisibility(View.GONE);
            tv1.setText("发送给朋友");
            tv1.setVisibility(View.VISIBLE);
            tv1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(LocationActivity2.this, ForwardMessageActivity.class);
                    intent.putExtra("message", qbChatMessage);
                    startActivity(intent);
                    mPopupWindow.dismiss();
                }
            });
        } else {
            // In navigation mode tv1 stands for the first installed client: Baidu when present,
            // otherwise the one launched by invokingGD. When neither is installed the click does
            // nothing, which matches its no-software text.
            tv1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (more) {
                        Intent intent = new Intent(LocationActivity2.this, ForwardMessageActivity.class);
                        intent.putExtra("message", qbChatMessage);
                        startActivity(intent);
                        mPopupWindow.dismiss();
                    } else {
                        if (hasBaiduMap) {
                            invokingBD(mCurrentLat, mCurrentLon, otherLat, otherLon);
                        } else if (!hasBaiduMap && hasGaoDeMap) {
                            invokingGD(mCurrentLat, mCurrentLon, otherLat, otherLon);
                        }
                    }
                }
            });
            // tv2 is visible only when both clients are installed, so it always maps to
            // invokingGD.
            tv2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (hasGaoDeMap) {
                        invokingGD(mCurrentLat, mCurrentLon, otherLat, otherLon);
                    }
                }
            });

            if (hasBaiduMap && hasGaoDeMap) {
                tv1.setVisibility(View.VISIBLE);
                tv2.setVisibility(View.VISIBLE);
                tv1.setText("百度地图");
                tv2.setText("高德地图");
            } else if (hasBaiduMap && !hasGaoDeMap) {
                tv1.setText("百度地图");
                tv1.setVisibility(View.VISIBLE);
                tv2.setVisibility(View.GONE);
            } else if (!hasBaiduMap && hasGaoDeMap) {
                tv1.setText("高德地图");
                tv1.setVisibility(View.VISIBLE);
                tv2.setVisibility(View.GONE);
            } else {
                tv1.setText("没有可用的导航软件");
                tv1.setVisibility(View.VISIBLE);
                tv2.setVisibility(View.GONE);
            }
        }

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindow.dismiss();
            }
        });
        // The popup fills the screen, so a tap on the root view outside the bottom panel dismisses
        // it just like the cancel row.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindow.dismiss();
            }
        });

        // The fade runs on the whole content and the slide runs on the panel ll, so the backdrop
        // and the sheet animate separately.
        Animation gradualChange = AnimationUtils.loadAnimation(this, R.anim.gradual_change); // 渐变的动画效果
        view.startAnimation(gradualChange);
        Animation popFromBottom = AnimationUtils.loadAnimation(this, R.anim.popup_from_bottom); // 从底部弹出的动画效果
        ll.startAnimation(popFromBottom);

        // One PopupWindow is created lazily and reused. Each call swaps in a freshly inflated
        // view, so listeners from earlier calls go away with the old view. The background drawable
        // together with focusable and outside-touchable lets back presses and outside touches
        // close it.
        if (mPopupWindow == null) {
            mPopupWindow = new PopupWindow(this);
            mPopupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            mPopupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
            mPopupWindow.setFocusable(true);
            mPopupWindow.setOutsideTouchable(true);
        }
        mPopupWindow.setContentView(view);
        // The title's right view only supplies the window to attach to; Gravity.BOTTOM with zero
        // offsets puts the full-size popup against the bottom of the screen.
        mPopupWindow.showAtLocation((View) _findViewById(R.id.publico_include_tv_right), Gravity.BOTTOM, 0, 0);
    }

    private void initView() {
        initTitle("地图位置", true);
        // The right title always opens the popup in forward mode.
        setRightTitle("更多", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupWindow(true, false, false);
            }
        });

        myLocationButon = (ImageView) _findViewById(R.id.img_my_location);
        myLocationButon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 设置当前点为地图中心
                if (mCurrentLat == 0.0 && mCurrentLon == 0.0) {
                    // 0.0/0.0 is the starting value of the fields, kept until the listener stores
                    // a fix.
                    Toaster.shortToast("还未定位成功！");
                } else {
                    BaiduMapUtils.moveToTarget(mCurrentLat, mCurrentLon, mBaiduMap);
                }
            }
        });
        shareLocationButon = (ImageView) _findViewById(R.id.img_other_location);
        shareLocationButon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 设置对方位置为地图中心
                if (otherLat != 0.0 || otherLon != 0.0) {
                    BaiduMapUtils.moveToTarget(otherLat, otherLon, mBaiduMap);
                }
            }
        });


        mMapView = (MapView) findViewById(R.id.mapView);
        mMapView.showZoomControls(false); // 隐藏放大缩小按钮
        BaiduMapUtils.goneMapViewChild(mMapView, true, true); // 隐藏标志和版权区域
        mBaiduMap = mMapView.getMap();

        mBaiduMap.setMyLocationEnabled(true);

        mBaiduMap.setMapStatus(MapStatusUpdateFactory
                .newMapStatus(new MapStatus.Builder().zoom(17f).build()));

        // 只有传参过来对应的坐标不为0且地址不为空，才在地图上标识出对方的位置
        if (!(otherLat == 0.0 && otherLon == 0.0) && !TextUtils.isEmpty(otherAddress)) {
            // The marker, info window, address bar and navigation listener are set up only when
            // the coordinates are not both zero and the message body is non-empty. Otherwise those
            // views keep their layout defaults, and tapping the navigation icon does nothing.
            Log.d("otherLat", otherLat + "----" + otherLon);

            // initView runs once from onCreate, so mMarker is still null here and the else branch
            // clears the map before the marker is added.
            if (mMarker != null) {
                mMarker.remove();
            } else {
                mBaiduMap.clear();
            }

            mMarker = BaiduMapUtils.showMarkerByResource(otherLat, otherLon,
                    R.drawable.icon_gcoding, mBaiduMap, 0, true);

            //布局转View
            inforWindow = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.map_infowindow, null);
            inforWindowText = (TextView) inforWindow.findViewById(R.id.tvAddress);
            inforWindowText.setText(otherAddress);
            // fromView turns the inflated, unattached layout into a bitmap descriptor, so the
            // address text has to be set before this call.
            bdView = BitmapDescriptorFactory.fromView(inforWindow);

            //InfoWindow弹出位置显示的文本
            BaiduMapUtils.showInfoWindowByView(otherLat, otherLon, bdView, mBaiduMap, -140, false, null);


            tvAdress = (TextView) _findViewById(R.id.tv_address);
            tvAdress.setText(otherAddress);
            // 跳转导航软件
            imgNavi = (ImageView) _findViewById(R.id.navi);
            // Both package checks run on each tap, so a client installed or removed while this
            // screen is open is picked up.
            imgNavi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 判断是否有百度地图客户端
                    if (isInstallByread("com.baidu.BaiduMap")) {
                        hasBiaduMap = true;
                    } else {
                        hasBiaduMap = false;
                    }

                    // 判断是否安装了高德地图
                    if (isInstallByread("com.autonavi.minimap")) {
                        hasGaoDeMap = true;
                    } else {
                        hasGaoDeMap = false;
                    }

                    showPopupWindow(false, hasBiaduMap, hasGaoDeMap);
                }
            });
        }
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // The service comes from the App singleton rather than from this activity. mListener is
        // registered here and in onRestart and removed in onStop and onDestroy.
        locationService = App.getInstance().locationService;
        // 注册监听
        locationService.registerListener(mListener);
        locationService.setLocationOption(locationService.getDefaultLocationClientOption());
        // 开始定位
        locationService.start();

        //若经纬度不为0时
        if (!(otherLat == 0.0 && otherLon == 0.0)) {
            // mCoder is created only for a peer location, which is why onDestroy checks it for
            // null before calling destroy.
            mCoder = GeoCoder.newInstance(); //得到检索实例对象
            ReverseGeoCodeOption option = new ReverseGeoCodeOption(); // 逆地址编码检索参数类
            option.location(new LatLng(otherLat, otherLon));		// 设置反地理坐标点

            OnGetGeoCoderResultListener listenerResult = new OnGetGeoCoderResultListener() {
                @Override
                public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
                    // On success the text gets two lines: the formatted address, then province,
                    // city, district, street and number joined with no separators. A null result
                    // or any error code only logs.
                    StringBuffer sb = new StringBuffer(256);
                    if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
                        sb.append(result.getAddress() + "\n");
                        sb.append(result.getAddressDetail().province + result.getAddressDetail().city + result.getAddressDetail().district + result.getAddressDetail().street + result.getAddressDetail().streetNumber + "\n");
                    } else {
                        Log.i("GeoLog", "GeoError");
                    }
                }

                @Override
                public void onGetGeoCodeResult(GeoCodeResult result) {
                }
            };

            //设置地理编码查询监听者,即检索结果在listener中
            mCoder.setOnGetGeoCodeResultListener(listenerResult);
        }


    }

    // 判断是否安装了指定包名的应用
    final boolean isInstallByread(String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException for a package that isn't installed, and
            // the catch turns that into false; flag 0 asks for no extra details.
            getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }


    @Override
    public void onSessionCreated(boolean success) {

    }

    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }

    /***
     * 方向变化时的监听
     *
     * @param event
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // lastX holds the last heading drawn, so the 1-degree threshold compares against it and
        // slow turns are redrawn once they add up to more than one degree.
        double x = event.values[SensorManager.DATA_X];
        // Example: with lastX at 10.0, a reading of 10.8 is ignored, while 11.5 passes (1.5 >
        // 1.0), is drawn and becomes the new lastX.
        if (Math.abs(x - lastX) > 1.0) {
            // The cast truncates, so a reading of 123.9 is drawn as direction 123.
            mCurrentDirection = (int) x;
            // Reuses the last fix's latitude, longitude and accuracy, so before any fix the
            // heading is drawn at 0.0, 0.0.
            locData = new MyLocationData.Builder().accuracy(mCurrentAccracy)
                    .direction(mCurrentDirection).latitude(mCurrentLat).longitude(mCurrentLon).build();

            mBaiduMap.setMyLocationData(locData); // 设置定位数据
            lastX = x;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    protected void onPause() {
        mMapView.onPause();
        // mSensorManager is assigned in onResume, which Android always calls before onPause, so it
        // is set here.
        mSensorManager.unregisterListener(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        mMapView.onResume();
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // For TYPE_ORIENTATION, values[0] is the azimuth in degrees, which onSensorChanged reads;
        // SENSOR_DELAY_UI sets the delivery rate.
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_UI);
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Resumes the fixes that onStop stopped. isFirstLoc is not reset, so coming back does not
        // recenter the map.
        locationService.registerListener(mListener);
        locationService.start();
    }

    @Override
    protected void onStop() {
        // Listening is started from initData in onCreate and again in onRestart, so fixes arrive
        // again when the activity is shown again.
        locationService.unregisterListener(mListener); //注销掉监听
        locationService.stop(); //停止定位服务
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // 停止定位服务
        locationService.unregisterListener(mListener); //注销掉监听
        locationService.stop(); //停止定位服务

        // Turns the location layer off while mBaiduMap is still backed by a live MapView, before
        // the view is destroyed below.
        mBaiduMap.setMyLocationEnabled(false);

        if (mMapView != null) {
            mMapView.destroyDrawingCache();
            mMapView.onDestroy();
            mMapView = null;
        }
        mMarker = null;
        if (mCoder != null) {
            mCoder.destroy();
        }
        super.onDestroy();
    }

    /****
     * 调用百度客户端进行导航
     *
     * @param slat 用户定位的纬度
     * @param slng 用户定位的经度
     * @param dlat 对方地位置纬度
     * @param dlng 对方位置经度
     */
    public void invokingBD(double slat, double slng, double dlat, double dlng) {
        try {
            // Coordinates are joined with Double.toString, so before the first fix the origin is
            // 0.0,0.0. For example, a fix at 31.2,121.5 and a peer at 31.3,121.6 give
            // origin=31.2,121.5&destination=31.3,121.6. A malformed URI is only printed, and
            // nothing opens.
            Intent intent = Intent.getIntent("baidumap://map/direction?origin=" + slat + "," + slng + "&destination="
                    + dlat + "," + dlng);
            // The popup calls this only after it has found the Baidu map package installed.
            startActivity(intent); // 启动调用

        } catch (URISyntaxException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /***
     * 调用高德客户端进行导航
     *
     * @param slat 用户定位的纬度
     * @param slng 用户定位的经度
     * @param dlat 对方地位置纬度
     * @param dlng 对方位置经度
     */
    public void invokingGD(double slat, double slng, double dlat, double dlng) {

        try {
            // 路径规划（公交、驾车、步行）     导航
            Intent intent = Intent.getIntent("androidamap://route?sourceApplication=we_meeting&slat=" + slat + "&slon="
                    + slng + "&dlat=" + dlat + "&dlon=" + dlng + "&dev=0&m=0&t=1");
            startActivity(intent); // 启动调用

        } catch (URISyntaxException e) {
            ThrowableExtension.printStackTrace(e);
        }

    }

}
