/*
 * Feeds a carousel ViewPager with one page per PublicationCarrusel in the list given at
 * construction. instantiateItem inflates a page, picks its image URL, and sets its HTML title. It
 * loads the image through BitmapUtils when online, or only from cache when offline. It wires image
 * clicks to the IOnClickPublicationItem callback and sets the arrow buttons, whose click listeners
 * are static fields of HomeFragment. destroyItem clears the page's image and removes the page. The
 * list is held by reference, so the page count follows its current size.
 */
package com.lanrelor.telva.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrelor.telva.R;
import com.lanrelor.telva.fragment.HomeFragment;
import com.lanrelor.telva.interfaz.IOnClickPublicationItem;
import com.lanrelor.telva.modelo.home.PublicationCarrusel;
import com.lanrelor.telva.utils.BitmapUtils;
import com.lanrelor.telva.utils.ConnectivityUtils;
import com.lanrelor.utils.logmanager.LogManager;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.List;

public class HomePagerAdapter extends PagerAdapter {
    private final LogManager logManager = new LogManager(HomePagerAdapter.class.getName());
    /**
     * Held by reference, not copied; getCount and the click callback both read this same list.
     */
    private final List<PublicationCarrusel> listaItemsPortada;
    private final Context context;
    private final LayoutInflater inflater;
    private final IOnClickPublicationItem iOnClickPublicationItem;

    public HomePagerAdapter(Context ctx, IOnClickPublicationItem iOnClickPublicationItem, List<PublicationCarrusel> pubs) {
        this.context = ctx;
        this.inflater = LayoutInflater.from(ctx);
        this.listaItemsPortada = pubs;
        this.iOnClickPublicationItem = iOnClickPublicationItem;
    }

    @Override
    public int getCount() {
        // An empty list yields no pages, so instantiateItem is never asked for a position.
        return listaItemsPortada.size();
    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast assumes the root of view_pager_item is a RelativeLayout; any other root would
        // throw ClassCastException here and in isViewFromObject.
        ImageView imagen = (ImageView) ((RelativeLayout) object).findViewById(R.id.view_pager_img);
        Drawable drawable = imagen.getDrawable();
        if (drawable != null) {
            ((BitmapDrawable) imagen.getDrawable()).getBitmap();
        }
        // Drops the image from the discarded page before the page leaves the container.
        imagen.setImageBitmap(null);
        container.removeView((RelativeLayout) object);
    }


    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity comparison works because instantiateItem returns the page view itself as the
        // key object.
        return view == (RelativeLayout) object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // Inflated with attachToRoot false because the page is added to the container explicitly
        // at the end.
        View v = inflater.inflate(R.layout.view_pager_item, container, false);
        TextView text = (TextView) v.findViewById(R.id.view_pager_text);
        final ImageView img = (ImageView) v.findViewById(R.id.view_pager_img);
        final ProgressBar mProgress = (ProgressBar) v.findViewById(R.id.home_pager_loading_image);

        try {
            String imagen;
            // An empty media URL falls back to the carousel image; a null media URL throws here
            // and is caught below, leaving the page without image, title or click handler.
            if (listaItemsPortada.get(position).getMediaUrlImagen().equals(""))
                imagen = listaItemsPortada.get(position).getImagenCarrusel();
            else
                imagen = listaItemsPortada.get(position).getMediaUrlImagen();

            // Online: every terminal listener callback hides the spinner, so it never stays
            // visible after a load ends.
            if (ConnectivityUtils.isConnected(context))
                BitmapUtils.loadImagen(context, img, imagen, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        // Clearing the background resource removes whatever placeholder background
                        // the layout gave the image.
                        img.setBackgroundResource(0);
                        mProgress.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingComplete(String url, View view, Bitmap bitmap) {
                        // The background is cleared only when a real URL loaded.
                        if (!url.equals("")) {
                            img.setBackgroundResource(0);
                        }
                        mProgress.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        // A cancelled load shows the broken_image drawable instead of leaving the
                        // view empty.
                        mProgress.setVisibility(View.GONE);
                        img.setImageResource(R.drawable.broken_image);
                    }
                });
            else {
                // Offline: the image is shown only if it is already cached, and the spinner is
                // hidden either way because no load will finish it.
                if (BitmapUtils.isImageCached(imagen))
                    BitmapUtils.loadImagen(context, img, imagen, null);
                mProgress.setVisibility(View.GONE);
            }
            text.setText(Html.fromHtml(listaItemsPortada.get(position).getTitle()));

            img.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The whole list and the page position go to the callback, together with the
                    // literal label "Portada".
                    iOnClickPublicationItem.onClickCarruselItem(listaItemsPortada, position, "Portada");
                }
            });
        } catch (Exception e) {
            // Any failure while binding is only logged, so the page is still given arrows and
            // added to the container.
            logManager.error(e.getMessage());

        }

        View arrowLeft = v.findViewById(R.id.view_pager_arrow_left);
        View arrowRight = v.findViewById(R.id.view_pager_arrow_right);

        // Every page shares the same two static listeners from HomeFragment.
        arrowLeft.setOnClickListener(HomeFragment.leftArrowPressedListener);
        arrowRight.setOnClickListener(HomeFragment.rightArrowPressedListener);

        // With three items, position 0 shows only the right arrow, position 1 shows both, and
        // position 2 shows only the left arrow; a single item hides both.
        if (listaItemsPortada.size() == 1) {
            arrowLeft.setVisibility(View.INVISIBLE);
            arrowRight.setVisibility(View.INVISIBLE);
        } else if (position == 0) {
            arrowLeft.setVisibility(View.INVISIBLE);
            arrowRight.setVisibility(View.VISIBLE);
        } else if (position == getCount() - 1) {
            arrowLeft.setVisibility(View.VISIBLE);
            arrowRight.setVisibility(View.INVISIBLE);
        } else {
            arrowLeft.setVisibility(View.VISIBLE);
            arrowRight.setVisibility(View.VISIBLE);
        }

        // The view returned here is also the key object that isViewFromObject and destroyItem
        // receive back.
        container.addView(v, 0);
        v.setTag(position);
        return v;

    }

}
