/*
 * Presents a list of realty objects as a grid inside a list view, where each adapter position is a
 * row holding up to a resource-defined number of item cells. calculateInnerObjects turns the
 * objects list into RowInfo rows. It can insert group header rows and give custom objects rows of
 * their own. getView then lays each row out as a horizontal LinearLayout of equally weighted
 * cells, reusing recycled children, and getViewByItem binds one object's address, station, photo,
 * attributes and favorite state into a cell. The scrolling flag, set from outside, makes binding
 * skip the attribute table and use a different image call while the list moves; taps on a cell go
 * either to a registered listener or to RealtyViewActivity with all object ids and the tapped
 * index.
 */
package com.welrovex.terminal.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.terminal.R;
import com.welrovex.terminal.activity.RealtyViewActivity;
import com.welrovex.terminal.app.EMLSApp;
import com.welrovex.terminal.holder.RealtyObject;
import com.welrovex.terminal.parent.EMLSActivity;
import com.welrovex.terminal.util.ContentService;
import com.welrovex.terminal.util.Easy;
import com.welrovex.terminal.util.ElGreco;
import com.welrovex.terminal.util.FieldsDescriptor;
import com.welrovex.terminal.util.Storage;
import com.welrovex.terminal.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RealtyListAdapter extends BaseAdapter {
    /**
     * Kept by reference, not copied, so the caller's later edits to this list show up once
     * notifyDataSetChanged regroups the rows; click handlers receive positions in this list.
     */
    private final List<RealtyObject> objects;
    /**
     * Text to highlight in addresses and stations; getSpanned searches for it in a lowercased copy
     * of the source, so only lowercase text here can match.
     */
    private final String selected;
    private final boolean select;

    /**
     * Cells per row, read from the items_in_row resource on every regrouping; getView compares it
     * with each recycled row's capacity.
     */
    private int cols;
    private ElGreco.Container imageContainer;
    private boolean spanned;
    private FieldsDescriptor descriptor;
    private Context context;
    private Integer spanColor;

    public RealtyListAdapter(List<RealtyObject> objects, String selected, boolean spanned, Context context) {
        this.objects = objects;
        this.selected = selected;
        // Highlighting is on only for a non-null, non-empty selection; otherwise getSpanned
        // returns text unchanged.
        select = !(selected == null || "".equals(selected));

        this.spanned = spanned;
        // The category descriptor is loaded only in spanned mode, the only mode that names groups
        // by it.
        if (spanned) {
            this.descriptor = new FieldsDescriptor(EMLSApp.getAppContext().getResources()
                    .openRawResource(R.raw.category_descriptor), ":", false);
        }
        // May be null, as createViewByObject passes; the non-spanned grouping never touches it,
        // but getView's gap views use it, so an adapter backing a list needs a real context.
        this.context = context;

        // Rows must exist before the list asks for getCount, so grouping runs at construction.
        calculateInnerObjects();
    }

    /**
     * Splits the objects into rows of up to {@code cols} items; in spanned mode each group
     * gets a header row and rows never mix groups.
     */
    private void calculateInnerObjects() {
        Easy.logD("calculating inner objects");
        // Re-read on each regrouping, so a different resource value regroups rows to the new
        // width.
        cols = EMLSApp.getAppContext().getResources().getInteger(R.integer.items_in_row);
        rowsInfo.clear();


        if (spanned) {
            for (int i = 0; i < objects.size(); ) {
                RealtyObject realtyObject = objects.get(i);
                // A custom object gets a row of its own with isCustom set and isLabel clear;
                // getView sizes it as one cell followed by blank gaps.
                if (realtyObject.isCustom()) {
                    RowInfo label = new RowInfo(1, true, false);
                    label.objects[0] = realtyObject;
                    ++i;
                    rowsInfo.add(label);
                    continue;
                } else {
                    // An object's group name is its groupName when set, otherwise the descriptor's
                    // text for its id base; the same rule is applied to the previous and following
                    // objects so the names compare alike.
                    String currentName = realtyObject.groupName != null
                            ? realtyObject.groupName : descriptor.getDescription(realtyObject.id.getBase());

                    boolean createLabel = false;
                    // A header precedes the first object and any object whose group name differs
                    // from the one before it, e.g. names A, A, B give headers before the first A
                    // and before B.
                    if (i == 0) {
                        createLabel = true;
                    } else {
                        RealtyObject previous = objects.get(i - 1);
                        String previousName = previous.groupName != null
                                ? previous.groupName : descriptor.getDescription(previous.id.getBase());
                        if (!currentName.equals(previousName)) {
                            createLabel = true;
                        }
                    }
                    if (createLabel) {
                        TextView labelView = (TextView) LayoutInflater.from(context).inflate(R.layout.item_grid_header, null);
                        // The font is cached in Storage under myriadPro and shared with
                        // getViewByItem, so it is read from assets only while the cache is empty.
                        Typeface typeface = (Typeface) Storage.get("myriadPro");
                        if (typeface == null) {
                            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/MyriadPro-Regular.otf");
                            Storage.put("myriadPro", typeface);
                        }
                        labelView.setText(currentName);
                        labelView.setTypeface(typeface);


                        // The header view is wrapped in a placeholder RealtyObject so it can be
                        // held in a RowInfo like a custom object.
                        RealtyObject customLabel = new RealtyObject();
                        customLabel.setCustomView(labelView);

                        RowInfo label = new RowInfo(1, true, true);
                        label.objects[0] = customLabel;
                        rowsInfo.add(label);
                    }

                    // Row capacity is the smaller of cols and the objects left, e.g. cols 3 with 2
                    // objects left gives 2.
                    int max = objects.size() - i;
                    if (cols <= max) {
                        max = cols;
                    }
                    RowInfo rowInfo = new RowInfo(max, false, false);

                    loop:
                    for (int row = 0; row < rowInfo.objects.length; row++) {
                        RealtyObject tmpObject = objects.get(i);

                        // The row ends early at a custom object or a change of group, leaving
                        // items below the array length; getView reads only the first items
                        // entries. The first pass always takes object i, so each row holds at
                        // least one object and the outer loop advances. With cols 3 and names A,
                        // A, B this row holds both A objects and B starts after a new header.
                        if (tmpObject.isCustom() || !currentName.equals(tmpObject.groupName != null
                                ? tmpObject.groupName : descriptor.getDescription(tmpObject.id.getBase()))) {
                            rowInfo.items = row;
                            break loop;
                        }
                        rowInfo.objects[row] = tmpObject;
                        ++i;
                    }
                    rowsInfo.add(rowInfo);
                }
            }

        } else {
            // Without grouping, rows are filled in order: 7 objects with cols 3 give rows of
            // objects 0 to 2 and 3 to 5 here, then a leftover row below holding object 6.
            for (int i = 0; i < (objects.size() / cols); i++) {
                RowInfo rowInfo = new RowInfo(cols, false, false);
                for (int q = 0; q < cols; q++) {
                    rowInfo.objects[q] = objects.get((cols * i) + q);
                }
                rowsInfo.add(rowInfo);
            }
            int itemsLeft = objects.size() - (cols * rowsInfo.size());
            if (itemsLeft > 0) {
                RowInfo rowInfo = new RowInfo(itemsLeft, false, false);
                for (int i = 0; i < itemsLeft; i++) {
                    // rowsInfo.size() still counts only the full rows here, because the leftover
                    // row is added after this loop.
                    rowInfo.objects[i] = objects.get((cols * rowsInfo.size()) + i);
                }
                rowsInfo.add(rowInfo);
            }

        }

    }

    private boolean isScrolling;

    /**
     * While true, getViewByItem hides the attribute table and requests photos through noSet
     * instead of set.
     */
    public void scrolling(boolean state) {
        isScrolling = state;
    }

    private OnItemClickListener foreignClick;

    private View.OnClickListener onItemClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the ContentHolder set in getViewByItem; its index comes from indexOf, so
            // for an object listed twice it is the first position.
            ContentHolder holder = (ContentHolder) v.getTag();
            int index = holder.index;

            // With no registered listener the tap opens RealtyViewActivity with every object id
            // and the tapped index, which requires the view's context to be an EMLSActivity.
            if (foreignClick == null) {
                Bundle bundle = new Bundle(2);
                bundle.putParcelableArray("ids", Utils.getIds(objects));
                bundle.putInt("index", index);
                ((EMLSActivity) v.getContext()).goTo(RealtyViewActivity.class, bundle);
            } else {
                foreignClick.onItemClick(index);
            }
        }
    };

    public void setOnItemClickListener(OnItemClickListener listener) {
        foreignClick = listener;
    }

    @Override
    public int getCount() {
        return rowsInfo.size();
    }

    @Override
    public Object getItem(int position) {
        if (position >= getCount()) {
            return null;
        }
        return rowsInfo.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public void notifyDataSetChanged() {
        // Regroups before notifying so getCount and getView see rows built from the current
        // objects list.
        calculateInnerObjects();
        super.notifyDataSetChanged();
    }

    public void notifyDataSetChangedNotRecompile() {
        // Redraws without regrouping, so it suits changes that leave the grouping as it is, such
        // as the scrolling flag or an object's displayed fields; added or removed objects need
        // notifyDataSetChanged.
        super.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Positions past the row count skip binding and return convertView as given.
        if (position < getCount()) {
            RowInfo rowInfo = rowsInfo.get(position);

            LinearLayout row_V;
            boolean create;
            HolderContainer container = null;

            create = convertView == null;
            if (!create) {
                container = (HolderContainer) convertView.getTag();
                // A recycled row is reused only if this adapter built it for the current cols;
                // otherwise its children are dropped and a new row layout replaces it.
                if (container == null || container.viewsMax != cols) {
                    create = true;
                    ((LinearLayout) convertView).removeAllViews();
                }
            }

            if (create) {
                // A fresh container starts with isCustom false, so a new row goes through the
                // reuse branch below with no children and every cell is inflated.
                container = new HolderContainer(cols);
                row_V = new LinearLayout(parent.getContext());
                row_V.setOrientation(LinearLayout.HORIZONTAL);
                row_V.setLayoutParams(new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                row_V.setTag(container);
            } else {
                row_V = (LinearLayout) convertView;
            }

            if (rowInfo.isCustom) {
                row_V.removeAllViews();
                View customV = rowInfo.objects[0].getCustomView();
                //Кастомная вьюшка может уже быть добавлена в какой-либо лейаут. Удалим ее
                ViewGroup vg = (ViewGroup) customV.getParent();
                // Android allows a view only one parent and throws when adding a view that still
                // has one, so the header or custom view is detached from whichever row showed it
                // before.
                if (vg != null) {
                    vg.removeView(customV);
                    Easy.logD("Удаление объекта");
                }
                if (rowInfo.isLabel) {
                    // A header fills the row by itself, with no gap cells.
                    row_V.addView(customV);
                } else {
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // A non-header custom view takes one cell's weight and cols - 1 blank gaps
                    // fill the rest, e.g. with cols 3 the view gets a third of the width.
                    lp.weight = 1f / cols;
                    customV.setLayoutParams(lp);
                    row_V.addView(customV);
                    for (int i = 1; i < cols; ++i) {
                        View gap = new View(context);
                        gap.setLayoutParams(lp);
                        row_V.addView(gap);
                    }
                }
            } else {
                // If the row last showed a custom or header view, its children are not item
                // layouts, so every cell is inflated fresh rather than reused.
                if (container.isCustom) {
                    row_V.removeAllViews();

                    for (int row = 0; row < rowInfo.items; row++) {
                        View objectLayout_V = getViewByItem(rowInfo.objects[row], null, parent.getContext());
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        lp.weight = 1f / cols;
                        objectLayout_V.setLayoutParams(lp);
                        row_V.addView(objectLayout_V);
                        container.holders[row] = (ContentHolder) objectLayout_V.getTag();
                    }
                } else {
                    //переиспользуем уже созданные вьюшки строки
                    int childCount = row_V.getChildCount();
                    // tmp is sized to the larger of the old child count and this row's item count,
                    // so tmp[row] is valid for every item and holds null where no child existed.
                    int max = childCount > rowInfo.items ? childCount : rowInfo.items;
                    View[] tmp = new View[max];
                    for (int q = 0; q < row_V.getChildCount(); q++) {
                        tmp[q] = row_V.getChildAt(q);
                    }
                    // The old children are detached first because each must have no parent when
                    // addView re-adds it.
                    row_V.removeAllViews();


                    for (int row = 0; row < rowInfo.items; row++) {
                        // A blank gap view from an earlier bind has no holder tag, so
                        // getViewByItem inflates a full item layout in its place.
                        View objectLayout_V = getViewByItem(rowInfo.objects[row], tmp[row], parent.getContext());
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        lp.weight = 1f / cols;
                        objectLayout_V.setLayoutParams(lp);
                        row_V.addView(objectLayout_V);
                        container.holders[row] = (ContentHolder) objectLayout_V.getTag();
                    }
                }
                // Pads the row to cols children with equally weighted blanks so a short row's
                // cells line up with full rows, e.g. 2 items with cols 3 add one blank.
                for (int row = row_V.getChildCount(); row < cols; row++) {
                    View objectLayout_V = new View(context);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.weight = 1f / cols;
                    objectLayout_V.setLayoutParams(lp);
                    row_V.addView(objectLayout_V);
                }
            }


            // Recording the row kind lets the next bind of this recycled row decide whether its
            // children can be reused.
            container.isCustom = rowInfo.isCustom;
            container.views = rowInfo.items;
            convertView = row_V;
        }
        return convertView;
    }

    /**
     * Builds a single cell outside any list through a throwaway non-spanned adapter with no
     * highlight; the cell's index is 0, and a tap on it uses that adapter's click handling.
     */
    public static View createViewByObject(RealtyObject realtyObject, Context context) {
        List<RealtyObject> objects = new ArrayList<>(1);
        objects.add(realtyObject);

        RealtyListAdapter adapter = new RealtyListAdapter(objects, null, false, null);
        return adapter.getViewByItem(realtyObject, null, context);
    }

    private View getViewByItem(RealtyObject realtyObject, View container, Context context) {
        // Only real items may come here; getView lays out header and custom rows directly.
        Easy.assertFalse(realtyObject.isCustom());

        View itemLayout_V = null;
        ContentHolder holder = null;
        if (container != null) {
            itemLayout_V = container;
            holder = (ContentHolder) container.getTag();
        }
        // A missing container, or one without a holder tag, is replaced by a newly inflated item
        // layout; the holder caches its child views so rebinding skips findViewById.
        if (holder == null) {
            holder = new ContentHolder();
            itemLayout_V = LayoutInflater.from(context).inflate(R.layout.item_realty, null);

            holder.picture = (ImageView) itemLayout_V.findViewById(R.id.iv_objects_item_picture);
            holder.address = (TextView) itemLayout_V.findViewById(R.id.tv_objects_item_address);
            holder.metro = (TextView) itemLayout_V.findViewById(R.id.tv_objects_item_metro);
            holder.favorite = (CheckBox) itemLayout_V.findViewById(R.id.cb_item_realty_favorite);
            holder.attributesContainer = itemLayout_V.findViewById(R.id.rl_realty_item_attribute_list);

            holder.attributes = new TextView[] {
                (TextView) itemLayout_V.findViewById(R.id.tv_rli_attr1),
                (TextView) itemLayout_V.findViewById(R.id.tv_rli_attr2),
                (TextView) itemLayout_V.findViewById(R.id.tv_rli_attr3),
                (TextView) itemLayout_V.findViewById(R.id.tv_rli_attr4),
                (TextView) itemLayout_V.findViewById(R.id.tv_rli_attr5)
            };

            holder.names = new TextView[] {
                (TextView) itemLayout_V.findViewById(R.id.tv_rli_name1),
                (TextView) itemLayout_V.findViewById(R.id.tv_rli_name2),
                (TextView) itemLayout_V.findViewById(R.id.tv_rli_name3),
                (TextView) itemLayout_V.findViewById(R.id.tv_rli_name4),
                (TextView) itemLayout_V.findViewById(R.id.tv_rli_name5)
            };

            Typeface typeface = (Typeface) Storage.get("myriadPro");
            if (typeface == null) {
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/MyriadPro-Regular.otf");
                Storage.put("myriadPro", typeface);
            }

            for (TextView name : holder.names) {
                name.setTypeface(typeface);
            }

            for (TextView name : holder.attributes) {
                name.setTypeface(typeface);
            }

            holder.address.setTypeface(typeface);
            holder.metro.setTypeface(typeface);


            final ContentHolder finalHolder = holder;
            holder.favorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The checkbox tag is the object bound last, so a recycled cell toggles the
                    // object it currently shows, not the one it was inflated for.
                    RealtyObject object = (RealtyObject) finalHolder.favorite.getTag();

                    Intent intent = new Intent(context, ContentService.class);
                    if (((CheckBox) v).isChecked()) {
                        Storage.favorites().add(object.id);
                        intent.putExtra("action", ContentService.ACTION_ADD_FAVORITE);
                        intent.putExtra("id", object.id);
                    } else {
                        Storage.favorites().remove(object.id);
                        intent.putExtra("action", ContentService.ACTION_REMOVE_FAVORITE);
                        intent.putExtra("id", object.id);
                    }
                    // The service adds or removes the favorite; the local set is updated
                    // first so a rebind of the row reflects it.
                    context.startService(intent);
                }
            });

            holder.custom = false;
            // The shared onItemClick reads this holder back from the tag to get the index.
            itemLayout_V.setOnClickListener(onItemClick);
            itemLayout_V.setTag(holder);
        }

        //----CONFIGURE----//

        if (spanColor == null) {
            // The highlight color is loaded once here, before getSpanned first uses it below.
            spanColor = context.getResources().getColor(R.color.bg_na_button);
        }

        Map<String, String> attributes = realtyObject.attributesShort;
        // Without the INIT_SHORT bit in the init state, forMap supplies the attributes instead of
        // attributesShort.
        if ((realtyObject.getInitState() & RealtyObject.INIT_SHORT) == 0) {
            attributes = realtyObject.forMap;
        }

        //адрес, с подсветкой
        CharSequence address = getSpanned(attributes.get("_address"));
        holder.address.setText(address);

        //ближайшая станция метро
        CharSequence station = getSpanned(attributes.get("_station"));
        // A missing station hides the metro line instead of leaving it empty.
        if (station == null) {
            holder.metro.setVisibility(View.GONE);
        } else {
            holder.metro.setVisibility(View.VISIBLE);
            holder.metro.setText(station);
        }

        //фотография
        if (realtyObject.hasPhoto()) {
            // The image container and its broken and placeholder bitmaps are created once, on the
            // first item with a photo; only the first photo of an object is shown.
            if (imageContainer == null) {
                imageContainer = ElGreco.withContainer();
                imageContainer.setBroken(BitmapFactory.decodeResource(context.getResources(), R.drawable.broken_small));
                imageContainer.setTmp(BitmapFactory.decodeResource(context.getResources(), R.drawable.load_photo));
            }
            if (isScrolling) {
                imageContainer.noSet().obtain(realtyObject.photos.get(0), holder.picture);
            } else {
                imageContainer.set().obtain(realtyObject.photos.get(0), holder.picture);
            }
        } else {
            // The no-photo drawable is loaded once and shared by every cell without photos.
            if (noPhoto == null) {
                noPhoto = context.getResources().getDrawable(R.drawable.no_photo);
            }
            holder.picture.setImageDrawable(noPhoto);
        }

        //список атрибутов
        if (!isScrolling) {
            //обеспечим видимость и покажем лист с анимацией
            if (holder.attributesContainer.getVisibility() != View.VISIBLE) {
                // The animation plays only when the table was hidden, as after a bind during
                // scrolling, so rebinding a visible table does not replay it.
                holder.attributesContainer.startAnimation(AnimationUtils.loadAnimation(context, R.anim.attributes_appear));
                holder.attributesContainer.setVisibility(View.VISIBLE);
            }

            //заполним атрибутами
            int it = 0;
            main:
            for (Map.Entry<String, String> attribute : attributes.entrySet()) {
                if (it >= holder.names.length) {
                    break main;
                }

                // Keys starting with an underscore are skipped here, as _address and _station are
                // shown above; the rest fill up to five name and value slots in map order, e.g.
                // keys _address, rooms, floor show ROOMS and FLOOR and hide slots 2 to 4.
                if (attribute.getKey().startsWith("_")) {
                    continue main;
                }

                holder.names[it].setVisibility(View.VISIBLE);
                holder.names[it].setText(attribute.getKey().toUpperCase());

                holder.attributes[it].setVisibility(View.VISIBLE);
                holder.attributes[it].setText(attribute.getValue());
                it++;
            }
            //очистка строк
            for (; it < holder.names.length; ++it) {
                // Hides slots left over from an object with more attributes, so its text does not
                // remain.
                holder.names[it].setVisibility(View.GONE);
                holder.attributes[it].setVisibility(View.GONE);
            }
        } else {
            // INVISIBLE rather than GONE keeps the table's space, so cells keep their height while
            // scrolling.
            holder.attributesContainer.setVisibility(View.INVISIBLE);
        }

        //индекс для обработки нажатия
        holder.index = objects.indexOf(realtyObject);
        //избранное
        if (Storage.user().isArchiveObject(realtyObject)) {
            // Archive objects get no favorite checkbox; for others the checked state comes from
            // the local favorites set, which the click handler above updates before starting the
            // service.
            holder.favorite.setVisibility(View.GONE);
        } else {
            holder.favorite.setVisibility(View.VISIBLE);
            holder.favorite.setTag(realtyObject);
            holder.favorite.setChecked(Storage.favorites().contains(realtyObject.id));
        }

        return itemLayout_V;
    }

    public interface OnItemClickListener {
        /**
         * Receives the tapped item's position in the objects list in place of the default activity
         * launch.
         */
        void onItemClick(int position);
    }

    //subroutines
    private Drawable noPhoto;

    private CharSequence getSpanned(final String source) {
        // Text comes back unchanged when null, when no selection is set, or when its lowercased
        // copy lacks the selection.
        if (source == null || !select) {
            return source;
        }
        String mirror = source.toLowerCase();
        if (!mirror.contains(selected)) {
            return source;
        }

        SpannableStringBuilder spannableString = new SpannableStringBuilder(source);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(spanColor);
        // Only the first occurrence is colored, at the position found in the lowercased copy, e.g.
        // source Lenina 5 with selection len colors Len at 0 to 3.
        int position = mirror.indexOf(selected);
        spannableString.setSpan(colorSpan, position, position + selected.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannableString;
    }

    /**
     * Though declared after the constructor, this field is initialized before the constructor body
     * runs, so calculateInnerObjects can fill it there.
     */
    private final ArrayList<RowInfo> rowsInfo = new ArrayList<RowInfo>();

    /**
     * Cached child views of one item cell, stored as the cell's tag; index is the object's
     * position used by the click handlers.
     */
    private static class ContentHolder {
        ImageView picture;
        TextView address;
        CheckBox favorite;
        TextView metro;

        //таблица подробных атрибутов
        View attributesContainer;
        TextView[] names;
        TextView[] attributes;

        int index;

        boolean custom;
    }

    private static class RowInfo {
        /**
         * Number of filled entries; below objects.length when a spanned row ends early at a group
         * change.
         */
        int items;
        /**
         * isCustom marks a row holding one header or custom view; isLabel further marks a group
         * header that fills the row alone.
         */
        final boolean isCustom;
        final boolean isLabel;
        final RealtyObject[] objects;


        public RowInfo(int items, boolean isCustom, boolean isLabel) {
            this.items = items;
            this.isCustom = isCustom;
            this.isLabel = isLabel;
            objects = new RealtyObject[items];
        }
    }

    private static class HolderContainer {
        /**
         * Capacity the row was built for; getView does not reuse a row built for another cols
         * value.
         */
        final int viewsMax;
        /**
         * Whether the row last showed a custom or header view rather than item cells.
         */
        boolean isCustom;
        int views;
        final ContentHolder[] holders;


        public HolderContainer(int cols) {
            this.viewsMax = cols;
            this.holders = new ContentHolder[viewsMax];
        }
    }
}
