/*
 * Shows a web page in a WebView, with a progress bar that is visible while a page loads. When the
 * view is built, the url comes from saved state first, then from an earlier setUrl call, then from
 * the "url" argument. setUrl on a live view loads the new page immediately.
 */
package com.lanrelor.telva.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.lanrelor.telva.R;
import com.lanrelor.utils.logmanager.LogManager;

/** Muestra una página web dentro de la aplicación. La url llega en el Bundle ("url") o con setUrl */
public class WebViewFragment extends Fragment {

	/** Referencia a gestor de logs */
	private final LogManager logManager = new LogManager(WebViewFragment.class.getName());
	/** Vista web */
	private WebView webView;
	/** Indicador de carga */
	private ProgressBar pbLoading;
	/** Url a mostrar */
	private String url;

	/** Carga una nueva url en el fragment ya visible */
	public void setUrl(String url) {
		// Before the view exists, or after onDestroyView has cleared webView, the url is only
		// stored. The next onCreateView then loads it, unless saved state supplies another url.
		this.url = url;
		if (webView != null) {
			pbLoading.setVisibility(View.VISIBLE);
			webView.loadUrl(url);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("url", url);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.webview_fragment, container, false);
		webView = (WebView) layout.findViewById(R.id.webview);
		pbLoading = (ProgressBar) layout.findViewById(R.id.pb_loading_web);

		// Una url puesta con setUrl tiene prioridad sobre la de los argumentos
		if (savedInstanceState != null) {
			// A restored url beats both other sources, so recreation reopens the last url that was
			// set.
			url = savedInstanceState.getString("url");
		} else if (url == null && getArguments() != null) {
			url = getArguments().getString("url");
		}

		// Las páginas de comentarios necesitan javascript
		webView.getSettings().setJavaScriptEnabled(true);
		// La navegación se queda dentro de la vista
		webView.setWebViewClient(new WebViewClient() {
			// The WebViewClient keeps link navigation inside this view. Its page callbacks drive
			// the progress bar, including for pages reached by tapping links.
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				pbLoading.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				pbLoading.setVisibility(View.GONE);
			}
		});

		logManager.info("Cargando " + url);
		webView.loadUrl(url);

		return layout;
	}

	@Override
	public void onDestroyView() {
		// Loading stops and the reference is cleared, which is why setUrl only stores the url once
		// the view is gone.
		webView.stopLoading();
		webView = null;
		super.onDestroyView();
	}
}
