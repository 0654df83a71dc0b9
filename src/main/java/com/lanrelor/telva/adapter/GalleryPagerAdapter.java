/*
 * Pages through galleries two at a time: page p shows galleries 2p and 2p+1 side by side in one
 * multimedia_item layout. getCount rounds the gallery count up to whole pages, and instantiateItem
 * hides the second slot when the last page has only one gallery. Each slot loads its thumbnail
 * through BitmapUtils, shows a play button once a video gallery's image has loaded, and passes its
 * gallery to IOnClickMultimediaItem when clicked. destroyItem clears both thumbnails before
 * removing the page.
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.lanrelor.telva.R;
import com.lanrelor.telva.interfaz.IOnClickMultimediaItem;
import com.lanrelor.telva.modelo.multimedia.Galeria;
import com.lanrelor.telva.modelo.multimedia.GaleriaVideo;
import com.lanrelor.telva.utils.BitmapUtils;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.List;

public class GalleryPagerAdapter extends PagerAdapter{
	
	private final Context context;
	private final List<Galeria> listaGalerias;
	/**
	 * Receives the gallery behind whichever slot is clicked.
	 */
	private final IOnClickMultimediaItem iOnClickMultimediaItem;
	private final LayoutInflater inflater;
	
	public GalleryPagerAdapter(Context con, List<Galeria> galerias, IOnClickMultimediaItem iOnClick){
		this.context = con;
		this.listaGalerias = galerias;
		this.iOnClickMultimediaItem = iOnClick;
		this.inflater = LayoutInflater.from(con);
	}
	
	@Override
	public int getCount() {
		// Ceiling of count / 2: 5 galleries give 2 + 1 = 3 pages, 4 give 2 pages, and none give 0.
		return (getRealCount()%2 == 0)?getRealCount()/2:((getRealCount()/2) + 1);
	}
	
	/**
	 * Number of galleries, as opposed to the number of pages.
	 */
	private int getRealCount(){
		return listaGalerias.size();
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The page root is a LinearLayout; both thumbnails are cleared so the removed page stops
		// referencing their bitmaps.
		LinearLayout v = (LinearLayout) object;
		ImageView imagen = (ImageView) v.findViewById(R.id.multimedia_gallery_thumbnail);
		ImageView imagen2 = (ImageView) v.findViewById(R.id.multimedia_gallery_thumbnail2);
		Drawable d = imagen.getDrawable();
        if (d != null) {
		    Bitmap bitmap = ((BitmapDrawable) imagen.getDrawable()).getBitmap();
		    if (bitmap != null) {
		        bitmap = null;
		        imagen.setImageBitmap(bitmap);
		    }
        }
        imagen.setImageBitmap(null);
        if(imagen2.getDrawable() != null){
        	Bitmap bitmap = ((BitmapDrawable) imagen2.getDrawable()).getBitmap();
		    if (bitmap != null) {
		        bitmap = null;
		        imagen2.setImageBitmap(bitmap);
		    }
        }
		imagen2.setImageBitmap(null);
		container.removeView((LinearLayout) object);
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == ((LinearLayout) object);
	}
	
	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE forces every page to be recreated after notifyDataSetChanged, so the pairs
		// are regrouped when the list changes.
		return POSITION_NONE;
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = inflater.inflate(R.layout.multimedia_item, container, false);
		
		// The first slot of page p holds gallery 2p. It always exists, because getCount only
		// creates pages whose first index is in range.
		int index = position*2;
		final Galeria galeria = listaGalerias.get(index);
		
		FrameLayout galeriaLayout = (FrameLayout)view.findViewById(R.id.imagen_galeria1);
		final ImageView imagen = (ImageView) galeriaLayout.findViewById(R.id.multimedia_gallery_thumbnail);
		final ImageView playButton = (ImageView) galeriaLayout.findViewById(R.id.video_play_button);
		final ProgressBar mProgress = (ProgressBar)galeriaLayout.findViewById(R.id.loading_image);
		// The progress bar stays until the load ends; on completion the placeholder background is
		// removed and, for a GaleriaVideo, the play button is shown.
		BitmapUtils.loadImagen(context, imagen, galeria.getImagen(), new ImageLoadingListener() {
			
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				mProgress.setVisibility(View.GONE);
			}
			
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				mProgress.setVisibility(View.GONE);
				imagen.setBackgroundResource(0);
				if(galeria instanceof GaleriaVideo){
            		playButton.setVisibility(View.VISIBLE);
            	}
			}
			
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				// Cancellation shows the broken-image drawable, while failure only hides the
				// progress bar.
				mProgress.setVisibility(View.GONE);
				imagen.setImageResource(R.drawable.broken_image);
			}
		});
		
		// A click anywhere in the slot reports this gallery to the callback.
		galeriaLayout.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		        iOnClickMultimediaItem.onClickMultimediaItem(galeria);
		    }
		});
		
		// Moves to the second slot's gallery, 2p + 1.
		index++;
		
		FrameLayout galeriaLayout2 = (FrameLayout)view.findViewById(R.id.imagen_galeria2);
		
		// Only a last page with an odd gallery count lacks a second gallery: with 5 galleries,
		// page 2 holds index 4 and index 5 is out of range.
		if(index<getRealCount()){
			
			final Galeria galeria2 = listaGalerias.get(index);
			
			final ImageView imagen2 = (ImageView) galeriaLayout2.findViewById(R.id.multimedia_gallery_thumbnail2);
			final ImageView playButton2 = (ImageView) galeriaLayout2.findViewById(R.id.video_play_button2);
			final ProgressBar mProgress2 = (ProgressBar)galeriaLayout2.findViewById(R.id.loading_image2);
			
			BitmapUtils.loadImagen(context, imagen2, galeria2.getImagen(), new ImageLoadingListener() {
				
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					
				}
				
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					mProgress2.setVisibility(View.GONE);
				}
				
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					imagen2.setBackgroundResource(0);
					mProgress2.setVisibility(View.GONE);
	            	if(galeria2 instanceof GaleriaVideo){
	            		playButton2.setVisibility(View.VISIBLE);
	            	}
				}
				
				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					mProgress2.setVisibility(View.GONE);
					imagen2.setImageResource(R.drawable.broken_image);
				}
			});
			
			galeriaLayout2.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
			        iOnClickMultimediaItem.onClickMultimediaItem(galeria2);
			    }
			});
			
		}else{
			// INVISIBLE, unlike GONE, keeps the empty slot's space in the layout.
			galeriaLayout2.setVisibility(FrameLayout.INVISIBLE);
		}
		
		// The pager needs the page added to the container and returned as its key object.
		container.addView(view);
		
		return view;
	}
}
