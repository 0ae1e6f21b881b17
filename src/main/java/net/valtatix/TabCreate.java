/*
 * Lists the user's own atmos and lets them be added, edited or deleted. A row tap opens AtmoEdit
 * with that atmo's id, the New button opens it with "-1", and the list is reloaded from
 * Util.fillUserAtmoList whenever AtmoEdit returns. Deleting asks for confirmation through a dialog
 * fragment that reaches the list fragment through a static reference set in onCreate.
 * deletePosition carries the tapped row from the delete button to that later confirmation, which
 * removes the atmo's track rows and then its own row before reloading.
 */
package net.valtatix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.valtatix.classes.Atmo;
import net.valtatix.util.UserDatabaseHelper;
import net.valtatix.util.Util;

// Создание сценария и редактирование
public class TabCreate extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.container);
		// A recreated activity gets its fragment back from the fragment manager.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, new CreateFragment()).commit();
		}
	}

	public static class CreateFragment extends Fragment {

		private static final int ACTION_ADDEDIT = 0;
		private static final int DIALOG_DELETE = 0;
		
		private ListView atmoListView;
		
		/**
		 * The dialog fragment is a static class recreated by the framework, so it cannot hold the
		 * outer fragment; it reaches the most recently created instance through getInstance.
		 */
		private static CreateFragment self;

		class DataAdapter extends ArrayAdapter<Atmo> {

			DataAdapter() {
				// The adapter wraps the list present at construction; fillAtmoList replaces
				// atmoList and so must build a new adapter.
				super(getActivity(), 	R.layout.item_playlist, atmoList);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder holder;
				
				if (convertView == null) {
					holder = new ViewHolder();
					convertView = getActivity().getLayoutInflater().inflate(
							R.layout.item_playlist, parent, false);
					holder.name = (TextView) convertView.findViewById(R.id.name);
					holder.btnDelete = (ImageButton) convertView.findViewById(R.id.btnDelete);
					// Click listeners are attached only when a row is first inflated; they find
					// the row through the holder tag when clicked, not through a captured
					// position.
					holder.btnDelete.setOnClickListener(deleteClick);
					holder.btnDelete.setOnTouchListener(Util.btnImageTouch);

					convertView.setTag(holder);
					convertView.setOnClickListener(rowClickListener);
					convertView.setOnTouchListener(Util.rowTouchListener);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				Atmo atmo = atmoList.get(position);

				// The position is rewritten on every bind because rows are recycled.
				holder.position = position;
				holder.name.setText(atmo.name);
								
				return convertView;
			}
		}

		static class ViewHolder {
			/**
			 * Index into atmoList of the atmo currently bound to this row.
			 */
			int position;
			TextView name;
			ImageButton btnDelete;
		}
	
		ArrayList<Atmo> atmoList;
		
		
		@Override
		   public void onCreate(Bundle savedInstanceState) {
		        super.onCreate(savedInstanceState);
		        // The instance is retained across configuration changes. That keeps atmoList and
		        // deletePosition intact while the delete dialog is open.
		        setRetainInstance(true);
		        self = this;
		    }

		
		@Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.create, container, false);
			
			atmoListView = (ListView)v.findViewById(R.id.atmoListView);

	        
	        Button btnAdd = (Button)v.findViewById(R.id.btnNew);
	        btnAdd.setOnClickListener(new View.OnClickListener(){
				public void onClick(View view) {
					// Sends the fixed id "-1" instead of the id of an existing row.
					displayAtmo("-1");
				}
	        });
	        btnAdd.setOnTouchListener(Util.btnTouch);
	 
			return v;
	    }
	   
	    @Override
	    public void onActivityCreated(Bundle savedInstanceState) {
	        super.onActivityCreated(savedInstanceState);
	        
	 		// Runs after onCreateView, so atmoListView is already set.
	 		fillAtmoList();
	    }

	    public static CreateFragment getInstance(){
	    	return self;
	    }

	    
	    private void fillAtmoList(){
   	        atmoList = Util.fillUserAtmoList(getActivity());
   	        
   	        atmoListView.setAdapter(new DataAdapter());
	    }
	    

		private View.OnClickListener rowClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				ViewHolder holder = (ViewHolder) v.getTag();

				// The position is read from the tag at click time, so a recycled row opens the
				// atmo it now shows.
				displayAtmo(atmoList.get(holder.position).id);
			}
		};
		
		final void displayAtmo(String id){
			Intent intent = new Intent(getActivity(), AtmoEdit.class);
			intent.putExtra("id", id);
			startActivityForResult(intent, ACTION_ADDEDIT);
		}

		@Override
	    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    	if(requestCode == ACTION_ADDEDIT){
				// Reloads for any result code, including a cancelled edit.
				fillAtmoList();
			}
	    }
		

		////
		// Delete Atmo
		int deletePosition;

		private View.OnClickListener deleteClick = new View.OnClickListener() {
			public void onClick(View view) {
				// The confirmation click can only arrive after this handler returns, so
				// deletePosition is set before deleteAtmo reads it.
				showAlertDialog(DIALOG_DELETE);
				// The delete button must be a direct child of the row's root view, which carries
				// the ViewHolder tag.
				ViewHolder holder = (ViewHolder) ((View) view.getParent()).getTag();
	
				deletePosition = holder.position;
			}// onClick
		};
		
		/**
		 * Both deletes use the same atmo id: its atmo_tracks rows go first, then its row in atmos;
		 * the list is then reloaded so the row disappears.
		 */
		public void deleteAtmo() {
    		UserDatabaseHelper dbHelper = new UserDatabaseHelper(getActivity());
    		SQLiteDatabase database = dbHelper.getWritableDatabase(); 

			// удаление  записи
    		database.delete("atmo_tracks", "id_atmo = ?", new String[]{atmoList.get(deletePosition).id} );

    		// удаление  записи
    		database.delete("atmos", "_id = ?", new String[]{atmoList.get(deletePosition).id} );
					
			database.close();

		   	fillAtmoList();
		}
	    
		
		public static class AlertDialogFragment extends DialogFragment {
		    /**
		     * The dialog id travels in the arguments bundle so it survives when the framework
		     * recreates the dialog.
		     */
		    public static AlertDialogFragment newInstance(int id) {
		    	AlertDialogFragment frag = new AlertDialogFragment();
		        Bundle args = new Bundle();
		        args.putInt("id", id);
		        frag.setArguments(args);
		        return frag;
		    }

		    @Override
		    public Dialog onCreateDialog(Bundle savedInstanceState) {
		        int id = getArguments().getInt("id");
		        AlertDialog dialog = null;

		        // Only DIALOG_DELETE builds a dialog; any other id returns null.
		        switch(id){
		        case DIALOG_DELETE:
		    		dialog = new AlertDialog.Builder(getActivity())
		    		.setIcon(android.R.drawable.ic_dialog_info)
		    		.setMessage(R.string.dialog_atmo_delete)
		    		.setTitle(R.string.dialog_delete)
		    		.setPositiveButton(R.string.btn_ok,
		    				new DialogInterface.OnClickListener() {
		    					public void onClick(DialogInterface dialog, int whichButton) {
		    		        		CreateFragment.getInstance().deleteAtmo();
		    					}
		    				})
		    		.setNegativeButton(R.string.btn_cancel, null)
		    		.create();

		    		break;
		        }

		        return dialog;
		    }
		}
		
		final void showAlertDialog(int id) {
			DialogFragment newFragment = AlertDialogFragment.newInstance(id);
			// With cancelling off, only OK or Cancel closes the dialog.
			newFragment.setCancelable(false);
			newFragment.show(getActivity().getSupportFragmentManager(), "dialog");
		}
	}
}
