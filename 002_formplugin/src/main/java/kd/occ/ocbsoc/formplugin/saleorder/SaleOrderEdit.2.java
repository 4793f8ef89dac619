package kd.occ.ocbsoc.formplugin.saleorder;

import com.alibaba.fastjson.JSONArray;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.BeforeSetItemValueEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.occ.ocbase.common.util.ChannelDeployUtil;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.formplugin.base.OcbaseBillPlugin;

public class SaleOrderEdit extends OcbaseBillPlugin implements BeforeF7SelectListener, RowClickEventListener, CellClickListener, TabSelectListener, ISaleOrderPrivatePlugin {

	@Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
    	super.afterDeleteRow(e);
		String entryName = e.getEntryProp().getName();
		switch (entryName) {
			case "itementry":
				setSubEntryCopy();
				// Deleting item rows or receipt rows recalculates the receipt amounts, while plan
				// rows only refresh the sub-entry copy.
				calculateRecBillAmount("approveqty", -1);
				break;
			case "plane_entry":
				setSubEntryCopy();
				break;
			case "recentryentity":
				calculateRecBillAmount("approveqty", -1);
				break;
		}
	}
    
    /**
     * Description: 分录单击事件，由实现RowClickEventListener接口获得
     */
    @Override
    public void entryRowClick(RowClickEvent event) {
    }

	public void cellClick(CellClickEvent evt) {
		int index = evt.getRow();
		String key = evt.getFieldKey();
		if ("operationcolumnap".equals(key)) {
			// The clicked row index is kept in the page cache as a string under the column key.
			this.getPageCache().put("operationcolumnap", String.valueOf(index));
		}
	}

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {
    }
    
    /**
     * Description: 点击按钮事件
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent e) {
        String itemKey = e.getItemKey();
        switch (itemKey) {
		case "deleterow2":
			this.setValue("autodeleterow", false);
			break;
		case "plan_addrow":
			if (!this.verifyParentEntity()) {
				e.setCancel(true);
			}
			break;
		case "gendeliverplan":
			if (verifyParentEntity()) {
				autoGendeliverplan();
			} else {
				e.setCancel(true);
			}
			break;
		case "bar_submit":
			long saleOrgId = DynamicObjectUtils.getPkValue(this.getF7Value("saleorgid"));
			boolean isOpenPromotion = ChannelDeployUtil.getOpenPromotion(saleOrgId);
			boolean isOpenAutoPromotion = ChannelDeployUtil.getOpenAutoPromotion(saleOrgId);
			// New orders, and orgs with both promotion switches on, are saved before submit. If
			// that save fails the submit click is cancelled. The isdirectsubmit flag is cached
			// before autoSave runs.
			if (isNewCreate() || (isOpenPromotion && isOpenAutoPromotion)) {
				this.getPageCache().put("isdirectsubmit", String.valueOf(Boolean.TRUE));
				OperationResult operationResult = autoSave(true);
				if (!operationResult.isSuccess()) {
					e.setCancel(true);
				}
			}
			break;
		case "plan_addrow_e":
			if (!this.verifyParentEntity()) {
				e.setCancel(true);
			} else {
				int[] selectMaterialRows = ((EntryGrid) this.getControl("itementry")).getSelectRows();
				// Only more than one selected item row blocks the add. No selection or a single
				// selected row passes.
				if (selectMaterialRows != null && selectMaterialRows.length > 1) {
					this.getView().showTipNotification("请选择一行商品明细。");
					e.setCancel(true);
				}
			}
			break;
		case "plan_deleterow_e":
			int[] subentrycopy = ((EntryGrid) this.getControl("plane_entry")).getSelectRows();
			if(subentrycopy != null && subentrycopy.length > 0) {
				deleteSubEntryCopy(subentrycopy);
			}
			break;
		case "bar_promotion":
			long orderId = (long) getModel().getDataEntity().getLong("id");
			// Promotions need a saved order, meaning id > 0. If one was already applied, the click
			// is cancelled and the "matchPromotion" confirm callback first cancels the current
			// promotions and then matches again.
			if (orderId > 0) {
				Date promotionUpateTime = this.getDateFieldValue("promotionupatetime");
				if (promotionUpateTime != null) {
					ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("matchPromotion", this);
					this.getView().showConfirm("已执行了促销政策，再次执行促销将清空当前执行的促销政策并重新计算， 请确认是否继续？",
							MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
					e.setCancel(true);
				} else {
					this.matchPromotionTask();
				}
			} else {
				this.getView().showTipNotification("当前单据未保存，无法执行促销，请先保存单据。");
				e.setCancel(true);
			}
			break;
		case "bar_cancelpromotion":
			Date promotionUpateTime = this.getDateFieldValue("promotionupatetime");
			if (promotionUpateTime == null) {
				this.getView().showTipNotification("订单未执行任何促销， 无法撤消促销。");
				e.setCancel(true);
			} else {
				this.cancelMatchPromotion();
			}
			break;
		case "additemsupplement":
			this.showItemSupplementForm();
			break;
		default:
			break;
		}
    }

	public void beforeF7Select(BeforeF7SelectEvent e) {
    	String key = e.getProperty().getName();
		int rowIndex = e.getRow();
    	switch (key) {
			case "orderchannelid":
				setOrderChannelIdF7Select(e);
				break;
			case "salerid":
				setSalerIdF7Select(e);
				break;
			case "departmentid":
				setDepartmentIdF7Select(e);
				break;
			case "regionid":
				setRegionIdF7Select(e);
				break;
			case "itemid":
				setItemIdEntryF7Select(e);
				break;
			case "unit":
				setUnitIdEntryF7Select(e, rowIndex);
				break;
			case "assistunitid":
				setAssistUnitIdEntryF7Select(e, rowIndex);
				break;
			case "settleorgid":
				if(!verifySaleOrg()){
					e.setCancel(true);
				}
				break;
			case "sub_stockorgid1":
				ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
				listShowParameter.setMultiSelect(false);
				break;
			case "sub_warehouseid":
			case "sub_warehouseid1":
				setWarehouseIdEntryF7Select(e, key, rowIndex);
				break;
			case "entryreceivechannelid":
				DynamicObject orderChannelDynObj = (DynamicObject) this.getF7Value("orderchannelid");
				if (orderChannelDynObj == null) {
					e.setCancel(true);
					this.getView().showTipNotification(ResManager.loadKDString("请先选择订货渠道。",
							"SaleOrderEdit_4", "occ-ocbsoc-formplugin", new Object[0]));
					return;
				}
				F7Utils.addF7Filter(e, getReceiveChannelFilter(orderChannelDynObj));
				break;
			case "entryreceiveaddressid":
				DynamicObject receiveChannelDynObj = this.getEntryF7Value("itementry", "entryreceivechannelid", e.getRow());
				if (receiveChannelDynObj == null) {
					e.setCancel(true);
					this.getView().showTipNotification(ResManager.loadKDString("请先选择收货渠道。",
							"SaleOrderEdit_5", "occ-ocbsoc-formplugin", new Object[0]));
					return;
				}
				F7Utils.addF7Filter(e,new QFilter("orderchannel", "=", receiveChannelDynObj.getPkValue()));
				break;
			case "billtypeid":
				setBillTypeIdF7Select(e);
				break;
			case "accounttypeid":
				F7Utils.addF7Filter(e,new QFilter("accounttype", "in", new String[]{"A","B"}));
				break;
			case "receiptoffsetid":
				setReceiptOffsetIdEntryF7Select(e);
				break;
			case "taxrateid":
				setTaxRateIdEntryF7Select(e);
				break;
			case "orderlinetypeid":
				setOrderLinetTpeIdEntryF7Select(e);
				break;
			case "invoeicetakerid":
				e.getFormShowParameter().setCustomParam("externalUserType", "all");
				break;
			case "channelwarehouseid":
				F7Utils.addF7Filter(e, new QFilter("ownerchannelid", "=",
						DynamicObjectUtils.getPkValue(this.getF7Value("entryreceivechannelid", e.getRow()))));
				// For bill type id 100002, only warehouses with both an ERP stock org and an ERP
				// warehouse id above 0 are offered.
				if(100002L == DynamicObjectUtils.getPkValue(this.getF7Value(getBillTypeIdKey()))){
					QFilter erpWarehouseFilter=new QFilter("erpstockorgid", ">", 0);
					erpWarehouseFilter.and(new QFilter("erpwarehouseid", ">", 0));
					F7Utils.addF7Filter(e, erpWarehouseFilter);
				}
				break;
			case "billtypedata":
				setBillTypeDataF7Select(e);
				break;
			default:
				break;
		}
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
    	super.confirmCallBack(e);
        String key = e.getCallBackId();
        switch (key) {
		case "gendeliverplan":
			if(e.getResult() == MessageBoxResult.Yes){
				createDeliverPlanEntry();
			}
			break;
		case "matchPromotion":
			if (e.getResult() == MessageBoxResult.Yes) {
				this.cancelMatchPromotion();
				this.matchPromotionTask();
			}
			break;
		case "cancelmatchPromotion":
			this.confirmCancelMatchPromotion(e);
			break;
		default:
			break;
		}
    }
    
	@Override
    public void propertyChanged(PropertyChangedArgs e) {
		// Changes made while triggerChangeEvent is off are ignored entirely.
		if (!triggerChangeEvent) {
			return;
		}
    	String key = e.getProperty().getName();
    	// Only the first entry of the change set is read, so batch changes on several rows are
    	// handled by that row alone.
    	Object oldValue = e.getChangeSet()[0].getOldValue();
    	Object newValue = e.getChangeSet()[0].getNewValue();
    	int rowIndex = getRowIndex(e);
    	// When the change has to be refused because of applied promotions, the old value is put
    	// back and the method stops, so propertyChangedByData never sees the refused value.
    	if (this.cancelMatchPromotion(key, oldValue, newValue, rowIndex)) {
    		this.setValue(key, oldValue, rowIndex,false);
    		return;
    	}
    	this.propertyChangedByData(e, key, rowIndex, oldValue, newValue);
    }
    

	@Override
    public void beforeSetItemValue(BeforeSetItemValueEventArgs e) {
    	super.beforeSetItemValue(e);
		String key = e.getProperty().getName();
		if ("entryreceivechannelid".equalsIgnoreCase(key)) {
			DynamicObject orderChannelDynObj = (DynamicObject) this.getF7Value("orderchannelid");
			// The same receive channel filter as the F7 list applies to values typed or pasted
			// into the field.
			e.getQFilters().add(getReceiveChannelFilter(orderChannelDynObj));
		}
    }

	public void tabSelected(TabSelectEvent e) {
		String key = e.getTabKey();
		if ("deliveryrecordtb".equalsIgnoreCase(key)) {
			// The delivery record tab page is built only on its first selection.
			if (isLoaded(key)) {
				return;
			}
			loadDeliveryRecorInnerTbPage();
		}
	}
    
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
    	super.closedCallBack(e);
        String actionId = e.getActionId();
        switch (actionId) {
		case "item_select":
			ListSelectedRowCollection selectRowColl = (ListSelectedRowCollection) e.getReturnData();
			if(!CollectionUtils.isEmpty(selectRowColl)){
				// Every primary key is parsed as a Long through toString, so a non-numeric key
				// throws. The chosen items are applied starting at the current item row.
				List<Long> itemIdList = selectRowColl.stream().map(obj -> Long.parseLong(obj.getPrimaryKeyValue().toString())).collect(Collectors.toList());
				int currentRowIndex = this.getModel().getEntryCurrentRowIndex("itementry");
				combineItemChange(itemIdList.toArray(new Long[itemIdList.size()]), currentRowIndex, false);
			}
			break;
		case "save":
		case "submit":
		case "present_select":
			JSONArray jsonArray = (JSONArray) e.getReturnData();
			DynamicObjectCollection promotionEntryColl = this.getModel().getEntryEntity("promotion_entry");
			DynamicObjectCollection itemEntryColl = this.getModel().getDataEntity(true).getDynamicObjectCollection("itementry");
			// Old promotion item lines are cleared only when the entry exists and the dialog
			// returned a non-empty selection.
			if (!CommonUtils.isNull(itemEntryColl) && !CollectionUtils.isEmpty(jsonArray)) {
				List<Integer> itemEntryRowIndexList = itemEntryColl.stream().filter(obj -> obj.getBoolean("ispromotion"))
						.map(obj -> obj.getInt("seq") - 1).collect(Collectors.toList());
				if (!CommonUtils.isNull(itemEntryRowIndexList)) {
					this.getModel().deleteEntryRows("itementry", itemEntryRowIndexList.stream().mapToInt(Integer::valueOf).toArray());
				}
			}

			if (!CollectionUtils.isEmpty(jsonArray)) {
				Set<Long> selectPromEntryIdSet = this.setSelectPresentPromotionEntry(jsonArray, promotionEntryColl);
				this.createPresentItemEntry(promotionEntryColl, selectPromEntryIdSet);
				this.deletePromotionPresentEntry(promotionEntryColl, selectPromEntryIdSet);
			} else {
				// With nothing selected, a save only resets processstatus to "0" on selected
				// present lines. Submit and present_select remove present lines, since an empty id
				// set keeps none.
				if ("save".equals(actionId)) {
					List<DynamicObject> presentDynObjList = promotionEntryColl.stream()
							.filter(obj -> obj.getBoolean("promotionispresent") && obj.getBoolean("selectpresent"))
							.collect(Collectors.toList());
					for (DynamicObject dynObj : presentDynObjList) {
						dynObj.set("processstatus", "0");
					}
				} else {
					Set<Long> selectPromEntryIdSet = new HashSet<>(0);
					this.deletePromotionPresentEntry(promotionEntryColl, selectPromEntryIdSet);
				}
				if ("submit".equals(actionId)) {
					// This flags the resumed submit as a direct submit, the same way bar_submit
					// does before its auto-save.
					this.getPageCache().put("isdirectsubmit", String.valueOf(Boolean.TRUE));
				}
			}
			this.getView().updateView("promotion_entry");

			// This is set back to true after presents are rebuilt, while deleterow2 clears it
			// before a manual row delete.
			this.setValue("autodeleterow", true);
			this.calculatePromotionDiscount();
			this.setPromotionEntityEnable();

			// A save resumes only when the item entry exists, while a submit always resumes. The
			// "hasRight" cache key lives only for this one invokeOperation call. The
			// "ignoreautopromotion" option stops the resumed operation from matching promotions
			// again.
			if ((!CommonUtils.isNull(itemEntryColl) && "save".equals(actionId)) || "submit".equals(actionId)) {
				this.getView().getPageCache().put("hasRight", "true");
				OperateOption paramOperateOption = OperateOption.create();
				paramOperateOption.setVariableValue("ignoreautopromotion", "true");
				paramOperateOption.setVariableValue("ishasright", String.valueOf(true));
				this.getView().invokeOperation(actionId, paramOperateOption);
				this.getView().getPageCache().remove("hasRight");
			}
			break;
		case "taskcloseback":
			this.taskCallBack(e.getReturnData());
			break;
		case "itemsupplement_select":
			DynamicObjectCollection dynObjColl = (DynamicObjectCollection) e.getReturnData();
			if (!CommonUtils.isNull(dynObjColl)) {
				// All rows are created in one call. index walks addRowIndexs in the same order as
				// the returned collection.
				int[] addRowIndexs = this.getModel().batchCreateNewEntryRow("itementry", dynObjColl.size());
				int index = 0;
				for (DynamicObject dynObj : dynObjColl) {
					int rowIndex = addRowIndexs[index];
					this.setValue("itemid", dynObj.getLong("item"), rowIndex);
					this.setValue("itemid", dynObj.getLong("material"), rowIndex);
					this.setValue("unit", dynObj.getLong("unitid"), rowIndex);
					this.setValue("auxptyid", dynObj.getLong("auxpty"), rowIndex);
					this.setValue("approveqty", dynObj.getBigDecimal("availableqty"), rowIndex);
					this.setValue("orderlinetypeid", dynObj.getLong("orderlinetypeid"), rowIndex);
					index++;
				}
			}
			break;
		default:
			break;
		}
    }

	@Override
	public void afterImportData(ImportDataEventArgs e) {
		super.afterImportData(e);
		// 汇率日期取当前日期
		this.setValueByImport("exratedate", DateUtil.getNowDate());
		this.saleOrgChanged();
		DynamicObjectCollection entryColl = this.getModel().getEntryEntity("itementry");
		int size = entryColl.size();
		for (int i = 0; i < size; i++) {
			DynamicObject entryDynObj = entryColl.get(i);
			this.setValueByImport("itemid", DynamicObjectUtils.getPkId(entryDynObj, "itemid"), i);
			// Setting the item can add rows to the entry. When the count grows, i jumps past the
			// extra rows and size takes the new count, so added rows are not handled again. The
			// jump lands on the next imported row only when the added rows sit directly after row
			// i.
			int count = entryColl.size();
			if (count > size) {
				i += (count - size);
				size = count;
			}
		}
		this.orderChannelChanged();
		boolean isCreateNew = this.isNewCreate();
		if (isCreateNew) {
			this.createRecEntityNewEntryRow();
			this.getRebateAccountAmountInfo("orderchannelid", 0);
		}
		
		int rowIndex = 0;
		for (DynamicObject entryDynObj : entryColl) {
			inventoryMatchByFieldKey("approveqty", rowIndex);
			// Each row is recalculated from approveqty first. The row's taxprice and approveqty
			// are then read back and set again through the import path.
			this.getAlgorithm().calByChange("approveqty", rowIndex);

			this.setValueByImport("taxprice", entryDynObj.getBigDecimal("taxprice"), rowIndex);
			this.setValueByImport("approveqty", entryDynObj.getBigDecimal("approveqty"), rowIndex);
			rowIndex++;
		}
		
		this.setValueByImport("departmentid", this.getF7PKValue("departmentid"));
		if (isCreateNew) {
			this.setUseAmountByRecEntity();
		}
	}

	@Override
	public void beforeImportData(BeforeImportDataEventArgs e) {
		super.beforeImportData(e);
		// 校验引入的订货渠道是否支持（自动下单、人工下单）
		Map<String, Object> sourceDataMap = e.getSourceData();
		if (CommonUtils.isNotEmptyByImport(sourceDataMap, "orderchannelid")) {
			Object valetOrder = sourceDataMap.get("isvaletorder");
			// Only the string "0" in isvaletorder takes the auto-order check. A manual order
			// without saleorgid leaves dataDynObj null, so the import is cancelled.
			boolean isAuto = "0".equals(valetOrder);
			DynamicObject dataDynObj = null;
			if (isAuto) {
				dataDynObj = this.verifyOrderChannelByAutoOrder(sourceDataMap);
			} else {
				if (CommonUtils.isNotEmptyByImport(sourceDataMap, "saleorgid")) {
					dataDynObj = this.verifyOrderChannelByManualOrder(sourceDataMap);
				}
			}
			if (dataDynObj == null) {
				e.setCancel(true);
				List<String> msgList = new ArrayList<>(1);
				msgList.add("暂存状态、禁用状态、无供货关系、不在权限范围内的订货渠道不允许引入。");
				// The channel error is reported against row 0.
				e.setCancelMessages(0, 0, msgList);
				e.setFireAfterImportData(false);
			}
		}
		// 校验商品明细中的商品是否支持（货补明细）
		Object itemEntry = sourceDataMap.get("itementry");
		int entryRowIndex = 0;
		// Item entries come either as an ArrayList or as a fastjson JSONArray. Any other type
		// fails the cast below. Row numbers for error messages count from 0.
		if (itemEntry instanceof ArrayList) {
			List<Object> itemEntryList = (List<Object>) itemEntry;
			for (Object sourceData : itemEntryList) {
				this.itemEntryVerify(sourceData, entryRowIndex, e);
				entryRowIndex++;
			}
		} else {
			// 订单明细
			JSONArray entryJsonArray = (JSONArray) sourceDataMap.get("itementry");
			if (!CommonUtils.isNull(entryJsonArray)) {
				for (Object sourceData : entryJsonArray) {
					this.itemEntryVerify(sourceData, entryRowIndex, e);
					entryRowIndex++;
				}
			}
		}
	}

	private void itemEntryVerify(Object sourceData, int entryRowIndex, BeforeImportDataEventArgs e) {
		Map<String, Object> itemEntryMap = CommonUtils.format4ImportAndApi(sourceData);
		if (CommonUtils.isNotEmptyByImport(itemEntryMap, "orderlinetypeid")) {
			DynamicObject dataDynObj = this.verifySupplementItem(itemEntryMap);
			if (dataDynObj == null) {
				e.setCancel(true);
				List<String> msgList = new ArrayList<>(1);
				msgList.add("货补池中的商品不允许引入。");
				// A failing line cancels the whole import, and the message is attached to that
				// line's index.
				e.setCancelMessages(entryRowIndex, 0, msgList);
				e.setFireAfterImportData(false);
			}
		}
	}

	@Override
	public void initImportData(InitImportDataEventArgs e) {
		super.initImportData(e);
	}

}
