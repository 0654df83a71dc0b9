/*
 * Binds blog directory entries to rows with a photo, a loading spinner, and the blog title, author
 * and latest post title rendered from HTML. Connectivity is checked at each bind to choose how the
 * photo is shown. Online, the photo is loaded through BitmapUtils with a listener driving the
 * spinner. Offline, only an already cached photo is shown.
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
import com.lanrelor.telva.modelo.BlogDirectory;
import com.lanrelor.telva.utils.BitmapUtils;
import com.lanrelor.telva.utils.ConnectivityUtils;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.List;

public class BlogListAdapter extends ArrayAdapter<BlogDirectory> {

    private final Context context;
    private final LayoutInflater inflater;
    private final List<BlogDirectory> blogs;

    static class ViewHolder {
        ImageView image;
        TextView blogTitle;
        TextView blogAuthor;
        TextView lastPost;
        ProgressBar mProgress;
    }

    /**
     * getCount and getItem read this list rather than the superclass's storage.
     */
    public BlogListAdapter(Context con, List<BlogDirectory> bs) {
        super(con, R.id.blog_list_item_blog_title);
        this.context = con;
        this.blogs = bs;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return blogs.size();
    }

    @Override
    public BlogDirectory getItem(int i) {
        return blogs.get(i);
    }

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.blog_list_item, null);
            holder = new ViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.blog_list_item_image);
            holder.blogTitle = (TextView) convertView.findViewById(R.id.blog_list_item_blog_title);
            holder.blogAuthor = (TextView) convertView.findViewById(R.id.blog_list_item_author);
            holder.lastPost = (TextView) convertView.findViewById(R.id.blog_list_item_post_title);
            holder.mProgress = (ProgressBar) convertView.findViewById(R.id.blog_loading_image);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Because the check runs per bind, rows bound after the network drops take the offline
        // path.
        if (ConnectivityUtils.isConnected(context)) {

            BitmapUtils.loadFastImagen(getContext(), holder.image, getItem(pos).getUrlFoto(), new ImageLoadingListener() {
                // The spinner shows while loading and is hidden on every outcome: failure,
                // completion or cancellation.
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
        } else {
            // Offline, a cached photo is drawn without a listener. Otherwise the drawable is
            // cleared so a recycled row does not keep the previous blog's photo.
            if (BitmapUtils.isImageCached(getItem(pos).getUrlFoto())) {
                BitmapUtils.loadFastImagen(context, holder.image, getItem(pos).getUrlFoto(), null);
            } else {
                holder.image.setImageDrawable(null);
            }

            // No load runs offline, so the spinner is hidden in both cases.
            holder.mProgress.setVisibility(View.GONE);
        }

        // Html.fromHtml turns tags and entities in these strings into styled text.
        holder.blogTitle.setText(Html.fromHtml(blogs.get(pos).getTitle()));
        holder.blogAuthor.setText(Html.fromHtml(blogs.get(pos).getAuthor()));
        holder.lastPost.setText(Html.fromHtml(blogs.get(pos).getLastPost()));

        return convertView;
    }

}
