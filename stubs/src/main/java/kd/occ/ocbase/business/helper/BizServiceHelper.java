// Stand-in for the base module: business services of other applications (the rebate account pool).
package kd.occ.ocbase.business.helper;

import java.util.List;

import kd.occ.ocbase.common.entity.AccountRecord;
import kd.occ.ocbase.common.entity.ServiceResult;
import kd.occ.occba.service.Occba_RebateAccountPoolService;

public class BizServiceHelper {

	// One result per record, in order (see Occba_RebateAccountPoolService).
	public static List<ServiceResult> batchUpdateRebateAccount(List<AccountRecord> records) {
		return Occba_RebateAccountPoolService.batchUpdateRebateAccountList(records);
	}
}
