/*
 * Adapts a list of RowRanking entries to rowranking views, one row per entry, showing the nick and
 * each count after its label in the game typeface.
 */
package it.alnotec.brokenworld;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class RowRankingAdapter extends ArrayAdapter<RowRanking> {

	public RowRankingAdapter(Activity context,List<RowRanking> rows) {
		// Resource id 0 is passed because getView builds every row itself.
		super(context, 0, rows);
	}

	/**
	 * Requires the adapter's context to be an Activity, since it is cast to get the layout
	 * inflater and the label strings.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Get the data item for this position
		Activity activity = (Activity)getContext();
		
		// Inflate a new row view
		LayoutInflater inflater = activity.getLayoutInflater();
		// Every call inflates a fresh row, and convertView is not reused.
		View rowView = inflater.inflate(R.layout.rowranking, null);
		
		RowRanking r = getItem(position);
		
		TextView tempTV;
		tempTV = (TextView) rowView.findViewById(R.id.nick);
		tempTV.setTypeface(GameManager.tf);
		tempTV.setText(r.getNick());
		
		tempTV = (TextView) rowView.findViewById(R.id.smeraldo4medals);
		tempTV.setTypeface(GameManager.tf);
		// The label from resources is followed directly by the count; with a count of 7 the text
		// ends in "7" with no separator added here.
		tempTV.setText(activity.getString(R.string.smeraldo4medals)+r.getSmeraldo4medals());
		
		tempTV = (TextView) rowView.findViewById(R.id.rubino3medals);
		tempTV.setTypeface(GameManager.tf);
		tempTV.setText(activity.getString(R.string.rubino3medals)+r.getRubino3medals());
		
		tempTV = (TextView) rowView.findViewById(R.id.zaffiro2medals);
		tempTV.setTypeface(GameManager.tf);
		tempTV.setText(activity.getString(R.string.zaffiro2medals)+r.getZaffiro2medals());
		
		tempTV = (TextView) rowView.findViewById(R.id.topazio1medals);
		tempTV.setTypeface(GameManager.tf);
		tempTV.setText(activity.getString(R.string.topazio1medals)+r.getTopazio1medals());
		
		
		return rowView;
		}
	}
