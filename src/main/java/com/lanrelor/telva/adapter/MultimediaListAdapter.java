/*
 * Lists media channels, each with a horizontal pager of its galleries, and puts banner ad rows at
 * positions 2, 5 and 11. The constructor reads each channel's galleries from GestorDB into a map
 * keyed by channel name. It also records whether the gallery-parsing service was running at that
 * moment. getView sends channel rows to getCanal and ad rows to AdsUtils.getBanner. getCanal
 * either builds the gallery pager through setAdapter or shows a loading or "no galleries" message.
 * The page last selected in each row is kept in arrayIndices, so a rebound row returns to it.
 */
package com.lanrelor.telva.adapter;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrelor.telva.R;
import com.lanrelor.telva.database.GestorDB;
import com.lanrelor.telva.interfaz.IOnClickMultimediaItem;
import com.lanrelor.telva.modelo.multimedia.Canal;
import com.lanrelor.telva.modelo.multimedia.Galeria;
import com.lanrelor.telva.utils.AdsUtils;
import com.lanrelor.telva.utils.TelvaUtils;
import com.lanrelor.telva.view.CustomViewPager;

import java.util.HashMap;
import java.util.List;

public class MultimediaListAdapter extends ArrayAdapter<Canal> {
    private final Context context;
    private final List<Canal> listaCanales;
    private final IOnClickMultimediaItem iOnClickMultimediaItem;
    private final LayoutInflater inflater;
    /**
     * Passed unchanged to AdsUtils.getBanner for every ad row.
     */
    final String adUnitId = "YOUR_AD_UNIT_ID_MULTIMEDIA";
    /**
     * Maps a list position to the gallery page last selected in that row; onPageSelected writes it
     * and getCanal reads it.
     */
    private final SparseArray<Integer> arrayIndices;
    /**
     * Keyed by channel name, so channels that share a name share one entry; setGaleriasCanal can
     * swap the whole map.
     */
    private HashMap<String, List<Galeria>> galeriasCanal;
    /**
     * A snapshot taken at construction that is never refreshed, unlike the live check in getCanal.
     */
    private final boolean wasUpdating;

    public MultimediaListAdapter(Context context, List<Canal> canales, IOnClickMultimediaItem iOnClickMultimediaItem) {
        super(context, R.layout.canal_multimedia);
        this.wasUpdating = TelvaUtils.isParseGalleriesIntentServiceRunning(context);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.listaCanales = canales;
        this.iOnClickMultimediaItem = iOnClickMultimediaItem;
        arrayIndices = new SparseArray<>();
        galeriasCanal = new HashMap<>();
        // One database query per channel, run on the thread that builds the adapter.
        for (Canal canal : canales) {
            List<Galeria> galerias = GestorDB.getInstance(context).getGalerias(canal.getNombre());
            galeriasCanal.put(canal.getNombre(), galerias);
        }
    }

    public boolean wasUpdating() {
        return wasUpdating;
    }

    public HashMap<String, List<Galeria>> getGaleriasCanal() {
        return galeriasCanal;
    }

    public void setGaleriasCanal(HashMap<String, List<Galeria>> galerias) {
        galeriasCanal = galerias;
    }

    @Override
    public int getCount() {
        // Adds one row per ad slot: 2 channels give 2 rows, 4 give 5, 7 give 9, and 12 give 15.
        return listaCanales.size() < 3 ?
                listaCanales.size()
                : listaCanales.size() < 5 ?
                listaCanales.size() + 1
                : listaCanales.size() < 10 ?
                listaCanales.size() + 2
                : listaCanales.size() + 3;
    }

    @Override
    public Canal getItem(int i) {
        Canal canal = null;
        // Maps a list position to a channel by skipping the ad slots: position 4 gives channel 3,
        // 7 gives channel 5, and 12 gives channel 9. Positions 2, 5 and 11 match the empty
        // branches and return null.
        if (i < 2)
            canal = listaCanales.get(i);
        else if (i == 2) ;
        else if (i < 5)
            canal = listaCanales.get(i - 1);
        else if (i == 5) ;
        else if (i < 11)
            canal = listaCanales.get(i - 2);
        else if (i == 11) ;
        else
            canal = listaCanales.get(i - 3);
        return canal;
    }

