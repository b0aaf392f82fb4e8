/*
 * Shows a browsable file tree rooted at the file system root and hands the absolute path of the
 * tapped item back to the calling activity under FILEPATH_KEY. onCreate sets a cancelled result
 * first, so leaving without a pick returns RESULT_CANCELED. Back presses go to the tree view
 * first.
 */
package ch.cynotro.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import ch.cynotro.android.widget.FileTreeAdapter;
import ch.cynotro.android.widget.SimpleTreeView;
import ch.cynotro.android.widget.TreeAdapter;
import ch.cynotro.android.widget.TreeView;
import ch.cynotro.contractions.R;

import java.io.File;

/**
 * Activity to pick a file in the file system.
 * 
 */
public class FilePickerActivity extends Activity {

	public static final String FILEPATH_KEY = "path";
	
	private String folderPath;
	private TreeAdapter<File> adapter;
	private String filePickedPath;
	private Button createButton;
		
	@Override
	public void onBackPressed() {
		// With no tree view set, the back press is ignored and the activity stays open. Otherwise
		// it finishes only when the tree's own handler returns false.
		if(mTreeView!=null) {
			if(!mTreeView.onBackPressed()) {
				this.finish();
			}
		}
	}

	protected TreeView mTreeView;

	public void setTreeView(TreeView tree) {
		mTreeView = tree;
	}

	public TreeView getTreeView() {
		return mTreeView;
	}
	
	@Override
	protected void onCreate( Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Default result
		setResult(RESULT_CANCELED);
			
		// Set view
		setContentView(R.layout.activity_file_picker);
		
		SimpleTreeView treeview = (SimpleTreeView) findViewById(R.id.tree);
		// The adapter lists entries under "/" and fills the text view with the given id inside
		// each item layout.
		adapter = new FileTreeAdapter(this, R.layout.item_treeview, R.id.text, new File("/"));
		
		setTreeView(treeview);
        adapter.setPaddingView(R.id.padding);
        adapter.setExpanderView(R.id.expander);
        treeview.setAdapter(adapter);
        adapter.setPadding(30);
        treeview.setPathView((TextView) findViewById(R.id.path));
		
		treeview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// The position indexes this same adapter, because it is the one set on the tree
				// view above.
				File item = adapter.getItem(pos);
				filePickedPath = item.getAbsolutePath();
				
				Intent intent = new Intent();
				intent.putExtra(FILEPATH_KEY, filePickedPath);
				// Replaces the cancelled default with RESULT_OK and the path before closing.
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}
}
