/*
 * Static helpers for the social activity screens: they turn JSON objects into maps, parse server
 * timestamps and make short age labels, strip `<em>` highlight markup and colour the marked text,
 * and turn bracketed link tokens into blue clickable spans. Images are sampled down, rotated from
 * EXIF data, cropped and packed as JPEG streams for upload. Two static fields carry state between
 * calls. formatLinksToReadableAndClickable records link positions that isTouchingLinkinTextView
 * later reads, keyed by the same message string, so a message must be formatted before it can be
 * hit-tested. getCroppedImage stores its result in croppedBitmap until resetCroppedBitmap or the
 * next crop replaces it.
 */
package com.solberix.tracker.social.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.ParseException;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Layout;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.solberix.tracker.R;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.CustomLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONObject;

public class UtilitiesHelper
{
	/**
	 * Maps the original message text, before bracket stripping, to a flat list of link ranges
	 * stored as start,end pairs. It is created lazily, entries are added or replaced per message,
	 * and this class never removes them.
	 */
	private static Map<String,ArrayList<Integer>>  clickableSpanLocations;
	/**
	 * Holds the output of getCroppedImage. It is null after a failed crop, a null source or
	 * resetCroppedBitmap.
	 */
	public static Bitmap croppedBitmap;
	public static String USER_STATE_BROADCAST = "UserState";
	public static String GROUP_STATE_BROADCAST = "MyGroupState";
	public static String GROUP_CATEGORY_STATE_BROADCAST = "GroupCategoryState";
	public static String VERSION_STATUS_BROADCAST = "VersionStatusFetched";
	public static String SERVICE_STATUS_BROADCAST = "ServiceStatusFetched";
	public static String DID_SIGNUP_BROADCAST = "PTServiceManagerDidSignupNotification";
	public static String DID_JOIN_GROUP_BROADCAST = "PTServiceManagerDidJoinGroupNotification";
	public static String DID_LEAVE_GROUP_BROADCAST = "PTServiceManagerDidLeaveGroupNotification";
	public static String DID_BLOCK_GROUP_BROADCAST = "PTServiceManagerDidBlockGroupNotification";
	public static String DID_UNBLOCK_GROUP_BROADCAST = "PTServiceManagerDidUnblockGroupNotification";
	
	public static int REQUEST_CANCELLED = 1;

	/**
	 * Returns null for a null object. Keys whose opt value is null are skipped, but JSON nulls
	 * arrive as JSONObject.NULL, which is not null, so they are kept.
	 */
	public static Map<Object, Object> getMapOfJSonObject(JSONObject obj)
	{
		Map<Object, Object> mapObject = null;
		if (obj != null)
		{
			Iterator<String> keys = obj.keys();
			if(keys!= null){
				mapObject = new HashMap<Object, Object>();
				while(keys.hasNext()) {
					Object key = keys.next();
					Object value = obj.opt(key.toString());
					if (value != null) {
						mapObject.put(key, value);
					} 
				}
			}

		}
		return mapObject;
	}

	/**
	 * Every value is stored through toString, so a nested object or array becomes its JSON text
	 * and a JSON null becomes "null".
	 */
	public static Map<String, String> getMapOfJSonInStringKeys(JSONObject obj)
	{
		Map<String, String> mapObject = null;
		if (obj != null)
		{
			Iterator<String> keys = obj.keys();
			if(keys!= null){
				mapObject = new HashMap<String, String>();
				while(keys.hasNext()) {
					Object key = keys.next();
					Object value = obj.opt(key.toString());

					mapObject.put(key.toString(), value.toString());
				}
			}

		}
		return mapObject;
	}

