/*
 * Allocates each sale order's outstanding quantity for one material against supply rows gathered
 * from the enabled supply types of a site basic-data record. getSupplyDataByMaterialID builds one
 * list of JSON supply rows, and handlerRequest walks the sale orders in list order, so each order
 * consumes what earlier orders left, since dealSupplyDataToUnyetData lowers BASEQTY in place.
 * Ordinary orders first draw from rows of the first row's site, then pass any remainder to
 * dealCargoDataToUnyetData; cargo orders go straight to dealCargoDataToUnyetDataNew. Both cargo
 * paths split the remainder into child orders, per site or per row, ending with a CARGO shortfall
 * child when rows run out.
 */
package kd.mmc.mds.common.dspsite.impl;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mds.common.dspsite.AbstractDPSSiteCalcHandler;
import kd.mmc.mds.common.dspsite.DPSSiteConst;
import kd.mmc.mds.common.dspsite.DPSSiteMaterialBO;
import kd.mmc.mds.common.dspsite.DPSSiteSaleOrderBO;
import kd.mmc.mds.common.dspsite.DPSSiteSaleOrderDetailBO;
import kd.mmc.mds.common.dspsite.DPSSiteSupplyTypeEnum;
import kd.mmc.mds.common.dspsite.ISupplyDataByMaterialID;
import kd.mmc.mds.common.util.MDSUtils;
import kd.mmc.mds.common.util.SliceUtil;

/**
 * 启用的基础资料的供需观察实现类
 *
 */
public class DPSSiteBDGatherHandler extends AbstractDPSSiteCalcHandler {
	
	private static Log logger = LogFactory.getLog(DPSSiteBDGatherHandler.class);

	@Override
	protected void handlerRequest(DPSSiteMaterialBO materialbo) {
		materialbo.getLogger().createStepLog(false, ResManager.loadKDString("进入对比供应数据", "DPSSiteBDGatherHandler_0", "mmc-mds-common", new Object[0]), "", "");
		Long materialid = materialbo.getMaterialid();
		Long basedataid = materialbo.getBasedataid();
		List<DPSSiteSaleOrderBO> saleorders = materialbo.getSaleorders();
		// The list is shared by all orders of this material and changed by them; rows that reach
		// zero are dropped after each order.
		List<JSONObject> supplydataList = getSupplyDataByMaterialID(basedataid, materialbo, materialid);
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append(ResManager.loadKDString("物料ID", "DPSSiteBDGatherHandler_1", "mmc-mds-common", new Object[0]));
		sBuilder.append(materialid);
		sBuilder.append(ResManager.loadKDString(";供应数据：", "DPSSiteBDGatherHandler_2", "mmc-mds-common", new Object[0]));
		sBuilder.append(supplydataList);
		logger.info(sBuilder.toString());
		for (DPSSiteSaleOrderBO bo : saleorders) {
			sBuilder = new StringBuilder();
			sBuilder.append(ResManager.loadKDString("物料ID", "DPSSiteBDGatherHandler_1", "mmc-mds-common", new Object[0]));
			sBuilder.append(materialid);
			sBuilder.append(ResManager.loadKDString(";需求数据：", "DPSSiteBDGatherHandler_3", "mmc-mds-common", new Object[0]));
			sBuilder.append(bo);
			logger.info(sBuilder.toString());
			// Cargo-flagged orders skip the own-site pass and are split across rows from the
			// start. After either path the shared list is re-sorted by PRIORITY, plan end time and
			// BASEQTY, so the next order reads rows in that order with the quantities this order
			// left.
			if(bo.isCargo()) {
				createDetailDataCollectionByCargo(supplydataList, bo);
			}else {
				createDetailDataCollection(supplydataList, bo);
			}
			//设置排序规则
			SliceUtil.sortComposeCollPriority(supplydataList, "PRIORITY", "treeentryentity.planendtime", "BASEQTY");
		}
		materialbo.getLogger().createStepLog(false, ResManager.loadKDString("正在对比供应数据", "DPSSiteBDGatherHandler_4", "mmc-mds-common", new Object[0]), "", "");
	}

