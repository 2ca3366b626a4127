/*
 * Computes a grown capacity of at least minCapacity, clamping overflow to Integer.MAX_VALUE.
 */
package unnamed;

public abstract class CapacityUtil {
   public abstract CapacityUtil withValue(Object value);

   public static int newCapacity(int oldCapacity, int minCapacity) {
      if (minCapacity < 0) {
         Warnings.warn("cannot store more than MAX_VALUE elements");
         return 0;
      } else if (minCapacity <= oldCapacity) {
         return oldCapacity;
      } else {
         // Grows 10 to 16; if that is still short, it doubles the highest one-bit of minCapacity
         // minus one, so 10 with a minimum of 40 gives 64.
         int newCapacity = oldCapacity + (oldCapacity >> 1) + 1;
         if (newCapacity < minCapacity) {
            newCapacity = Integer.highestOneBit(minCapacity - 1) << 1;
         }

         return newCapacity >= 0 ? newCapacity : Integer.MAX_VALUE;
      }
   }
}
