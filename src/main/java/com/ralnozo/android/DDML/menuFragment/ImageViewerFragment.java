package com.ralnozo.android.DDML.menuFragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belnovio.android.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

public class ImageViewerFragment extends Fragment {

	private String imgUrl;
	/**
	 * Serves as the context for every view created here and as the target of the close button's
	 * back press.
	 */
	private FragmentActivity activity;

	public ImageViewerFragment(String imgUrl, FragmentActivity activity) {
		this.imgUrl = imgUrl;
		this.activity = activity;
	}

	public ImageViewerFragment() {
		this(null, null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		RelativeLayout contentView = new RelativeLayout(activity);
		contentView.setBackgroundResource(android.R.color.black);

		ImageViewTouch imageView = new ImageViewTouch(activity);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
		imageView.setImageResource(R.drawable.no_image);
		RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		imageView.setLayoutParams(imageParams);
		contentView.addView(imageView);

		ImageView closeButton = new ImageView(activity);
		RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		buttonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		closeButton.setLayoutParams(buttonParams);
		closeButton.setImageResource(R.drawable.btn_close);
		// Converts 10 dp to pixels for this screen; at density 2.0 this gives 20 px, and at 1.5 it
		// gives 15, with the int cast dropping any fraction.
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, activity.getResources().getDisplayMetrics());
		closeButton.setPadding(padding, padding, padding, padding);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing goes through the activity's back handling rather than removing the
				// fragment here.
				activity.onBackPressed();
			}
		});
		contentView.addView(closeButton);

		if (imgUrl != null) {
			// contains is used rather than startsWith, so the scheme may appear anywhere in the
			// string.
			if (imgUrl.contains("http://") || imgUrl.contains("https://")) {
				ImageLoader.getInstance().displayImage(imgUrl, imageView);
			}
		}

		return contentView;
	}

}
