/*
 * Binds settings rows by adding the switch, chevron, drawable icon and enabled look on top of
 * TableAdapter's binding. The enabled look comes from the handler's itemsEnabled flag, which
 * setSwitchChecked shares. Toggling the master row stores the value, flips that flag and rebinds
 * every row. Any other switch stores its value and updates only its own view.
 */
package com.lanmetra.thechurchapp.handlers.settings;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.lanmetra.thechurchapp.handlers.table.TableAdapter;
import com.lanmetra.thechurchapp.onenewman.R;
import com.lanmetra.util.ViewHelper;
import com.lanmetra.util.glide.GlideEntryPoint;

import java.util.List;

/**
 * The settings rows: a switch row shows its setting's value, a navigation row a chevron. While
 * the master notification switch is off, the other rows are disabled.
 */
public class SettingsAdapter<T> extends TableAdapter<T> {
    private final SettingsHandler handler;

    /**
     * The handler's tableRows are handed to the base adapter as a List<T> with an unchecked cast.
     */
    @SuppressWarnings("unchecked")
    public SettingsAdapter(Context context, View.OnClickListener onClickListener, int rowLayoutId, SettingsHandler handler) {
        // SettingsActivity shows the header in its collapsing toolbar, so the list doesn't.
        super(context, onClickListener, GlideEntryPoint.with(context), rowLayoutId, (List<T>) handler.tableRows,
                !(context instanceof SettingsActivity) ? handler.header : null);
        this.handler = handler;
    }

    /**
     * A row counts as master only when it has a setting whose feature type is MASTER.
     */
    private static boolean isMaster(SettingsRow row) {
        return row.setting != null && row.setting.featureType == Setting.FeatureType.MASTER;
    }

    @Override
    protected void bindItemView(int position, View view, T object) {
        super.bindItemView(position, view, object);
        if (!(object instanceof SettingsRow)) return;
        SettingsRow row = (SettingsRow) object;

        // A master row without its own name is labelled with the notifications string.
        if (row.getName() == null && isMaster(row)) {
            ViewHelper.setTextOrHideById(view, R.id.row_name, getContext().getString(R.string.settings_notifications), true);
        }
        CompoundButton toggle = (CompoundButton) view.findViewById(R.id.row_switch);
        // The switch appears only for SWITCH rows holding a BooleanSetting. A SWITCH row with
        // another setting type shows neither a switch nor a chevron.
        boolean isSwitch = row.style == SettingsRow.Style.SWITCH && row.setting instanceof BooleanSetting;
        ViewHelper.setVisible(toggle, isSwitch);
        if (isSwitch) toggle.setChecked(((BooleanSetting) row.setting).getBooleanValue());
        ViewHelper.setVisible(view.findViewById(R.id.row_chevron), row.style == SettingsRow.Style.NAVIGATION);

        ImageView icon = (ImageView) view.findViewById(R.id.row_icon);
        // The asset key names a drawable of this package. getIdentifier returns 0 when no such
        // drawable exists, and the icon is then hidden.
        int iconId = row.getAssetKey() != null
                ? getContext().getResources().getIdentifier(row.getAssetKey(), "drawable", getContext().getPackageName()) : 0;
        ViewHelper.setVisible(icon, iconId != 0);
        if (iconId != 0) icon.setImageResource(iconId);

        // The master row stays enabled so it can turn the others back on. Disabled rows are drawn
        // at half opacity.
        boolean enabled = handler.itemsEnabled || isMaster(row);
        view.setEnabled(enabled);
        view.setAlpha(enabled ? 1f : 0.5f);
    }

    /** Sets and stores the row's switch; the master switch enables or disables the other rows. */
    public void setSwitchChecked(View view, boolean checked) {
        // The view's tag must be a SettingsRow holding a BooleanSetting, or the casts throw.
        SettingsRow row = (SettingsRow) view.getTag();
        BooleanSetting setting = (BooleanSetting) row.setting;
        setting.setBooleanValue(checked);
        setting.saveValue();
        if (isMaster(row)) {
            handler.itemsEnabled = checked;
            // Rebinding every row applies the new enabled look, and it also re-checks the master
            // switch from its stored value.
            notifyDataSetChanged();
        } else {
            ((CompoundButton) view.findViewById(R.id.row_switch)).setChecked(checked);
        }
    }
}
