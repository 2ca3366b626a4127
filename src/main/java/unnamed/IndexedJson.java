/*
 * Value that pairs an int index with a JSONObject; equals, hashCode and toString are all built
 * from those two fields.
 */
package unnamed;

import org.json.JSONObject;

public final class IndexedJson extends BundledValue {
   public final int index;
   public final JSONObject json;

   @Override
   public final boolean equals(Object other) {
      if (other instanceof IndexedJson) {
         IndexedJson that = (IndexedJson)other;
         return this.index == that.index && this.json.equals(that.json);
      } else {
         return false;
      }
   }

   @Override
   public final int hashCode() {
      // Uses the same two fields as equals, so equal objects hash alike as long as JSONObject's
      // own equals and hashCode agree.
      return this.index * 31 + this.json.hashCode();
   }

   @Override
   public final String toString() {
      Object[] values = new Object[]{this.index, this.json};
      // Splits the field-name list on ';' and pairs names with values by position, giving for
      // example IndexedJson[index=2, json={}].
      String[] names = "index;json".length() == 0 ? new String[0] : "index;json".split(";");
      StringBuilder builder = new StringBuilder();
      builder.append(IndexedJson.class.getSimpleName());
      builder.append("[");
      for (int i = 0; i < names.length; ++i) {
         builder.append(names[i]);
         builder.append("=");
         builder.append(values[i]);
         if (i != names.length - 1) {
            builder.append(", ");
         }
      }

      return builder.append("]").toString();
   }

   public IndexedJson(int index, JSONObject json) {
      this.index = index;
      this.json = json;
   }
}
