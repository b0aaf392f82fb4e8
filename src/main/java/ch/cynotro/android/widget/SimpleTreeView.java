package ch.cynotro.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one level of a TreeAdapter at a time. Tapping a node makes it the root, and onBackPressed
 * goes back up. Two stacks hold, for each level entered, the node's open state and the first
 * visible position. They are popped in reverse order.
 */
public class SimpleTreeView extends ListView implements TreeView {

	private TreeAdapter mAdapter;
	private OnItemClickListener mItemClickListener;
	private VisibilityParams mVisibilityParams;
	private TextView mPathView;
	private List<Boolean> mWereParentsOpened = new ArrayList<Boolean>();
	private List<Integer> mLastFirstPositionsInParents = new ArrayList<Integer>();
	private boolean canOpenEmptyFolders = true;
	private boolean canToggleEmptyFolders = true;
	// The number cache of visible items in the listview
	private Integer countVisibles;
	private String pathSeparator = "/";

	public interface OnNodeOpenListener {
		public void onOpen();
	}

	public interface OnNodeCloseListener {
		public void onClose();
	}

	private OnToggleNodeListener mOnToggleNodeListener;
	private OnChangeRootListener mOnChangeRootListener;

	public SimpleTreeView(Context context) {
		super(context);
		setup();
	}

