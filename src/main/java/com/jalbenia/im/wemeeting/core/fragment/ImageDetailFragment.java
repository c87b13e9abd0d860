/*
 * Shows a single image full-screen with pinch zoom, loaded either from an http(s) URL or from a
 * local file path passed to newInstance, and lets the user save it. onCreate reads the path and
 * caches the host activity, onCreateView inflates the views and wraps the ImageView in a
 * PhotoViewAttacher, and onActivityCreated then starts the Glide load, so it relies on the views
 * bound earlier. Any tap closes the host activity. A long press opens a bottom popup whose save
 * action runs download(), which fetches the original through Glide on a background thread, copies
 * it into Pictures/WeMeeting, asks the media scanner to index it and reports the result with a
 * toast.
 */
package com.jalbenia.im.wemeeting.core.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.utils.FileUtils;
import com.jalbenia.im.wemeeting.utils.MyToast;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import uk.co.senab.photoview.PhotoViewAttacher;

import java.io.File;

public class ImageDetailFragment extends Fragment {
	ImageView mImageView;
	Activity mActivity;
	ProgressBar progressBar;
	/**
	 * Adds zoom, pan and tap detection to mImageView; it has to be told via update() whenever the
	 * drawable changes so its scaling matches the new image bounds.
	 */
	PhotoViewAttacher mAttacher;
	/**
	 * Created on the first long press and reused afterwards; only its content view is replaced on
	 * each showing.
	 */
	PopupWindow mPopupWindow;
	
	String mImageUrl;
	private View vSave;
	
	/**
	 * The path travels in the arguments bundle under "url", so it is still there when the system
	 * recreates the fragment; onCreate reads it back from the same key.
	 */
	public static ImageDetailFragment newInstance(String imageUrl) {
		final ImageDetailFragment f = new ImageDetailFragment();
		
		final Bundle args = new Bundle();
		args.putString("url", imageUrl);
		f.setArguments(args);
		
		return f;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mImageUrl = getArguments() != null ? getArguments().getString("url") : null;
		// Cached here because every tap listener below finishes this activity.
		mActivity = getActivity();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.image_detail_fragment, container, false);
		mImageView = (ImageView) v.findViewById(R.id.image);
        mAttacher = new PhotoViewAttacher(mImageView);
		
		mAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
			@Override
		    public void onPhotoTap(View arg0, float arg1, float arg2) {
		       mActivity.finish();
		    }
		});

		mAttacher.setOnLongClickListener(new View.OnLongClickListener() {
		    @Override
		    public boolean onLongClick(View v) {
		        Log.d("长按了---","yes");
		        showPopupWindow();
		        // Returning true marks the long press as handled.
		        return true;
		    }
		});

		// Taps on the root view outside the photo also close the screen, like the photo and view
		// taps handled by the attacher.
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.finish();
			}
		});

		mAttacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
			@Override
			public void onViewTap(View view, float x, float y) {
				mActivity.finish();
			}
		});
		
		progressBar = (ProgressBar) v.findViewById(R.id.loading);

		return v;
	}

	/**
	 * Inflates a fresh content view on every call, so listeners and animations are bound anew each
	 * time, while the PopupWindow itself is shared.
	 */
	final void showPopupWindow(){

		View contentView = View.inflate(getActivity(), R.layout.popup_location, null);
		TextView saveText = (TextView)contentView.findViewById(R.id.tv1);
		TextView secondText = (TextView)contentView.findViewById(R.id.tv2);
		TextView cancelText = (TextView)contentView.findViewById(R.id.cancel);
		LinearLayout popupLayout = (LinearLayout)contentView.findViewById(R.id.popup);

		saveText.setText("保存图片");
		saveText.setVisibility(View.VISIBLE);
		secondText.setVisibility(View.GONE);

		saveText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Saves from the same string the image was displayed from, so both remote URLs and
				// local paths go through Glide.
				download(mImageUrl);
				mPopupWindow.dismiss();
			}
		});

		cancelText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mPopupWindow.dismiss();
			}
		});

		contentView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mPopupWindow.dismiss();
			}
		});

		Animation gradual_change = AnimationUtils.loadAnimation(getActivity(), R.anim.gradual_change);
		contentView.startAnimation(gradual_change);

		Animation popup_from_bottom = AnimationUtils.loadAnimation(getActivity(), R.anim.popup_from_bottom);
		popupLayout.startAnimation(popup_from_bottom);

		// Configured only once. MATCH_PARENT in both directions makes the window cover the screen,
		// so taps on the content view outside the inner popup layout reach the dismiss listener
		// above.
		if (mPopupWindow == null){
			mPopupWindow = new PopupWindow(getActivity());
			mPopupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			mPopupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
			mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
			mPopupWindow.setFocusable(true);
			mPopupWindow.setOutsideTouchable(true);
		}

		//设置popupwindow显示的内容
		mPopupWindow.setContentView(contentView);

		//显示到底部
		mPopupWindow.showAtLocation(mImageView, Gravity.BOTTOM, 0, 0);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Shown before the load starts; each listener below hides it once Glide finishes.
		progressBar.setVisibility(View.VISIBLE);

		// "http" also matches "https"; every other value is treated as a file path.
		if (mImageUrl != null && mImageUrl.startsWith("http")) {
			Log.d("bigPicUrl", mImageUrl);
			RequestOptions options = new RequestOptions();
			options.error(R.drawable.ic_error);
			// Turns off Glide's transformations so the attacher receives the whole image rather
			// than a cropped one.
			options.dontTransform();
			Glide.with(getActivity())
					.load(mImageUrl)
					.listener(new RequestListener<Drawable>() {
						@Override
						public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
							if (e != null){
								ThrowableExtension.printStackTrace(e);
							}
							progressBar.setVisibility(View.GONE);
							// Returning false lets Glide carry on with its own failure handling,
							// so the error drawable set in the options is still shown.
							return false;
						}

						@Override
						public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
							mImageView.setVisibility(View.VISIBLE);
							progressBar.setVisibility(View.GONE);
							mImageView.setImageDrawable(resource);
							// Must follow setImageDrawable so the zoom matrix is recomputed for
							// the new image size.
							mAttacher.update();
							return false;
						}
					})
					.apply(options)
					.into(mImageView);

		} else {
			File fileBigImage = new File(mImageUrl);
			// When the file is absent nothing is loaded and the progress bar stays visible.
			if (fileBigImage.exists()) {
				RequestOptions options = new RequestOptions();
				// Keys the cache on the file's modification time, so a file rewritten in place is
				// decoded again instead of being served from the old cache entry.
				options.signature(new MediaStoreSignature("", fileBigImage.lastModified(), 1));

				Glide.with(getActivity())
						.load(fileBigImage)
						.listener(new RequestListener<Drawable>() {
							@Override
							public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
								ThrowableExtension.printStackTrace(e);
								progressBar.setVisibility(View.GONE);
								return false;
							}

							@Override
							public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
								mImageView.setVisibility(View.VISIBLE);
								progressBar.setVisibility(View.GONE);
								mImageView.setImageDrawable(resource);
								mAttacher.update();
								return false;
							}
						})
						.apply(options) // Image config/manipulation
						.into(mImageView);
			}
		}
	}

	public void download(final String picUri){
		AsyncTask<Void, Integer, File> task = new AsyncTask<Void, Integer, File>(){

			@Override
			protected File doInBackground(Void... params) {

				File temp = null;

				try {
					// get() blocks until Glide has the full-size source in its cache and returns
					// that cached file, which is why this runs inside doInBackground.
					temp = Glide.with(ImageDetailFragment.this).load(picUri).downloadOnly(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get();

					File cacheDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsoluteFile();
					File weMeetingDir = new File(cacheDir, "WeMeeting");

					if (!weMeetingDir.exists()) {
						weMeetingDir.mkdirs();
					}

					// The millisecond timestamp keeps each save distinct; for example, 1234 gives
					// weMeeting1234.jpg. The extension is always .jpg whatever the source format.
					String filename = "weMeeting"+System.currentTimeMillis()+".jpg";
					File file = new File(weMeetingDir, filename);

					FileUtils.copyFile(temp, file);

					// The scan broadcast makes the new copy visible to gallery apps.
					getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
							Uri.fromFile(new File(file.getPath()))));
				} catch (Exception e) {
					Log.e("ImageDetailFragment", String.valueOf(e.getMessage()), e);
					temp = null;
				}

				// Returns Glide's cached file, not the copy in Pictures/WeMeeting. The value is
				// null if the download or copy threw.
				return temp;
			}

			@Override
			protected void onPostExecute(File savedFile) {
				// The fragment may have been detached while the download ran; without a context
				// there is nowhere to show a toast.
				if (getContext() == null) {
					return;
				}
				if (savedFile == null) {
					MyToast.makeText(getContext(), "图片保存失败！", 2000, 0).show();
					return;
				}
				MyToast.makeText(getContext(), "图片已保存至 Pictures/WeMeeting", 2000, R.drawable.icon_user_selected).show();
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				super.onProgressUpdate(values);
			}
		};
		task.execute();
	}

}
