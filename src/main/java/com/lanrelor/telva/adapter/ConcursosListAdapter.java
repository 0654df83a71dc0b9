/*
 * Binds contests to rows with an image, a loading spinner, the date and the HTML-rendered title.
 * Connectivity decides at each bind how the image is shown. Online, it is fetched through
 * BitmapUtils with a listener driving the spinner. Offline, it is shown only if already cached.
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
import com.lanrelor.telva.modelo.Concurso;
import com.lanrelor.telva.utils.BitmapUtils;
import com.lanrelor.telva.utils.ConnectivityUtils;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.List;

public class ConcursosListAdapter extends ArrayAdapter<Concurso> {

    private final List<Concurso> concursos;
    private final Context context;
    private final LayoutInflater inflater;

    static class ViewHolder {
        ImageView imagen;
        TextView fecha;
        TextView titulo;
        ProgressBar progressBar;
    }

    public ConcursosListAdapter(Context context, List<Concurso> listaConcursos) {
        super(context, R.id.concurso_list_item_title);
        // getCount and getItem read this list rather than the superclass's storage.
        this.concursos = listaConcursos;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return concursos.size();
    }

    @Override
    public Concurso getItem(int position) {
        return concursos.get(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.concursos_list_item, null);
            holder = new ViewHolder();
            holder.imagen = (ImageView) convertView.findViewById(R.id.concurso_list_item_image);
            holder.fecha = (TextView) convertView.findViewById(R.id.concurso_list_item_fecha);
            holder.titulo = (TextView) convertView.findViewById(R.id.concurso_list_item_title);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.concurso_loading_image);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Because the check runs per bind, rows bound after the network is lost take the offline
        // path.
        if (ConnectivityUtils.isConnected(context)) {

            BitmapUtils.loadFastImagen(context, holder.imagen, getItem(position).getImagen().getSrc(), new ImageLoadingListener() {
                // The spinner is visible from the start of the load and hidden on failure,
                // completion and cancellation alike.
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    holder.progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    holder.progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                    holder.progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    holder.progressBar.setVisibility(View.GONE);
                }
            });

        } else {
            // A cached image is drawn without a listener. Otherwise the drawable is cleared so a
            // recycled row does not keep another contest's image.
            if (BitmapUtils.isImageCached(getItem(position).getImagen().getSrc())) {
                BitmapUtils.loadFastImagen(context, holder.imagen, getItem(position).getImagen().getSrc(), null);
            } else {
                holder.imagen.setImageDrawable(null);
            }
            // Nothing loads offline, so the spinner stays hidden.
            holder.progressBar.setVisibility(View.GONE);
        }

        // The date is set as plain text, while the title goes through Html.fromHtml.
        holder.fecha.setText(getItem(position).getFecha());
        holder.titulo.setText(Html.fromHtml(getItem(position).getTitle()));

        return convertView;

    }
}
