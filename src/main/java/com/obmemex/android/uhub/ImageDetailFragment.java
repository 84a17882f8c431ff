/*
 * Each page is made through newInstance with its image URL in the arguments. It builds a
 * TouchImageView as its whole view and, once the activity exists, asks the hosting
 * ImageViewerActivity's ImageFetcher to load the URL into it.
 */
package com.obmemex.android.uhub;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obmemex.android.uhub.view.TouchImageView;

/**
 * One page of ImageViewerActivity's pager: a zoomable image loaded through the activity's
 * ImageFetcher.
 */
public class ImageDetailFragment extends Fragment {

	private static final String IMAGE_DATA_EXTRA = "extra_image_data";

	private String mImageUrl;

	private TouchImageView mImageView;

	/**
	 * The page's view goes into pager, which the image view reaches as its parent, so pager is
	 * not kept.
	 */
	public static ImageDetailFragment newInstance(String imageUrl, ViewPager pager) {
		ImageDetailFragment fragment = new ImageDetailFragment();
		Bundle args = new Bundle();
		// Kept in the arguments, so the URL survives when the system recreates the fragment.
		args.putString(IMAGE_DATA_EXTRA, imageUrl);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mImageUrl = getArguments().getString(IMAGE_DATA_EXTRA);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mImageView = new TouchImageView(getActivity());
		// ImageViewerActivity and ImageViewPager find the image of a page by this id.
		mImageView.setId(R.id.imageview);
		return mImageView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The load waits until now because it needs the activity, which must be an
		// ImageViewerActivity or the cast fails.
		super.onActivityCreated(savedInstanceState);
		((ImageViewerActivity) getActivity()).getImageFetcher().loadImage(mImageUrl, mImageView);
	}

	public boolean isImageExist() {
		// False until onCreateView has run and the fetcher has set a drawable.
		return mImageView != null && mImageView.getDrawable() != null;
	}

	public ImageView getImageView() {
		return mImageView;
	}

	/**
	 * callBack is told once the image is shown.
	 */
	public void setImageCallBack(TouchImageView.SetImageCallBack callBack) {
		// Call only after onCreateView, since mImageView is null before that.
		mImageView.setImageCallBack(callBack);
	}
}