	public SimpleTreeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup();
	}

	public SimpleTreeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup();
	}

	private void setup() {
		// set onItemClickListener
		super.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, final int pos, long id) {
				// pos counts from the current root, so mDeltaOffset is added to get the item's
				// offset in the whole tree.
				TreeItem vItem = mAdapter.mTree.getItemByOffset(mAdapter.mDeltaOffset + pos);
				if (vItem.isNode()) {
					mAdapter.loadBranch(vItem);
					// loadBranch runs first so countChildren reflects the folder's contents. Empty
					// folders are entered only when canOpenEmptyFolders is set.
					if (vItem.countChildren() != 0 || canOpenEmptyFolders) {
						// We need to remember some state here, further to open
						// the parent node and scroll to the previous position
						// in this one
						mWereParentsOpened.add(vItem.isOpen());
						mLastFirstPositionsInParents.add(getFirstVisiblePosition());

						mAdapter.setRoot(vItem);
						if (mOnChangeRootListener != null)
							mOnChangeRootListener.onChangeRoot(SimpleTreeView.this, vItem);

						refreshAdapter(mAdapter);
					}
				} else
					if (mItemClickListener != null) {
					mItemClickListener.onItemClick(parent, view, pos, id);
				}
			}
		});
	}

	public void refreshAdapterAndDisplay(TreeAdapter adapter, int aPosition) {
		// Save the state
		computeVisibles(0);
		int firstVisiblePosition = getFirstVisiblePosition();
		TreeItem vNode = mAdapter.mTree.getItemByOffset(mAdapter.mDeltaOffset + aPosition);
		// /////////////////////////////////////

		setAdapter(adapter);

		setListScroll(aPosition, vNode.getUsedPositions(), firstVisiblePosition);
	}

	public void refreshAdapterAndRestore(TreeAdapter adapter) {
		// Save the state
		final int firstVisiblePosition = getFirstVisiblePosition();
		// /////////////////////////////////////

		setAdapter(adapter);

		setSelectionFromTop(firstVisiblePosition, 0);

		clearFocus();
	}

	public void refreshAdapter(TreeAdapter adapter) {
		setAdapter(adapter);
		setPathText(mAdapter.getRoot());
	}

	/**
	 * This is the number of rows that fit: list height divided by one row's height, e.g. 800 / 64
	 * = 12. It needs a measured child at aReferencePos.
	 */
	private void computeVisibles(int aReferencePos) {
		if (countVisibles == null) {
			if (aReferencePos >= getCount()) {
				aReferencePos = getCount() - 1;
			}
			final int vListHeight = getMeasuredHeight();
			final int vItemHeight = getChildAt(aReferencePos).getMeasuredHeight();
			countVisibles = vListHeight / vItemHeight;
		}
	}

	/**
	 * If the children need more than countVisibles - 1 rows, the folder row goes to the top.
	 * Example: folder at 5, first visible 2, 4 children gives 4 + 5 - 2 + 1 = 8 rows needed. With
	 * 12 rows the scroll stays. With 6 rows it is 2 over, so the first visible position becomes 4.
	 */
	private void setListScroll(int aFolderPosition, int vCountChildren, int aFirstVisiblePosition) {
		if (vCountChildren > countVisibles - 1) {
			setSelectionFromTop(aFolderPosition, 0);
		} else {
			// (nb of items to display) / (number of items poped in the
			// folderHierarchy) + (parent folder position in current adapter)
			int vNeededSpace = vCountChildren + aFolderPosition - aFirstVisiblePosition + 1;
			if (vNeededSpace <= countVisibles) {
				// Everything is visible
				setSelectionFromTop(aFirstVisiblePosition, 0);
			} else {
				// Something's missing
				// Take the nb of missing and add it to the first visible
				// position
				int vCountOver = vNeededSpace - countVisibles;
				int vNewFirstVisiblePosition = aFirstVisiblePosition + vCountOver;
				setSelectionFromTop(vNewFirstVisiblePosition, 0);
			}
		}
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		try {
			// A ListAdapter that isn't a TreeAdapter fails the cast and is rethrown as
			// IllegalStateException.
			mAdapter = (TreeAdapter) adapter;
		} catch (Exception e) {
			throw new IllegalStateException("adapter isn't a TreeAdapter", e);
		}
		super.setAdapter(mAdapter);

		// This runs on every setAdapter, including refreshAdapter re-setting the same adapter, so
		// the delta offset follows the current root. A null adapter only detaches the list.
		if (mAdapter == null) return;
		mAdapter.mTreeView = this;
		mAdapter.computeDeltaOffset();
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		// Only leaf clicks reach this listener. Node clicks are handled by the listener set on
		// super in setup.
		mItemClickListener = listener;
	}

	public String getPathSeparator() {
		return pathSeparator;
	}

	public void setPathSeparator(String pathSeparator) {
		this.pathSeparator = pathSeparator;
	}

	@Override
	public void setPadding(int padding) {
		mAdapter.setPadding(padding);
	}

	public VisibilityParams getVisibilityParams() {
		return mVisibilityParams;
	}

	@Override
	public void setVisibilityParams(VisibilityParams params) {
		mVisibilityParams = params;
		if (mAdapter != null && mAdapter.mTree != null)
			mAdapter.mTree.setVisibilityParams(params);
	}

	@Override
	public void setPathView(TextView textView) {
		mPathView = textView;
		if (mAdapter != null)
			setPathText(mAdapter.mTree);
	}

	public void setCanToggleEmptyFolders(boolean canToggle) {
		this.canToggleEmptyFolders = canToggle;
	}

	@Override
	public void setCanOpenEmptyFolders(boolean canOpen) {
		this.canOpenEmptyFolders = canOpen;
	}

	@Override
	public boolean canOpenEmptyFolders() {
		return this.canOpenEmptyFolders;
	}

	@Override
	public boolean canToggleEmptyFolders() {
		return this.canToggleEmptyFolders;
	}

	@Override
	public void setRoot(TreeItem newRoot, boolean notify) {
		newRoot.open();
		setPathText(mAdapter.getRoot());
	}

	@Override
	public void setRoot(TreeItem newRoot) {
		setRoot(newRoot, true);
	}

	// Pop the top "was parent opened" boolean from the list
	@Override
	public Boolean popWasParentOpened() {
		int vSize = mWereParentsOpened.size();

		// An empty stack counts the parent as opened.
		boolean vWasOpened = true;
		if (vSize > 0) {
			vWasOpened = mWereParentsOpened.get(vSize - 1).booleanValue();
			mWereParentsOpened.remove(vSize - 1);
		}
		return vWasOpened;
	}

	// Pop the top "last first position in parent" position from the list
	@Override
	public Integer popLastFirstPositionInParent() {
		int vSize = mLastFirstPositionsInParents.size();

		// An empty stack gives position 0.
		Integer vPosition = 0;
		if (vSize > 0) {
			vPosition = mLastFirstPositionsInParents.get(vSize - 1);
			mLastFirstPositionsInParents.remove(vSize - 1);
		}
		return vPosition;
	}

	@Override
	public boolean onBackPressed() {
		boolean vReturn = false;

		// An offset above zero means the current root isn't the top of the tree.
		if (mAdapter.getTree().getOffset() > 0) {
			// mRoot is not the main root of the tree, can go up

			TreeItem vParent = mAdapter.getRoot().getParent();

			if (vParent != null) {
				// mRoot has a valid parent
				setPathText(vParent);

				// The open state of the node being left is restored before the root moves to its
				// parent.
				if (this.popWasParentOpened()) { // if the parent was opened
													// before the current
					// visualisation
					mAdapter.getRoot().open(); // then open it
				} else {
					// else keep it closed
					mAdapter.getRoot().close();
				}

				mAdapter.setRoot(vParent);
				refreshAdapter(mAdapter);
				// The position is popped after refreshAdapter so the scroll applies to the
				// parent's list.
				setSelectionFromTop(popLastFirstPositionInParent(), 0);

				vReturn = true;
			}
		}
		return vReturn;
	}

	@Override
	public void setPathText(TreeItem item) {
		// setPathView must have been called first, because mPathView starts as null.
		mPathView.setText(mAdapter.getPathString(item));
	}

	@Override
	public void setOnToggleNodeListener(OnToggleNodeListener listener) {
		mOnToggleNodeListener = listener;
	}

	@Override
	public void setOnChangeRootListener(OnChangeRootListener listener) {
		mOnChangeRootListener = listener;
	}

	@Override
	public void notifyOnToggleNodeListener(TreeItem item, int position) {
		if (mOnToggleNodeListener != null) {
			mOnToggleNodeListener.onToggleNode(this, item, position);
		}
	}
}
