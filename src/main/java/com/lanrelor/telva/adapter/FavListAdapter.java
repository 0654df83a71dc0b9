/*
 * Shows the user's saved favourites, each either a BlogPost or a Publication, drawn in one shared
 * row layout. getItemViewType separates the two kinds so a recycled row always comes from the same
 * kind, and getView shows the matching inner layout and hides the other. Both branches follow the
 * same image rule: when connected, load through BitmapUtils with a progress listener; when
 * offline, use only an image that is already cached. The list given to ArrayAdapter is the same
 * one that getCount and getItem read directly.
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanrelor.telva.R;
import com.lanrelor.telva.modelo.BlogPost;
import com.lanrelor.telva.modelo.Favorito;
import com.lanrelor.telva.modelo.Publication;
import com.lanrelor.telva.utils.BitmapUtils;
import com.lanrelor.telva.utils.ConnectivityUtils;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.List;

public class FavListAdapter extends ArrayAdapter<Favorito> {
	
	private final Context context;
    private final List<Favorito> listaFavoritos;
    private final LayoutInflater inflater;
    
	public FavListAdapter(Context context, List<Favorito> objects) {
		super(context, R.id.fav_blog_post_item_title, objects);
        this.context = context;
        this.listaFavoritos = objects;
        this.inflater = LayoutInflater.from(context);
	}
	
	@Override
    public int getCount() {
        return listaFavoritos.size();
    }

    @Override
    public Favorito getItem(int position) {
        return listaFavoritos.get(position);
    }
    
    @Override
    public int getViewTypeCount() {
        // Two kinds of favourite: blog posts and publications.
        return 2; // number of types here!
    }

    @Override
    public int getItemViewType(int position) {
    	Favorito favorito = getItem(position);
        // Type 1 is a blog post and 0 is anything else, so a convertView from one kind is never
        // handed to the other.
        return favorito instanceof BlogPost ? 1 : 0;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Favorito favorito = getItem(position);
        ViewHolder holder;
        // The inflated row contains both the blog and the publication layouts; all their views are
        // looked up once and cached in the holder.
        if(convertView==null){
        	convertView = inflater.inflate(R.layout.fav_list_item, null);
        	holder = new ViewHolder();
        	holder.layoutBlog = (LinearLayout) convertView.findViewById(R.id.fav_blog_post_item_layout);
        	holder.layoutPublication = (LinearLayout) convertView.findViewById(R.id.fav_content_item_layout);
        	holder.image = (ImageView) convertView.findViewById(R.id.fav_list_item_image);
        	holder.mProgress = (ProgressBar)convertView.findViewById(R.id.fav_loading_image);
        	holder.blogTitle = (TextView) convertView.findViewById(R.id.fav_blog_post_item_title);
        	holder.blogSummary = (TextView) convertView.findViewById(R.id.fav_blog_post_item_summary);
        	holder.contentTitle = (TextView) convertView.findViewById(R.id.fav_content_item_title);
        	holder.contentSummary = (TextView) convertView.findViewById(R.id.fav_content_item_summary);
        	convertView.setTag(holder);
        }else{
        	holder = (ViewHolder)convertView.getTag();
        }
        // Blog posts show only the blog layout; the image and progress bar are shared by both
        // kinds.
        if(favorito instanceof BlogPost){
        	holder.layoutBlog.setVisibility(View.VISIBLE);
        	holder.layoutPublication.setVisibility(View.GONE);
        	// When connected, the post's first image is loaded and the progress bar stays visible
        	// while it runs.
        	if(ConnectivityUtils.isConnected(context)){
        		BitmapUtils.loadFastImagen(context, holder.image, ((BlogPost)favorito).getFirstImage(), new ImageLoadingListener() {	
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
                		// A missing or empty first image gets the placeholder drawable once
                		// loading ends.
                		if(((BlogPost)favorito).getFirstImage() == null || ((BlogPost)favorito).getFirstImage().equals("")){
                			holder.image.setImageResource(R.drawable.telva_400);
                		}
                		holder.mProgress.setVisibility(View.GONE);
                	}
                	
                	@Override
                	public void onLoadingCancelled(String imageUri, View view) {
                		holder.mProgress.setVisibility(View.GONE);
                	}
                });
            }else{
            	// When offline, the first image is shown only if it is non-null and cached;
            	// otherwise it is cleared so a recycled row does not show an old image.
            	if(((BlogPost)favorito).getFirstImage() != null && BitmapUtils.isImageCached(((BlogPost)favorito).getFirstImage())){
            		BitmapUtils.loadFastImagen(context, holder.image, ((BlogPost)favorito).getFirstImage(), null);
            	}else{
            		holder.image.setImageDrawable(null);
            	}
                // Nothing loads offline, so the progress bar is hidden.
                holder.mProgress.setVisibility(View.GONE);
            }
        	
        	holder.blogTitle.setText(Html.fromHtml(favorito.getTitle()));
        	// The blog's second line shows the publication date rather than a text summary.
        	holder.blogSummary.setText(favorito.getFechaPublicacion());
        }else if(favorito instanceof Publication){
        	holder.layoutBlog.setVisibility(View.GONE);
        	holder.layoutPublication.setVisibility(View.VISIBLE);
        	if(ConnectivityUtils.isConnected(context)){
                BitmapUtils.loadFastImagen(context, holder.image, ((Publication)favorito).getMediaUrlImagen(), new ImageLoadingListener() {	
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
                		// An empty media URL falls back to the placeholder drawable.
                		if(((Publication)favorito).getMediaUrlImagen().equals("")){
                			holder.image.setImageResource(R.drawable.telva_400);
                		}
                		holder.mProgress.setVisibility(View.GONE);
                	}
                	
                	@Override
                	public void onLoadingCancelled(String imageUri, View view) {
                		holder.mProgress.setVisibility(View.GONE);
                	}
                });
            }else{
            	// When offline, the media image is shown only if it is cached; otherwise it is
            	// cleared so a recycled row does not keep a previous picture.
            	if(BitmapUtils.isImageCached(((Publication)favorito).getMediaUrlImagen())){
            		BitmapUtils.loadFastImagen(context, holder.image, ((Publication)favorito).getMediaUrlImagen(), null);
            	}else{
            		holder.image.setImageDrawable(null);
            	}
                holder.mProgress.setVisibility(View.GONE);
            }
	    	
	    	// Here the heading is the media title and the item's own title moves to the summary
	    	// line, unlike the blog branch, where getTitle is the heading.
	    	holder.contentTitle.setText(Html.fromHtml(((Publication)favorito).getMediaTitle()));
	    	holder.contentSummary.setText(favorito.getTitle());
        }
		return convertView;
	}
	/**
	 * Holds the child views of one row for both layouts and is stored as the row's tag.
	 */
	private static class ViewHolder{
		LinearLayout layoutBlog;
		LinearLayout layoutPublication;
		ImageView image;
		ProgressBar mProgress;
		TextView blogTitle;
		TextView blogSummary;
		TextView contentTitle;
		TextView contentSummary;
	}
}
