/*
 * Robolectric tests of TreeView and TreeNode on real folders under a temporary directory. Each
 * test builds a fresh tree with showTree, clicks a node's name or arrow, and polls with waitFor,
 * idling the main looper, until the listing settles. It then checks child names and order, arrow
 * visibility and drawables, the highlight, the selected path, and the listener calls recorded in
 * selected and folderUpdates. showTree replaces treeView and root, while selected and
 * folderUpdates persist within a test.
 */
package com.zalnetro.treeview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalnetro.folderselectionlibrary.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class TreeViewTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    final ArrayList<TreeNode> selected = new ArrayList<>();
    /**
     * Volatile, so the polling condition reads the latest count whichever thread wrote it.
     */
    volatile int folderUpdates = 0;
    TreeView treeView;
    TreeNode root;

    /* builds the tree as README's example does */
    TreeNode showTree(String path, ArrayList<String> whiteList, String selectedPath) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        treeView = new TreeView(activity);
        treeView.setSelectedPath(selectedPath);
        root = new TreeNode(activity);
        root.setTreeView(treeView);
        // With this set, children are expected only after a click opens the node.
        root.setShouldListOnlyOnOpen(true);
        root.setName(new File(path).getName());
        root.setWhiteList(whiteList);
        root.setPath(path);
        treeView.addView(root);
        treeView.setTreeListener(new TreeView.TreeListener() {
            @Override
            public void onSelectedNodeChanged(TreeNode node, ArrayList<String> whiteList) {
                selected.add(node);
            }

            @Override
            public void onCurrentFolderUpdated() {
                folderUpdates++;
            }
        });
        activity.setContentView(treeView);
        return root;
    }

    File folders(String... paths) {
        for (String path : paths) {
            new File(folder.getRoot(), path).mkdirs();
        }
        return folder.getRoot();
    }

    /* bounded poll, idling the main looper, until the condition has held a while: opening a node lists it twice */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // held counts consecutive polls on which the condition was true. Five in a row, about 100
        // ms, end the wait; 500 polls, about 10 seconds, fail it.
        for (int i = 0, held = 0; held < 5; i++) {
            assertTrue("timed out", i < 500);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            held = condition.getAsBoolean() ? held + 1 : 0;
        }
    }

    static ImageView arrow(TreeNode node) {
        // Assumes the arrow is the first child of the row that holds the name view.
        return (ImageView) ((ViewGroup) node.getNameView().getParent()).getChildAt(0);
    }

    static int resourceOf(Drawable drawable) {
        // getCreatedFromResId tells which drawable resource was loaded; a missing drawable counts
        // as 0.
        return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
    }

    static ArrayList<String> childNames(TreeNode node) {
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < node.getChildNodeCount(); i++) {
            names.add(node.getChildNodeAt(i).getName());
        }
        return names;
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void tappingNamesListsExpandsAndSelectsFolders() throws Exception {
        // Three folders and two files, with names that differ in case so the sort order can be
        // checked.
        File dir = folders("beta", "Alpha", "gamma/delta");
        new File(dir, "notes.txt").createNewFile();
        new File(dir, "Alpha/readme.txt").createNewFile();
        showTree(dir.getPath(), null, "");

        root.getNameView().performClick();
        // The wait also covers gamma's arrow, which is expected to be visible once gamma, holding
        // delta, has itself been listed.
        waitFor(() -> root.getChildNodeCount() == 3 && arrow(root.getChildNodeAt(2)).getVisibility() == View.VISIBLE);
        assertEquals(Arrays.asList("Alpha", "beta", "gamma"), childNames(root));
        assertEquals(32f, root.getNameView().getTextSize(), 0f); // 16sp at density 2
        assertEquals(View.VISIBLE, arrow(root).getVisibility());
        // Alpha holds only a file, so it gets no visible arrow.
        assertEquals(View.INVISIBLE, arrow(root.getChildNodeAt(0)).getVisibility());
        assertEquals(dir.getPath(), treeView.getSelectedPath());
        assertEquals(Arrays.asList(root), selected);
        assertEquals(R.drawable.tree_selected_node_bg, resourceOf(root.getNameView().getBackground()));

        TreeNode alpha = root.getChildNodeAt(0);
        alpha.getNameView().performClick();
        assertEquals(new File(dir, "Alpha").getPath(), treeView.getSelectedPath());
        assertEquals(Arrays.asList(root, alpha), selected);
        assertEquals(R.drawable.tree_selected_node_bg, resourceOf(alpha.getNameView().getBackground()));
        // Selecting alpha took the highlight off root, leaving root with no background.
        assertNull(root.getNameView().getBackground());

        TreeNode gamma = root.getChildNodeAt(2);
        arrow(gamma).performClick();
        waitFor(() -> gamma.getChildNodeCount() == 1);
        assertTrue(gamma.isExpanded());
        assertEquals(R.drawable.arrow_open, resourceOf(arrow(gamma).getDrawable()));
        // Collapsing needs no wait; the arrow drawable switches back at once.
        arrow(gamma).performClick();
        assertFalse(gamma.isExpanded());
        assertEquals(R.drawable.arrow_closed, resourceOf(arrow(gamma).getDrawable()));
    }

    @Test
    public void whiteListSelectedPathAndUnreadableFolder() throws Exception {
        File dir = folders("Music", "photos/2024/june", "other");
        // The white list is lower case; "Music" matches it after lower-casing, while "other" is
        // dropped.
        showTree(dir.getPath(), new ArrayList<>(Arrays.asList("music", "photos")), "");
        root.getNameView().performClick();
        waitFor(() -> root.getChildNodeCount() == 2);
        assertEquals(Arrays.asList("Music", "photos"), childNames(root));

        // nodes on the way to a selected path expand by themselves
        showTree(dir.getPath(), null, new File(dir, "photos/2024/june").getPath());
        // Here the root is opened by its arrow. The children sort as Music, other, photos, so
        // index 2 is photos and its one child is 2024.
        arrow(root).performClick();
        waitFor(() -> root.getChildNodeCount() == 3 && root.getChildNodeAt(2).getChildNodeCount() == 1
                && root.getChildNodeAt(2).getChildNodeAt(0).getChildNodeCount() == 1);
        // 2024 lies on the selected path, so it is open; other does not lie on it.
        assertTrue(root.getChildNodeAt(2).getChildNodeAt(0).isExpanded());
        assertFalse(root.getChildNodeAt(1).isExpanded());

        // A folder that does not exist still opens, with no children and a hidden arrow.
        showTree(new File(dir, "missing").getPath(), null, "");
        root.getNameView().performClick();
        waitFor(() -> root.isExpanded());
        assertEquals(0, root.getChildNodeCount());
        assertEquals(View.INVISIBLE, arrow(root).getVisibility());
    }

    @Test
    public void aChangedFolderIsListedAgain() throws Exception {
        File dir = folders("beta");
        showTree(dir.getPath(), null, "");
        root.getNameView().performClick();
        waitFor(() -> root.getChildNodeCount() == 1);

        // Without any click, the change to the open folder is expected to relist it and to count
        // as a folder update.
        new File(dir, "alpha").mkdir();
        waitFor(() -> root.getChildNodeCount() == 2);
        assertEquals(Arrays.asList("alpha", "beta"), childNames(root));
        assertTrue(folderUpdates > 0);
        new File(dir, "beta").delete();
        waitFor(() -> root.getChildNodeCount() == 1);
        assertEquals(Arrays.asList("alpha"), childNames(root));

        // the nodes that relisting removed no longer hear their folder
        folderUpdates = 0;
        new File(dir, "alpha/new").mkdir();
        waitFor(() -> folderUpdates > 0);
        // Only alpha's contents change, so the update must come from a node watching alpha;
        // exactly one means only the current alpha node reports.
        assertEquals(1, folderUpdates);
    }
}
