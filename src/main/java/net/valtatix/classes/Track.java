/*
 * Holds one sound track as a display name and file name. Both constructors start it enabled.
 */
package net.valtatix.classes;

public class Track implements Comparable<Track> {

	public String id;
	public String name;
	public String file;
	public boolean enabled;
	public boolean isPlayed;
	public boolean selected;
	
	public Track(String name, String file){
		this.name = name;
		this.file = file;
		this.enabled = true;		
	}
	
	public Track(String name, String file, boolean selected){
		this.name = name;
		this.file = file;
		this.selected = selected;
		this.enabled = true;
	}
	
	
	
	/**
	 * Orders by name with case-sensitive String.compareTo; a null name on either side throws.
	 */
	public int compareTo(Track o) {
		return this.name.compareTo(o.name);
	}

}
