/*
 * One folder row of a tree view: an expand arrow and a name side by side, above an indented
 * vertical layout holding one TreeNode per subfolder. setPath builds the row on its first call and
 * relists the folder on later calls. Folder contents come asynchronously from
 * FileSystemDataWrapper and are applied on the UI thread by posting. Each node registers with
 * AdvancedFileObserver for its path, relists when the folder changes and unregisters when
 * detached. Opening a saved selected path runs through openNode, addChildNode and recursiveExpand,
 * which chain through whenDone callbacks that fire once a listing has been applied.
 */
package com.zalnetro.treeview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnetro.filesystemwrapper.AdvancedFileObserver;
import com.zalnetro.filesystemwrapper.FileObserverListener;
import com.zalnetro.filesystemwrapper.FileSystemDataWrapper;
import com.zalnetro.filesystemwrapper.FileSystemItem;
import com.zalnetro.folderselectionlibrary.R;

import java.util.ArrayList;

public class TreeNode extends LinearLayout implements FileObserverListener {
	private static final boolean EXPAND_ON_OPEN = true;
	private static final String TAG = "FileManager:TreeNode";
	private ImageView mArrowView;
	private LinearLayout mChildrenLayout;
	private Context mContext;
	private TextView mNameView;
	private String mName = "";
	private String mPath = "";
	private boolean mExpanded = false;
	private TreeView mTreeView = null;
	private TreeNode mParentNode = null;
	/**
	 * Lets the anonymous listeners and runnables below pass this node, since this inside them
	 * refers to the inner object.
	 */
	private TreeNode self = null;
	/**
	 * Lowercase names allowed as children, or null to allow all; it is also handed to the TreeView
	 * on selection changes.
	 */
	private ArrayList<String> mNodeWhiteList = null;
	/**
	 * When true, expanding the node lists its folder, and the whenDone callbacks of setExpanded
	 * and openNode run only in this mode because they ride on that listing.
	 */
	private boolean mShouldListOnlyOnOpen = false;
	
	public TreeNode(Context context) {
		super(context);
		mContext = context;
		setOrientation(LinearLayout.VERTICAL);
		self = this;
	}
	
	public TreeNode(Context context,AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		setOrientation(LinearLayout.VERTICAL);
		self = this;
	}
	
	public void setName(String name) {
		mName = name;
	}
	
	public String getName() {
		return mName;
	}
	
	public void setPath(String path) {
		// Set the name, tree view and list mode before calling this, since updateView shows mName,
		// registers the observer and starts a child check for the path.
		mPath = path;
		updateView();
	}
	
	public void setWhiteList(ArrayList<String> whiteList) {
		mNodeWhiteList = whiteList;
	}
	
	public TextView getNameView() {
		return mNameView;
	}
	
	public void setExpanded(boolean expanded) {
		setExpanded(expanded,null);
	}
	
	/**
	 * Does nothing when the state is unchanged, and whenDone runs only if a listing is started, so
	 * callers can't count on it being called.
	 */
	public void setExpanded(boolean expanded,Runnable whenDone) {
		if(mExpanded != expanded) {
			mExpanded = expanded;
			// Null before setPath has built the views; in that case only the flag changes.
			if(mChildrenLayout != null) {
				mChildrenLayout.setVisibility(expanded ? View.VISIBLE:View.GONE);
				if(mArrowView != null) {
					mArrowView.setImageResource(expanded ? R.drawable.arrow_open:R.drawable.arrow_closed);
				}
			}
			if(EXPAND_ON_OPEN && expanded && getShouldListOnlyOnOpen()) {
				listFolder(whenDone);
			}
		}
	}
	
	public boolean getShouldListOnlyOnOpen() {
		return mShouldListOnlyOnOpen;
	}
	
	public void setShouldListOnlyOnOpen(boolean shouldListOnlyOnOpen) {
		mShouldListOnlyOnOpen = shouldListOnlyOnOpen;
	}
	
	public boolean isExpanded() {
		return mExpanded;
	}
	
	public String getPath() {
		return mPath;
	}
	
	public void setTreeView(TreeView treeView) {
		mTreeView = treeView;
	}
	
	public TreeView getTreeView() {
		return mTreeView;
	}
	
	public void setParentNode(TreeNode parentNode) {
		mParentNode = parentNode;
	}
	
	public TreeNode getParentNode() {
		return mParentNode;
	}
	
	/**
	 * Requires the views built by setPath; mChildrenLayout is null before that.
	 */
	public int getChildNodeCount() {
		return mChildrenLayout.getChildCount();
	}
	
