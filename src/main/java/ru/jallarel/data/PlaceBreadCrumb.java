package ru.jallarel.data;

/**
 * Crumb - a hint to the path from the root place. The place id may be null
 * for crumbs that have no place of their own.
 */
public class PlaceBreadCrumb {

  public final Long placeId;

  public final String title;

  public PlaceBreadCrumb(Long placeId, String title) {
    this.placeId = placeId;
    this.title = title;
  }
  
  /**
   * p.id is boxed here, so crumbs built from a place always have a non-null id.
   */
  public PlaceBreadCrumb(Place p) {
    this.placeId = p.id;
    this.title = p.title;
  }
}
