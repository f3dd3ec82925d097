package com.solberix.tracker.utils;

import android.graphics.Bitmap;

import java.util.ArrayList;

/*
 * @Description keeps up to poolSize bitmaps of one width and height, so a chart of that size can
 * draw into a bitmap it already has instead of allocating a new one.
 */

public class BitmapPool {

  private final int bitmapWidth;
  private final int bitmapHeight;
  private final int poolSize;
  private final ArrayList<Bitmap> bitmaps;

  public BitmapPool(int bitmapWidth, int bitmapHeight, int poolSize) {
     this.bitmapWidth = bitmapWidth;
     this.bitmapHeight = bitmapHeight;
     this.poolSize = poolSize;
     this.bitmaps = new ArrayList<Bitmap>();
  }

  /**
   * Hands out a kept bitmap of the asked size; it stays in the pool, so the next caller of the
   * same size gets it again. Null when the size differs from the pool's or no bitmap is kept yet.
   * A recycled bitmap can come back: callers check isRecycled and return a fresh one.
   */
  public Bitmap getBitmap(int width, int height) {
     // Always the newest kept bitmap: with A then B returned, every call gets B.
     if (width == bitmapWidth && height == bitmapHeight && !bitmaps.isEmpty()) {
        return bitmaps.get(bitmaps.size() - 1);
     }
     return null;
  }

  /**
   * Keeps the bitmap for reuse; when the pool is full the oldest kept bitmap makes room.
   */
  public void returnBitmap(Bitmap bitmap) {
     // A bitmap already kept is not added twice, so returning it again never pushes others out.
     if (!bitmaps.contains(bitmap)) {
        bitmaps.add(bitmap);
        // With poolSize 0 nothing stays kept.
        if (bitmaps.size() > poolSize) {
           bitmaps.remove(0);
        }
     }
  }

  /**
   * Forgets every kept bitmap; they are not recycled, since a chart may still be showing one.
   */
  public void clear() {
     bitmaps.clear();
  }
}
