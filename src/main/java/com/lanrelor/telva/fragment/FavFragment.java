package com.lanrelor.telva.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrelor.telva.R;
import com.lanrelor.telva.TelvaApplication;
import com.lanrelor.telva.adapter.FavListAdapter;
import com.lanrelor.telva.database.GestorDB;
import com.lanrelor.telva.dialog.TelvaDialog;
import com.lanrelor.telva.interfaz.IHomeOptions;
import com.lanrelor.telva.interfaz.IOnClickFavItem;
import com.lanrelor.telva.modelo.Favorito;
import com.lanrelor.telva.utils.ConnectivityUtils;
import com.lanrelor.telva.utils.TrackingHelper;

import java.util.List;

/**
 * List of stored favourites whose header title is replaced by a floating copy once the list is
 * scrolled.
 */
public class FavFragment extends Fragment {

	private List<Favorito> listaFavoritos;
	private TextView fixedTitle, floatTitle;

	private String mTitle;

	private IOnClickFavItem iOnClickFavItem;
	private IHomeOptions iHomeOptions;

	private RelativeLayout content;
	private ListView listView;

	/**
	 * Negative means not yet captured. The first run of updateTopBarTask stores the header's
	 * starting y here.
	 */
	private float threshold = -0.5f;

	@Override
	public void onAttach(Activity activity) {
		if (activity instanceof IOnClickFavItem) {
			iOnClickFavItem = (IOnClickFavItem) activity;
		}
		if (activity instanceof IHomeOptions) {
			iHomeOptions = (IHomeOptions) activity;
		}
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mTitle = getString(R.string.favoritos);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The list has no detail options, unlike FavDetailFragment, which passes false.
		iHomeOptions.hideDetailOptionsButton(true);

		content = (RelativeLayout) inflater.inflate(R.layout.fav_fragment, container, false);
		// Inflated without a parent because it becomes the list header in initListView.
		fixedTitle = (TextView) inflater.inflate(R.layout.black_title, null);
		fixedTitle.setText(mTitle);

		TextView noFavsTextView = (TextView) content.findViewById(R.id.no_favs);

		initViews();

		GestorDB gestorDB = GestorDB.getInstance(getActivity());

		if (gestorDB.getAllFavorites().size() > 0) {
			noFavsTextView.setVisibility(View.GONE);

			listaFavoritos = gestorDB.getAllFavorites();

			setListeners(listView);
			initListView();

			// Favourites still list from the database when offline; the dialog only warns.
			if (!ConnectivityUtils.isConnected(getActivity())) {
				String message = getString(R.string.no_connection_text_favorites);
				TelvaDialog mDialog = new TelvaDialog(getActivity(), message, null);
				mDialog.show();
			}

			listView.requestLayout();
		} else {
			listView.setVisibility(View.GONE);
			noFavsTextView.setVisibility(View.VISIBLE);
		}

		// Posted so the header's window position is read after the first layout.
		Handler handler = new Handler();
		handler.post(updateTopBarTask);

		return content;
	}

	@Override
	public void onResume() {
		super.onResume();
		TrackingHelper.startActivity(getActivity());
		TrackingHelper.trackPantalla(getString(R.string.favoritos), null, System.currentTimeMillis(), "portada",
				"detalle menu", null, null);
	}

	@Override
	public void onPause() {
		TrackingHelper.stopActivity();
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	private void initViews() {
		floatTitle = (TextView) content.findViewById(R.id.fav_float_title);
		listView = (ListView) content.findViewById(R.id.fav_list);

		fixedTitle.setVisibility(View.GONE);
		floatTitle.setText(mTitle);
	}

	private void setListeners(ListView listView) {
		listView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Rechecks the title on every touch. Returning false lets the list still handle
				// the scroll.
				Handler handler = new Handler();
				handler.post(updateTopBarTask);
				return false;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// Position 0 is the header title
				if (pos >= 1) {
					// Shifted by one to skip the header row.
					iOnClickFavItem.onClickFavItem(listaFavoritos, pos - 1);
				}
			}
		});
	}

	private void initListView() {
		listView.addHeaderView(fixedTitle);

		TelvaApplication.listAdapter = new FavListAdapter(getActivity(), listaFavoritos);
		listView.setAdapter(TelvaApplication.listAdapter);

		// Shown only here, once it is the header; with no favourites it stays hidden.
		fixedTitle.setVisibility(View.VISIBLE);
	}

	// Shows the floating title once the list header has scrolled up to its initial position
	private final Runnable updateTopBarTask = new Runnable() {

		@Override
		public void run() {

			int[] location = new int[2];
			fixedTitle.getLocationInWindow(location);

			if (threshold < 0)
				threshold = location[1];

			// At or above its starting y, including on the first run, the float title shows; it
			// hides only while the header sits lower.
			if (location[1] <= threshold) {
				floatTitle.setVisibility(View.VISIBLE);
			} else {
				floatTitle.setVisibility(View.GONE);
			}
		}
	};
}
