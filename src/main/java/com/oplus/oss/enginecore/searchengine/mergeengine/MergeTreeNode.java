package com.oplus.oss.enginecore.searchengine.mergeengine;

import com.oplus.oss.enginecore.base.FieldDescriptor;

/**
 * Node of a binary merge tree. Leaves have no children; operator nodes combine their children's
 * results in merge().
 */
public interface MergeTreeNode<T extends FieldDescriptor> {

    /**
     * get result
     * do merge set operate with left and right children
     * dfs :
     * return left child merged result, return right child merged result as parameter
     * @return result
     */
    T merge();

    /**
     * get encoded bytes (bitmask)
     * if the result is a stored list, return its encoded term bytes
     * otherwise return null
     * @return bitmask
     */
    byte[] getEncodedBytes();

    String getOperatorSymbol();

    MergeTreeNode<T> getNode();

    void setLeft(MergeTreeNode<T> node);

    void resetAll();

    void setParent(MergeTreeNode<T> treeNode);

    MergeTreeNode<T> getLeft();

    MergeTreeNode<T> getParent();

    MergeTreeNode<T> getRight();

    int getBitWidth();

    void setRight(MergeTreeNode<T> treeNode);

    MergeTreeNode<T> getTree();

    /**
     * Operator nodes pass this to MergedInvList to size the list they build.
     */
    int length();
}
