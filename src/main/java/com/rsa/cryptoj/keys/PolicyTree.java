/*
 * Keeps a certificate policy tree whose root, at depth 0, holds anyPolicy. Each node is also
 * listed in levels by its depth, and nodes whose parent's valid policy is anyPolicy are also kept
 * in anyPolicyNodes. Nodes enter only through addChild or addChildWithQualifiers and leave only
 * through removeNode, which keeps the level lists, anyPolicyNodes and root consistent. intersect
 * restricts the tree to a policy set and then prunes childless branches; once the root is removed
 * the tree is empty.
 */
package com.rsa.cryptoj.keys;

import java.security.cert.PolicyNode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

final class PolicyTree
{
    private static final ObjectIdentifier2 anyPolicy;
    private final int maxDepth;
    /**
     * Holds only nodes added under a parent whose valid policy is anyPolicy; the root itself is
     * never in it.
     */
    private final Set anyPolicyNodes;
    private PolicyNodeImpl root;
    /**
     * levels[i] lists the nodes at depth i.
     */
    private final List[] levels;

    static {
        anyPolicy = ObjectIdentifier.ANY_POLICY.toObjectIdentifier();
    }

    PolicyTree (final int initialMaxDepth) {
        final Set expectedPolicies = new HashSet();
        expectedPolicies.add(PolicyTree.anyPolicy);
        this.maxDepth = initialMaxDepth;
        this.anyPolicyNodes = new HashSet();
        this.root = new PolicyNodeImpl(null, PolicyTree.anyPolicy, new HashSet(), false, expectedPolicies);
        // Depths 0 to maxDepth are valid, so initialMaxDepth 3 gives four lists; adding a node
        // deeper than maxDepth throws ArrayIndexOutOfBoundsException.
        this.levels = new ArrayList[this.maxDepth + 1];
        for (int i = 0; i <= this.maxDepth; ++i) {
            this.levels[i] = new ArrayList();
        }
        this.levels[0].add(this.root);
    }

    // Collects the subtree in post-order, children before their parent.
    private void collectSubtree (final PolicyNodeImpl p, final List list) {
        // The recursion depth equals the height of the subtree.
        for (final Iterator iter = p.getChildren(); iter.hasNext(); this.collectSubtree((PolicyNodeImpl) iter.next(), list)) {}
        list.add(p);
    }

    private Set validPolicies () {
        final Set policies = new HashSet();
        for (final Iterator iter = this.anyPolicyNodes.iterator(); iter.hasNext(); policies.add(((PolicyNodeImpl) iter.next()).getValidPolicyObject())) {}
        return policies;
    }

    PolicyNode getPolicyTree (final boolean validate) {
        // When validate is true the tree is frozen before being handed out; after clear this
        // returns null.
        if (this.root != null && validate) {
            this.root.markImmutable();
        }
        return this.root;
    }

    List getLevel (final int level) {
        return this.levels[level];
    }

    void clear () {
        if (!this.isEmpty()) {
            this.removeSubtree(this.root);
        }
    }

    void removeNode (final PolicyNodeImpl node) {
        // Only this node is unlinked, so its children must already be removed, as removeSubtree's
        // post-order ensures.
        this.levels[node.getDepth()].remove(node);
        this.anyPolicyNodes.remove(node);
        if (node.getDepth() == 0) {
            this.root = null;
        }
        else {
            node.detachFromParent();
        }
    }

    void addChild (final PolicyNodeImpl parent, final ObjectIdentifier2 oid, final Set qualifiers, final boolean critical, final ObjectIdentifier2 expectedOid) {
        final Set expectedOids = new HashSet();
        expectedOids.add(expectedOid);
        this.addChildWithQualifiers(parent, oid, qualifiers, critical, expectedOids);
    }

    void addChildWithQualifiers (final PolicyNodeImpl parent, final ObjectIdentifier2 oid, final Set qualifiers, final boolean critical, final Set expectedOids) {
        final PolicyNodeImpl node = new PolicyNodeImpl(parent, oid, qualifiers, critical, expectedOids);
        this.levels[node.getDepth()].add(node);
        if (parent.getValidPolicyObject().equals(PolicyTree.anyPolicy)) {
            this.anyPolicyNodes.add(node);
        }
    }

