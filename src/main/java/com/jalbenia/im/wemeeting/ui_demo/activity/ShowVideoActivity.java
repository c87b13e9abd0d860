/*
 * Plays one video, from a URL or path passed in the intent, full-screen with ExoPlayer and shows a
 * spinner while it buffers. onCreate hides the title and status bars and asks for storage read
 * permission when it is not granted. It then builds the player, attaches it to the PlayerView and
 * prepares a progressive media source, while the event listener toggles the progress bar. onPause
 * stops playback without releasing the player, and onDestroy releases it.
 */
package com.jalbenia.im.wemeeting.ui_demo.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.jalbenia.im.wemeeting.R;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.ui.PlayerView;
import com.mabeijianxi.smallvideorecord2.Log;

public class ShowVideoActivity extends AppCompatActivity {

    public static final String TAG = "ShowVideoActivity";
    public static final String EXTRA_VIDEO_URL = "video_url";
    private String media_url;
    private View back;
    private SimpleExoPlayer player;
    private PlayerView playerView;
    ProgressBar mProgressBar;

    public static void start(Context context, String videoUrl) {
        Intent intent = new Intent(context, ShowVideoActivity.class);
        intent.putExtra(EXTRA_VIDEO_URL, videoUrl);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or it throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 全屏显示
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video_player);


        int permissionCheck = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The permission request is asynchronous, and the player is initialised at once
            // without waiting for the answer.
            ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE }, 1019);
        }
        // Callers must pass EXTRA_VIDEO_URL, because initializePlayer parses it with Uri.parse and
        // a missing extra makes that call fail.
        media_url = getIntent().getStringExtra(EXTRA_VIDEO_URL);
        initView();
        initializePlayer();
    }

    private void initView() {
        back = findViewById(R.id.publico_include_left_back);
        playerView = (PlayerView) findViewById(R.id.video_view);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        // The spinner shows from the start and stays until the listener sees STATE_READY.
        mProgressBar.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void initializePlayer() {
        // Reuses an existing player, so a repeated call does not build a second one.
        if (player == null) {
            player = new SimpleExoPlayer.Builder(this).build();
            playerView.setPlayer(player);
        }
        Log.e(TAG, media_url);

        // 生成MediaSource
        MediaSource mediaSource = buildMediaSource(Uri.parse(media_url));
        // 设置视频源
        player.prepare(mediaSource, false, true);

        player.addListener(eventListener);

    }

    /**
     * 事件监听
     */
    private Player.EventListener eventListener = new Player.EventListener() {



        @Override
        public void onLoadingChanged(boolean isLoading) {

        }

        //当视频加载失败的时候调用
        @Override
        public void onPlayerError(ExoPlaybackException error) {

        }







        //播放状态改变时调用(参数一：是否准备好立刻开始播放，参数二：几个枚举状态)
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // Only buffering and ready change the spinner; the idle and ended states leave it as
            // it was.
            switch (playbackState) {
                case Player.STATE_BUFFERING: // 缓冲中
                    mProgressBar.setVisibility(View.VISIBLE);

                    break;
                case Player.STATE_READY: // 已就绪
                    mProgressBar.setVisibility(View.GONE);

                    break;
            }
        }
    };

    /**
     * 建立MediaSource
     */
    private MediaSource buildMediaSource(Uri uri) {
        // DefaultDataSourceFactory reads both network and local URIs, and the user agent is built
        // from the package name.
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this,
                Util.getUserAgent(this, getPackageName()));
        return new ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(uri);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releasePlayer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (player != null) {
            //暂停播放
            player.setPlayWhenReady(false);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            // Clearing the field lets initializePlayer's null check build a fresh player and stops
            // onPause from touching a released one.
            player = null;
        }
    }

}
