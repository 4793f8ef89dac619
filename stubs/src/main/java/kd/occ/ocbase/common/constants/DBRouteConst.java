// Stand-in for the base module: database routes.
package kd.occ.ocbase.common.constants;

public enum DBRouteConst {
	DRP
}
