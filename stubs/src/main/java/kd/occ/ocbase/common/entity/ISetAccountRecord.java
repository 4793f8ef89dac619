// Stand-in for the base module: callback that adjusts an account record built from a bill.
package kd.occ.ocbase.common.entity;

import kd.bos.dataentity.entity.DynamicObject;

public interface ISetAccountRecord {
	void setAccountRecord(AccountRecord record, DynamicObject bill);
}
