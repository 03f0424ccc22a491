/*
 * Recursive helpers over a tree held as lists of CatalogNode: sorting each level by sort number,
 * finding a node by id depth first, and collecting every node that matches a predicate. All three
 * descend through getChildren and skip child lists that CollectionUtils reports as empty.
 */
package com.mellanix.baize.core.config4ui;

import com.mellanix.baize.common.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

public class CatalogNodeUtils {

    public static void sort(List<CatalogNode> queryTree) {
        // Sorts this level in place before recursing, so each child list is ordered on its own;
        // the list passed in must be mutable.
        queryTree.sort(Comparator.comparing(CatalogNode::getSortNo));
        for (CatalogNode catalogNode : queryTree) {
            if (CollectionUtils.isNotEmpty(catalogNode.getChildren())) {
                sort(catalogNode.getChildren());
            }
        }
    }

    public static CatalogNode findById(List<CatalogNode> tree, String dirId) {
        if (CollectionUtils.isNotEmpty(tree)) {
            for (CatalogNode catalogNode : tree) {
                // Pre-order check: a node is tested before its children, so the first match in
                // tree order wins, and a null dirId matches a node whose id is null.
                if (Objects.equals(catalogNode.getId(), dirId)) {
                    return catalogNode;
                }
                if (CollectionUtils.isNotEmpty(catalogNode.getChildren())) {
                    CatalogNode node = findById(catalogNode.getChildren(), dirId);
                    if (node != null) {
                        return node;
                    }
                }
            }
        }
        return null;
    }

    public static List<CatalogNode> findByCondition(List<CatalogNode> tree, Predicate<CatalogNode> predicate) {
        List<CatalogNode> catalogNodes = new ArrayList<>();
        // Always returns the new list, which is empty when there is no tree to scan.
        if (CollectionUtils.isNotEmpty(tree)) {
            for (CatalogNode catalogNode : tree) {
                // A parent is added before its matching descendants, so if a root and its child
                // both match, the result is [root, child].
                if (predicate.test(catalogNode)) {
                    catalogNodes.add(catalogNode);
                }
                if (CollectionUtils.isNotEmpty(catalogNode.getChildren())) {
                    List<CatalogNode> nodes = findByCondition(catalogNode.getChildren(), predicate);
                    if (CollectionUtils.isNotEmpty(nodes)) {
                        catalogNodes.addAll(nodes);
                    }
                }
            }
        }
        return catalogNodes;
    }
}
