/*
 * Builds each row of the reading-history list from a HistoryItem, inflating a new history_item
 * layout on every call. The row shows an icon chosen by whether the item has a server id, the
 * item's path split in two, and a progress bar of pages read. Its overflow button opens a popup
 * whose delete entry passes the row position to the history fragment of the hosting MainActivity.
 * The adapter keeps the same list it hands to ArrayAdapter, so getView reads the items the base
 * class counts.
 */
package pe.valtatra.aircomicviewer.list_adapater;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.PopupMenu;

import java.util.List;

import pe.valtatra.aircomicviewer.MainActivity;
import pe.valtatra.aircomicviewer.R;
import pe.valtatra.aircomicviewer.common.Util;
import pe.valtatra.aircomicviewer.list_items.HistoryItem;

public class HistoryAdapter extends ArrayAdapter<HistoryItem>{
  /**
   * Same list instance given to the base class; getView indexes it directly, so position must stay
   * below its size.
   */
  private List<HistoryItem> items;

  public HistoryAdapter(Context context, int textViewResourceId, List<HistoryItem> items) {
    super(context, textViewResourceId, items);
    this.items = items;
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    View item = LayoutInflater.from(getContext()).inflate(R.layout.history_item, null);

    final AppCompatImageButton button = item.findViewById(R.id.history_item_menu);
    // The popup is built on each click, and the position captured from this getView call is what
    // the delete entry reports.
    button.setOnClickListener(v -> {
      PopupMenu popup = new PopupMenu(getContext(), button);

      MenuInflater inflater = popup.getMenuInflater();
      inflater.inflate(R.menu.history_popup, popup.getMenu());

      popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
          switch (item.getItemId()) {
            case R.id.history_popup_delete:
              ((MainActivity) getContext()).getHistoryFragment().deleteHistoryRow(position);
              return true;

            default:
              return this.onMenuItemClick(item);
          }
        }
      });

      popup.show();
    });

    HistoryItem i = items.get(position);
    if (i != null) {
      ImageView iv = item.findViewById(R.id.history_image);
      TextView tvName = item.findViewById(R.id.history_name);
      TextView tvPath = item.findViewById(R.id.history_path);
      ProgressBar pbPage = item.findViewById(R.id.history_progress_bar);

      if (iv != null && tvName != null && tvPath != null && pbPage != null) {
        // A null server id selects the circle_phone drawable; any id selects circle_acs.
        if (i.getServerId() == null) {
          iv.setImageResource(R.drawable.circle_phone);
        } else {
          iv.setImageResource(R.drawable.circle_acs);
        }

        // Element 0 of the split goes to the path view and element 1 to the name view.
        String paths[] = Util.splitPath(i.getPath());
        tvPath.setText(paths[0]);
        tvName.setText(paths[1]);

        pbPage.setProgressDrawable(getContext().getResources().getDrawable(R.drawable.history_progress));
        pbPage.setMax(i.getTotalPage());
        // curPage is offset by one, so curPage 0 with totalPage 10 fills 1 of 10 steps, and
        // curPage 9 fills the whole bar.
        pbPage.setProgress(i.getCurPage() + 1);
      }
    }

    return item;
  }
}
