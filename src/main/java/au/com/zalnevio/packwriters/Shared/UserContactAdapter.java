package au.com.zalnevio.packwriters.Shared;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import au.com.zalnevio.packwriters.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows reuse convertView, so getView must set both the text and the checkbox state on every call.
 */
public class UserContactAdapter extends ArrayAdapter<UserContact>{

	public UserContactAdapter(Context context, ArrayList<UserContact> items) {
		super(context, R.layout.friend_import, items);
		this.context = context; 
		this.items = items;
		// All boxes start checked; checkAllBoxes changes only the state that later getView calls
		// apply, so visible rows change once the adapter redraws them. A tick the user changes on
		// one row is kept for that contact until the next checkAllBoxes.
		selectAll = true;
	}

	private Context context;	
	private ArrayList<UserContact> items;
	private boolean selectAll;
	private HashMap<UserContact, Boolean> rowTicks = new HashMap<UserContact, Boolean>();
	
	public void checkAllBoxes(boolean checkAllBoxes) {
		selectAll = checkAllBoxes;
		rowTicks.clear();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(R.layout.friends_import_adapter_content, null);
		}
		// Set the appropriate data from our data source
		final UserContact o = items.get(position);
		if (o != null) {
			TextView itemView = (TextView)view.findViewById(R.id.friendName);
			if(itemView != null) {
				itemView.setText(o.getFirstName() + ' ' + o.getLastName() + ' ' + o.getEmail());
				CheckBox cbSelect = (CheckBox)view.findViewById(R.id.cbImportFriend);
				// The checkbox follows the contact's own tick, else selectAll. The listener is
				// detached first, so binding does not record a tick for the contact.
				cbSelect.setOnCheckedChangeListener(null);
				cbSelect.setChecked(rowTicks.containsKey(o) ? rowTicks.get(o) : selectAll);
				cbSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton button, boolean isChecked) {
						rowTicks.put(o, isChecked);
					}
				});
			}
		}
		return view;
		
	}


}
