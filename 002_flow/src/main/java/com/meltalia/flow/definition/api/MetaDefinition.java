/*
 * Gives read-only access to a flow's descriptive text fields.
 */
package com.meltalia.flow.definition.api;

public interface MetaDefinition {
  String getName();
  String getEmail();
  String getCompany();
  String getApp();
}
