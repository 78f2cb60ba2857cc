package dev.mivovex.core.region;

/** The solid a shape is cut from. */
public enum ShapeKind {
  ELLIPSOID, CYLINDER, CONE, PYRAMID
}
