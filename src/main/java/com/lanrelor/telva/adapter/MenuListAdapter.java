/*
 * Renders the navigation menu, with one row per top-level MenuObject and its title upper-cased. A
 * row with no submenus is clickable itself and reports its item to IOnClickMenuItem. A row with
 * submenus instead fills its expandable LinearLayout with one child row per submenu. Each submenu
 * click first calls setChanged(true) on the IFragmentChangeable and then reports the submenu. Rows
 * are recycled through a ParentViewHolder kept in the view's tag.
 */
package com.lanrelor.telva.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrelor.telva.R;
import com.lanrelor.telva.interfaz.IFragmentChangeable;
import com.lanrelor.telva.interfaz.IOnClickMenuItem;
import com.lanrelor.telva.modelo.MenuObject;

import java.util.List;
import java.util.Locale;

public class MenuListAdapter extends ArrayAdapter<MenuObject> {
    private final List<MenuObject> listMenuObjects;
    private final LayoutInflater inflater;
    private final IOnClickMenuItem iOnClickMenuItem;
    private final IFragmentChangeable iFragmentChangeable;

    public MenuListAdapter(Context context, IOnClickMenuItem iOnClickMenuItem, List<MenuObject> menuObjects, IFragmentChangeable iFragmentChangeable) {
        // The same list goes to the superclass, so its count matches the list that getItem reads
        // directly.
        super(context, R.layout.menu_list_item_parent, R.id.menu_list_item_text, menuObjects);
        listMenuObjects = menuObjects;
        inflater = LayoutInflater.from(context);
        this.iOnClickMenuItem = iOnClickMenuItem;
        this.iFragmentChangeable = iFragmentChangeable;
    }

    @Override
    public MenuObject getItem(int position) {
        return listMenuObjects.get(position);
    }

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        View view = convertView;
        final ParentViewHolder parentViewHolder;

        // Only a freshly inflated row looks up its child views; a recycled row reuses the holder
        // from its tag.
        if (view == null) {
            view = inflater.inflate(R.layout.menu_list_item_parent, parent, false);
            parentViewHolder = new ParentViewHolder();
            parentViewHolder.textView = (TextView) view.findViewById(R.id.menu_list_item_text);
            parentViewHolder.expandable = (LinearLayout) view.findViewById(R.id.expandable);
            view.setTag(parentViewHolder);

        } else {
            parentViewHolder = (ParentViewHolder) view.getTag();
        }
        final MenuObject menuItem = getItem(pos);
        List<MenuObject> subItems = menuItem.getSubmenus();
        // Upper-casing uses the device's default locale, so the result can differ between locales.
        parentViewHolder.textView.setText(menuItem.getTitulo().toUpperCase(Locale.getDefault()));

        // Both a null and an empty submenu list make the row a leaf that is clicked directly.
        if (subItems == null || subItems.size() == 0) {
            parentViewHolder.textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The item is looked up again by position when clicked rather than when bound.
                    iOnClickMenuItem.onClickMenuItem(listMenuObjects.get(pos));
                }
            });
        } else {
            // Clearing first stops a recycled or rebound row from stacking a second copy of its
            // child rows.
            parentViewHolder.expandable.removeAllViews();
            for (final MenuObject subMenu : subItems) {
                // Each child is inflated against the list parent but not attached; addView below
                // places it in the row's container.
                final View child = inflater.inflate(R.layout.menu_list_item_child, parent, false);
                TextView textView = (TextView) child.findViewById(R.id.menu_list_text_view_child);
                textView.setText(subMenu.getTitulo().toUpperCase(Locale.getDefault()));
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The flag is set before the callback runs, so the handler already sees it
                        // set.
                        iFragmentChangeable.setChanged(true);
                        iOnClickMenuItem.onClickMenuItem(subMenu);
                    }
                });
                parentViewHolder.expandable.addView(child);
            }
        }
        return view;
    }

    class ParentViewHolder {
        TextView textView;
        LinearLayout expandable;
    }

}
