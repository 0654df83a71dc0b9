/*
 * Shows one gallery, either a grid of photo thumbnails or a single video preview, inside a support
 * Fragment. The host calls setArguments(Galeria) before the fragment is shown; that call copies
 * the gallery's fields and fixes tipoGaleria, and onSaveInstanceState and onCreate carry the same
 * fields across recreation. onCreateView branches on tipoGaleria. For photos, the list comes from
 * the GestorDB cache; if the cache is empty, the gallery XML is parsed on a background AsyncTask,
 * cached, and then laid out by pintarFotos. For video, it loads a thumbnail and forwards taps to
 * the host. Clicks reach the host activity through the listener interfaces captured in onAttach.
 */
package com.lanrelor.telva.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanrelor.telva.R;
import com.lanrelor.telva.database.GestorDB;
import com.lanrelor.telva.interfaz.IOnClickFotoItem;
import com.lanrelor.telva.interfaz.IOnClickVideoItem;
import com.lanrelor.telva.modelo.multimedia.Canal;
import com.lanrelor.telva.modelo.multimedia.Foto;
import com.lanrelor.telva.modelo.multimedia.Galeria;
import com.lanrelor.telva.modelo.multimedia.GaleriaFotos;
import com.lanrelor.telva.modelo.multimedia.GaleriaVideo;
import com.lanrelor.telva.parser.multimedia.LeerFotos;
import com.lanrelor.telva.utils.BitmapUtils;
import com.lanrelor.telva.utils.TrackingHelper;
import com.lanrelor.utils.logmanager.LogManager;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.List;

public class GalleryDetailFragment extends Fragment {

	/**
	 * Value from GaleriaFotos.getXml(), used both as the lookup argument for cached photos in
	 * GestorDB and as the input LeerFotos parses.
	 */
	private String xmlGaleria;
	private String urlVideo;
	private String textoGaleria;
	private String tituloGaleria;
	private String nombreCanal;
	private LinearLayout tablaImagenes;
	private LinearLayout layoutLoading;
	/**
	 * Photos on screen; filled from the database or replaced by the parser result, and passed
	 * whole to the photo click listener.
	 */
	private List<Foto> listaFotos;
	private String videoThumbnail;

	/**
	 * Holds GALERIA_FOTOS or GALERIA_VIDEO; stays 0 if setArguments got a Galeria of neither
	 * subtype, and then onCreateView builds neither branch.
	 */
	private int tipoGaleria;

	private final int GALERIA_FOTOS = 1;
	private final int GALERIA_VIDEO = 2;

	private GestorDB gestorDB;
	private IOnClickFotoItem iOnClickFotoItem;
	private IOnClickVideoItem iOnClickVideoItem;

	private LogManager logManager = new LogManager(GalleryDetailFragment.class.getName());

	/**
	 * Overload separate from Fragment.setArguments(Bundle), so the framework keeps none of these
	 * values; it must run before onCreateView, and onSaveInstanceState is what preserves them.
	 * Only the photo branch sets xmlGaleria, and only the video branch sets urlVideo and
	 * videoThumbnail.
	 */
	public void setArguments(Galeria galeria) {
		this.nombreCanal = galeria.getCategoria();
		this.tituloGaleria = galeria.getTitulo();
		this.textoGaleria = galeria.getTexto();
		if (galeria instanceof GaleriaFotos) {
			this.xmlGaleria = ((GaleriaFotos) galeria).getXml();
			this.tipoGaleria = GALERIA_FOTOS;
		} else if (galeria instanceof GaleriaVideo) {
			this.urlVideo = ((GaleriaVideo) galeria).getUrlVideo();
			this.videoThumbnail = galeria.getImagen();
			this.tipoGaleria = GALERIA_VIDEO;
		}
		logManager.wtf(galeria);
	}

