/*
 * Shows a white, full-size list of article maps, with each row reading the map's "title". A tap on
 * a row becomes a WebAppView for that article's "id", pushed onto popupContentView. The owner sets
 * edition_id and popupContentView before a row can be tapped. The owner hands the list over
 * through setArticles, and the adapter reads it from the articles field on every call.
 */
package com.dravato.vnp2;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import manage.ApiUtils;
import manage.Utility;
import manage.components.RelativeHelper;
import manage.gui.UIView;

/**
 * List of the articles on the pages shown in the reader. Choosing one opens the article web app
 * as a new page of the same popup.
 */
public class ArticlesView extends UIView {
    /**
     * Passed as the "edition" argument of every article app opened from this list. It is read only
     * at tap time, so it can be set any time before the first tap.
     */
    public String edition_id;
    /**
     * Must be set before any row is tapped, because openArticle calls addContent on it. The same
     * popup is also handed on to each article it opens.
     */
    public PopupContentView popupContentView;

    /**
     * Starts empty, so the adapter reports zero rows until setArticles is called. The adapter
     * keeps no copy of its own and reads this field each time.
     */
    private List<Map> articles = new ArrayList<>();
    private ListView list;
    private ArticlesAdapter adapter;

    public ArticlesView(Context context) {
        super(context);
        setBackgroundColor(Color.WHITE);

        adapter = new ArticlesAdapter();
        list = new ListView(getContext());
        list.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        list.setAdapter(adapter);
        // position indexes articles directly, which holds because getCount, getItem and getView
        // all read the same list.
        list.setOnItemClickListener((parent, view, position, id) -> openArticle(articles.get(position)));
        addView(list);
    }

    public void setArticles(List<Map> articles) {
        // The list object itself is kept, not copied, so later changes to it appear after the next
        // notifyDataSetChanged. A null list would make getCount fail on the next layout.
        this.articles = articles;
        adapter.notifyDataSetChanged();
    }

    private void openArticle(Map article) {
        // The article's "id" is converted with ApiUtils.getString, so numeric ids from JSON reach
        // the app as text.
        WebAppView webAppView = getArticleController(getContext(), edition_id, ApiUtils.getString(article.get("id")));
        // The article is pushed on the popup, so Back returns to this list.
        popupContentView.addContent(webAppView);
        // The pushed view gets the same popup, so its own close or further pushes act on this
        // popup.
        webAppView.popupContentView = popupContentView;
    }

    /**
     * Builds a controller running the local "article" app for one article of an edition.
     */
    public static WebAppView getArticleController(Context ctx, String edition, String articleId) {
        WebAppView webAppView = new WebAppView(ctx);
        webAppView.setLayoutParams(RelativeHelper.fill());

        HashMap<String, String> args = new HashMap<>();
        args.put("edition", edition);
        args.put("article", articleId);

        webAppView.loadLocalApp("article", args);

        return webAppView;
    }

    private class ArticlesAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return articles.size();
        }

        @Override
        public Object getItem(int position) {
            return articles.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the id, so ids change whenever setArticles reorders the
            // list.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView row = (TextView) convertView;
            // A row is built only when no recycled view is given. A recycled row keeps its
            // padding, size and colour, so only its text is reset below.
            if (row == null) {
                row = new TextView(getContext());
                int padding = Utility.convertPxToDpiInt(15);
                row.setPadding(padding, padding, padding, padding);
                row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                row.setTextColor(Color.BLACK);
            }
            row.setText(ApiUtils.getString(articles.get(position).get("title")));
            return row;
        }
    }
}
