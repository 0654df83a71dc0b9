/*
 * Declares only public string constants and no behavior, so that other classes share one spelling
 * for each key or label.
 */
package com.lanrelor.telva.utils;

public class Keys {

	/**
	 * The USUARIO and USER constants are different keys with different values, "usuario" and
	 * "user".
	 */
	public static final String PREF_PORTADA_DESCARGADA = "portada_descargada";
	public static final String PREF_USUARIO="usuario";
	public static final String PREF_USER="user";
	public static final String PREF_PASS="pass";
	public static final String HOME_BLOGS="blogs";
	public static final String HOME_CELEBRITIES="celebrities";
	public static final String HOME_ESTILO="estilo";
	public static final String HOME_BELLEZA="belleza";
	public static final String HOME_MODA="moda";
	public static final String HOME_COCINA="cocina";
	public static final String HOME_VIDEO="video";
	public static final String HOME_NOVIAS="novias";
	/**
	 * HOME_PORTADA and PORTADA hold the same value, "portada", so a string comparison cannot tell
	 * them apart.
	 */
	public static final String HOME_PORTADA="portada";
	public static final String PORTADA="portada";
	public static final String MENU="menu";
	public static final String INDEX="index";
	public static final String XML="xml";
	public static final String LISTA_FOTOS="listaFotos";
	public static final String BLOG1 = "blog1";
	public static final String BLOG2 = "blog2";
	public static final String BLOG3 = "blog3";
	public static final String COVER_PAGER = "coverPager";
	public static final String ITEMS_PAGER = "itemsPager";
	public static final String PUBLICATIONS = "publications";
	public static final String COD_CONCURSO = "cod_concurso";
	public static final String URL = "url";
	public static final String TITLE = "title";
	public static final String COVER_BLOGS = "coverBlogs";
	public static final String COVER_PUBS = "coverPubs";
	public static final String PREGUNTA = "pregunta";
	public static final String IMAGEN_PORTADA = "imagen_portada";
	/**
	 * VIDEO shares the value "video" with HOME_VIDEO.
	 */
	public static final String VIDEO = "video";
	public static final String TOTAL_CANALES="total_canales";
	public static final String CANAL="canal";
	/**
	 * The values of CATEGORIA and SUBCATEGORIA carry an "m" prefix that the constant names lack,
	 * so lookups must use the constants rather than the bare words.
	 */
	public static final String CATEGORIA="mCategoria";
	public static final String SUBCATEGORIA="mSubcategoria";
	public static final String IMAGEN="imagen";
	public static final String TITULO="titulo";
	public static final String GALERIA = "galeria";
	public static final String TOTAL_GALERIAS="total_galerias";
	public static final String VIDEO_HOME="videoHome";
	
	/**
	 * These hold capitalized section titles, one of them with spaces, unlike the lowercase HOME_
	 * keys above, so the two groups are not interchangeable.
	 */
	public static final String MODA = "Moda";
	public static final String COCINA = "Cocina";
	public static final String CELEBRITIES = "Celebrities";
	public static final String BELLEZA = "Belleza";
	public static final String ESTILO_DE_VIDA = "Estilo de Vida";
	public static final String NOVIAS = "Novias";

}