	/**
	 * Every "Z" is rewritten to " GMT" to fit the literal at the end of the pattern, and the
	 * result is read as UTC. Input with fractional seconds or another offset does not match, so
	 * parsing fails and null is returned.
	 */
	public static Date convertStringTimeToDate(String sTime)
	{
		String s = sTime.replace("Z", " GMT");
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss' GMT'");
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

		Date convertedDate = null;
		try {
			convertedDate = dateFormat.parse(s);
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (java.text.ParseException e) {
			e.printStackTrace();
		}
		return convertedDate;
	}

	/**
	 * Chooses the largest unit the elapsed seconds reach and divides by it, truncating. For
	 * example, 90000 s is at least 86400, giving "1d", and 3599 s gives "59m". A future date makes
	 * the difference negative, which falls to the seconds branch and is clamped to "0s".
	 */
	public static String shortened_displayTimeFromTime(Date date)
	{
		String s;
		if (date == null)
		{
			s = "";
		}
		else
		{
			Date currentDate = new Date();
			long timeDiff = (currentDate.getTime() - date.getTime())/1000;
			long factorOfComparison;
			String dayDesc;
			if (timeDiff>=604800L)
			{
				//it amounts to more than a week, so show the number of weeks
				factorOfComparison = 604800L;
				dayDesc = "w";
			}
			else if (timeDiff>=86400L)
			{
				//it amounts to more than a day, so show exact number of days
				factorOfComparison = 86400L;
				dayDesc = "d";
			}
			else if (timeDiff>=3600L)
			{
				//it amounts to more than an hour, so show exact number of hours
				factorOfComparison = 3600L;
				dayDesc = "h";
			}
			else if (timeDiff>=60L)
			{
				factorOfComparison = 60L;
				dayDesc = "m";
			}
			else
			{
				factorOfComparison = 1;
				dayDesc = "s";
			}

			long exactDiff = (timeDiff/factorOfComparison);

			if (timeDiff<0)
			{
				exactDiff = 0;
			}

			s = exactDiff+dayDesc;
		}
		return s;
	}

	/**
	 * Any type not listed, including null, yields 0, the same as a standard question.
	 */
	public static int getIntOfContentType(SocialPost.PTPOST_TYPE t){
		int i = 0;
		if(t == SocialPost.PTPOST_TYPE.PTPOST_TYPE_STANDARD_QUESTION){
			
			i = 0;
		}else if(t == SocialPost.PTPOST_TYPE.PTPOST_TYPE_SURVEY_QUESTION){
			i = 1;
		}else if(t == SocialPost.PTPOST_TYPE.PTPOST_TYPE_TIP){
			i = 2;
		}else if(t == SocialPost.PTPOST_TYPE.PTPOST_TYPE_SURVEY_STYLE_QUESTION){
			i = 3;

		}
		return i;
	}


	public static ArrayList<String> ageFiltersValues()
	{
		ArrayList<String> agesList = new ArrayList<String>();
		agesList.add("13-17");
		agesList.add("18-24");
		agesList.add("25-34");
		agesList.add("35+");
		return agesList;
	}

	/**
	 * Replaces the view's text with an underlined copy spanning the whole string, so any existing
	 * spans on it are lost.
	 */
	public static void underlineTextForTextView(TextView mTextView){
		if(mTextView != null){
			String udata=mTextView.getText().toString();
			SpannableString content = new SpannableString(udata);
			content.setSpan(new UnderlineSpan(), 0, udata.length(), 0);
			mTextView.setText(content);
		}
	}

	/**
	 * The ranges are computed on the tag-stripped text, so they line up with the stored string.
	 * The list holds start,end pairs, which the loop reads two at a time.
	 */
	public static SpannableString changeForegroundColorForText(String contentForHighlight ){
		SpannableString highlighted = null; 
		if(contentForHighlight != null){ 
			ArrayList<Integer> indexes = getStartEndIndexForString(contentForHighlight);
			String newContent = getNewContentWithRemovedEMTags(contentForHighlight);
			highlighted = new SpannableString(newContent);
			
			if (indexes != null && indexes.size()>1) {
				for (int indexLoc = 0; indexLoc < indexes.size(); indexLoc = indexLoc+2) {
			
					highlighted.setSpan(new ForegroundColorSpan(0xFFFF00FF), indexes.get(indexLoc).intValue(), indexes.get(indexLoc+1).intValue(),0);
				}
			}
		}
		return highlighted; 
	}
	
	
	/**
	 * Returns a flat list [start0, end0, start1, end1, ...] of positions in the text with the tags
	 * removed. For example, "a <em>cat</em> and cat" strips to "a cat and cat", and "cat" yields
	 * 2,5 and 10,13. A fragment tagged twice adds its ranges twice, and an empty fragment matches
	 * at every position as zero-width pairs.
	 */
	public static ArrayList<Integer> getStartEndIndexForString(String contentForHighlight){
		ArrayList<Integer> startEndIndexes = new ArrayList<Integer>();
		ArrayList<String> resultSearchTexts = getTextToBeHighlighted(contentForHighlight);
		String getNewSearchContent = getNewContentWithRemovedEMTags(contentForHighlight); 
		if(resultSearchTexts != null){
			for(int i = 0; i < resultSearchTexts.size(); i++){
				String searchText = resultSearchTexts.get(i);
				// Each highlighted fragment is matched as literal text, so every occurrence of it in
				// the stripped text is coloured, not only the tagged one.
				Pattern p = Pattern.compile(Pattern.quote(searchText));
				Matcher m = p.matcher(getNewSearchContent);

				while (m.find()) {
					int start = m.start();
					int end = m.end(); 
					startEndIndexes.add(Integer.valueOf(start));
					startEndIndexes.add(Integer.valueOf(end));
				}
			}
		}
		return startEndIndexes;
	}

	/**
	 * The match runs non-greedily, so each `<em>`…`</em>` pair is taken separately. The offsets +4
	 * and -5 drop the lengths of "`<em>`" and "`</em>`" to keep only the inner text.
	 */
	public static ArrayList<String> getTextToBeHighlighted(String text){ 
		ArrayList<String> searchStrings = new ArrayList<String>();
		String regex = "<em>(.*?)</em>"; 
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(text);

		while (m.find()) {
			int start = m.start() + 4;
			int end = m.end() - 5;
			String textToSearch = text.substring(start, end);
			if(textToSearch != null){
				searchStrings.add(textToSearch);
			}
		}
		return searchStrings;
	}
	
	/**
	 * Opening and closing tags are removed independently, so an unpaired tag is removed as well.
	 */
	public static String getNewContentWithRemovedEMTags(String content){
		String newContent = content;
		return (newContent.replaceAll("<em>", "")).replaceAll("</em>", "");
	}

	/**
	 * Only spaces are percent-encoded; all other characters pass through unchanged.
	 */
	public static String replaceSpaceWithEscapes(String text){
		text = text.replaceAll(" ", "%20");
		return text;
	}
	
	/**
	 * Builds a token "[type:id]". Tip, question, survey, conversation and survey-style question
	 * feeds use the source id, while answer, comment and survey-style answer feeds use the target
	 * id. Other content types give "[:]".
	 */
	public static String getLinkStringFromFeed(SocialFeed feed){
		String linkID = "";
		String linkType = "";
		
		switch (feed.getContentType()) {
		case PTFEED_CONTENT_TIP_TYPE:
			linkType = "Tip_Link";
			linkID = feed.getSourceId();
			break;
		case PTFEED_CONTENT_ANSWER_TYPE:
			linkType = "Answer_Link";
			linkID = feed.getTargetId();
			break;
		case PTFEED_CONTENT_COMMENT_TYPE:
			linkType = "Comment_Link";
			linkID = feed.getTargetId();
			break;
		case PTFEED_CONTENT_QUESTION_TYPE:
			linkType = "Question_Link";
			linkID = feed.getSourceId();
			break;
		case PTFEED_CONTENT_SURVEY_QUESTION_TYPE:
			linkType = "Survey_Link";
			linkID = feed.getSourceId();
			break;
		case PTFEED_CONTENT_CONVERSATION_TYPE:
			linkType = "Conversation_Link";
			linkID = feed.getSourceId();
			break;
		case PTFEED_CONTENT_SURVEY_STYLE_QUESTION_TYPE:
			linkType = "SQuestion_Link";
			linkID = feed.getSourceId();
			break;
		case PTFEED_CONTENT_SURVEY_STYLE_QUESTION_ANSWER_TYPE:
			linkType = "SQAnswer_Link";
			linkID = feed.getTargetId();
			break;
		default:
			break;
		}
		return String.format("[%s:%s]", linkType,linkID);
	}
	
	/**
	 * Removes every square bracket, then replaces each link key with its display text. Each
	 * display text is then searched for and every match gets blue colour and a click span that
	 * posts the key as a Uri. For example, "See [Tip_Link:42]" with {"Tip_Link:42" → "Tip"}
	 * becomes "See Tip", and range 4,7 links to "Tip_Link:42". Returns null if the message or the
	 * map is null.
	 */
	public static SpannableString formatLinksToReadableAndClickable(String message,Map<String, String> includedLinks,final Handler clickHandler){
		
		
		SpannableString linkedString = null;
		
		if(message != null && includedLinks != null){
			final String messageKey = message;
			String stringForReplacement = message.replace("[", "").replace("]", "");
		
			Iterator<String> keys = includedLinks.keySet().iterator();
			if(keys!= null){
				while(keys.hasNext()) {
					String key = keys.next();
					String value = includedLinks.get(key);
					// Keys are replaced in the map's iteration order, so a display text that
					// contains another key can be rewritten by a later pass.
					if(stringForReplacement.contains(key)){
						stringForReplacement = stringForReplacement.replace(key, value);
					}
				}
				if(clickableSpanLocations == null){
					clickableSpanLocations = new HashMap<String,ArrayList<Integer>>();
				}
				// One list collects the ranges of all links in this message, stored as start,end
				// pairs.
				ArrayList<Integer> locations = new ArrayList<Integer>();
				linkedString = new SpannableString(stringForReplacement);
				keys = includedLinks.keySet().iterator();
				while(keys.hasNext()) {
					
					String key = keys.next(); //keys of included links are the link targets
					String value = includedLinks.get(key);//values of included links are the displayed text
					Pattern p = null;
					// The display text is used as a regular expression, not quoted, so its
					// metacharacters take part in matching, and every match in the text becomes a
					// link, not only the replaced spot.
					String regex = value;
					
					Matcher m = null;
					try{
						p = Pattern.compile(regex);
						m = p.matcher(stringForReplacement);
					}catch(PatternSyntaxException e){
						// A display text that is not a valid pattern ends the loop, so later links
						// get no span. The ranges found so far are still stored below.
						break;
					}
					
					while (m != null && m.find()) {
						int start = m.start();
						int end = m.end(); 
						locations.add(start);
						locations.add(end);
						linkedString = CommonUtils.highlightWithColor(linkedString, Color.BLUE, start, end);
						linkedString = makeLinkClickable(linkedString,start,end,key,clickHandler);
					}
				}
				// Stored under the unmodified message, so callers of isTouchingLinkinTextView must
				// pass that same string.
				clickableSpanLocations.put(messageKey,locations);
			}
		}
		return linkedString;
	}
	
	/**
	 * Attaches a span whose click sends a Message with the key parsed as a Uri in obj to the given
	 * handler. A null string stays null and nothing is attached.
	 */
	private static SpannableString makeLinkClickable(SpannableString partialString,int start,int end,final String keyURL,final Handler clickHandler){
		if(partialString != null){
			ClickableSpan clickableSpan = new ClickableSpan() {
			    @Override
			    public void onClick(View view) {
			    	Message msg = new Message();
			    	msg.obj = Uri.parse(keyURL);
			    	clickHandler.sendMessage(msg);
			    }
			    @Override
			    public void updateDrawState(TextPaint ds) {
			        // leave the text appearance unchanged
			    } 
			};
			
			partialString.setSpan(clickableSpan, start, end, 0);
		}else{
			partialString = null;
		}
		
		return partialString;
	}
	
	
	/**
	 * Maps the touch to a line from y, then to a character offset on that line from x. The touch
	 * counts when that offset lies within any URL span's range, with both ends included.
	 */
	public static boolean isTouchingWebURLinTextView(SpannableString textViewString,Layout textViewLayout,URLSpan[] urlLinksInTextView, MotionEvent event){
		boolean isClickingURL = false;
		if(urlLinksInTextView != null && textViewString != null && textViewLayout != null){
			
			for(URLSpan url : urlLinksInTextView){ //Loop through all the URL or Links in the text view
				
				int start = textViewString.getSpanStart(url); //start and end contain the ranges of the Links in the textview string
				int end = textViewString.getSpanEnd(url);
				int x = (int) event.getX();
				int y = (int) event.getY();
				
				int line = textViewLayout.getLineForVertical(y);
				int characterOffset = textViewLayout.getOffsetForHorizontal(line, x);
				if(characterOffset >= start && characterOffset <= end){
					isClickingURL = true;
					break;
				}
				
			}
		}
		return isClickingURL;
	}
	
	/**
	 * Performs the same offset test against the ranges recorded by
	 * formatLinksToReadableAndClickable. A message that was never formatted has no entry and gives
	 * false.
	 */
	public static boolean isTouchingLinkinTextView( Layout textViewLayout, MotionEvent event,String message){
		boolean isClickingLink = false;
		if(clickableSpanLocations != null){
			ArrayList<Integer> locations = clickableSpanLocations.get(message);
			
			for(int i=0; locations != null && i < locations.size(); i=i+2){ //Loop through all clickablespan locations
				int start = locations.get(i);
				int end = locations.get(i+1);
				int x = (int) event.getX();
				int y = (int) event.getY();
				
				int line = textViewLayout.getLineForVertical(y);
				int characterOffset = textViewLayout.getOffsetForHorizontal(line, x);
				if(characterOffset >= start && characterOffset <= end){
					isClickingLink = true;
					break;
				}
			}
		}
		return isClickingLink;
	}
	
	
	
	
	
	/**
	 * All four edges count as inside.
	 */
	public static boolean isPointInsideRect(float x, float y, Rect rect) {
	    boolean inside = false;

	    if (x >= rect.left && x <= rect.right && y >= rect.top
	        && y <= rect.bottom){
	    	Log.d("motion event", "inside");
	      inside = true;
	    }

	    return inside;
	}
	
	
	/**
	 * Only the three plain rotation tags map to degrees. Mirrored orientations, a missing tag or
	 * an unreadable file all give 0.
	 */
	public static float exifOrientationToDegrees(String Path) { //check if exif orientation is available from file path
		try {
			ExifInterface exifReader = new ExifInterface(Path);
			int exifOrientation = exifReader.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
				return 90;
			} else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
				return 180;
			} else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
				return 270;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0.0f;
	}
	
