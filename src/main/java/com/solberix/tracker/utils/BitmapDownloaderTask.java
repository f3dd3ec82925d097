/*
 * Decodes a bitmap off the UI thread, either from a file path or from a content Uri, scaled down
 * by a sample size derived from the requested width and height. The result, or null when decoding
 * fails, is sent to the given Handler as the obj of a Message. The decode type picks the branch
 * and fixes the layout of the execute arguments.
 */
package com.solberix.tracker.utils;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;

/*
 * @Desc This class downloads Bitmap from specified Path and returns it
 * via the ui thread handler
 */

public class BitmapDownloaderTask extends AsyncTask<Object, Void, Bitmap> {

    public static final int PATH = 10;
    public static final int URI = 11;
    
    /**
     * Any value other than PATH, not only URI, sends doInBackground to the Uri branch; PATH is the
     * default.
     */
    private int decodeType;
    private Handler resultHandler;
    
    public BitmapDownloaderTask(int decodeType, Handler resultHandler) {
       this.decodeType = decodeType;
       this.resultHandler = resultHandler;
    }

    public BitmapDownloaderTask(Handler resultHandler) {
       this.resultHandler = resultHandler;
       this.decodeType = BitmapDownloaderTask.PATH; 
    }
    
	/**
	 * Only a value set before doInBackground reads the field affects the decode.
	 */
	public void setDecodeType(int decodeType) {
	   this.decodeType = decodeType;
    }

    @Override
	protected Bitmap doInBackground(Object... params) {
       Bitmap bitmap = null;
       // Arguments are height, width, then a path String, or a Uri followed by a ContentResolver.
       // Sizes go through toString, so ("200", 150, path) gives reqHeight 200 and reqWidth 150,
       // and non-numeric text throws NumberFormatException.
       int reqHeight = Integer.valueOf(params[0].toString());
       int reqWidth = Integer.valueOf(params[1].toString());
       
       if (this.decodeType == BitmapDownloaderTask.PATH) {
          String reqPath = (String) params[2];
          bitmap = decodeSampledBitmapFromResource(reqPath, reqWidth, reqHeight);  
       } else {
          Uri reqUri = (Uri) params[2];
          ContentResolver cr = (ContentResolver) params[3];
          bitmap = decodeBitmapFromUri(reqUri, reqWidth, reqHeight, cr);
       }
       return bitmap;	   
	}

	@Override
    protected void onPostExecute(Bitmap result) {
       // Runs on the UI thread; with no handler the decoded bitmap is dropped.
       if (resultHandler != null) {
         Message msg = resultHandler.obtainMessage();   
         msg.obj = result; 
         resultHandler.sendMessage(msg);       
       }
    }
		
	/**
	 * The first pass only fills outWidth and outHeight, which feed the sample size, and the second
	 * decodes pixels at that size. Returns null for a null path, a missing or empty file, or an
	 * OutOfMemoryError.
	 */
	public Bitmap decodeSampledBitmapFromResource(String path, int reqWidth, int reqHeight) {

		   Bitmap retBitmap = null;
		   
		   if (path != null) {
		        // First decode with inJustDecodeBounds=true to check dimensions
		        final BitmapFactory.Options options = new BitmapFactory.Options();
		        options.inJustDecodeBounds = true;
		       
		        // Before we download Bitmap from path, check if actually the file exists at the path, so weed out false paths
		        File file = new File(path);
		        // length() is 0 for a missing file too, so both checks reject paths with nothing
		        // to decode.
		        long bytesNum = file.length();
		        if (file.exists() && bytesNum > 0) {
		           try {
		              BitmapFactory.decodeFile(path, options);
		       
		              // Calculate inSampleSize
		              options.inSampleSize = BitmapManipulatorUtil.calculateInSampleSize(options, reqWidth, reqHeight);
		       
		              // Decode bitmap with inSampleSize set
		              options.inJustDecodeBounds = false;
		              options.inPurgeable = true;
		              
		              retBitmap = BitmapFactory.decodeFile(path, options);
		           } catch (OutOfMemoryError e) {
		           }
		        }
		   }
		   return retBitmap;     
		}
	
	/**
	 * Same two-pass decode through a read-only descriptor from the resolver. An IOException yields
	 * null, and an opened descriptor is closed in every case.
	 */
	public Bitmap decodeBitmapFromUri(Uri uri, int reqWidth, int reqHeight, ContentResolver cr) {

	    Bitmap retBitmap = null;

	    ParcelFileDescriptor parcelFileDescriptor = null;
	    try {
	       parcelFileDescriptor = cr.openFileDescriptor(uri, "r");
	       FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();

	       if (uri != null) {
	          // First decode with inJustDecodeBounds=true to check dimensions
	          final BitmapFactory.Options options = new BitmapFactory.Options();
	          options.inJustDecodeBounds = true;
	          BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);

	          // Calculate inSampleSize
	          options.inSampleSize = BitmapManipulatorUtil.calculateInSampleSize(options, reqWidth, reqHeight);

	          // Decode bitmap by setting this attribute to false
	          options.inJustDecodeBounds = false;
	          options.inPurgeable = true;

	          retBitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
	       }
	    } catch (IOException e) {
	    } finally {
	       // Null when openFileDescriptor threw, so there is nothing to close.
	       if (parcelFileDescriptor != null) {
	          try {
	             parcelFileDescriptor.close();
	          } catch (IOException e) {
	          }
	       }
	    }
	    return retBitmap;

	}
	
}
