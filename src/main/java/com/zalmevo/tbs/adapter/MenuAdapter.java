/*
 * Drawer-style menu list built from MenuItem entries with three row kinds: section headers,
 * clickable menu rows and spacer gaps. getItemViewType maps the item type to 0, 1 or 2, and
 * onCreateViewHolder inflates the matching layout. Menu rows call the item's MenuListener, and
 * NORMAL_RIGHT rows also show FM and TV sub-buttons. Those buttons report a MainPagerAdapter page
 * only when the listener is a SubMenuListener.
 */
package com.zalmevo.tbs.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.permission.MenuItem;
import com.zalmevo.tbs.permission.MenuItemType;

import java.util.ArrayList;
import java.util.List;

public class MenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * addMenu and clearMenus do not notify, so callers must refresh the RecyclerView after
     * changing the list.
     */
    private final List<MenuItem> menus = new ArrayList<>();

    public void addMenu(MenuItem menu) {
        menus.add(menu);
    }

    public void clearMenus() {
        menus.clear();
    }

    @Override
    public int getItemCount() {
        return menus.size();
    }

    /**
     * These numbers must match the cases in onCreateViewHolder: SECTION is 0, NORMAL and
     * NORMAL_RIGHT are 1, and every other type is a gap row.
     */
    @Override
    public int getItemViewType(int position) {
        MenuItem menu = menus.get(position);
        switch (menu.type) {
            case SECTION:
                return 0;
            case NORMAL:
            case NORMAL_RIGHT:
                return 1;

            default:
                return 2;
        }
    }

    public class SectionViewHolder extends RecyclerView.ViewHolder {

        SectionViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * The layout root must be a TextView. iconRes is used as the header background here, not
         * as an icon.
         */
        void bind(MenuItem menuItem) {
            TextView titleView = (TextView) itemView;
            titleView.setText(menuItem.titleRes);
            titleView.setBackgroundResource(menuItem.iconRes);
        }

    }

    public class MenuViewHolder extends RecyclerView.ViewHolder {

        private ImageView iconView;
        private TextView titleView;
        private View subFmButton;
        private View subTvButton;

        MenuViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.img_menu_icon);
            titleView = itemView.findViewById(R.id.tv_menu_title);
            subFmButton = itemView.findViewById(R.id.img_btn_sub_fm);
            subTvButton = itemView.findViewById(R.id.img_btn_sub_tv);
        }

        void bind(MenuItem menuItem) {
            iconView.setImageResource(menuItem.iconRes);
            titleView.setText(menuItem.titleRes);
            // The FM and TV sub-buttons appear only on NORMAL_RIGHT rows and are hidden on NORMAL
            // rows.
            int visibility = (menuItem.type == MenuItemType.NORMAL_RIGHT) ? View.VISIBLE : View.GONE;
            subFmButton.setVisibility(visibility);
            subTvButton.setVisibility(visibility);

            itemView.setOnClickListener(v -> {
                if (menuItem.actionListener != null) {
                    menuItem.actionListener.onMenuClicked();
                }
            });
            // Sub-buttons act only when the listener implements SubMenuListener, and pass PAGE_FM
            // (0) or PAGE_TV (1).
            subFmButton.setOnClickListener(v -> {
                if (menuItem.actionListener instanceof SubMenuListener) {
                    ((SubMenuListener) menuItem.actionListener).onSubMenuClicked(MainPagerAdapter.PAGE_FM);
                }
            });
            subTvButton.setOnClickListener(v -> {
                if (menuItem.actionListener instanceof SubMenuListener) {
                    ((SubMenuListener) menuItem.actionListener).onSubMenuClicked(MainPagerAdapter.PAGE_TV);
                }
            });
        }

    }

    public class GapViewHolder extends RecyclerView.ViewHolder {

        GapViewHolder(View itemView) {
            super(itemView);
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof SectionViewHolder) {
            MenuItem menuItem = menus.get(position);
            ((SectionViewHolder) holder).bind(menuItem);
        } else if (holder instanceof MenuViewHolder) {
            MenuItem menuItem = menus.get(position);
            ((MenuViewHolder) holder).bind(menuItem);
            // This runs after bind and replaces the row listener bind set, with the same
            // null-checked dispatch.
            holder.itemView.setOnClickListener(v -> {
                if (menuItem.actionListener != null) {
                    menuItem.actionListener.onMenuClicked();
                }
            });
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // viewType 0 gives a section header, 1 a menu row, and any other value falls through to
        // the gap layout.
        switch (viewType) {
            case 0:
                itemView = inflater.inflate(R.layout.item_menu_section, parent, false);
                return new SectionViewHolder(itemView);
            case 1:
                itemView = inflater.inflate(R.layout.item_menu_normal, parent, false);
                return new MenuViewHolder(itemView);
        }
        itemView = inflater.inflate(R.layout.item_menu_gap, parent, false);
        return new GapViewHolder(itemView);
    }

    public interface MenuListener {
        void onMenuClicked();
    }

    /**
     * Adds a second callback that receives the page chosen through a row's FM or TV button.
     */
    public interface SubMenuListener extends MenuListener {

        @Override
        void onMenuClicked();

        void onSubMenuClicked(int type);

    }

}
