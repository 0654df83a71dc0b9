/*
 * Feeds a list view with publications interleaved with up to three ad banners. When an ad unit id
 * is set, the adapter reports four view types and reserves positions 2, 5 and 11 for banners.
 * getCount, getItem and getItemViewType all encode that same layout, so they must change together.
 * Publication rows are built by getPublication using a recycled ViewHolder, and banner rows are
 * handed to AdsUtils.getBanner. The first element of the list is never shown in either mode,
 * because every position maps to index 1 or higher.
 */
package com.lanrelor.telva.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanrelor.telva.R;
import com.lanrelor.telva.modelo.Publication;
import com.lanrelor.telva.utils.AdsUtils;
import com.lanrelor.telva.utils.BitmapUtils;
import com.lanrelor.telva.utils.ConnectivityUtils;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.List;

public class ContentListAdapter extends ArrayAdapter<Publication> {
	
	private final Context context;
    /**
     * Backing list read directly by getCount and getItem; ArrayAdapter's own item storage is left
     * empty, so its add and remove methods do not change what is shown.
     */
    private final List<Publication> publications;
    private final LayoutInflater inflater;
    /**
     * An empty value turns ads off and leaves one view type; any other value switches the banner
     * slots on. It must not be null, because getViewTypeCount calls equals on it.
     */
    private final String adUnitId;

	public ContentListAdapter(Context con, List<Publication> pubs, String adUnitId) {
		super(con, R.layout.content_list_item);
		this.context = con;
        this.publications = pubs;
        inflater = LayoutInflater.from(context);
        this.adUnitId = adUnitId;
	}

	@Override
	public int getCount() {
		// Row count is the publications shown (size - 1, since index 0 is skipped) plus each
		// banner whose slot is reached. For example, size 4 gives three publications at 0, 1 and 3
		// plus the banner at 2, so 4 rows; size 10 gives nine publications plus banners at 2, 5
		// and 11, so 12 rows.
		if(getViewTypeCount() > 1){
			// Fewer than 3 elements leaves no banner, 3 to 4 adds one, 5 to 9 adds two, and 10 or
			// more adds three.
			return (publications.size() < 3)?publications.size() - 1 
											:(publications.size() < 5)?publications.size() 
																  	  :(publications.size() < 10)?publications.size() + 1 
																  								 :publications.size() + 2;
		}else{
			// Without ads the count is size - 1 because index 0 is never shown.
			return publications.size() - 1;
		}
	}

	@Override
	public Publication getItem(int position) {
		Publication publication = null;
		// A position is shifted back by the number of banner slots before it, plus one for the
		// skipped first element. Trace: position 7 comes after the banners at 2 and 5, so it reads
		// index 7 - 1 = 6.
		if(getViewTypeCount() > 1){
			if(position < 2){
				publication = publications.get(position+1);
			}else{
				// Banner positions return null; getView never asks for them because their view
				// type is not 0.
				if(position == 2){
					//La posicion 2 es la de la banner
				}else{
					if(position < 5){
						publication = publications.get(position);
					}else{
						if(position == 5){
							//La posicion 5 es la de la segunda banner
						}else{
							if(position < 11){
								publication = publications.get(position-1);
							}else{
								if(position == 11){
									//La posicion 11 es la de la tercera banner
								}else{
									publication = publications.get(position-2);
								}
							}
						}
					}
				}
			}
		}else{
			// Without banners, position p shows element p + 1.
			publication = publications.get(position+1);
		}
		return publication;
	}
	
	@Override
	public int getItemViewType(int position) {
	  	int viewType;
	  	// Each banner slot has its own type (1, 2 or 3), so a recycled banner view is only reused
	  	// for the same slot; type 0 is a publication row.
	  	if(getViewTypeCount() > 1){
	  		switch (position) {
		  		case 2: viewType = 1;
		  			break;
		  		case 5: viewType = 2;
		  			break;
		  		case 11: viewType = 3;
		  			break;
		  		default : viewType = 0;
		  			break;
			}
	  	}else{
	  		viewType = 0;
	  	}
	  	return viewType;
	 }
	
