/*
 * Renders the server screen's list, which mixes two kinds of ServerItem. A HistoryItem becomes a
 * history_item row: a notice-type item shows only its name, and other items show an icon, the
 * split path, page progress and a popup whose delete entry asks the ServerFragment of the hosting
 * MainActivity to remove that path. A plain ServerItem becomes a file_item row. When its type is
 * TYPE_ACS, that row also gets an edit/delete popup that reports the row position to the same
 * fragment. The HistoryItem test comes first because HistoryItem extends ServerItem.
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
import pe.valtatra.aircomicviewer.list_items.FileItem;
import pe.valtatra.aircomicviewer.list_items.HistoryItem;
import pe.valtatra.aircomicviewer.list_items.ServerItem;

public class ServerAdapter extends ArrayAdapter<ServerItem> {
  private List<ServerItem> items;

  public ServerAdapter(Context context, int textViewResourceId, List<ServerItem> objects) {
    super(context, textViewResourceId, objects);

    this.items = objects;
  }

  @Override
  public int getViewTypeCount() {
    return 2;
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    ServerItem i = items.get(position);

    // Order matters: every HistoryItem is also a ServerItem, so testing ServerItem first would
    // render history rows as server rows.
    if (i instanceof HistoryItem) {
      View item = LayoutInflater.from(getContext()).inflate(R.layout.history_item, null);

      final HistoryItem historyItem = (HistoryItem) i;

      // A TYPE_SERVER_RECENT_NOTICE item is a text-only row; its icon, path and progress views
      // keep their inflated state and no menu is attached.
      if (historyItem.getType() == FileItem.TYPE_SERVER_RECENT_NOTICE) {
        TextView tvName = item.findViewById(R.id.history_name);
        tvName.setText(historyItem.getName());
      } else {
        ImageView iv = item.findViewById(R.id.history_image);
        TextView tvName = item.findViewById(R.id.history_name);
        TextView tvPath = item.findViewById(R.id.history_path);
        ProgressBar pbPage = item.findViewById(R.id.history_progress_bar);

        if (iv != null && tvName != null && tvPath != null && pbPage != null) {
          // The two-argument overload sets only the icon, since name and path come from splitPath
          // below.
          Util.setViewForFileItem(historyItem, iv);

          String paths[] = Util.splitPath(historyItem.getPath());
          tvPath.setText(paths[0]);
          tvName.setText(paths[1]);

          pbPage.setMax(historyItem.getTotalPage());
          // The bar runs one ahead of curPage, e.g. curPage 4 with totalPage 20 shows 5 of 20.
          pbPage.setProgress(historyItem.getCurPage() + 1);

          final AppCompatImageButton button = item.findViewById(R.id.history_item_menu);
          button.setOnClickListener(v -> {
            PopupMenu popup = new PopupMenu(getContext(), button);

            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.server_history_popup, popup.getMenu());

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
              @Override
              public boolean onMenuItemClick(MenuItem it) {
                switch (it.getItemId()) {
                  case R.id.server_history_popup_delete:
                    MainActivity activity = (MainActivity) getContext();
                    // Deletes by path rather than by position, so the request does not depend on
                    // where the row sits in the list.
                    activity.getServerFragment().requestDeleteHistoryItemInitList(historyItem.getPath());
                    return true;

                  default:
                    return this.onMenuItemClick(it);
                }
              }
            });

            popup.show();
          });
        }
      }

      return item;
    } else if (i instanceof ServerItem) {
      View item = LayoutInflater.from(getContext()).inflate(R.layout.file_item, null);

      // Only TYPE_ACS server rows make the menu button visible; other server rows leave it as the
      // layout defines it.
      if (i.getType() == ServerItem.TYPE_ACS) {
        final AppCompatImageButton button = item.findViewById(R.id.server_item_menu);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(v -> {
          PopupMenu popup = new PopupMenu(getContext(), button);

          MenuInflater inflater = popup.getMenuInflater();
          inflater.inflate(R.menu.server_popup, popup.getMenu());

          popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem it) {
              switch (it.getItemId()) {
                case R.id.server_popup_edit:
                  MainActivity activity = (MainActivity) getContext();
                  // Edit and delete pass the adapter position, so the fragment must index the same
                  // list order this adapter was built from.
                  activity.getServerFragment().clickEditServer(position);
                  return true;

                case R.id.server_popup_delete:
                  activity = (MainActivity) getContext();
                  activity.getServerFragment().clickDeleteServer(position);
                  return true;

                default:
                  return this.onMenuItemClick(it);
              }
            }
          });

          popup.show();
        });
      }

      ImageView ivIcon = item.findViewById(R.id.file_image);
      TextView tvPath = item.findViewById(R.id.file_name);
      // The three-argument overload fills both the icon and the name for a plain server row.
      Util.setViewForFileItem(i, ivIcon, tvPath);

      return item;
    }

    return null;
  }
}
