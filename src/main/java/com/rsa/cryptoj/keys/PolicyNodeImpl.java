/*
 * A node of the PKIX certificate policy tree. Each node records its parent, and the constructor
 * adds the node to that parent's children, so its depth is one more than the parent's (a root has
 * depth 0). Nodes can be changed (children added, expected policies replaced, detached from the
 * parent) until markImmutable freezes a subtree; after that, those operations throw
 * UnsupportedOperationException. The PolicyNode getters return string forms or unmodifiable views,
 * while getExpectedPolicySet and getValidPolicyObject return the internal objects.
 */
package com.rsa.cryptoj.keys;

import java.security.cert.PolicyNode;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

final class PolicyNodeImpl implements PolicyNode {
   private boolean immutable;
   private final PolicyNode parent;
   private final ObjectIdentifier2 validPolicy;
   private final Set policyQualifiers;
   private final boolean critical;
   private final int depth;
   private final Set children;
   private static final String IMMUTABLE_MESSAGE = "Policy node is immutable.";
   private Set expectedPolicies;

   PolicyNodeImpl(PolicyNode parent, ObjectIdentifier2 validPolicy, Set policyQualifiers, boolean critical, Set expectedPolicies) {
      this.parent = parent;
      this.validPolicy = validPolicy;
      // The constructor copies the qualifier and expected-policy sets, so later changes the caller
      // makes to them do not reach the node.
      this.policyQualifiers = policyQualifiers == null ? new HashSet() : new HashSet(policyQualifiers);
      this.critical = critical;
      this.expectedPolicies = expectedPolicies == null ? new HashSet() : new HashSet(expectedPolicies);
      // The parent must be a PolicyNodeImpl. Adding this node to the parent throws if the parent
      // is already immutable, so a frozen tree cannot gain new nodes.
      this.depth = parent == null ? 0 : ((PolicyNodeImpl)this.parent).getDepth() + 1;
      if (parent != null) {
         ((PolicyNodeImpl)this.parent).addChild(this);
      }

      this.children = new HashSet();
   }

   /**
    * Freezes this node and, by recursion, every node below it; the parent is not affected.
    */
   void markImmutable() {
      this.immutable = true;
      Iterator iterator = this.children.iterator();

      while(iterator.hasNext()) {
         PolicyNodeImpl child = (PolicyNodeImpl)iterator.next();
         child.markImmutable();
      }

   }

   void addChild(PolicyNodeImpl child) {
      if (this.immutable) {
         throw new UnsupportedOperationException("Policy node is immutable.");
      } else {
         this.children.add(child);
      }
   }

   void setExpectedPolicies(Set expectedPolicies) {
      if (this.immutable) {
         throw new UnsupportedOperationException("Policy node is immutable.");
      } else {
         // Unlike the constructor, this stores the given set itself without copying it.
         this.expectedPolicies = expectedPolicies;
      }
   }

   boolean matchesExpectedPolicy(ObjectIdentifier2 policy) {
      // A policy matches when no expected policies are recorded, when anyPolicy is among them, or
      // when the policy itself is listed. For example, an expected set of {anyPolicy} accepts
      // every policy.
      return this.expectedPolicies.isEmpty() || this.expectedPolicies.contains(ObjectIdentifier.ANY_POLICY.getValue()) || this.expectedPolicies.contains(policy);
   }

   /**
    * Removes this node from its parent's children but keeps its own parent reference. Only this
    * node's immutability is checked.
    */
   void detachFromParent() {
      if (this.immutable) {
         throw new UnsupportedOperationException("Policy node is immutable.");
      } else {
         PolicyNode parent = this.parent;
         if (parent != null) {
            ((PolicyNodeImpl)parent).children.remove(this);
         }

      }
   }

   /**
    * Returns the live set of ObjectIdentifier2, not a copy.
    */
   public Set getExpectedPolicySet() {
      return this.expectedPolicies;
   }

   public ObjectIdentifier2 getValidPolicyObject() {
      return this.validPolicy;
   }

   @Override
   public Iterator getChildren() {
      return this.children.iterator();
   }

   @Override
   public int getDepth() {
      return this.depth;
   }

   @Override
   public Set getExpectedPolicies() {
      // Builds a new unmodifiable set of the expected policies' string forms on each call.
      HashSet result = new HashSet();
      Iterator iterator = this.expectedPolicies.iterator();

      while(iterator.hasNext()) {
         ObjectIdentifier2 policy = (ObjectIdentifier2)iterator.next();
         result.add(policy.toString());
      }

      return Collections.unmodifiableSet(result);
   }

   @Override
   public PolicyNode getParent() {
      return this.parent;
   }

   @Override
   public Set getPolicyQualifiers() {
      return Collections.unmodifiableSet(this.policyQualifiers);
   }

   @Override
   public String getValidPolicy() {
      return this.validPolicy.toString();
   }

   @Override
   public boolean isCritical() {
      return this.critical;
   }
}