	@Override
	public void onAttach(Activity activity) {
		// Each listener is kept only if the host implements that interface; otherwise the field
		// stays null.
		if (activity instanceof IOnClickFotoItem) {
			this.iOnClickFotoItem = (IOnClickFotoItem) activity;
		}
		if (activity instanceof IOnClickVideoItem){
			this.iOnClickVideoItem = (IOnClickVideoItem) activity;
		}
		super.onAttach(activity);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(Canal.class.getName(), this.nombreCanal);
		outState.putString("tituloGaleria", this.tituloGaleria);
		outState.putString("textoGaleria", this.textoGaleria);
		// Only the fields of the current kind are written; any tipoGaleria other than
		// GALERIA_FOTOS, including 0, saves the video fields.
		if (this.tipoGaleria == GALERIA_FOTOS) {
			outState.putString("xmlGaleria", this.xmlGaleria);
		} else {
			outState.putString("urlVideo", this.urlVideo);
			outState.putString("videoThumbnail", this.videoThumbnail);
		}
		outState.putInt("tipoGaleria", this.tipoGaleria);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.gestorDB = GestorDB.getInstance(getActivity());
		// Without saved state, the fields set by setArguments are left as they are. With saved
		// state, they are overwritten from the keys written in onSaveInstanceState, and
		// tipoGaleria is read first so the matching set of keys is restored.
		if (savedInstanceState != null) {
			this.nombreCanal = savedInstanceState.getString(Canal.class.getName());
			this.tituloGaleria = savedInstanceState.getString("tituloGaleria");
			this.textoGaleria = savedInstanceState.getString("textoGaleria");
			this.tipoGaleria = savedInstanceState.getInt("tipoGaleria");
			if (this.tipoGaleria == GALERIA_FOTOS) {
				this.xmlGaleria = savedInstanceState.getString("xmlGaleria");
			} else {
				this.urlVideo = savedInstanceState.getString("urlVideo");
				this.videoThumbnail = savedInstanceState.getString("videoThumbnail");
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View layout = inflater.inflate(R.layout.gallery_detail_fragment, container, false);

		TextView nombreGaleria = (TextView) layout.findViewById(R.id.nombre_galeria);
		nombreGaleria.setText(Html.fromHtml(tituloGaleria));

		tablaImagenes = (LinearLayout) layout.findViewById(R.id.table_galeria);

		if (this.tipoGaleria == GALERIA_FOTOS) {
			tablaImagenes.setVisibility(View.VISIBLE);
			layoutLoading = (LinearLayout) layout.findViewById(R.id.loading_gallery);
			// Extraigo la lista de fotos de la Base de Datos local
			listaFotos = gestorDB.getFotos(xmlGaleria);
			if (listaFotos.size() > 0) { // Si hay datos en la base de datos local los pinto
				pintarFotos(inflater);
			} else { // Sino las leo del XML de la galería y las guardo en base de datos local
				// Parsing runs off the UI thread. onPreExecute swaps the grid for the loading
				// view, and onPostExecute swaps them back after listaFotos has been replaced by
				// the parsed list.
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected void onPreExecute() {
						layoutLoading.setVisibility(View.VISIBLE);
						tablaImagenes.setVisibility(View.GONE);
					}
					@Override
					protected Void doInBackground(Void... params) {
						// Assigns the shared field on the background thread; it is read again only
						// in onPostExecute, which runs on the UI thread after this returns.
						listaFotos = LeerFotos.parseFotos(xmlGaleria);
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						// Drawn only while the fragment is still attached to its activity; saved either way.
						if (getActivity() != null) {
							tablaImagenes.setVisibility(View.VISIBLE);
							layoutLoading.setVisibility(View.GONE);
							pintarFotos(inflater);
						}
						gestorDB.insertFotos(listaFotos);

					}
				}.execute();
			}
		} else if (this.tipoGaleria == GALERIA_VIDEO) {
			// Video galleries hide the photo grid and show the text and a preview frame; the play
			// button stays hidden until the thumbnail has loaded.
			tablaImagenes.setVisibility(View.GONE);
			TextView textoGaleriaTextView = (TextView) layout.findViewById(R.id.texto_galeria);
			textoGaleriaTextView.setVisibility(View.VISIBLE);
			textoGaleriaTextView.setText(Html.fromHtml(this.textoGaleria));
			FrameLayout layoutVideoPreview = (FrameLayout) layout.findViewById(R.id.preview_video_gallery);
			layoutVideoPreview.setVisibility(View.VISIBLE);
			final ImageView videoPreview = (ImageView) layoutVideoPreview.findViewById(R.id.video_preview_image);
			final ProgressBar mProgress = (ProgressBar) layoutVideoPreview.findViewById(R.id.loading_image);
			final ImageView playButton = (ImageView) layoutVideoPreview.findViewById(R.id.video_play_button);


            // Applied only once the thumbnail has loaded, so the preview then spans the width,
            // centred, with 10-pixel side margins.
            final  FrameLayout.LayoutParams paramsVideo = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            paramsVideo.gravity = Gravity.CENTER;
            paramsVideo.setMargins(10,0,10,0);
			BitmapUtils.loadImagen(getActivity(), videoPreview, this.videoThumbnail,
					new ImageLoadingListener() {
						
						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}
						
						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							mProgress.setVisibility(View.GONE);
						}
						
						@Override
						public void onLoadingComplete(String imageUri, View view,
								Bitmap loadedImage) {
							mProgress.setVisibility(View.GONE);
							videoPreview.setLayoutParams(paramsVideo);
							// Drops the background the layout gave the view once the bitmap is in
							// place.
							videoPreview.setBackgroundResource(0);
							playButton.setVisibility(View.VISIBLE);
						}
						
						@Override
						public void onLoadingCancelled(String imageUri, View view) {
							mProgress.setVisibility(View.GONE);
							// A failed load only hides the spinner, while a cancelled one also
							// shows the broken-image drawable.
							videoPreview.setImageResource(R.drawable.broken_image);
						}
					});
			// Tapping the preview hands urlVideo to the host activity; the fragment does not play
			// the video itself.
			videoPreview.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					iOnClickVideoItem.onClickVideoItem(urlVideo);
					
				}
			});
		}

		return layout;
	}

	@Override
	public void onResume() {
		super.onResume();
		TrackingHelper.startActivity(getActivity());
		// GALERIA_FOTOS gives the photo label; every other type gets the video label.
		String tipo = this.tipoGaleria == GALERIA_FOTOS ? "Foto" : "V\u00eddeo";
		TrackingHelper.trackPantalla(getString(R.string.multimedia), tituloGaleria, System.currentTimeMillis(), "Portada", "detalle submenu", null, tipo);
	}

	@Override
	public void onPause() {
		// Tracking stops before the superclass pause, pairing with the start in onResume.
		TrackingHelper.stopActivity();
		super.onPause();
	}

	/**
	 * Builds the grid in rows of three inside tablaImagenes. Whenever i is a multiple of 3, the
	 * current row is appended and a fresh one started before the item is placed, so at i = 0 the
	 * first, still empty row goes in. Tracing 7 photos: an empty row is added at i = 0; photos 0
	 * to 2 fill a row added at i = 3; photos 3 to 5 fill a row added at i = 6; photo 6 is left for
	 * the check after the loop.
	 */
	private void pintarFotos(LayoutInflater inflater) {
		LinearLayout fila = new LinearLayout(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.bottomMargin = 5;
        params.topMargin = 5;
		fila.setGravity(Gravity.CENTER);
		fila.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < listaFotos.size(); i++) {
            // Copied into a final local so each click listener keeps its own position.
            final int index = i;
            if (i % 3 == 0) {
                tablaImagenes.addView(fila, params);
                fila = new LinearLayout(getActivity());
                fila.setGravity(Gravity.CENTER);
				fila.setOrientation(LinearLayout.HORIZONTAL);
            }
            // Inflated with a null parent, so the layout attributes on the item's root are not
            // applied when it joins the row.
            FrameLayout layoutImagen = (FrameLayout) inflater.inflate(R.layout.gallery_detail_item, null);
            final ImageView imagen = (ImageView) layoutImagen.findViewById(R.id.multimedia_gallery_thumbnail);
            final ProgressBar mProgress = (ProgressBar) layoutImagen.findViewById(R.id.loading_image);
			BitmapUtils.loadGalleryImage(getActivity(), imagen, listaFotos.get(i).getImagen(), new ImageLoadingListener() {
				
				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}
				
				@Override
				public void onLoadingFailed(String url, View view, FailReason reason) {
					mProgress.setVisibility(View.GONE);
				}
				
				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
					mProgress.setVisibility(View.GONE);
					imagen.setBackgroundResource(0);
				}
				
				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					mProgress.setVisibility(View.GONE);
					imagen.setImageResource(R.drawable.broken_image);
				}
			});
            fila.addView(layoutImagen);
            imagen.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
					// Hands the host the full list together with the tapped position and the
					// channel name.
					iOnClickFotoItem.onClickFotoItem(listaFotos, index, nombreCanal);
                }
            });
        }
        // Adds the last row, holding one, two or three photos; with no photos it is empty and
        // skipped. Unlike the rows added in the loop, it gets no margin params.
        if (fila.getChildCount() > 0) {
            tablaImagenes.addView(fila);
        }
    }
}