	/**
	 * Only acts when rows exist and something is still owed; with an empty list the order keeps
	 * its unyetqty and gets no site. siteorg starts null, so if every row is already at zero the
	 * single CARGO child gets no site.
	 */
	private void createDetailDataCollectionByCargo(List<JSONObject> supplydataList, DPSSiteSaleOrderBO bo) {
		BigDecimal unyetqty = bo.getUnyetqty();
		Long siteorg=null;
		if(supplydataList.size() > 0) {
			if(unyetqty.compareTo(BigDecimal.ZERO)>0) {
				dealCargoDataToUnyetDataNew(supplydataList, unyetqty, bo,siteorg);
			}
			clearSuppyDataZero(supplydataList);
		}
	}

	/**
	 *  创建明细数据集合
	 * @param supplydataList
	 * @param bo
	 */
	private void createDetailDataCollection(List<JSONObject> supplydataList, DPSSiteSaleOrderBO bo) {
		// The first row fixes the order's site (its ORG becomes dpssiteid) and later rows are used
		// only if their ORG matches; other sites' rows are left for the remainder pass. Example:
		// 100 owed against org1 60, org2 30, org1 50 takes 60 then 40, leaving the third row at 10
		// and the second untouched. The loop ends as soon as nothing is owed, so an order starting
		// at zero gets no site.
		BigDecimal unyetqty = bo.getUnyetqty();
		Long siteorg=null;
		Long carsitorg=null;
		if(supplydataList.size() > 0) {
			int index = 0;
			logger.info("销售订单:"+bo.getSaleordernumber());
			for (JSONObject supplydata : supplydataList) {
				logger.info("销售订单:"+bo.getSaleordernumber()+"剩余数量1："+unyetqty);
				if(unyetqty.compareTo(BigDecimal.ZERO)==0) {
					break;
				}
				if(index == 0) {//第一个供应数据
					JSONObject firstObj = supplydataList.get(0);
					siteorg = firstObj.getLong("ORG");
					bo.setDpssiteid(siteorg);
					carsitorg=siteorg;
					unyetqty = dealSupplyDataToUnyetData(firstObj, unyetqty, bo);
					logger.info("销售订单:"+bo.getSaleordernumber()+"剩余数量2："+unyetqty);
					bo.setUnyetqty(unyetqty);
				}else {//处理非第一个供应数据
					Long org = supplydata.getLong("ORG");
					if(siteorg!=null && siteorg.equals(org)) {//同一个站点进行分配
						logger.info("销售订单:"+bo.getSaleordernumber()+"剩余数量3："+unyetqty);
						unyetqty =dealSupplyDataToUnyetData(supplydata, unyetqty, bo);
						bo.setUnyetqty(unyetqty);
					}
				}
				index++;
			}
			logger.info("销售订单:"+bo.getSaleordernumber()+"剩余数量4："+unyetqty);
			// A remainder here means every row of the order's site was drained to zero, so after
			// clearing the cargo pass only sees other sites; carsitorg is handed on as the site
			// for a shortfall child if no rows are left.
			if(unyetqty.compareTo(BigDecimal.ZERO)>0) {
				dealCargoDataToUnyetData(supplydataList, unyetqty, bo,carsitorg);
			}
			// Zero rows are dropped so later orders and the sort never see exhausted rows.
			clearSuppyDataZero(supplydataList);
		}
	}


