/*
 * Keeps one process-wide map from name to BitmapPool, creating a pool on the first request for a
 * name and returning that same instance afterwards. Lookups return null until a pool is created,
 * and cleanUpPools clears every pool before emptying the map.
 */
package com.solberix.tracker.utils;

import android.util.Log;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/*
 * @Description class creates bitmap pool using the specified configuration and stores it in a map against the specified name. 
 */

public class BitmapPoolsCreator {

  private static Map<String, BitmapPool> bitmapPools;
   
  /**
   * Sizes apply only when the name is new; an existing pool is returned unchanged even if
   * different sizes are passed.
   */
  public static BitmapPool createBitmapPool(int minPoolSize, int maxPoolSize, int bitmapSize, String poolName) {
     BitmapPool bitmapPool = null;
     
     if (bitmapPools == null) {
        bitmapPools = new HashMap<String, BitmapPool>();
     }
     
     bitmapPool = bitmapPools.get(poolName);
         
     if (bitmapPool == null) {
        bitmapPool = new BitmapPool( minPoolSize, maxPoolSize, bitmapSize);
        bitmapPools.put(poolName, bitmapPool);
     }
     
     return bitmapPool;
  }
  
  public static BitmapPool getBitmapPool(String poolName) {
     BitmapPool bitmapPool = null;
     if (bitmapPools != null) {
        bitmapPool = bitmapPools.get(poolName);
     }
     return bitmapPool;     
  }
  
  /**
   * The map stays allocated, so later createBitmapPool calls start from an empty map.
   */
  public static void cleanUpPools() {
     if (bitmapPools != null) {
    	Log.d("cleanUpPools", "bitmapPools size->" + bitmapPools.size());
        Collection<BitmapPool> collection = bitmapPools.values();
        if (collection != null) {
           Iterator<BitmapPool> itr = collection.iterator();
           while (itr.hasNext()) {
              BitmapPool itrBitmapPool = itr.next();
              itrBitmapPool.clear();
           }
        }
        bitmapPools.clear();
        Log.d("cleanUpPools", "bitmapPools size->" + bitmapPools.size());
     }     
  }
  
}
