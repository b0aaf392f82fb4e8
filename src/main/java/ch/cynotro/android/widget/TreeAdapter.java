/*
 * Shows the visible rows of a TreeItem tree as a flat Android list, with mTree as the current
 * root. A list position becomes a tree offset by adding mDeltaOffset, so getCount, getItem,
 * getItemId and getView read the tree rather than the ArrayAdapter's array. getView records in
 * mMap which item each bound view belongs to. The listeners look items up there, change the tree
 * or the root, then ask mTreeView to refresh, so mTreeView must be set before rows are bound or
 * clicked.
 */
package ch.cynotro.android.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ch.cynotro.contractions.R;

import java.util.HashMap;
import java.util.Map;

public class TreeAdapter<T> extends ArrayAdapter<T>{
	View.OnClickListener mOpenParentListener;
	TreeItem<T> mTree;
	int mDeltaOffset;
	TreeView mTreeView;
	/**
	 * Keys are each bound row and its text, padding and expander views. A recycled view overwrites
	 * its old entry, and setRoot starts a new map.
	 */
	private Map<View,TreeItem<T>> mMap = new HashMap<View,TreeItem<T>>();
	private View.OnClickListener mClickOpenerListener;
	private View.OnLongClickListener mFullOpenerListener;
	private Context context;
	private int itemResource;
	private int textViewResourceId;
	/**
	 * getView unboxes both ids, so setPaddingView and setExpanderView must be called before rows
	 * are drawn.
	 */
	Integer paddingViewResourceId = null;
	Integer expanderViewResourceId = null;
	int paddingSpace;
	
    public TreeAdapter(Context aContext, int aItemResource, int aTextViewResourceId) {
		super(aContext, aItemResource, aTextViewResourceId);
		this.context = aContext;
		this.itemResource = aItemResource;
		this.textViewResourceId = aTextViewResourceId;
		setupListeners();
	}
	
	/**
	 * Also fills the ArrayAdapter's array with each visible value in offset order, although the
	 * overrides below read the tree directly.
	 */
	public TreeAdapter(Context aContext, int aItemResource, int aTextViewResourceId, TreeItem<T> aTree) {
		this(aContext, aItemResource, aTextViewResourceId);
		mTree = aTree;
		int vCount = aTree.getUsedPositions();
		for (int vIndex = 0; vIndex < vCount; vIndex++) {
			this.add(aTree.getItemByOffset(vIndex).getValue());
		}
		computeDeltaOffset();
	}
	
	public void setTree(TreeItem<T> tree) {
		mTree = tree;
		computeDeltaOffset();
	}
	
	/**
	 * notify is not read. Opening the new root lets its children take rows and, through
	 * TreeItem.open, renumbers the offsets after it. Old view entries are dropped because rows
	 * will be rebound.
	 */
	void setRoot(TreeItem<T> vNode, boolean notify) {
		this.mTree = vNode;
		this.mTree.open();
		mMap = new HashMap<View,TreeItem<T>>();
	}

	
	public void setRoot(TreeItem<T> vNode) {
		this.setRoot(vNode, true);
	}
	
	public TreeItem<T> getRoot() {
		return this.mTree;
	}
	