	/**
	 * 处理货源
	 * @param supplydataList
	 * @param unyetqty
	 * @param siteorg 
	 */
	private void dealCargoDataToUnyetDataNew(List<JSONObject> supplydataList, BigDecimal unyetqty, DPSSiteSaleOrderBO boMain, Long siteorg) {
		// Each call takes only the first row left after zero rows are removed, whatever its site,
		// into a new child order sited at that row's ORG, then recurses for the rest; the
		// unconditional break means one row per child. Example: 100 owed, rows org1 30 and org2
		// 50: child org1 30, child org2 50, then the drained rows are cleared and a CARGO child of
		// 20 is sited at org2, the siteorg passed down.
		clearSuppyDataZero(supplydataList);
		DPSSiteSaleOrderBO childbo = cloneSaleOrderBO(boMain, unyetqty);
		if(supplydataList.size()>0) {		
			for (JSONObject supplydata : supplydataList) {
				if(unyetqty.compareTo(BigDecimal.ZERO)==0) return;
				Long cargoorg = supplydata.getLong("ORG");
				unyetqty =dealSupplyDataToUnyetData(supplydata, unyetqty, childbo);
				childbo.setUnyetqty(unyetqty);
				childbo.setDpssiteid(cargoorg);
				siteorg = cargoorg;
				if(!supplydataList.isEmpty())//每次只分配第一条供应数据
					break;
			}
			// Children are appended before recursing, so they follow the row order.
			boMain.getCargo().add(childbo);
			if(unyetqty.compareTo(BigDecimal.ZERO)>0 && supplydataList.size()>0) {
				dealCargoDataToUnyetDataNew(supplydataList, unyetqty, boMain, siteorg);
			}
			// The parent is zeroed once the whole remainder has been handed to children.
			boMain.setUnyetqty(BigDecimal.ZERO);
		}else {
			// A CARGO detail built from an empty JSON object has no bill number, sequence or
			// supply time.
			childbo.getDetials().add(createDetailData(new JSONObject(), "CARGO", unyetqty));
			childbo.setUnyetqty(BigDecimal.ZERO);
			childbo.setDpssiteid(siteorg);
			boMain.getCargo().add(childbo);
			boMain.setUnyetqty(BigDecimal.ZERO);
		}
		
	}
	/**
	 * 处理货源
	 * @param supplydataList
	 * @param unyetqty
	 * @param carsitorg 
	 */
	private void dealCargoDataToUnyetData(List<JSONObject> supplydataList, BigDecimal unyetqty, DPSSiteSaleOrderBO boMain, Long carsitorg) {
		// Same splitting as the single-row variant, but each child groups the first remaining row
		// with every later row of the same ORG, giving one child per site per call. carsitorg is
		// the last site used and becomes the site of the final CARGO child only when no rows
		// remain after clearing.
		clearSuppyDataZero(supplydataList);
		DPSSiteSaleOrderBO childbo = cloneSaleOrderBO(boMain, unyetqty);
		logger.info("销售订单:"+childbo.getSaleordernumber()+"剩余数量5："+unyetqty);
		// With nothing owed the child is discarded and the parent is left as is.
		if(unyetqty.compareTo(BigDecimal.ZERO)==0) return;
		Long siteorg=null;
		if(supplydataList.size()>0) {
			int index =0;
			for (JSONObject supplydata : supplydataList) {
				// Once satisfied, the remaining iterations are skipped rather than the loop
				// broken.
				if(unyetqty.compareTo(BigDecimal.ZERO)==0) continue;
				if(index == 0) {//第一个供应数据
					JSONObject firstObj = supplydataList.get(0);
					siteorg = firstObj.getLong("ORG");
					childbo.setDpssiteid(siteorg);
					carsitorg = siteorg;
					unyetqty = dealSupplyDataToUnyetData(firstObj, unyetqty, childbo);
					logger.info("销售订单:"+childbo.getSaleordernumber()+"剩余数量6："+unyetqty);
					childbo.setUnyetqty(unyetqty);
				}else {//处理非第一个供应数据
					Long org = supplydata.getLong("ORG");
					if(siteorg!=null && siteorg.equals(org)) {//同一个站点进行分配
						logger.info("销售订单:"+childbo.getSaleordernumber()+"剩余数量7："+unyetqty);
						unyetqty = dealSupplyDataToUnyetData(supplydata, unyetqty, childbo);
						childbo.setUnyetqty(unyetqty);
					}
				}
				index++;
			}
			boMain.getCargo().add(childbo);
			logger.info("销售订单:"+childbo.getSaleordernumber()+"剩余数量8："+unyetqty);
			// Recursion stops once nothing is owed or the list is empty; the list may still hold
			// rows zeroed by this call, which the next call clears.
			if(unyetqty.compareTo(BigDecimal.ZERO)>0 && supplydataList.size()>0) {
				dealCargoDataToUnyetData(supplydataList, unyetqty, boMain, carsitorg);
			}
			boMain.setUnyetqty(BigDecimal.ZERO);
		}
		else {
			logger.info("销售订单:"+childbo.getSaleordernumber()+"尾单数据量："+unyetqty);
			childbo.getDetials().add(createDetailData(new JSONObject(), "CARGO", unyetqty));
			childbo.setUnyetqty(BigDecimal.ZERO);
			childbo.setDpssiteid(carsitorg);
			boMain.getCargo().add(childbo);
			boMain.setUnyetqty(BigDecimal.ZERO);
		}
	}

