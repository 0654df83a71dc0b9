/*
 * Shows one image in a pinch-zoomable ImageViewTouch, loading it through BitmapUtils and hiding a
 * progress bar when the load ends. The image source comes from the fragment arguments under
 * "imagen" on first creation and from the saved state afterwards, and onSaveInstanceState writes
 * it back each time.
 */
package com.lanrelor.telva.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.lanrelor.telva.R;
import com.lanrelor.telva.utils.BitmapUtils;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

public class ImageZoomFragment extends Fragment {
	private ImageViewTouch mImage;
	private String imageSource;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("imageSource", imageSource);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.image_zoom_fragment, container, false);
		mImage = (ImageViewTouch) layout.findViewById(R.id.imagen_zoom);
        // Saved state wins over arguments; on first creation the arguments Bundle must be present
        // and carry the source under "imagen".
        if (savedInstanceState != null) {
            imageSource = savedInstanceState.getString("imageSource");
        } else {
            imageSource = getArguments().getString("imagen");
        }
		// The image starts scaled to fit the view.
		mImage.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
		final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		final ProgressBar mProgress = (ProgressBar) layout.findViewById(R.id.loading_image); 
		BitmapUtils.loadImagen(getActivity(), mImage, imageSource, new ImageLoadingListener() {
			
			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {
				mProgress.setVisibility(View.GONE);
			}
			
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				// Only a successful load gives the view the full parent size. A failure just hides
				// the spinner, while a cancellation shows the broken-image drawable.
				mProgress.setVisibility(View.GONE);
				mImage.setBackgroundResource(0);
				mImage.setLayoutParams(params);
				
			}
			
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				mProgress.setVisibility(View.GONE);
				mImage.setImageResource(R.drawable.broken_image);
			}
		});
		
		return layout;
	}

	
}
