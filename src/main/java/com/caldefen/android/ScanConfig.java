/*
 * Holds scan settings copied once from a Builder: a context, an enabled flag, a host, a port range
 * and a label. equals compares every field except the context and ignores leading and trailing
 * whitespace in host and label. A static decoder turns offsets into strings from an embedded byte
 * table.
 */
package com.caldefen.android;

import android.content.Context;

public final class ScanConfig {

   public final Context context;
   public final boolean enabled;
   public String host;
   public final int maxPort;
   public final int minPort;

   /**
    * The marker byte is ignored; it only gives this public constructor a different signature from
    * the private one.
    */
   public ScanConfig(Builder builder, byte marker) {
      this(builder);
   }

   private ScanConfig(Builder a) {
      // minPort comes from the builder's maxRetries, maxPort from timeout, host from message and
      // label from suffix.
      minPort = a.maxRetries;
      maxPort = a.timeout;
      this.enabled = a.enabled;
      host = a.message;
      label = a.suffix;
      this.context = a.context;
   }

   @Override
   public final boolean equals(Object o) {
      if(o instanceof ScanConfig) {
         ScanConfig other = (ScanConfig)o;
         // The trims make " a " equal "a"; the context is never compared.
         if(other.enabled == enabled && other.host.trim().equals(host.trim()) && other.minPort == minPort && other.maxPort == maxPort && other.label.trim().equals(label.trim())) {
            return true;
          }

      }
      return false;
   }

   public static final byte[] encodedBytes = new byte[]{
     65,50,-30,-50,29,19,-15,-17,
     21,4,-8,-25,29,4,-4,11,
     -1,-11,4,-8,-69,76,-3,4,
     -4,11,-1,-83,66,3,2,2,
     5,-52,-26,11,2,50,-42,-10,
     0,87,-22,9,-10,-5,21,-11,
     4,-8,24,-3,19,-15,-6,21,
     -11,4,-8,-6,6,19,-8,-7,
     9,-13,-1,15,0,-80,69,19,
     -8,-7,9,7,-89,68,-3,19,
     -15,-43,-26,-3,19,-15,-6,21,
     -11,4,-8,-6,21,-11,4,-8,
     -6,27,-11,-1,-9,-11,4,-8,
     -69,76,-3,4,-4,11,-1,-83,
     69,9,-10,-42,-26,15,0,-80,
     73,10,-83,87,-14,11,-12,1,
     5,-78,84,-11,4,-8,-69,76,
     -3,4,-4,11,4,0,-8,-1,
     5,-8,19,-15,0,0,0,-76,
     32,0,-32,55,0,-68,40,0,
     -14,51,0,-51,57,0,87,-22,
     19,-8,-7,9,7,-26,5,-3,
     19,-15,24,87,-8,1,-19,17,
     2,-21,21,-11,4,-8,24,15,
     0,-80,73,10,-83,78,1,5,
     -84,87,-14,11,-12,1,5,-78,
     84,-11,4,-8,-69,76,-3,4,
     -4,11,-11,4,-8,-69,90,-11,
     -1,-9,-69,68,5,10,-3,-4,
     -11,24,-63,-26};

   public static int defaultOffset = 24;

   // Decodes a string from the encoded table: each character is the previous one plus the next table byte.
   public static String decodeString(int lengthSeed, int valueSeed, int indexSeed) {
      // For example, lengthSeed 5 yields 12 bytes; the index starts at 218 - indexSeed.
      int length = lengthSeed + 7;
      int value = 121 - valueSeed;
      byte[] table = encodedBytes;
      int index = 218 - indexSeed;
      byte[] out = new byte[length];
      int last = length - 1;
      int pos = 0;

      while(true) {
         out[pos] = (byte)value;
         if(pos == last) {
            return (new String(out, 0)).intern();
         }

         ++pos;
         byte delta = table[index];
         ++index;
         // Each following byte is the previous value plus the next table byte.
         value += delta;
      }
   }
   public final String label;

}
