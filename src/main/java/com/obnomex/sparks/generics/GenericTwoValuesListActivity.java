/*
 * Base list screen of key/value rows built from the Bundle passed as the "extra" intent extra.
 * Each entry whose value is a String becomes a LinkedHashMap with "key" and "value" entries in the
 * list that KeyValueAdapter shows. The "term" extra sets the action bar title. Subclasses use
 * term, showPhoneHint, listView and adapter after super.onCreate.
 */
package com.obnomex.sparks.generics;

import android.os.Bundle;
import android.widget.ListView;

import com.obnomex.sparks.R;
import com.obnomex.sparks.adapters.KeyValueAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Set;

import roboguice.inject.InjectView;

public class GenericTwoValuesListActivity extends BitmapCacheActivity {
	@InjectView(R.id.listViewGeneric)
	protected ListView listView;
	protected KeyValueAdapter adapter;
	/**
	 * The adapter shares this list object, so rows added to it show up after notifyDataSetChanged.
	 */
	private ArrayList<LinkedHashMap<String, Object>> items = new ArrayList<LinkedHashMap<String, Object>>();
	protected String term;
	protected boolean showPhoneHint;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The injected listView comes from this layout, so it cannot be used before this call.
		setContentView(R.layout.activity_generic_list);
		
		adapter = new KeyValueAdapter(this, R.id.textViewCell, items);
		listView.setAdapter(adapter);
		
		Bundle extras = getIntent().getBundleExtra("extra");
		if(extras != null){
			Set<String> keys = extras.keySet();
			// Rows follow the Bundle's own key order; getString returns null for values that are
			// not Strings, so the boolean "has_p_e" entry, for instance, never becomes a row.
			for(String key: keys){
				if(extras.getString(key) != null){
					LinkedHashMap<String, Object> item = new LinkedHashMap<String, Object>();
					item.put("key", key);
					item.put("value", extras.get(key));
					items.add(item);
				}
			}
			
			showPhoneHint = extras.getBoolean("has_p_e", false);
		}
		
		term = getIntent().getStringExtra("term");
		// Without a "term" extra the action bar keeps its default title.
		if(term != null){
			getSupportActionBar().setTitle(term);
		}
		
		adapter.notifyDataSetChanged();
	}
}
