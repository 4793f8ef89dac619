package kd.occ.ocbsoc.formplugin.saleorder;

import java.util.Map;

import kd.bos.schedule.executor.AbstractTask;

/**
 * @description: 促销匹配后台任务
 */
public class MatchPromotionTask extends AbstractTask {

	@Override
	public void execute(Map<String, Object> params) {
		// The order is matched by the form once this task has ended (the "taskcloseback" callback of
		// SaleOrderEdit), so the task itself only has to run to its end.
	}
}
