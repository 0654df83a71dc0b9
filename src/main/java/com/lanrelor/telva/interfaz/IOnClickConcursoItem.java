package com.lanrelor.telva.interfaz;

import com.lanrelor.telva.modelo.Concurso;

/**
 * Single-method callback; the clicked Concurso is passed as is.
 */
public interface IOnClickConcursoItem {

	//Click sobre un concurso
	void onClickConcursoItem(Concurso concurso);
	
}
