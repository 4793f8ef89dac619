/*
 * Limits the portal's sales order list to orders of the logged-in channel and turns off row
 * double-click.
 */
package kd.occ.ocbsoc.formplugin.nb2b;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.occ.ocbase.business.b2b.B2BUserHelper;
import kd.occ.ocbsoc.formplugin.saleorder.SaleOrderList;

public class SaleOrderB2BList extends SaleOrderList {

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        // 屏蔽列表行双击
    }

    @Override
    public void setFilter(SetFilterEvent args) {
        // super.setFilter is not called, so this channel filter is the only one added here.
        QFilter filter = new QFilter("orderchannelid", "=", B2BUserHelper.getLoginChannelId());
        args.getQFilters().add(filter);
    }

}
