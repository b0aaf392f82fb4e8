/*
 * Adapts a directory tree to TreeAdapter: the constructor lists the root folder's direct entries,
 * and deeper folders are filled in lazily by loadBranch. Entries come from File.listFiles, are
 * sorted by name and wrapped in TreeItems, directories as nodes and everything else as leaves.
 */
package ch.cynotro.android.widget;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileTreeAdapter extends TreeAdapter<File> {

	/**
	 * Only one level is read here, and the root node is opened so its entries show at once.
	 */
	public FileTreeAdapter(Context aContext, int aItemResource, int aTextViewResourceId,
			final File aRoot) {
		super(aContext, aItemResource, aTextViewResourceId);

		TreeItem<File> vTreeItem = new TreeItem<File>(aRoot, true);
		loadFileTreeForFolder(vTreeItem);

		vTreeItem.open();
		setTree(vTreeItem);
	}

	@Override
	public String getString(File value) {
		// A filesystem root such as "/" has an empty name, so its full path is shown instead.
		return value.getName().equals("") ? value.toString() : value.getName();
	}

	@Override
	protected boolean loadBranch(TreeItem<File> vItem) {

		boolean vChanged = false;
		if (vItem.getValue().canRead() && vItem.getValue().isDirectory()) {
			int vCount = vItem.getValue().list().length;

			// Loads only once: a folder that already has children, or lists no entries, is left as
			// it is and false is returned.
			if (vItem.countChildren() == 0 && vCount > 0) {
				TreeItem<File> vParent = vItem.getParent();
				int vIndex = vParent.getIndexForChild(vItem);
				loadFileTreeForFolder(vItem);
				vParent.setChildAtIndex(vIndex, vItem);
				vChanged = true;
			}
		}

		super.loadBranch(vItem);

		return vChanged;
	}

	public boolean loadFileTreeForFolder(TreeItem folderNode) {
		final File vFolder = (File) folderNode.getValue();

		if (vFolder.exists()) {

			Object[] vFiles = sortAndListFiles(vFolder);
			if (vFiles != null) {
				boolean vIsNode;
				for (Object aFileObject : vFiles) {
					File vFile = (File) aFileObject;
					vIsNode = vFile.isDirectory();
					folderNode.addChild(new TreeItem<File>(vFile, vIsNode));
				}
				// True means the listing succeeded, even for an empty folder; a missing or
				// unlistable folder is opened with no children and returns false.
				return true;
			}
		}
		folderNode.open();
		return false;
	}

	/**
	 * Lists files in folder and sorts them by name.
	 * 
	 * @param folder
	 * @return the sorted files, or null if the folder can't be listed
	 */
	private Object[] sortAndListFiles(File folder) {

		File[] vFiles = folder.listFiles();
		if (vFiles == null) {
			return null;
		}
		List<File> vList = new ArrayList<File>();

		for (int i = 0; i < vFiles.length; ++i) {
			vList.add(vFiles[i]);
		}

		// String.compareTo is case-sensitive, so "B.txt" sorts before "a.txt".
		Collections.sort(vList, new NameComparator());

		return vList.toArray();
	}

	public class NameComparator implements Comparator<File> {
		@Override
		public int compare(File f1, File f2) {
			return f1.getName().compareTo(f2.getName());
		}
	}
}
