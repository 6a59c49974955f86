/*
 * Seeds one note and one task through the NoteListTest helpers, starts StarterActivity, and
 * collects the texts of the views that are shown. It asserts that both item titles are among those
 * texts, then draws the decor view into a bitmap under native graphics and writes it as a PNG.
 */
package org.valrimex.inote;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.valrimex.sync.activesync.model.FolderType;

/**
 * Starts the app as its launcher does and shows the first screen: prints its visible texts and
 * writes target/start-screen.png. The local account's two default folders hold a note and a task.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreenTest {

	/**
	 * Walks the tree depth-first in child order; a view that is not shown is skipped with its
	 * whole subtree, and so are empty texts.
	 */
	static void texts(View v, List<String> out) {
		if (!v.isShown())
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), out);
	}

	@Test
	public void starterActivityShowsTheList() throws Exception {
		String notes = NoteListTest.folder("Notes", FolderType.DEFAULT_NOTES);
		String tasks = NoteListTest.folder("Tasks", FolderType.DEFAULT_TASKS);
		NoteListTest.item(notes, "Welcome", "Notes and tasks in one list", null);
		NoteListTest.item(tasks, "Try the app", "", Calendar.getInstance());

		NoteList a = NoteListTest.start(StarterActivity.class, null);
		// the process starts through the app's Application class
		assertTrue(a.getApplication() instanceof MainApplication);
		View root = a.getWindow().getDecorView();
		List<String> texts = new ArrayList<>();
		texts(root, texts);
		System.out.println("Visible texts: " + texts);
		assertTrue(texts.contains("Welcome") && texts.contains("Try the app"));

		// The bitmap takes the laid-out size of the root; a zero width or height would make
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/start-screen.png");
		// The relative path resolves against the working directory, and the stream is closed even
		// when compress throws.
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality value has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}
}
