/*
 * Adapter that shows a list of WifiNetwork entries. Each row has the SSID, or an "add Wi-Fi"
 * placeholder when the SSID is empty, plus a signal icon and a delete button. Deleting blanks the
 * entry in place instead of removing it, so row count and positions stay fixed, which lets item
 * ids come from a position map built once in the constructor. Raw signal values become one of four
 * icon levels through getSignalLevel and rssiToPercent.
 */
package com.evrolor.icamhd.setting;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrolor.icam.util.UiUtils;
import com.evrolor.icamhd.R;

import java.util.HashMap;
import java.util.List;

public class WifiListAdapter extends ArrayAdapter<WifiNetwork> {
  
	final int defaultIndex = -1;
	/**
	 * Keyed by object identity, since WifiNetwork overrides neither equals nor hashCode; if the
	 * same object occurs twice in the list, its last index wins.
	 */
	HashMap<WifiNetwork, Integer> positionMap = new HashMap<WifiNetwork, Integer>(); 
	
	Context context;
	
    public WifiListAdapter(Context context, int resource, List<WifiNetwork> objects) {
        super(context, resource, objects);
        this.context = context;
        for (int i=0;i<objects.size();i++) {
        	positionMap.put(objects.get(i), i);        	
        }
    }

    
    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
   
        View rowView = convertView;

        if (rowView == null) {
        	// The context must be an Activity, or this cast throws.
        	final Activity activity = (Activity) context;
        	final LayoutInflater inflater = activity.getLayoutInflater();
        	
            rowView = inflater.inflate(R.layout.layout_wifi_list, parent, false);
        }
        final WifiNetwork network = getItem(position);
        final TextView txt = (TextView)rowView.findViewById(R.id.txt);
        final ImageView img = (ImageView)rowView.findViewById(R.id.img);
        final ImageButton btn = (ImageButton)rowView.findViewById(R.id.btn_delete);
        final Resources resources = context.getResources();
        
        // An empty SSID marks an unused slot; a null SSID would throw here.
        if(network.getSsid().isEmpty())
        {
        	txt.setText("(" + resources.getString(R.string.setting_wifi_add_wifi) + ")");
        }else {
        	txt.setText(network.getSsid());
        }
        
        txt.setTypeface(UiUtils.loadTypeface(getContext(), false));
    	
        if (network.isConnected()) {
        	txt.setTextColor(resources.getColor(R.color.highlight));
        } else {
        	txt.setTextColor(resources.getColor(android.R.color.darker_gray));
        }
        
        final int signalLevel = getSignalLevel(network.getSignal());
        final int[] signalIconIds = {R.drawable.icon_wifi_signal_none, 
        		R.drawable.icon_wifi_signal_weak, 
        		R.drawable.icon_wifi_signal_medium, 
        		R.drawable.icon_wifi_signal_strong};
        
        // The listener is replaced on every bind, so a recycled row always acts on the network it
        // currently shows.
        btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clearing the SSID turns the row into the placeholder on the next redraw, which
				// notifyDataSetChanged triggers.
				network.setSsid("");
				network.setPassword("");
				network.setConnected(false);
				network.setSignal(0);
				
				notifyDataSetChanged();
			}
		});
        
        if(network.getSsid().isEmpty())
        {
        	// Resource 0 clears the images, so placeholder rows show neither a signal icon nor a
        	// delete button.
        	btn.setImageResource(0);
        	img.setImageResource(0);
        }
        else
        {
        	// signalLevel is always 0 to 3, matching the four icons in signalIconIds.
        	img.setImageResource(signalIconIds[signalLevel]);
        	btn.setImageResource(R.drawable.btn_account_delete);
        }
        
        return rowView;
    }
    
    
    @Override
    public long getItemId(int position) {
        
    	// Out-of-range positions get -1 rather than an exception.
    	if (position < 0 || position >= positionMap.size()) {
    		return defaultIndex;
    	}

    	WifiNetwork object = getItem(position);
    	// The id is the item's index in the constructor's list, which stays valid because entries
    	// are blanked, not removed.
    	return positionMap.get(object);
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
    
    int getSignalLevel(int rssi)
    {
    	// Subtracting 256 shifts the stored value before the percent mapping: 200 becomes -56,
    	// giving 88 percent and level 3; 180 becomes -76, giving 48 percent and level 2; 0 becomes
    	// -256, giving 0 percent and level 0.
    	int signal = rssiToPercent(rssi - 256);
    	if(signal == 0)
    		return 0;
    	
    	if(signal > 0 && signal <= 33)
    		return 1;
    	
    	if(signal > 33 && signal <= 66)
    		return 2;
    	
    	return 3;
    }
    

    int rssiToPercent(int rssi) {
      // Linear between -100 and -50, with each step of 1 adding 2 percent, so -75 gives 50; values
      // at or beyond the ends are clamped to 0 and 100.
      if (rssi <= -100) {
       return 0;
      } else if (rssi >= -50) {
       return 100;
      } else {
       return (rssi + 100) * 2;
      }
    }
}
