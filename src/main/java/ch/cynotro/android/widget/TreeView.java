/*
 * Declares what a tree list widget offers its TreeAdapter and callers: root and adapter setup,
 * visibility and empty-folder options, and path display. It also declares the callbacks
 * TreeAdapter uses to refresh, scroll, report toggles and pop remembered parent state.
 * VisibilityParams holds the flags TreeItem uses to decide which items take a row.
 */
package ch.cynotro.android.widget;

import android.widget.ListAdapter;
import android.widget.TextView;

public interface TreeView {
	public void setRoot(TreeItem mRoot);
	public void setAdapter(ListAdapter adapter);
	void setVisibilityParams(VisibilityParams params);
	public void setCanOpenEmptyFolders(boolean b);
	public boolean canOpenEmptyFolders();
	public void setCanToggleEmptyFolders(boolean b);
	public boolean canToggleEmptyFolders();

	boolean onBackPressed();
	void setRoot(TreeItem vNode, boolean notify);

	void refreshAdapterAndDisplay(TreeAdapter treeAdapter,
			int i);

	void refreshAdapterAndRestore(TreeAdapter treeAdapter);

	void setSelectionFromTop(int popLastFirstPositionInParent, int i);

	void refreshAdapter(TreeAdapter treeAdapter);

	/**
	 * The adapter's go-to-parent listener pops this to decide whether the old root stays open.
	 */
	Boolean popWasParentOpened();

	void notifyOnToggleNodeListener(TreeItem vNode, int position);
	void setPadding(int aPadding);
	void setOnToggleNodeListener(OnToggleNodeListener onToggleNodeListener);
	void setOnChangeRootListener(
			OnChangeRootListener onChangeRootListener);
	Integer popLastFirstPositionInParent();
	public void setPathText(TreeItem item);
	public void setPathView(TextView aPathView);
	public void setPathSeparator(String aPathSeparator);
	public String getPathSeparator();

	VisibilityParams getVisibilityParams();

	public static class Helper {
	}
	
	
    /**
     * showRoot covers the item at level 0 and offset 0, showNodes other nodes, and showLeaves
     * leaves. TreeItem shares one instance across a tree, so changing a field affects every item.
     */
    public static class VisibilityParams {
    	
    	public boolean showRoot = false;
    	public boolean showNodes= true;
    	public boolean showLeaves = true;
		
    	public VisibilityParams(boolean showRoot, boolean showNodes,
				boolean showLeaves) {
			super();
			this.showRoot = showRoot;
			this.showNodes = showNodes;
			this.showLeaves = showLeaves;
		}

		@Override
		public String toString() {
			return "VisibilityParams [showRoot=" + showRoot + " showNodes="
					+ showNodes + " showLeaves=" + showLeaves + "]";
		}

		/**
		 * Uses the 1231/1237 values that Boolean.hashCode gives, so equal flags give equal hashes,
		 * as equals requires.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + (showLeaves ? 1231 : 1237);
			result = prime * result + (showNodes ? 1231 : 1237);
			result = prime * result + (showRoot ? 1231 : 1237);
			return result;
		}

		/**
		 * Equal only for the same class with all three flags matching.
		 */
		@Override
		public boolean equals(Object obj) {
			boolean equal = true;
			if (this == obj) {
				equal = true;
			} else if (obj == null) {
				equal = false;
			} else if (getClass() != obj.getClass()) {
				equal = false;
			} else {
				VisibilityParams other = (VisibilityParams) obj;
				if (showLeaves != other.showLeaves) {
					equal = false;
				} else if (showNodes != other.showNodes) {
					equal = false;
				} else if (showRoot != other.showRoot) {
					equal = false;
				}
			}
			return equal;
		}

    }

	/**
	 * position is the node's list position, its offset minus the adapter's delta offset.
	 */
	public static interface OnToggleNodeListener {
		public void onToggleNode(TreeView treeView, TreeItem node, int position);
	}

	public static interface OnChangeRootListener {
		public void onChangeRoot(TreeView treeView, TreeItem newRoot);
	}
}
