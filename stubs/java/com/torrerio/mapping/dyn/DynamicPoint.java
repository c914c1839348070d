// Stand-in for the host map library's com.torrerio.mapping.dyn.DynamicPoint, which cannot be had:
// a point marker on the dynamic layer.
package com.torrerio.mapping.dyn;

public class DynamicPoint extends DynamicElement {
}