    @Override
    public int getItemViewType(int position) {
        int viewType;
        // Each ad slot has its own view type, so recycled ad rows are only handed back to the same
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
        // Must exceed the largest type returned by getItemViewType, which is 3.
        return 4;
    }


    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        return getItemViewType(position) == 0 ?
                getCanal(position, view, viewGroup)
                : AdsUtils.getBanner(context, inflater, position, view, viewGroup, adUnitId, false);
    }

    private View getCanal(final int index, View view, ViewGroup viewGroup) {
        final ViewHolder viewHolder;
        if (view == null) {
            view = inflater.inflate(R.layout.canal_multimedia, viewGroup, false);
            viewHolder = new ViewHolder();
            viewHolder.nombreCanal = (TextView) view.findViewById(R.id.nombre_galeria);
            viewHolder.layoutGalerias = (RelativeLayout) view.findViewById(R.id.layout_view_pager);
            viewHolder.viewPager = (CustomViewPager) view.findViewById(R.id.pager_galerias);
            viewHolder.leftArrow = (LinearLayout) view.findViewById(R.id.multimedia_pager_arrow_left);
            viewHolder.rightArrow = (LinearLayout) view.findViewById(R.id.multimedia_pager_arrow_right);
            viewHolder.layoutLoading = (LinearLayout) view.findViewById(R.id.layout_parsing_gallery);
            viewHolder.mLoading = (ProgressBar) view.findViewById(R.id.pb_loading_galleries);
            viewHolder.textoLoading = (TextView) view.findViewById(R.id.tv_loading_galleries);
            view.setTag(viewHolder);
        } else
            viewHolder = (ViewHolder) view.getTag();


        final Canal canal = getItem(index);
        viewHolder.nombreCanal.setText(canal.getNombre());
        // Looks up galleries by channel name, so the channel must already have an entry in the
        // map.
        final List<Galeria> listaGalerias = galeriasCanal.get(canal.getNombre());
        if (listaGalerias.size() > 0) {
            viewHolder.layoutLoading.setVisibility(View.GONE);
            viewHolder.layoutGalerias.setVisibility(View.VISIBLE);
            setAdapter(listaGalerias, viewHolder.viewPager, viewHolder.leftArrow, viewHolder.rightArrow, index, viewHolder.layoutLoading, viewHolder.layoutGalerias, false);
            // setAdapter resets the pager to page 0, so the saved page is applied afterwards; a
            // row with no saved page stays at 0.
            int viewPagerCurrentItem = arrayIndices.get(index) != null ? arrayIndices.get(index) : 0;
            viewHolder.viewPager.setCurrentItem(viewPagerCurrentItem);
        } else {
            // Checked live on every bind: while the service runs the spinner stays up, otherwise
            // the row says there are no galleries.
            if (!TelvaUtils.isParseGalleriesIntentServiceRunning(context)) {
                viewHolder.mLoading.setVisibility(View.GONE);
                viewHolder.textoLoading.setText(context.getString(R.string.no_galleries));
            } else {
                viewHolder.mLoading.setVisibility(View.VISIBLE);
                viewHolder.textoLoading.setText(context.getString(R.string.procesando_galeria));
            }
            viewHolder.layoutGalerias.setVisibility(View.GONE);
            viewHolder.layoutLoading.setVisibility(View.VISIBLE);
        }
        return view;
    }

    /**
     * Switches a row to the "no galleries" message: a visible gallery pager fades out while the
     * message fades in; otherwise the message area is faded with its spinner hidden and its text
     * replaced.
     */
    public void setNoGalleriesText(RelativeLayout layoutGalerias, LinearLayout
            layoutLoading) {
        // Fade-in lasts 500 ms and fade-out 300 ms, the same values setAdapter uses.
        Animation animation = new AlphaAnimation(0f, 1f);
        animation.setDuration(500);
        Animation hideAnimation = new AlphaAnimation(1f, 0f);
        hideAnimation.setDuration(300);

        if (layoutGalerias.getVisibility() == View.VISIBLE) {
            layoutLoading.findViewById(R.id.pb_loading_galleries).setVisibility(View.GONE);
            ((TextView) layoutLoading.findViewById(R.id.tv_loading_galleries)).setText(context.getString(R.string.no_galleries));
            layoutGalerias.startAnimation(hideAnimation);
            layoutGalerias.setVisibility(View.GONE);
            layoutLoading.setVisibility(View.VISIBLE);
            layoutLoading.startAnimation(animation);
        } else {
            layoutLoading.startAnimation(hideAnimation);
            layoutLoading.findViewById(R.id.pb_loading_galleries).setVisibility(View.GONE);
            ((TextView) layoutLoading.findViewById(R.id.tv_loading_galleries)).setText(context.getString(R.string.no_galleries));
            layoutLoading.startAnimation(animation);
        }
    }

    /**
     * Builds a new GalleryPagerAdapter on every call, so each rebind replaces the pager's adapter;
     * flipper true fades between the loading and gallery layouts instead of switching at once.
     */
    public void setAdapter(final List<Galeria> listaGalerias, final ViewPager viewPager, final LinearLayout leftArrow, final LinearLayout rightArrow, final int index, View layoutLoading, View layoutGalerias, boolean flipper) {
        if (flipper) {
            Animation animation = new AlphaAnimation(0f, 1f);
            animation.setDuration(500);
            Animation hideAnimation = new AlphaAnimation(1f, 0f);
            hideAnimation.setDuration(300);
            layoutLoading.startAnimation(hideAnimation);
            layoutLoading.setVisibility(View.GONE);
            layoutGalerias.setVisibility(View.VISIBLE);
            layoutGalerias.startAnimation(animation);
        } else {
            layoutLoading.setVisibility(View.GONE);
            layoutGalerias.setVisibility(View.VISIBLE);
        }
        GalleryPagerAdapter adapter = new GalleryPagerAdapter(context, listaGalerias, iOnClickMultimediaItem);
        viewPager.setAdapter(adapter);
        // The pager always starts at page 0, which is why the left arrow is hidden just below.
        viewPager.setCurrentItem(0);
        viewPager.invalidate();
        leftArrow.setVisibility(View.GONE);
        // Si hay mas de dos galerias mostramos la flecha derecha. Para que no se muestre si solo hay dos
        if (listaGalerias.size() > 2) rightArrow.setVisibility(View.VISIBLE);
        else rightArrow.setVisibility(View.GONE);
        leftArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list must be non-empty, since an empty one would divide by zero; getCanal
                // only calls setAdapter with galleries present. With 5 galleries, page 0 wraps
                // back to page 4.
                int pos = viewPager.getCurrentItem();
                pos = (pos + listaGalerias.size() - 1) % listaGalerias.size();
                viewPager.setCurrentItem(pos, true);
            }
        });

        rightArrow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int pos = viewPager.getCurrentItem();
                // With 5 galleries, page 4 wraps forward to page 0.
                pos = (pos + 1) % listaGalerias.size();
                viewPager.setCurrentItem(pos, true);
            }
        });
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The right arrow hides at half the list size: with 6 galleries at page 2 and with
                // 5 galleries also at page 2. With one gallery the threshold is 0, so the first
                // branch wins.
                if (position == 0) {
                    leftArrow.setVisibility(View.GONE);
                    rightArrow.setVisibility(View.VISIBLE);
                } else if (position == (listaGalerias.size() % 2 == 0
                        ? listaGalerias.size() / 2 - 1
                        : listaGalerias.size() / 2)) {
                    leftArrow.setVisibility(View.VISIBLE);
                    rightArrow.setVisibility(View.GONE);
                } else {
                    leftArrow.setVisibility(View.VISIBLE);
                    rightArrow.setVisibility(View.VISIBLE);
                }
                // Saves the page under the row's list position, so getCanal can restore it when
                // the row is rebound.
                arrayIndices.put(index, position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }


    static class ViewHolder {
        TextView nombreCanal;
        TextView textoLoading;
        RelativeLayout layoutGalerias;
        LinearLayout layoutLoading;
        LinearLayout leftArrow;
        LinearLayout rightArrow;
        CustomViewPager viewPager;
        ProgressBar mLoading;
    }
}
