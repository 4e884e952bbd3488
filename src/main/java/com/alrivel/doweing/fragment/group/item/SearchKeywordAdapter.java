/*
 * Backs a list of search keyword strings. getView inflates a row once and caches its views in a
 * KeywordViewHolder stored as the view's tag. On every bind it sets the text and a click listener
 * that reports the row's position to KeywordClickListener, and item ids are simply the positions.
 */
package com.alrivel.doweing.fragment.group.item;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alrivel.doweing.R;

import java.util.ArrayList;

public class SearchKeywordAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<String> keywords;
    private KeywordClickListener listener;

    public interface KeywordClickListener {
        void onKeywordClick(int position);
    }

    public SearchKeywordAdapter(Context context, ArrayList<String> keywords, KeywordClickListener listener) {
        this.context = context;
        this.keywords = keywords;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return keywords.size();
    }

    @Override
    public String getItem(int position) {
        return keywords.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        KeywordViewHolder holder;

        // A null view means no recycled row is available, so the layout is inflated and its views
        // looked up once; otherwise the holder comes back from the tag.
        if(view == null) {
            holder = new KeywordViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.adapter_search_item_list, parent, false);

            holder.keywordLayout = view.findViewById(R.id.ll_keyword);
            holder.keywordText = (TextView) view.findViewById(R.id.txt_keyword);

            view.setTag(holder);
        }
        else {
            holder = (KeywordViewHolder) view.getTag();
        }

        String keyword = getItem(position);
        holder.keywordText.setText(keyword);

        // A fresh listener is attached on each bind so a recycled row reports its current position
        // rather than the one it was first built for.
        holder.keywordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onKeywordClick(position);
            }
        });

        return view;
    }

    static class KeywordViewHolder {
        View keywordLayout;
        TextView keywordText;
    }


}