	/**
	 * Rows are gathered first and removed together, since removing from the list while iterating
	 * it would throw ConcurrentModificationException. compareTo makes values such as 0.00 count as
	 * zero.
	 */
	private void clearSuppyDataZero(List<JSONObject> supplydataList) {
		//清理基础数量为0的供应数据
		List<JSONObject> removeListData = new ArrayList();
		for (JSONObject supplydata : supplydataList) {
			BigDecimal baseqty = supplydata.getBigDecimal("BASEQTY");
			if(baseqty.compareTo(BigDecimal.ZERO)==0) {
				removeListData.add(supplydata);
			}
		}
		supplydataList.removeAll(removeListData);
	}

	/**
	 * 克隆销售订单对象
	 * @param bo
	 * @param unyetqty
	 * @return
	 */
	private DPSSiteSaleOrderBO cloneSaleOrderBO(DPSSiteSaleOrderBO bo,BigDecimal unyetqty) {
		// Copies identity and quantity fields but not dpssiteid, details or the cargo list, so
		// each child collects its own details and site; unyetqty is set to the passed remainder
		// rather than the parent's.
		DPSSiteSaleOrderBO childbo = new DPSSiteSaleOrderBO();
		childbo.setAccoutstockqty(bo.getAccoutstockqty());
		childbo.setSaleorderid(bo.getSaleorderid());
		childbo.setMaterialid(bo.getMaterialid());
		childbo.setUnyetqty(unyetqty);
		childbo.setOrdertime(bo.getOrdertime());
		childbo.setSaleordernumber(bo.getSaleordernumber());
		childbo.setBilltype(bo.getBilltype());
		childbo.setSaleorg(bo.getSaleorg());
		childbo.setSeq(bo.getSeq());
		childbo.setBaseunitid(bo.getBaseunitid());
		childbo.setQty(bo.getQty());
		childbo.setUnyetqtyBak(bo.getUnyetqtyBak());
		return childbo;
	}

	/***
	 * 处理供应数据转为已匹配数据
	 * @param supplydata
	 * @param unyetqty
	 * @param bo
	 * @return 
	 */
	private BigDecimal dealSupplyDataToUnyetData(JSONObject supplydata, BigDecimal unyetqty,  DPSSiteSaleOrderBO bo) {
		// Takes as much of the row as is owed and writes the row's new BASEQTY back into the
		// shared JSON object. Example: owing 100 against 60 records 60, zeroes the row and returns
		// 40; owing 40 against 60 records 40, leaves 20 in the row and returns 0.
		BigDecimal baseqty = supplydata.getBigDecimal("BASEQTY");//基础数量
		String type = supplydata.getString("TYPE");
		if(unyetqty.compareTo(baseqty) >=0) {//未匹配数量大等于供应数量
			unyetqty = unyetqty.subtract(baseqty);
			supplydata.put("BASEQTY", BigDecimal.ZERO);
			bo.getDetials().add(createDetailData(supplydata, type, baseqty));
		}else {
			//更新供应数据
			baseqty = baseqty.subtract(unyetqty);
			supplydata.put("BASEQTY", baseqty);
			bo.getDetials().add(createDetailData(supplydata, type, unyetqty));
			unyetqty = BigDecimal.ZERO;
		}
		return unyetqty;
	}

	/**
	 * 创建销售订单详情
	 * @param supplydata
	 * @param supplytype
	 * @param matchqty
	 * @return
	 */
	private DPSSiteSaleOrderDetailBO createDetailData(JSONObject supplydata ,String supplytype,BigDecimal matchqty) {
		// TYPE values other than the four listed leave the supply type unset; bill number,
		// sequence and plan end time are read from the row and come out null for the empty object
		// used for shortfalls.
		DPSSiteSaleOrderDetailBO bo = new DPSSiteSaleOrderDetailBO();
		Long supplytime = supplydata.getLong("treeentryentity.planendtime");
        if("IMV".equals(supplytype)) {
        	bo.setSupplytype(DPSSiteSupplyTypeEnum.CO_WAREHOUSE);
        }else if("WIP".equals(supplytype)) {
        	bo.setSupplytype(DPSSiteSupplyTypeEnum.CO_WIP);
        }else if("DPS".equals(supplytype)){
        	bo.setSupplytype(DPSSiteSupplyTypeEnum.CO_DPS);
        }else if("CARGO".equals(supplytype)) {
        	bo.setSupplytype(DPSSiteSupplyTypeEnum.CO_CARGO);
        }
        bo.setBillflag(supplydata.getString("billno"));
        bo.setMatchreq(supplydata.getInteger("seq"));
		bo.setSupplytime(supplytime);
		bo.setMatchqty(matchqty);
		return bo;
	}

