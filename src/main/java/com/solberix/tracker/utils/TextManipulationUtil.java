/*
 * Builds styled text for TextViews: it underlines whole strings, colours phrases marked with em
 * tags after stripping the tags, and turns keyed link text into blue clickable spans that post a
 * Uri to a Handler. formatLinksToReadableAndClickable records the offsets of every link span in a
 * static map keyed by the original message. isTouchingLinkinTextView later looks them up with the
 * same message to hit-test a touch, so the format call must come first. Hit testing maps the touch
 * point to a character offset through the TextView's Layout.
 */
package com.solberix.tracker.utils;

import android.graphics.Color;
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
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class TextManipulationUtil {
	
	/**
	 * Per-message flat list of span offsets, with each start at an even index and its end at the
	 * next odd index; created lazily and shared by every caller.
	 */
	private static Map<String, ArrayList<Integer>> clickableSpanLocations;
	
	public static void underlineTextForTextView(TextView mTextView) {
		if (mTextView != null) {
			String udata = mTextView.getText().toString();
			SpannableString content = new SpannableString(udata);
			content.setSpan(new UnderlineSpan(), 0, udata.length(), 0);
			mTextView.setText(content);
		}
	}
	
	/**
	 * Offsets are computed against the tag-free string, the same one the spans go on, so they line
	 * up. For example, "a <em>cat</em> and cat" becomes "a cat and cat" with magenta at 2-5 and
	 * 10-13. Null input returns null.
	 */
	public static SpannableString changeForegroundColorForText(String contentForHighlight){
		SpannableString text = null;
		if(contentForHighlight != null){
			ArrayList<Integer> indexes = getStartEndIndexForString(contentForHighlight);
			String newContent = getNewContentWithRemovedEMTags(contentForHighlight);
			text = new SpannableString(newContent);
			if(indexes != null && indexes.size() > 1){
				// Indexes come in start/end pairs, hence the step of 2.
				for(int indexLoc = 0; indexLoc < indexes.size() ; indexLoc += 2){
					text.setSpan(new ForegroundColorSpan(Color.MAGENTA), indexes.get(indexLoc), 
							indexes.get(indexLoc+1), 0);
				}
			}
		}
		
		return text;
	}
	
	public static ArrayList<Integer> getStartEndIndexForString(String contentForHighlight){
		ArrayList<Integer> startEndIndexes = new ArrayList<Integer>();
		ArrayList<String> resultSearchTexts = getTextToBeHighlighted(contentForHighlight);
		String getNewSearchContent = getNewContentWithRemovedEMTags(contentForHighlight);
		if(resultSearchTexts != null){
			for(int i = 0; i < resultSearchTexts.size() ; i++){
				String searchText = resultSearchTexts.get(i);
				
				// Each highlighted phrase is matched as literal text; every occurrence is marked,
				// not just the tagged one.
				Pattern p = Pattern.compile(Pattern.quote(searchText));
				Matcher m = p.matcher(getNewSearchContent);

				while(m.find()){
					int start = m.start();
					int end = m.end();
					
					startEndIndexes.add(start);
					startEndIndexes.add(end);
					
				}
				
			}
		}
		return startEndIndexes;
	}
	
	public static ArrayList<String> getTextToBeHighlighted(String text){
		ArrayList<String> searchStrings = new ArrayList<String>();
		// The lazy .*? stops at the first closing tag, so each tagged phrase is captured on its
		// own.
		String regex = "<em>(.*?)</em>";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(text);

		while(m.find()){
			// Skips the 4 characters of the opening tag and drops the 5 of the closing tag,
			// keeping only the inner text.
			int start = m.start() + 4;
			int end = m.end() - 5;
			String textToSearch = text.substring(start, end);
			if(textToSearch != null) searchStrings.add(textToSearch);
		}

		return searchStrings;
	}
	
	public static String getNewContentWithRemovedEMTags(String content){
		String newContent = content;
		// These patterns contain no regex metacharacters, so they act as literal replacements.
		newContent = newContent.replaceAll("<em>", "");
		newContent = newContent.replaceAll("</em>", "");
		
		return newContent;
	}
	
	public static String replaceSpaceWithEscapes(String text){
		// Only spaces are escaped; other characters are left as they are.
		return text.replaceAll(" ", "%20");
	}

	/**
	 * Removes brackets, then swaps each key in the message for its link value; that value is then
	 * matched again as literal text to place the clickable spans.
	 */
	public static SpannableString formatLinksToReadableAndClickable(String message, Map<String, String> includedLinks, Handler clickHandler) {
		// Null inputs give null; an empty map yields the bracket-free message with no spans.
		if(message == null || includedLinks == null) return null;
		
		// The unmodified message, brackets included, is the map key, so isTouchingLinkinTextView
		// must be given this same string.
		final String messageKey = message;
		String stringForReplacement = message.replace("[", "");
		stringForReplacement = stringForReplacement.replace("]", "");
		
		
		Iterator<String> keys = includedLinks.keySet().iterator();

		if (keys != null) {
			while (keys.hasNext()) {

				String key = keys.next();
				final String value = includedLinks.get(key);
				// replace start keyword
				if (stringForReplacement.contains(key)) {
					// The key and value are both used as literal text.
					stringForReplacement = stringForReplacement.replace(key, value);
				}

			}	
			
			if(clickableSpanLocations == null) clickableSpanLocations = new HashMap<String, ArrayList<Integer>>();
			
			// One list gathers the spans of every link in this message, and the put below replaces
			// any earlier list for the same message.
			ArrayList<Integer> locations = new ArrayList<Integer>();
			
			SpannableString string = new SpannableString(stringForReplacement);
			keys = includedLinks.keySet().iterator();
			while (keys.hasNext()) {

				String key = keys.next();
				String value = includedLinks.get(key);

				// Spans are placed wherever a link value appears in the replaced text, so a value
				// that also occurs elsewhere in the message is marked there too.
				String regex = value;
				Matcher m;
				try {
					Pattern p = Pattern.compile(Pattern.quote(regex));
					m = p.matcher(stringForReplacement);
				} catch(PatternSyntaxException e){
					break;
				}

				while (m!= null && m.find()) {

					int start = m.start();
					int end = m.end();
					
					locations.add(start);
					locations.add(end);
					/*
					 * Change URL text color and make it clickable
					 * 
					 * */
					SpannableString addedLinkString = CommonUtils.highlightWithColor(string, Color.BLUE, start, end);

					// The key, not the value, is what becomes the Uri sent on click.
					string = makeLinkClickable(addedLinkString, start, end, key, clickHandler);
					
				}

			}
			clickableSpanLocations.put(messageKey, locations);
			
			return string;
		}
		return null;
	}
	
	private static SpannableString makeLinkClickable(SpannableString partialString, 
			int spanStart, int spanEnd, final String keyURL, final Handler clickHandler) {
		if(partialString == null) return null;
		
		// Sends a new Message whose obj is the parsed key, so clickHandler must be non-null by the
		// time the span is clicked.
		final ClickableSpan clickableSpan = new ClickableSpan() {
			public void onClick(View textView) {
				Message msg = new Message();
				msg.obj = Uri.parse(keyURL);
				clickHandler.sendMessage(msg);
			}
			// Leaving this empty also skips ClickableSpan's default link colour and underline.
			@Override
			public void updateDrawState(TextPaint ds) {
				// leave blank so it does not override the color set on
				// 'addedLinkString'
			}
		};
		partialString.setSpan(clickableSpan, spanStart, spanEnd, 0);
		return partialString;
	}
	
	/**
	 * Converts the touch point to a character offset through the Layout and reports true if it
	 * falls inside any URLSpan. The end is inclusive, so the character just after a link still
	 * counts.
	 */
	public static boolean isTouchingWebURLinTextView(SpannableString textViewString,
			Layout textViewLayout, URLSpan[] urlLinksInTextView, MotionEvent arg1){
		boolean isClickingURL = false;
		if(urlLinksInTextView == null || textViewString == null || textViewLayout == null) return isClickingURL;
		
		for (URLSpan url : urlLinksInTextView) {

			int start = textViewString.getSpanStart(url);
			int end = textViewString.getSpanEnd(url);
			int x = (int) arg1.getX();
			int y = (int) arg1.getY();

			int line = textViewLayout.getLineForVertical(y);
			int off = textViewLayout.getOffsetForHorizontal(line, x);

			if (off >= start && off <= end) {
				isClickingURL = true;
				break;
			}

		}
		return isClickingURL;
	}
	
	public static boolean isTouchingLinkinTextView(Layout textViewLayout, MotionEvent arg1, String message){
		boolean isClickingLink = false;
		if(clickableSpanLocations == null) return isClickingLink;
		
		ArrayList <Integer> locations = clickableSpanLocations.get(message);
		
		// Locations are read as start/end pairs; an unknown message gives no list and so returns
		// false.
		for(int i = 0; locations != null && i < locations.size() ; i+=2){
			
			int start = locations.get(i);
			int end = locations.get(i+1);
			
			int x = (int) arg1.getX();
			int y = (int) arg1.getY();

			int line = textViewLayout.getLineForVertical(y);
			int off = textViewLayout.getOffsetForHorizontal(line, x);

			if (off >= start && off <= end) {
				isClickingLink = true;
				break;
			}
			
		}
		return isClickingLink;
	}

}
