/*
 * Iterator yielding boxed ints from start toward end by step, with end included; removal is
 * unsupported.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class IntRangeIterator implements Iterator {
   public final int step;
   public final int end;
   public boolean hasNext;
   public int current;

   public IntRangeIterator(int start, int end, int step) {
      this.step = step;
      this.end = end;
      // Empty when the range runs against the step's direction, such as start 5, end 1, step 1;
      // current is then parked at end.
      this.hasNext = step > 0 ? start <= end : start >= end;
      this.current = this.hasNext ? start : end;
   }

   @Override
   public final boolean hasNext() {
      return this.hasNext;
   }

   @Override
   public final Object next() {
      int value = this.current;
      // Returning end switches hasNext off, so 1 to 3 by 1 yields 1, 2, 3, and a further call
      // throws.
      if (value == this.end) {
         if (!this.hasNext) {
            throw new NoSuchElementException();
         }

         this.hasNext = false;
      } else {
         this.current += this.step;
      }

      return Integer.valueOf(value);
   }

   @Override
   public final void remove() {
      throw new UnsupportedOperationException("Operation is not supported for read-only collection");
   }
}
