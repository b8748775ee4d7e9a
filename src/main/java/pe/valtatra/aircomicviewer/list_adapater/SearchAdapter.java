/*
 * Renders search results as search_item rows. Each row reuses the icon and name binding from
 * Util.setViewForFileItem and adds a third text view holding the result's path.
 */
package pe.valtatra.aircomicviewer.list_adapater;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import pe.valtatra.aircomicviewer.R;
import pe.valtatra.aircomicviewer.common.Util;
import pe.valtatra.aircomicviewer.list_items.SearchItem;

public class SearchAdapter extends ArrayAdapter<SearchItem> {
  private List<SearchItem> items;

  public SearchAdapter(Context context, int textViewResourceId, List<SearchItem> objects) {
    super(context, textViewResourceId, objects);

    this.items = objects;
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    View item = LayoutInflater.from(getContext()).inflate(R.layout.search_item, null);
    SearchItem i = items.get(position);

    ImageView ivIcon = item.findViewById(R.id.file_image);
    TextView tvPath = item.findViewById(R.id.file_name);
    Util.setViewForFileItem(i, ivIcon, tvPath);

    TextView tvActualPath = item.findViewById(R.id.file_path);
    // The name view above is filled by Util, and this view shows the raw path, so the row carries
    // both.
    tvActualPath.setText(i.getPath());

    return item;
  }
}
