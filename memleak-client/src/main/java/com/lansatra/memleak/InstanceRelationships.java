package com.lansatra.memleak;

/**
 * InstanceRelationships represents the relationships between instances for example an object of
 * type A contains references to objects of type B and vice versa and how many of those objects
 * there are.
 * 
 * 
 */
public class InstanceRelationships {

  private RelationshipInfo[] relations;

  private boolean timedout;

  /**
   * timedout marks that the relations may be incomplete because the server stopped early.
   */
  public InstanceRelationships(RelationshipInfo[] relations, boolean timedout) {
    this.relations = relations;
    this.timedout = timedout;
  }

  public RelationshipInfo[] getRelations() {
    return relations;
  }

  public boolean isTimedout() {
    return timedout;
  }
}
