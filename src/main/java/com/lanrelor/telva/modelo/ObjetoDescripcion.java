/*
 * Abstract base that marks every description block as both Parcelable and Serializable; it adds no
 * fields or methods of its own.
 */
package com.lanrelor.telva.modelo;

import android.os.Parcelable;

import java.io.Serializable;

/**
 * Common base of the description blocks (Texto, Enlace, Imagen, Video). Each subclass writes its
 * own fields and has its own CREATOR; Serializable lets GestorDB store the lists as blobs.
 */
public abstract class ObjetoDescripcion implements Parcelable, Serializable {

	private static final long serialVersionUID = -6349168270552419507L;
}
