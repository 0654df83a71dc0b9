/*
 * Immutable question-and-answer record: two lists of description items, consulta and respuesta,
 * plus a date string. It supports Java serialization and Android Parcel transfer, writing the two
 * lists and then the date, which the private Parcel constructor reads back in the same order.
 */
package com.lanrelor.telva.modelo;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Consulta implements Serializable, Parcelable {

	private static final long serialVersionUID = 8636836728883648900L;
	private final List<ObjetoDescripcion> consulta;
	private final List<ObjetoDescripcion> respuesta;
	private final String fecha;

	/**
	 * Lists are stored as given, so later changes by the caller show through the getters.
	 */
	public Consulta(List<ObjetoDescripcion> consulta, List<ObjetoDescripcion> respuesta, String fecha) {
		this.consulta = consulta;
		this.respuesta = respuesta;
		this.fecha = fecha;
	}

	public List<ObjetoDescripcion> getConsulta() {
		return consulta;
	}

	public List<ObjetoDescripcion> getRespuesta() {
		return respuesta;
	}

	public String getFecha() {
		return fecha;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeList(consulta);
		dest.writeList(respuesta);
		dest.writeString(fecha);
	}
	
	public static final Parcelable.Creator<Consulta> CREATOR
	    = new Parcelable.Creator<Consulta>() {
	        public Consulta createFromParcel(Parcel in) {
	            return new Consulta(in);
	        }
	
	        public Consulta[] newArray(int size) {
	            return new Consulta[size];
	        }
	};

	/**
	 * Each list is rebuilt as a new ArrayList filled by readList; swapping the two reads would
	 * exchange question and answer content.
	 */
	private Consulta(Parcel in) {
		consulta = new ArrayList<ObjetoDescripcion>();
		in.readList(consulta, ObjetoDescripcion.class.getClassLoader());
		respuesta = new ArrayList<ObjetoDescripcion>();
		in.readList(respuesta, ObjetoDescripcion.class.getClassLoader());
		fecha = in.readString();
	}
}
