/*
 * Supplies one list row per agent from a caller-owned list, showing a photo, a two-line full name,
 * the firm and the phone. getView inflates item_agent only when no recycled view is offered,
 * caches the row's child views in a ContentHolder stored as the view's tag, and applies the shared
 * font from Storage once per inflation. A single picture container is created on the first getView
 * call and then reused for every row's photo.
 */
package com.welrovex.terminal.view;

import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovex.terminal.R;
import com.welrovex.terminal.holder.Agent;
import com.welrovex.terminal.util.ElGreco;
import com.welrovex.terminal.util.Storage;

import java.util.List;

public class AgentsAdapter extends BaseAdapter {
    private final List<Agent> agents;
    private ElGreco.Container pictureContainer;

    public AgentsAdapter(final List<Agent> agents_) {
        agents = agents_;
    }

    @Override
    public int getCount() {
        return agents.size();
    }

    @Override
    public Object getItem(int position) {
        return agents.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Agent item = agents.get(position);

        ContentHolder holder;
        if (convertView == null) {
            // With a null root, the layout_ attributes on the item's root element are not applied.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_agent, null);
            holder = new ContentHolder();
            holder.photo = (ImageView) convertView.findViewById(R.id.iv_agent_photo);
            holder.fio = (TextView) convertView.findViewById(R.id.tv_agent_fio);
            holder.firm = (TextView) convertView.findViewById(R.id.tv_agent_firm);
            holder.phone = (TextView) convertView.findViewById(R.id.tv_agent_phone);

            Typeface tf = (Typeface) Storage.get("myriadPro");
            holder.fio.setTypeface(tf);
            holder.firm.setTypeface(tf);
            holder.phone.setTypeface(tf);

            convertView.setTag(holder);
        } else {
            holder = (ContentHolder) convertView.getTag();
        }

        // Created here rather than in the constructor because decoding the broken and temporary
        // bitmaps needs the parent's Resources; later calls reuse both bitmaps.
        if (pictureContainer == null) {
            pictureContainer = ElGreco.withContainer();
            pictureContainer.setBroken(BitmapFactory.decodeResource(parent.getResources(), R.drawable.broken_small));
            pictureContainer.setTmp(BitmapFactory.decodeResource(parent.getResources(), R.drawable.load_photo));
        }

        pictureContainer.obtain(item.photo, holder.photo);
        // The last name goes on the first line, then the first and second names separated by a
        // space.
        holder.fio.setText(item.last_name + "\n" + item.name + " " + item.second_name);
        holder.firm.setText(item.firm);
        holder.phone.setText(item.phone);

        return convertView;
    }

    /**
     * Kept as each inflated row's tag so recycled rows skip the findViewById lookups.
     */
    private class ContentHolder {
        ImageView photo;
        TextView fio;
        TextView firm;
        TextView phone;
    }
}
