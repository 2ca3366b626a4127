/*
 * Runnable that adds one provider row for the entry at index in a captured entry list, reading
 * that provider's rows from the activity's visibleMatches map.
 */
package unnamed;

import com.vxm.sport.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class EntryDispatchTask implements Runnable {
   public final MainActivity activity;
   public final int renderToken;
   public final ArrayList entries;
   public final int index;

   public EntryDispatchTask(MainActivity activity, int renderToken, ArrayList entries, int index) {
      this.activity = activity;
      this.renderToken = renderToken;
      this.entries = entries;
      this.index = index;
   }

   @Override
   public final void run() {
      // Runs only while the token captured at creation still equals the activity's current
      // renderToken; on a mismatch the task does nothing.
      if (this.renderToken != this.activity.renderToken) {
         return;
      }

      Map.Entry entry = (Map.Entry)this.entries.get(this.index);
      String providerName = (String)entry.getKey();
      List rows = (List)this.activity.visibleMatches.get(entry.getKey());
      this.activity.addProviderRow(providerName, rows, this.renderToken);
   }
}
