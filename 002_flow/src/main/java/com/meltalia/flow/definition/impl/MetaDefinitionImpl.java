/*
 * Plain mutable holder of a flow's metadata: four string fields, each read through MetaDefinition
 * and written by its own setter. Nothing is checked or defaulted, so every field stays null until
 * its setter is called.
 */
package com.meltalia.flow.definition.impl;

import com.meltalia.flow.definition.api.MetaDefinition;

/**
 * Flow metadata as built by FlowSpecifierImpl and written as JSON.
 */
class MetaDefinitionImpl implements MetaDefinition {
  private String name;
  private String email;
  private String company;
  private String app;

  @Override
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  @Override
  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  @Override
  public String getCompany() {
    return company;
  }

  public void setCompany(String company) {
    this.company = company;
  }

  @Override
  public String getApp() {
    return app;
  }

  public void setApp(String app) {
    this.app = app;
  }
}
