/*
 * Shows a list of image paths or URLs full-screen in a swipeable pager, with one
 * ImageDetailFragment per entry and a "current / total" indicator. Callers use one of the start
 * methods, which put the list and a starting index into the intent and play a zoom-in transition.
 * onCreate reads both back, builds the adapter and jumps to the index, but prefers a position
 * saved in onSaveInstanceState when the activity is recreated. finish plays the matching zoom-out
 * transition, and saveCroppedImage and getLocalBitmap are standalone helpers for writing a bitmap
 * to JPEG and decoding a local file.
 */
package com.jalbenia.im.wemeeting.ui_demo.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.core.fragment.ImageDetailFragment;
import com.jalbenia.im.wemeeting.ui_demo.widget.PicViewPager;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ShowImagePagerActivity extends FragmentActivity {

    /**
     * Intent extra keys shared by the start methods and onCreate; a caller building its own intent
     * must use these same keys.
     */
    public static final String EXTRA_IMAGE_INDEX = "image_index";
    public static final String EXTRA_IMAGE_FROM = "image_from";
    public static final String EXTRA_IMAGE_URLS = "image_urls";

    /**
     * Bundle key that carries the pager's current page across recreation.
     */
    private static final String STATE_POSITION = "STATE_POSITION";

    PicViewPager mPager;
    TextView indicator;
    private int pagerPosition;
    private View fullScreen;
    private Context context;

    /**
     * context must be an Activity: the cast for overridePendingTransition throws
     * ClassCastException for any other context, and by then the activity has already been started.
     */
    public static void start(Context context, int index, ArrayList<String> list) {
        Intent intent = new Intent(context, ShowImagePagerActivity.class);
        intent.putExtra(EXTRA_IMAGE_URLS, list);
        intent.putExtra(EXTRA_IMAGE_INDEX, index);
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(R.anim.zoom_in, 0);
    }

    /**
     * Wraps the single url in a one-element list, so the pager has exactly one page.
     */
    public static void start(Context context, int index, String url) {
        Intent intent = new Intent(context, ShowImagePagerActivity.class);
        ArrayList<String> files = new ArrayList<>();
        files.add(url);
        intent.putExtra(EXTRA_IMAGE_URLS, files);
        intent.putExtra(EXTRA_IMAGE_INDEX, index);
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(R.anim.zoom_in, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_detail_pager);
        context = this;
        fullScreen = findViewById(R.id.full_screen_view);
        fullScreen.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        // Defaults to the first page when no index is passed.
        pagerPosition = getIntent().getIntExtra(EXTRA_IMAGE_INDEX, 0);
        ArrayList<String> urls = getIntent().getStringArrayListExtra(EXTRA_IMAGE_URLS);
        getIntent().getStringExtra(EXTRA_IMAGE_FROM);

        mPager = findViewById(R.id.pager);
        // A null list gives an adapter with zero pages (see getCount) instead of a crash.
        ImagePagerAdapter mAdapter = new ImagePagerAdapter(getSupportFragmentManager(), urls);
        mPager.setAdapter(mAdapter);


        // The initial text assumes page 1. When the pager later moves to a non-zero start
        // position, setCurrentItem fires onPageSelected, which corrects it, so the listener must
        // be registered before that call.
        indicator = findViewById(R.id.indicator);
        // 更新下标
        CharSequence text = getString(R.string.viewpager_indicator, 1, mPager.getAdapter().getCount());
        indicator.setText(text);
        // 更新下标
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // position is zero-based, so page 0 of 5 reads as "1 / 5".
                CharSequence text = getString(R.string.viewpager_indicator, position + 1, mPager.getAdapter().getCount());
                indicator.setText(text);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

        });
        // A restored position overrides the intent's index, so recreation keeps the page the user
        // swiped to instead of reverting to the starting one.
        if (savedInstanceState != null) {
            pagerPosition = savedInstanceState.getInt(STATE_POSITION);
        }


        mPager.setCurrentItem(pagerPosition);

    }

    private Uri getUri(String path) {
        Cursor cursor = this.managedQuery(Uri.parse(path), new String[]{ MediaStore.Images.Media.DATA }, null, null, null);
        int index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        String url = cursor.getString(index);
        return Uri.fromFile(new File(url));
    }

    /**
     * 将bitmap保存成文件
     * @param bitmap 要保存的图片
     * @param file 保存到的文件
     */
    public void saveCroppedImage(Bitmap bitmap , File file){
        // createNewFile only creates a missing file, and the stream overwrites an existing one.
        // Any IOException is printed and swallowed, so the caller gets no sign of failure.
        try {
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            try {
                // Always JPEG at quality 50, whatever the file's name says.
                bitmap.compress(Bitmap.CompressFormat.JPEG,50,fos);
                fos.flush();
            } finally {
                // Closes the stream even when compress or flush throws.
                fos.close();
            }
        } catch (IOException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * 将本地图片文件转换成Bitmap
     * @param url 本地图片文件的地址
     * @return 解码得到的Bitmap，失败时为null
     */
    public Bitmap getLocalBitmap(String url) {
        try {
            // decodeFile returns null instead of throwing for a missing or undecodable file, so
            // callers must handle null from either path.
            Bitmap bitmap = BitmapFactory.decodeFile(url);
            return bitmap;
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            return null;
        }
    }


    /**
     * FragmentStatePagerAdapter destroys off-screen fragments and keeps only their saved state,
     * which bounds memory for long lists.
     */
    private class ImagePagerAdapter extends FragmentStatePagerAdapter {
        public ArrayList<String> fileList;

        public ImagePagerAdapter(FragmentManager fm, ArrayList<String> fileList) {
            super(fm);
            this.fileList = fileList;
        }

        @Override
        public int getCount() {
            return fileList == null ? 0 : fileList.size();
        }

        @Override
        public Fragment getItem(int position) {
            // position is always in [0, getCount()), so fileList is non-null here.
            String url = fileList.get(position);
            return ImageDetailFragment.newInstance(url);
        }

    }

    @SuppressLint( "MissingSuperCall" )
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the current page index is stored, under STATE_POSITION for onCreate to read.
        outState.putInt(STATE_POSITION, mPager.getCurrentItem());
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish so the zoom-out replaces the default exit animation.
        overridePendingTransition(0, R.anim.zoom_out);
    }
}
