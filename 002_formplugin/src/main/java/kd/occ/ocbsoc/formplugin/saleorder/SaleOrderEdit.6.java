package kd.occ.ocbsoc.formplugin.saleorder;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.business.billalgorithm.SaleOrderFetchTaxPriceForm;
import kd.occ.ocbase.business.helper.saleorder.SaleOrderBusinessHelper;
import kd.occ.ocbase.common.enums.ococic.InventoryMatchStatusEnum;
import kd.occ.ocbase.common.helper.CUserHelper;
import kd.occ.ocbase.common.pojo.ocic.InventoryMatchResultVO;
import kd.occ.ocbase.common.util.BigDecimalUtil;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.SaleOrderUtil;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocbase.formplugin.base.OcbaseBillPlugin;

/**
 * 销售订单  编辑界面
 */
public class SaleOrderEdit extends OcbaseBillPlugin implements BeforeF7SelectListener, RowClickEventListener,
    CellClickListener, TabSelectListener, ISaleOrderPrivatePlugin {

  /**
   * Builds the filter of channels that may receive the order. The clauses are joined with OR, so
   * each one widens the choice. A null order channel gives a null filter, not an empty one.
   */
  private QFilter getReceiveChannelFilter(DynamicObject orderChannelDynObj) {
    if (orderChannelDynObj != null) {
      long legalchannelId = DynamicObjectUtils.getPkValue(orderChannelDynObj, "legalchannel");
      QFilter filter = new QFilter("id", "=", orderChannelDynObj.getPkValue());
      // Sibling channels under the same legal channel are only added when the order channel has
      // one (id > 0).
      if (legalchannelId > 0) {
        filter = filter.or(new QFilter("legalchannel", "=", legalchannelId));
      }
      long companychannelId = DynamicObjectUtils.getPkValue(orderChannelDynObj, "companychannel");
      if (companychannelId > 0) {
        filter = filter.or(new QFilter("id", "=", companychannelId))
            .or(new QFilter("companychannel", "=", companychannelId));
      }

      //追加授权渠道
      String relation = "A";
      if (StringUtils.isNotNull(getValue("supplyrelation"))) {
        relation = getValue("supplyrelation").toString();
      }
      long saleOrgId = DynamicObjectUtils.getPkValue(getF7Value("saleorgid"));
      long saleChannelId = DynamicObjectUtils.getPkValue(getF7Value("salechannelid"));
      long orderChannelId = orderChannelDynObj.getLong("id");
      DynamicObjectCollection channelAuthColl = SaleOrderUtil.getChannelAuthColl(saleOrgId,
          orderChannelId, saleChannelId, relation);
      // An empty authorization result adds no clause, so the filter keeps the channels found so
      // far.
      if (!CommonUtils.isNull(channelAuthColl)) {
        filter = filter.or(new QFilter("id", "in",
            channelAuthColl.stream().map(obj -> obj.getLong("id")).collect(Collectors.toSet())));
      }
      // Channels the current user is authorized for are always OR-ed in when that list is not
      // empty.
      List<Long> channelIdList = CUserHelper.getAuthorizedChannelIdList();
      if (!CommonUtils.isNull(channelIdList)) {
        filter = filter.or(new QFilter("id", "in", channelIdList));
      }
      return filter;
    }
    return null;
  }


  /**
   * 检查 商品明细分录 所选行的商品编码、计量单位、批准数量是否存在空值，以及是否为组合商品
   *
   * @return true：所选分录行没有空值且不是组合商品，否则false
   */
  protected boolean verifyParentEntity() {
    int[] selectMaterialRows = ((EntryGrid) getControl("itementry")).getSelectRows();
    if (selectMaterialRows == null || selectMaterialRows.length == 0) {
      getView().showTipNotification(
          ResManager.loadKDString("请先选择商品明细分录行。", "SaleOrderEdit_15", "occ-ocbsoc-formplugin", new Object[0]));
      return false;
    }
    IDataModel model = getModel();
    List<Integer> rowIndexList = new ArrayList<>(16);
    List<Integer> combineRowIndexList = new ArrayList<>(16);
    // Row numbers are collected 1-based for the messages. For example, selected index 0 is
    // reported as row 1.
    for (int i = 0; i < selectMaterialRows.length; i++) {
      int rowIndex = selectMaterialRows[i];
      DynamicObject unit = (DynamicObject) model.getValue("unit",
          selectMaterialRows[i]);
      BigDecimal qty = BigDecimalUtil.toBigDecimal(
          model.getValue("approveqty", selectMaterialRows[i]));
      DynamicObject itemDynObj = (DynamicObject) model.getValue("itemid",
          selectMaterialRows[i]);
      // A zero approved quantity counts as empty, the same as a null unit, quantity or item.
      if (unit == null || qty == null || BigDecimal.ZERO.compareTo(qty) == 0
          || itemDynObj == null) {
        rowIndexList.add(rowIndex + 1);
      }
      if (isCombEntry(itemDynObj)) {
        combineRowIndexList.add((rowIndex + 1));
      }
    }
    // The empty-value check is reported first, so the combined-item message only appears when no
    // selected row has empty values.
    if (!CommonUtils.isNull(rowIndexList)) {
      String tip = String.format(
          ResManager.loadKDString("第%1$s行商品明细分录商品编码、计量单位、批准数量存在空值。", "SaleOrderEdit_16",
              "occ-ocbsoc-formplugin", new Object[0]),
          rowIndexList);
      getView().showConfirm(
          ResManager.loadKDString("商品编码、计量单位和批准数量存在空值", "SaleOrderEdit_17", "occ-ocbsoc-formplugin",
              new Object[0]),
          tip, MessageBoxOptions.OK, ConfirmTypes.Default, null);
      return false;
    }
    if (!CommonUtils.isNull(combineRowIndexList)) {
      String tip = String.format(ResManager.loadKDString(
              "第%1$s行商品明细分录中的商品为组合商品，不允许新增交付计划行。", "SaleOrderEdit_23",
              "occ-ocbsoc-formplugin", new Object[0]),
          combineRowIndexList);
      getView().showConfirm(
          ResManager.loadKDString("组合商品不允许新增交付计划行。", "SaleOrderEdit_24", "occ-ocbsoc-formplugin",
              new Object[0]),
          tip, MessageBoxOptions.OK, ConfirmTypes.Default, null);
      return false;
    }
    return true;
  }


  /**
   * 自动生成交付计划(gendeliverplan)
   */
  private void autoGendeliverplan() {
    int[] selectMaterialRows = ((EntryGrid) getControl("itementry")).getSelectRows();
    DynamicObject dataEntity = getModel().getDataEntity(true);
    // Does nothing when no row is selected.
    if (selectMaterialRows.length > 0) {
      List<Integer> rowIndexList = new ArrayList<>(16);
      Map<Integer, String> deliverEntryAndMaterialName = getDeliverEntry(dataEntity,
          selectMaterialRows);
      DynamicObjectCollection billentrys = dataEntity.getDynamicObjectCollection(
          "itementry");
      for (int i = 0; i < selectMaterialRows.length; i++) {
        int rowIndex = selectMaterialRows[i];
        DynamicObject billentry = (DynamicObject) billentrys.get(rowIndex);
        DynamicObjectCollection deliverEntry = billentry.getDynamicObjectCollection(
            "subentryentity");
        if (!CommonUtils.isNull(deliverEntry)) {
          rowIndexList.add((rowIndex + 1));
        }
      }
      // If any selected row already has plan rows, the user is asked first. The answer comes back
      // under the callback key "gendeliverplan". Otherwise plan rows are created directly.
      if (deliverEntryAndMaterialName != null && rowIndexList.size() > 0) {
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("gendeliverplan",
            this);
        String tips = String.format("商品明细分录第%1$s行已存在交付计划", rowIndexList);
        getView().showConfirm("分录行商品已经存在交付计划，是否重新生成？", tips, MessageBoxOptions.YesNo,
            ConfirmTypes.Default, confirmCallBacks);
      } else {
        createDeliverPlanEntry();
      }
    }
  }

  /**
   * 按商品行获取交货分录
   */
  private Map<Integer, String> getDeliverEntry(DynamicObject dataEntity, int[] selectRows) {
    // The map is keyed by the row's seq and holds the item as text. Only rows that already have
    // plan rows are put in.
    Map<Integer, String> map = new HashMap<>();
    for (int i = 0; i < selectRows.length; i++) {
      DynamicObject parent = (DynamicObject) dataEntity.getDynamicObjectCollection(
              "itementry")
          .get(selectRows[i]);
      DynamicObjectCollection deliverEntry = parent.getDynamicObjectCollection(
          "subentryentity");
      String itemName = parent.getString("itemid");
      int rowInt = parent.getInt("seq");
      if (!CommonUtils.isNull(deliverEntry)) {
        map.put(rowInt, itemName);
      }
    }
    return map;
  }

  /**
   * 创建交付计划分录行
   */
  private void createDeliverPlanEntry() {
    int[] selectRows = ((EntryGrid) getControl("itementry")).getSelectRows();
    StringBuilder strBuilder = new StringBuilder();
    // Runs inventory matching for each selected row and shows all the messages together in one
    // dialog.
    for (int i = 0; i < selectRows.length; i++) {
      strBuilder.append(inventoryMatch(selectRows[i]));
    }
    if (strBuilder.length() > 0) {
      getView().showMessage(strBuilder.toString());
    }
  }

  /**
   * 设置交付计划分录的值
   */
  protected void setDeliverPlanEntry(DynamicObject deliverEntryDynObj,
      DynamicObject parentEntryDynObj) {

  }

  /**
   * 给新增的交付计划分录行赋值
   *
   * @param rowDataEntities 新增的行的行密集对象列表
   */
  private void setNewSubRowInfo(RowDataEntity[] rowDataEntities) {
    AbstractGrid entry = getControl("itementry");
    // The new plan rows take their values from the goods row that has focus. Nothing is set when
    // no row has focus.
    int focusRow = entry.getEntryState().getFocusRow();
    if (focusRow > -1) {
      IDataModel model = this.getModel();
      Object unitId = this.getEntryF7PKValue("itementry", "unit", focusRow);
      Object baseUnitId = this.getEntryF7PKValue("itementry", "baseunit", focusRow);
      BigDecimal qty = BigDecimalUtil.toBigDecimal(model.getValue("approveqty", focusRow));
      if (unitId != null && baseUnitId != null && rowDataEntities != null
          && rowDataEntities.length > 0) {
        int rowIndex = rowDataEntities[0].getRowIndex();
        if (rowIndex > -1) {
          int entryRowCount = model.getEntryRowCount("subentryentity");
          // The new row's quantity is the approved quantity minus the sub_qty of the plan rows
          // before it. The last plan row is never counted. For example, with approved 10 and
          // earlier rows 4 and 3, the new row gets 3.
          for (int i = 0; i < entryRowCount - 1; i++) {
            if (rowIndex > i) {
              BigDecimal plantQty = BigDecimalUtil.toBigDecimal(
                  model.getValue("sub_qty", i));
              qty = qty.subtract(plantQty);
            }
          }
          // A negative remainder is clamped to zero. For example, approved 10 with earlier rows 6
          // and 7 gives 0, not -3.
          if (BigDecimal.ZERO.compareTo(qty) > 0) {
            qty = BigDecimal.ZERO;
          }
          model.setValue("sub_itemid", getEntryF7PKValue("itementry", "itemid", focusRow), rowIndex);
          model.setValue("sub_saleattrid", getEntryF7PKValue("itementry", "saleattrid", focusRow),
              rowIndex);
          model.setValue("sub_unitid", unitId, rowIndex);
          model.setValue("sub_baseunitid", baseUnitId, rowIndex);
          model.setValue("sub_assistunitid",
              getEntryF7PKValue("itementry", "assistunitid", focusRow), rowIndex);
          model.setValue("sub_qty", qty, rowIndex);
          model.setValue("sub_requestdate", getValue("entryrequestdate", focusRow), rowIndex);
          // The warehouse is cleared on purpose so that it is not inherited.
          model.setValue("sub_warehouseid", null, rowIndex);

          //给分配模式赋值
          model.setValue("distributionmodeid", Long.valueOf(926596971228197888L),
              rowIndex);
        }
      }
    }
  }

  private void setSubRowInfo(DynamicObject planEntryDynObj, DynamicObject parentEntryDynObj) {
    SaleOrderBusinessHelper.setDeliverPlanEntry(planEntryDynObj, parentEntryDynObj);
    // Refreshes the plan grid so that values written straight to the data object appear on screen.
    getView().updateView("subentryentity");
  }

  /**
   * 给交付计划分录所有行的同一字段赋值
   */
  private void setSubEntityFieldValue(String fieldKey, Object value) {
    DynamicObjectCollection planSubEntryColl = getModel().getEntryEntity("subentryentity");
    if (!CommonUtils.isNull(planSubEntryColl)) {
      int size = planSubEntryColl.size();
      for (int rowIndex = 0; rowIndex < size; rowIndex++) {
        // Writes the same value to every row of the plan entry currently shown.
        setValue(fieldKey, value, rowIndex);
      }
    }
  }

  /**
   * 获取商品价税信息（用于商品编码和数量改变时，自动触发，同行赋值）
   *
   * @param key 触发获取价税信息的字段key
   */
  protected void fetchTaxPrice(String key, int rowIndex) {
    // A change to a header field reprices every goods row. A change to a line field reprices only
    // that row.
    switch (key) {
      case "orderchannelid":
      case "pricechannelid":
      case "settlecurrencyid":
      case "orderdate":
      case "pricetypeid":
        DynamicObjectCollection itemEntryColl = getModel().getEntryEntity("itementry");
        int entryCount = itemEntryColl.size();
        for (int index = 0; index < entryCount; index++) {
          fetchTaxPrice(index, entryCount);
        }
        break;
      case "stocktype":
      case "operationmodeid":
      case "itemid":
      case "unit":
      case "saleattrid":
      case "approveqty":
      case "auxptyid":
      case "approveassistqty":
      case "ispresent":
        itemEntryColl = getModel().getEntryEntity("itementry");
        fetchTaxPrice(rowIndex, itemEntryColl.size());
        break;
      default:
    }
  }

  private void fetchTaxPrice(int rowIndex, int entryCount) {
    // No price fetch during import, for rows without an item, or for child rows of a combined item
    // (combineparentid > 0).
    if (isFromImport()) {
      return;
    }
    Object itemId = getValue("itemid", rowIndex);
    Object parentEntryId = getValue("combineparentid", rowIndex);
    if (itemId == null || (parentEntryId != null && Long.parseLong(
        parentEntryId.toString()) > 0)) {
      return;
    }
    boolean isPresent = getBooleanValue("ispresent", rowIndex);
    boolean isPromotionEntry = getBooleanValue("ispromotion", rowIndex);
    // Promotion rows are priced only when they are gifts.
    if (isPromotionEntry && !isPresent) {//非赠品的促销分录不取价
      return;
    }
    // Change events are turned off while the prices are written, so those writes do not start
    // another round of repricing. Receipt amounts are recalculated once after events are back on.
    triggerChangeEvent = false;
    SaleOrderFetchTaxPriceForm fetchTaxPrice = new SaleOrderFetchTaxPriceForm(getView());
    fetchTaxPrice.fetchTaxPrice(rowIndex, entryCount);
    triggerChangeEvent = true;
    calculateRecBillAmount("taxprice", rowIndex);
  }

  /**
   * 库存匹配（用于商品编码和数量改变时，自动触发）
   *
   * @param key 触发库存匹配的字段key
   */
  protected void inventoryMatchByFieldKey(String key, int rowIndex) {
    switch (key) {
      case "sub_warehouseid":
      case "stocktype":
      case "itemid":
      case "entryreceiveaddressid":
      case "approveqty":
        String msg = inventoryMatch(rowIndex);
        if (!CommonUtils.isNull(msg)) {
          getView().showMessage(msg);
        }
        break;
      default:
    }
  }

  /**
   * 进行库存匹配，并更新交付计划分录，返回库存不足等提示信息
   */
  private String inventoryMatch(int rowIndex) {
    String msg = "";
    // With supply relation "B", a bill that is still new skips matching and returns an empty
    // message.
    if ("B".equals(getValue("supplyrelation")) && isNewCreate()) {
      return msg;
    }
    DynamicObject bill = getModel().getDataEntity();
    DynamicObject parentEntryDynObj = getModel().getEntryRowEntity("itementry",
        rowIndex);
    DynamicObject unit = parentEntryDynObj.getDynamicObject("unit");
    BigDecimal qty = BigDecimalUtil.toBigDecimal(
        parentEntryDynObj.getBigDecimal("approveqty"));
    DynamicObject itemDynObj = parentEntryDynObj.getDynamicObject("itemid");
    boolean isCombEntry = isCombEntry(itemDynObj);
    // When a row is incomplete or has a zero quantity, there is no matching. Plan rows are cleared
    // for combined items and zero quantities. The copy is refreshed when an item exists but the
    // quantity is zero.
    if (unit == null || BigDecimal.ZERO.compareTo(qty) == 0 || itemDynObj == null) {
      if (isCombEntry || BigDecimal.ZERO.compareTo(qty) == 0) {
        DynamicObjectCollection deliverEntryColl = parentEntryDynObj.getDynamicObjectCollection(
            "subentryentity");
        deliverEntryColl.clear();
      }
      if (itemDynObj != null && BigDecimal.ZERO.compareTo(qty) == 0) {
        setSubEntryCopy();
      }
      return msg;
    }
    // Combined items are never matched.
    if (isCombEntry) {
      return msg;
    }
    boolean isChangeBill = "ocbsoc_xsaleorder".equals(
        getModel().getDataEntity().getDataEntityType().getName());
    DynamicObjectCollection deliverEntryColl = parentEntryDynObj.getDynamicObjectCollection(
        "subentryentity");
    // On a change bill with exactly one plan row, the approved quantities are copied to that row
    // and matching is skipped.
    if (isChangeBill && deliverEntryColl.size() == 1) {
      DynamicObject deliverEntryDynObj = deliverEntryColl.get(0);
      deliverEntryDynObj.set("sub_qty",
          parentEntryDynObj.getBigDecimal("approveqty"));
      deliverEntryDynObj.set("sub_baseqty",
          parentEntryDynObj.getBigDecimal("approvebaseqty"));
      deliverEntryDynObj.set("sub_assistqty",
          parentEntryDynObj.getBigDecimal("approveassistqty"));
      updateViewPlanEntity(new String[]{"sub_qty"}, false);
      return msg;
    }
    int seq = parentEntryDynObj.getInt("seq");
    InventoryMatchResultVO matchInvResultVO = inventoryMatchByEntry(bill, parentEntryDynObj);
    if (matchInvResultVO == null) {
      return msg;
    }
    if (InventoryMatchStatusEnum.NO_ENOUGH.equals(
        matchInvResultVO.getQueryAllotStatus())) {
      // Seq goes through MessageFormat, which applies the default locale's number grouping. For
      // example, 1234 may show as "1,234".
      msg = MessageFormat.format("第{0}行商品可销量不足。", seq);
    }
    if (InventoryMatchStatusEnum.NO_ENOUGH.equals(matchInvResultVO.getEntityInvStatus())) {
      // The stock shortage text is appended after any sales-quantity shortage for the same row.
      msg = MessageFormat.format("{0}第{1}行商品即时库存不足。", msg, seq);
    }

    // When both checks report no sharing rule, this message replaces the whole text built above.
    if (InventoryMatchStatusEnum.NO_DISTRIBUTIONRULE.equals(matchInvResultVO.getQueryAllotStatus())
        && InventoryMatchStatusEnum.NO_DISTRIBUTIONRULE.equals(
        matchInvResultVO.getEntityInvStatus())) {
      msg = MessageFormat.format(
          ResManager.loadKDString("第{0}行商品没有匹配到库存共享规则。", "SaleOrderEdit_21",
              "occ-ocbsoc-formplugin", new Object[0]),
          seq);
    }
    return msg;
  }

  private InventoryMatchResultVO inventoryMatchByEntry(DynamicObject bill,
      DynamicObject parentEntryDynObj) {
    // The helper runs first. The plan rows it leaves are then refined row by row, and their
    // references are loaded before the copy is refreshed.
    InventoryMatchResultVO matchInvResultVO = SaleOrderBusinessHelper.inventoryMatchByEntry(bill,
        parentEntryDynObj, isFromImport());
    DynamicObjectCollection deliverEntryColl = parentEntryDynObj.getDynamicObjectCollection(
        "subentryentity");
    if (!CommonUtils.isNull(deliverEntryColl)) {
      for (DynamicObject deliverEntryDynObj : deliverEntryColl) {
        setDeliverPlanEntry(deliverEntryDynObj, parentEntryDynObj);
      }
      BusinessDataServiceHelper.loadRefence(deliverEntryColl.toArray(),
          deliverEntryColl.getDynamicObjectType());
      setSubEntryCopy();
    }
    return matchInvResultVO;
  }

  /**
   * 获取返利账户的可用余额
   */
  private void getRebateAccountAmountInfo(String key, int rowIndex) {
    // Balances are only fetched when the rebate-amount parameter is on.
    boolean isuserebateamount = SysParamsUtil.isUseRebateAmount();
    if (!isuserebateamount) {
      return;
    }
    switch (key) {
      case "salechannelid":
      case "accounttypeid":
      case "settlecurrencyid":
      case "settleorgid":
      case "orderchannelid":
      case "balancechannelid":
        // An account type change refreshes only that row. Any other listed field refreshes every
        // receipt row, and rowIndex is reused as the loop counter.
        if ("accounttypeid".equals(key)) {
          DynamicObject accounTypeDynObj = (DynamicObject) getEntryF7Value(
              "recentryentity", "accounttypeid", rowIndex);
          setAvailableBalance(accounTypeDynObj, rowIndex);
        } else {
          //修改的不是账户类型时，逐行刷新可用余额
          DynamicObjectCollection recEntryColl = getModel().getEntryEntity(
              "recentryentity");
          rowIndex = 0;
          for (DynamicObject recEntryDynObj : recEntryColl) {
            DynamicObject accounTypeDynObj = recEntryDynObj.getDynamicObject("accounttypeid");
            setAvailableBalance(accounTypeDynObj, rowIndex);
            rowIndex++;
          }
        }
        DynamicObjectCollection recEntryColl = getModel().getEntryEntity(
            "recentryentity");
        int size = recEntryColl.size();
        // Rows whose offset type is "2" have their offset and used amount locked.
        for (int i = 0; i < size; i++) {
          DynamicObject accountTypeDynObj = (DynamicObject) getEntryF7Value(
              "recentryentity", "receiptoffsetid", i);
          boolean isPayment = "2"
              .equals(DynamicObjectUtils.getString(accountTypeDynObj, "type"));
          if (isPayment) {
            getView().setEnable(Boolean.FALSE, i, "receiptoffsetid",
                "usedamount");
          }
        }
        break;
      default:
    }
  }

  private void setAvailableBalance(DynamicObject receiptOffsetDynObj, int rowIndex) {
    long accountId = DynamicObjectUtils.getPkValue(receiptOffsetDynObj);
    long settleOrgId = DynamicObjectUtils.getPkValue(getF7Value("settleorgid"));
    // The customer comes from the balance channel's "customer" field, not from a separate header
    // field.
    long customerId = DynamicObjectUtils.getPkValue(getF7Value("balancechannelid"),
        "customer");
    long channelId = DynamicObjectUtils.getPkValue(getF7Value("balancechannelid"));
    long settleCurrencyId = DynamicObjectUtils.getPkValue(getF7Value("settlecurrencyid"));
    long saleChannelId = DynamicObjectUtils.getPkValue(getF7Value("salechannelid"));
    BigDecimal availableBalanceAmount = SaleOrderBusinessHelper.getAvailableBalanceAmount(
        settleOrgId, customerId, channelId, saleChannelId, settleCurrencyId, accountId);
    setValue("availablebalance", availableBalanceAmount, rowIndex);
  }
}
