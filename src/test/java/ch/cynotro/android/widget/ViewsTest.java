/*
 * Robolectric tests that the history timeline, the duration graph, TimeView texts and the file
 * picker's tree behave and draw. Drawing tests render into an off-screen bitmap and only check
 * that the work completes. The other tests check the spans of a formatted time and the rows a tree
 * adapter lists.
 */
package ch.cynotro.android.widget;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ListView;

import ch.cynotro.android.FilePickerActivity;
import ch.cynotro.contractions.R;
import ch.cynotro.contractions.Screens;
import ch.cynotro.contractions.activity.HistoryActivity;
import ch.cynotro.contractions.dao.SettingsDao;
import ch.cynotro.contractions.model.Contraction;
import ch.cynotro.contractions.model.Statistics;
import ch.cynotro.contractions.widget.DurationGraph;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ViewsTest extends Screens {

	private static void draw(View view) {
		// Bitmap.createBitmap rejects a width or height of zero, so a view that is not laid out
		// still gets a 1 by 1 canvas.
		view.draw(new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void historyTimelineDrawsAFirstContractionOfSecondsAgoAndOneOfWeeksAgo() throws Exception {
		// The ALL frame lets the timeline take every stored contraction, including the one three
		// weeks back.
		new SettingsDao(app()).setStatisticsFrame(new Statistics.StatisticsFrame(Statistics.StatisticsFrame.FrameType.ALL));
		// 8/60 of a minute is 8000 ms, so this contraction started 8 seconds ago and lasted 5 s.
		store(8 / 60.0, 5);
		Activity h = Robolectric.buildActivity(HistoryActivity.class).setup().get();
		View timeline = h.findViewById(R.id.timeline);
		assertTrue(timeline.getWidth() > 0);
		draw(timeline);

		// 21 * 24 * 60 minutes is three weeks. A new activity is built so that it reads both
		// stored contractions.
		store(21 * 24 * 60, 60);
		h = Robolectric.buildActivity(HistoryActivity.class).setup().get();
		draw(h.findViewById(R.id.timeline));
	}

	@Test
	public void aGraphDrawsSmallValuesOnATallView() throws Exception {
		// A 1 s contraction measured against a 60 minute span gives the graph a tiny value to
		// scale onto 1600 pixels.
		Contraction second = store(5, 1);
		DurationGraph graph = new DurationGraph(app());
		graph.setDuration(60 * MINUTE);
		graph.setContractions(Collections.singletonList(second));
		// Calling layout directly gives the graph a size without a parent view, so draw has a real
		// canvas.
		graph.layout(0, 0, 1080, 1600);
		draw(graph);
	}

	@Test
	public void aTimeWithoutAClearColourIsOpaqueAndAClearColourDimsTheLeadingZero() {
		Spannable plain = TimeView.getSpannable(5, 7, Color.BLACK, null);
		ForegroundColorSpan[] spans = plain.getSpans(0, plain.length(), ForegroundColorSpan.class);
		// With no clear colour the whole text gets a single black span, starting at the first
		// character.
		assertEquals(1, spans.length);
		assertEquals(Color.BLACK, spans[0].getForegroundColor());
		assertEquals(0, plain.getSpanStart(spans[0]));
		assertEquals("00:05:07", TimeView.getSpannable(0, 5, 7, Color.BLACK, null).toString());

		Spannable dimmed = TimeView.getSpannable(5, 7, Color.BLACK, Color.GRAY);
		// With a grey clear colour, the span over the first character is grey.
		ForegroundColorSpan[] zero = dimmed.getSpans(0, 1, ForegroundColorSpan.class);
		assertEquals(1, zero.length);
		assertEquals(Color.GRAY, zero[0].getForegroundColor());
	}

	@Test
	public void aShownRootIsTheFirstRowAndTheLastEntryStillShows() {
		Activity picker = Robolectric.buildActivity(FilePickerActivity.class).setup().get();
		SimpleTreeView tree = (SimpleTreeView) picker.findViewById(R.id.tree);
		tree.setVisibilityParams(new TreeView.VisibilityParams(true, true, true));
		// The root's entries, sorted by name, are the order the adapter is expected to list after
		// its root row.
		File[] entries = new File("/").listFiles();
		Arrays.sort(entries, (a, b) -> a.getName().compareTo(b.getName()));
		ListView list = tree;
		// Row 0 holds the shown root, so there is one row more than entries, and the last entry
		// sits at index entries.length.
		assertEquals(entries.length + 1, list.getAdapter().getCount());
		assertEquals(new File("/"), list.getAdapter().getItem(0));
		assertEquals(entries[entries.length - 1], list.getAdapter().getItem(entries.length));

		TreeItem<String> root = new TreeItem<String>("root", true);
		root.addChild(new TreeItem<String>("old"));
		TreeItem<String> replacement = new TreeItem<String>("new");
		// setChildAtIndex replaces the child at index 0, and the replacement must report root as
		// its parent.
		root.setChildAtIndex(0, replacement);
		assertTrue(root.isParentOf(replacement));
	}
}