    private void setupListeners() {
		mClickOpenerListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TreeAdapter.this.toggleNodeForView(v, true);
			}
		};
		
		// Only below the top root: the popped flag decides whether the current root stays open in
		// its parent's listing. Then the parent becomes root and the list scrolls to the popped
		// position.
		mOpenParentListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (TreeAdapter.this.mTree.parent!=null) {
					if (TreeAdapter.this.mTreeView.popWasParentOpened()) {
						TreeAdapter.this.mTree.open();
					} else {
						TreeAdapter.this.mTree.close();
					}
					TreeAdapter.this.setRoot(TreeAdapter.this.mTree.parent);
					mTreeView.refreshAdapter(TreeAdapter.this);
					mTreeView.setSelectionFromTop(mTreeView.popLastFirstPositionInParent(), 0);
				}
			}
		};
		
		// Returning false leaves the long click unconsumed.
		mFullOpenerListener = new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				TreeAdapter.this.setRoot(TreeAdapter.this.mMap.get(v));
				mTreeView.refreshAdapter(TreeAdapter.this);
				return false;
			}
		};
	}
	/**
	 * Example: a subtree root at offset 5 gives 6 with showRoot off, so list position 0 is its
	 * first child, and 5 with showRoot on. The top root gives 0 because its children already start
	 * at 0 when it is hidden.
	 */
	void computeDeltaOffset() {
		if (mTree.offset == 0 && mTree.level == 0) {
			mDeltaOffset = 0;
		} else {
			mDeltaOffset = mTree.offset + (mTree.getVisibilityParams().showRoot ? 0 : 1);
		}
	}
	
	/**
	 * Returns the node's new absolute offset, or -1 for a leaf. loadBranch runs first so a
	 * subclass can fill children. The listener hears of leaves too. showSubTree chooses between
	 * refreshAdapterAndDisplay at the node's list position and refreshAdapterAndRestore.
	 */
	int toggleNodeForView(View v, boolean showSubTree) {
		int vSelection = -1;
		boolean vSucced = false;
		TreeItem<T> vNode = mMap.get(v);
		int position = vNode.getOffset()-mDeltaOffset;
		this.loadBranch(vNode);
		if (vNode.isNode()) {
			vSucced = vNode.toggle();
		}
		mTreeView.notifyOnToggleNodeListener(vNode, position);
		if (vSucced) {
			if (showSubTree) {
				mTreeView.refreshAdapterAndDisplay(this, vNode.getOffset()-mDeltaOffset);
			} else {
				mTreeView.refreshAdapterAndRestore(this);
			}
			vSelection = vNode.getOffset();
		}
		return vSelection;
	}

	
	
	/**
	 * super.getView inflates or reuses the row and sets its text from getItem; that text is then
	 * replaced.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int vAbsolutePos = position+mDeltaOffset;
		
		View vView = super.getView(position, convertView, parent);
		TreeItem<T> vItem = mTree.getItemByOffset(vAbsolutePos);
		
		TextView vText = (TextView) vView.findViewById(this.textViewResourceId);
		
		
		vText.setText(ltrim(this.mTreeView.getPathSeparator(), this.getString(vItem.getValue())));
		
		View vPaddingView = vView.findViewById(this.paddingViewResourceId);
		if (vPaddingView!=null) {
			// Example: root at level 0 with showRoot off gives a base of 1, so an item at level 3
			// is indented by 2 × paddingSpace.
			int vDeltaLevel = mTree.getLevel()+(vItem.visibility.showRoot?0:1);
			int vPadding = (vItem.getLevel()-vDeltaLevel)*paddingSpace;
			ViewGroup.LayoutParams vParams = vPaddingView.getLayoutParams();
			vParams.width = vPadding;
			vParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
			vPaddingView.setLayoutParams(vParams);
		}

		ImageView vExpander = (ImageView) vView.findViewById(this.expanderViewResourceId);
		if (vExpander!=null) {
			int vVisibility = ImageView.INVISIBLE;
			int vDrawableResourceId = R.drawable.expander_ic_minimized;
			if (vItem.isNode()) {
				vVisibility = ImageView.VISIBLE;
				boolean vIsOpen = vItem.isOpen();
				if (vIsOpen) {
					vDrawableResourceId = R.drawable.expander_ic_maximized;
				}
			}
			vExpander.setBackgroundResource(vDrawableResourceId);
			vExpander.setVisibility(vVisibility);
			vExpander.setOnClickListener(mClickOpenerListener);
		}
		// A missing padding or expander view is stored under a null key, which HashMap allows.
		mMap.put(vView, vItem);
		mMap.put(vText, vItem);
		mMap.put(vPaddingView, vItem);
		mMap.put(vExpander, vItem);
		return vView;
	}
	public String getString(T value) {
		return value.toString();
	}

	/**
	 * Example with "/": b under a under a root named "/" gives b, a/b, then /a/b. An ancestor
	 * whose text is the separator adds only the separator.
	 */
	public String getPathString(TreeItem<T> item) {
		String vText = getString(item.getValue());
		TreeItem<T> vCurrent, vParent = item.getParent();
		
		while (vParent!=null) {
			vCurrent = vParent;
			String vStr = getString(vCurrent.getValue());
			vText = this.mTreeView.getPathSeparator()+vText;
			if (!vStr.equals(this.mTreeView.getPathSeparator())) {
				vText = vStr+vText;
			}
			vParent = vCurrent.getParent();
		}
		return vText;
	}

	
	/**
	 * The empty check matters because every string starts with "", which would loop forever.
	 * Example: "//docs" with "/" gives "docs".
	 */
	private String ltrim(String separator, String text) {
		String vResult = text;
		while (!separator.isEmpty() && vResult.startsWith(separator)) {
			vResult = vResult.substring(separator.length());
		}
		
		return vResult;
	}
	
	
	public void setPaddingView(int aResourceId) {
		this.paddingViewResourceId = aResourceId;
	}
	public void setExpanderView(int aResourceId) { 
		this.expanderViewResourceId = aResourceId;
	}
	public void setPadding(int aPadding) {
		this.paddingSpace = aPadding;
	}

	@Override
	public int getCount() {
		// Row count uses the same top-root versus subtree-root split as computeDeltaOffset. The top
		// root's rows start at 0 and count the root only when it is shown; a subtree root's own
		// row is skipped when showRoot is off.
		int vCount = mTree.getUsedPositions();
		if (!(mTree.level == 0 && mTree.offset ==0)) {
			vCount = vCount - (mTree.visibility.showRoot?0:1);
		}
		return vCount;
	}

	@Override
	public T getItem(int position) {
		TreeItem<T> vItem = mTree.getItemByOffset(mDeltaOffset+position);
		return vItem.getValue();
	}

	/**
	 * The id is an absolute offset, so it shifts when rows above open or close.
	 */
	@Override
	public long getItemId(int position) {
		return mDeltaOffset+position;
	}
	
	/**
	 * Returns the TreeItem Root of this adapter
	 */
	public TreeItem<T> getTree() {
		return mTree;
	}

	public int getDeltaOffset() {
		return mDeltaOffset;
	}
	
	/**
	 * Does nothing and reports false; toggleNodeForView ignores the result.
	 */
	protected boolean loadBranch(TreeItem<T> node) {
		return false;
	}
}
