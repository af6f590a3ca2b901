/*
 * A vertical LinearLayout holding TreeNode views that keeps tree-wide state: the selected path
 * string and the one node drawn as selected. Selection and folder-change reports pass through it
 * to the host's TreeListener.
 */
package com.zalnetro.treeview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.zalnetro.folderselectionlibrary.R;

import java.util.ArrayList;

public class TreeView extends LinearLayout {
	private String mSelectedPath = "";
	private TreeListener mTreeListener = null;
	private TreeNode mSelectedNode = null;
	
	public interface TreeListener {
		void onSelectedNodeChanged(TreeNode node, ArrayList<String> whiteList);
		void onCurrentFolderUpdated();
	}
	
	public TreeView(Context context) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
	}
	
	public TreeView(Context context,AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);
	}
	
	public void setSelectedPath(String selectedPath) {
		mSelectedPath = selectedPath;
	}
	
	public String getSelectedPath() {
		return mSelectedPath;
	}
	
	public void setTreeListener(TreeListener treeListener) {
		mTreeListener = treeListener;
	}
	
	public TreeListener getTreeListener() {
		return mTreeListener;
	}
	
	/**
	 * The highlight moves before the listener is told. The listener is called without a null
	 * check, so one must be set before any node is selected.
	 */
	public void onSelectedNodeChanged(TreeNode node,ArrayList<String> whiteList) {
		markSelectedNode(node);
		mTreeListener.onSelectedNodeChanged(node, whiteList);
	}
	
	/**
	 * Clears the previous node's background before giving the new one tree_selected_node_bg, so at
	 * most one node is highlighted; node must not be null.
	 */
	public void markSelectedNode(TreeNode node) {
		if(mSelectedNode != null) {
			mSelectedNode.getNameView().setBackgroundDrawable(null);
		}
		mSelectedNode = node;
		node.getNameView().setBackgroundResource(R.drawable.tree_selected_node_bg);
	}
	
	/**
	 * With no listener set, the report is dropped.
	 */
	public void onCurrentFolderUpdated() {
		if(mTreeListener != null) {
			mTreeListener.onCurrentFolderUpdated();
		}
	}
}
