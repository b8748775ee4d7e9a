/*
 * Renders the sdcard file list. A FileItem of type TYPE_SEARCH_EMPTY becomes the empty_view
 * placeholder, and any other item becomes a file_item row whose icon and name are filled by
 * Util.setViewForFileItem.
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
import pe.valtatra.aircomicviewer.list_items.FileItem;

public class SdcardAdapter extends ArrayAdapter<FileItem> {
  private List<FileItem> items;

  public SdcardAdapter(Context context, int textViewResourceId, List<FileItem> objects) {
    super(context, textViewResourceId, objects);

    this.items = objects;
  }

  @Override
  public int getViewTypeCount() {
    return 2;
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    FileItem i = items.get(position);

    // The placeholder has no icon or name views to fill, so it returns before the file_item
    // lookups.
    if (i.getType() == FileItem.TYPE_SEARCH_EMPTY) {
      return LayoutInflater.from(getContext()).inflate(R.layout.empty_view, null);
    }

    View item = LayoutInflater.from(getContext()).inflate(R.layout.file_item, null);

    ImageView ivIcon = item.findViewById(R.id.file_image);
    TextView tvPath = item.findViewById(R.id.file_name);
    Util.setViewForFileItem(i, ivIcon, tvPath);

    return item;
  }
}
