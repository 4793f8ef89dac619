package kd.occ.ocbsoc.formplugin.saleorder;

import kd.bos.list.plugin.AbstractListPlugin;

/**
 * @description: 销售订单列表插件（门户列表在此基础上限定渠道）
 */
public class SaleOrderList extends AbstractListPlugin {
}
