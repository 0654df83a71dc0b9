/*
 * Lists blog posts with banner ad rows at positions 2, 5 and 11, using the same counting and index
 * mapping as the multimedia list. Each post row shows a thumbnail, an HTML title and a publication
 * date, plus a top separator hidden on the first row. Online, thumbnails load through
 * BitmapUtils.loadFastImagen while a spinner shows; offline, only cached thumbnails are shown.
 * Rows are recycled through a ViewHolder kept in the view's tag.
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
import com.lanrelor.telva.modelo.BlogPost;
import com.lanrelor.telva.utils.AdsUtils;
import com.lanrelor.telva.utils.BitmapUtils;
import com.lanrelor.telva.utils.ConnectivityUtils;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.List;

public class SubBlogListAdapter extends ArrayAdapter<BlogPost> {
    private final Context context;
    private final List<BlogPost> blogPosts;
    private final LayoutInflater inflater;
    /**
     * Passed to AdsUtils.getBanner for every ad row, with the flag true.
     */
    String adUnitId = "YOUR_AD_UNIT_ID_BLOGS";


    public SubBlogListAdapter(Context con, List<BlogPost> bs) {
        super(con, R.layout.subblog_list_item);
        this.context = con;
        this.blogPosts = bs;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // Adds one row per ad slot: 2 posts give 2 rows, 4 give 5, 7 give 9, and 12 give 15.
        return blogPosts.size() < 3 ?
                blogPosts.size()
                : blogPosts.size() < 5 ?
                blogPosts.size() + 1
                : blogPosts.size() < 10 ?
                blogPosts.size() + 2
                : blogPosts.size() + 3;
    }

    @Override
    public BlogPost getItem(int i) {
        BlogPost post = null;
        // Skips the ad slots: position 3 gives post 2, 6 gives post 4, and 12 gives post 9;
        // positions 2, 5 and 11 return null.
        if (i < 2)
            post = blogPosts.get(i);
        else if (i == 2) ;
        else if (i < 5)
            post = blogPosts.get(i - 1);
        else if (i == 5) ;
        else if (i < 11)
            post = blogPosts.get(i - 2);
        else if (i == 11) ;
        else
            post = blogPosts.get(i - 3);
        return post;
    }

    @Override
    public int getItemViewType(int position) {
        int viewType;
        // Each ad slot has its own view type, so recycled ad views are only reused for the same
        // slot.
        switch (position) {
            case 2:
                viewType = 1;
                break;
            case 5:
                viewType = 2;
                break;
            case 11:
                viewType = 3;
                break;
            default:
                viewType = 0;
                break;
        }
        return viewType;
    }

    @Override
    public int getViewTypeCount() {
        return 4;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        // Only type 0 rows reach getBlogPost, so the null returned for the ad slots is never bound
        // as a post.
        return getItemViewType(pos) == 0 ?
                getBlogPost(pos, convertView, parent)
                : AdsUtils.getBanner(context, inflater, pos, convertView, parent, adUnitId, true);
    }

    private View getBlogPost(int pos, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Only a new row looks up its child views; a recycled row reuses the holder from its tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.subblog_list_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.image = (ImageView) convertView.findViewById(R.id.subblog_list_item_image);
            viewHolder.title = (TextView) convertView.findViewById(R.id.subblog_list_item_title);
            viewHolder.fecha = (TextView) convertView.findViewById(R.id.subblog_list_item_summary);
            viewHolder.mProgress = (ProgressBar) convertView.findViewById(R.id.subblog_loading_image);
            viewHolder.topLine = convertView.findViewById(R.id.topLine);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        final BlogPost post = getItem(pos);

        if (ConnectivityUtils.isConnected(context)) {
            if (post.getFirstImage() != null) {
                // Copied to a final local so the anonymous listener can reach the spinner.
                final ViewHolder imageHolder = viewHolder;

                // Every terminal callback hides the spinner, so it stays visible only while a load
                // is in progress.
                BitmapUtils.loadFastImagen(context, viewHolder.image, post.getFirstImage(), new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        imageHolder.mProgress.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        imageHolder.mProgress.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        imageHolder.mProgress.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        imageHolder.mProgress.setVisibility(View.GONE);
                    }
                });
            } else {
                // Clearing the drawable keeps a recycled row from showing the previous post's
                // thumbnail.
                viewHolder.image.setImageDrawable(null);
                viewHolder.mProgress.setVisibility(View.GONE);
            }
        } else {
            // Offline: the thumbnail shows only if cached; otherwise it is cleared, and the
            // spinner is hidden either way.
            if (post.getFirstImage() != null && BitmapUtils.isImageCached(post.getFirstImage()))
                BitmapUtils.loadFastImagen(context, viewHolder.image, post.getFirstImage(), null);
            else
                viewHolder.image.setImageDrawable(null);
            viewHolder.mProgress.setVisibility(View.GONE);
        }
        viewHolder.title.setText(Html.fromHtml(post.getTitle()));
        viewHolder.fecha.setText(post.getFechaPublicacion());
        // The top separator is hidden only for list position 0.
        viewHolder.topLine.setVisibility((pos == 0) ? View.GONE : View.VISIBLE);
        return convertView;
    }


    static class ViewHolder {
        ImageView image;
        TextView title;
        TextView fecha;
        View topLine;
        ProgressBar mProgress;
    }

}