	/**
	 * 获取启用定义的基础资料
	 * @param basedataid
	 * @return
	 */
	private List<JSONObject> getSupplyDataByMaterialID(Long basedataid,DPSSiteMaterialBO bo,Long materialid) {
		// Reads the enabled entries of the record with this id, from the snapshot-scheme cache via
		// MDSUtils.loadCacheDatas or, when that returns null, with loadSingle. Each selected
		// entry's supply type is mapped through DPSSiteConst.getSupplyDataMap to a class name that
		// is instantiated reflectively and asked for its rows.
		List<JSONObject> resultList = new ArrayList<JSONObject>();
		String selectFields = "entryentity.supplytype,entryentity.isselected";
		QFilter filter =new QFilter("entryentity.isselected", "=", Boolean.TRUE);
		filter.and(new QFilter("id", "=", basedataid));
		QFilter[] filters= new QFilter[] {filter};
		DataSet dataSet = MDSUtils.loadCacheDatas(bo.getSnapshotschemeid(), "mds_sitebasedata", selectFields, filters);
		if(dataSet != null) {
			Iterator<Row> iter = dataSet.iterator();
			if(dataSet.isEmpty()) {
				dataSet.close();
				bo.getLogger().createStepLog(false,ResManager.loadKDString("供应定义没有启动任何供应类型", "DPSSiteBDGatherHandler_5", "mmc-mds-common", new Object[0]), "", "");
				return resultList;
			}
			// Priority is the position among selected entries starting at 1, and it advances even
			// when the class cannot be created, so later types keep their rank.
			int priority = 1;//优先级
			while(iter.hasNext()) {
				Row row = iter.next();
				String supplytype = row.getString("entryentity.supplytype");
				boolean isselected = row.getBoolean("entryentity.isselected");
				//启用才需要计算供应
				if(!isselected) continue;
				
				Map<String,String> supplydataMap =  DPSSiteConst.getSupplyDataMap();
				ISupplyDataByMaterialID implClass = null;
				try {
					// A type missing from the map passes null to Class.forName, which throws
					// NullPointerException; that, like a failed load or cast, is logged and the
					// type contributes no rows.
					implClass =(ISupplyDataByMaterialID) Class.forName(supplydataMap.get(supplytype)).newInstance();
				} catch (Exception e) {
					logger.error(e);
				}
				 if(implClass!=null) {
					 resultList.addAll(implClass.getData(bo, materialid, basedataid,priority));
				 }
				 priority++;
			}
			dataSet.close();
		}else {
			DynamicObject basedataInfo = BusinessDataServiceHelper.loadSingle("mds_sitebasedata", selectFields, filters);
			// No matching record is treated like an empty dataset: logged, and no rows returned.
			if(basedataInfo == null) {
				bo.getLogger().createStepLog(false,ResManager.loadKDString("供应定义没有启动任何供应类型", "DPSSiteBDGatherHandler_5", "mmc-mds-common", new Object[0]), "", "");
				return resultList;
			}
			DynamicObjectCollection colls = basedataInfo.getDynamicObjectCollection("entryentity");
			int priority = 1;//优先级
			for (DynamicObject entry : colls) {
				String supplytype = entry.getString("supplytype");
				boolean isselected = entry.getBoolean("isselected");
				//启用才需要计算供应
				if(!isselected) continue;
					
				Map<String,String> supplydataMap =  DPSSiteConst.getSupplyDataMap();
				ISupplyDataByMaterialID implClass = null;
				try {
					implClass =(ISupplyDataByMaterialID) Class.forName(supplydataMap.get(supplytype)).newInstance();
				} catch (Exception e) {
					logger.error(e);
				}
				if(implClass!=null) {
					resultList.addAll(implClass.getData(bo, materialid, basedataid,priority));
				 }
				priority++;
			}
		}
		return resultList;
	}
}
