/*
 * List of Integer values that shuffleNumberKeys fills with 0 to 9 and empties as it assigns each
 * digit.
 */
package com.caldefen.android;

import java.util.ArrayList;

public final class ShuffleBuffer {

  public final ArrayList<Integer> items = new ArrayList<>();

}
