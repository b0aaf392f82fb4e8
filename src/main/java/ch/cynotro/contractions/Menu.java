/*
 * Builds menu choices for a ContractionActivity in five states named by its methods: stopped
 * undoable, stopped alone, none, running and running alone. Each builder returns a MenuConfig
 * whose items and runnables arrays pair up by index, so the label at items[i] triggers
 * runnables[i]. Every runnable only calls a method on the activity it captured, and that method
 * does the confirming or the navigating.
 */
package ch.cynotro.contractions;

import ch.cynotro.contractions.activity.ContractionActivity;

public class Menu {

	/**
	 * Both arrays must keep the same length and order; a label added without a runnable at the
	 * same index would shift every later action onto the wrong label.
	 */
	public static class MenuConfig {
		public String[] items;
		public Runnable[] runnables;
	}

	/**
	 * Nine entries: undo stop, delete, merge, edit last, history, statistics, education, settings
	 * and add manually; edit last calls startCurrentContractionEditionActivity, while add manually
	 * calls startEditionActivity.
	 */
	public static MenuConfig getStoppedUndoable(final ContractionActivity activity) {
		MenuConfig config = new MenuConfig();
		config.items = new String[] { activity.getString(R.string.undo_stop), activity.getString(R.string.delete), activity.getString(R.string.merge), activity.getString(R.string.edit_last),
				activity.getString(R.string.history), activity.getString(R.string.statistics), activity.getString(R.string.education), activity.getString(R.string.settings),
				activity.getString(R.string.add_manually) };
		config.runnables = new Runnable[] { new Runnable() {
			public void run() {
				activity.confirmUndoStop();
			}
		}, new Runnable() {
			public void run() {
				activity.confirmDelete();
			}
		}, new Runnable() {
			public void run() {
				activity.confirmMerge();
			}
		}, new Runnable() {
			public void run() {
				activity.startCurrentContractionEditionActivity();
			}
		}, new Runnable() {
			public void run() {
				activity.startHistoryActivity();
			}
		}, new Runnable() {
			public void run() {
				activity.startStatisticsActivity();
			}
		}, new Runnable() {
			public void run() {
				activity.startEducationActivity();
			}
		}, new Runnable() {
			public void run() {
				activity.startSettingsActivity();
			}
		}, new Runnable() {
			public void run() {
				activity.startEditionActivity();
			}
		} };
		return config;
	}

	/**
	 * Six entries, leaving out undo stop, merge and edit last from the undoable menu but keeping
	 * delete and add manually.
	 */
	public static MenuConfig getStoppedAloneMenuConfig(final ContractionActivity activity) {
		MenuConfig config = new MenuConfig();
		config.items = new String[] { activity.getString(R.string.delete), activity.getString(R.string.history), activity.getString(R.string.statistics), activity.getString(R.string.education),
				activity.getString(R.string.settings), activity.getString(R.string.add_manually) };
		// The order mirrors the labels above: delete, history, statistics, education, settings,
		// add manually.
		config.runnables = new Runnable[] { 
											new Runnable() {
											public void run() {
												activity.confirmDelete();
											}
										} ,
										new Runnable() {
											public void run() {
												activity.startHistoryActivity();
											}
										}
										, new Runnable() {
											public void run() {
												activity.startStatisticsActivity();
											}
										}
										, new Runnable() {
											public void run() {
												activity.startEducationActivity();
											}
										}, new Runnable() {
											public void run() {
												activity.startSettingsActivity();
											}
										},
										new Runnable() {
											public void run() {
												activity.startEditionActivity();
											}
										}
		};

		return config;
	}

	/**
	 * Only education, settings and add manually; no entry here acts on a stored contraction.
	 */
	public static MenuConfig getNoneMenuConfig(final ContractionActivity activity) {
		MenuConfig config = new MenuConfig();
		config.items = new String[] { activity.getString(R.string.education), activity.getString(R.string.settings), activity.getString(R.string.add_manually) };
		config.runnables = new Runnable[] { new Runnable() {
			public void run() {
				activity.startEducationActivity();
			}
		}, new Runnable() {
			public void run() {
				activity.startSettingsActivity();
			}
		}, new Runnable() {
			public void run() {
				activity.startEditionActivity();
			}
		} };
		return config;
	}

	/**
	 * Six entries; the undo_start label runs confirmDelete, the same action as delete in the
	 * stopped menus, and there is no add manually entry.
	 */
	public static MenuConfig getRunningMenuConfig(final ContractionActivity activity) {
		MenuConfig config = new MenuConfig();
		config.items = new String[] { activity.getString(R.string.undo_start), activity.getString(R.string.merge), activity.getString(R.string.history), activity.getString(R.string.statistics),
				activity.getString(R.string.education), activity.getString(R.string.settings) };
		config.runnables = new Runnable[] { new Runnable() {
			public void run() {
				activity.confirmDelete();
			}
		}, new Runnable() {
			public void run() {
				activity.confirmMerge();
			}
		}, new Runnable() {
			public void run() {
				activity.startHistoryActivity();
			}
		}, new Runnable() {
			public void run() {
				activity.startStatisticsActivity();
			}
		}, new Runnable() {
			public void run() {
				activity.startEducationActivity();
			}
		}, new Runnable() {
			public void run() {
				activity.startSettingsActivity();
			}
		} };
		return config;
	}

	/**
	 * The running menu without merge, leaving five entries.
	 */
	public static MenuConfig getRunningAloneMenuConfig(final ContractionActivity activity) {
		MenuConfig config = new MenuConfig();
		config.items = new String[] { activity.getString(R.string.undo_start), activity.getString(R.string.history), activity.getString(R.string.statistics), activity.getString(R.string.education),
				activity.getString(R.string.settings) };
		config.runnables = new Runnable[] { new Runnable() {
			public void run() {
				activity.confirmDelete();
			}
		}, new Runnable() {
			public void run() {
				activity.startHistoryActivity();
			}
		},

		new Runnable() {
			public void run() {
				activity.startStatisticsActivity();
			}
		}, new Runnable() {
			public void run() {
				activity.startEducationActivity();
			}
		}, new Runnable() {
			public void run() {
				activity.startSettingsActivity();
			}
		} };
		return config;
	}

}