	 /**
	  * Expects options filled by a bounds-only decode. When the image is wider than tall, the
	  * targets are swapped to compare against its orientation. The size doubles while both
	  * dimensions still exceed their targets. For example, 4000x3000 against 640x640 goes 1→2→4→8
	  * and stops when 4000/8=500 is no longer above 640.
	  */
	 public static int calculateInSampleSize( BitmapFactory.Options options, int reqWidth, int reqHeight) {
	        // Raw height and width of image
	        final int height = options.outHeight;
	        final int width = options.outWidth;
	        int inSampleSize = 1;

	        // An image already within both targets keeps a sample size of 1.
	        if (height > reqHeight || width > reqWidth) {

	        	int outFinalHeight = reqHeight;
	        	int outFinalWidth = reqWidth;
	        	
	        	if(width > height){ //image on its side
	        		outFinalHeight = reqWidth;
	        		outFinalWidth = reqHeight; 
	        	}
	          
	            //Adjust to power of 2 for decoding file
	            while (( height / inSampleSize) > outFinalHeight 
	                    && (width / inSampleSize) > outFinalWidth) { 
	                inSampleSize *= 2;
	            }
	            Log.d("helper", "inSampleSize"+inSampleSize);
	            
	        }

	        return inSampleSize;
	 }
	