	public TreeNode getChildNodeAt(int position) {
		return (TreeNode) mChildrenLayout.getChildAt(position);
	}
	
	/**
	 * Expands, selects and reports this node. whenDone runs at once if the node was already
	 * expanded; otherwise it runs after the listing is applied, and only in list-on-open mode.
	 */
	public void openNode(final Runnable whenDone) {
		boolean alreadyExpanded = isExpanded();
		if(!alreadyExpanded) {
			setExpanded(true);
			// setExpanded(true) above already started a listing without a callback, so this second
			// listing is the one that carries whenDone.
			if(EXPAND_ON_OPEN && getShouldListOnlyOnOpen()) {
				listFolder(whenDone);
			}
		}
		// The selected path is stored before the listener is told, so its handler sees the new
		// selection.
		getTreeView().setSelectedPath(getPath());
		if(getTreeView() != null && getTreeView().getTreeListener() != null) {
			getTreeView().onSelectedNodeChanged(this,mNodeWhiteList);
		}
		if(alreadyExpanded && whenDone != null) {
			whenDone.run();
		}
	}
	
	private void listFolder(final Runnable whenDone) {
		FileSystemDataWrapper.getItemsForPath(getContext(), mPath, 2, mNodeWhiteList, new FileSystemDataWrapper.FileSystemDataWrapperListener() {

			@Override
			public void onDataReady(final String dataPath,final ArrayList<FileSystemItem> items) {
				// Results for a path this node no longer has are dropped.
				if(dataPath.equals(getPath())) {
					// The callback may arrive off the UI thread, so view changes are posted to it.
					mChildrenLayout.post(new Runnable() {

						@Override
						public void run() {
							// In list-on-open mode, a node collapsed since the request keeps its
							// old children; only the arrow visibility and whenDone still apply.
							if (!EXPAND_ON_OPEN || !getShouldListOnlyOnOpen() || isExpanded()) {
								// Removing the old children detaches them, which unregisters their
								// file observers.
								mChildrenLayout.removeAllViews();
								for(int i = 0;i < items.size();i++) {
									// Matching uses the lowercased item name, so white-list
									// entries must be lowercase.
									if(mNodeWhiteList == null || mNodeWhiteList.contains(items.get(i).getName().toLowerCase())) {
										addChildNode(items.get(i));
									}
								}
								mArrowView.setImageResource(mChildrenLayout.getVisibility() == View.VISIBLE ? R.drawable.arrow_open:R.drawable.arrow_closed);
							}
							// An empty folder hides the arrow but keeps its space (INVISIBLE, not
							// GONE), so names stay aligned.
							mArrowView.setVisibility(items.size() == 0 ? View.INVISIBLE:View.VISIBLE);
							if(whenDone != null) {
								whenDone.run();
							}
						}
						
					});
					
				}
			}			
		});
	}
	
	/* just like listFolder() but won't add items , check only enough to know if there's anything there.*/
	private void checkForChildren() {
		// The arrow stays invisible from updateView until this result shows whether the folder has
		// items.
		FileSystemDataWrapper.getItemsForPath(getContext(), mPath, 2, mNodeWhiteList, new FileSystemDataWrapper.FileSystemDataWrapperListener() {

			@Override
			public void onDataReady(final String dataPath,final ArrayList<FileSystemItem> items) {
				if(dataPath.equals(getPath())) {
					mArrowView.post(new Runnable() {

						@Override
						public void run() {
							mArrowView.setVisibility(items.size() == 0 ? View.INVISIBLE:View.VISIBLE);
						}
						
					});
					
				}
			}			
		});
	}
	
	/**
	 * The path is relative and '/'-separated. Example: "a/b" finds the child named "a", strips
	 * "a/" to leave "b", opens that child and continues in it once its listing is applied. Only
	 * the first matching child is used, and nothing happens if the children are not listed yet.
	 */
	public void recursiveExpand(String path) {
		for(int i = 0;i < getChildNodeCount();i++) {
			if(getChildNodeAt(i).getName().equals(path.split("/")[0])) {
				final String newPath = path.replace(getChildNodeAt(i).getName() + "/", "");
				final TreeNode node = getChildNodeAt(i);
				node.openNode(new Runnable() {

					@Override
					public void run() {
						if(!newPath.equals("")) {
							node.recursiveExpand(newPath);
						}
					}
					
				});
				break;
			}
		}
	}
	
