/*
 * Hosts a fragment whose layout offers a single wired action: a button that opens the Info screen.
 * Nothing else on this screen has behavior in the code shown, and the activity adds the fragment
 * once, leaving restoration after recreation to the fragment manager.
 */
package net.valtatix;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

// Список сценариев
public class TabPlaylists extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.container);
		// A recreated activity gets its fragment back from the fragment manager.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, new PlaylistsFragment()).commit();
		}
	}

	public static class PlaylistsFragment extends Fragment {

	   @Override
	   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	        View v = inflater.inflate(R.layout.playlists, container, false);
	        
            // The only view in the playlists layout that gets a listener here.
            Button btnFullVer = (Button) v.findViewById(R.id.btnFullVer);
            btnFullVer.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
    				// Started without a request code, so no result comes back to this fragment.
    				Intent intent = new Intent(getActivity(), Info.class);
    				startActivity(intent);
                }
            });
            
	        return v;
	    }
	}

	
}
