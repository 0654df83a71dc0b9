/*
 * Pages through a list of photos, with one full-screen zoomable PhotoView per page.
 * instantiateItem inflates a page, starts the image load and adds the page to the pager;
 * destroyItem clears the image and removes the page. The FrameLayout root is the key object that
 * isViewFromObject compares against. A tap on a photo asks the ITextDisplayable host to show that
 * photo's text.
 */
package com.lanrelor.telva.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.lanrelor.telva.R;
import com.lanrelor.telva.interfaz.ITextDisplayable;
import com.lanrelor.telva.modelo.multimedia.Foto;
import com.lanrelor.telva.utils.BitmapUtils;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.List;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class FotoPagerAdapter extends PagerAdapter{
	
	private final Context context;
	private final List<Foto> listaFotos;
	private final LayoutInflater inflater;
	/**
	 * Called on every tap on a photo.
	 */
	private final ITextDisplayable iTextDisplayable;
	
	public FotoPagerAdapter(Context context, List<Foto> listaFotos, ITextDisplayable iTextDisplayable){
		this.context = context;
		this.listaFotos = listaFotos;
		this.inflater = LayoutInflater.from(context);
		this.iTextDisplayable = iTextDisplayable;
	}
	
	@Override
	public int getCount() {
		return listaFotos.size();
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		FrameLayout v = (FrameLayout) object;
		ImageView imagen = (ImageView) v.findViewById(R.id.foto_image);
		Drawable d = imagen.getDrawable();
        if (d != null) {
		    ((BitmapDrawable) imagen.getDrawable()).getBitmap();
        }
        // The ImageView is emptied before the page is removed, so the detached view no longer
        // holds the bitmap.
        imagen.setImageBitmap(null);
		container.removeView((FrameLayout) object);
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == ((FrameLayout) object);
	}
	
	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager rebuild every page whenever the data set changes, instead
		// of keeping the existing ones.
		return POSITION_NONE;
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		
		View view = inflater.inflate(R.layout.foto_detail_page, container, false);
		final PhotoView imagen =  (PhotoView) view.findViewById(R.id.foto_image);
		final ProgressBar mProgress = (ProgressBar)view.findViewById(R.id.foto_loading_image);
		
		Foto foto = listaFotos.get(position);
		// Match-parent parameters are applied after loading so the photo fills the page.
		final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
		        FrameLayout.LayoutParams.MATCH_PARENT,
		        FrameLayout.LayoutParams.MATCH_PARENT);
		
		BitmapUtils.loadImagen(context, imagen, foto.getImagen(), new ImageLoadingListener() {
			
			@Override
			public void onLoadingStarted(String imageUri, View view) {
			
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				// A failed load only hides the progress bar; a cancelled one also shows the
				// broken-image drawable.
				mProgress.setVisibility(View.GONE);
			}
			
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				// Removes the placeholder background and lets the loaded photo fill the page.
				imagen.setBackgroundResource(0);
        		mProgress.setVisibility(View.GONE);
				imagen.setLayoutParams(params);
			}
			
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				mProgress.setVisibility(View.GONE);
				imagen.setImageResource(R.drawable.broken_image);
			}
		});
		
		//Posibilidad de que la activity muestre el texto de la foto
		PhotoViewAttacher mAttacher = new PhotoViewAttacher(imagen);
		mAttacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
			@Override
			public void onViewTap(View view, float x, float y) {
				iTextDisplayable.displayText();
			}
		});
		
		// Lets the ViewPager take the swipe when a zoomed image is already at its edge, so paging
		// still works while zoomed.
		mAttacher.setAllowParentInterceptOnEdge(true);
		container.addView(view);
		
		return view;
	}
}
