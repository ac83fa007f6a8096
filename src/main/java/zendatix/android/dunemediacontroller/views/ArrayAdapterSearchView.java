package zendatix.android.dunemediacontroller.views;

import android.content.Context;
import android.support.v7.widget.SearchView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import zendatix.android.dunemediacontroller.R;

/**
 * The search action view (menu item action_search): a SearchView whose text field offers the
 * entries of a plain ArrayAdapter as suggestions.
 */
public class ArrayAdapterSearchView extends SearchView {
    private final SearchAutoComplete searchText;

    public ArrayAdapterSearchView(Context context) {
        super(context);
        searchText = (SearchAutoComplete) findViewById(R.id.search_src_text);
    }

    public void setAdapter(ArrayAdapter<?> adapter) {
        searchText.setAdapter(adapter);
    }

    /**
     * The text field does not take a picked suggestion over by itself, so the listener fills it
     * in with setText.
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        searchText.setOnItemClickListener(listener);
    }

    public void setText(CharSequence text) {
        searchText.setText(text);
    }
}
