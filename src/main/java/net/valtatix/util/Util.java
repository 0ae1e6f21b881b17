/*
 * Gathers shared helpers: touch listeners that give pressed-state feedback, network and storage
 * checks, and the building of atmosphere lists. Built-in atmospheres come from the raw XML
 * resource. Those named in a fixed set are marked downloadable and get a URL and size from
 * resource arrays matched by position. User atmospheres from the database can be appended after
 * them.
 */
package net.valtatix.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.valtatix.R;
import net.valtatix.classes.Atmo;
import net.valtatix.classes.Track;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Util {
	
	/**
	 * The view must be a Button with a left compound drawable; its text and that drawable dim on
	 * press and are restored on release or cancel.
	 */
	public static OnTouchListener btnTouch = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				((Button) v).setTextColor(Color.LTGRAY);
				((Button) v).getCompoundDrawables()[0].setAlpha(48);
			}
			if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				((Button) v).setTextColor(Color.DKGRAY);
				((Button) v).getCompoundDrawables()[0].setAlpha(255);
			}
			// Returning false leaves the event unconsumed, so the view's own click handling still
			// runs.
			return false;
		}
	};
	
	public static OnTouchListener btnImageTouch = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_DOWN)
				((ImageButton) v).setAlpha(48);
			if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				((ImageButton) v).setAlpha(255);
		    }	
			return false;
		}
	};	
	
	/**
	 * Swaps the image on press only; nothing here restores it.
	 */
	public static OnTouchListener imageTouch = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
	        if(event.getAction() == MotionEvent.ACTION_DOWN)
	        	((ImageView) v).setImageResource(R.drawable.alarm_disabled);
			return false;
		}
	};
	
	/**
	 * The row must contain a TextView with id name; the row is highlighted blue with white text
	 * while pressed.
	 */
	public static OnTouchListener rowTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			TextView name = (TextView) v.findViewById(R.id.name);
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				v.setBackgroundColor(Color.parseColor("#0375ED"));
				name.setTextColor(Color.WHITE);
			}
			if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				v.setBackgroundColor(Color.WHITE);
				name.setTextColor(Color.DKGRAY);
			}
			return false;
		}
	};
	
	public static boolean checkNetwork(Context context) {
	    ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = connectivity.getActiveNetworkInfo();
	    // Returns true whenever the system reports an active network entry; its connected state is
	    // not examined.
	    if (netInfo != null) 
	        return true;
	    return false;
	}
	
	/**
	 * Returns 0 when writable media is mounted, 1 when it is read-only, and 2 for any other state.
	 */
	public static int checkStatusSD(){
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) 
			return 0;
		else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
			return 1;
		else
			return 2;
	}
	
	public static ArrayList<Atmo> fillAtmoList(Context context, boolean isCustomList){
		return fillAtmo(context, false, isCustomList);
	}

	public static ArrayList<Atmo> fillAllAtmoList(Context context, boolean isCustomList){
		return fillAtmo(context, true, isCustomList);
	}

	private static ArrayList<Atmo> fillAtmo(Context context, boolean fillAll, boolean isCustomList){
		ArrayList<Atmo> atmoList = new ArrayList<Atmo>();
		// These names are matched against each entry's image value, not its name.
		ArrayList<String> uniqueAtmo = new ArrayList<String>();
		uniqueAtmo.add("atmo1");
		uniqueAtmo.add("atmo2");
		uniqueAtmo.add("atmo4");
		uniqueAtmo.add("atmo6");
		uniqueAtmo.add("atmo8");
		uniqueAtmo.add("atmo13");
		uniqueAtmo.add("atmo14");
		uniqueAtmo.add("atmo15");
		uniqueAtmo.add("atmo17");	

		// The first track of a downloadable atmosphere is looked for in this folder to set its
		// present flag.
		String atmoPath = Environment.getExternalStorageDirectory() + "/"
				+ context.getString(R.string.sd_path) + "/"
				+ context.getString(R.string.sound_path);
		
		// Both arrays are indexed by the atmo element's position i, so they need entries up to the
		// last downloadable element.
		String[] links = context.getResources().getStringArray(R.array.atmo_urls);
		String[] fileSize = context.getResources().getStringArray(R.array.atmo_sizes);

		InputStream xmlStream = null;
		try {
			xmlStream = context.getResources().openRawResource(
					R.raw.data);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Coalescing turns CDATA into ordinary text, so getStringValue reads the whole value
			// from the first child.
			dbf.setCoalescing(true);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document dom = db.parse(xmlStream);

			NodeList itemNodes = dom.getElementsByTagName("atmo");
			for (int i = 0; i < itemNodes.getLength(); i++) {
				Node item = itemNodes.item(i);
				NodeList items = item.getChildNodes();
				// The fixed positions assume a text node between elements, so 1, 3, 5 and 7 hold
				// the name, preview, image and track list.
				NodeList tracks = items.item(7).getChildNodes();
				ArrayList<Track> trackList = new ArrayList<Track>();
				for(int y = 0; y < tracks.getLength(); y++) {
					// Skips the whitespace text nodes; the element text is the track name and its
					// file attribute the file name.
					if(tracks.item(y).getNodeName().equals("item")) {
						trackList.add(new Track(getStringValue(tracks.item(y)), getTagValue(tracks.item(y),"file")));
					}
				}
				boolean isUnique = uniqueAtmo.contains(getStringValue(items.item(5)));

				if(fillAll || (!fillAll && isUnique)){
					if(isUnique) {
						// A downloadable entry with no tracks throws here; the outer catch then
						// ends the loop and keeps the entries built so far.
						File file = new File(atmoPath+"/"+trackList.get(0).file);
						atmoList.add(new Atmo(getStringValue(items.item(1)), getStringValue(items.item(3)), getStringValue(items.item(5)), trackList,
						isUnique, file.exists(), links[i], convertSize(context, fileSize[i])));
					} else {
						// Other entries are listed as unavailable and absent, with no URL or size.
						atmoList.add(new Atmo(getStringValue(items.item(1)), getStringValue(items.item(3)), getStringValue(items.item(5)), trackList, false, false, null, null));
					}
				}
			}

		} catch (Exception e) {
			// Any parse, resource or number error ends the loop; the list keeps what was built
			// before it.
			Log.e("Q", "xml err "+ e.getMessage() );
		}
		// The raw stream is closed whether parsing ended or failed.
		try {
			if (xmlStream != null)
				xmlStream.close();
		} catch (IOException e) {}

		if(isCustomList)
			atmoList.addAll(fillUserAtmoList(context));		
		return atmoList;
	}
	
	/**
	 * Prunes user atmospheres that have no tracks, then returns the rest newest first (by _id
	 * descending), each with its tracks sorted by name.
	 */
	public static ArrayList<Atmo> fillUserAtmoList(Context context){
		ArrayList<Atmo> atmoList = new ArrayList<Atmo>();
		UserDatabaseHelper userDBHelper = new UserDatabaseHelper(context);
		SQLiteDatabase db = userDBHelper.getWritableDatabase();
		
		// remove user atmospheres that have no tracks
		db.execSQL("DELETE FROM atmos WHERE _id IN (SELECT t1._id FROM atmos t1 LEFT JOIN atmo_tracks t2 ON t1._id = t2.id_atmo GROUP BY t1._id HAVING COUNT(t2.id_atmo) = 0)");
		String SQL = "SELECT _id, name FROM atmos ORDER BY _id DESC";
		Cursor cur = db.rawQuery(SQL, null);
		
		if (cur.moveToFirst()) {
			while (cur.isAfterLast() == false) {

				String SQLsec = "SELECT name, file FROM atmo_tracks WHERE id_atmo = ? ORDER BY name";
				// One query runs per atmosphere, and each cursor is closed before the next.
				Cursor curSec = db.rawQuery(SQLsec, new String[] { cur.getString(0) });
				ArrayList<Track> tracks = new ArrayList<Track>();
				if (curSec.moveToFirst()) {
					while (curSec.isAfterLast() == false) {
						tracks.add(new Track(curSec.getString(0), curSec.getString(1)));
						curSec.moveToNext();
					}
				}
				curSec.close();										
				atmoList.add(new Atmo(cur.getString(0), cur.getString(1), tracks));
				cur.moveToNext();
			}		
		}
		
		cur.close();
		// The database is closed on return, so every call opens a fresh connection.
		db.close();
		
		return atmoList;
	}

	private static String convertSize(Context context, String fileSize){
		int size = Integer.parseInt(fileSize);
		// Rounds down to one decimal of megabytes; for example, "5767168" gives 5767168 / 1048576
		// = 5.5, floor(55) / 10 = 5.5, and "5.5" plus the unit string.
		double megabytes = Math.floor(10 * (float)size / (1024 * 1024)) / 10;
		return String.valueOf(megabytes)+" "+context.getString(R.string.mb);
	}
	
	/**
	 * Returns the named attribute's value, or "" when the node lacks it.
	 */
	private static String getTagValue(Node node, String attribute){
		String value = "";
		NamedNodeMap attrs = node.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			if (attrs.item(i).getNodeName().equals(attribute)) {
				value = attrs.item(i).getNodeValue();
				break;
			}
		}
		return value;
	}
	
	/**
	 * Reads only the first child's value; a node without children gives "".
	 */
	private static String getStringValue(Node node){
		if (node.hasChildNodes())
			return node.getFirstChild().getNodeValue();
		else
			return "";
	}
	
}
