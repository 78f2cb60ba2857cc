package dev.mivovex.core.scatter;

/** Why a scattered candidate ended as it did: which rule dropped it, if any. */
public enum Outcome {
  /** The density noise kept it out. */
  DENSITY,
  /** Its column was not loaded. */
  UNLOADED,
  /** The column has no usable ground surface. */
  NO_SURFACE,
  /** Ground height outside the rule's range. */
  ELEVATION,
  /** Ground steeper than the rule allows. */
  SLOPE,
  /** The ground state failed the rule's substrate test. */
  SUBSTRATE,
  /** A filter vetoed it. */
  FILTER,
  /** A placed item is closer than the rule's spacing. */
  SPACING,
  /** It overlaps other items. */
  COLLISION,
  /** It would stand on unsupported ground. */
  SUPPORT,
  /** The rule already placed its count limit. */
  COUNT_LIMIT,
  /** The work budget ran out before this candidate was evaluated. */
  BUDGET,
  /** The work limit expired before this candidate was evaluated. */
  WORK_LIMIT,
  /** A protection denied the candidate column. */
  PROTECTED,
  /** The ground failed the rule's survival test. */
  SURVIVAL,
  /** Water was in the way. */
  WATER,
  /** The rule's feature failed to place. */
  FEATURE_FAILED,
  /** Suppressed by a mask. */
  MASKED
}
