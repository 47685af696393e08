/*
 * Holds shared helpers for the weather screens and widgets: a memory cache of JSON feed files,
 * value lookup by tag lists, time and icon formatting, WebView setup, image download and
 * per-activity settings. Feed text enters through saveFile or readFile, and both pass it to
 * saveStringJSON, which fills a paired String and JSONObject field for each known file name.
 * getJSON returns the cached object and calls readFile to load it from private storage on first
 * use. getWeatherValue chooses the file from a tag list and hands the object to getWeatherJSON,
 * which uses the date and icon helpers below for some tag types.
 */
package com.alsara.android;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Base64;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandardFunctions  extends Activity{
	
	
	// - Start Local Independent Variables
	private String a2 ="", g2 ="", gw2 ="", p2 ="", ps ="", w ="", 
			fd ="", m ="", r2 ="", i ="";
	
	/**
	 * Parsed form of each cached feed, paired with the String field of the same stem; a null here
	 * means "not parsed yet", while an empty String means "not loaded yet".
	 */
	private JSONObject a2_json =null, g2_json =null, gw2_json =null,
						p2_json =null, ps_json =null, w_json =null,
						fd_json =null, m_json =null, r2_json =null,
						i_json =null;
	GestureDetector gs = null;
	// - End Local Independent Variables
	
	
	public String getWeatherValue(List<String> tags, Context mContext) throws JSONException{
		// Get the correct file
		JSONObject jsonObj = getJSON(tags.get(1)  + ".php",mContext);
		// tags.get(1) is the file stem, so ["1","w",...] reads "w.php"; a null object (unknown
		// name, missing file or unparseable text) gives an empty result instead of an exception.
		if(jsonObj == null){
			return "";
		}else{
			return getWeatherJSON(tags,jsonObj);
		}
	}

	
	/**
	 * tags.get(0) picks the lookup type and tags.get(2) is always the top-level array key; the
	 * remaining entries are array indices written as decimal text, so a missing key or index
	 * throws JSONException and non-numeric text throws NumberFormatException.
	 */
	public String getWeatherJSON(List<String> tags, JSONObject jsonObj) throws JSONException{

		// We need to split the tag and get the relavant
		// information from the correct JSON object
		if(tags.get(0).equals("1")){
			// Standard Tag Type
			JSONArray array = jsonObj.getJSONArray(tags.get(2));
			// With "-" the array is flat and tags.get(4) indexes it directly, e.g.
			// ["1","w","obs","-","2"] returns obs[2].
			if(tags.get(3).equals("-")){
				return array.getString(Integer.parseInt(tags.get(4)));
			}else{
				// Six tags mean three levels, row tags.get(3), column tags.get(4), item
				// tags.get(5); otherwise two levels are read.
				if(tags.size()==6){
					return array.getJSONArray(Integer.parseInt(tags.get(3))).getJSONArray(Integer.parseInt(tags.get(4))).getString(Integer.parseInt(tags.get(5)));	
				}else{
					return array.getJSONArray(Integer.parseInt(tags.get(3))).getString(Integer.parseInt(tags.get(4)));		
				}
			}
		}else if(tags.get(0).equals("2")){
			// Time since a reading
			JSONArray row = jsonObj.getJSONArray(tags.get(2)).getJSONArray(Integer.parseInt(tags.get(3)));
			// Both times go through the same pattern, and the reading is tagged " GMT", so the
			// difference is not affected by the device time zone.
			Date currentTime =  convertToDate(gmtTime(),"yyyy-MM-dd HH:mm:ss zzz"); 
			// tags.get(4) is the column holding the reading time as "yyyy-MM-dd HH:mm:ss"; the
			// appended zone lets the zzz pattern read it as GMT.
			Date readingTime =  convertToDate((row.getString(Integer.parseInt(tags.get(4))) +" GMT"),"yyyy-MM-dd HH:mm:ss zzz");
			
			return getDateDiff(currentTime,readingTime);

		}else if(tags.get(0).equals("3") || tags.get(0).equals("4")){
			// Weather icon ("3") or weather description ("4")
			
			
			if(tags.size()<11){
				// Indices 0 to 10 are all read below, so a shorter list would fail with an index
				// error; index 11 is optional.
				return "";
			}
			
			
			
			
			JSONArray weatherRow = jsonObj.getJSONArray(tags.get(2)).getJSONArray(Integer.parseInt(tags.get(3)));
			int wIcon 		= Integer.parseInt(weatherRow.getString(Integer.parseInt(tags.get(4))));							// the weather value for icon selection
			String gmtTime  =  weatherRow.getString(Integer.parseInt(tags.get(5))) +" GMT";										// the gmt time for dark night checking
			JSONArray sunRow = jsonObj.getJSONArray(tags.get(6)).getJSONArray(Integer.parseInt(tags.get(7)));
			// get the sunrise and sunset
			String sunRise =  sunRow.getString(Integer.parseInt(tags.get(8)));												// the sunrise value to calculate dark night
			String sunSet =  sunRow.getString(Integer.parseInt(tags.get(9)));											// the sunset value to calculate dark night
			float changeMin = Float.parseFloat(sunRow.getString(Integer.parseInt(tags.get(10))));
			// Element 0 of the result is the icon path and element 1 the text; type "3" returns
			// the first and type "4" the second.
			String[] returnvalue = getWeatherIcon(wIcon,gmtTime,sunRise,sunSet,changeMin);
			// "lrg" selects the large variant, e.g. "images/weather_icons/sunny.png" becomes
			// "images/weather_icons/sunny_lrg.png".
			if(tags.size()>11 && tags.get(11).equals("lrg")){
				returnvalue[0] = returnvalue[0].replace(".png","_lrg.png");
			}
			if(tags.get(0).equals("3")){ return returnvalue[0] ;}else{return returnvalue[1];}
		}else if(tags.get(0).equals("5")){
			// Two adjacent values joined by "?"
			JSONArray array = jsonObj.getJSONArray(tags.get(2));
			// tags.get(4) and the element after it are returned, e.g. ["10","20"] gives "10?20";
			// tags.get(3) is not read here.
			return array.getString(Integer.parseInt(tags.get(4))) +"?"+array.getString(Integer.parseInt(tags.get(4))+1);
		}else if(tags.get(0).equals("6")){
			// Nested value as a lower-case name
			return jsonObj.getJSONArray(tags.get(2)).getJSONArray(Integer.parseInt(tags.get(3))).getJSONArray(Integer.parseInt(tags.get(4))).getString(Integer.parseInt(tags.get(5))).replace(" ", "_").toLowerCase();
		}else{
			// Any type outside "1" to "6" yields an empty string rather than an exception.
			return "";
		}
		
	}


	
	/**
	 * Picks a day or night icon and a label for a weather code; the night suffix "_n" is set when
	 * the reading time falls outside the sunrise to sunset span of the same calendar day.
	 */
	public String[] getWeatherIcon(int weatherval, String gmttime, String sunrise, String sunset,float changeMin){

		String iconName = "";
		String suffix = "";
		Date dateToday = convertToDate(gmttime, "yyyy-MM-dd HH:mm:ss zzz");
		
		// The day part is formatted in the device default zone, so sunrise and sunset are read
		// against that date and zone.
		String YYYYMMDD = new SimpleDateFormat("yyyy-MM-dd").format(dateToday);
		
		// Sunrise and sunset are 12-hour text with an am/pm marker, e.g. "6:45am" combined into
		// "2020-01-01 6:45am" style input; a value that fails to parse becomes the current time
		// through convertToDate.
		Date dteSunrise = convertToDate((YYYYMMDD+" "+sunrise),"yyyy-MM-dd hh:mmaa");
		Date dteSunset = convertToDate((YYYYMMDD+" "+sunset),"yyyy-MM-dd hh:mmaa");
		
		// If sunset parses earlier than sunrise the day test cannot be made, so the day icon is
		// used; otherwise day means strictly between the two times.
		if(dteSunset.before(dteSunrise)){suffix="";}else{
			if(dteSunrise.before(dateToday) && dteSunset.after(dateToday)){suffix="";}else{suffix="_n";}
		}
		
		// This default covers every code the switch does not list, including 0, 5 and 7.
		iconName = String.format("partly-cloudy%s.png", suffix);
		
		
		String weatherString = "Partly Cloudy";

		switch (weatherval) {
			// Sunny Icon
			case 1:
			case 2:
			case 6:
			case 10:
				iconName = String.format("sunny%s.png", suffix);
				
				weatherString = "Sunny";
				// At night the sunny code is labelled "Clear" while the icon gets the "_n" suffix,
				// e.g. "sunny_n.png".
				if(suffix.equals("")){
					weatherString = "Sunny";
				}else{ 
					weatherString = "Clear";
				}
				
				break;
			// Partly Cloudy Icon
			case 3:
				iconName = String.format("partly-cloudy%s.png", suffix);
				weatherString = "Partly Cloudy";
				break;
			// Cloudy Icon
			case 4:
				iconName = String.format("cloudy%s.png", suffix);
				weatherString = "Cloudy";
				break;
			// Light Rain Icon
			case 8:
				iconName = String.format("light-rain%s.png", suffix);
				weatherString = "Light Rain";
				break;
			// Windy Icon
			case 9:
				// Windy, dusty, snow and storm icons take no night suffix.
				iconName = "windy.png";
				weatherString = "Windy";
				break;
			// Shower Icon
			case 11:
			case 17:
				iconName = String.format("light-rain%s.png", suffix);
				weatherString = "Shower";
				break;
			// Rain Icon
			case 12:
				iconName = String.format("rain%s.png", suffix);
				weatherString = "Rain";
				break;
			// Dusty Icon
			case 13:
				iconName = "dusty.png";
				weatherString = "Dusty";
				break;
			// Snow Icon
			case 14:
			case 15:
				iconName = "snow.png";
				weatherString = "Snow";
				break;
	
			// Storm Icon
			case 16:
				iconName = "storm.png";
				weatherString = "Storm";
				break;
	
		}

		
		// The icon path is relative to the web content folder that the pages load images from.
		return new String[] { "images/weather_icons/" + iconName, weatherString };

	}
	

	
	/**
	 * Turns the gap between two instants into short text: past gaps read "... ago", future gaps
	 * read "+...", and gaps beyond 2629743 seconds (about 30.4 days) either way give an empty
	 * string.
	 */
	public String getDateDiff(Date currentTime,Date readingTime){
		
		String strReturn = "";
		long diffMilli = currentTime.getTime() - readingTime.getTime();
		// Integer division truncates toward zero, so a reading 999 ms in the future gives 0 and is
		// reported as "a minute ago".
		long diffsec = diffMilli / 1000;
		
		if(diffsec>=0){
			// Any gap from 0 to 60 seconds, inclusive, is reported the same way.
			if(diffsec<=60){
				strReturn = "a minute ago";
			}else if(diffsec<=3600){
				// %.0f rounds half up, so 90 seconds is 1.5 minutes and prints "2 minutes ago";
				// 3600 seconds stays in this branch as "60 minutes ago".
				strReturn = String.format("%.0f minutes ago",((double) diffsec)/60);
			}else if(diffsec<=86400){
				strReturn = String.format("%.0f hours ago",((double) diffsec)/60/60);	
			}else if(diffsec<=2629743){
				// Past gaps over a day are wrapped in a red font tag for HTML display, e.g. 200000
				// seconds prints "2  days ago" inside the tag.
				strReturn =  String.format("<font color=red>%.0f  days ago</font>",((double) diffsec)/60/60/24);
			}
		}else{
			// its in the future
			if(diffsec>-3600){
				// Future gaps under an hour are negated for display, e.g. -1500 seconds gives "+25
				// minutes".
				strReturn = String.format("+%.0f minutes",(((double) diffsec)/60)*-1);
			}else if(diffsec>-86400){
				strReturn = String.format("+%.0f hours",(((double) diffsec)/60/60)*-1);	
			}else if(diffsec>-2629743){
				
				// Whole days come from floor and the fraction becomes hours, e.g. -100000 seconds
				// is 1.157 days, printed "+1 days 4 hours" (0.157 × 24 = 3.78 rounds to 4).
				float Days =(float) (((double) -diffsec)/60/60/24);
				strReturn = String.format("+%.0f days %.0f hours",Math.floor(Days), ((double) (Days-(int) Days))*24 );
			}
			
		}
		
		
		
		
		// An empty string means the gap is beyond the day ranges in either direction.
		return strReturn;
	}
	

	
	
	/**
	 * Parses with the given pattern in the device default zone unless the text carries a zone; on
	 * a ParseException the current time is returned, so callers cannot tell a failed parse from
	 * "now".
	 */
	public Date convertToDate(String strDate, String strFormat){
		SimpleDateFormat format = new SimpleDateFormat(strFormat);
		Date retDate = new Date();  
		try {  
		    retDate = format.parse(strDate);
		} catch (ParseException e) {  
		    e.printStackTrace();  
		}  
		
		return retDate;
	}
	

	/**
	 * Current time as "yyyy-MM-dd HH:mm:ss GMT"-style text, written in the same pattern that
	 * getWeatherJSON passes to convertToDate, so the two round-trip.
	 */
	public String  gmtTime(){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss zzz");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		return sdf.format(new Date());
	}


	
	/**
	 * The system property "weather.host.<host>" (for example weather.host.data-host.example set to
	 * http://127.0.0.1:8080) points that host's URLs at another server; without it the URL stays.
	 */
	public static String serverUrl(String url){
		for (String host : new String[]{"data-host.example", "forecast-host.example", "backup-host.example"}) {
			String base = System.getProperty("weather.host." + host);
			if (base != null && url.startsWith("https://" + host + "/")) {
				return base + url.substring(("https://" + host).length());
			}
		}
		return url;
	}


	/**
	 * Returns the text between the first strStart and the next strEnd after it, e.g. ("a[b]c",
	 * "[", "]") gives "b"; strStart itself is excluded.
	 */
	public String getSubString(String strData,String strStart,String strEnd){
		int foundStart	= strData.indexOf(strStart,0);
		int contentStart	= foundStart+strStart.length();
		int foundEnd 		= strData.indexOf(strEnd,contentStart);
		
		// When strStart is absent foundStart is -1, so the end search starts at an arbitrary
		// offset; this check discards that result and returns "".
		if(foundStart != -1 && foundEnd!=-1){
			return strData.substring(contentStart,foundEnd);
		}else{
			return "";
		}
		
	}
	
	
	/**
	 * Minutes are cast to int, so 2.9 adds 2 and -2.9 subtracts 2; negative values move the date
	 * back.
	 */
	public Date offsetDate(Date myDate,float mins){
		Calendar cal = Calendar.getInstance();
	    cal.setTime(myDate);
	    cal.add(Calendar.MINUTE,(int) mins);

	    return cal.getTime();
	}
	
	
	
	
	// - Start Web View Functions
	// **********************************************************************
	private float downX;
	/**
	 * Applies one fixed set of settings to a WebView: JavaScript, DOM storage and file access on,
	 * overview layout, fixed 100% text zoom, no scroll bars and a transparent background; showzoom
	 * switches pinch and built-in zoom on or off together.
	 */
	public void createWebView(WebView webView,boolean showzoom){
		// Get the Webview Settings Correct
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setTextZoom(100);
		// Content debugging is a process-wide static switch, turned on here only when the app is
		// built debuggable.
		WebView.setWebContentsDebuggingEnabled((webView.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setDomStorageEnabled(true);

		if (showzoom) {
			webView.getSettings().setBuiltInZoomControls(true);
			webView.getSettings().setSupportZoom(true);

		} else {
			webView.getSettings().setBuiltInZoomControls(false);
			webView.getSettings().setSupportZoom(false);
		}

		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);

		// The layout behind the page shows through.
		webView.setBackgroundColor(Color.TRANSPARENT);


		// Keep the x position of every up, move and cancel event at the
		// position of the last down event, so the view does not scroll sideways;
		// returning false lets the web view still handle the event

			webView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// downX is one instance field, so every WebView set up through the same
						// StandardFunctions object shares the last down position.
						downX = event.getX();
						break;
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_MOVE:
						event.setLocation(downX, event.getY());
						break;
					}
					return false;
				}

				
				public boolean onDoubleTapEvent(MotionEvent e) {
					return true;
				}
			});

		 }
	// - End Web Functions
	// **********************************************************************
		
		
		
  // - Start Web Functions
 // **********************************************************************
		public JSONObject getJSON(String strWebContent,Context mContext){
			// Returns the cached JSON for a known file name, loading it once from storage through
			// readFile, which fills the field via saveStringJSON before it is read again.
			JSONObject retJSON = null;
			if(strWebContent.equals("a2.php")){
				retJSON = a2_json;
				// A null field means the file has not been parsed yet; if the String cache is
				// already filled but did not parse, readFile returns early and the object stays
				// null.
				if(retJSON==null){
					// go read the file
					readFile(strWebContent,mContext);
					retJSON = a2_json;
				}
				
				
			}else if(strWebContent.equals("g2.php")){
				retJSON = g2_json;
				if(retJSON==null){
					// go read the file
					readFile(strWebContent,mContext);
					retJSON = g2_json;
				}
			}else if(strWebContent.equals("gw2.php")){
				retJSON = gw2_json;
				if(retJSON==null){
					// go read the file
					readFile(strWebContent,mContext);
					retJSON = gw2_json;
				}
			}else if(strWebContent.equals("p2.php")){
				retJSON = p2_json;
				if(retJSON==null){
					// go read the file
					readFile(strWebContent,mContext);
					retJSON = p2_json;
				}
			}else if(strWebContent.equals("ps.php")){
				retJSON = ps_json;
				if(retJSON==null){
					// go read the file
					readFile(strWebContent,mContext);
					retJSON = ps_json;
				}
			}else if(strWebContent.equals("w.php")){
				retJSON = w_json;
				if(retJSON==null){
					// go read the file
					readFile(strWebContent,mContext);
					retJSON = w_json;
				}
			}else if(strWebContent.equals("fd.php")){
				retJSON = fd_json;
				if(retJSON==null){
					// go read the file
					readFile(strWebContent,mContext);
					retJSON = fd_json;
				}
			}else if(strWebContent.equals("w.php")){
				retJSON = w_json;
				if(retJSON==null){
					// go read the file
					readFile(strWebContent,mContext);
					retJSON = w_json;
				}
			}else if(strWebContent.equals("r2.php")){
				retJSON = r2_json;
				if(retJSON==null){
					// go read the file
					readFile(strWebContent,mContext);
					retJSON = r2_json;
				}
			}else if(strWebContent.equals("i.php")){
				retJSON = i_json;
				if(retJSON==null){
					// go read the file
					readFile(strWebContent,mContext);
					retJSON = i_json;
				}
			}else if(strWebContent.equals("m.php")){
				retJSON = m_json;
				if(retJSON==null){
					// go read the file
					readFile(strWebContent,mContext);
					retJSON = m_json;
				}
			}
			
			// Null is returned for an unknown name, a missing or unreadable file, or text that is
			// not a JSON object.
			return retJSON;
		}
		
		
		/**
		 * Stores raw text and its parsed object in the fields matching FileName; names not listed
		 * are ignored.
		 */
		public void saveStringJSON(String strWebContent,String FileName){

			if(FileName.equals("a2.php")){
				a2 = strWebContent;
				try {
					// Text that is not a JSON object leaves the previous parsed value in place
					// while the raw text is still replaced.
					a2_json = new JSONObject(strWebContent);
				} catch (JSONException e) {
				
				}

			}else if(FileName.equals("g2.php")){
				g2 = strWebContent;
				try {
					g2_json = new JSONObject(strWebContent);
				} catch (JSONException e) {

				}

			}else if(FileName.equals("gw2.php")){
				gw2 = strWebContent;
				try {
					gw2_json = new JSONObject(strWebContent);
				} catch (JSONException e) {

				}


			}else if(FileName.equals("p2.php")){
				p2 = strWebContent;
				try {
					p2_json = new JSONObject(strWebContent);
				} catch (JSONException e) {

				}

			}else if(FileName.equals("ps.php")){
				ps = strWebContent;
				try {
					ps_json = new JSONObject(strWebContent);
				} catch (JSONException e) {

				}

			}else if(FileName.equals("w.php")){
				w = strWebContent;
				try {
					w_json = new JSONObject(strWebContent);
				} catch (JSONException e) {

				}
			}else if(FileName.equals("fd.php")){
				fd = strWebContent;
				try {
					fd_json = new JSONObject(strWebContent);
				} catch (JSONException e) {

				}

			}else if(FileName.equals("w.php")){
				w = strWebContent;
				try {
					w_json = new JSONObject(strWebContent);
				} catch (JSONException e) {

				}
			}else if(FileName.equals("r2.php")){
				r2 = strWebContent;
				try {
					r2_json = new JSONObject(strWebContent);
				} catch (JSONException e) {

				}
			}else if(FileName.equals("i.php")){
				i = strWebContent;
				try {
					i_json = new JSONObject(strWebContent);
				} catch (JSONException e) {

				}
			}else if(FileName.equals("m.php")){
				m = strWebContent;
				try {
					m_json = new JSONObject(strWebContent);
				} catch (JSONException e) {

				}
			}
		}
		
		
		/**
		 * Updates the memory cache first, then writes the same text to app-private storage under
		 * FileName, so a later readFile in a fresh instance can reload it.
		 */
		public void saveFile(String strWebContent,String FileName,Context mContext){

			saveStringJSON(strWebContent, FileName);

			try {
				// MODE_PRIVATE replaces any existing file of that name; a write failure is only
				// logged and the cache keeps the new text.
				FileOutputStream fOut = mContext.openFileOutput(FileName, MODE_PRIVATE);
				OutputStreamWriter osw = new OutputStreamWriter(fOut);

				// Write the string to the file
				osw.write(strWebContent);
				osw.flush();
				osw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	
		}



		/**
		 * Returns the cached text when it is non-empty, otherwise reads the private file, caches
		 * it through saveStringJSON and returns it.
		 */
		public String readFile(String FileName,Context mContext){
			
			// An empty cached string counts as "not loaded", so a feed saved as empty text is read
			// from disk again each time.
			if(!a2.equals("") && FileName.equals("a2.php")){ return a2; }
			if(!g2.equals("") && FileName.equals("g2.php")){ return g2; }
			if(!gw2.equals("") && FileName.equals("gw2.php")){ return gw2; }
			if(!p2.equals("") && FileName.equals("p2.php")){ return p2; }
			if(!ps.equals("") && FileName.equals("ps.php")){ return ps; }
			if(!w.equals("") && FileName.equals("w.php")){ return w; }
			if(!fd.equals("") && FileName.equals("fd.php")){ return fd; }
			if(!w.equals("") && FileName.equals("w.php")){ return w; }
			if(!r2.equals("") && FileName.equals("r2.php")){ return r2; }
			if(!i.equals("") && FileName.equals("i.php")){ return i; }
			if(!m.equals("") && FileName.equals("m.php")){ return m; }
			
			try {
				System.out.println("Read File");
				FileInputStream fIn = mContext.openFileInput(FileName);
				InputStreamReader isr = new InputStreamReader(fIn);
				StringBuffer buffer = new StringBuffer();
				BufferedReader bufferedReader = new BufferedReader(isr);

				String readString;
				Boolean isFirst = false;
				// Lines are rejoined with "\n" only between lines, so a trailing newline is
				// dropped and "\r\n" endings become "\n".
				while ((readString = bufferedReader.readLine()) != null) {
					if (isFirst)
						buffer.append("\n");

					// Append buffered text
					buffer.append(readString);
					isFirst = true;

				}

				bufferedReader.close();
				
				
				
				// Reading from disk fills both caches, which is what lets getJSON pick up the
				// parsed object after this call.
				saveStringJSON(buffer.toString(), FileName);

				return  buffer.toString();
			} catch (IOException e) {
				e.printStackTrace();

				// A missing file raises FileNotFoundException, an IOException, so the result is ""
				// and the caches are left unchanged.
				return "";
			}
		}




		/**
		 * Downloads the whole response and returns it as a PNG data URI, or an empty string when the
		 * download fails.
		 */
		public String getBase64Image(String strURL) {

			byte[] bs = null;
			try {
				// An HTTP error status makes getInputStream throw an IOException, which the catch
				// turns into "".
				HttpURLConnection urlConnection = (HttpURLConnection) new URL(strURL).openConnection();
				InputStream in = new BufferedInputStream(urlConnection.getInputStream());
				ByteArrayOutputStream bo = new ByteArrayOutputStream();
				int i;  
				// Bytes are copied one at a time; the BufferedInputStream keeps this from being a
				// network read per byte.
				while ( (i=in.read()) != -1) {  
				 bo.write(i);  
				}
			    bo.flush();
			    bs = bo.toByteArray();  

				urlConnection.disconnect();
				in.close();
				bo.close();
			} catch (IOException e) {
				e.printStackTrace();
				return "";
			}


			// Base64.DEFAULT inserts line breaks into the encoded text.
			return "data:image/png;base64," + Base64.encodeToString(bs, Base64.DEFAULT);

		}

		/**
		 * Maps a weather code to a background image file name, or "" for codes not listed; code 0
		 * is accepted here as partly cloudy.
		 */
		public String getWeatherBack(int weatherval){
			String backImage = "";
			switch (weatherval) {
			// Sunny Icon
			case 1:
			case 2:
			case 6:
			case 10:
				// Formatting with "" leaves the file name without a suffix, e.g. "sunnyBack.jpg".
				backImage = String.format("sunnyBack%s.jpg", "");

				break;
			// Partly Cloudy Icon
			case 0:
			case 3:
				backImage = String.format("partly-cloudyBack%s.jpg", "");
				break;
			// Cloudy Icon
			case 4:
				backImage = String.format("cloudyBack%s.jpg", "");
				break;
			// Light Rain
			case 8:
				backImage = String.format("light-rainBack%s.jpg", "");
				break;
			// Windy
			case 9:
				backImage = String.format("windyBack%s.jpg", "");
				break;
			// Shower
			case 11:
			case 17:
				backImage = String.format("light-rainBack%s.jpg", "");
				break;
			// Rain
			case 12:
				// Code 12 uses the same background as light rain and showers.
				backImage = String.format("light-rainBack%s.jpg", "");
				break;
			// Dusty Icon
			case 13:
				backImage = String.format("dustyBack%s.jpg", "");
				break;
			// Snow Icon
			case 14:
			case 15:
				backImage = String.format("snowBack%s.jpg", "");
				break;

			// Storm Icon
			case 16:
				backImage = String.format("stormBack%s.jpg", "");
				break;

			}


			// Unlisted codes such as 5 or 7 return "", so callers need their own fallback image.
			return backImage;
		}
		// - End Web Functions
		// **********************************************************************
		
			
		// - Start Setting Functions
		// **********************************************************************
			public void putSetting(String strKey, String strValue) {

				// Get the activity's private preferences
				SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

				// Create an Editor to change values in your created Preferences
				SharedPreferences.Editor prefsEditor = prefs.edit();

				// You can put values in the editor
				prefsEditor.putString(strKey, strValue);

				// Commit the changes
				prefsEditor.commit();

			}

			/**
			 * strDefault is returned for a key that was never stored, and when getPreferences throws
			 * NullPointerException.
			 */
			public String getSetting(String strKey, String strDefault) {
				String strValue = strDefault;
				// Get the activity's private preferences
				try {
					SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
					// getString returns the stored value or strDefault; a null result makes
					// toString throw, which the catch absorbs, leaving strDefault.
					strValue = prefs.getString(strKey, strDefault).toString();
				} catch (NullPointerException e) {

				}
				return strValue;
			}
			// - End Setting Functions
		// **********************************************************************
		
	
	
}
