package com.lanrelor.telva.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lanrelor.telva.R;
import com.lanrelor.telva.adapter.MenuListAdapter;
import com.lanrelor.telva.interfaz.IFragmentChangeable;
import com.lanrelor.telva.interfaz.IOnClickMenuItem;
import com.lanrelor.telva.modelo.MenuObject;
import com.lanrelor.utils.logmanager.LogManager;
import com.tjerkw.slideexpandable.library.SlideExpandableListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Clase que crea el menú lateral y notifica a la actividad
 * que usa este fragmento con el fin de colocar los submenús según proceda en
 * caso de tener submenú o para realizar la acción si el elemento clickado es de última instancia.
 *
 */
public class MenuFragment extends Fragment {

    /**
     * Logger class name
     */
    private final LogManager logManager = new LogManager(MenuFragment.class.getName());

    /**
     * Ítems del menú.
     */
    private List<MenuObject> menuItems;

    /**
     * Interfaz a la que llamar cuando pinchamos en un elemento de menú con submenú y se ha colapsado/expandido
     */
    private IFragmentChangeable iFragmentChangeable;

    /**
     * Interfaz a la que llamar cuando pinchamos un elemento de última instancia
     */
    private IOnClickMenuItem iOnClickMenuItem;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAttach(Activity activity) {
        // Each callback is optional: an activity that implements neither interface leaves the
        // fields null, and they are handed to the adapter as null.
        if(activity instanceof IOnClickMenuItem) {
            iOnClickMenuItem = (IOnClickMenuItem) activity;
        }

        if(activity instanceof IFragmentChangeable) {
            iFragmentChangeable = (IFragmentChangeable) activity;
        }
        super.onAttach(activity);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // putParcelableArrayList needs an ArrayList, while the field is typed as List, so the
        // items are copied into one.
        ArrayList<MenuObject> menuList = new ArrayList<>(menuItems);
        outState.putParcelableArrayList("menu", menuList);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.menu_list, container, false);
    }

    /**
     * Asigna la lista de objetos
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The arguments give the initial list. A saved state, when present, replaces it, so the
        // menu restored after recreation is the one that was saved.
        menuItems = getArguments().getParcelableArrayList("menu");

        // Si se está recreando, recuperamos los ítems del menú del estado anterior
        if(savedInstanceState != null && savedInstanceState.getParcelableArrayList("menu") != null) {
            menuItems = savedInstanceState.getParcelableArrayList("menu");
        }
        final MenuListAdapter rawAdapter = new MenuListAdapter(getActivity(), iOnClickMenuItem, menuItems, iFragmentChangeable);
        // The list is looked up in the activity's hierarchy rather than in the fragment's own
        // view. By onActivityCreated the view inflated in onCreateView is already attached. If the
        // id is not found, the menu stays without an adapter.
        final ListView menuListView = (ListView)getActivity().findViewById(R.id.menu_list);

        if(menuListView == null) {
            logManager.error("Menu list is null");
        } else {
            // These are the positions of leaf items, whose submenu list is null or empty. For
            // example, [A with 2 submenus, B empty, C null] gives [1, 2]. They are passed to the
            // expandable wrapper together with the text, expandable and arrow view ids.
            List<Integer> nonClickables = new ArrayList<>();

            for(int i=0; i<menuItems.size(); i++) {
                if(menuItems.get(i).getSubmenus() == null || menuItems.get(i).getSubmenus().size() == 0) {
                    nonClickables.add(i);
                }
            }

            menuListView.setAdapter(new SlideExpandableListAdapter(rawAdapter, R.id.menu_list_item_text, R.id.expandable, R.id.menu_list_arrow, nonClickables));
        }
    }
}