    void intersect (final Set oids) {
        // Nothing changes when oids is empty, or when it is exactly {anyPolicy}, since removing
        // anyPolicy then leaves an empty set.
        if (this.isEmpty()) {
            return;
        }
        final Set acceptedPolicies = new HashSet(oids);
        if (oids.size() == 1) {
            acceptedPolicies.remove(PolicyTree.anyPolicy);
        }
        if (acceptedPolicies.isEmpty()) {
            return;
        }
        // Iterates over a copy because removeSubtree removes entries from anyPolicyNodes during
        // the loop; each node under anyPolicy whose policy is not accepted goes, along with its
        // descendants.
        for (final PolicyNodeImpl node : new HashSet<PolicyNodeImpl>(this.anyPolicyNodes)) {
            if (!node.getValidPolicyObject().equals(PolicyTree.anyPolicy) && !acceptedPolicies.contains(node.getValidPolicyObject())) {
                this.removeSubtree(node);
            }
        }
        // Replace anyPolicy leaves with explicit nodes for each accepted policy not yet in the tree.
        final Iterator iter = new ArrayList(this.levels[this.maxDepth]).iterator();
        while (iter.hasNext()) {
            final PolicyNodeImpl node = (PolicyNodeImpl) iter.next();
            if (node.getValidPolicyObject().equals(PolicyTree.anyPolicy)) {
                if (!acceptedPolicies.isEmpty()) {
                    final Set qualifiers = node.getPolicyQualifiers();
                    // Recomputed for each anyPolicy leaf because addChild can add to
                    // anyPolicyNodes, so a policy already added for an earlier leaf is not added
                    // twice.
                    final Set validPolicies = this.validPolicies();
                    final Iterator iter2 = acceptedPolicies.iterator();
                    while (iter2.hasNext()) {
                        final ObjectIdentifier2 validPolicy = (ObjectIdentifier2) iter2.next();
                        if (!validPolicies.contains(validPolicy)) {
                            // The new node goes under the leaf's parent, so it sits at the same
                            // depth and carries the leaf's qualifiers and criticality, with the
                            // policy itself as its expected policy.
                            this.addChild((PolicyNodeImpl)node.getParent(), validPolicy, qualifiers, node.isCritical(), validPolicy);
                        }
                    }
                    this.removeNode(node);
                }
            }
        }
        // Replaced leaves can leave parents without children, so pruning starts one level above
        // the leaves.
        this.pruneLevel(this.maxDepth - 1);
    }

    // Removes childless nodes starting at the deepest non-empty level up to the given one, walking towards the root.
    void pruneLevel (int level) {
        List level2 = new ArrayList(this.levels[level]);
        while (level2.isEmpty() && level > 0) {
            --level;
            level2 = new ArrayList(this.levels[level]);
        }
        final Iterator iter = level2.iterator();
        while (iter.hasNext()) {
            PolicyNodeImpl node = (PolicyNodeImpl) iter.next();
            // Walks upward from a childless node, removing it and each ancestor left childless;
            // for example, a depth-2 leaf that is its parent's only child removes the depth-2 and
            // depth-1 nodes, and the root too if nothing else hangs from it.
            for (int depth = level; depth > -1 && !node.getChildren().hasNext(); --depth) {
                final PolicyNodeImpl parent = (PolicyNodeImpl)node.getParent();
                this.removeNode(node);
                node = parent;
            }
        }
    }

    void removeSubtree (final PolicyNodeImpl node) {
        // Collecting first keeps the tree unchanged during the walk, and post-order means children
        // are removed before their parents, with the root last.
        final List subTree = new ArrayList();
        this.collectSubtree(node, subTree);
        final Iterator iter = subTree.iterator();
        while (iter.hasNext()) {
            final PolicyNodeImpl n = (PolicyNodeImpl) iter.next();
            this.removeNode(n);
        }
    }

    boolean isEmpty () {
        // True only after the depth-0 node has been removed through removeNode.
        return this.root == null;
    }
}
