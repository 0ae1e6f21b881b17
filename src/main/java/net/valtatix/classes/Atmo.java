/*
 * Holds one atmosphere: its display fields, its list of Track objects and flags for whether it can
 * be downloaded and whether its files are already present. The first constructor builds entries
 * parsed from the bundled XML. The second builds user atmospheres read from the database. Neither
 * constructor sets n.
 */
package net.valtatix.classes;

import java.util.ArrayList;

public class Atmo {

	public String id;
	public String name;
	public String preview;
	public String image;	
	public ArrayList<Track> tracks;
	public boolean isAvailable;
	public boolean isExists;
	public String url;
	public String size;
	public int n;
	
    public Atmo(String name, String preview, String image, ArrayList<Track> tracks, boolean isAvailable, boolean isExists, String url, String size) {
       this.name = name;
       this.preview = preview;
       this.image = image;
       this.tracks = tracks;
       this.isAvailable = isAvailable;
       this.isExists = isExists;
       this.url = url;
       this.size = size;
       
    }	
			
	/**
	 * User atmospheres get fixed preview and image names and count as available and present; url
	 * and size stay null.
	 */
	public Atmo(String id, String name, ArrayList<Track> tracks){
	    this.id = id;
		this.name = name;
		this.preview = "custom_preview";
		this.image = "custom";
		this.tracks = tracks;
		this.isAvailable = true;
		this.isExists = true;		
	}
	
	
}