	 /**
	  * Re-encodes the source as quality-100 JPEG bytes, then decodes those bytes twice: once for
	  * bounds and once sampled. The result is a new, smaller bitmap, and the source is not changed
	  * here.
	  */
	 public static Bitmap decodeSampledBitmapFromBitmap(Bitmap bitmapSource, int reqWidth, int reqHeight){
		 Bitmap bitmap = null;
		 if(bitmapSource != null){
			 ByteArrayOutputStream bao = new ByteArrayOutputStream();
	         bitmapSource.compress(Bitmap.CompressFormat.JPEG, 100, bao);
	         byte[] byteArray = bao.toByteArray();

			 final BitmapFactory.Options options = new BitmapFactory.Options();
		        options.inJustDecodeBounds = true;
		        BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length,options);
			 
			 // Calculate inSampleSize
		        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
			    
		        // Decode bitmap with inSampleSize set
		        options.inJustDecodeBounds = false;
		        options.inPurgeable = true;
		        bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length,options);
		 }
		 
		 return bitmap;
		 
	 }
	 
	 
	 
	 /**
	  * Uses the same two-pass decode on raw bytes. If the bytes cannot be decoded, BitmapFactory
	  * returns null, so the method returns null.
	  */
	 public static Bitmap decodeSampledBitmapFromBytes(byte[] byteArray, int reqWidth, int reqHeight) {
		 Bitmap bitmap = null;
	        if(byteArray!= null){
	    	    
	        	// First decode with inJustDecodeBounds=true to check dimensions
		        final BitmapFactory.Options options = new BitmapFactory.Options();
		        options.inJustDecodeBounds = true;
		        BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length,options);
			 
		         // Calculate inSampleSize
			        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
				     
				        // Decode bitmap with inSampleSize set
				        options.inJustDecodeBounds = false;
				        options.inPurgeable = true;
				        bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length,options);
			}

	        return bitmap;
	    }
	
	 

	 

	 /**
	  * The rotation is read from the EXIF data of the file at imagePath, not from the bitmap
	  * itself. With no rotation, the matrix stays at identity.
	  */
	 public static Bitmap rotateBitmapWithPath(Bitmap b, String imagePath){
		 Bitmap bitmap = null;
		 if(b != null){
			
			 Matrix matrix = new Matrix();
			 
			 //check for orientation and force rotating the image
			 float exifOrientation = exifOrientationToDegrees(imagePath); //rotation taken from exif
			 if(exifOrientation != 0.0f){
				 matrix.preRotate(exifOrientation);
			 }
			 
			 bitmap = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
			 
		 }
		 return bitmap;
	 
	 }
	 
	/**
	 * Maps the preview's translation back into source-bitmap pixels by dividing by the scale. Both
	 * sides of the crop are previewImageWidth/scaleValue. The y offset removes half of
	 * (previewHeight − previewWidth). For example, width 1080, height 1440, scale 2, transX -100
	 * and transY 60 give a 540 side at x=50, y=60.
	 */
	public static void getCroppedImage(Bitmap bitmapForCropping, Matrix cropMatrix, float previewImageWidth, float previewImageHeight ,float scaleValue){
		CustomLogger.saveLog("UtilitiesHelper->getCroppedImage start ");
		if (bitmapForCropping != null){
			CustomLogger.saveLog("UtilitiesHelper->bitmap not null ");
			float finalWidth = previewImageWidth/scaleValue; 
			float finalHeight = previewImageWidth/scaleValue;
			
			float[] values = new float[9];
			cropMatrix.getValues(values);
			
			//calculate x and y for cropping create bitmap
			float transX = values[Matrix.MTRANS_X];
			float transY = values[Matrix.MTRANS_Y];
			
			float x = -transX/scaleValue;
			float y = -(transY - (previewImageHeight - previewImageWidth)/2.0f)/scaleValue;
			
			

			
			CustomLogger.saveLog("UtilitiesHelper->createBitmap +");
			// A region that falls outside the source makes createBitmap throw, and the catch
			// leaves croppedBitmap null.
			try {
				croppedBitmap = Bitmap.createBitmap(bitmapForCropping, (int)x, (int)y, (int)finalWidth, (int)finalHeight,null,true);
			} catch (Exception e) {
				croppedBitmap = null;
			}
			CustomLogger.saveLog("UtilitiesHelper->createBitmap -");
		}else{
			croppedBitmap = null; 
		}
		CustomLogger.saveLog("UtilitiesHelper->getCroppedImage end ");
		
	}
	
	/**
	 * A null listener on the OK button means pressing it only dismisses the dialog.
	 */
	public static void showNoInternetDialog(Context context){
		
		
		AlertDialog.Builder noInternetbuilder = new AlertDialog.Builder(context);
		noInternetbuilder.setMessage(context.getString(R.string.no_internet_text));
		noInternetbuilder.setPositiveButton(context.getString(R.string.button_ok), null);
		 AlertDialog alert11 = noInternetbuilder.create();
		alert11.show();
		
	}
	
	public static void resetCroppedBitmap(){
		croppedBitmap = null;
	}
	
	/**
	 * Type 0 gives 196, type 1 gives 640, type 2 gives 1280, and any other type falls back to 196.
	 * These square targets feed calculateInSampleSize. Returns null when the bitmap is null or
	 * cannot be sampled.
	 */
	public static ByteArrayInputStream generateStreamToUpload(int type,Bitmap bitmap){
		ByteArrayInputStream bInputStream = null;
		Bitmap scaledBitmap = null;
		Integer scaleWidth;
		Integer scaleHeight;
		
		switch( type ) {
        case 0 : 
        	scaleWidth = 196;
        	scaleHeight = 196;
        	break;
        case 1 : 
        	scaleWidth = 640;
        	scaleHeight = 640;
        	break;
        case 2 : 
        	scaleWidth = 1280;//max scaled width
        	scaleHeight = 1280;
        	break;
        default : 
        	scaleWidth = 196;
        	scaleHeight = 196;	
        	break;
        }
		
		scaledBitmap = decodeSampledBitmapFromBitmap(bitmap, scaleWidth, scaleHeight);
		
		if(scaledBitmap != null){
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
	        scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bao);
	        if(bao != null){
	        	byte[] byteArray = bao.toByteArray();
	        	bInputStream = new ByteArrayInputStream(byteArray);
	        }
			// Only the intermediate scaled bitmap is recycled after its JPEG bytes are copied into
			// the stream. The caller's bitmap is left untouched.
			scaledBitmap.recycle();
		}
		
		
		return bInputStream;
	}
}
