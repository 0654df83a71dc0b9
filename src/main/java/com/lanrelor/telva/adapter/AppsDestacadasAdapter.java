/*
 * Binds a list of featured apps to rows that show an image, name, category, price and a
 * collapsible description, with at most one row selected at a time. Each position's description
 * height is measured once after its first layout and cached, and the expand animation uses that
 * height as its target. Tapping an unselected row collapses the description held in
 * lastRowExpanded, makes the tapped row the selected one and expands its description over 300 ms.
 * Tapping the selected row again opens the app's URL. Selection lives in the adapter, so getView
 * must reapply description visibility every time a recycled row is bound.
 */
package com.lanrelor.telva.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrelor.telva.R;
import com.lanrelor.telva.modelo.AppDestacada;
import com.lanrelor.telva.utils.BitmapUtils;
import com.tjerkw.slideexpandable.library.ExpandCollapseAnimation;

import java.util.List;

public class AppsDestacadasAdapter extends ArrayAdapter<AppDestacada> {

    /**
     * Description view of the expanded row, collapsed when another row is chosen; null once that
     * view has been rebound to a different position.
     */
    private View lastRowExpanded;
    /**
     * -1 means nothing is selected. No position matches it, so every row starts collapsed and
     * getPositionSelected reports -1 until the first tap.
     */
    private int positionSelected = -1;
    private Context context;
    private LayoutInflater inflater;
    private List<AppDestacada> appsDestacadas;
    /**
     * Measured description height per position; -1 from the lookup below means the position has
     * not been laid out yet.
     */
    private final SparseIntArray viewHeights = new SparseIntArray();

    /**
     * getCount and getItem read this list rather than the superclass's storage.
     */
    public AppsDestacadasAdapter(Context con, List<AppDestacada> appsDestacadas) {
        super(con, R.layout.app_destacada_row);
        this.context = con;
        this.appsDestacadas = appsDestacadas;
        inflater = LayoutInflater.from(context);
    }

    public int getPositionSelected() {
        return positionSelected;
    }

    @Override
    public int getCount() {

        return appsDestacadas.size();
    }

    @Override
    public AppDestacada getItem(int position) {
        return appsDestacadas.get(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        final ViewHolder viewHolder;

        if (view == null) {
            view = inflater.inflate(R.layout.app_destacada_row, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.ivImagen = (ImageView) view.findViewById(R.id.ivImagen);
            viewHolder.tvCategoria = (TextView) view.findViewById(R.id.tvCategoria);
            viewHolder.tvDescripcion = (TextView) view.findViewById(R.id.tvDescripcion);
            viewHolder.tvNombre = (TextView) view.findViewById(R.id.tvNombre);
            viewHolder.tvPrecio = (TextView) view.findViewById(R.id.tvPrecio);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        AppDestacada app = getItem(position);
        BitmapUtils.loadFastImagen(context, viewHolder.ivImagen, app.getImagen(), null);
        viewHolder.tvNombre.setText(app.getNombre());
        viewHolder.tvCategoria.setText(app.getCategoria());
        viewHolder.tvPrecio.setText(app.getPrecio());
        viewHolder.tvDescripcion.setText(app.getDescripcion());

        // For unmeasured positions the visibility choice waits until after layout, so the
        // description is laid out and its height can be recorded.
        int height = viewHeights.get(position, -1);

        if (height == -1) {
            viewHolder.tvDescripcion.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // removeOnGlobalLayoutListener exists only from API 16; older devices
                            // use the deprecated name.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                viewHolder.tvDescripcion.getViewTreeObserver()
                                        .removeOnGlobalLayoutListener(this);
                            } else {
                                viewHolder.tvDescripcion.getViewTreeObserver()
                                        .removeGlobalOnLayoutListener(this);
                            }
                            if (position == positionSelected) {
                                viewHolder.tvDescripcion.setVisibility(View.VISIBLE);
                            } else {
                                viewHolder.tvDescripcion.setVisibility(View.GONE);
                            }
                            viewHeights.put(position, viewHolder.tvDescripcion.getMeasuredHeight());
                        }
                    });
        } else {
            // Height already known, so visibility is applied at once.
            if (position == positionSelected) {
                viewHolder.tvDescripcion.setVisibility(View.VISIBLE);
            } else {
                viewHolder.tvDescripcion.setVisibility(View.GONE);
            }
        }
        // The click handler is rebound on every bind because it captures this position and holder.
        setAnimationListener(view, position, viewHolder);
        return view;
    }

    private void setAnimationListener(final View view, final int position,
                                      final ViewHolder viewHolder) {
        // Once the selected row is bound again, its description becomes the one to animate away on
        // the next selection; a recycled view that now shows another position is not.
        if (position == positionSelected) {
            lastRowExpanded = viewHolder.tvDescripcion;
        } else if (lastRowExpanded == viewHolder.tvDescripcion) {
            lastRowExpanded = null;
        }
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Second tap on the selected row: the stored URL is parsed and handed to whichever
                // activity handles ACTION_VIEW.
                if (position == positionSelected) {
                    String url = appsDestacadas.get(position).getUrl();
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } else {
                    // If this description is still animating, the click is postponed, and the
                    // listener replays it with performClick when the animation ends.
                    Animation currentDescripAnimation = viewHolder.tvDescripcion.getAnimation();

                    if (currentDescripAnimation != null && currentDescripAnimation.hasStarted()
                            && !currentDescripAnimation.hasEnded()) {
                        currentDescripAnimation.setAnimationListener(new Animation.AnimationListener() {

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                view.performClick();
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationStart(Animation animation) {
                            }
                        });
                        return;
                    }
                    viewHolder.tvDescripcion.setAnimation(null);
                    // Type 1 is used for the row being closed and type 0 below for the one being
                    // opened. Example: with row 5 selected, tapping row 2 collapses row 5's
                    // description and expands row 2's, both over 300 ms.
                    if (lastRowExpanded != null && positionSelected != position) {
                        Animation descripAnim = new ExpandCollapseAnimation(lastRowExpanded, 1);
                        descripAnim.setDuration(300);
                        lastRowExpanded.startAnimation(descripAnim);
                    }
                    // State is updated before the expand starts, so a rebind during the animation
                    // already treats this row as selected.
                    positionSelected = position;
                    lastRowExpanded = viewHolder.tvDescripcion;

                    ExpandCollapseAnimation descripAnim = new ExpandCollapseAnimation(
                            viewHolder.tvDescripcion, 0);
                    // SparseIntArray.get without a default returns 0, so a position never measured
                    // expands to zero height.
                    descripAnim.setmEndHeight(viewHeights.get(position));
                    descripAnim.setDuration(300);
                    viewHolder.tvDescripcion.startAnimation(descripAnim);
                }
            }
        });
    }

    class ViewHolder {

        ImageView ivImagen;
        TextView tvNombre;
        TextView tvCategoria;
        TextView tvPrecio;
        TextView tvDescripcion;
    }
}
