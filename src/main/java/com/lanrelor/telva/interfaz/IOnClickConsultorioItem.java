package com.lanrelor.telva.interfaz;

import com.lanrelor.telva.modelo.Consulta;

/**
 * Single-method callback; the clicked Consulta is passed as is.
 */
public interface IOnClickConsultorioItem {

	//Click sobre una consulta
	void onClickConsultorioItem(Consulta consulta);
	
}
