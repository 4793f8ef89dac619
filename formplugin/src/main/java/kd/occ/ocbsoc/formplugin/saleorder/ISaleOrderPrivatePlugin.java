/*
 * Gives implementing plugins the unqualified constant ZERO, equal to BigDecimal.ZERO.
 */
package kd.occ.ocbsoc.formplugin.saleorder;

import java.math.BigDecimal;

/**
 * @description: 销售订单表单插件公共常量
 */
public interface ISaleOrderPrivatePlugin {

	BigDecimal ZERO = BigDecimal.ZERO;
}
