/*
 * Shows one consultation: a question block with the date in italics followed by bold text and link
 * parts, and an answer block with plain text and link parts. The Consulta is handed in through
 * setArguments(Consulta) before display. It is kept across recreation through the instance state,
 * and the fragment leaves the back stack when none is available. Link taps in either block are
 * forwarded to the host activity's link callback and tracked.
 */
package com.lanrelor.telva.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanrelor.telva.MainActivity;
import com.lanrelor.telva.R;
import com.lanrelor.telva.interfaz.IOnClickLinkItem;
import com.lanrelor.telva.modelo.Consulta;
import com.lanrelor.telva.modelo.Enlace;
import com.lanrelor.telva.modelo.ObjetoDescripcion;
import com.lanrelor.telva.modelo.Texto;
import com.lanrelor.telva.utils.TextUtils;
import com.lanrelor.telva.utils.TrackingHelper;

import java.util.List;

public class ConsultorioDetailFragment extends Fragment {

	private Consulta consulta;
	private IOnClickLinkItem iOnClickLinkItem;

	@Override
	public void onAttach(Activity activity) {
		if (activity instanceof IOnClickLinkItem) {
			iOnClickLinkItem = (IOnClickLinkItem) activity;
		}
		super.onAttach(activity);
	}

	/**
	 * Overloads the framework's setArguments(Bundle). The object is held only in this field, which
	 * is why onSaveInstanceState stores it explicitly.
	 */
	public void setArguments(Consulta consulta) {
		this.consulta = consulta;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(Consulta.class.getName(), consulta);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// A restored copy takes precedence over anything set before recreation.
			consulta = savedInstanceState.getParcelable(Consulta.class
					.getName());
		}
		if (consulta == null) {
			// Without a Consulta there is nothing to show, so the fragment removes itself;
			// onCreateView then returns no view.
			getActivity().getSupportFragmentManager().popBackStack();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Still called after onCreate pops a fragment without a Consulta; it then has no view.
		if (consulta == null) {
			return null;
		}
		((MainActivity) getActivity()).showWriteConsultButton(true);
		View view = inflater.inflate(R.layout.consultorio_detail_fragment,
				container, false);
		TextView tvPregunta = (TextView) view
				.findViewById(R.id.pregunta_consulta);
		// Auto-linking plus LinkMovementMethod lets links in the text respond to taps instead of
		// only being drawn. The custom link color is set only on the question.
		tvPregunta.setAutoLinkMask(Linkify.ALL);
		tvPregunta.setLinksClickable(true);
		tvPregunta.setMovementMethod(LinkMovementMethod.getInstance());
		tvPregunta.setLinkTextColor(getResources().getColor(R.color.light_blue));
		TextView tvRespuesta = (TextView) view
				.findViewById(R.id.respuesta_consulta);
		tvRespuesta.setAutoLinkMask(Linkify.ALL);
		tvRespuesta.setLinksClickable(true);
		tvRespuesta.setMovementMethod(LinkMovementMethod.getInstance());
		// The date goes first on its own, followed by a blank line, before the question parts are
		// appended.
		SpannableString fecha = new SpannableString(consulta.getFecha());
		fecha.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), 0,
				fecha.length(), 0);
		tvPregunta.append(fecha);
		tvPregunta.append("\n\n");

		List<ObjetoDescripcion> pregunta = consulta.getConsulta();
		for (ObjetoDescripcion objetoDescripcion : pregunta) {
			if (objetoDescripcion instanceof Texto) {
				SpannableString texto = new SpannableString(
						((Texto) objetoDescripcion).getTexto());
				texto.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0,
						((Texto) objetoDescripcion).getTexto().length(), 0);
				tvPregunta.append(texto);
			} else if (objetoDescripcion instanceof Enlace) {
				final String enlace = ((Enlace) objetoDescripcion).getUrl();
				// In the question, the link shows its URL, parsed as HTML. The bold span length is
				// taken from that same parsed text so it covers exactly what is shown.
				SpannableString span = TextUtils.makeLinkSpan(
						Html.fromHtml(enlace), new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								iOnClickLinkItem.onClickLinkItem(enlace);
								TrackingHelper.tracklink(enlace, TrackingHelper.LINK_TYPE.LINK_TYPE_CUSTOM, null);
							}
						});
				span.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0,
						Html.fromHtml(enlace).length(), 0);
				tvPregunta.append(span);
			}
		}

		List<ObjetoDescripcion> respuesta = consulta.getRespuesta();
		for (ObjetoDescripcion objetoDescripcion : respuesta) {
			if (objetoDescripcion instanceof Texto) {
				// Answer text is appended without spans, unlike the bold question text.
				tvRespuesta.append(((Texto) objetoDescripcion).getTexto());
			} else if (objetoDescripcion instanceof Enlace) {
				final String enlace = ((Enlace) objetoDescripcion).getUrl();
				// In the answer, the link shows its own text, not its URL, but a tap still passes
				// the URL to the callback.
				SpannableString span = TextUtils.makeLinkSpan(
						Html.fromHtml(((Enlace) objetoDescripcion).getTexto()),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								iOnClickLinkItem.onClickLinkItem(enlace);
								TrackingHelper.tracklink(enlace, TrackingHelper.LINK_TYPE.LINK_TYPE_CUSTOM, null);
							}
						});
				tvRespuesta.append(span);
			}
		}

		return view;
	}

}
