/*
 * Shows every atmo as a grid of preview tiles and routes a tap by the atmo's state: downloaded
 * ones open AtmoView, available ones not yet present open AtmoDownload, and unavailable ones open
 * Info. setup loads two lists: the full list drives the grid, and the short list supplies the
 * index AtmoView receives. Previews are decoded from assets at half the screen width and cached by
 * preview name until the fragment is destroyed. Returning from a download reloads both lists and
 * rebinds the grid, while result code 1 from an ACTION_ATMO screen closes the host activity.
 */
package net.valtatix;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import net.valtatix.classes.Atmo;
import net.valtatix.util.ImageManager;
import net.valtatix.util.Util;

// Список сценариев
public class TabAtmospheres extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.container);
		// A recreated activity gets its fragment back from the fragment manager.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, new AtmoFragment()).commit();
		}
	}

	public static class AtmoFragment extends Fragment {
		/**
		 * Request codes that tell onActivityResult which screen returned; Info is also started
		 * with ACTION_ATMO, so it shares the close-on-result-1 branch.
		 */
		private static final int ACTION_ATMO = 0;
		private static final int ACTION_DOWNLOAD = 1;
		
		/**
		 * Backs the grid, so a grid position is a direct index into this list.
		 */
		ArrayList<Atmo> atmoList;
		/**
		 * Its indices, not atmoList's, are what AtmoView is given.
		 */
		ArrayList<Atmo> shortAtmoList;
		
		private GridView gridview;
		/**
		 * Passed as both size arguments when decoding a preview; a 1080 px wide display gives 540.
		 */
		private int width;
	    /**
	     * Keyed by preview name, so atmos that share a preview decode it only once.
	     */
	    private HashMap<String, Bitmap> images;
	    

		
	   @Override
	   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	        View v = inflater.inflate(R.layout.atmospheres, container, false);
			gridview = (GridView) v.findViewById(R.id.gridview);

	        
	        return v;
	    }
	   
	   @Override
	   public void onDestroy(){
		   super.onDestroy();
		   images.clear();
		   images = null;
	   }
	   
	    @Override
	    public void onActivityCreated(Bundle savedInstanceState) {
	        super.onActivityCreated(savedInstanceState);
			
	        // setup needs gridview, which onCreateView has already set by the time this runs.
	        setup();
	        
			gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {
					if(atmoList.get(position).isAvailable){
						if(atmoList.get(position).isExists){
							// AtmoView is given an index into shortAtmoList, not atmoList. The
							// tapped item is matched by its image name and id (user atmos all
							// share the image "custom"). If nothing matches, the atmoList
							// position is passed unchanged.
							for(int i=0; i<shortAtmoList.size(); i++){
								if(shortAtmoList.get(i).image.equals(atmoList.get(position).image)
										&& TextUtils.equals(shortAtmoList.get(i).id, atmoList.get(position).id)){
									position = i;
									break;
								}
							}
							
							Intent intent = new Intent(getActivity(), AtmoView.class);
							intent.putExtra("id", position);
							startActivityForResult(intent, ACTION_ATMO);
						}else{
							// скачивание
							Intent intent = new Intent(getActivity(), AtmoDownload.class);
							// The download screen gets the atmoList position unchanged.
							intent.putExtra("id", position);
							startActivityForResult(intent, ACTION_DOWNLOAD);
						}
					}else{
						Intent intent = new Intent(getActivity(), Info.class);
						startActivityForResult(intent, ACTION_ATMO);
					}
				}
			});
	        
	    }
	    
	    private void setup(){
	        atmoList = Util.fillAllAtmoList(getActivity(), true);
		    shortAtmoList = Util.fillAtmoList(getActivity(), true);
			
	        DisplayMetrics metrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(	metrics);
			// Integer division, so an odd width drops its last pixel: 1081 gives 540.
			width = metrics.widthPixels / 2;

			// A second setup after a download keeps the existing cache, so previews already
			// decoded are not decoded again.
			if(images == null){
	            // кэширование превьюхи
	            images = new HashMap<String, Bitmap>();
	        }
			
			// A new adapter is set on every setup so the grid reflects the reloaded atmoList.
			gridview.setAdapter(new ImageAdapter());
	    }
	    
	    @Override
	    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    	if(requestCode == ACTION_ATMO){
		    	if(resultCode == 1){
		    		this.getActivity().finish();
				}
	    	}else if (requestCode == ACTION_DOWNLOAD){
	    		// Reloads whatever result code the download screen returned.
	    		setup();
	    	}
	    }
	    
		public class ImageAdapter extends BaseAdapter {

			public int getCount() {
				return atmoList.size();
			}

			public Object getItem(int position) {
				return null;
			}

			public long getItemId(int position) {
				return 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v;
				
				// Recycled tiles are reused as they are; every field is rewritten below.
				if(convertView == null){
					v = getActivity().getLayoutInflater().inflate(R.layout.item_atmo, null);
				}else{
					v = convertView;
				}

	            // Decoding happens only on a cache miss; the asset file is the preview name plus
	            // ".jpg", so "forest" reads "forest.jpg".
	            if(!images.containsKey(atmoList.get(position).preview)) {
            		Bitmap thumb = ImageManager.getAssetImage(
            				TabAtmospheres.AtmoFragment.this.getActivity(), 
            				width, 
            				width, 
            				atmoList.get(position).preview + ".jpg"
            			);
	                images.put(atmoList.get(position).preview, thumb);
	            }
	            
				// превьюшка
				((ImageView)v.findViewById(R.id.image)).setImageBitmap(images.get(atmoList.get(position).preview));
				
				// Downloaded and available: name only; available but not downloaded: name with the
				// size on a second line; unavailable: name only.
				if(atmoList.get(position).isExists && atmoList.get(position).isAvailable)
					((TextView)v.findViewById(R.id.text)).setText(atmoList.get(position).name );
				else if(atmoList.get(position).isAvailable)
					((TextView)v.findViewById(R.id.text)).setText(atmoList.get(position).name + "\n" + atmoList.get(position).size );
				else
					((TextView)v.findViewById(R.id.text)).setText(atmoList.get(position).name );
				
				return v;
			}
		}
	}

	
}