	@Override
	  public int getViewTypeCount() {
		  // Four types are one for publications plus one for each banner slot.
		  return (adUnitId.equals(""))?1:4;
	 }
	
	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		// Type 0 rows are publications; the other types are built by AdsUtils, which receives the
		// position and the ad unit id.
		return (getItemViewType(pos) == 0)?getPublication(pos, convertView, parent):AdsUtils.getBanner(context, inflater, pos, convertView, parent, adUnitId, true);
	}
	
	private View getPublication(int pos, View convertView, ViewGroup parent) {
		ViewHolder holder;
        // A fresh row is inflated and its child views are cached in a ViewHolder tag, so recycled
        // rows skip the findViewById lookups.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.content_list_item, parent, false);
            holder = new ViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.content_list_item_image);
            holder.title = (TextView) convertView.findViewById(R.id.content_list_item_title);
            holder.summary = (TextView) convertView.findViewById(R.id.content_list_item_summary);
            holder.mProgress = (ProgressBar) convertView.findViewById(R.id.content_loading_image);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Publication publication = getItem(pos);
        //Comprobamos la conexión
        if(ConnectivityUtils.isConnected(context)){
            if(!publication.getMediaThumbnail().equals("")){
            	BitmapUtils.loadFastImagen(context, holder.image, publication.getMediaThumbnail(), new ImageLoadingListener() {	
            		@Override
            		public void onLoadingStarted(String imageUri, View view) {
            			holder.mProgress.setVisibility(View.VISIBLE);
            		}
            		
            		@Override
            		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            			holder.mProgress.setVisibility(View.GONE);
            		}
            		
            		@Override
            		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            			holder.mProgress.setVisibility(View.GONE);
            		}
            		
            		@Override
            		public void onLoadingCancelled(String imageUri, View view) {
            			holder.mProgress.setVisibility(View.GONE);
            		}
            	});
            }else{
            	BitmapUtils.loadFastImagen(context, holder.image, publication.getMediaUrlImagen(), new ImageLoadingListener() {	
            		@Override
            		public void onLoadingStarted(String imageUri, View view) {
            			holder.mProgress.setVisibility(View.VISIBLE);
            		}
            		
            		@Override
            		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            			holder.mProgress.setVisibility(View.GONE);
            		}
            		
            		@Override
            		public void onLoadingComplete(String url, View view, Bitmap loadedImage) {
            			// If the full image URL is also empty, the placeholder drawable is set
            			// once loading ends.
            			if(url.equals("")){
            				holder.image.setImageResource(R.drawable.telva_400);
            			}
            			holder.mProgress.setVisibility(View.GONE);
            		}
            		
            		@Override
            		public void onLoadingCancelled(String imageUri, View view) {
            			holder.mProgress.setVisibility(View.GONE);
            		}
            	});
            }
        }else{
        	// When offline, only cached images are loaded, thumbnail first; otherwise the image is
        	// cleared so a recycled row does not keep the picture of an earlier publication.
        	if(BitmapUtils.isImageCached(publication.getMediaThumbnail()) || 
        			BitmapUtils.isImageCached(publication.getMediaUrlImagen())){
        		BitmapUtils.loadFastImagen(context, holder.image, BitmapUtils.isImageCached(publication.getMediaThumbnail())
        				? publication.getMediaThumbnail() : publication.getMediaUrlImagen(), null);
        	}else{
        		holder.image.setImageDrawable(null);
        	}
            // Nothing loads offline, so the progress bar is hidden straight away.
            holder.mProgress.setVisibility(View.GONE);
        }
        @SuppressWarnings("deprecation")
		String title = Html.fromHtml(publication.getMediaTitle()).toString().toUpperCase();
        holder.title.setText(title);
        holder.summary.setText(Html.fromHtml(publication.getTitle()));
        return convertView;
	}

	/**
	 * Holds the child views of one publication row and is stored as that row's tag.
	 */
	class ViewHolder {
	    ImageView image;
	    TextView title;
	    TextView summary;
	    ProgressBar mProgress;
	}
}
