/*
 * Groups image filters from three factories into three named effect categories and converts
 * between a chosen filter and its stored FilterData. The constructor fills keys, names and items
 * in step and stamps every kept filter with its category key. getEffectName, indexOfEffect and
 * findEffect all depend on a filter's category matching one of those keys. setEffect writes a
 * "category.name" string plus serialized parameter values, and findEffect looks up that same
 * string and restores the values into the matching filter.
 */
package app.activity;

import android.content.Context;

import java.util.ArrayList;

import base.settings.SettingsStore.FilterValues;
import app.drawing.BitmapEffect;
import app.drawing.FilterData;
import app.filter.FilterParameter;
import app.filter.ImageFilter;
import app.res.LocaleManager;

public class EffectFilterModel extends BitmapEffect {
    /**
     * Number of categories filled so far. While the constructor runs it is also the index of the
     * category being built, and it ends at 3.
     */
    private int count = 0;
    private String keys[] = new String[3];
    private String names[] = new String[3];
    private ArrayList<ImageFilter> items = new ArrayList<>();

    public EffectFilterModel(Context context) {
        this.keys[this.count] = "Filter.Effect";
        this.names[this.count] = LocaleManager.getString2(context, 454);
        for (ImageFilter filter : app.filter.color.FilterFactory.createFilters(context)) {
            // Only filters that are not internal and have the 0x800 flag bit set are offered. All
            // other filters from the factory are dropped.
            if (!filter.isInternal() && (filter.getFlags() & 0x800) != 0) {
                filter.setCategory(this.keys[this.count]);
                this.items.add(filter);
            }
        }
        this.count++;

        this.keys[this.count] = "Filter.Effect2";
        this.names[this.count] = LocaleManager.getString2(context, 455);
        for (ImageFilter filter : app.effect.transform.FilterFactory.createFilters(context)) {
            if (!filter.isInternal() && (filter.getFlags() & 0x800) != 0) {
                filter.setCategory(this.keys[this.count]);
                this.items.add(filter);
            }
        }
        this.count++;

        this.keys[this.count] = "Filter.Frame";
        this.names[this.count] = LocaleManager.getString2(context, 456);
        for (ImageFilter filter : app.effect.overlay.FilterFactory.createFilters(context)) {
            if (!filter.isInternal() && (filter.getFlags() & 0x800) != 0) {
                filter.setCategory(this.keys[this.count]);
                this.items.add(filter);
            }
        }
        this.count++;
    }

    @Override
    public String getEffectName(int index) {
        if (index >= 0 && index < this.count) {
            return this.names[index];
        }
        // An index outside 0 to count-1 returns a placeholder instead of throwing.
        return "???";
    }

    @Override
    public String[] getEffectNames() {
        return this.names;
    }

    @Override
    public String getEffectLabel(ImageFilter filter) {
        return filter != null ? filter.getCategory() : null;
    }

    @Override
    public ArrayList<ImageFilter> getEffects() {
        return this.items;
    }

    @Override
    public int indexOfEffect(ImageFilter filter) {
        for (int i = 0; i < this.count; i++) {
            if (this.keys[i].equals(filter.getCategory())) {
                return i;
            }
        }
        // A filter whose category matches no key falls back to index 0 rather than a not-found
        // value.
        return 0;
    }

    @Override
    public ImageFilter findEffect(FilterData effect) {
        if (effect != null && effect.isValid()) {
            String name = effect.getName();
            for (ImageFilter filter : this.items) {
                // The stored name must equal category, a dot and the filter name; for example,
                // category "Filter.Frame" and a filter named X give "Filter.Frame.X".
                if (name.equals(filter.getCategory() + "." + filter.getName())) {
                    FilterValues filterParams = new FilterValues();
                    filterParams.parse(effect.getData());

                    // The matched filter object itself receives the restored parameter values and
                    // is returned. It is not a fresh copy.
                    for (FilterParameter param : filter.getParameters()) {
                        EditStateUtil.restoreParameter(filterParams, param);
                    }
                    return filter;
                }
            }
        }
        return null;
    }

    @Override
    public void setEffect(ImageFilter filter, FilterData effect) {
        // The target is cleared first, so a null filter leaves it empty.
        effect.clear();
        if (filter != null) {
            FilterValues filterParams = new FilterValues();
            for (FilterParameter param : filter.getParameters()) {
                EditStateUtil.saveParameter(filterParams, param);
            }

            String data = filterParams.serialize();
            // A null serialization is stored as an empty string, so set never receives null data.
            if (data == null) {
                data = "";
            }
            effect.set(filter.getCategory() + "." + filter.getName(), data);
        }
    }
}
