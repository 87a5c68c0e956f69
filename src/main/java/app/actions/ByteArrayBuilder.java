/*
 * Accumulates bytes in an array that grows on demand. Only the first size entries are valid, and
 * append doubles the capacity when it is full.
 */
package app.actions;

import java.util.Arrays;

import kotlin.jvm.internal.Intrinsics;

public final class ByteArrayBuilder {
   public byte[] buffer;
   public int size;

   public ByteArrayBuilder(int size, byte[] buffer) {
      this.size = size;
      this.buffer = buffer;
   }

   public void append(int value) {
      byte[] b = this.buffer;
      int l = b.length;
      if (this.size == l) {
         // Capacity doubles when full: 32 becomes 64, so appends cost amortized constant time.
         byte[] newCopy = Arrays.copyOf(b, l * 2);
         Intrinsics.checkNotNullExpressionValue(newCopy, "copyOf(...)");
         this.buffer = newCopy;
      }

      // The cast keeps the low 8 bits: 300 becomes 44.
      this.buffer[this.size++] = (byte)value;
   }

   public ByteArrayBuilder() { this(0, new byte[32]); }
}
