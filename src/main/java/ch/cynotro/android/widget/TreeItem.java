/*
 * Holds one node or leaf of a tree, with its depth (level) and its row index (offset) in the flat
 * list of visible rows counted from the top root. An item takes a row when hasToRenderSelf allows
 * it, and a node's children take rows only while it is open. A change below the top is passed up
 * through updateBranch to the top root. The top root renumbers the branch holding the change and
 * every later sibling. NoUpdate methods touch only their own subtree, and addChild and
 * updateBranch hand one shared VisibilityParams down the tree.
 */
package ch.cynotro.android.widget;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class TreeItem<T> {
	protected T mValue;
	protected TreeItem<T> parent;
	protected int level;
	protected Integer offset;
	List<TreeItem<T>> children;
	private boolean isOpen;
	private boolean isNode;
	protected TreeView.VisibilityParams visibility = new TreeView.VisibilityParams(false, true, true);

	
	public TreeItem(T value, boolean aIsNode) {
		mValue = value;
		parent = null;
		level = 0;
		offset = 0;
		children = new ArrayList<TreeItem<T>>();
		isOpen = false;
		isNode = aIsNode;
	}
	public TreeItem(T value) {
		this(value, false);
	}
	public TreeItem(T value, List<TreeItem<T>> aChildren) {
		this(value, true);
		children.addAll(aChildren);
	}
	
	public boolean isNode() { return isNode; }
	public boolean isOpen() { return isOpen; }
	
	public int countChildren() {
		return children.size();
	}

	/**
	 * Depth-first search that matches only rendered items and enters only open nodes. Items hidden
	 * or under closed nodes still carry offsets but are never returned. Returns null when no
	 * visible row has the offset.
	 */
	public TreeItem<T> getItemByOffset(int aPos) {
		TreeItem<T> vReturn = null;
		
		if (offset == aPos && hasToRenderSelf()) {
			vReturn = this;
		} else {
			if (isNode && isOpen) {
				TreeItem<T> vItem = null;
				for (int i = 0; i < children.size(); i++) {
					vItem = children.get(i).getItemByOffset(aPos);
					if (vItem!=null) {
						vReturn = vItem;
						break;
					}
				}
			}			
		}
		return vReturn;
	}

	public int getIndexForChild(TreeItem<T> aChild) {
		return children.indexOf(aChild);
	}
	public TreeItem<T> getChildAtIndex(int index) {
		return children.get(index);
	}

	public void addChild(TreeItem<T> aChild) {
		if (!isNode) { throw new IllegalStateException("addChild not allowed on a TreeItem that is not a node"); }
		// Computed before the add, so the child goes right after this node's current span; for a
		// closed node that span is its own row.
		int next_offset = this.offset + getUsedPositions();
		aChild.visibility = this.visibility;
		children.add(aChild);
		aChild.parent = this;
		aChild.setLevelNoUpdate(level+1);
		aChild.setOffsetNoUpdate(next_offset);
		if (this.parent!=null) {
			parent.updateBranch(this);
		}
	}
	
	public void insert(TreeItem<T> aChild, int position) {
		
	}
	
	/**
	 * Example: a shown open node with two leaves and a closed node child gives 1+1+1+1 = 4.
	 */
	public int getUsedPositions() {
		int usedSpace = (hasToRenderSelf()?1:0);
		if (isNode && isOpen) { 
			for(TreeItem<T> vChild : children) {
				usedSpace += vChild.getUsedPositions(); 
			}
		}
		return usedSpace;
	}
	
	public boolean isLeaf() {
		return !isNode;
	}
	public void setLevelNoUpdate(int aLevel) {
		this.level = aLevel;
		if (isNode) {
			for(TreeItem<T> vChild : children) {
				vChild.setLevelNoUpdate(level+1);
			}
		}
	}
	public void setOffset(int aOffset) {
		setOffsetNoUpdate(aOffset);
		if (this.parent!=null) {
			parent.updateBranch(this);
		}
	}
	/**
	 * Numbers the subtree in preorder, including children of closed nodes. Example: a rendered
	 * node at 4 with a leaf, an open node holding two leaves, and a leaf gives 5, 6 (its leaves 7
	 * and 8), then 9.
	 */
	protected void setOffsetNoUpdate(int aOffset) {
		this.offset = aOffset;
		if (isNode) {
			int nextOffset = offset + (hasToRenderSelf()?1: 0);
			for(TreeItem<T> vChild : children) {
				vChild.setOffsetNoUpdate(nextOffset);
				nextOffset = nextOffset + vChild.getUsedPositions(); 
			}
		}		
	}
	
	/**
	 * Returns true whenever it does not throw. The top root has no parent to report to, so it
	 * renumbers itself from 0.
	 */
	public boolean toggle() {
		if (!isNode) { throw new IllegalStateException("toggle not allowed on a TreeItem that is not a node"); }
		isOpen = !isOpen;
		if (parent!=null) {
			parent.updateBranch(this);
		} else {
			setLevelNoUpdate(0);
			setOffsetNoUpdate(0);		
		}
		return true;
	}

	/**
	 * Only the top root does the work; any other node forwards itself, so child is the top-level
	 * branch holding the change. That branch starts after its previous sibling's span, or after
	 * the root's own row, and later siblings shift after it. Earlier siblings are untouched.
	 */
	public void updateBranch(TreeItem<T> child) {
		if (parent!=null) {
			parent.updateBranch(this);
		} else {
			child.setVisibilityParamsNoUpdate(visibility);
			int vIndex = children.indexOf(child);
			int vNextOffset;
			if (vIndex == -1) {
				throw new IllegalStateException("child is not attach to parent");
			} else {
				
				child.setLevelNoUpdate(this.level+1);
				if (vIndex == 0) {
					vNextOffset = this.offset + (hasToRenderSelf()?1:0);
				} else {
					TreeItem<T> vPreviousChild = children.get(vIndex-1);
					vNextOffset = vPreviousChild.offset + vPreviousChild.getUsedPositions();
				}
				child.setOffsetNoUpdate(vNextOffset);
				if (vIndex < children.size()-1) {
					vNextOffset += child.getUsedPositions();
					for(int i = vIndex+1;i < children.size();i++) {
						TreeItem<T> vCurrentChild = children.get(i);
						vCurrentChild.setOffsetNoUpdate(vNextOffset);
						vCurrentChild.setLevelNoUpdate(level+1);
						vCurrentChild.setVisibilityParamsNoUpdate(visibility);
						vNextOffset += vCurrentChild.getUsedPositions();
					}
				}
			}
		}
	}

	public void open() {
		if (!isNode) { throw new IllegalStateException("open not allowed on a TreeItem that is not a node"); }
		isOpen = true;
		if (this.parent!=null) {
			parent.updateBranch(this);
		} else {
			setLevelNoUpdate(0);
			setOffsetNoUpdate(0);		
		}
	}

	public void close() {
		if (!isNode) { throw new IllegalStateException("close not allowed on a TreeItem that is not a node"); }
		isOpen = false;
		if (this.parent!=null) {
			parent.updateBranch(this);
		} else {
			setLevelNoUpdate(0);
			setOffsetNoUpdate(0);		
		}
	}
	
	public void openAll() {
		if (!isNode) { throw new IllegalStateException("openAll not allowed on a TreeItem that is not a node"); }
		this.openAllNoUpdate();
		if (this.parent!=null) {
			parent.updateBranch(this);
		} else {
			setLevelNoUpdate(0);
			setOffsetNoUpdate(0);		
		}
	}

	public void closeAll() {
		if (!isNode) { throw new IllegalStateException("closeAll not allowed on a TreeItem that is not a node"); }
		this.closeAllNoUpdate();
		if (this.parent!=null) {
			parent.updateBranch(this);
		} else {
			setLevelNoUpdate(0);
			setOffsetNoUpdate(0);
		}
	}

	
	protected void openAllNoUpdate() {
		if (!isNode) { throw new IllegalStateException("openAllNoUpdate not allowed on a TreeItem that is not a node"); }
		this.isOpen = true;
		for(TreeItem<T> vChild : children) {
			if (vChild.isNode()) {
				vChild.openAllNoUpdate();
			}
		}
	}
	protected void closeAllNoUpdate() {
		if (!isNode) { throw new IllegalStateException("closeAllNoUpdate not allowed on a TreeItem that is not a node"); }
		this.isOpen = false;
		for(TreeItem<T> vChild : children) {
			if (vChild.isNode()) {
				vChild.closeAllNoUpdate();
			}
		}
	}

	/**
	 * The item at level 0 and offset 0 counts as the root and follows showRoot; other nodes follow
	 * showNodes and leaves showLeaves.
	 */
	protected boolean hasToRenderSelf() {
		return (isNode ? (level == 0 && offset==0? visibility.showRoot : visibility.showNodes) : visibility.showLeaves);
	}
	
	/**
	 * The same instance goes to the whole subtree, so later changes to its fields are seen by
	 * every item.
	 */
	public void setVisibilityParamsNoUpdate(TreeView.VisibilityParams params) {
		this.visibility = params;
		if (isNode) {
			for(TreeItem<T> vChild : children) {
				vChild.visibility = params;
				vChild.setVisibilityParamsNoUpdate(params);				
			}
		}
	}
	
	/**
	 * Debug line where the marker is cut by the offset's digit count. Example: an open node at 7
	 * starts "v 7" and one at 12 starts " 12". Two spaces per level follow, then two more and the
	 * value.
	 */
	public String getStringValue() {
		String vStr = "" + offset;
		int vLen = vStr.length();
		if (isNode) {
			if (isOpen) {
				vStr = " v ".substring(vLen)+vStr;
			} else {
				vStr = " > ".substring(vLen)+vStr;
			}
		} else {
			vStr = "   ".substring(vLen)+vStr;
		}
		for (int i=0;i<level;i++) {
			vStr = vStr+"  ";
		}
		vStr = vStr+"  ";
		vStr = vStr+mValue.toString();
		return vStr;
	}
	
	public List<String> getStringList() {
		List<String> vList = new ArrayList<String>();
		if (hasToRenderSelf()) {
			vList.add(getStringValue());
		}
		if (isNode && isOpen) {
			for (TreeItem<T> vItem : children) {
				// A hidden child adds no line of its own, but its descendants still do.
				vList.addAll( vItem.getStringList() );
			}
		}
		return vList;
	}
	
	
	/**
	 * True for any ancestor, not only the direct parent. False for null, for this item itself and
	 * when this is a leaf.
	 */
	public boolean isParentOf(TreeItem<T> child) {
		boolean isAncestor = false;
		if (child!=null && isNode && child!=this) {  
			TreeItem<T> vParent = child.getParent();
			while(vParent!=null) {
				if (vParent == this) {
					isAncestor = true;
					break;
				} else {
					vParent = vParent.getParent();
				}
			} 
		}
		return isAncestor;
	}
	
	
	
	/**
	 * Removes the item from its parent's children without renumbering any offsets or levels.
	 */
	public void detach() {
		if (parent!=null) {
			parent.children.remove(this);
		}
		parent = null;
	}
	
	public void setValue(T value) {
		mValue = value;
	}

	public T getValue() {
		return mValue;
	}
	public TreeItem<T> getParent() {
		return parent;
	}
	public int getLevel() {
		return level;
	}
	public int getOffset() {
		return offset;
	}
	
	/**
	 * Climbs to the top root, applies the params to the whole tree, then renumbers it from the
	 * root's offset.
	 */
	final void setVisibilityParams(TreeView.VisibilityParams params) {
		if (this.parent!=null) {
			parent.setVisibilityParams(params); 
		} else {
			this.setVisibilityParamsNoUpdate(params);
			setOffset(this.offset);
		}
	}
	
	@Override
	public String toString() {
		return mValue.toString();
	}
	
	public void log() {
		List<String> vStrings = getStringList();
		for(String vStr : vStrings) {
			Log.v("CYNOTRO","TreeItem.log: "+vStr);
		}
	}
	final TreeView.VisibilityParams getVisibilityParams() {
		return this.visibility;
	}
	public void setChildAtIndex(int index, TreeItem<T> child) {
		this.children.set(index, child);
		child.parent = this;
		this.updateBranch(child);
	}
	/**
	 * Same mapping as TreeAdapter: list position plus delta offset.
	 */
	public TreeItem<T> getItemAtPos(int pos, int deltaOffset) {
		return getItemByOffset(pos+deltaOffset);
	}
}
