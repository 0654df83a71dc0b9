/*
 * Shows consultations as chat-style rows, with even positions on the left bubble background and
 * odd ones on the right. Each row shows the date and the question text, assembled from its
 * description pieces and rendered as HTML.
 */
package com.lanrelor.telva.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanrelor.telva.R;
import com.lanrelor.telva.modelo.Consulta;
import com.lanrelor.telva.modelo.Enlace;
import com.lanrelor.telva.modelo.ObjetoDescripcion;
import com.lanrelor.telva.modelo.Texto;

import java.util.List;

public class ConsultorioListAdapter extends ArrayAdapter<Consulta> {

    private final LayoutInflater inflater;
    private final List<Consulta> listaConsultas;

    static class ViewHolder {
        TextView fecha;
        TextView texto;
    }

    public ConsultorioListAdapter(Context context, List<Consulta> lista) {
        super(context, R.id.texto_consulta);
        this.listaConsultas = lista;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return listaConsultas.size();
    }

    @Override
    public Consulta getItem(int position) {
        return listaConsultas.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.consultorio_list_item, null);
            holder = new ViewHolder();
            holder.fecha = (TextView) convertView.findViewById(R.id.fecha_consulta);
            holder.texto = (TextView) convertView.findViewById(R.id.texto_consulta);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Set on every bind because a recycled view may come from a row of the other parity; for
        // example, position 0 gets the left bubble and position 3 the right.
        if(position%2 == 0){
            convertView.setBackgroundResource(R.drawable.bocadillo_izq_grande);
        }else {
            convertView.setBackgroundResource(R.drawable.bocadillo_drc_grande);
        }

        holder.fecha.setText(getItem(position).getFecha());
        List<ObjetoDescripcion> pregunta = getItem(position).getConsulta();

        // Only Texto and Enlace pieces contribute, both through getTexto and concatenated in
        // order. Other kinds are skipped, and an empty list yields empty row text.
        String consulta = "";
        for (ObjetoDescripcion objetoDescripcion : pregunta) {
            if (objetoDescripcion instanceof Texto) {
                consulta+= ((Texto) objetoDescripcion).getTexto();
            } else if (objetoDescripcion instanceof Enlace) {
                consulta+= ((Enlace) objetoDescripcion).getTexto();
            }
        }

        // Html.fromHtml renders any markup carried inside the concatenated pieces.
        holder.texto.setText(Html.fromHtml(consulta));


        return convertView;
    }
}
