package au.com.zalnevio.packwriters.Shared;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import au.com.zalnevio.packwriters.R;

import java.util.ArrayList;

/**
 * Rows reuse convertView, so getView must set both the text and the checkbox state on every call.
 */
public class UserContactAdapter extends ArrayAdapter<UserContact>{

	public UserContactAdapter(Context context, ArrayList<UserContact> items) {
		super(context, R.layout.friend_import, items);
		this.context = context; 
		this.items = items;
		// All boxes start checked; checkAllBoxes changes only the state that later getView calls
		// apply, so visible rows change once the adapter redraws them.
		selectAll = true;
	}

	private Context context;	
	private ArrayList<UserContact> items;
	private boolean selectAll;
	
	public void checkAllBoxes(boolean checkAllBoxes) {
		selectAll = checkAllBoxes;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(R.layout.friends_import_adapter_content, null);
		}
		// Set the appropriate data from our data source
		UserContact o = items.get(position);
		if (o != null) {
			TextView itemView = (TextView)view.findViewById(R.id.friendName);
			if(itemView != null) {
				itemView.setText(o.getFirstName() + ' ' + o.getLastName() + ' ' + o.getEmail());
				CheckBox cbSelect = (CheckBox)view.findViewById(R.id.cbImportFriend);
				// The checkbox follows selectAll alone, so a tick set on one row is overwritten
				// whenever that row is bound again.
				cbSelect.setChecked(selectAll);
			}
		}
		return view;
		
	}


}