	public void addChildNode(FileSystemItem item) {
		addChildNode(item,getShouldListOnlyOnOpen());
	}
	
	/**
	 * The list mode, tree view and name must be set before setPath, because setPath builds the row
	 * and starts listing work for the new node.
	 */
	public void addChildNode(FileSystemItem item,boolean shouldListOnlyOnOpen) {
		final TreeNode node = new TreeNode(mContext);
		node.setShouldListOnlyOnOpen(shouldListOnlyOnOpen);
		node.setTreeView(getTreeView());
		node.setName(item.getName());
		node.setPath(item.getPath());
		node.setParentNode(self);
		
		mChildrenLayout.addView(node);
		
		// The trailing slashes make the test match whole segments: a selected "/sd/ab" doesn't
		// match item "/sd/a", but "/sd/a/b" does.
		if((getTreeView().getSelectedPath() + "/").startsWith(item.getPath() + "/")) {
			node.setExpanded(true,new Runnable() {
					@Override
					public void run() {
						// getPath here is this parent's path; for selected "/sd/a/b" and parent
						// "/sd" it passes "a/b".
						node.recursiveExpand(getTreeView().getSelectedPath().replace(getPath() + "/",""));
					}
					
				});
		}
	}
	
	private void updateView() {
		// The first call builds the views; later calls, from a new path or a file event, only
		// relist the folder.
		if(mNameView == null || mChildrenLayout == null) {
			removeAllViews();
			
			LinearLayout layout = new LinearLayout(mContext);
			layout.setOrientation(HORIZONTAL);
			
			mArrowView = new ImageView(mContext);
			// Stays hidden until checkForChildren or a listing finds items.
			mArrowView.setVisibility(INVISIBLE);
			mArrowView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					setExpanded(!isExpanded());
				}
				
			});
			layout.addView(mArrowView);
			
			mNameView = new TextView(mContext);
			mNameView.setSingleLine();
			mNameView.setTextColor(Color.BLACK);
			mNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.tree_text_size));
			mNameView.setPadding(5, 0, 0, 0);
			mNameView.setGravity(Gravity.CENTER_VERTICAL);
			mNameView.setTag(self);
			mNameView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Clicking the already-selected node toggles it and reports the selection
					// again; clicking any other node opens and selects it.
					if(getTreeView().getSelectedPath() != null && getTreeView().getSelectedPath().equals(getPath())) {
						getTreeView().markSelectedNode(self);
						setExpanded(!isExpanded());
						if(getTreeView() != null && getTreeView().getTreeListener() != null) {
							getTreeView().onSelectedNodeChanged(self,mNodeWhiteList);
						}
					}else {
						openNode(null);
					}
				}
				
			});
			layout.addView(mNameView);
			
			addView(layout);
			
			mChildrenLayout = new LinearLayout(mContext);
			mChildrenLayout.setOrientation(LinearLayout.VERTICAL);
			mChildrenLayout.setPadding(30, 0, 0, 0);
			mChildrenLayout.setVisibility(View.GONE);
			setExpanded(mExpanded);
			checkForChildren();
			addView(mChildrenLayout);
		}else {
			listFolder(null);
		}
		mNameView.setText(mName);
		mNameView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.folder), null, null, null);
		mArrowView.setImageResource(mExpanded ? R.drawable.arrow_open:R.drawable.arrow_closed);
		
		// Called on every update; repeats for the same path are rejected by AdvancedFileObserver,
		// so the node keeps one registration for that path.
		AdvancedFileObserver.addFileObserver(getPath(), self);
		// The net result is no background on the name, so the row is drawn without the selected
		// look after each update.
		getNameView().setBackgroundResource(R.drawable.tree_selected_node_bg);
		getNameView().setBackgroundDrawable(null);
	}
	
	/* a node removed from the tree (its parent relisted, or the screen gone) stops watching its folder */
	@Override
	protected void onDetachedFromWindow() {
		AdvancedFileObserver.removeFileObserver(getPath(), self);
		super.onDetachedFromWindow();
	}
	
	@Override
	public void onEvent(int event, String path) {
		// Runs on the FileObserver thread, so the rebuild is posted to the UI thread, while
		// onCurrentFolderUpdated is called directly on this thread.
		if(getTreeView() != null) { //otherwise - don't care.
			post(new Runnable() {

				@Override
				public void run() {
					// The views already exist at this point, so this relists the folder.
					updateView();
				}
				
			});
			getTreeView().onCurrentFolderUpdated();
		}else {
			Log.v(TAG,"getTreeView() is null.");
		}
	}
}
